package melrorix.chanburauza.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.b.n;
import android.support.v7.preference.Preference;
import android.support.v7.preference.e;

import melrorix.chanburauza.R;
import melrorix.chanburauza.services.ThreadBookmarkWatcherService;

/**
 * On bookmark settings changes, ThreadBookmarkWatcherService starts or stops as "watch" toggles,
 * and restarts when "watch_interval" changes.
 */
public class BookmarkSettingsFragment extends e
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static n newInstance()
    {
        return new BookmarkSettingsFragment();
    }
    
    /**
     * "watch_interval" gets true exactly when "watch" is on. A missing "watch" counts as off.
     */
    private void updateIntervalEnabled()
    {
        if(a().H().getBoolean("watch", false))
        {
            a("watch_interval").a(true);
        }
        else
        {
            a("watch_interval").a(false);
        }
    }
    
    @Override
    public void a(Context context)
    {
        super.a(context);
    }
    
    @Override
    public void a(Bundle savedInstanceState, String rootKey)
    {
        e(R.xml.preferences_bookmarks);
    }

    @Override
    public boolean a(Preference preference)
    {
        switch (preference.B())
        {
            case "clear_bookmarks":
                return true;
            default:
                return super.a(preference);
        }
    }

    @Override
    public void b(Bundle savedInstanceState)
    {
        super.b(savedInstanceState);
        
        // This brings the interval preference in line with the stored "watch" value here, because
        // the change listener only reacts to later edits.
        updateIntervalEnabled();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        switch (key)
        {
            case "watch":
                // The default of false matches updateIntervalEnabled, so both treat a missing
                // value the same way.
                if(sharedPreferences.getBoolean(key, false))
                {
                    l().startService(new Intent(k(), ThreadBookmarkWatcherService.class));
                }
                else
                {
                    l().stopService(new Intent(k(), ThreadBookmarkWatcherService.class));
                }
                
                updateIntervalEnabled();
                
                break;
            case "watch_interval":
                // Stopping first means the following start creates a new service instance instead
                // of reaching the running one.
                l().stopService(new Intent(k(), ThreadBookmarkWatcherService.class));
                l().startService(new Intent(k(), ThreadBookmarkWatcherService.class));
                break;
                
        }
    }

    @Override
    public void u()
    {
        super.u();

        a().H().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void v()
    {
        super.v();

        a().H().unregisterOnSharedPreferenceChangeListener(this);
    }
}
