/*
 * Drives the GateTimer plugin end to end under Robolectric: each test launches the app through
 * Host, calls plugin methods over the bridge as the page would, and checks the job in TimerStore,
 * the alarm set with AlarmManager, the posted notifications and the answer of getLastRun. A local
 * HTTP server plays the relay. It answers each request with the next queued status, or 200 once
 * the queue is empty, records the Authorization header and captures the progress notification
 * showing at that moment. planAndFire chains schedule, alarm delivery and service runs in the
 * order a device would.
 */
package de.evlarel.korritor.gatetimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import de.evlarel.korritor.Host;
import de.evlarel.korritor.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GateTimerTest {
  /**
   * Passed as authHeader and compared verbatim with what the relay received.
   */
  private static final String AUTH = "Basic a29ycmk6dG9y";
  private Host host;
  private HttpServer relay;
  /** The relay's answers, one per request; 200 once they run out. */
  private final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
  /** The Authorization header of each request the relay got. */
  private final List<String> authorizations = new CopyOnWriteArrayList<>();
  /** The progress notification shown while the relay was asked. */
  private volatile Notification progress;

  /**
   * A new Host per test launches MainActivity afresh and sets exact alarms back to allowed after
   * tests that deny them.
   */
  @Before
  public void launch() throws Exception {
    host = new Host();
    // Port 0 lets the system pick a free port; url() reads it back, so url() only works after this
    // method has run.
    relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    relay.createContext("/", exchange -> {
      // Runs on the server thread while the service waits for the reply, so it catches the
      // progress notification mid-switch; the field is volatile for this cross-thread read.
      progress = notifications().getNotification(GateNotifications.PROGRESS_ID);
      // String.valueOf records a missing header as "null", so every request still adds one entry
      // and the list size counts requests.
      authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
      Integer status = statuses.poll();
      // A length of -1 sends the status with no response body.
      exchange.sendResponseHeaders(status == null ? 200 : status, -1);
      exchange.close();
    });
    relay.start();
  }

  @After
  public void stop() {
    // Stops at once so the port is released before the next test's server starts.
    relay.stop(0);
  }

  private String url() {
    return "http://127.0.0.1:" + relay.getAddress().getPort() + "/relay";
  }

  /**
   * Reads the clock on each call, so a later call yields a later time; the second schedule in one
   * test adds 5000 ms on top to differ clearly.
   */
  private static long inAMinute() {
    return System.currentTimeMillis() + 60_000;
  }

  /**
   * more is spliced after toggleUrl inside the braces, so it must be empty or begin with a comma,
   * e.g. ",\"retryDelayMs\":10".
   */
  private JSONObject schedule(long at, String more) throws Exception {
    return host.call("schedule", "{\"atEpochMs\":" + at + ",\"toggleUrl\":\"" + url() + "\"" + more + "}");
  }

  /** Plans a job, delivers its alarm and runs the switch; returns getLastRun's answer. */
  private JSONObject planAndFire(String more) throws Exception {
    // The alarm must exist before fireAlarm, which sends the next scheduled alarm's PendingIntent;
    // the receiver then starts the service that runStartedServices drives to completion.
    schedule(inAMinute(), more);
    host.fireAlarm();
    host.runStartedServices();
    return data("getLastRun");
  }

  /**
   * Fails with the whole answer as message when success is false; optJSONObject yields null for
   * calls that return no data.
   */
  private JSONObject data(String method) throws Exception {
    JSONObject answer = host.call(method, "{}");
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.optJSONObject("data");
  }

  /**
   * Asserts the call failed and returns its error message.
   */
  private static String error(JSONObject answer) throws Exception {
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private ShadowNotificationManager notifications() {
    return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  private Notification result() {
    return notifications().getNotification(GateNotifications.RESULT_ID);
  }

  @Test
  public void startLoadsThePageWithGateTimerReachable() throws Exception {
    assertEquals(MainActivity.class.getName(),
      host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()).getComponent().getClassName());
    // A freshly launched app has nothing scheduled.
    assertFalse(data("getPending").getBoolean("scheduled"));
  }

  @Test
  public void scheduleStoresTheJobAndSetsOneExactAlarm() throws Exception {
    // The second schedule replaces the first: one alarm remains, at the later time, and the stored
    // job carries the new values.
    schedule(inAMinute(), "");
    long at = inAMinute() + 5_000;
    assertTrue(schedule(at, ",\"authHeader\":\"" + AUTH + "\"").getBoolean("success"));
    assertEquals(at, TimerStore.scheduledAt(host.app));
    assertEquals(url(), TimerStore.of(host.app).getString(TimerStore.KEY_TOGGLE_URL, null));
    List<ScheduledAlarm> alarms = host.alarms().getScheduledAlarms();
    assertEquals(1, alarms.size());
    assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
    assertEquals(at, alarms.get(0).triggerAtTime);
    // getSavedIntent exposes the broadcast wrapped in the alarm's PendingIntent.
    Intent intent = shadowOf(alarms.get(0).operation).getSavedIntent();
    assertEquals(GateTimerReceiver.class.getName(), intent.getComponent().getClassName());
    assertEquals(GateTimerReceiver.ACTION_CLOSE, intent.getAction());
  }

  @Test
  public void scheduleRejectsIncompleteOrPastJobsAndDeniedExactAlarms() throws Exception {
    String required = "atEpochMs und toggleUrl sind erforderlich.";
    assertEquals(required, error(host.call("schedule", "{\"toggleUrl\":\"" + url() + "\"}")));
    assertEquals(required, error(host.call("schedule", "{\"atEpochMs\":" + inAMinute() + "}")));
    assertEquals("Der Zeitpunkt liegt in der Vergangenheit.", error(schedule(System.currentTimeMillis() - 1, "")));

    // This switch is static; it is set back at 317 here and by the next test's Host constructor.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertEquals("EXACT_ALARM_DENIED", error(schedule(inAMinute(), "")));
    // A rejected call stores nothing: scheduledAt reads 0 and no alarm is set.
    assertEquals(0, TimerStore.scheduledAt(host.app));
    assertTrue(host.alarms().getScheduledAlarms().isEmpty());

    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    schedule(inAMinute(), ",\"authHeader\":\"" + AUTH + "\"");
    schedule(inAMinute(), "");
    // A later schedule without authHeader clears the stored header instead of keeping it.
    assertNull("a missing authHeader drops the earlier one",
      TimerStore.of(host.app).getString(TimerStore.KEY_AUTH, null));
  }

  @Test
  public void cancelRemovesAlarmAndTimeButKeepsTheJob() throws Exception {
    schedule(inAMinute(), ",\"authHeader\":\"" + AUTH + "\"");
    data("cancel");
    assertTrue(host.alarms().getScheduledAlarms().isEmpty());
    assertFalse(data("getPending").getBoolean("scheduled"));
    assertEquals(url(), TimerStore.of(host.app).getString(TimerStore.KEY_TOGGLE_URL, null));
    assertEquals(AUTH, TimerStore.of(host.app).getString(TimerStore.KEY_AUTH, null));
  }

  @Test
  public void getPendingReportsOnlyAFutureTime() throws Exception {
    long at = inAMinute();
    schedule(at, "");
    JSONObject pending = data("getPending");
    assertTrue(pending.getBoolean("scheduled"));
    assertEquals(at, pending.getLong("atEpochMs"));

    // Writes a past time straight into the store; getPending must hide it although the value is
    // still there.
    TimerStore.of(host.app).edit().putLong(TimerStore.KEY_AT, System.currentTimeMillis() - 1).commit();
    assertFalse(data("getPending").getBoolean("scheduled"));
  }

  @Test
  public void timerSwitchesTheGateAndRecordsTheRun() throws Exception {
    assertFalse(data("getLastRun").getBoolean("present"));
    JSONObject run = planAndFire(",\"authHeader\":\"" + AUTH + "\"");
    // After the timed run the stored time is back to 0.
    assertEquals(0, TimerStore.scheduledAt(host.app));
    // Exactly one request, carrying the scheduled header.
    assertEquals(List.of(AUTH), authorizations);
    assertTrue(run.getBoolean("present"));
    assertTrue(run.getLong("atEpochMs") > 0);
    assertTrue(run.getBoolean("ok"));
    assertEquals(1, run.getInt("attempts"));
    assertEquals("Der geplante Impuls wurde ausgelöst.", run.getString("detail"));
    assertEquals("Timer", run.getString("trigger"));

    // progress was captured during the request, after the result notification had not yet replaced
    // it.
    assertEquals("Tor wird geschaltet", progress.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Tor geschaltet", result().extras.getString(Notification.EXTRA_TITLE));
    assertNull(result().actions);
    // Tapping either notification opens MainActivity.
    for (Notification tapped : new Notification[] {progress, result()}) {
      tapped.contentIntent.send();
      assertEquals(MainActivity.class.getName(),
        shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }
  }

  @Test
  public void refusedLoginIsNotRetriedAndSwitchNowKeepsThePlan() throws Exception {
    // A single 401 fails the run without a second request, so attempts stays at 1.
    statuses.add(401);
    JSONObject run = planAndFire("");
    assertEquals(1, authorizations.size());
    assertFalse(run.getBoolean("ok"));
    assertEquals(1, run.getInt("attempts"));
    assertEquals("Anmeldung abgelehnt (HTTP 401)", run.getString("detail"));

    long at = inAMinute();
    // A new plan exists before the result's action is tapped, to show the manual switch leaves it
    // in place.
    schedule(at, "");
    Notification.Action switchNow = result().actions[0];
    assertEquals("Jetzt schalten", switchNow.title.toString());
    switchNow.actionIntent.send();
    // Idling delivers the broadcast so the receiver queues the service before runStartedServices
    // looks for it.
    shadowOf(Looper.getMainLooper()).idle();
    host.runStartedServices();
    assertEquals(2, authorizations.size());
    assertEquals(at, TimerStore.scheduledAt(host.app));
    run = data("getLastRun");
    assertTrue(run.getBoolean("ok"));
    assertEquals("Von Hand", run.getString("trigger"));
  }

  @Test
  public void serverErrorsAreRetriedUntilSuccess() throws Exception {
    // Queued 500 then 429, then the empty queue answers 200: the third request succeeds; a 10 ms
    // delay keeps the retries short.
    statuses.add(500);
    statuses.add(429);
    JSONObject run = planAndFire(",\"retryDelayMs\":10");
    assertEquals(10, TimerStore.of(host.app).getLong(TimerStore.KEY_RETRY_DELAY_MS, 0));
    assertEquals(3, authorizations.size());
    assertTrue(run.getBoolean("ok"));
    assertEquals(3, run.getInt("attempts"));
    assertEquals("Der geplante Impuls wurde ausgelöst — im 3. Versuch.", run.getString("detail"));
  }

  @Test
  public void serviceWithoutJobSendsNothingAndNoAttemptsStillSendsOnce() throws Exception {
    // An immediate switch with no saved job starts the service, which sends no request and records
    // why.
    host.app.sendBroadcast(new Intent(GateTimerReceiver.ACTION_CLOSE_NOW).setClass(host.app, GateTimerReceiver.class));
    shadowOf(Looper.getMainLooper()).idle();
    host.runStartedServices();
    assertTrue(authorizations.isEmpty());
    assertEquals("Kein gespeicherter Auftrag.", data("getLastRun").getString("detail"));

    statuses.add(500);
    // retryAttempts 0 still makes one request: the 500 fails the run, and no retry follows.
    assertFalse(planAndFire(",\"retryAttempts\":0,\"retryDelayMs\":10").getBoolean("ok"));
    assertEquals(1, authorizations.size());
  }

  @Test
  public void receiverIgnoresOtherActions() {
    host.app.sendBroadcast(new Intent("de.evlarel.korritor.OTHER").setClass(host.app, GateTimerReceiver.class));
    shadowOf(Looper.getMainLooper()).idle();
    // An unknown action starts no service.
    assertNull(shadowOf(host.app).getNextStartedService());
  }

  @Test
  public void checkTimerPermissionsReportsWhatTheDeviceAllows() throws Exception {
    JSONObject allowed = data("checkTimerPermissions");
    assertTrue(allowed.getBoolean("exactAlarms"));
    assertTrue(allowed.getBoolean("notifications"));
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    notifications().setNotificationsEnabled(false);
    JSONObject denied = data("checkTimerPermissions");
    assertFalse(denied.getBoolean("exactAlarms"));
    assertFalse(denied.getBoolean("notifications"));
  }

  @Test
  public void requestNotificationPermissionResolvesAfterTheAnswer() throws Exception {
    String id = host.post("requestNotificationPermission", "{}");
    ShadowActivity activity = shadowOf(host.activity);
    // The plugin asks for the permission asynchronously, so this polls for up to 500 rounds of 10
    // ms while idling the main looper.
    for (int i = 0; activity.getLastRequestedPermission() == null && i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
    shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Feeding the result back lets the plugin answer the pending call; host.answer waits for that
    // answer under the id returned by post.
    host.activity.onRequestPermissionsResult(
      request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(host.answer(id).getBoolean("success"));
  }

  @Test
  public void openExactAlarmSettingsStartsTheSystemPage() throws Exception {
    data("openExactAlarmSettings");
    Intent started = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.getAction());
    // The settings page is opened for the app's own package.
    assertEquals("package:de.evlarel.korritor", started.getDataString());
  }
}
