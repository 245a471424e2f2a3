/*
 * Tests the Perms plugin through AppTest.call, setting device state with Robolectric shadows and
 * reading the results back. Granted permissions are preset on the ShadowApplication. Calls that
 * open a permission dialog answer null, and answerDialog then plays the user's choice back into
 * the activity, which yields the delayed answer. Intents the plugin starts are read with
 * getNextStartedActivity, and the upload settings are checked by storing, reading and clearing
 * them.
 */
package com.lanribex.captain;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class PermsTest extends AppTest {
  /**
   * The application's shadow records granted permissions and started activities.
   */
  private ShadowApplication app() {
    return shadowOf(activity.getApplication());
  }

  /** Answers the permission dialog that the last call opened, as Android hands back the answer. */
  private JSONObject answerDialog(boolean allow, String... expected) throws Exception {
    // Null if the last call opened no dialog, in which case the next line throws.
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // Compared as sets, so the order the plugin asks in does not matter.
    assertEquals(Set.of(expected), Set.of(request.requestedPermissions));
    int[] results = new int[expected.length];
    // Every permission gets the same result; a partial grant cannot be expressed here.
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // The result array alone does not change what a permission check returns later, so allowed
    // permissions are also granted on the shadow.
    if (allow) app().grantPermissions(expected);
    Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, expected)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    // The method is not public, so it is reached by reflection with the request's own code, as the
    // platform does when the dialog closes.
    ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
        ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
    // No call runs in between, so the awaited answer still carries the callbackId of the call that
    // opened the dialog.
    return answer();
  }

  @Test
  public void statusReadsTheDevice() throws Exception {
    app().grantPermissions(ACCESS_FINE_LOCATION);
    JSONObject status = call("status", "{}");
    assertTrue(status.getBoolean("fine"));
    assertFalse(status.getBoolean("coarse"));
    assertFalse(status.getBoolean("background"));
    // Expects the plugin to report API level 35 for the runtime the tests use.
    assertEquals(35, status.getInt("sdk"));
  }

  @Test
  public void requestLocationSkipsTheDialogWhenFineIsGranted() throws Exception {
    app().grantPermissions(ACCESS_FINE_LOCATION);
    assertTrue(call("requestLocation", "{}").getBoolean("fine"));
    // A null last request proves no dialog was opened.
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void requestLocationAsksFineAndCoarseAndResolvesOnAllowOrDeny() throws Exception {
    // Null means the call is still pending behind the dialog.
    assertNull(call("requestLocation", "{}"));
    JSONObject denied = answerDialog(false, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    assertFalse(denied.getBoolean("fine"));
    // After a denial the same call asks again instead of answering from the earlier result.
    assertNull(call("requestLocation", "{}"));
    JSONObject allowed = answerDialog(true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    assertTrue(allowed.getBoolean("fine"));
    assertTrue(allowed.getBoolean("coarse"));
  }

  @Test
  public void requestBackgroundAndNotificationsAskTheirPermission() throws Exception {
    assertNull(call("requestBackground", "{}"));
    assertTrue(answerDialog(true, ACCESS_BACKGROUND_LOCATION).getBoolean("background"));
    assertNull(call("requestNotifications", "{}"));
    // Only the presence of "notif" is checked, not its value.
    assertTrue(answerDialog(true, POST_NOTIFICATIONS).has("notif"));
  }

  @Test
  public void requestBatteryOpensTheAppsOptimisationScreenOrTheList() throws Exception {
    // The call answers at once; the screen it opened is inspected afterwards.
    assertTrue(call("requestBattery", "{}").has("battery"));
    Intent started = app().getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
    assertEquals(Uri.parse("package:com.lanribex.captain"), started.getData());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // Where nothing handles the app's own screen, starting it throws.
    app().checkActivities(true);
    // Only the general optimisation list resolves, so starting the app's own screen throws and the
    // plugin must fall back to this one.
    ResolveInfo list = new ResolveInfo();
    list.activityInfo = new ActivityInfo();
    list.activityInfo.packageName = "com.android.settings";
    list.activityInfo.name = "BatteryList";
    shadowOf(activity.getPackageManager())
        .addResolveInfoForIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);
    assertTrue(call("requestBattery", "{}").has("battery"));
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, app().getNextStartedActivity().getAction());
  }

  @Test
  public void openSettingsOpensAppInfo() throws Exception {
    // Length 0 means the call succeeded with no data.
    assertEquals(0, call("openSettings", "{}").length());
    Intent started = app().getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    assertEquals(Uri.parse("package:com.lanribex.captain"), started.getData());
  }

  @Test
  public void uploadSettingsAreStoredShownAndCleared() throws Exception {
    // No refresh token is given, so it reads back as "", and with no upload yet ok is 0 and last
    // is "".
    call("setUpload", "{\"url\":\"http://localhost:1\",\"key\":\"k\",\"access\":\"a1\",\"truck\":\"T1\"}");
    JSONObject shown = call("getUpload", "{}");
    assertEquals("a1", shown.getString("access"));
    assertEquals("", shown.getString("refresh"));
    assertEquals(0, shown.getInt("ok"));
    assertEquals("", shown.getString("last"));
    call("clearUpload", "{}");
    assertEquals("", call("getUpload", "{}").getString("access"));
  }
}
