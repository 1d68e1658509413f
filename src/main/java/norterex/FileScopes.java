/*
 * Lists the file scopes; the only one is changed.
 */
package norterex;

enum FileScopes {
	changed
}
