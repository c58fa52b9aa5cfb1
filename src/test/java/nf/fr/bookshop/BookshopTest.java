/*
 * Drives the Bookshop plug-in end to end through its command handler, against BookshopSite serving
 * both the book API and the wiki API on loopback. Each test gets a fresh temporary folder. start
 * launches the site on a free port with one user, alice with token secret, writes a config whose
 * api_url and wikiApi_url point at it, and then enables the plug-in. run clears the captured
 * messages, issues /bookshop as the player and returns everything the player was told, joined by
 * "|". hold puts a book of a given material, title and pages into the player's hand.
 */
package nf.fr.bookshop;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.BookshopSite;

public class BookshopTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> told = new ArrayList<String>();
    /**
     * Collects messages instead of printing them. The display name "Ally" differs from the name
     * "alice", and the list test depends on that difference.
     */
    private final Player player = new Player("alice") {
        @Override
        public void sendMessage(String message) {
            told.add(message);
        }

        @Override
        public String getDisplayName() {
            return "Ally";
        }
    };
    private final Bookshop bookshop = new Bookshop();
    private String url;

    @Before
    public void start() throws Exception {
        // Port 0 makes the server pick a free port, and the real port is read back from its
        // address.
        url = "http://localhost:" + BookshopSite.start(0, folder.newFolder("wiki"), "alice:secret").getAddress().getPort() + "/";
        // newFolder creates the data folder, so the config can be written into it before onEnable
        // reads it.
        bookshop.init(folder.newFolder("Bookshop"));
        write("Bookshop/bookshopOnlineConfig.yml", "config:\n  api_url: " + url + "\n  wikiApi_url: " + url + "wiki/api.php\n");
        bookshop.onEnable();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes("UTF-8"));
    }

    private String run(String... args) {
        told.clear();
        // Label and command name are both "bookshop", and onCommand's return value is ignored.
        bookshop.onCommand(player, new Command("bookshop"), "bookshop", args);
        return String.join("|", told);
    }

    private void hold(Material type, String title, String... pages) {
        player.setItemInHand(new ItemStack(type));
        // The stub ItemStack hands out its own meta, so these changes reach the item without
        // setItemMeta. A null title with no pages makes an empty book.
        BookMeta meta = player.getItemInHand().getItemMeta();
        meta.setTitle(title);
        meta.setAuthor("alice");
        meta.setPages(asList(pages));
    }

    @Test
    public void firstStartWritesTheConfigThenUsageAndLogin() {
        Bookshop fresh = new Bookshop();
        fresh.init(new File(folder.getRoot(), "fresh"));
        fresh.onEnable();
        String usage = run();
        assertEquals(asList(9, true, true), asList(told.size(), told.contains("/bookshop download|dl <id>"),
                new File(folder.getRoot(), "fresh/bookshopOnlineConfig.yml").isFile()));
        assertEquals(usage, run("foo"));
        assertEquals("The bukkit version does not support local password storage", run("login"));
    }

    @Test
    public void uploadThenDownloadIntoTheBookInHand() {
        hold(Material.WRITTEN_BOOK, "My Title", "one", "two\r");
        assertEquals("Uploaded, id 1", run("up", "secret"));
        hold(Material.BOOK_AND_QUILL, "ignored", "draft");
        // The third argument names the uploader. It is alice again, so the token still matches.
        assertEquals("Uploaded, id 2", run("up", "secret", "alice"));
        run("dl", "2");
        // Downloading into a book and quill sets only its pages, so the held title "ignored"
        // stays.
        assertEquals("BOOK_AND_QUILL ignored by alice [draft]", player.getItemInHand().toString());
        hold(Material.BOOK, null);
        assertEquals("Loading...|Book loaded.", run("dl", "1"));
        // The page "two\r" comes back as "two", because createBook strips carriage returns.
        assertEquals("WRITTEN_BOOK My Title by alice [one, two]", player.getItemInHand().toString());
        run("dl", "2");
        // Book 2 was uploaded unsigned, so it returns with an empty title (hence the two spaces)
        // and the uploader as author.
        assertEquals("WRITTEN_BOOK  by alice [draft]", player.getItemInHand().toString());
    }

    @Test
    public void uploadErrors() {
        assertEquals("Hold a book.", run("up", "secret"));
        hold(Material.BOOK, null);
        // An empty book is refused before any request is sent, and the player sees it as a failed
        // request.
        assertEquals("Request failed.", run("up", "secret"));
        hold(Material.BOOK_AND_QUILL, null, "draft");
        // Without a token, the plug-in reports that it cannot store passwords, prints the syntax
        // and still ends with a failed request.
        assertEquals("The bukkit version does not support local password storage|Syntax : /bookshop upload|up [token] [username]|"
                + "Request failed.", run("up"));
        // The site's error text reaches the player unchanged.
        assertEquals("Unknown user or wrong token", run("up", "wrong"));
    }

    @Test
    public void downloadErrorsAndGiveBook() throws Exception {
        assertEquals("Syntax : /bookshop download|dl <id>", run("dl"));
        // "Loading..." is sent before the hand is checked.
        assertEquals("Loading...|Hold a book.", run("dl", "1"));
        hold(Material.BOOK, null);
        assertEquals("Loading...|No book has the id 999", run("dl", "999"));
        hold(Material.WRITTEN_BOOK, "Given", "text");
        run("up", "secret");
        player.setItemInHand(null);
        // The rewritten config turns on giveBook, so a download with an empty hand lands in the
        // inventory.
        write("Bookshop/bookshopOnlineConfig.yml", "config:\n  api_url: " + url + "\n  giveBook: true\n");
        bookshop.reloadCustomConfig();
        run("dl", "1");
        assertEquals("WRITTEN_BOOK Given by alice [text]", player.getInventory().getContents()[0].toString());
    }

    @Test
    public void listsSearchesAndOrders() {
        hold(Material.WRITTEN_BOOK, "First Tale", "a");
        run("up", "secret");
        hold(Material.WRITTEN_BOOK, "Second", "b");
        run("up", "secret");
        // Downloading book 1 once raises its download count, so "top" lists First Tale before
        // Second.
        run("dl", "1");
        // The header shows the display name "Ally", while the books listed are the ones uploaded
        // as alice.
        assertEquals("Loading...|[Ally] Books|- First Tale (1)|- Second (2)", run("list"));
        assertEquals("Loading...|[nobody] No books.", run("list", "nobody"));
        assertEquals("Loading...|Titles with 'tale'|- First Tale (1)", run("search", "tale"));
        assertEquals("Loading...|No such title.", run("search", "zzz"));
        // "lastest" is the site's newest-first order, which is upload order reversed.
        assertEquals("Loading...|Books|- Second (2)|- First Tale (1)", run("lastest"));
        assertEquals("Loading...|Books|- First Tale (1)|- Second (2)", run("top"));
        // Random order can't be asserted, only the count: "Loading...", the header and two books.
        assertEquals(4, run("random").split("\\|").length);
    }

    @Test
    public void wikiPageIntoTheBookInHandByTheWikitextRules() throws Exception {
        // Twenty lines, l10 to l29, each four characters with its newline.
        String lines = "";
        for (int i = 10; i < 30; i++) {
            lines += "l" + i + "\n";
        }
        // Thirty copies of "abcdefghi ", ten characters each: 300 characters, more than one page
        // holds.
        String words = new String(new char[30]).replace("\0", "abcdefghi ");
        write("wiki/Rules.txt", "{{Infobox|name={{x}}}}\n<!-- note -->'''Bold''' and ''it'' [[Target|text]] [[Plain]]<br />!\n"
                + "{| class=\"wikitable\"\n| cell\n|}\n== Head ==\n" + lines + words);
        hold(Material.BOOK, null);
        assertEquals("Loading...|Book loaded.", run("wiki", "Rules"));
        // Page 1 is what markup removal leaves; page 2 is the heading plus l10 to l22. Page 3
        // starts with l23 to l29, 27 characters, so 228 remain after the newline and the words are
        // cut at the space at index 219. The next word can't fit in the 8 characters left, so the
        // last 79 characters open page 4.
        assertEquals("WRITTEN_BOOK Rules by Minecraftwiki.net " + asList("Bold and it text Plain!", "Head\n" + lines.substring(0, 51),
                lines.substring(52) + words.substring(0, 219), words.substring(220, 299)), player.getItemInHand().toString());
        assertEquals("Syntax : /bookshop wiki <page> (/!\\ experimental)", run("wiki"));
        // With no file for the page, the site sends MediaWiki's missing-page error, so the book is
        // not found.
        assertEquals("Loading...|Book not found.", run("wiki", "Nothing"));
    }
}
