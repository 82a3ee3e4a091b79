/*
 * Downloads a batch of files into one directory while a single notification (id 0) shows progress.
 * A start intent carries the save directory, a list of URLs and a parallel list of relative file
 * names. Each missing file is fetched with a streaming Retrofit call, and a successful body goes
 * to a thread pool where FileWriterTask copies it to disk. completedCount rises when a response or
 * failure arrives, and finishedCount rises when a file is written or abandoned. Once finishedCount
 * reaches the number of queued items, the service posts a completion notice, asks the media
 * scanner to index the files and stops. An intent with ACTION_KILL_SELF cancels the batch.
 */
package melrorix.chanburauza.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import melrorix.chanburauza.R;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.utilities.LogUtils;

/**
 * Service for notifications and background file downloads.
 */
public class DownloadService extends Service {

    /**
     * The writer pool is sized at twice this count.
     */
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Every enqueued call is kept here so the cancel action can abort them all.
     */
    private List<Call<ResponseBody>> pendingDownloads = new ArrayList<>();
    /**
     * Holds only files actually queued for download. Its size is the finish threshold in
     * onFileFinished, and its paths are what scanAndStop gives to the media scanner.
     */
    private List<DownloadItem> downloadItems = new ArrayList<>();
    private Retrofit retrofit = ApiRegistry.getInstance().getApi().getRetrofit();
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private DownloadApi downloadApi;
    private ThreadPoolExecutor executor;
    /**
     * Starts at the number of entries that needed no download, so progress shows those as already
     * done.
     */
    private int completedCount;
    private int finishedCount;
    /**
     * Nothing in this class resets it to 0, so a new batch in the same service instance is ignored
     * once a batch has started.
     */
    private int totalCount;

    private DownloadCallback callback = new DownloadCallback() {
        @Override
        public void onResponseReceived(String filePath) {
            // Failures are counted too, so the bar still reaches the total when some files fail.
            completedCount++;
            updateProgressText(completedCount + " / " + totalCount);
            notificationBuilder.setProgress(totalCount, completedCount, false);
            notificationManager.notify(0, notificationBuilder.build());
        }

        @Override
        public synchronized void onFileFinished(String filePath) {
            finishedCount++;
            if (finishedCount >= downloadItems.size()) {
                notificationManager.notify(0, buildCompleteNotification());
                scanAndStop();
            }
        }
    };

    private File createDirectory(String directoryPath) {
        File file = new File(directoryPath);
        // mkdirs also returns false when the directory already exists, so this log does not
        // necessarily mean an error.
        if (!file.mkdirs()) {
            LogUtils.logInfo("!file.mkdirs(): " + directoryPath);
        }
        return file;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a destination such as "../x.jpg" ends up
     * outside and is rejected. The trailing separator stops a sibling such as /sdcard/pics2 from
     * passing as inside /sdcard/pics.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String directoryPath = directory.getCanonicalPath();
            if (!directoryPath.endsWith(File.separator)) {
                directoryPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(directoryPath);
        } catch (IOException ex) {
            LogUtils.logInfo(ex.toString());
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }

    private void scanAndStop() {
        if (!downloadItems.isEmpty()) {
            String[] files = new String[downloadItems.size()];
            for (int i = 0; i < downloadItems.size(); i++) {
                files[i] = downloadItems.get(i).getFile().getAbsolutePath();
            }
            // Every queued path is scanned, including those whose download failed.
            MediaScannerConnection.scanFile(getApplicationContext(), files, null, null);
        }
        stopSelf();
    }

    private void startDownload(final DownloadItem item) {
        Call<ResponseBody> download = downloadApi.downloadFile(item.getUrl());
        pendingDownloads.add(download);
        download.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                LogUtils.logInfo(response.code());
                if (response.isSuccessful()) {
                    callback.onResponseReceived(item.getFile().getAbsolutePath());
                    LogUtils.logInfo("Success: " + item.getUrl());
                    // The body is streamed, so it is read on a pool thread rather than here.
                    // FileWriterTask calls onFileFinished after writing.
                    executor.execute(new FileWriterTask(response.body(), item.getFile(), callback));
                } else {
                    // A non-2xx response counts as both received and finished, so the batch can
                    // still complete.
                    callback.onResponseReceived(item.getFile().getAbsolutePath());
                    callback.onFileFinished(item.getFile().getAbsolutePath());
                    LogUtils.logInfo("Fail: " + item.getUrl());
                    LogUtils.logInfo(response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A call cancelled by the kill action reports no progress, because the service is
                // already stopping.
                if (!call.isCanceled()) {
                    LogUtils.logInfo("onFailure: " + t.toString());
                    callback.onResponseReceived(item.getFile().getAbsolutePath());
                    callback.onFileFinished(item.getFile().getAbsolutePath());
                } else {
                    LogUtils.logInfo("Canceled: " + item.getFile().getAbsolutePath());
                }
            }
        });
    }

    private void cancelPendingDownloads() {
        for (Call<ResponseBody> call : pendingDownloads) {
            call.cancel();
        }
    }

