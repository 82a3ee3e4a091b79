/*
 * Shows a fixed list of posts in a RecyclerView and routes taps on them to file viewing, reply
 * broadcasts, thread navigation and an options handler. onCreate builds the adapter and fills it
 * once from the subclass's getPosts(), and onCreateView only attaches that adapter. A tap on a
 * file builds the list of posts that carry files, stores it in the PlaybackQueue singleton and
 * opens FilePagerActivity at an index into that list. The pager's result comes back to
 * onActivityResult, which scrolls to the post it names. The preferences and both listener fields
 * are set in onAttach and read by the adapter callbacks.
 */
package melrorix.chanburauza.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.activities.FilePagerActivity;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.ui.thread.PostAdapter;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.MediaUtils;
import melrorix.chanburauza.utilities.PreferenceMenuMap;
import melrorix.chanburauza.utilities.comparators.ByKeyComparator;
import melrorix.chanburauza.utilities.comparators.SortComparator;
import melrorix.chanburauza.utilities.decoration.DividerDecoration;
import melrorix.chanburauza.utilities.e.ItemClickListener;
import melrorix.chanburauza.utilities.queue.PlaybackQueue;
import melrorix.chanburauza.viewholders.PostHolder;

/**
 * Abstract list of posts whose content comes from getPosts(). The host context must implement
 * ItemClickListener, and the object returned by getParentFragment() must implement Listener.
 */
public abstract class PostListFragment extends Fragment {

    /**
     * Created in onCreate. The callbacks built in createAdapter read this field only when a click
     * arrives, by which time it is set.
     */
    private PostAdapter adapter;

    /**
     * Set in onCreateView and used by findPosition to scroll.
     */
    private RecyclerView recyclerView;

    /**
     * Builds the adapter from one callback object, whose handlers index the adapter's sorted list
     * by position, and an ascending ByKeyComparator for ordering.
     */
    private PostAdapter createAdapter() {
        final PostHolder.DefaultPostListener listener;

        listener =
                new PostHolder.DefaultPostListener() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onItemClick(final View view, final int position) {
                        // MediaUtils.isInRange checks the position against the current item count
                        // before the sorted list is indexed.
                        if (MediaUtils.isInRange(position, adapter.getItemCount())) {
                            final Post item;

                            item = (Post) adapter.getSortedList().get(position);
                            // Only a post with a non-empty replies list opens a thread; a click on
                            // any other post does nothing.
                            if (null != item.getReplies() && !item.getReplies().isEmpty()) {
                                PostListFragment.this.listener.onThreadOpened(item.getPostNo());
                            }
                        }
                    }

                    @Override
                    public void onExtraFileClick(View view, int position, int offset) {
                        if (MediaUtils.isInRange(position, adapter.getItemCount())) {
                            int found;
                            // Grab the list of posts, of-which contains files.
                            final List<Post> images;
                            Post selected;

                            images = Post.copyWithFiles(GeneralUtils.toList(adapter.getSortedList()));
                            // The clicked post's index in the file list plus offset picks the file
                            // shown. For example, a post at index 3 with offset 1 opens the entry
                            // at index 4.
                            found = images.indexOf(adapter.getSortedList().get(position));
                            // A negative index means the clicked post is not in the file list, and
                            // nothing opens.
                            if (0 <= found) {
                                found += offset;
                                selected = images.get(found);
                                // When the file extension marks a YouTube link, the file name is
                                // parsed as the URI and opened with ACTION_VIEW. All other files
                                // go to the pager.
                                if (MediaUtils.isYoutubeLink(selected.getFileExt())) {
                                    PostListFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(selected.getFileName())));
                                } else {
                                    final Intent intent;

                                    intent = new Intent(PostListFragment.this.getContext(), FilePagerActivity.class);
                                    // The pager gets only an index through the intent, so the file
                                    // list is handed over through the queue singleton before the
                                    // activity starts.
                                    PlaybackQueue.getInstance().setTracks(images);
                                    intent.putExtra("chanburauza.intent.extra.POST_POSITION", found);
                                    PostListFragment.this.startActivityForResult(intent, FilePagerActivity.REQUEST_CODE);
                                }
                            }
                        }
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onOptionsClick(final View view, final int position) {
                        // Delegated to the host context's ItemClickListener together with the post
                        // at that position.
                        postClickListener.onItemClick(view, (Post) adapter.getSortedList().get(position));
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onPostClick(final View view, final Long id) {
                        // Forwarded to the parent fragment's Listener, which onAttach took from
                        // getParentFragment().
                        PostListFragment.this.listener.onThreadSelected(id);
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int getSpacing(final int viewType) {
                        // Returns the same spacing for every view type.
                        return 2;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onReplyClick(View view, int position) {
                        if (MediaUtils.isInRange(position, adapter.getItemCount())) {
                            final Intent broadcast;
                            final Post item;

                            // Sent as a local broadcast carrying a light copy of the post, so any
                            // receiver in the app registered for this action gets it; nothing
                            // waits for a result.
                            broadcast = new Intent("chanburauza.intent.action.ACTION_POST_REPLY");
                            item = (Post) adapter.getSortedList().get(position);
                            broadcast.putExtra("exampledev.chanburauza.extra.Parcelable.Post", Post.copyLight(item));
                            android.support.v4.content.LocalBroadcastManager.getInstance(PostListFragment.this.getContext()).sendBroadcast(broadcast);
                        }
                    }

                    @Override
                    public int getSpanCount(final int defaultCount) {
                        int result;

                        result = defaultCount;
                        // Maps the stored thread view preference, thumbnail by default, to a menu
                        // id and returns a fixed count for each of the four views; an id that
                        // matches none of them keeps defaultCount.
                        switch (PreferenceMenuMap.PREF_TO_MENU_ID.get(preferences.getString("chanburauza.key.KEY_THREAD_CONTENT_VIEW",
                                "chanburauza.value.VALUE_THREAD_VIEW_THUMBNAIL"))) {
                            case R.id.action_thread_view_gallery:
                                result = 10;
                                break;
                            case R.id.action_thread_view_full:
                                result = 9;
                                break;
                            case R.id.action_thread_view_thumbnail:
                                result = 8;
                                break;
                            case R.id.action_thread_view_text:
                                result = 11;
                                break;
                        }

                        return result;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onThumbnailClick(final View view, final int position) {
                        // Same flow as onExtraFileClick without an offset. The pager opens at the
                        // clicked post's own index in the file list.
                        if (MediaUtils.isInRange(position, adapter.getItemCount())) {
                            // Grab the list of posts, of-which contains files.
                            final List<Post> images;
                            final Post selected;

                            images = Post.copyWithFiles(GeneralUtils.toList(adapter.getSortedList()));
                            selected = (Post) adapter.getSortedList().get(position);
                            if (MediaUtils.isYoutubeLink(selected.getFileExt())) {
                                PostListFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(selected.getFileName())));
                            } else {
                                final Intent intent;

                                intent = new Intent(PostListFragment.this.getContext(), FilePagerActivity.class);
                                PlaybackQueue.getInstance().setTracks(images);
                                intent.putExtra("chanburauza.intent.extra.POST_POSITION", images.indexOf(selected));
                                PostListFragment.this.startActivityForResult(intent, FilePagerActivity.REQUEST_CODE);
                            }
                        }
                    }
                };

        return new PostAdapter(listener, new ByKeyComparator(SortComparator.Order.ASCENDING));
    }

