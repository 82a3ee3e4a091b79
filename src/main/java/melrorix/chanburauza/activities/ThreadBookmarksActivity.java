/*
 * Pages through a list of bookmarked threads, one per page through HistoryPagerAdapter, starting
 * at the bookmark that was tapped. Each page change finishes any open reply action mode, updates
 * currentBookmark and starts ThreadBookmarkVisitService with that bookmark's thread number and
 * board. View mode and sort order changes go to every ThreadFragment the fragment manager holds,
 * not just the visible one. Bookmark add and remove callbacks do nothing here.
 */
package melrorix.chanburauza.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.fragments.ThreadFragment;
import melrorix.chanburauza.model.ThreadBookmark;
import melrorix.chanburauza.services.ThreadBookmarkVisitService;
import melrorix.chanburauza.ui.pager.HistoryPagerAdapter;
import melrorix.chanburauza.utilities.FabManager;
import melrorix.chanburauza.utilities.transformers.PagerTransformer;

public class ThreadBookmarksActivity extends BasePostActivity implements ThreadFragment.ThreadFragmentListener {
    /**
     * Kept so a page change can finish the reply action mode started on the previous page.
     */
    private ActionMode actionMode;
    private ThreadBookmark currentBookmark;
    private List<ThreadBookmark> bookmarks;
    private FabManager bookmarkHelper;
    private AppBarLayout appBarLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_thread_bookmarks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Both extras are required: bookmarks.size() throws on a null list, and a non-empty list
        // dereferences currentBookmark in the search below.
        bookmarks = getIntent().getParcelableArrayListExtra("example.chanburauza.extra.Parcelable.ThreadBookmark.List");
        currentBookmark = getIntent().getParcelableExtra("example.chanburauza.extra.Parcelable.ThreadBookmark");
        final HistoryPagerAdapter historyAdapter = new HistoryPagerAdapter(getSupportFragmentManager(), bookmarks);
        assert viewPager != null;
        viewPager.setAdapter(historyAdapter);
        // Registered before the initial setCurrentItem, so jumping to a non-zero starting page
        // also fires this listener and starts the visit service for that bookmark.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (actionMode != null) {
                    actionMode.finish();
                }
                currentBookmark = bookmarks.get(position);
                Intent intent = new Intent(ThreadBookmarksActivity.this, ThreadBookmarkVisitService.class);
                intent.putExtra("exampledev.chanburauza.extra.Post.NO", bookmarks.get(position).getThreadNo());
                intent.putExtra("exampledev.chanburauza.extra.Board.BOARD", bookmarks.get(position).getBoard());
                startService(intent);
            }
        });
        // Matches by thread number only, and the first match wins. Given numbers 10, 20, 20, a
        // current bookmark with number 20 selects index 1 even if its board differs. With no match
        // the pager stays on page 0.
        for (int i = 0; i < bookmarks.size(); i++) {
            if (bookmarks.get(i).getThreadNo().equals(currentBookmark.getThreadNo())) {
                viewPager.setCurrentItem(i);
                break;
            }
        }
        // Tabs appear only for more than one bookmark, each labelled as the board between slashes,
        // a dash and the thread number: board "g" with thread 123 gives "/g/ - 123".
        if (bookmarks.size() > 1) {
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(viewPager);
                for (int i = 0; i < bookmarks.size(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    assert tab != null;
                    tab.setText('/' + bookmarks.get(i).getBoard() + '/' + " - " + bookmarks.get(i).getThreadNo());
                }
            }
        } else {
            tabLayout.setVisibility(View.GONE);
        }
        viewPager.setPageTransformer(true, new PagerTransformer());
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        // Built with the adapter rather than a single fragment, as the pages change under it.
        bookmarkHelper = new FabManager(this, historyAdapter);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // The fabs hide while the app bar is partly collapsed and show again when it is
                // fully expanded.
                if (offset != 0) {
                    bookmarkHelper.setFabsVisible(false);
                } else {
                    bookmarkHelper.setFabsVisible(true);
                }
            }
        });
    }

    @Override
    public void onViewModeChanged(final MenuItem menuItem) {
        int viewMode = menuItem.getItemId();
        // getFragments() can contain null entries, hence the check. Off-screen pages the pager
        // still keeps also get the new mode.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                if (fragment instanceof ThreadFragment) {
                    ((ThreadFragment) fragment).applyViewMode(viewMode);
                }
            }
        }
    }

    @Override
    public void onBookmarkAdded(Long no) {
    }

    @Override
    public void onBookmarkRemoved(Long threadNo, String board) {
    }

    @Override
    public void onSortOrderChanged(final MenuItem menuItem) {
        int sortOrder = menuItem.getItemId();
        // The new sort order goes to every ThreadFragment held, the same way as the view mode.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                if (fragment instanceof ThreadFragment) {
                    ((ThreadFragment) fragment).applySortOrder(sortOrder, true);
                }
            }
        }
    }

    @Override
    public void startReplyActionMode(final ActionMode.Callback actionModeCallback) {
        // Keeps the handle so onPageSelected can finish this mode when the user swipes away.
        actionMode = startSupportActionMode(actionModeCallback);
    }
}
