// Stand-in for the game's start and mod loader (Minecraft and Fabric Loader are not rebuilt here):
// run in a game folder as "server" or "client", it reads fabric.mod.json from the classpath,
// creates that side's entrypoints and calls them, then plays the side on the console.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_4185;
import net.minecraft.class_500;
import net.minecraft.server.MinecraftServer;

import org.lwjgl.glfw.GLFW;

/**
 * Starts one side, chosen by the first argument ("client" gives the client, anything else or no
 * argument the server), calls the entrypoints fabric.mod.json lists for that side, then drives
 * that side from console lines. The server fires SERVER_STOPPED once input ends, while the client
 * runs each action through execute and redraws after it; both paths end the JVM with
 * System.exit(0).
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        if (args.length > 0 && args[0].equals("client")) {
            runClient(console, System.out);
        } else {
            runServer(console, System.out);
        }
        System.exit(0);
    }

    private static List<Object> entrypoints(String side) throws Exception {
        List<Object> created = new ArrayList<>();
        try (Reader json = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            // Each entry must be a plain class-name string with a public no-argument constructor.
            // Unlike Fabric Loader, an object entry with value and adapter fields fails here, and
            // "main" entrypoints are never run.
            for (JsonElement name : JsonParser.parseReader(json).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray(side)) {
                created.add(Class.forName(name.getAsString()).getConstructor().newInstance());
            }
        }
        return created;
    }

    /**
     * Runs until "stop" or the end of input, then fires SERVER_STOPPED.
     */
    private static void runServer(BufferedReader console, PrintStream out) throws Exception {
        for (Object entrypoint : entrypoints("server")) {
            ((DedicatedServerModInitializer) entrypoint).onInitializeServer();
        }
        out.println("Serveur pret. Tapez stop pour l'arreter.");
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                out.println("Commande inconnue: " + line.trim());
            }
        }
        MinecraftServer server = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STOPPED.fire(listener -> listener.onServerStopped(server));
    }

    /**
     * Runs the console actions on the client thread until "quit", the end of input, or the
     * client's own stop (method_1592).
     */
    private static void runClient(BufferedReader console, PrintStream out) throws Exception {
        class_310 client = new class_310(out);
        for (Object entrypoint : entrypoints("client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        CommandDispatcher<Object> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.fire(listener -> listener.register(dispatcher, null));
        out.println("Client pret. Actions: join ADRESSE, leave, pause, multiplayer, press LIBELLE, type TEXTE, enter, escape, /COMMANDE, quit.");
        client.execute(() -> client.show(true));
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = console.readLine()) != null && !line.trim().equals("quit")) {
                    String action = line.trim();
                    client.execute(() -> {
                        act(client, dispatcher, action, out);
                        client.show(true);
                    });
                }
            } catch (IOException ignored) {
            }
            client.execute(client::method_1592);
        }, "console");
        reader.setDaemon(true);
        reader.start();
        client.awaitStop();
    }

    private static void act(class_310 client, CommandDispatcher<Object> dispatcher, String action, PrintStream out) {
        String[] words = action.split(" ", 2);
        String argument = words.length > 1 ? words[1].trim() : "";
        class_437 screen = client.screen();
        if (action.startsWith("/")) {
            try {
                dispatcher.execute(action.substring(1), client);
            } catch (IllegalArgumentException e) {
                out.println(e.getMessage());
            }
            return;
        }
        if (screen == null && List.of("press", "type", "enter", "escape").contains(words[0])) {
            out.println("Aucun ecran ouvert.");
            return;
        }
        switch (words[0]) {
            case "join" -> client.join(argument);
            case "leave" -> client.leave();
            case "pause" -> client.method_1507(new class_433());
            case "multiplayer" -> client.method_1507(new class_500(screen));
            case "press" -> screen.widgets().stream()
                    .filter(widget -> widget instanceof class_4185 button && button.label().equals(argument))
                    .findFirst()
                    .ifPresentOrElse(widget -> ((class_4185) widget).press(), () -> out.println("Aucun bouton: " + argument));
            case "type" -> {
                if (screen.focused() instanceof class_342 field) {
                    field.type(argument);
                }
            }
            case "enter" -> screen.method_25404(GLFW.GLFW_KEY_ENTER, 0, 0);
            case "escape" -> screen.method_25404(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            default -> out.println("Action inconnue: " + action);
        }
    }
}
