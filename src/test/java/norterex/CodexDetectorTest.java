/*
 * Tests CodexDetector.detectCodex with a fake environment map, a platform and a file-existence
 * predicate, so the search order can be recorded without real executables. The first test fixes
 * the Linux order: PATH entries first, then the install locations under HOME, then standalone
 * releases with the newest version first. The second covers Windows variable names in any case,
 * quoted PATH entries, the fallback to the user profile and the message for an unsupported
 * platform.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class CodexDetectorTest {
	@TempDir
	Path dir;

	@Test
	void checksPathThenTheInstallLocationsThenTheNewestStandaloneRelease() throws IOException {
		Path home = dir.resolve("home");
		Path onPath = file(dir.resolve("bin/codex"));
		Path localBin = file(home.resolve(".local/bin/codex"));
		Path current = file(home.resolve(".codex/packages/standalone/current/bin/codex"));
		Path releases = home.resolve(".codex/packages/standalone/releases");
		Path older = file(releases.resolve("1.2.0-x86_64-unknown-linux-musl/bin/codex"));
		Path newer = file(releases.resolve("1.10.0-aarch64-unknown-linux-musl/bin/codex"));
		// A release folder with no version and one built for another OS are created, but neither
		// may appear in the probe list below.
		file(releases.resolve("-x86_64-unknown-linux-musl/bin/codex"));
		file(releases.resolve("2.0.0-x86_64-apple-darwin/bin/codex"));
		// PATH holds a directory with no executable, a padded entry and a trailing empty entry.
		// Only bin/codex must reach the predicate.
		Map<String, String> env = Map.of("PATH", dir.resolve("empty") + ": " + dir.resolve("bin") + " :", "HOME", home.toString());

		List<Path> checked = new ArrayList<>();
		// The predicate records each path and still answers false, because add returns true and
		// "&& false" forces false. The list therefore captures the whole probe order.
		DetectionOutcome none = CodexDetector.detectCodex(env, Platform.LINUX, null, path -> checked.add(path) && false);
		// 1.10.0 is probed before 1.2.0, so release versions are compared as numbers, not as text.
		assertEquals(List.of(onPath, localBin, current, newer, older), checked);
		assertFalse(none.hasSettings());
		assertEquals("sgAiCodexAutoDetectNotFound", none.getMessageId());

		DetectionOutcome found = CodexDetector.detectCodex(env, Platform.LINUX, null, path -> path.equals(current));
		assertEquals(current, found.getPath());
		assertEquals("gpt-5.6-luna", found.getModel());
		assertTrue(found.getArguments().endsWith("app-server --stdio"));
		assertNull(found.getMessage());
	}

	@Test
	void readsWindowsVariablesWithoutRegardToCaseAndFallsBackToTheUserProfile() throws IOException {
		Path profile = dir.resolve("profile");
		Path onPath = file(dir.resolve("my tools/codex.exe"));
		Path installed = file(profile.resolve("AppData/Local/Programs/OpenAI/Codex/bin/codex.exe"));
		// "Path" and "UserProfile" differ in case from the usual names. The PATH entry is quoted
		// and followed by empty entries. LOCALAPPDATA is blank, so the install path is built under
		// the profile's AppData/Local.
		Map<String, String> env = Map.of("Path", "\"" + dir.resolve("my tools") + "\";;", "UserProfile", profile.toString(), "LOCALAPPDATA", " ");
		List<Path> checked = new ArrayList<>();
		CodexDetector.detectCodex(env, Platform.WINDOWS, dir, path -> checked.add(path) && false);
		assertEquals(List.of(onPath, installed), checked);

		// fail() in the predicate proves that an unsupported platform probes no path at all.
		DetectionOutcome unsupported = CodexDetector.detectCodex(env, Platform.UNSUPPORTED, dir, path -> fail());
		assertEquals("sgAiCodexAutoDetectUnsupportedOs", unsupported.getMessageId());
	}

	/**
	 * Creates an empty file and its parent directories, and returns the file's path as
	 * Files.writeString does.
	 */
	private static Path file(Path path) throws IOException {
		Files.createDirectories(path.getParent());
		return Files.writeString(path, "");
	}
}
