/*
 * Stand-in for the app's own server (hub, cores, chat, media, location, IoT and medical services),
 * which cannot be had here. One loopback MockWebServer serves every service under its own path:
 * /hub, /core/<core id>, /chat, /media, /location, /iot, /tmed. State lives in memory (Store),
 * seeded from seed.json. The app is pointed at it with the system property titan.serverUrl.
 */
package swipe.android.titanHst.stubserver;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public class StubServer extends Dispatcher {

    public static final String URL_PROPERTY = "titan.serverUrl";

    private static MockWebServer server;
    private static StubServer instance;

    final Store store;
    private final HubRoutes hub;
    private final CoreRoutes core;
    private final ChatRoutes chat;
    private final MediaRoutes media;
    private final ServiceRoutes services;

    private StubServer(String base) {
        store = new Store();
        store.load(base);
        hub = new HubRoutes(store);
        core = new CoreRoutes(store);
        chat = new ChatRoutes(store);
        media = new MediaRoutes(store);
        services = new ServiceRoutes(store);
    }

    /** Starts on a free loopback port, sets titan.serverUrl and returns the base URL. */
    public static synchronized String start() {
        return start(0);
    }

    public static synchronized String start(int port) {
        if (server != null) {
            return instance.store.base;
        }
        try {
            server = new MockWebServer();
            server.start(InetAddress.getByName("127.0.0.1"), port);
            instance = new StubServer("http://127.0.0.1:" + server.getPort());
            server.setDispatcher(instance);
            System.setProperty(URL_PROPERTY, instance.store.base);
            return instance.store.base;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        try {
            server.shutdown();
        } catch (IOException ignored) {
        }
        server = null;
        instance = null;
        System.clearProperty(URL_PROPERTY);
    }

    /** The running server's state, for tests that check what reached the server. */
    public static Store store() {
        return instance == null ? null : instance.store;
    }

    /** The SMS gateway's part: a text message from a phone reaches the server; the tip it opens, or null. */
    public static JSONObject receiveSms(String fromNumber, String body) throws Exception {
        synchronized (instance.store) {
            return instance.core.areas.textTip(fromNumber, body);
        }
    }

    public static void main(String[] args) throws Exception {
        String base = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(URL_PROPERTY + "=" + base);
        Thread.currentThread().join();
    }

    @Override
    public MockResponse dispatch(RecordedRequest recorded) {
        Req r = new Req(recorded);
        synchronized (store) {
            r.user = store.userForAccessToken(r.bearer());
            try {
                MockResponse response = route(r);
                return response != null ? response : Req.error(404, "NOT_FOUND", "No such endpoint: " + r.method + " " + r.path);
            } catch (Exception e) {
                e.printStackTrace();
                return Req.error(500, "UNKNOWN", String.valueOf(e));
            }
        }
    }

    private MockResponse route(Req r) throws Exception {
        String service = r.seg(0);
        if (service == null) {
            return null;
        }
        r.shift(1);
        switch (service) {
            case "hub":
                return "chat".equals(r.seg(0)) ? chat.handleHub(r) : hub.handle(r);
            case "core":
                r.shift(1);
                return core.handle(r);
            case "chat":
                return chat.handle(r);
            case "media":
                return media.handle(r);
            case "location":
            case "iot":
            case "tmed":
                return services.handle(service, r);
            default:
                return null;
        }
    }
}
