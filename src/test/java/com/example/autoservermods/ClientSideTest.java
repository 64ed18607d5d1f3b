/*
 * Runs the client and server launcher processes end to end through Game and checks the client's
 * mods folder afterwards. Each test sends console lines to the client, then waits for the text it
 * prints. The fixture is chosen so that a full sync counts one new jar (b.jar), one replaced jar
 * (a.jar) and, only when existing mods are not kept, one deletion (own.jar). Tests that need a
 * server open it before the client, and try-with-resources closes them in reverse order.
 */
package com.example.autoservermods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client is fixed on port 8099, so each test starts its own server there, one at a time.
 */
class ClientSideTest {
    /**
     * JUnit gives each test two fresh folders, and each becomes the working folder of its own
     * process.
     */
    @TempDir
    Path serverGame;
    @TempDir
    Path clientGame;

    @BeforeEach
    void fillMods() throws IOException {
        Path serverMods = Files.createDirectories(serverGame.resolve("mods"));
        // a.jar differs between the two sides ("a2" on the server, "a1" on the client), so a sync
        // has to replace it; b.jar exists only on the server, so it counts as new.
        Files.writeString(serverMods.resolve("a.jar"), "a2");
        Files.writeString(serverMods.resolve("b.jar"), "b");
        Path clientMods = Files.createDirectories(clientGame.resolve("mods"));
        Files.writeString(clientMods.resolve("a.jar"), "a1");
        // own.jar exists only on the client, so it shows whether a sync kept or removed jars the
        // server lacks.
        Files.writeString(clientMods.resolve("own.jar"), "own");
        Files.writeString(clientMods.resolve("autoservermods-1.0.jar"), "self");
    }

    /**
     * Returns only after the server prints "Serveur pret", so a client started next finds it
     * ready.
     */
    private Game server() throws Exception {
        Game server = new Game("server", serverGame);
        server.await("Serveur pret");
        return server;
    }

    /**
     * Each property becomes a -D system property of the client process, e.g.
     * "minecraft.version=1.19.4" to make the client's version differ from the server's.
     */
    private Game client(String... properties) throws Exception {
        Game client = new Game("client", clientGame, properties);
        client.await("Client pret");
        return client;
    }

