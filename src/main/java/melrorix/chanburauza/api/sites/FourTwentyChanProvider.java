/*
 * Adapts a third imageboard's JSON API to the app's Board and Post models and builds its media and
 * page addresses. Comments here are plain text, so quotes are found by scanning for ">" and ">>"
 * rather than HTML links. countQuotes counts single '>' marks for catalog entries, and buildPosts
 * links replies from ">>number" references once the whole thread is read. A comment without
 * references makes its post a reply to the thread's first post. Both the catalog and the thread
 * parser store the original filename as the post's file time.
 */
package melrorix.chanburauza.api.sites;

import android.util.LongSparseArray;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.api.ImageboardApi;
import melrorix.chanburauza.api.pojos.FourTwentyChanBoard;
import melrorix.chanburauza.api.pojos.FourTwentyChanBoards;
import melrorix.chanburauza.api.pojos.FourTwentyChanPost;
import melrorix.chanburauza.api.pojos.FourTwentyChanPosts;
import melrorix.chanburauza.api.pojos.FourTwentyChanThread;
import melrorix.chanburauza.api.pojos.FourTwentyChanThreads;
import melrorix.chanburauza.api.services.FourTwentyChanService;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.LogUtils;
import melrorix.chanburauza.utilities.MediaUtils;
import melrorix.chanburauza.utilities.e.ResultCallback;

public class FourTwentyChanProvider extends ImageboardApi {

    public FourTwentyChanProvider() {
        // Gson decodes the JSON into the FourTwentyChan pojo types used below.
        super(new Retrofit.Builder().baseUrl("https://api.420chan.org").addConverterFactory(GsonConverterFactory.create()).build());
    }



    /**
     * Reads plain-text ">>" quotes. The number runs up to the next platform line separator and is
     * trimmed, so ">>123 \nok" yields 123. A quote on the last line runs up to the comment's end.
     * Repeats are kept. A null or empty comment, or one without ">>", counts as a
     * reply to the thread. If ">>" appears but nothing parses, the list is empty.
     */
    private List<Long> parseReplyIds(Long threadNo, String comment) {
        List<Long> ids = new ArrayList<>();

        if (!MediaUtils.isNotEmpty(comment) || !comment.contains(">>")) {
            ids.add(threadNo);
            return ids;
        }

        String target = ">>";
        int start = 0;
        String newLine = System.getProperty("line.separator");
        while (true) {
            if (start != -1) {
                start = comment.indexOf(target, start);

                if (start != -1) {
                    // Each quote runs to the next line break, so one line yields at most one id:
                    // ">>12 >>34" on a single line gives "12 >>34", which does not parse and adds
                    // nothing.
                    int idx = comment.indexOf(newLine, start + target.length());

                    String strId = comment.substring(start + target.length(), idx != -1 ? idx : comment.length());
                    try {
                        ids.add(Long.valueOf(strId.trim()));
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo(strId);
                        LogUtils.logInfo(e.getMessage());
                    }
                    // Resuming at the line break skips the rest of that line; when the quote ran
                    // to the end, idx is -1 and the loop ends on the next pass.
                    start = idx;
                }
            } else {
                break;
            }
        }

        return ids;
    }

    /**
     * Skips index 0, the thread's first post, and links every later post into the replies of each
     * post it quotes. Replies are appended to the lists the posts already hold, and an id repeated
     * in one comment adds the reply twice.
     */
    private void linkReplies(Long threadNo, List<Post> posts) {
        LongSparseArray<Post> postMap = new LongSparseArray<>(posts.size());
        for(Post posting : posts) {
            postMap.put(posting.getPostNo(), posting);
        }

        for (int x = 1; x < posts.size(); x++) {
            Post posting = posts.get(x);
            String comment = posting.getComment();
            List<Long> ids = parseReplyIds(threadNo, comment);
            for(Long id : ids) {
                // Numbers that match no post in this thread are ignored.
                if (postMap.get(id) != null) {
                    postMap.get(id).getReplies().add(posting);
                }
            }
        }
    }

    /**
     * Counts each '>' not followed by another '>', and steps over both characters of ">>". A '>'
     * at the very end is not counted. For example, ">a >>5 >b" gives 2 and ">>>" gives 0. A null
     * or empty comment leaves quoteCount untouched.
     */
    private void countQuotes(Post post) {
        String comment = post.getComment();

        int count = 0;

        if(MediaUtils.isNotEmpty(comment)) {
            int start = 0;

            while(true) {
                if (start != -1) {
                    start = comment.indexOf(">", start);

                    if (start != -1) {
                        // A '>' in the last position has nothing after it to check, so it is not
                        // counted, and moving past it makes the next search return -1.
                        if (start + 1 < comment.length()) {
                            String sublimed = comment.substring(start + 1);

                            if (!sublimed.startsWith(">")) {
                                count += 1;
                            } else {
                                start += 1; // skip the second > of >>
                            }
                        }
                        start += ">".length(); // go after > in any case
                    }
                } else {
                    break;
                }
            }

            // Stored only for non-empty comments; the count is 0 when no single '>' is found.
            post.setQuoteCount(count);
        }
    }

    @Override
    public Call<List<FourTwentyChanThreads>> fetchCatalog(String boardName) {
        return retrofit.create(FourTwentyChanService.class).getCatalog(boardName);
    }

