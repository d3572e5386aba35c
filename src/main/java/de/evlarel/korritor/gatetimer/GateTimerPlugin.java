/*
 * Exposes the gate timer to the JavaScript side as the Capacitor plugin GateTimer. schedule stores
 * the switch job in TimerStore and arms one exact wakeup alarm. Its broadcast reaches the
 * receiver, which clears the time and starts the switch service. cancel removes both the alarm and
 * the time. The remaining methods read state back (the pending time, the last run result written
 * by the service, and whether exact alarms and notifications are allowed) or help obtain those
 * permissions.
 */
package de.evlarel.korritor.gatetimer;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Der Zeitschalter: eine Zeit setzen, die App schließen, und zur Sollzeit löst ein
 * exakter Wecker den Schalt-Dienst trotzdem aus.
 */
@CapacitorPlugin(
  name = "GateTimer",
  permissions = {
    // 33+ braucht die Erlaubnis für die eigene Rückmeldung
    @Permission(
      alias = GateTimerPlugin.NOTIFICATIONS,
      strings = { Manifest.permission.POST_NOTIFICATIONS }
    ),
  }
)
public class GateTimerPlugin extends Plugin {

  static final String NOTIFICATIONS = "notifications";

  // Every alarm PendingIntent uses this request code and action. A new schedule therefore replaces
  // the previous alarm, and cancel finds it by building an equal intent.
  private static final int REQUEST_CODE = 4711;

  /** Der Wecker löst den Empfänger mit ACTION_CLOSE aus. */
  static PendingIntent alarmIntent(Context context) {
    Intent intent = new Intent(context, GateTimerReceiver.class);
    intent.setAction(GateTimerReceiver.ACTION_CLOSE);
    return PendingIntent.getBroadcast(
      context, REQUEST_CODE, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  /**
   * Setzt den exakten Wecker. `false`, wenn Android es verweigert — dann wird
   * nichts ungenau eingeplant.
   */
  static boolean arm(Context context, long epochMs) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return false;
    // From Android 12 exact alarms need the user's grant; without it, setting one would raise a
    // SecurityException.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) return false;
    // RTC_WAKEUP wakes the device at the wall-clock time epochMs, and the alarm also fires in
    // Doze.
    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epochMs, alarmIntent(context));
    return true;
  }

  @PluginMethod
  public void schedule(PluginCall call) {
    // atEpochMs and toggleUrl are required. authHeader, retryAttempts and retryDelayMs are
    // optional and fall back to null or the TimerStore defaults.
    Long at = call.getLong("atEpochMs");
    String toggleUrl = call.getString("toggleUrl");
    if (at == null || toggleUrl == null) {
      call.reject("atEpochMs und toggleUrl sind erforderlich.");
      return;
    }
    // A time that is not strictly in the future is rejected, including the current millisecond.
    if (at <= System.currentTimeMillis()) {
      call.reject("Der Zeitpunkt liegt in der Vergangenheit.");
      return;
    }
    Context context = getContext();
    SharedPreferences.Editor edit = TimerStore.of(context).edit();
    edit.putLong(TimerStore.KEY_AT, at);
    edit.putString(TimerStore.KEY_TOGGLE_URL, toggleUrl);
    // A missing authHeader is stored as null, which removes the key, so the service sends no
    // Authorization header.
    edit.putString(TimerStore.KEY_AUTH, call.getString("authHeader"));
    edit.putInt(TimerStore.KEY_ATTEMPTS, call.getInt("retryAttempts", TimerStore.DEFAULT_ATTEMPTS));
    // The retry values are stored unchecked; the service clamps them to at least one attempt and a
    // non-negative delay.
    edit.putLong(TimerStore.KEY_RETRY_DELAY_MS, call.getData().optLong("retryDelayMs", TimerStore.DEFAULT_RETRY_DELAY_MS));
    edit.apply();

    // The job is saved before arming, so the alarm finds its data. If arming fails, only the time
    // is cleared; URL and settings stay stored.
    if (!arm(context, at)) {
      // Lieber ehrlich ablehnen als ungenau zustellen.
      TimerStore.clearSchedule(context);
      // The fixed code lets the caller tell this case apart, for example to offer
      // openExactAlarmSettings.
      call.reject("EXACT_ALARM_DENIED");
      return;
    }
    call.resolve();
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    Context context = getContext();
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (am != null) {
      // The alarm is matched by an equal PendingIntent. If none is set, this does nothing.
      am.cancel(alarmIntent(context));
    }
    // Only the time is cleared. A run the alarm already started keeps going, and the last result
    // stays.
    TimerStore.clearSchedule(context);
    call.resolve();
  }

