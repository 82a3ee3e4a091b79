/*
 * Maps a second imageboard's JSON API onto the app's Board and Post models and builds its media
 * and page addresses. Thread parsing copies every post and counts its quoted lines. When there is
 * more than one post, it then links replies by reading each comment's "#p" quote links, so each
 * quoted post lists the posts that quote it. A comment without such links counts as a reply to the
 * thread's first post unless it holds a dead link. Catalog parsing takes each thread's newest
 * last-reply time, and boards come from the boards call through buildBoards.
 */
package melrorix.chanburauza.api.sites;

import android.util.LongSparseArray;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import melrorix.chanburauza.api.ImageboardApi;
import melrorix.chanburauza.api.pojos.FourChanBoard;
import melrorix.chanburauza.api.pojos.FourChanBoards;
import melrorix.chanburauza.api.pojos.FourChanPost;
import melrorix.chanburauza.api.pojos.FourChanPosts;
import melrorix.chanburauza.api.pojos.FourChanThread;
import melrorix.chanburauza.api.pojos.FourChanThreads;
import melrorix.chanburauza.api.services.FourChanService;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.LogUtils;
import melrorix.chanburauza.utilities.e.ResultCallback;

public class FourChanProvider extends ImageboardApi {
    public FourChanProvider() {
        // Gson decodes the API's JSON into the FourChan pojo types that FourChanService declares.
        super(new Retrofit.Builder().baseUrl("https://a.4cdn.org").addConverterFactory(GsonConverterFactory.create()).build());
    }

	/**
	 * Ids go through a HashSet, so a post quoted twice appears once and the list order is not
	 * defined. Example: a comment holding href="#p123" twice and href="#p456" once yields 123 and
	 * 456 in some order.
	 */
	private static List<Long> parseReplyIds(Long threadNo, String comment) {
        Set<Long> ids = new HashSet<Long>();

        // An empty or missing comment is treated as a plain reply to the thread.
        if ((comment == null) || comment.isEmpty()) {
            ids.add(threadNo);
            return new ArrayList<Long>(ids);
        }

		String target = "href=\"#p";
		int start = 0;
		while(true) {
			// Each id is the text between "#p" and the next double quote; the search then resumes
			// from that quote, so every link in the comment is read.
			int idx = comment.indexOf(target, start);
			
			if(idx == -1) {
                break;
            } else {
				int endIdx = idx + target.length();
				start = comment.indexOf("\"", endIdx);
                String strId = comment.substring(endIdx, start);
				try {
                    // A non-numeric id is logged and skipped, and the rest of the comment is still
                    // scanned.
                    ids.add(Long.valueOf(strId));
                } catch(NumberFormatException e) {
					LogUtils.logInfo(e.toString());
				}
			}
		}
		
		// start only leaves 0 once a link has been read, because it then holds the index of a
		// closing quote after the marker. With no links, a comment holding the dead-link class
		// adds nothing, so the list can come back empty; otherwise the thread number is the only
		// id.
		if(start == 0) { // no quote links found
            if (!comment.contains("class=\"deadlink\"")) {
                ids.add(threadNo);
            }
        }
		
		return new ArrayList<Long>(ids);
	}
	
	/**
	 * Clears every replies list first so a second call does not stack duplicates. Posts for which
	 * Post.isOpener returns true add no replies.
	 */
	private static void linkReplies(Long threadNo, List<Post> posts) {
		// Keys posts by number, so each quoted id finds its post without scanning the list.
		LongSparseArray<Post> postMap = new LongSparseArray<>(posts.size());
		for(Post posting : posts) {
			posting.setReplies(new ArrayList<Post>());
            postMap.put(posting.getPostNo(), posting);
		}	
		
		for(Post posting : posts) {
			String comment = posting.getComment();
			
			if(Post.isOpener(posting)) {
				continue;
			}
			
			// Ids are already deduplicated, so a post that quotes the same post twice is added to
			// its replies once. A post with no quote links lands in the opener's replies through
			// the thread number that parseReplyIds returns for it.
			List<Long> ids = parseReplyIds(threadNo, comment);
			for(Long id : ids) {
				// A quoted post that is not in the thread, such as a removed one, gets no reply.
				if(postMap.get(id) != null) {
					postMap.get(id).getReplies().add(posting);
				}
			}
		}
	}
	
	/**
	 * Counts lines, not quote spans. The comment is split on "<br>" and empty pieces are dropped,
	 * so a line holding two quote spans counts once. For example, "q1<br><br>q2 q3" with quotes in
	 * each part gives 2. A null comment leaves quoteCount untouched.
	 */
	private static void countQuotes(Post post) {
		String comment = post.getComment();
		
		if(comment == null) {
			return;
		}
		
		// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
		// removeAll, which would otherwise throw UnsupportedOperationException.
		List<String> lines = new ArrayList<String>(Arrays.asList(comment.split("<br>")));
		lines.removeAll(Collections.singleton(""));
		int count = 0;
		for(String line : lines) {
			count = line.contains("span class=\"quote\"") ? count + 1 : count;
		}
		post.setQuoteCount(count);
	}

    @Override
    public Call<List<FourChanThreads>> fetchCatalog(String boardName) {
        return retrofit.create(FourChanService.class).getCatalog(boardName);
    }

    @Override
    public Call<FourChanPosts> fetchThread(String boardName, String threadNumber) {
        return retrofit.create(FourChanService.class).getThread(boardName, threadNumber);
    }

    @Override
    public String buildThumbnailUrl(String boardName, String fileHash, String fileExtension) {
        return "https://t.4cdn.org/" + boardName + "/" + fileHash + "s.jpg";
    }

