// Stand-in for the tracker's event server (Constants.EVENT_URL_BASE_PATH): prints every hit it gets
// with its parameters and answers 200. Start it with `java stubs/EventServer.java <port>`; the SDK's hits
// reach it when the JVM is given http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class EventServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            StringBuilder hit = new StringBuilder("hit " + exchange.getRequestURI().getPath());
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (!pair.isEmpty()) {
                    String[] param = pair.split("=", 2);
                    hit.append("\n  ").append(param[0]).append(" = ")
                            .append(param.length > 1 ? URLDecoder.decode(param[1], StandardCharsets.UTF_8) : "");
                }
            }
            System.out.println(hit);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("event server listening on 127.0.0.1:" + port);
    }
}
