/*
 * Copies each line out of a byte array, after skipping a prefix, and pairs the copy with a Hash64
 * of it so lines can later be compared by hash.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

// Splits bytes into lines, each with its line terminator.
final class LineSplitter {
  @NotNull
  List<Element> split(byte @NotNull [] data, int prefixBytesToSkip) {
    final List<Element> lines = new ArrayList<>();
    int start = prefixBytesToSkip;
    for (int i = start; i < data.length; i++) {
      // A line ends at LF, or at a CR not followed by LF, so CRLF stays one terminator ending at
      // the LF; e.g. "a\r\nb" gives "a\r\n" and then "b".
      if (data[i] == '\n' || data[i] == '\r' && (i + 1 == data.length || data[i + 1] != '\n')) {
        lines.add(element(data, start, i + 1));
        start = i + 1;
      }
    }
    // Bytes after the last terminator form a final line without one; nothing is added if the data
    // ends with a terminator or the prefix covers all of it.
    if (start < data.length) {
      lines.add(element(data, start, data.length));
    }
    return lines;
  }

  private static Element element(byte[] data, int from, int to) {
    final byte[] bytes = Arrays.copyOfRange(data, from, to);
    // Each element keeps its own copied bytes together with a hash computed over exactly those
    // bytes.
    return new Element(bytes, new Hash64(0L, bytes));
  }
}
