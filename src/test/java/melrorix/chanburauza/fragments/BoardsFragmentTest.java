/*
 * Drives the home screen's boards list through its real views under Robolectric and checks both
 * the rows on screen and the JSON saved per site in the BOARDS preferences file. Each test calls
 * start() to write the current site key and an optional saved list, then builds the home activity.
 * The clock is advanced with settle() after each step, since the main looper only runs posted work
 * when idled. The registry and list-cache singletons are cleared before and after every test, and
 * StubSites runs from the first setUp until the class ends. Helpers locate rows, snackbars,
 * dialogs and the sort popup, and fake touch sequences for drags and swipes.
 */
package melrorix.chanburauza.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;
import melrorix.chanburauza.activities.MainActivity;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.utilities.cache.SingleListCache;
import melrorix.chanburauza.viewholders.BoardDescriptionHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's Boards tab on each site: loading, picking, adding, ordering and locking boards. */
@RunWith(RobolectricTestRunner.class)
public class BoardsFragmentTest {
    /**
     * Saved-board JSON entries that tests join into arrays such as "[" + G + "," + INT + "]". G
     * and INT both carry id 1 and B carries id 0, so only code and title tell them apart.
     */
    private static final String G = "{\"code\":\"g\",\"title\":\"Technology\",\"id\":1}";
    private static final String INT = "{\"code\":\"int\",\"title\":\"International\",\"id\":1}";
    private static final String B = "{\"code\":\"b\",\"title\":\"Random\",\"id\":0}";

    /**
     * Replaced by every start() call, so helpers always act on the most recently built home
     * screen.
     */
    private MainActivity activity;
    /**
     * Holds each site's saved boards as a JSON string under the site key, and also the lock flag
     * read at the lock test.
     */
    private SharedPreferences boardPrefs;

    @Before
    public void setUp() throws Exception {
        // Runs reset() here as well as after each test, so every test begins with no site held by
        // the registry and an empty board cache.
        StubSites.start();
        reset();
        boardPrefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("chanburauza.shared_preferences.BOARDS", Context.MODE_PRIVATE);
    }

    /** The site and the board list cache live in singletons that outlast one test. */
    @After
    public void reset() {
        // Clears the held site so the next screen built has to resolve its site again.
        ApiRegistry.getInstance().setApi(null);
        SingleListCache.getInstance().evictAll();
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    /** Starts the home screen on a site, as a restart after picking it in the drawer does. */
    private void start(String chan, String savedJson) throws Exception {
        // Cleared again here because some tests call start() twice, and the second home screen
        // must not keep the first one's site.
        ApiRegistry.getInstance().setApi(null);
        // apply() updates the in-memory preferences at once, so the activity built a few lines
        // later already sees the new site key.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("chanburauza.key.KEY_CURRENT_CHAN", chan).apply();
        // With null, whatever is already saved under the key stays. The restarts in the lock and
        // sort tests rely on this to check that state survives.
        if (savedJson != null) {
            boardPrefs.edit().putString(chan, savedJson).apply();
        }
        activity = StubSites.home();
        // Lets the fragment's posted loading and layout work run before the test reads any views.
        settle();
    }

    private static void settle() {
        // Advances the paused main looper's clock by 500 ms and runs every task due in that
        // window, including delayed posts and short animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private RecyclerView rows() {
        return (RecyclerView) activity.findViewById(R.id.recycler_view_boards);
    }

    /** The board codes the rows show, top to bottom. */
    private List<String> shown() {
        // Settles first so pending adapter changes are bound to holders before their text is read.
        settle();
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < rows().getAdapter().getItemCount(); i++) {
            // Assumes every adapter position is laid out; findViewHolderForAdapterPosition gives
            // null for a row off screen, so a list longer than the screen would fail here.
            codes.add(((BoardDescriptionHolder) rows().findViewHolderForAdapterPosition(i)).boardText.getText().toString());
        }
        return codes;
    }

