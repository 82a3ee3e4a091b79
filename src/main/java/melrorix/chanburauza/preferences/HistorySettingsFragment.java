/*
 * Shows the thread-history preferences and offers a confirmed way to wipe the stored history.
 * Clicking "clear_thread_history" opens a dialog whose positive button starts an asynchronous
 * delete on HISTORY_URI with no selection. The delete goes through the QueryHandler built in
 * onAttach, and clearListener reports its completion with a Snackbar. The change listener is
 * registered in onResume and removed in onPause, but it reacts to no key.
 */
package melrorix.chanburauza.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import melrorix.chanburauza.R;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.utilities.QueryHandler;

public class HistorySettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Created in onAttach, so it exists before any preference click can open the dialog that uses
     * it.
     */
    private QueryHandler queryHandler;
    private QueryHandler.EmptyQueryCallback clearListener = new QueryHandler.EmptyQueryCallback()
    {
        @Override
        public void onDeleteFinished(int token, Object cookie, int result)
        {
            // The deleted-row count in result is not shown, so the same message appears whatever
            // number of rows was removed.
            Snackbar.make(getView(), getString(R.string.thread_history_cleared), Snackbar.LENGTH_SHORT).show();
        }
    };
    
    public static Fragment newInstance()
    {
        return new HistorySettingsFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        queryHandler = new QueryHandler(context.getContentResolver(), clearListener);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.preferences_history);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference)
    {
        switch (preference.getKey())
        {
            case "clear_thread_history":
                android.support.v7.app.AlertDialog.Builder confirmDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
                confirmDialogBuilder.setMessage(getString(R.string.confirm_clear_thread_history));
                
                confirmDialogBuilder.setPositiveButton(getString(R.string.action_clear), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Token 0 and a null cookie are passed along; clearListener ignores both.
                        queryHandler.startDelete(0, null, ChanBurauzaContentProvider.HISTORY_URI, null, null);
                    }
                });
                
                // A null listener means Cancel just dismisses the dialog and nothing is deleted.
                confirmDialogBuilder.setNegativeButton(getString(R.string.action_cancel), null);
                
                confirmDialogBuilder.show();
                // Returning true marks the click as handled, so the superclass does not process it
                // as well.
                return true;
            default:
                return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * No key on this screen needs a reaction, so changes are left as the preference library saved
     * them.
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
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
