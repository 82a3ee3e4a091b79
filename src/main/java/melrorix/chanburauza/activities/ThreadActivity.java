/*
 * Shows one thread in a ThreadFragment, with a bookmarks list in an end-side drawer and a
 * start-side drawer that back also closes. The post and board arrive as parcelable extras under
 * the keys MainActivity writes. Fragments are looked up by tag before being created, so a
 * recreated activity reuses the restored instances instead of stacking duplicates. Callbacks from
 * the thread fragment are forwarded: view mode and sort order go to the fragment, and bookmark
 * changes open the end drawer and update the bookmarks fragment.
 */
package melrorix.chanburauza.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;

import melrorix.chanburauza.R;
import melrorix.chanburauza.activities.settings.ThreadBookmarkSettingsActivity;
import melrorix.chanburauza.fragments.BookmarksFragment;
import melrorix.chanburauza.fragments.ThreadFragment;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.FabManager;

public class ThreadActivity extends BasePostActivity implements ThreadFragment.ThreadFragmentListener {
    private DrawerLayout drawerLayout;
    private Board board;
    private Post post;
    private ThreadFragment threadFragment;
    private BookmarksFragment bookmarksFragment;
    private FabManager bookmarkHelper;
    private AppBarLayout appBarLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_thread;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewModeChanged(final MenuItem menuItem) {
        threadFragment.applyViewMode(menuItem.getItemId());
    }

    @Override
    public void onBookmarkAdded(Long no) {
        drawerLayout.openDrawer(GravityCompat.END);
        bookmarksFragment.loadBookmarks();
    }

    @Override
    public void onBookmarkRemoved(Long threadNo, String board) {
        drawerLayout.openDrawer(GravityCompat.END);
        bookmarksFragment.removeBookmark(threadNo, board);
    }

    @Override
    public void onSortOrderChanged(final MenuItem menuItem) {
        threadFragment.applySortOrder(menuItem.getItemId(), true);
    }

    @Override
    public void startReplyActionMode(final ActionMode.Callback actionModeCallback) {
        // Unlike the bookmarks pager activity, the started action mode is not kept here.
        startSupportActionMode(actionModeCallback);
    }

    @Override
    public void onBackPressed() {
        // Either open drawer is closed first; back only leaves the activity once both are closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START) || drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras must be non-null whenever the fragment has to be created, because
        // board.getCode() and post.getPostNo() are called on them.
        post = getIntent().getParcelableExtra("example.chanburauza.extra.Parcelable.Post");
        board = getIntent().getParcelableExtra("example.chanburauza.extra.Parcelable.Board");
        threadFragment = (ThreadFragment) getSupportFragmentManager().findFragmentByTag("ThreadFragment");
        if (threadFragment == null) {
            threadFragment = ThreadFragment.newInstance(board.getCode(), post.getPostNo());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, threadFragment, "ThreadFragment").commit();
        }
        bookmarksFragment = (BookmarksFragment) getSupportFragmentManager().findFragmentByTag("ThreadBookmarksFragment");
        if (bookmarksFragment == null) {
            bookmarksFragment = BookmarksFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_bookmarks, bookmarksFragment, "ThreadBookmarksFragment").commit();
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_right);
        // Only the bookmark settings item is handled; any other item returns false and stays
        // unselected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem) {
                boolean handled = true;
                switch (menuItem.getItemId()) {
                    case R.id.bookmark_settings:
                        Intent intent = new Intent(ThreadActivity.this, ThreadBookmarkSettingsActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        // Created after the tag lookup, so the manager gets the same fragment instance the
        // activity uses, restored or new.
        bookmarkHelper = new FabManager(this, threadFragment);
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
}
