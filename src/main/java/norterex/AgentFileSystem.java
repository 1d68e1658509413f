/*
 * Confines file operations to paths under one root directory, which itself sits under a trusted
 * directory resolved to its real path when opened. Every public operation takes a root-relative
 * ContentKey, which resolvePath checks for "." and ".." components and resolves under root, and
 * returned paths are mapped back to keys relative to root. Move, verified delete and walk also
 * check each directory from the trusted directory downward for symbolic links, non-directories and
 * a file store other than the trusted one, which is looked up once and cached. Writes and channel
 * opens add NOFOLLOW_LINKS to the caller's options.
 */
package norterex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Filesystem facade for paths below one Agent root inside a trusted directory. */
public final class AgentFileSystem {

    /**
     * Real, absolute, normalized path; every directory-chain check starts here and its file store
     * is the reference for all store comparisons.
     */
    private final @NotNull Path trustedDirectory;

    /**
     * Absolute normalized path, always at or below trustedDirectory as enforced by the
     * constructor; every key is resolved against it.
     */
    private final @NotNull Path root;
    /**
     * Filled lazily by getTrustedFileStore and not carried over to instances made by subtree.
     */
    private @Nullable FileStore trustedFileStore;

    /**
     * Validates the key's components before touching the disk, then resolves the trusted
     * directory's real path so later startsWith checks compare against a path free of symbolic
     * links; toRealPath throws an IOException if the directory is absent.
     */
    static @NotNull AgentFileSystem open(
            final @NotNull Path trustedDirectory,
            final @NotNull ContentKey rootKey)
            throws IOException {
        if (!isNormalized(rootKey)) {
            throw new AgentFileSystemException(
                    "Agent filesystem root is not a normalized relative path: " + rootKey);
        }
        final Path trustedRealPath = trustedDirectory.toRealPath();
        // The real path is checked without following links, so a trusted path that resolves to a
        // regular file is rejected here.
        if (!Files.isDirectory(trustedRealPath, LinkOption.NOFOLLOW_LINKS)) {
            throw new AgentFileSystemException(
                    "Invalid Agent filesystem trusted directory: " + trustedDirectory);
        }

        return new AgentFileSystem(
                trustedRealPath,
                ContentKey.resolve(trustedRealPath, rootKey));
    }

    /**
     * Normalizes both paths and requires root below trusted. Path.startsWith compares whole name
     * components, so with trusted /t a root /t2 is rejected while /t/a passes; a root equal to the
     * trusted directory also passes.
     */
    private AgentFileSystem(
            final @NotNull Path trustedDirectory,
            final @NotNull Path root)
            throws AgentFileSystemException {
        this.trustedDirectory = trustedDirectory.toAbsolutePath().normalize();
        this.root = root.toAbsolutePath().normalize();
        if (!this.root.startsWith(this.trustedDirectory)) {
            throw new AgentFileSystemException(
                    "Agent filesystem root is outside its trusted directory: " + root);
        }
    }

    public @NotNull Path getRoot() {
        return root;
    }

    /**
     * Returns a view rooted at key below this root with the same trusted directory; the new
     * instance looks up its own file store on first use.
     */
    public @NotNull AgentFileSystem subtree(final @NotNull ContentKey key)
            throws AgentFileSystemException {
        return new AgentFileSystem(trustedDirectory, resolvePath(key));
    }

    /**
     * Rejects keys with "." or ".." components, then resolves against root and normalizes, and the
     * startsWith check catches any result still outside root. With root /t/r, key a/b yields
     * /t/r/a/b, while a/../b is refused before resolving. No disk access happens here.
     */
    public @NotNull Path resolvePath(final @NotNull ContentKey key)
            throws AgentFileSystemException {
        if (!isNormalized(key)) {
            throw new AgentFileSystemException(
                    "Non-normalized path is not allowed below Agent filesystem root: " + key);
        }
        final Path resolved = ContentKey.resolve(root, key).normalize();
        if (!resolved.startsWith(root)) {
            throw new AgentFileSystemException("Path is outside Agent filesystem root: " + key);
        }
        return resolved;
    }

    /**
     * Inverse of resolvePath for caller-supplied paths: the path is absolutized and normalized,
     * must lie under root, and platform separators in its relative form become '/', so on Windows
     * root C:\t\r and C:\t\r\a\b give key a/b. The parsed key is checked again for dot components.
     */
    public @NotNull ContentKey toAgentPath(final @NotNull Path nativePath)
            throws AgentFileSystemException {
        final Path normalized = nativePath.toAbsolutePath().normalize();
        if (!normalized.startsWith(root)) {
            throw new AgentFileSystemException(
                    "Path is outside Agent filesystem root: " + nativePath);
        }
        final ContentKey key = ContentKey.parse(
                root.relativize(normalized).toString().replace(File.separatorChar, '/'));
        if (!isNormalized(key)) {
            throw new AgentFileSystemException(
                    "Non-normalized path is not allowed below Agent filesystem root: " + key);
        }
        return key;
    }

