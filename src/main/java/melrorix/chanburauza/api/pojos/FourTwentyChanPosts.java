/*
 * Wraps a list of FourTwentyChanPost that starts empty. getPosts hands back that same list, so
 * changes made through it stay in this object.
 */
package melrorix.chanburauza.api.pojos;

import java.util.ArrayList;
import java.util.List;

public class FourTwentyChanPosts {
    private List<FourTwentyChanPost> posts = new ArrayList<>();

    public List<FourTwentyChanPost> getPosts() {
        return posts;
    }

    public void setPosts(List<FourTwentyChanPost> posts) {
        this.posts = posts;
    }
}
