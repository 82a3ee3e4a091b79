/*
 * Holds one process-wide imageboard implementation and forwards thread, catalog, board and URL
 * requests to it. Static helpers map a site domain to an implementation, a posting activity class
 * and a post layout, and each falls back to the 4chan choice for unknown domains. Most instance
 * methods dereference the stored api, so they throw NullPointerException until setApi has been
 * called.
 */
package melrorix.chanburauza.api;

import android.net.Uri;

import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.activities.posting.EightChanPostActivity;
import melrorix.chanburauza.activities.posting.FourChanPostActivity;
import melrorix.chanburauza.activities.posting.FourTwentyPostActivity;
import melrorix.chanburauza.activities.posting.LainchanPostActivity;
import melrorix.chanburauza.api.sites.EightChanProvider;
import melrorix.chanburauza.api.sites.FourChanProvider;
import melrorix.chanburauza.api.sites.FourTwentyChanProvider;
import melrorix.chanburauza.api.sites.LainchanApi;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.e.ResultCallback;

public class ApiRegistry {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static ApiRegistry instance = new ApiRegistry();
    /**
     * Null until setApi; replacing it switches every forwarding method to the new site at once.
     */
    private ImageboardApi api;

    private ApiRegistry() {
    }

    public static ApiRegistry getInstance() {
        return instance;
    }

    /**
     * Creates api implementation based on given domain
     *
     * @param baseUrl site domain
     */
    public static ImageboardApi createApi(String baseUrl) {
        ImageboardApi api;
        switch (baseUrl) {
            case "4chan.org":
                api = new FourChanProvider();
                break;
            case "8ch.net":
                api = new EightChanProvider();
                break;
            case "420chan.org":
                api = new FourTwentyChanProvider();
                break;
            case "lainchan.org":
                api = new LainchanApi();
                break;
            default:
                api = new FourChanProvider();
                break;
        }

        return api;
    }

    /**
     * Chooses the posting activity class by domain, with the same exact-match rule and fallback as
     * createApi.
     */
    public static Class getPostActivity(String baseUrl) {
        Class postActivity;
        switch (baseUrl) {
            case "4chan.org":
                postActivity = FourChanPostActivity.class;
                break;
            case "8ch.net":
                postActivity = EightChanPostActivity.class;
                break;
            case "lainchan.org":
                postActivity = LainchanPostActivity.class;
                break;

            case "420chan.org":
                postActivity = FourTwentyPostActivity.class;
                break;

            default:
                postActivity = FourChanPostActivity.class;
                break;
        }

        return postActivity;
    }

    public static int getPostLayout(String baseUrl) {
        int postLayout;

        // Returns a layout resource id; for example "lainchan.org" gets pcv_eight_chan, and any
        // unknown domain gets pcv_four_chan.
        switch (baseUrl) {
            case "4chan.org":
                postLayout = R.layout.pcv_four_chan;
                break;

            case "8ch.net":
            // 8ch.net and lainchan.org share one layout by falling through to the same assignment.
            case "lainchan.org":
                postLayout = R.layout.pcv_eight_chan;
                break;

            case "420chan.org":
                postLayout = R.layout.pcv_four_twenty_chan;
                break;
            default:
                postLayout = R.layout.pcv_four_chan;
                break;
        }

        return postLayout;

    }

    /**
     * The full address comes from the current site's getThreadUrl; Uri.parse only wraps the string
     * and does not validate it.
     */
    public Uri getThreadUri(String t) {
        return Uri.parse(api.getThreadUrl(t));
    }

    public String buildThumbnailUrl(String board, String tim, String ext) {
        return api.buildThumbnailUrl(board, tim, ext);
    }

    /**
     * The async flag is passed through unchanged; when it is false, the load and its callbacks run
     * on the calling thread.
     */
    public void loadThreads(String boardName, String threadNumber, ResultCallback<List<Post>> callback, boolean async) {
        api.loadThreads(boardName, threadNumber, callback, async);
    }

    public void loadCatalog(String boardName, ResultCallback<List<Post>> callback) {
        api.loadCatalog(boardName, callback);
    }

    public void setApi(ImageboardApi api) {
        this.api = api;
    }

    public String buildFileUrl(String board, String tim, String ext) {
        return api.buildFileUrl(board, tim, ext);
    }

    public ImageboardApi getApi() {
        return api;
    }

    public void loadBoard(String boardName, ResultCallback<Board> callback) {
        api.loadBoard(boardName, callback);
    }

    public Uri getImageUri(String board, String threadNo, String postNo) {
        return Uri.parse(api.getImageUrl(board, threadNo, postNo));
    }

    public String getBaseUrl() {
        return api.getBaseUrl();
    }

    /**
     * Maps the current domain to a display name; an unrecognised domain is shown as "4chan",
     * matching the other fallbacks.
     */
    public String getSiteName() {
        String name;
        switch (getBaseUrl()) {
            case "4chan.org":
                name = "4chan";
                break;
            case "8ch.net":
                name = "8chan";
                break;
            case "lainchan.org":
                name = "Lainchan";
                break;
            case "420chan.org":
                name = "420chan";
                break;
            default:
                name = "4chan";
                break;
        }
        return name;
    }

    public boolean isLainchan() {
        // Checks the implementation type rather than the domain, so it returns false, not
        // throwing, when no api has been set.
        return api instanceof LainchanApi;
    }
}
