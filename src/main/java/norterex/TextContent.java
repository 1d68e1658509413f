/*
 * Line-based text view with per-line kind, length, block and token lookup, plus a static MD5
 * fingerprint of all lines.
 */
package norterex;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.Nullable;

public interface TextContent
  extends LineSource
{
  Logger log = LoggerFactory.getLogger("sc.textcomponent.changesview.ui");

  LineKind lineAt(int line);

  int lengthOf(int line);

  @Nullable
  ChangeBlock blockAt(int line, ColumnKey column);

  int indexOf(Token token);

  boolean isEmptyContent();

  @Nullable
  static BigInteger digest(TextContent content)
  {
    MessageDigest digest;
    try
    {
      digest = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException nsae)
    {
      log.warn(nsae.getMessage());
      return null;
    }
    int count = content.getLineCount();
    for (int i = 0; i < count; i++)
    {
      String line = content.getLine(i);
      int idx = line.length();
      // Trailing CR and LF characters are stripped so the line-ending style does not change the
      // hash.
      while (idx >= 1)
      {
        char ch = line.charAt(idx - 1);
        if ((ch != '\r') && (ch != '\n')) {
          break;
        }
        idx--;
      }
      for (int j = 0; j < idx; j++)
      {
        char jch = line.charAt(j);
        // Each char is fed as two bytes, low then high.
        digest.update((byte)(jch & 0xFF));
        digest.update((byte)(jch >> 8));
      }
      // A line that had any break adds one byte 10, so CRLF and LF endings hash alike.
      if (idx < line.length()) {
        digest.update((byte)10);
      }
    }
    // The signed BigInteger may be negative.
    return new BigInteger(digest.digest());
  }
}
