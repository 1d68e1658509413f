/*
 * Stores a column model of any type, set through setColumnModel.
 */
package norterex;

final class AnchorCounts {
	private Object columnModel;

	void setColumnModel(Object columnModel) {
		this.columnModel = columnModel;
	}
}
