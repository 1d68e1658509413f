/*
 * Remembers the kinds of the last seen selection items, so a caller can tell whether a new
 * selection differs. replaceIfChanged compares and stores in one step, while setIds stores without
 * comparing.
 */
package norterex;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class SelectionSnapshot {
   @NotNull
   private Set ids = Set.of();

   public boolean replaceIfChanged(@NotNull Collection items) {
      Set itemIds = copyIds(items);
      // Set equality ignores order and duplicates, so the same kinds in another order or repeated
      // count as unchanged and return false.
      if (this.ids.equals(itemIds)) {
         return false;
      } else {
         this.ids = itemIds;
         return true;
      }
   }

   public void setIds(@NotNull Collection items) {
      this.ids = copyIds(items);
   }

   @NotNull
   private static Set copyIds(@NotNull Collection items) {
      // Empty input becomes an empty immutable set, which equals any earlier empty snapshot.
      if (items.isEmpty()) {
         return Set.of();
      } else {
         Set itemIds = new LinkedHashSet();

         for (SessionItem item : (Collection<SessionItem>) items) {
            itemIds.add(item.getKind());
         }

         return Collections.unmodifiableSet(itemIds);
      }
   }
}
