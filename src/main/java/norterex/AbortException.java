/*
 * IOException subtype whose private constructor blocks creation outside this class.
 */
package norterex;

import java.io.IOException;

class AbortException extends IOException {
  private AbortException() {
  }
}
