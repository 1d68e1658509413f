package norterex;

// Granularity of a comparison: changed lines only, or also the changed words inside modified lines.
enum DiffModes {
	LINES, WORDS
}
