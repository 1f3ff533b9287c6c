/*
 * Exposes an offline speech recognizer to the web layer through Capacitor: status reports memory,
 * storage and per-model install and test state; download fetches a model, benchmark times it on a
 * bundled WAV, select stores the chosen model, and transcribe runs that model on base64 PCM audio.
 * Every plugin method checks the loaded flag that load sets. transcribe, benchmark and download go
 * through execute, which admits one task at a time and runs it on a single worker thread. The task
 * shares jobId, stage, currentModel, cancelled and segments with the native callbacks
 * onNativeProgress and onNativeSegment. Models are described by a bundled JSON catalogue with id,
 * file, bytes, sha256, bundled, memoryMB and label fields.
 */
package app.talsabex.offline;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Base64;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "TalsabexSpeech")
public class TalsabexSpeechPlugin extends Plugin {

    /**
     * Task body passed to execute; any Exception it throws becomes a rejection of the call.
     */
    private interface Work { void run() throws Exception; }

    // Speech tasks run one at a time on this worker thread.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by execute on admission and cleared in its finally block; select also refuses while it
     * is set.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Written by cancel and read on the worker and in native callbacks, hence volatile; every task
     * starts with it false.
     */
    private volatile boolean cancelled = false;
    /**
     * Echoed in progress events; cancel acts only when its jobId equals this value, and it is
     * emptied when a task ends.
     */
    private volatile String jobId = "";
    /**
     * stage and currentModel label progress events; execute sets both, and the task body updates
     * stage.
     */
    private String stage = "preparing";
    private String currentModel = "base";

    private SharedPreferences preferences;
    private File directory;
    private JSONArray catalogue;
    /**
     * Filled by onNativeSegment during nativeTranscribe; each task body replaces it with a new
     * array first.
     */
    private JSArray segments;
    private boolean loaded = false;

    @Override
    public void load() {
        try {
            System.loadLibrary("talsabex_speech");
            preferences = getContext().getSharedPreferences("speech", Context.MODE_PRIVATE);
            directory = new File(getContext().getFilesDir(), "speech");
            try (InputStream input = getContext().getAssets().open("speech/models.json")) {
                // SpeechAudio.read caps the catalogue at 1,048,576 bytes, the same limit it
                // applies to the benchmark asset.
                catalogue = new JSONArray(new String(SpeechAudio.read(input), StandardCharsets.UTF_8));
            }
            loaded = true;
        } catch (Exception | LinkageError ignored) {
            // The plugin stays unloaded; calls then report the missing engine.
        }
    }

