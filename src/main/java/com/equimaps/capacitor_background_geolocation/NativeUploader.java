package com.equimaps.capacitor_background_geolocation;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Native Java GPS uploader. Writes { truck_id, lat, lng, accuracy,
 * captured_at, updated_at } to the backend's REST endpoint directly from
 * native code, without going through the WebView.
 *
 * Holds creds + tokens in app-private SharedPreferences, set from JS via
 * PermsPlugin.setUpload.
 *
 * Each fix is dispatched on a single dedicated thread, throttled to one
 * upload per 12 s and skipped while a previous upload is still running.
 */
public class NativeUploader {
  /**
   * File name shared by set, clear, get and onFix; renaming it orphans stored credentials.
   */
  private static final String PREF = "lanribex_native_upload";
  /**
   * One worker thread, so uploads and token refreshes never run concurrently.
   */
  private static final ExecutorService EX = Executors.newSingleThreadExecutor();
  /**
   * volatile because busy is cleared on the worker thread and read on the caller thread.
   */
  private static volatile long lastSend = 0;
  private static volatile boolean busy = false;

  /** Set/refresh the cred bundle. Called from PermsPlugin.setUpload (JS). */
  public static synchronized void set(Context ctx, String url, String key, String access, String refresh, String truck) {
    // Application context gives the same file whatever context the caller passes.
    SharedPreferences p = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    p.edit()
      .putString("url", url)
      .putString("key", key)
      .putString("access", access)
      .putString("refresh", refresh)
      .putString("truck", truck)
      .apply();
  }

  /** Called from PermsPlugin.clearUpload. */
  public static synchronized void clear(Context ctx) {
    // Also wipes the last, ok and err diagnostics.
    ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply();
  }

  /** Returns the stored tokens and upload status as JSONObject — useful for diagnostics. */
  public static synchronized JSONObject get(Context ctx) {
    SharedPreferences p = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    JSONObject o = new JSONObject();
    try {
      o.put("access", p.getString("access", ""));
      o.put("refresh", p.getString("refresh", ""));
      o.put("last", p.getString("last", ""));
      o.put("ok", p.getInt("ok", 0));
      o.put("err", p.getString("err", ""));
    } catch (Exception ignored) {}
    return o;
  }

  /** Decode the JWT payload's exp claim (seconds since epoch). Returns 0 if
   *  the token is malformed. Used before each upload to check whether the
   *  access token is about to expire. */
  private static long expOf(String token) {
    try {
      // A token without a second segment throws and yields 0; a 0 makes the expiry check below
      // always attempt a refresh.
      String[] parts = token.split("\\.");
      // JWT segments are base64url without padding.
      byte[] bytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
      JSONObject claims = new JSONObject(new String(bytes, "UTF-8"));
      return claims.optLong("exp", 0L);
    } catch (Exception e) {
      return 0L;
    }
  }

