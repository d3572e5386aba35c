/*
 * Builds the two gate notifications. One is an ongoing, low-priority notice that the switch
 * service shows while it runs in the foreground. The other is a high-priority result message
 * posted under a fixed id. Each builder first makes sure both channels exist, and each
 * notification opens the main activity when tapped. A failed result also gets a button that
 * broadcasts the manual switch action to the gate timer receiver, which starts the switch service
 * again.
 */
package de.evlarel.korritor.gatetimer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.evlarel.korritor.MainActivity;
import de.evlarel.korritor.R;

/**
 * Tor-Benachrichtigungen: eine dauerhafte, unaufdringliche während des
 * Schaltvorgangs (Pflicht des Android-Diensts für denselben) und eine
 * Ergebnis-Meldung mit Antippen-Ziel.
 */
final class GateNotifications {
  private static final String TAG = "KorriTor";

  /**
   * Fixed ids mean each new result replaces the previous result message instead of stacking. The
   * progress id is the one the service passes to startForeground.
   */
  static final int PROGRESS_ID = 4711;
  static final int RESULT_ID = 4712;

  private static final String CHANNEL_PROGRESS = "korritor.timer.progress";
  private static final String CHANNEL_RESULT = "korritor.timer";
  /**
   * Each of the two PendingIntents built here gets its own request code. FLAG_UPDATE_CURRENT then
   * refreshes an existing one in place.
   */
  private static final int RETRY_REQUEST_CODE = 4713;
  private static final int TAP_REQUEST_CODE = 4714;

  private GateNotifications() {}

  private static void ensureChannels(Context context) {
    // Channels exist only from Android 8. Earlier versions ignore the channel id given to the
    // builders. Creating an already existing channel does no harm, so this runs before every
    // notification.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManagerCompat mgr = NotificationManagerCompat.from(context);
    mgr.createNotificationChannel(
      new NotificationChannel(CHANNEL_RESULT, "Torsteuerung", NotificationManager.IMPORTANCE_HIGH)
    );
    mgr.createNotificationChannel(
      new NotificationChannel(CHANNEL_PROGRESS, "Schaltvorgang", NotificationManager.IMPORTANCE_LOW)
    );
  }

  private static PendingIntent openApp(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    // CLEAR_TOP brings a running main activity to the front instead of adding another. NEW_TASK is
    // needed because the intent is launched from outside an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return PendingIntent.getActivity(
      context, TAP_REQUEST_CODE, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  /** Dauerhafte, unaufdringliche Anzeige während des Schaltvorgangs. */
  static Notification progress(Context context) {
    ensureChannels(context);
    return new NotificationCompat.Builder(context, CHANNEL_PROGRESS)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("Tor wird geschaltet")
      .setContentText("Der geplante Impuls wird gesendet …")
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setOngoing(true)
      .setContentIntent(openApp(context))
      .build();
  }

  /** Ergebnis-Meldung; bei einem Versagen mit „Jetzt schalten". */
  static void result(Context context, boolean ok, String title, String text) {
    ensureChannels(context);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_RESULT)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(openApp(context));
    // Only a failure offers the retry button. It sends ACTION_CLOSE_NOW, which the receiver turns
    // into a manual run of the switch service labelled "Von Hand".
    if (!ok) {
      Intent retry = new Intent(context, GateTimerReceiver.class);
      retry.setAction(GateTimerReceiver.ACTION_CLOSE_NOW);
      builder.addAction(
        0, "Jetzt schalten",
        PendingIntent.getBroadcast(
          context, RETRY_REQUEST_CODE, retry,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        )
      );
    }
    // A SecurityException when posting is only logged, so a blocked notification never breaks the
    // caller. The callers store the run in TimerStore before calling this.
    try {
      NotificationManagerCompat.from(context).notify(RESULT_ID, builder.build());
    } catch (SecurityException e) {
      // Benachrichtigungen nicht erlaubt — nur protokollieren
      Log.w(TAG, "Benachrichtigung nicht erlaubt", e);
    }
  }
}
