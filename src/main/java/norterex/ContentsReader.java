/*
 * Loads comparison contents for the given filter flag; the result may be null, and loading may be
 * cancelled.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

interface ContentsReader {
	@Nullable
	ContentsInput read(boolean ignoreFilter) throws IOException, CancelledException;
}
