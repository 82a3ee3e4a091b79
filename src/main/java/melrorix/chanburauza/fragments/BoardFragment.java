package melrorix.chanburauza.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.b.n;
import android.support.v4.view.r;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.aj;
import android.support.v7.widget.ay;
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
import melrorix.chanburauza.utilities.comparators.ByImageCountComparator;
import melrorix.chanburauza.utilities.comparators.ByLastReplyComparator;
import melrorix.chanburauza.utilities.comparators.ByQuoteCountComparator;
import melrorix.chanburauza.utilities.comparators.ByReplyCountComparator;
import melrorix.chanburauza.utilities.comparators.SortComparator;
import melrorix.chanburauza.utilities.decoration.DividerDecoration;
import melrorix.chanburauza.utilities.decoration.GridSpacingDecoration;
import melrorix.chanburauza.utilities.decoration.SpacingDecoration;
import melrorix.chanburauza.utilities.layoutmanagers.DynamicGridLayoutManager;
import melrorix.chanburauza.viewholders.DefaultPostListener;

public class BoardFragment extends n {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private List<Post> posts;
    private Board board;
    private String searchQuery;
    private SharedPreferences prefs;

    private PostAdapter adapter;

    /*
     * decorations to apply as styles for various layouts
     */
    private SpacingDecoration paddingDecoration;
    private DividerDecoration dividerDecoration;
    private GridSpacingDecoration spacingDecoration;
    private DynamicGridLayoutManager gridLayoutManager;

    private ay.b_2 sortMenuListener, viewMenuListener;
    private ItemClickListener postClickListener;

    private DefaultPostListener itemClickListener;
    private OnBoardActionListener actionListener;

    private SearchView.c_2 searchListener = new SearchView.c_2() {
        @Override
        public boolean a(String query) {
            // Submitting is left to the default handling; filtering already follows each text
            // change.
            return false;
        }

        @Override
        public boolean b(String newText) {
            // Lower-casing the text here means MediaUtils.matchesQuery always gets lower-case
            // input.
            newText = newText.toLowerCase();
            filterPosts(posts, newText);
            return true;
        }
    };

    private void removeDecorations(RecyclerView list) {
        list.b(paddingDecoration);
        list.b(dividerDecoration);
        list.b(spacingDecoration);
    }

    private void filterPosts(List<Post> posts, String newQuery) {
        if (posts != null) {
            // A null query (no search active) leaves the list alone; an empty query ends the
            // search; any other text filters post by post.
            boolean hasQuery = newQuery != null;
            boolean hasNullQuery = hasQuery && newQuery.isEmpty();
            // Clearing the search restores the full list only when posts.size() differs from
            // adapter.a(), so clearing a search that never narrowed anything does no work.
            boolean reloaded = posts.size() != adapter.a() && hasNullQuery;
            boolean filter = hasQuery && !newQuery.isEmpty();

            if (reloaded) {
                adapter.setPosts(posts, true);
            }

            if (filter) {
                searchQuery = newQuery;
                // Each post is added to or removed from the sorted list on its own, so the adapter
                // keeps the posts that match in comparator order.
                for (Post thread : posts) {
                    if (MediaUtils.matchesQuery(thread, newQuery)) {
                        adapter.getSortedList().a(thread);
                    } else {
                        adapter.getSortedList().b(thread);
                    }
                }
            }

            /*
             * if the data set was modified at all, then we reset the postion of the list
             */
            if (reloaded || filter) {
                scheduleScrollReset();
            }

            // searchQuery is cleared last, after the empty-query branch has used it, so a later
            // reload does not re-apply the old filter.
            if (hasNullQuery) {
                searchQuery = null;
            }
        }
    }

