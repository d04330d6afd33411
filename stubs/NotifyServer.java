// Stand-in for the voucher notification web service (AppConstant.WEB_SERVICES), which can't be
// had here. Written from what BackgroundService sends and reads; listens on 127.0.0.1 only.
// Run from the project folder: java stubs/NotifyServer.java PORT TIMEOUT_MINUTES
// GET /get_voucher_notification.php/?shownIDS=1,2&requestor=... answers the first voucher of
// stubs/vouchers.txt (lines "id|brand name|message") whose id is not in shownIDS, or an empty
// body when all were shown.

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class NotifyServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int timeoutMinutes = Integer.parseInt(args[1]);
        List<String> vouchers = Files.readAllLines(Path.of("stubs/vouchers.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/get_voucher_notification.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String shownIDS = "";
            for (String param : (query == null ? "" : query).split("&")) {
                if (param.startsWith("shownIDS=")) {
                    shownIDS = URLDecoder.decode(param.substring(9), StandardCharsets.UTF_8);
                }
            }
            List<String> shown = Arrays.asList(shownIDS.split(","));
            String body = "";
            for (String line : vouchers) {
                String[] voucher = line.split("\\|", 3);
                if (voucher.length == 3 && !shown.contains(voucher[0].trim())) {
                    body = "{\"notificationID\":" + Integer.parseInt(voucher[0].trim())
                            + ",\"brandName\":" + quote(voucher[1])
                            + ",\"notificationMessage\":" + quote(voucher[2])
                            + ",\"timestamp\":" + System.currentTimeMillis() / 1000
                            + ",\"timeout_minutes\":" + timeoutMinutes + "}";
                    break;
                }
            }
            System.out.println(exchange.getRequestURI() + " -> " + (body.isEmpty() ? "(empty)" : body));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("voucher service on http://127.0.0.1:" + port + "/get_voucher_notification.php");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
