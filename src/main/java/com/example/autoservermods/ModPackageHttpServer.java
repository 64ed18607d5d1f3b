/*
 * Serves ZIP bundles of the server's mods folder over a built-in HTTP server so clients can fetch
 * them. createPackage lists the jars, zips them into a token-named file in the work directory,
 * copies it to an export folder, hashes it and records it in a map with a five-minute expiry. The
 * download handlers look tokens up in that map. The latest.zip path rebuilds a package, guarded by
 * latestLock, whenever the current one is missing or expired or the mods-folder fingerprint has
 * changed. start() opens the listener and builds a first package; stop() tears everything down.
 */
package com.example.autoservermods;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModPackageHttpServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("autoservermods");
    /**
     * The port comes from the JVM system property autoservermods.httpPort, for example
     * -Dautoservermods.httpPort=9000, and defaults to 8099.
     */
    private static final int HTTP_PORT = Integer.getInteger("autoservermods.httpPort", 8099);
    private static final String PACK_DIR_NAME = "mods";
    /**
     * Folder under the game directory that gets a per-token copy and a mods-latest.zip copy of
     * each built package; stop() does not clean it.
     */
    private static final String EXPORT_DIR_NAME = "autoservermods-zips";
    /**
     * Token lifetime: expiresAt = now + 300000 ms.
     */
    private static final Duration LINK_TTL = Duration.ofMinutes(5);

    /**
     * One daemon thread runs every HTTP exchange, so requests are handled one after another and
     * the thread does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "autoservermods-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Maps each token to its built ZIP; it is concurrent because the startup thread and the HTTP
     * worker can both add and purge entries.
     */
    private final Map<String, SharedZip> zips = new ConcurrentHashMap<>();
    private final Object latestLock = new Object();
    /**
     * Read and written only inside synchronized (latestLock): these name the package served as
     * latest.zip and the mods listing it was built from.
     */
    private String latestToken;
    private String latestFingerprint;
    private final Path workDir;
    private HttpServer httpServer;

    public ModPackageHttpServer() {
        this.workDir = FabricLoader.getInstance().getGameDir().resolve(NetworkConstants.MOD_ID);
    }

    /**
     * A second call returns early while the server exists. The context /autoservermods catches
     * every path under that prefix. A failure while building the first package is only logged,
     * while an IOException from creating the directory or binding the port is rethrown unchecked.
     */
    public synchronized void start() {
        if (httpServer != null) {
            return;
        }
        try {
            Files.createDirectories(workDir);
            httpServer = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
            httpServer.createContext("/" + NetworkConstants.MOD_ID, this::handleDownload);
            httpServer.setExecutor(worker);
            httpServer.start();
            LOGGER.info("AutoServerMods HTTP actif sur le port {}", HTTP_PORT);
            refreshZipOnStartup();
        } catch (IOException e) {
            throw new RuntimeException("Impossible de demarrer le serveur HTTP de mods.", e);
        }
    }

    /**
     * Stops the listener with no delay, deletes every tracked ZIP in the work directory and
     * interrupts the worker.
     */
    public synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
        zips.values().forEach(v -> safeDelete(v.path()));
        zips.clear();
        worker.shutdownNow();
    }

    public PackageInfo createPackage() throws IOException, NoSuchAlgorithmException {
        // Expired tokens are purged first so stale ZIPs do not pile up with each build.
        cleanupExpired();

        Path gameDir = FabricLoader.getInstance().getGameDir();
        Path packDir = gameDir.resolve(PACK_DIR_NAME);
        Path exportDir = gameDir.resolve(EXPORT_DIR_NAME);
        Files.createDirectories(packDir);
        Files.createDirectories(exportDir);

        // Only regular .jar files whose names do not start with the mod id are packed. They are
        // sorted by file name so the entry order matches modsFingerprint's listing.
        List<Path> jars = new ArrayList<>();
        try (Stream<Path> stream = Files.list(packDir)) {
            stream.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".jar"))
                    .filter(path -> !path.getFileName().toString().startsWith(NetworkConstants.MOD_ID))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .forEach(jars::add);
        }

        // A UUID without dashes gives a 32-character hex token that serves as both the map key and
        // part of the file name.
        String token = UUID.randomUUID().toString().replace("-", "");
        Path zipPath = workDir.resolve("mods-" + token + ".zip");
        createZip(zipPath, jars);
        exportZip(exportDir, zipPath, token);

        String sha256 = sha256(zipPath);
        long size = Files.size(zipPath);
        long expiresAt = System.currentTimeMillis() + LINK_TTL.toMillis();
        zips.put(token, new SharedZip(zipPath, sha256, size, expiresAt));

        RuntimeEnvironment.EnvironmentInfo env = RuntimeEnvironment.current();
        return new PackageInfo(HTTP_PORT, token, sha256, size, env.loader(), env.loaderVersion(), env.minecraftVersion());
    }

    /**
     * This startup build does not set latestToken, so the first latest.zip request still builds
     * its own package.
     */
    private void refreshZipOnStartup() {
        try {
            PackageInfo info = createPackage();
            LOGGER.info("ZIP initial mis a jour au demarrage (token={}, size={} octets)", info.token(), info.sizeBytes());
        } catch (Exception e) {
            LOGGER.warn("Impossible de generer le ZIP initial au demarrage: {}", e.getMessage());
        }
    }

    /**
     * mods-latest.zip is overwritten on every build, so it mirrors the newest package, while the
     * token-named copy keeps each build.
     */
    private void exportZip(Path exportDir, Path sourceZip, String token) throws IOException {
        Path snapshot = exportDir.resolve("mods-" + token + ".zip");
        Path latest = exportDir.resolve("mods-latest.zip");
        Files.copy(sourceZip, snapshot, StandardCopyOption.REPLACE_EXISTING);
        Files.copy(sourceZip, latest, StandardCopyOption.REPLACE_EXISTING);
        LOGGER.info("ZIP exporte dans {} (latest: {})", snapshot, latest);
    }

    private void createZip(Path zipPath, List<Path> jars) throws IOException {
        // Each jar becomes one top-level entry named after its file name; CREATE plus
        // TRUNCATE_EXISTING overwrite any file already at that path.
        try (OutputStream fileOut = Files.newOutputStream(zipPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
             ZipOutputStream zipOut = new ZipOutputStream(fileOut)) {
            for (Path jar : jars) {
                ZipEntry entry = new ZipEntry(jar.getFileName().toString());
                zipOut.putNextEntry(entry);
                Files.copy(jar, zipOut);
                zipOut.closeEntry();
            }
        }
    }

    /**
     * Order: a non-GET request gets 405, then the two fixed paths are checked, then a token path.
     * A malformed path or missing file gives 404, and an unknown or expired token gives 410; a
     * length of -1 sends no body.
     */
    private void handleDownload(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"GET".equalsIgnoreCase(method)) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }

        String path = exchange.getRequestURI().getPath();
        if ("/autoservermods/environment.txt".equals(path)) {
            sendEnvironment(exchange);
            return;
        }
        if ("/autoservermods/latest.zip".equals(path)) {
            handleLatestDownload(exchange);
            return;
        }

        cleanupExpired();
        String token = extractToken(path);
        if (token == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        SharedZip sharedZip = zips.get(token);
        if (sharedZip == null || isExpired(sharedZip.expiresAtMs())) {
            exchange.sendResponseHeaders(410, -1);
            exchange.close();
            return;
        }
        if (!Files.exists(sharedZip.path())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        sendZip(exchange, sharedZip.path(), sharedZip.sizeBytes());
    }

    /**
     * The cached latest package is reused only if its file exists, it has not expired and it was
     * built from the same mods listing; otherwise a fresh build becomes latest. Any exception,
     * including a failed build, is logged and answered with 500.
     */
    private void handleLatestDownload(HttpExchange exchange) throws IOException {
        try {
            SharedZip sharedZip;
            synchronized (latestLock) {
                cleanupExpired();
                String fingerprint = modsFingerprint();
                sharedZip = latestToken == null ? null : zips.get(latestToken);
                if (sharedZip == null || isExpired(sharedZip.expiresAtMs()) || !Files.exists(sharedZip.path())
                        || !fingerprint.equals(latestFingerprint)) {
                    PackageInfo info = createPackage();
                    latestToken = info.token();
                    latestFingerprint = fingerprint;
                    sharedZip = zips.get(info.token());
                }
            }
            if (sharedZip == null || !Files.exists(sharedZip.path())) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            sendZip(exchange, sharedZip.path(), sharedZip.sizeBytes());
        } catch (Exception e) {
            LOGGER.error("Erreur generation latest.zip", e);
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    /**
     * Writes one line per packed jar as name:size:modifiedMillis, for example
     * mymod.jar:2048:123456, so adding, removing, resizing or touching a jar changes the string.
     * It repeats createPackage's filter and sort so both see the same set.
     */
    private static String modsFingerprint() throws IOException {
        Path packDir = FabricLoader.getInstance().getGameDir().resolve(PACK_DIR_NAME);
        if (!Files.isDirectory(packDir)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (Stream<Path> stream = Files.list(packDir)) {
            List<Path> jars = stream
                    .filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".jar"))
                    .filter(path -> !path.getFileName().toString().startsWith(NetworkConstants.MOD_ID))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
            for (Path jar : jars) {
                sb.append(jar.getFileName().toString()).append(':')
                        .append(Files.size(jar)).append(':')
                        .append(Files.getLastModifiedTime(jar).toMillis()).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Content-Length is the size recorded at build time, and no-store keeps clients from caching a
     * package. The exchange is closed in finally even if the copy fails.
     */
    private void sendZip(HttpExchange exchange, Path zipPath, long sizeBytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/zip");
        exchange.getResponseHeaders().add("Cache-Control", "no-store");
        exchange.sendResponseHeaders(200, sizeBytes);
        try (InputStream in = Files.newInputStream(zipPath);
             OutputStream out = exchange.getResponseBody()) {
            in.transferTo(out);
        } finally {
            exchange.close();
        }
    }

    /**
     * Returns three key=value lines with the server's loader, loader version and Minecraft
     * version, so a client can check compatibility before downloading.
     */
    private void sendEnvironment(HttpExchange exchange) throws IOException {
        RuntimeEnvironment.EnvironmentInfo env = RuntimeEnvironment.current();
        String payload = "loader=" + env.loader() + "\n"
                + "loaderVersion=" + env.loaderVersion() + "\n"
                + "minecraftVersion=" + env.minecraftVersion() + "\n";
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        exchange.getResponseHeaders().add("Cache-Control", "no-store");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        } finally {
            exchange.close();
        }
    }

    /**
     * Strips the /autoservermods/ prefix and the .zip suffix, so /autoservermods/abc123.zip yields
     * abc123. A blank result, or one containing / or .., gives null, which the caller answers with
     * 404.
     */
    private static String extractToken(String path) {
        String prefix = "/" + NetworkConstants.MOD_ID + "/";
        if (path == null || !path.startsWith(prefix) || !path.endsWith(".zip")) {
            return null;
        }
        String token = path.substring(prefix.length(), path.length() - ".zip".length());
        return token.isBlank() || token.contains("/") || token.contains("..") ? null : token;
    }

    private void cleanupExpired() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, SharedZip> entry : zips.entrySet()) {
            // The two-argument remove succeeds for only one caller per entry, so each file is
            // deleted once; ConcurrentHashMap allows removal during this iteration.
            if (entry.getValue().expiresAtMs() <= now && zips.remove(entry.getKey(), entry.getValue())) {
                safeDelete(entry.getValue().path());
            }
        }
    }

    private static boolean isExpired(long expiresAt) {
        return System.currentTimeMillis() > expiresAt;
    }

    private static void safeDelete(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    /**
     * Streams the file through SHA-256 in 8 KiB chunks so a large package is never held whole in
     * memory, and returns 64 lowercase hex characters.
     */
    private static String sha256(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Describes a built package as returned by createPackage, with the port and environment a
     * caller needs to form the URL and compare versions.
     */
    public record PackageInfo(int httpPort, String token, String sha256, long sizeBytes,
                              String loaderName, String loaderVersion, String minecraftVersion) {
    }

    private record SharedZip(Path path, String sha256, long sizeBytes, long expiresAtMs) {
    }
}
