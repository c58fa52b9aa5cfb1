/*
 * Runs a Bukkit plugin that lets players download, upload and browse written books through one
 * command whose name comes from configuration. Settings and all player-facing text come from
 * bookshopOnlineConfig.yml in the plugin's data folder, which getConfig loads lazily and backs
 * with defaults packaged in the jar. onEnable uses the configured command name to build usage
 * lines. onCommand accepts only players, matches that command name, then switches on the first
 * argument. download and wiki turn a fetched JSON object into book pages, upload sends the held
 * book, and list, search, lastest, random and top print a fetched JSON array through the
 * parseBookList methods.
 */
package nf.fr.bookshop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends JavaPlugin and replaces its default config handling with the custom YAML file held in
 * customConfig and customConfigFile.
 */
public class Bookshop extends JavaPlugin {


    /**
     * Writes enable and disable messages to the logger named "minecraft" rather than the plugin's
     * own logger.
     */
    Logger log = Logger.getLogger("minecraft");
    /**
     * Maps a subcommand key to its usage text; the syntax-error replies look up these keys, so a
     * renamed key would print "null".
     */
    private Map<String, String> commandList = new HashMap<String, String>();
    /**
     * Stays null until getCustomConfig or reloadCustomConfig first loads the file.
     */
    private FileConfiguration customConfig = null;
    private File customConfigFile = null;

    @Override
    public void onEnable() {
        // Calls the override below, which copies the YAML file out of the jar only when it is
        // missing, so the command name read next can be found.
        saveDefaultConfig();

        // Read once at enable time, so the usage lines keep the old name if the file changes
        // later, while onCommand reads the name again on every call.
        String commandName = this.getConfig().getString("config.command_name");

        commandList.put("download", "/" + commandName + " download|dl <id>");
        commandList.put("upload", "/" + commandName + " upload|up [token] [username]");
        commandList.put("list", "/" + commandName + " list [author]");
        commandList.put("search", "/" + commandName + " search <title>");
        commandList.put("lastest", "/" + commandName + " lastest");
        commandList.put("random", "/" + commandName + " random");
        commandList.put("top", "/" + commandName + " top|best");
        commandList.put("wiki", "/" + commandName + " wiki <page> (/!\\ experimental)");
        // The "help" entry holds an info line rather than a usage line, but getCommandUsage sends
        // it along with the rest.
        commandList.put("help", "§2[bookshop] " + this.getConfig().getString("language.info") + " bookshop.example");

        this.log.info("Bookshop activé");
        this.log.info("Site web: http://bookshop.example");
    }

    /**
     * Overrides JavaPlugin's version so the file copied is bookshopOnlineConfig.yml; passing false
     * to saveResource leaves an existing file untouched.
     */
    public void saveDefaultConfig() {
        if (customConfigFile == null) {
            customConfigFile = new File(getDataFolder(), "bookshopOnlineConfig.yml");
        }
        if (!customConfigFile.exists()) {            
             this.saveResource("bookshopOnlineConfig.yml", false);
         }
    }
    /**
     * Does nothing if the config was never loaded; a failed write is logged at SEVERE and not
     * rethrown.
     */
    public void saveCustomConfig() {
        if (customConfig == null || customConfigFile == null) {
            return;
        }
        try {
            getCustomConfig().save(customConfigFile);
        } catch (IOException ex) {
            this.getLogger().log(Level.SEVERE, "Could not save config to " + customConfigFile, ex);
        }
    }
    
    /**
     * Overridden so every getConfig call, in this class or elsewhere, gets the custom file instead
     * of config.yml.
     */
    public FileConfiguration getConfig() {
        return getCustomConfig();
    }
    
    /**
     * Loads on the first call and then returns the cached object until reloadCustomConfig replaces
     * it.
     */
    public FileConfiguration getCustomConfig() {
        if (customConfig == null) {
            reloadCustomConfig();
        }
        return customConfig;
    }
    
