/*
 * Turns one imageboard site's JSON API into the app's Board and Post models and builds the site's
 * media and page addresses. The constructor hands a Gson-backed Retrofit instance to
 * ImageboardApi. The fetch methods only create calls through EightChanService for the caller to
 * run. The caller passes the decoded body to parseCatalog or parseThread, which cast it and
 * flatten it into Post lists. A YouTube embed overwrites a post's file time and extension, and the
 * URL builders return fileHash unchanged when MediaUtils reports a YouTube extension. loadBoard
 * alone sends its request itself, asynchronously.
 */
package melrorix.chanburauza.api.sites;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.api.ImageboardApi;
import melrorix.chanburauza.api.pojos.EightChanBoard;
import melrorix.chanburauza.api.pojos.EightChanExtraFile;
import melrorix.chanburauza.api.pojos.EightChanPost;
import melrorix.chanburauza.api.pojos.EightChanPosts;
import melrorix.chanburauza.api.pojos.EightChanThread;
import melrorix.chanburauza.api.pojos.EightChanThreads;
import melrorix.chanburauza.api.services.EightChanService;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.MediaUtils;
import melrorix.chanburauza.utilities.PostLinker;
import melrorix.chanburauza.utilities.e.ResultCallback;

public class EightChanProvider extends ImageboardApi {
    /**
     * The Gson converter is what lets the service calls return the EightChan pojo types instead of
     * raw response bodies.
     */
    public EightChanProvider() {
        super(new Retrofit.Builder().baseUrl("https://8ch.net").addConverterFactory(GsonConverterFactory.create()).build());
    }

    private void parseYoutubeEmbed(Post post, String embed) {
        // takes the embedded video source and the page link out of the embed markup
        if (embed != null && embed.contains("youtube")) {
            String linkStartMarker = "src=\"//";
            int linkStart = embed.indexOf(linkStartMarker);
            // The search for the closing quote starts after the marker, so the quote that opens
            // the attribute is not taken as its end.
            int linkEnd = embed.indexOf("\"", linkStart + linkStartMarker.length());
            String link = "https://" + embed.substring(linkStart + linkStartMarker.length(), linkEnd);
            post.setFileTime(link);
            post.setFileExt(".youtube");

            // Second pass over the same markup, reusing the locals: the href of the first anchor
            // becomes the file name.
            linkStartMarker = "<a href=\"";
            linkStart = embed.indexOf(linkStartMarker);
            linkEnd = embed.indexOf("\"", linkStart + linkStartMarker.length());
            post.setFileName(embed.substring(linkStart + linkStartMarker.length(), linkEnd));
        }
    }

    @Override
    public Call<List<EightChanThreads>> fetchCatalog(String boardName) {
        return retrofit.create(EightChanService.class).getCatalog(boardName);
    }

    @Override
    public Call<EightChanPosts> fetchThread(String boardName, String threadNumber) {
        return retrofit.create(EightChanService.class).getThread(boardName, threadNumber);
    }

    @Override
    public String buildThumbnailUrl(String boardName, String fileHash, String fileExtension) {
        if (MediaUtils.isYoutubeLink(fileExtension)) {
            return fileHash;
        }

        if (fileHash.length() != 64) {
            return "https://media.8ch.net/" + boardName + "/thumb/" + fileHash + ".jpg";
        } else {
            return "https://media.8ch.net/file_store/thumb/" + fileHash + (MediaUtils.isVideoFile(fileExtension) ? ".jpg" : fileExtension);
        }
    }

    @Override
    public List<Board> parseBoards(Object data) {
        return null;
    }

    @Override
    public List parseCatalog(String boardName, Object data) {
        return buildThreads(boardName, (List<EightChanThreads>) data);
    }

    /**
     * Flattens every catalog page into one list of opening posts. The image count adds
     * omitted images to shown images, so 3 shown and 7 omitted gives 10.
     */
    public List<Post> buildThreads(String boardName, List<EightChanThreads> eightChanPosts) {
        List<Post> result = new ArrayList<>();
        for (EightChanThreads threads : eightChanPosts) {
            for (EightChanThread item: threads.getThreads()) {

                Post post = new Post();
                post.setResto(item.getResto());
                // No last-reply time is read from the entry; it is fixed at 0.
                post.setLastReplyTime(0L);
                post.setName(item.getName());

                post.setPostNo(item.getNo());
                post.setSubject(item.getSub());
                post.setComment(item.getCom());
                post.setTime(item.getTime());
                post.setFileTime(item.getTim());
                post.setFileExt(item.getExt());
                post.setReplyCount(item.getReplies());
                post.setImageCount(item.getImages() + item.getOmitted_images());
                post.setThumbWidth(item.getTn_w());
                post.setThumbHeight(item.getTn_h());


                post.setCountry(item.getCountry());
                post.setCountryName(item.getCountry_name());

                post.setBoardName(boardName);

                parseYoutubeEmbed(post, item.getEmbed());


                PostLinker.countQuotes(post);

                result.add(post);
            }
        }

        return result;
    }


