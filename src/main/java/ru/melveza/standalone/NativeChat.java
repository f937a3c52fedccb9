/*
 * Bridges a chat web page to the device microphone and a notification beep over a WebMessage
 * channel. bind hands one end of a channel to the page, which sends short JSON commands (record,
 * stop, cancel, check-update, tone) and receives JSON events back through send. A recording is one
 * MediaRecorder writing a temporary AAC file, tagged with a positive id chosen by the page and
 * held in active; finish ends it, then posts the file as Base64 or reports an error, and always
 * deletes the file. The 29-second auto-stop is posted to the main looper.
 */
package ru.melveza.standalone;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

final class NativeChat {
    private final MainActivity owner;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reads active only when it fires, so it ends whatever recording is current and keeps it; if
     * nothing is active, finish returns at once.
     */
    private final Runnable limit = () -> finish(this.active, true);
    private WebMessagePort port;
    private MediaRecorder recorder;
    private File file;
    /**
     * Id of the recording in progress, or 0 when idle, which is why every command requires id > 0.
     */
    private int active;
    private long started;
    private ToneGenerator tone;
    /**
     * elapsedRealtime of the last beep, used by the 750 ms throttle in playTone.
     */
    private long lastTone;
    /**
     * Set after one permission request so repeated record presses do not re-prompt until
     * permissionReturned clears it.
     */
    private boolean requestedPermission;

    NativeChat(MainActivity owner) {
        this.owner = owner;
    }

