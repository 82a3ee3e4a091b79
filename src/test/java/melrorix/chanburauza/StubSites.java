package melrorix.chanburauza;

import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import melrorix.chanburauza.activities.MainActivity;
import melrorix.chanburauza.utilities.e.ResultCallback;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the sites' stand-in server for a test class, and waits for what the app does with it. */
public final class StubSites {
    private static StubServer server;

    private StubSites() {
    }

    /**
     * Call from @Before: Robolectric installs Conscrypt, which the server's TLS needs in this JVM,
     * only when a test starts. Starts once per test class.
     */
    public static void start() throws Exception {
        if (server != null) {
            return;
        }
        server = StubServer.start(Paths.get("stubs/seed/seed.json"),
                Paths.get(System.getProperty("stub.dir"), "server.p12"), 443);
    }

    public static void stop() {
        server.stop();
        server = null;
    }

    /** Starts the home screen and waits until its Boards tab has the site's answer. */
    public static MainActivity home() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View loading = activity.findViewById(R.id.progress_bar);
        await(() -> loading.getVisibility() != View.VISIBLE);
        return activity;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Records what a ResultCallback was told. */
    public static class Result<E> implements ResultCallback<E> {
        public E value;
        public int errorCode;
        public String message;
        public volatile boolean done;

        @Override
        public void onSuccess(E result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(int errorCode, String error) {
            this.errorCode = errorCode;
            message = error;
            done = true;
        }

        @Override
        public void onMessage(String s) {
            message = s;
            done = true;
        }

        public Result<E> await() throws Exception {
            StubSites.await(() -> done);
            return this;
        }
    }
}
