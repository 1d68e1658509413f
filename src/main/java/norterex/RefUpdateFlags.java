package norterex;

/** Options of a git ref update. */
enum RefUpdateFlags {
    /**
     * The only option.
     */
    DEFAULT
}
