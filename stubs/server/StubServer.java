/*
 * Stand-in for the app's backend servers (every host under .example that the app calls).
 * JDK only: an HTTPS server on 127.0.0.1:443 that routes by path (several paths appear under
 * more than one host), computes each reply from the data in stubs/data and from what was posted
 * to it, answers 404 for paths it does not know, and logs each request.
 * Started by stubs/start.sh; not part of the Maven build.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** What a route receives. */
    public static class Request {
        public String method, host, path, query;
        public byte[] body;
        public Matcher match;
        public Map<String, String> params = new LinkedHashMap<>();
        public Map<String, String> headers = new LinkedHashMap<>();

        public String param(String name) { return params.get(name); }
        public String group(int i) { return match.group(i); }
        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }
    }

    /** What a route answers. */
    public static class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply text(String type, String s) { return new Reply(200, type, s.getBytes(StandardCharsets.UTF_8)); }
        public static Reply json(String s) { return text("application/json; charset=utf-8", s); }
        public static Reply bytes(String type, byte[] b) { return new Reply(200, type, b); }
        public static Reply status(int status, String message) { return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8)); }
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final List<Object[]> routes = new ArrayList<>();

    /** Registers a handler for a method ("*" for any) and a path regex (matched whole). */
    public static void route(String method, String pathRegex, Handler handler) {
        routes.add(new Object[]{method, Pattern.compile(pathRegex), handler});
    }

    public static void main(String[] args) throws Exception {
        String keystore = args[0];
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        // Each backend part registers its routes here.
        CityBackend.register();
        OrdersBackend.register();
        BusinessBackend.register();
        MainPageBackend.register();
        HotelBackend.register();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::dispatch);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stub server listening on 127.0.0.1:" + port);
    }

    private static void dispatch(HttpExchange ex) {
        Reply reply;
        Request r = new Request();
        try {
            r.method = ex.getRequestMethod();
            r.host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            r.path = ex.getRequestURI().getRawPath();
            r.query = ex.getRequestURI().getRawQuery();
            r.body = readAll(ex.getRequestBody());
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
            parseForm(r.query, r.params);
            String type = String.valueOf(r.headers.get("content-type"));
            if (type.startsWith("application/x-www-form-urlencoded")) parseForm(r.bodyText(), r.params);
            reply = Reply.status(404, "no route for " + r.path);
            for (Object[] route : routes) {
                Matcher m = ((Pattern) route[1]).matcher(r.path);
                if (("*".equals(route[0]) || route[0].equals(r.method)) && m.matches()) {
                    r.match = m;
                    reply = ((Handler) route[2]).handle(r);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        System.out.println(r.method + " " + r.host + " " + r.path + (r.query == null ? "" : "?" + r.query) + " -> " + reply.status);
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
