package com.dalratix.avsetupguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, with Robolectric as the host: starts MainActivity as Android's launcher does
 * and prints what a user would see. Run only when asked: mvn -B -q test -Dtest=AppLauncher
 * Settings: -Dapi=15 starts it on Android 4.0.3; -Ddisplay=QUALIFIERS gives the display as
 * Robolectric qualifiers, e.g. w2560dp-h1600dp-land.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** Builds MainActivity through create, start and resume, on the given API level (0: the host's). */
    static MainActivity start(int api) {
        int sdk = Build.VERSION.SDK_INT;
        if (api > 0) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api);
        }
        try {
            return Robolectric.buildActivity(MainActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Runs the main looper until AssetCopyTask has called back; Back is swallowed until then. */
    static MainActivity awaitCopy(MainActivity activity) {
        for (int i = 0; i < 1000 && !activity.flg_back_key; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        return activity;
    }

    static String splashName(MainActivity activity, Dialog splash) {
        int layout = ((ContextThemeWrapper) splash.getContext()).getThemeResId();
        return activity.getResources().getResourceEntryName(layout);
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void start() {
        String display = System.getProperty("display", "");
        if (!display.isEmpty()) {
            RuntimeEnvironment.setQualifiers(display);
        }
        MainActivity activity = awaitCopy(start(Integer.parseInt(System.getProperty("api", "0"))));
        Dialog splash = activity.splashDialog;
        System.out.println("Splash: " + splashName(activity, splash) + (splash.isShowing() ? ", showing" : ""));
        System.out.println("Orientation asked: "
            + (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : "portrait"));
        System.out.println("Loaded: " + loadedUrl(activity));
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        System.out.println("After 3 s, splash " + (splash.isShowing() ? "still showing" : "gone"));
    }
}
