/*
 * Supplies the posts for a post list by looking up the post number given in the arguments and
 * returning that post's replies.
 */
package melrorix.chanburauza.fragments;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.queue.TrackLookup;

/**
 * Fragment that displays the replies to a post.
 * The post is retrieved from the TrackLookup cache.
 */
public class CachedRepliesFragment extends PostListFragment {

    public static PostListFragment newInstance(final Long postNo) {
        Bundle args = new Bundle();
        args.putLong("sampledev.chanburauza.extra.Post.NO", postNo);
        PostListFragment fragment = new CachedRepliesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public List<Post> getPosts() {
        Long postNo =
                getArguments().getLong("sampledev.chanburauza.extra.Post.NO");

        Post post = TrackLookup.getInstance()
                .toSparseArray().get(postNo);

        // A post that is not in the cache gives an empty list rather than null, so the list simply
        // shows nothing.
        return post != null ? post.getReplies() : new ArrayList<Post>();
    }
}
