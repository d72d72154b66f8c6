// Stand-in for the Bukkit API (not the real Minecraft server): YAML files read and written by snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration cfg = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Object data = new Yaml().load(reader);
            if (data instanceof Map<?, ?> m) cfg.map.putAll((Map<String, Object>) m);
        } catch (IOException | YAMLException e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage());
        }
        return cfg;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Parent folders are not created here as they are in Bukkit, so a missing folder makes the
        // write fail.
        Files.writeString(file.toPath(), new Yaml(options).dump(map));
    }
}
