package melrorix.chanburauza.utilities;

import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import melrorix.chanburauza.model.Post;

/**
 * Класс ответа на прошлое сообщение.
 */
public class PostLinker {

  /**
   * Парсинг идентификаторов цитируемых постов.
   *
   * @param parentPostId         id поста по умолчанию, если ссылок в тексте нет.
   * @param parentPostHtmlString html-текст сообщения.
   * @return список идентификаторов цитируемых постов.
   */
  private static List<Long> parseReplyIds(Long parentPostId, String parentPostHtmlString) {
    // For "highlightReply('123')" the id 123 is taken. A set drops repeated ids, so the returned
    // order is undefined. Text without "highlightReply" yields only parentPostId.
    String html = parentPostHtmlString;
    Set<Long> setIds = new HashSet<>();

    if (html != null && !html.isEmpty() && html.contains("highlightReply")) {
      int start = 0;
      int stop;

      while (start != -1) {
        String prepend = "highlightReply('";
        start = html.indexOf(prepend, start);

        if (start != -1) {
          stop = html.indexOf("'", start + prepend.length());
          // Non-numeric text between the quotes throws NumberFormatException.
          setIds.add(Long.valueOf(html.substring(start + prepend.length(), stop)));
          // Searching resumes from the closing quote.
          start = stop;
        }
      }
    } else {
      setIds.add(parentPostId);
    }

    return new ArrayList<>(setIds);
  }

  /**
   * Добавление ответов к цитируемым постам.
   * @param selected id поста по умолчанию.
   * @param posts список постов.
   */
  public static void linkQuotedPosts(Long selected, List<Post> posts) {
    // Fewer than two posts means nothing to link. The first post is only a target, never a reply
    // source.
    if (posts.size() > 1) {
      LongSparseArray<Post> fastArray = new LongSparseArray<>(posts.size());

      for (Post p : posts) {
        fastArray.put(p.getPostNo(), p);
      }

      for (int i = 1; i < posts.size(); i++) {
        Post post = posts.get(i);

        List<Long> ids = parseReplyIds(selected, post.getComment());


        // Ids not present in the list are ignored. With duplicate post numbers, the later post
        // receives the replies.
        for (Long id : ids) {
          if (fastArray.get(id)!=null){ fastArray.get(id).getReplies().add(post);}
        }
      }
    }
  }

  /**
   * Подсчёт строк-цитат в сообщении.
   * @param post пост.
   */
  public static void countQuotes(Post post){
    String comment = post.getComment();
    int count = 0;

    // A null or empty comment leaves the stored count unchanged.
    if (MediaUtils.isNotEmpty(comment)) {
        int start = 0;

        while (start != -1) {
          String prepend = "<p class=\"body-line ltr quote\">";
          start = comment.indexOf(prepend, start);

          if (start != -1) {
            // Moving past the prefix stops the same match from being counted twice; for example,
            // two quote paragraphs give 2.
            start = (start + prepend.length());
            count++;
          }
        }
        post.setQuoteCount(count);
    }
  }
}
