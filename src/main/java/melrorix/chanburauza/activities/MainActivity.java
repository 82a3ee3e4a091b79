/*
 * Home screen that hosts a tabbed pager of navigation fragments and a drawer for switching site or
 * opening extras. Board, bookmark and history selections from the fragments become intents with
 * parcelable extras for other activities. Switching site replaces the API in the ApiRegistry
 * singleton at once and stores its key under the preference key that the restore step reads. It
 * also cancels a notification and empties both list caches, then refreshes the pager and title
 * after a short animation delay. onCreate wires the toolbar before the drawer toggle that takes
 * it, and assigns fab and appBarLayout last, after the listeners that use them are registered.
 */
package melrorix.chanburauza.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.activities.settings.SettingsActivity;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.api.sites.EightChanProvider;
import melrorix.chanburauza.api.sites.FourChanProvider;
import melrorix.chanburauza.api.sites.FourTwentyChanProvider;
import melrorix.chanburauza.api.sites.LainchanApi;
import melrorix.chanburauza.fragments.BoardsFragment;
import melrorix.chanburauza.fragments.BookmarksFragment;
import melrorix.chanburauza.fragments.ThreadHistoryFragment;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Draft;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.model.ThreadBookmark;
import melrorix.chanburauza.ui.pager.NavigationPagerAdapter;
import melrorix.chanburauza.utilities.cache.SingleListCache;
import melrorix.chanburauza.utilities.cache.TrackListCache;

