/*
 * Checks the thread history list on the home screen and in the board screen's drawer. Before each
 * test, visited() inserts three rows through the history provider, two for 4chan.org and one for
 * another site, each with a visit time. The tests check that only the current site's rows are
 * listed newest first, that a tap starts ThreadActivity for the right thread, and that swipe with
 * Undo removes only the swiped row. Swiping, text reading and row counting reuse
 * BookmarksFragmentTest's static helpers.
 */
package melrorix.chanburauza.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;
import melrorix.chanburauza.activities.BoardsActivity;
import melrorix.chanburauza.activities.MainActivity;
import melrorix.chanburauza.activities.ThreadActivity;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;

import static melrorix.chanburauza.fragments.BookmarksFragmentTest.rows;
import static melrorix.chanburauza.fragments.BookmarksFragmentTest.swipeUndoAndRemove;
import static melrorix.chanburauza.fragments.BookmarksFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The thread history on the home screen and in the board screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ThreadHistoryFragmentTest {

    @Before
    public void setUp() throws Exception {
        StubSites.start();
        // The times order the rows: 1005 at 2000 comes before 1001 at 1000, and the other site's
        // row at 3000 is newest overall but is not listed on 4chan.org.
        visited("4chan.org", "g", 1001, "Home server thread", 1000L);
        visited("4chan.org", "g", 1005, "Keyboard thread", 2000L);
        visited("lainchan.org", "tech", 1, "Other site", 3000L);
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    public static void visited(String chan, String board, long no, String sub, long time) {
        ContentValues row = new ContentValues();
        row.put("chan", chan);
        row.put("board", board);
        row.put("no", no);
        row.put("sub", sub);
        row.put("time", time);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ChanBurauzaContentProvider.HISTORY_URI, row);
    }

    /** The current site's threads, newest first; a tap opens the thread from the server. */
    @Test
    public void homeTabListsAndOpensThreads() throws Exception {
        MainActivity activity = StubSites.home();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view_past_threads);
        // Two children because only the current site's rows are listed.
        StubSites.await(() -> list.getChildCount() == 2);
        assertEquals("Keyboard thread", text(list.getChildAt(0), R.id.text_view_subject));
        assertEquals("Home server thread", text(list.getChildAt(1), R.id.text_view_subject));

        // Child 1 is the older thread 1001; the click goes to the row's inner layout, which
        // carries the listener.
        list.getChildAt(1).findViewById(R.id.relative_layout_past_thread).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        final ThreadActivity thread = Robolectric.buildActivity(ThreadActivity.class, open).setup().get();
        final RecyclerView posts = (RecyclerView) thread.findViewById(R.id.recycler_view_posts);
        // The opened thread loads its four posts from the server that StubSites runs.
        StubSites.await(() -> posts.getAdapter().getItemCount() == 4);
    }

    @Test
    public void swipeRemovesWithUndo() throws Exception {
        MainActivity activity = StubSites.home();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view_past_threads);
        StubSites.await(() -> list.getChildCount() == 2);
        // Direction 1 swipes right on row 0, thread 1005, then undoes, swipes again and lets it
        // time out.
        swipeUndoAndRemove(list, activity.getWindow().getDecorView(), 1);
        assertEquals(0, rows(ChanBurauzaContentProvider.HISTORY_URI, "no = 1005"));
        // The table keeps two rows, 1001 and the other site's, since the removal touches only the
        // swiped thread.
        assertEquals(2, rows(ChanBurauzaContentProvider.HISTORY_URI, null));
    }

    @Test
    public void boardScreenDrawerOpensThread() throws Exception {
        Board board = new Board();
        board.setCode("g");
        board.setTitle("Technology");
        ArrayList<Board> boards = new ArrayList<>();
        boards.add(board);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoardsActivity.class)
                .putExtra("quietfox.chanburauza.extra.Parcelable.Board", board)
                .putExtra("quietfox.chanburauza.extra.Parcelable.Board.List", boards);
        // The board screen is built directly from an intent holding the board and the board list.
        BoardsActivity activity = Robolectric.buildActivity(BoardsActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view_past_threads);
        // The drawer shows the same two threads for this site.
        StubSites.await(() -> list.getChildCount() == 2);
        // Child 0 is the newest thread, 1005.
        list.getChildAt(0).findViewById(R.id.relative_layout_past_thread).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), open.getComponent().getClassName());
        Post post = open.getParcelableExtra("example.chanburauza.extra.Parcelable.Post");
        // The started intent carries the tapped thread as a Post whose number is 1005.
        assertEquals(Long.valueOf(1005), post.getPostNo());
    }
}
