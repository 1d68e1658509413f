package norterex;

// An editable side: where its text is saved.
final class SideInfo {
	final FileSource target;

	SideInfo(FileSource target) {
		this.target = target;
	}
}
