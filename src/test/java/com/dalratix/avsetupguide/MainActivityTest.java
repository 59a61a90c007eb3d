/*
 * Checks MainActivity's start through AppLauncher's helpers: the page loaded, the orientation, the
 * zoom settings and the splash timing on the host's level, and on API 15 the copy of the bundled
 * www files into the files directory. The copy tests start the activity several times against one
 * files directory, so each start sees what the one before left. Where Back must be pressed
 * mid-copy, the copy's thread is held with a PausedExecutorService.
 */
package com.dalratix.avsetupguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    private static File copied(MainActivity activity, String path) {
        return new File(activity.getFilesDir(), "www/" + path);
    }

    private static String copyUrl(MainActivity activity) {
        // getFilesDir is absolute, so on a Unix host this URL has four slashes after "file:", and
        // it must match the loaded URL character for character.
        return "file:///" + activity.getFilesDir() + "/www/index.html";
    }

    @Test
    public void startLoadsStartPageBehindSplash() {
        MainActivity activity = AppLauncher.start(0);

        assertEquals("file:///android_asset/www/index.html", AppLauncher.loadedUrl(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Zero is a fully transparent colour.
        assertEquals(0, activity.getWindow().getStatusBarColor());
        WebSettings settings = ((WebView) activity.findViewById(100)).getSettings();
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());

        assertEquals("splash", AppLauncher.splashName(activity, activity.splashDialog));
        Dialog splash = activity.splashDialog;
        assertTrue(splash.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // After 2.9 s the splash is still up and after 3.1 s it is gone, so its dismissal falls
        // between the two.
        idle(2900);
        assertTrue(splash.isShowing());
        idle(200);
        assertFalse(splash.isShowing());
    }

    @Test
    @Config(qualifiers = "w2560dp-h1600dp-land")
    public void largeDisplayGetsLandscapeAndLargeSplash() {
        MainActivity activity = AppLauncher.start(0);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("splash_2x", AppLauncher.splashName(activity, activity.splashDialog));
    }

    @Test
    public void android403CopiesAssetsThenLoadsTheCopy() throws IOException {
        // On API 15 the app copies its assets and loads the copy; awaitCopy waits for that before
        // the checks.
        MainActivity activity = AppLauncher.awaitCopy(AppLauncher.start(15));

        assertEquals(copyUrl(activity), AppLauncher.loadedUrl(activity));
        assertEquals("var AppBuildNumber = \"1\";\n", read(copied(activity, "js/AppBuildNumber.js")));
        assertTrue(read(copied(activity, "cordova.js")).length() > 0);
        Dialog splash = activity.splashDialog;
        idle(3100);
        assertFalse(splash.isShowing());
    }

    @Test
    public void matchingCopyIsKeptAndChangedCopyIsReplaced() throws IOException {
        // Each later start reuses this files directory, so it checks whether the copy left here is
        // kept.
        MainActivity first = AppLauncher.awaitCopy(AppLauncher.start(15));
        File index = copied(first, "index.html");
        File buildNumber = copied(first, "js/AppBuildNumber.js");
        String original = read(index);

        // Same size and build number: the copy is loaded as it is.
        String sameSize = original.replace("<h1>", "<h2>");
        write(index, sameSize);
        MainActivity second = AppLauncher.awaitCopy(AppLauncher.start(15));
        assertEquals(copyUrl(second), AppLauncher.loadedUrl(second));
        assertEquals(sameSize, read(index));

        // Another build number of the same size: copied again.
        write(buildNumber, "var AppBuildNumber = \"2\";\n");
        AppLauncher.awaitCopy(AppLauncher.start(15));
        assertEquals(original, read(index));
        assertEquals("var AppBuildNumber = \"1\";\n", read(buildNumber));

        // Another size: copied again.
        write(index, "short");
        AppLauncher.awaitCopy(AppLauncher.start(15));
        assertEquals(original, read(index));
    }

    @Test
    public void failedCopyShowsBootErrorWhoseFinishEndsTheApp() throws IOException {
        // A file where the www folder goes makes every copy fail.
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "www"), "");
        MainActivity activity = AppLauncher.awaitCopy(AppLauncher.start(15));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert alone does not finish the activity; only the click on its positive button, run
        // on the looper by idle(0), does.
        assertEquals("App Boot Error", shadowOf(alert).getMessage());
        assertFalse(activity.isFinishing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backIsSwallowedUntilTheCopyEnds() {
        // Holding AsyncTask work keeps the copy from ending, so Back is pressed while the copy is
        // still pending.
        PausedExecutorService copyThread = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(copyThread);
        MainActivity activity = AppLauncher.start(15);
        // A swallowed Back down leaves its up untracked, so the activity does not act on it.
        assertFalse(pressBack(activity).isTracking());

        // runAll runs the copy on this thread, but its result reaches the activity through the
        // main looper, which awaitCopy idles.
        copyThread.runAll();
        AppLauncher.awaitCopy(activity);
        assertTrue(pressBack(activity).isTracking());
    }

    private static KeyEvent pressBack(MainActivity activity) {
        // The up event is flagged as tracking only when the activity tracked the down before it,
        // so its flag shows whether the down was swallowed.
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(up);
        return up;
    }
}
