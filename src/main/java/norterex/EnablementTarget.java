package norterex;

/** Something a check box enables and disables. */
@FunctionalInterface
interface EnablementTarget {
	void setEnabled(boolean enabled);
}
