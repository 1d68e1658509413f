/*
 * Callback that reads one object from a ContentDecoder and may throw IOException.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

interface ReadCallback {
  Object read(@NotNull ContentDecoder resource) throws IOException;
}
