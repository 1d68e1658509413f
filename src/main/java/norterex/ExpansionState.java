package norterex;

import org.jetbrains.annotations.NotNull;

enum ExpansionState {
   AUTO,
   EXPANDED,
   COLLAPSED;

   // AUTO follows the given default; the other states override it
   final boolean resolve(boolean defaultExpanded) {
      return switch (this) {
         case AUTO -> defaultExpanded;
         case EXPANDED -> true;
         case COLLAPSED -> false;
      };
   }

   /**
    * Ignores the receiver and maps a plain collapsed flag to an explicit state, so the result is
    * never AUTO.
    */
   @NotNull
   final ExpansionState fromCollapsed(boolean collapsed) {
      return collapsed ? COLLAPSED : EXPANDED;
   }
}
