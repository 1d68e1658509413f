/*
 * Checked exception without a message, thrown to abandon a search.
 */
package norterex;

final class SearchAbortedException extends Exception {
}
