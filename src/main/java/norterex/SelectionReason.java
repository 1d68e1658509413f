/*
 * Reasons passed to selection listeners: user choice, programmatic change, or focus.
 */
package norterex;

enum SelectionReason {

    USER_SELECTION, PROGRAMMATIC, FOCUS_GAINED

}
