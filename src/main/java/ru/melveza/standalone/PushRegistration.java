/*
 * Keeps Firebase push registration in step with the chat site's session cookie and the user's
 * notification settings. The constructor creates a high-importance channel whose lock-screen view
 * is private. check, called by the activity, prompts once for notification permission and toggles
 * the help UI. If the session cookie is present and notifications are on, it fetches the FCM token
 * and POSTs it with the cookie on a single background thread; when the cookie is gone, it clears
 * the registered flag and deletes the token. sessionInProgress and checkAfter limit repeat
 * registrations for the same cookie to one per minute.
 */
package ru.melveza.standalone;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PushRegistration {
    private static final String CHANNEL = "alga_chat_push";
    private static final String SITE = "https://chat-pilot.example/tandem-open/";
    static final int REQUEST_PUSH = 44;
    private final MainActivity owner;
    private final SharedPreferences prefs;
    private final NotificationManager manager;
    /**
     * Cookie string of the last registration attempt; together with checkAfter it suppresses
     * another attempt for the same cookie within 60 s.
     */
    private String sessionInProgress;
    private long checkAfter;
    /**
     * Static single-thread executor, so registration posts run one at a time, off the main thread.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    PushRegistration(MainActivity owner) {
        this.owner = owner;
        prefs = owner.getSharedPreferences("alga_push_state", Context.MODE_PRIVATE);
        manager = owner.getSystemService(NotificationManager.class);
        if (manager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Новые сообщения", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Оповещения из чатов «АЛҒА» без текста переписки.");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Below API 33 there is no runtime notification permission, so this is always false there.
     */
    private boolean missingPermission() {
        return Build.VERSION.SDK_INT >= 33 && owner.checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }

    private boolean appEnabled() {
        return manager != null && !missingPermission() && manager.areNotificationsEnabled();
    }

    private boolean channelEnabled() {
        if (manager == null) return false;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        // The user can switch off only this channel; IMPORTANCE_NONE counts as off.
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    void openSettings() {
        // Opens the channel page only when app-level notifications are on but this channel is off,
        // otherwise the app page; if no activity handles it, falls back to the app details screen.
        Intent intent = new Intent(appEnabled() && !channelEnabled()
            ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
            : Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, owner.getPackageName());
        if (Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS.equals(intent.getAction()))
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL);
        try {
            owner.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            owner.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + owner.getPackageName())));
        }
    }

    void check(boolean permissionResponse) {
        if (owner.isFinishing() || owner.isDestroyed()) return;
        // Prompts at most once across launches (stored "prompted"), and never while handling the
        // result of that prompt.
        boolean prompt = missingPermission() && !permissionResponse
            && !prefs.getBoolean("prompted", false);
        // Help is shown when notifications are off and no system prompt is about to appear.
        owner.showNotificationHelp(!prompt && (!appEnabled() || !channelEnabled()));
        if (prompt) {
            prefs.edit().putBoolean("prompted", true).apply();
            owner.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQUEST_PUSH);
        }
        String cookie = CookieManager.getInstance().getCookie(SITE);
        boolean signed = false;
        // Signed in only if some cookie part is exactly alga_tandem_pilot= followed by 43 URL-safe
        // Base64 characters.
        if (cookie != null)
            for (String part : cookie.split(";"))
                if (part.trim().matches("alga_tandem_pilot=[A-Za-z0-9_-]{43}")) signed = true;
        if (!signed) {
            // Acts only if a registration had succeeded before, so a signed-out check does not
            // repeatedly delete tokens.
            if (prefs.getBoolean("registered", false)) {
                prefs.edit().remove("registered").apply();
                sessionInProgress = null;
                checkAfter = 0;
                try {
                    FirebaseMessaging.getInstance().deleteToken();
                } catch (RuntimeException ignored) {}
            }
            return;
        }
        // checkAfter is reset so that, once notifications are enabled, the next check registers
        // immediately.
        if (!appEnabled() || !channelEnabled()) {
            checkAfter = 0;
            return;
        }
        // Example: the same cookie checked at t and again at t+30 s returns early; at t+61 s it
        // retries.
        if (cookie.equals(sessionInProgress) && System.currentTimeMillis() < checkAfter) return;
        sessionInProgress = cookie;
        checkAfter = System.currentTimeMillis() + 60_000;
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(owner, token -> {
                // Skips registration if the cookie changed while the token was being fetched, so
                // the token is never tied to a different session.
                if (!cookie.equals(CookieManager.getInstance().getCookie(SITE))) return;
                // Accepts only tokens of 32–4096 characters from the given set.
                if (token == null || !token.matches("[A-Za-z0-9_:\\-]{32,4096}")) return;
                NETWORK.execute(() -> {
                    // The flag is set only on HTTP 200; a failure leaves it unset and is retried
                    // after checkAfter passes.
                    if (register(cookie, token)) prefs.edit().putBoolean("registered", true).apply();
                });
            });
        } catch (RuntimeException ignored) {}
    }

    private boolean register(String cookie, String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)
                new URL(SITE + "api/android-push").openConnection();
            // Redirects are not followed, so a 3xx response counts as failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "AlgaAndroid/1 AlgaProduction/1");
            // Removes the trailing "/tandem-open/" from SITE, leaving scheme and host with no
            // trailing slash, the form an Origin header takes.
            connection.setRequestProperty("Origin", SITE.substring(0, SITE.length() - 1 - "tandem-open/".length()));
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            byte[] body = new JSONObject().put("token", token).put("enabled", true)
                .toString().getBytes(StandardCharsets.UTF_8);
            // The body length is known in advance, so it is sent with a fixed length rather than
            // chunked.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any status other than 200, or any exception, yields false.
            return connection.getResponseCode() == 200;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