    /**
     * Set in onAttach. getSpanCount reads the view mode from it on every call.
     */
    private SharedPreferences preferences;

    private ItemClickListener postClickListener;

    private PostListFragment.Listener listener;

    public PostListFragment() {
        super();
    }

    /**
     * Passes the post id, the exact flag, this fragment's list and its adapter to
     * MediaUtils.scrollToPostId. It needs onCreateView to have run, since recyclerView is set
     * there.
     */
    public int findPosition(final Long postId, final boolean exact) {
        return MediaUtils.scrollToPostId(postId, recyclerView, exact, adapter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                  final ViewGroup parent, final Bundle savedState) {
        final DividerDecoration decoration;

        // The root of the inflated layout is the RecyclerView itself, and it is returned as the
        // fragment's view.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.posts, parent, false);
        recyclerView.setAdapter(adapter);
        decoration =
                new DividerDecoration(getContext(),
                        R.dimen.list_divider_spacing,
                        false,
                        true,
                        R.drawable.list_divider);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setItemAnimator(null);

        return recyclerView;
    }

    /**
     * Called once, from onCreate, after the adapter exists. Fragment arguments are available by
     * then, so a subclass may read them.
     */
    public abstract List<Post> getPosts();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Handles only the pager's request code with result data. The returned position extra goes
        // to findPosition as a post id with exact set to false, and is -1 when the extra is
        // missing.
        if (requestCode == FilePagerActivity.REQUEST_CODE && null != data) {
            findPosition(data.getLongExtra("chanburauza.intent.extra.POST_POSITION", -1L), false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Both casts share one try, so a parent fragment that is not a Listener fails at
            // attach the same way, with the context's description as the message.
            this.postClickListener = (ItemClickListener) context;
            this.listener = (PostListFragment.Listener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        adapter = createAdapter();
        // The adapter is filled once here from getPosts(); the false flag is passed through to
        // setPosts unchanged.
        adapter.setPosts(getPosts(), false);
    }

    /**
     * Contract for the object returned by getParentFragment().
     */
    public interface Listener {

        /**
         * Gets called when a post with replies is clicked.
         *
         * @param id The post number of the clicked post.
         */
        void onThreadOpened(final Long id);

        /**
         * Gets called when a post number is clicked.
         *
         * @param postId The clicked post number.
         */
        void onThreadSelected(final Long postId);
    }
}
