/* Stand-in for Vystorm Core's packet view (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet.view;

import java.util.List;
import java.util.Map;

/** A snapshot of the view's counters and of each mounted layer's timings. */
public record ViewStats(List<Layer> layers, Map<String, Long> counters) {

  /** One mounted layer: chunks handled and the median and 95th percentile of its time per chunk. */
  public record Layer(String id, long chunks, double p50Micros, double p95Micros) {
  }

  public long counter(String name) {
    return counters.getOrDefault(name, 0L);
  }
}
