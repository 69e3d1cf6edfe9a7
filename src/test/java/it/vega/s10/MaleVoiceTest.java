/*
 * Calls MaleVoice directly, without an activity, against a fresh InteractionsServer whose URL goes
 * into the endpoint preference before any MaleVoice is built. Sound is observed two ways: bytes
 * written to AudioTrack are summed in played, and each MediaPlayer the code creates is collected
 * in players. Every media source is reported as 500 ms long with no preparation delay, so idling
 * the looper past that lets playback complete.
 */
package it.vega.s10;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import interactions.InteractionsServer;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Whole-audio fallback, WAV files and bundled clips, as a caller in it.vega.s10 runs them, against the stand-in endpoint. */
@RunWith(RobolectricTestRunner.class)
public class MaleVoiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicInteger played = new AtomicInteger();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private InteractionsServer server;

    @Before public void setUp() throws Exception {
        server = new InteractionsServer();
        prefs().edit().putString("endpoint", server.url()).commit();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        // The host's part: what it knows of the media it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After public void stopServer() { server.stop(); }

    private SharedPreferences prefs() { return context.getSharedPreferences("vega-voice", Context.MODE_PRIVATE); }

    @Test public void streamWithoutAudioSwitchesToWholeAudio() throws Exception {
        // Empty text gives an event stream with no audio before [DONE], which MaleVoice turns into
        // this exception.
        assertEquals("TTS stream senza audio",
            assertThrows(IllegalStateException.class, () -> new MaleVoice(context).speakStream("key", "")).getMessage());
        // The failure is recorded in preferences, so it outlives the instance that hit it.
        assertTrue(prefs().getBoolean("stream_failed", false));
        // A new instance reads the flag and fetches the whole audio instead of a stream.
        MaleVoice restarted = new MaleVoice(context);
        restarted.speakStream("key", "Buongiorno");
        assertTrue(played.get() > 24000);
        // -1 marks that no stream start was timed; MainActivity then leaves the status unchanged.
        assertEquals(-1, restarted.lastStartDelayMs());
    }

    @Test public void tooShortAudioIsRefused() {
        assertEquals("Audio non valido",
            assertThrows(IllegalStateException.class, () -> new MaleVoice(context).synthesize("key", ".")).getMessage());
    }

    @Test public void synthesizedSpeechPlaysFromAWavFileDeletedOnRelease() throws Exception {
        MaleVoice voice = new MaleVoice(context);
        byte[] pcm = voice.synthesize("key", "Buongiorno");
        voice.playPcm(pcm);
        // The player may only appear after main-looper work, so this idles the looper until one
        // exists, for up to five seconds.
        for (int i = 0; i < 500 && players.isEmpty(); i++) { Thread.sleep(10); shadowOf(getMainLooper()).idle(); }
        File[] files = context.getCacheDir().listFiles((dir, name) -> name.startsWith("vega-charon-"));
        assertEquals(1, files.length);
        byte[] wav = Files.readAllBytes(files[0].toPath());
        // The expected 44-byte WAV header has a RIFF size of pcm.length + 36 (44 minus the 8 bytes
        // before that field) and format 1. It also has one channel, 24000 Hz, a byte rate of 24000
        // × 1 × 2 = 48000, block align 2 and 16 bits.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".getBytes(US_ASCII)).putInt(pcm.length + 36).put("WAVEfmt ".getBytes(US_ASCII)).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(24000).putInt(48000).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(US_ASCII)).putInt(pcm.length);
        assertArrayEquals(header.array(), Arrays.copyOf(wav, 44));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
        // The player is given the file's path, not the bytes.
        assertEquals(DataSource.toDataSource(files[0].getAbsolutePath()), players.get(0).getDataSource());
        // One second covers the 500 ms the provider reports, so playback completes, and the file,
        // deleted on release, must be gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(files[0].exists());
    }

    @Test public void bundledClipPlays() {
        new MaleVoice(context).playAsset("ciao.wav");
        shadowOf(getMainLooper()).idle();
        // A single idle is enough for the clip's player to reach STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }
}
