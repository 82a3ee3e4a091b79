/*
 * Binds only the thumbnail, framed square by the inherited SquareTaglineHolder ratio, and leaves
 * all text untouched.
 */
package melrorix.chanburauza.viewholders;

import android.view.View;

import melrorix.chanburauza.model.Post;

public class SquareSimpleHolder extends SquareTaglineHolder {


  public SquareSimpleHolder(View v, PostListener listener) {
    super(v, listener);
  }

  @Override
  public void bind(Post post) {
    loadThumbnail(post);
  }
}
