/*
 * Lists three constants, NONE, EARLIER and LATER, with no fields or methods.
 */
package norterex;

public enum Omission {
  NONE,
  EARLIER,
  LATER;
}