    /**
     * This and the next two queries use NOFOLLOW_LINKS, so a symbolic link is judged as itself: a
     * dangling link exists, and a link to a directory is not a directory.
     */
    public boolean exists(final @NotNull ContentKey key) throws AgentFileSystemException {
        return Files.exists(resolvePath(key), LinkOption.NOFOLLOW_LINKS);
    }

    public boolean isDirectory(final @NotNull ContentKey key)
            throws AgentFileSystemException {
        return Files.isDirectory(resolvePath(key), LinkOption.NOFOLLOW_LINKS);
    }

    public boolean isRegularFile(final @NotNull ContentKey key)
            throws AgentFileSystemException {
        return Files.isRegularFile(resolvePath(key), LinkOption.NOFOLLOW_LINKS);
    }

    public @NotNull BasicFileAttributes readAttributes(final @NotNull ContentKey key)
            throws IOException {
        return Files.readAttributes(
                resolvePath(key),
                BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Drains the reader in 8192-character chunks until read returns -1; try-with-resources closes
     * the reader and its channel even when reading fails.
     */
    public @NotNull String readString(
            final @NotNull ContentKey key,
            final @NotNull Charset charset)
            throws IOException {
        try (BufferedReader reader = newReader(key, charset)) {
            final StringBuilder result = new StringBuilder();
            final char[] buffer = new char[8192];
            for (int length = reader.read(buffer); length >= 0; length = reader.read(buffer)) {
                result.append(buffer, 0, length);
            }
            return result.toString();
        }
    }

    /**
     * Opens the channel read-only without following links and wraps it in a decoding reader; the
     * caller owns the returned reader and must close it.
     */
    public @NotNull BufferedReader newReader(
            final @NotNull ContentKey key,
            final @NotNull Charset charset)
            throws IOException {
        return new BufferedReader(Channels.newReader(
                FileChannel.open(
                        resolvePath(key),
                        StandardOpenOption.READ,
                        LinkOption.NOFOLLOW_LINKS),
                charset));
    }

    /**
     * Creates root and any missing parents, succeeding if root is already a directory; no link or
     * file-store checks run here.
     */
    public void ensureRootExists() throws IOException {
        Files.createDirectories(root);
    }

    /**
     * The resolved directory must already exist; the new empty file's path is turned back into a
     * key relative to root.
     */
    public @NotNull ContentKey createTempFile(
            final @NotNull ContentKey directory,
            final @NotNull String prefix,
            final @NotNull String suffix)
            throws IOException {
        return toVisitedPath(Files.createTempFile(resolvePath(directory), prefix, suffix));
    }

    public void writeBytes(
            final @NotNull ContentKey key,
            final byte @NotNull [] bytes,
            final @NotNull OpenOption @NotNull ... options)
            throws IOException {
        Files.write(resolvePath(key), bytes, withNoFollowLinks(options));
    }

    public void writeString(
            final @NotNull ContentKey key,
            final @NotNull String text,
            final @NotNull Charset charset,
            final @NotNull OpenOption @NotNull ... options) {
        // Any failure, including checked exceptions from resolvePath and the write, is rethrown
        // unchanged through sneakyThrow, so callers receive it although the signature declares
        // none.
        try {
            Files.writeString(resolvePath(key), text, charset, withNoFollowLinks(options));
        } catch (final Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Closing the returned AgentTextWriter closes the underlying file.
     */
    public @NotNull AgentTextWriter newWriter(
            final @NotNull ContentKey key,
            final @NotNull Charset charset,
            final @NotNull OpenOption @NotNull ... options)
            throws IOException {
        return new AgentTextWriter(Files.newBufferedWriter(
                resolvePath(key),
                charset,
                withNoFollowLinks(options)));
    }

    public @NotNull FileChannel openChannel(
            final @NotNull ContentKey key,
            final @NotNull OpenOption @NotNull ... options)
            throws IOException {
        // The channel gets the caller's options in their order plus NOFOLLOW_LINKS.
        return FileChannel.open(resolvePath(key), optionSet(options));
    }

    /**
     * Changes only the modification time: the null access and creation times passed to setTimes
     * leave those unchanged. A filesystem without the basic view is reported as an IOException.
     */
    public void setLastModifiedTime(
            final @NotNull ContentKey key,
            final @NotNull FileTime time)
            throws IOException {
        final BasicFileAttributeView attributes =
                Files.getFileAttributeView(
                        resolvePath(key),
                        BasicFileAttributeView.class,
                        LinkOption.NOFOLLOW_LINKS);
        if (attributes == null) {
            throw new IOException(
                    "Basic file attributes are unavailable below Agent filesystem root: "
                            + key);
        }
        attributes.setTimes(time, null, null);
    }

    /**
     * Both parents must exist as real directories on the trusted file store, checked from the
     * trusted directory down; each entry may be absent, but if present must not be a refused
     * special file or, unless it is a link, lie on another store. Files.move runs without options,
     * so an existing target makes it fail.
     */
    public void move(
            final @NotNull ContentKey source,
            final @NotNull ContentKey target)
            throws IOException {
        final Path sourcePath = resolvePath(source);
        final Path targetPath = resolvePath(target);
        checkAncestors(sourcePath, false);
        checkAncestors(targetPath, false);
        checkEntry(sourcePath);
        checkEntry(targetPath);
        Files.move(sourcePath, targetPath);
    }

    /**
     * Removes a file or an empty directory without checking the ancestor chain; returns false when
     * nothing existed.
     */
    public boolean deleteIfExists(final @NotNull ContentKey key)
            throws IOException {
        return deletePath(resolvePath(key));
    }

    /**
     * Files.deleteIfExists refuses a non-empty directory, so only an empty root is removed.
     */
    public boolean deleteRoot() throws IOException {
        return deletePath(root);
    }

    /**
     * Recursively deletes the directory at key. Returns false when an ancestor or the directory
     * itself is missing, and throws when the chain crosses a link, a non-directory or another file
     * store. Files are deleted as the walker reports them, with AgentTreeWalker given the
     * directories deque, which is afterwards drained from its head with pop and each entry
     * deleted.
     */
    public boolean deleteVerified(final @NotNull ContentKey key)
            throws IOException {
        final Path path = resolvePath(key);
        if (!checkAncestors(path, true)) {
            return false;
        }
        try {
            checkDirectory(path);
        } catch (final NoSuchFileException exception) {
            return false;
        }
        final ArrayDeque<Path> directories = new ArrayDeque<>();
        Files.walkFileTree(path, EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE,
                new AgentTreeWalker(this, directories, new AgentTreeVisitor() {
                    @Override
                    public boolean visitFile(final @NotNull ContentKey file, final @NotNull BasicFileAttributes attributes)
                            throws IOException {
                        deleteForcibly(resolvePath(file));
                        return true;
                    }

                    @Override
                    public boolean visitDirectory(final @NotNull ContentKey directory, final @NotNull BasicFileAttributes attributes) {
                        return true;
                    }
                }));
        while (!directories.isEmpty()) {
            deleteForcibly(directories.pop());
        }
        return true;
    }

    /**
     * Lists direct children in the order the stream yields them as root-relative keys and returns
     * an unmodifiable copy; the directory's ancestors are not checked here.
     */
    public @NotNull List<ContentKey> list(final @NotNull ContentKey directory)
            throws IOException {
        final Path start = resolvePath(directory);
        final List<ContentKey> children = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(start)) {
            for (final Path child : stream) {
                children.add(toVisitedPath(child));
            }
        }
        return List.copyOf(children);
    }

    /**
     * The start must be an existing directory whose whole chain from the trusted directory passes
     * checkDirectory, otherwise an exception escapes before any visit. walkFileTree runs without
     * FOLLOW_LINKS and with unbounded depth.
     */
    public void walk(
            final @NotNull ContentKey start,
            final @NotNull AgentTreeVisitor visitor)
            throws IOException {
        final Path startPath = resolvePath(start);
        checkPathChain(startPath, false);
        final ArrayDeque<Path> directories = new ArrayDeque<>();
        Files.walkFileTree(
                startPath,
                EnumSet.noneOf(FileVisitOption.class),
                Integer.MAX_VALUE,
                new AgentTreeWalker(this, directories, visitor));
    }

    /**
     * Returns true at once for the trusted directory itself; otherwise validates the parent's
     * chain, and with absentLeafAllowed true a missing directory yields false instead of an
     * exception.
     */
    private boolean checkAncestors(
            final @NotNull Path path,
            final boolean absentLeafAllowed)
            throws IOException {
        if (path.equals(trustedDirectory)) {
            return true;
        }
        return checkPathChain(path.getParent(), absentLeafAllowed);
    }

    /**
     * Checks the trusted directory and each directory below it down to and including the given
     * one. With trusted /t and directory /t/a/b, checkDirectory runs on /t, /t/a and /t/a/b in
     * that order, so a link at /t/a is reported before /t/a/b is read. Any missing component, not
     * only the last, ends the loop with false or the rethrown exception.
     */
    private boolean checkPathChain(
            final @Nullable Path directory,
            final boolean absentLeafAllowed)
            throws IOException {
        // A null parent or one outside the trusted directory is rejected before any disk access.
        if (directory == null || !directory.startsWith(trustedDirectory)) {
            throw new AgentFileSystemException(
                    "Agent filesystem path is outside its trusted directory: " + directory);
        }

        Path current = trustedDirectory;
        try {
            checkDirectory(current);
            for (final Path name : trustedDirectory.relativize(directory)) {
                current = current.resolve(name);
                checkDirectory(current);
            }
        } catch (final NoSuchFileException exception) {
            if (absentLeafAllowed) {
                return false;
            }
            throw exception;
        }
        return true;
    }

    /**
     * Attributes are read without following links, so a link in the chain is seen as a link.
     */
    private void checkDirectory(final @NotNull Path path) throws IOException {
        checkDirectoryAttributes(
                path,
                Files.readAttributes(
                        path,
                        BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS));
    }

    private void checkDirectoryAttributes(
            final @NotNull Path path,
            final @NotNull BasicFileAttributes attributes)
            throws IOException {
        // Rejects links, anything that is not a plain directory, and directories on another file
        // store, in that order.
        if (attributes.isSymbolicLink()) {
            throw new AgentFileSystemException(
                    "Agent filesystem path crosses a symbolic link: " + path);
        }
        if (attributes.isOther() || !attributes.isDirectory()) {
            throw new AgentFileSystemException(
                    "Agent filesystem directory expected: " + path);
        }
        checkFileStore(path);
    }

    /**
     * Existing entries must pass checkEntryAttributes; absent ones are accepted so a move target
     * that does not yet exist passes.
     */
    private void checkEntry(final @NotNull Path path) throws IOException {
        try {
            checkEntryAttributes(
                    path,
                    Files.readAttributes(
                            path,
                            BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS));
        } catch (final NoSuchFileException exception) {
            // A missing entry is accepted.
        }
    }

    /**
     * Links are exempt from both checks; other entries must not be refused special files and must
     * share the trusted file store.
     */
    private void checkEntryAttributes(
            final @NotNull Path path,
            final @NotNull BasicFileAttributes attributes)
            throws IOException {
        checkNotSpecial(path, attributes);
        if (!attributes.isSymbolicLink()) {
            checkFileStore(path);
        }
    }

    private void checkFileStore(final @NotNull Path path) throws IOException {
        final FileStore current = Files.getFileStore(path);
        final FileStore trusted = getTrustedFileStore();
        if (!sameFileStore(trusted, current)) {
            throw new AgentFileSystemException(
                    "Agent filesystem path crosses a file-store boundary: "
                            + path
                            + " (trustedFileStore=" + trusted + ";fileStore=" + current);
        }
    }

    /**
     * Synchronized so concurrent first callers cache one store; later calls return the cached
     * value.
     */
    private synchronized @NotNull FileStore getTrustedFileStore() throws IOException {
        if (trustedFileStore == null) {
            trustedFileStore = Files.getFileStore(trustedDirectory);
        }
        return trustedFileStore;
    }

    /**
     * Deletes with one retry: on AccessDeniedException the entry is re-read without following
     * links, and only a non-link whose owner write bit or read-only flag could be changed is
     * deleted again; otherwise the original exception is rethrown. A second denial propagates.
     */
    private boolean deletePath(final @NotNull Path path) throws IOException {
        try {
            return Files.deleteIfExists(path);
        } catch (final AccessDeniedException exception) {
            if (Files.readAttributes(
                    path,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS)
                    .isSymbolicLink()
                    || !makeWritable(path)) {
                throw exception;
            }
            return Files.deleteIfExists(path);
        }
    }

    /**
     * Like deletePath, but runs checkEntryAttributes before changing permissions, so a special
     * file or an entry on another store throws instead of being altered.
     */
    private void deleteForcibly(final @NotNull Path path)
            throws IOException {
        try {
            Files.deleteIfExists(path);
        } catch (final AccessDeniedException exception) {
            final BasicFileAttributes attributes =
                    Files.readAttributes(
                            path,
                            BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS);
            checkEntryAttributes(path, attributes);
            if (attributes.isSymbolicLink() || !makeWritable(path)) {
                throw exception;
            }
            Files.deleteIfExists(path);
        }
    }

    /**
     * Converts paths produced by listing and walking into keys; unlike toAgentPath it does not
     * recheck dot components.
     */
    final @NotNull ContentKey toVisitedPath(final @NotNull Path nativePath)
            throws AgentFileSystemException {
        final Path normalized = nativePath.toAbsolutePath().normalize();
        if (!normalized.startsWith(root)) {
            throw new AgentFileSystemException(
                    "Visited path is outside Agent filesystem root: " + nativePath);
        }
        return ContentKey.parse(
                root.relativize(normalized).toString().replace(File.separatorChar, '/'));
    }

    /**
     * Only "." and ".." components are refused; all other names pass.
     */
    private static boolean isNormalized(final @NotNull ContentKey key) {
        for (final String component : key.getComponents()) {
            if (component.equals(".") || component.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameFileStore(
            final @NotNull FileStore trusted,
            final @NotNull FileStore current) {
        if (Objects.equals(trusted, current)) {
            return true;
        }

        // Distinct FileStore instances may still denote the same volume;
        // compare the volume serial numbers where they are available.
        if (!OsDetector.isWindows()) {
            // Outside Windows, stores that are not equal count as different.
            return false;
        }

        try {
            // Both serials must be Numbers with the same long value; a missing attribute, an
            // IOException or an unsupported attribute counts as a different store.
            final Object trustedVolumeId = trusted.getAttribute("volume:vsn");
            final Object currentVolumeId = current.getAttribute("volume:vsn");
            return trustedVolumeId instanceof Number trustedNumber
                    && currentVolumeId instanceof Number currentNumber
                    && trustedNumber.longValue() == currentNumber.longValue();
        } catch (final IOException | UnsupportedOperationException ignored) {
            return false;
        }
    }

    /**
     * Links return early; only entries of type other that PathUtils.isPermittedOtherFile does not
     * allow are refused.
     */
    static void checkNotSpecial(
            final @NotNull Path path,
            final @NotNull BasicFileAttributes attributes)
            throws AgentFileSystemException {
        if (attributes.isSymbolicLink()) {
            return;
        }
        if (isSpecialFile(path, attributes)) {
            throw new AgentFileSystemException(
                    "Refusing to access a special file below Agent filesystem root: "
                            + path);
        }
    }

    private static boolean isSpecialFile(
            final @NotNull Path path,
            final @NotNull BasicFileAttributes attributes) {
        return attributes.isOther() && !PathUtils.isPermittedOtherFile(path);
    }

    /**
     * Tries the POSIX view first, adding OWNER_WRITE to the current permissions, then clears the
     * DOS read-only flag. Returns false when neither view exists, which makes both callers
     * rethrow.
     */
    private static boolean makeWritable(final @NotNull Path path)
            throws IOException {
        final PosixFileAttributeView posix =
                Files.getFileAttributeView(
                        path,
                        PosixFileAttributeView.class,
                        LinkOption.NOFOLLOW_LINKS);
        if (posix != null) {
            final Set<PosixFilePermission> permissions =
                    new HashSet<>(posix.readAttributes().permissions());
            permissions.add(PosixFilePermission.OWNER_WRITE);
            posix.setPermissions(permissions);
            return true;
        }

        final DosFileAttributeView dos =
                Files.getFileAttributeView(
                        path,
                        DosFileAttributeView.class,
                        LinkOption.NOFOLLOW_LINKS);
        if (dos != null) {
            dos.setReadOnly(false);
            return true;
        }

        return false;
    }

    /**
     * The result always holds NOFOLLOW_LINKS and so is never empty, which means Files.write,
     * writeString and newBufferedWriter do not apply their default CREATE and TRUNCATE_EXISTING;
     * callers pass those when needed.
     */
    private static OpenOption @NotNull [] withNoFollowLinks(
            final @NotNull OpenOption @NotNull [] options) {
        return optionSet(options).toArray(OpenOption[]::new);
    }

    /**
     * LinkedHashSet keeps the caller's order and drops duplicates, so NOFOLLOW_LINKS appears once
     * even if the caller passed it.
     */
    private static @NotNull Set<OpenOption> optionSet(
            final @NotNull OpenOption[] options) {
        final Set<OpenOption> result = new LinkedHashSet<>(Arrays.asList(options));
        result.add(LinkOption.NOFOLLOW_LINKS);
        return result;
    }

    /** Rethrows any throwable, including checked ones, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
            throws T {
        // The cast to T is erased, so no runtime check occurs and the original throwable
        // propagates; the RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
