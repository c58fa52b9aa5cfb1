// Stand-in for a Minecraft server: loads the plug-ins in plugins/, then gives one player a console.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    /** Usage: java stubs.Server [player name], from the folder that holds plugins/. */
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Player player = new Player(args.length > 0 ? args[0] : "Steve");
        Map<String, JavaPlugin> owners = new HashMap<String, JavaPlugin>();
        Map<String, Object> usages = new HashMap<String, Object>();
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
            Map<String, Object> description = new Yaml().load(loader.findResource("plugin.yml").openStream());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).newInstance();
            plugin.init(new File("plugins", (String) description.get("name")));
            // Bukkit calls onLoad before onEnable; the stub JavaPlugin has no onLoad.
            plugin.onEnable();
            for (Map.Entry<String, Map<String, Object>> command : ((Map<String, Map<String, Object>>) description.get("commands")).entrySet()) {
                owners.put(command.getKey(), plugin);
                usages.put(command.getKey(), command.getValue().get("usage"));
            }
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop");) {
            String[] words = line.trim().split(" +");
            String rest = line.trim().substring(words[0].length()).trim();
            ItemStack hand = player.getItemInHand();
            try {
                if (words[0].startsWith("/")) {
                    String label = words[0].substring(1);
                    JavaPlugin plugin = owners.get(label);
                    if (plugin == null) {
                        System.out.println("Unknown command.");
                    } else if (!plugin.onCommand(player, new Command(label), label, Arrays.copyOfRange(words, 1, words.length))) {
                        System.out.println(String.valueOf(usages.get(label)).replace("<command>", label));
                    }
                } else if (words[0].equals("hold")) {
                    player.setItemInHand(rest.isEmpty() ? null : new ItemStack(Material.valueOf(rest)));
                } else if (words[0].equals("write")) {
                    List<String> pages = new ArrayList<String>(hand.getItemMeta().getPages());
                    pages.add(rest);
                    hand.getItemMeta().setPages(pages);
                } else if (words[0].equals("sign")) {
                    hand.setType(Material.WRITTEN_BOOK);
                    hand.getItemMeta().setTitle(rest);
                    hand.getItemMeta().setAuthor(player.getDisplayName());
                } else if (words[0].equals("inv")) {
                    System.out.println("hand: " + hand);
                    for (ItemStack item : player.getInventory().getContents()) {
                        System.out.println("inventory: " + item);
                    }
                }
            } catch (RuntimeException e) {
                System.out.println(e);
            }
        }
        // Only plug-ins that own a command get onDisable here, while Bukkit disables every enabled
        // plug-in when it shuts down.
        for (JavaPlugin plugin : new HashSet<JavaPlugin>(owners.values())) {
            plugin.onDisable();
        }
    }
}
