/*
 * Keeps PostTaglineHolder's binding but frames thumbnails square by returning 1 whatever the
 * thumbnail's size.
 */
package melrorix.chanburauza.viewholders;

import android.view.View;

import melrorix.chanburauza.model.Post;

public class SquareTaglineHolder extends PostTaglineHolder {

  public SquareTaglineHolder(View v, PostListener listener) {
    super(v, listener);
  }

  @Override
  protected float getAspectRatio(Post post) {
    return 1.0F;
  }
}
