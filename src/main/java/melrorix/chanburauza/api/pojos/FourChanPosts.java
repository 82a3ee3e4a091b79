/*
 * Holds a list of FourChanPost objects, which starts empty until setPosts replaces it.
 */
package melrorix.chanburauza.api.pojos;

import java.util.ArrayList;
import java.util.List;

public class FourChanPosts {
	private List<FourChanPost> posts = new ArrayList<>();

	public List<FourChanPost> getPosts() {
		return posts;
	}

	/**
	 * Keeps the given list itself rather than a copy, so the caller's later changes show here.
	 */
	public void setPosts(List<FourChanPost> posts) {
		this.posts = posts;
	}
}
