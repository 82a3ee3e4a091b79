/*
 * Loads a post's image into a zoomable Fresco view. onAttach records the screen metrics and checks
 * that the host implements ImageFragmentListener. onCreate reads the Post from the arguments.
 * onActivityCreated turns the post's board, file time and extension into thumbnail and full-file
 * URLs. It then builds a controller that shows the thumbnail first and swaps in the full image,
 * resizing the view to the decoded dimensions once it arrives.
 */
package melrorix.chanburauza.fragments;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.relex.photodraweeview.PhotoDraweeView;

import melrorix.chanburauza.R;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.LogUtils;

/**
 * Shows one post's image with zoom, built from two requests: one from buildThumbnailUrl, one from
 * buildFileUrl.
 */
public class ImageFragment extends Fragment {
    /**
     * Filled in onAttach and used later both to size the full-image decode and to give the view
     * its first size.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Only the cast in onAttach uses it, so its sole effect is to require the host activity to
     * implement the interface.
     */
    private ImageFragmentListener listener;
    private PhotoDraweeView imageView;
    private Post post;

    public static ImageFragment newInstance(Post post) {
        Bundle args = new Bundle();
        // This key must match the one read in onCreate(); its "sampledev" prefix differs from the
        // "chanburauza" keys elsewhere, so change both together.
        args.putParcelable("sampledev.chanburauza.extra.Parcelable.Post", post);
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bitmap, container, false);
        imageView = (PhotoDraweeView) view.findViewById(R.id.image_view_fresco);
        // Zoom stops: a medium level of 2.5 and a maximum of 10, with a 400 ms animation between
        // levels.
        imageView.setMediumScale(2.5F);
        imageView.setMaximumScale(10.0F);
        imageView.setZoomTransitionDuration(400L);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Metrics come from the activity's default display, so they are the screen's size, not the
        // container's.
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        try {
            // The host activity must implement ImageFragmentListener, or attaching fails with the
            // context's string as the message.
            this.listener = (ImageFragmentListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        post = getArguments().getParcelable("sampledev.chanburauza.extra.Parcelable.Post");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ApiRegistry baseClient = ApiRegistry.getInstance();
        // Relies on post having been read from the arguments in onCreate(); without that argument post is
        // null and this throws.
        LogUtils.logInfo(post.getPostNo());
        // Only the board name, file time and extension go into the URLs; the file name and post
        // number are just logged.
        LogUtils.logInfo(post.getFileTime());
        LogUtils.logInfo(post.getFileName());
        LogUtils.logInfo(post.getFileExt());
        Uri thumbUri = Uri.parse(baseClient.buildThumbnailUrl(post.getBoardName(), post.getFileTime(), post.getFileExt()));
        Uri imageUri = Uri.parse(baseClient.buildFileUrl(post.getBoardName(), post.getFileTime(), post.getFileExt()));
        com.facebook.imagepipeline.request.ImageRequest thumbnailRequest = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(thumbUri)
                .build();
        // Full image is decoded at up to twice the screen size so it stays sharp when zoomed
        com.facebook.imagepipeline.request.ImageRequest imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(imageUri)
                .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(displayMetrics.widthPixels * 2, displayMetrics.heightPixels * 2))
                .setImageDecodeOptions(com.facebook.imagepipeline.common.ImageDecodeOptions.newBuilder()
                        .setDecodePreviewFrame(true)
                        .build())
                .build();
        // The screen size stands in for the image size until onFinalImageSet reports the real
        // dimensions, so zoom works from the start.
        imageView.update(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Fresco shows the thumbnail request until the full image is ready, plays animated images
        // automatically, and setOldController lets it reuse the view's current controller.
        com.facebook.drawee.interfaces.DraweeController imageController = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(thumbnailRequest)
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(true)
                .setOldController(imageView.getController())
                .setControllerListener(new com.facebook.drawee.controller.ControllerListener() {
                    @Override
                    public void onFinalImageSet(String id, Object imageInfoObject, Animatable animatable) {
                        com.facebook.imagepipeline.image.ImageInfo imageInfo = (com.facebook.imagepipeline.image.ImageInfo) imageInfoObject;
                        if (imageInfo != null) {
                            // Resets the zoom bounds to the decoded size, for example 1920 by
                            // 1080, so scaling follows the image's own aspect ratio instead of the
                            // screen's.
                            imageView.update(imageInfo.getWidth(), imageInfo.getHeight());
                        }
                    }

                    @Override
                    public void onRelease(String id) {
                    }

                    @Override
                    public void onIntermediateImageSet(String id, Object imageInfoObject) {
                    }

                    @Override
                    public void onSubmit(String id, Object callerContext) {
                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {
                    }

                    // Failures are ignored, so when the full image fails to load the thumbnail, if
                    // it loaded, stays on screen.
                    @Override
                    public void onFailure(String id, Throwable throwable) {
                    }
                })
                .build();
        imageView.setController(imageController);
    }

    public interface ImageFragmentListener {
    }
}
