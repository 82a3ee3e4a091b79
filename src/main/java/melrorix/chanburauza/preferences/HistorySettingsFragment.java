package melrorix.chanburauza.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.b.n;
import android.support.v7.preference.Preference;
import android.support.v7.preference.e;

import melrorix.chanburauza.R;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.utilities.QueryHandler;

/**
 * This history settings screen has one action: clearing thread history after confirmation.
 */
public class HistorySettingsFragment extends e
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private QueryHandler queryHandler;
    /**
     * This is shown once the asynchronous delete completes. The deleted-row count in result is not
     * used.
     */
    private QueryHandler.EmptyQueryCallback clearListener = new QueryHandler.EmptyQueryCallback()
    {
        @Override
        public void onDeleteFinished(int token, Object cookie, int result)
        {
            Snackbar.a(ab(), a(R.string.thread_history_cleared), Snackbar.LENGTH_SHORT).b();
        }
    };
    
    public static n newInstance()
    {
        return new HistorySettingsFragment();
    }

    @Override
    public void a(Context context)
    {
        super.a(context);

        // A new handler is built on each attach and wired to the callback above.
        queryHandler = new QueryHandler(context.getContentResolver(), clearListener);
    }

    @Override
    public void a(Bundle savedInstanceState, String rootKey)
    {
        e(R.xml.preferences_history);
    }

    @Override
    public boolean a(Preference preference)
    {
        switch (preference.B())
        {
            // Nothing is deleted unless the clear button is pressed. Cancel passes a null
            // listener.
            case "clear_thread_history":
                android.support.v7.app.d_2.a_2 confirmDialogBuilder = new android.support.v7.app.d_2.a_2(k());
                confirmDialogBuilder.b(a(R.string.confirm_clear_thread_history));
                
                confirmDialogBuilder.a(a(R.string.action_clear), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // No selection and no arguments are passed, so every row under HISTORY_URI
                        // is removed. Token 0 and the null cookie carry nothing to the callback.
                        queryHandler.startDelete(0, null, ChanBurauzaContentProvider.HISTORY_URI, null, null);
                    }
                });
                
                confirmDialogBuilder.b(a(R.string.action_cancel), null);
                
                confirmDialogBuilder.c();
                return true;
            default:
                return super.a(preference);
        }
    }

    /**
     * The fragment is registered for changes but reacts to none of them.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        
    }

    @Override
    public void u()
    {
        super.u();

        // This must stay paired with the unregistration in v().
        a().H().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void v()
    {
        super.v();

        a().H().unregisterOnSharedPreferenceChangeListener(this);
    }
}