    /**
     * Linear search by id; an unknown or empty id throws this message, which callers pass on as
     * the rejection.
     */
    private JSONObject model(String id) throws Exception {
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject item = catalogue.getJSONObject(i);
            if (item.getString("id").equals(id)) return item;
        }
        throw new IllegalArgumentException("Choose Tiny, Base, Small or Medium.");
    }

    private ActivityManager.MemoryInfo memory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /**
     * Bundled models count as installed even before ensureModel copies them; a downloaded one
     * counts only when its file length equals the catalogue byte count.
     */
    private boolean installed(JSONObject item) throws Exception {
        return item.getBoolean("bundled") ||
            new File(directory, item.getString("file")).length() == item.getLong("bytes");
    }

    /**
     * Falls back to base when the stored id is unknown, its entry is malformed, or its file is
     * missing or truncated; base itself is returned without a check.
     */
    private String selected() {
        String id = preferences.getString("selected", "base");
        try {
            if (installed(model(id))) return id;
        } catch (Exception ignored) { }
        return "base";
    }

    @PluginMethod
    public void status(PluginCall call) {
        if (!loaded) {
            call.reject("The speech engine is missing. Install the latest TalsaBex Offline APK.");
            return;
        }
        try {
            JSObject result = new JSObject();
            ActivityManager.MemoryInfo memory = memory();
            result.put("available", true);
            result.put("selected", selected());
            // Sizes are truncated to whole mebibytes; 3,221,225,472 bytes gives 3072.
            result.put("totalMB", memory.totalMem / 1048576L);
            result.put("availableMB", memory.availMem / 1048576L);
            result.put("freeMB", new StatFs(getContext().getFilesDir().getPath()).getAvailableBytes() / 1048576L);
            JSArray models = new JSArray();
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject item = catalogue.getJSONObject(i);
                String id = item.getString("id");
                JSObject model = new JSObject();
                model.put("id", id);
                model.put("installed", installed(item));
                // A model counts as tested once benchmark has stored its factor_ preference;
                // untested models report null for factor.
                boolean tested = preferences.contains("factor_" + id);
                model.put("tested", tested);
                model.put("factor", tested ? preferences.getFloat("factor_" + id, 0) : JSONObject.NULL);
                models.put(model);
            }
            result.put("models", models);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("Could not open the speech settings.", exception);
        }
    }

    /**
     * Everything before worker.execute runs on the caller's thread, so missing-engine and
     * already-running rejections are immediate; the task body resolves the call itself, and
     * execute only rejects.
     */
    private void execute(PluginCall call, String id, String firstStage, Work work) {
        if (!loaded) { call.reject("The speech engine is missing. Install the latest APK."); return; }
        // compareAndSet makes the check and the claim one atomic step, so two calls arriving
        // together cannot both start.
        if (!busy.compareAndSet(false, true)) {
            call.reject("A speech task is already running. Please wait."); return;
        }
        jobId = call.getString("jobId", "");
        currentModel = id;
        stage = firstStage;
        cancelled = false;
        // The native side is reset for each new task after cancelled is cleared.
        nativeReset();
        // Window flags must be changed on the UI thread; the screen stays on for the whole task.
        getActivity().runOnUiThread(() ->
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        worker.execute(() -> {
            try {
                work.run();
            } catch (Exception | OutOfMemoryError exception) {
                // Once cancelled is set, any failure reads as stopped; otherwise an error without
                // a message, as an OutOfMemoryError often is, is reported as a memory problem.
                call.reject(cancelled ? "Speech task stopped." :
                    exception.getMessage() == null ? "Not enough memory. Choose a lighter model in Speech models." : exception.getMessage());
            } finally {
                jobId = "";
                getActivity().runOnUiThread(() ->
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
                // Cleared last, so a task started next keeps its id and its screen flag.
                busy.set(false);
            }
        });
    }

    private void ensureMemory(JSONObject item) throws Exception {
        ActivityManager.MemoryInfo memory = memory();
        // Requires memoryMB plus 200 MB of headroom: a 500 MB model is refused below 700 MB
        // available, or whenever the system reports low memory.
        if (memory.lowMemory || memory.availMem / 1048576L < item.getInt("memoryMB") + 200) {
            throw new IllegalStateException("Not enough free memory for " + item.getString("label") +
                ". Close other apps or choose a lighter model in Speech models.");
        }
    }

    /**
     * Returns the model file in the private speech directory; bundled models are copied there from
     * assets once, and a file of the exact catalogue size is reused without rehashing.
     */
    private File ensureModel(JSONObject item) throws Exception {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Could not save the speech model.");
        }
        File file = new File(directory, item.getString("file"));
        if (file.length() == item.getLong("bytes")) return file;
        if (!item.getBoolean("bundled")) {
            throw new IllegalStateException("Download and test this model first.");
        }
        ensureSpace(item);
        // Copying to a .part file and renaming only after verification keeps an incomplete copy
        // from taking the final name, which installed and this method judge by size alone.
        File part = new File(directory, item.getString("file") + ".part");
        try (InputStream input = getContext().getAssets().open("speech/" + item.getString("file"))) {
            copyVerified(input, part, item);
            if (!part.renameTo(file)) throw new IllegalStateException("Could not save the speech model. Try again.");
        } finally {
            // After a successful rename the .part file no longer exists; after a failure this
            // removes the partial copy.
            part.delete();
        }
        return file;
    }

    private void ensureSpace(JSONObject item) throws Exception {
        // Requires the model size plus 128 MiB (134,217,728 bytes) free in app storage.
        if (new StatFs(getContext().getFilesDir().getPath()).getAvailableBytes() < item.getLong("bytes") + 134217728L) {
            throw new IllegalStateException("There is not enough storage. Free some space and try again.");
        }
    }

    private void copyVerified(InputStream input, File part, JSONObject item) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        long copied = 0;
        long reported = 0;
        try (FileOutputStream output = new FileOutputStream(part)) {
            for (int count; (count = input.read(buffer)) != -1; ) {
                if (cancelled) throw new IllegalStateException("Speech task stopped.");
                copied += count;
                // Aborts as soon as the stream passes the expected size, so an oversized stream is
                // not written out in full.
                if (copied > item.getLong("bytes")) throw new IllegalStateException("The model download is invalid. Try again.");
                digest.update(buffer, 0, count);
                output.write(buffer, 0, count);
                // Progress is throttled to one event per 150 ms; percent is copied*100/bytes, so
                // 30 MB of 60 MB reports 50.
                if (SystemClock.elapsedRealtime() - reported > 150) {
                    onNativeProgress((int) (copied * 100 / item.getLong("bytes")));
                    reported = SystemClock.elapsedRealtime();
                }
            }
            // Flushes the written bytes to the device before the hash check and the rename.
            output.getFD().sync();
        }
        StringBuilder hash = new StringBuilder();
        // Builds the lowercase hex digest to compare with the catalogue sha256 string.
        for (byte value : digest.digest()) hash.append(String.format("%02x", value & 0xff));
        // A short stream also fails here, since copied must equal the exact byte count.
        if (copied != item.getLong("bytes") ||
            !hash.toString().equals(item.getString("sha256"))) {
            throw new IllegalStateException("The model download did not pass its safety check. Try again.");
        }
    }

    @PluginMethod
    public void transcribe(PluginCall call) {
        String encoded = call.getString("pcm", "");
        String language = call.getString("language", "");
        // 12,800,000 base64 characters decode to at most 9,600,000 bytes, the upper limit pcm
        // accepts; this input check runs even when the engine is not loaded.
        if ((!language.equals("en") && !language.equals("tl")) || encoded.length() > 12_800_000) {
            call.reject("Invalid recording."); return;
        }
        if (!loaded) { call.reject("Install the latest APK to get speech scores."); return; }
        // The model is resolved before admission, on the calling thread.
        String chosen = selected();
        execute(call, chosen, "preparing", () -> {
            JSONObject item = model(chosen);
            ensureMemory(item);
            File file = ensureModel(item);
            // pcm rejects recordings shorter than 1 s, longer than 300 s or silent, and its
            // message reaches the web layer.
            float[] audio = SpeechAudio.pcm(Base64.decode(encoded, Base64.DEFAULT));
            if (cancelled) throw new IllegalStateException("Reading check stopped.");
            stage = "transcribing";
            onNativeProgress(0);
            segments = new JSArray();
            long started = SystemClock.elapsedRealtime();
            // One fewer thread than the core count, kept between 1 and 4: 8 cores give 4, 2 cores
            // give 1.
            int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1));
            // Runs synchronously on the worker; onNativeProgress and onNativeSegment are the
            // callbacks that report progress and fill segments during the run.
            byte[] text = nativeTranscribe(file.getPath(), audio, language, threads);
            JSObject result = new JSObject();
            result.put("transcript", new String(text, StandardCharsets.UTF_8).trim());
            result.put("model", chosen);
            // Sample count over 16,000 samples per second; 480,000 samples gives 30.0.
            result.put("durationSec", audio.length / 16000.0);
            result.put("elapsedMs", SystemClock.elapsedRealtime() - started);
            result.put("segments", segments);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void benchmark(PluginCall call) {
        String id = call.getString("model", "");
        execute(call, id, "preparing", () -> {
            JSONObject item = model(id);
            ensureMemory(item);
            File file = ensureModel(item);
            float[] audio;
            try (InputStream input = getContext().getAssets().open("speech/benchmark.wav")) {
                audio = SpeechAudio.wav(SpeechAudio.read(input));
            }
            stage = "testing";
            onNativeProgress(0);
            segments = new JSArray();
            long started = SystemClock.elapsedRealtime();
            int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1));
            byte[] text = nativeTranscribe(file.getPath(), audio, "en", threads);
            // A null or empty result, or a cancel during the run, stores no factor.
            if (text == null || text.length == 0 || cancelled) {
                throw new IllegalStateException("The device test did not finish. Try again.");
            }
            // Elapsed ms divided by audio ms (samples / 16); 5,000 ms for 160,000 samples (10,000
            // ms) gives 0.5, and lower means faster.
            float factor = (float) ((SystemClock.elapsedRealtime() - started) / (audio.length / 16.0));
            preferences.edit().putFloat("factor_" + id, factor).apply();
            JSObject result = new JSObject();
            result.put("factor", factor);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void download(PluginCall call) {
        String id = call.getString("model", "");
        execute(call, id, "downloading", () -> {
            JSONObject item = model(id);
            ensureMemory(item);
            ensureSpace(item);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IllegalStateException("Could not save the model.");
            }
            File part = new File(directory, item.getString("file") + ".part");
            HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/" + item.getString("file")).openConnection();
            connection.setConnectTimeout(30_000);
            // The read timeout applies to each blocking read, so a transfer that stalls fails
            // after 15 s.
            connection.setReadTimeout(15_000);
            try {
                if (connection.getResponseCode() != 200) {
                    throw new IllegalStateException("Could not download the model. Connect to the internet and try again.");
                }
                try (InputStream input = connection.getInputStream()) {
                    copyVerified(input, part, item);
                }
                if (!part.renameTo(new File(directory, item.getString("file")))) {
                    throw new IllegalStateException("Could not save the model. Try again.");
                }
                call.resolve();
            } catch (IOException exception) {
                throw new IllegalStateException("Could not download the model. Connect to Wi-Fi and try again.");
            } finally {
                connection.disconnect();
                part.delete();
            }
        });
    }

    @PluginMethod
    public void select(PluginCall call) {
        // Refuses while any task holds busy.
        if (!loaded || busy.get()) { call.reject("Please wait for the speech task to finish."); return; }
        try {
            String id = call.getString("model", "");
            JSONObject item = model(id);
            if (!installed(item)) throw new IllegalStateException("Download this model first.");
            // Bundled models may be chosen untested; downloaded ones need a stored benchmark
            // factor first.
            if (!item.getBoolean("bundled") && !preferences.contains("factor_" + id)) {
                throw new IllegalStateException("Test this model before using it.");
            }
            ensureMemory(item);
            preferences.edit().putString("selected", id).apply();
            call.resolve();
        } catch (Exception exception) {
            call.reject(exception.getMessage());
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Only the running task's id cancels it; any other id is ignored and the call still
        // resolves.
        if (loaded && call.getString("jobId", "").equals(jobId)) {
            cancelled = true;
            // nativeCancel is called for the native side to act on, while cancelled makes the
            // worker report the task as stopped.
            nativeCancel();
        }
        call.resolve();
    }

    /**
     * Called from native code and from copyVerified on the worker; percent is clamped to 0..100,
     * and no events are sent after a cancel.
     */
    public void onNativeProgress(int percent) {
        if (cancelled) return;
        JSObject event = new JSObject();
        event.put("jobId", jobId);
        event.put("stage", stage);
        event.put("model", currentModel);
        event.put("percent", Math.max(0, Math.min(100, percent)));
        notifyListeners("progress", event);
    }

    /**
     * The native values divided by 100 become start and end, so 250 gives 2.5; the task body must
     * already have replaced segments.
     */
    public void onNativeSegment(byte[] text, long from, long to) {
        JSObject segment = new JSObject();
        segment.put("text", new String(text, StandardCharsets.UTF_8).trim());
        segment.put("start", from / 100.0);
        segment.put("end", to / 100.0);
        segments.put(segment);
    }

    @Override
    protected void handleOnDestroy() {
        // Cancels any running task and stops the worker taking new ones; shutdown alone does not
        // interrupt the running task.
        cancelled = true;
        if (loaded) nativeCancel();
        worker.shutdown();
    }

    private native void nativeReset();
    private native void nativeCancel();
    private native byte[] nativeTranscribe(String modelPath, float[] audio, String language, int threads);
}
