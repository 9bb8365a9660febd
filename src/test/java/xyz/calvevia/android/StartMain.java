/*
 * Launches MainActivity under Robolectric the way the home-screen launcher would, using native
 * graphics and a fixed phone-sized configuration. It reports what the screen shows instead of
 * asserting anything. It can register a game folder first. It then lets the main looper run and
 * prints the toolbar title, each game list entry, the supported-formats text when the empty
 * fragment is current, and any activity the launch started. Last, it draws the window's decor view
 * into a PNG file.
 */
package xyz.calvevia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.ui.listeners.GameDirectories;
import xyz.calvevia.cturnip.R;

/**
 * The start (not a test): launches MainActivity as the launcher does, on the core stand-in, prints
 * what the screen shows and writes target/main-screen.png. With -Dgames=DIR that folder is added
 * as a game directory first, as the "add game directory" button does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartMain {
    @Test
    public void start() throws Exception {
        // Both executors run tasks inline on the calling thread, so work the activity hands to
        // AsyncTask finishes before setup() returns instead of waiting on a background pool.
        AsyncTask.setDefaultExecutor(Runnable::run);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The folder is added only when -Dgames is given. It is stored as an absolute path before
        // the activity is built, so it is already in place when the activity starts.
        String games = System.getProperty("games");
        if (games != null)
            GameDirectories.add(RuntimeEnvironment.getApplication(), new File(games).getAbsolutePath(), true);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Advances the paused main looper by 500 ms of virtual time, so posted and delayed UI work
        // runs before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        for (GameListEntry entry : activity.gameList.entries)
            System.out.println("Game: " + entry.getTitle() + "  [" + entry.getType() + "]  " + entry.getPath());
        if (activity.currentFragment == activity.emptyFragment)
            System.out.println("Empty list: " + ((TextView) activity.findViewById(R.id.supported_formats)).getText());
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null)
            System.out.println("Opened: " + next.getComponent().getClassName());

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The configured screen of 411 by 731 dp
        // at xhdpi's 2x density is 822 by 1462 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file goes to -DbuildDir when that is set, otherwise to target relative to the
        // working directory. FileOutputStream throws if that folder does not exist.
        File png = new File(System.getProperty("buildDir", "target"), "main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
