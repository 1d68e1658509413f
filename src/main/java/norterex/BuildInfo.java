/*
 * An immutable holder for build metadata: id, name, build number, major version, date and preview
 * flag. The constructor sets all of them and getters expose them.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

final class BuildInfo {
	private final String id;
	private final String name;
	private final int build;
	private final String major;
	private final Date date;
	private final boolean preview;

	BuildInfo(@NotNull String id, @NotNull String name, int build, @NotNull String major, @NotNull Date date, boolean preview) {
		this.id = id;
		this.name = name;
		this.build = build;
		this.major = major;
		this.date = date;
		this.preview = preview;
	}

	@NotNull String getId() {
		return id;
	}

	@NotNull String getName() {
		return name;
	}

	int getBuild() {
		return build;
	}

	@NotNull String getMajor() {
		return major;
	}

	/**
	 * Returns the stored Date itself rather than a copy.
	 */
	@NotNull Date getDate() {
		return date;
	}

	boolean isPreview() {
		return preview;
	}
}
