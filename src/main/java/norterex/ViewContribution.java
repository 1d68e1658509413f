/*
 * Holds the id of one view.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record ViewContribution(@NotNull String viewId) {
}
