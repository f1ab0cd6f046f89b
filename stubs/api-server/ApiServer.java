/*
 * Stand-in for the app's API server (vpn.example, which no machine here reaches). Run from the
 * project root: java stubs/api-server/ApiServer.java <port>. It serves GET /api/ with
 * {"connections":[...]}, one entry a line of stubs/api-server/locations.txt ("file,name,username"),
 * built at each request, whose certificate_url and thumb_url point back at this server; it serves
 * those .ovpn profiles and .png thumbnails beside this file. Anything else is 404.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ApiServer {

    static final Path DIR = Path.of("stubs", "api-server");

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getPath() : "";
            byte[] body = null;
            if (path.equals("/api/")) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                StringBuilder connections = new StringBuilder();
                int id = 0;
                for (String line : Files.readAllLines(DIR.resolve("locations.txt"))) {
                    String[] field = line.split(",");
                    if (field.length == 3) {
                        connections.append(id == 0 ? "" : ",").append(String.format(
                                "{\"id\":%d,\"name\":\"%s\",\"username\":\"%s\",\"certificate_url\":\"%s%s.ovpn\",\"thumb_url\":\"%s%s.png\"}",
                                ++id, field[1], field[2], base, field[0], base, field[0]));
                    }
                }
                body = ("{\"connections\":[" + connections + "]}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else if (path.matches("/[\\w-]+\\.(ovpn|png)") && Files.isRegularFile(DIR.resolve(path.substring(1)))) {
                body = Files.readAllBytes(DIR.resolve(path.substring(1)));
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("API server stand-in on http://127.0.0.1:" + args[0] + "/api/");
    }
}
