/*
 * Stand-in for the watch around the app under Robolectric, shared by the tests and the start: it
 * starts the carrier stand-in and points the app at it, puts in a SIM of an eligible operator,
 * grants the runtime permissions, plays the system's part in starting and binding the one
 * StateService, answers the app's cellular network request with the radio stand-in, and delivers
 * what the carrier pushes. pump() runs what is due on the main looper; waitFor() pumps while the
 * app's HTTP calls complete on Volley's own threads. request() and sync() play the companion
 * messaging app's part.
 */
package com.google.android.clockwork.numbersync.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.wearable.numbersync.R;
import com.google.android.clockwork.numbersync.StateService;
import com.google.android.clockwork.numbersync.TrampolineReceiver;
import com.google.android.clockwork.numbersync.api.Urls;
import com.google.android.clockwork.numbersync.cloudsync.CloudSyncIntents;
import com.google.android.clockwork.numbersync.ui.ActivationActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowTelephonyManager;

public final class Watch {
  /** One of the operator codes the app takes for its carrier's. */
  public static final String OPERATOR = "310410";
  public static final String WAP_PUSH = "android.provider.Telephony.WAP_PUSH_RECEIVED";

  public final Application app = RuntimeEnvironment.getApplication();
  public final CarrierServer carrier;
  public final ServiceController<StateService> service;
  private final Network mCellular = ShadowNetwork.newInstance(1);
  private final Set<ConnectivityManager.NetworkCallback> mAnswered = new HashSet<>();
  private int mUnbound;

