/*
 * Phone state listener that writes each signal reading into TabSettingPreference.signalInfo in
 * place, overwriting all four slots on every call. GSM readings are graded by ASU thresholds
 * alone. Other readings try EVDO first, then CDMA. Each of those is graded twice and stored as the
 * weaker grade, and the unknown markers are stored when neither passes its floor.
 */
package com.melnerio.resplus.activity;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Turns each signal reading into signalInfo: [0] raw strength, [1] network type, [2] level 0–4
 * or -1, [3] snr, ecio or 99.
 */
final class TabSettingSignalListener extends PhoneStateListener {
    /**
     * Owner whose signalInfo array receives every reading; the array must have at least four
     * slots, since all four are written.
     */
    final TabSettingPreference settingPreference;
    
    TabSettingSignalListener(TabSettingPreference tabSettingPreference) {
        super();
        this.settingPreference = tabSettingPreference;
    }
    
    @Override
    public final void onSignalStrengthsChanged(SignalStrength strength) {
        // network type: -1 none, 0 GSM, 1 CDMA, 2 EVDO
        int networkType = -1;
        // Starts at 4 so a GSM value of 12 or more keeps the top level.
        int level = 4;
        
        // isGsm picks the branch, and the CDMA and EVDO getters are read only on the non-GSM
        // branch.
        if (strength.isGsm()) {
            int gsmStrength = strength.getGsmSignalStrength();
            // 99 from getGsmSignalStrength means no reading, so the level is -1 and the network
            // type stays -1.
            if (gsmStrength == 99) {
                level = -1;
            } else if (gsmStrength >= 12) {
                networkType = 0;
            } else if (gsmStrength >= 8) {
                networkType = 0;
                level = 3;
            } else if (gsmStrength >= 5) {
                networkType = 0;
                level = 2;
            } else if (gsmStrength >= 3) {
                networkType = 0;
                level = 1;
            } else {
                networkType = 0;
                level = 0;
            }
            
            // GSM has no second metric, so slot 3 always holds 99.
            this.settingPreference.signalInfo[0] = gsmStrength;
            this.settingPreference.signalInfo[1] = networkType;
            this.settingPreference.signalInfo[2] = level;
            this.settingPreference.signalInfo[3] = 99;
        } else {
            int dbm = strength.getCdmaDbm();
            int ecio = strength.getCdmaEcio();
            int evdoDbm = strength.getEvdoDbm();
            int snr = strength.getEvdoSnr();
            // level1 holds the dBm grade and level holds the grade of the second metric; both are
            // assigned in each branch that stores them.
            int level1 = -1;
            
            // EVDO wins whenever its reading is usable; CDMA is tried only otherwise.
            if ((evdoDbm >= -105) && (snr > 0)) {
                // EVDO dBm thresholds are -65, -75, -90 and -105; for example -70 grades 3 and
                // -100 grades 1.
                if (evdoDbm >= -65) {
                    level1 = 4;
                } else if (evdoDbm >= -75) {
                    level1 = 3;
                } else if (evdoDbm >= -90) {
                    level1 = 2;
                } else if (evdoDbm >= -105) {
                    level1 = 1;
                } else {
                    level1 = 0;
                }
                
                // snr is already above 0 here, so it grades from 1 to 4, and 4 needs 7 or more.
                if (snr >= 7) {
                    level = 4;
                } else if (snr >= 5) {
                    level = 3;
                } else if (snr >= 3) {
                    level = 2;
                } else if (snr > 0) {
                    level = 1;
                } else {
                    level = 0;
                }
                
                // The stored level is the weaker of the two. For example, evdoDbm -80 gives 2 and
                // snr 6 gives 3, so 2 is stored.
                if (level1 < level) {
                    level = level1;
                }
                
                // Slot 1 is set to 2 for EVDO, and slot 3 keeps the raw snr.
                this.settingPreference.signalInfo[0] = evdoDbm;
                this.settingPreference.signalInfo[1] = 2;
                this.settingPreference.signalInfo[2] = level;
                this.settingPreference.signalInfo[3] = snr;
            } else if ((dbm >= -100) && (ecio >= -150)) {
                if (dbm >= -75) {
                    level = 4;
                } else if (dbm >= -85) {
                    level = 3;
                } else if (dbm >= -95) {
                    level = 2;
                } else if (dbm >= -100) {
                    level = 1;
                } else {
                    level = 0;
                }
                
                // ecio grades by -90, -110, -130 and -150; for example -100 gives 3.
                if (ecio >= -90) {
                    level1 = 4;
                } else if (ecio >= -110) {
                    level1 = 3;
                } else if (ecio >= -130) {
                    level1 = 2;
                } else if (ecio >= -150) {
                    level1 = 1;
                } else {
                    level1 = 0;
                }
                
                // Again the lower of the two levels is kept. For example, dbm -80 gives 3 and ecio
                // -120 gives 2, so 2 is stored.
                if (level >= level1) {
                    level = level1;
                }
                
                // Slot 1 is set to 1 for CDMA, and slot 3 keeps the raw ecio.
                this.settingPreference.signalInfo[0] = dbm;
                this.settingPreference.signalInfo[1] = 1;
                this.settingPreference.signalInfo[2] = level;
                this.settingPreference.signalInfo[3] = ecio;
            } else {
                // No usable reading: the same 99 and -1 markers as an unknown GSM value.
                this.settingPreference.signalInfo[0] = 99;
                this.settingPreference.signalInfo[1] = -1;
                this.settingPreference.signalInfo[2] = -1;
                this.settingPreference.signalInfo[3] = 99;
            }
        }
    }
}
