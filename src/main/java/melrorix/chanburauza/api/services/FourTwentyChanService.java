/*
 * Retrofit interface for the JSON reads of a thread, a board catalog and the board list, with URLs
 * shaped like EightChanService's reads.
 */
package melrorix.chanburauza.api.services;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import melrorix.chanburauza.api.pojos.FourTwentyChanBoards;
import melrorix.chanburauza.api.pojos.FourTwentyChanPosts;
import melrorix.chanburauza.api.pojos.FourTwentyChanThreads;

public interface FourTwentyChanService {
    /**
     * The path values are inserted into the URL and resolved against whatever base URL built this
     * service.
     */
    @GET("/{board}/res/{thread}.json") Call<FourTwentyChanPosts> getThread(@Path("board") String str, @Path("thread") String str2);

    @GET("/{board}/catalog.json") Call<List<FourTwentyChanThreads>> getCatalog(@Path("board") String str);

    @GET("/boards.json") Call<FourTwentyChanBoards> getBoards();
}