    private Set<String> clientMods() throws IOException {
        try (Stream<Path> mods = Files.list(clientGame.resolve("mods"))) {
            // Only the names are compared, as a set, so listing order does not matter.
            return mods.map(path -> path.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    /**
     * The expected state when no sync ran or it was cancelled: the three original names, with
     * a.jar still holding "a1".
     */
    private void assertClientModsUntouched() throws IOException {
        assertEquals(Set.of("a.jar", "own.jar", "autoservermods-1.0.jar"), clientMods());
        assertEquals("a1", Files.readString(clientGame.resolve("mods/a.jar")));
    }

    @Test
    void syncModsNeedsAJoinedServer() throws Exception {
        try (Game server = server(); Game client = client()) {
            // The client has not joined a server here, so the command must refuse.
            client.send("/syncmods");
            client.await("Tu dois etre connecte a un serveur.");
            client.send("quit");
            // "quit" ends the client; ends(10) requires exit code 0 within 10 seconds.
            assertTrue(client.ends(10));
        }
        assertClientModsUntouched();
    }

    @Test
    void syncModsInstallsTheServerJarsKeepsTheOthersAndCloses() throws Exception {
        try (Game server = server(); Game client = client()) {
            client.send("join 127.0.0.1:25565");
            client.send("/syncmods");
            client.await("[chat] [AutoServerMods] Telechargement du pack serveur...");
            client.await("[chat] [AutoServerMods] Sync terminee. Nouveaux=1, remplaces=1, supprimes=0");
            // After a sync the client ends by itself; the console output is the failure message.
            assertTrue(client.ends(10), client.output());
        }
        // own.jar survives because this path keeps existing mods, while a.jar now holds the
        // server's content.
        assertEquals(Set.of("a.jar", "b.jar", "own.jar", "autoservermods-1.0.jar"), clientMods());
        assertEquals("a2", Files.readString(clientGame.resolve("mods/a.jar")));
    }

    @Test
    void pauseMenuOpensTheSyncScreenOnTheJoinedHost() throws Exception {
        // No server is started: the sync screen only needs the joined address.
        try (Game client = client()) {
            client.send("join 127.0.0.1:25565");
            client.send("pause");
            // A button prints as its label and x,y position.
            client.await("[Sync Mods] @299,8");
            client.send("press Sync Mods");
            // The address field opens filled with the joined host, without the port.
            client.await("<127.0.0.1>");
            client.send("press Annuler");
            client.await("--- Menu du jeu ---");
            client.send("press Sync Mods");
            client.await("--- Sync Mods ---");
            client.send("escape");
            client.await("--- Menu du jeu ---");
            // Fails if any printed screen contained "renderBackground" at any point of the
            // session.
            assertFalse(client.output().contains("renderBackground"), client.output());
        }
    }

    @Test
    void multiplayerSyncWithoutKeepingRemovesJarsTheServerLacks() throws Exception {
        try (Game server = server(); Game client = client()) {
            client.send("multiplayer");
            client.await("[Sync Mods] @8,8");
            client.send("press Sync Mods");
            // An empty field shows its placeholder followed by "(vide)", and pressing enter on it
            // is refused.
            client.await("<ex: 127.0.0.1:25565> (vide)");
            client.send("enter");
            client.await("Adresse vide.");
            client.send("type 127.0.0.1");
            // Pressing the toggle turns keeping off, so own.jar is deleted below (supprimes=1).
            client.send("press Conserver mods existants: OUI");
            client.await("[Conserver mods existants: NON]");
            client.send("press Sync");
            client.await("Telechargement du pack serveur...");
            // The "\n  100%" part requires the progress line to be drawn right after the message
            // on the same screen.
            client.await("Sync terminee. Merci de redemarrer votre Minecraft.\n  100%");
            assertTrue(client.ends(10), client.output());
            assertTrue(client.output().contains("Nouveaux=1, remplaces=1, supprimes=1"));
        }
        assertEquals(Set.of("a.jar", "b.jar", "autoservermods-1.0.jar"), clientMods());
    }

    @Test
    void minecraftVersionMismatchStopsTheSyncWhileALoaderMismatchOnlyWarns() throws Exception {
        // One server, which has the default versions, serves both clients in turn.
        try (Game server = server()) {
            try (Game client = client("minecraft.version=1.19.4")) {
                client.send("join 127.0.0.1:25565");
                client.send("pause");
                client.send("press Sync Mods");
                client.send("press Sync");
                // Minecraft 1.19.4 against the server's 1.20.1 cancels the sync, and the mods stay
                // as they were.
                client.await("  Sync annulee: loader ou version Minecraft incompatibles.");
                client.await("[chat] [AutoServerMods] Echec synchronisation: Sync annulee");
            }
            assertClientModsUntouched();
            // Loader 0.16.0 against the server's 0.15.11 only warns, and the sync still finishes.
            try (Game client = client("fabricloader.version=0.16.0")) {
                client.send("join 127.0.0.1:25565");
                client.send("/syncmods");
                client.await("[chat] [AutoServerMods] Avertissement: versions du loader differentes mais tolerees.");
                client.await("[chat] [AutoServerMods] Sync terminee.");
            }
        }
    }

    @Test
    void unreachableServerIsRetriedThenReportedAndSyncCanStartAgain() throws Exception {
        // No server runs, so every attempt on port 8099 fails.
        try (Game client = client()) {
            client.send("multiplayer");
            client.send("press Sync Mods");
            client.send("type 127.0.0.1");
            client.send("press Sync");
            client.await("Serveur non joignable, nouvelle tentative (1/8)...");
            // await returns the screen that showed the message, starting at its "--- " header.
            String screen = client.await("  Impossible de contacter le serveur AutoServerMods sur 127.0.0.1:8099.");
            // The Sync button is back and not inactive, so a new sync can start.
            assertTrue(screen.contains("[Sync] @93,128\n"), screen);
            assertFalse(screen.contains("(inactif)"), screen);
        }
        assertClientModsUntouched();
    }
}
