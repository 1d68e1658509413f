/*
 * An AutoCloseable whose close may throw only IOException, for use in try-with-resources.
 */
package norterex;

import java.io.IOException;

interface LockGuard extends AutoCloseable {

    @Override
    void close() throws IOException;
}
