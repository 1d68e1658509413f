package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

class TitleLabelProvider extends InputField<ProfileEntry> {

    TitleLabelProvider(
            final AgentPanel pnl,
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
