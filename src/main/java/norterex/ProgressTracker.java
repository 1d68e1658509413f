package norterex;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

final class ProgressTracker {
      @NotNull
      final DetailRow owner;
      @NotNull
      final LinkedHashMap entries = new LinkedHashMap<>();
      boolean changed;

      ProgressTracker(@NotNull DetailRow owner) {
         this.owner = owner;
      }
   }
