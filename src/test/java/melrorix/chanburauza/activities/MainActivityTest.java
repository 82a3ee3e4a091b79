/*
 * Checks that the home screen starts on the 4chan site and that its floating button opens a board
 * picker filled from the boards the site's server returned. StubSites starts before each test and
 * stops once after the class.
 */
package melrorix.chanburauza.activities;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startServer() throws Exception {
        StubSites.start();
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    /** The home screen's board picker lists the worksafe boards that 4chan's server sent. */
    @Test
    public void startsOn4chanAndListsItsBoards() throws Exception {
        MainActivity activity = StubSites.home();
        assertEquals("4chan", activity.getSupportActionBar().getTitle().toString());
        final View fab = activity.findViewById(R.id.fab);
        // The board list arrives in the background, so the click is repeated until an AlertDialog
        // is the latest dialog.
        StubSites.await(() -> {
            fab.performClick();
            return ShadowDialog.getLatestDialog() instanceof AlertDialog;
        });
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The picker shows exactly two entries, and each item's toString is the board title, in
        // the order checked below.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("International", list.getAdapter().getItem(0).toString());
        assertEquals("Technology", list.getAdapter().getItem(1).toString());
    }
}
