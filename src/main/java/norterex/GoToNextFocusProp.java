/*
 * Boolean preference, default false and applied without restart: when Go To Next/Prev focuses the
 * Changes view, it chooses between just focusing and also selecting the next change; an alternate
 * key is declared.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class GoToNextFocusProp
  extends @QPropDescB(
    key     = "changes.gotoNextPrev.justFocus",
    def     = false,
    needsRestart = false,
    alternates   = "changesView.gotoNextPrev.justFocus",
    desc    = "If the Changes view does not have the focus and Go To Next/Prev is invoked, the Changes view will be focused. In that case, this option determines whether a next change is selected (`false`) or just focused (`true`)." ) BooleanProperty
{
}
