package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

interface ReadCallback {
  Object read(@NotNull ResourceSource resource) throws IOException;
}