  private static String iso(long ms) {
    // New formatter per call because SimpleDateFormat is not thread-safe; Locale.US keeps digits
    // ASCII. Example: 0 → "1970-01-01T00:00:00.000Z".
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(ms));
  }

  private static String http(String method, String url, String apikey, String bearer, String body, String prefer) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Bounds each request to about 20 s; one upload can make up to four requests while busy is
    // held.
    c.setConnectTimeout(10000);
    c.setReadTimeout(10000);
    c.setRequestMethod(method);
    c.setRequestProperty("apikey", apikey);
    if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
    c.setRequestProperty("Content-Type", "application/json");
    if (prefer != null) c.setRequestProperty("Prefer", prefer);
    c.setDoOutput(true);
    try {
      OutputStream os = c.getOutputStream();
      os.write(body.getBytes("UTF-8"));
      os.close();
      int code = c.getResponseCode();
      // getErrorStream may return null, hence the check below.
      InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
      StringBuilder sb = new StringBuilder();
      if (is != null) {
        BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String l; while ((l = r.readLine()) != null) sb.append(l);
        r.close();
      }
      // The message starts with the status code; onFix detects a rejected token by its "401" prefix.
      if (code >= 400) throw new Exception(code + " " + sb.toString());
      return sb.toString();
    } finally {
      // Also reached when a write or read throws, so a failed upload leaves no socket open.
      c.disconnect();
    }
  }

  /** POST /auth/v1/token?grant_type=refresh_token and persist the new pair. */
  private static String refreshTokens(SharedPreferences p) throws Exception {
    String url = p.getString("url", "");
    String key = p.getString("key", "");
    String refresh = p.getString("refresh", "");
    if (refresh.isEmpty()) throw new Exception("no refresh token");
    String body = new JSONObject().put("refresh_token", refresh).toString();
    // Refresh sends only the apikey, no bearer.
    String resp = http("POST", url + "/auth/v1/token?grant_type=refresh_token", key, null, body, null);
    JSONObject j = new JSONObject(resp);
    String a = j.getString("access_token");
    String r = j.getString("refresh_token");
    // Both tokens are replaced together so the stored refresh token matches the latest response.
    p.edit().putString("access", a).putString("refresh", r).apply();
    return a;
  }

  /** Called for every location fix. Builds the row + dispatches to the
   *  single-thread executor. Silently returns when there's no config —
   *  caller doesn't have to guard. */
  public static void onFix(final Context ctx, final Location loc) {
    final long now = System.currentTimeMillis();
    // Fixes arriving during an upload are dropped, not queued.
    if (busy) return;
    // Example: lastSend 100000 ms, fix at 110000 → dropped; at 112000 → sent.
    if (now - lastSend < 12000) return;
    final SharedPreferences p = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    // Returns before touching throttle state, so the first fix after configuration is not delayed.
    if (p.getString("truck", "").isEmpty() || p.getString("access", "").isEmpty()) return;
    // Set before dispatch so later fixes are skipped at once.
    lastSend = now;
    busy = true;
    final double lat = loc.getLatitude();
    final double lng = loc.getLongitude();
    final float acc = loc.getAccuracy();

    EX.execute(new Runnable() {
      @Override public void run() {
        try {
          String access = p.getString("access", "");
          // Token-expiry guard: refresh when the access token expires within 90 s.
          long exp = expOf(access);
          long nowSec = System.currentTimeMillis() / 1000L;
          // A failed refresh is recorded in err but the upload still goes ahead with the old
          // token.
          if (exp - nowSec < 90) {
            try { access = refreshTokens(p); }
            catch (Exception e) { p.edit().putString("err", "refresh " + e.getMessage()).apply(); }
          }

          // Fix time; replaced by the current time when missing or older than a minute.
          final long capturedMs = loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis();

          JSONObject row = new JSONObject();
          row.put("truck_id", p.getString("truck", ""));
          row.put("lat", lat);
          row.put("lng", lng);
          row.put("accuracy", acc);
          row.put("updated_at", iso(System.currentTimeMillis()));
          // Example: fix 5 min old → current time; 30 s old → fix time kept.
          row.put("captured_at", iso(System.currentTimeMillis() - capturedMs > 60000 ? System.currentTimeMillis() : capturedMs));

          // on_conflict=truck_id with merge-duplicates turns the POST into an upsert, so each
          // truck keeps a single row updated in place.
          String url = p.getString("url", "") + "/rest/v1/locations?on_conflict=truck_id";
          String apikey = p.getString("key", "");
          try {
            http("POST", url, apikey, access, row.toString(), "resolution=merge-duplicates,return=minimal");
          } catch (Exception e) {
            // 401 = token rejected. Refresh and retry once.
            String msg = String.valueOf(e.getMessage());
            // Only one retry; a second failure or a refresh failure reaches the outer catch and
            // lands in err.
            if (msg.startsWith("401")) {
              String fresh = refreshTokens(p);
              http("POST", url, apikey, fresh, row.toString(), "resolution=merge-duplicates,return=minimal");
            } else {
              throw e;
            }
          }
          p.edit().putString("last", iso(System.currentTimeMillis()))
            .putInt("ok", p.getInt("ok", 0) + 1)
            .putString("err", "").apply();
        } catch (Exception e) {
          // A null message is stored as the text "null".
          p.edit().putString("err", String.valueOf(e.getMessage())).apply();
        } finally {
          // Always cleared, even on failure, so the next fix after the 12 s throttle can upload.
          busy = false;
        }
      }
    });
  }
}
