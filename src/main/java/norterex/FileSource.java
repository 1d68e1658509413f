package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

// One readable side of a comparison.
interface FileSource {
	// The bytes, or null when the file does not exist on this side.
	byte @Nullable [] read() throws IOException;

	boolean isWritable();
}
