/*
 * Stand-in of the Bukkit API: a configuration read from and written to YAML with SnakeYAML. Saving can
 * copy in the defaults' values, and puts the defaults' leading comment block on top as the header.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Reading keeps the file's leading comment lines as its header, but saving never writes that
 * header back: it writes only the defaults' header, and only when copyHeader is on. Bukkit writes
 * the configuration's own header.
 */
public class YamlConfiguration extends ConfigurationSection {
    private final Options options = new Options();
    private String header;

    public class Options {
        private boolean copyDefaults;
        private boolean copyHeader = true;

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }

        public Options copyHeader(boolean value) {
            copyHeader = value;
            return this;
        }
    }

    private YamlConfiguration(String text) {
        super(new LinkedHashMap<>());
        if (new Yaml().load(text) instanceof Map<?, ?> map) {
            map.forEach((key, value) -> values.put(String.valueOf(key), value));
        }
        header = text.lines().takeWhile(line -> line.startsWith("#")).map(line -> line + "\n").collect(Collectors.joining());
    }

    public static YamlConfiguration loadConfiguration(String text) {
        return new YamlConfiguration(text);
    }

    public Options options() {
        return options;
    }

    public void setDefaults(YamlConfiguration defaults) {
        this.defaults = defaults;
    }

    public void save(File file) throws IOException {
        YamlConfiguration defaults = (YamlConfiguration) this.defaults;
        Map<String, Object> saved = options.copyDefaults && defaults != null ? merge(defaults.values, values) : values;
        String text = options.copyHeader && defaults != null && !defaults.header.isEmpty() ? defaults.header + "\n" : "";
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text + new Yaml(dumperOptions).dump(saved));
    }

    /**
     * The defaults with the values over them, section by section.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> defaults, Map<String, Object> values) {
        Map<String, Object> merged = new LinkedHashMap<>(defaults);
        values.forEach((key, value) -> merged.put(key, value instanceof Map && merged.get(key) instanceof Map
                ? merge((Map<String, Object>) merged.get(key), (Map<String, Object>) value) : value));
        return merged;
    }
}
