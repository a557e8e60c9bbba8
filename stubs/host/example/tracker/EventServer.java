// Stand-in for the tracker's event server (Constants.EVENT_URL_BASE_PATH): prints every hit it gets
// with its parameters and answers 200. Start it with `java stubs/host/example/tracker/EventServer.java <port>`
// once `mvn test` has made its key, target/event-server.p12. The SDK's hits reach it when the JVM is given
// https.proxyHost=127.0.0.1, https.proxyPort=<port> and that key as javax.net.ssl.trustStore: it takes each
// CONNECT as the proxy would, then answers inside the TLS tunnel as the event server.
package example.tracker;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class EventServer {
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), target -> {
            String[] pathAndQuery = target.split("\\?", 2);
            StringBuilder hit = new StringBuilder("hit " + pathAndQuery[0]);
            for (String pair : pathAndQuery.length > 1 ? pathAndQuery[1].split("&") : new String[0]) {
                if (!pair.isEmpty()) {
                    String[] param = pair.split("=", 2);
                    hit.append("\n  ").append(param[0]).append(" = ")
                            .append(param.length > 1 ? URLDecoder.decode(param[1], StandardCharsets.UTF_8) : "");
                }
            }
            System.out.println(hit);
            return "200 OK";
        });
        System.out.println("event server listening on 127.0.0.1:" + args[0]);
    }

    // answer gives, for each hit's request target, its status code and reason and any more header lines
    public static ServerSocket start(int port, Function<String, String> answer) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/event-server.p12")) {
            key.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket tunnel = proxy.accept()) {
                    head(tunnel.getInputStream());
                    tunnel.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(tunnel, null, port, false);
                    socket.setUseClientMode(false);
                    String target = head(socket.getInputStream()).split(" ")[1];
                    socket.getOutputStream().write(("HTTP/1.1 " + answer.apply(target)
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    socket.close();
                } catch (IOException e) {
                    if (!proxy.isClosed())
                        e.printStackTrace();
                }
            }
        }).start();
        return proxy;
    }

    // reads a request's head and gives its first line
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") == -1) {
            int b = in.read();
            if (b == -1)
                throw new EOFException("request ended in its head");
            head.append((char) b);
        }
        return head.substring(0, head.indexOf("\r\n"));
    }
}
