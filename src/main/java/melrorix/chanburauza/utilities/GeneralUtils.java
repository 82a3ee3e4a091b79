package melrorix.chanburauza.utilities;

import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Основной класс-помощник.
 */
public final class GeneralUtils {

  /**
   * Получение размера ресурса-измерения в пикселях.
   *
   * @param resources resources.
   * @param resourceId id ресурса.
   * @return размер в пикселях.
   */
  public static int getDimensionPixelSize(Resources resources, int resourceId) {
    return resources.getDimensionPixelSize(resourceId);
  }

  /**
   * Форматирование и представление html-ответа.
   *
   * @param html html ответа.
   * @return форматированный html-ответ.
   */
  @SuppressWarnings("deprecation")
  public static Spanned fromHtmlCompat(String html) {
    // Before API 24 only the one-argument form exists; legacy mode keeps newer versions rendering
    // the same way.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      return Html.fromHtml(html);
    }

    return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
  }

  /**
   * Преобразование массива в List.
   *
   * @param array массив.
   * @param <T>   тип возвращаемого значения.
   * @return List.
   */
  public static <T> List<T> toList(android.support.v7.util.SortedList<T> array) {
    // The result is a new list, so changes to it do not affect the source.
    List<T> list = new ArrayList<>();

    for (int i = 0; i < array.size(); ++i) {
      list.add(array.get(i));
    }

    return list;
  }

  /**
   * Чтение всех байтов из потока.
   *
   * @param input байтовый поток.
   * @return байтовый массив.
   * @throws IOException ошибка чтения.
   */
  public static byte[] readAllBytes(InputStream input) throws IOException {
    int bufLen = 8 * 1024;

    byte[] buf = new byte[bufLen];
    byte[] readBytes;

    // The input stream is never closed here and stays owned by the caller. An empty stream yields
    // an empty array.
    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      int readLen;

      // A read may return fewer than 8 KiB, so only readLen bytes are copied each time.
      while ((readLen = input.read(buf)) != -1) {
        out.write(buf, 0, readLen);
      }

      readBytes = out.toByteArray();
    }

    return readBytes;
  }
}
