/*
 * Stand-in of the Bukkit API: a boss bar. Each player who is shown it, loses it, or sees it change is
 * told so by a line on the console.
 */
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.entity.Player;

/**
 * In Bukkit, BossBar is an interface obtained from Server.createBossBar; here it is a class with a
 * public constructor.
 */
public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;
    private BarColor color;
    private BarStyle style;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public synchronized void setTitle(String title) {
        String before = this.title;
        this.title = title;
        changed(before, title);
    }

    /**
     * Takes 0.0 to 1.0, as the server does; anything else is refused.
     */
    public synchronized void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        double before = this.progress;
        this.progress = progress;
        changed(before, progress);
    }

    public synchronized void setColor(BarColor color) {
        BarColor before = this.color;
        this.color = color;
        changed(before, color);
    }

    public synchronized void setStyle(BarStyle style) {
        BarStyle before = this.style;
        this.style = style;
        changed(before, style);
    }

    public synchronized void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            player.sendMessage(line("shown"));
        }
    }

    public synchronized void removeAll() {
        for (Player player : players) {
            player.sendMessage(line("hidden"));
        }
        players.clear();
    }

    private void changed(Object before, Object after) {
        if (!Objects.equals(before, after)) {
            for (Player player : players) {
                player.sendMessage(line("changed"));
            }
        }
    }

    private String line(String what) {
        return "bar " + what + ": " + title + " | " + progress + " | " + color + " | " + style;
    }
}
