/*
 * Checks that launching the app registers the "Perms" plugin and that its status call answers from
 * JavaScript with each expected key, printing the reply for inspection.
 */
package com.lanribex.captain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTest {
  @Test
  public void launcherStartsBridgeWithPermsReachableFromJavaScript() throws Exception {
    assertEquals("Perms", bridge.getPlugin("Perms").getId());
    JSONObject answer = call("status", "{}");
    System.out.println("Perms.status() -> " + answer);
    for (String key : new String[] {"fine", "coarse", "background", "notif", "battery", "gps", "sdk"}) {
      assertTrue(key, answer.has(key));
    }
  }
}
