/*
 * Tests the board catalog screen: loading and refreshing it, error snackbars, the catalog menu,
 * and opening a thread into history. Static helpers open BoardsActivity with a board list in its
 * intent and find the visible BoardFragment. Other helpers wait for the catalog and lay it out at
 * phone size, read the latest snackbar, and click menu and popup entries. A further helper posts
 * as another user through the site's own form, and another pulls the list to refresh.
 * ThreadActivityTest uses these helpers as well.
 */
package melrorix.chanburauza.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.fragments.BoardFragment;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.services.ThreadHistoryCreateService;
import melrorix.chanburauza.viewholders.PostTaglineHolder;
import melrorix.chanburauza.viewholders.SimpleTaglineHolder;
import melrorix.chanburauza.viewholders.SquareSimpleHolder;
import melrorix.chanburauza.viewholders.SquareTaglineHolder;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The board catalog screen against the stand-in 4chan; its helpers serve ThreadActivityTest too. */
@RunWith(RobolectricTestRunner.class)
public class BoardsActivityTest {

    @Before
    public void startServer() throws Exception {
        StubSites.start();
        // The application start clears the registry's site, so it is picked again before each
        // test.
        useSite("4chan.org");
    }

    /** Picks the site as the home screen does. */
    static void useSite(String site) {
        ApiRegistry.getInstance().setApi(ApiRegistry.createApi(site));
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    /** Opens the boards screen as the board list and the deep links start it. */
    static BoardsActivity open(String... codes) {
        ArrayList<Board> boards = new ArrayList<>();
        // Each board is built from its code, with the code between slashes as its title; this
        // title is what the tabs show.
        for (String code : codes) boards.add(new Board(code, "/" + code + "/", 0, null));
        // The whole list fills the tabs, and the first board is also passed as the one to show.
        Intent intent = new Intent().putParcelableArrayListExtra("quietfox.chanburauza.extra.Parcelable.Board.List", boards)
                .putExtra("quietfox.chanburauza.extra.Parcelable.Board", boards.get(0));
        // setup runs the activity through create, start and resume, so its tabs and fragments
        // exist.
        return Robolectric.buildActivity(BoardsActivity.class, intent).setup().get();
    }

    static BoardFragment shown(BoardsActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof BoardFragment && f.getUserVisibleHint()) return (BoardFragment) f;
        throw new AssertionError("no board shown");
    }

    /** The shown catalog's list, laid out on a phone-sized screen once it holds n threads. */
    static RecyclerView catalog(BoardsActivity a, int n) throws Exception {
        final RecyclerView rv = (RecyclerView) shown(a).getView().findViewById(R.id.recycler_view_threads);
        // The adapter fills from the network in the background, so the looper is run until it
        // holds exactly n threads.
        StubSites.await(() -> rv.getAdapter().getItemCount() == n);
        // Without an explicit measure and layout the list has no child views for later lookups, so
        // it is laid out at 1080 by 1920 here.
        first(rv, 1920);
        return rv;
    }

    /** The snackbar shown last. */
    static View snackbar(Activity a) {
        // Idling first lets any snackbar that is still queued attach to the window.
        shadowOf(Looper.getMainLooper()).idle();
        // Several snackbars can be attached at once, and the latest one comes last in tree order.
        return last(a.getWindow().getDecorView(), "SnackbarLayout");
    }

