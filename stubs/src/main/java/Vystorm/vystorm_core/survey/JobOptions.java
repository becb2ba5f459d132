/* Stand-in for Vystorm Core's world survey, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.survey;

/** Options of a survey job; generate false surveys only chunks that exist (loaded now or surveyed before). */
public record JobOptions(boolean generate) {
  public static JobOptions defaults() {
    return new JobOptions(true);
  }

  public JobOptions withGenerate(boolean generate) {
    return new JobOptions(generate);
  }
}
