package norterex;

import java.nio.file.Path;

// An editable side: the file its text is saved to.
final class SideInfo {
	final Path file;

	SideInfo(Path file) {
		this.file = file;
	}
}
