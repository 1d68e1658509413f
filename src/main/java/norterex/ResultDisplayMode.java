/*
 * Names the two modes for displaying a result: DEFAULT and OUTCOME.
 */
package norterex;

enum ResultDisplayMode {
   DEFAULT,
   OUTCOME;

}
