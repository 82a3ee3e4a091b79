// Stand-in for the PhotoDraweeView library (not served by any registry): a SimpleDraweeView that
// keeps the zoom limits and the image size the app sets; it draws the image unzoomed.
package me.relex.photodraweeview;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {
    private float mediumScale = 1.75F;
    private float maximumScale = 3.0F;
    private long zoomTransitionDuration = 200L;
    private int imageWidth;
    private int imageHeight;

    public PhotoDraweeView(Context context) {
        super(context);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediumScale(float mediumScale) {
        this.mediumScale = mediumScale;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public void setZoomTransitionDuration(long duration) {
        this.zoomTransitionDuration = duration;
    }

    /** Takes the size of the image now shown, which zooming is measured against. */
    public void update(int imageInfoWidth, int imageInfoHeight) {
        imageWidth = imageInfoWidth;
        imageHeight = imageInfoHeight;
        invalidate();
    }
}
