// Stand-in for the book site and for the wiki (MediaWiki's parse API): an HTTP server on 127.0.0.1, books kept in memory.
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BookshopSite {

    /** Usage: java stubs.BookshopSite port wikiFolder [user:token ...] */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
    }

    /** Starts the site on 127.0.0.1 (port 0: a free one); users are given as user:token. */
    public static HttpServer start(int port, File wikiFolder, String... users) throws IOException {
        Map<String, String> tokens = new HashMap<String, String>();
        for (String user : users) {
            tokens.put(user.split(":")[0], user.split(":")[1]);
        }
        List<JSONObject> books = new ArrayList<JSONObject>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = answer(exchange, tokens, books, wikiFolder).toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static Object answer(HttpExchange exchange, Map<String, String> tokens, List<JSONObject> books, File wikiFolder) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            query.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        }
        switch (exchange.getRequestURI().getPath()) {
            case "/book":
                for (JSONObject book : books) {
                    if (book.getString("id").equals(query.get("id"))) {
                        book.increment("downloads");
                        return new JSONObject(book, "id", "title", "author", "pages");
                    }
                }
                return new JSONObject().put("error", "No book has the id " + query.get("id"));
            case "/books":
                List<JSONObject> found = new ArrayList<JSONObject>(books);
                found.removeIf(book -> !book.getString("username").equals(query.getOrDefault("author", book.getString("username")))
                        || !book.getString("title").toLowerCase().contains(query.getOrDefault("title", "").toLowerCase()));
                if ("lastest".equals(query.get("order"))) {
                    Collections.reverse(found);
                } else if ("random".equals(query.get("order"))) {
                    Collections.shuffle(found);
                } else if ("best".equals(query.get("order"))) {
                    found.sort((a, b) -> b.getInt("downloads") - a.getInt("downloads"));
                }
                JSONArray list = new JSONArray();
                for (JSONObject book : found.subList(0, Math.min(10, found.size()))) {
                    list.put(new JSONObject(book, "id", "title"));
                }
                return list;
            case "/upload":
                JSONObject upload = new JSONObject(new JSONTokener(exchange.getRequestBody()));
                if (!upload.getString("token").equals(tokens.get(upload.getString("username")))) {
                    return new JSONObject().put("error", "Unknown user or wrong token");
                }
                JSONObject book = new JSONObject(upload, "username", "title", "author", "pages")
                        .put("id", String.valueOf(books.size() + 1)).put("downloads", 0);
                books.add(book);
                return new JSONObject().put("id", book.getString("id"));
            // MediaWiki honours action, format and prop and normalises the page title; this stub
            // ignores all of them and uses the title as given for the file name.
            case "/wiki/api.php":
                File page = new File(wikiFolder, query.get("page") + ".txt");
                if (!page.isFile()) {
                    return new JSONObject().put("error", new JSONObject().put("code", "missingtitle").put("info", "The page you specified doesn't exist."));
                }
                String text = new String(Files.readAllBytes(page.toPath()), "UTF-8");
                return new JSONObject().put("parse", new JSONObject().put("title", query.get("page")).put("wikitext", new JSONObject().put("*", text)));
            default:
                return new JSONObject().put("error", "Unknown request");
        }
    }
}
