package melrorix.chanburauza.fragments;

import android.os.Bundle;

/**
 * A {@link RepliesDialog} which is used to show a single post.
 */

public class SinglePostFragment extends RepliesDialog {

    /**
     * Creates a new instance of this fragment.
     *
     * @param postId The post to show.
     * @return SinglePostFragment
     */
    public static RepliesDialog newInstance(final Long postId) {
        final Bundle args;
        final RepliesDialog instance;

        args = new Bundle();
        // The post number is stored under the same key the other post fragments use.
        args.putLong("sampledev.chanburauza.extra.Post.NO", postId);
        instance = new SinglePostFragment();
        instance.setArguments(args);

        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadReplies(final Long threadId) {
        // The post with the given id is selected instead of loading its replies.
        onThreadSelected(threadId);
    }
}
