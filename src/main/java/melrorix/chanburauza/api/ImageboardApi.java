package melrorix.chanburauza.api;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.e.ResultCallback;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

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
    protected final Retrofit retrofit;

    protected ImageboardApi(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    public abstract Call<Thread> fetchThread(String board, String threadNumber);

    public abstract Call<Catalog> fetchCatalog(String board);

    public abstract String buildThumbnailUrl(String board, String tim, String ext);

    /**
     * Loads a thread; {@code async} determines whether an asynchronous task is used to deliver api data.
     */
    public void loadThreads(final String boardName, final String threadNumber, final ResultCallback<List<Post>> callback, boolean async) {
        // With async, call.execute() is invoked in the task's background method. Otherwise it is invoked
        // on the calling thread, and callbacks run there too.
        final Call<Thread> call = fetchThread(boardName, threadNumber);
        if (async) {
            AsyncTask<Void, Void, List<Post>> task = new AsyncTask<Void, Void, List<Post>>() {
                // results of the background call
                IOException ioError;
                RuntimeException runtimeError;
                Response<Thread> response;

                @Override
                protected List<Post> doInBackground(Void... params) {
                    try {
                        response = call.execute();
                        // A response whose isSuccessful() is false yields null here. onPostExecute then
                        // reports it through onError.
                        if (response.isSuccessful()) {
                            return parseThread(boardName, response.body());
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
                    // response stays null only when call.execute() threw, so exactly one of the two
                    // errors is then set. A successful response whose body failed to parse goes to
                    // onMessage with the parse error.
                    if (response != null && runtimeError == null) {
                        if (response.isSuccessful()) {
                            callback.onSuccess(postList);
                        } else {
                            callback.onError(response.code(), response.message());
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
                Response<Thread> response = call.execute();
                if (response.isSuccessful()) {
                    callback.onSuccess(parseThread(boardName, response.body()));
                } else {
                    callback.onError(response.code(), response.message());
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
        fetchCatalog(board).enqueue(new Callback<Catalog>() {
            @Override
            public void onResponse(Call<Catalog> call, Response<Catalog> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(parseCatalog(board, response.body()));
                } else {
                    callback.onError(response.code(), response.message());
                }
            }

            @Override
            public void onFailure(Call<Catalog> call, Throwable t) {
                callback.onMessage(t.toString());
            }
        });
    }

    public void loadBoards(final ResultCallback<List<Board>> callback) {
        Call<Boards> call = fetchBoards();
        // When fetchBoards returns null, the callback is never invoked, so callers get no result
        // at all.
        if (call != null) {
            call.enqueue(new Callback<Boards>() {
                @Override
                public void onResponse(Call<Boards> call, Response<Boards> response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(parseBoards(response.body()));
                    } else {
                        callback.onError(response.code(), response.message());
                    }
                }

                @Override
                public void onFailure(Call<Boards> call, Throwable t) {
                    callback.onMessage(t.toString());
                }
            });
        }
    }

    /**
     * Fetches the boards holder object, may return null
     */
    public abstract Call<Boards> fetchBoards();

    public abstract String getFlagUrl(String country);

    /**
     * Builds full URL to file
     *
     * @param board board name, e.g. "b"
     * @param tim   file name
     * @param ext   extension
     * @return full URL
     */
    public abstract String buildFileUrl(String board, String tim, String ext);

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

    public abstract String getImageUrl(String board, String threadNo, String postNo);
}
