/*
 * Input field over ProfileEntry values that shows each entry by its getLabel text; the label and
 * parent go to the base class.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

class ProfileField extends InputField<ProfileEntry> {

    ProfileField(
            final AgentPanel panel,
            final String label,
            final Composite parent) {
        super(label, parent);
    }

    @Override
    @NotNull
    protected String labelOf(final @NotNull ProfileEntry item) {
        return item.getLabel();
    }

}
