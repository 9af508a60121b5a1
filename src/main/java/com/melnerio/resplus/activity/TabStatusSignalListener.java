/*
 * Phone state listener that grades each signal reading and writes the result into
 * TabStatusActivity.signalInfo in place, overwriting all four slots on every call. GSM readings
 * are graded from ASU alone. Otherwise an EVDO reading is preferred when it passes its floor, then
 * CDMA, and each takes the weaker of a strength grade and a quality grade. It stores the same
 * values as the settings screen's listener, with the CDMA test written as its negation.
 */
package com.melnerio.resplus.activity;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Fills activity.signalInfo with four slots: raw strength, network kind (0 GSM, 1 CDMA, 2 EVDO, -1
 * unknown), bars from 0 to 4 or -1, and a quality figure.
 */
final class TabStatusSignalListener extends PhoneStateListener {
    /**
     * Owner of signalInfo; the array must have at least four slots, since all four are written on
     * every call.
     */
    final TabStatusActivity activity;

    TabStatusSignalListener(TabStatusActivity tabStatusActivity) {
        this.activity = tabStatusActivity;
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // level is assigned on every path before it is stored, so it needs no initial value.
        int level;
        if (signalStrength.isGsm()) {
            int gsmSignalStrength = signalStrength.getGsmSignalStrength();
            // GSM ASU runs from 0 to 31. The thresholds 12, 8, 5 and 3 split it into bars, so ASU
            // 10 gives 3.
            if (gsmSignalStrength == 99) {
                level = -1;
            } else if (gsmSignalStrength >= 12) {
                level = 4;
            } else if (gsmSignalStrength >= 8) {
                level = 3;
            } else if (gsmSignalStrength >= 5) {
                level = 2;
            } else if (gsmSignalStrength >= 3) {
                level = 1;
            } else {
                level = 0;
            }
            this.activity.signalInfo[0] = gsmSignalStrength;
            // 99 means the strength is unknown, so the network type is unknown too
            this.activity.signalInfo[1] = gsmSignalStrength == 99 ? -1 : 0;
            this.activity.signalInfo[2] = level;
            // GSM has no quality figure here, so slot 3 holds 99, as in the unknown CDMA case.
            this.activity.signalInfo[3] = 99;
        } else {
            int cdmaDbm = signalStrength.getCdmaDbm();
            int cdmaEcio = signalStrength.getCdmaEcio();
            // levelDbm and cdmaLevel start at 0, and their threshold chains have no final else;
            // the guards before them keep each reading at or above its lowest threshold.
            int levelDbm = 0;
            int cdmaLevel = 0;
            int evdoDbm = signalStrength.getEvdoDbm();
            int evdoSnr = signalStrength.getEvdoSnr();
            // Usable EVDO readings take priority, and otherwise the CDMA readings decide. The dBm
            // check here guarantees levelDbm ends at least 1.
            if (evdoDbm >= -105 && evdoSnr > 0) {
                if (evdoDbm >= -65) {
                    levelDbm = 4;
                } else if (evdoDbm >= -75) {
                    levelDbm = 3;
                } else if (evdoDbm >= -90) {
                    levelDbm = 2;
                } else if (evdoDbm >= -105) {
                    levelDbm = 1;
                }
                // The guard already requires evdoSnr above 0, so level here ends between 1 and 4.
                if (evdoSnr >= 7) {
                    level = 4;
                } else if (evdoSnr >= 5) {
                    level = 3;
                } else if (evdoSnr >= 3) {
                    level = 2;
                } else if (evdoSnr > 0) {
                    level = 1;
                } else {
                    level = 0;
                }
                // The bars shown are the weaker of the two ratings: -70 dBm gives 3 and SNR 8
                // gives 4, so 3 is shown.
                if (levelDbm < level) {
                    level = levelDbm;
                }
                // Slot 1 becomes 2 for EVDO, and slot 3 carries the raw SNR.
                this.activity.signalInfo[0] = evdoDbm;
                this.activity.signalInfo[1] = 2;
                this.activity.signalInfo[2] = level;
                this.activity.signalInfo[3] = evdoSnr;
            } else if (cdmaDbm < -100 || cdmaEcio < -150) {
                this.activity.signalInfo[0] = 99;
                this.activity.signalInfo[1] = -1;
                this.activity.signalInfo[2] = -1;
                this.activity.signalInfo[3] = 99;
            } else {
                // dBm grades use -75, -85, -95 and -100; the guard above keeps cdmaDbm at -100 or
                // higher, so cdmaLevel ends between 1 and 4.
                if (cdmaDbm >= -75) {
                    cdmaLevel = 4;
                } else if (cdmaDbm >= -85) {
                    cdmaLevel = 3;
                } else if (cdmaDbm >= -95) {
                    cdmaLevel = 2;
                } else if (cdmaDbm >= -100) {
                    cdmaLevel = 1;
                }
                // Ec/Io grades use -90, -110, -130 and -150; for example -100 gives 3.
                if (cdmaEcio >= -90) {
                    level = 4;
                } else if (cdmaEcio >= -110) {
                    level = 3;
                } else if (cdmaEcio >= -130) {
                    level = 2;
                } else if (cdmaEcio >= -150) {
                    level = 1;
                } else {
                    level = 0;
                }
                // The same weaker-rating rule applies: -80 dBm gives 3 and Ec/Io -120 gives 2, so
                // 2 is shown.
                if (cdmaLevel < level) {
                    level = cdmaLevel;
                }
                // Slot 1 becomes 1 for CDMA, and slot 3 carries the raw Ec/Io.
                this.activity.signalInfo[0] = cdmaDbm;
                this.activity.signalInfo[1] = 1;
                this.activity.signalInfo[2] = level;
                this.activity.signalInfo[3] = cdmaEcio;
            }
        }
    }
}
