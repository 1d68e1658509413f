package norterex;

/**
 * Copies the commit id of a commit link.
 */
class CopyIdAction extends Action {
    final String commitId;

    CopyIdAction(CommitLinkHandler handler, String text, String commitId) {
        super(text);
        this.commitId = commitId;
    }

    @Override
    protected void run() {
        // Only the bare commit id is copied, not the link URL.
        EdtRunner.copyToClipboard(commitId);
    }
}
