package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

/**
 * Stand-in for the virus database update server (https://cloud.updates.example, asked by
 * AvEngine.checkForUpdate and updateDatabase). It runs on this machine, 127.0.0.2 port 443 (the
 * licence stand-in has 127.0.0.1), with the licence stand-in's certificate; the host name reaches
 * it through stubs/hosts. The settings path answers the version of the database file it
 * serves and the link of that file; the link serves the file's bytes.
 */
public class UpdateServer {
    private static final String SETTINGS_PATH = "/api/setting/123/100000/8";
    private static final String DB_PATH = "/db/";

    private static UpdateServer instance;

    private final HttpsServer server;
    private volatile File db;

    private UpdateServer(File db) throws IOException, GeneralSecurityException {
        this.db = db;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LicenseServer.tls()));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server serving db; if it already runs in this JVM, it only switches to db.
     */
    public static synchronized UpdateServer start(File db) throws IOException, GeneralSecurityException {
        if (instance == null) {
            instance = new UpdateServer(db);
        } else {
            instance.serve(db);
        }
        return instance;
    }

    public void serve(File db) {
        this.db = db;
    }

    public void stop() {
        synchronized (UpdateServer.class) {
            server.stop(0);
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = db;
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/json";

        try {
            if (path.equals(SETTINGS_PATH)) {
                String json = "{\"version\":\"" + readVersion(file) + "\",\"link\":\"https://cloud.updates.example"
                        + DB_PATH + file.getName() + "\"}";
                body = json.getBytes(StandardCharsets.UTF_8);
            } else if (path.equals(DB_PATH + file.getName())) {
                body = Files.readAllBytes(file.toPath());
                type = "application/octet-stream";
            }
        } catch (IOException e) {
            body = null;
        }

        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The number on the database's "version" line.
    private static int readVersion(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("version")) {
                try {
                    return Integer.parseInt(words[1]);
                } catch (NumberFormatException e) {
                    break;
                }
            }
        }
        throw new IOException("No version in " + file);
    }
}
