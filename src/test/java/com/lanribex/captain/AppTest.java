/*
 * Base for tests that run the app under Robolectric and reach its "Perms" plugin the way the web
 * side does. Before each test, launch starts the manifest's launcher activity and keeps its
 * Bridge. call then posts a JSON message to the web view's "androidBridge" interface, waits for
 * the bridge's executor and reads the reply through answer. callbackId is shared state: call
 * numbers each message with it and answer ignores replies carrying any other number. The
 * NoServiceWorkers shadow replaces the platform service-worker controller while the web view is
 * set up.
 */
package com.lanribex.captain;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Launches the app as Android does and talks to its plugins as the web view's JavaScript does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.NoServiceWorkers.class)
public abstract class AppTest {
  /**
   * Set by launch before each test; subclasses use it to inspect shadows and started intents.
   */
  MainActivity activity;
  Bridge bridge;
  /**
   * Raised before each post, so the first call sends "1"; answer compares replies against its
   * current value.
   */
  private int callbackId;

  @Before
  public void launch() throws Exception {
    // Host setup Robolectric lacks: a WebView provider.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    String pkg = RuntimeEnvironment.getApplication().getPackageName();
    // Resolves whatever activity the manifest marks as launcher; without one this is null and the
    // next line fails.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
    // The class comes from the intent, so the cast fails if the launcher is not MainActivity;
    // setup() takes the activity through creation to resumed.
    activity = (MainActivity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
    bridge = activity.getBridge();
  }

  /** Posts Perms.method(options) as the web view's JavaScript does; returns its answer, if any yet. */
  JSONObject call(String method, String options) throws Exception {
    ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"Perms\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
    // The marker task is queued after the post, and the wait runs at most 10 s; its result is
    // ignored, so a timeout still goes on to read whatever answer exists.
    CountDownLatch ran = new CountDownLatch(1);
    bridge.execute(ran::countDown);
    ran.await(10, TimeUnit.SECONDS);
    return answer();
  }

  /** The data sent back to JavaScript for the last call, or null while it has had no answer. */
  JSONObject answer() throws Exception {
    // Runs tasks posted to the main thread, such as the JavaScript evaluation that carries the
    // reply, before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    if (js == null) return null;
    // Takes the argument of the evaluated call, between the first '(' and the last ')':
    // "f({\"a\":1})" gives {"a":1}.
    JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    // A reply to an earlier call, or a pending call, reads as null.
    if (answer.getInt("callbackId") != callbackId) return null;
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // A success without data gives an empty object, so callers can test it with length() rather
    // than null.
    return answer.has("data") ? answer.getJSONObject("data") : new JSONObject();
  }

  /**
   * Swaps ServiceWorkerController.getInstance for a controller whose settings are null and whose
   * client setter does nothing.
   */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
