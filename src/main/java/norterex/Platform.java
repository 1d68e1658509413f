/*
 * Operating systems that detection distinguishes, with UNSUPPORTED covering all others.
 */
package norterex;

enum Platform {
  WINDOWS,
  MAC,
  LINUX,
  UNSUPPORTED
}
