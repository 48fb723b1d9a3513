package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the licence server (https://check.vendor.example/CheckValidate.aspx, asked by
 * zms.LicenseCheckTask). It runs on this machine, 127.0.0.1 port 443, with the certificate in the
 * key store named by the system property licence.keystore (default target/stubs/server.jks); the
 * host name reaches it through stubs/hosts. It always refuses: its answer names the activation key
 * it was asked about and activates nothing.
 */
public class LicenseServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static LicenseServer instance;

    private final HttpsServer server;

    private LicenseServer() throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/CheckValidate.aspx", this::handle);
        server.start();
    }

    /**
     * TLS with the stand-ins' certificate (it names the licence and the update server's hosts).
     */
    static SSLContext tls() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("licence.keystore", "target/stubs/server.jks"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /**
     * Starts the server, unless it already runs in this JVM.
     */
    public static synchronized LicenseServer start() throws IOException, GeneralSecurityException {
        if (instance == null) {
            instance = new LicenseServer();
        }
        return instance;
    }

    public void stop() {
        synchronized (LicenseServer.class) {
            server.stop(0);
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("activation_key=")) {
                key = URLDecoder.decode(pair.substring("activation_key=".length()), "UTF-8");
            }
        }

        byte[] body = ("{\"lkey\":\"" + escape(key) + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The text as the inside of a JSON string.
    private static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < 0x20 || c == '"' || c == '\\') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
