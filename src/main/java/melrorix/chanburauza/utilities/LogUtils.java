/*
 * Logs any value at info level, tagged with this class's simple name.
 */
package melrorix.chanburauza.utilities;

import android.util.Log;

/**
 * Класс логов.
 */
public final class LogUtils {
  private LogUtils() {}

  public static void logInfo(Object message) {
    Log.i(LogUtils.class.getSimpleName(), String.valueOf(message));
  }
}
