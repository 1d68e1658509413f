/*
 * Formats epoch milliseconds as year-month-day hour:minute in the default time zone; the resources
 * argument is not used.
 */
package norterex;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

final class GraphDataSource {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	GraphDataSource(@NotNull Resources resources) {
	}

	@NotNull
	String formatDate(long time) {
		return dateFormat.format(new Date(time));
	}
}
