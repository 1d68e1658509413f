package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jetbrains.annotations.NotNull;

// The lines shown for content that is not text: one line with its size.
final class BinaryContentLines implements ContentDecoder {
  @NotNull
  @Override
  public Object read(@NotNull InputStream in) throws IOException {
    // The whole stream is read only to count its bytes; none of them is kept.
    return List.of("Binary file, " + in.readAllBytes().length + " bytes");
  }
}
