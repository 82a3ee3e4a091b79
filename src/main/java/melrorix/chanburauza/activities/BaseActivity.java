/*
 * Keeps every activity supplied with the default shared preferences, the application's analytics
 * tracker and an active site API in the ApiRegistry singleton. onCreate sets the preferences
 * before restoreCurrentChan runs, because the restore reads them. onResume repeats the restore, so
 * an activity coming back to the front rebuilds the API if the registry holds none at that point.
 */
package melrorix.chanburauza.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;

import melrorix.chanburauza.ChanBurauza;
import melrorix.chanburauza.api.ApiRegistry;

public class BaseActivity extends AppCompatActivity {
    /**
     * Default shared preferences for this context, assigned in onCreate only when still null.
     */
    public SharedPreferences preferences;
    public Tracker tracker;
    public ChanBurauza mApplication;

    /**
     * Does nothing while the registry already holds an API. Otherwise it reads the stored site
     * key. If no key is stored, it writes the default key first so later reads agree, then builds
     * the API for that key with createApi.
     */
    private void restoreCurrentChan() {
        if (ApiRegistry.getInstance().getApi() == null) {
            String baseUrl = preferences.getString("chanburauza.key.KEY_CURRENT_CHAN", null);
            if (baseUrl == null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("chanburauza.key.KEY_CURRENT_CHAN", "4chan.org");
                editor.apply();
                baseUrl = "4chan.org";
            }
            ApiRegistry.getInstance().setApi(ApiRegistry.createApi(baseUrl));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        mApplication = (ChanBurauza) getApplication();
        tracker = mApplication.getTracker();
        restoreCurrentChan();
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreCurrentChan();
    }
}
