package norterex;

import org.jetbrains.annotations.NotNull;

enum ExpansionState {
   AUTO,
   EXPANDED,
   COLLAPSED;

   // AUTO follows the given default; the other states override it
   final boolean resolve(boolean defaultExpanded) {
      boolean result;
      switch (this) {
         case AUTO -> {
            result = defaultExpanded;
         }
         case EXPANDED -> result = true;
         case COLLAPSED -> result = false;
         default -> throw new MatchException(null, null);
      }

      return result;
   }

   @NotNull
   final ExpansionState fromCollapsed(boolean collapsed) {
      ExpansionState result = collapsed ? COLLAPSED : EXPANDED;
      return result;
   }
}
