// Stand-in for the signage service's backend, for runs and tests on this machine.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.*;
import standin.server.StandInServer.*;

/** The stand-in's whole state, in memory, and the operations on it; the server runs one call at a time. */
final class Backend {
  static final String[][] MODULES = {
    {"screens", "list", "add", "edit", "delete", "mode", "extend"},
    {"contents", "list", "add", "edit", "delete", "storage"},
    {"plugins", "list", "get", "add", "edit", "delete", "install", "uninstall"},
    {"playlists", "list", "add", "edit", "delete"},
    {"schedules", "list", "add", "edit", "delete"},
    {"actions", "list", "add", "edit", "delete", "arrange"},
    {"accounts", "get", "edit", "plan", "users"},
    {"purchases", "credit", "licence", "storage", "restore"}};
  static final List<String> ALL = new ArrayList<>();
  static final Comparator<Obj> NEWEST = (a, b) -> Long.compare(b.l("modified"), a.l("modified"));

  static {
    for (String[] m : MODULES) for (int i = 1; i < m.length; i++) ALL.add(m[0] + ":" + m[i]);
  }

  final String base;
  private final SecureRandom rnd = new SecureRandom();
  final Map<String, String> sessions = new HashMap<>(), mail = new HashMap<>();
  final Map<String, Obj> devices = new HashMap<>(), keys = new HashMap<>(), files = new HashMap<>(), state = new HashMap<>(),
      uploads = new HashMap<>(), users = new LinkedHashMap<>(), accounts = new LinkedHashMap<>(), members = new LinkedHashMap<>(),
      roles = new LinkedHashMap<>(), plans = new LinkedHashMap<>(), screens = new LinkedHashMap<>(), contents = new LinkedHashMap<>(),
      plugins = new LinkedHashMap<>(), playlists = new LinkedHashMap<>(), schedules = new LinkedHashMap<>(), actions = new LinkedHashMap<>();
  final List<Obj> products = new ArrayList<>();
  /** The realtime channel's hook (StandInServer points it at Realtime.send): an event for an account's clients, after delayMs. */
  Push push = (account, event, delayMs) -> {};

  interface Push {
    void send(String account, Obj event, long delayMs);
  }

  Backend(String base) {
    this.base = base;
    seed();
  }

  // ------------------------------------------------------------ helpers

  String id() {
    return String.format("%012x", rnd.nextLong() & 0xffffffffffffL);
  }

  static long now() {
    return System.currentTimeMillis() / 1000;
  }

  static Fail fail(String message) {
    return new Fail(message, false);
  }

  static void need(boolean condition, String message) {
    if (!condition) throw fail(message);
  }

  static Reply ok(Object data, String message) {
    return new Reply(data, message, "");
  }

  static int num(String v, String what) {
    try {
      return Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      throw fail("Invalid " + what);
    }
  }

