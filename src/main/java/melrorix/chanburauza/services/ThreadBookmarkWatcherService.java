/*
 * Runs a background watcher that periodically polls bookmarked threads for new replies and posts a
 * summary notification. When the "watch" preference is on, onStartCommand schedules a
 * BookmarkChecker on a single-thread executor. Each run loads the bookmarks for the current base
 * URL and requests every live thread from the API. The response callback routes results back
 * through the listener, which writes reply counts or a deleted flag to the bookmarks provider.
 * After the loop, the listener may build a notification from a fresh read of the bookmarks.
 */
package melrorix.chanburauza.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import melrorix.chanburauza.R;
import melrorix.chanburauza.activities.ThreadBookmarksActivity;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.model.ThreadBookmark;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.LogUtils;
import melrorix.chanburauza.utilities.MediaUtils;
import melrorix.chanburauza.utilities.e.ResultCallback;

public class ThreadBookmarkWatcherService extends Service {

    /**
     * Static, so it outlives any one service object. It is set once the checker is scheduled and
     * cleared in onDestroy, and it keeps repeated onStartCommand calls from scheduling more than
     * one checker.
     */
    public static boolean running = false;
    private ScheduledExecutorService executor;
    private SharedPreferences preferences;
    /**
     * Bridge between the static BookmarkChecker and this service. The checker holds no reference
     * to the service and reaches the database, preferences and notifications only through these
     * four methods. It calls getBookmarks and onNotifyRequested from the executor thread.
     */
    private BookmarkListener listener = new BookmarkListener() {

        @Override
        public void onNotifyRequested() {
            // Notifications are opt-in: with "notify" unset or false, the checks still update the
            // database but nothing is shown.
            if (preferences.getBoolean("notify", false))
                showNotification(loadThreadBookmarks());
        }

        @Override
        public void onThreadUpdated(List<Post> posts, ThreadBookmark bookmark) {
            applyThreadUpdate(posts, bookmark);
        }

        @Override
        public void onThreadDeleted(ThreadBookmark bookmark) {
            markThreadDeleted(bookmark);
        }

        @Override
        public List<ThreadBookmark> getBookmarks() {
            return loadThreadBookmarks();
        }
    };

    /**
     * Reads every bookmark row whose chan column equals the current base URL into new
     * ThreadBookmark objects, in the provider's default order. A null cursor yields an empty list.
     */
    private List<ThreadBookmark> loadThreadBookmarks() {
        LogUtils.logInfo("getThreadBookmarks");
        List<ThreadBookmark> bookmarkList = new ArrayList<>();
        String whereSelection = "chan = ?";
        String[] whereArgs = {
                ApiRegistry.getInstance().getBaseUrl()
        };
        ThreadBookmark bookmark;

        try (Cursor cursor = getContentResolver().query(ChanBurauzaContentProvider.BOOKMARKS_URI,
                null, whereSelection, whereArgs, null)) {

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                    Long no = cursor.getLong(cursor.getColumnIndex("no"));
                    String board = cursor.getString(cursor.getColumnIndex("board"));
                    String sub = cursor.getString(cursor.getColumnIndex("sub"));
                    String com = cursor.getString(cursor.getColumnIndex("com"));
                    String tim = cursor.getString(cursor.getColumnIndex("tim"));
                    String ext = cursor.getString(cursor.getColumnIndex("ext"));
                    int replies = cursor.getInt(cursor.getColumnIndex("replies"));
                    int images = cursor.getInt(cursor.getColumnIndex("images"));
                    Long lastVisit = cursor.getLong(cursor.getColumnIndex("last_visit"));
                    int newReplies = cursor.getInt(cursor.getColumnIndex("new_replies"));
                    int archived = cursor.getInt(cursor.getColumnIndex("archived"));
                    int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));

                    bookmark = new ThreadBookmark();
                    bookmark.setOwnerId(id);
                    bookmark.setThreadNo(no);
                    bookmark.setBoard(board);
                    bookmark.setSubject(sub);
                    bookmark.setComment(com);
                    bookmark.setFileTime(tim);
                    bookmark.setReplies(replies);
                    bookmark.setImages(images);
                    bookmark.setFileExt(ext);
                    bookmark.setLastVisit(lastVisit);
                    bookmark.setNewReplies(newReplies);
                    bookmark.setArchived(archived);
                    bookmark.setDeleted(deleted);

