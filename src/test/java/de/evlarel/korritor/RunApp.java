package de.evlarel.korritor;

import android.app.Notification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app on Robolectric and drives it: mvn -q test -Dtest=RunApp -Dcalls=FILE. Each line of FILE is
 * "methodName {json options}", posted to the bridge as the page would post it; NOW+N in the options stands
 * for the time N ms after the call. Then it delivers a set alarm when it is due, runs the started services
 * and prints their notifications and getLastRun.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
  private static final Pattern NOW = Pattern.compile("NOW\\+(\\d+)");

  @Test
  public void run() throws Exception {
    Host host = new Host();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      String[] call = line.trim().split("\\s+", 2);
      Matcher now = NOW.matcher(call.length > 1 ? call[1] : "{}");
      StringBuffer options = new StringBuffer();
      while (now.find()) {
        now.appendReplacement(options, String.valueOf(System.currentTimeMillis() + Long.parseLong(now.group(1))));
      }
      now.appendTail(options);
      System.out.println(call[0] + ": " + shown(host.call(call[0], options.toString())));
    }
    ScheduledAlarm alarm = host.alarms().peekNextScheduledAlarm();
    if (alarm != null) {
      Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis()));
      System.out.println("Wecker fällig");
      host.fireAlarm();
    }
    host.runStartedServices();
    for (Notification n : host.posted) {
      StringBuilder text = new StringBuilder("Benachrichtigung: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      if (n.actions != null) {
        for (Notification.Action action : n.actions) text.append(" [").append(action.title).append(']');
      }
      System.out.println(text);
    }
    System.out.println("getLastRun: " + shown(host.call("getLastRun", "{}")));
  }

  private static String shown(JSONObject answer) throws Exception {
    return answer.getBoolean("success") ? answer.optString("data", "ok")
      : "Fehler: " + answer.getJSONObject("error").getString("message");
  }
}
