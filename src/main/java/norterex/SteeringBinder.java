package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * steering 指示を受け取る callback を session に結び付ける契約。
 *
 * @see SteeringCallback
 * @see SteeringHandle
 */
public interface SteeringBinder {

  /** 何も結び付けぬ既定実装。 */
  SteeringBinder NO_OP = callback -> () -> {};

  /**
   * caller が渡した {@link SteeringCallback} を当該 session に結び付ける。
   *
   * @param callback steering 指示を受け取る caller の契約
   * @return 結合の解除経路
   */
  @NotNull
  SteeringHandle bindSteering(@NotNull SteeringCallback callback);
}
