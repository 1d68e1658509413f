package norterex;

interface RowFilterListener {
	void filterChanged(boolean filterUpdatedByUser);

	void filterReset();
}
