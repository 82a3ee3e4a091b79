package melrorix.chanburauza.api;

import android.os.AsyncTask;

import d.b_2;
import d.d_2;
import d.l;
import d.m;

import java.io.IOException;
import java.util.List;

import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.e.ResultCallback;

/**
 * Each Api provider should extend this, and implement defined methods
 * This class provides most of the logic, while implementations translate
 * provider specific thread, board and other data to app data structures
 *
 * @param <Boards>  holder for board data
 * @param <Catalog> catalog holder
 * @param <Thread>  thread holder
 */
public abstract class ImageboardApi<Boards, Catalog, Thread> {
    protected final m retrofit;

    protected ImageboardApi(m retrofit) {
        this.retrofit = retrofit;
    }

    public m getRetrofit() {
        return retrofit;
    }

    public abstract b_2<Thread> fetchThread(String board, String threadNumber);

    public abstract b_2<Catalog> fetchCatalog(String board);

    public abstract String buildPostUrl(String boardName, String threadNumber, String postNumber);

    /**
     * Loads a thread; {@code async} determines whether an asynchronous task is used to deliver api data.
     */
    public void loadThreads(final String boardName, final String threadNumber, final ResultCallback<List<Post>> callback, boolean async) {
        // With async, call.a() is invoked in the task's background method. Otherwise it is invoked
        // on the calling thread, and callbacks run there too.
        final b_2<Thread> call = fetchThread(boardName, threadNumber);
        if (async) {
            AsyncTask<Void, Void, List<Post>> task = new AsyncTask<Void, Void, List<Post>>() {
                // results of the background call
                IOException ioError;
                RuntimeException runtimeError;
                l<Thread> response;

                @Override
                protected List<Post> doInBackground(Void... params) {
                    try {
                        response = call.a();
                        // A response whose c() is false yields null here. onPostExecute then
                        // reports it through onError.
                        if (response.c()) {
                            return parseThread(boardName, response.d());
                        }
                    } catch (IOException e) {
                        ioError = e;
                    } catch (RuntimeException e) {
                        runtimeError = e;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(List<Post> postList) {
                    // response stays null only when call.a() threw, so exactly one of the two
                    // errors is then set.
                    if (response != null) {
                        if (response.c()) {
                            callback.onSuccess(postList);
                        } else {
                            callback.onError(response.a(), response.b());
                        }
                    } else if (ioError != null) {
                        callback.onMessage(ioError.toString());
                    } else if (runtimeError != null) {
                        callback.onMessage(runtimeError.toString());
                    }
                }

            };

            task.execute();
        } else { // no AsyncTask
            // Only IOException is caught here. A RuntimeException reaches the caller, unlike in
            // the async branch.
            try {
                l<Thread> response = call.a();
                if (response.c()) {
                    callback.onSuccess(parseThread(boardName, response.d()));
                } else {
                    callback.onError(response.a(), response.b());
                }
            } catch (IOException e) {
                callback.onMessage(e.toString());
            }
        }
    }

    /**
     * @param board board name, e.g. "b"
     */
    public void loadCatalog(final String board, final ResultCallback<List<Post>> callback) {
        // Failures are passed as t.toString() to onMessage, like the IOException path in
        // loadThreads.
        fetchCatalog(board).a(new d_2<Catalog>() {
            @Override
            public void a(b_2<Catalog> call, l<Catalog> response) {
                if (response.c()) {
                    callback.onSuccess(parseCatalog(board, response.d()));
                } else {
                    callback.onError(response.a(), response.b());
                }
            }

            @Override
            public void a(b_2<Catalog> call, Throwable t) {
                callback.onMessage(t.toString());
            }
        });
    }

    public void loadBoards(final ResultCallback<List<Board>> callback) {
        b_2<Boards> call = fetchBoards();
        // When fetchBoards returns null, the callback is never invoked, so callers get no result
        // at all.
        if (call != null) {
            call.a(new d_2<Boards>() {
                @Override
                public void a(b_2<Boards> call, l<Boards> response) {
                    if (response.c()) {
                        callback.onSuccess(parseBoards(response.d()));
                    } else {
                        callback.onError(response.a(), response.b());
                    }
                }

                @Override
                public void a(b_2<Boards> call, Throwable t) {
                    callback.onMessage(t.toString());
                }
            });
        }
    }

    /**
     * Fetches the boards holder object, may return null
     */
    public abstract b_2<Boards> fetchBoards();

    public abstract String getBoardUrl(String board);

    /**
     * Builds full URL to file
     *
     * @param tim   file name
     * @param board board name, e.g. "b"
     * @param ext   extension
     * @return full URL
     */
    public abstract String buildFileUrl(String tim, String board, String ext);

    /**
     * Parses Thread
     *
     * @return list with all posts
     */
    public abstract List<Post> parseThread(final String boardName, Thread p);

    /**
     * Parses catalog posts
     */
    public abstract List<Post> parseCatalog(String boardName, Catalog catalog);

    /**
     * Loads board data
     */
    public abstract void loadBoard(final String boardName, final ResultCallback<Board> callback);

    /**
     * Parses boards holder into a board list
     */
    public abstract List<Board> parseBoards(Boards prog);

    public abstract String getBaseUrl();

    public abstract String getThreadUrl(String t);

    public abstract String getImageUrl(String board, String tim, String ext);
}
