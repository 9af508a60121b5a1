/*
 * Turns each radio signal-strength callback into four numbers written into the camera activity's
 * shared signalInfo array, so every callback overwrites all four slots. GSM readings are bucketed
 * by the raw signal value alone. Otherwise an EVDO reading is used when it passes its floors, then
 * a CDMA reading when that passes, and if neither does the array gets the no-signal marker.
 */
package com.melnerio.resplus.activity;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

final class CarFinderSignalListener extends PhoneStateListener
{

    final CarFinderCameraActivity activity;

    CarFinderSignalListener(CarFinderCameraActivity activity)
    {
        this.activity = activity;
    }

    // signalInfo: [0] raw value, [1] network type (0 GSM, 1 CDMA, 2 EVDO, -1 none), [2] level, [3] quality value
    public final void onSignalStrengthsChanged(SignalStrength signalstrength)
    {
        // Same mapping as the start tab listener, written to signalInfo. Each level runs 0–4, and no
        // usable reading gives type -1 and level -1.
        if(signalstrength.isGsm())
        {
            int gsmStrength = signalstrength.getGsmSignalStrength();
            int networkType = 0;
            int level;
            // A raw 99 counts as unknown strength, so type and level both drop to -1 while 99 is
            // still stored as the raw value. For example, a raw 10 fails the 12 check but passes
            // 8, so it gets level 3.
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
            this.activity.signalInfo[0] = gsmStrength;
            this.activity.signalInfo[1] = networkType;
            this.activity.signalInfo[2] = level;
            // GSM has no separate quality figure here, so slot 3 gets 99 on this path.
            this.activity.signalInfo[3] = 99;
        } else
        {
            int cdmaDbm = signalstrength.getCdmaDbm();
            int cdmaEcio = signalstrength.getCdmaEcio();
            int evdoDbm = signalstrength.getEvdoDbm();
            int evdoSnr = signalstrength.getEvdoSnr();
            // EVDO is chosen only when dBm is at least -105 and SNR is positive, and these match
            // the level-1 cut-offs, so in this branch both sub-levels come out at least 1.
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
                // The weaker of the two readings sets the level. For example, -80 dBm gives
                // dbmLevel 2 and SNR 6 gives snrLevel 3, so 2 is stored.
                if(dbmLevel < snrLevel)
                    level = dbmLevel;
                else
                    level = snrLevel;
                this.activity.signalInfo[0] = evdoDbm;
                this.activity.signalInfo[1] = 2;
                this.activity.signalInfo[2] = level;
                this.activity.signalInfo[3] = evdoSnr;
            } else
            if(cdmaDbm >= -100 && cdmaEcio >= -150)
            {
                // This branch is reached only when EVDO failed its floors and CDMA has dBm at
                // least -100 and Ec/Io at least -150.
                int dbmLevel;
                int ecioLevel;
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
                // The lower sub-level is kept in ecioLevel itself, and that variable is what gets
                // stored as the level. For example, -90 dBm gives 2 and Ec/Io -100 gives 3, so 2
                // is stored.
                if(dbmLevel < ecioLevel)
                    ecioLevel = dbmLevel;
                this.activity.signalInfo[0] = cdmaDbm;
                this.activity.signalInfo[1] = 1;
                this.activity.signalInfo[2] = ecioLevel;
                this.activity.signalInfo[3] = cdmaEcio;
            } else
            {
                // Neither EVDO nor CDMA passed its floors, so raw and quality get 99 and type and
                // level get -1.
                this.activity.signalInfo[0] = 99;
                this.activity.signalInfo[1] = -1;
                this.activity.signalInfo[2] = -1;
                this.activity.signalInfo[3] = 99;
            }
        }
    }
}
