// Stand-in for the app's backend (for runs and tests): the HTTPS server, routing and start-up.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every endpoint on every host name, at https://127.0.0.1:443. Key store: system property
 * stub.keystore (PKCS12), password stub.keystore.password (default "changeit"). With
 * -Dstub.log=true each request is printed to stderr.
 */
public final class StubServer {
    private StubServer() {}

    private static final Map<String, Api> routes = new ConcurrentHashMap<>();
    private static HttpsServer server;

    /** Registers an endpoint by path ("/apiv2/Login.php"); a path ending in "*" is a prefix route. */
    public static void route(String path, Api api) {
        routes.put(path.startsWith("/") ? path : "/" + path, api);
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        Accounts.register();
        Readings.register();
        Staff.register();
        Farrier.register();
        Stables.register();
        Sync.register();
        HelpDesk.register();
        Rugs.register();
        Media.register();
        Horses.register();
        try {
            String file = System.getProperty("stub.keystore");
            if (file == null) throw new IllegalStateException("system property stub.keystore (PKCS12 key store) is not set");
            char[] pw = System.getProperty("stub.keystore.password", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            warmUp(ssl);
            HttpsServer s;
            try { s = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 0); }
            catch (java.net.BindException e) {
                // Also what a second class loader sees (e.g. a Robolectric sandbox that loaded these
                // classes again): run tests with -Dorg.robolectric.packagesToNotAcquire=stubserver.
                throw new IllegalStateException("127.0.0.1:443 is in use (by another stub server?)", e);
            }
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", StubServer::dispatch);
            // The dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start: " + e, e);
        }
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and the JDK's TLS sets up its
     * named groups once per JVM, failing when that goes through Conscrypt: set them up without it.
     */
    private static void warmUp(SSLContext ssl) {
        Provider[] providers = Security.getProviders();
        int at = 0;
        while (at < providers.length && !providers[at].getName().equals("Conscrypt")) at++;
        if (at < providers.length) Security.removeProvider("Conscrypt");
        try {
            ssl.createSSLEngine();
        } finally {
            if (at < providers.length) Security.insertProviderAt(providers[at], at + 1);
        }
    }

    /** Forgets all state (users, tokens, records, ids); routes stay. */
    public static void reset() { Store.clear(); }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.err.println("stub server listening on https://127.0.0.1:443");
        new CountDownLatch(1).await();
    }

    private static Api find(String path, Exchange ex) {
        Api api = routes.get(path);
        if (api != null) return api;
        String best = null;
        for (String r : routes.keySet()) {
            if (r.endsWith("*") && path.startsWith(r.substring(0, r.length() - 1)) && (best == null || r.length() > best.length())) best = r;
        }
        if (best == null) return null;
        ex.rest = path.substring(best.length() - 1);
        return routes.get(best);
    }

    private static void dispatch(HttpExchange http) {
        Exchange ex = new Exchange(http);
        Reply reply;
        try {
            Api api = find(ex.path(), ex);
            if (api == null) reply = Reply.notFound("No endpoint " + ex.path());
            else synchronized (Store.class) { reply = api.handle(ex); }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "Stub server error: " + e);
        }
        if (Boolean.getBoolean("stub.log")) {
            System.err.println("stub: " + ex.method() + " " + http.getRequestURI() + " -> " + reply.status);
        }
        try (OutputStream out = http.getResponseBody()) {
            ex.body(); // drain the request
            if (reply.contentType != null) http.getResponseHeaders().set("Content-Type", reply.contentType);
            reply.headers.forEach((k, v) -> http.getResponseHeaders().set(k, v));
            boolean noBody = reply.body.length == 0 || ex.method().equalsIgnoreCase("HEAD");
            http.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
            if (!noBody) out.write(reply.body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            http.close();
        }
    }
}
