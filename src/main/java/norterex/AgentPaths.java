/*
 * Maps agent conversation ids to directories under a common root at "norterex/agent" and opens
 * AgentFileSystem views on them. Ids are decoded to a UUID by FileNameEncoder and encoded again,
 * so each directory name is the encoder's form of that UUID. Directories being removed get a
 * "_deleting-" prefix and pending ones a "_pending-" prefix, and isDeleting and isPending
 * recognise them by the last name only. openStorageFromPath goes the other way: it walks up from
 * any path to the "norterex/agent" pair and reopens storage from the folder above it. Workspace
 * storage is an "agent-home" folder inside the agent directory, created when opened.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentPaths {

    /**
     * Two-segment key. findAgentStorageRoot matches the names "norterex" and "agent" literally, so
     * both must change together.
     */
    private static final ContentKey AGENT_DIR = ContentKey.of("norterex/agent");
    private static final ContentKey HOME_DIR_NAME = ContentKey.of("agent-home");

    public static @NotNull Path resolveAgentRoot(@NotNull Path commonRoot) {
        return ContentKey.resolve(commonRoot, AGENT_DIR);
    }

    public static @NotNull AgentFileSystem openAgentStorage(@NotNull Path commonRoot) throws IOException {
        return AgentFileSystem.open(commonRoot, AGENT_DIR);
    }

    public static @NotNull AgentFileSystem openStorageFromPath(@NotNull Path path) throws IOException {
        Path absolutePath = path.toAbsolutePath().normalize();
        Path agentStorageRoot = findAgentStorageRoot(absolutePath);
        if (agentStorageRoot == null) {
            // The error message keeps the path as given, not the normalised absolute form.
            throw new IOException("Agent filesystem root is outside Agent storage: " + path);
        }
        // The key is the path relative to the storage root, with the platform separator changed to
        // '/'. For example, /repo/.git/norterex/agent/x gives root /repo/.git and key
        // "norterex/agent/x".
        ContentKey key = ContentKey.of(agentStorageRoot.relativize(absolutePath).toString().replace(File.separatorChar, '/'));
        return AgentFileSystem.open(agentStorageRoot, key);
    }

    public static @NotNull AgentFileSystem openAgent(@NotNull Path commonRoot, @NotNull String id) throws IOException {
        return openAgentStorage(commonRoot).subtree(toAgentDirName(id));
    }

    public static @NotNull AgentFileSystem openDeleting(@NotNull Path commonRoot, @NotNull String id) throws IOException {
        return openAgentStorage(commonRoot).subtree(toDeletingDirName(id));
    }

    public static @NotNull AgentFileSystem openPending(@NotNull Path commonRoot, @NotNull String backendId) throws IOException {
        // Unlike agent and deleting names, the backend id is used here as given, without UUID
        // encoding.
        return openAgentStorage(commonRoot).subtree(ContentKey.of("_pending-" + backendId));
    }

    public static @NotNull Path resolveAgentDir(@NotNull Path commonRoot, @NotNull String id) {
        Path agentRoot = resolveAgentRoot(commonRoot);
        return ContentKey.resolve(agentRoot, toAgentDirName(id));
    }

    public static @NotNull Path resolveDeletingDir(@NotNull Path commonRoot, @NotNull String id) {
        Path agentRoot = resolveAgentRoot(commonRoot);
        return ContentKey.resolve(agentRoot, toDeletingDirName(id));
    }

    /**
     * The id must be a form FileNameEncoder.decode accepts, since it is turned into a UUID before
     * being encoded again.
     */
    public static @NotNull ContentKey toAgentDirName(@NotNull String id) {
        return ContentKey.of(encodeId(id));
    }

    public static @NotNull ContentKey toDeletingDirName(@NotNull String id) {
        return ContentKey.of(buildDeletingName(id));
    }

    public static boolean isDeleting(@NotNull Path agentDir) {
        // getFileName is null for a root path, which counts as not deleting.
        Path sessionDirName = agentDir.getFileName();
        if ((sessionDirName != null) && sessionDirName.toString().startsWith("_deleting-")) {
            return true;
        }
        return false;
    }

    public static @NotNull String getDeletingConversationId(@NotNull Path deletingPath) {
        if (!isDeleting(deletingPath)) {
            throw new IllegalArgumentException("Invalid deleting Agent conversation path: " + deletingPath);
        }
        // Strips the prefix and decodes the rest. The result is the UUID's text form, which may
        // not equal the id string first passed to toDeletingDirName.
        String encoded = deletingPath.getFileName().toString().substring("_deleting-".length());
        return FileNameEncoder.decode(encoded).toString();
    }

    public static @Nullable Path resolveOptionalDir(@Nullable Path commonRoot, @NotNull String id) {
        return (commonRoot != null) ? resolveAgentDir(commonRoot, id) : null;
    }

    public static boolean isPending(@NotNull Path agentDir) {
        Path sessionDirName = agentDir.getFileName();
        if (sessionDirName == null) {
            return false;
        }
        return sessionDirName.toString().startsWith("_pending-");
    }

    /**
     * A run that is not isolated works directly in repoRoot and needs no common root. An isolated
     * run gets the "worktree" folder inside its agent directory.
     */
    public static @NotNull Path resolveWorkingDir(@NotNull Path repoRoot, @Nullable Path commonRoot, @NotNull String id, boolean isolated) throws IOException {
        if (!isolated) {
            return repoRoot;
        }
        if (commonRoot == null) {
            throw new IOException("Agent managed worktree requires a repository common root.");
        }
        return resolveWorktreeDir(commonRoot, id);
    }

    public static @NotNull Path getWorkspacePath(@NotNull Path commonRoot, @NotNull String conversationId) throws IOException {
        return openWorkspaceStorage(commonRoot, conversationId).getRoot();
    }

    public static @NotNull AgentFileSystem openWorkspaceStorage(@NotNull Path commonRoot, @NotNull String conversationId) throws IOException {
        AgentFileSystem dir = openAgent(commonRoot, conversationId).subtree(HOME_DIR_NAME);
        // The root is created here, so callers of getWorkspacePath get a directory that exists.
        dir.ensureRootExists();
        return dir;
    }

    private static @NotNull Path resolveWorktreeDir(@NotNull Path commonRoot, @NotNull String id) {
        return resolveAgentDir(commonRoot, id).resolve("worktree");
    }

    private static @NotNull String encodeId(@NotNull String id) {
        return FileNameEncoder.encode(toUuid(id));
    }

    private static @NotNull String buildDeletingName(@NotNull String id) {
        return "_deleting-" + encodeId(id);
    }

    private static @Nullable Path findAgentStorageRoot(@NotNull Path path) {
        // Walks from the path up to the filesystem root, and the first "norterex/agent" pair found
        // wins. For /r/norterex/agent/a it checks "a", then "agent" whose parent is "norterex",
        // and returns /r.
        for (Path current = path; current != null; current = current.getParent()) {
            Path fileName = current.getFileName();
            Path parent = current.getParent();
            Path parentName = (parent != null) ? parent.getFileName() : null;
            if ((fileName != null) && fileName.toString().equals("agent") && (parentName != null)
                && parentName.toString().equals("norterex")) {
                return parent.getParent();
            }
        }
        return null;
    }

    private static @NotNull UUID toUuid(@NotNull String id) {
        return FileNameEncoder.decode(id);
    }
}
