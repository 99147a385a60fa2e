/*
 * Stand-in for the shop servers (inventory.example and store.example), which can't be had here.
 * It keeps stores and items from a small data file, answers the app's lookups in the reply format
 * that the result handlers parse, and records and prints the counts and notes that the app posts.
 * Run alone: java stubs/shopserver/ShopServer.java [port] [data file]
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ShopServer {

    private static final String PIECE = "##b_name";

    /** Store key to store name. */
    private final Map<String, String> stores = new HashMap<>();
    /** Store key and code to name, spec and sale (empty when the item has none). */
    private final Map<String, String[]> items = new HashMap<>();
    /** Store key and code to the last recorded count and note. */
    private final Map<String, String[]> counts = new ConcurrentHashMap<>();
    /** Each recorded update, as printed. */
    public final List<String> updates = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ShopServer(Path data, int port) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("store")) {
                stores.put(f[1], f[2]);
            } else if (f[0].equals("item")) {
                items.put(f[1] + "\t" + f[2], new String[]{f[3], f[4], f[5]});
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/barcode_lookup.php", this::lookup);
        server.createContext("/app/barcode_store.php", this::lookup);
        server.createContext("/app/app_cyradex_update.php", this::update);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Fields at (store key) and b_code: "spec[@BON@sale]##b_name name ##b_name count ##b_name note ##b_name store". */
    private void lookup(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String key = form.get("at") + "\t" + form.get("b_code");
        String[] item = items.get(key);
        String store = stores.get(form.get("at"));
        if (item == null || store == null) {
            answer(exchange, "NOT FOUND");
            return;
        }
        String[] last = counts.getOrDefault(key, new String[]{"", ""});
        String spec = item[2].isEmpty() ? item[1] : item[1] + "@BON@" + item[2];
        answer(exchange, spec + PIECE + item[0] + PIECE + last[0] + PIECE + last[1] + PIECE + store);
    }

    /** Fields mart_id (store key), it_code, it_gego (count) and it_etc (note). */
    private void update(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        counts.put(form.get("mart_id") + "\t" + form.get("it_code"), new String[]{form.get("it_gego"), form.get("it_etc")});
        String record = "recorded store=" + form.get("mart_id") + " code=" + form.get("it_code")
                + " count=" + form.get("it_gego") + " note=" + form.get("it_etc");
        updates.add(record);
        System.out.println(record);
        answer(exchange, "OK");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ShopServer shop = new ShopServer(Paths.get(args.length > 1 ? args[1] : "stubs/shop-data.tsv"),
                args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("shop stand-in on http://127.0.0.1:" + shop.getPort());
    }
}
