package NORDEREX;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

// The tests' web folder: the JDK's HTTP server on a free loopback port, serving the files under root.
// It answers proxy-form requests too, so it also plays the HTTP proxy, keeping what reached it.
public class TestWebServer {

    public final Path root;
    public volatile String lastUri;
    public volatile String lastProxyAuthorization;
    private final HttpServer server;

    // Serves web/update.xml of version 1.4 naming two files, one of them into conf/, and web/autoupdater.jar.
    public TestWebServer(Path root) throws IOException {
        this.root = root;
        Path web = Files.createDirectory(root.resolve("web"));
        Files.writeString(web.resolve("update.xml"), "<?xml version=\"1.0\"?><update><version>1.4</version>"
                + "<file name=\"readme.txt\" dest=\"\"/><file name=\"settings.txt\" dest=\"conf\"/></update>");
        Files.writeString(web.resolve("readme.txt"), "new readme");
        Files.writeString(web.resolve("settings.txt"), "new settings");
        Files.write(web.resolve("autoupdater.jar"), new byte[50000]);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            lastUri = exchange.getRequestURI().toString();
            lastProxyAuthorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    // The URL of a folder under root, with its trailing slash, as Main takes it.
    public String url(String folder) {
        return "http://127.0.0.1:" + port() + "/" + folder + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
