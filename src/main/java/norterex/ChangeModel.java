/*
 * A marker interface that declares no methods.
 */
package norterex;

interface ChangeModel {
}
