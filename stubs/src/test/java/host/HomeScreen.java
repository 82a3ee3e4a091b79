// Stand-in for the Android device: runs the app's MainActivity inside Robolectric, as a user would
// start it, and reports the home screen (used by scripts/start.sh).
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import melrorix.chanburauza.R;
import melrorix.chanburauza.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(HomeScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Lets the main looper and the network run for up to ten seconds, until the rows are there. */
    private static void waitFor(RecyclerView rows, int count) throws InterruptedException {
        // Returns after 200 rounds even if fewer rows have come, so a slow start shows up as a
        // short row count rather than as a failure, where a device would simply keep waiting.
        for (int i = 0; i < 200 && rows.getAdapter().getItemCount() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(MainActivity activity, RecyclerView rows) {
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Tabs: " + names);
        System.out.println("Board rows: " + rows.getAdapter().getItemCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.text_view_board)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.text_view_description)).getText());
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler_view_boards);
        View fab = activity.findViewById(R.id.fab);
        waitFor(rows, 1);
        print(activity, rows);

        if (rows.getAdapter().getItemCount() == 0) {
            // A first start shows no boards until some are picked: pick them all, as a user would.
            for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
                // Unlike a user's single tap, the button is tapped again on each round until an
                // AlertDialog is the latest dialog, for up to 200 rounds.
                fab.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = picker.getListView();
            System.out.println("Picking all " + list.getCount() + " boards offered");
            for (int i = 0; i < list.getCount(); i++) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(rows, list.getCount());
            print(activity, rows);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/home-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getPath());
    }
}
