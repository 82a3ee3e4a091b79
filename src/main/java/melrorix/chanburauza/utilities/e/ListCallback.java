/*
 * Single-method callback that receives a loaded list of Post objects.
 */
package melrorix.chanburauza.utilities.e;

import java.util.List;

import melrorix.chanburauza.model.Post;

public interface ListCallback {
    void onListLoaded(List<Post> posts);
}
