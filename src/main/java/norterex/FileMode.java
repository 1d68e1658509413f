package norterex;

// The mode of a file version, as git's tree entries give it.
enum FileMode {
  /**
   * Only regular and executable files have a mode here.
   */
  REGULAR_FILE, EXECUTABLE_FILE
}
