/*
 * A boolean preference that controls the beep at the end of an agent run; it defaults to true and
 * takes effect without a restart.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class BeepOnFinishSetting extends @QPropDescB(
   key = "ai.agent.ui.beepOnFinish",
   def = true,
   needsRestart = false,
   desc = "If `true`, NorteRex beeps when an Agent run has finished. Set to `false` to disable."
) BooleanProperty {
}