    /**
     * Pre-order depth-first walk that appends every view with the id, including the root itself.
     */
    private static void find(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The newest snackbar's view with that id (its text or its action). */
    private View snackbar(int id) {
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), id, found);
        // Takes the last match in walk order, which is the view attached latest; gives null when
        // no snackbar is showing.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private String snackbarText() {
        View text = snackbar(R.id.snackbar_text);
        // Returns an empty string instead of null, so polling predicates such as endsWith can run
        // before any snackbar appears.
        return text == null ? "" : ((TextView) text).getText().toString();
    }

    private void awaitBoards() throws Exception {
        // Polls until the load message appears, e.g. "2 boards available", which signals that the
        // site's board list has arrived.
        StubSites.await(() -> snackbarText().endsWith("boards available"));
    }

    private Dialog clickFab() {
        // The fab opens a tick-list dialog on most sites but an add-by-name dialog on 8ch.net, so
        // callers cast the returned dialog to AlertDialog and read whichever part they need.
        activity.findViewById(R.id.fab).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Relies on each offered item's toString being the board title, which is what the
            // tests compare against.
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private static void touch(View target, int action, float x, float y, long time) {
        // The down time is 0, the event time is the given time, and the meta state is 0. The event
        // comes from the system pool and is returned by recycle() once dispatched.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
        settle();
    }

    /** Presses on a view inside a row, moves by (dx, dy) in steps and lets go. */
    private void drag(View from, float dx, float dy) {
        // Starts at the view's own centre and adds the left/top of it and each ancestor below
        // rows() to get RecyclerView coordinates. For example, a 40x40 handle at left 300 inside a
        // row at top 120 gives x = 20 + 300 = 320 and y = 20 + 0 + 120 = 140. The view must sit
        // inside rows(), or the walk runs out of parents.
        float x = from.getWidth() / 2f, y = from.getHeight() / 2f;
        for (View v = from; v != rows(); v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        touch(rows(), MotionEvent.ACTION_DOWN, x, y, 0);
        // Moves in four equal steps 100 ms apart, e.g. dx = -800 passes x - 200, x - 400, x - 600
        // and x - 800. Stepping gets past touch slop so ItemTouchHelper sees a real drag or swipe.
        for (int step = 1; step <= 4; step++) {
            touch(rows(), MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, step * 100);
        }
        touch(rows(), MotionEvent.ACTION_UP, x + dx, y + dy, 500);
        // The extra 600 ms lets the swipe-out or drop animation finish and the fragment react to
        // it before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Host: no frames are drawn here, and a drawn frame is where ItemTouchHelper drops its
        // finished animations (a leftover one would turn the next touch on that row into a drag).
        rows().draw(new Canvas());
    }

    /**
     * Gives null for a position that is not currently laid out.
     */
    private BoardDescriptionHolder row(int position) {
        return (BoardDescriptionHolder) rows().findViewHolderForAdapterPosition(position);
    }

    /** 420chan's boards come from its server; with nsfw off only its worksafe board is offered. */
    @Test
    public void fourTwentyChanOffersWorksafeBoardsUnlessNsfwIsOn() throws Exception {
        // No saved list, so the offered boards can only come from the site's server.
        start("420chan.org", null);
        awaitBoards();
        assertEquals("1 boards available", snackbarText());
        // With the nsfw preference unset, only the one worksafe title is offered.
        assertEquals(Arrays.asList("Drugs"), items(((AlertDialog) clickFab()).getListView()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();

        // The preference is read again when the fab builds the next dialog, which now also offers
        // the second board.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("nsfw", true).apply();
        assertEquals(Arrays.asList("Drugs", "Random"), items(((AlertDialog) clickFab()).getListView()));
    }

    /** lainchan offers its fixed list without asking a server; 8chan shows the boards saved for it. */
    @Test
    public void lainchanOffersItsFixedListAnd8chanShowsItsSavedOne() throws Exception {
        start("lainchan.org", null);
        List<String> offered = items(((AlertDialog) clickFab()).getListView());
        // The count is checked without awaitBoards, so these 14 entries exist without any server
        // reply.
        assertEquals(14, offered.size());
        assertTrue(offered.contains("programming"));

        // Switches site within the same test; the saved JSON is written before the screen is
        // built, and shown() renders the code with slashes.
        start("8ch.net", "[{\"code\":\"tech\",\"title\":\"Technology\",\"id\":1}]");
        assertEquals(Arrays.asList("/tech/"), shown());
    }

    /**
     * Without a network a snackbar says so and its Retry loads the boards once the network is back.
     * On 8chan, remove all then empties the saved list.
     */
    @Test
    public void noNetworkOffersRetry() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be put back before Retry is pressed.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start("8ch.net", "[{\"code\":\"tech\",\"title\":\"Technology\",\"id\":1}]");
        menu(R.id.action_boards_remove_all);
        // Remove all writes an empty JSON array rather than deleting the key, even while offline.
        assertEquals("[]", boardPrefs.getString("8ch.net", null));
        start("4chan.org", null);
        // A site with nothing saved and no network shows the no_internet message instead of a load
        // count.
        assertEquals(activity.getString(R.string.no_internet), snackbarText());

        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // The action view belongs to the latest snackbar, which is the no-network one with Retry.
        snackbar(R.id.snackbar_action).performClick();
        awaitBoards();
        // The count matches the two boards the server offers for this site, as listed in the
        // selection test.
        assertEquals("2 boards available", snackbarText());
    }

    /** The boards ticked in BoardSelectionDialog become the saved rows, and are ticked next time. */
    @Test
    public void selectionDialogSavesTheChoice() throws Exception {
        start("4chan.org", null);
        awaitBoards();
        AlertDialog dialog = (AlertDialog) clickFab();
        ListView list = dialog.getListView();
        // The two server boards, listed by title.
        assertEquals(Arrays.asList("International", "Technology"), items(list));
        // Ticks position 1, the Technology board, as a user tap would.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("/g/"), shown());
        // The chosen board is saved as JSON holding its code.
        assertTrue(boardPrefs.getString("4chan.org", "").contains("\"code\":\"g\""));

        dialog = (AlertDialog) clickFab();
        list = dialog.getListView();
        // The dialog ticks again the board that is already saved.
        assertTrue(list.isItemChecked(1));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ticking International as well keeps /g/ first and adds /int/ after it.
        assertEquals(Arrays.asList("/g/", "/int/"), shown());
    }

    /** On 8chan a board is added by name through settings.php; an empty, added or unknown name is refused. */
    @Test
    public void addBoardDialogAddsABoardByName() throws Exception {
        start("8ch.net", "[{\"code\":\"tech\",\"title\":\"Technology\",\"id\":1}]");
        // On 8ch.net the fab opens the add-by-name dialog, whose text field and input layout are
        // looked up by id.
        AlertDialog dialog = (AlertDialog) clickFab();
        EditText name = (EditText) dialog.findViewById(R.id.edit_text_add_board);
        TextInputLayout layout = (TextInputLayout) dialog.findViewById(R.id.text_input_layout_add_board);
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // An empty name is refused at once, without a network call.
        ok.performClick();
        assertEquals("Board is required", layout.getError().toString());
        name.setText("tech");
        ok.performClick();
        // A code already in the saved list is refused before asking the server.
        assertEquals("Board already added", layout.getError().toString());
        name.setText("nope");
        ok.performClick();
        // The server answer arrives asynchronously, so the error is polled for; an unknown board
        // yields an error that mentions 404.
        StubSites.await(() -> layout.getError() != null);
        assertTrue(layout.getError().toString().contains("404"));
        // A refused name keeps the dialog open for another try.
        assertTrue(dialog.isShowing());

        name.setText("retro");
        ok.performClick();
        // A known name adds a row once the server answers, and the dialog then closes.
        StubSites.await(() -> rows().getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("/tech/", "/retro/"), shown());
        assertTrue(boardPrefs.getString("8ch.net", "").contains("\"code\":\"retro\""));
        assertFalse(dialog.isShowing());
    }

    /** On 8chan a board swiped away and put back with Undo still counts as added. */
    @Test
    public void undoKeeps8chanBoardAdded() throws Exception {
        start("8ch.net", "[{\"code\":\"tech\",\"title\":\"Technology\",\"id\":1}]");
        // A left swipe across 80% of the width removes /tech/, and the snackbar's Undo at the next
        // line restores it.
        drag(row(0).itemView, -rows().getWidth() * 0.8f, 0);
        snackbar(R.id.snackbar_action).performClick();
        // Three seconds let the undo snackbar time out, so any pending removal would have taken
        // effect before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("/tech/"), shown());
        AlertDialog dialog = (AlertDialog) clickFab();
        ((EditText) dialog.findViewById(R.id.edit_text_add_board)).setText("tech");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextInputLayout layout = (TextInputLayout) dialog.findViewById(R.id.text_input_layout_add_board);
        // String.valueOf turns a missing error into "null", so the assert fails with a message
        // instead of throwing.
        assertEquals("Board already added", String.valueOf(layout.getError()));
    }

    /** Dragging a handle reorders and saves; a swipe removes a board, Undo puts it back. */
    @Test
    public void dragReordersAndSwipeRemovesWithUndo() throws Exception {
        // Three boards saved in the order g, int, b.
        start("4chan.org", "[" + G + "," + INT + "," + B + "]");
        awaitBoards();
        // Drags /g/ by its handle down 1.6 row heights; the asserted result is /g/ moving one
        // place, below /int/.
        drag(row(0).reorderHandle, 0, row(0).itemView.getHeight() * 1.6f);
        assertEquals(Arrays.asList("/int/", "/g/", "/b/"), shown());
        // The new order is saved at once, with int now first in the JSON.
        assertTrue(boardPrefs.getString("4chan.org", "").startsWith("[{\"code\":\"int\""));

        // Swipes the last row (/b/) away; it leaves the list at once with a "Board removed"
        // snackbar.
        drag(row(2).itemView, -rows().getWidth() * 0.8f, 0);
        assertEquals("Board removed", snackbarText());
        assertEquals(Arrays.asList("/int/", "/g/"), shown());
        snackbar(R.id.snackbar_action).performClick();
        // Undo puts /b/ back in its old last place.
        assertEquals(Arrays.asList("/int/", "/g/", "/b/"), shown());

        // Swipes /g/ away and lets the snackbar time out, after which the saved JSON must equal
        // the exact INT,B string, so the field order code, title, id is part of what is checked.
        drag(row(1).itemView, -rows().getWidth() * 0.8f, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("[" + INT + "," + B + "]", boardPrefs.getString("4chan.org", ""));
    }

    /** The lock switch hides the handles and stops swipes, and stays on after a restart. */
    @Test
    public void lockSwitchLocksTheBoards() throws Exception {
        start("4chan.org", "[" + G + "," + INT + "]");
        // The lock switch sits in the toolbar and is found by id.
        SwitchCompat lock = (SwitchCompat) activity.findViewById(R.id.menu_switch);
        lock.performClick();
        settle();
        // The lock flag is stored in the BOARDS preferences file, not the default one.
        assertTrue(boardPrefs.getBoolean("chanburauza.key.KEY_LOCK_BOARDS", false));
        assertEquals(View.GONE, row(0).reorderHandle.getVisibility());
        // While locked, a full swipe leaves both rows in place.
        drag(row(1).itemView, -rows().getWidth() * 0.8f, 0);
        assertEquals(Arrays.asList("/g/", "/int/"), shown());

        // Restarts with no new saved list, so the earlier list and lock flag are kept.
        start("4chan.org", null);
        assertTrue(((SwitchCompat) activity.findViewById(R.id.menu_switch)).isChecked());
        assertEquals(View.GONE, row(0).reorderHandle.getVisibility());
    }

    /**
     * Taps the sort action and returns the latest popup's content, a ListView whose items are
     * MenuItems.
     */
    private ListView sortPopup() {
        activity.findViewById(R.id.action_boards_sort).performClick();
        settle();
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Z-A sorts the rows and is saved; the sort popup ticks it again, also after a restart. */
    @Test
    public void sortOrderIsSavedAndTickedAgain() throws Exception {
        start("4chan.org", "[" + INT + "," + G + "," + B + "]");
        awaitBoards();
        ListView popup = sortPopup();
        // Position 1 is the Z-A entry; the clicked view can be null here.
        popup.performItemClick(null, 1, 1);
        // Z-A goes by title: Technology, Random, International, giving /g/, /b/, /int/ even though
        // the saved order was int, g, b.
        assertEquals(Arrays.asList("/g/", "/b/", "/int/"), shown());

        start("4chan.org", null);
        // After a restart the saved sort order is applied again without opening the popup.
        assertEquals(Arrays.asList("/g/", "/b/", "/int/"), shown());
        popup = sortPopup();
        // Only the chosen Z-A entry shows as checked, not the first.
        assertFalse(((MenuItem) popup.getAdapter().getItem(0)).isChecked());
        assertTrue(((MenuItem) popup.getAdapter().getItem(1)).isChecked());
    }

    /** Add all saves every offered board; remove all empties the saved list. */
    @Test
    public void addAllAndRemoveAll() throws Exception {
        // Only /int/ is saved, so add all has one board to add.
        start("4chan.org", "[" + INT + "]");
        awaitBoards();
        menu(R.id.action_boards_add_all);
        assertEquals(Arrays.asList("/g/", "/int/"), shown());
        // After add all, the saved JSON starts with g, matching the order on screen.
        assertTrue(boardPrefs.getString("4chan.org", "").startsWith("[{\"code\":\"g\""));

        menu(R.id.action_boards_remove_all);
        assertEquals(0, rows().getAdapter().getItemCount());
        // Remove all saves an empty array as well as clearing the rows.
        assertEquals("[]", boardPrefs.getString("4chan.org", null));
    }
}
