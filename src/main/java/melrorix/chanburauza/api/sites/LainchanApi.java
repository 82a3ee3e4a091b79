/*
 * Adapts one imageboard site to the shared ImageboardApi contract: it builds Retrofit calls for a
 * board catalog and a single thread, then turns the deserialized responses into the app's Post
 * model. The caller must first run the Call returned by fetchCatalog or fetchThread, then pass its
 * body to parseCatalog or parseThread, which cast it back to the site's response types. URL
 * helpers assemble page, thumbnail and file addresses from board, thread, tim and ext strings.
 * loadBoards serves a fixed board list without any network request.
 */
package melrorix.chanburauza.api.sites;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Call;
import retrofit2.Retrofit;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.api.ImageboardApi;
import melrorix.chanburauza.api.pojos.EightChanExtraFile;
import melrorix.chanburauza.api.pojos.LainchanPost;
import melrorix.chanburauza.api.pojos.LainchanPosts;
import melrorix.chanburauza.api.pojos.LainchanThread;
import melrorix.chanburauza.api.pojos.LainchanThreads;
import melrorix.chanburauza.api.services.LainchanService;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.PostLinker;
import melrorix.chanburauza.utilities.e.ResultCallback;

public class LainchanApi extends ImageboardApi {

	/**
	 * Retrofit gets the site root as its base URL and a Gson converter, so service methods return
	 * bodies already mapped onto the site's pojo classes; the fetch methods later create services
	 * from the inherited retrofit field.
	 */
	public LainchanApi() {
		super(new Retrofit.Builder()
				.baseUrl("https://lainchan.org")
				.addConverterFactory(GsonConverterFactory.create())
				.build());
	}

	@Override
	public String getBaseUrl() {
		// Host name only, with no scheme or trailing slash, unlike the full addresses the other
		// URL methods return.
		return "lainchan.org";
	}

	@Override
	public String getThreadUrl(String board) {
		// Points at the board's index page; board tech gives tech/index.html under the site root.
		return "https://lainchan.org/" + board + "/index.html";
	}

	@Override
	public Call<List<LainchanThreads>> fetchCatalog(String board) {
		// Retrofit.create builds a fresh service proxy on each call; the returned Call does
		// nothing until the caller executes or enqueues it, and its body is a list of catalog
		// pages.
		return retrofit.create(LainchanService.class).getCatalog(board);
	}

	@Override
	public Call<LainchanPosts> fetchThread(String board, String thread) {
		return retrofit.create(LainchanService.class).getThread(board, thread);
	}

	@Override
	public List parseCatalog(String board, Object response) {
		// The cast is unchecked: a response that is not a List fails here with ClassCastException,
		// while wrong element types fail only once toCatalogItems iterates them.
		return toCatalogItems(board, (List<LainchanThreads>) response);
	}

	@Override
	public List parseThread(String board, Object response) {
		// Expects the body of the Call from fetchThread; any other type throws ClassCastException.
		return toPostItems(board, (LainchanPosts) response);
	}

	@Override
	public List<Board> parseBoards(Object archive) {
		return null;
	}

	@Override
	public Call<Object> fetchBoards() {
		return null;
	}

	/**
	 * Flattens every catalog page, in page order, into one list of Post, one per thread; for
	 * example, pages holding 3 and 2 threads give 5 posts. A null list, or a page whose thread
	 * list is null, throws NullPointerException.
	 */
	public List<Post> toCatalogItems(String board, List<LainchanThreads> list) {
		List<Post> postList = new ArrayList<>();
		for (LainchanThreads page : list) {
			List<LainchanThread> threads = page.getThreads();
			for (LainchanThread thread : threads) {
				Post post = new Post();
				post.setResto(thread.getResto());
				// Last reply time, reply and image counts and country get fixed zero or null
				// values here instead of being read from the thread.
				post.setLastReplyTime(Long.valueOf(0L));
				post.setName(thread.getName());
				post.setPostNo(thread.getNo());
				post.setSubject(thread.getSub());
				post.setComment(thread.getCom());
				post.setTime(thread.getTime());
				post.setFileTime(thread.getTim());
				post.setFileExt(thread.getExt());
				post.setReplyCount(0);
				post.setImageCount(0);
				post.setThumbWidth(thread.getTn_w());
				post.setThumbHeight(thread.getTn_h());
				post.setCountry(null);
				post.setCountryName(null);
				post.setBoardName(board);
				// Runs once per thread, after every field including the comment is set, so it sees
				// the finished post.
				PostLinker.countQuotes(post);
				postList.add(post);
			}
		}
		return postList;
	}

