// Stand-in for the signage service's backend, for runs and tests on this machine.
package standin.server;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.*;
import org.json.JSONObject;

/**
 * HTTPS on 127.0.0.1: parses each request, checks its token, routes it to the Backend and wraps
 * the answer in the app's envelope (always HTTP 200).
 */
public final class StandInServer {
  private final HttpsServer http;
  private final ExecutorService pool;
  private final Backend backend;
  private final Realtime realtime;
  private final List<Route> routes = new ArrayList<>();

  /** Starts a server with freshly seeded state and returns once it listens; port 0 picks a free port. */
  public static StandInServer start(int port) {
    try {
      return new StandInServer(port);
    } catch (Exception e) {
      throw new IllegalStateException("stand-in server could not start: " + e, e);
    }
  }

  private StandInServer(int port) throws Exception {
    http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    http.setHttpsConfigurator(new HttpsConfigurator(tls()));
    backend = new Backend("https://localhost:" + http.getAddress().getPort());
    routes(backend);
    try {
      realtime = new Realtime(backend, port() + 1, keystore());
    } catch (Exception e) {
      http.stop(0);
      throw e;
    }
    backend.push = realtime::send;
    pool = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "standin-server");
      t.setDaemon(true);
      return t;
    });
    http.setExecutor(pool);
    http.createContext("/", this::handle);
    http.start();
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
    realtime.stop();
  }

  /** Stands in for a player connecting or leaving: sets the screen's online state; a change is sent as
   *  screen_online / screen_offline to the realtime clients of the screen's account. */
  public void setScreenOnline(String hash, boolean online) {
    synchronized (backend) {
      backend.setOnline(hash, online);
    }
  }

  /** The last key (activation, recovery or invitation) "mailed" to this address, or null. */
  public String mailedKey(String email) {
    synchronized (backend) {
      return backend.mail.get(email.toLowerCase());
    }
  }

  /** Adds numbered screens or playlists ("screen", "playlist") to the demo account, enough to need more than one page. */
  public void addItems(String kind, int count) {
    synchronized (backend) {
      for (int i = 1; i <= count; i++) {
        String name = String.format("Extra %s %02d", kind, i);
        if (kind.equals("screen")) backend.seedScreen(name, "acc1", "", false, 30, "", "", 10 + i);
        else backend.as(r -> backend.saveGroup(r, kind, null), "name", name, "desc", "", "live", true);
      }
    }
  }

  static String keystore() {
    return System.getProperty("standin.keystore", "target/standin.jks");
  }

  private static SSLContext tls() throws Exception {
    char[] pw = "standin".toCharArray();
    KeyStore ks = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(keystore())) {
      ks.load(in, pw);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  /** Access: "-" none, "device" a registered device token, "user" a session, "account" a session and
   *  an account of the user, "module:action" the same plus that permission. First match wins. */
  private void routes(Backend b) {
    on("POST", "device/register", "-", b::registerDevice);
    on("POST", "user/login", "device", b::login);
    on("POST", "user/signup", "device", b::signup);
    on("POST", "user/forgot", "device", b::forgot);
    on("POST", "user/recover", "device", b::recover);
    on("POST", "user/activate", "device", b::activate);
    on("POST", "user/password", "user", b::changePassword);
    on("GET", "user/profile", "user", b::getProfile);
    on("POST", "user/profile", "user", b::updateProfile);

    on("GET", "account", "accounts:get", b::getAccount);
    on("POST", "account", "user", b::createAccount);
    on("PATCH", "account", "accounts:edit", b::updateAccount);
    on("GET", "account/plans", "user", b::plans);
    on("POST", "account/plan", "accounts:plan", b::changePlan);
    on("GET", "account/dashboard", "account", b::dashboard);
    on("GET", "account/user/data", "accounts:users", b::userData);
    on("GET", "account/user/list", "accounts:users", b::users);
    on("GET", "account/user/more", "accounts:users", b::users);
    on("GET", "account/user/{}", "accounts:users", b::getUser);
    on("PATCH", "account/user/{}", "accounts:users", b::updateUser);
    on("DELETE", "account/user/{}", "accounts:users", b::deleteUser);
    on("POST", "account/invite", "accounts:users", b::invite);
    on("GET", "account/reinvite/{}", "accounts:users", b::reinvite);

    on("GET", "screen/list", "screens:list", b::screens);
    on("GET", "screen/more", "screens:list", b::screens);
    on("POST", "screen/assign", "screens:add", b::assignScreen);
    on("POST", "screen/licence", "screens:extend", b::licenceScreens);
    on("GET", "screen/playing/{}", "screens:list", b::playing);
    on("POST", "screen/mode/{}", "screens:mode", b::screenMode);
    on("POST", "screen/data/{}", "screens:edit", b::screenData);
    on("GET", "screen/{}", "screens:list", b::getScreen);
    on("DELETE", "screen/{}", "screens:delete", b::deleteScreen);

    on("GET", "content/list", "contents:list", b::contents);
    on("GET", "content/more", "contents:list", b::contents);
    on("POST", "content", "contents:add", r -> b.saveContent(r, null, b.firstFile(r)));
    on("POST", "content/part", "contents:add", b::createUpload);
    on("POST", "content/part/{}", "contents:add", b::finishUpload);
    on("PATCH", "content/part/{}", "contents:edit", b::finishUpload);
    on("PUT", "content/part/{}/{}", "contents:add", b::uploadChunk);
    on("DELETE", "content/part/{}", "contents:add", b::deleteUpload);
    on("PATCH", "content/{}", "contents:edit", r -> b.saveContent(r, r.arg(0), b.firstFile(r)));
    on("DELETE", "content/{}", "contents:delete", b::deleteContent);

    on("GET", "plugin/list", "plugins:list", b::plugins);
    on("GET", "plugin/more", "plugins:list", b::plugins);
    on("GET", "plugin/settings", "plugins:get", b::getSettings);
    on("POST", "plugin/settings", "account", b::updateSettings);
    on("DELETE", "plugin/settings", "account", b::deleteSettings);
    on("POST", "plugin", "plugins:add", r -> b.savePlugin(r, null));
    on("PATCH", "plugin/{}", "plugins:edit", r -> b.savePlugin(r, r.arg(0)));
    on("DELETE", "plugin/{}", "plugins:delete", b::deletePlugin);

    for (String c : new String[] {"playlist", "schedule"}) {
      on("GET", c + "/list", c + "s:list", r -> b.groups(r, c));
      on("GET", c + "/more", c + "s:list", r -> b.groups(r, c));
      on("POST", c, c + "s:add", r -> b.saveGroup(r, c, null));
      on("PATCH", c + "/{}", c + "s:edit", r -> b.saveGroup(r, c, r.arg(0)));
      on("DELETE", c + "/{}", c + "s:delete", r -> b.deleteGroup(r, c));
    }

    on("GET", "action/list", "actions:list", b::actions);
    on("GET", "action/more", "actions:list", b::actions);
    on("POST", "action/reorder", "actions:arrange", b::reorderActions);
    on("POST", "action", "actions:add", r -> b.saveAction(r, null));
    on("PATCH", "action/{}", "actions:edit", r -> b.saveAction(r, r.arg(0)));
    on("DELETE", "action/{}", "actions:delete", b::deleteAction);

    on("GET", "product/list", "purchases:licence", b::products);
    on("POST", "purchase/verify", "purchases:licence", b::verifyPurchase);
  }

  private void on(String method, String path, String access, Handler h) {
    routes.add(new Route(method, ("api/v1/" + path).split("/"), access, h));
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", ""), method = ex.getRequestMethod().toUpperCase();
      byte[] body = ex.getRequestBody().readAllBytes();
      if (method.equals("GET") && path.startsWith("files/")) {
        Obj f;
        synchronized (backend) {
          f = backend.files.get(path.substring(6));
        }
        if (f == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, f.s("type"), (byte[]) f.get("bytes"));
        return;
      }
      Req r = new Req(method, ex.getRequestHeaders(), body);
      parseForm(ex.getRequestURI().getRawQuery(), r.query);
      String type = r.header("Content-Type");
      Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
      if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), r.form);
      else if (type.toLowerCase().startsWith("multipart/") && boundary.find()) parseMultipart(body, boundary.group(1), r);
      Obj env = Obj.of("status", false, "logout", false, "message", "Unknown request: " + method + " /" + path);
      Route route = match(method, path.split("/"), r);
      if (route != null) {
        try {
          Reply reply;
          synchronized (backend) {
            backend.auth(r, route.access);
            reply = route.h.run(r);
          }
          env.with("status", true, "message", reply.message(), "data", reply.data());
          if (reply.data() == null) env.remove("data");
          env.put("meta", Obj.of("next", reply.next(), "prev", ""));
        } catch (Fail f) {
          env.with("logout", f.logout, "message", f.getMessage());
        }
      }
      if (!env.containsKey("meta")) env.put("meta", Obj.of("next", "", "prev", ""));
      send(ex, 200, "application/json; charset=utf-8", new JSONObject(env).toString().getBytes(StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      e.printStackTrace();
      send(ex, 200, "application/json", "{\"status\":false,\"logout\":false,\"message\":\"Server error\"}".getBytes(StandardCharsets.UTF_8));
    } finally {
      ex.close();
    }
  }

  private Route match(String method, String[] parts, Req r) {
    for (Route route : routes) {
      if (!route.method.equals(method) || route.parts.length != parts.length) continue;
      List<String> args = new ArrayList<>();
      boolean ok = true;
      for (int i = 0; i < parts.length && ok; i++) {
        if (route.parts[i].equals("{}")) args.add(parts[i]);
        else ok = route.parts[i].equals(parts[i]);
      }
      if (ok) {
        r.args.addAll(args);
        return route;
      }
    }
    return null;
  }

  private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type.isEmpty() ? "application/octet-stream" : type);
    ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    ex.getResponseBody().write(bytes);
  }

  static void parseForm(String text, Map<String, String> into) {
    if (text == null || text.isEmpty()) return;
    for (String pair : text.split("&")) {
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
      into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
  }

  /** multipart/form-data: text parts go to the form, parts with a filename to the files. */
  private static void parseMultipart(byte[] body, String boundary, Req r) {
    byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    for (int pos = indexOf(body, delim, 0), next; pos >= 0; pos = next) {
      int start = pos + delim.length + 2;
      next = indexOf(body, delim, start);
      int head = indexOf(body, blank, start);
      if (next < 0 || body[start - 2] == '-') break;
      if (head < 0 || head > next) continue;
      String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
      byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
      String name = attr(headers, "(?:^|[;\\s])name"), filename = attr(headers, "filename");
      Matcher ct = Pattern.compile("(?im)^content-type:\\s*([^\\r\\n]+)").matcher(headers);
      if (filename == null) r.form.put(name, new String(data, StandardCharsets.UTF_8));
      else r.files.put(name, new Part(name, filename, ct.find() ? ct.group(1).trim() : "", data));
    }
  }

  private static String attr(String headers, String key) {
    Matcher m = Pattern.compile("(?i)" + key + "=\"([^\"]*)\"").matcher(headers);
    return m.find() ? m.group(1) : null;
  }

  private static int indexOf(byte[] hay, byte[] needle, int from) {
    outer:
    for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
      for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
      return i;
    }
    return -1;
  }

  interface Handler {
    Reply run(Req r);
  }

  private record Route(String method, String[] parts, String access, Handler h) {}

  record Part(String name, String filename, String type, byte[] bytes) {}

  /** What a handler answers: data, a message and the next-page cursor ("" at the end). */
  record Reply(Object data, String message, String next) {}

  /** One parsed request, plus the caller its headers resolved to. */
  static final class Req {
    final String method;
    final Headers headers;
    final byte[] body;
    final List<String> args = new ArrayList<>();
    final Map<String, String> query = new HashMap<>(), form = new LinkedHashMap<>();
    final Map<String, Part> files = new LinkedHashMap<>();
    Obj user, account, member;
    String acc = "";

    Req(String method, Headers headers, byte[] body) {
      this.method = method;
      this.headers = headers;
      this.body = body;
    }

    String header(String name) {
      String v = headers.getFirst(name);
      return v == null ? "" : v.trim();
    }

    String arg(int i) {
      return args.get(i);
    }

    /** A query or form value, trimmed; "" when absent. */
    String p(String name) {
      String v = query.containsKey(name) ? query.get(name) : form.get(name);
      return v == null ? "" : v.trim();
    }
  }

  /** A refusal: status false with a message (and logout for an unknown session). */
  static final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final boolean logout;

    Fail(String message, boolean logout) {
      super(message, null, false, false);
      this.logout = logout;
    }
  }
}
