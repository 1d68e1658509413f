/*
 * Boolean preference, default false and applied without restart, choosing whether 'Ignore
 * Whitespace' is reset on events such as a file selection change or kept as last set.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.QPropDescB;

class IgnoreWhitespaceAutoResetProp
  extends @QPropDescB(
    key     = "changes.autoResetIgnoreWhitespace",
    def     = false,
    needsRestart = false,
    desc    = "If set to `true`, 'Ignore Whitespace' will be reset under certain conditions (e.g., when the file selection changes); if set to `false` 'Ignore Whitespace' is remembered." ) BooleanProperty
{
}
