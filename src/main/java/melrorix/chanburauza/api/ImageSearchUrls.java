/*
 * Builds reverse-image-search addresses by appending an image URL to a fixed prefix for the chosen
 * engine; the same engine table also supplies the names offered for selection.
 */
package melrorix.chanburauza.api;

import android.net.Uri;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class ImageSearchUrls {

    private static final Map<String, String> engineUrls;
    public static final CharSequence[] engineNames;

    static {
        // Case-insensitive ordering lets "google" find the "Google" entry and sorts names ignoring
        // case: Google, iqdb, SauceNAO, TinEye.
        Map<String, String> urls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        urls.put("Google", "https://www.google.com/searchbyimage?image_url=");
        urls.put("iqdb", "https://iqdb.org/?url=");
        urls.put("SauceNAO", "https://saucenao.com/search.php?url=");
        urls.put("TinEye", "https://tineye.com/search?url=");

        engineUrls = Collections.unmodifiableMap(urls);
        // Taken from the key set, so the names keep that sorted order.
        engineNames = engineUrls.keySet().toArray(new CharSequence[engineUrls.size()]);
    }

    private static Uri toUri(String url) {
        return Uri.parse(url);
    }

    public static Uri getSearchUri(String engine, String imageUrl) {
        return toUri(engineUrls.get(engine) + imageUrl);
    }
}
