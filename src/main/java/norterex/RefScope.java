/*
 * Enumerates the ref scopes head, localAndMainBranches and headWithStashes.
 */
package norterex;

enum RefScope {
	head, localAndMainBranches, headWithStashes
}
