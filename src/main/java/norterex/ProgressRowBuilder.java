/*
 * Holds, for one owning DetailRow, its ToolCallItem entries keyed by string, plus a changed flag.
 */
package norterex;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

final class ProgressRowBuilder {
      @NotNull
      final DetailRow owner;
      @NotNull
      final LinkedHashMap<String, ToolCallItem> entries = new LinkedHashMap<>();
      boolean changed;

      ProgressRowBuilder(@NotNull DetailRow owner) {
         this.owner = owner;
      }
   }
