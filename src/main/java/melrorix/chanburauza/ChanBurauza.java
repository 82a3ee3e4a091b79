package melrorix.chanburauza;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: starts Fresco for the image views and holds the one analytics tracker that
 * every screen shares.
 */
public class ChanBurauza extends Application {
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }

    /**
     * Created on first use, then the same tracker for every caller.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("chanburauza");
        }
        return tracker;
    }
}
