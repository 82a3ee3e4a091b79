package melrorix.chanburauza.utilities.views;

import android.content.Context;
import android.util.AttributeSet;

import org.a.c.c_2;
import org.jsoup.nodes.f;
import org.jsoup.nodes.h;

public class EightChanPostCommentView extends PostCommentView {

    public EightChanPostCommentView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public String formatComment(String comment, String originalPoster) {
        f doc = org.a.a_2.a(comment);
        String workingString = doc.j_();
        // Replace quotes
        c_2 quotes = doc.b("p[class*=quote], span[class*=quote]");
        for (h quote : quotes) {
            String quoteText = "<p><a href=\"quote\">" + quote.r() + "</a></p>";
            // Matches on the element's serialized HTML, so a replacement only lands where that
            // exact text appears in the working string.
            workingString = workingString.replace(quote.toString(), quoteText);
        }
        // Replace spoilers
        c_2 spoilers = doc.b("span[class=spoiler]");
        for (h spoiler : spoilers) {
            String spoilerText = "<a href=\"spoiler\">" + spoiler.s() + "</a>";
            workingString = workingString.replace(spoiler.toString(), spoilerText);
        }
        // Replace post references
        c_2 references = doc.b("a[onclick]");
        for (h reference : references) {
            if (reference.toString().contains("highlightReply")) {
                // Assumes the element text starts with two marker characters, which substring(2)
                // drops to form the id.
                String referenceText = "<a href=\"#p" + reference.s().substring(2) + "\">" + reference.s() + "</a>";
                workingString = workingString.replace(reference.toString(), referenceText);
            }
        }
        // Replace links
        c_2 links = doc.b("a[href*=/index.html]");
        for (h link : links) {
            String linkText = "<a href=\"" + link.r().substring(3) + "\">" + link.s() + "</a>";
            workingString = workingString.replace(link.toString(), linkText);
        }
        // The OP marker is added to the escaped form, then the document is re-parsed so the
        // paragraph pass sees the rewritten markup.
        doc = org.a.a_2.a(workingString.replace("&gt;&gt;" + originalPoster, "&gt;&gt;" + originalPoster + " (OP)"));

        workingString = doc.j_();
        c_2 paragraphs = doc.b("p");
        // With no paragraphs, the re-serialized document is returned as is.
        if (!paragraphs.isEmpty()) {
            // Content of first paragraph is the comment, remove p tags
            paragraphs.get(0).a("span");
            // Replace other paragraphs with br's
            if (paragraphs.size() > 1) {
                for (int i = 1; i < paragraphs.size(); i++) {
                    paragraphs.get(i).a("br");
                }
            }
            // Concatenate
            workingString = paragraphs.toString();
        }
        return workingString;
    }
}
