/*
 * Receives boot completion from the manifest, and SIM state changes while StateService waits for
 * the SIM to settle, and hands each to StateService with its action under a wake lock that the
 * service releases through completeWakefulIntent once the operator check is done.
 */
package com.google.android.clockwork.numbersync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class OperatorCheckReceiver extends WakefulBroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    startWakefulService(context, new Intent(intent).setClass(context, StateService.class));
  }
}
