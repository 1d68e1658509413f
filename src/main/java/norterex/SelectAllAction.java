/*
 * Action identifier with a single constant, SELECT_ALL_PROMPT.
 */
package norterex;

enum SelectAllAction implements ActionId {
	SELECT_ALL_PROMPT
}
