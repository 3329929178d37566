// Stand-in for the signage service's backend, for runs and tests on this machine.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** One record of the stand-in's state, sent as a JSON object; keys starting with "_" stay internal. */
final class Obj extends LinkedHashMap<String, Object> {
  private static final long serialVersionUID = 1L;

  static Obj of(Object... kv) {
    return new Obj().with(kv);
  }

  Obj with(Object... kv) {
    for (int i = 0; i + 1 < kv.length; i += 2) put((String) kv[i], kv[i + 1]);
    return this;
  }

  String s(String k) {
    Object v = get(k);
    return v == null ? "" : String.valueOf(v);
  }

  long l(String k) {
    if (get(k) instanceof Number n) return n.longValue();
    try {
      return Long.parseLong(s(k).trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  int i(String k) {
    return (int) l(k);
  }

  boolean b(String k) {
    return get(k) instanceof Boolean x ? x : s(k).matches("(?i)true|1");
  }

  Obj o(String k) {
    if (get(k) instanceof Obj x) return x;
    Obj n = new Obj();
    put(k, n);
    return n;
  }

  @SuppressWarnings("unchecked")
  List<String> list(String k) {
    return get(k) instanceof List<?> x ? (List<String>) x : new ArrayList<>();
  }

  /** A copy without the internal keys. */
  Obj pub() {
    Obj c = new Obj();
    forEach((k, v) -> {
      if (!k.startsWith("_")) c.put(k, v);
    });
    return c;
  }
}
