/*
 * Runs each site's API client against the stub server. A test puts the site's API into the
 * ApiRegistry singleton, starts a load with a StubSites.Result as its callback, and blocks in
 * await until a value or an error code arrives. catalogThenThread chains two such calls, taking
 * the first catalog entry as the thread to load, and checks that the opener and the reply numbers
 * line up. Because the registry is shared, each helper sets the API first, and any later call in
 * the same test goes to the site that was set last.
 */
package melrorix.chanburauza.api;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import okhttp3.RequestBody;

import melrorix.chanburauza.StubSites;
import melrorix.chanburauza.api.services.EightChanService;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each site's provider, set in ApiRegistry, loads boards, a catalog and a thread from the server. */
@RunWith(RobolectricTestRunner.class)
public class SitesOverNetworkTest {

    @Before
    public void startServer() throws Exception {
        StubSites.start();
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    @SuppressWarnings("unchecked")
    private static List<Board> boards(String site) throws Exception {
        ApiRegistry.getInstance().setApi(ApiRegistry.createApi(site));
        StubSites.Result<List<Board>> boards = new StubSites.Result<>();
        ApiRegistry.getInstance().getApi().loadBoards(boards);
        // await blocks until the callback fires; value stays null when an error arrives instead,
        // as the 404 test checks.
        return boards.await().value;
    }

    /** Loads the catalog of the board, then the thread of its first catalog entry. */
    private static List<Post> catalogThenThread(String site, String board) throws Exception {
        ApiRegistry.getInstance().setApi(ApiRegistry.createApi(site));
        StubSites.Result<List<Post>> catalog = new StubSites.Result<>();
        ApiRegistry.getInstance().loadCatalog(board, catalog);
        // The first catalog entry must be an opener whose board name matches the requested board.
        Post op = catalog.await().value.get(0);
        assertTrue(Post.isOpener(op));
        assertEquals(board, op.getBoardName());

        StubSites.Result<List<Post>> thread = new StubSites.Result<>();
        ApiRegistry.getInstance().loadThreads(board, String.valueOf(op.getPostNo()), thread, true);
        List<Post> posts = thread.await().value;
        assertEquals(op.getPostNo(), posts.get(0).getPostNo());
        // Besides needing at least one reply, the check on the second post's resto shows that the
        // list starts with the opener, followed by posts that point back to it.
        assertTrue(posts.size() > 1);
        assertEquals(op.getPostNo(), posts.get(1).getResto());
        return posts;
    }

    /**
     * True as soon as one post has a non-empty reply list, that is, when linking found at least
     * one reply somewhere in the thread.
     */
    private static boolean anyReplies(List<Post> posts) {
        for (Post post : posts) {
            if (!post.getReplies().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fourChan() throws Exception {
        assertEquals("g", boards("4chan.org").get(0).getCode());
        assertTrue(anyReplies(catalogThenThread("4chan.org", "g")));
    }

    @Test
    public void eightChan() throws Exception {
        assertTrue(anyReplies(catalogThenThread("8ch.net", "tech")));
        StubSites.Result<Board> board = new StubSites.Result<>();
        // loadBoard goes to the API that catalogThenThread left in the registry, here 8ch.net.
        ApiRegistry.getInstance().loadBoard("retro", board);
        assertEquals("retro", board.await().value.getCode());

        // The service's posting call hands back the server's reply, here a refusal for want of a captcha.
        String reply = ApiRegistry.getInstance().getApi().getRetrofit().create(EightChanService.class)
                .post(Collections.singletonMap("board", RequestBody.create(null, "tech"))).execute().body().string();
        assertTrue(reply, reply.contains("24-hour CAPTCHA"));
    }

    @Test
    public void fourTwentyChan() throws Exception {
        assertEquals("wooo", boards("420chan.org").get(0).getCode());
        assertTrue(anyReplies(catalogThenThread("420chan.org", "wooo")));
    }

    @Test
    public void lainchan() throws Exception {
        // For this site the whole size of the board list is checked, rather than the code of its
        // first board.
        assertEquals(14, boards("lainchan.org").size());
        assertTrue(anyReplies(catalogThenThread("lainchan.org", "tech")));
    }

    @Test
    public void missingThreadEndsInOnError404() throws Exception {
        ApiRegistry.getInstance().setApi(ApiRegistry.createApi("4chan.org"));
        StubSites.Result<List<Post>> thread = new StubSites.Result<>();
        // The stub does not serve thread 999999, so the callback receives the HTTP status in
        // errorCode and no value.
        ApiRegistry.getInstance().loadThreads("g", "999999", thread, true);
        assertEquals(404, thread.await().errorCode);
        assertNull(thread.value);
    }
}
