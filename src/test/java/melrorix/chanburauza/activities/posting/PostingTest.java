/*
 * Drives each site's posting form end to end under Robolectric against StubSites, which is started
 * before every test. A test selects a site in ApiRegistry and opens a thread or board screen. It
 * then follows the started-for-result intents into the post form and captcha screens with open()
 * and returnTo(), fills the fields, and sends. It checks the alert, toast or result code, then
 * reads back what the server now holds (serverThread, loadCatalog) and what the app stored
 * (myPosts, myReplyCount). ApiRegistry's current API and SharedStore's HTTP client are
 * process-wide singletons that the helpers read, so a site must be selected before those queries
 * run.
 */
package melrorix.chanburauza.activities.posting;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;
import melrorix.chanburauza.activities.BoardsActivity;
import melrorix.chanburauza.activities.ThreadActivity;
import melrorix.chanburauza.activities.posting.captchas.EightChan24HourCaptcha;
import melrorix.chanburauza.activities.posting.captchas.EightChanCaptcha;
import melrorix.chanburauza.activities.posting.captchas.FourChanCaptcha;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.services.ThreadBookmarkCreateService;
import melrorix.chanburauza.services.ThreadBookmarkReplyService;
import melrorix.chanburauza.utilities.SharedStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posting on the four sites, from the screens that open the posting form to the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {

    /**
     * StubSites starts before every test, but stopServer runs only once after the whole class; the
     * network test stops and restarts the server inside its own body.
     */
    @Before
    public void startServer() throws Exception {
        StubSites.start();
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    /**
     * Only the code is set, and the title is the code as well, so screens showing the title show
     * the same text.
     */
    private static Board board(String code) {
        Board board = new Board();
        board.setCode(code);
        board.setTitle(code);
        return board;
    }

    /** A thread screen as the board's list opens it, once its posts are shown. */
    private static ThreadActivity thread(String site, String board, long no) throws Exception {
        // Switches the process-wide API first: the thread screen, serverThread and myPosts all go
        // through whichever site was set last.
        ApiRegistry.getInstance().setApi(ApiRegistry.createApi(site));
        Post op = new Post();
        op.setPostNo(no);
        // The opening post carries only its number; the screen is expected to load the rest of the
        // thread from the server by that number.
        Intent intent = new Intent().putExtra("example.chanburauza.extra.Parcelable.Post", op)
                .putExtra("example.chanburauza.extra.Parcelable.Board", board(board));
        ThreadActivity activity = Robolectric.buildActivity(ThreadActivity.class, intent).setup().get();
        // setup() only runs the lifecycle, and the posts arrive asynchronously, so callers would
        // otherwise see an empty list.
        StubSites.await(() -> list(activity).getChildCount() > 0);
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view_posts);
    }

    /** Starts the screen the given one just asked for, checking which one it is. */
    private static <T extends Activity> T open(Activity from, Class<? extends T> cls) {
        // Reads only screens started for a result; the intent is reused unchanged so the new
        // screen gets the extras its caller put in.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The same Intent object becomes the new screen's getIntent(), which returnTo later hands
        // back so the caller's shadow can match the result to its original request.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands a finished screen's result back to the one that started it. */
    private static void returnTo(Activity caller, Activity finished) {
        // Fails fast when the screen has not called finish(), since an unfinished screen has no
        // final result code or data yet.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        // Works on edit fields too, because EditText is a TextView; a view that is not a TextView
        // throws ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps Post. */
    private static void send(PostActivity post) {
        // Clears recorded dialogs so error() waits for an alert raised by this send and not an
        // older one, such as an earlier refusal or the captcha picker.
        ShadowDialog.reset();
        shadowOf(post).clickMenuItem(R.id.action_post);
    }

    /** The message of the alert the form shows after the last send. */
    private static String error() throws Exception {
        // Polls until the latest dialog is a support AlertDialog; any other kind of dialog shown
        // first does not satisfy the wait.
        StubSites.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void solveFourChan(FourChanPostActivity post) throws Exception {
        // The form opens the captcha screen for a result; submitting there finishes it, and the
        // result goes back to the form, which then labels its button as solved.
        post.findViewById(R.id.button_captcha).performClick();
        FourChanCaptcha captcha = open(post, FourChanCaptcha.class);
        captcha.findViewById(R.id.button_captcha_submit).performClick();
        StubSites.await(captcha::isFinishing);
        returnTo(post, captcha);
    }

    /** Picks "CAPTCHA" (0) or "24 Hour CAPTCHA" (1) and answers the challenge, rightly or not. */
    private static void solveEightChan(EightChanPostActivity post, int which, boolean right) throws Exception {
        post.findViewById(R.id.button_captcha).performClick();
        // The captcha button shows a picker dialog first; its list must already hold a child at
        // the chosen index for getChildAt to return a row.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(which), which, which);
        // This compiles only because EightChan24HourCaptcha is an EightChanCaptcha, so both
        // choices fit the same variable and the same helper calls.
        EightChanCaptcha captcha = open(post, which == 0 ? EightChanCaptcha.class : EightChan24HourCaptcha.class);
        // Waits for the challenge to load; an empty field means the server has not answered yet.
        StubSites.await(() -> !text(captcha, R.id.text_view_captcha).isEmpty());
        // A right answer copies the shown challenge text into the answer field; "wrong" never
        // matches, which tests the refusal path.
        type(captcha, R.id.edit_text_captcha, right ? text(captcha, R.id.text_view_captcha) : "wrong");
        captcha.findViewById(R.id.button_captcha_submit).performClick();
        StubSites.await(captcha::isFinishing);
        returnTo(post, captcha);
    }

    /** Picks a file in the chooser the attach item opens; the picker hands back a content Uri. */
    private static void attach(PostActivity post, String name) throws Exception {
        // The file lives on the emulated external storage under the given name; REPLACE_EXISTING
        // lets a name be reused within a run.
        File dir = new File(Environment.getExternalStorageDirectory(), "Download/Chan Burauza");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.copy(Paths.get("stubs/seed/8chan.jpg"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Turns the path into a content Uri through the app's FileProvider, so the form receives
        // the same kind of Uri a real picker returns.
        Uri uri = FileProvider.getUriForFile(post, "sampledev.chanburauza.fileprovider", file);
        shadowOf(post).clickMenuItem(R.id.action_attach_file);
        // The picker never runs: the test checks that a chooser was requested, then delivers
        // RESULT_OK with the Uri as if a file had been chosen.
        Intent chooser = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Drags a row sideways across the list, as a finger would. */
    private static void swipeAway(RecyclerView list, int position) {
        // Lets pending layout run, so the row at that child index exists and has its final
        // position and size.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position);
        // Touches at the row's vertical middle, so every event stays inside the same row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The gesture starts at x=10 and moves 60 px every 10 ms: after ten moves it is at
        // x=70+540=610, then lifts at t+110, for 600 px in 110 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * 60, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 610, y, 0));
        // Advances the main looper two seconds of simulated time, so the settle animation and the
        // row removal it triggers complete before the caller counts attachments.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private static List<Post> serverThread(String board, long no) throws Exception {
        StubSites.Result<List<Post>> posts = new StubSites.Result<>();
        // The result is collected through StubSites.Result and awaited, so the call blocks until
        // the server answers; its value is the thread's posts in server order.
        ApiRegistry.getInstance().loadThreads(board, String.valueOf(no), posts, true);
        return posts.await().value;
    }

    private static Post last(List<Post> posts) {
        // Throws IndexOutOfBoundsException on an empty list; callers use it on threads they have
        // just posted to.
        return posts.get(posts.size() - 1);
    }

    /** The board's thread_post rows, as "thread_number/post_number". */
    private static List<String> myPosts(String board) {
        List<String> rows = new ArrayList<>();
        // Filters by the current API's base URL as well as the board, so the rows belong to
        // whichever site was selected last.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChanBurauzaContentProvider.POSTS_URI,
                null, "chan = ? AND board = ?", new String[]{ApiRegistry.getInstance().getBaseUrl(), board}, null)) {
            // The thread number comes first; for a new thread both parts are the opening post's
            // number, as in "5/5".
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("thread_number")) + "/" + c.getString(c.getColumnIndex("post_number")));
            }
        }
        return rows;
    }

    private static int myReplyCount(String thread) {
        // Matches on the thread number alone and reads only the first matching row.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChanBurauzaContentProvider.BOOKMARKS_URI,
                null, "no = ?", new String[]{thread}, null)) {
            // The bookmark must already exist; with no row, the assertion fails here rather than
            // returning zero.
            assertTrue(c.moveToFirst());
            return c.getInt(c.getColumnIndex("your_replies"));
        }
    }

    /** Runs the next service of that class the app started, as the host would run the IntentService. */
    private static void runService(Class<? extends IntentService> cls) throws Exception {
        Intent intent;
        // Drains the started-service queue until one of the wanted class comes up, dropping any
        // other services found before it; when the queue runs out the next call yields null and
        // this throws.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        // Only create() runs, not onStartCommand, so the service's own worker thread never
        // receives the intent.
        IntentService service = Robolectric.buildIntentService(cls, intent).create().get();
        // onHandleIntent is protected, so it is reached by reflection; invoke still dispatches to
        // the subclass override, and the work runs synchronously on the test thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    @Test
    public void fourChanReplyFromThreadThenBookmarkAndFindIt() throws Exception {
        ThreadActivity thread = thread("4chan.org", "g", 1001);
        // Bookmarking starts the create service, which must run before the bookmark row exists for
        // myReplyCount.
        shadowOf(thread).clickMenuItem(R.id.action_thread_bookmark);
        runService(ThreadBookmarkCreateService.class);
        assertEquals(0, myReplyCount("1001"));
        thread.findViewById(R.id.fab).performClick();
        FourChanPostActivity post = open(thread, FourChanPostActivity.class);
        assertEquals("/g/ - Post Reply", post.getSupportActionBar().getTitle());
        assertEquals(View.GONE, post.findViewById(R.id.text_input_layout_subject).getVisibility());
        assertEquals("Home server thread", text(post, R.id.text_view_subject));
        // The subject view's parent holds the quoted opening post; its second child shows the
        // start of the OP's comment.
        ViewGroup parent = (ViewGroup) post.findViewById(R.id.text_view_subject).getParent();
        assertTrue(((TextView) parent.getChildAt(1)).getText().toString().startsWith("Post your home servers."));
        assertEquals(View.VISIBLE, post.findViewById(R.id.reply_to_post_thumb).getVisibility());
        type(post, R.id.edit_text_name, "Tester");
        // The options field is sent in the email slot; "sage" there should keep the thread from
        // being bumped.
        type(post, R.id.edit_text_options, "sage");
        type(post, R.id.edit_text_comment, "Mine is a Pi.");
        attach(post, "first.jpg");
        attach(post, "second.jpg");
        // 4chan takes one file: the second pick takes the first one's place.
        assertEquals(1, post.attachments.size());
        assertEquals("second.jpg", post.attachments.getItems().get(0).getName());
        solveFourChan(post);
        assertEquals("Captcha solved", text(post, R.id.button_captcha));
        send(post);
        StubSites.await(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        assertEquals("Post successful!", ShadowToast.getTextOfLatestToast());
        // The server reports the file name without its extension, so "second.jpg" reads back as
        // "second".
        Post mine = last(serverThread("g", 1001));
        assertEquals("Tester", mine.getName());
        assertEquals("second", mine.getFileName());
        assertTrue(mine.getComment().contains("Mine is a Pi."));
        // One local row, thread 1001 with the new post's number, proves the form recorded the post
        // as the user's.
        assertEquals(Collections.singletonList("1001/" + mine.getPostNo()), myPosts("g"));
        // Options went as email: "sage" keeps the thread below the later bumped one.
        StubSites.Result<List<Post>> catalog = new StubSites.Result<>();
        ApiRegistry.getInstance().loadCatalog("g", catalog);
        // With sage the replied-to thread stays below 1005; without it, 1001 would have been
        // bumped to the top.
        assertEquals(1005L, (long) catalog.await().value.get(0).getPostNo());

        // Back on the thread: the reply bookmarks the thread (already done) and counts the reply as mine.
        returnTo(thread, post);
        runService(ThreadBookmarkCreateService.class);
        runService(ThreadBookmarkReplyService.class);
        assertEquals(1, myReplyCount("1001"));
        shadowOf(thread).clickMenuItem(R.id.action_thread_refresh);
        // The refresh has finished once the list reaches five items, the last being the new reply.
        StubSites.await(() -> list(thread).getAdapter().getItemCount() == 5);
        shadowOf(thread).clickMenuItem(R.id.action_thread_find_replies);
        int highlight = ContextCompat.getColor(thread, R.color.post_highlight);
        // Find-replies paints the user's own posts; the wait passes only once adapter position 4,
        // the new reply, is bound with the highlight colour.
        StubSites.await(() -> {
            RecyclerView.ViewHolder row = list(thread).findViewHolderForAdapterPosition(4);
            return row != null && row.itemView.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) row.itemView.getBackground()).getColor() == highlight;
        });
    }

    @Test
    public void fourChanRefusedPostShowsTheServersMessage() throws Exception {
        ThreadActivity thread = thread("4chan.org", "g", 1005);
        thread.findViewById(R.id.fab).performClick();
        FourChanPostActivity post = open(thread, FourChanPostActivity.class);
        type(post, R.id.edit_text_comment, "no captcha");
        send(post);
        // No captcha was solved, so the server refuses and the form shows the server's own text in
        // an alert.
        assertEquals("You seem to have mistyped the CAPTCHA.", error());
        // A refused send still clears the captcha state, so the button asks for a new one.
        assertEquals("Solve captcha", text(post, R.id.button_captcha));
        assertFalse(post.isFinishing());
        // The thread still holds its three posts and nothing was recorded locally, since a refused
        // post must not be saved as the user's.
        assertEquals(3, serverThread("g", 1005).size());
        assertEquals(Collections.emptyList(), myPosts("g"));
    }

    @Test
    public void postWithoutNetworkShowsTheFailureAndAsksForANewCaptcha() throws Exception {
        ThreadActivity thread = thread("4chan.org", "g", 1005);
        thread.findViewById(R.id.fab).performClick();
        FourChanPostActivity post = open(thread, FourChanPostActivity.class);
        type(post, R.id.edit_text_comment, "Offline.");
        solveFourChan(post);
        // Stopped after the captcha is solved, so only the post request itself meets the closed
        // connection.
        StubSites.stop();
        try {
            send(post);
            assertTrue(error().startsWith("java.net.ConnectException"));
            assertEquals("Solve captcha", text(post, R.id.button_captcha));
            assertFalse(post.isFinishing());
        } finally {
            // The server restarts even if an assertion fails, so later steps and tests still reach
            // it.
            StubSites.start();
        }

        // The connection drops while the answer is read: the failure shows and the form can post again.
        solveFourChan(post);
        // Kept so the finally block can restore the original client; SharedStore is a singleton,
        // and a leaked interceptor would break every later request.
        OkHttpClient store = SharedStore.getInstance().getStore();
        // The private field is replaced through reflection with a copy of the client carrying one
        // extra interceptor.
        ReflectionHelpers.setField(SharedStore.getInstance(), "store", store.newBuilder().addInterceptor(chain -> {
            // The request really reaches the server and the status and headers come back; only
            // reading the body fails.
            Response answer = chain.proceed(chain.request());
            BufferedSource cut = Okio.buffer(new ForwardingSource(answer.body().source()) {
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    throw new IOException("unexpected end of stream");
                }
            });
            // Length -1 marks the body as of unknown length, so the reader must call read(), which
            // always throws.
            return answer.newBuilder().body(ResponseBody.create(answer.body().contentType(), -1, cut)).build();
        }).build());
        try {
            send(post);
            assertEquals("java.io.IOException: unexpected end of stream", error());
            // After a failed read the progress dialog must be gone and the Post item enabled
            // again, so the user can send once more.
            assertFalse(post.progressDialog.isShowing());
            assertTrue(((Toolbar) post.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_post).isEnabled());
        } finally {
            ReflectionHelpers.setField(SharedStore.getInstance(), "store", store);
        }
    }

    @Test
    public void eightChanNewThreadFromBoardsButton() throws Exception {
        ApiRegistry.getInstance().setApi(ApiRegistry.createApi("8ch.net"));
        ArrayList<Board> boards = new ArrayList<>(Collections.singletonList(board("tech")));
        // The board list and the selected board travel as Parcelable extras under these two keys.
        Intent intent = new Intent()
                .putParcelableArrayListExtra("quietfox.chanburauza.extra.Parcelable.Board.List", boards)
                .putExtra("quietfox.chanburauza.extra.Parcelable.Board", boards.get(0));
        BoardsActivity list = Robolectric.buildActivity(BoardsActivity.class, intent).setup().get();
        // From a board, the button opens a new-thread form: the reply-to header is hidden and the
        // subject field is shown.
        list.findViewById(R.id.fab).performClick();
        EightChanPostActivity post = open(list, EightChanPostActivity.class);
        assertEquals("/tech/ - New Thread", post.getSupportActionBar().getTitle());
        assertEquals(View.GONE, post.findViewById(R.id.reply_to_post_container).getVisibility());
        assertEquals(View.VISIBLE, post.findViewById(R.id.text_input_layout_subject).getVisibility());
        attach(post, "a.jpg");
        attach(post, "b.jpg");
        attach(post, "c.jpg");
        // Child 1 is "b.jpg"; after it is swiped away, "a.jpg" and "c.jpg" remain in that order.
        swipeAway((RecyclerView) post.findViewById(R.id.recycler_view_files), 1);
        assertEquals(2, post.attachments.size());
        assertEquals("c.jpg", post.attachments.getItems().get(1).getName());
        type(post, R.id.edit_text_name, "Tester");
        type(post, R.id.edit_text_subject, "Fresh thread");
        type(post, R.id.edit_text_comment, "First words.");
        // Option 0 is the ordinary captcha, answered with the shown text so the post is accepted.
        solveEightChan(post, 0, true);
        send(post);
        StubSites.await(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        StubSites.Result<List<Post>> catalog = new StubSites.Result<>();
        ApiRegistry.getInstance().loadCatalog("tech", catalog);
        // The new thread heads the catalog, as the newest thread on the board.
        Post op = catalog.await().value.get(0);
        assertEquals("Fresh thread", op.getSubject());
        assertEquals("Tester", op.getName());
        List<Post> posts = serverThread("tech", op.getPostNo());
        // The opening post carries the first file, "a"; the assertion after it expects exactly one
        // child under the opening post.
        assertEquals("a", posts.get(0).getFileName());
        assertEquals(1, posts.get(0).getChildren().size());
        // For a new thread the local row uses the opening post's number as both thread and post
        // number.
        assertEquals(Collections.singletonList(op.getPostNo() + "/" + op.getPostNo()), myPosts("tech"));
        returnTo(list, post);
        // Two toasts have been shown once the form's result reaches the board list.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void eightChanCaptchaAnswersLeadWhereTheyShould() throws Exception {
        ThreadActivity thread = thread("8ch.net", "tech", 101);
        // Adapter position 1 is post 102; its reply button opens the form with a quote of that
        // post.
        list(thread).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_button_reply).performClick();
        EightChanPostActivity post = open(thread, EightChanPostActivity.class);
        assertEquals(">>102\n", text(post, R.id.edit_text_comment));
        type(post, R.id.edit_text_comment, ">>102\nAgreed.");
        send(post);
        // Without any captcha this board demands the 24-hour one; send reset the dialogs, so the
        // later error() calls each read a fresh alert.
        assertEquals("Solve the 24 Hour CAPTCHA.", error());
        // A wrong ordinary captcha earns the mistyped-or-expired message; only the correct 24-hour
        // answer lets the post through.
        solveEightChan(post, 0, false);
        send(post);
        assertEquals("You seem to have mistyped the verification, or your CAPTCHA expired. Please fill it out again.", error());
        solveEightChan(post, 1, true);
        send(post);
        StubSites.await(post::isFinishing);
        Post mine = last(serverThread("tech", 101));
        assertTrue(mine.getComment().contains("Agreed."));
        assertEquals(Collections.singletonList("101/" + mine.getPostNo()), myPosts("tech"));
    }

    @Test
    public void fourTwentyChanQuoteFromRepliesWithSage() throws Exception {
        ThreadActivity thread = thread("420chan.org", "wooo", 2001);
        // 2002's replies open below it; the reply button of 2003 there quotes it.
        list(thread).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The fragment transaction is committed asynchronously; idling the looper makes the
        // fragment findable by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment replies = (android.support.v4.app.DialogFragment)
                thread.getSupportFragmentManager().findFragmentByTag("PostsDialogFragment");
        // The dialog's first child fragment has a RecyclerView as its root view, which shows the
        // replies.
        RecyclerView quoted = (RecyclerView) replies.getChildFragmentManager().getFragments().get(0).getView();
        StubSites.await(() -> quoted.getChildCount() > 0);
        quoted.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_button_reply).performClick();
        // The reply request is passed on through the main looper, and the form is then started
        // from the thread screen, not from the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        FourTwentyPostActivity post = open(thread, FourTwentyPostActivity.class);
        assertEquals(">>2003\n", text(post, R.id.edit_text_comment));
        // Clearing the prefilled quote leaves neither comment nor file, which the form refuses
        // with an alert.
        type(post, R.id.edit_text_comment, "");
        send(post);
        assertEquals("No comment or file entered.", error());
        type(post, R.id.edit_text_name, "Tester");
        type(post, R.id.edit_text_comment, ">>2003\nFour.");
        ((CheckBox) post.findViewById(R.id.sage_checkbox)).setChecked(true);
        send(post);
        StubSites.await(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        Post mine = last(serverThread("wooo", 2001));
        assertEquals("Tester", mine.getName());
        assertTrue(mine.getComment().contains("Four."));
        // Sage: the thread is not bumped above the later one.
        StubSites.Result<List<Post>> catalog = new StubSites.Result<>();
        ApiRegistry.getInstance().loadCatalog("wooo", catalog);
        // With sage set, 2005 stays first in the catalog above the replied-to thread 2001.
        assertEquals(2005L, (long) catalog.await().value.get(0).getPostNo());
    }

    @Test
    public void lainchanSaysPostingIsNotSupported() throws Exception {
        ThreadActivity thread = thread("lainchan.org", "λ", 301);
        thread.findViewById(R.id.fab).performClick();
        LainchanPostActivity post = open(thread, LainchanPostActivity.class);
        type(post, R.id.edit_text_comment, "Racket.");
        send(post);
        // The form refuses with an alert and stays open.
        assertEquals("Posting is not yet supported for this chan.", error());
        assertFalse(post.isFinishing());
        // The thread still holds its four posts, so nothing reached the server.
        assertEquals(4, serverThread("λ", 301).size());
    }
}
