/*
 * Abstract TextView that renders a post comment. A subclass's formatComment rewrites site markup
 * into anchors whose href is a marker: #p plus a number, quote, deadlink, spoiler, or a board or
 * thread path. setPostText parses that HTML, and applySpans turns each marker into styling or a
 * click handler. Linkify then links bare web URLs, and confirmExternalLinks wraps the URL spans
 * that remain. Post, thread and board clicks go to the listener given to setListener. Any
 * exception in those handlers, including one from a listener that was never set, is caught and
 * logged.
 */
package melrorix.chanburauza.utilities.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import melrorix.chanburauza.R;
import melrorix.chanburauza.utilities.ExternalLinkSpan;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.LogUtils;
import melrorix.chanburauza.viewholders.PostHolder;

public abstract class PostCommentView extends TextView {

    private SharedPreferences preferences;
    /**
     * Spoilers stay hidden unless the spoilers_shown theme attribute is present and true.
     */
    private boolean spoilersShown = false;
    private PostHolder.PostListener listener;
    private int quoteColor;

    public PostCommentView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Init preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Load attributes
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.PostCommentTextView, 0, 0);

        try {
            // If no quote_color attribute is given, quotes fall back to the view's current text
            // color.
            quoteColor = typedArray.getColor(R.styleable.PostCommentTextView_quote_color, getCurrentTextColor());
            if (typedArray.hasValue(R.styleable.PostCommentTextView_spoilers_shown))
                spoilersShown = typedArray.getBoolean(R.styleable.PostCommentTextView_spoilers_shown, spoilersShown);
        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            typedArray.recycle();
        }
    }

    /**
     * Replaces chan-specific tags with standard HTML tags
     */
    public abstract String formatComment(String comment, String originalPoster);

    /**
     * Wraps all URLSpans so that they ask for confirmation from the user to open links in external apps
     */
    public void confirmExternalLinks(Spannable spannable) {
        // The preference defaults to true, so links are wrapped unless the user has turned this
        // off.
        if (preferences.getBoolean("confirm_external_links", true)) {
            // The span array is taken before the loop starts, so the spans added inside the loop
            // are not visited again.
            for (URLSpan urlSpan : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
                ExternalLinkSpan externalLink = new ExternalLinkSpan(urlSpan.getURL());
                spannable.setSpan(externalLink, spannable.getSpanStart(urlSpan), spannable.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.removeSpan(urlSpan);
            }
        }
    }

    /**
     * Sets the comment text, calling necessary methods to process tags before displaying
     */
    public void setPostText(Long originalPoster, CharSequence text) {
        String commentString = text.toString();
        // A null originalPoster becomes the text "null", so no real post reference gets the OP
        // suffix.
        commentString = formatComment(commentString, String.valueOf(originalPoster));
        Spanned spanned = GeneralUtils.fromHtmlCompat(commentString);
        Spannable spannable = new SpannableString(spanned);
        // This runs before Linkify, so only anchors from the formatted HTML are checked against
        // the markers, while confirmExternalLinks runs last so it also sees the links Linkify
        // added.
        applySpans(spannable);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        confirmExternalLinks(spannable);
        // The SPANNABLE buffer type keeps the text a Spannable, which the click handlers below
        // rely on when they cast getText().
        super.setText(spannable, BufferType.SPANNABLE);
    }

    /**
     * Goes through each URL Span in PostCommentTextView and decides what to do with it based on its URL
     */
    public Spannable applySpans(Spannable spannable) {
        for (URLSpan urlSpan : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            final int end = spannable.getSpanEnd(urlSpan);
            final int start = spannable.getSpanStart(urlSpan);
            final String url = urlSpan.getURL();
            // Internal post reference, extract post id from string and attach clicklistener
            if (url.startsWith("#p")) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Spannable parent = (Spannable) ((TextView) view).getText();
                        final int spanStart = parent.getSpanStart(this);
                        final int spanEnd = parent.getSpanEnd(this);
                        try {
                            // The displayed text is parsed instead of the href: ">>12345 (OP)"
                            // becomes ">>12345", and substring(2) gives 12345.
                            String onClickSpanString = parent.subSequence(spanStart, spanEnd).toString().replace(" (OP)","");
                            Long postId = Long.valueOf(onClickSpanString.substring(2));
                            listener.onPostClick(view, postId);
                        } catch (Exception e) {
                            LogUtils.logInfo(e.toString());
                        }
                    }
                };
                spannable.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Quote, set color from attributes
            else if (url.startsWith("quote")) {
                spannable.setSpan(new ForegroundColorSpan(quoteColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Deadlink, return strikethrough text
            else if (url.startsWith("deadlink")) {
                spannable.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The deadlink keeps the link color but is struck through and has no click
                // handler.
                spannable.setSpan(new ForegroundColorSpan(getLinkTextColors().getDefaultColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // General thread link
            else if (url.startsWith("/") && url.contains("thread")) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String[] split = url.split("/thread/");
                            String[] subSplit = split[1].split("#p");
                            String board = split[0].replace("/","");
                            Long threadId = Long.valueOf(subSplit[0]);
                            Long postId = Long.valueOf(subSplit[1]);
                            listener.onThreadClick(view, board, threadId, postId);
                        } catch (Exception e) {
                            LogUtils.logInfo(e.toString());
                        }
                    }
                };
                spannable.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Board link
            else if (url.startsWith("/") && url.endsWith("/")) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The last path segment: "/g/" and 4chan's "//boards.4chan.org/g/" both give "g".
                            String board = url.substring(url.lastIndexOf('/', url.length() - 2) + 1, url.length() - 1);
                            listener.onBoardClick(view, board);
                        } catch (Exception e) {
                            LogUtils.logInfo(e.toString());
                        }
                    }
                };
                spannable.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Spoiler
            else if (url.startsWith("spoiler")) {
                // When spoilers are shown, no spoiler styling or click handler is added and the
                // text appears as normal.
                if (!spoilersShown) {
                    // Black text on a black background hides the spoiler until it is clicked.
                    spannable.setSpan(new BackgroundColorSpan(Color.BLACK), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Click to reveal
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Spannable s = (Spannable) ((TextView) widget).getText();
                            int spanStart = s.getSpanStart(this);
                            int spanEnd = s.getSpanEnd(this);
                            // Every foreground color in the range is removed, including the black
                            // one set below, so that the white color alone decides how the
                            // revealed text looks while the black background stays.
                            ForegroundColorSpan[] colors = s.getSpans(spanStart, spanEnd, ForegroundColorSpan.class);
                            for (ForegroundColorSpan color : colors) {
                                s.removeSpan(color);
                            }
                            s.setSpan(new ForegroundColorSpan(Color.WHITE), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // The underline that ClickableSpan draws by default is turned off so
                            // that the hidden spoiler is not outlined.
                            ds.setUnderlineText(false);
                        }
                    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // The same spannable is changed in place and returned, and setPostText does not use the
        // return value.
        return spannable;
    }

    /**
     * Sets the listener that needs to be notified of the link clicks
     */
    public void setListener(PostHolder.PostListener listener) {
        // The listener is read only when a link is clicked, so it may be set after the text has
        // been set.
        this.listener = listener;
    }
}
