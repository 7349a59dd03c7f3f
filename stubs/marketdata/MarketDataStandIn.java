/*
 * Stand-in for the market data server (https://market-data.example/api/widget/market), which can't
 * be had here. An HTTPS server on 127.0.0.1:443 that answers /api/widget/market with the text it is
 * given: a file named on the command line, or a string that a test hands it.
 *
 * Start: java stubs/marketdata/MarketDataStandIn.java stubs/market.json [key store]
 * The key store (default target/market-data.p12, password changeit) is made by the build.
 */
package marketdata;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MarketDataStandIn {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** The text served; a test may change it at any time. */
    public volatile String body;
    private final HttpsServer server;

    public MarketDataStandIn(String keyStore, String body) throws Exception {
        this.body = body;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/widget/market", exchange -> {
            byte[] bytes = this.body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String keyStore = args.length > 1 ? args[1] : "target/market-data.p12";
        new MarketDataStandIn(keyStore, Files.readString(Path.of(args[0])));
        System.out.println("Serving " + args[0] + " at https://market-data.example/api/widget/market");
    }
}
