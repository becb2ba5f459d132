/* Stand-in for Vystorm Core's static entry point, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Version, capabilities and the API of the running Core. */
public final class CoreApi {
  /** The running Core's release; not a compile-time constant, so callers read this class's value. */
  public static final String VERSION = release();
  private static final Set<String> CAPABILITIES = ConcurrentHashMap.newKeySet();

  private CoreApi() {}

  /** A method rather than a literal, so that javac does not copy the value into callers. */
  private static String release() {
    return "1.0.0";
  }

  /** True when this Core's release is at least {@code version} (numeric compare of dot parts). */
  public static boolean atLeast(String version) {
    return compare(VERSION, version) >= 0;
  }

  static int compare(String a, String b) {
    String[] x = a.split("[.-]"), y = b.split("[.-]");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int c = Integer.compare(part(x, i), part(y, i));
      if (c != 0) return c;
    }
    return 0;
  }

  private static int part(String[] p, int i) {
    if (i >= p.length) return 0;
    String digits = p[i].replaceAll("\\D.*", "");
    return digits.isEmpty() ? 0 : Integer.parseInt(digits);
  }

  /** Whether a running part of Core offers the capability (parts add theirs when they start). */
  public static boolean has(String capability) {
    return CAPABILITIES.contains(capability);
  }

  /** Called by a Core part once it offers {@code capability}. */
  public static void offer(String capability) {
    CAPABILITIES.add(capability);
  }

  /** Called when Core stops: nothing is offered any more. */
  static void withdrawAll() {
    CAPABILITIES.clear();
  }

  /** The facade, present while Core is enabled. */
  public static Optional<API> api() {
    return Optional.ofNullable(VystormCore.get());
  }
}
