/*
 * The start: launches MainActivity under Robolectric, which stands for the phone, as the launcher
 * does; an optional chat id on the command line becomes a notification's "alga_thread" extra. It
 * gives the window focus and plays the WebView's part for the first load only (Robolectric's WebView
 * runs no page): onPageStarted and onPageFinished for the URL the app loaded, and the answer to the
 * injected script. Then it prints what the app did. It is no test; the test command does not run it.
 */
package ru.melveza.standalone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.shadows.ShadowWebView;

public class Start extends AppHost {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("alga.thread", args[0]);
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String thread = System.getProperty("alga.thread", "");
        if (!thread.isEmpty()) intent.putExtra("alga_thread", thread);
        launch(intent);
        ShadowWebView page = shadowOf(web);
        String url = page.getLastLoadedUrl();
        page.getWebViewClient().onPageStarted(web, url, null);
        page.getWebViewClient().onPageFinished(web, url);
        answer("null");
        idle(600);
        System.out.println("URL loaded: " + url);
        System.out.println("page revealed: " + (web.getAlpha() == 1f ? "yes" : "no"));
        System.out.println("notification help bar: "
            + (helpBar().getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
