/*
 * Bukkit plugin entry point that loads per-player boss bar settings from config.yml into static
 * maps that BarManager reads, and handles the commands that change them. onEnable loads the data,
 * registers XPGainListener and publishes the instance in plugin; onDisable saves and stops the
 * listener's timer. Each settings map is keyed by the player's UUID text. Colour and style are
 * kept twice: as parsed enum values for use, and as the text the player typed, which is what gets
 * written back. Command changes reach the file at once only when settings.save_data_on_modify is
 * true.
 */
package uk.co.fenvevio.MCMMOXPBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class MCMMOXPBar extends JavaPlugin {

    /*
     * These are used to store settings/data for players 
     * It may not be the cleanest way to do it, but it makes it easy to write data to yml without having to write/read 
     * it individually
     */
    static Map<String, Boolean> hasXpBar                        = new HashMap<String, Boolean>();
    /**
     * Hide delay in seconds per player; xpbartimeout clamps it to the range from 0 to the
     * configured maximum, and 0 is reported to the player as permanent.
     */
    static Map<String, Integer> xpBarTimeout                    = new HashMap<String, Integer>();
    /**
     * Pending hide tasks, keyed by skill name directly followed by the player's UUID text, which
     * is the key BarManager cancels by; this map is not written to the file.
     */
    static Map<String, TimerTask> timeoutTimerTasks             = new HashMap<String, TimerTask>();
    /**
     * Maximum bars visible at once per player; BarManager.show fills in the default the first time
     * it needs one.
     */
    static Map<String, Integer> xpBarCount                      = new HashMap<>();
    /**
     * Parsed per-player colour used at runtime; kept in step with xpBarColourIntermediary, which
     * holds the same entries as typed text and is the map that gets saved.
     */
    static Map<String, BarColor> xpBarColour                    = new HashMap<>();
    /**
     * Parsed per-player style, paired with xpBarStyleIntermediary in the same way as the colour
     * maps.
     */
    static Map<String, BarStyle> xpBarStyle                     = new HashMap<>();
    static Map<String, String>   xpBarColourIntermediary        = new HashMap<>();
    static Map<String, String>   xpBarStyleIntermediary         = new HashMap<>();
    /**
     * Replaced by loadData from settings; the string forms are echoed to players and substituted
     * for invalid per-player values.
     */
    static BarColor defaultColour                               = BarColor.GREEN;
    static String defaultColourString                           = "green";
    static BarStyle defaultStyle                                = BarStyle.SOLID;
    static String defaultStyleString                            = "1";
    /**
     * Bar title template with $...$ placeholders, overwritten on load by settings.xp_bar_message.
     */
    static String preFormattedDisplayString      = "$skillname$ (Level $skillcurrentlevel$ : $xpcurrent$/$xpatlevelup$)";

    static final Logger LOG = Logger.getLogger("Minecraft");

    /**
     * Built with this plugin at construction; onEnable registers it and onDisable cancels its
     * timer.
     */
    public final XPGainListener xpGainListener = new XPGainListener(this);

    /**
     * World names from settings.enabled_worlds, matched exactly by isWorldEnabled.
     */
    private Set<String> enabledWorlds = new HashSet<String>();

    /**
     * The running instance, set in onEnable, through which BarManager reaches saveDataTry and the
     * default bar count.
     */
    static MCMMOXPBar plugin;

    @Override
    public void onEnable() {
        PluginManager pm = getServer().getPluginManager();
        // If this isn't run, the config.yml will only contain the options that have been changed
        getConfig().options().copyDefaults(true);
        // Writes the comments to config.yml if they don't exist
        getConfig().options().copyHeader(true);
        // Checks to see if config.yml exists, and if it doesn't, creates one from the default set in the jar
        saveDefaultConfig();

        // Loading comes before registering the listener: it sets the defaults and player maps and
        // writes the normalised data back first.
        loadData();

        pm.registerEvents(xpGainListener, this);
        plugin = this;
        logMsg("Enabled");
    }

    @Override
    public void onDisable() {
        logMsg("Disabled");
        // Saves yml data
        saveData();
        // Ends the listener's timer thread; pending hides are dropped with it
        xpGainListener.timer.cancel();
        // Disables bukkit Event Listeners
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Writes any new data that has been (re)loaded to config.yml
     */
    private void saveData() {
        // createSection replaces each section with the current map contents, so an entry removed
        // from a map also leaves the file. Style and colour are written from the text maps, so a
        // colour typed as "Blue" is saved as "Blue".
        getConfig().set("settings.enabled_worlds", new ArrayList<String>(enabledWorlds));
        getConfig().createSection("xp_bar.enabled", hasXpBar);
        getConfig().createSection("xp_bar.timeout", xpBarTimeout);
        getConfig().createSection("xp_bar.count", xpBarCount);
        getConfig().createSection("xp_bar.style", xpBarStyleIntermediary);
        getConfig().createSection("xp_bar.color", xpBarColourIntermediary);
        saveConfig();
    }

    /**
     * Method to call {@link #saveData()} if this is enabled in config.yml
     */
    public void saveDataTry() {
        // Gate for the commands' immediate saves; with the setting off, changes reach the file
        // only through /xpbarsave or when the plugin is disabled.
        if (getConfig().getBoolean("settings.save_data_on_modify")) {
            saveData();
        }
    }

    // Checks to see if a world is enabled
    public boolean isWorldEnabled(World world) {
        return isWorldEnabled(world.getName());
    }

    /**
     * Returns true if the world is enabled
     * 
     * @param worldname - The world to check
     * @return boolean - whether or not the world is enabled
     */
    public boolean isWorldEnabled(String worldname) {
        // Exact, case-sensitive lookup of the name in the configured list.
        return enabledWorlds.contains(worldname);
    }

    /**
     * Gets the 'on or off' default for xp bars set in config.yml
     * 
     * @return The new player default for whether xp bars are on or off
     */
    public Boolean getDefaultXpBarSetting() {
        return getConfig().getBoolean("settings.xp_bar_default_enabled", true);
    }

    /**
     * Gets the default xp bar timeout set in config.yml
     * 
     * @return The new player default xp bar timeout
     */
    public Integer getDefaultXpBarTimeout() {
        return getConfig().getInt("settings.xp_bar_default_timeout", 10);
    }

    /**
     * Bars visible at once for a player with no stored count; 2 when the setting is absent.
     */
    public Integer getDefaultXPBarCount() {
        return getConfig().getInt("settings.xp_bar_default_count", 2);
    }

    /**
     * Gets the maximum xp bar timeout that is possible
     * 
     * @return The maximum possible xp bar timeout
     */
    public Integer getMaxXPBarTimeout() {
        // Upper bound for /xpbartimeout; a larger request is cut down to it, e.g. 45 becomes 30
        // with the fallback value.
        return getConfig().getInt("settings.xp_bar_max_timeout", 30);
    }

    /**
     * Loads .yml data from config.yml (including data accrued during gameplay)
     */
    private void loadData() {
        // Loads a list of enabled worlds from config.yml
        this.enabledWorlds = new HashSet<String>(getConfig().getStringList("settings.enabled_worlds"));

        // An unrecognised default colour is logged and replaced with green, and its string form is
        // reset too, so replies and substitutions match the enum.
        String colourString = getConfig().getString("settings.xp_bar_default_color", "green");
        BarColor color = BarManager.parseColour(colourString);
        if (color == null) {
            logMsg("Invalid default bar color specified, using \"green\"");
            color = BarColor.GREEN;
            colourString = "green";
        }
        defaultColour = color;
        defaultColourString = colourString;

        // Same fallback for style; "solid" in the log message corresponds to the stored string
        // "1".
        String styleString = getConfig().getString("settings.xp_bar_default_style", "1");
        BarStyle style = BarManager.parseStyle(styleString);
        if (style == null) {
            logMsg("Invalid default bar style specified, using \"solid\"");
            style = BarStyle.SOLID;
            styleString = "1";
        }
        defaultStyle = style;
        defaultStyleString = styleString;

        preFormattedDisplayString = getConfig()
                .getString("settings.xp_bar_message",
                        "$skillname$ (Level $skillcurrentlevel$ : $xpcurrent$/$xpatlevelup$)");

        // Converts the retrieved maps into the correct types
        if (getConfig().contains("xp_bar.enabled")) {
            // When a player section is present, it replaces the whole in-memory map; when it is
            // absent, the current map is left as it is. Values are read through toString, so
            // Boolean.parseBoolean gives true only for "true" in any case, and every other value
            // becomes false.
            Map<String, Object> configMap = new HashMap<String, Object>(getConfig()
                    .getConfigurationSection("xp_bar.enabled").getValues(false));
            Map<String, Boolean> convertedBooleanMap = new HashMap<String, Boolean>();
            for (String key : configMap.keySet()) {
                convertedBooleanMap.put(key, Boolean.parseBoolean(configMap.get(key).toString()));
            }
            hasXpBar = convertedBooleanMap;
        }
        if (getConfig().contains("xp_bar.timeout")) {
            Map<String, Object> configMap = new HashMap<String, Object>(getConfig()
                    .getConfigurationSection("xp_bar.timeout").getValues(false));
            Map<String, Integer> convertedIntegerMap = new HashMap<String, Integer>();
            for (String key : configMap.keySet()) {
                // Integer.parseInt throws NumberFormatException on a non-integer value such as
                // "ten", which ends loadData before the later sections and the closing save.
                convertedIntegerMap.put(key, Integer.parseInt(configMap.get(key).toString()));
            }
            xpBarTimeout = convertedIntegerMap;
        }
        if (getConfig().contains("xp_bar.count")) {
            Map<String, Object> configMap = new HashMap<String, Object>(getConfig()
                    .getConfigurationSection("xp_bar.count").getValues(false));
            Map<String, Integer> convertedIntegerMap = new HashMap<String, Integer>();
            for (String key : configMap.keySet()) {
                convertedIntegerMap.put(key, Integer.parseInt(configMap.get(key).toString()));
            }
            xpBarCount = convertedIntegerMap;
        }
        if (getConfig().contains("xp_bar.style")) {
            Map<String, Object> configMap = new HashMap<String, Object>(getConfig()
                    .getConfigurationSection("xp_bar.style").getValues(false));
            Map<String, String> intermediateMap = new HashMap<String, String>();
            Map<String, BarStyle> convertedStyleMap = new HashMap<String, BarStyle>();
            // An invalid stored style is swapped for the default style and its string in both
            // maps, e.g. "7" becomes SOLID and "1" with the stock defaults, so the closing save
            // rewrites the file with a valid value.
            for (String key : configMap.keySet()) {
                String value = configMap.get(key).toString();
                style = BarManager.parseStyle(value);
                if (style == null) {
                    style = defaultStyle;
                    value = defaultStyleString;
                }
                convertedStyleMap.put(key, style);
                intermediateMap.put(key, value);
            }
            xpBarStyle = convertedStyleMap;
            xpBarStyleIntermediary = intermediateMap;
        }
        if (getConfig().contains("xp_bar.color")) {
            Map<String, Object> configMap = new HashMap<String, Object>(getConfig()
                    .getConfigurationSection("xp_bar.color").getValues(false));
            Map<String, String> intermediateMap = new HashMap<String, String>();
            Map<String, BarColor> convertedColourMap = new HashMap<String, BarColor>();
            // Likewise, an unknown colour name becomes the default colour in the enum map and the
            // default colour string in the text map.
            for (String key : configMap.keySet()) {
                String value = configMap.get(key).toString();
                color = BarManager.parseColour(value);
                if (color == null) {
                    color = defaultColour;
                    value = defaultColourString;
                }
                convertedColourMap.put(key, color);
                intermediateMap.put(key, value);
            }
            xpBarColour = convertedColourMap;
            xpBarColourIntermediary = intermediateMap;
        }
        // Rewrites the refactored data back to the file
        saveData();
    }

    /**
     * Order matters: the file is re-read and the maps are rebuilt from it, and only then does
     * refreshAll recolour and restyle the existing bars from the new values.
     */
    public void reloadData() {
        // Reloads config.yml data from the disk
        reloadConfig();
        loadData();
        BarManager.refreshAll();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        // Dispatch is on the label the command was typed with, lowercased, so only labels listed
        // as cases are handled. Anything else reaches a branch returning false, which in Bukkit
        // makes the command's usage text show.
        String checkAgainst = commandLabel.toLowerCase(Locale.ENGLISH);
        switch (checkAgainst) {
        // Lists the enabled worlds separated by commas, e.g. "world, world_nether"; the order
        // follows the HashSet, not the order in the config list.
        case "xpbarworlds": {
            sender.sendMessage("Enabled worlds: ");
            StringBuilder builder = new StringBuilder();
            Iterator<String> iterator = this.enabledWorlds.iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                builder.append(next);
                if (iterator.hasNext()) {
                    builder.append(", ");
                }
            }
            sender.sendMessage(builder.toString());
            return true;
        }
        // These three cases also work from the console. xpbarload discards unsaved in-memory
        // changes for every section present in the file, because loadData replaces those maps.
        case "xpbarsave":
            saveData();
            sender.sendMessage("Xp bar settings and user data saved");
            return true;
        case "xpbarload":
            reloadData();
            sender.sendMessage("Xp bar settings and user data reloaded");
            return true;
        default:
            // Check all the following commands are being run by a player,
            // and not from the console or something
            if (sender instanceof Player) {
                switch(checkAgainst) {
                // Only stores the flag; no bar is shown here.
                case "xpbaron": {
                    Player player = (Player) sender;
                    String playerID = player.getUniqueId().toString();
                    hasXpBar.put(playerID, true);
                    sender.sendMessage("Xp Bar enabled");
                    saveDataTry();
                    return true;
                }
                case "xpbarcount": {
                    Player player = (Player) sender;
                    if (args.length >= 1) {
                        try {
                            int count = Integer.parseInt(args[0]);
                            // Zero or negative counts are refused, and the reply points to
                            // /xpbaroff instead.
                            if (count < 1) {
                                sender.sendMessage("Please specify a positive integer, use /xpbaroff to disable xpbars");
                                return false;
                            } else {
                                // Hides everything before storing the new limit, so the player
                                // starts under it with an empty active set.
                                BarManager.hideAll(player);
                                xpBarCount.put(player.getUniqueId().toString(), count);
                                sender.sendMessage("Set to display a max of " + count + " Xp Bars at once");
                                saveDataTry();
                                return true;
                            }
                        } catch (NumberFormatException ex) {
                            sender.sendMessage("Please use only digits to specify the number of bars");
                            return false;
                        }
                    } else {
                        sender.sendMessage("Please specify the number of bars to display");
                        return false;
                    }
                }
                case "xpbaroff": {
                    Player player = (Player) sender;
                    String playerID = player.getUniqueId().toString();
                    hasXpBar.put(playerID, false);
                    BarManager.hideAll(player);
                    sender.sendMessage("Xp Bars disabled");
                    saveDataTry();
                    return true;
                }
                case "xpbartoggle": {
                    Player player = (Player) sender;
                    String playerID = player.getUniqueId().toString();
                    // A player with no entry starts from the configured default, so with a default
                    // of true the first toggle stores false.
                    if (!hasXpBar.containsKey(playerID)) {
                        hasXpBar.put(playerID, getDefaultXpBarSetting());
                    }
                    hasXpBar.put(playerID, !hasXpBar.get(playerID));
                    BarManager.hideAll(player);
                    sender.sendMessage("Xp Bars " + (hasXpBar.get(playerID) ? "enabled" : "disabled"));
                    saveDataTry();
                    return true;
                }
                case "xpbartimeout": {
                    if (args.length >= 1) {
                        try {
                            Player player = (Player) sender;
                            int timeout = Integer.parseInt(args[0]);
                            // Negative values become 0 and positive values are capped at the
                            // configured maximum, e.g. 45 gives 30 with the fallback maximum.
                            if (timeout < 0) {
                                timeout = 0;
                            } else {
                                timeout = Math.min(timeout, getMaxXPBarTimeout());
                            }
                            xpBarTimeout.put(player.getUniqueId().toString(), timeout);
                            if (timeout <= 0) {
                                sender.sendMessage("Xp Bars set to remain permanently");
                            } else {
                                sender.sendMessage("Xp Bars set to remain for " + timeout + " seconds");
                            }
                            saveDataTry();
                            BarManager.hideAll(player);
                            return true;
                        } catch (NumberFormatException e) {
                            sender.sendMessage("Please enter a valid integer, \"" + args[0] + "\" is invalid");
                            return false;
                        }
                    } else {
                        sender.sendMessage("Please specify the number of seconds for your xp bars to stay on-screen");
                        return false;
                    }
                }
                case "xpbarcolour":
                case "xpbarcolor":
                    Player player = (Player) sender;
                    String playerID = player.getUniqueId().toString();
                    // Both spellings share this branch; the flag only picks the spelling used in
                    // replies.
                    boolean usingColour = checkAgainst.equals("xpbarcolour");
                    if (args.length >= 1 ) {
                        // "default" drops the player's override, so getColour falls back to the
                        // plugin default, and existing bars are recoloured now.
                        if (args[0].equalsIgnoreCase("default")) {
                            xpBarColour.remove(playerID);
                            xpBarColourIntermediary.remove(playerID);
                            BarManager.setColours(defaultColour, player);
                            sender.sendMessage("Bar " + (usingColour ? "colour" : "color") + " changed to " + defaultColourString);
                            saveDataTry();
                            return true;
                        } 
                        BarColor parseColour = BarManager.parseColour(args[0]);
                        if (parseColour == null) {
                            sender.sendMessage("Invalid " + (usingColour ? "colour \"" :  "color \"") + args[0] + "\"");
                            return false;
                        }
                        xpBarColour.put(playerID, parseColour);
                        // The text is stored as typed, so the file keeps the player's spelling and
                        // casing.
                        xpBarColourIntermediary.put(playerID, args[0]);
                        BarManager.setColours(parseColour, player);
                        sender.sendMessage("Bar " + (usingColour ? "colour" : "color") + " changed to " + args[0]);
                        saveDataTry();
                        return true;
                    } else {
                        sender.sendMessage("Please specify a colour");
                        return false;
                    }
                case "xpbarstyle":
                    // player and playerID were declared in the colour cases above, which share
                    // this unbraced switch scope, so they are only assigned here.
                    player = (Player) sender;
                    playerID = player.getUniqueId().toString();
                    if (args.length >= 1) {
                        if (args[0].equalsIgnoreCase("default")) {
                            xpBarStyle.remove(playerID);
                            xpBarStyleIntermediary.remove(playerID);
                            BarManager.setStyles(defaultStyle, player);
                            // A style of "1" is worded as a single segment and other counts as
                            // segments, e.g. "Bar style changed to 10 segments".
                            sender.sendMessage("Bar style changed to " + defaultStyleString + (defaultStyleString.equalsIgnoreCase("1") ? " segment" : " segments"));
                            saveDataTry();
                            return true;
                        }
                        BarStyle parseStyle = BarManager.parseStyle(args[0]);
                        if (parseStyle == null) {
                            sender.sendMessage("Invalid style \"" + args[0] + "\"");
                            return false;
                        }
                        xpBarStyle.put(playerID, parseStyle);
                        xpBarStyleIntermediary.put(playerID, args[0]);
                        BarManager.setStyles(parseStyle, player);
                        sender.sendMessage("Bar style changed to " + args[0] + (args[0].equalsIgnoreCase("1") ? " segment" : " segments"));
                        saveDataTry();
                        return true;
                    } else {
                        sender.sendMessage("Please specify a style");
                        return false;
                    }
                default:
                    return false;
                }
            } else {
                // Console and other non-player senders are refused here and then reach the return
                // false below.
                sender.sendMessage("This command can only be run as a player.");
            }
            return false;
        }
    }

    /**
     * java.util.logging fills {0}, {1} and {2} with the plugin name, its version and the message,
     * giving lines of the form "name version : Enabled".
     */
    private void logMsg(String message) {
        this.getLogger().log(Level.INFO, "{0} {1} : {2}",
                new Object[] { this.getDescription().getName(), this.getDescription().getVersion(), message });
    }
}
