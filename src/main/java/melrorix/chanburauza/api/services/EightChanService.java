/*
 * Retrofit interface whose four calls fetch a board's thread, its catalog and its settings as
 * JSON, and send a new post as a multipart form.
 */
package melrorix.chanburauza.api.services;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import melrorix.chanburauza.api.pojos.EightChanBoard;
import melrorix.chanburauza.api.pojos.EightChanPosts;
import melrorix.chanburauza.api.pojos.EightChanThreads;

public interface EightChanService {

    /**
     * Both path values go into the URL encoded, so a thread number such as "123" requests
     * /{board}/res/123.json relative to the Retrofit base URL.
     */
    @GET("/{board}/res/{thread}.json") Call<EightChanPosts> getThread(@Path("board") String str, @Path("thread") String str2);

    @GET("/{board}/catalog.json") Call<List<EightChanThreads>> getCatalog(@Path("board") String str);

    @GET("/settings.php") Call<EightChanBoard> getBoard(@Query("board") String str);

    /**
     * The absolute URL here replaces the base URL, so posting goes to a different host than the
     * three reads.
     */
    @POST("https://sys.8ch.net/post.php") @Multipart Call<ResponseBody> post(@PartMap Map<String, RequestBody> map);
}
