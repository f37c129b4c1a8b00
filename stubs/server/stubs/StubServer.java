// Stand-in for the servers that can't be had here: the update server (/version/update.php), the report
// server (/customers/send_report.php) and the files to download or stream. It serves a folder on
// 127.0.0.1; the app's fixed host names reach it through the JVM's http.proxyHost and http.proxyPort,
// and over https through https.proxyHost and https.proxyPort: a CONNECT proxy whose tunnels end in TLS
// here, with a certificate made by keytool for the report server's name and put in the JVM's trust store.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StubServer {
    private static final Pattern PUBLISHED_APK = Pattern.compile(".*-(\\d+)\\.apk");

    private final File folder;
    private final HttpServer server;
    private final ServerSocket tunnels;

    /** Serves folder and points the JVM's HTTP and HTTPS proxies at it. */
    public StubServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        SSLContext tls = tls();
        tunnels = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!tunnels.isClosed()) {
                try {
                    Socket client = tunnels.accept();
                    new Thread(() -> tunnel(client, tls)).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnels.getLocalPort()));
    }

    public void stop() throws IOException {
        server.stop(0);
        tunnels.close();
    }

    /** A key store made by keytool for the report server's name, trusted by this JVM and serving TLS. */
    private static SSLContext tls() throws IOException {
        File store = new File(System.getProperty("java.io.tmpdir"), "stub-server.p12");
        if (!store.exists()) {
            try {
                new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", store.getPath(), "-storepass", "stub-server", "-keyalg", "RSA",
                        "-dname", "CN=stub-server", "-validity", "3650", "-ext",
                        "SAN=dns:api.reports.example")
                        .inheritIO().start().waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "stub-server");
        try {
            KeyStore keys = KeyStore.getInstance(store, "stub-server".toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "stub-server".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            return tls;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Answers the CONNECT, ends its TLS and passes what it carries on to the HTTP server. */
    private void tunnel(Socket client, SSLContext tls) {
        // The CONNECT line's host and port are never used: every tunnel ends at this HTTP server,
        // where a real proxy would connect to the host named.
        try (Socket plain = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            String head = "";
            while (!head.endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                head += (char) c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, "127.0.0.1", client.getPort(), true);
            secure.setUseClientMode(false);
            Thread up = new Thread(() -> {
                try {
                    secure.getInputStream().transferTo(plain.getOutputStream());
                    plain.shutdownOutput();
                } catch (IOException e) {
                    // the connection ended
                }
            });
            up.start();
            plain.getInputStream().transferTo(secure.getOutputStream());
            secure.close();
        } catch (IOException e) {
            // the connection ended
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/version/update.php")) {
            answer(exchange, 200, publishedVersion(exchange.getRequestHeaders().getFirst("Host")));
        } else if (path.equals("/customers/send_report.php") && exchange.getRequestMethod().equals("POST")) {
            File report = new File(folder, "report-" + (folder.list((dir, name) -> name.startsWith("report-")).length + 1) + ".txt");
            Files.write(report.toPath(), logPart(exchange).getBytes(StandardCharsets.ISO_8859_1));
            String number = report.getName().replaceAll("\\D", "");
            answer(exchange, 200, ("{\"body\":{\"report_id\":\"" + number + "\"}}").getBytes(StandardCharsets.UTF_8));
        } else if (new File(folder, path).isFile()) {
            answer(exchange, 200, Files.readAllBytes(new File(folder, path).toPath()));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    /** Line 1 the versionCode of the newest NAME-VERSIONCODE.apk in the folder, line 2 its URL. */
    private byte[] publishedVersion(String host) {
        String newest = null;
        int newestVersion = 0;
        for (String name : folder.list()) {
            Matcher apk = PUBLISHED_APK.matcher(name);
            if (apk.matches() && Integer.parseInt(apk.group(1)) > newestVersion) {
                newest = name;
                newestVersion = Integer.parseInt(apk.group(1));
            }
        }
        String body = newest == null ? "" : newestVersion + "\nhttp://" + host + "/" + newest;
        return body.getBytes(StandardCharsets.UTF_8);
    }

    /** The multipart part named "log" of the request. */
    private static String logPart(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"log\"")) {
                return part.substring(headersEnd + 4, part.length() - 2);
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
