/*
 * Shows one board's thread catalog in a RecyclerView that can be searched, sorted and laid out as
 * a list, grid, gallery or staggered grid. onAttach stores default preferences and casts the host
 * to both listener types. onCreate reads the board argument, builds the adapter with the saved
 * sort order and restores any cached posts. onCreateView builds the views, applies the saved
 * layout and starts a load when nothing was restored. The full result list is kept in posts, while
 * the adapter's sorted list holds only what is visible. filterPosts moves posts between the two
 * according to searchQuery, and loadCallback refills both after every load.
 */
package melrorix.chanburauza.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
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
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.ui.thread.PostAdapter;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.MediaUtils;
import melrorix.chanburauza.utilities.PreferenceMenuMap;
import melrorix.chanburauza.utilities.cache.SingleTrackListCache;
import melrorix.chanburauza.utilities.e.ItemClickListener;
import melrorix.chanburauza.utilities.e.ResultCallback;
import melrorix.chanburauza.utilities.comparators.ByIdComparator;
import melrorix.chanburauza.utilities.comparators.ByDeletedImagesComparator;
import melrorix.chanburauza.utilities.comparators.ByLastVisitComparator;
import melrorix.chanburauza.utilities.comparators.ByUnseenCountComparator;
import melrorix.chanburauza.utilities.comparators.ByDeletedRepliesComparator;
import melrorix.chanburauza.utilities.comparators.SortComparator;
import melrorix.chanburauza.utilities.decoration.DividerDecoration;
import melrorix.chanburauza.utilities.decoration.GridSpacingDecoration;
import melrorix.chanburauza.utilities.decoration.SpacingDecoration;
import melrorix.chanburauza.utilities.layoutmanagers.DynamicGridLayoutManager;
import melrorix.chanburauza.viewholders.PostHolder.DefaultPostListener;

/**
 * The host activity must implement both OnBoardActionListener and ItemClickListener; onAttach
 * throws a ClassCastException otherwise.
 */
