package melrorix.chanburauza.fragments;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.queue.TrackLookup;

/**
 * A {@link PostListFragment} which is used to show a single cached post.
 */

public class CachedPostFragment extends PostListFragment {

    /**
     * Creates a new instance of this fragment.
     *
     * @param postId The post to show.
     * @return CachedPostFragment
     */
    public static PostListFragment newInstance(final Long postId) {
        final Bundle args;
        final PostListFragment instance;

        args = new Bundle();
        // getPosts() reads this key back, so both places must use the same key.
        args.putLong("sampledev.chanburauza.extra.Post.NO", postId);
        instance = new CachedPostFragment();
        instance.setArguments(args);

        return instance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Post> getPosts() {
        // Returns at most one post: the cached entry for the stored number, or an empty list when
        // the lookup finds nothing. A missing argument makes getLong yield 0, and 0 is then looked
        // up.
        final List<Post> list;
        final Post post;
        final Bundle args;

        list = new ArrayList<>();
        args = getArguments();
        post = TrackLookup.getInstance().toSparseArray().get(args.getLong("sampledev.chanburauza.extra.Post.NO"));
        if (null != post) {
            list.add(post);
        }

        return list;
    }
}
