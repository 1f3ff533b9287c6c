// Stand-in model host: a small local HTTP server on 127.0.0.1 that serves the stand-in model files
// (made by make_models.py) under /ggerganov/whisper.cpp/resolve/main/<file>, as the model host does.
package app.talsabex.offline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

final class ModelHost {

    private static final String PREFIX = "/ggerganov/whisper.cpp/resolve/main/";

    private ModelHost() {
    }

    /** Serves the files of folder on a free port and returns its address, http://127.0.0.1:port. */
    static String start(Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PREFIX, exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(PREFIX.length())).normalize();
            if (!file.getParent().equals(folder.normalize()) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
