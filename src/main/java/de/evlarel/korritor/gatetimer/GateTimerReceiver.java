package de.evlarel.korritor.gatetimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Empfängt den Wecker oder „Jetzt schalten" und startet den Schalt-Dienst.
 */
public class GateTimerReceiver extends BroadcastReceiver {

  private static final String TAG = "KorriTor";

  public static final String ACTION_CLOSE = "de.evlarel.korritor.CLOSE_GATE";
  public static final String ACTION_CLOSE_NOW = "de.evlarel.korritor.CLOSE_GATE_NOW";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Der Empfänger quittiert nur den Auftrag; die eigentliche Arbeit (Netz,
    // Bescheid, Meldung) übernimmt der Dienst.
    Context app = context.getApplicationContext();
    // A null intent is treated like an unknown action and ignored.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_CLOSE.equals(action)) {
      // Only the timer alarm clears the scheduled time; "switch now" leaves a pending future alarm
      // armed.
      TimerStore.clearSchedule(app);
    } else if (!ACTION_CLOSE_NOW.equals(action)) {
      Log.w(TAG, "Unbekannte Aktion: " + action);
      return;
    }
    GateSwitchService.start(app, ACTION_CLOSE.equals(action) ? "Timer" : "Von Hand");
  }
}
