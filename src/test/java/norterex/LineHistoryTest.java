/*
 * Checks how DiffEngine chains per-version line snapshots of one file. Each computeDiff call from
 * an older DiffTarget to a newer one stores a Snapshot in which unchanged lines are the very
 * HistoryLine objects of the older snapshot, while new lines are owned by the newer commit.
 * Commits are made with the git command line in a temporary repository, and target builds a
 * DiffTarget from ls-tree output. The calls run oldest first, starting from a null older side, so
 * each newer snapshot can link to its predecessor.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LineHistoryTest {
  @TempDir
  Path repo;

  private String git(String... args) throws Exception {
    // The identity is passed with -c so commits work without a global git config, and -C runs git
    // inside the temporary repository.
    List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=t", "-c", "user.email=t@t", "-C", repo.toString()));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // Output, with stderr merged in, becomes the failure message when git exits non-zero; it is
    // read fully before waitFor so a full pipe cannot stall the process.
    assertEquals(0, process.waitFor(), out);
    return out.trim();
  }

  private CommitId commit(String path, byte[] content) throws Exception {
    Files.write(repo.resolve(path), content);
    git("add", path);
    git("commit", "-q", "-m", "edit " + path);
    return new CommitId(git("rev-parse", "HEAD"));
  }

  private DiffTarget target(CommitId commit, String path) throws Exception {
    // ls-tree prints mode, type, object id and path separated by whitespace, so entry[0] is the
    // mode and entry[2] the blob id; 100755 is git's mode for executable files.
    String[] entry = git("ls-tree", commit.asString(), "--", path).split("\\s+");
    return new DiffTarget(new FileRevision(commit, ContentKey.of(path)), new CommitId(entry[2]),
                          entry[0].equals("100755") ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE);
  }

  private List<String> texts(Snapshot snapshot) {
    List<String> texts = new ArrayList<>();
    for (HistoryLine line : snapshot.getLines()) {
      texts.add(line.getText());
    }
    return texts;
  }

  @Test
  void linesLinkToOlderVersionsAcrossInsertionAndDeletion() throws Exception {
    git("init", "-q");
    CommitId v1 = commit("f.txt", "a\nb\nc\n".getBytes(StandardCharsets.UTF_8));
    CommitId v2 = commit("f.txt", "a\nX\nb\nc\n".getBytes(StandardCharsets.UTF_8));
    CommitId v3 = commit("f.txt", "a\nX\nc\n".getBytes(StandardCharsets.UTF_8));
    SnapshotStore store = new SnapshotStore(StandardCharsets.UTF_8);
    DiffEngine engine = new DiffEngine(store, new ContentStore(repo), new LineSplitter());
    DiffTarget t1 = target(v1, "f.txt");
    DiffTarget t2 = target(v2, "f.txt");
    DiffTarget t3 = target(v3, "f.txt");
    // A null older side makes v1 the first version, so it owns every one of its lines.
    engine.computeDiff(null, t1, false);
    engine.computeDiff(t1, t2, false);
    engine.computeDiff(t2, t3, false);

    Snapshot s1 = store.findSnapshot(t1.repository);
    Snapshot s2 = store.findSnapshot(t2.repository);
    Snapshot s3 = store.findSnapshot(t3.repository);
    assertEquals(List.of("a\n", "b\n", "c\n"), texts(s1));
    assertEquals(List.of("a\n", "X\n", "b\n", "c\n"), texts(s2));
    assertEquals(List.of("a\n", "X\n", "c\n"), texts(s3));

    // unchanged lines are the older versions' lines, owned by the version that introduced them
    assertSame(s1.lineAt(0), s2.lineAt(0));
    // "b" moved from index 1 to index 2 after X was inserted above it, yet it is the same object.
    assertSame(s1.lineAt(1), s2.lineAt(2));
    // "c" keeps its object across both edits, two versions back.
    assertSame(s1.lineAt(2), s3.lineAt(2));
    assertEquals(v1, s3.lineAt(0).getOwner().commit().getId());
    // X, inserted in v2, reaches v3 as the same object.
    assertSame(s2.lineAt(1), s3.lineAt(1));

    HistoryLine inserted = s2.lineAt(1);
    assertEquals(v2, inserted.getOwner().commit().getId());
    assertTrue(inserted.isInserted());
    // The inserted line points to the snapshot it was matched against, the older v1.
    assertSame(s1, inserted.getMatchSnapshot());

    // the deleted line "b" hangs below the line now at its place
    assertEquals(List.of(s1.lineAt(1)), s3.lineAt(2).getChildren());
    // nextSnapshot(true) steps from v3 to the older v2.
    assertSame(s2, s3.nextSnapshot(true));
    // The v2 to v3 step removed only "b", so s3's source holds a single "different" block.
    assertEquals(List.of(new LineBlock("different", 2, 2, 2, 1)), s3.getSource());
  }

  @Test
  void bomAndBinaryFiles() throws Exception {
    git("init", "-q");
    byte[] bom = {(byte)0xEF, (byte)0xBB, (byte)0xBF, (byte)0xC3, (byte)0xA4, '\n', 'z', '\n'};
    CommitId b1 = commit("bom.txt", bom);
    CommitId p1 = commit("data.bin", new byte[] {1, 0, 2, 3});
    CommitId p2 = commit("data.bin", new byte[] {1, 0, 2, 4, 5});
    // The store's charset is ISO-8859-1, so the BOM case checks a file whose leading mark, and not
    // this charset, decides its text.
    SnapshotStore store = new SnapshotStore(StandardCharsets.ISO_8859_1);
    DiffEngine engine = new DiffEngine(store, new ContentStore(repo), new LineSplitter());

    DiffTarget bomTarget = target(b1, "bom.txt");
    engine.computeDiff(null, bomTarget, false);
    assertEquals(List.of("\u00e4\n", "z\n"), texts(store.findSnapshot(bomTarget.repository)));

    DiffTarget bin1 = target(p1, "data.bin");
    DiffTarget bin2 = target(p2, "data.bin");
    engine.computeDiff(null, bin1, false);
    engine.computeDiff(bin1, bin2, false);
    Snapshot s2 = store.findSnapshot(bin2.repository);
    // Binary content yields one placeholder line with the newer size, 5 bytes, and that line is
    // owned by p2.
    assertEquals(List.of("Binary file, 5 bytes"), texts(s2));
    assertTrue(s2.isBinary());
    assertEquals(p2, s2.lineAt(0).getOwner().commit().getId());

    // A path that does not exist in p2, with null blob id and null mode, yields the single line
    // "No file".
    DiffTarget missing = new DiffTarget(new FileRevision(p2, ContentKey.of("gone.txt")), null, null);
    engine.computeDiff(null, missing, false);
    assertEquals(List.of("No file"), texts(store.findSnapshot(missing.repository)));
  }
}
