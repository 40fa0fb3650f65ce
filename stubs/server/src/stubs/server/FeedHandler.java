/*
 * handle maps the path after /feeds/ to a file and answers 404 when it resolves outside the feeds
 * folder or is not a regular file. Otherwise it hands the status, content type and bytes to send,
 * which writes the headers and then the body.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in feed sites (not part of the app): serves the files under dataDir/feeds at /feeds/
 * (rss.xml, atom.xml, rdf.xml, podcast.xml, broken.xml, media/, images/), 404 for a missing file.
 * The files are read on every request, so an edited file (a new item) is served at once.
 * In XML files the address http://localhost:8089 is replaced by the address this server runs on.
 */
public class FeedHandler implements HttpHandler {
    static final String SAMPLE_ADDRESS = "http://localhost:8089";
    private final File root;

    public FeedHandler(File dataDir) {
        this.root = new File(dataDir, "feeds");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/feeds/".length());
        File file = new File(root, name);
        boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = URLConnection.guessContentTypeFromName(name);
        if (name.endsWith(".xml")) {
            String address = "http://localhost:" + exchange.getLocalAddress().getPort();
            body = new String(body, StandardCharsets.UTF_8).replace(SAMPLE_ADDRESS, address).getBytes(StandardCharsets.UTF_8);
            type = "application/xml; charset=utf-8";
        }
        send(exchange, HttpURLConnection.HTTP_OK, type != null ? type : "application/octet-stream", body);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
