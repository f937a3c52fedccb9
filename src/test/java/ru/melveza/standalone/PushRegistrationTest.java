package ru.melveza.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;

import chatserver.ChatServer;

import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushRegistrationTest extends AppHost {
    private static final String SESSION = "q3Vb7kWmZ0sT_fA2-xYc9LpNdE4hJ6rUoI8gKw1Bt5M";
    private ChatServer server;

    @Before
    public void startTheServerAndSignIn() throws Exception {
        server = ChatServer.start(1, Files.createTempFile("alga", ".apk"));
        signIn(SESSION);
    }

    /**
     * The page's session cookie, as the site sets it.
     */
    private static void signIn(String session) {
        CookieManager.getInstance().setCookie("https://chat-pilot.example/tandem-open/", "alga_tandem_pilot=" + session);
    }

    @After
    public void stopTheServer() {
        server.stop();
    }

    private boolean registered() {
        return activity.getSharedPreferences("alga_push_state", Context.MODE_PRIVATE).getBoolean("registered", false);
    }

    /**
     * Coming back to the app checks the push state again.
     */
    private void comeBack() {
        controller.pause().resume();
    }

    @Test
    public void signedInRegistersTheTokenAndSigningOutDeletesIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        await(() -> server.token(SESSION) != null && registered());
        String first = server.token(SESSION);
        CookieManager.getInstance().removeAllCookies(null);
        comeBack();
        assertFalse(registered());
        signIn(SESSION);
        comeBack();
        await(() -> !first.equals(server.token(SESSION)) && registered());
    }

    @Test
    public void theSameCookieIsSentOnceAMinute() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        await(() -> server.token(SESSION) != null);
        String first = server.token(SESSION);
        // From here on, a registration carries a new token.
        FirebaseMessaging.getInstance().deleteToken();
        comeBack();
        idle(0);
        String other = SESSION.replace('q', 'Q');
        signIn(other);
        comeBack();
        // Registrations go out one after another, so the first session's would have come before.
        await(() -> server.token(other) != null);
        assertEquals(first, server.token(SESSION));
    }

    @Test
    public void withNotificationsOffItPromptsOnceSendsNothingAndShowsHelp() throws Exception {
        launch();
        assertEquals(44, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(View.VISIBLE, helpBar().getVisibility());
        controller.pause().stop().destroy();
        launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        idle(0);
        Thread.sleep(1000);
        assertNull(server.token(SESSION));
    }
}
