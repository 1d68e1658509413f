package norterex;

// Style of one character of a line.
enum ColumnStyle {
	/**
	 * Only IGNORED characters get a dot painted; WHITESPACE marks the other spaces and tabs.
	 */
	PLAIN, WHITESPACE, IGNORED
}
