/* Stand-in for Vystorm Core's world survey, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.survey;

/** A background survey of the chunks around a point. */
public interface SurveyJob {
  Progress progress();

  /** PAUSED: this tick's budget went to chunks players load; FINISHED: all done; CANCELLED: replaced or stopped. */
  enum State { RUNNING, PAUSED, FINISHED, CANCELLED }

  /** Chunks finished out of the chunks planned. */
  record Progress(State state, long done, long total) {}
}
