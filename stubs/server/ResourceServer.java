/*
 * Stand-in for the game's resource server, which can't be had here. On 127.0.0.1 it answers the
 * mirror list (ServerBean JSON) at /resource, naming itself and any other mirrors it is given, and
 * serves the files of a folder at their paths: update/update_json.json, the game library, the APK.
 * Run alone: java stubs/server/ResourceServer.java FOLDER [PORT]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ResourceServer {
    private final HttpServer server;
    private final File folder;
    private final String[] otherMirrors;

    public ResourceServer(File folder, int port, String... otherMirrors) throws IOException {
        this.folder = folder;
        this.otherMirrors = otherMirrors;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        byte[] body;
        int status = 200;
        if (path.equals("/resource")) {
            StringBuilder data = new StringBuilder("{\"url\":\"" + url() + "\"}");
            for (String mirror : otherMirrors) {
                data.append(",{\"url\":\"").append(mirror).append("\"}");
            }
            body = ("{\"Success\":true,\"Msg\":\"\",\"ErrorCode\":0,\"Data\":[" + data + "]}")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            status = 404;
            body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        ResourceServer server = new ResourceServer(new File(args[0]), port);
        System.out.println("Mirror list at " + server.url() + "resource, serving " + args[0]);
    }
}
