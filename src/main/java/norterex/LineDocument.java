/*
 * Wraps a TextLines and reports its size as the line count; the lines field can be read directly.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class LineDocument {
  @NotNull
  final TextLines lines;

  LineDocument(@NotNull TextLines lines) {
    this.lines = lines;
  }

  int getLineCount() {
    return lines.size();
  }
}
