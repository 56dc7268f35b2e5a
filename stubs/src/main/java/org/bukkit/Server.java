/*
 * Stand-in of the Minecraft server. It loads and enables the plug-ins in plugins/, then runs the console
 * lines of ../shared/JOBS.md from standard input and prints what players and the console are told,
 * until "stop" or the end of input disables every plug-in.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import com.gmail.nossr50.api.ExperienceAPI;

public class Server {
    private final File directory;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Player> players = new HashMap<>();
    private final CommandSender console = message -> print("[console] " + message);

    public Server(File directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
        Bukkit.server = this;
        // The console prints what every logger logs, as "[<logger>] <message>"
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLoggerName() + "] " + new SimpleFormatter().formatMessage(record)
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(new File("."), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.run(line);
        }
        server.stop();
        // The plug-ins' own threads, such as a Timer's, must not keep the server running
        System.exit(0);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar(title, color, style);
    }

    /**
     * Loads and enables each plugins/*.jar under the working directory.
     */
    public void start() {
        File[] jars = new File(directory, "plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                load(jar);
            } catch (Exception e) {
                print("[error] Could not load " + jar + ": " + e);
            }
        }
    }

    /**
     * Loads a plug-in's jar, or its folder of classes, in a class loader under the server's: reads its
     * plugin.yml, creates its main class, hands it its description and its data folder plugins/<name>/,
     * and enables it.
     */
    public void load(File file) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(directory, "plugins/" + description.getName()));
        plugins.add(plugin);
        plugin.setEnabled(true);
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) {
            pluginManager.disablePlugin(plugin);
        }
    }

    /**
     * Runs one console line of ../shared/JOBS.md. An exception it throws is printed.
     */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].startsWith("/")) {
                dispatch(console, words, 0);
            } else if (words.length > 1 && words[1].startsWith("/")) {
                dispatch(player(words[0]), words, 1);
            } else if (words[0].equals("xp") && words.length == 4) {
                ExperienceAPI.addRawXP(player(words[1]), words[2], Float.parseFloat(words[3]));
            } else if (words[0].equals("world") && words.length == 3) {
                player(words[1]).setWorld(new World(words[2]));
            } else if (words[0].equals("perm") && words.length == 4) {
                player(words[1]).setPermission(words[2], Boolean.parseBoolean(words[3]));
            } else if (!words[0].isEmpty()) {
                console.sendMessage("Unknown command");
            }
        } catch (RuntimeException e) {
            print("[error] " + e);
        }
    }

    /**
     * Hands a command to the plug-in that declares it or its alias, with the label as typed, and sends the
     * command's usage when onCommand returns false.
     */
    private void dispatch(CommandSender sender, String[] words, int at) {
        String label = words[at].substring(1);
        String name = label.toLowerCase(Locale.ENGLISH);
        String[] args = Arrays.copyOfRange(words, at + 1, words.length);
        for (JavaPlugin plugin : plugins) {
            for (Map.Entry<String, Map<String, Object>> declared : plugin.getDescription().getCommands().entrySet()) {
                Object aliases = declared.getValue().get("aliases");
                if (plugin.isEnabled() && (declared.getKey().equals(name) || name.equals(aliases)
                        || aliases instanceof List<?> list && list.contains(name))) {
                    Command command = new Command((String) declared.getValue().get("usage"));
                    if (!plugin.onCommand(sender, command, label, args) && command.getUsage() != null) {
                        sender.sendMessage(command.getUsage().replace("<command>", label));
                    }
                    return;
                }
            }
        }
        sender.sendMessage("Unknown command");
    }

    private Player player(String name) {
        return players.computeIfAbsent(name, key -> new Player(this, key));
    }

    /**
     * The default of a permission in a loaded plugin.yml, else false.
     */
    public boolean isPermissionDefault(String permission) {
        for (JavaPlugin plugin : plugins) {
            Map<String, Object> declared = plugin.getDescription().getPermissions().get(permission);
            if (declared != null) {
                return Boolean.TRUE.equals(declared.get("default"));
            }
        }
        return false;
    }

    public void print(String line) {
        out.println(line);
    }
}
