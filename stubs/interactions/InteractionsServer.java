/*
 * Stand-in for the cloud speech endpoint that MaleVoice posts to (POST /v1beta/interactions), for the tests
 * and for runs on machines that cannot reach the real one. It listens on 127.0.0.1 at a free port, refuses a
 * missing or empty x-goog-api-key with 401, and speaks the text of "input" (after the instruction's ": ") for
 * real with espeak-ng's Italian voice, turned by sox into mono signed 16-bit little-endian PCM at 24000 Hz.
 * "stream": true answers with Server-Sent Events of audio deltas, then [DONE]; otherwise with one JSON answer.
 */
package interactions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InteractionsServer {
    private static final int CHUNK = 9600;
    private final HttpServer server;

    public InteractionsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1beta/interactions", this::handle);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1beta/interactions"; }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        try {
            String key = x.getRequestHeaders().getFirst("x-goog-api-key");
            // Any non-empty key is accepted here, unlike the real service, which checks the key
            // itself and refuses one it does not recognise.
            if (key == null || key.isEmpty()) { x.sendResponseHeaders(401, -1); return; }
            JSONObject request = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String input = request.getString("input");
            String text = input.substring(input.indexOf(": ") + 2);
            byte[] pcm = text.isEmpty() ? new byte[0] : speak(text);
            Base64.Encoder base64 = Base64.getEncoder();
            if (request.optBoolean("stream")) {
                x.getResponseHeaders().set("Content-Type", "text/event-stream");
                x.sendResponseHeaders(200, 0);
                OutputStream out = x.getResponseBody();
                for (int off = 0; off < pcm.length; off += CHUNK) {
                    JSONObject delta = new JSONObject().put("type", "audio")
                        .put("data", base64.encodeToString(Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + CHUNK))));
                    send(out, new JSONObject().put("event_type", "step.delta").put("delta", delta).toString());
                }
                send(out, "[DONE]");
            } else {
                JSONObject audio = new JSONObject().put("type", "audio").put("data", base64.encodeToString(pcm));
                JSONObject step = new JSONObject().put("type", "model_output").put("content", new JSONArray().put(audio));
                byte[] body = new JSONObject().put("steps", new JSONArray().put(step)).toString().getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().set("Content-Type", "application/json");
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
            }
        } catch (Exception e) {
            x.sendResponseHeaders(500, -1);
        } finally { x.close(); }
    }

    private static void send(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static byte[] speak(String text) throws Exception {
        Path wav = Files.createTempFile("interactions-", ".wav"), raw = Files.createTempFile("interactions-", ".raw");
        try {
            run(text, "espeak-ng", "-v", "it", "--stdin", "-w", wav.toString());
            run("", "sox", wav.toString(), "-t", "raw", "-r", "24000", "-e", "signed-integer", "-b", "16", "-c", "1", "-L", raw.toString());
            return Files.readAllBytes(raw);
        } finally { Files.delete(wav); Files.delete(raw); }
    }

    private static void run(String input, String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = p.getOutputStream()) { in.write(input.getBytes(StandardCharsets.UTF_8)); }
        if (p.waitFor() != 0) throw new IOException(command[0] + " failed");
    }
}