  static String cap(String s) {
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /** Keeps bytes and answers the URL that serves them back. */
  String store(Part p) {
    String fid = id();
    files.put(fid, Obj.of("type", p.type(), "bytes", p.bytes()));
    return base + "/files/" + fid;
  }

  static String md5(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  Part firstFile(Req r) {
    return r.files.values().stream().findFirst().orElse(null);
  }

  // ------------------------------------------------------------ access

  /** Resolves the caller for a route's access (see StandInServer.routes) or refuses. */
  void auth(Req r, String access) {
    String token = r.header("Authorization").replaceFirst("(?i)^Bearer\\s+", "");
    if (access.equals("device")) need(devices.containsKey(token), "Device not verified");
    if (access.equals("-") || access.equals("device")) return;
    r.user = users.get(sessions.getOrDefault(token, ""));
    if (r.user == null) throw new Fail("Session expired", true);
    if (access.equals("user")) return;
    Obj invited = access.equals("accounts:users") && r.header("Account").isEmpty() && r.args.size() == 1 ? members.get(r.arg(0)) : null;
    if (invited != null && invited.b("pending") && invited.s("email").equalsIgnoreCase(r.user.s("email")) && r.method.matches("GET|PATCH")) {
      r.account = accounts.get(r.acc = invited.s("_account"));
      r.member = invited; // the invited user reads or accepts their own invitation
      return;
    }
    r.member = memberOf(r.header("Account"), r.user);
    need(r.member != null, "Account not found");
    r.account = accounts.get(r.acc = r.member.s("_account"));
    if (access.contains(":")) need(r, access);
  }

  Obj memberOf(String account, Obj user) {
    for (Obj m : members.values())
      if (m.s("_account").equals(account) && m.s("_user").equals(user.s("hash")) && !m.b("pending")) return m;
    return null;
  }

  /** What a member may do: the role's (or the member's own) permissions, within the account's plan. */
  List<String> perms(Obj m) {
    List<String> out = new ArrayList<>(m.containsKey("_perms") ? m.list("_perms") : roles.get(m.s("_role")).list("permissions"));
    out.retainAll(plan(accounts.get(m.s("_account"))).list("permissions"));
    return out;
  }

  void need(Req r, String permission) {
    need(perms(r.member).contains(permission), "You do not have permission to do this");
  }

  Obj plan(Obj account) {
    return plans.get(account.s("_plan"));
  }

  /** The account's item of a kind, or null; public plugins (no account) belong to every account. */
  Obj target(String kind, String hash, String account) {
    Obj o = switch (kind) {
      case "screen" -> screens.get(hash);
      case "content" -> contents.get(hash);
      case "plugin" -> plugins.get(hash);
      case "playlist" -> playlists.get(hash);
      case "schedule" -> schedules.get(hash);
      case "action" -> actions.get(hash);
      default -> null;
    };
    return o != null && (o.s("_account").equals(account) || kind.equals("plugin") && o.s("_account").isEmpty()) ? o : null;
  }

  Obj find(Req r, String kind, String hash) {
    Obj o = target(kind, hash, r.acc);
    need(o != null, cap(kind) + " not found");
    return o;
  }

  List<Obj> owned(Map<String, Obj> m, String account) {
    List<Obj> out = new ArrayList<>();
    for (Obj o : m.values()) if (o.s("_account").equals(account) || m == plugins && o.s("_account").isEmpty()) out.add(o);
    return out;
  }

  Obj view(String kind, Obj item, String account) {
    return switch (kind) {
      case "plugin" -> pluginView(item, account, "");
      case "playlist", "schedule" -> groupView(item);
      case "screen" -> screenView(item);
      default -> item.pub();
    };
  }

  // ------------------------------------------------------------ paging

  /** One page of a list. Its parameters come from the query on the first page and from the opaque
   *  cursor (meta.next) on the next ones; search and type filter, sort/order sort, size cuts. */
  static Reply page(Obj p, Collection<Obj> views, Comparator<Obj> byDefault) {
    String search = p.s("search").toLowerCase(), type = p.s("type"), sort = p.s("sort");
    List<Obj> found = new ArrayList<>();
    for (Obj v : views) {
      boolean hit = search.isEmpty();
      for (String k : new String[] {"name", "title", "desc", "email", "login", "firstname", "lastname", "keywords"})
        hit |= v.s(k).toLowerCase().contains(search);
      if (hit && (type.isEmpty() || type.equalsIgnoreCase("all") || type.equalsIgnoreCase(v.s("type")) || Boolean.TRUE.equals(v.get(type))))
        found.add(0, v);
    }
    Comparator<Obj> c = !found.isEmpty() && found.get(0).containsKey(sort) ? (a, b) -> compare(a.get(sort), b.get(sort)) : byDefault;
    found.sort(p.s("order").equalsIgnoreCase("desc") ? c.reversed() : c);
    int size = p.i("size") <= 0 ? 20 : Math.min(p.i("size"), 100);
    int from = Math.min(Math.max(0, p.i("offset")), found.size()), end = Math.min(found.size(), from + size);
    StringBuilder next = new StringBuilder();
    if (end < found.size()) {
      p.put("offset", end);
      p.forEach((k, v) -> next.append(next.length() == 0 ? "" : "&").append(k).append('=').append(URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8)));
    }
    String cursor = next.length() == 0 ? "" : Base64.getUrlEncoder().withoutPadding().encodeToString(next.toString().getBytes(StandardCharsets.UTF_8));
    return new Reply(new ArrayList<>(found.subList(from, end)), "", cursor);
  }

  static Obj listParams(Req r, String kind) {
    Obj p = Obj.of("kind", kind, "offset", "0");
    if (r.p("cursor").isEmpty()) {
      for (String k : new String[] {"size", "search", "type", "sort", "order", "parent", "container"}) p.put(k, r.p(k));
      return p;
    }
    Map<String, String> m = new HashMap<>();
    try {
      StandInServer.parseForm(new String(Base64.getUrlDecoder().decode(r.p("cursor")), StandardCharsets.UTF_8), m);
    } catch (IllegalArgumentException e) {
      throw fail("Invalid cursor");
    }
    need(kind.equals(m.get("kind")), "Invalid cursor");
    p.putAll(m);
    return p;
  }

  Reply list(Req r, String kind, Collection<Obj> items, Function<Obj, Obj> view) {
    List<Obj> views = new ArrayList<>();
    for (Obj o : items) views.add(view.apply(o));
    return page(listParams(r, kind), views, NEWEST);
  }

  static int compare(Object a, Object b) {
    if (a instanceof Number x && b instanceof Number y) return Double.compare(x.doubleValue(), y.doubleValue());
    return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
  }

  // ------------------------------------------------------------ device, login, signup, password, profile

  Reply registerDevice(Req r) {
    need(!r.p("tag").isEmpty(), "The device tag is required");
    Obj d = devices.values().stream().filter(x -> x.s("tag").equals(r.p("tag"))).findFirst().orElse(null);
    if (d == null) {
      d = new Obj().with("token", id() + id(), "username", "device-" + (devices.size() + 1), "registered", now());
      d.putAll(r.form);
      devices.put(d.s("token"), d);
    }
    return ok(Obj.of("username", d.s("username"), "token", d.s("token"), "update", false), "The device has been verified");
  }

  static String fullName(Obj u) {
    String n = (u.s("first") + " " + u.s("last")).trim();
    return n.isEmpty() ? u.s("username") : n;
  }

  Reply login(Req r) {
    Obj u = null;
    for (Obj x : users.values()) if (x.s("username").equalsIgnoreCase(r.p("username")) || x.s("email").equalsIgnoreCase(r.p("username"))) u = x;
    need(u != null && u.s("_password").equals(r.form.get("password")), "Incorrect username or password");
    String token = id() + id() + id();
    sessions.put(token, u.s("hash"));
    List<Obj> list = new ArrayList<>();
    for (Obj m : members.values()) {
      if (m.s("_user").equals(u.s("hash"))) list.add(accountView(accounts.get(m.s("_account")), m));
    }
    return ok(Obj.of("name", fullName(u), "username", u.s("username"), "email", u.s("email"), "hash", u.s("hash"), "token", token,
        "accounts", list), "Welcome " + fullName(u));
  }

  static String password(String password) {
    need(password.length() >= 8, "The password must be at least 8 characters long");
    return password;
  }

  static String email(String email) {
    need(email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Invalid e-mail address");
    return email;
  }

  Obj addUser(String username, String password, String email, String first, String last) {
    Obj u = Obj.of("hash", id(), "username", username, "email", email, "first", first, "last", last, "phone", "", "address", "",
        "zip", "", "city", "", "state", "", "country", "", "photo", "", "_password", password, "_active", !first.isEmpty());
    users.put(u.s("hash"), u);
    return u;
  }

  /** "Mails" a one-time key: StandInServer.mailedKey reads it back. */
  void mailKey(Obj u, String kind) {
    String key = String.format("%06d", rnd.nextInt(1000000));
    keys.values().removeIf(k -> k.s("user").equals(u.s("hash")) && k.s("kind").equals(kind));
    keys.put(kind + ":" + key, Obj.of("kind", kind, "user", u.s("hash")));
    mail.put(u.s("email").toLowerCase(), key);
  }

  /** Takes a mailed key of this kind, which must belong to the given username (or e-mail). */
  Obj useKey(Req r, String kind, String refusal) {
    Obj k = keys.remove(kind + ":" + r.p("key")), u = k == null ? null : users.get(k.s("user"));
    if (u != null && !u.s("username").equalsIgnoreCase(r.p("username")) && !u.s("email").equalsIgnoreCase(r.p("username"))) {
      keys.put(kind + ":" + r.p("key"), k);
      u = null;
    }
    need(u != null, refusal);
    return u;
  }

  Reply signup(Req r) {
    String username = r.p("username"), mailTo = email(r.p("email")), pw = password(r.form.getOrDefault("password", ""));
    need(username.matches("[A-Za-z0-9._-]{3,32}"), "The username must be 3 to 32 letters, digits, dots, dashes or underscores");
    for (Obj u : users.values()) {
      need(!u.s("username").equalsIgnoreCase(username), "Username is already taken");
      need(!u.s("email").equalsIgnoreCase(mailTo), "This e-mail address is already registered");
    }
    Obj u = addUser(username, pw, mailTo, "", "");
    mailKey(u, "activate");
    return ok(Obj.of("name", fullName(u), "username", username, "email", mailTo), "Welcome! An activation key has been sent to " + mailTo);
  }

  Reply forgot(Req r) {
    Obj u = users.values().stream().filter(x -> x.s("email").equalsIgnoreCase(r.p("email"))).findFirst().orElse(null);
    need(u != null, "No user is registered with this e-mail address");
    mailKey(u, "recover");
    return ok(null, "A recovery key has been sent to " + u.s("email"));
  }

  Reply recover(Req r) {
    String pw = password(r.form.getOrDefault("password", ""));
    Obj u = useKey(r, "recover", "Invalid or expired recovery key");
    u.with("_password", pw, "_active", true);
    sessions.values().removeIf(h -> h.equals(u.s("hash")));
    return ok(Obj.of("name", fullName(u), "email", u.s("email")), "Your password has been reset");
  }

  Reply activate(Req r) {
    useKey(r, "activate", "Invalid or expired activation key").put("_active", true);
    return ok(null, "Your account has been activated");
  }

  Reply changePassword(Req r) {
    need(r.user.s("_password").equals(r.form.get("password1")), "The current password is incorrect");
    r.user.put("_password", password(r.form.getOrDefault("password2", "")));
    return ok(null, "Your password has been changed");
  }

  Obj profileView(Obj u) {
    Obj p = new Obj();
    for (String k : new String[] {"first", "last", "phone", "email", "address", "zip", "city", "state", "country", "photo"}) p.put(k, u.s(k));
    return p;
  }

  Reply getProfile(Req r) {
    return ok(profileView(r.user), "");
  }

  Reply updateProfile(Req r) {
    for (String k : new String[] {"first", "last", "phone", "address", "zip", "city", "state", "country"})
      if (r.form.containsKey(k)) r.user.put(k, r.form.get(k).trim());
    Part photo = firstFile(r);
    if (photo != null) {
      need(photo.type().isEmpty() || photo.type().startsWith("image/"), "The photo must be an image");
      r.user.put("photo", store(photo));
    }
    return ok(profileView(r.user), "Your profile has been updated");
  }

  // ------------------------------------------------------------ accounts and their users

  /** Bytes the account's contents and own plugins take. */
  long usage(Obj account) {
    long sum = 0;
    for (Obj c : owned(contents, account.s("hash"))) sum += c.l("size");
    for (Obj p : plugins.values()) if (p.s("_account").equals(account.s("hash"))) sum += p.l("size");
    return sum;
  }

  Obj accountView(Obj a, Obj m) {
    return a.pub().with("plan", plan(a).pub(), "licence", Obj.of("months", a.i("_months"), "years", a.i("_years")),
        "storage", Obj.of("usage", usage(a), "total", plan(a).l("_storage")), "role", roles.get(m.s("_role")),
        "permissions", perms(m), "owned", m.s("_role").equals("owner"));
  }

  Obj saveAccount(Obj a, Map<String, String> f) {
    need(!f.getOrDefault("name", "").isBlank(), "The account name is required");
    if (!f.getOrDefault("email", "").isBlank()) email(f.get("email").trim());
    for (String k : new String[] {"name", "desc", "email", "phone", "address", "city", "zip", "state", "country"})
      if (f.containsKey(k) || !a.containsKey(k)) a.put(k, f.getOrDefault(k, "").trim());
    a.put("modified", now());
    accounts.put(a.s("hash"), a);
    return a;
  }

  Obj addMember(Obj account, Obj user, String email, String role) {
    Obj m = Obj.of("hash", id(), "email", email, "pending", user == null, "modified", now(), "_account", account.s("hash"),
        "_user", user == null ? "" : user.s("hash"), "_role", role);
    members.put(m.s("hash"), m);
    if (user == null) mail.put(email.toLowerCase(), m.s("hash")); // the invitation link's key
    return m;
  }

  Reply getAccount(Req r) {
    return ok(accountView(r.account, r.member), "");
  }

  Reply plans(Req r) {
    List<Obj> out = new ArrayList<>();
    for (Obj p : plans.values()) out.add(p.pub());
    return ok(out, "");
  }

  Reply createAccount(Req r) {
    need(plans.containsKey(r.p("plan")), "Unknown plan");
    Obj a = saveAccount(Obj.of("hash", id(), "type", "business", "photo", "", "_plan", r.p("plan"), "_months", 0, "_years", 0), r.form);
    return ok(accountView(a, addMember(a, r.user, r.user.s("email"), "owner")), "The account has been created");
  }

  Reply updateAccount(Req r) {
    return ok(accountView(saveAccount(r.account, r.form), r.member), "The account has been updated");
  }

  Reply changePlan(Req r) {
    Obj plan = plans.get(r.p("id"));
    need(plan != null, "Unknown plan");
    need(usage(r.account) <= plan.l("_storage"), "The storage in use exceeds what this plan offers");
    r.account.with("_plan", r.p("id"), "modified", now());
    return ok(accountView(r.account, r.member), "The plan has been changed to " + plan.s("title"));
  }

  /** The roles one can give and every permission as the app's ActionItem list ("*" heads a module). */
  Obj roleSet(List<String> allowed) {
    List<Obj> given = new ArrayList<>(roles.values()), available = new ArrayList<>();
    given.remove(roles.get("owner"));
    for (int i = 0; i < MODULES.length; i++)
      for (int j = 0; j < MODULES[i].length; j++)
        available.add(Obj.of("title", j == 0 ? cap(MODULES[i][0]) : cap(MODULES[i][j]) + " " + MODULES[i][0], "desc", "",
            "module", MODULES[i][0], "action", j == 0 ? "*" : MODULES[i][j], "order", i, "position", j, "modified", 0L));
    return Obj.of("roles", given, "permissions", Obj.of("available", available, "allowed", allowed));
  }

  Obj userView(Obj m) {
    Obj u = users.getOrDefault(m.s("_user"), Obj.of("email", m.s("email")));
    return Obj.of("login", u.s("username"), "email", u.s("email"), "firstname", u.s("first"), "lastname", u.s("last"), "hash", m.s("hash"),
        "role", roles.get(m.s("_role")), "data", roleSet(perms(m)), "pending", m.b("pending"), "modified", m.l("modified"));
  }

  /** A member of the current account other than its owner (who cannot be changed or removed). */
  Obj member(Req r, boolean notOwner) {
    Obj m = members.get(r.arg(0));
    need(m != null && m.s("_account").equals(r.acc), "User not found");
    need(!notOwner || !m.s("_role").equals("owner"), "The owner of the account cannot be changed or removed");
    return m;
  }

  String role(String role) {
    need(roles.containsKey(role) && !role.equals("owner"), "Unknown role");
    return role;
  }

  Reply userData(Req r) {
    return ok(roleSet(perms(r.member)), "");
  }

  Reply users(Req r) {
    return list(r, "users", owned(members, r.acc), this::userView);
  }

  Reply getUser(Req r) {
    return ok(userView(member(r, false)), "");
  }

  Reply invite(Req r) {
    String mailTo = email(r.p("email")), role = role(r.p("role"));
    for (Obj m : owned(members, r.acc))
      need(!userView(m).s("email").equalsIgnoreCase(mailTo), m.b("pending") ? "This e-mail has already been invited" : "This user is already a member");
    return ok(userView(addMember(r.account, null, mailTo, role)), "An invitation has been sent to " + mailTo);
  }

  Reply reinvite(Req r) {
    Obj m = member(r, false);
    need(m.b("pending"), "This user has already joined the account");
    m.put("modified", now());
    // Only the modified time changes here, and no invitation is sent again, although the reply
    // says it has been.
    return ok(userView(m), "The invitation has been sent again to " + m.s("email"));
  }

  /** role: a role key; permissions: "module:action" items (JSON array or comma list), empty for the role's. */
  Reply updateUser(Req r) {
    Obj m = member(r, true);
    if (m == r.member && m.b("pending")) {
      m.with("pending", false, "_user", r.user.s("hash"), "modified", now());
      return ok(userView(m), "You have joined the account");
    }
    if (!r.p("role").isEmpty()) m.put("_role", role(r.p("role")));
    List<String> list = new ArrayList<>();
    for (String p : r.p("permissions").replaceAll("[\\[\\]\"]", " ").split("[,\\s]+"))
      if (!p.isEmpty()) {
        need(ALL.contains(p), "Unknown permission " + p);
        list.add(p);
      }
    if (list.isEmpty()) m.remove("_perms");
    else m.put("_perms", list);
    m.put("modified", now());
    return ok(userView(m), "The user has been updated");
  }

  Reply deleteUser(Req r) {
    Obj m = members.remove(member(r, true).s("hash"));
    return ok(userView(m), "The user has been removed from the account");
  }

  Reply dashboard(Req r) {
    List<String> can = perms(r.member);
    Obj d = Obj.of("profile", profileView(r.user));
    if (can.contains("contents:list")) {
      Obj sizes = Obj.of("videos", 0L, "images", 0L, "audios", 0L, "plugins", 0L, "files", 0L);
      Obj counts = Obj.of("total", 0L, "videos", 0L, "images", 0L, "audios", 0L, "plugins", 0L, "websites", 0L);
      for (Obj c : owned(contents, r.acc)) {
        String k = c.s("type") + "s";
        sizes.merge(sizes.containsKey(k) ? k : "files", c.l("size"), (a, b) -> (Long) a + (Long) b);
        counts.merge("total", 1L, (a, b) -> (Long) a + (Long) b);
        counts.computeIfPresent(k, (x, n) -> (Long) n + 1);
      }
      for (Obj p : plugins.values()) if (p.s("_account").equals(r.acc)) sizes.merge("plugins", p.l("size"), (a, b) -> (Long) a + (Long) b);
      d.with("storage", Obj.of("used", usage(r.account), "total", plan(r.account).l("_storage"), "details", sizes), "contents", counts);
    }
    if (can.contains("screens:list"))
      d.put("screens", count(owned(screens, r.acc), "total,active,online", x -> true, x -> x.l("expiry") > now(), x -> x.b("online")));
    if (can.contains("accounts:users"))
      d.put("users", count(owned(members, r.acc), "total,active,pending", x -> true, x -> !x.b("pending"), x -> x.b("pending")));
    if (can.contains("plugins:list"))
      d.put("plugins", count(owned(plugins, r.acc), "owned,pending,installed", x -> x.s("_account").equals(r.acc),
          x -> x.s("_account").equals(r.acc) && x.b("pending"), x -> pstate(r.acc, x.s("hash")).b("installed")));
    for (String c : new String[] {"playlist", "schedule"})
      if (can.contains(c + "s:list")) {
        Obj n = count(owned(groupMap(c), r.acc), "total,active", x -> true, x -> x.b("live"));
        for (Obj g : owned(groupMap(c), r.acc)) n.put("actions", n.i("actions") + groupView(g).i("count"));
        d.put(c + "s", n);
      }
    return ok(d, "");
  }

  /** Counts the items that pass each test, under the test's name: count(items, "total,active", test, test). */
  @SafeVarargs
  static Obj count(List<Obj> items, String names, Predicate<Obj>... tests) {
    Obj out = new Obj();
    for (int i = 0; i < tests.length; i++) out.put(names.split(",")[i], (int) items.stream().filter(tests[i]).count());
    return out;
  }

  // ------------------------------------------------------------ screens

  Obj screenView(Obj sc) {
    long expiry = sc.l("expiry");
    Obj item = target(sc.s("mode"), sc.s("_item"), sc.s("_account"));
    return sc.pub().with("licenced", expiry > now(), "expired", expiry > 0 && expiry <= now(), "playing", item == null
        ? Obj.of("title", "", "desc", "", "type", "")
        : Obj.of("title", item.s("name"), "desc", item.s("desc"), "type", sc.s("mode").equals("content") ? item.s("type") : sc.s("mode")));
  }

  Reply screens(Req r) {
    return list(r, "screens", owned(screens, r.acc), this::screenView);
  }

  Reply getScreen(Req r) {
    return ok(screenView(find(r, "screen", r.arg(0))), "");
  }

  /** Screens waiting in the pool show a code; "code" may hold several, separated by commas. */
  Reply assignScreen(Req r) {
    List<Obj> found = new ArrayList<>();
    for (String code : r.p("code").split("[,\\s]+"))
      if (!code.isEmpty()) {
        Obj hit = screens.values().stream().filter(sc -> sc.s("_code").equalsIgnoreCase(code)).findFirst().orElse(null);
        need(hit != null, "No screen is waiting with the code " + code);
        found.add(hit);
      }
    need(!found.isEmpty(), "Enter the code the screen shows");
    for (Obj sc : found) sc.with("_account", r.acc, "_code", "", "modified", now(), "title", r.p("title").isEmpty() ? sc.s("title") : r.p("title"));
    return ok(screenView(found.get(0)), found.size() == 1 ? "The screen has been added" : found.size() + " screens have been added");
  }

  /** Spends duration x screens from the account's monthly or yearly licences and extends each screen. */
  Reply licenceScreens(Req r) {
    boolean monthly = r.p("cycle").equals("monthly");
    need(monthly || r.p("cycle").equals("yearly"), "Unknown licence cycle");
    int duration = num(r.p("duration"), "duration");
    need(duration > 0, "The duration must be at least 1");
    List<Obj> list = new ArrayList<>();
    for (String h : r.p("screens").split("[,\\s]+")) if (!h.isEmpty() && !list.contains(find(r, "screen", h))) list.add(find(r, "screen", h));
    need(!list.isEmpty(), "Select at least one screen");
    String key = monthly ? "_months" : "_years";
    need(r.account.i(key) >= duration * list.size(), "The account does not hold enough " + r.p("cycle") + " licences");
    r.account.put(key, r.account.i(key) - duration * list.size());
    for (Obj sc : list) sc.with("expiry", Math.max(now(), sc.l("expiry")) + duration * (monthly ? 30L : 365L) * 86400, "modified", now());
    return ok(accountView(r.account, r.member), "The licence has been extended on " + list.size() + (list.size() == 1 ? " screen" : " screens"));
  }

  Reply playing(Req r) {
    Obj sc = find(r, "screen", r.arg(0)), item = target(sc.s("mode"), sc.s("_item"), r.acc);
    Obj d = Obj.of("mode", sc.s("mode"), "available", Obj.of("contents", owned(contents, r.acc).size(),
        "plugins", count(owned(plugins, r.acc), "n", x -> pstate(r.acc, x.s("hash")).b("installed")).i("n"),
        "playlists", owned(playlists, r.acc).size(), "schedules", owned(schedules, r.acc).size()), "screen", screenView(sc));
    if (item != null) d.put(sc.s("mode"), view(sc.s("mode"), item, r.acc));
    return ok(d, "");
  }

  /** mode: content, plugin, playlist, schedule, or action (then the screen plays what the entry points at). */
  Reply screenMode(Req r) {
    Obj sc = find(r, "screen", r.arg(0));
    String mode = r.p("mode"), item = r.p("item");
    Obj t = target(mode, item, r.acc);
    if (t != null && mode.equals("action")) t = target(mode = t.s("type"), item = t.s("item"), r.acc);
    need(t != null && !mode.equals("screen"), "The selected item was not found");
    need(!mode.equals("plugin") || pstate(r.acc, item).b("installed"), "Install the plugin before playing it");
    sc.with("mode", mode, "_item", item, "modified", now());
    return ok(screenView(sc), "The screen now plays " + t.s("name"));
  }

  Reply screenData(Req r) {
    Obj sc = find(r, "screen", r.arg(0));
    String key = r.p("key"), value = r.p("value"), message = "The screen has been updated";
    switch (key) {
      case "title" -> {
        need(!value.isEmpty(), "The title is required");
        sc.put(key, value);
      }
      case "state", "interval", "orientation", "volume", "brightness" -> {
        int v = num(value, key);
        need(key.equals("state") ? v >= -1 && v <= 1 : v >= 0 && (v <= 100 || !key.matches("volume|brightness")), "The " + key + " is out of range");
        sc.put(key, v);
      }
      case "color" -> {
        need(value.matches("-?\\d{1,18}"), "Invalid colour");
        sc.put(key, Long.parseLong(value));
      }
      case "fullscreen", "appmode" -> {
        need(value.matches("[01]"), "Invalid " + key);
        sc.put(key, value.equals("1"));
      }
      case "sync", "settings", "screenshot" -> {
        need(sc.b("online"), "The screen is offline");
        // For sync and settings nothing reaches a player here; only a screenshot request gets an
        // answer, pushed below.
        message = key.equals("screenshot") ? "A screenshot has been requested" : "The screen has been asked to " + key;
        // The player answers a second later over the realtime channel, after the app has this reply.
        if (key.equals("screenshot"))
          push.send(r.acc, Obj.of("event", "screen_shot", "status", true, "image", store(new Part("file", "shot.png", "image/png", png())), "message", ""), 1000);
      }
      default -> throw fail("Unknown screen setting " + key);
    }
    sc.put("modified", now());
    return ok(screenView(sc), message);
  }

  /** A player connecting or leaving (StandInServer.setScreenOnline): a change is pushed to the account's clients. */
  void setOnline(String hash, boolean online) {
    Obj sc = screens.get(hash);
    if (sc == null) throw new IllegalArgumentException("No screen " + hash);
    if (sc.b("online") == online) return;
    sc.with("online", online, "accessed", now());
    push.send(sc.s("_account"), Obj.of("event", online ? "screen_online" : "screen_offline", "hash", hash), 0);
  }

  /** A removed screen goes back to the pool, waiting with a new code. */
  Reply deleteScreen(Req r) {
    find(r, "screen", r.arg(0)).with("_account", "", "_code", newCode(), "mode", "", "_item", "", "modified", now());
    return ok(null, "The screen has been removed");
  }

  String newCode() {
    StringBuilder sb = new StringBuilder();
    while (sb.length() < 6) sb.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(rnd.nextInt(32)));
    return screens.values().stream().anyMatch(sc -> sc.s("_code").contentEquals(sb)) ? newCode() : sb.toString();
  }

  // ------------------------------------------------------------ contents

  Reply contents(Req r) {
    return list(r, "contents", owned(contents, r.acc), Obj::pub);
  }

  void storage(Obj account, long more) {
    need(usage(account) + more <= plan(account).l("_storage"), "Not enough storage left for this file");
  }

  /** Creates (hash null) or updates a content from the fields name, desc, type, url, data, flags and a file. */
  Reply saveContent(Req r, String hash, Part file) {
    Obj c = Obj.of("hash", id(), "name", "", "type", "", "url", "", "desc", "", "data", "", "md5", "", "thumb", "", "size", 0L,
        "modified", now(), "flags", 0, "_account", r.acc);
    if (hash != null) c.putAll(find(r, "content", hash));
    for (String k : new String[] {"name", "desc", "type", "url", "data"}) if (r.form.containsKey(k)) c.put(k, r.form.get(k).trim());
    if (r.form.containsKey("flags")) c.put("flags", num(r.form.get("flags"), "flags"));
    if (file != null) {
      storage(r.account, file.bytes().length - c.l("size"));
      if (c.s("type").isEmpty()) c.put("type", file.type().replaceAll("/.*", ""));
      if (c.s("name").isEmpty()) c.put("name", file.filename());
      String url = store(file);
      c.with("url", url, "size", (long) file.bytes().length, "md5", md5(file.bytes()), "thumb", c.s("type").equals("image") ? url : "");
    }
    need(!c.s("name").isEmpty(), "The name is required");
    need(c.s("type").matches("image|video|audio|website"), "Unsupported content type");
    if (c.s("type").equals("website")) {
      need(c.s("url").matches("https?://\\S+"), "Enter the website's address (http or https)");
      c.with("size", 0L, "md5", "", "thumb", "");
    }
    need(!c.s("url").isEmpty(), "Choose a file to upload");
    contents.put(c.s("hash"), c.with("modified", now()));
    return ok(c.pub(), hash == null ? "The content has been added" : "The content has been updated");
  }

  /** Drops the entries that play an item or belong to it, and stops the screens playing it. */
  void unlink(String kind, String hash) {
    actions.values().removeIf(a -> a.s("type").equals(kind) && a.s("item").equals(hash) || a.s("_parent").equals(hash));
    for (Obj sc : screens.values()) if (sc.s("mode").equals(kind) && sc.s("_item").equals(hash)) sc.with("mode", "", "_item", "");
  }

  Reply deleteContent(Req r) {
    contents.remove(find(r, "content", r.arg(0)).s("hash"));
    unlink("content", r.arg(0));
    return ok(null, "The content has been deleted");
  }

  /** Chunked upload: part (size) opens a session, PUT part/{session}/{index} sends chunks, POST
   *  part/{session} with content fields makes a new content of it, PATCH with "hash" replaces a content's file. */
  Reply createUpload(Req r) {
    long size = Obj.of("v", r.p("size")).l("v");
    need(size > 0, "Invalid size");
    storage(r.account, size);
    String session = id();
    uploads.put(session, Obj.of("session", session, "size", size, "_account", r.acc, "_chunks", new TreeMap<Integer, byte[]>()));
    return ok(Obj.of("session", session, "size", size), "The upload has started");
  }

  @SuppressWarnings("unchecked")
  TreeMap<Integer, byte[]> chunks(Req r) {
    Obj u = uploads.get(r.arg(0));
    need(u != null && u.s("_account").equals(r.acc), "Upload not found");
    return (TreeMap<Integer, byte[]>) u.get("_chunks");
  }

  static byte[] joined(TreeMap<Integer, byte[]> chunks) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    chunks.values().forEach(out::writeBytes);
    return out.toByteArray();
  }

