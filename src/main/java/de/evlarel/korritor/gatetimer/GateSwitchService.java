/*
 * Runs one switch sequence in a foreground service. start() launches it with a trigger label.
 * onStartCommand shows the progress notification, takes a partial wake lock and hands the work to
 * a background thread. That thread reads the URL, authorization header and retry settings from
 * TimerStore, then sends HTTP GETs until one returns 2xx, a non-retryable error occurs, the
 * attempts run out or the time budget would be exceeded. Each outcome is recorded in TimerStore,
 * and all but a missing URL also post a result notification; the finally block then releases the
 * lock and stops the service.
 */
package de.evlarel.korritor.gatetimer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Vordergrund-Dienst mit dauerhafter Anzeige, der den gespeicherten Schaltimpuls
 * per HTTP-GET auslöst — mit Wiederholungen und Wartezeit dazwischen, solange
 * das Zeitbudget reicht.
 */
public class GateSwitchService extends Service {

  static final String EXTRA_TRIGGER = "trigger";

  private static final String TAG = "KorriTor";
  private static final int TIMEOUT_MS = 8000;
  /**
   * BUDGET_MS caps the whole retry loop. The wake lock timeout is longer, which leaves room for a
   * last request started just before the deadline.
   */
  private static final long BUDGET_MS = 140_000L;
  private static final long WAKELOCK_TIMEOUT_MS = 180_000L;

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent gives the label "unbekannt"; a missing extra becomes the text "null" through
    // String.valueOf.
    String trigger = intent == null ? "unbekannt" : String.valueOf(intent.getStringExtra(EXTRA_TRIGGER));
    try {
      // After startForegroundService the service must call startForeground promptly. From Android
      // 14 the short-service type is declared, which limits the run to a short window that ends in
      // onTimeout. A refusal is only logged, and the switch still runs on the thread.
      ServiceCompat.startForeground(
        this,
        GateNotifications.PROGRESS_ID,
        GateNotifications.progress(this),
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE : 0
      );
    } catch (Exception e) {
      Log.w(TAG, "Foreground-Start abgelehnt", e);
    }
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    PowerManager.WakeLock lock = pm == null ? null
      : pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "korritor:switch");
    // The timed acquire ends on its own after WAKELOCK_TIMEOUT_MS even if the thread hangs. The
    // finally block checks isHeld because a lock that has timed out is no longer held.
    if (lock != null) lock.acquire(WAKELOCK_TIMEOUT_MS);

    // Network calls cannot run on the main thread, where onStartCommand is called. This thread
    // owns the lock release and the stop.
    new Thread(() -> {
      try {
        run(trigger);
      } catch (Throwable t) {
        // Unerwartete Ausnahme trotzdem melden und als Bescheid merken.
        Log.e(TAG, "Schalten fehlgeschlagen", t);
        TimerStore.recordRun(this, false, 0, describe(t), trigger);
        GateNotifications.result(this, false, "Schalten fehlgeschlagen", describe(t));
      } finally {
        // In jedem Fall aufräumen: Wakelock freigeben, Dienst beenden.
        if (lock != null && lock.isHeld()) lock.release();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        // stopSelf(startId) stops the service only if no newer start has arrived since then.
        stopSelf(startId);
      }
    }).start();
    // NOT_STICKY: after the process is killed, the system does not recreate the service.
    return START_NOT_STICKY;
  }

  /** Zeitfenster des Vordergrund-Dienstes abgelaufen: den Dienst beenden. */
  @Override
  public void onTimeout(int startId) {
    // The system calls this from Android 14 when the short-service window ends, and the service
    // has to stop itself here. The worker thread keeps running and may still record a result.
    Log.w(TAG, "Zeitfenster des Dienstes abgelaufen");
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf(startId);
  }

  private void run(String trigger) {
    SharedPreferences prefs = TimerStore.of(this);
    String url = prefs.getString(TimerStore.KEY_TOGGLE_URL, null);
    String auth = prefs.getString(TimerStore.KEY_AUTH, null);
    // Stored values are clamped: at least one attempt, and a negative delay becomes 0.
    int attempts = Math.max(1, prefs.getInt(TimerStore.KEY_ATTEMPTS, TimerStore.DEFAULT_ATTEMPTS));
    long delay = Math.max(0L, prefs.getLong(TimerStore.KEY_RETRY_DELAY_MS, TimerStore.DEFAULT_RETRY_DELAY_MS));

    if (url == null) {
      // Kein Auftrag: nichts schalten, Bescheid trotzdem merken.
      Log.w(TAG, "Kein gespeicherter Auftrag — nichts zu tun.");
      TimerStore.recordRun(this, false, 0, "Kein gespeicherter Auftrag.", trigger);
      return;
    }

    // The deadline is fixed before the first request, so time spent inside failed requests also
    // counts against the budget.
    long deadline = System.currentTimeMillis() + BUDGET_MS;
    Exception lastError = null;
    int made = 0;
    for (int attempt = 1; attempt <= attempts; attempt++) {
      made = attempt;
      try {
        get(url, auth);
        // Example: success on the second try gives "… ausgelöst — im 2. Versuch."
        String detail = attempt == 1
          ? "Der geplante Impuls wurde ausgelöst."
          : "Der geplante Impuls wurde ausgelöst — im " + attempt + ". Versuch.";
        TimerStore.recordRun(this, true, attempt, detail, trigger);
        GateNotifications.result(this, true, "Tor geschaltet", detail);
        return;
      } catch (Exception e) {
        lastError = e;
        Log.w(TAG, "Versuch " + attempt + " von " + attempts + " fehlgeschlagen", e);
        // Nicht jeder Fehler ist wiederholbar: zurückgewiesene
        // Anmeldung bleibt zurückgewiesen.
        if (!isRetryable(e)) {
          Log.w(TAG, "Fehler ist nicht wiederholbar — Abbruch.");
          break;
        }
        // Ein weiterer Versuch nur, wenn er samt Wartezeit noch ins Zeitfenster passt.
        if (attempt < attempts) {
          // Example with the defaults of 3 attempts and 3000 ms: a failure 10 s into the budget
          // gives 10 + 3 < 140, so the thread sleeps and tries again. After the last attempt it
          // never waits.
          if (System.currentTimeMillis() + delay >= deadline) {
            Log.w(TAG, "Zeitbudget aufgebraucht — Abbruch nach Versuch " + attempt);
            break;
          }
          sleep(delay);
        }
      }
    }
    // lastError is set here because at least one attempt ran and failed. made holds the number of
    // that last attempt.
    String detail = describe(lastError);
    TimerStore.recordRun(this, false, made, detail, trigger);
    GateNotifications.result(this, false, "Schalten fehlgeschlagen", detail);
  }

  private static boolean isRetryable(Exception e) {
    if (e instanceof HttpStatusException) {
      int status = ((HttpStatusException) e).status;
      // 5xx and 429 are retried; any other status, for example 401 or 404, ends the loop at once.
      // Non-HTTP errors are retried only if they are IOExceptions.
      return status >= 500 || status == 429;
    }
    return e instanceof IOException; // Netz, Zeitüberschreitung
  }

  /**
   * Returns the body as UTF-8 text, but run only relies on the absence of an exception. A non-2xx
   * status becomes an HttpStatusException, with its own text for 401.
   */
  private static String get(String url, String auth) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setReadTimeout(TIMEOUT_MS);
      conn.setUseCaches(false);
      if (auth != null) conn.setRequestProperty("Authorization", auth);
      // getResponseCode sends the request. A connect or read timeout raises
      // SocketTimeoutException, which is an IOException and so is retried.
      int status = conn.getResponseCode();
      if (status < 200 || status >= 300) {
        throw new HttpStatusException(
          status, status == 401 ? "Anmeldung abgelehnt (HTTP 401)" : "HTTP " + status
        );
      }
      try (InputStream in = conn.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
      }
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Turns an error into user text. DNS failure and timeout get fixed texts; otherwise the message
   * is used, for example "HTTP 503", or the class name when there is no message.
   */
  private static String describe(Throwable e) {
    if (e == null) return "Unbekannter Fehler.";
    if (e instanceof UnknownHostException) return "Kein Netz — Server nicht auflösbar.";
    if (e instanceof SocketTimeoutException) return "Zeitüberschreitung — Shelly nicht erreichbar.";
    String message = e.getMessage();
    return message == null ? e.getClass().getSimpleName() : message;
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag. The loop then continues with the next attempt without
      // waiting.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Used by the receiver. The trigger label ends up in the stored run result.
   */
  static void start(Context context, String trigger) {
    Intent intent = new Intent(context, GateSwitchService.class);
    intent.putExtra(EXTRA_TRIGGER, trigger);
    ContextCompat.startForegroundService(context, intent);
  }

  /**
   * Carries the HTTP status so that isRetryable can decide without parsing the message.
   */
  private static class HttpStatusException extends Exception {
    final int status;
    HttpStatusException(int status, String message) {
      super(message);
      this.status = status;
    }
  }
}
