/*
 * Base for the settings screens: reads the "theme" preference, using "0" when it is unset, and
 * applies the matching preferences style.
 */
package melrorix.chanburauza.activities.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import melrorix.chanburauza.utilities.ThemeUtils;

public class ThemedSettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Set before super.onCreate so the chosen style is already in place when the activity
        // builds its views.
        setTheme(ThemeUtils.getPreferencesStyle(preferences.getString("theme", "0")));

        super.onCreate(savedInstanceState);
    }
}
