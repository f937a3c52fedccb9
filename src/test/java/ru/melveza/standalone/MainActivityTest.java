package ru.melveza.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppHost {
    @Test
    public void launchLoadsTheAppHiddenOnTheLoadingColour() {
        launch();
        assertEquals(APP, shadowOf(web).getLastLoadedUrl());
        assertEquals(0f, web.getAlpha(), 0);
        assertEquals(0xff0a2117, shadowOf(web).getBackgroundColor());
        assertEquals(0xff181818, activity.getWindow().getStatusBarColor());
        assertEquals(0xff181818, activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void notificationOpensItsChatAtLaunchAndLater() {
        launch(new Intent().putExtra("alga_thread", THREAD));
        assertEquals(APP + "?chat=" + THREAD, shadowOf(web).getLastLoadedUrl());
        String other = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
        controller.newIntent(new Intent().putExtra("alga_thread", other));
        assertEquals(APP + "?chat=" + other, shadowOf(web).getLastLoadedUrl());
        controller.newIntent(new Intent().putExtra("alga_thread", THREAD.toUpperCase()));
        assertEquals(APP + "?chat=" + other, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void onlyTheOriginIsOpened() {
        launch();
        WebViewClient client = shadowOf(web).getWebViewClient();
        for (String url : new String[] {APP + "settings", "https://web-client.example:443/tandem-open/app.js"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url)));
            assertNull(url, client.shouldInterceptRequest(web, request(url)));
        }
        for (String url : new String[] {"https://other.example/tandem-open/", "http://web-client.example/tandem-open/",
            "https://user@web-client.example/tandem-open/", "https://web-client.example:8443/tandem-open/",
            APP + "auth/telegram-device/confirm"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url)));
            assertNotNull(url, client.shouldInterceptRequest(web, request(url)));
        }
    }

    @Test
    public void pagesAreStyledThenRevealed() throws Exception {
        launch();
        String look = asset("wordmark.js") + "\n" + asset("ui-palette.js") + "\n" + asset("entry-glass.js") + "\n" + asset("app-glass.js");
        String injected = open(APP + "auth/account");
        assertTrue(injected.contains(look));
        assertFalse(injected.contains(asset("native-chat.js")));
        answer("null");
        idle(600);
        assertEquals(1f, web.getAlpha(), 0);
        assertTrue(open(APP).contains(look + "\n})();\n(" + asset("native-chat.js") + ")(\""));
        assertEquals(0f, web.getAlpha(), 0);
        answer("null");
        open(APP + "?chat=" + THREAD);
        idle(600);
        assertEquals(0f, web.getAlpha(), 0);
        shadowOf(web).getWebViewClient().onReceivedError(web, request(APP), null);
        assertEquals(1f, web.getAlpha(), 0);
        assertEquals("Не удалось загрузить АЛҒА. Проверь интернет.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageGetsTheMicrophoneOnlyThroughOneRequest() {
        // With notifications allowed, no push prompt stands open when the page asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Ask first = new Ask("https://web-client.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(first);
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        Ask second = new Ask("https://web-client.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(second);
        assertEquals("denied", second.answer);
        permissionResult(42, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", first.answer);

        Ask cancelled = new Ask("https://web-client.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(cancelled);
        chrome.onPermissionRequestCanceled(cancelled);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Ask granted = new Ask("https://web-client.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(granted);
        assertEquals("granted", granted.answer);
        assertNull(cancelled.answer);
        for (Ask other : new Ask[] {new Ask("https://other.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE),
            new Ask("https://web-client.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE),
            new Ask("https://web-client.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)}) {
            chrome.onPermissionRequest(other);
            assertEquals("denied", other.answer);
        }
    }

    @Test
    public void notificationHelpBarOpensSettingsAndHidesForGood() {
        launch();
        assertEquals(View.VISIBLE, helpBar().getVisibility());
        ViewGroup bar = (ViewGroup) helpBar();
        bar.getChildAt(1).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        manager.deleteNotificationChannel("alga_chat_push");
        manager.createNotificationChannel(new NotificationChannel("alga_chat_push", "Новые сообщения", NotificationManager.IMPORTANCE_NONE));
        bar.getChildAt(1).performClick();
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("alga_chat_push", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        bar.getChildAt(2).performClick();
        assertEquals(View.GONE, helpBar().getVisibility());
        controller.pause().resume();
        assertEquals(View.GONE, helpBar().getVisibility());
    }

    @Test
    public void backLeavesTheAccountPageThenStepsBackThenMinimizesOnSecondPress() throws Exception {
        launch();
        open(APP + "auth/account");
        activity.onBackPressed();
        assertEquals(APP, shadowOf(web).getLastLoadedUrl());
        open(APP + "?chat=" + THREAD);
        answer("null");
        activity.onBackPressed();
        assertEquals("(" + asset("system-back.js") + ")()", shadowOf(web).getLastEvaluatedJavascript());
        answer("\"back\"");
        assertNull(ShadowToast.getLatestToast());
        activity.onBackPressed();
        answer("\"root\"");
        assertEquals("Нажми «Назад» ещё раз, чтобы свернуть АЛҒА", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        answer("\"root\"");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void otherPagesNeedTwoPressesWithinTwoSeconds() {
        launch();
        open(APP + "settings");
        activity.onBackPressed();
        idle(2000);
        activity.onBackPressed();
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        idle(1999);
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void destroyReleasesTheWebView() {
        launch();
        WebView page = web;
        controller.pause().stop().destroy();
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertNull(page.getParent());
    }

    /**
     * A page's permission request, as the WebView hands it to the WebChromeClient.
     */
    static final class Ask extends PermissionRequest {
        private final String origin;
        private final String[] resources;
        String answer;

        Ask(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }
}
