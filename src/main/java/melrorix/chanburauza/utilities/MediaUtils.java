package melrorix.chanburauza.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Arrays;

import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.model.ThreadBookmark;
import melrorix.chanburauza.ui.thread.PostAdapter;

/**
 * Класс работы с медиа.
 */
public final class MediaUtils {
  /**
   * Extension checks compare whole strings with the leading dot and are case-sensitive, so ".JPG"
   * matches no list.
   */
  public static final String[] IMAGE_EXTENSIONS = {".jpg", ".png", ".gif", ".jpeg", ".bmp"};
  /**
   * ".youtube" marks a video link rather than a file, and it is absent from MEDIA_EXTENSIONS.
   */
  public static final String[] VIDEO_EXTENSIONS = {".webm", ".mp4", ".youtube"};
  public static final String[] GIF_EXTENSIONS = {".gif"};
  public static final String[] MEDIA_EXTENSIONS = {".jpg", ".png", ".gif", ".jpeg", ".webm", ".mp4", ".bmp"};

  /**
   * Relative path under the public downloads folder, for example "Download/Chan Burauza".
   */
  public static final String DOWNLOAD_DIRECTORY = Environment.DIRECTORY_DOWNLOADS + File.separator + "Chan Burauza";

  /**
   * Прокрутка до поста по id.
   *
   * @param postId              id поста.
   * @param recyclerView        recycler view.
   * @param smoothScrollEnabled плавность прокрутки.
   * @return позиция элемента recycler view или -1.
   */
  public static int scrollToPostId(Long postId, RecyclerView recyclerView,
                            boolean smoothScrollEnabled, PostAdapter adapter) {
    int position = -1;

    // The loop does not stop at a match, so with duplicate post numbers the last position wins.
    for (int i = 0; i < adapter.getItemCount(); i++) {
      Post post = adapter.getPosts().get(i);

      if (post.getPostNo().equals(postId)) {
        position = i;
      }
    }

    // With no match nothing scrolls and -1 is returned.
    if (position != -1) {
      if (smoothScrollEnabled) {
        recyclerView.smoothScrollToPosition(position);
      } else {
        recyclerView.scrollToPosition(position);
      }
    }

    return position;
  }

  /**
   * Подсчет количества постов пользователя по меткам.
   *
   * @param bookmark закладка.
   * @param cr       content resolver.
   * @return количество постов.
   */
  public static int countUserPosts(ThreadBookmark bookmark, ContentResolver cr) {
    int count = 0;

    String chan = ApiRegistry.getInstance().getBaseUrl();
    String board = bookmark.getBoard();
    String threadNumber = String.valueOf(bookmark.getThreadNo());

    String[] args = {chan, board, threadNumber};

    // Rows are matched by the current API base URL, board and thread number; the result is simply
    // the number of rows returned.
    Cursor cursor = cr.query(
        ChanBurauzaContentProvider.POSTS_URI, null,
        "chan = ? "
            + " AND board = ? "
            + " AND thread_number = ?",
        args,
        null
    );

    // A null cursor leaves the count at 0.
    if (cursor != null) {
      count = cursor.getCount();
      cursor.close();

      LogUtils.logInfo("getNumberOfPostsByYou");
      LogUtils.logInfo(count);
    }

    return count;
  }

