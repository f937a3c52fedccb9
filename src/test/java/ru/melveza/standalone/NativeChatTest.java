package ru.melveza.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

public class NativeChatTest extends AppHost {
    @Before
    public void openTheChatPage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        launch();
        open(APP);
        answer("null");
    }

    private File[] recordings() {
        return activity.getCacheDir().listFiles((folder, name) -> name.startsWith("alga-voice-"));
    }

    /**
     * Writes into the recording's file as the encoder would.
     */
    private byte[] encode(int size) throws Exception {
        File[] files = recordings();
        assertEquals(1, files.length);
        byte[] audio = new byte[size];
        for (int i = 0; i < size; i++) audio[i] = (byte) i;
        Files.write(files[0].toPath(), audio);
        return audio;
    }

    @Test
    public void recordThenStopSendsTheClip() throws Exception {
        send("{\"action\":\"record\",\"id\":1}");
        assertEquals("{\"event\":\"recording\",\"id\":1}", lastEvent());
        send("{\"action\":\"record\",\"id\":2}");
        assertEquals("{\"event\":\"error\",\"id\":2,\"data\":\"Запись уже идёт.\"}", lastEvent());
        byte[] audio = encode(600);
        idle(320);
        send("{\"action\":\"stop\",\"id\":1}");
        JSONObject clip = new JSONObject(lastEvent());
        assertEquals("clip", clip.getString("event"));
        assertEquals(1, clip.getInt("id"));
        assertEquals(Base64.encodeToString(audio, Base64.NO_WRAP), clip.getString("data"));
        assertEquals(0, recordings().length);
    }

    @Test
    public void clipsTooShortOrOutOfBoundsAreErrorsAndTheLimitStopsByItself() throws Exception {
        String tooShort = "Запись слишком короткая или не получилась. Удерживай кнопку чуть дольше.";
        send("{\"action\":\"record\",\"id\":1}");
        encode(600);
        idle(319);
        send("{\"action\":\"stop\",\"id\":1}");
        assertEquals("{\"event\":\"error\",\"id\":1,\"data\":\"" + tooShort + "\"}", lastEvent());
        for (int size : new int[] {23, 240_001}) {
            send("{\"action\":\"record\",\"id\":2}");
            encode(size);
            idle(400);
            send("{\"action\":\"stop\",\"id\":2}");
            assertEquals("{\"event\":\"error\",\"id\":2,\"data\":\"" + tooShort + "\"}", lastEvent());
        }
        send("{\"action\":\"record\",\"id\":3}");
        encode(24);
        idle(28_999);
        assertEquals("{\"event\":\"recording\",\"id\":3}", lastEvent());
        idle(1);
        assertEquals("clip", new JSONObject(lastEvent()).getString("event"));
    }

    @Test
    public void cancelSendsNothingAndFreesTheRecorder() throws Exception {
        send("{\"action\":\"record\",\"id\":1}");
        encode(600);
        idle(400);
        send("{\"action\":\"cancel\",\"id\":1}");
        assertEquals("{\"event\":\"recording\",\"id\":1}", lastEvent());
        send("{\"action\":\"record\",\"id\":2}");
        assertEquals("{\"event\":\"recording\",\"id\":2}", lastEvent());
    }

    @Test
    public void pauseEndsTheRecordingWithItsError() {
        send("{\"action\":\"record\",\"id\":4}");
        controller.pause();
        assertEquals("{\"event\":\"error\",\"id\":4,\"data\":\"Запись остановлена: приложение свернулось.\"}", lastEvent());
    }

    @Test
    public void withoutTheMicrophoneItAsksOnceUntilTheDialogReturns() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        send("{\"action\":\"record\",\"id\":1}");
        assertEquals("{\"event\":\"error\",\"id\":1,\"data\":\"Разреши микрофон, затем ещё раз зажми кнопку записи.\"}", lastEvent());
        assertEquals(43, shadowOf(activity).getLastRequestedPermission().requestCode);
        permissionResult(43, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        send("{\"action\":\"record\",\"id\":2}");
        assertEquals(43, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void commandsNeedTheChatPageTheFocusAndAValidMessage() {
        for (String ignored : new String[] {"{\"action\":\"record\",\"id\":0}", "{\"action\":\"record\"", 
            "{\"action\":\"record\",\"id\":1,\"pad\":\"" + "x".repeat(150) + "\"}"}) {
            send(ignored);
            assertNull(ignored, lastEvent());
        }
        controller.windowFocusChanged(false);
        send("{\"action\":\"record\",\"id\":1}");
        assertNull(lastEvent());
        controller.windowFocusChanged(true);
        web.loadUrl(APP + "settings");
        send("{\"action\":\"record\",\"id\":1}");
        assertNull(lastEvent());
    }

    @Test
    public void toneIsThrottledAndSilencedBySettings() {
        // A phone that has been up for a while (Robolectric's clock starts at 100 ms), its
        // notification sound on.
        idle(750);
        NotificationManager notices = activity.getSystemService(NotificationManager.class);
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        send("{\"action\":\"tone\"}");
        send("{\"action\":\"tone\"}");
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        idle(750);
        send("{\"action\":\"tone\"}");
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        idle(750);
        notices.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        send("{\"action\":\"tone\"}");
        notices.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        send("{\"action\":\"tone\"}");
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        send("{\"action\":\"tone\"}");
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }
}
