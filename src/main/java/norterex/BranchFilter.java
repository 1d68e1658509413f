/*
 * Decides whether a ref name passes the current filter text. Blank text passes every name;
 * otherwise the matcher gets the filter text first and the ref name second.
 */
package norterex;

import com.syntevo.norterex.AppContext;
import java.util.function.BiPredicate;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class BranchFilter {
	private final BiPredicate<String, String> matcher;
	private String text = "";

	BranchFilter(@NotNull Control control, @NotNull AppContext appContext, @NotNull BiPredicate<String, String> matcher) {
		this.matcher = matcher;
	}

	void setText(@NotNull String text) {
		this.text = text;
	}

	boolean matches(@NotNull String refName) {
		return text.isBlank() || matcher.test(text, refName);
	}
}
