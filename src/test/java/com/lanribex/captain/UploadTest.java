/*
 * Runs NativeUploader end to end against a BackendStub on the loopback address. signIn starts the
 * backend, gets a token pair and stores the settings through Perms.setUpload. fix resets the
 * uploader's static lastSend and passes it a Location, then waits on the static executor EX.
 * Assertions read the backend's locations map and the counters and tokens that Perms.getUpload
 * reports. Each test must call signIn before anything else, since stopBackend fails on a null
 * backend.
 */
package com.lanribex.captain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.equimaps.capacitor_background_geolocation.NativeUploader;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import stubs.BackendStub;

public class UploadTest extends AppTest {
  /**
   * Replaced on each signIn; only the last one is stopped after the test, so a test that signs in
   * twice stops the first itself.
   */
  private BackendStub backend;

  @After
  public void stopBackend() {
    backend.stop();
  }

  /** Starts the backend and hands its settings to the app through Perms.setUpload, as the web side does. */
  private Map<String, String> signIn(long accessSeconds, String access, String truck) throws Exception {
    // Port 0 takes any free port; accessSeconds sets how far ahead the access token's exp lies.
    backend = new BackendStub(0, accessSeconds);
    Map<String, String> pair = backend.issue();
    // A non-null access replaces the issued token, letting tests store a broken or empty one.
    setUpload(backend.url(), access == null ? pair.get("access_token") : access, pair.get("refresh_token"), truck);
    return pair;
  }

  private void setUpload(String url, String access, String refresh, String truck) throws Exception {
    call("setUpload", new JSONObject().put("url", url).put("key", backend.apikey).put("access", access)
        .put("refresh", refresh).put("truck", truck).toString());
  }

  /** Hands a fix to NativeUploader as the location service does and waits for its upload. */
  private void send(double lat, long time) throws Exception {
    Location location = new Location("gps");
    location.setLatitude(lat);
    location.setLongitude(-0.12);
    location.setAccuracy(8f);
    location.setTime(time);
    NativeUploader.onFix(activity.getApplicationContext(), location);
    ((ExecutorService) ReflectionHelpers.getStaticField(NativeUploader.class, "EX")).submit(() -> {}).get();
  }

  /** A fix taken 5 s ago, more than 12 s after the last upload; returns its time. */
  private long fix(double lat) throws Exception {
    // Backdated by 5 s, so the test can tell the recorded captured_at from the upload time.
    long time = System.currentTimeMillis() - 5000;
    // Clearing lastSend makes each fix count as long after the previous upload.
    ReflectionHelpers.setStaticField(NativeUploader.class, "lastSend", 0L);
    send(lat, time);
    return time;
  }

  @Test
  public void fixIsUpsertedAsTheTrucksRow() throws Exception {
    signIn(3600, null, "T1");
    long time = fix(51.5);
    Map<String, String> row = backend.locations.get("T1");
    assertEquals("51.5", row.get("lat"));
    assertEquals("-0.12", row.get("lng"));
    // The float 8f is expected to arrive as "8".
    assertEquals("8", row.get("accuracy"));
    assertEquals(time, Instant.parse(row.get("captured_at")).toEpochMilli());
    // updated_at must be UTC with millisecond precision.
    assertTrue(row.get("updated_at").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    JSONObject shown = call("getUpload", "{}");
    System.out.println("Perms.getUpload() -> " + shown);
    assertEquals(1, shown.getInt("ok"));
    assertEquals("", shown.getString("err"));
    assertTrue(shown.getString("last").endsWith("Z"));

    // The stub's refresh tokens work only once, so the tokens the app now holds are carried over
    // rather than the issued pair.
    setUpload(backend.url(), shown.getString("access"), shown.getString("refresh"), "T2");
    fix(52.5);
    fix(53.5);
    // The two uploads for T2 share one row, so only T1 and T2 remain, while ok keeps counting
    // across the truck change and reaches 3.
    assertEquals(2, backend.locations.size());
    assertEquals("53.5", backend.locations.get("T2").get("lat"));
    assertEquals(3, call("getUpload", "{}").getInt("ok"));
  }

  @Test
  public void accessExpiringWithin90sIsRefreshedBeforeTheUpload() throws Exception {
    // A 60 s lifetime falls inside the 90 s window, so the still-valid token is swapped before
    // uploading.
    Map<String, String> pair = signIn(60, null, "T1");
    fix(51.5);
    JSONObject shown = call("getUpload", "{}");
    assertNotEquals(pair.get("access_token"), shown.getString("access"));
    assertNotEquals(pair.get("refresh_token"), shown.getString("refresh"));
    assertEquals(1, shown.getInt("ok"));
  }

  @Test
  public void rejectedAccessIsRefreshedAndRetriedOnce() throws Exception {
    Map<String, String> pair = signIn(3600, null, "T1");
    // The extra "x" spoils the signature, so the upload gets 401 while the refresh token still
    // works.
    setUpload(backend.url(), pair.get("access_token") + "x", pair.get("refresh_token"), "T1");
    fix(51.5);
    assertEquals("51.5", backend.locations.get("T1").get("lat"));
    JSONObject shown = call("getUpload", "{}");
    assertEquals(1, shown.getInt("ok"));
    assertNotEquals(pair.get("refresh_token"), shown.getString("refresh"));
  }

  @Test
  public void failuresLeaveTheirMessageInErr() throws Exception {
    Map<String, String> pair = signIn(3600, null, "T1");
    // Neither token works: the upload is refused and the unknown refresh token gets 400, whose
    // status is expected at the start of err.
    setUpload(backend.url(), pair.get("access_token") + "x", "unknown", "T1");
    fix(51.5);
    JSONObject shown = call("getUpload", "{}");
    assertTrue(shown.getString("err"), shown.getString("err").startsWith("400"));
    assertEquals(0, shown.getInt("ok"));

    // Nothing listens on port 1, so the connection is refused.
    setUpload("http://localhost:1", pair.get("access_token"), pair.get("refresh_token"), "T1");
    fix(51.5);
    shown = call("getUpload", "{}");
    assertTrue(shown.getString("err"), shown.getString("err").contains("refused"));
    assertEquals(0, shown.getInt("ok"));
    assertTrue(backend.locations.isEmpty());
  }

  @Test
  public void nothingIsSentWithoutTruckOrAccess() throws Exception {
    // An empty truck sends nothing; this backend is stopped because signIn replaces it.
    signIn(3600, null, "");
    fix(51.5);
    backend.stop();
    signIn(3600, "", "T1");
    fix(51.5);
    assertTrue(backend.locations.isEmpty());
    assertEquals(0, call("getUpload", "{}").getInt("ok"));
  }

  @Test
  public void secondFixWithin12sIsDropped() throws Exception {
    signIn(3600, null, "T1");
    fix(51.5);
    // Sent without clearing lastSend, right after the first upload, so it falls inside 12 s and
    // the row keeps 51.5.
    send(52.0, System.currentTimeMillis());
    assertEquals("51.5", backend.locations.get("T1").get("lat"));
  }
}
