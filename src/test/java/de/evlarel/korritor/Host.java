package de.evlarel.korritor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import de.evlarel.korritor.gatetimer.GateSwitchService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: launches MainActivity as the launcher does, talks to the bridge
 * as the page's native-bridge.js does, and delivers alarms and runs started services as the device does.
 */
public final class Host {
  public final Application app = RuntimeEnvironment.getApplication();
  public final MainActivity activity;
  public final WebView webView;
  /** The notifications seen while started services ran. */
  public final List<Notification> posted = new ArrayList<>();
  private int callbackId;

  public Host() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    webView = activity.getBridge().getWebView();
  }

  /** Posts a GateTimer call to the bridge's message handler and returns its callback id. */
  public String post(String method, String options) {
    String id = String.valueOf(++callbackId);
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"GateTimer\",\"methodName\":\""
      + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** Waits for the bridge's answer to a call: the object it hands to window.Capacitor.fromNative. */
  public JSONObject answer(String id) throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
      if (System.currentTimeMillis() > end) throw new AssertionError("no answer to call " + id);
      Thread.sleep(10);
    }
  }

  public JSONObject call(String method, String options) throws Exception {
    return answer(post(method, options));
  }

  public ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  }

  /** Delivers the next set alarm's broadcast. */
  public void fireAlarm() throws Exception {
    alarms().getNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs each started GateSwitchService until it has stopped itself. */
  public void runStartedServices() throws Exception {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      GateSwitchService service =
        Robolectric.buildService(GateSwitchService.class, intent).create().startCommand(0, 1).get();
      Notification progress = shadowOf(service).getLastForegroundNotification();
      if (progress != null) posted.add(progress);
      long end = System.currentTimeMillis() + 30_000;
      while (!shadowOf(service).isStoppedBySelf()) {
        if (System.currentTimeMillis() > end) throw new AssertionError("service did not finish");
        Thread.sleep(10);
      }
    }
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    posted.addAll(shadowOf(nm).getAllNotifications());
  }
}
