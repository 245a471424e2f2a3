// Stand-in for the app's backend, which can't be had here: the refresh-token grant of its auth
// service and the REST upsert into its locations table, as NativeUploader calls them. Not the
// real service; JDK only. Start: java stubs/BackendStub.java [port] [access token lifetime, s]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendStub {
  private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"[^\"]*\"|[^,}\\s]+)");
  private static final SecureRandom RANDOM = new SecureRandom();

  public final String apikey = random();
  /** The locations table: one row per truck_id, column name to value. */
  public final Map<String, Map<String, String>> locations = new ConcurrentHashMap<>();
  private final byte[] secret = random().getBytes(StandardCharsets.UTF_8);
  private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
  private final long accessSeconds;
  private final HttpServer server;

  public BackendStub(int port, long accessSeconds) throws IOException {
    this.accessSeconds = accessSeconds;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/auth/v1/token", this::token);
    server.createContext("/rest/v1/locations", this::upsert);
    server.start();
  }

  public String url() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Issues a token pair, as the sign-in would: a signed JWT access token and a one-use refresh token. */
  public Map<String, String> issue() {
    String head = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
    String claims = base64("{\"jti\":\"" + random() + "\",\"exp\":"
        + (System.currentTimeMillis() / 1000 + accessSeconds) + "}");
    String refresh = random();
    refreshTokens.add(refresh);
    return Map.of("access_token", head + "." + claims + "." + sign(head + "." + claims), "refresh_token", refresh);
  }

  private void token(HttpExchange x) throws IOException {
    Map<String, String> body = fields(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    if (!apikey.equals(x.getRequestHeaders().getFirst("apikey"))) {
      reply(x, 401, "{\"message\":\"Invalid API key\"}");
    } else if (!"grant_type=refresh_token".equals(x.getRequestURI().getQuery())
        || !refreshTokens.remove(String.valueOf(body.get("refresh_token")))) {
      reply(x, 400, "{\"error\":\"invalid_grant\"}");
    } else {
      Map<String, String> pair = issue();
      reply(x, 200, "{\"access_token\":\"" + pair.get("access_token") + "\",\"refresh_token\":\""
          + pair.get("refresh_token") + "\",\"token_type\":\"bearer\",\"expires_in\":" + accessSeconds + "}");
    }
  }

  private void upsert(HttpExchange x) throws IOException {
    Map<String, String> row = fields(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String bearer = String.valueOf(x.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
    String prefer = String.valueOf(x.getRequestHeaders().getFirst("Prefer"));
    if (!apikey.equals(x.getRequestHeaders().getFirst("apikey")) || !valid(bearer)) {
      reply(x, 401, "{\"message\":\"JWT expired or invalid\"}");
    } else if (!"POST".equals(x.getRequestMethod()) || !"on_conflict=truck_id".equals(x.getRequestURI().getQuery())
        || row.get("truck_id") == null) {
      reply(x, 400, "{\"message\":\"expected a POST of a row with truck_id, on_conflict=truck_id\"}");
    } else if (locations.containsKey(row.get("truck_id")) && !prefer.contains("resolution=merge-duplicates")) {
      reply(x, 409, "{\"message\":\"duplicate key value violates unique constraint\"}");
    } else {
      locations.put(row.get("truck_id"), row);
      System.out.println("locations row stored: " + row);
      reply(x, 201, "");
    }
  }

  /** An access token that this backend signed and that has not expired. */
  private boolean valid(String token) {
    String[] parts = token.split("\\.");
    if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2])) return false;
    String exp = fields(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).get("exp");
    return exp != null && Long.parseLong(exp) > System.currentTimeMillis() / 1000;
  }

  /** The fields of a flat JSON object, string values without their quotes. */
  private static Map<String, String> fields(String json) {
    Map<String, String> out = new HashMap<>();
    // Pairs are found by pattern, not by a JSON parser, so unlike a real JSON backend this stub
    // cuts a quoted value at its first quote, even an escaped one, and does not read nested
    // objects or arrays as values. It also keeps numbers, booleans and null as plain strings, so a
    // "truck_id" of null is stored as the text "null" and passes the null check in upsert.
    for (Matcher m = FIELD.matcher(json); m.find(); ) out.put(m.group(1), m.group(2).replaceAll("^\"|\"$", ""));
    return out;
  }

  private String sign(String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret, "HmacSHA256"));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String base64(String text) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String random() {
    byte[] bytes = new byte[18];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static void reply(HttpExchange x, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    x.getResponseBody().write(bytes);
    x.close();
  }

  public static void main(String[] args) throws Exception {
    BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 54321,
        args.length > 1 ? Long.parseLong(args[1]) : 3600);
    Map<String, String> pair = stub.issue();
    System.out.println("Backend stand-in at " + stub.url() + "; for Perms.setUpload:\n  url     " + stub.url()
        + "\n  key     " + stub.apikey + "\n  access  " + pair.get("access_token")
        + "\n  refresh " + pair.get("refresh_token"));
  }
}
