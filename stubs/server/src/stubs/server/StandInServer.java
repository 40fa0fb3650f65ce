/*
 * Binds an HTTP server to the loopback address, routing /feeds/ to FeedHandler and /forum/xmlrpc
 * to ForumHandler over files in the data directory; startForApp also publishes its base URL as a
 * system property.
 */
package stubs.server;

import com.appyet.context.ApplicationContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in server (not part of the app): serves the sample feeds and the forum's XML-RPC endpoint
 * on this machine's loopback address, so that the app has something real to sync from.
 * Usage: StandInServer [port] (default 8089; 0 picks a free port).
 */
public class StandInServer {
    public static final int DEFAULT_PORT = 8089;
    private final HttpServer server;

    public StandInServer(int port, File dataDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feeds/", new FeedHandler(dataDir));
        server.createContext("/forum/xmlrpc", new ForumHandler(new File(dataDir, "forum.json")));
    }

    public void start() {
        server.start();
    }

    /** Starts a server on a free port and points the app's metadata links at it (for tests). */
    public static StandInServer startForApp(File dataDir) throws IOException {
        StandInServer s = new StandInServer(0, dataDir);
        s.start();
        System.setProperty(ApplicationContext.SERVER_PROPERTY, s.getBaseUrl());
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL that replaces the metadata's server address (ApplicationContext.SERVER_PROPERTY). */
    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StandInServer s = new StandInServer(port, data);
        s.start();
        System.out.println("Stand-in server on " + s.getBaseUrl());
    }
}
