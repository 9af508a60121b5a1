/*
 * Keeps the start tab's shared signalInfo array in step with the phone's radio, and each
 * signal-strength callback overwrites all four slots. A GSM reading is bucketed by its raw value.
 * Otherwise EVDO is used when its dBm and SNR pass their floors, then CDMA when its dBm and Ec/Io
 * pass theirs. In both CDMA-family cases the stored level is the weaker sub-level, so one poor
 * figure caps the result.
 */
package com.melnerio.resplus.activity;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

final class TabStartSignalListener extends PhoneStateListener
{

    final TabStartActivity activity;

    TabStartSignalListener(TabStartActivity activity)
    {
        this.activity = activity;
    }

    // signalInfo: [0] raw value, [1] network type (0 GSM, 1 CDMA, 2 EVDO, -1 none), [2] level, [3] quality value
    public final void onSignalStrengthsChanged(SignalStrength signalStrength)
    {
        // Maps the radio reading to a 0–4 level in signalInfo. A network with no usable reading
        // gets type -1 and level -1.
        if(signalStrength.isGsm())
        {
            int gsmStrength = signalStrength.getGsmSignalStrength();
            int networkType = 0;
            int level;
            // The raw value 99 is handled as unknown, and it is still written to slot 0. For
            // example, a raw 4 passes only the 3 check, so it gets level 1.
            if(gsmStrength == 99)
            {
                networkType = -1;
                level = -1;
            } else
            if(gsmStrength >= 12)
                level = 4;
            else
            if(gsmStrength >= 8)
                level = 3;
            else
            if(gsmStrength >= 5)
                level = 2;
            else
            if(gsmStrength >= 3)
                level = 1;
            else
                level = 0;
            activity.signalInfo[0] = gsmStrength;
            activity.signalInfo[1] = networkType;
            activity.signalInfo[2] = level;
            // No quality figure is read for GSM, so slot 3 gets 99.
            activity.signalInfo[3] = 99;
        } else
        {
            int cdmaDbm = signalStrength.getCdmaDbm();
            int cdmaEcio = signalStrength.getCdmaEcio();
            int evdoDbm = signalStrength.getEvdoDbm();
            int evdoSnr = signalStrength.getEvdoSnr();
            // EVDO wins over CDMA whenever dBm is at least -105 and SNR is above 0, and these
            // match the level-1 cut-offs, so both sub-levels here are at least 1.
            if(evdoDbm >= -105 && evdoSnr > 0)
            {
                int dbmLevel;
                int snrLevel;
                int level;
                if(evdoDbm >= -65)
                    dbmLevel = 4;
                else
                if(evdoDbm >= -75)
                    dbmLevel = 3;
                else
                if(evdoDbm >= -90)
                    dbmLevel = 2;
                else
                if(evdoDbm >= -105)
                    dbmLevel = 1;
                else
                    dbmLevel = 0;
                if(evdoSnr >= 7)
                    snrLevel = 4;
                else
                if(evdoSnr >= 5)
                    snrLevel = 3;
                else
                if(evdoSnr >= 3)
                    snrLevel = 2;
                else
                if(evdoSnr > 0)
                    snrLevel = 1;
                else
                    snrLevel = 0;
                // For example, -70 dBm gives dbmLevel 3 but SNR 2 gives snrLevel 1, so the stored
                // level is 1.
                if(dbmLevel < snrLevel)
                    level = dbmLevel;
                else
                    level = snrLevel;
                activity.signalInfo[0] = evdoDbm;
                activity.signalInfo[1] = 2;
                activity.signalInfo[2] = level;
                activity.signalInfo[3] = evdoSnr;
            } else
            if(cdmaDbm >= -100 && cdmaEcio >= -150)
            {
                // Only reached when EVDO failed and CDMA has dBm at least -100 and Ec/Io at least
                // -150.
                int dbmLevel;
                int ecioLevel;
                int level;
                if(cdmaDbm >= -75)
                    dbmLevel = 4;
                else
                if(cdmaDbm >= -85)
                    dbmLevel = 3;
                else
                if(cdmaDbm >= -95)
                    dbmLevel = 2;
                else
                if(cdmaDbm >= -100)
                    dbmLevel = 1;
                else
                    dbmLevel = 0;
                if(cdmaEcio >= -90)
                    ecioLevel = 4;
                else
                if(cdmaEcio >= -110)
                    ecioLevel = 3;
                else
                if(cdmaEcio >= -130)
                    ecioLevel = 2;
                else
                if(cdmaEcio >= -150)
                    ecioLevel = 1;
                else
                    ecioLevel = 0;
                // For example, -80 dBm gives dbmLevel 3 and Ec/Io -140 gives ecioLevel 1, so level
                // 1 is stored.
                if(dbmLevel < ecioLevel)
                    level = dbmLevel;
                else
                    level = ecioLevel;
                activity.signalInfo[0] = cdmaDbm;
                activity.signalInfo[1] = 1;
                activity.signalInfo[2] = level;
                activity.signalInfo[3] = cdmaEcio;
            } else
            {
                // Neither EVDO nor CDMA passed its floors, so the no-signal marker is written: 99
                // for raw and quality, -1 for type and level.
                activity.signalInfo[0] = 99;
                activity.signalInfo[1] = -1;
                activity.signalInfo[2] = -1;
                activity.signalInfo[3] = 99;
            }
        }
    }
}
