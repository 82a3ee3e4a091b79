/*
 * Checks the bookmarks list on the home screen and in the thread screen's drawer, plus the
 * ThreadBookmarksActivity pager that a tap opens. Before each test, bookmark() inserts three rows
 * through the content provider, two for 4chan.org /g/ and one for another site; only the current
 * site's rows should be listed. Taps, swipes and broadcasts run through the real views, and
 * results are checked on screen and by counting provider rows with rows(). The static helpers
 * text, rows, swipe, snackbar and swipeUndoAndRemove are also used by ThreadHistoryFragmentTest.
 */
package melrorix.chanburauza.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;
import melrorix.chanburauza.activities.MainActivity;
import melrorix.chanburauza.activities.ThreadActivity;
import melrorix.chanburauza.activities.ThreadActivityTest;
import melrorix.chanburauza.activities.ThreadBookmarksActivity;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.services.ThreadBookmarkVisitService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The bookmarks list on the home screen and in the thread screen's drawer, and the pager it opens. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksFragmentTest {

    @Before
    public void startServer() throws Exception {
        StubSites.start();
        // 4chan's /g/ threads 1001 (4 posts) and 1005 (3 posts), and one bookmark of another site.
        bookmark("4chan.org", "g", 1001, "Home server thread", 1, 1, 2, 0);
        // This row has a deleted flag of 1, which the home tab shows as the 404 status instead of
        // counts.
        bookmark("4chan.org", "g", 1005, "Keyboard thread", 2, 0, 0, 1);
        // Belongs to another site, so both lists built on 4chan.org should show only two rows.
        bookmark("lainchan.org", "tech", 5, "Other site", 2, 1, 0, 0);
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    private static void bookmark(String chan, String board, long no, String sub, int replies, int images,
                                 int newReplies, int deleted) {
        // Keys are the provider's column names; columns not set here, such as last_visit, take
        // whatever the table gives them.
        ContentValues row = new ContentValues();
        row.put("chan", chan);
        row.put("board", board);
        row.put("no", no);
        row.put("sub", sub);
        row.put("replies", replies);
        row.put("images", images);
        row.put("new_replies", newReplies);
        row.put("deleted", deleted);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ChanBurauzaContentProvider.BOOKMARKS_URI, row);
    }

    /**
     * Counts provider rows that match a raw SQL selection (null counts all rows).
     * Try-with-resources closes the cursor even when getCount throws.
     */
    public static int rows(android.net.Uri uri, String selection) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // Hidden views read as "", so asserting "" also checks that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Drags a row most of the way across the list, as a finger would (direction -1 left, 1 right). */
    static void swipe(RecyclerView list, int position, int direction) {
        // Takes a child index, not an adapter position; the two match only while the list is not
        // scrolled.
        View row = list.getChildAt(position);
        float x = list.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten steps of width/12 move the finger 10/12 of the width, e.g. 1000 px on a 1200 px
            // list. Direction -1 goes left and 1 goes right.
            x += direction * list.getWidth() / 12f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Lifts at the last position 110 ms after the press; the second of idle below lets the
        // swipe-out animation finish and the adapter drop the row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The snackbar on screen, or null. */
    static Snackbar.SnackbarLayout snackbar(View view) {
        // Depth-first search that returns the first SnackbarLayout reached.
        if (view instanceof Snackbar.SnackbarLayout) {
            return (Snackbar.SnackbarLayout) view;
        }
        // The instanceof check in the loop condition makes any non-group view end the search at
        // once with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Snackbar.SnackbarLayout found = snackbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Swipes a row away, undoes it, swipes it again and lets the snackbar time out. */
    static void swipeUndoAndRemove(RecyclerView list, View screen, int direction) {
        // Worked count for two rows: the swipe gives 1, Undo gives 2, and the second swipe gives 1
        // again.
        int count = list.getAdapter().getItemCount();
        swipe(list, 0, direction);
        assertEquals(count - 1, list.getAdapter().getItemCount());
        snackbar(screen).findViewById(R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(count, list.getAdapter().getItemCount());
        swipe(list, 0, direction);
        // Five seconds outlast the snackbar, so the second removal is final and callers can check
        // the database afterwards.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(count - 1, list.getAdapter().getItemCount());
    }

    private static ThreadBookmarksActivity openPager(Intent intent) {
        // Checks that the tap's intent targets the pager before the pager is built from it.
        assertEquals(ThreadBookmarksActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the pager's views exist on return.
        return Robolectric.buildActivity(ThreadBookmarksActivity.class, intent).setup().get();
    }

    /** Rows show the current site's bookmarks with counts or status; a tap pages through them. */
    @Test
    public void homeTabOpensPagerThatMarksThreadsVisited() throws Exception {
        MainActivity activity = StubSites.home();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view_bookmarks);
        // Two rows, not three, because the other site's bookmark is left out.
        StubSites.await(() -> list.getAdapter().getItemCount() == 2);
        // Board, then newest thread first.
        View deleted = list.getChildAt(0);
        // Row 0 is the deleted thread 1005, shown with the four_zero_four status.
        assertEquals("Keyboard thread", text(deleted, R.id.text_view_subject));
        assertEquals(activity.getString(R.string.four_zero_four), text(deleted, R.id.text_view_post_status));
        View live = list.getChildAt(1);
        assertEquals("Home server thread", text(live, R.id.text_view_subject));
        // Built from replies 1 and images 1; row 1 is thread 1001.
        assertEquals("1 replies, 1 images", text(live, R.id.text_view_board));
        // Shows the new_replies value of 2 given to 1001.
        assertEquals("2", text(live, R.id.text_view_new_post_count));
        // An image count that changes alone, as a watcher pass may write it, shows once the update
        // is broadcast.
        ContentValues counts = new ContentValues();
        counts.put("images", 0);
        activity.getContentResolver().update(ChanBurauzaContentProvider.BOOKMARKS_URI, counts, "no = 1001", null);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("chanburauza.intent.action.ACTION_THREAD_BOOKMARK_UPDATED"));
        // With images now 0, the text drops its image part and reads just "1 replies".
        StubSites.await(() -> text(list.findViewHolderForAdapterPosition(1).itemView, R.id.text_view_board).equals("1 replies"));

        // Tapping row 0 opens the pager on page 0; tab 1 is titled for thread 1001, so pages
        // follow the list's order.
        deleted.performClick();
        ThreadBookmarksActivity pager = openPager(shadowOf(activity).getNextStartedActivity());
        ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
        assertEquals(0, pages.getCurrentItem());
        assertEquals("/g/ - 1001", ((TabLayout) pager.findViewById(R.id.tabs)).getTabAt(1).getText().toString());

        // Turning to page 1 starts the visit service for thread 1001.
        pages.setCurrentItem(1);
        Intent visit = null;
        // Drains every started service and keeps the last, which is the visit started by the page
        // change.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            visit = next;
        }
        // Robolectric does not run started services itself, so the service is built from the
        // intent and its onStartCommand is called by hand.
        ThreadBookmarkVisitService service = Robolectric.buildIntentService(ThreadBookmarkVisitService.class, visit).create().get();
        service.onStartCommand(visit, 0, 1);
        // The visit clears new replies and sets a last-visit time on 1001; the update is polled
        // because it is written asynchronously.
        StubSites.await(() -> rows(ChanBurauzaContentProvider.BOOKMARKS_URI, "no = 1001 AND new_replies = 0 AND last_visit > 0") == 1);
    }

    @Test
    public void swipeRemovesWithUndo() throws Exception {
        MainActivity activity = StubSites.home();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view_bookmarks);
        StubSites.await(() -> list.getAdapter().getItemCount() == 2);
        // A left swipe on row 0, which is thread 1005.
        swipeUndoAndRemove(list, activity.getWindow().getDecorView(), -1);
        assertEquals(0, rows(ChanBurauzaContentProvider.BOOKMARKS_URI, "no = 1005"));
        // Only the swiped bookmark is deleted; 1001 is untouched.
        assertEquals(1, rows(ChanBurauzaContentProvider.BOOKMARKS_URI, "no = 1001"));
    }

    /** Removing the only bookmark in the thread screen leaves the home tab empty on return. */
    @Test
    public void homeTabEmptiesAfterTheOnlyBookmarkIsRemoved() throws Exception {
        // Leaves 1001 as this site's only bookmark.
        RuntimeEnvironment.getApplication().getContentResolver().delete(ChanBurauzaContentProvider.BOOKMARKS_URI, "no = 1005", null);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView list = (RecyclerView) home.get().findViewById(R.id.recycler_view_bookmarks);
        StubSites.await(() -> list.getAdapter().getItemCount() == 1);
        // Pausing the home screen matches leaving it for the thread screen, so resume() later
        // brings it back.
        home.pause();

        ThreadActivity thread = ThreadActivityTest.open("4chan.org", "g", 1001);
        // Waits until the menu shows the bookmarked state before toggling it off.
        StubSites.await(() -> ThreadActivityTest.bookmarkTitle(thread).equals("Remove bookmark"));
        shadowOf(thread).clickMenuItem(R.id.action_thread_bookmark);
        StubSites.await(() -> rows(ChanBurauzaContentProvider.BOOKMARKS_URI, "chan = '4chan.org'") == 0);

        home.resume();
        // On return the list reloads and drops the removed bookmark.
        StubSites.await(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void threadScreenDrawerOpensPager() throws Exception {
        // The opened thread is 1005 on /g/, passed as parcelable extras.
        Post post = new Post();
        post.setPostNo(1005L);
        Board board = new Board();
        board.setCode("g");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class)
                .putExtra("example.chanburauza.extra.Parcelable.Post", post)
                .putExtra("example.chanburauza.extra.Parcelable.Board", board);
        ThreadActivity activity = Robolectric.buildActivity(ThreadActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.fragment_bookmarks)
                .findViewById(R.id.recycler_view_bookmarks);
        // The drawer lists both of this site's bookmarks, in the same order as the home tab.
        StubSites.await(() -> list.getChildCount() == 2);
        // Child 1 is thread 1001, so the pager must open on page 1.
        list.getChildAt(1).performClick();
        ThreadBookmarksActivity pager = openPager(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
    }
}
