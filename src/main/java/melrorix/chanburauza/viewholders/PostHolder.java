/*
 * Binds one Post to a recycler row whose layout may lack any of these views, so bind skips each
 * section whose main view is null. The constructor finds the views, inflates the comment view from
 * an optional stub using the post layout the API registry returns for the current base URL, wires
 * clicks to a PostListener, and prepares a horizontal layout manager for nested files. bind then
 * fills text and visibility and hands image work to loadThumbnail, loadFullImage and loadFlag,
 * which build URIs through the overridable getThumbUri and getFullUri. Subclasses reshape the
 * result by overriding getAspectRatio, bindListeners or bind.
 */
package melrorix.chanburauza.viewholders;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ViewStubCompat;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.activities.BoardsActivity;
import melrorix.chanburauza.activities.ThreadActivity;
import melrorix.chanburauza.ui.thread.PostAdapter;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.MediaUtils;
import melrorix.chanburauza.utilities.comparators.UnsortedComparator;
import melrorix.chanburauza.utilities.views.PostCommentView;

public class PostHolder extends RecyclerView.ViewHolder {

  /**
   * May be null, in which case bindListeners attaches nothing; the nested-file listener created in
   * bind also calls it, so extra-file taps need it non-null.
   */
  protected PostListener listener;
  public final View rootView;

  public final TextView subjectText;
  public final PostCommentView pcvView;
  public final TextView postNumberText;
  public final TextView postNameText;
  public final TextView postTimeText;
  public final TextView repliesText;
  public final TextView archivedText;

  public final SimpleDraweeView thumbnailView;
  public final SimpleDraweeView fullImageView;
  public  final View countryLayout;
  public  final TextView countryText;
  public  final ImageView countryFlagView;
  public final SimpleDraweeView extraThumbView;
  public final TextView fileStatsText;
  public final RecyclerView extraFilesView;

  public final ImageButton optionsButton;
  public final ImageButton replyButton;

  /**
   * Created once per holder and handed to the nested file list on each bind that has children, so
   * a recycled holder reuses it rather than building a new one.
   */
  private LinearLayoutManager layoutManager;