  public Watch() throws Exception {
    if (System.getProperty("numbersync.log") != null) {
      ShadowLog.stream = System.out;
      ShadowLog.setLoggable("NumberSync", Log.DEBUG);
    }
    carrier = CarrierServer.start();
    System.setProperty(Urls.HOST_PROPERTY, carrier.origin());
    shadowOf(app).grantPermissions(
        Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
    ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
    sim.setSimOperator(OPERATOR);
    sim.setNetworkOperator(OPERATOR);
    sim.setSimState(TelephonyManager.SIM_STATE_READY);
    sim.setSubscriberId(OPERATOR + "000000001");
    // Each watch is a new process of the app: its process-wide database helper starts unset, and
    // so does the file provider's cache of the app's folders.
    Field database = StateService.class.getDeclaredField("sDatabaseHelper");
    database.setAccessible(true);
    if (database.get(null) != null) {
      ((SQLiteOpenHelper) database.get(null)).close();
    }
    database.set(null, null);
    Field folders = FileProvider.class.getDeclaredField("sCache");
    folders.setAccessible(true);
    ((Map<?, ?>) folders.get(null)).clear();
    Intent intent = new Intent(app, StateService.class);
    service = Robolectric.buildService(StateService.class, intent).create();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, StateService.class), service.get().onBind(intent));
  }

  public void close() {
    if (System.getProperty("numbersync.log") != null) {
      System.out.println("carrier calls:\n  " + String.join("\n  ", carrier.log()));
    }
    service.destroy();
    carrier.stop();
  }

  /**
   * The system has booted: BOOT_COMPLETED goes to the manifest's receivers, and the user waits
   * until the app has checked the carrier for an earlier relationship.
   */
  public void boot() throws InterruptedException {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    waitFor("the relationship check", () -> String.join("\n", carrier.log())
        .contains("GET " + CarrierServer.RELATIONS + " "));
    settle();
  }

  /** Pumps until the app has made no call to the carrier for 300 ms. */
  public void settle() throws InterruptedException {
    int calls = -1;
    for (int quiet = 0; quiet < 30; quiet++) {
      pump();
      Thread.sleep(10);
      if (carrier.log().size() != calls) {
        calls = carrier.log().size();
        quiet = 0;
      }
    }
  }

  /** Boots, activates on the activation screen with the code entered on the phone, closes it. */
  public void activate() throws Exception {
    boot();
    ActivityController<ActivationActivity> activation =
        Robolectric.buildActivity(ActivationActivity.class).setup();
    waitForCode(activation.get());
    carrier.enterCode(carrier.activationCode());
    deliverPushes();
    String on = app.getString(R.string.activation_numbersync_on);
    waitFor("twinning on", () -> screen(activation.get()).contains(on));
    activation.pause().stop().destroy();
    pump();
  }

  /** Waits until the activation screen shows the code that the carrier made. */
  public void waitForCode(Activity activation) throws InterruptedException {
    waitFor("the activation code", () -> carrier.activationCode() != null
        && screen(activation).contains(carrier.activationCode()));
  }

  /**
   * A request of the companion: a security intent that the receiver takes (made here under this
   * app's own package), and the PendingIntent that its result is broadcast with, under the result
   * action.
   */
  public Intent request(String action, String resultAction) {
    return new Intent(action)
        .putExtra(CloudSyncIntents.EXTRA_PENDING_INTENT, PendingIntent.getBroadcast(
            app, 0, new Intent(resultAction), PendingIntent.FLAG_MUTABLE))
        .putExtra(CloudSyncIntents.EXTRA_SECURITY_INTENT,
            PendingIntent.getBroadcast(app, 1, new Intent(), PendingIntent.FLAG_IMMUTABLE));
  }

  /** Broadcasts the companion's request. */
  public void send(Intent request) {
    app.sendBroadcast(request);
    pump();
  }

  /**
   * The companion asks for the store's messages, as it does once it is told that twinning is on,
   * and the initial sync runs to its end.
   */
  public void sync() throws InterruptedException {
    send(request(CloudSyncIntents.ACTION_SYNC_MESSAGES, "companion.SYNCED"));
    waitFor("the initial sync",
        () -> service.get().getGeneralPreferences().getInitialSyncStatus() == 1);
    settle();
  }

  /** Runs what is due on the main looper and the system's part, until nothing new comes. */
  public void pump() {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    boolean busy = true;
    while (busy) {
      shadowOf(Looper.getMainLooper()).idle();
      busy = false;
      for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; busy = true) {
        service.get().onStartCommand(started, 0, 1);
      }
      for (; mUnbound < shadowOf(app).getUnboundServiceConnections().size(); mUnbound++) {
        service.get().onUnbind(new Intent(app, StateService.class));
        busy = true;
      }
      for (ConnectivityManager.NetworkCallback callback :
          new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
        if (mAnswered.add(callback)) {
          callback.onAvailable(mCellular);
          busy = true;
        }
      }
    }
  }

  /** Pumps until the condition holds, for at most 30 s. */
  public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 3000; i++) {
      pump();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  /** Lets the app's clock run on, for its delayed work. */
  public void idleFor(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
    pump();
  }

  /** Delivers what the carrier pushed to the watch, as the radio would. */
  public int deliverPushes() {
    int count = 0;
    for (byte[] data; (data = carrier.nextPush()) != null; count++) {
      push(data);
    }
    return count;
  }

  /** Delivers one WAP push of the zlib JSON data, as the radio would. */
  public void push(byte[] data) {
    shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_WAP_PUSH);
    // Addressed to the receiver: Robolectric's manifest filters hold actions only, no MIME type.
    app.sendBroadcast(new Intent(WAP_PUSH).setType("application/vnd.oma.push")
        .setClass(app, TrampolineReceiver.class).putExtra("data", data));
    pump();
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

  /** Fires the alarm, as AlarmManager would when its time comes. */
  public void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws PendingIntent.CanceledException {
    alarm.operation.send();
    pump();
  }

  /** Starts the activity that was asked for last, as the system would. */
  @SuppressWarnings("unchecked")
  public ActivityController<Activity> next() throws ClassNotFoundException {
    Intent intent = shadowOf(app).getNextStartedActivity();
    Class<?> type = Class.forName(intent.getComponent().getClassName());
    ActivityController<Activity> activity =
        Robolectric.buildActivity((Class<Activity>) type, intent).setup();
    pump();
    return activity;
  }

  /** Broadcasts the app sent with the action. */
  public List<Intent> sent(String action) {
    List<Intent> sent = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(intent.getAction())) {
        sent.add(intent);
      }
    }
    return sent;
  }

  /** The texts the activity shows, in order. */
  public static String screen(Activity activity) {
    StringBuilder text = new StringBuilder();
    collect(activity.getWindow().getDecorView(), text);
    return text.toString();
  }

  private static void collect(View view, StringBuilder text) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), text);
      }
    }
  }

  /** Taps the shown text, or the row or button that holds it. */
  public void tap(Activity activity, String label) {
    View view = find(activity.getWindow().getDecorView(), label);
    while (view != null && !view.hasOnClickListeners()) {
      view = (View) view.getParent();
    }
    if (view == null) {
      throw new AssertionError("nothing to tap for " + label + " on " + screen(activity));
    }
    view.performClick();
    pump();
  }

  private static View find(View view, String label) {
    if (!view.isShown()) {
      return null;
    }
    if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), label);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
