package norterex;

// heuristic: take the common prefix and suffix as matched before searching.
record AlignmentOptions(boolean heuristic) {
}
