/*
 * Plays the phone's and the WebView's part for the tests (Robolectric's WebView runs no page):
 * launches MainActivity as the launcher does, with the window focused, calls the app's WebViewClient
 * for a page load, answers the injected script, and holds the page's end of the message channel.
 */
package ru.melveza.standalone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    static final String APP = "https://web-client.example/tandem-open/";
    static final String THREAD = "0f8fad5b-d9cb-469f-a165-70867728950e";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        activity = controller.get();
        web = (WebView) layout().getChildAt(1);
    }

    void launch() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    ViewGroup layout() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    View helpBar() {
        return layout().getChildAt(0);
    }

    /**
     * Navigates to url as the WebView does and returns the script that the app injected.
     */
    String open(String url) {
        web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /**
     * The page answers the last script that the app evaluated.
     */
    void answer(String value) {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    /**
     * The page's end of the channel that NativeChat bound last.
     */
    RoboWebMessagePort page() {
        List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
        return ports.get(ports.size() - 1)[1];
    }

    void send(String message) {
        page().postMessage(new WebMessage(message));
    }

    String lastEvent() {
        List<String> events = page().getReceivedMessages();
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    String asset(String name) throws IOException {
        try (InputStream input = activity.getAssets().open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            input.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    /**
     * The system's permission dialog returns its answer for code.
     */
    void permissionResult(int code, String permission, int result) {
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
            new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until done, while the app's background threads work.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
