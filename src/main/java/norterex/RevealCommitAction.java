/*
 * Menu action that passes its commit id to the handler's opener, so it does the same as clicking
 * the link.
 */
package norterex;

/**
 * Reveals the commit of a commit link.
 */
class RevealCommitAction extends Action {
    final String commitId;
    final CommitLinkHandler handler;

    RevealCommitAction(CommitLinkHandler handler, String text, String commitId) {
        super(text);
        this.handler = handler;
        this.commitId = commitId;
    }

    @Override
    protected void run() {
        handler.opener.accept(commitId);
    }
}
