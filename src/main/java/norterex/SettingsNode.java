/*
 * Stores string settings in a properties file inside one directory. The file is read when the node
 * is created and written back after changes. Child nodes are subdirectories with their own file.
 * Each put saves at once unless it runs inside update, which batches nested changes into a single
 * save when the outermost call ends.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SettingsNode {
	private static final String FILE_NAME = "settings.properties";

	private final Path directory;
	private final Properties values = new Properties();
	private int batchDepth;

	private SettingsNode(@NotNull Path directory) {
		this.directory = directory;
		final Path file = directory.resolve(FILE_NAME);
		// A missing file leaves the node empty; a read error is thrown as UncheckedException.
		if (Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				values.load(in);
			}
			catch (IOException e) {
				throw new UncheckedException(e);
			}
		}
	}

	static @NotNull SettingsNode root() {
		final String home = PropertyFlags.getProperty("norterex.home");
		// The norterex.home property overrides the default .norterex folder in the user's home
		// directory.
		return new SettingsNode(home != null ? Path.of(home) : Path.of(System.getProperty("user.home"), ".norterex"));
	}

	@NotNull Path getDirectory() {
		return directory;
	}

	/**
	 * Creates the child node without checking whether it exists; nothing is written until a value
	 * is put.
	 */
	@NotNull SettingsNode resolve(@NotNull String name) {
		return new SettingsNode(directory.resolve(name));
	}

	@Nullable SettingsNode lookup(@NotNull String name) {
		// Returns null unless the child already has a settings file.
		return Files.isRegularFile(directory.resolve(name).resolve(FILE_NAME)) ? resolve(name) : null;
	}

	@Nullable String require(@NotNull String key) {
		return get(key);
	}

	synchronized @Nullable String get(@NotNull String key) {
		return values.getProperty(key);
	}

	boolean getBoolean(@NotNull String key, boolean defaultValue) {
		final String value = get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	int getInt(@NotNull String key, int defaultValue) {
		final String value = get(key);
		try {
			// A value that does not parse is treated like a missing one; for example, "abc"
			// returns defaultValue.
			return value == null ? defaultValue : Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@NotNull StringListStore getStringList(@NotNull String key) {
		return new StringListStore(this, key);
	}

	synchronized void put(@NotNull String key, @Nullable String value) {
		// A null value removes the key, so a later get returns null.
		if (value == null) {
			values.remove(key);
		}
		else {
			values.setProperty(key, value);
		}
		// Inside update, the save is deferred to the end of the outermost batch.
		if (batchDepth == 0) {
			save();
		}
	}

	void putBoolean(@NotNull String key, boolean value) {
		put(key, String.valueOf(value));
	}

	void putInt(@NotNull String key, int value) {
		put(key, String.valueOf(value));
	}

	/**
	 * The lock is reentrant, so put calls inside changes take it again and see batchDepth above
	 * zero. The file is written once, when the outermost call ends, even if changes throws.
	 */
	synchronized <T> T update(@NotNull Supplier<T> changes) {
		batchDepth++;
		try {
			return changes.get();
		}
		finally {
			if (--batchDepth == 0) {
				save();
			}
		}
	}

	/**
	 * Rewrites the whole file. It creates the directory first, so a resolved child that was never
	 * saved can save. Every caller holds the lock.
	 */
	private void save() {
		try {
			Files.createDirectories(directory);
			try (OutputStream out = Files.newOutputStream(directory.resolve(FILE_NAME))) {
				values.store(out, null);
			}
		}
		catch (IOException e) {
			throw new UncheckedException(e);
		}
	}
}
