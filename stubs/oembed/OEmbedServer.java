package oembed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for YouTube's oEmbed endpoint, which can't be reached here: an HTTP server on loopback
 * that answers /oembed?url=http://www.youtube.com/watch?v=ID&format=json from the table of videos
 * in stubs/oembed/videos.tsv (id, title, author), 404 for an id it does not hold, and serves a
 * thumbnail for each video it holds at the thumbnail_url it gives. While it runs, the JVM's https
 * URLs are sent to it; the app's own URLs stay as they are.
 */
public class OEmbedServer {
    public static final String TABLE = "stubs/oembed/videos.tsv";
    private static final String PORT_PROPERTY = "oembed.stub.port";
    private static HttpServer server;
    private static boolean routed;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final Map<String, String[]> videos = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(TABLE), StandardCharsets.UTF_8)) {
            String[] video = line.split("\t");
            if (video.length == 3) {
                videos.put(video[0], video);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oembed", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] video = videos.get(videoId(exchange.getRequestURI().getRawQuery()));
                if (video == null) {
                    answer(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                try {
                    // YouTube's oEmbed also gives html, width, height and provider fields; only
                    // these four are given here.
                    JSONObject json = new JSONObject();
                    json.put("type", "video");
                    json.put("title", video[1]);
                    json.put("author_name", video[2]);
                    json.put("thumbnail_url", "https://i.ytimg.com/vi/" + video[0] + "/hqdefault.jpg");
                    answer(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    answer(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.createContext("/vi/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] parts = exchange.getRequestURI().getPath().split("/");
                if (parts.length < 3 || !videos.containsKey(parts[2])) {
                    answer(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                answer(exchange, 200, "image/jpeg", thumbnail(parts[2]));
            }
        });
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        routeHttpsHere();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            System.clearProperty(PORT_PROPERTY);
        }
    }

    /** The id in the query's url parameter (watch?v=ID), or null. */
    static String videoId(String query) throws IOException {
        if (query == null) {
            return null;
        }
        for (String param : query.split("&")) {
            String value = URLDecoder.decode(param, "UTF-8");
            // Everything after the first "v=" becomes the id, so a url with more parameters, or a
            // youtu.be link, gets 404 here where YouTube answers.
            if (value.startsWith("url=") && value.contains("v=")) {
                return value.substring(value.indexOf("v=") + 2);
            }
        }
        return null;
    }

    private static byte[] thumbnail(String id) throws IOException {
        // YouTube's hqdefault thumbnail is 480x360; this one is 120x90 of one colour.
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(id.hashCode() & 0xFFFFFF);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Sets the JVM's https handler once: to the server whose port PORT_PROPERTY holds while one
     * runs, else to the JDK's own. The port is a system property so that a copy of this class in
     * another class loader of the same JVM reaches the same server.
     */
    private static void routeHttpsHere() throws IOException {
        if (routed) {
            return;
        }
        routed = true;
        final URL defaultHttps = new URL("https://localhost/");
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (!"https".equals(protocol)) {
                        return null;
                    }
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            Integer port = Integer.getInteger(PORT_PROPERTY);
                            if (port == null) {
                                return new URL(defaultHttps, url.toExternalForm()).openConnection();
                            }
                            return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port,
                                    url.getFile()).openConnection();
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // Another class loader of this JVM set it; it reads the same port property.
        }
    }
}
