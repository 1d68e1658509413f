/*
 * Creates a new DateFormat on every call, either short date-time or medium date, for the default
 * locale.
 */
package norterex;

import java.text.DateFormat;

import org.jetbrains.annotations.NotNull;

final class DateFormatProvider {
	@NotNull
	DateFormat getDateTimeFormat() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}

	@NotNull
	DateFormat getDateFormat() {
		return DateFormat.getDateInstance(DateFormat.MEDIUM);
	}
}
