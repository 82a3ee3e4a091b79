/*
 * Tests MainActivity's navigation drawer: switching the site, the feedback, settings, share and
 * twitter items, and opening a board either from the boards list or from a board link in a post.
 * Before each test StubSites starts, the singletons are reset, and the content provider is
 * registered so bookmarks and history can be inserted. reset also runs after each test because the
 * chosen site and both caches live in singletons that outlast a test. clickDrawerItem finds a
 * drawer row by its menu id and clicks it, which is how the tests reach every drawer action.
 */
package melrorix.chanburauza.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.internal.NavigationMenuItemView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;
import melrorix.chanburauza.activities.settings.SettingsActivity;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.cache.SingleListCache;
import melrorix.chanburauza.utilities.cache.TrackListCache;
import melrorix.chanburauza.viewholders.PostHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's drawer: switching sites and the other items; opening a board. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StubSites.start();
        reset();
        // Registers the provider under its authority, so the content resolver's inserts and
        // queries in these tests reach it.
        Robolectric.setupContentProvider(ChanBurauzaContentProvider.class, "melrorix.chanburauza.provider");
    }

    private MainActivity start() throws Exception {
        // The activity is kept in a field so the await lambdas below can read it.
        activity = StubSites.home();
        return activity;
    }

    /** The site and the caches live in singletons that outlast one test. */
    @After
    public void reset() {
        // Clearing the API lets the next MainActivity choose its site afresh, which the restart
        // check depends on.
        ApiRegistry.getInstance().setApi(null);
        SingleListCache.getInstance().evictAll();
        TrackListCache.getInstance().evictAll();
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    /** Clicks the drawer row of a menu item, as a finger would, and lets the drawer close. */
    static void clickDrawerItem(MainActivity activity, int id) {
        // The drawer's rows are children of design_navigation_view inside the NavigationView; only
        // NavigationMenuItemView rows carry a menu item to match on.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.navigation_view).findViewById(R.id.design_navigation_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof NavigationMenuItemView && ((NavigationMenuItemView) row).getItemData().getItemId() == id) {
                row.performClick();
                // One second of looper time lets the drawer close and lets any work posted by the
                // click run.
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                return;
            }
        }
        // Only rows that are attached get searched, so an item outside the drawer's laid-out rows
        // also ends here.
        throw new AssertionError("no drawer row " + id);
    }

    private static int rows(MainActivity activity, int recyclerId) {
        return ((RecyclerView) activity.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    /**
     * Bookmark and history rows share these columns, and only chan varies, so rows for 8ch.net
     * stay out of the tabs while another site is active.
     */
    private static ContentValues row(String chan) {
        ContentValues values = new ContentValues();
        values.put("chan", chan);
        values.put("board", "tech");
        values.put("no", 7001);
        return values;
    }

    /**
     * Picking 8chan renames the screen, empties both caches and reloads the three tabs for 8chan
     * (its saved boards, its bookmark, its history); a restart comes back on 8chan.
     */
    @Test
    public void switchingSiteReloadsTabsAndIsKept() throws Exception {
        start();
        activity.getContentResolver().insert(ChanBurauzaContentProvider.BOOKMARKS_URI, row("8ch.net"));
        activity.getContentResolver().insert(ChanBurauzaContentProvider.HISTORY_URI, row("8ch.net"));
        // Saved boards are stored as a JSON list per site, keyed by the site's host in this
        // preferences file.
        activity.getSharedPreferences("chanburauza.shared_preferences.BOARDS", Context.MODE_PRIVATE).edit()
                .putString("8ch.net", "[{\"code\":\"tech\",\"title\":\"Technology\",\"id\":1}]").apply();
        // Both caches are filled so the switch can be shown to empty them.
        SingleListCache.getInstance().put("chanburauza.key.KEY_BOARD_LIST", new ArrayList<Board>());
        TrackListCache.getInstance().put("g", Collections.<Post>emptyList());
        // Idling lets the tabs finish loading for the current site before their zero counts are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(activity, R.id.recycler_view_bookmarks));
        assertEquals(0, rows(activity, R.id.recycler_view_past_threads));

        clickDrawerItem(activity, R.id.item_8chan);
        // Waits for the history tab to show the 8ch.net row, then checks the title, the caches and
        // the other two tabs.
        StubSites.await(() -> rows(activity, R.id.recycler_view_past_threads) == 1);
        assertEquals("8chan", activity.getSupportActionBar().getTitle().toString());
        assertNull(SingleListCache.getInstance().get("chanburauza.key.KEY_BOARD_LIST"));
        assertNull(TrackListCache.getInstance().get("g"));
        assertEquals(1, rows(activity, R.id.recycler_view_boards));
        assertEquals(1, rows(activity, R.id.recycler_view_bookmarks));

        // Clearing the registry makes the new home screen read the saved site instead of reusing
        // the current API.
        ApiRegistry.getInstance().setApi(null);
        MainActivity restarted = StubSites.home();
        assertEquals("8chan", restarted.getSupportActionBar().getTitle().toString());
    }

    /** Feedback mails the developer, settings opens its screen, share and twitter start theirs. */
    @Test
    public void otherDrawerItemsStartTheirIntents() throws Exception {
        start();
        clickDrawerItem(activity, R.id.item_feedback);
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        // The started intent carries the SEND intent inside EXTRA_INTENT, as a chooser does, so
        // the mail is read from there.
        Intent mail = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.developer_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        clickDrawerItem(activity, R.id.item_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        clickDrawerItem(activity, R.id.item_share);
        // Share is wrapped the same way, and its text is the store link string.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.play_store_link), share.getStringExtra(Intent.EXTRA_TEXT));

        clickDrawerItem(activity, R.id.item_twitter);
        Intent twitter = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertTrue(twitter.getDataString().startsWith("https://twitter.com/"));
    }

    /**
     * A board row opens BoardsActivity on that board with the saved list; a board link in a post
     * opens it on that board alone.
     */
    @Test
    public void openingABoardStartsBoardsActivityOnIt() throws Exception {
        // This is saved before start, so the boards list is built from two boards: g at position 0
        // and int at position 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("chanburauza.shared_preferences.BOARDS", Context.MODE_PRIVATE).edit()
                .putString("4chan.org", "[{\"code\":\"g\",\"title\":\"Technology\",\"id\":1},"
                        + "{\"code\":\"int\",\"title\":\"International\",\"id\":1}]").apply();
        start();
        RecyclerView boards = (RecyclerView) activity.findViewById(R.id.recycler_view_boards);
        // Clicking row 1 (International) opens BoardsActivity with the whole saved list and the
        // pager on page 1.
        boards.findViewHolderForAdapterPosition(1).itemView.performClick();
        BoardsActivity opened = Robolectric.buildActivity(BoardsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("International", opened.getSupportActionBar().getTitle().toString());
        assertEquals(1, ((ViewPager) opened.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(2, ((ViewPager) opened.findViewById(R.id.pager)).getAdapter().getCount());

        // The post listener opens a board from its code alone, which gives a pager with only that
        // board.
        new PostHolder.DefaultPostListener().onBoardClick(boards, "b");
        opened = Robolectric.buildActivity(BoardsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("b", opened.getSupportActionBar().getTitle().toString());
        assertEquals(1, ((ViewPager) opened.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
