/*
 * Turns each SignalStrength callback into four ints that overwrite TabLockActivity.signalInfo. GSM
 * readings map the 0..31 value to a level through fixed thresholds. Otherwise EVDO is tried before
 * CDMA, and each combines a dBm level with a quality level from SNR or Ec/Io, keeping the lower of
 * the two.
 */
package com.melnerio.resplus.activity;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

final class TabLockSignalStrengthListener extends PhoneStateListener
{
  final TabLockActivity tabLockActivity;

  TabLockSignalStrengthListener(TabLockActivity tabLockActivity)
  {
    this.tabLockActivity = tabLockActivity;
  }

  // Stores [raw strength, network type (0 GSM, 1 CDMA, 2 EVDO, -1 none), level 0..4, SNR or Ec/Io].
  @Override
  public final void onSignalStrengthsChanged(SignalStrength signalStrength)
  {
    boolean gsm = signalStrength.isGsm();
    int networkType = -1;
    // Starting at 4 lets strong GSM readings, and EVDO or CDMA readings with good quality, keep
    // the top level without another assignment.
    int qualityLevel = 4;
    if (gsm)
    {
      int gsmSignalStrength = signalStrength.getGsmSignalStrength();
      // For 99, networkType stays -1 and the level becomes -1, but the raw 99 is still stored in
      // slot 0.
      if (gsmSignalStrength == 99)
      {
        qualityLevel = -1;
      }
      else if (gsmSignalStrength >= 12)
      {
        // For example, a reading of 10 fails the >= 12 test and passes >= 8, giving level 3. A
        // reading of 2 falls through to level 0.
        networkType = 0;
      }
      else if (gsmSignalStrength >= 8)
      {
        networkType = 0;
        qualityLevel = 3;
      }
      else if (gsmSignalStrength >= 5)
      {
        networkType = 0;
        qualityLevel = 2;
      }
      else if (gsmSignalStrength >= 3)
      {
        networkType = 0;
        qualityLevel = 1;
      }
      else
      {
        networkType = 0;
        qualityLevel = 0;
      }
      this.tabLockActivity.signalInfo[0] = gsmSignalStrength;
      this.tabLockActivity.signalInfo[1] = networkType;
      this.tabLockActivity.signalInfo[2] = qualityLevel;
      // GSM has no quality figure here, so slot 3 holds 99.
      this.tabLockActivity.signalInfo[3] = 99;
      return;
    }
    int cdmaDbm = signalStrength.getCdmaDbm();
    int cdmaEcio = signalStrength.getCdmaEcio();
    int evdoDbm = signalStrength.getEvdoDbm();
    int evdoSnr = signalStrength.getEvdoSnr();
    // EVDO is chosen only with evdoDbm at least -105 and a positive SNR. Otherwise CDMA is tried.
    if ((evdoDbm >= -105) && (evdoSnr > 0))
    {
      int dbmLevel;
      if (evdoDbm >= -65)
        dbmLevel = 4;
      else if (evdoDbm >= -75)
        dbmLevel = 3;
      else if (evdoDbm >= -90)
        dbmLevel = 2;
      else if (evdoDbm >= -105)
        dbmLevel = 1;
      else
        dbmLevel = 0;
      // An SNR of 7 or more keeps qualityLevel at 4. An SNR of 4 fails >= 5 and passes >= 3,
      // giving 2.
      if (evdoSnr < 7)
      {
        if (evdoSnr >= 5)
          qualityLevel = 3;
        else if (evdoSnr >= 3)
          qualityLevel = 2;
        else if (evdoSnr > 0)
          qualityLevel = 1;
        else
          qualityLevel = 0;
      }
      // Takes the smaller level. For example, evdoDbm -80 gives dbmLevel 2 and SNR 6 gives 3, so 2
      // is stored.
      int level = dbmLevel >= qualityLevel ? qualityLevel : dbmLevel;
      this.tabLockActivity.signalInfo[0] = evdoDbm;
      this.tabLockActivity.signalInfo[1] = 2;
      this.tabLockActivity.signalInfo[2] = level;
      this.tabLockActivity.signalInfo[3] = evdoSnr;
      return;
    }
    if ((cdmaDbm >= -100) && (cdmaEcio >= -150))
    {
      int dbmLevel;
      if (cdmaDbm >= -75)
        dbmLevel = 4;
      else if (cdmaDbm >= -85)
        dbmLevel = 3;
      else if (cdmaDbm >= -95)
        dbmLevel = 2;
      else if (cdmaDbm >= -100)
        dbmLevel = 1;
      else
        dbmLevel = 0;
      // Ec/Io of -90 or more keeps 4. For example, cdmaDbm -90 gives dbmLevel 2 and Ec/Io -120
      // gives 2, so level 2 is stored.
      if (cdmaEcio < -90)
      {
        if (cdmaEcio >= -110)
          qualityLevel = 3;
        else if (cdmaEcio >= -130)
          qualityLevel = 2;
        else if (cdmaEcio >= -150)
          qualityLevel = 1;
        else
          qualityLevel = 0;
      }
      int level = dbmLevel >= qualityLevel ? qualityLevel : dbmLevel;
      this.tabLockActivity.signalInfo[0] = cdmaDbm;
      this.tabLockActivity.signalInfo[1] = 1;
      this.tabLockActivity.signalInfo[2] = level;
      this.tabLockActivity.signalInfo[3] = cdmaEcio;
      return;
    }
    // When neither EVDO nor CDMA qualifies, a fixed no-signal set is written: 99, -1, -1, 99.
    this.tabLockActivity.signalInfo[0] = 99;
    this.tabLockActivity.signalInfo[1] = -1;
    this.tabLockActivity.signalInfo[2] = -1;
    this.tabLockActivity.signalInfo[3] = 99;
  }
}
