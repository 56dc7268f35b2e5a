/* Replacement of mcMMO's API: its skills, a short list of its own. */
package com.gmail.nossr50.datatypes.skills;

import java.util.Locale;

public enum SkillType {
    MINING, WOODCUTTING, EXCAVATION, FISHING, HERBALISM;

    /**
     * The skill of that name, ignoring case; an unknown name throws IllegalArgumentException.
     */
    public static SkillType of(String name) {
        return valueOf(name.toUpperCase(Locale.ENGLISH));
    }

    /**
     * The name capitalised, as "Mining".
     */
    public String getName() {
        return name().charAt(0) + name().substring(1).toLowerCase(Locale.ENGLISH);
    }
}
