/* Stand-in for Vystorm Core's world survey, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.survey;

import java.util.UUID;

/** Told about chunk surveys, on the main thread. */
public interface SurveyListener {
  /** A chunk loaded; the survey Core holds for it, or null. */
  void loaded(UUID world, int cx, int cz, ChunkSurvey surveyOrNull);
  /** A chunk was surveyed for the first time. */
  void surveyed(ChunkSurvey s);
  /** A chunk's survey was replaced after its open cells changed. */
  void changed(ChunkSurvey before, ChunkSurvey after);
}
