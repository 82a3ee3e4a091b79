package melrorix.chanburauza.viewholders;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import melrorix.chanburauza.R;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.MediaUtils;

/**
 * Post holder with a single tagline. bind does not call super.bind, so only the thumbnail,
 * repliesText and taglineText are filled.
 */
public class PostTaglineHolder extends PostHolder {

  private final TextView taglineText;

  public PostTaglineHolder(View v, PostListener listener) {
    super(v, listener);
    taglineText = (TextView) v.findViewById(R.id.text_view_tagline);
  }

  @Override
  protected float getAspectRatio(Post post) {
    // Returns 1.0 only when both sides are zero. Otherwise the ratio is the thumbnail's width
    // divided by its height, e.g. 3 and 2 give 1.5.
    return (post.getThumbWidth() == 0 && post.getThumbHeight() == 0) ? 1.0F : (float) post
        .getThumbWidth() / post.getThumbHeight();
  }

  @Override
  public void bind(Post post) {
    loadThumbnail(post);

    if (repliesText != null) {
      // Shows the thread's stats when either count is non-zero. Otherwise it falls back to an
      // abbreviated relative post time.
      if (post.getReplyCount() != 0 || post.getImageCount() != 0) {
        String stats = repliesText.getContext()
            .getResources()
            .getString(R.string.post_stats_replies_images, post.getReplyCount(),
                post.getImageCount());
        repliesText.setText(stats);
      } else {
        repliesText.setText(repliesText.getContext()
            .getString(R.string.post_time,
                DateUtils.getRelativeTimeSpanString(post.getTimeMillis(), System.currentTimeMillis(),
                    0L,
                    DateUtils.FORMAT_ABBREV_RELATIVE)));
      }
    }

    // Tagline priority is subject, then comment, then file name. The post number is used when all
    // three are empty. HTML is flattened to plain text.
    if (taglineText != null) {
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

}
