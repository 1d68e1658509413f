package norterex;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class NameSnapshot {
   @NotNull
   private Set names = Set.of();

   public boolean replaceIfChanged(@NotNull Collection items) {
      Set itemNames = copyNames(items);
      if (this.names.equals(itemNames)) {
         return false;
      } else {
         this.names = itemNames;
         return true;
      }
   }

   public void setNames(@NotNull Collection items) {
      this.names = copyNames(items);
   }

   @NotNull
   private static Set copyNames(@NotNull Collection items) {
      if (items.isEmpty()) {
         return Set.of();
      } else {
         Set itemNames = new LinkedHashSet();

         for (SessionItem item : (Collection<SessionItem>) items) {
            itemNames.add(item.getKind());
         }

         return Collections.unmodifiableSet(itemNames);
      }
   }
}
