/*
 * Tests the actions on a thread's first post: downloading its file, opening a file already
 * downloaded from the file pager, and reverse image search. Before each test a thread is opened
 * fresh, with the site chosen in the ApiRegistry, and its opening post is read from the thread
 * list's adapter. The LegacyStorageRequest shadow lets a download go to any public folder. The
 * external storage root is moved to the parent of the public Downloads folder so the two paths
 * agree. The server keeps running across the class's tests and is stopped once after the last one.
 */
package melrorix.chanburauza.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

import melrorix.chanburauza.ChanBurauza;
import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.ui.thread.PostAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering the shadow here makes every DownloadManager.Request built during these tests use it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BasePostActivityTest.LegacyStorageRequest.class)
public class BasePostActivityTest {

    /**
     * The app targets SDK 25, so a device keeps it on legacy storage, where a download may go to
     * any public folder; Robolectric's request allows only the standard folders, the rule for apps
     * on scoped storage.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The real request being shadowed; it is returned so that calls chained on the builder
         * keep working.
         */
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // Any folder type is resolved, not only the standard ones, and the folder and its
            // parents are created. mkdirs returns false when the folder already exists, and that
            // result is ignored.
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            // The inherited shadow method records the file under that folder as the request's
            // destination, which the tests read back through getDestination.
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    /**
     * Opened again for each test, so every test starts from a fresh thread screen.
     */
    private ThreadActivity thread;
    /**
     * The opening post; its file time names the file that both the download and the search use.
     */
    private Post op;

    @Before
    public void openThread() throws Exception {
        // Later calls in the same class return at once, so only the first test starts the server.
        StubSites.start();
        // On a device the public folders lie inside the external storage; Robolectric keeps the
        // two in separate temp folders.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Each test's application start clears the registry's site to null, so it is set again
        // here before the thread opens.
        ApiRegistry.getInstance().setApi(ApiRegistry.createApi("4chan.org"));
        thread = FilePagerActivityTest.openThread("g", 1001);
        RecyclerView list = (RecyclerView) thread.findViewById(R.id.recycler_view_posts);
        // Position 0 of the adapter's list is the thread's opening post.
        op = ((PostAdapter) list.getAdapter()).getPostList().get(0);
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    /** Taps the options button of the thread's first post, then the item of the popup it shows. */
    private void choosePostOption(int itemId) {
        RecyclerView list = (RecyclerView) thread.findViewById(R.id.recycler_view_posts);
        // Idling the main looper lets the popup window appear before the windows are read.
        list.getChildAt(0).findViewById(R.id.image_button_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is its own window, added after the activity's, so the last window view is the
        // one searched for its ListView.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are matched by menu id rather than by position, so reordering the menu does
            // not change which item is clicked.
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item in the popup has the given id.
        throw new AssertionError("no such item");
    }

    /**
     * Depth-first search that returns the first ListView in tree order, or null when the tree
     * holds none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        // The instanceof test in the loop condition ends the loop at once for a leaf view.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void downloadingAFileAsksForStorageThenHandsItToTheDownloadManager() throws Exception {
        // Without the storage permission, choosing download only requests it, so no download is
        // queued yet.
        choosePostOption(R.id.action_post_download_file);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) thread.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(0, downloads.getRequestCount());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(thread).getLastRequestedPermission().requestedPermissions[0]);

        // Granting the permission and then delivering the result as the system would makes the
        // activity go on with the download, so exactly one request is queued.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        thread.onRequestPermissionsResult(shadowOf(thread).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The remote file is named by the post's file time plus its extension, and the saved copy
        // keeps that name.
        String name = op.getFileTime() + ".png";
        assertEquals("https://i.4cdn.org/g/" + name, request.getUri().toString());
        // The destination lies under the public Downloads folder, in the app's folder, then a
        // folder for the site.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Chan Burauza/4chan/" + name);
        assertEquals(saved, new File(request.getDestination().getPath()));
    }

    @Test
    public void aFileAlreadyDownloadedOpensFromThePager() throws Exception {
        // The permission is granted up front, and an empty file is created at the download path,
        // so the pager finds the file already there.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Chan Burauza/4chan/" + op.getFileTime() + ".png");
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        RecyclerView list = (RecyclerView) thread.findViewById(R.id.recycler_view_posts);
        list.getChildAt(0).findViewById(R.id.image_view_thumbnail).performClick();
        // The intent that the thumbnail click started is built into a real FilePagerActivity.
        FilePagerActivity pager = Robolectric.buildActivity(FilePagerActivity.class,
                shadowOf(thread).getNextStartedActivity()).setup().get();

        shadowOf(pager).clickMenuItem(R.id.action_post_download_file);
        shadowOf(Looper.getMainLooper()).idle();
        // A file that already exists is not downloaded again; instead a snackbar offers to open
        // it.
        assertEquals(0, shadowOf((DownloadManager) pager.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        pager.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent open = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is handed out as a content URI under the provider's downloads root, and the
        // intent grants read permission so the viewing app can open it.
        assertEquals("content://sampledev.chanburauza.fileprovider/downloads/4chan/" + op.getFileTime() + ".png",
                open.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void reverseImageSearchOpensTheChosenEngineWithTheFileAndTracksIt() throws Exception {
        choosePostOption(R.id.action_post_search_file);
        ListView engines = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog lists four engines in this fixed order.
        assertEquals(4, engines.getCount());
        assertEquals("Google iqdb SauceNAO TinEye", engines.getItemAtPosition(0) + " " + engines.getItemAtPosition(1)
                + " " + engines.getItemAtPosition(2) + " " + engines.getItemAtPosition(3));
        // Chooses the fourth engine.
        engines.performItemClick(engines.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();

        String file = "https://i.4cdn.org/g/" + op.getFileTime() + ".png";
        Intent search = shadowOf(thread).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("https://tineye.com/search?url=" + file, search.getDataString());
        // The newest tracker hit records the search under &ec, the engine's name under &ea and the
        // file's address under &el.
        List<Map<String, String>> hits = ((ChanBurauza) thread.getApplication()).getTracker().getHits();
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("Reverse image search", hit.get("&ec"));
        assertEquals("TinEye", hit.get("&ea"));
        assertEquals(file, hit.get("&el"));
    }
}
