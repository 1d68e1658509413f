/*
 * Holds a Date given at construction and returns that same object.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

final class Evaluation {
	private final Date date;

	Evaluation(@NotNull Date date) {
		this.date = date;
	}

	@NotNull Date getDate() {
		return date;
	}
}
