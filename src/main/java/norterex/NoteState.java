package norterex;

/** The state of the run a git note records. */
enum NoteState {
    ACTIVE, COMPLETED, FAILED
}
