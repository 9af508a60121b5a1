/*
 * Turns each signal-strength callback into four ints in activity.signalInfo: raw reading, network
 * type, level and a quality figure. GSM readings map through fixed ASU thresholds; otherwise EVDO
 * is tried before CDMA, and each takes the lower of a strength level and a quality level. Every
 * branch writes all four slots, so the array reflects only the latest callback.
 */
package com.melnerio.resplus.activity;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

final class SignalStrengthListener extends PhoneStateListener {
    final LoginActivity activity;

    SignalStrengthListener(LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Stores raw value, network type (0 GSM, 1 CDMA, 2 EVDO, -1 none),
     * level (0-4, -1 unknown) and SNR/Ec/Io into the activity's array.
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength strength) {
        int type = -1;
        // Level starts at 4, so GSM readings of 12 or more keep it without a branch of their own.
        int level = 4;

        if (strength.isGsm()) {
            int value = strength.getGsmSignalStrength();
            // 99 is the platform's unknown GSM value; type stays -1 and level becomes -1.
            if (value == 99) {
                level = -1;
            } else if (value >= 12) {
                type = 0;
            } else if (value >= 8) {
                // Example: a reading of 10 gives type 0, level 3; a reading of 4 gives level 1.
                type = 0;
                level = 3;
            } else if (value >= 5) {
                type = 0;
                level = 2;
            } else if (value >= 3) {
                type = 0;
                level = 1;
            } else {
                type = 0;
                level = 0;
            }

            activity.signalInfo[0] = value;
            activity.signalInfo[1] = type;
            activity.signalInfo[2] = level;
            // GSM has no quality figure here, so slot 3 gets 99.
            activity.signalInfo[3] = 99;
        } else {
            int cdmaDbm = strength.getCdmaDbm();
            int cdmaEcio = strength.getCdmaEcio();
            int evdoDbm = strength.getEvdoDbm();
            int evdoSnr = strength.getEvdoSnr();

            // EVDO is used only when its dBm is at least -105 and its SNR is positive; otherwise
            // CDMA is tried.
            if (evdoDbm >= -105 && evdoSnr > 0) {
                int evdoDbmLevel = 0;
                if (evdoDbm >= -65) evdoDbmLevel = 4;
                else if (evdoDbm >= -75) evdoDbmLevel = 3;
                else if (evdoDbm >= -90) evdoDbmLevel = 2;
                else if (evdoDbm >= -105) evdoDbmLevel = 1;

                int evdoSnrLevel = 0;
                if (evdoSnr >= 7) evdoSnrLevel = 4;
                else if (evdoSnr >= 5) evdoSnrLevel = 3;
                else if (evdoSnr >= 3) evdoSnrLevel = 2;
                else if (evdoSnr > 0) evdoSnrLevel = 1;

                // The weaker measure decides: evdoDbm -80 gives 2 and evdoSnr 6 gives 3, so level
                // is 2.
                level = (evdoDbmLevel < evdoSnrLevel) ? evdoDbmLevel : evdoSnrLevel;

                activity.signalInfo[0] = evdoDbm;
                activity.signalInfo[1] = 2;
                activity.signalInfo[2] = level;
                activity.signalInfo[3] = evdoSnr;
            } else if (cdmaDbm >= -100 && cdmaEcio >= -150) {
                int cdmaDbmLevel = 0;
                if (cdmaDbm >= -75) cdmaDbmLevel = 4;
                else if (cdmaDbm >= -85) cdmaDbmLevel = 3;
                else if (cdmaDbm >= -95) cdmaDbmLevel = 2;
                else if (cdmaDbm >= -100) cdmaDbmLevel = 1;

                int cdmaEcioLevel = 0;
                if (cdmaEcio >= -90) cdmaEcioLevel = 4;
                else if (cdmaEcio >= -110) cdmaEcioLevel = 3;
                else if (cdmaEcio >= -130) cdmaEcioLevel = 2;
                else if (cdmaEcio >= -150) cdmaEcioLevel = 1;

                // Example: cdmaDbm -90 gives 2 and cdmaEcio -100 gives 3, so level is 2.
                level = (cdmaDbmLevel < cdmaEcioLevel) ? cdmaDbmLevel : cdmaEcioLevel;

                activity.signalInfo[0] = cdmaDbm;
                activity.signalInfo[1] = 1;
                activity.signalInfo[2] = level;
                activity.signalInfo[3] = cdmaEcio;
            } else {
                // Neither network is usable, so the slots get the same values as an unknown GSM
                // reading: 99, -1, -1, 99.
                activity.signalInfo[0] = 99;
                activity.signalInfo[1] = -1;
                activity.signalInfo[2] = -1;
                activity.signalInfo[3] = 99;
            }
        }
    }
}
