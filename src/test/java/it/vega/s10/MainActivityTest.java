/*
 * Drives MainActivity under Robolectric, with ShadowTextToSpeech as the engine and
 * InteractionsServer as the cloud endpoint. Every test goes through start(), which builds the
 * activity and then fires the engine's init listener with SUCCESS itself. Cloud cases store the
 * server's URL in preferences, click speak and poll until the status line is filled. Local cases
 * poll the engine's spoken text instead.
 */
package it.vega.s10;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.EditText;
import android.widget.TextView;

import interactions.InteractionsServer;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** The voice's start, stream, local hour, voice choice, stop and shutdown, through MainActivity; the test plays the TTS engine's part. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Their locales' language matches the literal that MaleVoice compares with.
    private static final Voice LOCAL = voice("it-it-x-itd-local", new Locale("", "IT"));
    private static final Voice FEMALE = voice("it-it-x-itb-female", new Locale("", "IT"));
    private InteractionsServer server;

    /**
     * All test voices share high quality, normal latency, no network and no features, so only name
     * and locale tell them apart.
     */
    private static Voice voice(String name, Locale locale) {
        return new Voice(name, locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet());
    }

    @Before public void engineVoices() {
        ShadowTextToSpeech.addVoice(FEMALE);
        ShadowTextToSpeech.addVoice(LOCAL);
        ShadowTextToSpeech.addVoice(voice("en-us-x-iom-local", Locale.US));
    }

    @After public void stopServer() { if (server != null) server.stop(); }

    /**
     * This is the file whose keys the code under test uses. Values written here outlive a
     * destroyed activity, which the restart tests depend on.
     */
    private static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("vega-voice", Context.MODE_PRIVATE); }

    /**
     * Always the shadow of the newest TextToSpeech, so after a restart it points at the new
     * activity's engine. A test that needs the old engine keeps its own reference.
     */
    private static ShadowTextToSpeech engine() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()); }

    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Reports a successful init, then drains the main looper so that anything posted to it
        // runs before the test looks at the engine.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(getMainLooper()).idle();
        return c;
    }

    private static void speak(MainActivity a, String key, String text) {
        ((EditText) a.findViewById(R.id.key)).setText(key);
        ((EditText) a.findViewById(R.id.text)).setText(text);
        a.findViewById(R.id.speak).performClick();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, and idles the main looper each round
        // so status updates posted from vega-speak get run. On timeout the final assert fails the
        // test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { Thread.sleep(10); shadowOf(getMainLooper()).idle(); }
        assertTrue(done.getAsBoolean());
    }

    private String spoken(MainActivity a, String key, String text) throws Exception {
        server = new InteractionsServer();
        // commit writes synchronously, so the endpoint is stored before the click starts the
        // worker thread.
        prefs().edit().putString("endpoint", server.url()).commit();
        speak(a, key, text);
        TextView status = a.findViewById(R.id.status);
        // The status starts empty, so any text means the worker has finished, with either the
        // delay or an error message.
        waitFor(() -> status.length() > 0);
        return status.getText().toString();
    }

    @Test public void startSetsItalianRatePitchAndDefaultVoice() {
        start();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(Locale.ITALY, engine().getCurrentLanguage());
        // TextToSpeech keeps rate and pitch as hundredths in its private params bundle, so 108 and
        // 94 mean 1.08 and 0.94.
        assertEquals(108, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(94, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        // LOCAL is expected with no choice saved, even though FEMALE was registered first.
        assertEquals(LOCAL, engine().getCurrentVoice());
    }

    @Test public void parlaStreamsCloudSpeechAndShowsTheDelay() throws Exception {
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        // Only a delay text with a whole number of milliseconds passes; an error message would not
        // match.
        assertTrue(spoken(start().get(), "key", "Buongiorno, sono pronto.").matches("Audio dopo \\d+ ms"));
        assertTrue(played.get() > 24000);
    }

    @Test public void refusedKeyIsShown() throws Exception {
        // The empty key draws a 401 from the server, and the text shown is the exception message,
        // so this pins its format.
        assertEquals("TTS stream: 401", spoken(start().get(), "", "Ciao"));
    }

    @Test public void localVoiceSpeaksForAnHourAlsoAfterRestart() throws Exception {
        ActivityController<MainActivity> first = start();
        first.get().findViewById(R.id.local).performClick();
        // 3_500_000 ms is about 58 minutes, which leaves slack below the hour for the time between
        // click and check.
        assertTrue(prefs().getLong("local_until", 0) > System.currentTimeMillis() + 3_500_000);
        first.destroy();
        // No server is started here; the second activity is expected to speak through the engine
        // using the hour saved by the first.
        speak(start().get(), "key", "Ciao a tutti");
        waitFor(() -> engine().getSpokenTextList().contains("Ciao a tutti"));
    }

    @Test public void chosenVoiceIsAppliedSavedPreviewedAndReappliedOnStart() {
        ActivityController<MainActivity> first = start();
        first.get().findViewById(R.id.voices).performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {FEMALE.getName(), LOCAL.getName()}, list.getItems());
        list.clickOnItem(0);
        assertEquals(FEMALE, engine().getCurrentVoice());
        // Choosing a voice also speaks a fixed sample phrase with it.
        assertEquals("Buonasera, sono Vega.", engine().getLastSpokenText());
        first.destroy();
        start();
        // After the restart, the saved choice must win over the LOCAL default.
        assertEquals(FEMALE, engine().getCurrentVoice());
    }

    @Test public void stopEndsLocalSpeech() throws Exception {
        MainActivity a = start().get();
        a.findViewById(R.id.local).performClick();
        speak(a, "key", "Una frase lunga");
        // Waits up to five seconds for local speech to begin, so that stop lands while the worker
        // is still speaking.
        for (int i = 0; i < 500 && engine().getLastSpokenText() == null; i++) Thread.sleep(10);
        Thread speaking = Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().equals("vega-speak")).findFirst().orElseThrow();
        a.findViewById(R.id.stop).performClick();
        // join waits at most five seconds, so a worker that stop failed to release fails the next
        // assert instead of hanging the run.
        speaking.join(5000);
        assertFalse(speaking.isAlive());
        assertTrue(engine().isStopped());
    }

    @Test public void destroyStopsAndShutsTheEngineDown() {
        ActivityController<MainActivity> c = start();
        ShadowTextToSpeech engine = engine();
        c.destroy();
        assertTrue(engine.isStopped());
        assertTrue(engine.isShutdown());
    }
}
