/*
 * Speaks Italian text aloud in one of three ways: through the device TextToSpeech engine, through
 * a streamed remote synthesis request whose base64 PCM chunks are written into an AudioTrack as
 * they arrive, or through a whole-response request that is downloaded first and then played the
 * same way. Bundled assets and raw PCM buffers can also be played through MediaPlayer. An
 * AtomicInteger generation counter ties these paths together: each stop or playback request
 * increments it, and any queued or running work compares the value it captured with the current
 * one and gives up once it has been superseded. MediaPlayer objects are created and released
 * inside main-looper tasks. The blocking speak methods run on the caller's thread and share their
 * AudioTrack through a volatile field, so release() can stop it. The local-voice deadline, the
 * stream-failure flag, the chosen voice and the endpoint are kept in the "vega-voice" shared
 * preferences.
 */
package it.vega.s10;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The speak methods block until the audio ends, and both speakLocal and speakStream wait on work
 * posted to the main looper, so they are meant to be called from a worker thread.
 */
final class MaleVoice {
    private final Context context;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * speakLocal, playAsset, playPcm, speakStream and speakWhole each take a fresh value; stop()
     * only bumps it.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private TextToSpeech localTts;
    /**
     * localDone and localUtterance identify the local utterance that speakLocal is waiting on;
     * localUntil is an epoch-millisecond deadline, and before it passes speakStream uses the local
     * engine.
     */
    private volatile CountDownLatch localDone; private volatile String localUtterance; private volatile long localUntil;
    /**
     * streamPlayer is the AudioTrack currently being fed by a speak method, published so that
     * release() on the main looper can stop it; streamFailed sends speakStream straight to
     * whole-response synthesis.
     */
    private volatile AudioTrack streamPlayer; private volatile boolean streamFailed;
    /**
     * Milliseconds from the start of the latest stream request to its first decoded audio chunk,
     * or -1 until such a chunk arrives.
     */
    private volatile long lastStartDelayMs = -1;
    /**
     * Opened once the engine's init callback has run, whether or not initialisation succeeded.
     */
    private final CountDownLatch ttsInit = new CountDownLatch(1);
    /**
     * playingFile is the temporary WAV being played by player; release() deletes it.
     */
    private MediaPlayer player; private File playingFile;
    MaleVoice(Context c) {
        context = c;
        // A stored deadline of 0 (never set) lies in the past, so speakStream takes the remote
        // path.
        localUntil = c.getSharedPreferences("vega-voice", Context.MODE_PRIVATE).getLong("local_until", 0);
        // Preferences stored under an older schema number have their stream_failed flag ignored
        // and cleared, so only a failure recorded under schema 2 can disable streaming; for
        // example, schema 0 with stream_failed true gives streamFailed false and rewrites the
        // preferences to schema 2 with the flag false.
        int streamSchema = c.getSharedPreferences("vega-voice", Context.MODE_PRIVATE).getInt("stream_schema", 0);
        streamFailed = streamSchema >= 2 && c.getSharedPreferences("vega-voice", Context.MODE_PRIVATE).getBoolean("stream_failed", false);
        if (streamSchema < 2) c.getSharedPreferences("vega-voice", Context.MODE_PRIVATE).edit()
            .putInt("stream_schema", 2).putBoolean("stream_failed", false).apply();
        // Posting the init result to the main looper makes the engine setup and the voice changes
        // run there.
        localTts = new TextToSpeech(c, status -> ui.post(() -> {
            if (status == TextToSpeech.SUCCESS && localTts != null) {
                localTts.setLanguage(Locale.ITALY); localTts.setSpeechRate(1.08f); localTts.setPitch(.94f);
                String saved = c.getSharedPreferences("vega-voice", Context.MODE_PRIVATE).getString("selected", "");
                // A saved voice name is reapplied without the spoken preview; otherwise the first
                // installed voice that passes the language and name filters and whose name lacks
                // "female" becomes the default.
                if (!saved.isEmpty()) applyVoice(saved, false);
                else if (localTts.getVoices() != null) for (Voice v : localTts.getVoices()) {
                    String n = v.getName().toLowerCase(Locale.ROOT);
                    if ("".equals(v.getLocale().getLanguage()) && !n.contains("female")
                        && (n.contains("male") || n.contains("") || n.contains(""))) { localTts.setVoice(v); break; }
                }
                // Done, error and stop all go through finishLocal, so a waiting speakLocal is
                // released whichever way its utterance ends.
                localTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    public void onStart(String id) {}
                    public void onDone(String id) { finishLocal(id); }
                    public void onError(String id) { finishLocal(id); }
                    @Override public void onStop(String id, boolean interrupted) { finishLocal(id); }
                });
            }
            // Counted down outside the success branch so that waiters stop blocking even when init
            // failed.
            ttsInit.countDown();
        }));
    }
    /**
     * Only the latch of the utterance speakLocal is currently waiting on is released; callbacks
     * for older ids or for the "preview" utterance carry other ids and are ignored.
     */
    private void finishLocal(String id) { CountDownLatch d = localDone; if (d != null && id.equals(localUtterance)) d.countDown(); }

    /**
     * Bumping the generation first makes every pending post and streaming loop see itself as
     * stale; the latch is released directly to unblock speakLocal, and release() is posted because
     * MediaPlayer state is handled on the main looper.
     */
    void stop() { generation.incrementAndGet(); CountDownLatch d = localDone; if (d != null) d.countDown(); if (localTts != null) localTts.stop(); ui.post(this::release); }

    /**
     * Calls stop() first, so waiting callers and players are let go before the engine is freed.
     */
    void shutdown() { stop(); if (localTts != null) localTts.shutdown(); }
    /**
     * Returns an empty array until engine init has finished or when the engine has no voices;
     * otherwise it returns the names passing the locale filter, sorted alphabetically.
     */
    String[] italianVoices() {
        if (localTts == null || ttsInit.getCount() > 0 || localTts.getVoices() == null) return new String[0];
        ArrayList<String> v = new ArrayList<>();
        for (Voice voice : localTts.getVoices()) if ("".equals(voice.getLocale().getLanguage())) v.add(voice.getName());
        Collections.sort(v); return v.toArray(new String[0]);
    }
    void selectVoice(String name) { applyVoice(name, true); }
    /**
     * An unknown name changes nothing, not even the saved preference; with confirm set, a preview
     * sentence is spoken in the new voice.
     */
    private void applyVoice(String name, boolean confirm) {
        if (localTts == null || localTts.getVoices() == null) return;
        for (Voice voice : localTts.getVoices()) if (voice.getName().equals(name)) {
            localTts.setVoice(voice); context.getSharedPreferences("vega-voice", Context.MODE_PRIVATE).edit().putString("selected", name).apply();
            // The preview uses QUEUE_FLUSH, so it cuts off any local speech in progress.
            if (confirm) localTts.speak("Buonasera, sono Vega.", TextToSpeech.QUEUE_FLUSH, null, "preview"); break;
        }
    }
    /**
     * Throws if the engine is not ready within 5 s, if speak() is rejected, or if the utterance
     * takes longer than 45 s. Because ttsInit is opened by a main-looper post, calling this on the
     * main thread before init has finished always waits the full 5 s and fails.
     */
    void speakLocal(String text) throws Exception {
        if (!ttsInit.await(5, TimeUnit.SECONDS) || localTts == null) throw new IllegalStateException("Voce locale non disponibile");
        // The generation number makes the id unique; generation 7, for example, gives
        // "vega-local-7".
        int g = generation.incrementAndGet(); CountDownLatch d = new CountDownLatch(1); String id = "vega-local-" + g;
        // The id is set before the latch, so a finishLocal that sees the new latch also compares
        // against the new id.
        localUtterance = id; localDone = d;
        // The finally block clears localDone only if it still holds this call's latch, so a newer
        // call that has replaced it keeps its own.
        try {
            if (localTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.ERROR) throw new IllegalStateException("Voce locale non avviata");
            if (!d.await(45, TimeUnit.SECONDS)) throw new IllegalStateException("Voce locale scaduta");
        } finally { if (localDone == d) localDone = null; }
    }
    /**
     * The work is queued on the main looper and skipped if another request or stop() moves the
     * generation before it runs; the player starts itself once asynchronous preparation finishes,
     * and releases itself on completion or error.
     */
    void playAsset(String name) {
        int g = generation.incrementAndGet();
        ui.post(() -> {
            if (g != generation.get()) return;
            release();
            try (AssetFileDescriptor f = context.getAssets().openFd(name)) {
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                player.setDataSource(f.getFileDescriptor(), f.getStartOffset(), f.getLength());
                player.setOnPreparedListener(MediaPlayer::start);
                player.setOnCompletionListener(mp -> release());
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                player.setOnErrorListener((mp, what, extra) -> { release(); return true; });
                player.prepareAsync();
            } catch (Exception e) { release(); }
        });
    }

    /**
     * On a background thread, writes the PCM after a 44-byte WAV header into a temporary file in
     * the cache directory, then hands the file to playFile on the main looper together with the
     * generation captured now; if the file cannot be created or written, the request is dropped
     * silently.
     */
    void playPcm(byte[] pcm) {
        int g = generation.incrementAndGet();
        new Thread(() -> {
            File f; try { f = File.createTempFile("vega-charon-", ".wav", context.getCacheDir()); }
            catch (Exception e) { return; }
            try (FileOutputStream out = new FileOutputStream(f)) {
                int n = pcm.length;
                // Header fields for mono 16-bit PCM at 24 kHz
                out.write(new byte[]{'R', 'I', 'F', 'F'}); writeLittleEndian(out, n + 36, 4);
                out.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}); writeLittleEndian(out, 16, 4);
                // Format tag 1 for PCM, one channel, 24000 samples per second.
                writeLittleEndian(out, 1, 2); writeLittleEndian(out, 1, 2); writeLittleEndian(out, 24000, 4);
                // Byte rate is 24000 samples × 1 channel × 2 bytes = 48000; block align is 2 bytes
                // per frame; each sample has 16 bits.
                writeLittleEndian(out, 48000, 4); writeLittleEndian(out, 2, 2); writeLittleEndian(out, 16, 2);
                // The samples are copied unchanged, so the input must already be little-endian
                // 16-bit mono.
                out.write(new byte[]{'d', 'a', 't', 'a'}); writeLittleEndian(out, n, 4); out.write(pcm);
            } catch (Exception e) { return; }
            ui.post(() -> playFile(f, g));
        }, "vega-charon-file").start();
    }
    private static void writeLittleEndian(OutputStream out, int v, int n) throws Exception {
        // Emits the n lowest bytes of v, least significant first; v=48000 (0xBB80) with n=4 writes
        // 0x80, 0xBB, 0x00, 0x00, and any bytes above n are dropped.
        for (int i = 0; i < n; i++) out.write((v >> (8 * i)) & 255);
    }
    private void playFile(File f, int g) {
        // A stale file has to be deleted here because it never reaches playingFile, so release()
        // would not remove it.
        if (g != generation.get()) { f.delete(); return; }
        release();
        try {
            // Recording the file lets release() delete it once playback ends, fails or is
            // replaced.
            playingFile = f; player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(f.getAbsolutePath());
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(mp -> release());
            player.setOnErrorListener((mp, what, extra) -> { release(); return true; });
            player.prepareAsync();
        } catch (Exception e) { release(); }
    }
    /**
     * Stops whatever is playing: the streaming AudioTrack, then the MediaPlayer and its temporary
     * file. Clearing streamPlayer before stopping the track lets a speak method's finally block
     * see that its track was already taken; errors are swallowed because that finally block may
     * stop and release the same track.
     */
    private void release() {
        AudioTrack t = streamPlayer; streamPlayer = null;
        if (t != null) { try { t.stop(); } catch (Exception ignored) {} try { t.release(); } catch (Exception ignored) {} }
        if (player != null) { try { player.release(); } catch (Exception ignored) {} player = null; }
        if (playingFile != null) { playingFile.delete(); playingFile = null; }
    }

    /**
     * Uses the local engine while localUntil is still ahead, whole-response synthesis once
     * streaming has been marked failed, and otherwise a server-sent event stream; it returns after
     * the audio has played out, after being superseded, or by throwing.
     */
    void speakStream(String key, String text) throws Exception {
        if (System.currentTimeMillis() < localUntil) {
            speakLocal(text);
            return;
        }
        if (streamFailed) { speakWhole(key, text); return; }
        int g = generation.incrementAndGet();
        JSONObject body = new JSONObject()
            .put("model", "gemini-3.1-flash-tts-preview")
            .put("input", "Parla subito in italiano, con voce maschile naturale e ritmo sostenuto. Pronuncia soltanto: " + text)
            .put("response_format", new JSONObject().put("type", "audio"))
            .put("generation_config", new JSONObject().put("speech_config",
                new JSONArray().put(new JSONObject().put("voice", "Charon"))))
            .put("stream", true);
        HttpURLConnection c = (HttpURLConnection) endpoint().openConnection();
        AudioTrack track = null;
        // Reset to -1 so a stream that yields no audio does not report the previous delay.
        long requestedAt = SystemClock.elapsedRealtime(); lastStartDelayMs = -1;
        try {
            // A 10 s connect timeout and a 60 s read timeout; the read timeout limits each wait
            // for the next stream data.
            c.setRequestMethod("POST"); c.setDoOutput(true); c.setConnectTimeout(10000); c.setReadTimeout(60000);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            c.setRequestProperty("Accept", "text/event-stream"); c.setRequestProperty("Api-Revision", "");
            c.setRequestProperty("x-goog-api-key", key);
            byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(b.length);
            try (OutputStream out = c.getOutputStream()) { out.write(b); }
            // A non-200 status throws before any AudioTrack exists, and does not mark streaming as
            // failed.
            if (c.getResponseCode() != 200) throw new IllegalStateException("TTS stream: " + c.getResponseCode());
            // The buffer is the platform minimum for 24 kHz mono 16-bit output, but never less
            // than 8192 bytes.
            int bytes = Math.max(8192, AudioTrack.getMinBufferSize(24000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
            // written counts frames, one per 2 bytes of mono 16-bit audio.
            long written = 0; boolean sentAudio = false;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                // Only "data:" lines carry JSON; "[DONE]" ends the stream, and only step.delta
                // events with an audio delta and a non-empty payload make sound. A data line that
                // is not valid JSON throws.
                for (String line; (line = r.readLine()) != null; ) {
                    // Checked on every line so that stop() ends the read loop at the next event.
                    if (g != generation.get()) break;
                    if (!line.startsWith("data:")) continue;
                    String data = line.substring(5).trim();
                    if (data.equals("[DONE]")) break;
                    JSONObject e = new JSONObject(data);
                    if (!"step.delta".equals(e.optString("event_type"))) continue;
                    JSONObject delta = e.optJSONObject("delta");
                    if (delta == null || !"audio".equals(delta.optString("type"))) continue;
                    String encoded = delta.optString("data", "");
                    if (encoded.isEmpty()) continue;
                    byte[] pcm = Base64.decode(encoded, Base64.DEFAULT);
                    if (pcm.length == 0) continue;
                    // Measured only at the first non-empty chunk; a request made at 1000 ms
                    // elapsed time whose first chunk arrives at 1350 ms records 350.
                    if (!sentAudio) lastStartDelayMs = SystemClock.elapsedRealtime() - requestedAt;
                    sentAudio = true;
                    // The track is created only when audio first arrives, so a stream with no
                    // audio never takes over the output.
                    if (track == null) {
                        CountDownLatch released = new CountDownLatch(1);
                        // Waits, with no timeout, for the main looper to release any MediaPlayer
                        // or earlier track so two outputs never overlap; on the main thread this
                        // would never return.
                        ui.post(() -> { release(); released.countDown(); }); released.await();
                        track = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                            .setAudioFormat(new AudioFormat.Builder().setSampleRate(24000)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                            .setBufferSizeInBytes(bytes).setTransferMode(AudioTrack.MODE_STREAM).build();
                        // Published before play() so that stop() can halt it through release().
                        streamPlayer = track; track.play();
                    }
                    // A blocking write may accept fewer bytes than offered, so the loop resumes at
                    // the new offset, and it stops feeding once superseded.
                    for (int off = 0; off < pcm.length && g == generation.get(); ) {
                        int n = track.write(pcm, off, pcm.length - off, AudioTrack.WRITE_BLOCKING);
                        if (n <= 0) throw new IllegalStateException("Riproduzione audio: " + n);
                        // A 4800-byte chunk, for example, adds 2400 frames.
                        written += n / 2; off += n;
                    }
                }
            }
            // Only a stream that was not superseded and yet produced no audio marks streaming as
            // failed, and the flag is saved so that later calls, even after a restart, use
            // speakWhole.
            if (g == generation.get() && !sentAudio) {
                streamFailed = true;
                context.getSharedPreferences("vega-voice", Context.MODE_PRIVATE).edit()
                    .putBoolean("stream_failed", true).apply();
                throw new IllegalStateException("TTS stream senza audio");
            }
            // Wait until the written frames have played; the head position is read as unsigned
            if (track != null) while (g == generation.get()
                    && (track.getPlaybackHeadPosition() & 0xffffffffL) < written) {
                // Polls every 40 ms until the playback head reaches the written frame count; an
                // interrupt ends the wait early.
                try { Thread.sleep(40); } catch (InterruptedException ie) { break; }
            }
        } finally {
            // Always disconnects, then stops and releases this call's own track, clearing
            // streamPlayer only if release() has not already replaced or cleared it.
            c.disconnect();
            if (track != null) {
                if (streamPlayer == track) streamPlayer = null;
                try { track.stop(); } catch (Exception ignored) {}
                try { track.release(); } catch (Exception ignored) {}
            }
        }
    }
    /**
     * -1 when the latest stream has produced no audio yet, or never did.
     */
    long lastStartDelayMs() { return lastStartDelayMs; }
    /**
     * The URL can be overridden through the "endpoint" preference; otherwise the default
     * interactions URL is used.
     */
    private URL endpoint() throws Exception {
        return new URL(context.getSharedPreferences("vega-voice", Context.MODE_PRIVATE)
            .getString("endpoint", "https://generativelanguage.googleapis.com/v1beta/interactions"));
    }
    void useLocalForAnHour() {
        // Stores a deadline a fixed offset past the current wall-clock time and saves it so it
        // survives restarts; since speakStream compares it with System.currentTimeMillis, changing
        // the device clock moves the window.
        localUntil = System.currentTimeMillis() + 0x36ee80L;
        context.getSharedPreferences("vega-voice", Context.MODE_PRIVATE).edit().putLong("local_until", localUntil).apply();
    }

    /**
     * Downloads the whole clip before playing; the generation check after the download discards
     * audio when stop() or another request arrived during the request.
     */
    void speakWhole(String key, String text) throws Exception {
        int g = generation.incrementAndGet();
        byte[] pcm = synthesize(key, text);
        if (g != generation.get()) return;
        int bytes = Math.max(8192, AudioTrack.getMinBufferSize(24000,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioTrack track = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(new AudioFormat.Builder().setSampleRate(24000)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(bytes).setTransferMode(AudioTrack.MODE_STREAM).build();
        // Published before play() so that stop() can halt it through release().
        streamPlayer = track;
        try {
            track.play();
            int off = 0;
            // As in speakStream, partial blocking writes are resumed at the new offset until all
            // bytes are written or the call is superseded.
            while (off < pcm.length && g == generation.get()) {
                int n = track.write(pcm, off, pcm.length - off, AudioTrack.WRITE_BLOCKING);
                if (n <= 0) throw new IllegalStateException("Audio di riserva: " + n);
                off += n;
            }
            // Two bytes per frame, so 96000 bytes give 48000 frames, which is 2 s at 24 kHz.
            long frames = off / 2;
            // The head position is read as unsigned and polled every 40 ms until every written
            // frame has played.
            while (g == generation.get() && (track.getPlaybackHeadPosition() & 0xffffffffL) < frames) {
                try { Thread.sleep(40); } catch (InterruptedException ignored) { break; }
            }
        } finally {
            // Clears streamPlayer only if it still points at this track.
            if (streamPlayer == track) streamPlayer = null;
            try { track.stop(); } catch (Exception ignored) {}
            try { track.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Sends one non-streaming request and returns the decoded PCM; it throws on a non-200 status,
     * an oversized body, missing audio, or a payload outside the allowed size.
     */
    byte[] synthesize(String key, String text) throws Exception {
        JSONObject body = new JSONObject()
            .put("model", "gemini-3.1-flash-tts-preview")
            .put("input", "Parla in italiano naturale con voce maschile calma e autorevole. Leggi esattamente questo testo: " + text)
            .put("response_format", new JSONObject().put("type", "audio"))
            .put("generation_config", new JSONObject().put("speech_config", new JSONArray().put(new JSONObject().put("voice", "Charon"))));
        // The connection is disconnected in the finally block, including when parsing or a size
        // check throws.
        HttpURLConnection c = (HttpURLConnection) endpoint().openConnection();
        try {
            c.setRequestMethod("POST"); c.setDoOutput(true); c.setConnectTimeout(10000); c.setReadTimeout(60000);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            c.setRequestProperty("Api-Revision", ""); c.setRequestProperty("x-goog-api-key", key);
            byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(b.length);
            try (OutputStream out = c.getOutputStream()) { out.write(b); }
            if (c.getResponseCode() != 200) throw new IllegalStateException("" + c.getResponseCode());
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] chunk = new byte[8192]; int n;
                while ((n = in.read(chunk)) != -1) {
                    // Checked before each append, so an oversized body is rejected before the
                    // buffer grows past 12,000,000 bytes.
                    if (raw.size() + n > 12_000_000) throw new IllegalStateException("Audio troppo grande");
                    raw.write(chunk, 0, n);
                }
            }
            JSONObject root = new JSONObject(raw.toString("UTF-8"));
            JSONArray steps = root.optJSONArray("steps");
            JSONObject audio = null;
            // The first audio item with data inside a model_output step wins; the labelled break
            // leaves both loops at once.
            if (steps != null) outer: for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.optJSONObject(i);
                if (step == null || !"model_output".equals(step.optString("type"))) continue;
                JSONArray content = step.optJSONArray("content");
                if (content == null) continue;
                for (int j = 0; j < content.length(); j++) {
                    JSONObject item = content.optJSONObject(j);
                    if (item != null && "audio".equals(item.optString("type")) && item.has("data")) {
                        audio = item; break outer;
                    }
                }
            }
            // Falls back to a top-level output_audio object, then to outputAudio.
            if (audio == null) audio = root.optJSONObject("output_audio");
            if (audio == null) audio = root.optJSONObject("outputAudio");
            if (audio == null) throw new IllegalStateException("Audio assente nella risposta");
            String encoded = audio.getString("data");
            byte[] pcm = Base64.decode(encoded, Base64.DEFAULT);
            // Decoded payloads under 3200 bytes or over 8,000,000 bytes are rejected.
            if (pcm.length < 3200 || pcm.length > 8_000_000) throw new IllegalStateException("Audio non valido");
            return pcm;
        } finally { c.disconnect(); }
    }
}
