/*
 * Shows one image board thread's posts in a RecyclerView and handles the user's actions on them. A
 * fresh fragment takes its posts from TrackListCache or, when none are usable, from
 * ApiRegistry.loadThreads. The load callback caches the result, reports new posts on a refresh,
 * hands the list to PostAdapter, and then reapplies the search filter and the saved scroll
 * position. Bookmark state and the reply list come from the content provider through a
 * QueryHandler, whose callbacks update the options menu or start a reply action mode. onAttach
 * must run first, because it stores the preferences, the sort and view defaults and the activity
 * callbacks that onCreate, onCreateView and the menu handlers read.
 */
package melrorix.chanburauza.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.activities.FilePagerActivity;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.model.ThreadBookmark;
import melrorix.chanburauza.services.ThreadBookmarkCreateService;
import melrorix.chanburauza.services.ThreadBookmarkReplyService;
import melrorix.chanburauza.services.ThreadBookmarkVisitService;
import melrorix.chanburauza.ui.thread.PostAdapter;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.MediaUtils;
import melrorix.chanburauza.utilities.PreferenceMenuMap;
import melrorix.chanburauza.utilities.QueryHandler;
import melrorix.chanburauza.utilities.cache.ParcelableCache;
import melrorix.chanburauza.utilities.cache.TrackListCache;
import melrorix.chanburauza.utilities.e.ItemClickListener;
import melrorix.chanburauza.utilities.e.ListCallback;
import melrorix.chanburauza.utilities.e.ResultCallback;
import melrorix.chanburauza.utilities.comparators.ByKeyComparator;
import melrorix.chanburauza.utilities.comparators.BySizeComparator;
import melrorix.chanburauza.utilities.comparators.SortComparator;
import melrorix.chanburauza.utilities.decoration.DividerDecoration;
import melrorix.chanburauza.utilities.decoration.GridSpacingDecoration;
import melrorix.chanburauza.utilities.layoutmanagers.DynamicGridLayoutManager;
import melrorix.chanburauza.utilities.queue.PlaybackQueue;
import melrorix.chanburauza.utilities.queue.TrackLookup;
import melrorix.chanburauza.viewholders.PostHolder;

/**
 * Displays the posts of an image board thread.
 *
 * Posts are cached in the {@link TrackListCache}. On a fresh start the cached list is only used
 * while it is younger than the "thread_cache_time_option" preference, otherwise the thread is
 * loaded through the {@link ApiRegistry}.
 *
 * The parent activity has to implement {@link ItemClickListener}, {@link ListCallback}
 * and {@link ThreadFragmentListener}.
 */
public class ThreadFragment extends Fragment {
    /**
     * Mirrors whether the bookmarks table holds this thread. It decides whether the bookmark menu
     * action deletes or creates, and only the QueryHandler callbacks set it.
     */
    private boolean bookmarked = false;
    /**
     * Stays null until gallery mode is first chosen. It is created anew each time gallery mode is
     * applied and removed again by removeDecorations on the next mode change.
     */
    private GridSpacingDecoration galleryDecoration;
    /**
     * Divider for the list modes. It is built in onCreateView and re-added after each
     * removeDecorations call in the non-gallery modes.
     */
    private DividerDecoration dividerDecoration;
    /**
     * Default shared preferences, assigned in onAttach, so any method reading them needs the
     * fragment attached first.
     */
    private SharedPreferences preferences;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Issues the provider queries and delivers their results to queryCallback. Tokens tell the
     * results apart: 1 is the bookmark lookup, 2 the reply lookup and 0 the bookmark delete.
     */
    private QueryHandler queryHandler;
    /**
     * Results may arrive after the fragment has left its activity, so each handler checks
     * isAdded() before touching resources, arguments or the menu. The menu is the one stored in
     * onCreateOptionsMenu.
     */
    private QueryHandler.QueryCallback queryCallback = new QueryHandler.EmptyQueryCallback() {
        @Override
        public void onDeleteFinished(int token, Object cookie, int result) {
            // The result is the number of deleted rows. Only a positive count switches the item
            // back to the add title and notifies the listener, but the item is re-enabled either
            // way, undoing the disable in onOptionsItemSelected.
            if(isAdded()) {
                MenuItem item = menu.findItem(R.id.action_thread_bookmark);
                if (result > 0) {
                    item.setTitle(getString(R.string.action_bookmark));
                    bookmarked = false;
                    listener.onBookmarkRemoved(getArguments().getLong("exampledev.chanburauza.extra.Post.NO"),
                            getArguments().getString("exampledev.chanburauza.extra.Board.BOARD"));
                }
                item.setEnabled(true);
            }
        }

        @Override
        public void onQueryFinished(int token, Object cookie, Cursor cursor) {
            // A null cursor leaves both the menu and the reply list unchanged.
            if(isAdded() && cursor != null) {
                switch (token) {
                    // Token 1 comes from queryBookmark. Any matching row means the thread is
                    // bookmarked, so the item offers removal; zero rows offer adding.
                    case 1:
                        MenuItem item = menu.findItem(R.id.action_thread_bookmark);
                        if (cursor.getCount() > 0) {
                            item.setTitle(getString(R.string.action_remove_bookmark));
                            bookmarked = true;
                        } else {
                            bookmarked = false;
                            item.setTitle(getString(R.string.action_bookmark));
                        }
                        item.setEnabled(true);
                        break;
                    // Token 2 comes from queryReplies. The list is rebuilt from the post_number
                    // column in the query's date order, so the action mode steps through replies
                    // oldest first.
                    case 2:
                        replyNumbers.clear();
                        while (cursor.moveToNext()) {
                            replyNumbers.add(cursor.getString(cursor.getColumnIndex("post_number")));
                        }

                        // Only a non-empty list starts the action mode, and onCreateActionMode
                        // depends on that because it reads index 0 straight away. The duration -1
                        // is Snackbar.LENGTH_SHORT.
                        if(replyNumbers.isEmpty()) {
                            Snackbar.make(recyclerView, getString(R.string.no_replies), -1)
                                    .show();
                        } else {
                            listener.startReplyActionMode(replyActionModeCallback);
                        }
                        break;
                }
            }
        }

        @Override
        public void onInsertFinished(int token, Object cookie, Uri result) {
            // A non-null Uri means the row was inserted; the item is re-enabled whether or not it
            // was.
            if(isAdded()) {
                MenuItem item = menu.findItem(R.id.action_thread_bookmark);
                if (result != null) {
                    item.setTitle(getString(R.string.action_remove_bookmark));
                    bookmarked = true;
                    listener.onBookmarkAdded(getArguments().getLong("exampledev.chanburauza.extra.Post.NO"));
                }
                item.setEnabled(true);
            }
        }
    };