    private void updateProgressText(String text) {
        // From Android N the text goes in the sub-text slot; earlier versions show it as content
        // info.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setSubText(text);
        } else {
            notificationBuilder.setContentInfo(text);
        }
    }

    private Notification buildProgressNotification() {
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText("Downloading...");
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_chanburauza);
        notificationBuilder.setOngoing(true);
        updateProgressText(completedCount + " / " + totalCount);
        // The cancel button restarts this service with ACTION_KILL_SELF, and onStartCommand
        // handles that by cancelling all calls. FLAG_ONE_SHOT lets the pending intent fire only
        // once.
        Intent actionIntent = new Intent(this, DownloadService.class);
        actionIntent.putExtra("ACTION_KILL_SELF", true);
        PendingIntent intent = PendingIntent.getService(this, 0, actionIntent,
                PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                getString(android.R.string.cancel), intent).build();
        notificationBuilder.addAction(action);
        // The bar starts at 0 here; each onResponseReceived then sets the real count.
        notificationBuilder.setProgress(totalCount, 0, false);
        return notificationBuilder.build();
    }

    private Notification buildCompleteNotification() {
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText("Download complete.");
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_chanburauza);
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setType("image/*");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);
        // A maximum of 0 removes the progress bar.
        notificationBuilder.setProgress(0, 0, false);
        // The same builder is reused, so this clears the cancel action that
        // buildProgressNotification added.
        notificationBuilder.mActions.clear();
        return notificationBuilder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        downloadApi = retrofit.create(DownloadApi.class);
    }

    @Override
    public void onDestroy() {
        if (executor != null) {
            executor.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (intent.getBooleanExtra("ACTION_KILL_SELF", false)) {
                // Kill request: remove the notification, abort every call, then scan and stop.
                notificationManager.cancel(0);
                cancelPendingDownloads();
                scanAndStop();
            } else if (totalCount == 0) {
                if (executor == null) {
                    // Core and maximum sizes are equal and the queue is unbounded, so at most
                    // CPU_COUNT*2 files are written at once and further tasks wait.
                    executor = new ThreadPoolExecutor(CPU_COUNT * 2,
                            CPU_COUNT * 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                }
                String saveLocation = intent.getStringExtra("EXTRA_SAVE_LOCATION");
                createDirectory(saveLocation);
                List<String> urls = intent.getStringArrayListExtra("EXTRA_DOWNLOAD_FILES");
                // File names are read under the key ACTION_DOWNLOAD_FILES and paired with URLs by
                // index, so this list must be at least as long as urls.
                List<String> destinations = intent.getStringArrayListExtra("ACTION_DOWNLOAD_FILES");
                totalCount = urls.size();
                File saveDirectory = new File(saveLocation + File.separator);
                for (int i = 0; i < urls.size(); i++) {
                    File file = new File(saveLocation + File.separator + destinations.get(i));
                    if (!isInsideDirectory(saveDirectory, file)) {
                        LogUtils.logInfo("Skipped file outside save location: " + destinations.get(i));
                        continue;
                    }
                    // Files that already exist are not downloaded again.
                    if (!file.exists()) {
                        DownloadItem item = new DownloadItem(file, urls.get(i));
                        downloadItems.add(item);
                    }
                }
                // Example: 5 URLs, of which 2 already exist and 1 is rejected as outside, leave 2
                // items. completedCount therefore starts at 3 and the notification shows "3 / 5".
                completedCount = totalCount - downloadItems.size();
                if (!downloadItems.isEmpty()) {
                    for (DownloadItem item : downloadItems) {
                        startDownload(item);
                    }
                    notificationManager.notify(0, buildProgressNotification());
                } else {
                    updateProgressText(totalCount + " / " + totalCount);
                    notificationManager.notify(0, buildCompleteNotification());
                    scanAndStop();
                }
            }
        } else {
            // A null intent arrives when the system restarts the sticky service after killing it.
            // The batch state is gone by then, so the service clears its notification and stops.
            notificationManager.cancel(0);
            scanAndStop();
        }

        // START_STICKY asks the system to recreate the service after it is killed, and the
        // recreated service receives the null intent handled above.
        return START_STICKY;
    }

    public interface DownloadApi {

        @GET
        @Streaming
        Call<ResponseBody> downloadFile(@Url String fileUrl);
    }

    public interface DownloadCallback {

        // Called when a download response arrives, before the file is written
        void onResponseReceived(String filePath);

        // Called when a download is finished, whether or not the file was written
        void onFileFinished(String filePath);
    }

    /**
     * Copies one response body to its file on a pool thread, then reports onFileFinished whether
     * or not the copy succeeded.
     */
    private static class FileWriterTask implements Runnable {

        private ResponseBody body;
        private File file;
        private DownloadCallback callback;

        public FileWriterTask(ResponseBody body, File file, DownloadCallback callback) {
            this.body = body;
            this.file = file;
            this.callback = callback;
        }

        private void writeBodyToFile(ResponseBody body, File file) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(file);
                // Copies in 8 KiB chunks; read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                LogUtils.logInfo("Saved file: " + file.getAbsolutePath());
            } catch (IOException ex) {
                LogUtils.logInfo(ex.toString());
                // Deleting the partial file means a later batch, which skips existing files, will
                // fetch it again.
                file.delete();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ex) {
                    LogUtils.logInfo(ex.toString());
                    file.delete();
                }
            }
            if (callback != null) {
                callback.onFileFinished(file.getAbsolutePath());
            }
        }

        @Override
        public void run() {
            writeBodyToFile(body, file);
        }
    }

    /**
     * Pairs a target file with its source URL.
     */
    private static class DownloadItem {

        private File file;
        private String url;

        public DownloadItem(File file, String url) {
            this.file = file;
            this.url = url;
        }

        public File getFile() {
            return file;
        }

        public String getUrl() {
            return url;
        }
    }
}
