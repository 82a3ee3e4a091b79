/*
 * Shows the thread preferences from preferences_thread and leaves saving them to the preference
 * library; no click or change needs custom handling here.
 */
package melrorix.chanburauza.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import melrorix.chanburauza.R;

public class ThreadSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static Fragment newInstance()
    {
        return new ThreadSettingsFragment();
    }
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.preferences_thread);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference)
    {
        // With only a default case, every click goes to the superclass handling, which returns
        // whether the click was handled.
        switch (preference.getKey())
        {
            default:
                return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * Empty body: the listener registered in onResume reacts to no key, so changes are stored
     * without side effects.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // This must stay paired with the unregistration in onPause().
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        // Unregistering after super.onPause keeps the listener active only while the screen is
        // resumed, matching the registration in onResume.
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
