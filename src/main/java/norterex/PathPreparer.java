package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface PathPreparer {

    @NotNull
    Path prepare(@NotNull Path run, @NotNull String projectRoot) throws IOException;
}
