package norterex;

// Told of a click on a row that has no cell of its own.
interface RowClickListener {
	/**
	 * Nothing is returned, so a listener cannot mark the click as handled.
	 */
	void rowClicked(int row);
}
