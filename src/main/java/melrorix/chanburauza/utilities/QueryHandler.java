/*
 * Runs content resolver queries, inserts, updates and deletes through AsyncQueryHandler and passes
 * each completion on to a QueryCallback. The callback is held only through a weak reference, so a
 * pending operation does not keep the callback's owner alive. If the callback has been collected
 * by the time a result arrives, the result is dropped without notice. EmptyQueryCallback provides
 * do-nothing handlers.
 */
package melrorix.chanburauza.utilities;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * Запрос к бд.
 */
public class QueryHandler extends AsyncQueryHandler {
  /**
   * The reference is weak, so the caller must keep its own strong reference to the callback for
   * results to be delivered.
   */
  private WeakReference<QueryHandler.QueryCallback> callbackRef;

  public QueryHandler(ContentResolver cr, QueryHandler.QueryCallback callback) {
    super(cr);

    this.callbackRef = new WeakReference<>(callback);
  }

  @Override
  protected void onDeleteComplete(int token, Object cookie, int result) {
    if (callbackRef != null) {
      QueryHandler.QueryCallback callback = callbackRef.get();

      if (callback != null) {
        callback.onDeleteFinished(token, cookie, result);
      }
    }
  }

  @Override
  protected void onInsertComplete(int token, Object cookie, Uri uri) {
    if (callbackRef != null) {
      QueryHandler.QueryCallback callback = callbackRef.get();

      if (callback != null) {
        callback.onInsertFinished(token, cookie, uri);
      }
    }
  }

  @Override
  protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    // The cursor is closed as soon as this method returns, even when the callback is gone or
    // throws. onQueryFinished must therefore read what it needs right away and must not keep the
    // cursor. A null cursor is allowed, because try-with-resources skips closing a null resource.
    try (Cursor closeableCursor = cursor) {
      if (callbackRef != null) {
        QueryHandler.QueryCallback callback = callbackRef.get();

        if (callback != null) {
          callback.onQueryFinished(token, cookie, cursor);
        }
      }
    }
  }

  @Override
  protected void onUpdateComplete(int token, Object cookie, int result) {
    if (callbackRef != null) {
      QueryHandler.QueryCallback callback = callbackRef.get();

      if (callback != null) {
        callback.onUpdateFinished(token, cookie, result);
      }
    }
  }

  public interface QueryCallback {
    void onQueryFinished(int token, Object cookie, Cursor cursor);

    void onInsertFinished(int token, Object cookie, Uri uri);

    void onUpdateFinished(int token, Object cookie, int result);

    void onDeleteFinished(int token, Object cookie, int result);
  }

  /**
   * Useful when a caller starts an operation and has no interest in its result.
   */
  public static class EmptyQueryCallback implements QueryHandler.QueryCallback {

    @Override
    public void onQueryFinished(int token, Object cookie, Cursor cursor) {
    }

    @Override
    public void onInsertFinished(int token, Object cookie, Uri uri) {
    }

    @Override
    public void onUpdateFinished(int token, Object cookie, int result) {
    }

    @Override
    public void onDeleteFinished(int token, Object cookie, int result) {
    }
  }
}
