/*
 * Drives the app's settings screens under Robolectric, with a stub server started before each test
 * and stopped once after the class. A row is found by its exact title through a depth-first search
 * of the view tree, clicked at the list-item level, and then the main looper is idled so that the
 * resulting intents, dialogs and recreations happen before any assertion. A started screen is
 * checked through the shadow's queue of started intents and then built from that same intent, so
 * it is reached the way a click would reach it. A shadow of the hidden ActivityClient records the
 * intent that up navigation would send, which lets the theme test rebuild the destination screen.
 */
package melrorix.chanburauza.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;
import melrorix.chanburauza.activities.FourChanPassActivity;
import melrorix.chanburauza.activities.MainActivity;
import melrorix.chanburauza.activities.OpenSourceActivity;
import melrorix.chanburauza.activities.ThreadActivity;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;

import static melrorix.chanburauza.fragments.BookmarksFragmentTest.rows;
import static melrorix.chanburauza.fragments.ThreadHistoryFragmentTest.visited;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens (tall screen, so that every row is laid out). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", shadows = SettingsActivityTest.ShadowActivityClient.class)
public class SettingsActivityTest {

    /** The system side of up navigation, which Robolectric leaves out: records where it leads. */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class ShadowActivityClient {
        /**
         * Destination intent of the latest up navigation. It is set only by navigateUpTo and is
         * static, so the test can read it after the activity's call has returned.
         */
        static Intent up;

        /**
         * Replaces the platform call: instead of leaving for the destination it stores the intent,
         * and returning true reports the navigation as done to the caller.
         */
        @Implementation
        protected boolean navigateUpTo(IBinder token, Intent destination, String type, int code, Intent data) {
            up = destination;
            return true;
        }
    }

