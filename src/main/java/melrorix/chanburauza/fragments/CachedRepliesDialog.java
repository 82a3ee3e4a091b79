/*
 * Opens the replies for a post by showing the cached replies fragment directly, without loading
 * anything first.
 */
package melrorix.chanburauza.fragments;

import android.os.Bundle;

public class CachedRepliesDialog extends RepliesDialog {

    public static RepliesDialog newInstance(final Long postNo) {
        Bundle args = new Bundle();
        args.putLong("sampledev.chanburauza.extra.Post.NO", postNo);
        RepliesDialog dialog = new CachedRepliesDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void loadReplies(final Long postNo) {
        // Replies come from the cache, so nothing needs loading before the child fragment is
        // shown.
        onThreadOpened(postNo);
    }

}
