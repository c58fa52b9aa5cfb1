// Stand-in for Bukkit's YamlConfiguration: YAML parsed by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        try (InputStream stream = new FileInputStream(file)) {
            return loadConfiguration(stream);
        } catch (IOException e) {
            // A YAML syntax error escapes as SnakeYAML's runtime exception, whereas Bukkit's
            // loadConfiguration logs it and returns an empty configuration.
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(InputStream stream) {
        YamlConfiguration config = new YamlConfiguration();
        config.root = new Yaml().load(stream);
        return config;
    }
}
