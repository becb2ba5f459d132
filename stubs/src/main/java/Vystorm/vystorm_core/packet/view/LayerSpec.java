/* Stand-in for Vystorm Core's packet view (written for this project's tests and console; not the real Core). */
package Vystorm.vystorm_core.packet.view;

/** What a layer takes part in: its id, whether it masks, per-viewer callbacks, object packets, the longest hold. */
public record LayerSpec(String id, boolean mask, boolean perViewer, boolean objects, long maxHoldMillis) {

  public static Builder builder(String layerId) {
    return new Builder(layerId);
  }

  /** Builds a spec. */
  public static final class Builder {
    private final String id;
    private boolean mask;
    private boolean perViewer;
    private boolean objects;
    private long maxHold;

    Builder(String id) {
      this.id = id;
    }

    public Builder mask() {
      mask = true;
      return this;
    }

    public Builder perViewer() {
      perViewer = true;
      return this;
    }

    public Builder objects(boolean on) {
      objects = on;
      return this;
    }

    public Builder maxHoldMillis(long ms) {
      maxHold = Math.max(0, ms);
      return this;
    }

    public LayerSpec build() {
      return new LayerSpec(id, mask, perViewer, objects, maxHold);
    }
  }
}
