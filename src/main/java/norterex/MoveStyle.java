package norterex;

interface MoveStyle {
	int getStyle();
}
