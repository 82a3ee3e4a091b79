/*
 * Single-method callback that receives a View together with a Post.
 */
package melrorix.chanburauza.utilities.e;

import android.view.View;

import melrorix.chanburauza.model.Post;

public interface ItemClickListener {
    void onItemClick(View view, Post post);
}
