/*
 * Stand-in of the Bukkit API: the base class of a plug-in, handed its server, plugin.yml and data folder
 * by the stand-in server.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private Server server;
    private PluginDescriptionFile description;
    private File configFile;
    private YamlConfiguration config;
    private boolean enabled;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.configFile = new File(dataFolder, "config.yml");
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public Server getServer() {
        return server;
    }

    /**
     * This stub returns a plain named logger; Bukkit's plug-in logger also puts the plug-in's name
     * in front of each record.
     */
    public Logger getLogger() {
        return Logger.getLogger(description.getName());
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enabling calls onEnable and disabling calls onDisable; setting the state it already has does nothing.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    /**
     * The data folder's config.yml, with the jar's config.yml as its defaults.
     */
    public YamlConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config = YamlConfiguration.loadConfiguration(configFile.exists() ? Files.readString(configFile.toPath()) : "");
            if (defaults != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(new String(defaults.readAllBytes(), StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not load " + configFile, e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + configFile, e);
        }
    }

    /**
     * Copies the jar's config.yml when the data folder has none.
     */
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                configFile.getParentFile().mkdirs();
                Files.copy(defaults, configFile.toPath());
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not save " + configFile, e);
            }
        }
    }
}
