/*
 * Receives the radio's voice service state and WAP pushes, which only arrive while the SIM is the
 * carrier's, and hands each to StateService with its action and extras under a wake lock that the
 * service releases through completeWakefulIntent once it has handled them.
 */
package com.google.android.clockwork.numbersync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class TrampolineReceiver extends WakefulBroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    startWakefulService(context, new Intent(intent).setClass(context, StateService.class));
  }
}
