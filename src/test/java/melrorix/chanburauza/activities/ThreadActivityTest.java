/*
 * Exercises ThreadActivity across sites: loading and cache lifetime, refresh, a missing thread,
 * the options menu, post rows and their comment links, bookmarks, find-my-replies and per-post
 * options. open starts the screen with the same Post and Board extras the catalog sends, after
 * useSite has picked the site. posts waits for a given row count, and row, numbers, tap and
 * dialogPosts then read or touch the attached rows. Some helpers are package-visible or public for
 * reuse by other tests. Tests add replies with BoardsActivityTest.post and change preferences and
 * provider rows, so later opens within the same test see those changes.
 */
package melrorix.chanburauza.activities;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.services.ThreadBookmarkCreateService;
import melrorix.chanburauza.ui.thread.PostAdapter;
import melrorix.chanburauza.utilities.cache.TrackListCache;
import melrorix.chanburauza.utilities.views.FourTwentyChanPostCommentView;
import melrorix.chanburauza.utilities.views.PostCommentView;
import melrorix.chanburauza.viewholders.PostHolder;
import melrorix.chanburauza.viewholders.SquareSimpleHolder;

import static melrorix.chanburauza.activities.BoardsActivityTest.first;
import static melrorix.chanburauza.activities.BoardsActivityTest.last;
import static melrorix.chanburauza.activities.BoardsActivityTest.menu;
import static melrorix.chanburauza.activities.BoardsActivityTest.pick;
import static melrorix.chanburauza.activities.BoardsActivityTest.post;
import static melrorix.chanburauza.activities.BoardsActivityTest.snackbar;
import static melrorix.chanburauza.activities.BoardsActivityTest.text;
import static melrorix.chanburauza.activities.BoardsActivityTest.useSite;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The thread screen against the stand-in sites. Real text measuring (native graphics) lets a tap
 * land on the link under it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThreadActivityTest {

    @Before
    public void startServer() throws Exception {
        StubSites.start();
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    /** Opens a thread as the catalog does. */
    public static ThreadActivity open(String site, String board, long no) throws Exception {
        // useSite runs first, so the screen built below talks to that site.
        useSite(site);
        Post post = new Post();
        post.setPostNo(no);
        Intent intent = new Intent().putExtra("example.chanburauza.extra.Parcelable.Post", post)
                .putExtra("example.chanburauza.extra.Parcelable.Board", new Board(board, board, 0, null));
        return Robolectric.buildActivity(ThreadActivity.class, intent).setup().get();
    }

    static RecyclerView posts(ThreadActivity a, int n) throws Exception {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler_view_posts);
        // The thread loads in the background, so this polls until exactly n posts are in the
        // adapter before laying out the rows.
        StubSites.await(() -> rv.getAdapter().getItemCount() == n);
        first(rv, 4000);
        return rv;
    }

    /** The post numbers the list shows, top to bottom. */
    static String[] numbers(RecyclerView rv) {
        first(rv, 4000);
        // Only attached children are read, so the result covers the rows on screen, not the whole
        // adapter.
        String[] out = new String[rv.getChildCount()];
        for (int i = 0; i < out.length; i++)
            out[i] = ((PostHolder) rv.getChildViewHolder(rv.getChildAt(i))).postNumberText.getText().toString();
        return out;
    }

    /** A thread is kept for thread_cache_time_option seconds; a refresh tells what is new. */
    @Test
    public void threadLoadsAndIsKept() throws Exception {
        // The first open fetches three posts; after a reply is posted, a second open still shows
        // three because the thread comes from the cache.
        posts(open("4chan.org", "int", 3001), 3);
        post("int", 3001, "Porridge.");
        posts(open("4chan.org", "int", 3001), 3);
        // A cache time of "0" makes the next open fetch again, and this time it shows the fourth
        // post.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("thread_cache_time_option", "0").commit();
        ThreadActivity a = open("4chan.org", "int", 3001);
        RecyclerView rv = posts(a, 4);

        post("int", 3001, "Muesli.");
        menu(a, R.id.action_thread_refresh, null);
        StubSites.await(() -> rv.getAdapter().getItemCount() == 5);
        View bar = snackbar(a);
        // Refresh reports how many posts arrived since the last load, here one.
        assertEquals("1 new post", text(bar));
        // The snackbar action is clicked before the next refresh; with nothing posted in between,
        // the second refresh reports none.
        bar.findViewById(R.id.snackbar_action).performClick();
        menu(a, R.id.action_thread_refresh, null);
        StubSites.await(() -> text(snackbar(a)).equals("No new posts"));
        // The list keeps all five posts after the empty refresh.
        assertEquals(5, rv.getAdapter().getItemCount());
    }

    /** A missing thread shows the server's code and message; its search finds nothing to filter. */
    @Test
    public void missingThread() throws Exception {
        ThreadActivity a = open("4chan.org", "g", 999);
        // Waits for the failed load to show its snackbar.
        StubSites.await(() -> snackbar(a) != null);
        // The message is the HTTP status code and reason returned by the server.
        assertEquals("404 Not Found", text(snackbar(a)));
        MenuItem search = shadowOf(a).getOptionsMenu().findItem(R.id.action_thread_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("browns", false);
        // With no posts loaded there is nothing to filter, so the count stays at zero.
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.recycler_view_posts)).getAdapter().getItemCount());
    }

    /** Sort, view, search, scroll, share and browser from the thread's menu. */
    @Test
    public void threadMenu() throws Exception {
        // Adds a fourth post quoting 1006, which gives 1006 a reply for the reply-count sort.
        post("g", 1005, ">>1006\nLinears.");
        ThreadActivity a = open("4chan.org", "g", 1005);
        RecyclerView rv = posts(a, 4);
        // The default order is oldest first; the new reply is last, and its number is read here
        // rather than assumed.
        String[] oldest = numbers(rv);
        menu(a, R.id.action_thread_sort, "Newest first");
        assertEquals(oldest[3], numbers(rv)[0]);
        menu(a, R.id.action_thread_sort, "Reply count");
        // Under Reply count, 1006, which the new post quotes, comes first.
        assertArrayEquals(new String[]{"No. 1006", "No. 1005", "No. 1007", oldest[3]}, numbers(rv));
        menu(a, R.id.action_thread_sort, "Oldest first");
        assertArrayEquals(new String[]{"No. 1005", "No. 1006", "No. 1007", oldest[3]}, numbers(rv));

        // Each view mode changes the rows: Full images shows the full image view, Gallery switches
        // to a grid of square holders, Thumbnails shows the thumbnail, and Text only rows have no
        // thumbnail view at all.
        menu(a, R.id.action_thread_view, "Full images");
        assertEquals(View.VISIBLE, row(rv, "1005").fullImageView.getVisibility());
        menu(a, R.id.action_thread_view, "Gallery");
        first(rv, 4000);
        assertTrue(rv.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(rv.getChildViewHolder(rv.getChildAt(0)) instanceof SquareSimpleHolder);
        menu(a, R.id.action_thread_view, "Thumbnails");
        assertEquals(View.VISIBLE, row(rv, "1005").thumbnailView.getVisibility());
        menu(a, R.id.action_thread_view, "Text only");
        assertNull(row(rv, "1005").thumbnailView);

        MenuItem search = shadowOf(a).getOptionsMenu().findItem(R.id.action_thread_search);
        search.expandActionView();
        SearchView field = (SearchView) search.getActionView();
        field.setQuery("browns", false);
        // The query matches only post 1006's text.
        assertArrayEquals(new String[]{"No. 1006"}, numbers(rv));
        // An empty query brings back all four rows.
        field.setQuery("", false);
        assertEquals(4, rv.getAdapter().getItemCount());
        search.collapseActionView();

        menu(a, R.id.action_thread_scroll_to_bottom, null);
        // After scrolling to the bottom, first(rv, 60) gives 3, the last of the four rows; after
        // scrolling to the top it gives 0.
        assertEquals(3, first(rv, 60));
        menu(a, R.id.action_thread_scroll_to_top, null);
        assertEquals(0, first(rv, 60));

        menu(a, R.id.action_thread_share, null);
        // Share wraps a SEND intent in EXTRA_INTENT that carries the thread subject and its URL.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Keyboard thread", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://boards.4chan.org/g/thread/1005", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(a, R.id.action_thread_open_in_browser, null);
        assertEquals("https://boards.4chan.org/g/thread/1005", shadowOf(a).getNextStartedActivity().getDataString());

        // Sort and view choices persist, so a fresh screen on the same thread opens newest first
        // and text only.
        menu(a, R.id.action_thread_sort, "Newest first");
        RecyclerView again = posts(open("4chan.org", "g", 1005), 4);
        assertEquals(oldest[3], numbers(again)[0]);
        assertNull(row(again, "1005").thumbnailView);
    }

    static PostHolder row(RecyclerView rv, String number) {
        first(rv, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            PostHolder h = (PostHolder) rv.getChildViewHolder(rv.getChildAt(i));
            // Matches the shown "No. " label, so callers pass the number without the prefix.
            if (h.postNumberText.getText().toString().equals("No. " + number)) return h;
        }
        // Only attached rows are searched, so a post scrolled off screen also ends up here.
        throw new AssertionError("no post " + number);
    }

    /** Taps a comment just inside where the given text starts, as a finger would. */
    static void tap(TextView tv, String text) {
        // One past the start puts the tap inside the text's first character rather than on its
        // boundary with the text before it.
        int at = tv.getText().toString().indexOf(text) + 1;
        Layout layout = tv.getLayout();
        int line = layout.getLineForOffset(at);
        float x = 0;
        while (layout.getOffsetForHorizontal(line, x) < at && x < tv.getWidth()) x++;
        // Layout coordinates become view coordinates by adding the padding, and y is the middle of
        // the line.
        x += tv.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + tv.getTotalPaddingTop();
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap that the text view's link
        // handling sees.
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets any dialog or activity start from the link happen before the caller checks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The post numbers the replies sheet shows; the sheet is then closed. */
    static String dialogPosts(ThreadActivity a) {
        // Taps on quote links and on posts open this fragment, and its list is the first child of
        // its frame layout.
        DialogFragment sheet = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PostsDialogFragment");
        RecyclerView list = (RecyclerView) ((ViewGroup) sheet.getDialog().findViewById(R.id.frame_layout_fragment)).getChildAt(0);
        String shown = String.join(",", numbers(list));
        // Dismissing the sheet lets the next tap open a fresh one found under the same tag.
        sheet.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** Name, number, time, file stats and flag; the replies sheet; each site's comment links. */
    @Test
    public void postsAndTheirLinks() throws Exception {
        ThreadActivity a = open("4chan.org", "int", 3004);
        PostHolder op = row(posts(a, 3), "3004");
        assertEquals("Anonymous", op.postNameText.getText().toString());
        assertTrue(op.postTimeText.getText().toString().contains("2023"));
        assertEquals(".png, 156 B, 64 x 64", op.fileStatsText.getText().toString());
        // The OP of int/3004 has a country flag, so its country layout is shown.
        assertEquals("Canada", op.countryText.getText().toString());
        assertEquals(View.VISIBLE, op.countryLayout.getVisibility());

        a = open("4chan.org", "g", 1001);
        RecyclerView rv = posts(a, 4);
        assertEquals("sysop", row(rv, "1003").postNameText.getText().toString());
        // Post 1003 has no flag, so its country layout is gone.
        assertEquals(View.GONE, row(rv, "1003").countryLayout.getVisibility());
        // Clicking a post row opens the sheet of its replies; here 1002 and 1004 quote 1001.
        row(rv, "1001").rootView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No. 1002,No. 1004", dialogPosts(a));

        String[][] sites = {
                // site, board, thread, post with a quote link, quoted post, post with a spoiler, spoiler, post with a board link, board
                {"4chan.org", "g", "1001", "1002", "1001", "1004", "Mine is a phone.", null, null},
                {"8ch.net", "tech", "101", "102", "101", "103", "tcc", "104", "retro"},
                {"420chan.org", "wooo", "2001", "2002", "2001", "2003", "Five.", null, null},
                {"lainchan.org", "λ", "301", "302", "301", "303", "SICP", "304", "tech"}};
        // For each site, a quote link opens the quoted post in the sheet, a tapped spoiler turns
        // its text white, and a board link, where the site has one, starts BoardsActivity on that
        // board.
        for (String[] site : sites) {
            a = open(site[0], site[1], Long.parseLong(site[2]));
            rv = posts(a, 4);
            tap(row(rv, site[3]).pcvView, ">>" + site[4]);
            // The site is the assertion message, so a failure names the site it happened on.
            assertEquals(site[0], "No. " + site[4], dialogPosts(a));
            PostCommentView spoiler = row(rv, site[5]).pcvView;
            tap(spoiler, site[6]);
            int at = spoiler.getText().toString().indexOf(site[6]);
            // Several colour spans can cover the spoiler's first character, and the check reads
            // the last one returned.
            ForegroundColorSpan[] colour = ((Spanned) spoiler.getText()).getSpans(at, at + 1, ForegroundColorSpan.class);
            assertEquals(site[0], Color.WHITE, colour[colour.length - 1].getForegroundColor());
            if (site[7] != null) {
                tap(row(rv, site[7]).pcvView, ">>>/" + site[8]);
                assertEquals(site[8], board(shadowOf(a).getNextStartedActivity(), BoardsActivity.class));
            }
        }
        // A 420chan comment of line breaks only shows as empty.
        PostCommentView breaks = new FourTwentyChanPostCommentView(a, null);
        breaks.setPostText(2001L, "\n\n");
        assertEquals("", breaks.getText().toString());
    }

    /** 4chan's links to another thread and board; an outside link asks first unless told not to. */
    @Test
    public void fourChanOutsideLinks() throws Exception {
        ThreadActivity a = open("4chan.org", "g", 1005);
        // 1002 belongs to thread 1001, not 1005, so the tap starts a new ThreadActivity instead of
        // opening the sheet.
        tap(row(posts(a, 3), "1007").pcvView, ">>1002");
        Intent thread = shadowOf(a).getNextStartedActivity();
        assertEquals("g", board(thread, ThreadActivity.class));
        // The started thread is thread 1001, the one that holds 1002, given as the Post extra's
        // number.
        assertEquals(1001L, (long) ((Post) thread.getParcelableExtra("example.chanburauza.extra.Parcelable.Post")).getPostNo());

        // The new reply, 5008, holds a board link and a bare outside URL.
        post("b", 5005, ">>>/int/\nSee https://example.org/night too.");
        a = open("4chan.org", "b", 5005);
        PostCommentView comment = row(posts(a, 4), "5008").pcvView;
        tap(comment, ">>>/int/");
        assertEquals("int", board(shadowOf(a).getNextStartedActivity(), BoardsActivity.class));
        tap(comment, "example.org");
        // While confirm_external_links is unset, the tap shows a dialog with the full URL and
        // starts nothing until the positive button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("https://example.org/night", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/night", shadowOf(a).getNextStartedActivity().getDataString());

        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("confirm_external_links", false).commit();
        TrackListCache.getInstance().evictAll();
        a = open("4chan.org", "b", 5005);
        tap(row(posts(a, 4), "5008").pcvView, "example.org");
        assertEquals("https://example.org/night", shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** The next service the screen started of the given kind, run as the host runs it. */
    static void runService(ThreadActivity a, Class<? extends IntentService> kind) {
        Intent intent;
        // Started services are taken in order and skipped until one of the given class turns up;
        // if none was started, the test fails here.
        do intent = shadowOf(a).getNextStartedService(); while (!intent.getComponent().getClassName().equals(kind.getName()));
        // handleIntent runs the service's work on the test thread, so its effect is in place when
        // this returns.
        Robolectric.buildIntentService(kind, intent).create().handleIntent();
    }

    static int bookmarks(ThreadActivity a) {
        // Counts bookmark rows for 4chan.org g/1001, the thread these tests bookmark.
        Cursor c = a.getContentResolver().query(ChanBurauzaContentProvider.BOOKMARKS_URI, null,
                "no = ? AND chan = ? AND board = ?", new String[]{"1001", "4chan.org", "g"}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The bookmark item's title, once the bookmark lookup has enabled it. */
    public static String bookmarkTitle(ThreadActivity a) {
        MenuItem item = shadowOf(a).getOptionsMenu().findItem(R.id.action_thread_bookmark);
        // A disabled item gives an empty title, which matches neither expected label, so await
        // keeps polling.
        return item.isEnabled() ? item.getTitle().toString() : "";
    }

    /** Bookmark and un-bookmark from the menu; find my replies steps through my posts. */
    @Test
    public void bookmarkAndFindMyReplies() throws Exception {
        ThreadActivity a = open("4chan.org", "g", 1001);
        RecyclerView rv = posts(a, 4);
        StubSites.await(() -> bookmarkTitle(a).equals("Bookmark"));
        menu(a, R.id.action_thread_bookmark, null);
        // Robolectric only records the started service, so running it here is what writes the
        // bookmark row.
        runService(a, ThreadBookmarkCreateService.class);
        assertEquals(1, bookmarks(a));
        RecyclerView drawer = (RecyclerView) a.findViewById(R.id.recycler_view_bookmarks);
        StubSites.await(() -> drawer.getAdapter().getItemCount() == 1);
        // Rebuilding the menu makes the screen look the bookmark up again and retitle the item.
        a.invalidateOptionsMenu();
        StubSites.await(() -> bookmarkTitle(a).equals("Remove bookmark"));

        // Removing needs no service run: the row is gone by the time the title returns to
        // Bookmark.
        menu(a, R.id.action_thread_bookmark, null);
        StubSites.await(() -> bookmarkTitle(a).equals("Bookmark"));
        assertEquals(0, bookmarks(a));
        assertEquals(0, drawer.getAdapter().getItemCount());

        // Marks 1002 and 1004 as the user's own posts in the posts table; date takes the same
        // string as the post number.
        for (String no : new String[]{"1002", "1004"}) {
            ContentValues mine = new ContentValues();
            mine.put("chan", "4chan.org");
            mine.put("board", "g");
            mine.put("thread_number", "1001");
            mine.put("post_number", no);
            mine.put("date", no);
            a.getContentResolver().insert(ChanBurauzaContentProvider.POSTS_URI, mine);
        }
        menu(a, R.id.action_thread_find_replies, null);
        // Find replies opens an action mode whose title is the current position over the number of
        // the user's posts in the thread.
        StubSites.await(() -> a.findViewById(R.id.action_mode_thread_replies_next) != null);
        ActionBarContextView mode = (ActionBarContextView) last(a.getWindow().getDecorView(), "ActionBarContextView");
        assertEquals("1 / 2", mode.getTitle().toString());
        a.findViewById(R.id.action_mode_thread_replies_next).performClick();
        assertEquals("2 / 2", mode.getTitle().toString());
        // The current post's row takes the post_highlight colour as its background.
        assertEquals(ContextCompat.getColor(a, R.color.post_highlight), ((ColorDrawable) row(rv, "1004").rootView.getBackground()).getColor());
        a.findViewById(R.id.action_mode_thread_replies_previous).performClick();
        assertEquals("1 / 2", mode.getTitle().toString());
    }

    /** Open in browser, share the file, open the file in the browser and file info, from a post's options. */
    @Test
    public void postOptions() throws Exception {
        ThreadActivity a = open("4chan.org", "g", 1001);
        RecyclerView rv = posts(a, 4);
        row(rv, "1002").optionsButton.performClick();
        pick(a, "Open post in browser");
        // For a reply, the link carries the post number as a #p anchor; for the OP it is the plain
        // thread URL.
        assertEquals("https://boards.4chan.org/g/thread/1001#p1002", shadowOf(a).getNextStartedActivity().getDataString());

        PostHolder op = row(rv, "1001");
        // The file URL is built from the OP's file time on the media host, with the .png
        // extension.
        String file = "https://i.4cdn.org/g/" + ((PostAdapter) rv.getAdapter()).getPostList().get(0).getFileTime() + ".png";
        op.optionsButton.performClick();
        pick(a, "Open post in browser");
        assertEquals("https://boards.4chan.org/g/thread/1001", shadowOf(a).getNextStartedActivity().getDataString());
        op.optionsButton.performClick();
        pick(a, "Share file link");
        // Share file link wraps a SEND intent whose text is the file URL.
        assertEquals(file, shadowOf(a).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        op.optionsButton.performClick();
        pick(a, "Open file in browser");
        assertEquals(file, shadowOf(a).getNextStartedActivity().getDataString());
        op.optionsButton.performClick();
        pick(a, "File info");
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter rows = info.getListView().getAdapter();
        // File info titles the dialog with the file name and lists the size, the dimensions and
        // the extension, in that order.
        assertEquals("rack", ((TextView) info.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("156 B|64 x 64|.png", rows.getItem(0) + "|" + rows.getItem(1) + "|" + rows.getItem(2));
    }

    /** The board the intent opens its screen on, under the key that screen reads. */
    static String board(Intent intent, Class<?> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // BoardsActivity and ThreadActivity read the Board extra under keys with different
        // prefixes, so the key follows the target screen.
        String key = (screen == BoardsActivity.class ? "quietfox" : "example") + ".chanburauza.extra.Parcelable.Board";
        return ((Board) intent.getParcelableExtra(key)).getCode();
    }
}
