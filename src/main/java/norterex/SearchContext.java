/*
 * Checkpoint a search calls; it throws SearchAbortedException to stop the search.
 */
package norterex;

interface SearchContext {
  void check() throws SearchAbortedException;
}
