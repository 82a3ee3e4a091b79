/*
 * onHandleIntent reads a Draft from the intent and copies its board, number, subject, comment and
 * file fields into ContentValues. It adds the current base URL and the current time, then inserts
 * one row through the history provider URI.
 */
package melrorix.chanburauza.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;

import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.Draft;

/**
 * Inserts a history row from a Draft's thread data.
 */
public class ThreadHistoryCreateService extends IntentService {

    public ThreadHistoryCreateService() {
        super(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The Draft extra is required: without it, the first getter call fails before anything is
        // written.
        Draft thread = intent.getParcelableExtra("exampledev.chanburauza.extra.Parcelable.ThreadHistory");
        String board = thread.getBoard();
        Long threadNo = thread.getThreadNo();
        String comment = thread.getComment();
        String subject = thread.getSubject();
        String fileTime = thread.getFileTime();
        String fileExt = thread.getFileExt();
        ContentValues cv = new ContentValues();
        cv.put("chan", ApiRegistry.getInstance().getBaseUrl());
        cv.put("no", threadNo);
        cv.put("board", board);
        // Each optional text field is stored as an explicit NULL when absent instead of being left
        // out of the values.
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
        if (fileTime == null) {
            cv.putNull("tim");
        } else {
            cv.put("tim", fileTime);
        }
        if (fileExt == null) {
            cv.putNull("ext");
        } else {
            cv.put("ext", fileExt);
        }
        cv.put("time", System.currentTimeMillis());
        getContentResolver().insert(ChanBurauzaContentProvider.HISTORY_URI, cv);
    }
}
