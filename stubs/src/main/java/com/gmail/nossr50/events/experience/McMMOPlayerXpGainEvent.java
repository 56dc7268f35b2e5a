/* Replacement of mcMMO's API: fired before a player's raw XP in a skill is added. */
package com.gmail.nossr50.events.experience;

import org.bukkit.entity.Player;

import com.gmail.nossr50.datatypes.skills.SkillType;

public class McMMOPlayerXpGainEvent extends McMMOPlayerExperienceEvent {
    private final float rawXpGained;

    public McMMOPlayerXpGainEvent(Player player, SkillType skill, float rawXpGained) {
        super(player, skill);
        this.rawXpGained = rawXpGained;
    }

    public float getRawXpGained() {
        return rawXpGained;
    }
}
