/* Stand-in for Vystorm Core's deferred text reference, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.lang;

/** A language key (with placeholder pairs) resolved later, in the language of whoever views it. */
public record Text(Lang lang, String key, Object... nameValue) {
  @Override
  public String toString() {
    return lang.plain(null, key, nameValue);
  }
}
