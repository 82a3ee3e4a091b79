/*
 * Wraps a list of LainchanPost that starts empty and is handed out and replaced by reference.
 */
package melrorix.chanburauza.api.pojos;

import java.util.ArrayList;
import java.util.List;

public class LainchanPosts {
    private List<LainchanPost> posts = new ArrayList<>();

    public List<LainchanPost> getPosts() {
        return posts;
    }

    public void setPosts(List<LainchanPost> posts) {
        this.posts = posts;
    }
}
