/*
 * Routes links in agent text by whether CommitLinks.extractCommitHash finds a commit id. If it
 * does, the click, the description and the context menu all act on that id, and reveal goes
 * through opener. Any other link is passed unchanged to DefaultLinkHandler.INSTANCE.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Link handler that reveals the commit of a commit link and passes other links to the default handler.
 */
final class CommitLinkHandler implements LinkHandler {
    /**
     * Package-visible so that RevealCommitAction can call it with its commit id.
     */
    final Consumer<String> opener;

    CommitLinkHandler(@NotNull Consumer<String> opener) {
        this.opener = opener;
    }

    @Override
    public void handleLink(@NotNull String url, @Nullable Object data) {
        String commitId = CommitLinks.extractCommitHash(url);
        if (commitId != null) {
            opener.accept(commitId);
        } else {
            DefaultLinkHandler.INSTANCE.handleLink(url, data);
        }
    }

    @Nullable
    @Override
    public String describeLink(@NotNull String url) {
        String commitId = CommitLinks.extractCommitHash(url);
        return commitId != null
                ? "Reveal commit " + commitId
                : DefaultLinkHandler.INSTANCE.describeLink(url);
    }

    @Override
    public void populateMenu(@NotNull String url,
                             @Nullable Object data,
                             @NotNull MenuBuilder menu,
                             @NotNull Control owner) {
        String commitId = CommitLinks.extractCommitHash(url);
        if (commitId == null) {
            DefaultLinkHandler.INSTANCE.populateMenu(url, data, menu, owner);
            return;
        }
        // Reveal Commit is the default entry and does what a click does; Copy ID puts the id on
        // the clipboard.
        menu.addDefaultItem(new RevealCommitAction(this, "Reveal Commit", commitId));
        menu.add(new CopyIdAction(this, "Copy ID", commitId));
    }
}
