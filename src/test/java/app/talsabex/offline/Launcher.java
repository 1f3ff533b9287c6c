/*
 * Drives the app under Robolectric in place of its page. start sets up the device, builds
 * MainActivity and finds the bridge's WebView. send and post push messages into the androidBridge
 * interface. pump runs the main looper task by task and collects each fromNative script as a JSON
 * reply, which await and call wait on. start must come first and close last, and run joins these
 * steps for standard input.
 */
package app.talsabex.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric as a device would and plays the page's part. Android creates
 * MainActivity; the device gives it a WebView package, memory, storage, a clock that moves with real
 * time and a network on which every HTTPS request reaches the stand-in model host. Each line of
 * standard input is a message as Capacitor's native-bridge.js posts it to the androidBridge
 * interface; each message that the bridge sends back to the page is printed as one JSON line. At
 * end of input the replies still due are awaited, then the activity is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Prefix of the script the bridge evaluates to answer the page; the reply's JSON follows it
     * and one closing parenthesis ends it.
     */
    private static final String REPLY = "window.Capacitor.fromNative(";
    /**
     * A distinct String object compared with ==, so an input line that reads the same words is
     * never taken for the end marker.
     */
    private static final String END = new String("end of input");

    /** Where the device's network sends HTTPS requests. */
    static volatile String modelHost;

    /**
     * Every reply pump has collected, kept for the whole run so await can find a reply that
     * arrived while another call was awaited.
     */
    final List<JSONObject> replies = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private ShadowWebView webView;
    private String lastScript;
    /**
     * Real time at which the shadow clock was last moved; pump advances it by the gap since then.
     */
    private long clock = System.nanoTime();
    /**
     * Last callbackId handed out; the first is 1, and ids never repeat within one Launcher.
     */
    private int callbackId;

    public static void main(String[] args) {
        // Runs the run test below, so the process exits with 1 and prints the trace when it fails.
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The device is set up before the activity is built, so whatever MainActivity and the bridge
     * read while starting is already in place.
     */
    public Launcher start() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB of memory in all, 3 GiB of it free.
        memory.totalMem = 4096L << 20;
        memory.availMem = 3072L << 20;
        shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // 4 KiB blocks: 16 GiB of storage, 8 GiB of it free.
        ShadowStatFs.registerStats(context.getFilesDir(), 4 << 20, 2 << 20, 2 << 20);
        // The JVM accepts this factory only once, so the first Launcher makes the host and
        // handler, and later ones share them through the static field.
        if (modelHost == null) {
            modelHost = ModelHost.start(Paths.get("target/models").toAbsolutePath());
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL(modelHost + url.getFile()).openConnection();
                }
            });
        }
        // A device's clock counts from its boot, well before the app starts.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // setup takes the activity through create, start and resume, after which the bridge and
        // its WebView exist.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = shadowOf(bridge().getWebView());
        return this;
    }

    public Bridge bridge() {
        return controller.get().getBridge();
    }

    /** Posts one message to the bridge's androidBridge interface, as native-bridge.js does. */
    public void post(String message) {
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message);
    }

    /** Calls a TalsabexSpeech method as the page does and returns the call's callbackId. */
    public String send(String method, String options) {
        String id = String.valueOf(++callbackId);
        post("{\"callbackId\":\"" + id + "\",\"pluginId\":\"TalsabexSpeech\",\"methodName\":\"" + method +
            "\",\"options\":" + options + "}");
        return id;
    }

    public JSONObject call(String method, String options) throws Exception {
        return await(send(method, options));
    }

    /** Waits up to a minute for the bridge's reply to callbackId. */
    public JSONObject await(String id) throws Exception {
        // Replies already collected are checked before the first pump, so an earlier reply is
        // returned at once; the minute is real time, not the shadow clock.
        for (long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1); System.nanoTime() < end; pump()) {
            for (JSONObject reply : replies) {
                if (reply.optString("callbackId").equals(id)) return reply;
            }
        }
        throw new AssertionError("No reply to call " + id);
    }

    /**
     * Moves the clock with real time and runs the main looper's due tasks one at a time, so that
     * each script the bridge evaluates is seen. Returns the replies to the page that it found.
     */
    public List<JSONObject> pump() throws Exception {
        // A short real pause so the clock has moved and the loops in await and run don't spin.
        Thread.sleep(2);
        long now = System.nanoTime();
        ShadowSystemClock.advanceBy(Duration.ofNanos(now - clock));
        clock = now;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<JSONObject> found = new ArrayList<>();
        while (!looper.isIdle()) {
            // One task at a time, because the WebView keeps only the last evaluated script:
            // running all due tasks first would drop every reply but the last.
            looper.runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            // The same String object as before means this task evaluated nothing new.
            // window.Capacitor.fromNative({...}) gives {...}.
            if (script != lastScript && script.startsWith(REPLY)) {
                found.add(new JSONObject(script.substring(REPLY.length(), script.length() - 1)));
            }
            lastScript = script;
        }
        replies.addAll(found);
        return found;
    }

    /** Closes the app: the activity is paused, stopped and destroyed. */
    public void close() throws Exception {
        controller.pause().stop().destroy();
        // Runs what the teardown posted to the main looper before close returns.
        pump();
    }

    @Test
    public void run() throws Exception {
        start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Standard input is read on its own thread, so the loop below keeps pumping while no line
        // has come.
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // The end of input is the same as a closed one.
            }
            lines.add(END);
        });
        // A daemon thread does not keep the JVM alive while it is blocked on input.
        reader.setDaemon(true);
        reader.start();
        Set<String> due = new HashSet<>();
        // Event replies to a listener are printed, but a listener's call is never counted as due.
        for (boolean open = true; open || !due.isEmpty(); ) {
            // A short wait that gives null on timeout, so pump still runs between lines.
            String line = lines.poll(5, TimeUnit.MILLISECONDS);
            if (line == END) {
                open = false;
            } else if (line != null && !line.isBlank()) {
                JSONObject message = new JSONObject(line);
                // A listener's call stays open; only its events come back.
                if (!message.optString("methodName").equals("addListener")) due.add(message.optString("callbackId"));
                post(line);
            }
            for (JSONObject reply : pump()) {
                System.out.println(reply);
                due.remove(reply.optString("callbackId"));
            }
        }
        close();
    }
}