public class BoardFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Full, unfiltered catalog from the last successful load or cache restore; null until one of
     * those happens. The adapter may show only a subset of it.
     */
    private List<Post> posts;
    private Board board;
    /**
     * Current non-empty search text, or null when no search is active; re-applied after every load
     * and restored into the SearchView when the menu is built.
     */
    private String searchQuery;
    /**
     * Set in onAttach and read by setupAdapter, onCreateView and the popup menus; it holds the
     * content view and sort order as preference strings.
     */
    private SharedPreferences prefs;

    /**
     * One adapter serves every layout; it is created in onCreate before any view exists, and
     * setContentView only swaps its listener and re-attaches it.
     */
    private PostAdapter adapter;

    /*
     * decorations to apply as styles for various layouts
     */
    private SpacingDecoration paddingDecoration;
    private DividerDecoration dividerDecoration;
    private GridSpacingDecoration spacingDecoration;
    /**
     * Replaced each time a grid or gallery layout is chosen, so spacingDecoration is pointed at
     * the new instance whenever that happens.
     */
    private DynamicGridLayoutManager gridLayoutManager;

    /**
     * Built in onCreateOptionsMenu; they don't change the adapter or layout themselves but pass
     * the chosen item to actionListener and store the matching preference string.
     */
    private PopupMenu.OnMenuItemClickListener sortMenuListener, viewMenuListener;
    /**
     * The host cast to ItemClickListener in onAttach; it receives options clicks from the list
     * layout.
     */
    private ItemClickListener postClickListener;

    /**
     * The list-layout listener built in setupAdapter, reinstalled whenever the list view is
     * chosen.
     */
    private DefaultPostListener itemClickListener;
    private OnBoardActionListener actionListener;

    /**
     * Filters on every keystroke; submit returns false, so the SearchView keeps its default submit
     * handling.
     */
    private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Lowercased before filtering, so the stored searchQuery is always lowercase as well.
            newText = newText.toLowerCase();
            filterPosts(posts, newText);
            return true;
        }
    };

    /**
     * Called before each layout adds its own decoration, so decorations from the previous layout
     * don't remain on the list.
     */
    private void removeDecorations(RecyclerView list) {
        list.removeItemDecoration(paddingDecoration);
        list.removeItemDecoration(dividerDecoration);
        list.removeItemDecoration(spacingDecoration);
    }

    /**
     * Handles three cases: a null query changes nothing; an empty query may restore the full list
     * and then clears searchQuery; a non-empty query tests every post of the full list against it.
     * For example, with 50 posts and 12 shown after a search, clearing the text reloads all 50,
     * schedules a scroll to the top and sets searchQuery to null.
     */
    private void filterPosts(List<Post> posts, String newQuery) {
        if (posts != null) {
            boolean hasQuery = newQuery != null;
            boolean hasEmptyQuery = hasQuery && newQuery.isEmpty();
            // Clearing the search restores the full list only when posts.size() differs from
            // adapter.getItemCount(), so clearing a search that never narrowed anything does no work.
            boolean reloaded = posts.size() != adapter.getItemCount() && hasEmptyQuery;
            // Only a non-empty query narrows the list and becomes the stored searchQuery.
            boolean filter = hasQuery && !newQuery.isEmpty();

            if (reloaded) {
                adapter.setPosts(posts, true);
            }

            if (filter) {
                searchQuery = newQuery;
                // Each post of the full list is tested rather than only the visible ones, so posts
                // hidden by an earlier, narrower query come back when they match the new one.
                for (Post thread : posts) {
                    if (MediaUtils.matchesQuery(thread, newQuery)) {
                        adapter.getSortedList().add(thread);
                    } else {
                        adapter.getSortedList().remove(thread);
                    }
                }
            }

            /*
             * if the data set was modified at all, then we reset the postion of the list
             */
            if (reloaded || filter) {
                scheduleScrollReset();
            }

            // Clearing this after the empty-query case means onSaveInstanceState and
            // onCreateOptionsMenu see no active search afterwards.
            if (hasEmptyQuery) {
                searchQuery = null;
            }
        }
    }

    private void scheduleScrollReset() {
        if (recyclerView != null) {
            // Waits one medium animation duration after the list change before jumping.
            // recyclerView can still be null here because filterPosts also runs from onCreate(Bundle),
            // before the view is created.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToTop();
                }
            }, getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        }
    }

    /**
     * Checks each layout manager type and scrolls to position 0 with no offset; a manager that
     * matches none of the checks isn't moved.
     */
    private void scrollToTop() {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager)manager).scrollToPositionWithOffset(0, 0);
        }

        if (manager instanceof LinearLayoutManager) {
            ((LinearLayoutManager)manager).scrollToPositionWithOffset(0, 0);
        }

        if (manager instanceof GridLayoutManager) {
            ((GridLayoutManager)manager).scrollToPositionWithOffset(0, 0);
        }
    }

    /**
     * Jumps to the last adapter position, count minus one, without animation; nothing happens
     * before the view or adapter exists.
     */
    private void scrollToBottom() {
        if (recyclerView != null && adapter != null) {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Creates the list-layout listener and the adapter, then applies the stored sort order without
     * reversing. It runs from onCreate, so no views exist yet.
     */
    private void setupAdapter() {
        itemClickListener = new DefaultPostListener() {

            @Override
            public void onItemClick(View v, int position) {
                // The position indexes the adapter's sorted list, the filtered and sorted view,
                // not the full posts list.
                Post thread = adapter.getSortedList().get(position);
                actionListener.onPostSelected(thread);
            }

            @Override
            public int getSpanCount(int position) {
                return 4;
            }

            @Override
            public void onThumbnailClick(View v, int position) {
                // A thumbnail click behaves exactly like a click on the row.
                onItemClick(v, position);
            }

            @Override
            public void onOptionsClick(View v, int position) {
                // Only the list layout forwards the options click to the host's ItemClickListener;
                // the grid listeners do not override it.
                postClickListener.onItemClick(v, adapter.getSortedList().get(position));
            }

        };

        adapter = new PostAdapter(itemClickListener, null);

        /*
         * restores the saved sort order
         */
        String sortOrder = prefs.getString("chanburauza.key.KEY_BOARD_SORT_ORDER", null);
        // Turns the stored preference string back into a menu id; setSortOrder receives reverse as
        // false, so only the comparator is set.
        int sortOrderId = PreferenceMenuMap.PREF_TO_MENU_ID.get(sortOrder);
        setSortOrder(sortOrderId, false);
    }

    /**
     * Builds the click listener for the grid, gallery and staggered layouts; type is returned as
     * the span count for every position, and thumbnail clicks behave like item clicks.
     */
    private DefaultPostListener createItemListener(int type) {
        return new DefaultPostListener() {

            @Override
            public void onItemClick(View v, int position) {
                // Only positions that MediaUtils.isInRange accepts for the current item count are
                // looked up, so a click on a position outside the list selects nothing.
                if (MediaUtils.isInRange(position, adapter.getItemCount())) {
                    Post thread = adapter.getSortedList().get(position);
                    actionListener.onPostSelected(thread);
                }
            }

            @Override
            public int getSpanCount(int position) {
                return type;
            }

            @Override
            public void onThumbnailClick(View v, int position) {
                onItemClick(v, position);
            }

        };
    }

    /**
     * Applies the same pixel size, read from the dimension resource, on all four sides.
     */
    private void applyPadding(int id) {
        int padding = GeneralUtils.getDimensionPixelSize(getResources(), id);
        recyclerView.setPadding(padding, padding, padding, padding);
    }

    /**
     * Divides the screen width in pixels by the item width resource and returns at least 2. With a
     * 1080 px screen, a 300 px item gives 3 columns, a 500 px item gives 2, and a 700 px item
     * gives 1, which is raised to 2.
     */
    private int calculateColumns(int id) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int columns = metrics.widthPixels/GeneralUtils.getDimensionPixelSize(getResources(), id);
        return columns >= 2 ? columns : 2;
    }

    /**
     * Delegates to MediaUtils.scrollToPostId, which works on this fragment's list and adapter.
     */
    public int getPostPosition(Long postId, boolean largeScroll) {
        return MediaUtils.scrollToPostId(postId, recyclerView, largeScroll, adapter);
    }
    
    /**
     * Builds the views, creates the decorations that setContentView adds and removes, applies the
     * stored layout, and either starts a load or hides the progress bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_board, container, false);

        swipeRefresh = (SwipeRefreshLayout)layout.findViewById(R.id.swipe_refresh_layout_board);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPosts();
            }
        });

        progressBar = (ProgressBar)layout.findViewById(R.id.progress_bar);

        // These must exist before setContentView runs further down, because every layout case
        // removes all three decorations and adds one of them.
        gridLayoutManager = new DynamicGridLayoutManager(getContext(), R.dimen.board_post_grid_width);
        paddingDecoration = new SpacingDecoration(getContext(), R.dimen.list_padding);
        dividerDecoration = new DividerDecoration(getContext(), R.dimen.list_divider_spacing, false, true, R.drawable.background_list_divider);
        spacingDecoration = new GridSpacingDecoration(getContext(), gridLayoutManager, R.dimen.grid_list_spacing);

        recyclerView = (RecyclerView)swipeRefresh.findViewById(R.id.recycler_view_threads);
        // The adapter is attached before any layout manager is chosen; setContentView attaches it
        // again after installing its manager.
        recyclerView.setAdapter(adapter);

        String viewPref = prefs.getString("chanburauza.key.KEY_BOARD_CONTENT_VIEW", null);
        // An unmatched id leaves the layout unchanged. onAttach(Context) has already stored a default
        // view, so viewPref is normally set.
        if (viewPref != null) {
            int viewOption = PreferenceMenuMap.PREF_TO_MENU_ID.get(viewPref);
            setContentView(viewOption);
        }

        // posts is non-null only when onCreate(Bundle) restored it from the cache. Then nothing is loaded
        // and the progress bar is simply hidden.
        if (posts == null) {
            loadPosts();
        } else {
            MediaUtils.setVisible(progressBar, false);
        }

        return layout;
    }

    /**
     * While the first-load progress bar is visible, pull-to-refresh is disabled. When there is no
     * network, loading is hidden and a snackbar offers a retry through refresh(); otherwise the
     * catalog request is sent and its result arrives in loadCallback.
     */
    public void loadPosts() {
        if (MediaUtils.isVisible(progressBar)) {
            swipeRefresh.setEnabled(false);
        }

        if (!MediaUtils.isNetworkAvailable(getContext())) {
            MediaUtils.hideLoading(progressBar, swipeRefresh);
            // A duration of 0 equals Snackbar.LENGTH_LONG.
            Snackbar.make(recyclerView, getString(R.string.no_internet), 0)
                    .setAction(getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refresh();
                        }
                    }).show();
            return;
        }

        ApiRegistry.getInstance().loadCatalog(board.getCode(), loadCallback);
    }

    /**
     * Every branch first checks isAdded, because the result can arrive after the fragment is
     * detached, when getResources and getString would throw.
     */
    private ResultCallback<List<Post>> loadCallback = new ResultCallback<List<Post>>() {

        @Override
        public void onSuccess(List<Post> list) {
            if (isAdded()) {
                MediaUtils.hideLoading(progressBar, swipeRefresh);

                // A non-null posts list means earlier data exists, so the snackbar reports the
                // size of Post.difference(posts, list), and its View action scrolls to the first
                // entry of that difference.
                if (posts != null) {
                    final List<Post> mNewPosts = Post.difference(posts, list);

                    int count = mNewPosts.size();
                    String message = getResources().getQuantityString(R.plurals.plurals_new_posts, count, count);

                    // Zero would otherwise produce a plural string, so a dedicated message
                    // replaces it.
                    if (count == 0) {
                        message = getResources().getString(R.string.no_new_posts);
                    }

                    Snackbar snackbar = Snackbar.make(recyclerView, message, 0);
                    if (count > 0) {
                        snackbar.setAction("View", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getPostPosition(mNewPosts.get(0).getPostNo(), false);
                            }
                        });
                    }

                    snackbar.show();
                }

                // The layout manager's state is saved before the data is replaced and restored
                // after, so a reload keeps the scroll position. When a search is active,
                // filterPosts still schedules a delayed scroll to the top after this restore.
                Parcelable layoutState = recyclerView.getLayoutManager().onSaveInstanceState();

                // The result is copied into a new list owned by this fragment instead of keeping
                // the callback's list.
                posts = new ArrayList<>();
                posts.addAll(list);
                adapter.setPosts(posts, true);

                filterPosts(posts, searchQuery);
                recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
            }
        }

        @Override
        public void onError(int code, String readable) {
            if (isAdded()) {
                MediaUtils.hideLoading(progressBar, swipeRefresh);
                // The error code and text are combined by MediaUtils.formatCountLabel into one
                // snackbar message.
                Snackbar.make(recyclerView, MediaUtils.formatCountLabel(code, readable), 0).show();
            }
        }

        @Override
        public void onMessage(String readable) {
            if (isAdded()) {
                MediaUtils.hideLoading(progressBar, swipeRefresh);
                Snackbar.make(recyclerView, readable, 0).show();
            }
        }

    };

    /**
     * Sets the adapter's comparator from a sort menu id. When reverse is true, it also takes every
     * item out of the sorted list from last to first inside one batch and hands the result back
     * through setPosts without the adapter's reload flag. For example, A, B, C becomes the list C,
     * B, A before setPosts sees it.
     */
    public void setSortOrder(int sortOrder, boolean reverse) {
        switch (sortOrder) {
            case R.id.action_sort_catalog_last_reply:
                adapter.setComparator(new ByLastVisitComparator(SortComparator.Order.DESCENDING));
                break;
            case R.id.action_sort_catalog_creation_date:
                adapter.setComparator(new ByIdComparator(SortComparator.Order.DESCENDING));
                break;
            case R.id.action_sort_catalog_reply_count:
                adapter.setComparator(new ByDeletedRepliesComparator(SortComparator.Order.DESCENDING));
                break;
            case R.id.action_sort_catalog_image_count:
                adapter.setComparator(new ByDeletedImagesComparator(SortComparator.Order.DESCENDING));
                break;
            case R.id.action_sort_catalog_quote_count:
                adapter.setComparator(new ByUnseenCountComparator(SortComparator.Order.DESCENDING));
                break;
            // Unknown ids fall back to reply count, the same order that onAttach(Context) stores as the
            // default.
            default:
                adapter.setComparator(new ByDeletedRepliesComparator(SortComparator.Order.DESCENDING));
                break;
        }

        if (reverse) {
            // Batching makes the removals and the re-add arrive at the adapter as one combined
            // change.
            adapter.getSortedList().beginBatchedUpdates();
            List<Post> tempOrder = new ArrayList<>();
            for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
                tempOrder.add(adapter.getSortedList().removeItemAt(i));
            }
            adapter.setPosts(tempOrder, false);
            adapter.getSortedList().endBatchedUpdates();
            scheduleScrollReset();
        }
    }

    /**
     * Writes default content view and sort order strings only when the keys are missing.
     * SharedPreferences.apply updates the in-memory values at once, so the reads in onCreate and
     * onCreateView already see the defaults.
     */
    @Override
    public void onAttach(Context mContext) {
        super.onAttach(mContext);

        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String content = prefs.getString("chanburauza.key.KEY_BOARD_CONTENT_VIEW", null);
        String sort = prefs.getString("chanburauza.key.KEY_BOARD_SORT_ORDER", null);

        if (content == null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("chanburauza.key.KEY_BOARD_CONTENT_VIEW", "chanburauza.value.VALUE_CATALOG_CONTENT_VIEW_GRID");
            editor.apply();
        }

        if (sort == null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("chanburauza.key.KEY_BOARD_SORT_ORDER", "chanburauza.value.VALUE_CATALOG_SORT_ORDER_REPLY_COUNT");
            editor.apply();
        }

        // Both casts share one try, so if the host lacks either interface, the exception is
        // rethrown with the host's toString as its message.
        try {
            actionListener = (OnBoardActionListener)mContext;
            postClickListener = (ItemClickListener)mContext;
        } catch (ClassCastException e) {
            throw new ClassCastException(mContext.toString());
        }
    }

    /**
     * Inflates the board menu, builds the two popup listeners and restores any active search into
     * the SearchView.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_board, menu);
        sortMenuListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sort listener notifies the host first and then stores the preference; the
                // view listener below notifies before checking the item. Neither calls
                // setSortOrder or setContentView directly.
                item.setChecked(true);
                actionListener.onSortSelected(item);

                int menuId = item.getItemId();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("chanburauza.key.KEY_BOARD_SORT_ORDER",
                        PreferenceMenuMap.MENU_ID_TO_PREF.get(menuId));
                editor.apply();
                return true;
            }
        };

        viewMenuListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int menuId = item.getItemId();
                actionListener.onContentViewSelected(menuId);
                item.setChecked(true);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("chanburauza.key.KEY_BOARD_CONTENT_VIEW",
                        PreferenceMenuMap.MENU_ID_TO_PREF.get(menuId));
                editor.apply();
                return true;
            }
        };

        MenuItem item = menu.findItem(R.id.action_catalog_search);
        if (item != null) {
            SearchView searchView = (SearchView)MenuItemCompat.getActionView(item);
            // Removes the SearchView's default width limit.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            if (searchQuery != null) {
                item.expandActionView();
                searchView.setQuery(searchQuery, true);
                searchView.clearFocus();
            }
            // The listener is attached after setQuery, so restoring the saved text does not run
            // filterPosts a second time.
            searchView.setOnQueryTextListener(searchListener);
        }
    }

    /**
     * The sort and view popups are anchored to the toolbar item's view, found by the menu id, and
     * pre-check the item that matches the stored preference.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int menuId = item.getItemId();

        switch (menuId) {
            case R.id.action_catalog_sort:
                PopupMenu popupSort = new PopupMenu(getContext(), getActivity().findViewById(menuId), Gravity.END);
                popupSort.getMenuInflater().inflate(R.menu.menu_popup_catalog_sort, popupSort.getMenu());
                popupSort.setOnMenuItemClickListener(sortMenuListener);

                String sortOrder = prefs.getString("chanburauza.key.KEY_BOARD_SORT_ORDER", null);
                int sortOrderId = PreferenceMenuMap.PREF_TO_MENU_ID.get(sortOrder);

                // The stored id may not be in this popup's menu, so the check is skipped when
                // findItem returns null.
                MenuItem sortMenuItem = popupSort.getMenu().findItem(sortOrderId);
                if (sortMenuItem != null) {
                    sortMenuItem.setChecked(true);
                }

                popupSort.show();
                break;

            case R.id.action_catalog_view:
                PopupMenu popupView = new PopupMenu(getContext(), getActivity().findViewById(menuId), Gravity.END);
                popupView.getMenuInflater().inflate(R.menu.menu_popup_board_view, popupView.getMenu());
                popupView.setOnMenuItemClickListener(viewMenuListener);

                String contentView = prefs.getString("chanburauza.key.KEY_BOARD_CONTENT_VIEW", null);
                int viewId = PreferenceMenuMap.PREF_TO_MENU_ID.get(contentView);

                MenuItem viewItem = popupView.getMenu().findItem(viewId);
                if (viewItem != null) {
                    viewItem.setChecked(true);
                }

                popupView.show();
                break;

            case R.id.action_catalog_refresh:
                refresh();
                break;

            case R.id.action_catalog_scroll_to_top:
                scrollToTop();
                break;

            case R.id.action_catalog_scroll_to_bottom:
                scrollToBottom();
                break;

            case R.id.action_catalog_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, board.getTitle());
                // The shared text is the thread URI that ApiRegistry builds for this board's code.
                shareIntent.putExtra(Intent.EXTRA_TEXT, ApiRegistry.getInstance().getThreadUri(board.getCode()).toString());
                startActivity(Intent.createChooser(shareIntent, null));
                break;

            case R.id.action_catalog_open_in_browser:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        ApiRegistry.getInstance().getThreadUri(board.getCode())));
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Posting to the SwipeRefreshLayout's queue makes the spinner start and the load run on a
     * later turn of the UI thread rather than inside the caller.
     */
    public void refresh() {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                loadPosts();
            }
        });
    }

    /**
     * Creates the fragment with the board stored as a Parcelable argument, which onCreate reads
     * back.
     */
    public static BoardFragment newInstance(Parcelable board) {
        Bundle args = new Bundle();
        // onCreate(Bundle) reads the board back with this exact key, so both strings must stay the same.
        args.putParcelable("exampledev.chanburauza.extra.Parcelable.Board", board);

        BoardFragment fragment = new BoardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        board = args.getParcelable("exampledev.chanburauza.extra.Parcelable.Board");

        // setupAdapter reads prefs, so it depends on onAttach(Context) having set prefs and written the
        // default sort key first.
        setupAdapter();

        if (savedState != null) {
            // The cached list is removed as it is read, so the cache holds at most the last saved
            // board. If nothing was cached, posts stays null and onCreateView(LayoutInflater, ...) starts a
            // fresh load.
            posts = (List<Post>)SingleTrackListCache.getInstance().remove(board.getCode());
            if (posts != null) {
                // The cached list goes straight into the adapter's sorted list before any view
                // exists; filterPosts then hides what the restored query doesn't match.
                adapter.getSortedList().addAll(posts);
                // The query is restored only together with a cached list, because onSaveInstanceState(Bundle) writes
                // it only when it caches one.
                searchQuery = savedState.getString("chanburauza.key.KEY_SEARCH_QUERY");
                filterPosts(posts, searchQuery);
            }
        }
    }

    /**
     * Callbacks the host implements for selecting a post and for choices made in the content view
     * and sort popups.
     */
    public interface OnBoardActionListener {

        public void onPostSelected(Post post);

        public void onContentViewSelected(int menuId);

        public void onSortSelected(MenuItem item);

    }

    /**
     * Switches the layout for a content view menu id. Each case installs a click listener, removes
     * all decorations, sets a new layout manager, re-attaches the adapter and sets the item
     * animator. Only the two staggered layouts use DefaultItemAnimator; the others turn animation
     * off. An id that matches no case leaves the list unchanged.
     */
    public void setContentView(int viewId) {
        switch (viewId) {
            case R.id.action_content_view_list:
                adapter.setPostListener(itemClickListener);
                removeDecorations(recyclerView);
                // The list layout clears the padding a staggered layout may have set through
                // applyPadding.
                recyclerView.setPadding(0, 0, 0, 0);

                LinearLayoutManager listManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(listManager);
                recyclerView.setAdapter(adapter);
                recyclerView.addItemDecoration(dividerDecoration);
                recyclerView.setItemAnimator(null);
                break;
            case R.id.action_content_view_staggered_grid:
                DefaultPostListener staggeredItem = createItemListener(3);
                adapter.setPostListener(staggeredItem);
                removeDecorations(recyclerView);

                recyclerView.addItemDecoration(paddingDecoration);

                // The second argument, 1, is StaggeredGridLayoutManager.VERTICAL; the column count
                // comes from calculateColumns.
                StaggeredGridLayoutManager staggeredManager = new StaggeredGridLayoutManager(
                        calculateColumns(R.dimen.board_post_grid_width), 1);
                recyclerView.setLayoutManager(staggeredManager);
                recyclerView.setAdapter(adapter);
                applyPadding(R.dimen.list_padding);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                break;
            case R.id.action_content_view_staggered_gallery:
                DefaultPostListener swapItem = createItemListener(7);
                adapter.setPostListener(swapItem);
                removeDecorations(recyclerView);

                recyclerView.addItemDecoration(paddingDecoration);

                StaggeredGridLayoutManager swapManager = new StaggeredGridLayoutManager(
                        calculateColumns(R.dimen.board_post_grid_width), 1);
                recyclerView.setLayoutManager(swapManager);
                recyclerView.setAdapter(adapter);
                applyPadding(R.dimen.list_padding);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                break;
            case R.id.action_content_view_grid:
                DefaultPostListener gridItem = createItemListener(5);
                adapter.setPostListener(gridItem);
                removeDecorations(recyclerView);
                recyclerView.setPadding(0, 0, 0, 0);

                // A new manager is built each time, so spacingDecoration is pointed at it;
                // otherwise the decoration would keep the manager it was built with in
                // onCreateView.
                gridLayoutManager = new DynamicGridLayoutManager(getContext(), R.dimen.board_post_grid_width);
                recyclerView.setLayoutManager(gridLayoutManager);
                spacingDecoration.setLayoutManager(gridLayoutManager);
                recyclerView.addItemDecoration(spacingDecoration);
                recyclerView.setAdapter(adapter);
                recyclerView.setItemAnimator(null);
                break;
            case R.id.action_content_view_gallery:
                DefaultPostListener galleryItem = createItemListener(6);
                adapter.setPostListener(galleryItem);
                removeDecorations(recyclerView);
                recyclerView.setPadding(0, 0, 0, 0);

                // The gallery uses the same grid setup as the grid case but takes its item width
                // from the gallery dimension.
                gridLayoutManager = new DynamicGridLayoutManager(getContext(), R.dimen.board_post_gallery_width);
                recyclerView.setLayoutManager(gridLayoutManager);
                spacingDecoration.setLayoutManager(gridLayoutManager);
                recyclerView.addItemDecoration(spacingDecoration);
                recyclerView.setAdapter(adapter);
                recyclerView.setItemAnimator(null);
                break;
        }
    }

    /**
     * Only when the fragment is visible to the user is a non-empty posts list copied into
     * SingleTrackListCache under the board's code, with the query saved next to it. onCreate
     * removes that entry again. An empty list is not cached, so such a restore loads fresh data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (getUserVisibleHint()) {
            if (posts != null && posts.size() > 0) {
                ArrayList<Post> tempList = new ArrayList<>();
                tempList.addAll(posts);

                SingleTrackListCache.getInstance().put(board.getCode(), tempList);
                outState.putString("chanburauza.key.KEY_SEARCH_QUERY", searchQuery);
            }
        } else {
            SingleTrackListCache.getInstance().get(board.getCode());
        }
    }

}
