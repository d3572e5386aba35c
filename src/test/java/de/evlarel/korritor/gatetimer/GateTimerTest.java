package de.evlarel.korritor.gatetimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import de.evlarel.korritor.Host;
import de.evlarel.korritor.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GateTimerTest {
  private Host host;

  @Before
  public void launch() {
    host = new Host();
  }

  @Test
  public void startLoadsThePageWithGateTimerReachable() throws Exception {
    assertEquals(MainActivity.class.getName(),
      host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()).getComponent().getClassName());
    JSONObject answer = host.call("getPending", "{}");
    assertTrue(answer.toString(), answer.getBoolean("success"));
    assertEquals(false, answer.getJSONObject("data").getBoolean("scheduled"));
  }
}