  Reply uploadChunk(Req r) {
    int index = num(r.arg(1), "index");
    need(index >= 0, "Invalid index");
    chunks(r).put(index, r.body);
    long received = joined(chunks(r)).length;
    need(received <= uploads.get(r.arg(0)).l("size"), "More data than announced");
    return ok(Obj.of("session", r.arg(0), "index", index, "received", received), "");
  }

  Reply finishUpload(Req r) {
    byte[] bytes = joined(chunks(r));
    need(bytes.length == uploads.get(r.arg(0)).l("size"), "The upload is incomplete");
    String name = r.form.getOrDefault("filename", r.form.getOrDefault("name", "upload"));
    String mime = r.form.getOrDefault("mime", URLConnection.guessContentTypeFromName(name));
    Reply reply = saveContent(r, r.method.equals("POST") ? null : r.p("hash"), new Part("file", name, mime == null ? "" : mime, bytes));
    uploads.remove(r.arg(0));
    return reply;
  }

  Reply deleteUpload(Req r) {
    chunks(r);
    uploads.remove(r.arg(0));
    return ok(null, "The upload has been cancelled");
  }

  // ------------------------------------------------------------ plugins

  /** An account's state of a plugin: installed, and its saved settings (overrides). An entry's
   *  own settings of a plugin are kept under account|plugin|entry. */
  Obj pstate(String account, String hash) {
    return state.computeIfAbsent(account + "|" + hash, k -> Obj.of("installed", false, "overrides", new Obj()));
  }

