/*
 * Callback for a click on a move link, given its side and line.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface MoveLinkListener {
    void moveLinkClicked(@NotNull final Side side, final int lineIndex);
}
