package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Takes a steering prompt for the running turn. */
@FunctionalInterface
public interface SteeringCallback {
	void steer(@NotNull String prompt) throws IOException;
}
