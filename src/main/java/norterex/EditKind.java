/*
 * Two-valued enum marking a change as ADDED or REMOVED.
 */
package norterex;

public enum EditKind
{
  ADDED,

  REMOVED
}
