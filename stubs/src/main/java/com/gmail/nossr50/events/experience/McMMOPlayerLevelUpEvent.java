/* Replacement of mcMMO's API: fired after a player's level in a skill is raised. */
package com.gmail.nossr50.events.experience;

import org.bukkit.entity.Player;

import com.gmail.nossr50.datatypes.skills.SkillType;

public class McMMOPlayerLevelUpEvent extends McMMOPlayerExperienceEvent {
    public McMMOPlayerLevelUpEvent(Player player, SkillType skill) {
        super(player, skill);
    }
}