	/**
	 * Builds one Post per thread post, in response order, each with a child Post per extra
	 * attachment, then links quotes across the whole list. The response must hold at least one
	 * post, since items.get(0) throws IndexOutOfBoundsException on an empty list.
	 */
	public List<Post> toPostItems(String board, LainchanPosts response) {
		List<Post> items = new ArrayList<>();
		List<LainchanPost> posts = response.getPosts();
		for (LainchanPost post : posts) {
			Post parentItem = new Post();
			parentItem.setResto(post.getResto());
			parentItem.setPostNo(post.getNo());
			parentItem.setSubject(post.getSub());
			parentItem.setComment(post.getCom());
			parentItem.setTime(post.getTime());
			parentItem.setFileTime(post.getTim());
			parentItem.setFileExt(post.getExt());
			parentItem.setReplyCount(0);
			parentItem.setImageCount(0);
			parentItem.setThumbWidth(post.getTn_w());
			parentItem.setThumbHeight(post.getTn_h());
			parentItem.setWidth(post.getW());
			parentItem.setHeight(post.getH());
			// fsize is an int in the pojo, so it is widened to long before boxing; a value of 2048
			// becomes Long 2048.
			parentItem.setFileSize(Long.valueOf(post.getFsize()));
			parentItem.setFileName(post.getFilename());
			parentItem.setName(post.getName());
			parentItem.setBoardName(board);
			// each extra attachment becomes a child of the post
			List<EightChanExtraFile> extraFiles = post.getExtra_files();
			// A null extra file list would throw NullPointerException here; an empty one leaves
			// the post with no children.
			for (EightChanExtraFile extraFile : extraFiles) {
				Post item = new Post();
				// Reads the parent's number, so parentItem.setPostNo must run before this loop; a
				// post with two extra files yields a parent and two children all carrying the same
				// number.
				item.setPostNo(parentItem.getPostNo());
				item.setThumbWidth(extraFile.getTn_w());
				item.setThumbHeight(extraFile.getTn_h());
				item.setFileName(extraFile.getFilename());
				item.setHeight(extraFile.getH());
				item.setWidth(extraFile.getW());
				item.setFileSize(Long.valueOf(extraFile.getFsize()));
				item.setFileTime(extraFile.getTim());
				item.setFileExt(extraFile.getExt());
				// Children get only file fields, the post number and the board; name, subject,
				// comment and time are not copied to them.
				item.setBoardName(parentItem.getBoardName());
				parentItem.getChildren().add(item);
			}
			items.add(parentItem);
		}
		// Runs only after every parent and its children are in items, and passes the first post's
		// number, so the order of the response matters.
		PostLinker.linkQuotedPosts(items.get(0).getPostNo(), items);
		return items;
	}

	@Override
	public String getImageUrl(String board, String thread, String name) {
		// Builds the thread page path from board, res and the thread number; board sci and thread
		// 42 give sci/res/42.html on the site.
		return "https://lainchan.org/" + board + "/res/" + thread + ".html";
	}

	@Override
	public String buildThumbnailUrl(String board, String tim, String ext) {
		// The thumbnail path always ends in .png whatever ext holds, so tim 155 on board sci gives
		// sci/thumb/155.png.
		return "https://lainchan.org/" + board + "/thumb/" + tim + ".png";
	}

	@Override
	public String getFlagUrl(String country) {
		return null;
	}

	@Override
	public String buildFileUrl(String board, String tim, String ext) {
		// Nothing is inserted between tim and ext, so ext must include its leading dot: tim 155
		// and ext .jpg on board sci give sci/src/155.jpg.
		return "https://lainchan.org/" + board + "/src/" + tim + ext;
	}

	@Override
	public void loadBoards(ResultCallback manager) {
		// Builds a fixed list of 14 boards in code and reports it through onSuccess synchronously,
		// before the method returns; no request is made and no other callback method is called.
		List<Board> boards = new ArrayList<>();
		boards.add(new Board("sec", "Cybersecurity", 1, null));
		boards.add(new Board("sci", "Science", 1, null));
		boards.add(new Board("tech", "technology", 1, null));
		// This board code is a non-ASCII character written as a Unicode escape; the string-built
		// URL methods insert it into paths unencoded.
		boards.add(new Board("\u03bb", "programming", 1, null));
		boards.add(new Board("diy", "DIY & Electronics", 1, null));
		boards.add(new Board("layer", "the solution to layer:04", 1, null));
		boards.add(new Board("zzz", "dream", 1, null));
		boards.add(new Board("feels", "Feelings", 1, null));
		boards.add(new Board("drg", "drugs 2.0", 1, null));
		boards.add(new Board("lit", "literature", 1, null));
		boards.add(new Board("civ", "Civics and Society", 1, null));
		boards.add(new Board("cult", "Culture", 1, null));
		boards.add(new Board("q", "questions and complaints", 1, null));
		boards.add(new Board("r", "random", 1, null));
		manager.onSuccess(boards);
	}

	@Override
	public void loadBoard(String boardUrl, ResultCallback manager) {}
}