  Obj pluginView(Obj p, String account, String action) {
    Obj st = pstate(account, p.s("hash"));
    return p.pub().with("installed", st.b("installed"), "owned", p.s("_account").equals(account),
        "overrides", action.isEmpty() ? st.o("overrides") : state.getOrDefault(account + "|" + p.s("hash") + "|" + action, new Obj()));
  }

  Reply plugins(Req r) {
    return list(r, "plugins", owned(plugins, r.acc), p -> pluginView(p, r.acc, ""));
  }

  /** Uploads (hash null) or changes an own plugin: parts name, desc, keywords, package, version, url, type
   *  (0 public); files "icon" and the bundle (which sets url). */
  Reply savePlugin(Req r, String hash) {
    Obj p = Obj.of("hash", id(), "name", "", "desc", "", "keywords", "", "package", "", "version", "1.0", "url", "", "type", 1, "icon", "",
        "size", 0L, "pending", false, "modified", now(), "config", List.of(), "settings", new Obj(), "_account", r.acc);
    if (hash != null) p.putAll(find(r, "plugin", hash));
    need(p.s("_account").equals(r.acc), "Only the account's own plugins can be changed");
    for (String k : new String[] {"name", "desc", "keywords", "package", "version", "url"}) if (r.form.containsKey(k)) p.put(k, r.form.get(k).trim());
    if (r.form.containsKey("type")) p.put("type", num(r.form.get("type"), "type"));
    for (Part f : r.files.values())
      if (f.name().equals("icon")) p.put("icon", store(f));
      else {
        storage(r.account, f.bytes().length - p.l("size"));
        p.with("url", store(f), "size", (long) f.bytes().length);
      }
    need(!p.s("name").isEmpty() && !p.s("package").isEmpty(), "The plugin's name and package are required");
    need(!p.s("url").isEmpty(), "Choose the plugin file to upload");
    for (Obj o : owned(plugins, r.acc))
      need(o.s("hash").equals(p.s("hash")) || !o.s("package").equals(p.s("package")), "A plugin with this package already exists");
    plugins.put(p.s("hash"), p.with("modified", now()));
    return ok(pluginView(p, r.acc, ""), hash == null ? "The plugin has been uploaded" : "The plugin has been updated");
  }

