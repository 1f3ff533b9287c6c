/*
 * Runs each plugin method end to end through a fresh Launcher per test. Messages go in through the
 * bridge and replies come back as JSON, which the helpers unwrap as data or as an error message.
 * Each helper waits for the plugin's worker to go idle after a reply, so later checks through
 * status or on files see the finished task. Launcher.modelHost is static, so a test that points it
 * elsewhere must restore it.
 */
package app.talsabex.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Each job through MainActivity, the bridge and the plugin, as the launcher joins them. */
@RunWith(RobolectricTestRunner.class)
public class TalsabexSpeechPluginTest {

    private Launcher app;
    /**
     * Folder under the app's files where the plugin keeps models; its parent is the files
     * directory whose storage start registers.
     */
    private File models;

    @Before
    public void start() throws Exception {
        app = new Launcher().start();
        models = new File(RuntimeEnvironment.getApplication().getFilesDir(), "speech");
    }

    @After
    public void close() throws Exception {
        app.close();
    }

    /** The bundled test reading as 16 kHz 16-bit PCM in Base64, 32,000 bytes a second. */
    private static String speech(int bytes) throws Exception {
        byte[] wav = Files.readAllBytes(Paths.get("src/main/assets/speech/benchmark.wav"));
        byte[] pcm = new byte[bytes];
        // Skips the 44-byte header and repeats the samples from the start until bytes are filled.
        // 96,000 bytes are three seconds, which transcribe reports as durationSec 3.0.
        for (int i = 0; i < pcm.length; i++) pcm[i] = wav[44 + i % (wav.length - 44)];
        return Base64.getEncoder().encodeToString(pcm);
    }

    /** The plugin's worker, which runs one speech task at a time. */
    private static ExecutorService worker(Launcher launcher) throws Exception {
        // The field is private, so it is read by reflection from the plugin instance the bridge
        // holds; renaming it breaks these tests.
        Field worker = TalsabexSpeechPlugin.class.getDeclaredField("worker");
        worker.setAccessible(true);
        return (ExecutorService) worker.get(launcher.bridge().getPlugin("TalsabexSpeech").getInstance());
    }

    /** Calls a method and waits for its task to end, as a task replies before its finally block. */
    private JSONObject call(String method, String options) throws Exception {
        JSONObject reply = app.call(method, options);
        // The worker runs tasks in order, so once an empty task ends, the replied task and its
        // finally block are done too.
        worker(app).submit(() -> { }).get();
        return reply;
    }