    @Override
    public List<Board> parseBoards(Object data) {
        return buildBoards((FourChanBoards) data);
    }

    @Override
    public List parseCatalog(String boardName, Object data) {
        return buildThreads(boardName, (List<FourChanThreads>) data);
    }

    public List<Post> buildThreads(String boardName, List<FourChanThreads> fourChanPosts) {
        List<Post> result = new ArrayList<>();
        for (FourChanThreads threads : fourChanPosts) {
            for (FourChanThread item: threads.getThreads()) {

                Post post = new Post();
                post.setResto(item.getResto());

                // Orders replies newest first by comparing p2 to p1, so times 100, 250 and 180 are
                // held as 250, 180, 100 and 250 becomes lastReplyTime. The set treats two replies
                // with equal times as one, which still leaves the newest time at the head.
                Set<FourChanPost> replies = new TreeSet<>(new Comparator<FourChanPost>() {
                    private int compareTimes(FourChanPost p1, FourChanPost p2) {
                        return p2.getTime().compareTo(p1.getTime());
                    }

                    @Override
                    public int compare(FourChanPost p1, FourChanPost p2) {
                        return compareTimes(p1, p2);
                    }
                });
                replies.addAll(item.getLast_replies());

                // A thread whose last-replies list is empty gets 0.
                if (replies.size() > 0) {
                    post.setLastReplyTime(replies.iterator().next().getTime()); // latest reply time
                } else {
                    post.setLastReplyTime(0L);
                }

                post.setName(item.getName());

                post.setPostNo(item.getNo());
                post.setSubject(item.getSub());
                post.setComment(item.getCom());
                post.setTime(item.getTime());
                post.setFileTime(String.valueOf(item.getTim()));
                post.setFileExt(item.getExt());
                post.setReplyCount(item.getReplies());
                post.setImageCount(item.getImages());

                post.setThumbWidth(item.getTn_w());
                post.setThumbHeight(item.getTn_h());

                post.setCountry(item.getCountry());
                post.setCountryName(item.getCountry_name());

                post.setBoardName(boardName);

                // The catalog's quote-count sort reads this, as for the other sites' catalogs.
                countQuotes(post);

                result.add(post);
            }
        }

        return result;
    }

    /**
     * Copies every post in response order, counts quote lines per post, then links replies.
     * Linking runs only for more than one post, so an empty response comes back empty and a lone
     * opener keeps whatever replies list Post starts with. The first post's number stands for the
     * thread when a comment has no quote links.
     */
    public List<Post> buildPosts(String boardName, FourChanPosts fourChanPosts) {
        List<Post> result = new ArrayList<>();
        for (FourChanPost p: fourChanPosts.getPosts()) {
            Post post = new Post();
            post.setResto(p.getResto());
            post.setName(p.getName());
            post.setPostNo(p.getNo());
            post.setSubject(p.getSub());
            post.setComment(p.getCom());
            post.setTime(p.getTime());
            post.setFileTime(String.valueOf(p.getTim()));
            post.setFileExt(p.getExt());
            post.setReplyCount(p.getReplies());
            post.setImageCount(p.getImages());
            post.setThumbWidth(p.getTn_w());
            post.setThumbHeight(p.getTn_h());
            post.setFileName(p.getFilename());
            post.setWidth(p.getW());
            post.setHeight(p.getH());
            post.setFileSize(Long.valueOf(p.getFsize()));

            post.setCountry(p.getCountry());
            post.setCountryName(p.getCountry_name());

            post.setArchived(p.getArchived());
            post.setBoardName(boardName);

            // Runs per post before linking, on the comment already stored.
            countQuotes(post);

            result.add(post);
        }

        if (result.size() > 1) {
            linkReplies(result.get(0).getPostNo(), result);
        }

        return result;
    }

    /**
     * Turns the boards response into Board objects in response order. The Board id holds the
     * ws_board value as given rather than a running index, and the category holds the meta
     * description.
     */
    public List<Board> buildBoards(FourChanBoards fourChanBoards) {
        List<FourChanBoard> boards = fourChanBoards.getBoards();
        List<Board> result = new ArrayList<>();
        for (FourChanBoard item: boards) {
            Board board = new Board();
            board.setCode(item.getBoard());
            board.setTitle(item.getTitle());
            board.setId(item.getWs_board());
            board.setCategory(item.getMeta_description());
            result.add(board);
        }
        return result;
    }

    @Override
    public Call<FourChanBoards> fetchBoards() {
        return retrofit.create(FourChanService.class).getBoards();
    }

    @Override
    public String getFlagUrl(String country) {
        return "https://s.4cdn.org/image/country/" + country.toLowerCase() + ".gif";
    }

    @Override
    public String buildFileUrl(String boardName, String fileHash, String fileExtension) {
        return "https://i.4cdn.org/" + boardName + "/" + fileHash + fileExtension;
    }

    @Override
    public List parseThread(String boardName, Object data) {
        return buildPosts(boardName, (FourChanPosts) data);
    }

    @Override
    public void loadBoard(String boardName, ResultCallback callback) {

    }

    @Override
    public String getBaseUrl() {
        return "4chan.org";
    }

    @Override
    public String getThreadUrl(String boardCode) {
        // Builds the board's front page from the board code alone.
        return "https://boards.4chan.org/" + boardCode + "/";
    }

    @Override
    public String getImageUrl(String boardCode, String threadNo, String postNo) {
        return "https://boards.4chan.org/" + boardCode + "/thread/" + threadNo + (postNo == null ? "" : ("#p" + postNo));
    }
}
