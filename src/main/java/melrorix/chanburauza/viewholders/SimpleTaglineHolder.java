/*
 * Binds a full post through PostHolder.bind and then writes a tagline on top of it. Unlike
 * PostTaglineHolder, taglineText is used without a null check, so any layout given to this holder
 * must contain the tagline view.
 */
package melrorix.chanburauza.viewholders;

import android.view.View;
import android.widget.TextView;

import melrorix.chanburauza.R;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.MediaUtils;

public class SimpleTaglineHolder extends PostHolder {

  public final TextView taglineText;

  public SimpleTaglineHolder(View v, PostListener listener) {
    super(v, listener);
    taglineText = (TextView) v.findViewById(R.id.text_view_tagline);
  }

  @Override
  public void bind(Post post) {
    // super runs first so all PostHolder sections are refreshed before the tagline is written.
    super.bind(post);

    // Same fallback order as PostTaglineHolder: subject, comment, file name, then post number.
    String subject = post.getSubject();
    String comment = post.getComment();
    String fileName = post.getFileName();
    if (MediaUtils.isNotEmpty(subject)) {
      taglineText.setText(GeneralUtils.fromHtmlCompat(subject).toString());
    } else if (MediaUtils.isNotEmpty(comment)) {
      taglineText.setText(GeneralUtils.fromHtmlCompat(comment).toString());
    } else if (MediaUtils.isNotEmpty(fileName)) {
      taglineText.setText(GeneralUtils.fromHtmlCompat(fileName).toString());
    } else {
      taglineText.setText(String.valueOf(post.getPostNo()));
    }
  }
}