    private JSONObject data(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    private String error(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    private JSONObject model(String id) throws Exception {
        JSONArray models = data("status", "{}").getJSONArray("models");
        for (int i = 0; i < models.length(); i++) {
            if (models.getJSONObject(i).getString("id").equals(id)) return models.getJSONObject(i);
        }
        throw new AssertionError(id);
    }

    private List<String> progress(String listener) {
        // Keeps the events sent to one listener as stage and model, dropping repeats so a stage
        // that reports many times counts once.
        return app.replies.stream().filter(reply -> reply.optString("callbackId").equals(listener))
            .map(reply -> reply.optJSONObject("data").optString("stage") + " " + reply.optJSONObject("data").optString("model"))
            .distinct().collect(Collectors.toList());
    }

    @Test
    public void statusListsTheCatalogueWithBaseSelected() throws Exception {
        JSONObject status = data("status", "{}");
        assertTrue(status.getBoolean("available"));
        assertEquals("base", status.getString("selected"));
        assertEquals(4, status.getJSONArray("models").length());
        assertTrue(model("base").getBoolean("installed"));
        assertFalse(model("tiny").getBoolean("installed"));
    }

    @Test
    public void transcribeCopiesTheBundledModelAndReturnsTheEnginesText() throws Exception {
        String listener = app.send("addListener", "{\"eventName\":\"progress\"}");
        JSONObject result = data("transcribe", "{\"pcm\":\"" + speech(96_000) + "\",\"language\":\"en\",\"jobId\":\"a\"}");
        assertFalse(result.getString("transcript").isEmpty());
        assertEquals("base", result.getString("model"));
        assertEquals(3.0, result.getDouble("durationSec"), 0);
        assertTrue(result.getJSONArray("segments").getJSONObject(0).getDouble("end") > 0);
        assertEquals(Arrays.asList("preparing base", "transcribing base"), progress(listener));
        // The base model's copy in the models folder has this length once transcribe has run.
        assertEquals(1493426, new File(models, "ggml-base.bin").length());
    }

    @Test
    public void benchmarkStoresAFactorAndSelectTakesOnlyKnownModels() throws Exception {
        assertTrue(data("benchmark", "{\"model\":\"base\",\"jobId\":\"b\"}").getDouble("factor") > 0);
        assertTrue(model("base").getBoolean("tested"));
        data("select", "{\"model\":\"base\"}");
        assertEquals("Choose Tiny, Base, Small or Medium.", error("select", "{\"model\":\"large\"}"));
        assertEquals("Download this model first.", error("select", "{\"model\":\"small\"}"));
    }

    @Test
    public void cancelStopsTheRunningTranscription() throws Exception {
        String listener = app.send("addListener", "{\"eventName\":\"progress\"}");
        // 1,920,000 bytes are a minute of audio, long enough to be still running when the cancel
        // comes.
        String transcribe = app.send("transcribe", "{\"pcm\":\"" + speech(1_920_000) + "\",\"language\":\"tl\",\"jobId\":\"c\"}");
        while (!progress(listener).contains("transcribing base")) app.pump();
        // app.call is used, not this class's call, because waiting for the worker would block
        // until the transcription ends.
        assertEquals("A speech task is already running. Please wait.",
            app.call("benchmark", "{\"model\":\"base\"}").getJSONObject("error").getString("message"));
        data("cancel", "{\"jobId\":\"c\"}");
        assertEquals("Speech task stopped.", app.await(transcribe).getJSONObject("error").getString("message"));
    }

    @Test
    public void closingTheAppStopsTheRunningTaskAndTheWorker() throws Exception {
        Launcher closing = new Launcher().start();
        ExecutorService worker = worker(closing);
        closing.send("addListener", "{\"eventName\":\"progress\"}");
        // 9,600,000 bytes are 300 seconds, five minutes of audio.
        closing.send("transcribe", "{\"pcm\":\"" + speech(9_600_000) + "\",\"language\":\"en\",\"jobId\":\"e\"}");
        while (closing.replies.stream().noneMatch(reply -> reply.toString().contains("transcribing"))) closing.pump();
        closing.close();
        // Five minutes of audio take the engine far longer than this to transcribe.
        assertTrue(worker.awaitTermination(3, TimeUnit.SECONDS));
    }

    @Test
    public void transcribeRejectsInvalidShortAndSilentRecordings() throws Exception {
        // A one-second reading meets the length rule, so the language fr is what is turned down.
        assertEquals("Invalid recording.", error("transcribe", "{\"pcm\":\"" + speech(32_000) + "\",\"language\":\"fr\"}"));
        // 24,000 bytes are 0.75 s, under the one-second minimum.
        assertEquals("Read for at least a second and up to five minutes.",
            error("transcribe", "{\"pcm\":\"" + speech(24_000) + "\",\"language\":\"en\"}"));
        // 32,000 zero bytes: one second with no sound.
        String silence = Base64.getEncoder().encodeToString(new byte[32_000]);
        assertEquals("I could not hear your voice. Check the microphone and try again.",
            error("transcribe", "{\"pcm\":\"" + silence + "\",\"language\":\"en\"}"));
    }

    @Test
    public void downloadInstallsAModelThatSelectTakesOnlyAfterItsBenchmark() throws Exception {
        String listener = app.send("addListener", "{\"eventName\":\"progress\"}");
        data("download", "{\"model\":\"tiny\",\"jobId\":\"d\"}");
        // A download reports only its downloading stage.
        assertEquals(Arrays.asList("downloading tiny"), progress(listener));
        assertTrue(model("tiny").getBoolean("installed"));
        assertFalse(model("tiny").getBoolean("tested"));
        assertEquals("Test this model before using it.", error("select", "{\"model\":\"tiny\"}"));
        data("benchmark", "{\"model\":\"tiny\"}");
        data("select", "{\"model\":\"tiny\"}");
        assertEquals("tiny", data("status", "{}").getString("selected"));
    }

    @Test
    public void downloadRejectsMissingAndTamperedFilesAndLeavesNoPart() throws Exception {
        Path folder = Files.createTempDirectory("host");
        // Small is served as all zero bytes and medium not at all, so one download fails its check
        // and the other finds no file.
        Files.write(folder.resolve("ggml-small.bin"), new byte[1493426]);
        String host = Launcher.modelHost;
        Launcher.modelHost = ModelHost.start(folder);
        try {
            assertEquals("Could not download the model. Connect to the internet and try again.",
                error("download", "{\"model\":\"medium\"}"));
            assertEquals("The model download did not pass its safety check. Try again.",
                error("download", "{\"model\":\"small\"}"));
        } finally {
            // modelHost is static and read on every request, so it is put back for the tests that
            // follow.
            Launcher.modelHost = host;
        }
        // Neither failed download leaves a file in the models folder.
        assertEquals(0, models.list().length);
        assertFalse(model("small").getBoolean("installed"));
    }

    @Test
    public void tasksNeedFreeMemoryAndStorage() throws Exception {
        // 1,024 free blocks of 4 KiB are 4 MiB.
        ShadowStatFs.registerStats(models.getParentFile(), 4 << 20, 1 << 10, 1 << 10);
        assertEquals("There is not enough storage. Free some space and try again.", error("download", "{\"model\":\"tiny\"}"));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 500 MiB free, which the plugin finds too little for Base.
        memory.availMem = 500L << 20;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals("Not enough free memory for Base. Close other apps or choose a lighter model in Speech models.",
            error("benchmark", "{\"model\":\"base\"}"));
    }
}
