/*
 * Drives the plug-in end to end. Each test may write a config.yml into a temporary folder, then
 * starts a Server that loads the compiled classes from target/classes. It feeds the server console
 * lines and checks both the printed lines and the config.yml the plug-in saves. Log lines and the
 * boss bar's shown, changed and hidden notices all land in one byte buffer: run clears it before
 * each batch, while printed reads it without clearing. XP figures follow ExperienceAPI, where
 * level n needs 100 × (n + 1) XP, so level 0 fills at 100 and level 1 at 200.
 */
package uk.co.fenvevio.MCMMOXPBar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import com.gmail.nossr50.datatypes.skills.SkillType;
import com.gmail.nossr50.events.experience.McMMOPlayerLevelUpEvent;
import com.gmail.nossr50.events.experience.McMMOPlayerXpGainEvent;

/**
 * The jobs, through the plug-in as the stand-in server loads it and runs console lines. The plug-in keeps
 * player data in static maps, so each test has players of its own.
 */
class MCMMOXPBarTest {
    /**
     * JUnit gives each test a fresh empty folder, so config.yml from one test never reaches
     * another.
     */
    @TempDir
    File dir;
    /**
     * Collects everything the server prints, since the server's PrintStream and its root-logger
     * handler both write here.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    /**
     * Writes config.yml first unless it is null, then starts the server with the plug-in's classes.
     */
    private void start(String config) throws Exception {
        if (config != null) {
            // Files.writeString does not create folders, so plugins/MCMMOXPBar must exist before
            // the write.
            configFile().getParentFile().mkdirs();
            Files.writeString(configFile().toPath(), config);
        }
        // The constructor also registers this server for Bukkit.getServer() and sends every
        // logger's records to the same stream.
        server = new Server(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        // Loads the classes folder rather than a jar, reading plugin.yml from it; the plug-in's
        // data folder becomes plugins/<name>/ under dir.
        server.load(new File("target/classes"));
    }

    /**
     * Runs console lines and gives what they printed.
     */
    private String run(String... lines) {
        // Clearing first makes the result hold only what these lines caused, not the startup
        // messages or earlier batches.
        output.reset();
        for (String line : lines) {
            server.run(line);
        }
        return printed();
    }

    private String printed() {
        return output.toString(StandardCharsets.UTF_8);
    }

    private File configFile() {
        return new File(dir, "plugins/MCMMOXPBar/config.yml");
    }

    private String config() throws IOException {
        return Files.readString(configFile().toPath());
    }

    /**
     * A name-based UUID is stable for a given name, so the tests can build the config.yml keys for
     * a player from the name alone.
     */
    private static String id(String player) {
        return UUID.nameUUIDFromBytes(player.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * A player's value in a section of xp_bar in config.yml as written.
     */
    private Object saved(String section, String player) throws IOException {
        // SnakeYAML reads the file as nested maps: xp_bar, then the section (color, style,
        // enabled), then the player's id.
        Map<String, Map<String, Map<String, Object>>> yaml = new Yaml().load(config());
        return yaml.get("xp_bar").get(section).get(id(player));
    }

    @Test
    void firstStartWritesDefaultConfigWithHeader() throws Exception {
        start(null);
        assertTrue(printed().contains("[MCMMOXPBar] MCMMOXPBar 1.0 : Enabled"));
        assertTrue(config().startsWith("# MCMMOXPBar"));
        assertTrue(config().contains("  xp_bar_default_count: 2\n"));
    }

    @Test
    void laterStartReadsSavedSettingsAndUnknownOnesFallBack() throws Exception {
        start("settings:\n  xp_bar_default_color: nope\n  xp_bar_default_style: '7'\nxp_bar:\n  color:\n    "
                + id("Rita") + ": blue\n    " + id("Odd") + ": nope\n  style:\n    " + id("Rita") + ": '6'\n    "
                + id("Odd") + ": '7'\n");
        // The default colour "nope" and style '7' are not accepted, so startup warns and falls
        // back to green and solid.
        assertTrue(printed().contains("Invalid default bar color specified, using \"green\""));
        assertTrue(printed().contains("Invalid default bar style specified, using \"solid\""));
        String shown = run("xp Rita mining 10", "xp Odd mining 10");
        // Rita's saved blue and style '6' apply; 10 of the 100 XP level 0 needs gives progress
        // 0.1.
        assertTrue(shown.contains("[Rita] bar shown: Mining (Level 0 : 10/100) | 0.1 | BLUE | SEGMENTED_6"));
        assertTrue(shown.contains("[Odd] bar shown: Mining (Level 0 : 10/100) | 0.1 | GREEN | SOLID"));
        // The unknown saved values for Odd are replaced by the defaults and written back; solid is
        // stored as "1".
        assertEquals("green", saved("color", "Odd"));
        assertEquals("1", saved("style", "Odd"));
    }

    @Test
    void xpGainShowsBarWithEveryPlaceholderFilled() throws Exception {
        start("settings:\n  xp_bar_message: '&a$skillname$ $skillcurrentlevel$>$skillnextlevel$ $xpcurrent$/$xpatlevelup$"
                + " +$xpgained$ from $xpbefore$, $xpremaining$ left, $progresspercent$'\n");
        // After the second gain the bar changes: 30 before plus 20 gained is 50 of 100, so 50
        // remain, 50% and 0.5; &a becomes the section sign followed by a.
        String shown = run("xp Gina mining 30", "xp Gina mining 20");
        assertTrue(shown.contains("[Gina] bar changed: \u00A7aMining 0>1 50/100 +20 from 30, 50 left, 50% | 0.5 | GREEN | SOLID"));
    }

    @Test
    void noBarWithoutPermissionOrOutsideEnabledWorlds() throws Exception {
        start(null);
        // Nia lacks xpbar.use, and the world "creative" is not among the enabled worlds listed by
        // /xpbarworlds, so neither player may print anything.
        assertEquals("", run("perm Nia xpbar.use false", "xp Nia mining 10", "world Wes creative", "xp Wes mining 10"));
    }

    @Test
    void cancelledEventsShowNothing() throws Exception {
        start(null);
        // The events are fired straight through the plugin manager because the xp console line
        // always creates them uncancelled.
        Player player = new Player(server, "Cy");
        McMMOPlayerXpGainEvent gain = new McMMOPlayerXpGainEvent(player, SkillType.MINING, 10);
        McMMOPlayerLevelUpEvent levelUp = new McMMOPlayerLevelUpEvent(player, SkillType.MINING);
        gain.setCancelled(true);
        levelUp.setCancelled(true);
        // Drops the startup lines so that only output from the two events is checked.
        output.reset();
        server.getPluginManager().callEvent(gain);
        server.getPluginManager().callEvent(levelUp);
        assertEquals("", printed());
    }

    @Test
    void largestPerkMultipliesShownXpThenTruncates() throws Exception {
        start(null);
        // With both triple and double granted, the larger multiplier applies: 7 × 3 = 21.
        String shown = run("perm Pat mcmmo.perks.xp.triple.mining true", "perm Pat mcmmo.perks.xp.double.mining true",
                "xp Pat mining 7");
        assertTrue(shown.contains("[Pat] bar shown: Mining (Level 0 : 21/100)"));
        // Double stays granted but 150percentboost (× 2.5) is now the largest. 24 fits the 7 raw
        // XP stored by the first gain plus 7 × 2.5 = 17.5, truncated.
        shown = run("perm Pat mcmmo.perks.xp.triple.mining false", "perm Pat mcmmo.perks.xp.150percentboost.mining true",
                "xp Pat mining 7");
        assertTrue(shown.contains("[Pat] bar changed: Mining (Level 0 : 24/100)"));
    }

    @Test
    void gainCrossingALevelShowsFullBarThenLevelUp() throws Exception {
        start(null);
        // 90 + 20 = 110 of 100 must appear as progress 1.0, because BossBar.setProgress throws
        // above 1.0. Then the level-up leaves 10 of the 200 level 1 needs, giving 0.05.
        String shown = run("xp Lou mining 90", "xp Lou mining 20");
        assertTrue(shown.contains("[Lou] bar changed: Mining (Level 0 : 110/100) | 1.0 | GREEN | SOLID"));
        assertTrue(shown.contains("[Lou] bar changed: Mining (Level 1 : 10/200) | 0.05 | GREEN | SOLID"));
        // Server.run prints "[error]" for any runtime exception, so this catches a refused
        // progress value.
        assertFalse(shown.contains("[error]"));
    }

    @Test
    void barHidesAfterTimeoutRestartedByGainAndZeroKeepsIt() throws Exception {
        start(null);
        // Tim's bars last 1 second; the second gain at about 600 ms restarts that second.
        run("Tim /xpbartimeout 1", "xp Tim mining 5");
        Thread.sleep(600);
        run("xp Tim mining 5", "Zed /xpbartimeout 0", "xp Zed mining 5");
        Thread.sleep(600);
        // printed() is used instead of run() so the buffer keeps collecting while the test sleeps.
        // At about 1200 ms only 600 ms have passed since the restart, so nothing is hidden yet.
        assertFalse(printed().contains("bar hidden"));
        Thread.sleep(700);
        // At about 1900 ms, 1300 ms have passed since Tim's last gain, so Tim's bar is gone; Zed's
        // timeout of 0 keeps his bar.
        assertTrue(printed().contains("[Tim] bar hidden: Mining (Level 0 : 10/100)"));
        assertFalse(printed().contains("[Zed] bar hidden"));
    }

    @Test
    void defaultCountOfTwoHidesTheOldestBar() throws Exception {
        start(null);
        // With two bars allowed, the third skill hides the oldest bar (mining) and keeps fishing.
        String shown = run("xp Cal mining 1", "xp Cal fishing 1", "xp Cal herbalism 1");
        assertTrue(shown.contains("[Cal] bar hidden: Mining"));
        assertFalse(shown.contains("[Cal] bar hidden: Fishing"));
        assertTrue(shown.contains("[Cal] bar shown: Herbalism"));
    }

    @Test
    void barsTurnOffOnAndToggleFromTheDefault() throws Exception {
        start(null);
        String off = run("Otto /xpbaroff", "xp Otto mining 5");
        assertTrue(off.contains("[Otto] Xp Bars disabled"));
        assertFalse(off.contains("bar shown"));
        String on = run("Otto /xpbaron", "xp Otto mining 5");
        assertTrue(on.contains("[Otto] Xp Bar enabled"));
        assertTrue(on.contains("[Otto] bar shown"));
        // Tia has never set anything, so toggling from the default enabled state disables her
        // bars.
        assertTrue(run("Tia /xpbartoggle").contains("[Tia] Xp Bars disabled"));
    }

    @Test
    void countCommandRaisesTheLimit() throws Exception {
        start(null);
        // Three skills under a limit of 3 fit, so no bar may be hidden.
        String shown = run("Cole /xpbarcount 3", "xp Cole mining 1", "xp Cole fishing 1", "xp Cole herbalism 1");
        assertTrue(shown.contains("[Cole] Set to display a max of 3 Xp Bars at once"));
        assertFalse(shown.contains("bar hidden"));
    }

    @Test
    void timeoutCommandTakesNegativesAsPermanentAndClampsToMaximum() throws Exception {
        start(null);
        // Any negative number means the bar stays; 45 is above the maximum and is cut to 30.
        assertTrue(run("Tod /xpbartimeout -5").contains("[Tod] Xp Bars set to remain permanently"));
        assertTrue(run("Tod /xpbartimeout 45").contains("[Tod] Xp Bars set to remain for 30 seconds"));
    }

    @Test
    void colourCommandAndAliasRecolourBars() throws Exception {
        start(null);
        run("xp Cora mining 10");
        // The bar Cora already sees is recoloured at once, not only bars shown later.
        String changed = run("Cora /xpbarcolour RED");
        assertTrue(changed.contains("[Cora] bar changed: Mining (Level 0 : 10/100) | 0.1 | RED | SOLID"));
        assertTrue(changed.contains("[Cora] Bar colour changed to RED"));
        // The server passes the label as typed, so the reply spells "color" for the alias and
        // "colour" for the main name.
        changed = run("Cora /xpbarcolor default");
        assertTrue(changed.contains("| 0.1 | GREEN | SOLID"));
        assertTrue(changed.contains("[Cora] Bar color changed to green"));
    }

    @Test
    void styleCommandRestylesBars() throws Exception {
        start(null);
        run("xp Stu mining 10");
        String changed = run("Stu /xpbarstyle 10");
        assertTrue(changed.contains("[Stu] bar changed: Mining (Level 0 : 10/100) | 0.1 | GREEN | SEGMENTED_10"));
        assertTrue(changed.contains("[Stu] Bar style changed to 10 segments"));
        assertTrue(run("Stu /xpbarstyle default").contains("[Stu] Bar style changed to 1 segment"));
    }

    @Test
    void refusedArgumentsAnswerAndShowUsage() throws Exception {
        start(null);
        // Each refused argument gives its own reply and then makes onCommand return false, so the
        // server adds the command's usage line.
        String refused = run("Rex /xpbarcount 0", "Rex /xpbarcount x", "Rex /xpbarcount", "Rex /xpbartimeout 1.5",
                "Rex /xpbartimeout", "Rex /xpbarcolor teal", "Rex /xpbarcolour", "Rex /xpbarstyle 7", "Rex /xpbarstyle");
        // Usage lines, all starting "[Rex] /xpbar", are stripped so that only the replies are
        // compared, in order.
        assertEquals("""
                [Rex] Please specify a positive integer, use /xpbaroff to disable xpbars
                [Rex] Please use only digits to specify the number of bars
                [Rex] Please specify the number of bars to display
                [Rex] Please enter a valid integer, "1.5" is invalid
                [Rex] Please specify the number of seconds for your xp bars to stay on-screen
                [Rex] Invalid color "teal"
                [Rex] Please specify a colour
                [Rex] Invalid style "7"
                [Rex] Please specify a style
                """, refused.replaceAll("\\[Rex\\] /xpbar.*\n", ""));
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
        // number of usage lines: one per command.
        assertEquals(9, refused.split("\\[Rex\\] /xpbar", -1).length - 1);
    }

    @Test
    void worldsCommandListsEnabledWorlds() throws Exception {
        start(null);
        String[] listed = run("/xpbarworlds").split("\n");
        assertEquals("[console] Enabled worlds: ", listed[0]);
        // substring(10) drops the "[console] " prefix; a set is compared because the order of the
        // worlds is not fixed.
        assertEquals(Set.of("world", "world_nether", "world_the_end"), Set.of(listed[1].substring(10).split(", ")));
    }

    @Test
    void saveCommandWritesChangesNotYetSaved() throws Exception {
        // With save_data_on_modify off, changes stay in memory until /xpbarsave or shutdown.
        start("settings:\n  save_data_on_modify: false\n");
        run("Sid /xpbarcolour blue");
        assertNull(saved("color", "Sid"));
        assertTrue(run("/xpbarsave").contains("[console] Xp bar settings and user data saved"));
        assertEquals("blue", saved("color", "Sid"));
    }

    @Test
    void loadCommandRereadsConfigAndRestylesBars() throws Exception {
        start(null);
        run("Lee /xpbarcolour blue", "xp Lee mining 10");
        // The file on disk is edited behind the plug-in's back, so only /xpbarload can bring in
        // red.
        Files.writeString(configFile().toPath(), config().replace(id("Lee") + ": blue", id("Lee") + ": red"));
        String reloaded = run("/xpbarload");
        assertTrue(reloaded.contains("[Lee] bar changed: Mining (Level 0 : 10/100) | 0.1 | RED | SOLID"));
        assertTrue(reloaded.contains("[console] Xp bar settings and user data reloaded"));
    }

    @Test
    void changesAreSavedAtOnceByDefault() throws Exception {
        start(null);
        // With the default settings, turning bars off is written to config.yml immediately,
        // without /xpbarsave.
        run("Fay /xpbaroff");
        assertEquals(false, saved("enabled", "Fay"));
    }

    @Test
    void stopSavesPlayerData() throws Exception {
        start("settings:\n  save_data_on_modify: false\n");
        run("Sue /xpbarstyle 6");
        assertNull(saved("style", "Sue"));
        output.reset();
        // stop() disables each loaded plug-in, which must both log the disabled line and write the
        // unsaved style.
        server.stop();
        assertTrue(printed().contains("[MCMMOXPBar] MCMMOXPBar 1.0 : Disabled"));
        assertEquals("6", saved("style", "Sue"));
    }

    @Test
    void playerCommandsOnTheConsoleAreRefused() throws Exception {
        start(null);
        // The console is not a player, so the command is refused and onCommand returns false,
        // which adds the usage line.
        assertEquals("[console] This command can only be run as a player.\n[console] /xpbartimeout <seconds>\n",
                run("/xpbartimeout 5"));
    }
}
