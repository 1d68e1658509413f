package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentPaths {

    private static final ContentKey AGENT_DIR = ContentKey.of("norterex/agent");
    private static final ContentKey HOME_DIR_NAME = ContentKey.of("agent-home");

    public static @NotNull Path resolveAgentRoot(@NotNull Path appDir) {
        if (appDir == null) {
            nullCheckFailed(0);
        }
        Path agentRoot = ContentKey.resolve(appDir, AGENT_DIR);
        if (agentRoot == null) {
            nullCheckFailed(1);
        }
        return agentRoot;
    }

    public static @NotNull AgentFileSystem openAgentStorage(@NotNull Path appDir) throws IOException {
        if (appDir == null) {
            nullCheckFailed(2);
        }
        AgentFileSystem dir = AgentFileSystem.open(appDir, AGENT_DIR);
        if (dir == null) {
            nullCheckFailed(3);
        }
        return dir;
    }

    public static @NotNull AgentFileSystem openStorageFromPath(@NotNull Path path) throws IOException {
        if (path == null) {
            nullCheckFailed(4);
        }
        Path absolutePath = path.toAbsolutePath().normalize();
        Path agentStorageRoot = findAgentStorageRoot(absolutePath);
        if (agentStorageRoot == null) {
            throw new IOException("Agent filesystem root is outside Agent storage: " + path);
        }
        ContentKey key = ContentKey.of(agentStorageRoot.relativize(absolutePath).toString().replace(File.separatorChar, '/'));
        AgentFileSystem dir = AgentFileSystem.open(agentStorageRoot, key);
        if (dir == null) {
            nullCheckFailed(5);
        }
        return dir;
    }

    public static @NotNull AgentFileSystem openAgent(@NotNull Path appDir, @NotNull String id) throws IOException {
        if (appDir == null) {
            nullCheckFailed(6);
        }
        if (id == null) {
            nullCheckFailed(7);
        }
        AgentFileSystem dir = openAgentStorage(appDir).subtree(toAgentDirName(id));
        if (dir == null) {
            nullCheckFailed(8);
        }
        return dir;
    }

    public static @NotNull AgentFileSystem openDeleting(@NotNull Path appDir, @NotNull String id) throws IOException {
        if (appDir == null) {
            nullCheckFailed(9);
        }
        if (id == null) {
            nullCheckFailed(10);
        }
        AgentFileSystem dir = openAgentStorage(appDir).subtree(toDeletingDirName(id));
        if (dir == null) {
            nullCheckFailed(11);
        }
        return dir;
    }

    public static @NotNull AgentFileSystem openPending(@NotNull Path appDir, @NotNull String subPath) throws IOException {
        if (appDir == null) {
            nullCheckFailed(12);
        }
        if (subPath == null) {
            nullCheckFailed(13);
        }
        AgentFileSystem dir = openAgentStorage(appDir).subtree(ContentKey.of("_pending-" + subPath));
        if (dir == null) {
            nullCheckFailed(14);
        }
        return dir;
    }

    public static @NotNull Path resolveAgentDir(@NotNull Path appDir, @NotNull String id) {
        if (appDir == null) {
            nullCheckFailed(15);
        }
        if (id == null) {
            nullCheckFailed(16);
        }
        Path agentRoot = resolveAgentRoot(appDir);
        Path agentDir = ContentKey.resolve(agentRoot, toAgentDirName(id));
        if (agentDir == null) {
            nullCheckFailed(17);
        }
        return agentDir;
    }

    public static @NotNull Path resolveDeletingDir(@NotNull Path appDir, @NotNull String id) {
        if (appDir == null) {
            nullCheckFailed(18);
        }
        if (id == null) {
            nullCheckFailed(19);
        }
        Path agentRoot = resolveAgentRoot(appDir);
        Path deletingDir = ContentKey.resolve(agentRoot, toDeletingDirName(id));
        if (deletingDir == null) {
            nullCheckFailed(20);
        }
        return deletingDir;
    }

    public static @NotNull ContentKey toAgentDirName(@NotNull String id) {
        if (id == null) {
            nullCheckFailed(21);
        }
        ContentKey value = ContentKey.of(encodeId(id));
        if (value == null) {
            nullCheckFailed(22);
        }
        return value;
    }

    public static @NotNull ContentKey toDeletingDirName(@NotNull String id) {
        if (id == null) {
            nullCheckFailed(23);
        }
        ContentKey value = ContentKey.of(buildDeletingName(id));
        if (value == null) {
            nullCheckFailed(24);
        }
        return value;
    }

    public static boolean isDeleting(@NotNull Path agentDir) {
        if (agentDir == null) {
            nullCheckFailed(25);
        }
        Path sessionDirName = agentDir.getFileName();
        if ((sessionDirName != null) && sessionDirName.toString().startsWith("_deleting-")) {
            return true;
        }
        return false;
    }

    public static @NotNull String getAgentId(@NotNull Path deletingPath) {
        if (deletingPath == null) {
            nullCheckFailed(26);
        }
        if (!isDeleting(deletingPath)) {
            throw new IllegalArgumentException("Invalid deleting Agent conversation path: " + deletingPath);
        }
        String encoded = deletingPath.getFileName().toString().substring("_deleting-".length());
        String id = FileNameEncoder.decode(encoded).toString();
        if (id == null) {
            nullCheckFailed(27);
        }
        return id;
    }

    public static @Nullable Path resolveOptionalDir(@Nullable Path appDir, @NotNull String id) {
        if (id == null) {
            nullCheckFailed(28);
        }
        return (appDir != null) ? resolveAgentDir(appDir, id) : null;
    }

    public static boolean isPending(@NotNull Path agentDir) {
        if (agentDir == null) {
            nullCheckFailed(31);
        }
        Path sessionDirName = agentDir.getFileName();
        if (sessionDirName == null) {
            return false;
        }
        return sessionDirName.toString().startsWith("_pending-");
    }

    public static @NotNull Path resolveWorkingDir(@NotNull Path repoRoot, @Nullable Path commonRoot, @NotNull String id, boolean isolated) throws IOException {
        if (repoRoot == null) {
            nullCheckFailed(34);
        }
        if (id == null) {
            nullCheckFailed(35);
        }
        if (!isolated) {
            if (repoRoot == null) {
                nullCheckFailed(36);
            }
            return repoRoot;
        }
        if (commonRoot == null) {
            throw new IOException("Agent managed worktree requires a repository common root.");
        }
        return resolveWorktreeDir(commonRoot, id);
    }

    public static @NotNull Path getWorkspacePath(@NotNull Path nodeDir, @NotNull String agentId) throws IOException {
        if (nodeDir == null) {
            nullCheckFailed(37);
        }
        if (agentId == null) {
            nullCheckFailed(38);
        }
        Path contextPath = openWorkspaceStorage(nodeDir, agentId).getRoot();
        if (contextPath == null) {
            nullCheckFailed(39);
        }
        return contextPath;
    }

    public static @NotNull AgentFileSystem openWorkspaceStorage(@NotNull Path nodeDir, @NotNull String agentId) throws IOException {
        if (nodeDir == null) {
            nullCheckFailed(40);
        }
        if (agentId == null) {
            nullCheckFailed(41);
        }
        AgentFileSystem dir = openAgent(nodeDir, agentId).subtree(HOME_DIR_NAME);
        dir.ensureRootExists();
        if (dir == null) {
            nullCheckFailed(42);
        }
        return dir;
    }

    private static @NotNull Path resolveWorktreeDir(@NotNull Path commonRoot, @NotNull String id) {
        if (commonRoot == null) {
            nullCheckFailed(47);
        }
        if (id == null) {
            nullCheckFailed(48);
        }
        Path worktreeDir = resolveAgentDir(commonRoot, id).resolve("worktree");
        if (worktreeDir == null) {
            nullCheckFailed(49);
        }
        return worktreeDir;
    }

    private static @NotNull String encodeId(@NotNull String id) {
        if (id == null) {
            nullCheckFailed(50);
        }
        String encoded = FileNameEncoder.encode(toUuid(id));
        if (encoded == null) {
            nullCheckFailed(51);
        }
        return encoded;
    }

    private static @NotNull String buildDeletingName(@NotNull String id) {
        if (id == null) {
            nullCheckFailed(52);
        }
        String deletingName = "_deleting-" + encodeId(id);
        if (deletingName == null) {
            nullCheckFailed(53);
        }
        return deletingName;
    }

    private static @Nullable Path findAgentStorageRoot(@NotNull Path path) {
        if (path == null) {
            nullCheckFailed(54);
        }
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
        if (id == null) {
            nullCheckFailed(55);
        }
        UUID value = FileNameEncoder.decode(id);
        if (value == null) {
            nullCheckFailed(56);
        }
        return value;
    }

    private static void nullCheckFailed(int argIndex) {
        Object[] array;
        int i;
        Object[] args;
        String message;
        switch (argIndex) {
            default: {
                message = "Argument %s for @NotNull parameter must not be null";
                break;
            }
            case 1:
            case 3:
            case 5:
            case 8:
            case 11:
            case 14:
            case 17:
            case 20:
            case 22:
            case 24:
            case 27:
            case 36:
            case 39:
            case 42:
            case 44:
            case 46:
            case 49:
            case 51:
            case 53:
            case 56: {
                message = "@NotNull method must not return null";
                break;
            }
        }
        switch (argIndex) {
            default: {
                i = 1;
                array = args = new Object[i];
                break;
            }
            case 1:
            case 3:
            case 5:
            case 8:
            case 11:
            case 14:
            case 17:
            case 20:
            case 22:
            case 24:
            case 27:
            case 36:
            case 39:
            case 42:
            case 44:
            case 46:
            case 49:
            case 51:
            case 53:
            case 56: {
                i = 0;
                array = args = new Object[i];
                break;
            }
        }
        switch (argIndex) {
            default: {
                array[0] = "0";
                break;
            }
            case 1:
            case 3:
            case 5:
            case 8:
            case 11:
            case 14:
            case 17:
            case 20:
            case 22:
            case 24:
            case 27:
            case 36:
            case 39:
            case 42:
            case 44:
            case 46:
            case 49:
            case 51:
            case 53:
            case 56: {
                break;
            }
            case 7:
            case 10:
            case 13:
            case 16:
            case 19:
            case 28:
            case 29:
            case 30:
            case 32:
            case 33:
            case 38:
            case 41:
            case 48: {
                array[0] = "1";
                break;
            }
            case 35: {
                array[0] = "2";
                break;
            }
        }
        String msg = String.format(message, args);
        switch (argIndex) {
            default: {
                throw new IllegalArgumentException(msg);
            }
            case 1:
            case 3:
            case 5:
            case 8:
            case 11:
            case 14:
            case 17:
            case 20:
            case 22:
            case 24:
            case 27:
            case 36:
            case 39:
            case 42:
            case 44:
            case 46:
            case 49:
            case 51:
            case 53:
            case 56: {
                throw new IllegalStateException(msg);
            }
        }
    }
}
