/*
 * Downloads a server's mod pack over HTTP on port 8099 and installs its jars into the game's mods
 * folder. A sync starts in one of two ways: the /syncmods client command, which uses the current
 * connection's host, or a "Sync Mods" button that opens an address form.
 * downloadAndInstallFromAddress runs all blocking work on a background thread in a fixed order. It
 * first fetches environment.txt and checks it against RuntimeEnvironment, then downloads
 * latest.zip to a temporary file, then calls installZip, and last schedules a client stop 3
 * seconds later. Progress and outcome go to a SyncProgressListener, which must move any UI change
 * onto the client thread itself.
 */
package com.example.autoservermods;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_500;
import net.minecraft.class_642;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoServerModsClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("autoservermods");
    /**
     * Both endpoints always use this port, whatever game port the address carries, because
     * extractHost drops the port. For example, "myhost:25565" is fetched from myhost on 8099.
     */
    private static final int DEFAULT_HTTP_PORT = 8099;
    /**
     * Together with the delay below, this allows up to 8 tries with 7 pauses between them, so
     * about 5.25 s of added waiting beyond each try's own timeout.
     */
    private static final int CONNECT_RETRY_ATTEMPTS = 8;
    private static final long CONNECT_RETRY_DELAY_MS = 750L;
    /**
     * One client is shared by the environment fetch and the zip download. It has a 10 s connect
     * timeout and follows redirects with the NORMAL policy.
     */
    private static final HttpClient HTTP =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    @Override
    public void onInitializeClient() {
        // The command takes no arguments, and its integer result is whatever
        // requestSyncFromCurrentServer returns.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            dispatcher.register(ClientCommandManager.literal("syncmods")
                .executes(context -> runSyncCommand())
            )
        );

        registerSyncButtons();

        LOGGER.info("AutoServerMods client charge. Commande: /syncmods");
    }

    /**
     * Returns 1 only when a background sync was started and 0 when it was refused up front; the
     * value says nothing about whether the sync later succeeds.
     */
    private int runSyncCommand() {
        return requestSyncFromCurrentServer();
    }

    private static int requestSyncFromCurrentServer() {
        class_310 client = class_310.method_1551();
        // When method_1562() returns null, no request is made and the user gets the "must be
        // connected" message.
        if (client.method_1562() == null) {
            logToPlayer("Tu dois etre connecte a un serveur.");
            return 0;
        }

        String host = currentServerHost(client);
        if (host.isBlank()) {
            logToPlayer("Impossible de determiner l'adresse du serveur.");
            return 0;
        }

        logToPlayer("Debut sync depuis le serveur courant (conservation des mods locaux active).");
        // The command path always passes true, so /syncmods never deletes local jars. Only
        // pipeline stages reach chat here; the result and error lines come from
        // downloadAndInstallFromAddress itself.
        downloadAndInstallFromAddress(client, host, true, createChatProgressListener());
        return 1;
    }

    private static void registerSyncButtons() {
        // AFTER_INIT fires for every screen that initializes, so each check below picks the screen
        // type that gets a button.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof class_433) {
                class_4185 button = class_4185.method_46430(class_2561.method_43470("Sync Mods"), btn -> {
                        client.method_1507(new SyncFromAddressScreen(screen, currentServerHost(client)));
                    })
                    .method_46434(width - 128, 8, 120, 20)
                    .method_46431();
                Screens.getButtons(screen).add(button);
                // Returning here keeps the class_500 branch from adding a second button to the
                // same screen.
                return;
            }

            if (screen instanceof class_500) {
                class_4185 button = class_4185.method_46430(class_2561.method_43470("Sync Mods"), btn -> {
                        LOGGER.info("[AutoServerMods] Ouverture de la fenetre Sync Mods depuis le menu multijoueur");
                        // This form opens with an empty address field, since the one-argument
                        // constructor passes "".
                        client.method_1507(new SyncFromAddressScreen(screen));
                    })
                    .method_46434(8, 8, 120, 20)
                    .method_46431();
                Screens.getButtons(screen).add(button);
            }
        });
    }

    /**
     * The three empty callbacks are intentional for the command path, because the final counts and
     * any error message are already written to chat by downloadAndInstallFromAddress.
     */
    private static SyncProgressListener createChatProgressListener() {
        return new SyncProgressListener() {
            @Override
            public void onStage(String stage) {
                logToPlayer(stage);
            }

            @Override
            public void onDownloadProgress(long downloaded, long total) {
            }

            @Override
            public void onDone(InstallResult result) {
            }

            @Override
            public void onError(String message) {
            }
        };
    }

    /**
     * runAsync without an executor runs the lambda on the common pool, so listener callbacks
     * arrive on that worker thread. Every exception is caught inside the lambda, so the future
     * never completes with an error, and callers get the outcome only through the listener.
     */
    private static void downloadAndInstallFromAddress(
        class_310 client,
        String serverAddress,
        boolean keepExistingMods,
        SyncProgressListener progress
    ) {
        CompletableFuture.runAsync(() -> {
            // host is declared outside the try so the catch can name it in the error text. It
            // stays "" if the failure happens before extractHost runs.
            String host = "";
            try {
                progress.onStage("Validation de l'adresse...");
                // On the command path the address is already a bare host, and extracting it again
                // leaves "myhost" unchanged.
                host = extractHost(serverAddress);
                if (host.isBlank()) {
                    throw new IOException("Adresse serveur invalide.");
                }
                int httpPort = DEFAULT_HTTP_PORT;
                String url = buildLatestZipUrl(host, httpPort);
                LOGGER.info("[AutoServerMods] Sync via {}", url);

                progress.onStage("Verification version/loader...");
                // The environment is checked before anything is downloaded, so an incompatible
                // client never fetches the pack. Only connect failures are retried.
                RuntimeEnvironment.EnvironmentInfo serverEnv = fetchServerEnvironmentWithRetry(host, httpPort, progress);
                RuntimeEnvironment.EnvironmentInfo clientEnv = RuntimeEnvironment.current();
                if (!RuntimeEnvironment.isCompatible(serverEnv, clientEnv)) {
                    throw new IOException(RuntimeEnvironment.mismatchMessage(serverEnv, clientEnv));
                }
                // A different loader version alone does not abort the sync; it only produces a
                // stage line and a chat warning.
                if (RuntimeEnvironment.isLoaderVersionDifferent(serverEnv, clientEnv)) {
                    progress.onStage("Versions loader differentes (tolerees).");
                    logToPlayer(RuntimeEnvironment.tolerantLoaderVersionMessage(serverEnv, clientEnv));
                }

                progress.onStage("Telechargement du pack serveur...");
                // Work files live in <gameDir>/<MOD_ID>. The nanoTime suffix gives each run its
                // own zip name, so a leftover file from an earlier run is not reused.
                Path workDir = FabricLoader.getInstance().getGameDir().resolve(NetworkConstants.MOD_ID);
                Files.createDirectories(workDir);
                Path zipFile = workDir.resolve("mods-prejoin-" + System.nanoTime() + ".zip");
                // progress::onDownloadProgress adapts the sync listener to the single-method
                // DownloadProgressListener that downloadZip expects.
                downloadZipWithRetry(url, zipFile, progress::onDownloadProgress, host, httpPort, progress);

                progress.onStage(keepExistingMods
                    ? "Installation des mods (conservation des mods locaux)..."
                    : "Installation des mods (suppression des mods absents du serveur)...");
                InstallResult result;
                // The inner finally deletes the downloaded zip whether installZip succeeds or
                // throws, before the outer catch handles any failure.
                try {
                    result = installZip(zipFile, workDir, keepExistingMods);
                } finally {
                    Files.deleteIfExists(zipFile);
                }
                progress.onDone(result);
                logToPlayer(
                    "Sync terminee. Nouveaux=" + result.added()
                        + ", remplaces=" + result.updated()
                        + ", supprimes=" + result.removed()
                        + ", ignores=" + result.ignored() + "."
                );
                logToPlayer("Merci de redemarrer votre Minecraft.");
                logToPlayer("Fermeture automatique du client dans 3 secondes pour appliquer les mods...");
                // The stop runs 3 seconds later on another thread, so the chat lines queued just
                // above through client.execute are processed first.
                requestClientStopLater(client, 3L);
            } catch (Exception e) {
                // Unreachable-server errors get a one-line warning without a stack trace, while
                // every other failure is logged in full.
                if (isConnectFailure(e)) {
                    LOGGER.warn("Serveur AutoServerMods non joignable: {}", summarizeError(e));
                } else {
                    LOGGER.error("Erreur sync", e);
                }
                // DEFAULT_HTTP_PORT matches httpPort, so the message names the port that was
                // actually tried.
                String message = formatPreJoinErrorMessage(e, host, DEFAULT_HTTP_PORT);
                progress.onError(message);
                logToPlayer("Echec synchronisation: " + message);
            }
        });
    }

    /**
     * The body is streamed to "<target>.part" and only moved onto target after the stream ends, so
     * target never holds a partial file from this call. The request timeout is 5 minutes, against
     * 20 seconds for the environment fetch.
     */
    private static void downloadZip(String url, Path target, DownloadProgressListener progress)
        throws IOException, InterruptedException {
        HttpRequest request =
            HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(5))
                .GET()
                .build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // For a non-2xx status the body is closed unread and any old target is removed. The
        // IOException thrown here is not a connect failure, so the retry wrapper rethrows it at
        // once.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            response.body().close();
            Files.deleteIfExists(target);
            throw new IOException("HTTP " + response.statusCode() + " pendant telechargement du ZIP.");
        }

        // A missing Content-Length becomes -1, and listeners treat any total of 0 or less as an
        // unknown size.
        long total = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        Path tempTarget = target.resolveSibling(target.getFileName().toString() + ".part");
        long downloaded = 0L;
        // An initial (0, total) report lets the UI reset before the first byte arrives.
        progress.onProgress(downloaded, total);
        try (InputStream in = response.body();
            OutputStream out = Files.newOutputStream(
                tempTarget,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            )) {
            byte[] buffer = new byte[8192];
            int read;
            // Each report carries the running total. For a 20000-byte body read in full 8 KiB
            // chunks, the calls go 0, 8192, 16384, 20000; shorter reads give more calls.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                downloaded += read;
                progress.onProgress(downloaded, total);
            }
        } catch (IOException e) {
            // On a read or write IOException the partial file is removed before the error is
            // rethrown to the retry loop.
            Files.deleteIfExists(tempTarget);
            throw e;
        }
        Files.move(tempTarget, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Retries only failures whose cause chain holds a ConnectException or ClosedChannelException.
     * HTTP status errors and bad metadata are thrown at once. After the eighth connect failure,
     * the last such error is rethrown.
     */
    private static RuntimeEnvironment.EnvironmentInfo fetchServerEnvironmentWithRetry(String host, int port, SyncProgressListener progress)
        throws IOException, InterruptedException {
        IOException lastConnectError = null;
        for (int attempt = 1; attempt <= CONNECT_RETRY_ATTEMPTS; attempt++) {
            try {
                return fetchServerEnvironment(host, port);
            } catch (IOException e) {
                if (!isConnectFailure(e)) {
                    throw e;
                }
                lastConnectError = e;
                if (attempt == CONNECT_RETRY_ATTEMPTS) {
                    break;
                }
                progress.onStage("Serveur non joignable, nouvelle tentative (" + attempt + "/" + CONNECT_RETRY_ATTEMPTS + ")...");
                // Interrupting this sleep throws InterruptedException, which ends the retries and
                // reaches the catch in downloadAndInstallFromAddress.
                Thread.sleep(CONNECT_RETRY_DELAY_MS);
            }
        }
        if (lastConnectError != null) {
            throw lastConnectError;
        }
        throw new IOException("Impossible de contacter le serveur.");
    }

    /**
     * Uses the same retry policy as fetchServerEnvironmentWithRetry. Each retry sends a new
     * request from byte zero, so progressCallback sees the count start over.
     */
    private static void downloadZipWithRetry(
        String url,
        Path target,
        DownloadProgressListener progressCallback,
        String host,
        int port,
        SyncProgressListener progress
    ) throws IOException, InterruptedException {
        IOException lastConnectError = null;
        for (int attempt = 1; attempt <= CONNECT_RETRY_ATTEMPTS; attempt++) {
            try {
                downloadZip(url, target, progressCallback);
                return;
            } catch (IOException e) {
                if (!isConnectFailure(e)) {
                    throw e;
                }
                lastConnectError = e;
                if (attempt == CONNECT_RETRY_ATTEMPTS) {
                    break;
                }
                progress.onStage("Connexion impossible a " + host + ":" + port + ", retry (" + attempt + "/" + CONNECT_RETRY_ATTEMPTS + ")...");
                Thread.sleep(CONNECT_RETRY_DELAY_MS);
            }
        }
        if (lastConnectError != null) {
            throw lastConnectError;
        }
        throw new IOException("Impossible de telecharger le ZIP du serveur.");
    }

    /**
     * Works in three phases: extract the jars into a fresh incoming-<nanoTime> folder, then
     * optionally delete local jars the zip lacks, then move each extracted jar into mods. Because
     * extraction finishes first, an invalid entry aborts before mods is touched. The staging
     * folder is removed in the finally block in every case.
     */
    private static InstallResult installZip(Path zipFile, Path workDir, boolean keepExistingMods) throws IOException {
        Path modsDir = FabricLoader.getInstance().getGameDir().resolve("mods");
        Files.createDirectories(modsDir);
        Path incomingDir = workDir.resolve("incoming-" + System.nanoTime());
        Files.createDirectories(incomingDir);

        int added = 0;
        int updated = 0;
        int removed = 0;
        int ignored = 0;
        Set<String> zipJars = new HashSet<>();

        try {
            try (InputStream in = Files.newInputStream(zipFile);
                ZipInputStream zip = new ZipInputStream(in)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Directory entries are skipped without being counted, while other non-jar
                    // files raise the ignored count.
                    if (entry.isDirectory()) {
                        zip.closeEntry();
                        continue;
                    }

                    String entryName = entry.getName();
                    // The extension test ignores case, so "Foo.JAR" is accepted and installed
                    // under that exact name.
                    if (!entryName.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                        ignored++;
                        zip.closeEntry();
                        continue;
                    }

                    // Entries must be plain names at the zip root. A slash, a backslash or ".."
                    // anywhere in the name, even in "a..b.jar", rejects the whole zip.
                    if (entryName.contains("/") || entryName.contains("\\") || entryName.contains("..")) {
                        throw new IOException("Entree ZIP invalide: " + entryName);
                    }

                    // safeResolve checks again that the name stays inside incomingDir, throwing
                    // IllegalArgumentException otherwise.
                    Path extractedFile = safeResolve(incomingDir, entryName);
                    Path tempFile = extractedFile.resolveSibling(extractedFile.getFileName() + ".part");
                    try (OutputStream out = Files.newOutputStream(tempFile)) {
                        // transferTo copies only the current entry's bytes, because a
                        // ZipInputStream reads end at the entry boundary.
                        zip.transferTo(out);
                    }
                    Files.move(tempFile, extractedFile, StandardCopyOption.REPLACE_EXISTING);
                    // A repeated entry name overwrites the staged file, and the set keeps it once,
                    // so it is installed and counted once.
                    zipJars.add(entryName);
                    zip.closeEntry();
                }
            }

            // Only in delete mode: regular files in mods whose names end in lowercase ".jar" are
            // candidates. Names starting with MOD_ID are always kept. For example, with a.jar,
            // b.jar and <MOD_ID>-x.jar in mods and only a.jar in the zip, b.jar is deleted
            // (removed=1) and a.jar is later replaced (updated=1).
            if (!keepExistingMods) {
                try (Stream<Path> stream = Files.list(modsDir)) {
                    for (Path current : stream.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".jar")).toList()) {
                        String fileName = current.getFileName().toString();
                        // The match against zip names is exact and case-sensitive, so "A.jar" in
                        // mods does not protect a zip entry "a.jar".
                        if (fileName.startsWith(NetworkConstants.MOD_ID) || zipJars.contains(fileName)) {
                            continue;
                        }
                        Files.deleteIfExists(current);
                        removed++;
                    }
                }
            }

            // The outcome of Files.exists just before each move decides whether the jar counts as
            // updated or added. If a move fails, jars already moved stay in mods and the rest are
            // discarded along with the staging folder.
            for (String fileName : zipJars) {
                Path source = safeResolve(incomingDir, fileName);
                Path target = safeResolve(modsDir, fileName);
                boolean existed = Files.exists(target);
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                if (existed) {
                    updated++;
                } else {
                    added++;
                }
            }

            return new InstallResult(added, updated, removed, ignored);
        } finally {
            deleteRecursively(incomingDir);
        }
    }

    /**
     * Normalizes dir plus name and rejects any result that is not under dir by path elements. For
     * example, "../x.jar" would normalize to the parent of dir and throw IllegalArgumentException.
     */
    private static Path safeResolve(Path dir, String entryName) {
        Path normalized = dir.resolve(entryName).normalize();
        if (!normalized.startsWith(dir)) {
            throw new IllegalArgumentException("Entree ZIP invalide: " + entryName);
        }
        return normalized;
    }

    /**
     * Reads field_3761 from the class_642 returned by method_1558. When that object or field is
     * null or blank, it falls back to 127.0.0.1.
     */
    private static String currentServerHost(class_310 client) {
        class_642 serverInfo = client.method_1558();
        if (serverInfo != null && serverInfo.field_3761 != null && !serverInfo.field_3761.isBlank()) {
            return extractHost(serverInfo.field_3761);
        }
        return "127.0.0.1";
    }

    /**
     * Examples: "[::1]:25565" gives "::1", "myhost:25565" gives "myhost", and "::1" is returned
     * whole because it has more than one colon. ":25565" is also returned whole, since its only
     * colon is at index 0.
     */
    private static String extractHost(String address) {
        String value = address.trim();
        if (value.startsWith("[")) {
            int end = value.indexOf(']');
            if (end > 1) {
                return value.substring(1, end);
            }
        }
        int lastColon = value.lastIndexOf(':');
        if (lastColon > 0 && value.indexOf(':') == lastColon) {
            return value.substring(0, lastColon);
        }

        return value;
    }

    private static String buildLatestZipUrl(String host, int port) {
        // A host with a colon is wrapped in brackets, so "::1" becomes "[::1]" before the port is
        // added.
        String formattedHost = host.contains(":") ? "[" + host + "]" : host;
        return "http://" + formattedHost + ":" + port + "/autoservermods/latest.zip";
    }

    private static String buildEnvironmentUrl(String host, int port) {
        String formattedHost = host.contains(":") ? "[" + host + "]" : host;
        return "http://" + formattedHost + ":" + port + "/autoservermods/environment.txt";
    }

    /**
     * Parses the body as key=value lines split on any line break, ignoring other lines; a later
     * duplicate key overwrites an earlier one. loader and minecraftVersion are required, and a
     * missing loaderVersion becomes "unknown".
     */
    private static RuntimeEnvironment.EnvironmentInfo fetchServerEnvironment(String host, int port)
        throws IOException, InterruptedException {
        String url = buildEnvironmentUrl(host, port);
        HttpRequest request =
            HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .GET()
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("HTTP " + response.statusCode() + " pendant verification version/loader.");
        }

        String loader = "";
        String loaderVersion = "";
        String minecraftVersion = "";
        for (String rawLine : response.body().split("\\R")) {
            String line = rawLine.trim();
            if (line.startsWith("loader=")) {
                loader = line.substring("loader=".length()).trim();
            } else if (line.startsWith("loaderVersion=")) {
                loaderVersion = line.substring("loaderVersion=".length()).trim();
            } else if (line.startsWith("minecraftVersion=")) {
                minecraftVersion = line.substring("minecraftVersion=".length()).trim();
            }
        }
        if (loader.isBlank() || minecraftVersion.isBlank()) {
            throw new IOException("Metadonnees version/loader serveur invalides.");
        }
        if (loaderVersion.isBlank()) {
            loaderVersion = "unknown";
        }
        return new RuntimeEnvironment.EnvironmentInfo(loader, loaderVersion, minecraftVersion);
    }

    /**
     * Connect failures get a fixed hint naming "host:port", or "port 8099" when host is still
     * blank. Every other error is reduced to its root cause text.
     */
    private static String formatPreJoinErrorMessage(Throwable error, String host, int port) {
        if (isConnectFailure(error)) {
            String endpoint = host == null || host.isBlank() ? ("port " + port) : (host + ":" + port);
            return "Impossible de contacter le serveur AutoServerMods sur " + endpoint + ". Verifie que le serveur est lance et que le port est ouvert.";
        }
        return summarizeError(error);
    }

    /**
     * Uses the deepest cause's message, or that cause's simple class name when the message is null
     * or blank.
     */
    private static String summarizeError(Throwable error) {
        Throwable root = rootCause(error);
        String message = root.getMessage();
        return message == null || message.isBlank() ? root.getClass().getSimpleName() : message;
    }

    /**
     * Follows getCause until it is null or points back to the same throwable.
     */
    private static Throwable rootCause(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Scans the whole cause chain, so a ConnectException wrapped inside other exceptions still
     * counts as a connect failure.
     */
    private static boolean isConnectFailure(Throwable error) {
        Throwable current = error;
        while (current != null) {
            if (current instanceof ConnectException || current instanceof ClosedChannelException) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Integer division truncates the value: 1536 gives "1 KB", 1048575 gives "1023 KB", and 5.9
     * MiB gives "5 MB".
     */
    private static String readableSize(long sizeBytes) {
        if (sizeBytes < 1024L) {
            return sizeBytes + " B";
        } else if (sizeBytes < 1024L * 1024L) {
            return (sizeBytes / 1024L) + " KB";
        } else {
            return (sizeBytes / (1024L * 1024L)) + " MB";
        }
    }

    /**
     * Safe to call from the worker thread, because the chat write is queued through
     * client.execute. When client.field_1724 is null at that point, the text goes only to the log.
     */
    private static void logToPlayer(String message) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            LOGGER.info("[AutoServerMods] {}", message);
            return;
        }

        client.execute(() -> {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("[AutoServerMods] " + message), false);
            } else {
                LOGGER.info("[AutoServerMods] {}", message);
            }
        });
    }

    /**
     * Runs on the client thread and looks up public method_1592 first, then method_1490. Only if
     * both lookups or calls fail does it log an error and ask for a manual restart.
     */
    private static void requestClientStop(class_310 client) {
        client.execute(() -> {
            try {
                class_310.class.getMethod("method_1592").invoke(client);
                return;
            } catch (ReflectiveOperationException ignored) {
            }
            try {
                class_310.class.getMethod("method_1490").invoke(client);
            } catch (ReflectiveOperationException e) {
                LOGGER.error("Impossible de fermer automatiquement Minecraft.", e);
                logToPlayer("Fermeture auto impossible. Redemarre Minecraft manuellement.");
            }
        });
    }

    /**
     * delayedExecutor without an executor argument uses the default async pool after the delay.
     * That thread only hands the work to requestClientStop, which queues it on the client thread.
     */
    private static void requestClientStopLater(class_310 client, long delaySeconds) {
        CompletableFuture
            .delayedExecutor(delaySeconds, TimeUnit.SECONDS)
            .execute(() -> requestClientStop(client));
    }

    /**
     * Reverse order puts each child before its parent, so for example incoming-1/a.jar is deleted
     * before incoming-1 itself. A missing root is a no-op.
     */
    private static void deleteRecursively(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Counts produced by installZip; ignored counts zip entries that are files not ending in
     * ".jar".
     */
    private record InstallResult(int added, int updated, int removed, int ignored) {
    }

    /**
     * total is -1 when the server sent no Content-Length.
     */
    private interface DownloadProgressListener {
        void onProgress(long downloaded, long total);
    }

    /**
     * Called from the background sync thread. onDone follows a successful install, and onError
     * comes from the catch in downloadAndInstallFromAddress.
     */
    private interface SyncProgressListener {
        void onStage(String stage);

        void onDownloadProgress(long downloaded, long total);

        void onDone(InstallResult result);

        void onError(String message);
    }

    /**
     * A form for entering an address and choosing whether to keep local jars; it drives
     * downloadAndInstallFromAddress. Its progress fields are written only inside client.execute
     * tasks, so render always reads them on the client thread.
     */
    private static class SyncFromAddressScreen extends class_437 {
        private final class_437 parent;
        private final String initialAddress;
        private class_342 addressField;
        private class_4185 syncButton;
        private class_4185 keepModsButton;
        private String statusText = "Entrez l'adresse puis cliquez sur Sync.";
        private String errorText = "";
        private boolean syncing;
        private boolean keepExistingMods = true;
        private double progress;
        private String progressText = "0%";
        /**
         * false means progressText shows a byte count instead of a percentage, and the bar stays
         * empty.
         */
        private boolean progressKnown;

        protected SyncFromAddressScreen(class_437 parent) {
            this(parent, "");
        }

        protected SyncFromAddressScreen(class_437 parent, String initialAddress) {
            super(class_2561.method_43470("Sync Mods"));
            this.parent = parent;
            // A null address becomes "", and the field stays unfilled when the trimmed value is
            // blank.
            this.initialAddress = initialAddress == null ? "" : initialAddress.trim();
        }

        /**
         * All rows hang off panelY: the toggle sits at +50, the address field at +76 and the two
         * buttons at +104, inside a panel 196 high.
         */
        @Override
        protected void method_25426() {
            int fieldWidth = 240;
            int panelY = panelY();
            int x = (this.field_22789 - fieldWidth) / 2;
            int y = panelY + 76;
            this.addressField = new class_342(this.field_22793, x, y, fieldWidth, 20, class_2561.method_43470("IP du serveur"));
            this.addressField.method_47404(class_2561.method_43470("ex: 127.0.0.1:25565"));
            // Input is capped at 255 characters.
            this.addressField.method_1880(255);
            if (!this.initialAddress.isBlank()) {
                this.addressField.method_1852(this.initialAddress);
            }
            this.method_37063(this.addressField);
            this.method_48265(this.addressField);

            // The toggle does nothing while a sync is running. Its label starts empty and is set
            // by updateKeepModsButtonLabel.
            this.keepModsButton = this.method_37063(
                class_4185.method_46430(class_2561.method_43473(), btn -> {
                        if (this.syncing) {
                            return;
                        }
                        this.keepExistingMods = !this.keepExistingMods;
                        this.updateKeepModsButtonLabel();
                    })
                    .method_46434(x, panelY + 50, fieldWidth, 20)
                    .method_46431()
            );
            // Must run after keepModsButton is assigned, because the helper returns early while
            // the field is null.
            this.updateKeepModsButtonLabel();

            this.syncButton = this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Sync"), btn -> startSync())
                    .method_46434(x, y + 28, 116, 20)
                    .method_46431()
            );

            this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Annuler"), btn -> this.method_25419())
                    .method_46434(x + fieldWidth - 116, y + 28, 116, 20)
                    .method_46431()
            );
        }

        @Override
        public boolean method_25404(int keyCode, int scanCode, int modifiers) {
            // Enter and keypad Enter both start a sync, and startSync ignores further presses
            // while syncing is true.
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                startSync();
                return true;
            }
            return super.method_25404(keyCode, scanCode, modifiers);
        }

        /**
         * Returns to the parent screen and clears syncing. A sync already running keeps going and
         * still calls back into this screen's listener.
         */
        @Override
        public void method_25419() {
            resetTransientMessages();
            this.field_22787.method_1507(parent);
        }

        @Override
        public void method_25432() {
            resetTransientMessages();
            super.method_25432();
        }

        private void resetTransientMessages() {
            this.syncing = false;
            this.errorText = "";
            this.statusText = "Entrez l'adresse puis cliquez sur Sync.";
        }

        private void updateKeepModsButtonLabel() {
            if (this.keepModsButton == null) {
                return;
            }
            String value = this.keepExistingMods ? "OUI" : "NON";
            this.keepModsButton.method_25355(class_2561.method_43470("Conserver mods existants: " + value));
        }

        /**
         * Draws in layers: background, full-screen tint, panel, then the widgets via super, then
         * the text lines on top so the panel does not cover them.
         */
        @Override
        public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            AutoServerModsClient.renderBackgroundCompat(this, context, mouseX, mouseY, delta);
            drawFullscreenBlurOverlay(context);
            drawBackdropPanel(context, panelX(), panelY(), panelWidth(), panelHeight());
            super.method_25394(context, mouseX, mouseY, delta);

            context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, panelY() + 16, 0xFFFFFF);
            context.method_27534(
                this.field_22793,
                class_2561.method_43470("Entrez l'adresse et choisissez la conservation des mods"),
                this.field_22789 / 2,
                panelY() + 30,
                0xD0D0D0
            );

            int barWidth = 240;
            int barHeight = 10;
            int barX = (this.field_22789 - barWidth) / 2;
            int barY = panelY() + 136;
            context.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF303030);
            // progress is clamped to [0, 1] before scaling. For example, 0.5 fills 120 of the 240
            // pixels, and values at or below about 0.002 round to 0, so nothing green is drawn.
            int filled = (int) Math.round(barWidth * Math.max(0.0, Math.min(1.0, this.progress)));
            if (filled > 0) {
                context.method_25294(barX, barY, barX + filled, barY + barHeight, 0xFF4CAF50);
            }
            context.method_27534(this.field_22793, class_2561.method_43470(this.statusText), this.field_22789 / 2, barY + 16, 0xFFFFFF);
            int progressColor = this.progressKnown ? 0x90FFFFFF : 0xFFBBBBBB;
            context.method_27534(this.field_22793, class_2561.method_43470(this.progressText), this.field_22789 / 2, barY - 12, progressColor);
            if (!this.errorText.isEmpty()) {
                context.method_27534(this.field_22793, class_2561.method_43470(this.errorText), this.field_22789 / 2, barY + 30, 0xFFFF5555);
            }
        }

        /**
         * Does nothing while syncing or when the trimmed address is empty. Otherwise it disables
         * the inputs, then starts the background sync with a listener that posts every update to
         * the client thread.
         */
        private void startSync() {
            if (this.syncing) {
                return;
            }
            String serverAddress = this.addressField.method_1882().trim();
            if (serverAddress.isEmpty()) {
                this.errorText = "Adresse vide.";
                return;
            }
            this.syncing = true;
            this.errorText = "";
            this.progress = 0.0;
            this.progressText = "0%";
            this.progressKnown = false;
            this.statusText = "Preparation de la synchronisation...";
            this.syncButton.field_22763 = false;
            this.keepModsButton.field_22763 = false;
            this.addressField.method_1888(false);
            LOGGER.info("[AutoServerMods] Debut sync depuis le menu multijoueur pour {}", serverAddress);
            logToPlayer("Debut sync depuis le menu multijoueur...");
            AutoServerModsClient.downloadAndInstallFromAddress(
                class_310.method_1551(),
                serverAddress,
                this.keepExistingMods,
                new SyncProgressListener() {
                    @Override
                    public void onStage(String stage) {
                        class_310.method_1551().execute(() -> SyncFromAddressScreen.this.statusText = stage);
                    }

                    @Override
                    public void onDownloadProgress(long downloaded, long total) {
                        class_310.method_1551().execute(() -> {
                            // For example, downloaded=524288 with total=1048576 gives progress 0.5
                            // and the text "50% (512 KB / 1 MB)". A total of 0 or less switches
                            // the text to a plain byte count.
                            if (total > 0L) {
                                SyncFromAddressScreen.this.progressKnown = true;
                                SyncFromAddressScreen.this.progress = Math.min(1.0, (double) downloaded / total);
                                SyncFromAddressScreen.this.progressText =
                                    (int) Math.round(SyncFromAddressScreen.this.progress * 100.0)
                                        + "% (" + AutoServerModsClient.readableSize(downloaded)
                                        + " / " + AutoServerModsClient.readableSize(total) + ")";
                            } else {
                                SyncFromAddressScreen.this.progressKnown = false;
                                SyncFromAddressScreen.this.progress = 0.0;
                                SyncFromAddressScreen.this.progressText =
                                    "Telechargement: " + AutoServerModsClient.readableSize(downloaded);
                            }
                        });
                    }

                    @Override
                    public void onDone(InstallResult result) {
                        // The controls are enabled again and the bar is set to full, even though a
                        // client stop is already scheduled 3 seconds later.
                        class_310.method_1551().execute(() -> {
                            SyncFromAddressScreen.this.syncing = false;
                            SyncFromAddressScreen.this.syncButton.field_22763 = true;
                            SyncFromAddressScreen.this.keepModsButton.field_22763 = true;
                            SyncFromAddressScreen.this.addressField.method_1888(true);
                            SyncFromAddressScreen.this.progressKnown = true;
                            SyncFromAddressScreen.this.progress = 1.0;
                            SyncFromAddressScreen.this.progressText = "100%";
                            SyncFromAddressScreen.this.statusText =
                                "Sync terminee. Merci de redemarrer votre Minecraft.";
                        });
                    }

                    @Override
                    public void onError(String message) {
                        // The bar is reset and the message is shown in red below the status line;
                        // the address stays in the field for another try.
                        class_310.method_1551().execute(() -> {
                            SyncFromAddressScreen.this.syncing = false;
                            SyncFromAddressScreen.this.syncButton.field_22763 = true;
                            SyncFromAddressScreen.this.keepModsButton.field_22763 = true;
                            SyncFromAddressScreen.this.addressField.method_1888(true);
                            SyncFromAddressScreen.this.statusText = "Echec de synchronisation.";
                            SyncFromAddressScreen.this.errorText = message;
                            SyncFromAddressScreen.this.progress = 0.0;
                            SyncFromAddressScreen.this.progressKnown = false;
                            SyncFromAddressScreen.this.progressText = "Erreur";
                        });
                    }
                }
            );
        }

        private int panelWidth() {
            return 312;
        }

        private int panelHeight() {
            return 196;
        }

        private int panelX() {
            return (this.field_22789 - panelWidth()) / 2;
        }

        /**
         * The panel's top sits 96 pixels above the vertical center, so it spans from height/2-96
         * to height/2+100.
         */
        private int panelY() {
            return this.field_22790 / 2 - 96;
        }

        /**
         * Draws two faint outer frames, 24 and 12 pixels wide, around a dark panel. One-pixel
         * edges are lighter on the top and left and darker on the bottom and right.
         */
        private void drawBackdropPanel(class_332 context, int x, int y, int width, int height) {
            context.method_25294(x - 24, y - 24, x + width + 24, y + height + 24, 0x44202020);
            context.method_25294(x - 12, y - 12, x + width + 12, y + height + 12, 0x66202020);
            context.method_25294(x, y, x + width, y + height, 0xCC101010);
            context.method_25294(x, y, x + width, y + 1, 0x66FFFFFF);
            context.method_25294(x, y + height - 1, x + width, y + height, 0x44000000);
            context.method_25294(x, y, x + 1, y + height, 0x66FFFFFF);
            context.method_25294(x + width - 1, y, x + width, y + height, 0x44000000);
        }

        /**
         * Two translucent full-screen fills stacked on top of each other darken everything drawn
         * before them.
         */
        private void drawFullscreenBlurOverlay(class_332 context) {
            int overlayTop = 0x66101010;
            int overlayBottom = 0x33101010;
            context.method_25294(0, 0, this.field_22789, this.field_22790, overlayTop);
            context.method_25294(0, 0, this.field_22789, this.field_22790, overlayBottom);
        }
    }

    /**
     * Calls the four-argument method_25420 through reflection and returns if it works. If that
     * form is missing, or fails for another reflective reason (logged at debug), it tries the
     * one-argument form, and a failure there is only logged as a warning.
     */
    private static void renderBackgroundCompat(class_437 screen, class_332 context, int mouseX, int mouseY, float delta) {
        try {
            Method method = class_437.class.getMethod(
                "method_25420",
                class_332.class,
                int.class,
                int.class,
                float.class
            );
            method.invoke(screen, context, mouseX, mouseY, delta);
            return;
        } catch (NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException e) {
            LOGGER.debug("Echec renderBackground(version 4 args)", e);
        }

        try {
            Method method = class_437.class.getMethod("method_25420", class_332.class);
            method.invoke(screen, context);
        } catch (ReflectiveOperationException e) {
            LOGGER.warn("Impossible d'appeler renderBackground compatible", e);
        }
    }
}
