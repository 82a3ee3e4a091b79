// Stand-in for a device part: Retrofit picks its platform by the VM's name, so on the host's JVM its
// callbacks would arrive on OkHttp's threads; on a device they arrive on the main thread, where the
// app touches its views. This Robolectric shadow hands them to the main looper as a device does.
package shadows;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {
    @Implementation
    protected Executor defaultCallbackExecutor() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
