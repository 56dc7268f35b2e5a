/*
 * Keeps one boss bar per skill and player, creating each bar on first use and tracking which bars
 * each player currently sees. show puts a bar on screen and cancels that skill's pending hide
 * timer in MCMMOXPBar.timeoutTimerTasks. Once the player's limit from MCMMOXPBar.xpBarCount is
 * reached, show evicts the oldest visible bars first; hide and hideAll take bars off screen.
 * Colour and style come from the per-player maps in MCMMOXPBar, falling back to the plugin
 * defaults, and refreshAll reapplies them after settings change. All state sits in static maps
 * shared with MCMMOXPBar.
 */
package uk.co.fenvevio.MCMMOXPBar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class BarManager {
    /**
     * Skill name to a map of player UUID to that player's bar for the skill, filled lazily by get.
     */
    public static final HashMap<String, HashMap<UUID, BossBar>> SKILL_TO_BOSS_BAR_MAP_MAP = new HashMap<>();
    /**
     * Per player, the bars now on screen in the order they were added, so iteration starts at the
     * oldest; show relies on this order for eviction.
     */
    public static final HashMap<UUID, LinkedHashSet<BossBar>> ACTIVE_BOSS_BARS = new HashMap<>();
    //Should probably have made a skill agnostic bossbar that shows the oldest message if it exists
    //Then the only reason to get multiple bossbars is so that different messages can be different colours
    //but I'll leave it like this for now
    public static final HashMap<BossBar, String> SKILLNAME_REVERSE_LOOKUP = new HashMap<>();

    /**
     * Returns the bar for this skill and player, creating the inner map and then the bar on first
     * request. A new bar starts with an empty title and the player's current colour and style, and
     * is registered in the reverse lookup.
     */
    public static BossBar get(String skillName, UUID id) {
        HashMap<UUID, BossBar> uuidToBossBarMap = SKILL_TO_BOSS_BAR_MAP_MAP.get(skillName);
        if (uuidToBossBarMap == null) {
            uuidToBossBarMap = new HashMap<>();
            SKILL_TO_BOSS_BAR_MAP_MAP.put(skillName, uuidToBossBarMap);
        }
        BossBar bossBar = uuidToBossBarMap.get(id);
        if (bossBar == null) {
            bossBar = Bukkit.getServer().createBossBar("", getColour(id), getStyle(id));
            uuidToBossBarMap.put(id, bossBar);
            SKILLNAME_REVERSE_LOOKUP.put(bossBar, skillName);
        }
        return bossBar;
    }

    /**
     * Re-applies each player's colour and style from the settings maps to every existing bar, so
     * bars made before a reload pick up changed settings or defaults.
     */
    public static void refreshAll() {
        for (HashMap<UUID, BossBar> uuidToBossBarMap : SKILL_TO_BOSS_BAR_MAP_MAP.values()) {
            for (Map.Entry<UUID, BossBar> entry : uuidToBossBarMap.entrySet()) {
                UUID uuid = entry.getKey();
                BossBar bossBar = entry.getValue();
                bossBar.setColor(BarManager.getColour(uuid));
                bossBar.setStyle(BarManager.getStyle(uuid));
            }
        }
    }

    public static BossBar get(String skillName, Player player) {
        return get(skillName, player.getUniqueId());
    }

    public static void setMessage(String skillName, UUID id, String message) {
        get(skillName, id).setTitle(message);
    }

    public static void setMessage(String skillName, Player player, String message) {
        setMessage(skillName, player.getUniqueId(), message);
    }

    /**
     * Cancelling the skill's old timer first keeps a pending hide from removing a bar that is
     * being shown again.
     */
    public static void show(String skillName, Player player) {
        BossBar bar = get(skillName, player);
        UUID uniqueId = player.getUniqueId();
        LinkedHashSet<BossBar> activeBars = ACTIVE_BOSS_BARS.get(uniqueId);
        if (activeBars == null) {
            activeBars = new LinkedHashSet<>();
            ACTIVE_BOSS_BARS.put(uniqueId, activeBars);
        }
        //Removes the previous timer for this skill/id if it exists
        removeTimerTask(skillName, uniqueId);
        //if this bar isn't active for the player
        if (!activeBars.remove(bar)) {
            String playerID = uniqueId.toString();
            // A player with no stored limit gets the configured default, which is saved at once
            // only if save-on-modify is enabled.
            if (!MCMMOXPBar.xpBarCount.containsKey(playerID)) {
                MCMMOXPBar.xpBarCount.put(playerID, MCMMOXPBar.plugin.getDefaultXPBarCount());
                MCMMOXPBar.plugin.saveDataTry();
            }
            int maxBossBars = MCMMOXPBar.xpBarCount.get(playerID);
            //while this new bar wil take us over the limit of simultaneous bars, which a lowered
            //limit can leave more than one bar over
            while (activeBars.size() >= maxBossBars && !activeBars.isEmpty()) {
                // With a limit of 2 and bars A then B visible, showing C evicts A and stops at one
                // bar, leaving B then C after the add. The isEmpty test ends the loop when the
                // limit is zero or below, and the new bar is still added.
                Iterator<BossBar> iterator = activeBars.iterator();
                if (iterator.hasNext()) {
                    //get the oldest bar
                    //it's already a linked-hash-set, we might as well use it to our advantage
                    BossBar oldestBar = iterator.next();
                    //remove from the game
                    oldestBar.removeAll();
                    //remove from the set
                    iterator.remove();
                    //get the string associated with the bossbar so we can look up the associated timer
                    String removedSkillName = SKILLNAME_REVERSE_LOOKUP.get(oldestBar);
                    //cancel the removed task
                    removeTimerTask(removedSkillName, uniqueId);
                }
            }
        }
        // Because the bar was removed above, adding it again moves an already visible bar to the
        // newest position, so repeated XP gains keep it from being evicted first.
        activeBars.add(bar);
        bar.addPlayer(player);
    }

    /**
     * Builds the key from the skill name directly followed by the UUID text and cancels the task
     * found there; the entry itself stays in the map, and a missing key does nothing.
     */
    private static void removeTimerTask(String skillName, UUID id) {
        String taskName = skillName + id;
        if (MCMMOXPBar.timeoutTimerTasks.containsKey(taskName)) {
            MCMMOXPBar.timeoutTimerTasks.get(taskName).cancel();
        }
    }

    /**
     * Does nothing for a player who has no active set yet; otherwise get may create the bar here
     * if it was never made, before taking it off screen.
     */
    public static void hide(String skillName, UUID id) {
        LinkedHashSet<BossBar> activeBars = ACTIVE_BOSS_BARS.get(id);
        if (activeBars != null) {
            //Shouldn't need to remove the timer if we got here, but it could be hide was called twice
            removeTimerTask(skillName, id);
            BossBar bar = get(skillName, id);
            activeBars.remove(bar);
            bar.removeAll();
        }
    }

    public static void hideAll(Player player) {
        hideAll(player.getUniqueId());
    }

    /**
     * Takes the player off every skill's bar and empties the active set, while the bars themselves
     * stay in the lookup maps for reuse.
     */
    public static void hideAll(UUID id) {
        for (HashMap<UUID, BossBar> uuidToBossBarMap : SKILL_TO_BOSS_BAR_MAP_MAP.values()) {
            BossBar bar = uuidToBossBarMap.get(id);
            if (bar != null) {
                bar.removeAll();
            }
        }
        LinkedHashSet<BossBar> bars = ACTIVE_BOSS_BARS.get(id);
        if (bars != null) {
            bars.clear();
        }
    }

    public static void hide(String skillName, Player player) {
        hide(skillName, player.getUniqueId());
    }

    /**
     * Bukkit boss bars accept progress only from 0.0 to 1.0.
     */
    public static void setProgress(String skillName, double percent, UUID id) {
        get(skillName, id).setProgress(percent);
    }

    public static void setProgress(String skillName, double percent, Player player) {
        setProgress(skillName, percent, player.getUniqueId());
    }

    /**
     * Matches a BarColor constant by name ignoring case, e.g. "blue" to BLUE; the English locale
     * keeps the case mapping independent of the server's locale. Unknown names and null both land
     * in the catch and return null.
     */
    public static BarColor parseColour(String colourName) {
        try {
            return BarColor.valueOf(colourName.toUpperCase(Locale.ENGLISH));
        } catch (RuntimeException ex) {
            return null;
        }
    }

    public static void setColour(String skillName, BarColor colour, Player player) {
        get(skillName, player).setColor(colour);
    }

    public static void setColours(BarColor colour, Player player) {
        setColours(colour, player.getUniqueId());
    }

    /**
     * Recolours only the player's existing bars across all skills; bars created later take their
     * colour from getColour instead.
     */
    public static void setColours(BarColor colour, UUID id) {
        for (HashMap<UUID, BossBar> uuidToBossBarMap : SKILL_TO_BOSS_BAR_MAP_MAP.values()) {
            BossBar bar = uuidToBossBarMap.get(id);
            if (bar != null) {
                bar.setColor(colour);
            }
        }
    }

    public static void setStyles(BarStyle style, Player player) {
        setStyles(style, player.getUniqueId());
    }

    public static void setStyles(BarStyle style, UUID id) {
        for (HashMap<UUID, BossBar> uuidToBossBarMap : SKILL_TO_BOSS_BAR_MAP_MAP.values()) {
            BossBar bar = uuidToBossBarMap.get(id);
            if (bar != null) {
                bar.setStyle(style);
            }
        }
    }

    public static void setStyle(String skillName, BarStyle style, Player player) {
        get(skillName, player).setStyle(style);
    }

    /**
     * Accepts only the segment counts "1", "6", "10", "12" and "20", where "1" means a solid bar.
     * Anything else, including null, yields null so callers can fall back or reject.
     */
    public static BarStyle parseStyle(String styleName) {
        if (styleName == null) {
            return null;
        }
        switch (styleName.toLowerCase(Locale.ENGLISH)) {
        case "1":
            return BarStyle.SOLID;
        case "6":
            return BarStyle.SEGMENTED_6;
        case "10":
            return BarStyle.SEGMENTED_10;
        case "12":
            return BarStyle.SEGMENTED_12;
        case "20":
            return BarStyle.SEGMENTED_20;
        default:
            return null;
        }
    }

    public static BarStyle getStyle(Player player) {
        return getStyle(player.getUniqueId());
    }

    /**
     * Per-player style keyed by UUID text, or the plugin-wide default when the player has none.
     */
    public static BarStyle getStyle(UUID id) {
        BarStyle style = MCMMOXPBar.xpBarStyle.get(id.toString());
        if (style == null) {
            return MCMMOXPBar.defaultStyle;
        } else {
            return style;
        }
    }

    public static BarColor getColour(Player player) {
        return getColour(player.getUniqueId());
    }

    /**
     * Same lookup as getStyle, for colour.
     */
    public static BarColor getColour(UUID id) {
        BarColor colour = MCMMOXPBar.xpBarColour.get(id.toString());
        if (colour == null) {
            return MCMMOXPBar.defaultColour;
        } else {
            return colour;
        }
    }
}