    /**
     * Looks up the bookmark row keyed by thread number, site base URL and board. deleteBookmark
     * matches the same three values, so both act on the same rows. The result arrives as token 1.
     */
    private void queryBookmark() {
        String selectionArgs[] = {
                String.valueOf(getArguments().getLong("exampledev.chanburauza.extra.Post.NO")),
                ApiRegistry.getInstance().getBaseUrl(),
                getArguments().getString("exampledev.chanburauza.extra.Board.BOARD")};

        queryHandler.startQuery(1, null,
                ChanBurauzaContentProvider.BOOKMARKS_URI, null,
                "no = ? AND chan = ? AND board = ?",
                selectionArgs, null);
    }

    /**
     * Deletes rows with the same key as queryBookmark; the row count reaches onDeleteFinished.
     */
    private void deleteBookmark() {
        String selectionArgs[] = {
                String.valueOf(getArguments().getLong("exampledev.chanburauza.extra.Post.NO")),
                ApiRegistry.getInstance().getBaseUrl(),
                getArguments().getString("exampledev.chanburauza.extra.Board.BOARD")};

        queryHandler.startDelete(0, null,
                ChanBurauzaContentProvider.BOOKMARKS_URI,
                "no = ? AND chan = ? AND board = ?", selectionArgs);
    }

    /**
     * Full list of the loaded thread, or null while nothing is loaded. The adapter may show only a
     * filtered subset, so lookups that need all posts use this list.
     */
    private List<Post> posts;
    private PostAdapter postAdapter;
    private Menu menu;
    /**
     * These three fields are the host activity, cast in onAttach.
     */
    private ItemClickListener postActionCallback;
    private ListCallback downloadCallback;
    private ThreadFragmentListener listener;

    /**
     * Post numbers kept as strings. The token 2 query fills the list and replyActionModeCallback
     * walks through it.
     */
    private List<String> replyNumbers = new ArrayList<>();
    /**
     * Steps through replyNumbers one at a time, highlighting the current reply in the adapter and
     * showing its place as "n / total" in the title.
     */
    private android.support.v7.view.ActionMode.Callback replyActionModeCallback = new android.support.v7.view.ActionMode.Callback() {

        // Zero-based index into replyNumbers; the title shows it plus one.
        private int replyIndex;

        // Converts the current string entry to a Long; Long.valueOf throws NumberFormatException
        // if the stored text is not a number.
        Long currentReplyNo() {
            return Long.valueOf(replyNumbers.get(replyIndex));
        }

        // Threads of at most 100 posts pass true to scrollToPost; larger threads, or a thread with
        // no posts loaded, pass false.
        boolean isSmallThread() {
            return posts != null && posts.size() <= 100;
        }

        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {

            // Reset to initial reply number
            replyIndex = 0;

            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_find_replies_action_mode, menu);

            // The first reply is always index 0, so the title starts at "1 / N": with 4 replies it
            // reads "1 / 4".
            mode.setTitle(1 + " / " +  String.valueOf(replyNumbers.size()));

            /* Scroll to the first reply and highlight it */
            int pos = scrollToPost(currentReplyNo(), isSmallThread());
            // scrollToPost returns the adapter position found by MediaUtils, which is the position
            // highlight takes.
            postAdapter.highlight(pos);

            return true;
        }

        // Called each time the action mode is shown
        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final android.support.v7.view.ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_mode_thread_replies_previous:

                    // At the first reply the previous button does nothing, so the index never goes
                    // below zero.
                    if (replyIndex > 0) {
                        // Remove the highlight of the current reply
                        postAdapter.unhighlight(postAdapter.findPosition(currentReplyNo()));

                        // The old highlight is removed by post number before the index moves,
                        // because afterwards currentReplyNo points at the new reply.
                        replyIndex--;

                        mode.setTitle(String.valueOf(replyIndex + 1) + " / " +  String.valueOf(replyNumbers.size()));

                        // Scroll to the selected reply
                        // And highlight it

                        int pos = scrollToPost(
                                Long.valueOf(replyNumbers.get(replyIndex)),
                                isSmallThread());

                        postAdapter.highlight(pos);
                    }

                    break;
                case R.id.action_mode_thread_replies_next:

                    // Stops at the last entry: with 3 replies the index can reach 2, and a further
                    // next is ignored.
                    if (replyIndex < replyNumbers.size() - 1) {
                        // Remove the highlight of the current reply
                        postAdapter.unhighlight(postAdapter.findPosition(currentReplyNo()));

                        replyIndex++;

                        mode.setTitle(String.valueOf(replyIndex + 1) + " / " +  String.valueOf(replyNumbers.size()));

                        // Scroll to the selected reply
                        // And highlight it

                        int pos = scrollToPost(
                                Long.valueOf(replyNumbers.get(replyIndex)),
                                isSmallThread());

                        postAdapter.highlight(pos);
                    }

