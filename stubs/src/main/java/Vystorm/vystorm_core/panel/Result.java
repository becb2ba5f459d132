/* Stand-in for Vystorm Core's panels, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.panel;

/** The outcome of a panel action; an error's message is shown to the player who acted. */
public final class Result {
  private static final Result OK = new Result(null);
  final String error;

  private Result(String error) { this.error = error; }

  public static Result ok() { return OK; }

  public static Result error(String message) { return new Result(message == null ? "" : message); }
}
