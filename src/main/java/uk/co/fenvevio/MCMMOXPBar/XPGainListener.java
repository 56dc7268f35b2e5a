/*
 * Shows a per-skill progress bar to a player when mcMMO reports experience gains and level-ups,
 * with the bar's text filled in from a template. Both event handlers feed one private method. It
 * checks the player's permission and world, then fills the template's $...$ placeholders from
 * ExperienceAPI values plus any pending gain, and updates and shows the bar through BarManager.
 * Per-player on/off and timeout settings live in static maps on MCMMOXPBar; the first time a
 * player reaches each check, a default is stored and saved. A positive timeout schedules a hide
 * task on a shared Timer, replacing any earlier task for the same skill and player.
 */
package uk.co.fenvevio.MCMMOXPBar;

import com.gmail.nossr50.api.ExperienceAPI;
import com.gmail.nossr50.events.experience.McMMOPlayerLevelUpEvent;
import com.gmail.nossr50.events.experience.McMMOPlayerXpGainEvent;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class XPGainListener implements Listener {
    /**
     * Static, so every listener shares it; each constructor call overwrites it with the instance
     * passed in.
     */
    public static MCMMOXPBar plugin;

    /**
     * Hide tasks run on this Timer's own background thread, not on the server's main thread.
     */
    Timer timer;

    public XPGainListener(MCMMOXPBar instance) {
        timer = new Timer();
        plugin = instance;
    }

    /**
     * Used for level-ups, where no gain is pending, so the bar shows the stored XP alone.
     */
    private void setXpBar(Player player, String skillName) {
        setXpBar(player, skillName, 0);
    }

    /**
     * additionalValue is XP from this event that the stored XP does not yet include. It is added
     * to the stored XP so the bar shows the value after the gain.
     */
    private void setXpBar(Player player, String skillName, int additionalValue) {
        if (player.hasPermission("xpbar.use") && plugin.isWorldEnabled(player.getWorld())) {
            String playerID = player.getUniqueId().toString();
            if (!MCMMOXPBar.hasXpBar.containsKey(playerID)) {
                MCMMOXPBar.LOG.log(Level.INFO, "New user {0} detected, setting default value of {1}", new Object[]{playerID, plugin.getDefaultXpBarSetting().toString()});
                MCMMOXPBar.hasXpBar.put(playerID, plugin.getDefaultXpBarSetting());
                plugin.saveDataTry();
            }
            // A player whose stored setting is false gets no bar update and no timeout handling.
            if (MCMMOXPBar.hasXpBar.get(playerID) && ExperienceAPI.isValidSkillType(skillName)) {

                int skillLevel = ExperienceAPI.getLevel(player, skillName);
                int xpAmount = ExperienceAPI.getXP(player, skillName);
                int xpAtNextLevel = ExperienceAPI.getXPToNextLevel(player, skillName);
                int xpTotal = additionalValue + xpAmount;
                // xpTotal already includes the pending gain, so the ratio can go above 1.0 when
                // this gain crosses a level (90 + 20 out of 100 gives 1.1). $progresspercent$ shows
                // the ratio itself; the bar, which takes 0.0 to 1.0, is given at most 1.0.
                double percentCompletion = (double) xpTotal / xpAtNextLevel;

                String preFormattedMessage = MCMMOXPBar.preFormattedDisplayString;
                preFormattedMessage = preFormattedMessage.replace("$skillname$", skillName);
                preFormattedMessage = preFormattedMessage.replace("$skillcurrentlevel$", "" + skillLevel);
                preFormattedMessage = preFormattedMessage.replace("$skillnextlevel$", "" + (skillLevel + 1));
                preFormattedMessage = preFormattedMessage.replace("$xpcurrent$", "" + xpTotal);
                preFormattedMessage = preFormattedMessage.replace("$xpatlevelup$", "" + xpAtNextLevel);
                preFormattedMessage = preFormattedMessage.replace("$xpgained$", "" + additionalValue);
                preFormattedMessage = preFormattedMessage.replace("$xpbefore$", "" + xpAmount);

                // This goes negative when the gain crosses a level: 90 + 20 out of 100 shows -10.
                preFormattedMessage = preFormattedMessage.replace("$xpremaining$", "" + (xpAtNextLevel - xpTotal));

                // With Locale.ENGLISH and no fraction digits, a ratio of 0.456 is formatted as
                // "46%".
                NumberFormat percentInstance = NumberFormat.getPercentInstance(Locale.ENGLISH);
                percentInstance.setMaximumFractionDigits(0);
                preFormattedMessage = preFormattedMessage.replace("$progresspercent$", percentInstance.format(percentCompletion));

                // Convert & to mc colour codes
                preFormattedMessage = ChatColor.translateAlternateColorCodes('&', preFormattedMessage);

                BarManager.setMessage(skillName, player, preFormattedMessage);
                BarManager.setProgress(skillName, Math.min(percentCompletion, 1.0), player);
                BarManager.show(skillName, player);
                // The skill name joined to the UUID string keys the hide task, so each skill of
                // each player has at most one pending hide.
                final String taskName = skillName + playerID;

                if (!MCMMOXPBar.xpBarTimeout.containsKey(playerID)) {
                    MCMMOXPBar.xpBarTimeout.put(playerID, plugin.getDefaultXpBarTimeout());
                    plugin.saveDataTry();
                }
                int timeout = MCMMOXPBar.xpBarTimeout.get(playerID);
                // With a timeout of zero or less, the bar stays shown and no hide is scheduled.
                if (timeout > 0) {
                    // Cancelling the earlier task makes each new update restart the countdown, so
                    // an older task cannot hide the bar early.
                    if (MCMMOXPBar.timeoutTimerTasks.containsKey(taskName)) {
                        MCMMOXPBar.timeoutTimerTasks.get(taskName).cancel();
                    }
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            BarManager.hide(skillName, player);
                            MCMMOXPBar.timeoutTimerTasks.remove(taskName);
                        }
                    };
                    MCMMOXPBar.timeoutTimerTasks.put(taskName, timerTask);
                    // The stored timeout is in seconds and schedule takes milliseconds, so 5
                    // becomes 5000.
                    timer.schedule(timerTask, timeout*1000);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void playerLevelUpEvent(McMMOPlayerLevelUpEvent event) {
        if (!event.isCancelled()) {
            setXpBar(event.getPlayer(), event.getSkill().getName());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void playerGainXPEvent(McMMOPlayerXpGainEvent event) {
        if (!event.isCancelled()) {
            String skillName = event.getSkill().getName();
            if (ExperienceAPI.isValidSkillType(skillName)) {
                // The raw gain is scaled by a perk multiplier. Permissions are checked from
                // quadruple down to a 50 percent boost, and only the first match applies.
                float rawXp = event.getRawXpGained();
                String lowercaseSkillName = skillName.toLowerCase(Locale.ENGLISH);
                if (event.getPlayer().hasPermission("mcmmo.perks.xp.quadruple." + lowercaseSkillName)) {
                    rawXp *= 4f;
                }
                else if (event.getPlayer().hasPermission("mcmmo.perks.xp.triple." + lowercaseSkillName)) {
                    rawXp *= 3f;
                }
                else if (event.getPlayer().hasPermission("mcmmo.perks.xp.150percentboost." + lowercaseSkillName)) {
                    rawXp *= 2.5d;
                }
                else if (event.getPlayer().hasPermission("mcmmo.perks.xp.double." + lowercaseSkillName)) {
                    rawXp *= 2;
                }
                else if (event.getPlayer().hasPermission("mcmmo.perks.xp.50percentboost." + lowercaseSkillName)) {
                    rawXp *= 1.5d;
                }
                // The cast drops the fraction, so a raw gain of 3 with the 2.5 multiplier gives
                // 7.5, passed as 7.
                setXpBar(event.getPlayer(), skillName, (int) rawXp);
            }
        }
    }
}
