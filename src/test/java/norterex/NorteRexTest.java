/*
 * Starts the application through NorteRex.open with command-line style arguments. A single
 * repository path opens the main window, a folder that is not a repository gets a .git folder
 * created, and a path followed by a source URI clones into that path. Each test closes the shell
 * in finally so that a failed assertion does not leave a window open.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NorteRexTest {
	@Test
	void startOpensTheMainWindowOnTheRepository(@TempDir Path repository) {
		final Display display = Display.getDefault();
		final TabHost host = NorteRex.open(display, new String[]{repository.toString()});
		try {
			assertTrue(host.shell.isVisible());
			assertEquals(repository.getFileName() + " - NorteRex", host.shell.getText());
		}
		finally {
			host.shell.close();
		}
		// Closing the shell also disposes it.
		assertTrue(host.shell.isDisposed());
	}

	@Test
	void startOnAFolderThatIsNoRepositoryInitsOne(@TempDir Path folder) {
		final TabHost host = NorteRex.open(Display.getDefault(), new String[]{folder.toString()});
		try {
			assertTrue(Files.isDirectory(folder.resolve(".git")));
			assertTrue(host.repoTab.controller.initType == null);
		}
		finally {
			host.shell.close();
		}
	}

	@Test
	void startWithASourceClonesItIntoTheFolder(@TempDir Path dir) throws Exception {
		final Path source = TestRepos.create(dir, 12);
		final Path copy = dir.resolve("copy");
		final TabHost host = NorteRex.open(Display.getDefault(), new String[]{copy.toString(), source.toUri().toString()});
		try {
			// The clone runs while waitUntil pumps the display; initType turns null once it has
			// finished, and after that both HEADs have to match.
			TestRepos.waitUntil(host.shell.getDisplay(), () -> host.repoTab.controller.initType == null);
			assertEquals(TestRepos.git(source, "rev-parse", "HEAD"), TestRepos.git(copy, "rev-parse", "HEAD"));
		}
		finally {
			host.shell.close();
		}
	}
}
