package norterex;

/**
 * Immutable ahead and behind counts for a ref.
 */
record RefStatus(int ahead, int behind) {
}