public class MainActivity extends ThemedActivity implements BoardsFragment.BoardSelectListener, BookmarksFragment.Listener, ThreadHistoryFragment.Listener {
    protected Toolbar toolbar;
    protected ActionBar actionBar;
    protected AppBarLayout appBarLayout;
    protected FloatingActionButton fab;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ViewPager viewPager;
    private NavigationPagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    /**
     * Writes under the same key the base activity's restore reads, so a later restore with an
     * empty registry picks this site; apply() saves asynchronously.
     */
    private void saveCurrentChan(String chan) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("chanburauza.key.KEY_CURRENT_CHAN", chan);
        editor.apply();
    }

    /**
     * Copies the list because putParcelableArrayListExtra takes an ArrayList. A screen view hit
     * titled with the board's title is sent after the activity starts.
     */
    @Override
    public void onBoardSelected(Board board, List<Board> boardsArray) {
        ArrayList<Board> array = new ArrayList<>(boardsArray);
        Intent intent = new Intent(this, BoardsActivity.class);
        intent.putExtra("quietfox.chanburauza.extra.Parcelable.Board", board);
        intent.putParcelableArrayListExtra("quietfox.chanburauza.extra.Parcelable.Board.List", array);
        startActivity(intent);
        tracker.setScreenName(board.getTitle());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The extra keys here must match the ones ThreadBookmarksActivity reads back, or it gets null
     * for the bookmark or the list.
     */
    @Override
    public void onBookmarkSelected(ThreadBookmark bookmark, List<ThreadBookmark> bookmarkList) {
        Intent intent = new Intent(this, ThreadBookmarksActivity.class);
        intent.putExtra("example.chanburauza.extra.Parcelable.ThreadBookmark", bookmark);
        intent.putParcelableArrayListExtra("example.chanburauza.extra.Parcelable.ThreadBookmark.List", new ArrayList<>(bookmarkList));
        startActivity(intent);
    }

    /**
     * Builds a minimal Post and Board from the draft, holding only what ThreadActivity needs: the
     * thread number, file time and board name on the post, and the board code on the board.
     */
    @Override
    public void onThreadSelected(Draft draft) {
        Post post = new Post();
        post.setPostNo(draft.getThreadNo());
        post.setFileTime(draft.getFileTime());
        post.setBoardName(draft.getBoard());
        Board board = new Board();
        board.setCode(draft.getBoard());
        Intent intent = new Intent(this, ThreadActivity.class);
        intent.putExtra("example.chanburauza.extra.Parcelable.Post", post);
        intent.putExtra("example.chanburauza.extra.Parcelable.Board", board);
        startActivity(intent);
    }

    /**
     * Shows the up arrow, which the drawer toggle then drives, and clears the title, which
     * onCreate later sets from the current site.
     */
    protected void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
    }

    /**
     * An open drawer is closed first. With an empty fragment back stack, the task is sent to the
     * background instead of finishing this activity. Only a non-empty back stack reaches the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes to keep its icon in step.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar();
        pagerAdapter = new NavigationPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Keeps up to two pages on each side of the current one alive, so swiping between pages
        // does not rebuild their fragments.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        // The layout may have no tab strip, in which case the pager works without tabs.
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
        }
        // The fab belongs to the first page only and is hidden on every other page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    fab.show();
                } else {
                    fab.hide();
                }
            }
        });
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Binding the toggle to the toolbar makes the home icon open and close the drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.action_open, R.string.action_open) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Resets the icon to slide offset 0 once the drawer is fully open, so it ends in
                // the same state the slide override keeps it in.
                super.onDrawerSlide(drawerView, 0);
            }

            // Keeps the toggle icon from animating while the drawer slides.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, 0);
            }
        };
        assert drawerLayout != null;
        drawerLayout.addDrawerListener(drawerToggle);
        final NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        assert navigationView != null;
        final ApiRegistry apiRegistry = ApiRegistry.getInstance();
        // Used when switching site to cancel the notification with id 1.
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem) {
                boolean handled = true;
                int menuId = menuItem.getItemId();
                switch (menuId) {
                    case R.id.item_4chan:
                    case R.id.item_8chan:
                    case R.id.item_420chan:
                    case R.id.item_lainchan:
                        if (!menuItem.isChecked()) {
                            // Expands the app bar, cancels the notification and evicts both
                            // caches, so lists from the previous site are not shown under the new
                            // one.
                            appBarLayout.setExpanded(true, true);
                            notificationManager.cancel(1);
                            SingleListCache.getInstance().evictAll();
                            TrackListCache.getInstance().evictAll();
                        }
                }
                switch (menuId) {
                    case R.id.item_4chan:
                        if (!menuItem.isChecked()) {
                            // The registry swap and saved key take effect at once. The pager
                            // refresh and title change are posted after the platform's medium
                            // animation duration, so the drawer can close first.
                            apiRegistry.setApi(new FourChanProvider());
                            saveCurrentChan("4chan.org");
                            navigationView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewPager.getAdapter().notifyDataSetChanged();
                                    actionBar.setTitle(getString(R.string.fourChan));
                                }
                            }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                        }
                        // Closes the drawer even when the site was already selected.
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.item_8chan:
                        if (!menuItem.isChecked()) {
                            apiRegistry.setApi(new EightChanProvider());
                            saveCurrentChan("8ch.net");
                            navigationView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewPager.getAdapter().notifyDataSetChanged();
                                    actionBar.setTitle(getString(R.string.eightChan));
                                }
                            }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                        }
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.item_420chan:
                        if (!menuItem.isChecked()) {
                            apiRegistry.setApi(new FourTwentyChanProvider());
                            saveCurrentChan("420chan.org");
                            navigationView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewPager.getAdapter().notifyDataSetChanged();
                                    actionBar.setTitle(getString(R.string.fourTwentyChan));
                                }
                            }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                        }
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.item_lainchan:
                        if (!menuItem.isChecked()) {
                            apiRegistry.setApi(new LainchanApi());
                            saveCurrentChan("lainchan.org");
                            navigationView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewPager.getAdapter().notifyDataSetChanged();
                                    actionBar.setTitle(getString(R.string.lainchan));
                                }
                            }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                        }
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.item_twitter:
                        // Opens the follow page in whatever app handles ACTION_VIEW; the drawer
                        // stays open.
                        Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
                        twitterIntent.setData(Uri.parse("https://twitter.com/intent/follow?user_id=000000000000000000"));
                        startActivity(twitterIntent);
                        break;
                    case R.id.item_feedback:
                        // Builds a feedback email after the same delay. The subject is the version
                        // name in brackets, then the subject text: version "2.1" with subject
                        // "Feedback" gives "[2.1] Feedback".
                        navigationView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent email = new Intent(android.content.Intent.ACTION_SEND);
                                email.setType("plain/text");
                                email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.developer_email)});
                                email.putExtra(android.content.Intent.EXTRA_SUBJECT, '[' + getString(R.string.versionName) + "] " + getString(R.string.developer_feedback_subject));
                                startActivity(Intent.createChooser(email, null));
                            }
                        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.item_settings:
                        navigationView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                                startActivity(intent);
                            }
                        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                        drawerLayout.closeDrawers();
                        break;
                    case R.id.item_share:
                        // Shares the store link as plain text through a chooser whose title
                        // includes the app name.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.play_store_link));
                        startActivity(Intent.createChooser(shareIntent, "Share " + getString(R.string.app_name) + " with"));
                        break;
                    default:
                        // Returning false tells the NavigationView the tap was not handled, so the
                        // item is not shown as selected.
                        handled = false;
                        break;
                }
                return handled;
            }
        });
        int item;
        // Picks the checked drawer item and the title from the current API's base URL. This needs
        // the registry to already hold an API, since getApi() returning null would throw here. An
        // unknown URL checks the first site item and leaves the title empty.
        switch (apiRegistry.getApi().getBaseUrl()) {
            case "4chan.org":
                actionBar.setTitle(getString(R.string.fourChan));
                item = R.id.item_4chan;
                break;
            case "8ch.net":
                item = R.id.item_8chan;
                actionBar.setTitle(getString(R.string.eightChan));
                break;
            case "420chan.org":
                item = R.id.item_420chan;
                actionBar.setTitle(getString(R.string.fourTwentyChan));
                break;
            case "lainchan.org":
                item = R.id.item_lainchan;
                actionBar.setTitle(getString(R.string.lainchan));
                break;
            default:
                item = R.id.item_4chan;
                break;

        }
        // Checking the current site's item makes a later tap on it see isChecked() as true and
        // skip the reset.
        navigationView.setCheckedItem(item);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
            }
        });
        fab = (FloatingActionButton) findViewById(R.id.fab);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        // On the first page, the fab shows only while the app bar is fully expanded (offset 0) and
        // hides once it starts collapsing. On any other page it stays hidden.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                if (viewPager.getCurrentItem() == 0) {
                    if (offset != 0) {
                        fab.hide();
                    } else {
                        fab.show();
                    }
                } else {
                    fab.hide();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; other items fall
        // through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer state after the activity's state has been
        // restored.
        drawerToggle.syncState();
    }
}
