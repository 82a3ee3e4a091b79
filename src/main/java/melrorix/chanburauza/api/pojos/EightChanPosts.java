/*
 * Wraps a list of EightChanPost; the list starts empty, but setPosts can replace it with null.
 */
package melrorix.chanburauza.api.pojos;

import java.util.ArrayList;
import java.util.List;

public class EightChanPosts {
	private List<EightChanPost> posts = new ArrayList<>();

	public List<EightChanPost> getPosts() {
		return posts;
	}

	public void setPosts(List<EightChanPost> posts) {
		this.posts = posts;
	}
}
