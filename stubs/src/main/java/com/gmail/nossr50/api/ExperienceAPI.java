/*
 * Replacement of mcMMO's API: per player and skill, a level from 0 and the XP gained in that level; the
 * XP to the next level is 100 x (level + 1).
 */
package com.gmail.nossr50.api;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import com.gmail.nossr50.datatypes.skills.SkillType;
import com.gmail.nossr50.events.experience.McMMOPlayerLevelUpEvent;
import com.gmail.nossr50.events.experience.McMMOPlayerXpGainEvent;

public final class ExperienceAPI {
    /** Keyed by the player's UUID and the skill, each holds the level, then the XP in that level. */
    private static final Map<String, int[]> PROFILES = new HashMap<>();

    private ExperienceAPI() {
    }

    public static boolean isValidSkillType(String skillType) {
        try {
            SkillType.of(skillType);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static int getLevel(Player player, String skillType) {
        return profile(player, SkillType.of(skillType))[0];
    }

    public static int getXP(Player player, String skillType) {
        return profile(player, SkillType.of(skillType))[1];
    }

    public static int getXPToNextLevel(Player player, String skillType) {
        return xpToNextLevel(getLevel(player, skillType));
    }

    /**
     * Fires McMMOPlayerXpGainEvent; unless it is cancelled, adds the XP, and while it reaches the XP to the
     * next level, takes that off, raises the level and fires McMMOPlayerLevelUpEvent.
     */
    public static void addRawXP(Player player, String skillType, float xp) {
        SkillType skill = SkillType.of(skillType);
        McMMOPlayerXpGainEvent gain = new McMMOPlayerXpGainEvent(player, skill, xp);
        Bukkit.getServer().getPluginManager().callEvent(gain);
        if (!gain.isCancelled()) {
            int[] profile = profile(player, skill);
            profile[1] += (int) xp;
            while (profile[1] >= xpToNextLevel(profile[0])) {
                profile[1] -= xpToNextLevel(profile[0]);
                profile[0]++;
                Bukkit.getServer().getPluginManager().callEvent(new McMMOPlayerLevelUpEvent(player, skill));
            }
        }
    }

    private static int xpToNextLevel(int level) {
        return 100 * (level + 1);
    }

    private static int[] profile(Player player, SkillType skill) {
        return PROFILES.computeIfAbsent(player.getUniqueId() + skill.name(), key -> new int[2]);
    }
}
