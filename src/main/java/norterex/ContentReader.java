/*
 * Loads the target's blob from the decoder's stream into the store. A DiffException is reported to
 * the error holder and then rethrown wrapped in IOException, the only checked exception read
 * declares.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class ContentReader implements ReadCallback {
    final ContentStore store;
    final DiffTarget target;
    final ErrorHolder errorHandler;

    ContentReader(ContentStore store, DiffTarget target, ErrorHolder errorHandler) {
        this.store = store;
        this.target = target;
        this.errorHandler = errorHandler;
    }

    @Override
    public Object read(@NotNull ContentDecoder resource) throws IOException {
        try {
            return ContentStore.load(store, target.blob, StreamUtil.open(resource));
        } catch (DiffException error) {
            errorHandler.report(error);
            throw new IOException(error);
        }
    }
}
