/*
 * Holds two display preferences as Pref values: a date format defaulting to the default locale's
 * medium date and short time style, and an author format defaulting to name and email.
 */
package norterex;

import java.text.DateFormat;

import org.jetbrains.annotations.NotNull;

public final class DisplayFormatPreferences {
	private final Pref<DateFormat> dateFormat = new Pref<>(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT));
	private final Pref<AuthorFormat> authorFormat = new Pref<>(AuthorFormat.nameAndEmail);

	@NotNull
	Pref<DateFormat> getDateFormat() {
		return dateFormat;
	}

	@NotNull
	Pref<AuthorFormat> getAuthorFormat() {
		return authorFormat;
	}
}
