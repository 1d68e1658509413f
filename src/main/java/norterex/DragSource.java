package norterex;

final class DragSource {
}
