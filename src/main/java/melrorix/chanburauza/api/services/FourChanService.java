/*
 * Retrofit interface for the JSON reads of one board thread, one board catalog, and the list of
 * all boards.
 */
package melrorix.chanburauza.api.services;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import melrorix.chanburauza.api.pojos.FourChanBoards;
import melrorix.chanburauza.api.pojos.FourChanPosts;
import melrorix.chanburauza.api.pojos.FourChanThreads;

public interface FourChanService {
    /**
     * The thread path uses a "thread" segment where the other services in this package use "res".
     */
    @GET("/{board}/thread/{thread}.json") Call<FourChanPosts> getThread(@Path("board") String str, @Path("thread") String str2);

    @GET("/{board}/catalog.json") Call<List<FourChanThreads>> getCatalog(@Path("board") String str);

    @GET("/boards.json") Call<FourChanBoards> getBoards();
}
