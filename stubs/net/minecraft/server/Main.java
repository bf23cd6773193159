package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Stand-in for the host's start (Minecraft with Forge): lays out the game directory, loads the mod
 * as Forge would, starts an integrated server that ticks 20 times a second and renders a frame per
 * tick, and runs console commands on the server thread between ticks. "stop", or the end of the
 * input, saves the world data and stops the server.
 */
public final class Main {
    /** Forge creates each mod once per JVM, however many servers start in it. */
    private static Object mod;
    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Main(Path gameDirectory) throws IOException, ReflectiveOperationException {
        FMLPaths.loadAbsolutePaths(gameDirectory);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        loadMod();
        server = new MinecraftServer(gameDirectory.resolve("world").toAbsolutePath().normalize());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    private static synchronized void loadMod() throws IOException, ReflectiveOperationException {
        if (mod != null) return;
        String toml;
        try (InputStream in = Main.class.getResourceAsStream("/META-INF/mods.toml")) {
            toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String id = tomlValue(toml, "modId"), version = tomlValue(toml, "version");
        // Forge builds this list from the mod files it finds; here the entries are fixed.
        ModList.of(List.of(new ModList.ModInfo("minecraft", "1.20.1"), new ModList.ModInfo("forge", "47.2.0"), new ModList.ModInfo(id, version)));
        // Names the mod class directly, where Forge finds @Mod classes by scanning the mod files.
        Class<?> type = Class.forName("org.evrivel.EvriVel");
        if (!id.equals(type.getAnnotation(Mod.class).value())) throw new IllegalStateException("mods.toml does not declare " + type.getName());
        mod = type.getDeclaredConstructor().newInstance();
    }

    private static String tomlValue(String toml, String key) {
        // Matches only double-quoted values on one line, not the full TOML that Forge's loader
        // parses.
        Matcher value = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        if (!value.find()) throw new IllegalStateException("mods.toml has no " + key);
        return value.group(1);
    }

    /** One server tick, then one rendered frame. */
    public void tick() {
        server.tickServer();
        // Posts only the END phase, where Forge posts both START and END around each client frame.
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
    }

    /** Runs one command line as a source of the given permission level; replies and errors go to output. */
    public void command(String line, int permissionLevel, Consumer<String> output) {
        try {
            dispatcher.execute(line, new CommandSourceStack(permissionLevel, output));
        } catch (CommandSyntaxException unknown) {
            output.accept(unknown.getMessage());
        }
    }

    public void stop() throws IOException {
        // Saves only the overworld's data storage, where a real stop also saves every level, its
        // chunks and the players.
        server.m_129783_().m_8895_().save();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    public static void main(String[] args) throws Exception {
        Main host = new Main(Path.of(args.length > 0 ? args[0] : "run"));
        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) console.add(line.trim());
            } catch (IOException ignored) {
            }
            console.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            for (String line; (line = console.poll()) != null; ) {
                if (line.equals("stop")) {
                    host.stop();
                    return;
                }
                if (!line.isEmpty()) host.command(line, 4, System.out::println);
            }
            host.tick();
            LockSupport.parkNanos(next + 50_000_000L - System.nanoTime());
        }
    }
}