                    break;
            }

            // With a single reply neither branch can move, so this scrolls back to that reply
            // instead of leaving the button without effect.
            if (replyNumbers.size() == 1) {
                scrollToPost(Long.valueOf(replyNumbers.get(replyIndex)), isSmallThread());
            }

            // Returning false does not finish the mode, so it stays open after each step.
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {

            // Remove the highlight of the current reply
            postAdapter.unhighlight(postAdapter.findPosition(currentReplyNo()));
        }
    };

    /**
     * Receives the thread load started by loadThread. While the fragment is added, each handler
     * first hides the loading indicators. On success the cached list for threadKey() is replaced
     * even when no posts are new.
     */
    private ResultCallback<List<Post>> threadLoadCallback = new ResultCallback<List<Post>>() {
        @Override
        public void onSuccess(final List<Post> items) {
            if(isAdded()) {
                // Cache list of posts

                TrackListCache.getInstance().put(threadKey(), items);

                MediaUtils.hideLoading(progressBar, swipeRefreshLayout);
                int count = items.size();

                // A non-null posts list means this is a refresh. The result is compared with the
                // shown list, and count becomes the number of new posts instead of the total. On a
                // first load count stays the full size and no snackbar appears.
                if (posts != null) {
                    String msg;
                    Snackbar snackbar;
                    /* Compare posts to determine statistics */

                    final List<Post> newPosts = Post.difference(posts, items);

                    count = newPosts.size();

                    msg = getResources().getQuantityString(R.plurals.plurals_new_posts, count, count);
                    // getQuantityString picks the plural form, and zero new posts uses the
                    // separate no_new_posts string. The duration 0 is Snackbar.LENGTH_LONG.
                    msg = count == 0 ? getResources().getString(R.string.no_new_posts) : msg;

                    snackbar = Snackbar.make(recyclerView, msg, 0);

                    // The action jumps to the first new post, so it only exists when there is one.
                    if (count > 0) {
                        snackbar.setAction(getString(R.string.action_content_view),
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        scrollToPost(newPosts.get(0).getPostNo(), false);
                                    }
                                });
                    }

                    snackbar.show();
                }

                // Example: with 40 shown posts and a fetch whose difference holds 3 posts, count
                // is 3. The whole fetched list replaces posts as a fresh copy, the current search
                // filter is reapplied, and the scroll position saved before the refresh is
                // restored. With count 0 on a refresh, the old list stays on screen.
                if (count > 0) {

                    posts = new ArrayList<>();
                    posts.addAll(items);

                    postAdapter.setPosts(posts, true);

                    filterPosts(posts, searchQuery);
                    restoreScrollState();
                } else if (posts == null) {
                    postAdapter.clear();
                }

            }
        }

        @Override
        public void onMessage(String message) {
            // onMessage and onError only report the problem; posts and the adapter keep their
            // current state.
            if(isAdded()) {
                MediaUtils.hideLoading(progressBar, swipeRefreshLayout);
                Snackbar.make(recyclerView, message, 0).show();
            }
        }

        @Override
        public void onError(int statusCode, String throwable) {
            if(isAdded()) {
                MediaUtils.hideLoading(progressBar, swipeRefreshLayout);
                Snackbar.make(recyclerView,
                        MediaUtils.formatCountLabel(statusCode, throwable), 0).show();
            }
        }
    };

    /**
     * Active only between onResume and onPause. A created bookmark is forwarded to the activity,
     * and a reply request carrying a Post opens the quote editor for that post.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "chanburauza.intent.action.ACTION_THREAD_BOOKMARK_CREATED":
                    listener.onBookmarkAdded(getArguments().getLong("exampledev.chanburauza.extra.Post.NO"));
                    break;
                case "chanburauza.intent.action.ACTION_POST_REPLY":
                    Post post = intent.getParcelableExtra("exampledev.chanburauza.extra.Parcelable.Post");
                    quotePost(post);
                    break;
            }
        }
    };

    /**
     * The thread's identity lives only in these arguments, which the other methods read back, so
     * both keys are expected to be present. postNo must be non-null, because putLong takes a
     * primitive long.
     */
    public static ThreadFragment newInstance(String board, Long postNo) {
        Bundle args = new Bundle();
        args.putString("exampledev.chanburauza.extra.Board.BOARD", board);
        args.putLong("exampledev.chanburauza.extra.Post.NO", postNo);

        ThreadFragment fragment = new ThreadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Applies a search query to the adapter's list. null leaves the list as it is, an empty string
     * clears the filter and restores all posts, and any other text keeps only the matching posts.
     */
    private void filterPosts(List<Post> posts, String searchQuery) {
        boolean hasFilter = searchQuery != null;
        boolean resetFilter = hasFilter && searchQuery.isEmpty();
        // getItemCount() is the adapter's item count
        boolean canSetFilter = posts.size() != postAdapter.getItemCount() && resetFilter;
        boolean setFilter = hasFilter && !searchQuery.isEmpty();

        if (canSetFilter) {
            postAdapter.setPosts(posts, true);
        }

        // Each post of the full list is checked, not only those on screen, so both a narrower and
        // a wider query work: matches are added to the adapter's list and non-matches removed.
        if (setFilter) {
            this.searchQuery = searchQuery;

            for (Post post : posts) {

                if (MediaUtils.matchesQuery(post, searchQuery)) {
                    postAdapter.getPostList().add(post);
                } else {
                    postAdapter.getPostList().remove(post);
                }
            }
        }

        // The visible list changed, so the view returns to the top.
        if (canSetFilter || setFilter) {
            scrollToTop();
        }

        // Clearing stores null, so onSaveInstanceState saves no query and a restored fragment
        // starts unfiltered.
        if (resetFilter) {
            this.searchQuery = null;
        }
    }

    /**
     * Scans the full thread list, not the filtered adapter list, and compares with equals so boxed
     * numbers match by value. Returns null when the number is not in this thread.
     */
    private Post findPost(Long postNo) {
        for (Post post : posts) {

            if (post.getPostNo().equals(postNo)) {
                return post;
            }
        }

        return null;
    }

    private void removeDecorations(RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(galleryDecoration);
        recyclerView.removeItemDecoration(dividerDecoration);
    }

    private void initAdapter() {
        // Built with span count -1; applyViewMode later swaps in a listener with its own span
        // count. The sort preference is read without a default and relies on onAttach having
        // stored one, because a missing key gives a null Integer, and unboxing it into
        // applySortOrder's int throws.
        postAdapter = new PostAdapter(createPostListener(-1), null);
        applySortOrder(PreferenceMenuMap.PREF_TO_MENU_ID.get(preferences.getString("chanburauza.key.KEY_THREAD_SORT_ORDER", null)), false);
    }

    /**
     * Reapplies the layout manager state last stored under scrollStateKey(). Nothing happens if
     * the view does not exist or no state was stored.
     */
    private void restoreScrollState() {
        if (recyclerView != null) {
            Parcelable state = ParcelableCache.getInstance().get(scrollStateKey());

            if (state != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(state);
            }
        }
    }

    /**
     * Stores the current layout manager state, so a later restoreScrollState, after a refresh or
     * when the view is recreated, returns to the same place.
     */
    private void saveScrollState() {
        if (recyclerView != null) {
            ParcelableCache.getInstance().put(scrollStateKey(),
                    recyclerView.getLayoutManager().onSaveInstanceState());
        }
    }

    /**
     * Includes the site base URL, so the same board and thread number on two sites keep separate
     * scroll states: board "g" and thread 123 give the base URL followed by "g123".
     */
    private String scrollStateKey() {
        return ApiRegistry.getInstance().getBaseUrl()
                + getArguments().getString("exampledev.chanburauza.extra.Board.BOARD")
                + getArguments().getLong("exampledev.chanburauza.extra.Post.NO");
    }

    /**
     * Cache key for the post list: board plus number, without the base URL. Board "g" and thread
     * 123 give "g123".
     */
    private String threadKey() {
        return getArguments().getString("exampledev.chanburauza.extra.Board.BOARD") + getArguments().getLong("exampledev.chanburauza.extra.Post.NO");
    }

    /**
     * Active search text, or null when no filter is applied; it is saved with the instance state.
     */
    private String searchQuery;

    /**
     * Creates the click and layout callbacks for PostHolder. Instances differ only in the value
     * getSpanCount returns, the same for all positions, which each view mode chooses.
     */
    private PostHolder.DefaultPostListener createPostListener(final int spanCount) {
        return new PostHolder.DefaultPostListener() {
            @Override
            public int getSpanCount(int position) {
                return spanCount;
            }

            @Override
            public void onItemClick(View v, int position) {

                // Check List range
                if (MediaUtils.isInRange(position, postAdapter.getItemCount())) {
                    Post post = postAdapter.getPostList().get(position);

                    // Only posts that have replies open the dialog. The dialog gets just the post
                    // number, so the full thread is placed in TrackLookup first.
                    if (!post.getReplies().isEmpty()) {
                        // Store initial thread data
                        TrackLookup.getInstance().setTracks(posts);

                        CachedRepliesDialog.newInstance(post.getPostNo())
                                .show(getFragmentManager(), "PostsDialogFragment");
                    }
                }
            }

            @Override
            public void onExtraFileClick(View view, int groupPosition, int childPosition) {
                if (MediaUtils.isInRange(groupPosition, postAdapter.getItemCount())) {
                    // The pager works on a list that Post.copyWithFiles builds from the adapter's
                    // current order, so the tapped post is located again in that copy.
                    List<Post> posts = Post.copyWithFiles(GeneralUtils.toList(postAdapter.getPostList()));
                    int index = posts.indexOf(postAdapter.getPostList().get(groupPosition));

                    if (index > -1) {
                        // The child offset is added to the post's index in the copy: index 4 with
                        // childPosition 2 opens item 6.
                        int position = index + childPosition;
                        Post post = posts.get(position);

                        // Video links open outside the app using the file name as the address;
                        // other files open in FilePagerActivity at the matching position.
                        if (MediaUtils.isYoutubeLink(post.getFileExt())) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(post.getFileName())));
                        } else {

                            Intent intent = new Intent(getContext(), FilePagerActivity.class);

                            // Save post into list for FilePagerActivity

                            PlaybackQueue.getInstance().setTracks(posts);

                            // The pager receives only a position, and the list itself goes through
                            // PlaybackQueue, so setTracks has to come before the activity starts.
                            // The result returns to onActivityResult with REQUEST_CODE.
                            intent.putExtra("chanburauza.intent.extra.POST_POSITION", position);
                            startActivityForResult(intent, FilePagerActivity.REQUEST_CODE);
                        }
                    }
                }
            }

            @Override
            public void onPostClick(View v, Long postNo) {
                // Looks the number up in the full thread, so a post hidden by the search filter
                // can still be shown.
                Post post = findPost(postNo);

                if (post != null) {
                    // Store initial thread data
                    TrackLookup.getInstance().setTracks(posts);

                    SinglePostFragment.newInstance(post.getPostNo())
                            .show(getFragmentManager(), "PostsDialogFragment");
                }
            }

            @Override
            public void onThumbnailClick(final View view, final int position) {
                if (MediaUtils.isInRange(position, postAdapter.getItemCount())) {

                    List<Post> posts = Post.copyWithFiles(GeneralUtils.toList(postAdapter.getPostList()));
                    Post post = postAdapter.getPostList().get(position);

                    if (MediaUtils.isYoutubeLink(post.getFileExt())) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(post.getFileName())));
                    } else {
                        Intent intent = new Intent(getContext(), FilePagerActivity.class);

                    /* Save posts into list for FilePagerActivity */

                        PlaybackQueue.getInstance().setTracks(posts);

                        // The copy follows the adapter's order, so posts.indexOf(post) gives the
                        // pager position of the tapped thumbnail.
                        intent.putExtra("chanburauza.intent.extra.POST_POSITION", posts.indexOf(post));
                        startActivityForResult(intent, FilePagerActivity.REQUEST_CODE);
                    }
                }

            }

            @Override
            public void onOptionsClick(View v, int position) {

                // This block checks whether a position is in List range
                if (MediaUtils.isInRange(position, postAdapter.getItemCount())) {
                    // Post menu actions are handled entirely by the host activity's
                    // ItemClickListener.
                    postActionCallback.onItemClick(v, postAdapter.getPostList().get(position));
                }
            }

            @Override
            public void onReplyClick(View v, int position) {
                if (MediaUtils.isInRange(position, postAdapter.getItemCount())) {
                    // Opens the reply editor quoting this post.
                    quotePost(postAdapter.getPostList().get(position));
                }
            }
        };
    }

    /**
     * Returns the adapter position MediaUtils reports for the post with this number; callers pass
     * that position to highlight.
     */
    public int scrollToPost(Long postNo, boolean positionAtTop) {
        return MediaUtils.scrollToPostId(postNo, recyclerView, positionAtTop, postAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter already exists from onCreate, so a recreated view reattaches the same
        // adapter and post list.
        View v = inflater.inflate(R.layout.fragment_thread, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout_thread);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadThread();
            }
        });

        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        dividerDecoration = new DividerDecoration(getContext(),
                R.dimen.list_divider_spacing, false, true, R.drawable.list_divider);
        
        recyclerView = (RecyclerView) swipeRefreshLayout.findViewById(R.id.recycler_view_posts);
        recyclerView.addItemDecoration(dividerDecoration);

        recyclerView.setAdapter(postAdapter);

        // onAttach stores a default view mode. applyViewMode replaces the layout manager and
        // listener, so it runs only after the RecyclerView and adapter are set up.
        String viewMode = preferences.getString("chanburauza.key.KEY_THREAD_CONTENT_VIEW", null);

        if (viewMode != null) {
            applyViewMode(PreferenceMenuMap.PREF_TO_MENU_ID.get(viewMode));
        }

        // If onCreate found no posts, the thread is loaded from the network. Otherwise cached
        // posts show at once, the saved query is reapplied and the spinner is hidden.
        if (posts == null) {
            loadThread();
        } else {
            filterPosts(posts, searchQuery);
            MediaUtils.setVisible(progressBar, false);
            restoreScrollState();
        }

        return v;
    }

    /**
     * Finds the rows stored in the posts table for this thread, matched by thread number, site and
     * board and ordered by date. The result returns as token 2 and fills replyNumbers.
     */
    public void queryReplies() {
        String selectionArgs[] = {
                String.valueOf(getArguments().getLong("exampledev.chanburauza.extra.Post.NO")),
                ApiRegistry.getInstance().getBaseUrl(),
                getArguments().getString("exampledev.chanburauza.extra.Board.BOARD")};

        queryHandler.startQuery(2, null,
                ChanBurauzaContentProvider.POSTS_URI, null,
                "thread_number = ? AND chan = ? AND board = ?",
                selectionArgs, "date ASC");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The number the pager returns under POST_POSITION is passed on as the post number to
        // scroll to; -1 is used when the extra is absent.
        if (requestCode == FilePagerActivity.REQUEST_CODE && data != null) {
            scrollToPost(data.getLongExtra(
                    "chanburauza.intent.extra.POST_POSITION", -1), false);
        }

        // Request code 1 is the post editor started by quotePost and reply. After a successful
        // post the thread is bookmarked if the preference allows it (on by default), and
        // ThreadBookmarkReplyService is told about this thread.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // If the post is sent successfully and auto bookmark is on, bookmark the thread

            if (preferences.getBoolean("bookmark_thread_on_reply", true)) {
                createBookmark();
            }
            
            Intent intent = new Intent(getContext(), ThreadBookmarkReplyService.class);
            intent.putExtra("exampledev.chanburauza.extra.Post.NO", getArguments().getLong("exampledev.chanburauza.extra.Post.NO"));
            intent.putExtra("exampledev.chanburauza.extra.Board.BOARD", getArguments().getString("exampledev.chanburauza.extra.Board.BOARD"));
            
            getActivity().startService(intent);
        }
    }

    /**
     * Sets the adapter comparator for a sort menu id. Any unknown id falls back to reply count
     * descending, the same as the reply count item.
     */
    public void applySortOrder(int id, boolean update) {

        switch (id) {
            case R.id.action_sort_thread_newest:
                postAdapter.setComparator(new ByKeyComparator(
                        SortComparator.Order.DESCENDING));
                break;
            case R.id.action_sort_thread_oldest:
                postAdapter.setComparator(new ByKeyComparator(
                        SortComparator.Order.ASCENDING));
                break;
            case R.id.action_sort_thread_reply_count:
                postAdapter.setComparator(new BySizeComparator(
                        SortComparator.Order.DESCENDING));
                break;
            default:
                postAdapter.setComparator(new BySizeComparator(
                        SortComparator.Order.DESCENDING));
        }

        // When update is true, the adapter's current items, including any filter, are copied out
        // from last to first and set again within one batch. They are fed back to the adapter
        // under the new comparator without reloading the thread. initAdapter passes false because
        // the adapter is still empty.
        if (update) {
            postAdapter.getPostList().beginBatchedUpdates();

            List<Post> posts = new ArrayList<>();

            for (int i = postAdapter.getItemCount() - 1; i >= 0; i--) {
                posts.add(postAdapter.getPostList().get(i));
            }

            postAdapter.setPosts(posts, false);
            postAdapter.getPostList().endBatchedUpdates();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Runs before onCreate, so preferences and queryHandler exist when initAdapter and the
        // cache lookup need them.
        queryHandler = new QueryHandler(context.getContentResolver(), queryCallback);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String sortOrder = preferences.getString("chanburauza.key.KEY_THREAD_SORT_ORDER", null);
        String sortViewMode = preferences.getString("chanburauza.key.KEY_THREAD_CONTENT_VIEW", null);

        // On first use, writes the defaults: oldest-first sort and thumbnail view. apply() updates
        // the in-memory preferences immediately, so reads in onCreate and onCreateView already see
        // these values.
        if (sortOrder == null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("chanburauza.key.KEY_THREAD_SORT_ORDER", "chanburauza.value.VALUE_THREAD_SORT_ORDER_OLDEST");
            editor.apply();
        }

        if (sortViewMode == null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("chanburauza.key.KEY_THREAD_CONTENT_VIEW", "chanburauza.value.VALUE_THREAD_VIEW_THUMBNAIL");
            editor.apply();
        }

        // The host must implement all three interfaces; otherwise attaching fails with a
        // ClassCastException whose message is the context's string form.
        try {
            postActionCallback = (ItemClickListener) context;
            downloadCallback = (ListCallback) context;
            listener = (ThreadFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString());
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The bookmark state is read again each time the menu is prepared; the bookmark item's
        // title and enabled state change later in onQueryFinished.
        queryBookmark();
    }

    private PopupMenu.OnMenuItemClickListener sortMenuListener;
    private PopupMenu.OnMenuItemClickListener viewMenuListener;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_thread, menu);
        // Kept for the QueryHandler callbacks, which look up the bookmark item in it.
        this.menu = menu;

        // Popup listeners for the sort and view menus. They check the item, notify the activity
        // and store the preference value mapped from the item id; they do not re-sort or re-layout
        // here.
        sortMenuListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                item.setChecked(true);

                listener.onSortOrderChanged(item);

                int id = item.getItemId();
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("chanburauza.key.KEY_THREAD_SORT_ORDER", PreferenceMenuMap.MENU_ID_TO_PREF.get(id));
                editor.apply();

                return true;
            }
        };

        viewMenuListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                item.setChecked(true);

                listener.onViewModeChanged(item);

                int id = item.getItemId();
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("chanburauza.key.KEY_THREAD_CONTENT_VIEW", PreferenceMenuMap.MENU_ID_TO_PREF.get(id));
                editor.apply();

                return true;
            }
        };

        MenuItem searchItem = menu.findItem(R.id.action_thread_search);

        if (searchItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            searchView.setMaxWidth(Integer.MAX_VALUE);

            // A query restored from saved state reopens the search field with its text. setQuery
            // runs before the text listener is attached below, so it does not filter again;
            // onCreateView has already applied the query when posts were loaded.
            if (searchQuery != null) {
                searchItem.expandActionView();
                searchView.setQuery(searchQuery, true);
                searchView.clearFocus();
            }

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Nothing extra is done on submit
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Filter the posts with the lower-cased query; while the thread is not loaded
                    // there is nothing to filter.
                    query = query.toLowerCase();
                    if (posts != null) {
                        filterPosts(posts, query);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Opens the site's post editor with a reduced copy of the post and the quote flag set. Request
     * code 1 routes a successful result to onActivityResult, which may bookmark the thread.
     */
    public void quotePost(Post post) {
        Post light = Post.copyLight(post);
        Intent intent = new Intent(getContext(),
                ApiRegistry.getPostActivity(ApiRegistry
                        .getInstance().getBaseUrl()));
        intent.putExtra("exampledev.chanburauza.extra.Board.BOARD", light.getBoardName());
        intent.putExtra("exampledev.chanburauza.extra.Parcelable.Post", light);
        intent.putExtra("chanburauza.intent.extra.QUOTE", true);
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_thread_refresh:
                // Saves the scroll position first, so the load callback can restore it after
                // replacing the list.
                saveScrollState();
                refresh();
                break;
            case R.id.action_thread_bookmark:
                // Disabled against repeated taps while a request runs; the queryCallback handlers
                // are where it is enabled again.
                item.setEnabled(false);

                if (bookmarked) {
                    deleteBookmark();
                } else {
                    createBookmark();
                }

                break;
            case R.id.action_thread_scroll_to_top:
                scrollToTop();
                break;
            case R.id.action_download_files:

                // Downloading and sharing need a loaded, non-empty thread; otherwise the action
                // does nothing.
                if (posts == null || posts.isEmpty()) {
                    break;
                }

                downloadCallback.onListLoaded(Post.copyWithThumbs(posts));
                break;
            case R.id.action_thread_share:

                if (posts == null || posts.isEmpty()) {
                    break;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                Long postNo = getArguments().getLong("exampledev.chanburauza.extra.Post.NO");

                // The subject of the first post is used; without one, the thread number is the
                // share subject.
                String subject = posts.get(0).getSubject();
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? String.valueOf(postNo) : subject);

                // The link comes from ApiRegistry.getImageUri with the board, the thread number
                // and a null third argument; the same call builds the browser link below.
                Uri uri = ApiRegistry.getInstance()
                        .getImageUri(getArguments().getString("exampledev.chanburauza.extra.Board.BOARD"), String.valueOf(postNo), null);

                shareIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());

                startActivity(Intent.createChooser(shareIntent, null));
                break;
            case R.id.action_thread_find_replies:
                queryReplies();
                break;
            case R.id.action_thread_scroll_to_bottom:
                scrollToBottom();
                break;
            case R.id.action_thread_open_in_browser:
                Long no = getArguments().getLong("exampledev.chanburauza.extra.Post.NO");
                uri = ApiRegistry.getInstance()
                        .getImageUri(getArguments().getString("exampledev.chanburauza.extra.Board.BOARD"), String.valueOf(no), null);

                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            case R.id.action_thread_sort:
                PopupMenu popupSort =
                        new PopupMenu(getContext(), getActivity().findViewById(R.id.action_thread_sort), Gravity.END);

                Menu genreMenu = popupSort.getMenu();
                popupSort.getMenuInflater().inflate(R.menu.menu_popup_thread_sort, genreMenu);

                popupSort.setOnMenuItemClickListener(sortMenuListener);

                // Checks the currently stored choice in the popup; findItem returns null when that
                // id is not in this menu.
                int prevId =
                        PreferenceMenuMap.PREF_TO_MENU_ID.get(preferences.getString("chanburauza.key.KEY_THREAD_SORT_ORDER", null));

                MenuItem prevMenuItem = popupSort.getMenu().findItem(prevId);

                if (prevMenuItem != null) {
                    prevMenuItem.setChecked(true);
                }

                popupSort.show();
                break;
            case R.id.action_thread_view:
                PopupMenu popupView =
                        new PopupMenu(getContext(), getActivity().findViewById(R.id.action_thread_view), Gravity.END);

                genreMenu = popupView.getMenu();
                popupView.getMenuInflater().inflate(R.menu.menu_popup_thread_view, genreMenu);

                popupView.setOnMenuItemClickListener(viewMenuListener);

                // Works like the sort popup, but the stored view mode is read with a thumbnail
                // default.
                String viewMode = preferences.getString("chanburauza.key.KEY_THREAD_CONTENT_VIEW",
                        "chanburauza.value.VALUE_THREAD_VIEW_THUMBNAIL");

                prevId = PreferenceMenuMap.PREF_TO_MENU_ID.get(viewMode);

                prevMenuItem = popupView.getMenu().findItem(prevId);

                if (prevMenuItem != null) {
                    prevMenuItem.setChecked(true);
                }

                popupView.show();
                break;
            case R.id.action_thread_reply:
                reply();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * If the layout is already refreshing, no second load starts. Otherwise the spinner is
     * switched on in a posted runnable, and the load begins there.
     */
    public void refresh() {

        // Show swipe refresh only when currently not showing

        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    loadThread();
                }
            });
        }
    }

    public void scrollToBottom() {
        if (recyclerView != null && postAdapter != null) {
            // Jumps to the last adapter item, which is the last post under the current sort and
            // filter.
            recyclerView.scrollToPosition(postAdapter.getItemCount() - 1);
        }
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager =
                    recyclerView.getLayoutManager();

            // For LinearLayoutManager and its subclasses, offset 0 puts the first item flush with
            // the top edge; other managers just bring position 0 into view.
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(0, 0);
            } else {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Replies to the thread as a whole by passing a reduced copy of the first post without the
     * quote flag; does nothing before the thread is loaded.
     */
    public void reply() {
        if (posts != null && !posts.isEmpty()) {
            Post first = posts.get(0);

            Post light = Post.copyLight(first);
            Intent intent = new Intent(getContext(), ApiRegistry.getPostActivity(ApiRegistry.getInstance().getBaseUrl()));

            intent.putExtra("exampledev.chanburauza.extra.Board.BOARD", light.getBoardName());
            intent.putExtra("exampledev.chanburauza.extra.Parcelable.Post", light);

            startActivityForResult(intent, 1);
        }
    }

    /**
     * Builds the bookmark from the first post and hands it to ThreadBookmarkCreateService. No row
     * is written here, so none of the queryCallback handlers run for this request.
     */
    public void createBookmark() {

        if (posts != null && !posts.isEmpty()) {
            ThreadBookmark positionUpdate = ThreadBookmark.fromPost(posts.get(0));

            // When the first post reports no replies, the count comes from the list instead: 25
            // loaded posts give 24 replies.
            if (positionUpdate.getReplies() == 0) {
                positionUpdate.setReplies(posts.size() - 1);
            }

            Intent intent = new Intent(getContext(), ThreadBookmarkCreateService.class);
            intent.putExtra("exampledev.chanburauza.extra.Parcelable.ThreadBookmark", positionUpdate);

            getActivity().startService(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This fragment has an options menu
        setHasOptionsMenu(true);

        // initAdapter reads preferences, so it relies on onAttach having run.
        initAdapter();

        if (savedInstanceState == null) {
            // A fresh start only uses cached posts younger than the cache time preference. Its
            // string value defaults to "300" and must parse as an integer.
            int maxTime = Integer.parseInt(preferences.getString("thread_cache_time_option", "300"));

            //noinspection unchecked
            posts = (List<Post>) TrackListCache.getInstance().getIfFresh(threadKey(), maxTime);
        } else {
            // After recreation the cached posts are used regardless of age, together with the
            // search query saved in onSaveInstanceState(Bundle).
            posts = (List<Post>) TrackListCache.getInstance().get(threadKey());
            searchQuery = savedInstanceState.getString("chanburauza.key.KEY_SEARCH_QUERY");
        }

        // Cached posts go straight into the adapter's list, so the view shows them as soon as it
        // is created.
        if (posts != null) {
            postAdapter.getPostList().addAll(posts);
        }
    }

    /**
     * Fetches the posts of this thread.
     * Without a network connection a snackbar offering a retry is shown instead.
     * */

    public void loadThread() {
        // While the progress bar shows the first load, pull-to-refresh is switched off, so a swipe
        // cannot start a second load.
        if (MediaUtils.isVisible(progressBar)) {
            swipeRefreshLayout.setEnabled(false);
        }

        if (!MediaUtils.isNetworkAvailable(getContext())) {
            MediaUtils.hideLoading(progressBar, swipeRefreshLayout);
            // Without a network the indicators are hidden and the swipe gesture re-enabled so the
            // user can try again; the retry action goes through refresh.
            swipeRefreshLayout.setEnabled(true);

            Snackbar.make(recyclerView, getString(R.string.no_internet), 0)
                    .setAction(getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refresh();
                        }
                    })
                    .show();
        } else {
            String threadNo = String.valueOf(getArguments().getLong("exampledev.chanburauza.extra.Post.NO"));
            String boardName = getArguments().getString("exampledev.chanburauza.extra.Board.BOARD");

            // The result arrives in threadLoadCallback.
            ApiRegistry.getInstance().loadThreads(boardName, threadNo, threadLoadCallback, true);
        }
    }

    public void applyViewMode(int viewModeId) {
        // The layout manager state is saved before the manager is replaced and restored
        // afterwards, so the visible position survives a mode change. Each of the four modes
        // resets decorations, sets a listener with its own span count, reattaches the adapter and
        // turns off item animations. An unknown id changes nothing but still restores the state.
        Parcelable state = recyclerView.getLayoutManager().onSaveInstanceState();
        PostHolder.DefaultPostListener listener;

        switch (viewModeId) {
            case R.id.action_thread_view_full:
                listener = createPostListener(9);

                postAdapter.setListener(listener);
                removeDecorations(recyclerView);
                recyclerView.addItemDecoration(dividerDecoration);

                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                if (posts != null) {
                    postAdapter.setPosts(posts, true);
                }

                recyclerView.setAdapter(postAdapter);
                recyclerView.setPadding(0, 0, 0, 0);
                recyclerView.setItemAnimator(null);
                break;
            case R.id.action_thread_view_thumbnail:
                listener = createPostListener(8);

                postAdapter.setListener(listener);
                removeDecorations(recyclerView);
                recyclerView.addItemDecoration(dividerDecoration);

                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                if (posts != null) {
                    postAdapter.setPosts(posts, true);
                }

                recyclerView.setAdapter(postAdapter);
                recyclerView.setPadding(0, 0, 0, 0);
                recyclerView.setItemAnimator(null);
                break;
            case R.id.action_thread_view_gallery:
                listener = createPostListener(10);

                postAdapter.setListener(listener);
                removeDecorations(recyclerView);

                recyclerView.setPadding(0, 0, 0, 0);

                // Gallery mode uses a grid sized from the gallery width dimension and spacing
                // instead of dividers; a new spacing decoration is made for each new grid manager.
                DynamicGridLayoutManager gridLayoutManager = new DynamicGridLayoutManager(
                        getContext(), R.dimen.board_post_gallery_width);
                galleryDecoration = new GridSpacingDecoration(
                        getContext(), gridLayoutManager, R.dimen.grid_list_spacing);

                recyclerView.setLayoutManager(gridLayoutManager);
                galleryDecoration.setLayoutManager(gridLayoutManager);
                recyclerView.addItemDecoration(galleryDecoration);

                if (posts != null) {
                    postAdapter.setPosts(posts, true);
                }

                recyclerView.setAdapter(postAdapter);
                recyclerView.setItemAnimator(null);
                break;
            case R.id.action_thread_view_text:
                listener = createPostListener(11);

                postAdapter.setListener(listener);
                removeDecorations(recyclerView);
                recyclerView.addItemDecoration(dividerDecoration);

                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                if (posts != null) {
                    postAdapter.setPosts(posts, true);
                }

                recyclerView.setAdapter(postAdapter);
                recyclerView.setPadding(0, 0, 0, 0);
                recyclerView.setItemAnimator(null);
                break;
        }

        recyclerView.getLayoutManager().onRestoreInstanceState(state);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /* Record the visit of this thread */

        if (savedInstanceState == null && getUserVisibleHint()) {
            // Only a fresh creation while the fragment is visible records the visit, so a
            // recreated fragment does not record it again.
            Intent intent = new Intent(getContext(), ThreadBookmarkVisitService.class);
            intent.putExtra("exampledev.chanburauza.extra.Post.NO", getArguments().getLong("exampledev.chanburauza.extra.Post.NO"));
            intent.putExtra("exampledev.chanburauza.extra.Board.BOARD", getArguments().getString("exampledev.chanburauza.extra.Board.BOARD"));
            getActivity().startService(intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The query is kept only when this fragment is visible and has loaded posts; otherwise the
        // restored fragment starts with no filter.
        if (getUserVisibleHint() && posts != null && posts.size() > 0) {
            outState.putString("chanburauza.key.KEY_SEARCH_QUERY", searchQuery);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("chanburauza.intent.action.ACTION_THREAD_BOOKMARK_CREATED");
        filter.addAction("chanburauza.intent.action.ACTION_POST_REPLY");

        // The receiver is active only between onResume() and onPause(); it is unregistered before
        // the scroll state is saved.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        // Storing the scroll state on each pause lets a return to the thread or a recreated view
        // restore it.
        saveScrollState();
        super.onPause();
    }

    /**
     * Callbacks the host activity must implement: bookmark changes, the sort and view menu choices
     * (which the fragment itself only stores as preferences), and starting the reply action mode
     * with replyActionModeCallback.
     */
    public interface ThreadFragmentListener {
        void onBookmarkAdded(Long postNo);
        void onBookmarkRemoved(Long postNo, String boardName);
        void onSortOrderChanged(MenuItem item);
        void onViewModeChanged(MenuItem item);
        void startReplyActionMode(android.support.v7.view.ActionMode.Callback callback);
    }
}
