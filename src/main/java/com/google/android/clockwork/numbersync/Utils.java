/*
 * Static checks of SIM and companion state against the codes in the att_mcc_mnc_list resource. Two
 * methods compare operator codes by exact string match, and one reports whether the SIM state has
 * settled.
 */
package com.google.android.clockwork.numbersync;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.apps.wearable.numbersync.R;

/**
 * Static util methods.
 */
public class Utils {

  /**
   * True only when the SIM operator string exactly equals an entry in att_mcc_mnc_list; an empty
   * operator gives false without reading the list.
   */
  public static boolean attSimInserted(Context context) {
    TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
    String simOperator = telephonyManager.getSimOperator();
    LogUtil.d("NumberSync-utils", "checking sim: %s, %d", simOperator,
        telephonyManager.getSimState());
    if (!TextUtils.isEmpty(simOperator)) {
      for (String mccMnc : context.getResources().getStringArray(R.array.att_mcc_mnc_list)) {
        if (simOperator.equals(mccMnc)) {
          return true;
        }
      }
    }
    return false;
  }

  // Uses the sim state to tell whether the sim has settled: either ready or absent.
  public static boolean simInFinalRestingPlace(Context context) {
    TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
    int simState = telephonyManager.getSimState();
    // Sim is ready.
    if (simState == TelephonyManager.SIM_STATE_READY) {
      return true;
    }
    // No sim.
    if (simState == TelephonyManager.SIM_STATE_ABSENT) {
      return true;
    }
    // Every other state, e.g. PIN required or unknown, returns false.
    return false;
  }

  // Use the companion's sim status to understand that we aren't in AT&T land.
  public static boolean companionKnownToNotBeAtt(Context context) {
    // The companion's code comes from a global setting. If it is absent or empty, the result is
    // false, because an unknown code is not proof of a non-matching carrier.
    String companionMccmnc = Settings.Global.getString(context.getContentResolver(),
          "cw_companion_mccmnc");
    LogUtil.d("NumberSync-utils", "companion mccmnc: %s", companionMccmnc);
    if (!TextUtils.isEmpty(companionMccmnc)) {
      for (String mccMnc : context.getResources().getStringArray(R.array.att_mcc_mnc_list)) {
        if (companionMccmnc.equals(mccMnc)) {
          return false;
        }
      }
      // Got an mccmnc, and it is not an AT&T one.
      return true;
    }
    return false;
  }
}
