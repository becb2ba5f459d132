/* Stand-in for the Paper server API (org.bukkit), written for this project's tests and console; not the real server. */
package org.bukkit.permissions;

/** Who has a permission node by default. */
public enum PermissionDefault {
  TRUE, FALSE, OP, NOT_OP;

  /** Whether an operator ({@code op}) or not has the node. */
  public boolean getValue(boolean op) {
    return switch (this) { case TRUE -> true; case FALSE -> false; case OP -> op; case NOT_OP -> !op; };
  }

  /** Parses a plugin.yml default ({@code true}, {@code false}, {@code op}, {@code not op}); null if unknown. */
  public static PermissionDefault getByName(String s) {
    return switch (s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z]", "")) {
      case "true" -> TRUE; case "false" -> FALSE; case "op", "isop" -> OP; case "notop", "!op" -> NOT_OP; default -> null;
    };
  }
}