    static View last(View v, String cls) {
        // Later matches overwrite earlier ones, so the last match in depth-first order is
        // returned, and a child's match beats its parent's; null when none matches.
        View found = v.getClass().getSimpleName().equals(cls) ? v : null;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = last(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) found = f;
        }
        return found;
    }

    static String text(View snackbar) {
        return ((TextView) snackbar.findViewById(R.id.snackbar_text)).getText().toString();
    }

    /** Clicks a menu item and, when it opens a popup, the popup's entry of the given title. */
    static void menu(Activity a, int id, String entry) {
        shadowOf(a).clickMenuItem(id);
        // Pass null for items that act at once instead of opening a popup.
        if (entry != null) pick(a, entry);
    }

    /** Clicks the entry of the given title in the popup menu shown last. */
    static void pick(Activity a, String entry) {
        ListView list = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        int i = 0;
        while (!list.getAdapter().getItem(i).toString().equals(entry)) i++;
        // The click is made by position, so no child view is needed.
        list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another user posts on a 4chan board through the site's own form: a new thread when resto is 0. */
    static void post(String board, long resto, String com) throws Exception {
        OkHttpClient http = new OkHttpClient();
        // The site's form wants a captcha token, so one is fetched from the captcha endpoint's
        // JSON and sent back as g-recaptcha-response.
        String token = new JsonParser().parse(http.newCall(new Request.Builder().url("https://sys.4chan.org/captcha").build())
                .execute().body().string()).getAsJsonObject().get("token").getAsString();
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("mode", "regist")
                .addFormDataPart("resto", String.valueOf(resto)).addFormDataPart("com", com)
                .addFormDataPart("g-recaptcha-response", token);
        // A new thread must carry a file, so the seed image is attached only when resto is 0.
        if (resto == 0) form.addFormDataPart("upfile", "a.png",
                RequestBody.create(MediaType.parse("image/png"), Files.readAllBytes(Paths.get("stubs/seed/4chan.png"))));
        // The response is closed unread; tests check the result by refreshing the app instead.
        http.newCall(new Request.Builder().url("https://sys.4chan.org/" + board + "/post").post(form.build()).build()).execute().close();
    }

    /**
     * Pulls the list down. The spinner's settle animation ends in a drawing pass, which the host
     * does not run, so its end is reported to the spinner view as the drawing pass would.
     */
    static void pull(View swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        // The drag starts near the top at y 10, moves down in eight steps of 50 to y 400, then
        // lifts; this is far enough for the layout to start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 400; y += 50) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        View spinner = last(swipe, "CircleImageView");
        // onAnimationEnd is not public, so it is called by reflection on the spinner view.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
    }

    /** Two boards are two tabs; a new thread found by a menu refresh or a pull is offered with View. */
    @Test
    public void catalogLoadsAndRefreshes() throws Exception {
        BoardsActivity a = open("b", "int");
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("/int/", tabs.getTabAt(1).getText().toString());
        // Selecting the second tab makes its fragment the shown one, and the title bar follows it.
        tabs.getTabAt(1).select();
        assertArrayEquals(new String[]{"Breakfast", "Weather"}, taglines(catalog(a, 2)));
        assertEquals("/int/", a.getSupportActionBar().getTitle().toString());
        tabs.getTabAt(0).select();
        RecyclerView rv = catalog(a, 2);
        assertEquals("Rate my desk.", taglines(rv)[0]);
        assertEquals("3 replies, 0 images", ((TextView) rv.getChildAt(0).findViewById(R.id.text_view_post_replies)).getText().toString());

        // The new thread appears only after a refresh, which then finds three threads and reports
        // one new post.
        post("b", 0, "Monitors");
        menu(a, R.id.action_catalog_refresh, null);
        rv = catalog(a, 3);
        View bar = snackbar(a);
        assertEquals("1 new post", text(bar));
        // Clicking the snackbar's View action handles the new thread that was found.
        bar.findViewById(R.id.snackbar_action).performClick();

        pull(shown(a).getView().findViewById(R.id.swipe_refresh_layout_board));
        // A pull that finds nothing new says so, and the list keeps its three threads.
        StubSites.await(() -> text(snackbar(a)).equals("No new posts"));
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    /** A server error shows its code and message; with no network the catalog offers a retry. */
    @Test
    public void catalogErrors() throws Exception {
        BoardsActivity a = open("zz");
        // The board zz is unknown to the server; its 404 status and reason appear as the snackbar
        // text.
        StubSites.await(() -> snackbar(a) != null);
        assertEquals("404 Not Found", text(snackbar(a)));

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app does not load, shows an empty list and offers a retry.
        shadowOf(cm).setActiveNetworkInfo(null);
        BoardsActivity offline = open("int");
        View bar = snackbar(offline);
        assertEquals("No internet connection", text(bar));
        assertEquals(0, shown(offline).getView().<RecyclerView>findViewById(R.id.recycler_view_threads).getAdapter().getItemCount());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // After the network is back, the retry loads the board's two threads.
        bar.findViewById(R.id.snackbar_action).performClick();
        catalog(offline, 2);
    }

    /** Lays the list out at the given height and tells the first row shown. */
    static int first(RecyclerView rv, int height) {
        // The width is fixed at 1080 so the rows match a phone; the height chooses how many rows
        // fit.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, height);
        // The adapter position of the first laid-out row; with a 60-pixel list it shows where the
        // list is scrolled.
        return rv.getChildAdapterPosition(rv.getChildAt(0));
    }

    static String[] taglines(RecyclerView rv) {
        first(rv, 1920);
        String[] out = new String[rv.getChildCount()];
        for (int i = 0; i < out.length; i++) {
            TextView tagline = (TextView) rv.getChildAt(i).findViewById(R.id.text_view_tagline);
            // Views whose holders have no tagline give null here.
            out[i] = tagline == null ? null : tagline.getText().toString();
        }
        return out;
    }

    /** Search, the five sorts and five views, share, browser and scrolling; sort and view are kept. */
    @Test
    public void catalogMenu() throws Exception {
        // Posted before the screen opens, so the catalog starts with three threads; the new one is
        // the newest.
        post("g", 0, ">buying a monitor\n>it has dead pixels");
        BoardsActivity a = open("g");
        RecyclerView rv = catalog(a, 3);
        MenuItem search = shadowOf(a).getOptionsMenu().findItem(R.id.action_catalog_search);
        search.expandActionView();
        SearchView field = (SearchView) search.getActionView();
        // The query filters the shown threads by their text; an empty query brings back all three.
        field.setQuery("keyboard", false);
        assertArrayEquals(new String[]{"Keyboard thread"}, taglines(rv));
        field.setQuery("", false);
        assertEquals(3, rv.getAdapter().getItemCount());
        search.collapseActionView();

        String[][] sorts = {{"Creation date", ">buying a monitor"}, {"Reply count", "Home server thread"},
                {"Last reply", "Keyboard thread"}, {"Quote count", ">buying a monitor"}, {"Image count", null}};
        for (String[] sort : sorts) {
            menu(a, R.id.action_catalog_sort, sort[0]);
            // Each sort is checked by its first row; the image-count sort only has to run without
            // failing.
            if (sort[1] != null) assertTrue(sort[0], taglines(rv)[0].startsWith(sort[1]));
        }
        // Sort is set back to creation date, since the chosen sort is kept and is checked again on
        // reopening.
        menu(a, R.id.action_catalog_sort, "Creation date");

        Object[][] views = {{"List", LinearLayoutManager.class, SimpleTaglineHolder.class},
                {"Staggered grid", StaggeredGridLayoutManager.class, PostTaglineHolder.class},
                {"Staggered gallery", StaggeredGridLayoutManager.class, PostTaglineHolder.class},
                {"Gallery", GridLayoutManager.class, SquareSimpleHolder.class},
                {"Grid", GridLayoutManager.class, SquareTaglineHolder.class}};
        for (Object[] view : views) {
            menu(a, R.id.action_catalog_view, (String) view[0]);
            taglines(rv);
            // Each view mode sets its own layout manager and the holder type of its rows.
            assertTrue((String) view[0], ((Class<?>) view[1]).isInstance(rv.getLayoutManager()));
            assertEquals((String) view[0], view[2], rv.getChildViewHolder(rv.getChildAt(0)).getClass());
        }
        // Returns to List, the view that the reopened screen is expected to keep.
        menu(a, R.id.action_catalog_view, "List");

        menu(a, R.id.action_catalog_share, null);
        // Share starts a chooser that wraps the share intent in EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://boards.4chan.org/g/", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(a, R.id.action_catalog_open_in_browser, null);
        assertEquals("https://boards.4chan.org/g/", shadowOf(a).getNextStartedActivity().getDataString());

        menu(a, R.id.action_catalog_scroll_to_bottom, null);
        // In a 60-pixel-high list, scrolling to the bottom leaves row 2 of the three first, and
        // scrolling to the top leaves row 0 first.
        assertEquals(2, first(rv, 60));
        menu(a, R.id.action_catalog_scroll_to_top, null);
        assertEquals(0, first(rv, 60));

        // A new activity keeps the list view and the creation-date sort, which puts the oldest
        // thread last.
        RecyclerView again = catalog(open("g"), 3);
        assertTrue(again.getLayoutManager() instanceof LinearLayoutManager);
        assertEquals("Home server thread", taglines(again)[2]);
    }

    /** Opening a thread records it, with its file extension, in history (when on) and shows it in the thread screen. */
    @Test
    public void openThreadRecordsHistory() throws Exception {
        BoardsActivity a = open("int");
        RecyclerView rv = catalog(a, 2);
        rv.getChildAt(0).performClick();
        Intent service = shadowOf(a).getNextStartedService();
        // Started services do not run by themselves in these tests, so the history service's
        // intent is handled directly.
        Robolectric.buildIntentService(ThreadHistoryCreateService.class, service).create().handleIntent();
        // Thread 3001 is the row that was clicked; its board, subject and file extension are
        // saved.
        Cursor c = a.getContentResolver().query(ChanBurauzaContentProvider.HISTORY_URI, new String[]{"board", "sub", "ext"},
                "no = ?", new String[]{"3001"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("int", c.getString(0));
        assertEquals("Breakfast", c.getString(1));
        assertEquals(".png", c.getString(2));
        c.close();

        Intent thread = shadowOf(a).getNextStartedActivity();
        ThreadActivity t = Robolectric.buildActivity(ThreadActivity.class, thread).setup().get();
        RecyclerView posts = (RecyclerView) t.findViewById(R.id.recycler_view_posts);
        // The thread screen loads the thread's three posts.
        StubSites.await(() -> posts.getAdapter().getItemCount() == 3);

        shadowOf(a.getApplication()).clearStartedServices();
        // With thread history off, a click starts no history service but still opens the thread.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("thread_history", false).commit();
        rv.getChildAt(1).performClick();
        assertNull(shadowOf(a).getNextStartedService());
        assertEquals(ThreadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
