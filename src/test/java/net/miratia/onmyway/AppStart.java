/*
 * Drives the Host rule directly rather than through its start() helper, so its own until()
 * condition decides when the screen is ready. All output goes to standard out, plus one PNG file.
 */
package net.miratia.onmyway;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import net.miratia.onmyway.activities.MainActivity;

/**
 * The start (README): the hub replacement on localhost, then MainActivity from the launcher with
 * Robolectric as the host. Prints the main screen once start-up has settled and writes its
 * picture to target/main-screen.png. Not part of the test run (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * The rule's before() installs Play services, grants location permissions and sets the
     * battery. Its after() tears down the activity and services once the run ends.
     */
    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws IOException {
        // Unlike Host.start(), the intent carries the launcher category as well as ACTION_MAIN.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = host.launch(launcher);
        // Settled means TripService is bound, its local trip is loaded and the status view shows
        // text. until() keeps retrying for up to 20 seconds and returns false on timeout.
        assertTrue("start-up did not settle", host.until(() -> activity.tripService != null
                && activity.tripService.getTripLocal(false) != null
                && !StartTest.text(activity, R.id.statusTextView).isEmpty()));

        System.out.println("hub:      " + Host.hub().url());
        System.out.println("trip url: " + activity.tripService.getTripLocal(false).Url);
        System.out.println("status:   " + StartTest.text(activity, R.id.statusTextView));
        System.out.println("details:  " + StartTest.text(activity, R.id.statusDetailsTextView));
        System.out.println("place:    " + StartTest.text(activity, R.id.placeButton));
        // Each id's resource entry name is padded to 24 characters, so the enabled and disabled
        // states line up in one column.
        int[] controls = {R.id.fab, R.id.placeButton, R.id.findOnTheMapButton, R.id.navigateButton,
                R.id.clearDestinationButton, R.id.pauseResumeButton, R.id.terminateTripButton, R.id.tabLayout};
        for (int id : controls)
            System.out.println(String.format("%-24s %s", activity.getResources().getResourceEntryName(id),
                    StartTest.enabled(activity, id) ? "enabled" : "disabled"));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. draw() paints real pixels here because
        // the class runs Robolectric in NATIVE graphics mode.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws. try-with-resources
        // closes the stream even if compression fails.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture:  target/main-screen.png");
    }
}
