/*
 * Maps a theme name from settings to a style resource. One method returns the main no-action-bar
 * activity style, and the other returns the style for the preferences screen.
 */
package melrorix.chanburauza.utilities;

import melrorix.chanburauza.R;

/**
 * Класс тем.
 */
public final class ThemeUtils {
  public static int getThemeStyle(String theme) {
    int style;

    // A switch on a String throws NullPointerException for a null theme, so callers must pass a
    // non-null name.
    switch (theme) {
      case "AMOLED":
        style = R.style.AppTheme_AMOLED_NoActionBar;
        break;
      case "Material Dark":
        style = R.style.AppTheme_Material_Dark_NoActionBar;
        break;
      case "Yotsuba B":
        style = R.style.AppTheme_YotsubaB_NoActionBar;
        break;
      case "Tomorrow":
        style = R.style.AppTheme_Tomorrow_NoActionBar;
        break;
      case "Material Red":
        style = R.style.AppTheme_Red_NoActionBar;
        break;
      case "Material Pink":
        style = R.style.AppTheme_Pink_NoActionBar;
        break;
      case "Material Purple":
        style = R.style.AppTheme_Purple_NoActionBar;
        break;
      case "Material Deep Purple":
        style = R.style.AppTheme_Deep_Purple_NoActionBar;
        break;
      case "Material Indigo":
        style = R.style.AppTheme_Indigo_NoActionBar;
        break;
      case "Material Blue":
        style = R.style.AppTheme_Blue_NoActionBar;
        break;
      case "Material Teal":
        style = R.style.AppTheme_Teal_NoActionBar;
        break;
      case "Material Deep Orange":
        style = R.style.AppTheme_Deep_Orange_NoActionBar;
        break;
      case "Material Brown":
        style = R.style.AppTheme_Brown_NoActionBar;
        break;
      case "Material Blue Grey":
        style = R.style.AppTheme_Blue_Grey_NoActionBar;
        break;
      case "Quote":
        style = R.style.AppTheme_Quote_NoActionBar;
        break;
      // Yotsuba shares the default branch, so an unknown or misspelled name also yields the
      // Yotsuba style.
      case "Yotsuba":
      default:
        style = R.style.AppTheme_Yotsuba_NoActionBar;
        break;
    }

    return style;
  }

  public static int getPreferencesStyle(String theme) {
    int style;

    // Only five names get their own preferences style, and Material Dark maps to the plain
    // preferences style. Every other name, including the Material colour themes and Quote, falls
    // back to the Material Light preferences style. Null also throws here.
    switch (theme) {
      case "AMOLED":
        style = R.style.AppTheme_AMOLED_Preferences;
        break;
      case "Material Dark":
        style = R.style.AppTheme_Preferences;
        break;
      case "Yotsuba":
        style = R.style.AppTheme_Yotsuba_Preferences;
        break;
      case "Yotsuba B":
        style = R.style.AppTheme_YotsubaB_Preferences;
        break;
      case "Tomorrow":
        style = R.style.AppTheme_Tomorrow_Preferences;
        break;
      default:
        style = R.style.AppTheme_Preferences_Material_Light;
        break;
    }

    return style;
  }
}
