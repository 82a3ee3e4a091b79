/*
 * Turns inline JSON into Posts without any network: Gson reads it into each site's pojo types, and
 * the site's ImageboardApi parse methods convert the result. catalog takes a generic Type so that
 * a list of pages keeps its element type, while thread takes the single wrapper class of a posts
 * payload. The assertions cover how fields map onto Post and how quotes are linked: a post that
 * quotes another ends up in that post's replies, and in the 4chan and lainchan threads a reply
 * with no quote link is placed under the opener. Every parse uses board "b", which the catalog
 * check reads back as the board name.
 */
package melrorix.chanburauza.api.sites;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Type;
import java.util.List;

import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.api.ImageboardApi;
import melrorix.chanburauza.api.pojos.EightChanPosts;
import melrorix.chanburauza.api.pojos.EightChanThreads;
import melrorix.chanburauza.api.pojos.FourChanPosts;
import melrorix.chanburauza.api.pojos.FourChanThreads;
import melrorix.chanburauza.api.pojos.FourTwentyChanPosts;
import melrorix.chanburauza.api.pojos.FourTwentyChanThreads;
import melrorix.chanburauza.api.pojos.LainchanPosts;
import melrorix.chanburauza.api.pojos.LainchanThreads;
import melrorix.chanburauza.model.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each site's catalog and thread JSON, read by Gson as Retrofit does, turned into Posts. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersParseTest {
    /**
     * Default Gson with no registered adapters, so field mapping comes from the pojo classes
     * alone.
     */
    private static final Gson GSON = new Gson();

    @SuppressWarnings("unchecked")
    private static List<Post> catalog(String site, String json, Type type) {
        ImageboardApi api = ApiRegistry.createApi(site);
        return api.parseCatalog("b", GSON.fromJson(json, type));
    }

    @SuppressWarnings("unchecked")
    private static List<Post> thread(String site, String json, Class<?> type) {
        ImageboardApi api = ApiRegistry.createApi(site);
        return api.parseThread("b", GSON.fromJson(json, type));
    }

    /**
     * Sorting makes the comparison independent of the order in which replies were linked.
     */
    private static List<Long> replyNumbers(Post post) {
        List<Long> numbers = new java.util.ArrayList<>();
        for (Post reply : post.getReplies()) {
            numbers.add(reply.getPostNo());
        }
        java.util.Collections.sort(numbers);
        return numbers;
    }

    @Test
    public void fourChanCatalogKeepsTheDisplayConvention() {
        // The last_replies are given out of order, as 101, 103, 102 with times 20, 40 and 30, so
        // the expected last reply time of 40 shows that the latest time is taken, not the time of
        // the last element (30).
        List<Post> posts = catalog("4chan.org", "[{\"page\":1,\"threads\":[{\"no\":100,\"resto\":0,"
                + "\"name\":\"Anon\",\"sub\":\"Hi\",\"com\":\"op\",\"time\":10,\"tim\":1500,\"ext\":\".png\","
                + "\"replies\":3,\"images\":1,\"tn_w\":125,\"tn_h\":90,\"country\":\"US\","
                + "\"last_replies\":[{\"no\":101,\"time\":20},{\"no\":103,\"time\":40},{\"no\":102,\"time\":30}]}]}]",
                new TypeToken<List<FourChanThreads>>() { }.getType());
        Post op = posts.get(0);
        assertEquals(Long.valueOf(100), op.getPostNo());
        assertTrue(Post.isOpener(op));
        assertEquals("Anon", op.getName());
        assertEquals("op", op.getComment());
        // The numeric tim 1500 is read as the string "1500".
        assertEquals("1500", op.getFileTime());
        assertEquals(".png", op.getFileExt());
        assertEquals(3, op.getReplyCount());
        assertEquals(125, op.getThumbWidth());
        assertEquals(90, op.getThumbHeight());
        assertEquals(Long.valueOf(40), op.getLastReplyTime());
        assertEquals("US", op.getCountry());
        assertEquals("b", op.getBoardName());
    }

    @Test
    public void fourChanThreadLinksQuotesAndUnquotedRepliesToTheOpener() {
        // Five posts: 101 has only greentext, 102 quotes 101, 103 has a dead link, and 104 quotes
        // post 99, which is not in the thread.
        List<Post> posts = thread("4chan.org", "{\"posts\":[{\"no\":100,\"resto\":0,\"com\":\"op\",\"time\":1,"
                + "\"fsize\":2048,\"tn_h\":50},"
                + "{\"no\":101,\"resto\":100,\"com\":\"<span class=\\\"quote\\\">&gt;green</span><br>yes\",\"time\":2},"
                + "{\"no\":102,\"resto\":100,\"com\":\"<a href=\\\"#p101\\\" class=\\\"quotelink\\\">&gt;&gt;101</a>\",\"time\":3},"
                + "{\"no\":103,\"resto\":100,\"com\":\"<span class=\\\"deadlink\\\">&gt;&gt;5</span>\",\"time\":4},"
                // A quote link to a post that is no longer in the thread.
                + "{\"no\":104,\"resto\":100,\"com\":\"<a href=\\\"#p99\\\" class=\\\"quotelink\\\">&gt;&gt;99</a>\",\"time\":5}]}",
                FourChanPosts.class);
        assertEquals(5, posts.size());
        assertFalse(Post.isOpener(posts.get(1)));
        assertEquals(Long.valueOf(100), posts.get(1).getResto());
        assertEquals(Long.valueOf(2048), posts.get(0).getFileSize());
        assertEquals(50, posts.get(0).getThumbHeight());
        // The opener's replies hold only 101. The quote in 102 linked it to 101, and neither the
        // dead link in 103 nor the missing target of 104 put them under the opener.
        assertEquals(java.util.Arrays.asList(101L), replyNumbers(posts.get(0)));
        assertEquals(java.util.Arrays.asList(102L), replyNumbers(posts.get(1)));
        // The quote count of 1 for post 101 comes from its single greentext span.
        assertEquals(1, posts.get(1).getQuoteCount());
    }

    @Test
    public void eightChanThreadReadsExtraFilesAndHighlightQuotes() {
        // The extra_files entry becomes a child Post of the opener, with its own file time and
        // size.
        List<Post> posts = thread("8ch.net", "{\"posts\":[{\"no\":1,\"resto\":0,\"com\":\"op\",\"time\":1,"
                + "\"tim\":\"abc\",\"ext\":\".jpg\",\"tn_h\":40,\"extra_files\":[{\"tim\":\"def\",\"ext\":\".png\",\"fsize\":7}]},"
                + "{\"no\":2,\"resto\":1,\"com\":\"<a onclick=\\\"highlightReply('1', event);\\\">&gt;&gt;1</a>"
                + "<p class=\\\"body-line ltr quote\\\">&gt;x</p>\",\"time\":2}]}",
                EightChanPosts.class);
        Post op = posts.get(0);
        assertEquals(40, op.getThumbHeight());
        assertEquals(1, op.getChildren().size());
        assertEquals("def", op.getChildren().get(0).getFileTime());
        assertEquals(Long.valueOf(7), op.getChildren().get(0).getFileSize());
        // The highlightReply link to post 1 puts post 2 into the opener's replies.
        assertEquals(java.util.Arrays.asList(2L), replyNumbers(op));
        List<Post> catalog = catalog("8ch.net", "[{\"page\":0,\"threads\":[{\"no\":1,\"resto\":0,\"com\":"
                + "\"<p class=\\\"body-line ltr quote\\\">&gt;a</p><p class=\\\"body-line ltr quote\\\">&gt;b</p>\","
                + "\"time\":1,\"images\":3,\"omitted_images\":7}]}]",
                new TypeToken<List<EightChanThreads>>() { }.getType());
        // 3 images plus 7 omitted images give an image count of 10.
        assertEquals(10, catalog.get(0).getImageCount());
        // Two quote paragraphs in the catalog comment give a quote count of 2.
        assertEquals(2, catalog.get(0).getQuoteCount());
    }

    @Test
    public void fourTwentyChanThreadReadsPlainTextQuotes() {
        // 420chan comments are plain text split by newlines; ">>10" on the first line quotes the
        // opener.
        List<Post> posts = thread("420chan.org", "{\"posts\":[{\"no\":10,\"resto\":0,\"com\":\"op\",\"time\":1,"
                + "\"filename\":\"pic\",\"ext\":\".jpg\",\"tn_h\":33},"
                + "{\"no\":11,\"resto\":10,\"com\":\">>10\\nagreed\\n>green\",\"time\":2}]}",
                FourTwentyChanPosts.class);
        assertEquals(33, posts.get(0).getThumbHeight());
        assertEquals(Long.valueOf(10), posts.get(1).getResto());
        assertEquals(java.util.Arrays.asList(11L), replyNumbers(posts.get(0)));
        // This catalog entry has no resto field, yet it is still read as an opener.
        List<Post> catalog = catalog("420chan.org", "[{\"page\":1,\"threads\":[{\"no\":10,\"com\":\"op\","
                + "\"time\":1,\"tn_h\":12}]}]", new TypeToken<List<FourTwentyChanThreads>>() { }.getType());
        assertTrue(Post.isOpener(catalog.get(0)));
        assertEquals(12, catalog.get(0).getThumbHeight());
    }

    @Test
    public void fourTwentyChanReadsAQuoteOnTheLastLine() {
        // The quote ">>502" is on the final line, with no newline after it, and it still links
        // post 503 under 502.
        List<Post> posts = thread("420chan.org", "{\"posts\":[{\"no\":500,\"resto\":0,\"com\":\"op\",\"time\":1},"
                + "{\"no\":502,\"resto\":500,\"com\":\"hi\",\"time\":2},"
                + "{\"no\":503,\"resto\":500,\"com\":\"Agreed.\\n>>502\",\"time\":3}]}",
                FourTwentyChanPosts.class);
        assertEquals(java.util.Arrays.asList(503L), replyNumbers(posts.get(1)));
    }

    @Test
    public void lainchanCatalogAndThread() {
        // The lainchan tim, given as the string "77", is kept as the file time.
        List<Post> catalog = catalog("lainchan.org", "[{\"page\":0,\"threads\":[{\"no\":5,\"resto\":0,"
                + "\"com\":\"hi\",\"time\":1,\"tim\":\"77\",\"ext\":\".png\",\"tn_h\":20}]}]",
                new TypeToken<List<LainchanThreads>>() { }.getType());
        assertEquals("77", catalog.get(0).getFileTime());
        assertEquals(20, catalog.get(0).getThumbHeight());
        List<Post> posts = thread("lainchan.org", "{\"posts\":[{\"no\":5,\"resto\":0,\"com\":\"hi\",\"time\":1},"
                + "{\"no\":6,\"resto\":5,\"com\":\"reply\",\"time\":2}]}", LainchanPosts.class);
        // Post 6 quotes nothing and is still placed in the opener's replies.
        assertEquals(java.util.Arrays.asList(6L), replyNumbers(posts.get(0)));
    }
}