    /**
     * Re-reads the file on every call and replaces the cached instance. The jar copy becomes the
     * defaults, so a key missing from the data-folder file still resolves to its packaged value.
     */
    public void reloadCustomConfig() {
        if (customConfigFile == null) {
        customConfigFile = new File(getDataFolder(), "bookshopOnlineConfig.yml");
     }
       customConfig = YamlConfiguration.loadConfiguration(customConfigFile);
 
     // Look for defaults in the jar
       InputStream defConfigStream = this.getResource("bookshopOnlineConfig.yml");
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
            customConfig.setDefaults(defConfig);
        }
    }
    
    
    
    @Override
    public void onDisable() {
        this.log.info("Bookshop désactivé");
    }

    /**
     * Iterates a HashMap, so the usage lines come out in hash order, not the order they were added
     * in onEnable.
     */
    public void getCommandUsage(CommandSender sender) {
        for (Map.Entry<String, String> e : commandList.entrySet()) {
            sender.sendMessage(e.getValue());
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

        // Senders that are not players get false, which tells Bukkit the command was not handled.
        if (!(sender instanceof Player)) {
            return false;
        }
        // Prints the configured command name to standard output on every player command.
        System.out.println(this.getConfig().getString("config.command_name"));

        // Compared case-insensitively against the value read now, not the one cached in the usage
        // lines.
        if (cmd.getName().equalsIgnoreCase(this.getConfig().getString("config.command_name"))) {
            
            System.out.println("parsing command");
            
            Player player = (Player) sender;
            // Captured once here; the download, upload and wiki branches all use this same item.
            ItemStack inHand = player.getItemInHand();

            // With no arguments the usage list is sent, and the method still returns true at the
            // end.
            if (args.length < 1) {
                this.getCommandUsage(sender);
            }

            else if (args[0].equalsIgnoreCase("dl") || args[0].equalsIgnoreCase("download")) {

                // "/cmd dl 42" passes this check; "/cmd dl" or "/cmd dl 42 x" gets the syntax
                // reply instead.
                if (args.length != 2) {
                    sender.sendMessage(getConfig().getString("language.syntax") + " : " + commandList.get("download"));
                    return true;
                }

                player.sendMessage(this.getConfig().getString("language.loading"));


                // A held book is required only when giveBook is false (also the default when the
                // key is absent), because that path writes the pages into the held item.
                if (!this.getConfig().getBoolean("config.giveBook", false)) {
                    if (inHand == null) {
                        player.sendMessage(this.getConfig().getString("language.noBook"));
                        return true;
                    } else if (inHand.getType() != Material.BOOK && inHand.getType() != Material.WRITTEN_BOOK && inHand.getType() != Material.BOOK_AND_QUILL) {
                        player.sendMessage(this.getConfig().getString("language.noBook"));
                        return true;
                    }
                }

                JSONObject book_json = Bookshop_requests.loadBook(args[1], this.getConfig().getString("config.api_url"));

                if (book_json == null) {
                    player.sendMessage(this.getConfig().getString("language.notFound"));
                    return true;
                }

                // isNull is true both when "error" is absent and when it is JSON null, so only a
                // real error value ends the command. If getString fails on it, nothing is sent,
                // but the command still ends.
                if (!book_json.isNull("error")) {
                    try {
                        player.sendMessage(book_json.getString("error"));
                    } catch (JSONException e) {
                    }
                    return true;
                }

                // A missing author, title or pages field, or a non-string page, throws
                // JSONException and is reported as notFound.
                try {

                    ArrayList<String> bookPages = new ArrayList<String>();
                    String bookAuthor = book_json.getString("author");
                    String bookTitle = book_json.getString("title");

                    JSONArray ps = book_json.getJSONArray("pages");

                    // A book with zero pages counts as not found, so no empty book is written or
                    // given.
                    if (ps.length() == 0) {
                        player.sendMessage(this.getConfig().getString("language.notFound"));
                    } else {
                        for (int i = 0; i < ps.length(); i++) {
                            bookPages.add(ps.getString(i));
                        }
                        // With giveBook false the pages go into the held item; with true a new
                        // written book is added to the inventory by createBook below.
                        if (!this.getConfig().getBoolean("config.giveBook", false)) {

                            Bookshop_requests.createBook(bookTitle, bookPages, bookAuthor, inHand, player);

                        } else {
                            this.createBook(bookTitle, bookPages, bookAuthor, player);
                        }
                        player.sendMessage(this.getConfig().getString("language.loaded"));
                    }
                } catch (JSONException e) {
                    player.sendMessage(this.getConfig().getString("language.notFound"));
                }


            }
            
            
            else if (args[0].equalsIgnoreCase("login")) {
            	
            	player.sendMessage("The bukkit version does not support local password storage");
            }
            
            else if ((args[0].equalsIgnoreCase("up") || args[0].equalsIgnoreCase("upload"))) {

                // Upload always needs a held book, whatever giveBook says.
                if (inHand == null) {
                    player.sendMessage(this.getConfig().getString("language.noBook"));
                    return true;
                } else if (inHand.getType() != Material.BOOK && inHand.getType() != Material.WRITTEN_BOOK && inHand.getType() != Material.BOOK_AND_QUILL) {
                    player.sendMessage(this.getConfig().getString("language.noBook"));
                    return true;
                }

                try {

                	// Stays -1 when no upload runs. For example, "/cmd up" sends the two messages
                	// below, and then the -1 result also triggers the requestError reply.
                	int upload_result = -1;
                	
                    if(args.length == 1)
                    {
                    	 player.sendMessage("The bukkit version does not support local password storage");
                         player.sendMessage(getConfig().getString("language.syntax") + " : " + commandList.get("upload"));
                    }
                    else if(args.length == 2)
                    {
                    	// Two arguments mean a token only, and the player is passed along with it.
                    	upload_result = Bookshop_requests.uploadBook(player,inHand, args[1], this.getConfig().getString("config.api_url"));
                    }
                    else
                    {
                    	// Three or more arguments mean a token and a username; any words after
                    	// args[2] are ignored.
                    	upload_result = Bookshop_requests.uploadBook(inHand, args[1], args[2], this.getConfig().getString("config.api_url"));
                    	
                    }
                	
                	
                    // Any result below 1, including the -1 above, is treated as failure; otherwise
                    // the number is appended to the uploadComplete text.
                    if (upload_result < 1) {
                        player.sendMessage(this.getConfig().getString("language.requestError"));
                    } else {
                        player.sendMessage(this.getConfig().getString("language.uploadComplete") + " " + upload_result);
                    }
                } catch (JSONException e) {
                    // A JSONException only prints a stack trace, and the player gets no reply.
                    e.printStackTrace();
                } catch (Exception e) {
                    player.sendMessage(e.getMessage());
                }



            }
            
            else if (args[0].equalsIgnoreCase("list")) {
                


                player.sendMessage(this.getConfig().getString("language.loading"));

                // With no name, or with more than one word, the player's own books are loaded by
                // getName but the header shows getDisplayName; exactly one extra word loads that
                // author's books.
                if(args.length != 2)
                {
                    this.parseBookList_user(player, Bookshop_requests.loadUserBooks(player.getName(), this.getConfig().getString("config.api_url")), player.getDisplayName());
                }
                else
                {                    
                    this.parseBookList_user(player, Bookshop_requests.loadUserBooks(args[1], this.getConfig().getString("config.api_url")), args[1]);
                }


            }
            
            else if (args[0].equalsIgnoreCase("search")) {
                // Bukkit splits arguments on spaces, so a title must be a single word: "/cmd
                // search my book" gets the syntax reply.
                if (args.length != 2) {
                    sender.sendMessage(getConfig().getString("language.syntax") + " : " + commandList.get("search"));
                    return true;
                }

                player.sendMessage(this.getConfig().getString("language.loading"));
                this.parseBookList_title(player, Bookshop_requests.loadTitleList(args[1],this.getConfig().getString("config.api_url")), args[1]);

                
            }
            
            else if (args[0].equalsIgnoreCase("lastest")) {

                player.sendMessage(this.getConfig().getString("language.loading"));
                // The subcommand word is passed on as the list type, spelled "lastest" just as the
                // command accepts it.
                this.parseBookList_general(player, Bookshop_requests.loadBookList("lastest", this.getConfig().getString("config.api_url")));
                
            }
            
            else if (args[0].equalsIgnoreCase("random")) {

                player.sendMessage(this.getConfig().getString("language.loading"));
                this.parseBookList_general(player, Bookshop_requests.loadBookList("random", this.getConfig().getString("config.api_url")));
                
            }
            
            else if (args[0].equalsIgnoreCase("top") || args[0].equalsIgnoreCase("best")) {
                
                player.sendMessage(this.getConfig().getString("language.loading"));
                // Both "top" and "best" request the list type "best".
                this.parseBookList_general(player, Bookshop_requests.loadBookList("best", this.getConfig().getString("config.api_url")));
                
            }else if(args[0].equalsIgnoreCase("wiki") ){
                
                if (args.length != 2) {
                    sender.sendMessage(this.getConfig().getString("language.syntax") + " : " + commandList.get("wiki"));
                    return true;
                }
                player.sendMessage(this.getConfig().getString("language.loading"));
                
                // Reads config.wikiApi_url rather than config.api_url, and the author used below
                // is a fixed string instead of a JSON field.
                JSONObject book_json = Bookshop_requests.loadWikiBook(args[1], this.getConfig().getString("config.wikiApi_url"));
                
                if (book_json == null) {
                    player.sendMessage(this.getConfig().getString("language.notFound"));
                    return true;
                }
                
                try {

                    ArrayList<String> bookPages = new ArrayList<String>();
                    String bookTitle = book_json.getString("title");

                    JSONArray ps = book_json.getJSONArray("pages");

                    if (ps.length() == 0) {
                        player.sendMessage(this.getConfig().getString("language.notFound"));
                    } else {
                        for (int i = 0; i < ps.length(); i++) {
                            bookPages.add(ps.getString(i));
                        }
                        if (!this.getConfig().getBoolean("config.giveBook", false)) {
                                                        
                            Bookshop_requests.createBook(bookTitle, bookPages, "Minecraftwiki.net", inHand, player);
                            
                        } else {
                            this.createBook(bookTitle, bookPages, "Minecraftwiki.net", player);
                        }
                        player.sendMessage(this.getConfig().getString("language.loaded"));
                    }
                } catch (JSONException e) {
                    player.sendMessage(this.getConfig().getString("language.notFound"));
                }
            }
            else {
                // Any unknown first argument falls back to the usage list.
                this.getCommandUsage(sender);
            }

        } else {
            return false;
        }

        return true;
    }

  
    /**
     * Builds the Runnable and calls run() right away, so the work happens synchronously on the
     * calling thread and is not scheduled.
     */
    public void createBook(final String title, final List<String> pagesArray, final String author, final Player playerEntity) {

        new Runnable() {

            @Override
            public void run() {
                ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
                BookMeta bm = (BookMeta) book.getItemMeta();

                for (int i = 0; i < pagesArray.size(); i++) {
                    //change newline character
                    pagesArray.set(i, pagesArray.get(i).replaceAll("\r", ""));
                }
                bm.setPages(pagesArray);

                // Author and title are trimmed of surrounding whitespace before they are stored in
                // the book meta.
                bm.setAuthor(author.trim());
                bm.setTitle(title.trim());
                book.setItemMeta(bm);

                
                playerEntity.getInventory().addItem(book);
            }
        }.run();
    }

  
    /**
     * Prefixes both header variants with the author in brackets. It catches any Exception, so a
     * failure partway through turns into requestError after the earlier lines have already been
     * sent.
     */
    private void parseBookList_user(Player player, JSONArray json_data, String author) {
        try {
            if (json_data.length() == 0) {
                player.sendMessage("[" + author + "] " + this.getConfig().getString("language.bookListEmpty"));
            } else {
                player.sendMessage("[" + author + "] " + this.getConfig().getString("language.bookList"));

                for (int i = 0; i < json_data.length(); i++) {
                    JSONObject book = json_data.getJSONObject(i);
                    player.sendMessage("- " + book.getString("title") + " (" + book.getString("id") + ")");
                }
            }

        } catch (Exception e) {
            player.sendMessage(this.getConfig().getString("language.requestError"));
        }

    }

    /**
     * Catches only JSONException, unlike parseBookList_user; each entry prints as "- title (id)".
     */
    private void parseBookList_general(Player player, JSONArray json_data) {
        try {
            if (json_data.length() == 0) {
                player.sendMessage(this.getConfig().getString("language.bookListEmpty"));
            } else {
                player.sendMessage(this.getConfig().getString("language.bookList"));

                for (int i = 0; i < json_data.length(); i++) {
                    JSONObject book = json_data.getJSONObject(i);
                    player.sendMessage("- " + book.getString("title") + " (" + book.getString("id") + ")");
                }
            }

        } catch (JSONException e) {
            player.sendMessage(this.getConfig().getString("language.requestError"));
        }

    }
    
    /**
     * Uses its own searchListEmpty and titleList keys and echoes the search term in single quotes
     * after the header.
     */
    private void parseBookList_title(Player player, JSONArray json_data, String title) {
        try {
            if (json_data.length() == 0) {
                player.sendMessage( this.getConfig().getString("language.searchListEmpty"));
            } else {
                player.sendMessage(this.getConfig().getString("language.titleList") + " '"+title+"'");

                for (int i = 0; i < json_data.length(); i++) {
                    JSONObject book = json_data.getJSONObject(i);
                    player.sendMessage("- " + book.getString("title") + " (" + book.getString("id") + ")");
                }
            }

        } catch (JSONException e) {
            player.sendMessage(this.getConfig().getString("language.requestError"));
        }

    }

}
