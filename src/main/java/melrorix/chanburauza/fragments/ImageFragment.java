package melrorix.chanburauza.fragments;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.b.n;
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
 * Shows one post's image with zoom, built from two requests: one from buildPostUrl, one from
 * buildFileUrl.
 */
public class ImageFragment extends n {
    private DisplayMetrics displayMetrics;
    private ImageFragmentListener listener;
    private PhotoDraweeView imageView;
    private Post post;

    public static ImageFragment newInstance(Post post) {
        Bundle args = new Bundle();
        // This key must match the one read in b(); its "sampledev" prefix differs from the
        // "chanburauza" keys elsewhere, so change both together.
        args.putParcelable("sampledev.chanburauza.extra.Parcelable.Post", post);
        ImageFragment fragment = new ImageFragment();
        fragment.g(args);
        return fragment;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bitmap, container, false);
        imageView = (PhotoDraweeView) view.findViewById(R.id.image_view_fresco);
        // Medium zoom 2.5x, maximum 10x, with 400 ms animations between levels.
        imageView.setMediumScale(2.5F);
        imageView.setMaximumScale(10.0F);
        imageView.setZoomTransitionDuration(400L);
        return view;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // Screen size is captured at attach and reused for the decode limit, e.g. a 1080x1920
        // screen decodes up to 2160x3840.
        displayMetrics = new DisplayMetrics();
        l().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        try {
            // The hosting context must implement ImageFragmentListener, or attach fails with
            // ClassCastException.
            this.listener = (ImageFragmentListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString());
        }
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        post = i().getParcelable("sampledev.chanburauza.extra.Parcelable.Post");
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        ApiRegistry baseClient = ApiRegistry.getInstance();
        // Relies on post having been read from the arguments in b(); without that argument post is
        // null and this throws.
        LogUtils.logInfo(post.getPostNo());
        LogUtils.logInfo(post.getFileName());
        LogUtils.logInfo(post.getComment());
        LogUtils.logInfo(post.getFileTime());
        Uri thumbUri = Uri.parse(baseClient.buildPostUrl(post.getBoardName(), post.getFileName(), post.getFileTime()));
        Uri imageUri = Uri.parse(baseClient.buildFileUrl(post.getBoardName(), post.getFileName(), post.getFileTime()));
        com.facebook.imagepipeline.k.a_2 thumbnailRequest = com.facebook.imagepipeline.k.b_2.a(thumbUri)
                .n();
        // Full image is decoded at up to twice the screen size so it stays sharp when zoomed
        com.facebook.imagepipeline.k.a_2 imageRequest = com.facebook.imagepipeline.k.b_2.a(imageUri)
                .a(new com.facebook.imagepipeline.c.d_2(displayMetrics.widthPixels * 2, displayMetrics.heightPixels * 2))
                .a(com.facebook.imagepipeline.c.a_2.b()
                        .a(true)
                        .g())
                .n();
        imageView.a(displayMetrics.widthPixels, displayMetrics.heightPixels);
        com.facebook.drawee.c.a_2 imageController = com.facebook.drawee.a.a.c_2.a()
                .c(thumbnailRequest)
                .b(imageRequest)
                .a(true)
                .a(imageView.getController())
                .a(new com.facebook.drawee.c.d_2() {
                    @Override
                    public void a(String id, Object imageInfoObject, Animatable animatable) {
                        // Image info may be null; the view is only updated when it is present.
                        com.facebook.imagepipeline.g.f imageInfo = (com.facebook.imagepipeline.g.f) imageInfoObject;
                        if (imageInfo != null) {
                            imageView.a(imageInfo.a(), imageInfo.b());
                        }
                    }

                    @Override
                    public void a(String id) {
                    }

                    @Override
                    public void b(String id, Object imageInfoObject) {
                    }

                    @Override
                    public void a(String id, Object callerContext) {
                    }

                    @Override
                    public void a(String id, Throwable throwable) {
                    }

                    @Override
                    public void b(String id, Throwable throwable) {
                    }
                })
                .k();
        imageView.setController(imageController);
    }

    public interface ImageFragmentListener {
    }
}