    /**
     * Builds one Post per entry in response order, with each entry's extra files attached as child
     * posts, then lets PostLinker link quotes across the whole list. The first post's number is
     * passed as the thread number, so the list must hold at least one post. Reply and image counts
     * are always 0 here.
     */
    public List<Post> buildPosts(String boardName, EightChanPosts eightChanPosts) {
        List<Post> result = new ArrayList<>();
        for (EightChanPost p: eightChanPosts.getPosts()) {
            Post post = new Post();
            post.setResto(p.getResto());

            post.setPostNo(p.getNo());
            post.setSubject(p.getSub());
            post.setComment(p.getCom());
            post.setTime(p.getTime());
            post.setFileTime(p.getTim());
            post.setFileExt(p.getExt());
            post.setReplyCount(0);
            post.setImageCount(0);
            post.setThumbWidth(p.getTn_w());
            post.setThumbHeight(p.getTn_h());
            post.setWidth(p.getW());
            post.setHeight(p.getH());
            post.setFileSize(Long.valueOf(p.getFsize()));
            post.setFileName(p.getFilename());
            post.setName(p.getName());

            post.setCountry(p.getCountry());
            post.setCountryName(p.getCountry_name());

            post.setBoardName(boardName);

            // Must stay after the file fields are stored, because an embed overwrites them with its
            // own values.
            parseYoutubeEmbed(post, p.getEmbed());

            // Each extra file becomes a child Post that carries only file data, the parent's post
            // number and the board name; comment, name and time stay unset, and extra files are
            // not run through parseYoutubeEmbed.
            for (EightChanExtraFile ef: p.getExtra_files()) {
                Post file = new Post();
                file.setPostNo(post.getPostNo());
                file.setThumbWidth(ef.getTn_w());
                file.setThumbHeight(ef.getTn_h());
                file.setFileName(ef.getFilename());
                file.setHeight(ef.getH());
                file.setWidth(ef.getW());
                file.setFileSize(Long.valueOf(ef.getFsize()));
                file.setFileTime(ef.getTim());
                file.setFileExt(ef.getExt());

                file.setBoardName(post.getBoardName());

                post.getChildren().add(file);
            }

            result.add(post);
        }

        // Called once after the loop, when every post of the thread and its children are in
        // result.
        PostLinker.linkQuotedPosts(result.get(0).getPostNo(), result);

        return result;
    }

    @Override
    public Call<Object> fetchBoards() {
        return null;
    }

    @Override
    public String getFlagUrl(String country) {
        return "https://8ch.net/static/flags/" + country.toLowerCase() + ".png";
    }

    @Override
    public String buildFileUrl(String boardName, String fileHash, String fileExtension) {
        if (MediaUtils.isYoutubeLink(fileExtension)) {
            return fileHash;
        }

        if (fileHash.length() == 64) {
            return "https://media.8ch.net/file_store/" + fileHash + fileExtension;
        } else {
            return "https://media.8ch.net/" + boardName + "/src/" + fileHash + fileExtension;
        }
    }

    @Override
    public List parseThread(String boardName, Object data) {
        return buildPosts(boardName, (EightChanPosts) data);
    }

    @Override
    public void loadBoard(final String boardName, final ResultCallback callback) {
        // Returns at once; the outcome reaches callback later through one of onSuccess, onError or
        // onMessage.
        retrofit.create(EightChanService.class).getBoard(boardName).enqueue(new Callback<EightChanBoard>() {
            @Override
            public void onResponse(Call<EightChanBoard> call, Response<EightChanBoard> response) {
                if (response.isSuccessful()) {
                    EightChanBoard board = response.body();
                    Board b = new Board();
                    // The id is fixed at 1, the category holds the board's subtitle, and the code
                    // is the name that was asked for rather than a value from the response.
                    b.setId(1);
                    b.setCategory(board.getSubtitle());
                    b.setCode(boardName);
                    b.setTitle(board.getTitle());

                    callback.onSuccess(b);
                } else {
                    // A non-2xx HTTP reply goes to onError with its status code and message;
                    // network and conversion failures reach onFailure instead.
                    callback.onError(response.code(), response.message());
                }
            }

            @Override
            public void onFailure(Call<EightChanBoard> call, Throwable t) {
                callback.onMessage(t.toString());
            }
        });
    }


    @Override
    public String getBaseUrl() {
        return "8ch.net";
    }

    @Override
    public String getThreadUrl(String boardCode) {
        return "https://8ch.net/" + boardCode + "/index.html";
    }

    @Override
    public String getImageUrl(String boardCode, String threadNo, String postNo) {
        return "https://8ch.net/" + boardCode + "/res/" + threadNo + ".html" + (postNo == null ? "" : ("#" + postNo));
    }
}
