/*
 * Starts one server process per test in a fresh game folder, on a free port, with Minecraft 1.20.4
 * and loader 0.16.0, then reads the token it prints when ready. The tests call the HTTP paths
 * under /autoservermods/ and check the zips written in the game folder. Only the jars a.jar and
 * b.jar should reach an export; the mod's own jar and notes.txt must stay out.
 */
package com.example.autoservermods;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSideTest {
    /**
     * One client is shared by every request of a test.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    @TempDir
    Path game;
    private Path mods;
    private int port;
    private String token;
    private Game server;

    @BeforeEach
    void start() throws Exception {
        // A new Game starts per test, so each test sees its own mods folder and token.
        mods = Files.createDirectories(game.resolve("mods"));
        Files.writeString(mods.resolve("a.jar"), "a1");
        Files.writeString(mods.resolve("b.jar"), "b1");
        Files.writeString(mods.resolve("autoservermods-1.0.jar"), "self");
        Files.writeString(mods.resolve("notes.txt"), "pas un jar");
        // Binding port 0 lets the OS pick a free port; the socket is closed so the server can bind
        // the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new Game("server", game, "autoservermods.httpPort=" + port,
                "minecraft.version=1.20.4", "fabricloader.version=0.16.0");
        // The token is the 32 hex digits after "token=" in the ready screen that await returns.
        Matcher logged = Pattern.compile("token=(\\p{XDigit}{32})").matcher(server.await("Serveur pret"));
        assertTrue(logged.find());
        token = logged.group(1);
    }

    @AfterEach
    void close() throws Exception {
        server.close();
    }

    /**
     * No body is sent, whatever the method, so the POST below is empty.
     */
    private HttpResponse<byte[]> request(String method, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return http.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Maps each entry name to its content read as UTF-8 text, so the comparisons ignore entry
     * order and zip metadata.
     */
    private static Map<String, String> entries(byte[] zip) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /**
     * Asserts the 200 status before handing back the bytes.
     */
    private byte[] latest() throws Exception {
        HttpResponse<byte[]> response = request("GET", "/autoservermods/latest.zip");
        assertEquals(200, response.statusCode());
        return response.body();
    }

    @Test
    void startExportsTheModsWithoutItsOwnJar() throws Exception {
        assertTrue(Files.isDirectory(game.resolve("autoservermods")));
        Map<String, String> expected = Map.of("a.jar", "a1", "b.jar", "b1");
        // The same two jars are exported under the token's name and as mods-latest.zip.
        assertEquals(expected, entries(Files.readAllBytes(game.resolve("autoservermods-zips/mods-" + token + ".zip"))));
        assertEquals(expected, entries(Files.readAllBytes(game.resolve("autoservermods-zips/mods-latest.zip"))));
    }

    @Test
    void environmentTellsLoaderAndVersions() throws Exception {
        // The answer is key=value lines, each ending in a newline.
        assertEquals("loader=fabric\nloaderVersion=0.16.0\nminecraftVersion=1.20.4\n",
                new String(request("GET", "/autoservermods/environment.txt").body(), StandardCharsets.UTF_8));
    }

    @Test
    void latestZipIsRebuiltOnlyWhenModsChange() throws Exception {
        byte[] first = latest();
        // Identical bytes on a second fetch show the zip was not rebuilt while the mods stayed the
        // same.
        assertArrayEquals(first, latest());

        // Each change below (an added jar, changed content, a deleted jar) must show in the next
        // latest.zip.
        Files.writeString(mods.resolve("c.jar"), "c1");
        assertEquals(Map.of("a.jar", "a1", "b.jar", "b1", "c.jar", "c1"), entries(latest()));
        Files.writeString(mods.resolve("a.jar"), "a22");
        assertEquals(Map.of("a.jar", "a22", "b.jar", "b1", "c.jar", "c1"), entries(latest()));
        Files.delete(mods.resolve("b.jar"));
        assertEquals(Map.of("a.jar", "a22", "c.jar", "c1"), entries(latest()));
    }

    @Test
    void tokenZipsAndBadRequestsAnswerByTheirRules() throws Exception {
        HttpResponse<byte[]> snapshot = request("GET", "/autoservermods/" + token + ".zip");
        assertEquals(200, snapshot.statusCode());
        // The token path serves exactly the file saved under that token.
        assertArrayEquals(Files.readAllBytes(game.resolve("autoservermods-zips/mods-" + token + ".zip")), snapshot.body());
        // A well-formed but unknown token answers 410, while malformed paths answer 404.
        assertEquals(410, request("GET", "/autoservermods/" + "0".repeat(32) + ".zip").statusCode());
        assertEquals(404, request("GET", "/autoservermods/a/b.zip").statusCode());
        assertEquals(404, request("GET", "/autoservermods/x").statusCode());
        // Only GET is accepted.
        assertEquals(405, request("POST", "/autoservermods/latest.zip").statusCode());
    }

    @Test
    void stopClosesThePortAndDeletesTheWorkZips() throws Exception {
        // Fetching first makes sure a work zip exists before the stop.
        latest();
        server.send("stop");
        assertTrue(server.ends(10), server.output());
        // Once stopped, nothing listens on the port any more.
        assertThrows(ConnectException.class, () -> request("GET", "/autoservermods/latest.zip"));
        try (var left = Files.list(game.resolve("autoservermods"))) {
            assertEquals(0, left.count());
        }
        // The work folder is emptied, but the export in autoservermods-zips stays.
        assertTrue(Files.exists(game.resolve("autoservermods-zips/mods-latest.zip")));
    }
}
