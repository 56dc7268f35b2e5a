/* Replacement of mcMMO's API: what its cancellable experience events of a player and a skill share. */
package com.gmail.nossr50.events.experience;

import org.bukkit.entity.Player;

import com.gmail.nossr50.datatypes.skills.SkillType;

public abstract class McMMOPlayerExperienceEvent {
    private final Player player;
    private final SkillType skill;
    private boolean cancelled;

    protected McMMOPlayerExperienceEvent(Player player, SkillType skill) {
        this.player = player;
        this.skill = skill;
    }

    public Player getPlayer() {
        return player;
    }

    public SkillType getSkill() {
        return skill;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
