package de.evlarel.korritor.gatetimer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Der zugesagte Zeitpunkt, der Auftrag und der Bescheid über den letzten Schaltvorgang
 * — ein einziger Speicher, den der Wecker und der Dienst teilen.
 */
final class TimerStore {

  static final String KEY_AT = "atEpochMs";
  static final String KEY_TOGGLE_URL = "toggleUrl";
  static final String KEY_AUTH = "authHeader";
  static final String KEY_ATTEMPTS = "retryAttempts";
  static final String KEY_RETRY_DELAY_MS = "retryDelayMs";
  // Bescheid über den letzten Schaltvorgang
  static final String KEY_LAST_AT = "lastRunAt";
  static final String KEY_LAST_OK = "lastRunOk";
  static final String KEY_LAST_ATTEMPTS = "lastRunAttempts";
  static final String KEY_LAST_DETAIL = "lastRunDetail";
  static final String KEY_LAST_TRIGGER = "lastRunTrigger";

  // Voreinstellungen: drei Versuche, drei Sekunden dazwischen.
  static final int DEFAULT_ATTEMPTS = 3;
  static final long DEFAULT_RETRY_DELAY_MS = 3000;

  private static final String PREFS = "korritor.timer";

  private TimerStore() {}

  static SharedPreferences of(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Der zugesagte Zeitpunkt, oder 0, wenn keiner gesetzt ist. */
  static long scheduledAt(Context context) {
    // 0 doubles as "none", which getPending reports as not scheduled.
    return of(context).getLong(KEY_AT, 0);
  }

  /** Nach dem Schalten (oder Abbrechen) ist der Auftrag erledigt; der Bescheid bleibt. */
  static void clearSchedule(Context context) {
    // Only the time is removed; URL, header and retry settings remain, so the retry button can
    // still switch.
    of(context).edit().remove(KEY_AT).apply();
  }

  static void recordRun(Context context, boolean ok, int attempts, String detail, String trigger) {
    // All last-run fields go in one edit, so readers never see a mix of two runs; the nonzero time
    // marks the record present.
    of(context).edit()
      .putLong(KEY_LAST_AT, System.currentTimeMillis())
      .putBoolean(KEY_LAST_OK, ok)
      .putInt(KEY_LAST_ATTEMPTS, attempts)
      .putString(KEY_LAST_DETAIL, detail)
      .putString(KEY_LAST_TRIGGER, trigger)
      .apply();
  }
}
