// Stand-in, for the tests, for launcher.example (config, ping, files) and open-meteo's geocoding and
// forecast: HTTPS on 443 and HTTP on 80 of 127.0.0.1, answering from the data files in stubs/.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final List<Map<String, String>> pings = new CopyOnWriteArrayList<>();
    public static Path config = Paths.get("stubs/config.json");

    static {
        try { start(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static void start() throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        for (HttpServer server : new HttpServer[] {https, HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0)}) {
            server.createContext("/", StubServer::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), raw = x.getRequestURI().getRawQuery(), body = null;
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = (kv + "=").split("=", 3);
            q.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
        }
        Path file = Paths.get("stubs", path);
        if (path.equals("/api/launcher/config")) file = config;
        if (path.equals("/api/launcher/ping")) { pings.add(q); body = "ok"; }
        if (path.equals("/v1/search")) {
            body = "{}";
            for (String[] r : rows("places"))
                if (r[0].equals(q.get("name"))) body = "{\"results\":[{\"latitude\":" + r[1] + ",\"longitude\":" + r[2] + "}]}";
        }
        // In this stub the forecast answers only coordinate strings that exactly match a readings
        // row, and otherwise gives 404 from the file lookup, unlike Open-Meteo, which answers any
        // valid coordinates.
        if (path.equals("/v1/forecast"))
            for (String[] r : rows("readings"))
                if (r[0].equals(q.get("latitude")) && r[1].equals(q.get("longitude")))
                    body = "{\"current\":{\"temperature_2m\":" + r[2] + ",\"weather_code\":" + r[3] + "}}";
        byte[] out = body != null ? body.getBytes("UTF-8") : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        x.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) x.getResponseBody().write(out);
        x.close();
    }

    private static String[][] rows(String table) throws IOException {
        return Files.readAllLines(Paths.get("stubs", table + ".tsv")).stream().map(l -> l.split("\t")).toArray(String[][]::new);
    }
}
