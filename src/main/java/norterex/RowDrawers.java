/*
 * A row drawer factory created with a compact flag. createDrawer returns the given row itself as
 * the drawer.
 */
package norterex;

final class RowDrawers implements RowDrawerFactory {
	private final boolean compact;

	private RowDrawers(boolean compact) {
		this.compact = compact;
	}

	static RowDrawers create(boolean compact) {
		return new RowDrawers(compact);
	}

	@Override
	public Object createDrawer(GraphRow row, Object config, Object menu, Object callback) {
		return row;
	}
}
