package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Binds a callback that takes steering prompts to a session.
 *
 * @see SteeringCallback
 * @see SteeringHandle
 */
public interface SteeringBinder {

  /** Binds nothing. */
  SteeringBinder NO_OP = callback -> () -> {};

  /**
   * Binds the given {@link SteeringCallback} to this session.
   *
   * @param callback takes the steering prompts
   * @return ends the binding
   */
  @NotNull
  SteeringHandle bindSteering(@NotNull SteeringCallback callback);
}
