/*
 * Drives MainActivity under Robolectric and shares its helpers with the other tests. start builds
 * the activity at a chosen API level, awaitCopy pumps the main looper until the activity sets
 * flg_back_key, and Page plays the page's half of Cordova's bridge. The start test uses them in
 * order: settings from system properties, then the activity, then the splash and load checks on a
 * moved looper clock, and then, only if calls were given, the Wi-Fi address, a Page and each call
 * in turn. Page keeps two ordered maps keyed by callback id, which exec and read fill and await
 * polls.
 */
package com.dalratix.avsetupguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, with Robolectric as the host: starts MainActivity as Android's launcher does
 * and prints what a user would see. Run only when asked: mvn -B -q test -Dtest=AppLauncher
 * Settings: -Dapi=15 starts it on Android 4.0.3; -Ddisplay=QUALIFIERS gives the display as
 * Robolectric qualifiers, e.g. w2560dp-h1600dp-land; -Dwifi=ADDRESS gives the Wi-Fi an address;
 * -Dcalls='ACTION [ARGS] ...' sends the page's calls in order, e.g. ssdp ["3000"] ync [...].
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** Builds MainActivity through create, start and resume, on the given API level (0: the host's). */
    static MainActivity start(int api) {
        // The host's SDK_INT is saved so that the finally block restores it even when setup
        // throws, and the faked level lasts only for building the activity.
        int sdk = Build.VERSION.SDK_INT;
        if (api > 0) {
            // Only api > 0 overrides the level; 0, which the start test gets from an unset api
            // property, keeps the host's level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api);
        }
        try {
            // setup() runs create, start and resume, so whatever MainActivity does in those
            // callbacks sees the faked level.
            return Robolectric.buildActivity(MainActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Runs the main looper until AssetCopyTask has called back; Back is swallowed until then. */
    static MainActivity awaitCopy(MainActivity activity) {
        // At most 1000 rounds of idle plus a 10 ms real sleep, about 10 s in all; the sleep gives
        // the background copy time, and idle delivers its callback on the main thread. The same
        // activity is returned whether or not the flag was ever set.
        for (int i = 0; i < 1000 && !activity.flg_back_key; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        return activity;
    }

    /** The splash layout shown, told by its background colour. */
    static String splashName(MainActivity activity, Dialog splash) {
        // The first child of the dialog's content is the layout the activity set.
        View shown = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // Its background colour is compared with freshly inflated splash and splash_2x, so the two
        // layouts must keep different colours for the name to come out right; null means neither
        // matched.
        for (int layout : new int[] {R.layout.splash, R.layout.splash_2x}) {
            View view = LayoutInflater.from(activity).inflate(layout, null);
            if (((ColorDrawable) view.getBackground()).getColor() == ((ColorDrawable) shown.getBackground()).getColor()) {
                return activity.getResources().getResourceEntryName(layout);
            }
        }
        return null;
    }

    static String loadedUrl(MainActivity activity) {
        // The WebView is found by id 100, and its shadow gives the last URL it was asked to load.
        return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
    }

    /** Gives the Wi-Fi connection the address, or no address when it is null. */
    static void setWifi(MainActivity activity, String address) throws Exception {
        // With null the info is left as newly made; PluginTest relies on this to make a search
        // fail with ERROR:SSDP:Network_Interface.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (address != null) {
            shadowOf(info).setInetAddress(InetAddress.getByName(address));
        }
        // Replaces the connection info that later getConnectionInfo calls on this WifiManager
        // return.
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * The page's side of Cordova's bridge, as cordova.js uses it: the gap_init prompt, then
     * _cordovaNative, or the prompt bridge where Cordova exposes no _cordovaNative (Android 4.0.3).
     */
    static class Page {
        /** Replies in the order they came, by callback id: "OK text" or "ERROR text". */
        final Map<String, String> replies = new LinkedHashMap<>();
        /**
         * Action name by callback id, in send order; exec numbers the ids from this map's size, so
         * they run Plugin1, Plugin2 and so on and never repeat within one Page.
         */
        final Map<String, String> actions = new LinkedHashMap<>();
        /**
         * When true, read prints each reply as it arrives; only the start test sets it.
         */
        boolean print;
        private final WebView webView;
        private final String origin;
        /**
         * The bridge secret from gap_init; every exec and poll passes it back.
         */
        private final int secret;
        /** Null where Cordova exposes no _cordovaNative. */
        private final ExposedJsApi nativeApi;

        Page(MainActivity activity) {
            webView = activity.findViewById(100);
            // Null switches exec and await to the prompt bridge.
            nativeApi = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
            // Fires the client callbacks of a finished page load before the bridge is used; origin
            // is read afterwards, and every prompt passes it as the page's URL.
            shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
            origin = shadowOf(webView).getLastLoadedUrl();
            // gap_init with bridge mode 0 answers with the secret as decimal text; if the answer
            // is not a number, parseInt throws and the test fails here.
            secret = Integer.parseInt(prompt("", "gap_init:0"));
        }

        private String prompt(String message, String defaultValue) {
            // The receiver is a no-op: the answer is read back from getStringResult after
            // onJsPrompt returns, so the chrome client must answer the prompt synchronously.
            JsPromptResult result = new JsPromptResult(done -> { });
            shadowOf(webView).getWebChromeClient().onJsPrompt(webView, origin, message, defaultValue, result);
            return result.getStringResult();
        }

        /** Sends one call as cordova.exec(ok, fail, "Plugin", action, args) does; returns its callback id. */
        String exec(String action, String args) throws Exception {
            // The first call is Plugin1, because the size is 0 before the put.
            String callbackId = "Plugin" + (actions.size() + 1);
            actions.put(callbackId, action);
            // Either bridge may return queued messages with the call, so they are read at once and
            // a reply can be stored before await is called. The prompt form carries the args as
            // its message and "gap:" plus the JSON array [secret, "Plugin", action, id] as its
            // default.
            read(nativeApi != null
                ? nativeApi.exec(secret, "Plugin", action, callbackId, args)
                : prompt(args, "gap:" + new JSONArray(Arrays.asList(secret, "Plugin", action, callbackId))));
            return callbackId;
        }

        /** Polls Cordova for replies until callbackId has one or millis have passed; gives its reply or null. */
        String await(String callbackId, long millis) throws Exception {
            // A reply already read skips the loop. With millis 0 no poll is made, so only replies
            // that came back with exec are seen, which is how the tests check calls that answer at
            // once.
            long end = System.currentTimeMillis() + millis;
            while (!replies.containsKey(callbackId) && System.currentTimeMillis() < end) {
                sleep(20);
                // One poll reads every waiting message, so replies to other ids are stored too and
                // later awaits find them without polling.
                read(nativeApi != null ? nativeApi.retrieveJsMessages(secret, false) : prompt("0", "gap_poll:" + secret));
            }
            return replies.get(callbackId);
        }

        /** Each message is its length, a space, then S or F, keep-callback, status, callback id and payload. */
        private void read(String messages) {
            // Messages sit back to back, each after its length; a '*' where a length would start
            // ends the batch, and null or empty input reads nothing.
            for (int at = 0; messages != null && at < messages.length() && messages.charAt(at) != '*'; ) {
                int space = messages.indexOf(' ', at);
                // For "15 S01 Plugin1 sok", space is 2, the message is the next 15 characters,
                // "S01 Plugin1 sok", and at moves to 18 for the next message.
                String message = messages.substring(space + 1, at = space + 1 + Integer.parseInt(messages.substring(at, space)));
                String[] parts = message.split(" ", 3);
                // Other messages, such as script to run, are skipped; only S or F lines with a
                // callback id and a payload are stored.
                if ((message.charAt(0) == 'S' || message.charAt(0) == 'F') && parts.length == 3) {
                    // Only a payload starting with s loses its first letter, so "sok" becomes "ok"
                    // and any other payload keeps its type letter.
                    String text = parts[2].startsWith("s") ? parts[2].substring(1) : parts[2];
                    // A later message for the same id overwrites the reply but keeps the map's
                    // first insertion order.
                    replies.put(parts[1], (message.charAt(0) == 'S' ? "OK " : "ERROR ") + text);
                    if (print) {
                        System.out.println("Reply to " + actions.get(parts[1]) + ": " + replies.get(parts[1]));
                    }
                }
            }
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The sleep just ends early, with the thread's interrupt flag set again rather than an
            // exception thrown.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void start() throws Exception {
        String display = System.getProperty("display", "");
        if (!display.isEmpty()) {
            // Qualifiers are set before start because the activity reads its configuration while
            // it is created.
            RuntimeEnvironment.setQualifiers(display);
        }
        // A non-numeric api makes parseInt throw before anything starts.
        MainActivity activity = awaitCopy(start(Integer.parseInt(System.getProperty("api", "0"))));
        Dialog splash = activity.splashDialog;
        System.out.println("Splash: " + splashName(activity, splash) + (splash.isShowing() ? ", showing" : ""));
        System.out.println("Orientation asked: "
            + (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : "portrait"));
        System.out.println("Loaded: " + loadedUrl(activity));
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        // Moves the looper clock 3.1 s ahead, past the splash's dismissal, which MainActivityTest
        // places between 2.9 s and 3.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        System.out.println("After 3 s, splash " + (splash.isShowing() ? "still showing" : "gone"));

        String calls = System.getProperty("calls", "").trim();
        if (calls.isEmpty()) {
            return;
        }
        // An unset wifi property gives null, so searches fail with the network-interface error.
        setWifi(activity, System.getProperty("wifi"));
        Page page = new Page(activity);
        page.print = true;
        long wait = 5000;
        // calls is read as pairs of JSON values: an action, as a bare word or string, then its
        // argument array; a second value that is missing or is not an array throws.
        for (JSONTokener in = new JSONTokener(calls); in.more(); ) {
            String action = in.nextValue().toString();
            JSONArray args = (JSONArray) in.nextValue();
            System.out.println("Call: " + action + " " + args);
            page.exec(action, args.toString());
            if (action.equals("ssdp")) {
                // The wait covers the longest search time plus 5 s; for example, ssdp ["3000"]
                // makes it 8000 ms.
                wait = Math.max(wait, args.optLong(0) + 5000);
            }
        }
        // Late replies: a search replies after its time, a request within its time-outs.
        long end = System.currentTimeMillis() + wait;
        // All ids share one deadline, in send order; once it passes, each remaining await gets a
        // zero or negative time and only reports replies already read.
        for (String callbackId : page.actions.keySet()) {
            if (page.await(callbackId, end - System.currentTimeMillis()) == null) {
                System.out.println("No reply to " + page.actions.get(callbackId));
            }
        }
    }
}
