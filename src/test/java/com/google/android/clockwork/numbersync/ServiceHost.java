package com.google.android.clockwork.numbersync;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.clockwork.numbersync.api.Urls;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays the system's part for the app under Robolectric: a SIM of the carrier, the granted
 * permissions, one StateService instance that every start and bind of the service reaches, and a
 * main looper that is run until the app has nothing left to do.
 */
public final class ServiceHost {
  public final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<StateService> mController;
  private int mStartId;

  public ServiceHost() {
    // No test reaches the carrier: with no stand-in listening here, requests fail at once.
    System.setProperty(Urls.HOST_PROPERTY, "https://127.0.0.1:9");
    // Each test is a new process, whose service opens its own database.
    try {
      Field helper = StateService.class.getDeclaredField("sDatabaseHelper");
      helper.setAccessible(true);
      helper.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  public ServiceHost carrierSim() {
    TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
    shadowOf(telephony).setSimOperator("310410");
    shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
    shadowOf(telephony).setSubscriberId("310410000000001");
    shadowOf(telephony).setNetworkOperator("310410");
    shadowOf(app).grantPermissions(
        Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
    return this;
  }

  public StateService service() {
    if (mController == null) {
      mController = Robolectric.buildService(StateService.class).create();
      shadowOf(app).setComponentNameAndServiceForBindService(
          new ComponentName(app, StateService.class), mController.get().onBind(null));
    }
    return mController.get();
  }

  /** Sends a broadcast as the system would, then runs what it starts. */
  public void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    run();
  }

  /** Runs the main looper and every start of StateService until both are idle. */
  public void run() {
    Intent next;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      next = shadowOf(app).getNextStartedService();
      if (next != null
          && StateService.class.getName().equals(next.getComponent().getClassName())) {
        service();
        mController.withIntent(next).startCommand(0, ++mStartId);
      }
    } while (next != null);
  }

  /** Runs the app, background work included, until the condition holds. */
  public void runUntil(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 20000;
    while (true) {
      run();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("The app never got there");
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The alarm set for an intent with the action, or null. */
  public ShadowAlarmManager.ScheduledAlarm alarm(String action) {
    for (ShadowAlarmManager.ScheduledAlarm alarm :
        shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
        return alarm;
      }
    }
    return null;
  }

  /** Fires an alarm as AlarmManager would, then runs what it starts. */
  public void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws PendingIntent.CanceledException {
    alarm.operation.send();
    run();
  }

  /** The broadcasts sent so far with the action. */
  public List<Intent> broadcasts(String action) {
    List<Intent> result = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(intent.getAction())) {
        result.add(intent);
      }
    }
    return result;
  }
}
