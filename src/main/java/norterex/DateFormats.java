/*
 * Wraps a DateFormat so that formatting and parsing lock on the wrapped instance, letting several
 * threads share one format that is not thread-safe.
 */
package norterex;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

final class DateFormats {
	private DateFormats() {
	}

	static @NotNull DateFormat threadSafe(@NotNull DateFormat format) {
		return new DateFormat() {
			@Override
			public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
				// Locking on the wrapped format itself also serialises any other wrapper built
				// around the same instance.
				synchronized (format) {
					return format.format(date, toAppendTo, fieldPosition);
				}
			}

			@Override
			public Date parse(String source, ParsePosition pos) {
				synchronized (format) {
					return format.parse(source, pos);
				}
			}
		};
	}
}
