package melrorix.chanburauza.utilities.views;

import android.content.Context;
import android.util.AttributeSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EightChanPostCommentView extends PostCommentView {

    public EightChanPostCommentView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public String formatComment(String comment, String originalPoster) {
        Document doc = Jsoup.parse(comment);
        String workingString = doc.outerHtml();
        // Replace quotes
        Elements quotes = doc.select("p[class*=quote], span[class*=quote]");
        for (Element quote : quotes) {
            // A quote line stays the element it was: a paragraph (8chan) or an inline span between
            // line breaks (lainchan), which the paragraph pass below must not take for the comment.
            String quoteText = quote.tagName().equals("p") ? "<p><a href=\"quote\">" + quote.text() + "</a></p>"
                    : "<a href=\"quote\">" + quote.text() + "</a>";
            // Matches on the element's serialized HTML, so a replacement only lands where that
            // exact text appears in the working string.
            workingString = workingString.replace(quote.toString(), quoteText);
        }
        // Replace spoilers
        Elements spoilers = doc.select("span[class=spoiler]");
        for (Element spoiler : spoilers) {
            String spoilerText = "<a href=\"spoiler\">" + spoiler.ownText() + "</a>";
            workingString = workingString.replace(spoiler.toString(), spoilerText);
        }
        // Replace post references
        Elements references = doc.select("a[onclick]");
        for (Element reference : references) {
            if (reference.toString().contains("highlightReply")) {
                // Assumes the element text starts with two marker characters, which substring(2)
                // drops to form the id.
                String referenceText = "<a href=\"#p" + reference.ownText().substring(2) + "\">" + reference.ownText() + "</a>";
                workingString = workingString.replace(reference.toString(), referenceText);
            }
        }
        // Replace links
        Elements links = doc.select("a[href*=/index.html]");
        for (Element link : links) {
            String linkText = "<a href=\"" + link.text().substring(3) + "\">" + link.ownText() + "</a>";
            workingString = workingString.replace(link.toString(), linkText);
        }
        // The OP marker is added to the escaped form, then the document is re-parsed so the
        // paragraph pass sees the rewritten markup.
        doc = Jsoup.parse(workingString.replace("&gt;&gt;" + originalPoster, "&gt;&gt;" + originalPoster + " (OP)"));

        workingString = doc.outerHtml();
        Elements paragraphs = doc.select("p");
        // With no paragraphs, the re-serialized document is returned as is.
        if (!paragraphs.isEmpty()) {
            // Content of first paragraph is the comment, remove p tags
            paragraphs.get(0).tagName("span");
            // Replace other paragraphs with br's
            if (paragraphs.size() > 1) {
                for (int i = 1; i < paragraphs.size(); i++) {
                    paragraphs.get(i).tagName("br");
                }
            }
            // Concatenate
            workingString = paragraphs.toString();
        }
        return workingString;
    }
}
