/*
 * Rewrites 4chan comment HTML into anchors whose href values PostCommentView.applySpans
 * recognises. Quote and deadlink spans and s-tag spoilers become anchors, and references to the
 * original poster gain an (OP) suffix.
 */
package melrorix.chanburauza.utilities.views;

import android.content.Context;
import android.util.AttributeSet;

public class FourChanPostCommentView extends PostCommentView {

    public FourChanPostCommentView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public String formatComment(String comment, String originalPoster) {
        // Since &gt;&gt; is the escaped form of >>, the OP suffix is added only to escaped
        // references to that post number, and every closing span tag is turned into a closing
        // anchor.
        return comment.replace("<span class=\"quote\">", "<a href=\"quote\">")
                .replace("<span class=\"deadlink\">", "<a href=\"deadlink\">")
                .replace("&gt;&gt;" + originalPoster, "&gt;&gt;" + originalPoster + " (OP)")
                .replace("<s>", "<a href=\"spoiler\">")
                .replace("</s>", "</a>")
                .replace("</span>", "</a>");
    }
}
