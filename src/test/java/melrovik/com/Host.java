package melrovik.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.media3.session.MediaSessionService;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: the system's binding of AudioService, the web side's calls
 * through the bridge, the clock, and a server on 127.0.0.1.
 */
final class Host {
    static volatile boolean gateOpen = true;
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
    private static int callbackId = 0;
    private static ServiceController<AudioService> audioService;

    static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** Binds AudioService as the system would, then starts MainActivity and waits for its controller. */
    static MainActivity start() {
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider.class);
        }
        audioService = Robolectric.buildService(AudioService.class).create();
        AudioService service = audioService.get();
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app(), AudioService.class.getName());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app(), AudioService.class), service.onBind(bind));
        MainActivity activity = activity();
        waitFor(() -> activity.getController() != null);
        return activity;
    }

    /** Media3 allows one session of an id at a time: each test that starts one ends it. */
    static void stop() {
        if (audioService != null) {
            audioService.destroy();
            audioService = null;
        }
    }

    static MainActivity activity() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a call as the web side does and answers the "data" of its JavaScript reply. */
    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"AudioPlayer\",\"methodName\":\""
                        + method + "\",\"options\":" + options + "}");
        String mark = "\"callbackId\":\"" + id + "\"";
        waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(mark));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject("data");
    }

    /** Runs the main looper, with real time for the players' and downloads' threads, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Room refuses queries on the main thread. */
    static <T> T background(Callable<T> work) throws Exception {
        return BACKGROUND.submit(work).get();
    }

    /**
     * Serves `size` bytes at any path (with Range), 404 under /404; under /gate the rest of a body
     * waits after its first kilobyte until gateOpen.
     */
    static String serve(int size) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                send(exchange, size);
            } catch (Exception ignored) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void send(HttpExchange exchange, int size) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/404")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        exchange.sendResponseHeaders(range == null ? 200 : 206, size - from);
        OutputStream out = exchange.getResponseBody();
        if (path.endsWith(".wav") && from == 0) {
            // a WAV header for silence: 8 kHz, 8 bits, mono
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(size - 8).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                    .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size - 44);
            out.write(header.array());
            from += 44;
        }
        for (int i = from; i < size; i += 1024) {
            for (int wait = 0; i > from && path.startsWith("/gate") && !gateOpen && wait < 2000; wait++) {
                Thread.sleep(10);
            }
            out.write(new byte[Math.min(1024, size - i)]);
            out.flush();
        }
    }
}