    @Override
    public Call<FourTwentyChanPosts> fetchThread(String boardName, String threadNumber) {
        return retrofit.create(FourTwentyChanService.class).getThread(boardName, threadNumber);
    }

    @Override
    public String buildThumbnailUrl(String boardName, String fileHash, String fileExtension) {
        return "https://boards.420chan.org/" + boardName + "/thumb/" + fileHash + "s.jpg";
    }

    @Override
    public List<Board> parseBoards(Object data) {
        return buildBoards((FourTwentyChanBoards) data);
    }

    @Override
    public List parseCatalog(String boardName, Object data) {
        return buildThreads(boardName, (List<FourTwentyChanThreads>) data);
    }

    /**
     * Catalog entries carry no resto, last reply or count data, so those are fixed at 0. fileTime
     * holds the original filename rather than a server name.
     */
    public List<Post> buildThreads(String boardName, List<FourTwentyChanThreads> fourChanPosts) {
        List<Post> result = new ArrayList<>();
        for (FourTwentyChanThreads threads : fourChanPosts) {
            for (FourTwentyChanThread item: threads.getThreads()) {

                Post post = new Post();

                post.setResto(0L);
                post.setLastReplyTime(0L);

                post.setName(item.getName());

                post.setPostNo(item.getNo());
                post.setSubject(item.getSub());
                post.setComment(item.getCom());
                post.setTime(item.getTime());
                post.setFileTime(item.getFilename());
                post.setFileExt(item.getExt());

                post.setThumbWidth(item.getTn_w());
                post.setThumbHeight(item.getTn_h());

                post.setReplyCount(0);
                post.setImageCount(0);

                post.setBoardName(boardName);

                // Needs the comment already stored.
                countQuotes(post);

                result.add(post);
            }
        }

        return result;
    }

    /**
     * Quotes are not counted here. The original filename is stored both as fileTime and as
     * fileName.
     */
    public List<Post> buildPosts(String boardName, FourTwentyChanPosts fourChanPosts) {
        List<Post> result = new ArrayList<>();
        for (FourTwentyChanPost p: fourChanPosts.getPosts()) {
            Post post = new Post();
            post.setResto(p.getResto());
            post.setPostNo(p.getNo());
            post.setSubject(p.getSub());
            String comment = p.getCom();
            post.setName(p.getName());
            post.setComment(comment);
            post.setTime(p.getTime());
            post.setFileTime(p.getFilename());
            post.setFileExt(p.getExt());
            post.setReplyCount(p.getReplies());
            post.setImageCount(0);
            post.setThumbWidth(p.getTn_w());
            post.setThumbHeight(p.getTn_h());
            post.setWidth(p.getW());
            post.setHeight(p.getH());
            post.setFileSize(Long.valueOf(p.getFsize()));

            post.setFileName(p.getFilename());

            post.setBoardName(boardName);

            result.add(post);
        }

        // Linking needs at least two posts: with one post nothing follows index 0, and an empty
        // thread has no first post to take the thread number from.
        if (result.size() > 1) {
            linkReplies(result.get(0).getPostNo(), result);
        }

        return result;
    }

    public List<Board> buildBoards(FourTwentyChanBoards fourChanBoards) {
        List<FourTwentyChanBoard> boards = fourChanBoards.getBoards();
        List<Board> result = new ArrayList<>();
        for (FourTwentyChanBoard item : boards) {
            Board board = new Board();
            board.setCode(item.getBoard());
            board.setTitle(item.getTitle());
            // The id is 0 when nws_board is 1 and 1 for any other value, so nws_board 0 gives id
            // 1. No category is set.
            board.setId(item.getNws_board() == 1 ? 0 : 1);
            result.add(board);
        }
        return result;
    }

    @Override
    public Call<FourTwentyChanBoards> fetchBoards() {
        return retrofit.create(FourTwentyChanService.class).getBoards();
    }

    @Override
    public String getFlagUrl(String country) {
        // No flag URL is built for this site; callers get null.
        return null;
    }

    @Override
    public String buildFileUrl(String boardName, String fileHash, String fileExtension) {
        // Files live in the board's src folder under fileHash plus the original extension.
        return "https://boards.420chan.org/" + boardName + "/src/" + fileHash + fileExtension;
    }

    @Override
    public List parseThread(String boardName, Object data) {
        return buildPosts(boardName, (FourTwentyChanPosts) data);
    }

    @Override
    public void loadBoard(String boardName, ResultCallback callback) {

    }

    @Override
    public String getBaseUrl() {
        return "420chan.org";
    }

    @Override
    public String getThreadUrl(String boardCode) {
        // Builds the board's front page from the board code alone.
        return "https://boards.420chan.org/" + boardCode + "/";
    }

    @Override
    public String getImageUrl(String boardCode, String threadNo, String postNo) {
        // Builds "<board>/res/<threadNo>.php" and adds "#<postNo>" when postNo is not null; board
        // "a", thread "10" and post "12" end in "a/res/10.php#12".
        return "https://boards.420chan.org/" + boardCode + "/res/" + threadNo + ".php" + (postNo == null ? "" : ("#" + postNo));
    }
}