  Reply deletePlugin(Req r) {
    Obj p = find(r, "plugin", r.arg(0));
    need(p.s("_account").equals(r.acc), "Only the account's own plugins can be deleted");
    plugins.remove(p.s("hash"));
    state.keySet().removeIf(k -> k.contains("|" + p.s("hash")));
    unlink("plugin", p.s("hash"));
    return ok(null, "The plugin has been deleted");
  }

  /** The entry (query "action") whose own settings are meant, or "" for the account's settings. */
  String settingsOf(Req r, Obj p) {
    String action = r.p("action");
    Obj a = target("action", action, r.acc);
    need(action.isEmpty() || a != null && a.s("type").equals("plugin") && a.s("item").equals(p.s("hash")), "Action not found");
    return action;
  }

  Reply getSettings(Req r) {
    Obj p = find(r, "plugin", r.p("hash"));
    return ok(pluginView(p, r.acc, settingsOf(r, p)), "");
  }

  /** One text part per config key; for the account (no action) saving installs the plugin. */
  Reply updateSettings(Req r) {
    Obj p = find(r, "plugin", r.p("hash")), values = new Obj();
    String action = settingsOf(r, p);
    need(r, action.isEmpty() ? "plugins:install" : "actions:edit");
    for (Object item : (List<?>) p.get("config")) {
      Obj field = (Obj) item;
      String value = r.form.get(field.s("key")), type = field.s("type");
      if (value == null) continue;
      need(!type.matches("integer|double|float|decimal") || value.trim().matches("-?\\d+" + (type.equals("integer") ? "" : "(\\.\\d+)?")),
          "Enter a number for " + field.s("title"));
      need(!type.equals("string-array") || value.isEmpty() || field.list("options").contains(value), "Choose one of the options for " + field.s("title"));
      values.put(field.s("key"), value);
    }
    if (!action.isEmpty()) {
      state.put(r.acc + "|" + p.s("hash") + "|" + action, values);
      return ok(pluginView(p, r.acc, action), "The settings of this entry have been saved");
    }
    boolean was = pstate(r.acc, p.s("hash")).b("installed");
    pstate(r.acc, p.s("hash")).with("installed", true, "overrides", values);
    return ok(pluginView(p, r.acc, ""), was ? "The plugin settings have been saved" : "The plugin has been installed");
  }

