/*
 * Robolectric tests that run DownloadService against the stub sites' server, checking the saved
 * files and the notification with id 0. The first test gets the service's start intent the way the
 * app makes it, through the thread screen's download menu item and its confirm dialog. The other
 * two build the intent with batch and start the service directly. Every test starts StubSites,
 * selects the 8ch.net API and takes a fresh notification-manager shadow, while stopServer runs
 * once after all of them.
 */
package melrorix.chanburauza.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;
import melrorix.chanburauza.activities.FilePagerActivityTest;
import melrorix.chanburauza.activities.ThreadActivity;
import melrorix.chanburauza.api.ApiRegistry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private ShadowNotificationManager notifications;

    @Before
    public void startServer() throws Exception {
        StubSites.start();
        // The batches here use 8chan media URLs, and the first test expects the save folder to end
        // in 8chan, so this API is chosen before any screen is opened.
        ApiRegistry.getInstance().setApi(ApiRegistry.createApi("8ch.net"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    /**
     * String.valueOf turns a CharSequence extra into a plain string and a missing key into the
     * text "null", so each assert compares strings either way.
     */
    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.get(key));
    }

    @Test
    public void downloadsEachFileOfTheThreadSkippingThoseThere() throws Exception {
        ThreadActivity thread = FilePagerActivityTest.openThread("tech", 101);
        shadowOf(thread).clickMenuItem(R.id.action_download_files);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message names the total of the three files' sizes, as the server gives them.
        byte[] served = Files.readAllBytes(Paths.get("stubs/seed/8chan.jpg"));
        assertEquals("3 files (" + Formatter.formatFileSize(thread, 3L * served.length) + ") will be downloaded.",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted on the main looper, so any service start it leads
        // to is recorded before the loop below reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Takes the started-service intents in order until one names DownloadService, skipping any
        // other service started on the way.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(DownloadService.class.getName()));
        File folder = new File(intent.getStringExtra("EXTRA_SAVE_LOCATION"));
        assertTrue(folder.getPath().endsWith("/Download/Chan Burauza/8chan"));
        // The folder may not exist yet; it is made here so post 101's file can be put in place
        // before the service runs.
        folder.mkdirs();
        // Post 101's file is there already; post 103's two are not.
        String[] files = {"1700003000000.jpg", "1700003120000.jpg", "1700003120001.jpg"};
        // A one-byte file unlike the served image: if it still holds just {1} at the end, the
        // service skipped the existing file rather than overwriting it.
        Files.write(new File(folder, files[0]).toPath(), new byte[]{1});

        final DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        // Waits until the shadow shows the service stopped itself; the checks below assume the
        // whole batch has ended by then.
        StubSites.await(() -> shadowOf(service).isStoppedBySelf());
        Notification done = notifications.getNotification(0);
        assertEquals("Download complete.", text(done, Notification.EXTRA_TEXT));
        // The skipped file counts toward the done total, so the text reads three of three rather
        // than two.
        assertEquals("3 / 3", text(done, Notification.EXTRA_SUB_TEXT));
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(folder, files[0]).toPath()));
        assertArrayEquals(served, Files.readAllBytes(new File(folder, files[1]).toPath()));
        assertArrayEquals(served, Files.readAllBytes(new File(folder, files[2]).toPath()));
    }

    /** Intent for a batch of the given file URLs, as the thread screen builds it. */
    private static Intent batch(String folder, String... urls) {
        // Saved names are the URL positions: two URLs give "0.jpg" and "1.jpg", the names the last
        // test looks for in the folder.
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            names.add(i + ".jpg");
        }
        return new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .putExtra("EXTRA_DOWNLOAD_FILES", new ArrayList<>(Arrays.asList(urls)))
                .putExtra("ACTION_DOWNLOAD_FILES", names)
                .putExtra("EXTRA_SAVE_LOCATION", folder);
    }

    @Test
    public void theProgressNotificationsCancelStopsTheDownloads() throws Exception {
        // A server that takes connections and never answers keeps both downloads running.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            String url = "https://media.8ch.net:" + silent.getLocalPort() + "/tech/src/";
            File folder = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "batch");
            DownloadService service = Robolectric.buildService(DownloadService.class,
                    batch(folder.getPath(), url + "1.jpg", url + "2.jpg")).create().startCommand(0, 1).get();
            // Read straight after startCommand, while both downloads still wait on the silent
            // socket, so this is the progress notification.
            Notification progress = notifications.getNotification(0);
            assertEquals("Downloading...", text(progress, Notification.EXTRA_TEXT));
            assertEquals("0 / 2", text(progress, Notification.EXTRA_SUB_TEXT));
            assertEquals("Cancel", progress.actions[0].title.toString());

            // The Cancel action's PendingIntent is delivered back to onStartCommand by hand, with
            // start id 2, as the system would do on a tap.
            service.onStartCommand(shadowOf(progress.actions[0].actionIntent).getSavedIntent(), 0, 2);
            assertNull(notifications.getNotification(0));
            assertTrue(shadowOf(service).isStoppedBySelf());
            // The cancelled downloads report back, and count for nothing.
            Thread.sleep(500);
            // Checked again after the wait: a late report from a cancelled download must not post
            // a notification again.
            assertNull(notifications.getNotification(0));
            assertEquals(0, folder.list().length);
        }
    }

    @Test
    public void aFileTheServerLacksStillEndsTheBatch() throws Exception {
        String folder = RuntimeEnvironment.getApplication().getExternalCacheDir() + "/batch";
        // The first URL is post 101's seeded file from the first test; the second names a file the
        // server does not hold, so it gets a 404.
        final DownloadService service = Robolectric.buildService(DownloadService.class, batch(folder,
                "https://media.8ch.net/tech/src/1700003000000.jpg", "https://media.8ch.net/tech/src/404.jpg"))
                .create().startCommand(0, 1).get();

        StubSites.await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("Download complete.", text(notifications.getNotification(0), Notification.EXTRA_TEXT));
        assertTrue(new File(folder, "0.jpg").exists());
        // Files are named by position, so 0.jpg is the served file, and 1.jpg, for the missing
        // one, is never written.
        assertFalse(new File(folder, "1.jpg").exists());
    }
}
