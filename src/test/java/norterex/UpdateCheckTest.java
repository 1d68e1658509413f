/*
 * Tests the update check both end to end and in parts. The UI tests point the settings home at a
 * per-test directory, serve update XML through UpdateServer, set the base URL property and read
 * the resulting dialogs through awaitDialog, keyed by the shell's data id. The lower-level tests
 * run UpdateCheck directly on a file URL through check, which captures what deliver receives.
 * Other tests read and write UpdateSettings to see when a check counts as recent. product and
 * version build the XML that all of these read.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckTest {
	/**
	 * The placeholders are the build number, the name, and any extra child elements placed inside
	 * the version.
	 */
	private static final String VERSION = "<version><build>%d</build><name>%s</name>%s</version>";

	@TempDir
	Path dir;
	private final Display display = Display.getDefault();
	private final List<TabHost> hosts = new ArrayList<>();

	@BeforeEach
	void settingsInTempDir() {
		// A fresh TempDir per test keeps update settings from one test out of the next and out of
		// the real home.
		System.setProperty("norterex.home", dir.resolve("home").toString());
	}

	@AfterEach
	void close() {
		hosts.forEach(host -> host.shell.dispose());
		System.clearProperty("norterex.home");
		System.clearProperty(UpdateConfig.BASE_URL_KEY);
	}

	@Test
	void startChecksAutomaticallyAndRecordsTheCheck() throws IOException {
		try (UpdateServer server = serve(product("", version(101, "1.1", "")))) {
			System.setProperty(UpdateConfig.BASE_URL_KEY, server.getUrl());
			start();
			assertEquals("NorteRex 1.1 is available.", awaitDialog("dgUpdateFound").getFirst());
			// An automatic check at startup sends check=default. Once the server is closed,
			// settings read back from disk must mark the current build as recently checked.
			assertTrue(server.lastQuery.contains("check=default"));
		}
		final UpdateSettings stored = new UpdateSettings(SettingsNode.root().resolve("update"), new ChannelSet(List.of()));
		assertTrue(stored.wasCheckedRecently(Build.get()));
	}

	@Test
	void helpCheckForUpdatesReportsNoNewerVersionAndErrors() throws IOException {
		try (UpdateServer server = serve(product("", version(100, "1.0", "")))) {
			final TabHost host = start();
			// The URL is set only after start, so only the Help menu check uses this server.
			System.setProperty(UpdateConfig.BASE_URL_KEY, server.getUrl());
			select(host, "Check for &Updates");
			assertEquals("No newer version is available.", awaitDialog("dgUpdateNone").getFirst());
			assertTrue(server.lastQuery.startsWith("build=100&check=manual&lastcheck="), server.lastQuery);
			// The path is rewritten to a missing one; after the server closes, the next manual
			// check fails to connect and shows the error dialog.
			System.setProperty(UpdateConfig.BASE_URL_KEY, server.getUrl().replace("/update", "/missing"));
		}
		select(hosts.getFirst(), "Check for &Updates");
		assertTrue(awaitDialog("dgUpdateError").getFirst().startsWith("Failed to connect to 'http://127.0.0.1'."));
	}

	@Test
	void helpAboutShowsTheUnlicensedStateAndRunsTheManualCheck() throws IOException {
		final TabHost host = start();
		select(host, "&About NorteRex");
		// The About dialog is found among the main shell's child shells by its title.
		final Shell about = Arrays.stream(host.shell.getShells()).filter(s -> s.getText().equals("About NorteRex")).findFirst().orElseThrow();
		final List<String> texts = labels(about);
		assertTrue(texts.contains("License: Unlicensed"), texts.toString());
		assertTrue(texts.contains("Unlicensed"));
		assertTrue(texts.contains("No licence is installed for NorteRex 1.0."));
		try (UpdateServer server = serve(product("", version(102, "1.2", "")))) {
			System.setProperty(UpdateConfig.BASE_URL_KEY, server.getUrl());
			// The third child of the About shell holds the buttons; Check for Updates is found by
			// its text and selected directly.
			Arrays.stream(((Composite) about.getChildren()[2]).getChildren()).filter(c -> c instanceof org.eclipse.swt.widgets.Button b && b.getText().equals("Check for Updates"))
					.findFirst().orElseThrow().notifyListeners(SWT.Selection, new Event());
			assertEquals("NorteRex 1.2 is available.", awaitDialog("dgUpdateFound").getFirst());
		}
	}

	@Test
	void settingsPersistAndDecideWhenACheckIsDue() {
		final SettingsNode prefs = SettingsNode.root().resolve("update");
		// Two channels are known, only news is made active and the selection version is set to 3.
		// A rereading instance must then see all of it, along with the recorded check.
		final UpdateSettings settings = new UpdateSettings(prefs, new ChannelSet(List.of(new Channel("news"), new Channel("beta"))));
		settings.setActiveChannels(new ChannelSet(List.of(new Channel("news"))));
		settings.setChannelSelectionVersion(3);
		final BuildInfo build = Build.get();
		assertFalse(settings.wasCheckedRecently(build));
		settings.recordCheck(build);

		final UpdateSettings reread = new UpdateSettings(SettingsNode.root().resolve("update"), new ChannelSet(List.of(new Channel("news"), new Channel("beta"))));
		assertTrue(reread.wasCheckedRecently(build));
		assertEquals(3, reread.getChannelSelectionVersion());
		assertEquals(List.of("news"), reread.getActiveChannels().getChannels().stream().map(Channel::getId).toList());
		// A stored check time five hours back still counts as recent for the current build.
		final Date hoursAgo = new Date(System.currentTimeMillis() - 5 * 3600000L);
		PrefUtil.set("prevCheckTime", hoursAgo, prefs);
		assertTrue(new UpdateSettings(prefs, new ChannelSet(List.of())).wasCheckedRecently(build));
		// Neither of these two BuildInfo values counts as recently checked, so recency depends on
		// more than the stored time.
		assertFalse(new UpdateSettings(prefs, new ChannelSet(List.of())).wasCheckedRecently(
				new BuildInfo("norterex", "1.0", 100, "1", new Date(), true)));
		assertFalse(new UpdateSettings(prefs, new ChannelSet(List.of())).wasCheckedRecently(
				new BuildInfo("norterex", "1.1", 101, "1", new Date(), false)));
	}

	@Test
	void productMatchingAndTheNewestBuild() throws IOException {
		// The first product never matches, so its build 200 is ignored. The second matches through
		// its or-list, and match-done stops the products after it. Within that product the highest
		// build, 105, wins regardless of order, and a product with another id is never considered.
		final String xml = product(" match=\"nomatch\"", version(200, "skipped", ""))
				+ product(" match=\"nomatch,mode-default\" match-type=\"or\" match-done=\"true\"", version(103, "1.3", "") + version(105, "1.5", "") + version(104, "1.4", ""))
				+ product("", version(110, "after-done", ""))
				+ "<product id=\"other\">" + version(300, "other", "") + "</product>";
		final Result result = check(xml, false, "salt");
		assertEquals("1.5", result.version.getName());
	}

	@Test
	void densityRolloutDependsOnTheSaltedBucket() throws IOException {
		// The template fills update-url, a density percentage, the density-manual flag and the
		// salt s.
		final String half = "<update-url>http://127.0.0.1/u</update-url><update-density>%d</update-density><update-density-manual>false</update-density-manual><update-density-salt>s</update-density-salt>";
		// At density 0 a manual check salted with user gets nothing. Density 100 offers 1.1, and
		// so does a null salt even at 0. With density-manual set to true, a manual check gets 1.1
		// at density 0.
		assertNull(check(product("", version(101, "1.1", half.formatted(0))), true, "user").version);
		assertEquals("1.1", check(product("", version(101, "1.1", half.formatted(100))), false, "user").version.getName());
		assertEquals("1.1", check(product("", version(101, "1.1", half.formatted(0))), false, null).version.getName());
		assertEquals("1.1", check(product("", version(101, "1.1", half.formatted(0).replace(">false<", ">true<"))), true, "user").version.getName());
	}

	@Test
	void aParseFailureIsReportedAsAnError() throws IOException {
		// Truncated XML must arrive as an IOException passed to deliver, with no version.
		final Result result = check("<updates><product", true, "salt");
		assertTrue(result.error instanceof IOException);
		assertNull(result.version);
	}

	private record Result(VersionInfo version, IOException error) {
	}

	private Result check(String products, boolean manual, String salt) throws IOException {
		// Content that does not already start with the root element is wrapped in <updates> ...
		// </updates>.
		final Path xml = Files.writeString(dir.resolve("check.xml"), products.startsWith("<updates>") ? products : "<updates>" + products + "</updates>");
		final UpdateSettings settings = new UpdateSettings(SettingsNode.root().resolve("update"), new ChannelSet(List.of()));
		// One-element arrays let the anonymous subclass write results; they are read after run
		// returns.
		final VersionInfo[] version = new VersionInfo[1];
		final IOException[] error = new IOException[1];
		new UpdateCheck(manual, AuthInfo.NONE, new Connector(), Map.of(), new UpdateConfig(settings, xml.toUri().toString(), salt), null) {
			@Override
			protected void deliver(java.net.URL url, VersionInfo versionInfo, MajorInfo majorInfo, List<InfoEntry> infos, IOException e) {
				version[0] = versionInfo;
				error[0] = e;
			}
		}.run();
		return new Result(version[0], error[0]);
	}

	private static String product(String attributes, String content) {
		return "<product id=\"norterex\"" + attributes + ">" + content + "</product>";
	}

	private static String version(int build, String name, String extra) {
		return VERSION.formatted(build, name, extra);
	}

	private UpdateServer serve(String products) throws IOException {
		return new UpdateServer(Files.writeString(dir.resolve("update.xml"), "<updates>" + products + "</updates>"), 0);
	}

	private TabHost start() {
		final TabHost host = NorteRex.open(display, new String[]{dir.toString()});
		hosts.add(host);
		return host;
	}

	private static void select(TabHost host, String text) {
		// The Help menu is taken to be the last item of the menu bar.
		final Menu help = host.menuBar.getItem(host.menuBar.getItemCount() - 1).getMenu();
		Arrays.stream(help.getItems()).filter(i -> i.getText().equals(text)).findFirst().orElseThrow().notifyListeners(SWT.Selection, new Event());
	}

	private List<String> awaitDialog(String id) {
		final List<String> texts = new ArrayList<>();
		// The Runnable is stored in an array so the lambda can reschedule itself. It stops after
		// the first matching dialog, and the isEmpty check keeps a second match from being added.
		final Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell shell : display.getShells()) {
				if (id.equals(shell.getData()) && texts.isEmpty()) {
					texts.addAll(labels(shell));
					shell.close();
					return;
				}
			}
			display.timerExec(50, poll[0]);
		};
		display.timerExec(50, poll[0]);
		final long end = System.currentTimeMillis() + 15000;
		// Gives up after 15 s with an empty list, so a caller's getFirst then throws.
		while (texts.isEmpty() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return texts;
	}

	/**
	 * Collects the non-empty label texts depth-first, in child order, descending into nested
	 * composites.
	 */
	private static List<String> labels(Composite parent) {
		final List<String> texts = new ArrayList<>();
		for (Control control : parent.getChildren()) {
			if (control instanceof Label label && !label.getText().isEmpty()) {
				texts.add(label.getText());
			}
			else if (control instanceof Composite composite) {
				texts.addAll(labels(composite));
			}
		}
		return texts;
	}
}
