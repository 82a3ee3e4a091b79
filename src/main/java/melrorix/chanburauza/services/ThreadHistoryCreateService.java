package melrorix.chanburauza.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;

import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.Draft;

/**
 * Inserts a history row from a Draft whose fields carry thread data: title holds the board,
 * createdAt the thread number, body the comment, url the subject, author the "tim" value and tag
 * the extension.
 */
public class ThreadHistoryCreateService extends IntentService {

    public ThreadHistoryCreateService() {
        super(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Draft thread = intent.getParcelableExtra("exampledev.chanburauza.extra.Parcelable.ThreadHistory");
        String board = thread.getTitle();
        Long threadNo = thread.getCreatedAt();
        String comment = thread.getBody();
        String subject = thread.getUrl();
        String fileName = thread.getAuthor();
        String fileExt = thread.getTag();
        ContentValues cv = new ContentValues();
        // Stamped with the current base URL.
        cv.put("chan", ApiRegistry.getInstance().getBaseUrl());
        cv.put("no", threadNo);
        cv.put("board", board);
        if (comment == null) {
            cv.putNull("com");
        } else {
            cv.put("com", comment);
        }
        if (subject == null) {
            cv.putNull("sub");
        } else {
            cv.put("sub", subject);
        }
        if (fileName == null) {
            cv.putNull("tim");
        } else {
            cv.put("tim", fileName);
        }
        if (fileExt == null) {
            cv.putNull("ext");
        } else {
            cv.put("ext", fileExt);
        }
        // Time the history entry was written, in epoch milliseconds.
        cv.put("time", System.currentTimeMillis());
        getContentResolver().insert(ChanBurauzaContentProvider.HISTORY_URI, cv);
    }
}
