/*
 * Drives FilePagerActivity from a thread screen: a thumbnail tap in ThreadActivity starts the
 * pager, and the tests check paging, the result sent back, WebM playback in the in-app WebView or
 * in another app, reverse image search, and a bad start position. RecordingWebView is installed as
 * the WebView shadow for the whole class, so every loadUrl call can be checked in order, including
 * the javascript: calls made after a page loads. The helpers build on each other. openThread
 * starts a thread screen and waits for rows, and tapThumbnail opens the pager from one of those
 * rows. openPostedWebm first posts a WebM reply through the site's form and stores its file time
 * in webmTim, which later URL checks use. Each test picks its site through the ApiRegistry
 * singleton.
 */
package melrorix.chanburauza.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.ui.thread.PostAdapter;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Robolectric measure and lay out views for real, so the row bounds
 * compared in the scroll check carry real values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FilePagerActivityTest.RecordingWebView.class)
public class FilePagerActivityTest {

    /** Robolectric's WebView keeps only the last URL; this one keeps them all, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is filled in call order for the shadowed view, so index 0 is the page load and
         * later indexes are the script calls that follow it.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Calling through keeps the base shadow's own record of the last URL in step with this
            // list.
            super.loadUrl(url);
        }
    }

    /**
     * This holds the file time of the WebM reply posted by openPostedWebm; the tests build the
     * expected media and thumbnail URLs from it.
     */
    private String webmTim;

    @Before
    public void startServer() throws Exception {
        StubSites.start();
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    /** Opens a thread of the current site and waits for its posts. */
    public static ThreadActivity openThread(String board, long no) throws Exception {
        Post post = new Post();
        post.setPostNo(no);
        Board b = new Board();
        b.setCode(board);
        Intent intent = new Intent();
        intent.putExtra("example.chanburauza.extra.Parcelable.Post", post);
        intent.putExtra("example.chanburauza.extra.Parcelable.Board", b);
        // setup takes the activity through create, start and resume, so the thread is requested
        // before the wait below.
        ThreadActivity activity = Robolectric.buildActivity(ThreadActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view_posts);
        // Waits until at least one row is attached, so callers can look up view holders.
        StubSites.await(() -> list.getChildCount() > 0);
        return activity;
    }

    /** Taps the thumbnail of the thread's post at the given position and opens the pager it starts. */
    private static FilePagerActivity tapThumbnail(ThreadActivity thread, int position) {
        RecyclerView list = (RecyclerView) thread.findViewById(R.id.recycler_view_posts);
        // Scrolling only requests a layout; idling the main looper runs it, so a holder exists for
        // the position when it is looked up.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image_view_thumbnail).performClick();
        // Robolectric records the started intent instead of launching the pager, so the pager is
        // built by hand from that intent.
        Intent started = shadowOf(thread).getNextStartedActivity();
        return Robolectric.buildActivity(FilePagerActivity.class, started).setup().get();
    }

    /**
     * Another user replies to a 4chan thread with a WebM through the site's post form; then the
     * thread is opened and the WebM's thumbnail tapped.
     */
    private FilePagerActivity openPostedWebm(String board, long thread) throws Exception {
        OkHttpClient client = new OkHttpClient();
        // The captcha reply is JSON whose token field is sent back as g-recaptcha-response in the
        // post form.
        String captcha = client.newCall(new Request.Builder().url("https://sys.4chan.org/captcha").build())
                .execute().body().string();
        // mode regist, with resto set to the thread number, makes the form a reply to that thread,
        // and upfile carries the bytes as clip.webm typed video/webm.
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("mode", "regist")
                .addFormDataPart("g-recaptcha-response", new JsonParser().parse(captcha).getAsJsonObject().get("token").getAsString())
                .addFormDataPart("resto", String.valueOf(thread))
                .addFormDataPart("upfile", "clip.webm", RequestBody.create(MediaType.parse("video/webm"),
                        new byte[]{0x1a, 0x45, (byte) 0xdf, (byte) 0xa3}))
                .build();
        // The response is closed unread; only the post's effect on the thread matters here.
        client.newCall(new Request.Builder().url("https://sys.4chan.org/" + board + "/post").post(form).build())
                .execute().close();
        ThreadActivity activity = openThread(board, thread);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view_posts);
        // The new reply is the last row, so its position is the item count minus one.
        int last = list.getAdapter().getItemCount() - 1;
        webmTim = ((PostAdapter) list.getAdapter()).getPostList().get(last).getFileTime();
        return tapThumbnail(activity, last);
    }

