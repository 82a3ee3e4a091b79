package melrorix.chanburauza.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.cache.TrackListCache;
import melrorix.chanburauza.viewholders.PostHolder;
import melrorix.chanburauza.viewholders.SquareSimpleHolder;

import static melrorix.chanburauza.activities.BoardsActivityTest.first;
import static melrorix.chanburauza.activities.BoardsActivityTest.menu;
import static melrorix.chanburauza.activities.BoardsActivityTest.post;
import static melrorix.chanburauza.activities.BoardsActivityTest.snackbar;
import static melrorix.chanburauza.activities.BoardsActivityTest.text;
import static melrorix.chanburauza.activities.BoardsActivityTest.useSite;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThreadActivityTest {

    @Before
    public void startServer() throws Exception {
        StubSites.start();
        TrackListCache.getInstance().evictAll();
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    /** Opens a thread as the catalog does. */
    static ThreadActivity open(String site, String board, long no) throws Exception {
        useSite(site);
        Post post = new Post();
        post.setPostNo(no);
        Intent intent = new Intent().putExtra("example.chanburauza.extra.Parcelable.Post", post)
                .putExtra("example.chanburauza.extra.Parcelable.Board", new Board(board, board, 0, null));
        return Robolectric.buildActivity(ThreadActivity.class, intent).setup().get();
    }

    static RecyclerView posts(ThreadActivity a, int n) throws Exception {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler_view_posts);
        StubSites.await(() -> rv.getAdapter().getItemCount() == n);
        first(rv, 4000);
        return rv;
    }

    static String[] numbers(RecyclerView rv) {
        first(rv, 4000);
        String[] out = new String[rv.getChildCount()];
        for (int i = 0; i < out.length; i++) {
            PostHolder h = (PostHolder) rv.getChildViewHolder(rv.getChildAt(i));
            out[i] = h.postNumberText == null ? null : h.postNumberText.getText().toString();
        }
        return out;
    }

    /** A thread is kept for thread_cache_time_option seconds; a refresh tells what is new. */
    @Test
    public void threadLoadsAndIsKept() throws Exception {
        posts(open("4chan.org", "int", 3001), 3);
        post("int", 3001, "Porridge.");
        posts(open("4chan.org", "int", 3001), 3);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("thread_cache_time_option", "0").commit();
        ThreadActivity a = open("4chan.org", "int", 3001);
        RecyclerView rv = posts(a, 4);

        post("int", 3001, "Muesli.");
        menu(a, R.id.action_thread_refresh, null);
        StubSites.await(() -> rv.getAdapter().getItemCount() == 5);
        View bar = snackbar(a);
        assertEquals("1 new post", text(bar));
        bar.findViewById(R.id.snackbar_action).performClick();
        menu(a, R.id.action_thread_refresh, null);
        StubSites.await(() -> text(snackbar(a)).equals("No new posts"));
        assertEquals(5, rv.getAdapter().getItemCount());
    }
}
