package com.ixrotra.vpncallingapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.n;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Does Android's part for the launcher and the tests: Robolectric is the host. */
final class AppHost {

    /** Starts the app as from a new process, pointed at serverUrl when given, and waits out "Please wait...". */
    static ActivityController<MainActivity> start(String serverUrl) throws Exception {
        Field prefs = PrefsHelper.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        n.setActive(false);
        Application app = RuntimeEnvironment.getApplication();
        if (serverUrl != null) {
            PrefsHelper.initPrefs(app);
            PrefsHelper.putString("SERVER_URL", serverUrl);
        }
        Robolectric.setupContentProvider(PicassoProvider.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog wait = ShadowDialog.getLatestDialog();
        idleUntil(() -> !wait.isShowing());
        return controller;
    }

    /** Runs the main looper until done, at most 300 rounds of 10 ms real time and 50 ms of Robolectric's clock. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Android's part of bindService: the real service's binder. */
    static void bindVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                Robolectric.setupService(OpenVPNService.class).onBind(null));
    }

    /**
     * A local HTTP server with the tests' own data: /api/ lists Paris and Oslo, /broken/ a connection
     * with no username; their profiles, /bad.ovpn with no remote line, a thumbnail; 404 for anything else.
     * Under /slow/ each answers after a second.
     */
    static HttpServer serve() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow/")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                path = path.substring("/slow".length());
            }
            byte[] body = files.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = url(server, "/");
        files.put("/api/", ("{\"connections\":[" + location(1, "Paris", base) + "," + location(2, "Oslo", base) + "]}").getBytes());
        files.put("/broken/", "{\"connections\":[{\"id\":3,\"name\":\"Rome\"}]}".getBytes());
        files.put("/Paris.ovpn", "client\ndev tun\nremote paris.vpn.test 1194\n".getBytes());
        files.put("/Oslo.ovpn", "client\ndev tun\nremote oslo.vpn.test 1194\n".getBytes());
        files.put("/bad.ovpn", "client\ndev tun\n".getBytes());
        files.put("/thumb.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_location.png")));
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String location(int id, String name, String base) {
        return String.format("{\"id\":%d,\"name\":\"%s\",\"username\":\"user-%s\",\"certificate_url\":\"%s%s.ovpn\","
                + "\"thumb_url\":\"%sthumb.png\"}", id, name, name, base, name, base);
    }
}