    @Test
    public void tappingAThumbnailPagesThroughTheThreadsFilesAndBringsTheThreadToTheLastSeen() throws Exception {
        // Thread tech/101 on 8ch.net is used so the pager spans files from more than one post.
        ApiRegistry.getInstance().setApi(ApiRegistry.createApi("8ch.net"));
        ThreadActivity thread = openThread("tech", 101);
        // Post 101 has one file, 103 two: three pages, opened at 101's.
        FilePagerActivity pager = tapThumbnail(thread, 0);
        // The subtitle counts files rather than posts, as current position over total.
        assertEquals("1 / 3", pager.getSupportActionBar().getSubtitle().toString());
        final Uri full = Uri.parse("https://media.8ch.net/tech/src/1700003000000.jpg");
        // Waits until the full-size image of the first page is in Fresco's bitmap memory cache, so
        // the pager is shown to load the full file and not only the thumbnail.
        StubSites.await(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(full));

        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(1);
        // Idling lets the page change be handled, which updates both the subtitle and the result
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 / 3", pager.getSupportActionBar().getSubtitle().toString());
        Intent result = shadowOf(pager).getResultIntent();
        // The second file belongs to post 103, so the result carries 103 under the POST_POSITION
        // extra for the thread to scroll to.
        assertEquals(103L, result.getLongExtra("chanburauza.intent.extra.POST_POSITION", -1));

        RecyclerView list = (RecyclerView) thread.findViewById(R.id.recycler_view_posts);
        View post103 = list.findViewHolderForAdapterPosition(2).itemView;
        // Before the result is delivered, post 103's row ends below the visible height of the
        // list.
        assertTrue(post103.getBottom() > list.getHeight());
        // Hands the pager's result code and intent back to the thread as an activity result; once
        // the looper idles, row 103 must lie fully inside the list.
        shadowOf(thread).receiveResult(new Intent(thread, FilePagerActivity.class), shadowOf(pager).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.getBottom() <= list.getHeight());
    }

    @Test
    public void videosPlayInTheAppWithTheChosenSettings() throws Exception {
        ApiRegistry.getInstance().setApi(ApiRegistry.createApi("4chan.org"));
        // commit writes the preference at once, so mute_webms is already set when the pager is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("mute_webms", true).commit();
        FilePagerActivity pager = openPostedWebm("g", 1005);

        WebView player = (WebView) pager.findViewById(R.id.web_view_file);
        assertEquals(View.VISIBLE, player.getVisibility());
        RecordingWebView shadow = Shadow.extract(player);
        // The first URL the player loads is the WebM itself on the media host, named by its file
        // time.
        assertEquals("https://i.4cdn.org/g/" + webmTim + ".webm", shadow.urls.get(0));
        // The page has loaded.
        shadow.getWebViewClient().onPageFinished(player, shadow.urls.get(0));
        String video = "javascript:document.getElementsByTagName('video')[0]";
        // After the page finishes, mute and loop are set through javascript: URLs and play follows
        // as a separate call; startsWith leaves room for more script after the loop setting.
        assertTrue(shadow.urls.get(1).startsWith(video + ".muted = true;" + video + ".loop = true;"));
        assertEquals(video + ".play();", shadow.urls.get(2));
    }

    @Test
    public void videosGoToAnotherAppWhenTheInternalPlayerIsOff() throws Exception {
        ApiRegistry.getInstance().setApi(ApiRegistry.createApi("4chan.org"));
        // With use_internal_webm_player off, the WebView stays gone and the video thumbnail layout
        // is shown instead.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use_internal_webm_player", false).commit();
        FilePagerActivity pager = openPostedWebm("g", 1001);

        assertEquals(View.GONE, pager.findViewById(R.id.web_view_file).getVisibility());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.video_thumbnail_layout).getVisibility());
        // Nothing is started right away; the handoff waits for the looper to advance.
        assertNull(shadowOf(pager).peekNextStartedActivity());
        // Autoplay hands the video over once the page has settled.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent play = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("https://i.4cdn.org/g/" + webmTim + ".webm", play.getDataString());
    }

    @Test
    public void reverseImageSearchOnAVideoSendsItsThumbnail() throws Exception {
        ApiRegistry.getInstance().setApi(ApiRegistry.createApi("4chan.org"));
        FilePagerActivity pager = openPostedWebm("b", 5005);

        // The search item opens a dialog listing search engines, and the first row is picked.
        shadowOf(pager).clickMenuItem(R.id.action_post_search_file);
        shadowOf(Looper.getMainLooper()).idle();
        ListView engines = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        engines.performItemClick(engines.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // For a video, the search URL carries the thumbnail (the file time plus s.jpg on the
        // thumbnail host) rather than the WebM.
        assertEquals("https://www.google.com/searchbyimage?image_url=https://t.4cdn.org/b/" + webmTim + "s.jpg",
                shadowOf(pager).getNextStartedActivity().getDataString());
    }

    @Test
    public void aStartPositionOutsideTheFilesClosesThePager() {
        // The intent has only a position of 5 and no thread behind it, so the position lies
        // outside the files and the pager finishes during setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilePagerActivity.class)
                .putExtra("chanburauza.intent.extra.POST_POSITION", 5);
        assertTrue(Robolectric.buildActivity(FilePagerActivity.class, intent).setup().get().isFinishing());
    }
}
