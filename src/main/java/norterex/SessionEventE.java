package norterex;

record SessionEventE() implements SessionEvent {
}
