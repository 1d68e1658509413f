package norterex;

enum ButtonStyle2 {
	button
}
