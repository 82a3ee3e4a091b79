/*
 * Checks that browsable VIEW links to board and thread pages resolve to DeepLinksActivity. That
 * activity finishes at once and hands on an intent for BoardsActivity or ThreadActivity, or starts
 * nothing when the path cannot be parsed. The follow helper does the resolve, create and inspect
 * steps the tests share, and each test then builds the target screen from the intent it returns.
 * StubSites.start runs before each test and StubSites.stop once after the whole class.
 */
package melrorix.chanburauza.activities;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links to the sites open the board and thread screens. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksActivityTest {

    @Before
    public void startServer() throws Exception {
        StubSites.start();
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    /** Lets the link reach the app as a browser would hand it over, and returns what it opened. */
    private static Intent follow(String link) {
        // The BROWSABLE category matters because intent resolution only matches filters that list
        // every category the intent carries, so this resolves the way a link tapped in a browser
        // does.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        // Fails here if the manifest filter does not route the link to DeepLinksActivity, before
        // the activity is created by hand below.
        assertEquals(DeepLinksActivity.class.getName(), handler.activityInfo.name);
        // It finishes in onCreate, so the system takes it no further.
        DeepLinksActivity activity = Robolectric.buildActivity(DeepLinksActivity.class, view).create().get();
        assertTrue(activity.isFinishing());
        // This is null when the activity started nothing, which is what the unparsable-link test
        // checks for.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void boardLinkOpensBoard() {
        BoardsActivity boards = Robolectric.buildActivity(BoardsActivity.class,
                follow("https://boards.4chan.org/g/catalog")).setup().get();
        assertEquals("g", boards.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void threadLinkOpensThread() throws Exception {
        Intent open = follow("http://boards.4chan.org/g/thread/1005/keyboard-thread");
        ThreadActivity thread = Robolectric.buildActivity(ThreadActivity.class, open).setup().get();
        final RecyclerView posts = (RecyclerView) thread.findViewById(R.id.recycler_view_posts);
        // The thread loads in the background, so the test polls until all three posts are in the
        // adapter.
        StubSites.await(() -> posts.getAdapter().getItemCount() == 3);
    }

    @Test
    public void unparsableLinksOpenNothing() {
        // A bare host, a board with a page number, a thread path with no number, and a thread path
        // with a non-numeric number each start nothing.
        assertNull(follow("https://boards.4chan.org/"));
        assertNull(follow("https://boards.4chan.org/g/2"));
        assertNull(follow("https://boards.4chan.org/g/thread/"));
        assertNull(follow("https://boards.4chan.org/g/thread/keyboard"));
    }
}
