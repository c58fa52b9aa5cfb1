/*
 * Connects a Bukkit plug-in to a book site's HTTP API and to a MediaWiki parse API, and turns book
 * items into JSON and back. Lookups and lists append a URL-encoded value to a base URL, which must
 * end in the path separator, and send it through load. load turns any failure into null and
 * returns whichever JSON value the answer holds, and the caller casts it to an object or an array.
 * Uploads POST a JSON body through request and report trouble as -1 or as an Exception carrying
 * the site's error text. createBook writes fetched pages into the held item, and wikiPages cuts
 * wikitext into book-sized pages.
 */
package nf.fr.bookshop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Bookshop_requests {

    /**
     * The id follows "book?id=" directly, so apiUrl must end with "/"; a failed request gives
     * null, not an exception.
     */
    public static JSONObject loadBook(String id, String apiUrl) {
        return (JSONObject) load(apiUrl + "book?id=", id);
    }

    public static JSONArray loadUserBooks(String author, String apiUrl) {
        return (JSONArray) load(apiUrl + "books?author=", author);
    }

    public static JSONArray loadTitleList(String title, String apiUrl) {
        return (JSONArray) load(apiUrl + "books?title=", title);
    }

    public static JSONArray loadBookList(String type, String apiUrl) {
        return (JSONArray) load(apiUrl + "books?order=", type);
    }

    /**
     * A blank BOOK becomes a WRITTEN_BOOK before it is filled, so only a BOOK_AND_QUILL stays
     * editable and keeps its own title and author. Carriage returns are stripped from every page,
     * and title and author are trimmed. The meta is set back at the end because Bukkit's
     * getItemMeta returns a copy.
     */
    public static void createBook(String title, List<String> pages, String author, ItemStack inHand, Player player) {
        if (inHand.getType() == Material.BOOK) {
            inHand.setType(Material.WRITTEN_BOOK);
        }
        BookMeta bm = (BookMeta) inHand.getItemMeta();
        List<String> bookPages = new ArrayList<String>();
        for (String page : pages) {
            bookPages.add(page.replaceAll("\r", ""));
        }
        bm.setPages(bookPages);
        if (inHand.getType() == Material.WRITTEN_BOOK) {
            bm.setAuthor(author.trim());
            bm.setTitle(title.trim());
        }
        inHand.setItemMeta(bm);
    }

    /**
     * Uploads under the player's account name, not the display name.
     */
    public static int uploadBook(Player player, ItemStack inHand, String token, String apiUrl) throws Exception {
        return uploadBook(inHand, token, player.getName(), apiUrl);
    }

    /**
     * Returns the site's new id, or -1 when the book has no pages or the connection fails; an
     * answer with an error field is thrown as an Exception with that text. An unsigned book is
     * sent with an empty title and the uploader as author, whatever its meta holds.
     */
    public static int uploadBook(ItemStack inHand, String token, String username, String apiUrl) throws Exception {
        BookMeta bm = (BookMeta) inHand.getItemMeta();
        if (bm.getPages().isEmpty()) {
            return -1;
        }
        boolean signed = inHand.getType() == Material.WRITTEN_BOOK;
        JSONObject book = new JSONObject().put("username", username).put("token", token)
                .put("title", signed ? bm.getTitle() : "").put("author", signed ? bm.getAuthor() : username)
                .put("pages", bm.getPages());
        JSONObject answer;
        try {
            answer = (JSONObject) request(apiUrl + "upload", book.toString());
        } catch (IOException e) {
            return -1;
        }
        if (answer.has("error")) {
            throw new Exception(answer.getString("error"));
        }
        // The site sends the id as a JSON string, so it is parsed here; a non-numeric id throws
        // NumberFormatException to the caller.
        return Integer.parseInt(answer.getString("id"));
    }

    /**
     * Asks for the page's raw wikitext. A failed request gives null, and so does an answer without
     * a parse object, such as the error MediaWiki returns for a missing page. Otherwise the book
     * takes the title the wiki returns and the pages from wikiPages.
     */
    public static JSONObject loadWikiBook(String page, String wikiApiUrl) {
        JSONObject answer = (JSONObject) load(wikiApiUrl + "?action=parse&format=json&prop=wikitext&page=", page);
        JSONObject parse = answer == null ? null : answer.optJSONObject("parse");
        if (parse == null) {
            return null;
        }
        return new JSONObject().put("title", parse.getString("title"))
                .put("pages", wikiPages(parse.getJSONObject("wikitext").getString("*")));
    }

    /** Wikitext as book pages: markup dropped, a heading opens a page, at most 256 characters and 14 lines a page. */
    static List<String> wikiPages(String text) {
        // Comments go first and may span lines, so a commented-out template or tag leaves nothing
        // behind.
        text = text.replaceAll("(?s)<!--.*?-->", "");
        // Templates are removed innermost first and the pass repeats until the text stops
        // changing. {{Infobox|name={{x}}}} takes two passes: {{x}} goes first, then the emptied
        // outer template.
        for (String before = null; !text.equals(before);) {
            before = text;
            text = text.replaceAll("\\{\\{[^{}]*\\}\\}", "");
        }
        // Tables are dropped whole, then HTML tags. A link keeps only its shown text, so
        // [[Target|text]] becomes text and [[Plain]] becomes Plain. Runs of two or more
        // apostrophes, the bold and italic marks, disappear.
        text = text.replaceAll("(?s)\\{\\|.*?\\|\\}", "").replaceAll("<[^>]*>", "")
                .replaceAll("\\[\\[(?:[^\\]|]*\\|)?([^\\]|]*)\\]\\]", "$1").replaceAll("'{2,}", "");
        List<String> pages = new ArrayList<String>();
        StringBuilder page = new StringBuilder();
        for (String line : text.split("\n")) {
            line = line.trim();
            // A line wrapped in equals signs, such as "== Head ==", is a heading: its marks are
            // stripped and it must open a fresh page.
            boolean newPage = line.matches("=+.*=+");
            if (newPage) {
                line = line.replaceAll("^=+|=+$", "").trim();
            }
            // Each pass either closes the current page and retries the same line, or moves one
            // piece of the line onto the page.
            while (!line.isEmpty()) {
                // A page holds at most 256 characters. On a non-empty page one character is kept
                // for the joining newline, so with 200 characters used, room is 55.
                int room = page.length() == 0 ? 256 : 255 - page.length();
                // A line that does not fit is cut at the last space at or before index room; with
                // no such space lastIndexOf gives -1.
                int cut = line.length() <= room ? line.length() : line.lastIndexOf(' ', room);
                // The page closes when a heading arrives, when it already has 14 lines, or when
                // not one word of the line fits. For example, "Head" followed by l10 to l22 makes
                // 14 lines, so l23 opens the next page.
                if (page.length() > 0 && (newPage || page.toString().split("\n").length == 14 || cut <= 0)) {
                    pages.add(page.toString());
                    page.setLength(0);
                    newPage = false;
                    continue;
                }
                // Only an empty page gets here with no usable space: a line over 256 characters
                // without a space to cut at is hard-cut at 256.
                if (cut <= 0) {
                    cut = 256;
                }
                page.append(page.length() > 0 ? "\n" : "").append(line, 0, cut);
                // Trimming drops the space at the cut so that it does not start the next piece.
                line = line.substring(cut).trim();
            }
        }
        // The last page is kept only if it has text; text that is empty after markup removal gives
        // an empty list.
        if (page.length() > 0) {
            pages.add(page.toString());
        }
        return pages;
    }

    /** The answer to url + the encoded value; null when the request fails. */
    private static Object load(String url, String value) {
        try {
            // Any exception, including an HTTP error status or an answer that isn't JSON, becomes
            // null, so callers see only null.
            return request(url + URLEncoder.encode(value, "UTF-8"), null);
        } catch (Exception e) {
            return null;
        }
    }

    /** GETs url, or POSTs body when there is one. */
    private static Object request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            // Asking for output makes the request a POST; without a body it stays a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // The answer is read as one JSON value, object or array. An HTTP error status makes
        // getInputStream throw IOException.
        try (InputStream in = connection.getInputStream()) {
            return new JSONTokener(in).nextValue();
        }
    }
}
