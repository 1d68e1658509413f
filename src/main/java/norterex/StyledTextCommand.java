package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

// A command run when the user selects its text: the text gets the focus.
abstract class StyledTextCommand {
	StyledTextCommand(@NotNull StyledText text) {
		text.addListener(SWT.FocusIn, e -> invokeSelection());
	}

	protected abstract void invokeSelection();
}