  /** With an action, resets that entry's settings; without, uninstalls the plugin from the account. */
  Reply deleteSettings(Req r) {
    Obj p = find(r, "plugin", r.p("hash"));
    String action = settingsOf(r, p);
    need(r, action.isEmpty() ? "plugins:uninstall" : "actions:edit");
    if (!action.isEmpty()) {
      state.remove(r.acc + "|" + p.s("hash") + "|" + action);
      return ok(pluginView(p, r.acc, action), "The settings of this entry have been reset");
    }
    need(pstate(r.acc, p.s("hash")).b("installed"), "The plugin is not installed");
    state.remove(r.acc + "|" + p.s("hash"));
    for (Obj sc : owned(screens, r.acc)) if (sc.s("mode").equals("plugin") && sc.s("_item").equals(p.s("hash"))) sc.with("mode", "", "_item", "");
    return ok(pluginView(p, r.acc, ""), "The plugin has been uninstalled");
  }

  // ------------------------------------------------------------ playlists and schedules

  Map<String, Obj> groupMap(String container) {
    return container.equals("playlist") ? playlists : schedules;
  }

  /** count, min and max (durations) come from the entries. */
  Obj groupView(Obj g) {
    List<Obj> entries = siblings(g.s("hash"));
    int min = entries.stream().mapToInt(a -> a.i("duration")).min().orElse(0), max = entries.stream().mapToInt(a -> a.i("duration")).max().orElse(0);
    return g.pub().with("count", entries.size(), "min", min, "max", max);
  }

