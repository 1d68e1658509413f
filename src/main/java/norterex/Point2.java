package norterex;

record Point2(int x, int y) {
}
