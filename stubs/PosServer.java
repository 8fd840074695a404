// Stand-in for the shop's POS server (outside code): a small working replacement for trying the app.
// Run: java stubs/PosServer.java <port>. Listens on loopback only and takes
// POST /api/v1/notify-payment with a JSON body {"shop_id", "amount", "raw_text"}.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PosServer {
    private static final Pattern SHOP_ID = Pattern.compile("\"shop_id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern AMOUNT = Pattern.compile("\"amount\"\\s*:\\s*(-?[0-9.eE+-]+)");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/notify-payment", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher shop = SHOP_ID.matcher(body);
            Matcher amount = AMOUNT.matcher(body);
            double value = amount.find() ? Double.parseDouble(amount.group(1)) : 0;
            int code;
            if (shop.find() && value > 0) {
                System.out.println("Payment received: shop " + shop.group(1) + ", amount Rs. " + value);
                code = 200;
            } else {
                System.out.println("Rejected: " + body);
                code = 400;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        System.out.println("POS stand-in listening on http://127.0.0.1:" + port + "/api/v1/notify-payment");
    }
}
