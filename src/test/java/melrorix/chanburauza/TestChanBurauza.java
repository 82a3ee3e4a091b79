package melrorix.chanburauza;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.utilities.cache.ParcelableCache;
import melrorix.chanburauza.utilities.cache.SingleListCache;
import melrorix.chanburauza.utilities.cache.SingleTrackListCache;
import melrorix.chanburauza.utilities.cache.TrackListCache;

/**
 * The application for tests and the start command (robolectric.properties). Robolectric keeps the
 * app's and libraries' static state from one test to the next in one class loader, where a device
 * starts each process fresh; this empties that state before the app starts again. It also gives
 * each activity's Resources the app's class loader: the host leaves them the JVM's, which can't
 * load the framework's drawable classes (the default spinner of a ProgressBar or ProgressDialog).
 */
public class TestChanBurauza extends ChanBurauza {
    @Override
    public void onCreate() {
        ApiRegistry.getInstance().setApi(null);
        SingleListCache.getInstance().evictAll();
        SingleTrackListCache.getInstance().evictAll();
        TrackListCache.getInstance().evictAll();
        ParcelableCache.getInstance().evictAll();
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                Resources resources = activity.getResources();
                ReflectionHelpers.setField(resources, "mClassLoader", getClassLoader());
                ReflectionHelpers.setField(resources, "mDrawableInflater", null);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
