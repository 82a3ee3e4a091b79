/*
 * Robolectric tests of ThreadBookmarkWatcherService, driven through the watch and notify switches
 * of ThreadBookmarkSettingsActivity as a user would drive them. The watch helper captures the
 * start intent the switch causes and builds the service. Before startCommand it uses reflection to
 * swap the service's private executor for a Schedule, which records the periodic check instead of
 * running it minutes later. A test then runs that check on its own thread and reads the outcome
 * back as bookmark rows through the content provider and as notifications in the
 * notification-manager shadow.
 */
package melrorix.chanburauza.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import melrorix.chanburauza.R;
import melrorix.chanburauza.StubSites;
import melrorix.chanburauza.activities.ThreadBookmarksActivity;
import melrorix.chanburauza.activities.settings.ThreadBookmarkSettingsActivity;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;

import static melrorix.chanburauza.activities.settings.SettingsActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bookmark watcher, turned on and off in the bookmark settings, against the sites' server. */
@RunWith(RobolectricTestRunner.class)
public class ThreadBookmarkWatcherServiceTest {
    private Application app;
    private ThreadBookmarkSettingsActivity settings;

    /** Keeps what the service schedules, so a test runs the check now instead of minutes later. */
    static class Schedule extends ScheduledThreadPoolExecutor {
        /**
         * The command, delay and unit of the last scheduleWithFixedDelay call; they stay null or
         * zero if the service never scheduled.
         */
        Runnable check;
        long delay;
        TimeUnit unit;

        Schedule() {
            super(1);
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
            check = command;
            this.delay = delay;
            this.unit = unit;
            // Returns null instead of a future and schedules nothing, so the check only runs when
            // a test calls check.run().
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        StubSites.start();
        app = RuntimeEnvironment.getApplication();
        // 999 is not on the server; 1001 has 3 replies there, none with a file.
        bookmark("4chan.org", "g", 999);
        bookmark("4chan.org", "g", 1001);
        // A bookmark on another site: the first test expects it unchanged, still 1:1/1/0/0, after
        // a check made while 4chan.org is selected.
        bookmark("lainchan.org", "tech", 1);
        // The site the home screen picked before the user went to the settings.
        ApiRegistry.getInstance().setApi(ApiRegistry.createApi("4chan.org"));
        settings = Robolectric.buildActivity(ThreadBookmarkSettingsActivity.class).setup().get();
    }

    @AfterClass
    public static void stopServer() {
        StubSites.stop();
    }

    private void bookmark(String chan, String board, long no) {
        ContentValues row = new ContentValues();
        row.put("chan", chan);
        row.put("board", board);
        row.put("no", no);
        row.put("sub", "Thread " + no);
        // Start counts of one reply and one image; new_replies and deleted are not set here and
        // read back as 0 in bookmarks().
        row.put("replies", 1);
        row.put("images", 1);
        app.getContentResolver().insert(ChanBurauzaContentProvider.BOOKMARKS_URI, row);
    }

    /** no: replies/images/new_replies/deleted of each bookmark, in insertion order. */
    private String bookmarks() {
        StringBuilder result = new StringBuilder();
        // Ordered by _id so rows come in insertion order; before any check the result is
        // "999:1/1/0/0 1001:1/1/0/0 1:1/1/0/0".
        try (Cursor c = app.getContentResolver().query(ChanBurauzaContentProvider.BOOKMARKS_URI, null, null, null, "_id")) {
            while (c.moveToNext()) {
                result.append(c.getLong(c.getColumnIndex("no"))).append(':')
                        .append(c.getInt(c.getColumnIndex("replies"))).append('/')
                        .append(c.getInt(c.getColumnIndex("images"))).append('/')
                        .append(c.getInt(c.getColumnIndex("new_replies"))).append('/')
                        .append(c.getInt(c.getColumnIndex("deleted"))).append(' ');
            }
        }
        return result.toString().trim();
    }

    /** Turns watch on in the settings and starts the service as the system would. */
    private ServiceController<ThreadBookmarkWatcherService> watch(Schedule schedule) throws Exception {
        // Clicking the watch preference makes the settings start the service; the application
        // shadow records that intent instead of running the service.
        click(settings.findViewById(android.R.id.content), settings.getString(R.string.pref_watch));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ThreadBookmarkWatcherService.class.getName(), started.getComponent().getClassName());
        ServiceController<ThreadBookmarkWatcherService> controller =
                Robolectric.buildService(ThreadBookmarkWatcherService.class, started).create();
        // The executor is swapped after create() and before startCommand(). The tests read
        // schedule.check straight after this method returns, so the scheduling call has to reach
        // the Schedule rather than whatever the field held before.
        Field executor = ThreadBookmarkWatcherService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        executor.set(controller.get(), schedule);
        controller.startCommand(0, 1);
        return controller;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void checksSiteBookmarksEveryIntervalNotifiesAndStops() throws Exception {
        View screen = settings.findViewById(android.R.id.content);
        click(screen, settings.getString(R.string.pref_notify));
        Schedule schedule = new Schedule();
        ServiceController<ThreadBookmarkWatcherService> controller = watch(schedule);
        // With no interval changed in this test, the service schedules its check every 15 minutes.
        assertEquals(15, schedule.delay);
        assertEquals(TimeUnit.MINUTES, schedule.unit);

        schedule.check.run();
        // 999 is missing on the server and ends deleted (last field 1). 1001 now has 3 replies and
        // 0 images, and new_replies is 3 minus the 1 stored, which is 2. The lainchan bookmark is
        // left as it was.
        assertEquals("999:1/1/0/1 1001:3/0/2/0 1:1/1/0/0", bookmarks());
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        // The title counts only the 2 new replies of 1001; the deleted 999 adds none.
        assertEquals("2 new posts", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        ThreadBookmarksActivity pager = Robolectric.buildActivity(ThreadBookmarksActivity.class, open).setup().get();
        // The notification's intent opens the bookmarks pager on item 1, which is the second
        // bookmark in insertion order, 1001.
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());

        // Clicking watch again turns it off and the settings stop the service; destroy() must then
        // shut the Schedule down.
        click(screen, settings.getString(R.string.pref_watch));
        assertEquals(ThreadBookmarkWatcherService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertTrue(schedule.isShutdown());
    }

    /** Only a 404 marks a thread deleted: with the server out of reach nothing changes. */
    @Test
    public void unreachableServerLeavesBookmarks() throws Exception {
        Schedule schedule = new Schedule();
        watch(schedule);
        // The finally block restarts the server even if the check throws, so it is back up
        // afterwards.
        StubSites.stop();
        try {
            schedule.check.run();
        } finally {
            StubSites.start();
        }
        // Unlike the 404 that marks 999 deleted in the other test, a failed connection leaves
        // every row as inserted, with deleted still 0.
        assertEquals("999:1/1/0/0 1001:1/1/0/0 1:1/1/0/0", bookmarks());
        assertEquals(0, notifications().size());
    }
}
