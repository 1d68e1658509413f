package norterex;

// Style of one character of a line.
enum Column {
	PLAIN, WHITESPACE, IGNORED
}
