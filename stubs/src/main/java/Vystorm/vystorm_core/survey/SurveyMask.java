/* Stand-in for Vystorm Core's world survey, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.survey;

/** A chunk's visibility bitsets: per absolute section 64 words, cell k = y<<8|z<<4|x is bit k&63 of word k>>>6. */
public interface SurveyMask {
  int minSection();
  int sectionCount();
  /** Outside cells and every cell touching one across a face; 0 outside the chunk's sections. */
  long visibleWord(int absSection, int word);
  /** Open cells reachable from the open sky. */
  long surfaceWord(int absSection, int word);
}
