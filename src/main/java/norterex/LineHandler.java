package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * connector 出力を一行ごとに処理する契約。
 *
 * @see AgentOutputInterpreter
 */
@FunctionalInterface
public interface LineHandler {

  /**
   * 単一行を処理し、その結果を返す。
   *
   * @param line 単一の connector 出力行
   * @return 当該行の処理結果
   * @throws java.io.IOException 処理に失敗した時
   */
  @NotNull
  LineResult accept(@NotNull OutputLine line) throws java.io.IOException;
}