    /**
     * close() first ends any recording and drops the old port. Callbacks from an earlier port are
     * then ignored because each compares port with the endpoint it captured.
     */
    void bind(WebView view, Uri origin, String key) {
        close();
        WebMessagePort[] channel = view.createWebMessageChannel();
        port = channel[0];
        final WebMessagePort own = port;
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort endpoint, WebMessage msg) {
                // Drops messages from a replaced port, and any message when the owner reports the
                // view is not the chat page.
                if (port != own || !owner.chatPage(view)) return;
                try {
                    // Payloads over 150 characters are rejected before parsing; bad JSON or an
                    // unknown action falls through silently.
                    if (msg.getData() == null || msg.getData().length() > 150) return;
                    JSONObject data = new JSONObject(msg.getData());
                    int id = data.optInt("id", 0);
                    switch (data.optString("action")) {
                        case "record":
                            if (id > 0 && owner.hasWindowFocus()) start(id);
                            break;
                        case "stop":
                            if (id > 0) finish(id, true);
                            break;
                        case "cancel":
                            if (id > 0) finish(id, false);
                            break;
                        case "check-update":
                            if (owner.hasWindowFocus()) owner.checkAppUpdates();
                            break;
                        case "tone":
                            if (owner.hasWindowFocus()) playTone();
                            break;
                    }
                } catch (Exception ignored) {}
            }
        });
        try {
            // Transfers channel[1] to the page with key as the message data, delivered only to
            // origin; if posting throws, the port is closed so nothing keeps listening.
            view.postWebMessage(new WebMessage(key, new WebMessagePort[]{channel[1]}), origin);
        } catch (RuntimeException ignored) {
            close();
        }
    }

    /**
     * Builds the event JSON, e.g. send("clip", 7, b64) posts {"event":"clip","id":7,"data":b64};
     * nothing is sent once the port is null.
     */
    private void send(String event, int id, String clip) {
        if (port == null) return;
        try {
            JSONObject data = new JSONObject().put("event", event).put("id", id);
            if (clip != null) data.put("data", clip);
            port.postMessage(new WebMessage(data.toString()));
        } catch (Exception ignored) {}
    }

    private void start(int id) {
        // Only one recording at a time: a second record reports an error under the new id and
        // leaves the current one running.
        if (active != 0) {
            send("error", id, "Запись уже идёт.");
            return;
        }
        if (owner.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            send("error", id, "Разреши микрофон, затем ещё раз зажми кнопку записи.");
            if (!requestedPermission) {
                requestedPermission = true;
                owner.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 43);
            }
            return;
        }
        // Set before setup so the catch path's finish(id, false) matches and releases the partial
        // recorder and file.
        active = id;
        try {
            file = File.createTempFile("alga-voice-", ".m4a", owner.getCacheDir());
            // From API 31 the recorder is built with a context.
            recorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(owner) : new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Mono at 16 kHz and 32 kbit/s keeps clips small: 29 s × 32000 / 8 is about 116,000
            // bytes, under the 240,000-byte cap in finish.
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(32000);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            started = SystemClock.elapsedRealtime();
            // Armed only after start() succeeds, so failed setups never schedule an auto-stop.
            ui.postDelayed(limit, 29_000);
            send("recording", id, null);
        } catch (Exception e) {
            finish(id, false);
            send("error", id, "Не удалось начать запись. Проверь доступ к микрофону и попробуй снова.");
        }
    }

    private void finish(int id, boolean keep) {
        // Stale or mismatched ids are ignored, so a late stop after the auto-stop, or a cancel for
        // another id, does nothing.
        if (id == 0 || id != active) return;
        active = 0;
        ui.removeCallbacks(limit);
        File saved = file;
        file = null;
        // Clips shorter than 320 ms are discarded even when keep is true.
        boolean valid = keep && SystemClock.elapsedRealtime() - started >= 320;
        if (recorder != null) {
            try {
                // stop() throws when no usable audio was captured; that marks the clip invalid,
                // and release still runs.
                recorder.stop();
            } catch (RuntimeException e) {
                valid = false;
            } finally {
                recorder.release();
                recorder = null;
            }
        } else valid = false;
        try {
            // Accepts files of 24 to 240,000 bytes. A cancel (keep false) sends nothing on
            // failure.
            if (valid && saved != null && saved.length() >= 24 && saved.length() <= 240_000)
                send("clip", id, Base64.encodeToString(Files.readAllBytes(saved.toPath()), Base64.NO_WRAP));
            else if (keep)
                send("error", id, "Запись слишком короткая или не получилась. Удерживай кнопку чуть дольше.");
        } catch (Exception e) {
            if (keep) send("error", id, "Не удалось открыть запись.");
        } finally {
            // The temporary file is removed on every path, whether it was sent or not.
            if (saved != null) saved.delete();
        }
    }

    private void playTone() {
        NotificationManager notices = (NotificationManager)
            owner.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notices != null) {
            // Do Not Disturb set to "none" or "alarms only" suppresses the beep.
            int filter = notices.getCurrentInterruptionFilter();
            if (filter == NotificationManager.INTERRUPTION_FILTER_NONE
                || filter == NotificationManager.INTERRUPTION_FILTER_ALARMS) return;
        }
        long now = SystemClock.elapsedRealtime();
        // Throttle example: after a beep at t=1000, a request at 1500 is dropped and one at 1750
        // plays.
        if (now - lastTone < 750) return;
        AudioManager audio = (AudioManager) owner.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
            || audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) <= 0) return;
        try {
            // Created lazily and reused until close(); 65 is the volume on ToneGenerator's 0–100
            // scale.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 65);
            // Updated only after all silence checks pass, so suppressed requests do not delay the
            // next beep.
            lastTone = now;
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 220);
        } catch (RuntimeException ignored) {}
    }

    /**
     * When the app pauses, an active recording is discarded and the page is told why under that
     * recording's id.
     */
    void pause() {
        if (active != 0) {
            int id = active;
            finish(id, false);
            send("error", id, "Запись остановлена: приложение свернулось.");
        }
        if (tone != null) tone.stopTone();
    }

    void close() {
        // No-op when idle, because finish ignores id 0.
        finish(active, false);
        if (port != null) {
            try {
                port.close();
            } catch (RuntimeException ignored) {}
            port = null;
        }
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }

    /**
     * Called after the permission dialog returns, so a later denied attempt may prompt again.
     */
    void permissionReturned() {
        requestedPermission = false;
    }
}
