/*
 * Applies the theme chosen under the "theme" preference (default "0") before the base onCreate
 * runs, loading the default shared preferences first because getThemeId reads them.
 */
package melrorix.chanburauza.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;

import melrorix.chanburauza.utilities.ThemeUtils;

public class ThemedActivity extends BaseActivity {
    protected int getThemeId() {
        return ThemeUtils.getThemeStyle(preferences
                .getString("theme", "0"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setTheme(getThemeId());
        super.onCreate(savedInstanceState);
    }
}
