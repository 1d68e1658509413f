/*
 * Declares an empty graph walker interface with no methods.
 */
package norterex;

interface GraphWalker {
}