    private void scheduleScrollReset() {
        if (recyclerView != null) {
            // Waits one medium animation duration after the list change before jumping.
            // recyclerView can still be null here because filterPosts also runs from b(Bundle),
            // before the view is created.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToTop();
                }
            }, k().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        }
    }

    private void scrollToTop() {
        RecyclerView.h manager = recyclerView.getLayoutManager();
        if (manager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager)manager).a(0, 0);
        }

        if (manager instanceof LinearLayoutManager) {
            ((LinearLayoutManager)manager).b(0, 0);
        }

        if (manager instanceof GridLayoutManager) {
            ((GridLayoutManager)manager).b(0, 0);
        }
    }

    private void scrollToBottom() {
        if (recyclerView != null && adapter != null) {
            recyclerView.a(adapter.a() - 1);
        }
    }

    private void setupAdapter() {
        itemClickListener = new DefaultPostListener() {

            @Override
            public void onClick(View v, int position) {
                Post thread = adapter.getSortedList().b(position);
                actionListener.onPostSelected(thread);
            }

            @Override
            public int getViewType(int position) {
                return 4;
            }

            @Override
            public void onSecondaryClick(View v, int position) {
                onClick(v, position);
            }

            @Override
            public void onExtraClick(View v, int position) {
                // Only the list layout forwards the extra click to the host's ItemClickListener;
                // the grid listeners do not override it.
                postClickListener.onItemClick(v, adapter.getSortedList().b(position));
            }

        };

        adapter = new PostAdapter(itemClickListener, null);

        /*
         * restores the saved sort order
         */
        String sortOrder = prefs.getString("chanburauza.key.KEY_BOARD_SORT_ORDER", null);
        int sortOrderId = PreferenceMenuMap.PREF_TO_MENU_ID.get(sortOrder);
        setSortOrder(sortOrderId, false);
    }

    private DefaultPostListener createItemListener(int type) {
        return new DefaultPostListener() {

            @Override
            public void onClick(View v, int position) {
                // Positions outside the range checked here are ignored rather than looked up.
                if (MediaUtils.isInRange(position, adapter.a())) {
                    Post thread = adapter.getSortedList().b(position);
                    actionListener.onPostSelected(thread);
                }
            }

            @Override
            public int getViewType(int position) {
                return type;
            }

            @Override
            public void onSecondaryClick(View v, int position) {
                onClick(v, position);
            }

        };
    }

    private void applyPadding(int id) {
        int padding = GeneralUtils.getDimensionPixelSize(m(), id);
        recyclerView.setPadding(padding, padding, padding, padding);
    }

    private int calculateColumns(int id) {
        DisplayMetrics metrics = new DisplayMetrics();
        l().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Columns equal screen width divided by the item width, never fewer than two. For example,
        // 1080 px over 300 px gives 3, and 1080 px over 600 px gives 1, which is raised to 2.
        int columns = metrics.widthPixels/GeneralUtils.getDimensionPixelSize(m(), id);
        return columns >= 2 ? columns : 2;
    }

    public int getPostPosition(Long postId, boolean largeScroll) {
        return MediaUtils.scrollToPostId(postId, recyclerView, largeScroll, adapter);
    }
    
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_board, container, false);

        swipeRefresh = (SwipeRefreshLayout)layout.findViewById(R.id.swipe_refresh_layout_board);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.b_2() {
            @Override
            public void a() {
                loadPosts();
            }
        });

        progressBar = (ProgressBar)layout.findViewById(R.id.progress_bar);

        gridLayoutManager = new DynamicGridLayoutManager(k(), R.dimen.board_post_grid_width);
        paddingDecoration = new SpacingDecoration(k(), R.dimen.list_padding);
        dividerDecoration = new DividerDecoration(k(), R.dimen.list_divider_spacing, false, true, R.drawable.background_list_divider);
        spacingDecoration = new GridSpacingDecoration(k(), gridLayoutManager, R.dimen.grid_list_spacing);

        recyclerView = (RecyclerView)swipeRefresh.findViewById(R.id.recycler_view_threads);
        recyclerView.setAdapter(adapter);

        String viewPref = prefs.getString("chanburauza.key.KEY_BOARD_CONTENT_VIEW", null);
        // An unmatched id leaves the layout unchanged. a(Context) has already stored a default
        // view, so viewPref is normally set.
        if (viewPref != null) {
            int viewOption = PreferenceMenuMap.PREF_TO_MENU_ID.get(viewPref);
            setContentView(viewOption);
        }

        // posts is non-null only when b(Bundle) restored it from the cache. Then nothing is loaded
        // and the progress bar is simply hidden.
        if (posts == null) {
            loadPosts();
        } else {
            MediaUtils.setVisible(progressBar, false);
        }

        return layout;
    }

    public void loadPosts() {
        // While the progress bar shows, pull-to-refresh is turned off so a swipe cannot start a
        // second load during the first.
        if (MediaUtils.isVisible(progressBar)) {
            swipeRefresh.setEnabled(false);
        }

        // Without a network no request is made. The retry action goes through refresh so the
        // spinner shows again.
        if (!MediaUtils.isNetworkAvailable(k())) {
            MediaUtils.hideLoading(progressBar, swipeRefresh);
            Snackbar.a(recyclerView, a(R.string.no_internet), 0)
                    .a(a(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refresh();
                        }
                    }).b();
            return;
        }

        ApiRegistry.getInstance().loadCatalog(board.getCode(), loadCallback);
    }

    private ResultCallback<List<Post>> loadCallback = new ResultCallback<List<Post>>() {

        @Override
        public void onSuccess(List<Post> list) {
            if (q()) {
                MediaUtils.hideLoading(progressBar, swipeRefresh);

                // The new-post count is only reported on reloads. The first load has no earlier
                // list to compare with, so it shows no snackbar.
                if (posts != null) {
                    final List<Post> mNewPosts = Post.difference(posts, list);

                    int count = mNewPosts.size();
                    String message = m().getQuantityString(R.plurals.plurals_new_posts, count, count);

                    if (count == 0) {
                        message = m().getString(R.string.no_new_posts);
                    }

                    Snackbar snackbar = Snackbar.a(recyclerView, message, 0);
                    if (count > 0) {
                        snackbar.a("View", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Jumps to the first post found by Post.difference, not to the
                                // newest.
                                getPostPosition(mNewPosts.get(0).getPostNo(), false);
                            }
                        });
                    }

                    snackbar.b();
                }

                // This state is taken before the list is replaced and handed back after
                // re-filtering, so a refresh keeps the list where it was. With an active search,
                // the delayed reset in filterPosts still moves it to the top afterwards.
                Parcelable layoutState = recyclerView.getLayoutManager().d();

                posts = new ArrayList<>();
                // posts is a fresh list, so later changes made by the caller to its list do not
                // reach it.
                posts.addAll(list);
                adapter.setPosts(posts, true);

                filterPosts(posts, searchQuery);
                recyclerView.getLayoutManager().a(layoutState);
            }
        }

        @Override
        public void onError(int code, String readable) {
            if (q()) {
                MediaUtils.hideLoading(progressBar, swipeRefresh);
                Snackbar.a(recyclerView, MediaUtils.formatCountLabel(code, readable), 0).b();
            }
        }

        @Override
        public void onFailure(String readable) {
            if (q()) {
                MediaUtils.hideLoading(progressBar, swipeRefresh);
                Snackbar.a(recyclerView, readable, 0).b();
            }
        }

    };

    public void setSortOrder(int sortOrder, boolean reverse) {
        switch (sortOrder) {
            case R.id.action_sort_catalog_last_reply:
                adapter.setComparator(new ByLastReplyComparator(SortComparator.Order.DESCENDING));
                break;
            case R.id.action_sort_catalog_creation_date:
                adapter.setComparator(new ByIdComparator(SortComparator.Order.DESCENDING));
                break;
            case R.id.action_sort_catalog_reply_count:
                adapter.setComparator(new ByReplyCountComparator(SortComparator.Order.DESCENDING));
                break;
            case R.id.action_sort_catalog_image_count:
                adapter.setComparator(new ByImageCountComparator(SortComparator.Order.DESCENDING));
                break;
            case R.id.action_sort_catalog_quote_count:
                adapter.setComparator(new ByQuoteCountComparator(SortComparator.Order.DESCENDING));
                break;
            // Unknown ids fall back to reply count, the same order that a(Context) stores as the
            // default.
            default:
                adapter.setComparator(new ByReplyCountComparator(SortComparator.Order.DESCENDING));
                break;
        }

        if (reverse) {
            adapter.getSortedList().b();
            List<Post> tempOrder = new ArrayList<>();
            // Rebuilds the list from the last index down to 0, so an order A, B, C is handed back
            // as C, B, A without re-sorting.
            for (int i = adapter.a() - 1; i >= 0; i--) {
                tempOrder.add(adapter.getSortedList().a(i));
            }
            adapter.setPosts(tempOrder, false);
            adapter.getSortedList().c();
            scheduleScrollReset();
        }
    }

    @Override
    public void a(Context mContext) {
        super.a(mContext);

        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String content = prefs.getString("chanburauza.key.KEY_BOARD_CONTENT_VIEW", null);
        String sort = prefs.getString("chanburauza.key.KEY_BOARD_SORT_ORDER", null);

        // Writing defaults here means the PREF_TO_MENU_ID lookups in setupAdapter and the menu
        // handlers always get a stored key. The view defaults to grid, the sort to reply count.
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

        // The host must implement both OnBoardActionListener and ItemClickListener. Otherwise a
        // ClassCastException carrying the context's string is thrown.
        try {
            actionListener = (OnBoardActionListener)mContext;
            postClickListener = (ItemClickListener)mContext;
        } catch (ClassCastException e) {
            throw new ClassCastException(mContext.toString());
        }
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_board, menu);
        sortMenuListener = new ay.b_2() {
            @Override
            public boolean a(MenuItem item) {
                item.setChecked(true);
                // Only the preference is written here. Applying the new order is left to the host
                // through onSortSelected.
                actionListener.onSortSelected(item);

                int menuId = item.getItemId();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("chanburauza.key.KEY_BOARD_SORT_ORDER",
                        PreferenceMenuMap.MENU_ID_TO_PREF.get(menuId));
                editor.apply();
                return true;
            }
        };

        viewMenuListener = new ay.b_2() {
            @Override
            public boolean a(MenuItem item) {
                int menuId = item.getItemId();
                // As with sorting, the layout switch itself is done by the host through
                // onContentViewSelected.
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
            SearchView searchView = (SearchView)r.a(item);
            // The maximum width lets the search field take the whole toolbar width.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            // A saved query reopens the search field with the query filled in, without keeping
            // focus.
            if (searchQuery != null) {
                item.expandActionView();
                searchView.setQuery(searchQuery, true);
                searchView.clearFocus();
            }
            // The listener is attached only after the saved query is restored, so setQuery here
            // reaches neither callback and the restored text does not run filterPosts a second
            // time.
            searchView.setOnQueryTextListener(searchListener);
        }
    }

    @Override
    public boolean a(MenuItem item) {
        boolean handled = true;
        int menuId = item.getItemId();

        switch (menuId) {
            case R.id.action_catalog_sort:
                ay popupSort = new ay(k(), l().findViewById(menuId), Gravity.END);
                popupSort.b().inflate(R.menu.menu_popup_catalog_sort, popupSort.a());
                popupSort.a(sortMenuListener);

                String sortOrder = prefs.getString("chanburauza.key.KEY_BOARD_SORT_ORDER", null);
                int sortOrderId = PreferenceMenuMap.PREF_TO_MENU_ID.get(sortOrder);

                // Ticks the entry for the stored order. If the stored id is not in this popup,
                // nothing is ticked.
                MenuItem sortMenuItem = popupSort.a().findItem(sortOrderId);
                if (sortMenuItem != null) {
                    sortMenuItem.setChecked(true);
                }

                popupSort.c();
                break;

            case R.id.action_catalog_view:
                ay popupView = new ay(k(), l().findViewById(menuId), Gravity.END);
                popupView.b().inflate(R.menu.menu_popup_board_view, popupView.a());
                popupView.a(viewMenuListener);

                String contentView = prefs.getString("chanburauza.key.KEY_BOARD_CONTENT_VIEW", null);
                int viewId = PreferenceMenuMap.PREF_TO_MENU_ID.get(contentView);

                MenuItem viewItem = popupView.a().findItem(viewId);
                if (viewItem != null) {
                    viewItem.setChecked(true);
                }

                popupView.c();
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
                shareIntent.putExtra(Intent.EXTRA_TEXT, ApiRegistry.getInstance().getThreadUri(board.getCode()).toString());
                a(Intent.createChooser(shareIntent, null));
                break;

            case R.id.action_catalog_open_in_browser:
                a(new Intent(Intent.ACTION_VIEW,
                        ApiRegistry.getInstance().getThreadUri(board.getCode())));
                break;

            default:
                handled = super.a(item);
                break;
        }

        return handled;
    }

    public void refresh() {
        // Posted to swipeRefresh's queue, so the spinner is shown and the load runs from that
        // queue whether refresh comes from a menu item or a Snackbar action.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                loadPosts();
            }
        });
    }

    public static BoardFragment newInstance(Parcelable board) {
        Bundle args = new Bundle();
        // b(Bundle) reads the board back with this exact key, so both strings must stay the same.
        args.putParcelable("exampledev.chanburauza.extra.Parcelable.Board", board);

        BoardFragment fragment = new BoardFragment();
        fragment.g(args);
        return fragment;
    }

    @Override
    public void b(Bundle savedState) {
        super.b(savedState);
        d(true);
        Bundle args = i();
        board = args.getParcelable("exampledev.chanburauza.extra.Parcelable.Board");

        // setupAdapter reads prefs, so it depends on a(Context) having set prefs and written the
        // default sort key first.
        setupAdapter();

        if (savedState != null) {
            // The cached list is removed as it is read, so the cache holds at most the last saved
            // board. If nothing was cached, posts stays null and a(LayoutInflater, ...) starts a
            // fresh load.
            posts = (List<Post>)SingleTrackListCache.getInstance().remove(board.getCode());
            if (posts != null) {
                adapter.getSortedList().a(posts);
                // The query is restored only together with a cached list, because e(Bundle) writes
                // it only when it caches one.
                searchQuery = savedState.getString("chanburauza.key.KEY_SEARCH_QUERY");
                filterPosts(posts, searchQuery);
            }
        }
    }

    public interface OnBoardActionListener {

        public void onPostSelected(Post post);

        public void onContentViewSelected(int menuId);

        public void onSortSelected(MenuItem item);

    }

    public void setContentView(int viewId) {
        switch (viewId) {
            case R.id.action_content_view_list:
                adapter.setPostListener(itemClickListener);
                // Every branch first removes all three decorations, so switching views never
                // stacks spacing or dividers.
                removeDecorations(recyclerView);
                recyclerView.setPadding(0, 0, 0, 0);

                LinearLayoutManager listManager = new LinearLayoutManager(k());
                recyclerView.setLayoutManager(listManager);
                recyclerView.setAdapter(adapter);
                recyclerView.a(dividerDecoration);
                recyclerView.setItemAnimator(null);
                break;
            case R.id.action_content_view_staggered_grid:
                // Each layout gives the adapter its own view type: 4 list, 3 staggered grid, 7
                // staggered gallery, 5 grid, 6 gallery.
                DefaultPostListener staggeredItem = createItemListener(3);
                adapter.setPostListener(staggeredItem);
                removeDecorations(recyclerView);

                recyclerView.a(paddingDecoration);

                StaggeredGridLayoutManager staggeredManager = new StaggeredGridLayoutManager(
                        calculateColumns(R.dimen.board_post_grid_width), 1);
                recyclerView.setLayoutManager(staggeredManager);
                recyclerView.setAdapter(adapter);
                applyPadding(R.dimen.list_padding);
                recyclerView.setItemAnimator(new aj());
                break;
            case R.id.action_content_view_staggered_gallery:
                DefaultPostListener swapItem = createItemListener(7);
                adapter.setPostListener(swapItem);
                removeDecorations(recyclerView);

                recyclerView.a(paddingDecoration);

                StaggeredGridLayoutManager swapManager = new StaggeredGridLayoutManager(
                        calculateColumns(R.dimen.board_post_grid_width), 1);
                recyclerView.setLayoutManager(swapManager);
                recyclerView.setAdapter(adapter);
                applyPadding(R.dimen.list_padding);
                recyclerView.setItemAnimator(new aj());
                break;
            case R.id.action_content_view_grid:
                DefaultPostListener gridItem = createItemListener(5);
                adapter.setPostListener(gridItem);
                removeDecorations(recyclerView);
                recyclerView.setPadding(0, 0, 0, 0);

                // A new grid manager replaces the field, and spacingDecoration is pointed at it,
                // because the decoration was built with the earlier manager.
                gridLayoutManager = new DynamicGridLayoutManager(k(), R.dimen.board_post_grid_width);
                recyclerView.setLayoutManager(gridLayoutManager);
                spacingDecoration.setLayoutManager(gridLayoutManager);
                recyclerView.a(spacingDecoration);
                recyclerView.setAdapter(adapter);
                recyclerView.setItemAnimator(null);
                break;
            case R.id.action_content_view_gallery:
                DefaultPostListener galleryItem = createItemListener(6);
                adapter.setPostListener(galleryItem);
                removeDecorations(recyclerView);
                recyclerView.setPadding(0, 0, 0, 0);

                gridLayoutManager = new DynamicGridLayoutManager(k(), R.dimen.board_post_gallery_width);
                recyclerView.setLayoutManager(gridLayoutManager);
                spacingDecoration.setLayoutManager(gridLayoutManager);
                recyclerView.a(spacingDecoration);
                recyclerView.setAdapter(adapter);
                recyclerView.setItemAnimator(null);
                break;
        }
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        
        if (s()) {
            // Empty or missing lists are not cached, and then the search query is not saved
            // either. The copy keeps later changes to posts out of the cached list.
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
