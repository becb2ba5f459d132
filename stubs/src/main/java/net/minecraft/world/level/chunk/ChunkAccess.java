/* Stand-in for the server internals (net.minecraft), written for this project's tests and console; not the real server. */
package net.minecraft.world.level.chunk;

/** A column of sections, index 0 the lowest. */
public abstract class ChunkAccess {
  protected final LevelChunkSection[] sections;

  protected ChunkAccess(int sectionCount) {
    sections = new LevelChunkSection[sectionCount];
    for (int i = 0; i < sectionCount; i++) sections[i] = new LevelChunkSection();
  }

  public LevelChunkSection getSection(int index) { return sections[index]; }

  public int getSectionsCount() { return sections.length; }
}