  Reply groups(Req r, String c) {
    return list(r, c + "s", owned(groupMap(c), r.acc), this::groupView);
  }

  Reply saveGroup(Req r, String c, String hash) {
    Obj g = hash == null ? Obj.of("hash", id(), "_account", r.acc) : find(r, c, hash);
    need(!r.p("name").isEmpty(), "The name is required");
    g.with("name", r.p("name"), "desc", r.p("desc"), "live", r.p("live").matches("true|1"), "modified", now());
    groupMap(c).put(g.s("hash"), g);
    return ok(groupView(g), "The " + c + " has been " + (hash == null ? "created" : "updated"));
  }

  Reply deleteGroup(Req r, String c) {
    groupMap(c).remove(find(r, c, r.arg(0)).s("hash"));
    unlink(c, r.arg(0));
    return ok(null, "The " + c + " has been deleted");
  }

  // ------------------------------------------------------------ actions (the entries of playlists and schedules)

  List<Obj> siblings(String parent) {
    List<Obj> list = new ArrayList<>();
    for (Obj a : actions.values()) if (a.s("_parent").equals(parent)) list.add(a);
    list.sort(Comparator.comparingLong(a -> a.l("_order")));
    return list;
  }

  /** Puts an entry at a position among its parent's entries: 0 top, -1 (or past the end) bottom. */
  void place(Obj a, int position) {
    List<Obj> list = siblings(a.s("_parent"));
    list.removeIf(x -> x.s("hash").equals(a.s("hash")));
    list.add(position < 0 || position > list.size() ? list.size() : position, a);
    for (int i = 0; i < list.size(); i++) list.get(i).put("_order", i);
  }

  Obj actionView(Obj a) {
    Obj v = a.pub().with("position", siblings(a.s("_parent")).indexOf(a)), t = target(a.s("type"), a.s("item"), a.s("_account"));
    if (t != null) v.put(a.s("type"), view(a.s("type"), t, a.s("_account")));
    return v;
  }

  Obj parent(Req r, String container, String hash) {
    need(container.matches("playlist|schedule"), "Unknown container");
    return find(r, container, hash);
  }

  Reply actions(Req r) {
    Obj p = listParams(r, "actions");
    List<Obj> views = new ArrayList<>();
    for (Obj a : siblings(parent(r, p.s("container"), p.s("parent")).s("hash"))) views.add(actionView(a));
    return page(p, views, Comparator.comparingInt(v -> v.i("position")));
  }

  /** Creates (hash null) or updates an entry: parent, container, item, type, data, duration, position,
   *  transition, and for schedules frequency, interval, start, stop (seconds, -1 unset). */
  Reply saveAction(Req r, String hash) {
    Map<String, String> f = r.form;
    Obj a = new Obj();
    if (hash != null) a.putAll(find(r, "action", hash));
    else {
      String c = f.getOrDefault("container", "");
      a.with("hash", id(), "item", "", "type", "", "container", c, "frequency", c.equals("schedule") ? "once" : "", "interval", 0, "start", -1L,
          "stop", -1L, "data", "", "duration", 0, "transition", "", "_parent", parent(r, c, f.getOrDefault("parent", "")).s("hash"),
          "_account", r.acc, "_order", Integer.MAX_VALUE);
    }
    String type = f.getOrDefault("type", a.s("type")), item = f.getOrDefault("item", a.s("item"));
    need(type.matches("content|plugin|playlist"), "Choose what the entry plays");
    need(!type.equals("playlist") || a.s("container").equals("schedule"), "A playlist can only be added to a schedule");
    need(target(type, item, r.acc) != null, "The selected item was not found");
    a.with("type", type, "item", item);
    if (a.s("container").equals("schedule") && f.containsKey("frequency")) {
      need(f.get("frequency").matches("once|minutely|hourly|daily|weekly|monthly|custom"), "Unknown frequency");
      a.put("frequency", f.get("frequency"));
    }
    for (String k : new String[] {"interval", "duration"})
      if (f.containsKey(k)) {
        need(num(f.get(k), k) >= 0, "The " + k + " cannot be negative");
        a.put(k, num(f.get(k), k));
      }
    for (String k : new String[] {"start", "stop"}) if (f.containsKey(k)) a.put(k, Math.max(-1L, Obj.of("v", f.get(k)).l("v")));
    need(a.l("start") < 0 || a.l("stop") < 0 || a.l("stop") > a.l("start"), "The end must come after the start");
    if (f.containsKey("data")) a.put("data", f.get("data"));
    if (f.containsKey("transition")) a.put("transition", f.get("transition").trim().toLowerCase());
    actions.put(a.s("hash"), a.with("modified", now()));
    int position = f.containsKey("position") ? num(f.get("position"), "position") : -1;
    if (hash == null || position >= 0) place(a, position);
    return ok(actionView(a), hash == null ? "The entry has been added" : "The entry has been updated");
  }

  /** Moves src to the place of dst among the parent's entries. */
  Reply reorderActions(Req r) {
    List<Obj> list = siblings(parent(r, r.p("container"), r.p("parent")).s("hash"));
    Obj src = actions.get(r.p("src")), dst = actions.get(r.p("dst"));
    need(list.contains(src) && list.contains(dst), "Action not found");
    place(src, list.indexOf(dst));
    return ok(null, "The order has been saved");
  }

  Reply deleteAction(Req r) {
    actions.remove(find(r, "action", r.arg(0)).s("hash"));
    state.keySet().removeIf(k -> k.endsWith("|" + r.arg(0)));
    return ok(null, "The entry has been deleted");
  }

  // ------------------------------------------------------------ purchases

  Reply products(Req r) {
    return ok(products.stream().filter(p -> r.p("type").isEmpty() || p.s("type").equals(r.p("type"))).toList(), "");
  }

  /** Store purchases are checked by the licence server, which this stand-in is not: always refused. */
  Reply verifyPurchase(Req r) {
    throw fail("The purchase could not be verified");
  }

  // ------------------------------------------------------------ seed