    /**
     * Runs before each test, while stopServer runs once after all of them; the fab test loads a
     * thread from these stub sites.
     */
    @Before
    public void startServer() throws Exception {
        StubSites.start();
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    /** Clicks the settings row with this title. */
    public static void click(View root, String title) {
        // find returns null when no TextView shows this exact title; the loop below then throws a
        // NullPointerException, so a wrong title fails the test here.
        View row = find(root, title);
        // Climbs from the title TextView to the direct child of the RecyclerView, which is the
        // list's item view for the preference, and clicks at that level.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Idling runs the work posted by the click, such as showing a dialog or starting an
        // activity, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // Compares the full text exactly, so a title that differs in case or has extra characters
        // does not match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // Searches depth-first in child index order and returns the first match, so if two views
        // show the same text, the earlier one in the tree wins; for a view that is not a ViewGroup
        // the loop body never runs.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AlertDialog dialog() {
        // Returns the most recently shown dialog; the cast throws ClassCastException if that
        // dialog is not a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of a list setting's dialog. */
    private static void choose(Activity activity, String title, int entry) {
        // Clicking the row opens the list dialog, then the zero-based entry is clicked in its list
        // view; idling afterwards lets the chosen value take effect.
        click(activity.findViewById(android.R.id.content), title);
        shadowOf(dialog().getListView()).performItemClick(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent from the queue, so each call to open must
        // follow the click that started its screen, in the same order; if nothing was started, the
        // null intent throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Runs the new screen through create, start and resume with the captured intent, so its
        // extras reach it as they would in the app.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static int themeOf(Activity activity) {
        return shadowOf(activity).callGetThemeResId();
    }

    @Test
    public void themeChangeRecreatesScreensInIt() throws Exception {
        // An ActivityClient made before this class's shadow took effect has none: make a new one.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(Class.forName("android.app.ActivityClient"),
                "sInstance"), "mInstance", null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Picks the third entry (index 2) of the theme list; the assertions below expect up
        // navigation to MainActivity and the Tomorrow variants of the theme afterwards.
        choose(settings, settings.getString(R.string.pref_theme), 2);
        assertEquals(MainActivity.class.getName(), ShadowActivityClient.up.getComponent().getClassName());
        // Builds MainActivity from the captured intent to see the new theme applied there; a
        // freshly built settings screen is then checked for the matching preferences theme.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, ShadowActivityClient.up).setup().get();
        assertEquals(R.style.AppTheme_Tomorrow_NoActionBar, themeOf(main));
        assertEquals(R.style.AppTheme_Tomorrow_Preferences,
                themeOf(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
    }

    @Test
    public void rowsOpenTheirScreens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View screen = settings.findViewById(android.R.id.content);
        // The donate row starts a view intent for a link rather than an in-app screen, so it is
        // checked by its action and data instead of going through open.
        click(screen, settings.getString(R.string.pref_donate));
        Intent donate = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals(Uri.parse(settings.getString(R.string.donate_link)), donate.getData());
        // Each of the following rows starts an activity; open drains the queue of started intents
        // in click order and checks the class of each.
        click(screen, settings.getString(R.string.pref_four_chan_pass));
        assertEquals("4chan Pass - Authenticate",
                open(settings, FourChanPassActivity.class).getSupportActionBar().getTitle().toString());
        click(screen, settings.getString(R.string.pref_open_source_licenses));
        assertEquals(settings.getString(R.string.open_source_software_title_case),
                open(settings, OpenSourceActivity.class).getSupportActionBar().getTitle().toString());
        click(screen, settings.getString(R.string.pref_bookmarks));
        open(settings, ThreadBookmarkSettingsActivity.class);
        click(screen, settings.getString(R.string.pref_history));
        open(settings, ThreadHistorySettingsActivity.class);
    }

    /** Each screen holds the keys the code reads; a changed fab option changes the thread screen. */
    @Test
    public void screensHoldTheKeysTheCodeReads() throws Exception {
        // keys[i] lists the preference keys expected on screens[i], so the two arrays must keep
        // the same order and length.
        String[][] keys = {
                {"theme", "nsfw"},
                {"watch", "watch_interval", "notify", "bookmark_thread_on_reply"},
                {"thread_history"},
                {"thread_fab_option", "thread_cache_time_option", "wrap_content_post_replies", "confirm_external_links",
                        "use_internal_webm_player", "autoplay_webms", "loop_webms", "mute_webms"}};
        // A generic array cannot be created directly, so a raw Class array is cast, hence the
        // suppressed unchecked warning.
        @SuppressWarnings("unchecked")
        Class<? extends AppCompatActivity>[] screens = new Class[]{SettingsActivity.class, ThreadBookmarkSettingsActivity.class,
                ThreadHistorySettingsActivity.class, ThreadSettingsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            AppCompatActivity screen = Robolectric.buildActivity(screens[i]).setup().get();
            // Each screen is expected to hold its PreferenceFragmentCompat in the content
            // container; the cast throws if another fragment type is there.
            PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                    screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
            for (String key : keys[i]) {
                // Passing the key as the message names the missing key when the assertion fails.
                assertNotNull(key, fragment.findPreference(key));
            }
        }

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.findViewById(android.R.id.content), settings.getString(R.string.pref_thread_settings));
        ThreadSettingsActivity threadSettings = open(settings, ThreadSettingsActivity.class);
        // Picks entry 1 of the fab option list; the thread screen built below is then expected to
        // show the scroll-up button and hide the main fab.
        choose(threadSettings, threadSettings.getString(R.string.pref_thread_fab_option), 1);
        Post post = new Post();
        post.setPostNo(1001L);
        Board board = new Board();
        board.setCode("g");
        // The Post and Board go in as parcelable extras under these keys, and the thread loads
        // from the stub server.
        ThreadActivity thread = Robolectric.buildActivity(ThreadActivity.class, new Intent()
                .putExtra("example.chanburauza.extra.Parcelable.Post", post)
                .putExtra("example.chanburauza.extra.Parcelable.Board", board)).setup().get();
        View loading = thread.findViewById(R.id.progress_bar);
        // Waits until the progress bar is hidden, which marks the load as finished, before
        // checking the buttons that the preference controls.
        StubSites.await(() -> loading.getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, thread.findViewById(R.id.fab_scroll_up).getVisibility());
        assertEquals(View.GONE, thread.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void clearHistoryAsksFirst() {
        // Two history rows on different sites, so clearing is checked to remove rows beyond a
        // single site.
        visited("4chan.org", "g", 1001, "Home server thread", 1000L);
        visited("lainchan.org", "tech", 1, "Other site", 2000L);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View screen = settings.findViewById(android.R.id.content);
        click(screen, settings.getString(R.string.pref_clear_thread_history));
        assertEquals(settings.getString(R.string.confirm_clear_thread_history),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The negative button must leave the table untouched, so both rows are still there
        // afterwards.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, historyRows());

        click(screen, settings.getString(R.string.pref_clear_thread_history));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, historyRows());
        // The confirmation text is searched from the window's decor view rather than from the
        // content view.
        assertNotNull(find(settings.getWindow().getDecorView(), settings.getString(R.string.thread_history_cleared)));
    }

    private static int historyRows() {
        // Counts every history row, with no selection, through the row-count helper from the
        // bookmarks fragment tests.
        return rows(ChanBurauzaContentProvider.HISTORY_URI, null);
    }
}
