// Stand-in for the ad server (www.adserver.example and its test hosts www.adtest.example and
// test.adserver.example), which can't be had here. A plain HTTPS server on 127.0.0.1:443 that
// answers the library's ad and install-tracking requests. Run it from the project's root:
//     java stubs/AdServer.java
// stubs/hosts and stubs/adserver.p12 point a JVM's lookups and trust at it.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {
    static final char[] PASSWORD = "torvito".toCharArray();
    // What DeviceInfo.toArray("track") sends.
    static final List<String> DEVICE_ITEMS = List.of("udid", "aid", "app", "imei", "apps", "osv", "referrer");

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/adserver.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException ex) {
            System.out.println("AdServer: port 443 is taken: one is running already");
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", AdServer::handle);
        server.start();
        System.out.println("AdServer: listening on https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (path.equals("/track_install/")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (form(body).keySet().containsAll(DEVICE_ITEMS)) {
                System.out.println("AdServer: install " + body);
                reply(exchange, 200, "text/plain", "installed");
            } else {
                reply(exchange, 400, "text/plain", "device info missing");
            }
        } else if (path.equals("/get_ad/") || "get_ad".equals(query.get("act"))) {
            String sid = query.getOrDefault("sid", "");
            if (sid.isEmpty()) {
                reply(exchange, 400, "text/plain", "space id missing");
                return;
            }
            reply(exchange, 200, "application/json", ad(exchange.getRequestHeaders().getFirst("Host"), sid));
        } else {
            reply(exchange, 404, "text/plain", "not found");
        }
    }

    // The ad of a space: its HTML links to its tracker on the host it was asked on, and to the ad's
    // own close; its icon is a square in a colour of its own.
    static String ad(String host, String sid) throws IOException {
        String link = "https://" + host.replaceAll("[^A-Za-z0-9.:-]", "") + "/click/?sid=" + URLEncoder.encode(sid, StandardCharsets.UTF_8);
        String name = sid.replaceAll("[^A-Za-z0-9 _.-]", "?");
        String html = "<html><body style='margin:0;background:#1565c0;color:#ffffff'>"
                + "<a href='" + link + "' style='color:#ffffff'>Ad for space " + name + "</a> "
                + "<a href='torvito://close' style='color:#ffffff'>close</a></body></html>";
        BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((sid.hashCode() & 0xff) / 256f, 0.7f, 0.8f);
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++)
                icon.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(icon, "png", png);
        return "{\"html\": \"" + html + "\", \"tracking_link\": \"" + link + "\", \"icon\": \""
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}";
    }

    static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty())
            return fields;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
