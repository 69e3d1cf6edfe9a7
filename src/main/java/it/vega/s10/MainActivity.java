/*
 * Binds a screen of key and text fields, a status line and four buttons to one MaleVoice that
 * lives as long as the activity. The speak button reads both fields on the UI thread, then runs
 * the voice on a thread named vega-speak, which the tests find by that name. The delay or error
 * message from that thread reaches the status view only through runOnUiThread. onDestroy shuts the
 * voice down.
 */
package it.vega.s10;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

public final class MainActivity extends Activity {
    private MaleVoice voice;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        voice = new MaleVoice(this);
        EditText key = findViewById(R.id.key), text = findViewById(R.id.text);
        TextView status = findViewById(R.id.status);
        findViewById(R.id.speak).setOnClickListener(v -> {
            String k = key.getText().toString(), t = text.getText().toString();
            new Thread(() -> {
                try {
                    voice.speakStream(k, t);
                    long delay = voice.lastStartDelayMs();
                    // A negative delay means there is no figure to report, so the status keeps its
                    // old text.
                    if (delay >= 0) runOnUiThread(() -> status.setText(getString(R.string.delay, delay)));
                } catch (Exception e) { runOnUiThread(() -> status.setText(e.getMessage())); }
            }, "vega-speak").start();
        });
        findViewById(R.id.stop).setOnClickListener(v -> voice.stop());
        findViewById(R.id.local).setOnClickListener(v -> voice.useLocalForAnHour());
        findViewById(R.id.voices).setOnClickListener(v -> {
            String[] names = voice.italianVoices();
            new AlertDialog.Builder(this).setItems(names, (d, i) -> voice.selectVoice(names[i])).show();
        });
    }

    @Override protected void onDestroy() { voice.shutdown(); super.onDestroy(); }
}