  public PostHolder(View v, PostListener listener) {
    super(v);
    rootView = v;
    thumbnailView = (SimpleDraweeView) v.findViewById(R.id.image_view_thumbnail);
    optionsButton = (ImageButton) v.findViewById(R.id.image_button_options);
    subjectText = (TextView) v.findViewById(R.id.text_view_subject);
    postNumberText = (TextView) v.findViewById(R.id.text_view_post_number);
    postNameText = (TextView) v.findViewById(R.id.text_view_post_name);
    postTimeText = (TextView) v.findViewById(R.id.text_view_post_time);
    repliesText = (TextView) v.findViewById(R.id.text_view_post_replies);
    archivedText = (TextView) v.findViewById(R.id.text_view_archived);
    fullImageView = (SimpleDraweeView) v.findViewById(R.id.image_view_full);
    replyButton = (ImageButton) v.findViewById(R.id.image_button_reply);
    countryLayout = v.findViewById(R.id.country);
    countryText = (TextView) v.findViewById(R.id.text_view_country);
    countryFlagView = (ImageView) v.findViewById(R.id.image_view_country);
    extraThumbView = (SimpleDraweeView) v.findViewById(R.id.image_view_extra_thumbnail);
    fileStatsText = (TextView) v.findViewById(R.id.text_view_file_stats);
    extraFilesView = (RecyclerView) v.findViewById(R.id.recycler_view_extra_files);

    this.listener = listener;

    // The stub may be absent from a layout; pcvView is final, so both branches assign it, and null
    // tells bind and bindListeners to skip the comment.
    ViewStubCompat pcv = (ViewStubCompat) v.findViewById(R.id.pcv_stub);
    if (pcv != null) {
      pcv.setLayoutResource(ApiRegistry.getPostLayout(ApiRegistry.getInstance().getBaseUrl()));
      pcvView = (PostCommentView) pcv.inflate();
    } else {
      pcvView = null;
    }

    // Must run after pcvView is set, because bindListeners passes the listener to it and would
    // otherwise see null.
    bindListeners();

    // Horizontal and not reversed; auto-measure lets the nested list size to its content, and
    // setRecycleChildrenOnDetach returns its children to the pool when the nested list is detached
    // from the window.
    layoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false);
    layoutManager.setAutoMeasureEnabled(true);
    layoutManager.setRecycleChildrenOnDetach(true);
  }

  /**
   * Square by default for both thumbnail views; PostTaglineHolder derives the ratio from thumbnail
   * size and SquareTaglineHolder returns it to 1.
   */
  protected float getAspectRatio(Post post) {
    return 1.0F;
  }

  /**
   * Attaches nothing when listener is null, so holders built without one are not clickable. Each
   * handler calls getAdapterPosition() when clicked, not here.
   */
  protected void bindListeners() {
    if (listener != null) {
      rootView.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              listener.onItemClick(v, PostHolder.this.getAdapterPosition());
            }
          });
      if (thumbnailView != null) {
        thumbnailView.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                listener.onThumbnailClick(v, PostHolder.this.getAdapterPosition());
              }
            });
      }
      // Gives the comment view the listener itself rather than a single click handler.
      if (pcvView != null) {
        pcvView.setListener(listener);
      }
      if (optionsButton != null) {
        optionsButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onOptionsClick(v, PostHolder.this.getAdapterPosition());
          }
        });
      }
      if (replyButton != null) {
        replyButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            listener.onReplyClick(view, PostHolder.this.getAdapterPosition());
          }
        });
      }
      // The full image reports the same onThumbnailClick as the thumbnail, so a listener can tell
      // them apart only by the view argument.
      if (fullImageView != null) {
        fullImageView.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                listener.onThumbnailClick(v, PostHolder.this.getAdapterPosition());
              }
            });
      }
      // The single extra thumbnail reports 0 as pos and this row's adapter position as itemPos.
      if (extraThumbView != null) {
        extraThumbView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onExtraFileClick(v, 0, PostHolder.this.getAdapterPosition());
          }
        });
      }
    }
  }

  /**
   * Must be called on every reuse of the holder; most sections set visibility in both branches so
   * a recycled row does not keep the previous post's state.
   */
  public void bind(Post post) {
    if (extraFilesView != null) {
      if (!post.getChildren().isEmpty()) {
        // The initial prefetch count (the number of children) has no counterpart in 23.2.1.

        List<Post> postList = new ArrayList<>(post.getChildren());
        // Reversed copy, so children [A, B, C] appear as C, B, A while the post's own list stays
        // in its order.
        Collections.reverse(postList);

        extraFilesView.setLayoutManager(layoutManager);
        // A new adapter is built on each bind. Its listener returns span count 12 for every
        // position and forwards an extra-file tap to this holder's listener with the outer row
        // position and the inner position plus one, so inner item 0 is reported as 1; the inner
        // pos argument is ignored and other callbacks keep DefaultPostListener's behavior.
        PostAdapter adapter = new PostAdapter(new DefaultPostListener() {
          @Override
          public int getSpanCount(int pos) {
            return 12;
          }

          @Override
          public void onExtraFileClick(View v, int pos, int itemPos) {
            listener.onExtraFileClick(v, PostHolder.this.getAdapterPosition(), itemPos + 1);
          }

        }, new UnsortedComparator(null));

        adapter.setItems(postList, false);
        extraFilesView.setAdapter(adapter);
        extraFilesView.setVisibility(View.VISIBLE);
      } else {
        extraFilesView.setVisibility(View.GONE);
      }
    }


    //Assign values to text fields (if applicable)
    String subject = post.getSubject();
    String comment = post.getComment();
    String name = post.getName();
    List<Post> replies = post.getReplies();

    if (subjectText != null) {
      // Setting VISIBLE first undoes a GONE left by an earlier bind of this recycled holder. The
      // subject shows only for openers with a non-empty subject.
      if (Post.isOpener(post)) {
        subjectText.setVisibility(View.VISIBLE);
        if (MediaUtils.isNotEmpty(subject)) {
          subjectText.setText(GeneralUtils.fromHtmlCompat(subject).toString());
        } else {
          subjectText.setVisibility(View.GONE);
        }
      } else {
        subjectText.setVisibility(View.GONE);
      }
    }

    // Hidden when comment is empty, or when setPostText leaves no text. Links get a movement method
    // only if the view allows clickable links.
    if (pcvView != null) {
      if (MediaUtils.isNotEmpty(comment)) {
        pcvView.setPostText(post.getResto(), comment);

        if (MediaUtils.isNotEmpty(pcvView.getText().toString())) {
          if (pcvView.getLinksClickable()) {
            pcvView.setMovementMethod(LinkMovementMethod.getInstance());
          }
          // A transparent highlight keeps a tapped link from showing a colored selection
          // background.
          pcvView.setHighlightColor(Color.TRANSPARENT);
          pcvView.setVisibility(View.VISIBLE);
        } else {
          pcvView.setVisibility(View.GONE);
        }
      } else {
        pcvView.setVisibility(View.GONE);
      }
    }

    if (postNumberText != null) {
      postNumberText.setText(postNumberText.getContext().getString(R.string.post_no, String.valueOf(
          post.getPostNo())));
    }

    //Set post name
    if (postNameText != null) {
      // The anonymous string is used only when name is null; an empty string is still shown as
      // is.
      if (name != null) {
        postNameText.setText(GeneralUtils.fromHtmlCompat(name).toString());
      } else {
        postNameText.setText(postNameText.getContext().getString(R.string.anonymous));
      }
    }

    //Set post time
    if (postTimeText != null) {
      // Relative span from the post time to now with minimum resolution 0, so seconds are allowed;
      // the text is computed at bind time and is not refreshed while the row stays on screen.
      postTimeText.setText(postTimeText.getContext()
          .getString(R.string.post_time,
              DateUtils.getRelativeTimeSpanString(post.getTimeMillis(), System.currentTimeMillis(),
                  0L,
                  DateUtils.FORMAT_ABBREV_RELATIVE)));
    }

    // The linked replies take precedence. The thread's stats show only for openers with no linked
    // replies and a non-zero reply or image count. replies must not be null.
    if (this.repliesText != null) {
      if (!replies.isEmpty()) {
        // The count both picks the plural form and fills it, e.g. 3 linked replies select the
        // plural form formatted with 3.
        String replyCount =
            this.repliesText.getContext()
                .getResources()
                .getQuantityString(R.plurals.plurals_post_replies, replies.size(),
                    replies.size());
        this.repliesText.setText(replyCount);
        this.repliesText.setVisibility(View.VISIBLE);
      } else if (Post.isOpener(post)) {
        if (post.getReplyCount() != 0 || post.getImageCount() != 0) {
          String replyCountText =
              repliesText.getContext()
                  .getResources()
                  .getQuantityString(R.plurals.plurals_post_replies, post.getReplyCount(),
                      post.getReplyCount());
          String imageCountText =
              this.repliesText.getContext()
                  .getResources()
                  .getQuantityString(R.plurals.plurals_post_images, post.getImageCount(),
                      post.getImageCount());
          // The two plural pieces are joined by post_stats; e.g. 5 replies and 0 images still
          // shows, since only one count has to be non-zero.
          String stats = this.repliesText.getContext().getResources().getString(R.string.post_stats, replyCountText, imageCountText);
          this.repliesText.setText(stats);
          this.repliesText.setVisibility(View.VISIBLE);
        } else {
          repliesText.setVisibility(View.GONE);
        }
      } else {
        this.repliesText.setVisibility(View.GONE);
      }
    }

    if (this.archivedText != null) {
      // Only the value 1 shows the label; 0 or any other value hides it.
      if (post.getArchived() == 1) {
        this.archivedText.setVisibility(View.VISIBLE);
      } else {
        this.archivedText.setVisibility(View.GONE);
      }
    }

    //Display image if applicable
    loadThumbnail(post);

    if (fullImageView != null) {
      //Display image if applicable
      if (MediaUtils.isImageOrVideo(post.getFileExt())) {
        //Adjust aspect ratio of the image view depending on the image's aspect ratio
        if (MediaUtils.isYoutubeLink(post.getFileExt())) {
          // YouTube entries use a square frame whatever the post's width and height.
          fullImageView.setAspectRatio(1.0F);
        } else {
          // Otherwise the frame follows width over height, e.g. 1920 by 1080 gives about 1.78; it
          // is set before loading so the view has its height when the image arrives.
          fullImageView.setAspectRatio(
              (float) post.getWidth() / post.getHeight());
        }
        fullImageView.setVisibility(View.VISIBLE);
        loadFullImage(post);
      } else {
        fullImageView.setVisibility(View.GONE);
      }
    }

    //Display country if applicable
    if (countryLayout != null) {
      // The flag and country row depend on getCountry being non-null.
      if (post.getCountry() != null) {
        loadFlag(post);
        if (post.getCountryName() != null) {
          countryText.setText(post.getCountryName());
        }
        countryLayout.setVisibility(View.VISIBLE);
      } else {
        countryLayout.setVisibility(View.GONE);
      }
    }

    // A file name with a non-YouTube extension gives full stats; a YouTube extension gives a fixed
    // label even without a file name; anything else hides the field.
    if (fileStatsText != null) {
      //Display file stats (if applicable)
      if (MediaUtils.isNotEmpty(post.getFileName()) && !MediaUtils.isYoutubeLink(post.getFileExt())) {
        fileStatsText.setVisibility(View.VISIBLE);
        // Fills extension, short file size, width and height, e.g. a jpg of 2048000 bytes at 800
        // by 600, with the size formatted for the current locale.
        fileStatsText.setText(fileStatsText.getContext()
            .getString(R.string.post_file_stats,
                post.getFileExt(),
                Formatter.formatShortFileSize(fileStatsText.getContext(),
                    post.getFileSize()
                ), post.getWidth(), post.getHeight()));
      } else if (MediaUtils.isYoutubeLink(post.getFileExt())) {
        fileStatsText.setVisibility(View.VISIBLE);
        fileStatsText.setText(fileStatsText.getContext().getString(R.string.youtube));
      } else {
        fileStatsText.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Both URIs come from the API registry with the same arguments. They differ only in
   * buildThumbnailUrl versus buildFileUrl.
   */
  protected Uri getThumbUri(Post post) {
    return Uri.parse(ApiRegistry.getInstance().buildThumbnailUrl(post.getBoardName(),
        post.getFileTime(), post.getFileExt()));
  }

  protected Uri getFullUri(Post post) {
    return Uri.parse(
        ApiRegistry.getInstance().buildFileUrl(post.getBoardName(), post.getFileTime(),
            post.getFileExt()));
  }

  /**
   * Called by bind and directly by SquareSimpleHolder, whose bind does nothing else. The main
   * thumbnail is hidden for non-media files; extraThumbView has no else branch, so for those files
   * its visibility and image are not changed.
   */
  protected void loadThumbnail(Post post) {
    if (thumbnailView != null) {
      if (MediaUtils.isImageOrVideo(post.getFileExt())) {
        // getAspectRatio is overridable, so subclasses change the frame shape here without
        // touching this method.
        thumbnailView.setAspectRatio(getAspectRatio(post));
        thumbnailView.setVisibility(View.VISIBLE);
        thumbnailView.setImageURI(getThumbUri(post));
      } else {
        thumbnailView.setVisibility(View.GONE);
      }
    }

    if (extraThumbView != null) {
      if (MediaUtils.isImageOrVideo(post.getFileExt())) {
        extraThumbView.setAspectRatio(getAspectRatio(post));
        extraThumbView.setImageURI(getThumbUri(post));
      }
    }
  }

  /**
   * Needs fullImageView non-null, which bind checks before calling. The thumbnail request is the
   * low-resolution placeholder; image files also request the full file with preview-frame
   * decoding, while other media types use the thumbnail request for both stages.
   */
  protected void loadFullImage(Post post) {
    ImageRequest thumbnailRequest = ImageRequestBuilder.newBuilderWithSource(getThumbUri(post))
        .build();

    ImageRequest imageRequest;

    if (MediaUtils.isImageFile(post.getFileExt())) {
      ImageDecodeOptions decodeOptions = ImageDecodeOptions.newBuilder()
          .setDecodePreviewFrame(true)
          .build();

      imageRequest = ImageRequestBuilder.newBuilderWithSource(getFullUri(post))
          .setImageDecodeOptions(decodeOptions)
          .build();
    } else {
      imageRequest = thumbnailRequest;
    }

    DraweeController controller = Fresco.newDraweeControllerBuilder()
        .setLowResImageRequest(thumbnailRequest)
        .setImageRequest(imageRequest)
        .setAutoPlayAnimations(true)
        .setOldController(fullImageView.getController())
        .build();
    fullImageView.setController(controller);
  }

  /**
   * The flag URL comes from the current API. bind calls this only when getCountry is non-null.
   */
  protected void loadFlag(Post post) {
    Glide.with(countryFlagView.getContext())
        .load(ApiRegistry.getInstance()
            .getApi()
            .getFlagUrl(post.getCountry()))
        .centerCrop()
        .into(countryFlagView);
  }

  /**
   * No-op PostListener for callers that need only some callbacks; onBoardClick and onThreadClick
   * instead start activities, and getSpanCount and getSpacing return their argument unchanged.
   */
  public static class DefaultPostListener implements PostListener {

    @Override
    public void onItemClick(View v, int pos) {
    }

    @Override
    public void onPostClick(View v, Long postId) {
    }

    @Override
    public void onThumbnailClick(View v, int pos) {
    }

    @Override
    public void onOptionsClick(View v, int pos) {
    }

    @Override
    public void onReplyClick(View v, int pos) {
    }

    @Override
    public void onExtraFileClick(View v, int pos, int itemPos) {
    }

    @Override
    public void onBoardClick(View v, String boardId) {
      // Builds a Board whose code and title are both the id, and sends it both alone and as a
      // one-element list under two extras.
      Board board = new Board();
      board.setCode(boardId);
      board.setTitle(boardId);
      ArrayList<Board> boards = new ArrayList<>();
      boards.add(board);
      Intent intent = new Intent(v.getContext(), BoardsActivity.class);
      intent.putExtra("quietfox.chanburauza.extra.Parcelable.Board", board);
      intent.putExtra("quietfox.chanburauza.extra.Parcelable.Board.List", boards);
      v.getContext().startActivity(intent);
    }

    @Override
    public void onThreadClick(View v, String boardId, Long pos, Long item) {
      // Only the board code and the post number, taken from pos, are filled in; item is not used.
      Intent intent = new Intent(v.getContext(), ThreadActivity.class);
      Board board = new Board();
      board.setCode(boardId);
      Post post = new Post();
      post.setPostNo(pos);
      intent.putExtra("example.chanburauza.extra.Parcelable.Board", board);
      intent.putExtra("example.chanburauza.extra.Parcelable.Post", post);
      v.getContext().startActivity(intent);
    }

    /**
     * Identity by default; the nested-file listener in bind overrides it to 12.
     */
    @Override
    public int getSpanCount(int pos) {
      return pos;
    }

    @Override
    public int getSpacing(int pos) {
      return pos;
    }

  }

  /**
   * Callbacks for post rows, also handed to the comment view; pos values come from
   * getAdapterPosition at click time and can be RecyclerView.NO_POSITION if the row is no longer
   * bound to an item.
   */
  public interface PostListener {

    void onItemClick(View v, int pos);

    void onPostClick(View v, Long postId);

    void onThumbnailClick(View v, int pos);

    void onOptionsClick(View v, int pos);

    void onReplyClick(View v, int pos);

    void onExtraFileClick(View v, int pos, int itemPos);

    void onBoardClick(View v, String title);

    void onThreadClick(View v, String boardId, Long threadId, Long postId);

    int getSpanCount(int pos);

    int getSpacing(int pos);

  }

}
