/*
 * Holds one check, which tests whether an int equals zero.
 */
package melrorix.chanburauza.utilities;

/**
 * Числовые проверки.
 */
public final class IntChecks {
  public static boolean isZero(int number) {
    return number == 0;
  }
}