  private void seed() {
    List<String> admin = new ArrayList<>(ALL), editor = new ArrayList<>(), viewer = new ArrayList<>(List.of("accounts:get"));
    admin.remove("accounts:plan");
    for (String p : ALL) {
      if (!p.matches("(accounts|purchases):.*") && p.matches(".*:(list|get|add|edit|install|arrange|mode)")) editor.add(p);
      if (p.endsWith(":list")) viewer.add(p);
    }
    Object[][] roleRows = {{"owner", "Owner", ALL}, {"admin", "Administrator", admin}, {"editor", "Editor", editor}, {"viewer", "Viewer", viewer}};
    for (int i = 0; i < roleRows.length; i++) roles.put((String) roleRows[i][0], Obj.of("title", roleRows[i][1], "role", roleRows[i][0], "permissions", roleRows[i][2], "order", i));
    List<String> basic = new ArrayList<>(ALL);
    basic.removeAll(List.of("plugins:add", "plugins:edit", "plugins:delete"));
    Object[][] planRows = {
      {1, "free", "Free", "Try the service on a few screens", 0.0, 0.0, 1L, List.of("1 GB storage", "Public plugins"), basic},
      {2, "pro", "Professional", "For growing networks of screens", 9.99, 99.0, 20L, List.of("20 GB storage", "Own plugins", "Team users"), ALL},
      {3, "business", "Business", "For large networks of screens", 29.99, 299.0, 100L, List.of("100 GB storage", "Own plugins", "Team users"), ALL}};
    for (Object[] p : planRows)
      plans.put(String.valueOf(p[0]), Obj.of("id", p[0], "code", p[1], "title", p[2], "desc", p[3], "currency", "USD", "price_monthly", p[4],
          "price_yearly", p[5], "features", p[7], "permissions", p[8], "_storage", (Long) p[6] << 30));

    Obj demo = addUser("demo", "demo12345", "demo@example.com", "Demo", "User");
    addUser("solo", "solo12345", "solo@example.com", "Solo", "User");
    Obj acc = saveAccount(Obj.of("hash", "acc1", "type", "business", "photo", "", "_plan", "2", "_months", 12, "_years", 2),
        Map.of("name", "Demo Account", "desc", "Screens of the demo company", "email", "demo@example.com", "phone", "+1 555 0100",
            "address", "1 Main Street", "city", "Springfield", "zip", "12345", "state", "IL", "country", "US"));
    addMember(acc, demo, demo.s("email"), "owner");
    addMember(acc, null, "guest@example.com", "editor");
    addMember(acc, addUser("team", "team12345", "team@example.com", "Team", "Member"), "team@example.com", "editor");

    String banner = as(r -> saveContent(r, null, new Part("file", "banner.png", "image/png", png())), "name", "Welcome banner");
    String site = as(r -> saveContent(r, null, null), "name", "Company website", "type", "website", "url", "https://example.com");
    as(r -> saveContent(r, null, new Part("file", "video.mp4", "video/mp4", new byte[2048])), "name", "Product video");
    String clock = seedPlugin("Clock", "A large clock", "cloud.calderio.plugin.clock", Obj.of("format", "24h", "color", "#FFFFFF"),
        Obj.of("key", "format", "type", "string-array", "title", "Format", "options", List.of("12h", "24h")),
        Obj.of("key", "color", "type", "color", "title", "Colour", "options", List.of()));
    seedPlugin("Weather", "The weather of a city", "cloud.calderio.plugin.weather", Obj.of("city", "Paris", "refresh", "30"),
        Obj.of("key", "city", "type", "string", "title", "City", "options", List.of()),
        Obj.of("key", "refresh", "type", "integer", "title", "Refresh (minutes)", "options", List.of()));
    pstate("acc1", clock).with("installed", true, "overrides", Obj.of("format", "12h"));
    String lobby = as(r -> saveGroup(r, "playlist", null), "name", "Lobby loop", "desc", "What the lobby shows all day", "live", true);
    as(r -> saveGroup(r, "playlist", null), "name", "Evening", "desc", "Quiet pictures for the evening", "live", false);
    String week = as(r -> saveGroup(r, "schedule", null), "name", "Weekdays", "desc", "Monday to Friday", "live", true);
    for (Object[] e : new Object[][] {{"content", banner, 10}, {"content", site, 20}, {"plugin", clock, 15}})
      as(r -> saveAction(r, null), "parent", lobby, "container", "playlist", "type", e[0], "item", e[1], "duration", e[2], "transition", "fade");
    as(r -> saveAction(r, null), "parent", week, "container", "schedule", "type", "playlist", "item", lobby, "frequency", "weekly",
        "interval", 62, "start", now() - 86400);
    seedScreen("Lobby TV", "acc1", "", true, 180, "playlist", lobby, 1);
    seedScreen("Meeting room", "acc1", "", false, 10, "content", banner, 2);
    seedScreen("Shop window", "acc1", "", false, -5, "", "", 3);
    seedScreen("New player", "", "ABC123", true, 0, "", "", 4);
    seedScreen("Spare player", "", "XYZ789", false, 0, "", "", 5);
    for (int plan : new int[] {2, 3}) // a licence product belongs to the account plan it is sold for
    for (String cycle : new String[] {"monthly", "yearly"})
      products.add(Obj.of("plan", plan, "title", cap(cycle) + " screen licence", "desc", "One screen for one " + cycle.replace("ly", ""),
          "type", "licence", "currency", "USD", "price", cycle.equals("monthly") ? 4.99 : 49.99, "sku", "licence." + cycle, "cycle", cycle,
          "quantity", 1, "order", products.size() + 1, "modified", now()));
  }

  /** Runs a create call as the demo account's owner and answers the new item's hash. */
  String as(Function<Req, Reply> call, Object... form) {
    Req r = new Req("POST", new com.sun.net.httpserver.Headers(), new byte[0]);
    r.account = accounts.get(r.acc = "acc1");
    for (int i = 0; i < form.length; i += 2) r.form.put((String) form[i], String.valueOf(form[i + 1]));
    return ((Obj) call.apply(r).data()).s("hash");
  }

  String seedPlugin(String name, String desc, String pkg, Obj settings, Obj... config) {
    byte[] bundle = ("stand-in bundle of " + pkg).getBytes(StandardCharsets.UTF_8);
    Obj p = Obj.of("hash", id(), "name", name, "desc", desc, "keywords", name.toLowerCase(), "package", pkg, "version", "1.0",
        "url", store(new Part("file", pkg + ".zip", "application/zip", bundle)), "type", 0, "icon", "", "size", (long) bundle.length,
        "pending", false, "modified", now(), "config", List.of(config), "settings", settings, "_account", "");
    plugins.put(p.s("hash"), p);
    return p.s("hash");
  }

  void seedScreen(String title, String account, String code, boolean online, int licenceDays, String mode, String item, int age) {
    Obj sc = Obj.of("hash", id(), "title", title, "make", "Acme", "model", "SignBox 2", "product", "signbox", "app", "cloud.calderio.player",
        "appver", "3.1.0", "os", "android", "osver", "11", "mode", mode, "interval", 10, "color", 0xFF000000L, "volume", 50, "brightness", 80,
        "orientation", 0, "state", 0, "width", 1920, "height", 1080, "lat", 48.8566, "lon", 2.3522, "network", "wifi", "country", "FR",
        "expiry", licenceDays == 0 ? 0L : now() + licenceDays * 86400L, "accessed", now() - age * 60L, "modified", now() - age * 3600L,
        "online", online, "appmode", false, "fullscreen", true, "_account", account, "_code", code, "_item", item);
    screens.put(sc.s("hash"), sc);
  }

  /** A small plain-colour PNG for the seeded image. */
  static byte[] png() {
    try {
      java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 36, java.awt.image.BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < 64; x++) for (int y = 0; y < 36; y++) img.setRGB(x, y, 0x1E88E5);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      javax.imageio.ImageIO.write(img, "png", out);
      return out.toByteArray();
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
