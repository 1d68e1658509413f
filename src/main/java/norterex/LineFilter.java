package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 出力行を整形する契約。
 */
@FunctionalInterface
public interface LineFilter {

  /**
   * 行をそのまま返す既定実装。
   */
  LineFilter IDENTITY = line -> line;

  @Nullable
  OutputLine filter(@NotNull OutputLine line);
}
