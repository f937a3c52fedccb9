package ru.melveza.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import chatserver.ChatServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AppUpdatesTest extends AppHost {
    private final byte[] apk = "PK\3\4 a newer build of the app".getBytes();
    private ChatServer server;

    @Before
    public void openTheChatPage() {
        // Each test has its own cache folder, but one FileProvider class, which keeps the folders it
        // found for the process's life.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        open(APP);
        answer("null");
    }

    @After
    public void stopTheServer() {
        if (server != null) server.stop();
    }

    private void serve(int versionCode) throws Exception {
        Path file = Files.createTempFile("alga", ".apk");
        Files.write(file, apk);
        server = ChatServer.start(versionCode, file);
    }

    private void assertInstallerGetsTheApk(Intent installer) throws Exception {
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("ru.melveza.standalone.updates", installer.getData().getAuthority());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (InputStream input = activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, input.readAllBytes());
        }
    }

    @Test
    public void newerVersionGoesToTheInstaller() throws Exception {
        serve(2);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        send("{\"action\":\"check-update\"}");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertInstallerGetsTheApk(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installingWaitsForTheUnknownAppsPermission() throws Exception {
        serve(2);
        send("{\"action\":\"check-update\"}");
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(settings.intent, shadowOf(activity).getNextStartedActivity());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:ru.melveza.standalone", settings.intent.getDataString());
        assertEquals(MainActivity.UPDATE_PERMISSION_REQUEST, settings.requestCode);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertInstallerGetsTheApk(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        serve(1);
        send("{\"action\":\"check-update\"}");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("У тебя уже последняя версия АЛҒА.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getCacheDir(), "updates/alga.apk").exists());
    }

    @Test
    public void noServerEndsInTheFailureToast() throws Exception {
        send("{\"action\":\"check-update\"}");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Не получилось проверить обновление. Проверь интернет.", ShadowToast.getTextOfLatestToast());
    }
}
