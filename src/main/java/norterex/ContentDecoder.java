package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

// What is made of a stored object's bytes.
@FunctionalInterface
interface ContentDecoder {
  /**
   * Turns the stream into the decoded object; must not return null.
   */
  @NotNull
  Object read(@NotNull InputStream in) throws IOException;
}
