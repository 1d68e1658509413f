/*
 * Checks agent storage logic without running an agent. The first test confines an agent's file
 * system to its root. Paths that climb out, paths outside the root and symbolic links leading out
 * are refused, and a verified delete removes a tree without following a link inside it. The second
 * test fixes the branch update plan for several argument combinations and checks that branches
 * derived from a prompt are stable.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentStorageTest {

    @Test
    void fileSystemStaysBelowItsRootAndDeletesWholeTrees(@TempDir Path common) throws IOException {
        final String id = UUID.randomUUID().toString();
        final AgentFileSystem agent = AgentPaths.openAgent(common, id);
        agent.ensureRootExists();
        // The root is built from the real path of the common directory, under norterex/agent/<id>.
        assertEquals(common.toRealPath().resolve("norterex/agent/" + id), agent.getRoot());

        // "a/../../escape" normalises to one level above the root, so resolving it throws.
        assertThrows(AgentFileSystemException.class, () -> agent.resolvePath(ContentKey.of("a/../../escape")));
        assertThrows(AgentFileSystemException.class, () -> agent.toAgentPath(common.resolve("outside")));

        final Path outside = Files.createDirectories(common.resolve("outside"));
        Files.writeString(outside.resolve("keep.txt"), "keep");
        // A link inside the root that points outside; walking or moving through it must be
        // refused.
        Files.createSymbolicLink(agent.getRoot().resolve("link"), outside);
        assertThrows(AgentFileSystemException.class, () -> agent.walk(ContentKey.of("link"), new AgentTreeVisitor() {
            @Override
            public boolean visitFile(ContentKey file, java.nio.file.attribute.BasicFileAttributes attributes) {
                return true;
            }

            @Override
            public boolean visitDirectory(ContentKey directory, java.nio.file.attribute.BasicFileAttributes attributes) {
                return true;
            }
        }));
        assertThrows(AgentFileSystemException.class, () -> agent.move(ContentKey.of("link/keep.txt"), ContentKey.of("moved.txt")));

        final Path tree = Files.createDirectories(agent.getRoot().resolve("tree/sub"));
        Files.writeString(tree.resolve("file.txt"), "x", StandardCharsets.UTF_8);
        // The tree holds a link leading out; deleteVerified removes the link but leaves keep.txt
        // behind it.
        Files.createSymbolicLink(tree.resolve("out"), outside);
        assertTrue(agent.deleteVerified(ContentKey.of("tree")));
        assertFalse(Files.exists(agent.getRoot().resolve("tree")));
        assertTrue(Files.exists(outside.resolve("keep.txt")));
        // Deleting the already removed tree returns false rather than throwing.
        assertFalse(agent.deleteVerified(ContentKey.of("tree")));
    }

    @Test
    void branchPlanAfterARunAndPromptDerivedBranches() throws IOException {
        // Forty hex characters, the length of a SHA-1 commit id.
        final CommitId target = new CommitId("a".repeat(40));
        final CommitId result = new CommitId("b".repeat(40));
        final RefName branch = RefName.of("agent/x");
        // With no branch, the plan stays unchanged even though a result commit is given.
        assertEquals(UpdatePlan.unchanged(List.of(target)), AgentBranches.planUpdate(List.of(target), null, result, true, result));
        // When the third argument is still the target, the plan's targets become the result and
        // its flag is false; when it equals the result, the targets stay and the flag is true.
        assertEquals(new UpdatePlan(false, List.of(result)), AgentBranches.planUpdate(List.of(target), branch, target, true, result));
        assertEquals(new UpdatePlan(true, List.of(target)), AgentBranches.planUpdate(List.of(target), branch, result, true, result));
        // With the fourth argument false, the plan is unchanged.
        assertEquals(UpdatePlan.unchanged(List.of(target)), AgentBranches.planUpdate(List.of(target), branch, result, false, result));

        final SessionBranches branches = AgentBranches.createSessionBranches(List.of(target), "Fix the build", true);
        // The same targets, prompt and flag give an equal result, so the derivation is
        // deterministic.
        assertEquals(branches, AgentBranches.createSessionBranches(List.of(target), "Fix the build", true));
        // The derived branch lies under refs/heads/agent/ and ends in sixteen characters drawn
        // from hex digits and dashes.
        assertTrue(branches.branch().getName().matches("refs/heads/agent/[0-9a-f-]{16}"), branches.toString());
        assertEquals(target, branches.target());
    }
}
