package norterex;

import org.jetbrains.annotations.NotNull;

/** User texts; the program ships no translations, so a text stands for itself. */
public final class Messages {
	private Messages() {
	}

	@NotNull
	public static String translate(@NotNull String text) {
		return text;
	}
}