  /**
   * Выбор типа файла для медиа на сайте.
   *
   * @param intent intent для выбора файла.
   * @return тип файла для медиа на сайте.
   */
  public static Intent setMediaPickerType(Intent intent) {
    // The wildcard type lets EXTRA_MIME_TYPES narrow the picker to images and videos. The same
    // intent object is modified and returned.
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});

    return intent;
  }

  /**
   * Получение файла по пути директории и имени файла.
   *
   * @param directory Путь до директории.
   * @param filename  Наименование файла.
   * @return Файл.
   */
  public static File resolveFile(String directory, String filename) {
    return new File((directory + File.separator + filename));
  }

  /**
   * Формирование строки количества доступного медиа.
   *
   * @param count количества доступного медиа.
   * @param label имя доступного медиа.
   * @return строка количества доступного медиа
   */
  public static String formatCountLabel(int count, String label) {
    return count + " " + label;
  }

  /**
   * Видимость view.
   *
   * @param view      view.
   * @param isVisible видимость элемента || скрытие.
   */
  public static void setVisible(View view, boolean isVisible) {
    if (isVisible) {
      view.setVisibility(View.VISIBLE);
    } else {
      // GONE also removes the view from layout, unlike INVISIBLE.
      view.setVisibility(View.GONE);
    }
  }

  /**
   * Скрытие спинера загрузки и разблокировка SwipeRefreshLayout.
   *
   * @param loadingProgressBar спинера загрузки.
   * @param swipeLayout        SwipeRefreshLayout.
   */
  public static void hideLoading(ProgressBar loadingProgressBar, SwipeRefreshLayout swipeLayout) {
    MediaUtils.setVisible(loadingProgressBar, false);
    swipeLayout.setEnabled(true);
    swipeLayout.setRefreshing(false);
  }

  /**
   * Нахождение объекта в заданных пределах.
   *
   * @param value      исковый объект.
   * @param upperBound верхняя граница.
   * @return результат факта вхождения искомого объекта в заданные пределы.
   */
  public static boolean isInRange(int value, int upperBound) {
    // The lower bound 0 is inclusive and the upper bound is exclusive. With upperBound 5, values 0
    // through 4 pass, while -1 and 5 fail.
    return value > -1 && value < upperBound;
  }

  /**
   * Проверка доступности сети.
   *
   * @param context Контекст.
   * @return True если Wifi или Mobile подключение существует, иначе false.
   */
  public static boolean isNetworkAvailable(Context context) {
    boolean connected = false;

    int[] networkTypes = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    for (int networkType : networkTypes) {
      // Only the active network counts. The result is true when that network is mobile or Wi-Fi,
      // and false for other types or when there is no active network.
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

      if (networkInfo != null &&
          networkInfo.getType() == networkType) {
        connected = true;
        break;
      }
    }

    return connected;
  }

  /**
   * Проверка на видимость.
   * @param view view.
   * @return видимость view.
   */
  public static boolean isVisible(View view) {
    return view.getVisibility() == View.VISIBLE;
  }

  /**
   * Является ли файлом изображения.
   * @param fileExtension расширение файла.
   * @return результат проверки.
   */
  public static boolean isImageFile(String fileExtension) {
    return fileExtension != null && Arrays.asList(IMAGE_EXTENSIONS).contains(fileExtension);
  }

  /**
   * Проверка поста на поисковый запрос.
   * @param post пост.
   * @param query поисковой запрос.
   * @return результат проверки.
   */
  public static boolean matchesQuery(Post post, String query) {
    String comment = post.getComment();
    String subject = post.getSubject();
    String fileName = post.getFileName();
    String name = post.getName();

    // Only the post fields are lowercased, so the query must already be lowercase; toLowerCase
    // uses the default locale.
    return (subject != null && subject.toLowerCase().contains(query))
        || (comment != null && comment.toLowerCase().contains(query))
        || (fileName != null && fileName.toLowerCase().contains(query))
        || (name != null && name.toLowerCase().contains(query));
  }

  /**
   * Является ли первый элемент массива нулевым.
   * @param ints массив.
   * @return результат проверки.
   */
  public static boolean firstElementIsZero(int[] ints) {
    // An empty array gives false rather than throwing.
    return ints.length > 0 && IntChecks.isZero(ints[0]);
  }

  /**
   * Является ли файлом видео.
   * @param fileExtension расширение файла.
   * @return результат проверки.
   */
  public static boolean isVideoFile(String fileExtension) {
    return fileExtension != null && Arrays.asList(VIDEO_EXTENSIONS).contains(fileExtension);
  }

  /**
   * Является ли ссылкой проверка на стороннясь ссылка (youtube).
   * @param fileExtension расширение файла.
   * @return результат проверки.
   */
  public static boolean isYoutubeLink(String fileExtension) {
    return fileExtension != null && fileExtension.equals(".youtube");
  }

  /**
   * Является ли файлом обычное медиа (не youtube).
   * @param fileExtension расширение файла.
   * @return результат проверки.
   */
  public static boolean isNonYoutubeMedia(String fileExtension) {
    // Same as isImageOrVideo without ".youtube"; ".gif" still counts through the image list.
    return isImageOrVideo(fileExtension) && !isYoutubeLink(fileExtension);
  }

  /**
   * Является ли файлом медиа.
   * @param fileExtension расширение файла.
   * @return результат проверки.
   */
  public static boolean isMediaFile(String fileExtension) {
    return fileExtension != null && Arrays.asList(MEDIA_EXTENSIONS).contains(fileExtension);
  }

  /**
   * Является ли файлом изображение или видео.
   * @param fileExtension расширение файла.
   * @return результат проверки.
   */
  public static boolean isImageOrVideo(String fileExtension) {
    return isImageFile(fileExtension) || isVideoFile(fileExtension);
  }

  /**
   * Проверка на пустоту.
   * @param string строка.
   * @return результат проверки.
   */
  public static boolean isNotEmpty(String string) {
    return string != null && !string.isEmpty();
  }

  /**
   * Путь до загружаемого файла.
   * @param fileName наименование файла.
   * @return путь до загружаемоно файла.
   */
  public static String getDownloadPath(String fileName) {
    // This path is relative to external storage; getPublicDownloadPath gives the absolute form.
    return DOWNLOAD_DIRECTORY + File.separator + fileName;
  }

  /**
   * Путь до публичной загрузки.
   * @param fileName наименование файла.
   * @return путь до публичной загрузки.
   */
  public static String getPublicDownloadPath(String fileName) {
    return Environment.getExternalStoragePublicDirectory(DOWNLOAD_DIRECTORY).toString() + File.separator + fileName;
  }
}
