package norterex;

public enum RelativeTime {
  NONE,
  EARLIER,
  LATER;
}