  @PluginMethod
  public void getPending(PluginCall call) {
    long at = TimerStore.scheduledAt(getContext());
    JSObject result = new JSObject();
    // A stored time that is not in the future counts as unscheduled. That covers 0 for "none" and
    // a time that has passed before the receiver cleared it.
    if (at > System.currentTimeMillis()) {
      result.put("scheduled", true);
      result.put("atEpochMs", at);
    } else {
      result.put("scheduled", false);
    }
    call.resolve(result);
  }

  /** Rückmeldung des letzten Schaltvorgangs. */
  @PluginMethod
  public void getLastRun(PluginCall call) {
    SharedPreferences prefs = TimerStore.of(getContext());
    long at = prefs.getLong(TimerStore.KEY_LAST_AT, 0);
    JSObject result = new JSObject();
    // 0 means no run has been recorded yet. recordRun always writes the current time, so a
    // recorded run never reads as absent.
    if (at == 0) {
      result.put("present", false);
    } else {
      result.put("present", true);
      result.put("atEpochMs", at);
      result.put("ok", prefs.getBoolean(TimerStore.KEY_LAST_OK, false));
      result.put("attempts", prefs.getInt(TimerStore.KEY_LAST_ATTEMPTS, 0));
      result.put("detail", prefs.getString(TimerStore.KEY_LAST_DETAIL, ""));
      result.put("trigger", prefs.getString(TimerStore.KEY_LAST_TRIGGER, ""));
    }
    call.resolve(result);
  }

  /** Meldet, ob exakte Wecker und Benachrichtigungen erlaubt sind. */
  @PluginMethod
  public void checkTimerPermissions(PluginCall call) {
    Context context = getContext();
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Before Android 12 exact alarms need no grant and count as allowed. A missing AlarmManager
    // counts as denied.
    boolean exactAlarm = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
      || (am != null && am.canScheduleExactAlarms());
    boolean notifications = NotificationManagerCompat.from(context).areNotificationsEnabled();
    JSObject result = new JSObject();
    result.put("exactAlarms", exactAlarm);
    result.put("notifications", notifications);
    call.resolve(result);
  }

  /** Die Erlaubnis für die eigene Rückmeldung einholen (erst 33+). */
  @PluginMethod
  public void requestNotificationPermission(PluginCall call) {
    // Below Android 13 notifications need no runtime permission, so the call resolves at once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      call.resolve();
      return;
    }
    // The callback is named by string and must match the method below.
    requestPermissionForAlias(NOTIFICATIONS, call, "notificationPermissionResult");
  }

  @PermissionCallback
  private void notificationPermissionResult(PluginCall call) {
    // Resolves without data whatever the user chose; the caller reads the outcome through
    // checkTimerPermissions.
    call.resolve();
  }

  /** Die Systemseite für exakte Wecker öffnen (12+) — die Erlaubnis wird dort erteilt. */
  @PluginMethod
  public void openExactAlarmSettings(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
      // The package URI opens the page for this app directly. Below Android 12 nothing opens, and
      // the call resolves either way.
      intent.setData(Uri.parse("package:" + getContext().getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
    }
    call.resolve();
  }
}
