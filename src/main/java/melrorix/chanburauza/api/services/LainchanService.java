/*
 * Retrofit interface with just two JSON reads, a thread and a board catalog, and no board list or
 * posting call.
 */
package melrorix.chanburauza.api.services;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import melrorix.chanburauza.api.pojos.LainchanPosts;
import melrorix.chanburauza.api.pojos.LainchanThreads;

public interface LainchanService {

    @GET("/{board}/res/{thread}.json") Call<LainchanPosts> getThread(@Path("board") String str, @Path("thread") String str2);

    @GET("/{board}/catalog.json") Call<List<LainchanThreads>> getCatalog(@Path("board") String str);
}
