/*
 * Builds an untyped drawer for one graph row from a config, a menu and a callback.
 */
package norterex;

@FunctionalInterface
interface RowDrawerFactory {
	Object createDrawer(GraphRow row, Object config, Object menu, Object callback);
}
