/*
 * Writes one commit's patch against its first parent into git notes. work() runs git show in patch
 * or plain word-diff form and wraps the output in a note entry carrying the commit's diff-hash. It
 * writes that entry to a temporary file, stores it as a blob with hash-object -w and attaches it
 * with notes add under the configured ref. Git and file errors are logged as warnings, not thrown.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

// Diffs one commit against its first parent and stores the patch as the commit's note under the notes ref, where
// DiffHashCache finds it; the note carries the commit's `diff-hash` trailer, if it has one.
final class DiffWorker {
	private static final Logger log = LoggerFactory.getLogger("norterex.diff.cache");

	private final RepoHandle handle;
	private final Commit commit;
	private final String ref;
	private final String commitPresentationId;
	private final RepoRef repo;
	private final DiffOptions diffOptions;
	private final String logPrefix;

	DiffWorker(@NotNull RepoHandle handle, @NotNull Commit commit, @NotNull String ref, @NotNull String commitPresentationId,
	           @NotNull RepoRef repo, @NotNull RepoSettings options, @NotNull DiffOptions diffOptions, @NotNull String logPrefix) {
		this.handle = handle;
		this.commit = commit;
		this.ref = ref;
		this.commitPresentationId = commitPresentationId;
		this.repo = repo;
		this.diffOptions = diffOptions;
		this.logPrefix = logPrefix;
	}

	void work() {
		ContentStore store = new ContentStore(handle.getRoot());
		String id = commit.id().asString();
		try {
			// The empty --format= leaves out the commit header, so only the diff text is kept in
			// the note.
			String patch = new String(store.git("show", "--format=", "--first-parent",
			                                    diffOptions.getMode() == DiffModes.WORDS ? "--word-diff=plain" : "--patch", id),
			                          StandardCharsets.UTF_8);
			String body = NoteEntry.of(patch).withAttribute("diff-hash", store.getFile(commit.id()).getDiffHash()).format();
			// The body goes through a temporary file because hash-object -w reads from a path; the
			// finally block deletes the file even when git fails.
			Path file = Files.createTempFile("norterex-diff", ".txt");
			try {
				Files.writeString(file, body);
				String blob = new String(store.git("hash-object", "-w", file.toString()), StandardCharsets.UTF_8).trim();
				// -f replaces any existing note on the commit, and -C uses the written blob as the
				// note content.
				store.git("notes", "--ref=" + ref, "add", "-f", "-C", blob, id);
			}
			finally {
				Files.delete(file);
			}
			log.debug(logPrefix + "Stored the diff of " + commitPresentationId + " in '" + repo.getName() + "'");
		}
		catch (DiffException | IOException ex) {
			// A failed commit is left without a note; only a warning naming it and the ref is
			// logged.
			log.warn(logPrefix + "Could not diff " + commitPresentationId + " in '" + repo.getName() + "'", ex);
		}
	}
}