                    bookmarkList.add(bookmark);
                }
            }
        }
        return bookmarkList;
    }

    private void showNotification(List<ThreadBookmark> threadBookmarks) {
        LogUtils.logInfo("updateNotification");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_chanburauza);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        notificationBuilder.setLargeIcon(bm);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(getString(R.string.app_name));
        notificationBuilder.setStyle(inboxStyle);

        // Filter separately for newReplies
        List<ThreadBookmark> newBookmarks = new ArrayList<>();
        // A bookmark is listed only if it is not marked deleted and has at least one unseen reply.
        // If none qualify, no notification is posted.
        for (ThreadBookmark bookmark : threadBookmarks)
            if (bookmark.getDeleted() == 0 && bookmark.getNewReplies() > 0)
                newBookmarks.add(bookmark);
        if (!newBookmarks.isEmpty()) {
            int count = 0;
            for (ThreadBookmark bookmark : newBookmarks) {
                // count sums new replies across the listed threads. For example, bookmarks with 3
                // and 4 new replies give a title count of 7, while setNumber below shows 2
                // threads.
                count += bookmark.getNewReplies();

                String sub = bookmark.getSubject();
                String com = bookmark.getComment();
                Long no = bookmark.getThreadNo();

                // The line label falls back from the subject to the comment, then to the thread
                // number, whenever MediaUtils.isNotEmpty rejects the earlier choice.
                if (!MediaUtils.isNotEmpty(sub)) {
                    if (MediaUtils.isNotEmpty(com))
                        sub = com;
                    else
                        sub = String.valueOf(no);
                }

                // The chosen text is passed through fromHtmlCompat and flattened to plain text,
                // giving lines such as "3 in /g/ - title".
                String title = GeneralUtils.fromHtmlCompat(sub).toString();
                inboxStyle.addLine(bookmark.getNewReplies() + " in /" + bookmark.getBoard() + "/ - " + title);
            }

            // Display title with correctly pluralized text
            notificationBuilder.setContentTitle(getResources().getQuantityString(R.plurals.plurals_new_posts, count, count));
            notificationBuilder.setNumber(newBookmarks.size());
            notificationBuilder.setContentText(getString(R.string.app_name));

            Intent resultIntent = new Intent(ThreadBookmarkWatcherService.this, ThreadBookmarksActivity.class);

            // Send the first bookmark with new replies and the full bookmark list
            resultIntent.putExtra("example.chanburauza.extra.Parcelable.ThreadBookmark", newBookmarks.get(0));
            resultIntent.putParcelableArrayListExtra("example.chanburauza.extra.Parcelable.ThreadBookmark.List",
                    new ArrayList<>(threadBookmarks));
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras. A tap therefore opens the bookmarks screen with the data from the latest
            // notification.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(resultPendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The fixed id 1 makes each new summary replace the previous one instead of stacking.
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    /**
     * Writes the result of one thread fetch to the bookmark's row. posts.get(0) is treated as the
     * opening post and supplies the archived state and image count; last_visit becomes the current
     * time.
     */
    private void applyThreadUpdate(List<Post> posts, ThreadBookmark bookmark) {
        ContentValues cv = new ContentValues();
        cv.put("archived", posts.get(0).getArchived());
        cv.put("last_visit", System.currentTimeMillis());
        int replies = 0;
        // Replies is 0 when only one post came back. Otherwise it is the opening post's reply
        // count, or the number of posts minus one if that count is 0. For example, 51 posts with a
        // reply count of 0 give 50.
        if (posts.size() > 1) {
            if (posts.get(0).getReplyCount() == 0)
                replies = posts.size() - 1;
            else
                replies = posts.get(0).getReplyCount();
        }
        // Only a changed count rewrites replies and new_replies, and unseen replies grow by the
        // difference. For example, 40 stored replies and 3 new ones, now at 50, give 10 + 3 = 13
        // new.
        if (bookmark.getReplies() != replies) {
            cv.put("replies", replies);
            int new_replies = (replies - bookmark.getReplies()) + bookmark.getNewReplies();
            cv.put("new_replies", new_replies);
        }
        cv.put("images", posts.get(0).getImageCount());
        updateBookmarkRow(bookmark, cv);
    }

    /**
     * Runnable scheduled on the executor; bookmarks and currentBookmark are rewritten on every
     * run. The response callback reports against currentBookmark, the bookmark that run() is
     * currently checking.
     */
    private static class BookmarkChecker implements Runnable {

        private List<ThreadBookmark> bookmarks;
        private BookmarkListener listener;
        private ThreadBookmark currentBookmark;

        private ResultCallback<List<Post>> responseCallback = new ResultCallback<List<Post>>() {

            @Override
            public void onError(int status, String message) {
                // Only status 404 is acted on, and it marks the bookmark deleted. Any other error
                // is ignored, so the bookmark stays live and is checked again on the next run.
                switch (status) {
                    case 404:
                        listener.onThreadDeleted(currentBookmark);
                        break;
                }
            }

            @Override
            public void onMessage(String message) {
                LogUtils.logInfo(message);
            }

            @Override
            public void onSuccess(List<Post> posts) {
                if (posts != null && !posts.isEmpty()) {
                    listener.onThreadUpdated(posts, currentBookmark);
                }
            }
        };

        public BookmarkChecker(BookmarkListener listener) {
            this.listener = listener;
        }


        @Override
        public void run() {
            LogUtils.logInfo("scheduledExecutorService " + System.currentTimeMillis());
            // tmp holds the base URL at the start of the run; the bookmarks read next are filtered
            // by that same URL.
            String tmp = ApiRegistry.getInstance().getBaseUrl();

            bookmarks = listener.getBookmarks();
            for (ThreadBookmark b : bookmarks) {
                currentBookmark = b;
                try {
                    // Only check live threads while the base url is unchanged.
                    boolean urlIsValid = b.getDeleted() == 0
                            && b.getArchived() == 0
                            && tmp.equals(ApiRegistry.getInstance().getBaseUrl());
                    if (urlIsValid)
                        ApiRegistry.getInstance().getApi().loadThreads(b.getBoard(), String.valueOf(b.getThreadNo()), responseCallback, false);
                    // The one-second pause follows every bookmark, checked or skipped. A run over
                    // 20 bookmarks therefore lasts at least 20 seconds, and with a fixed delay the
                    // next run starts that much later.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // The service was destroyed: the rest of the list and the notification are dropped.
                    LogUtils.logInfo("InterruptedException");
                    return;
                }
            }

            listener.onNotifyRequested();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadScheduledExecutor();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a checker that is sleeping between bookmarks, which ends its run
        // through the InterruptedException branch.
        executor.shutdownNow();
        running = false;
        LogUtils.logInfo("ThreadBookmarkWatcherService onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logInfo("ThreadBookmarkWatcherService onStartCommand");
        // While a checker is scheduled, a new start only logs. Changes to the watch or interval
        // preferences take effect only after the service is destroyed and started again.
        if (!running) {
            boolean watch = preferences.getBoolean("watch", false);
            if (watch) {
                // watch_interval is stored as a string of minutes and parsed here. The first check
                // comes one interval after start, and each later one comes one interval after the
                // previous run finishes.
                String sInterval = preferences.getString("watch_interval", null);
                int interval = Integer.parseInt(sInterval);
                executor.scheduleWithFixedDelay(
                        new BookmarkChecker(listener),
                        interval,
                        interval,
                        TimeUnit.MINUTES);
                running = true;
            } else
                stopSelf();
        } else {
            LogUtils.logInfo("Bookmark watcher already running.");
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // watching resumes only on the next explicit start.
        return START_NOT_STICKY;
    }

    /**
     * Sets the deleted flag, which makes both the checker loop and the notification filter skip
     * this bookmark from then on.
     */
    public void markThreadDeleted(ThreadBookmark bookmark) {
        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);
        updateBookmarkRow(bookmark, cv);
    }

    private void updateBookmarkRow(ThreadBookmark bookmark, ContentValues cv) {
        String whereSelection = BaseColumns._ID + " = ?";
        String[] whereArgs = {
                String.valueOf(bookmark.getOwnerId())
        };
        // Matches the single row by _id, like the update service, and logs the changed row count
        // before broadcasting.
        int updated = getContentResolver().update(ChanBurauzaContentProvider.BOOKMARKS_URI, cv, whereSelection, whereArgs);
        if (updated > 0) {
            LogUtils.logInfo("updated db thread bookmarks: " + updated);
            Intent sendIntent = new Intent("chanburauza.intent.action.ACTION_THREAD_BOOKMARK_UPDATED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
        }
    }

    /**
     * Callbacks that BookmarkChecker uses to read bookmarks, report per-thread results and request
     * the notification at the end of a run.
     */
    public interface BookmarkListener {

        void onNotifyRequested();

        void onThreadUpdated(List<Post> posts, ThreadBookmark bookmark);

        void onThreadDeleted(ThreadBookmark bookmark);

        List<ThreadBookmark> getBookmarks();
    }
}
