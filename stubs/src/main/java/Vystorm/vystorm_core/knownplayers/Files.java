/* Stand-in for Vystorm Core's file helpers, written for this project's tests and console; not the real Core. */
package Vystorm.vystorm_core.knownplayers;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Whole-file writes that never leave a partial file, and moving bad files aside. */
public final class Files {
  Files() {}

  /** Writes a temporary file next to {@code file}, then moves it over {@code file}. */
  public void write(Path file, byte[] bytes) throws IOException {
    Path temp = file.resolveSibling(file.getFileName() + ".tmp");
    java.nio.file.Files.write(temp, bytes);
    try {
      java.nio.file.Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException e) {
      java.nio.file.Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      java.nio.file.Files.deleteIfExists(temp);
    }
  }

  /** Renames {@code file} to {@code <name>.bad-<millis>}; the new path, or null when nothing was moved. */
  public Path moveAside(Path file) {
    try {
      if (!java.nio.file.Files.exists(file)) return null;
      Path aside = file.resolveSibling(file.getFileName() + ".bad-" + System.currentTimeMillis());
      return java.nio.file.Files.move(file, aside);
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }
}
