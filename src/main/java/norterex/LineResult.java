package norterex;

/** What a {@link LineHandler} did with a line. */
public enum LineResult {
	HANDLED,
	SKIPPED
}
