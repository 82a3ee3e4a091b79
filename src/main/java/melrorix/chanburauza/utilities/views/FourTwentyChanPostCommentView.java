/*
 * Converts a plain-text 420chan comment into anchor HTML for PostCommentView. The system line
 * separator is first turned into br tags and the OP reference is suffixed. The text is then split
 * into rows. In each non-empty row, [%] spoiler markers become spoiler anchors, rows starting with
 * >> become post-reference links, and rows starting with > become quotes. The rows are then joined
 * again with br tags.
 */
package melrorix.chanburauza.utilities.views;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.utilities.MediaUtils;

public class FourTwentyChanPostCommentView extends PostCommentView {

    public FourTwentyChanPostCommentView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public String formatComment(String comment, String originalPoster) {
        String formattedComment = "";
        if (MediaUtils.isNotEmpty(comment)) {
            // The suffix is added before the rows are built, so ">>123" becomes an href of "#p123
            // (OP)". The click handler in PostCommentView therefore reads the post id from the
            // displayed text with " (OP)" removed, not from the href.
            comment = comment.replace(System.getProperty("line.separator"), "<br>")
                    .replace(">>" + originalPoster, ">>" + originalPoster + " (OP)");
            String[] rows = comment.split("<br>");
            List<String> formattedRows = new ArrayList<>();
            // Replace tags
            for (String row : rows) {
                // Empty rows, such as those between two consecutive br tags, are dropped, so blank
                // lines collapse.
                if (MediaUtils.isNotEmpty(row)) {
                    row = row.replace("[%]", "<a href=\"spoiler\">").replace("[/%]", "</a>");
                    // Replace links
                    if (row.startsWith(">>")) {
                        // Trimming keeps trailing spaces out of the href, so ">>456 " gives
                        // "#p456".
                        row = row.trim();
                        formattedRows.add("<a href=\"#p" + row.substring(2) + "\">" + row + "</a>");
                    } else if (row.startsWith(">")) {
                        formattedRows.add("<a href=\"quote\">" + row + "</a>");
                    } else {
                        formattedRows.add(row);
                    }
                }
            }
            // Concatenate
            for (int i = 0; i < formattedRows.size() - 1; i++) {
                // Only the rows before the last are followed by a br, so rows a, b and c give
                // "a<br>b<br>c" with no trailing break.
                formattedComment += formattedRows.get(i) + "<br>";
            }
            // A comment of line breaks only leaves no rows and gives an empty text.
            if (!formattedRows.isEmpty()) {
                formattedComment += formattedRows.get(formattedRows.size() - 1);
            }
        }
        return formattedComment;
    }
}
