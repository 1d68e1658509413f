/*
 * Singleton that renders a link when it is a URL or yields a commit hash.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Link policy that renders URLs and commit links.
 */
final class LinkRenderPolicy implements LinkPolicy {
    static final LinkRenderPolicy INSTANCE = new LinkRenderPolicy();

    private LinkRenderPolicy() {
    }

    @Override
    public boolean shouldRenderLink(@NotNull String url) {
        return CommitLinks.isUrl(url) || CommitLinks.extractCommitHash(url) != null;
    }
}
