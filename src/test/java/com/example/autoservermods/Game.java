/*
 * Starts the launcher class standin.Launcher as a separate java process, using the same JDK and
 * class path as the tests, with the given side and -D properties, in the given folder. A daemon
 * thread copies the merged output, line by line, into a shared buffer. send writes lines to the
 * process's input, and await polls the buffer after the previous match. close stops the process.
 */
package com.example.autoservermods;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in launcher as its own process in a game folder, as the README starts it, and
 * reads its console (standard output and the log).
 */
final class Game implements AutoCloseable {
    private final Process process;
    /**
     * A StringBuffer because the pump thread appends while the test thread searches it.
     */
    private final StringBuffer output = new StringBuffer();
    /**
     * The index just past the last match found by await; only the test thread uses it.
     */
    private int seen;

    Game(String side, Path folder, String... properties) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        for (String property : properties) {
            command.add("-D" + property);
        }
        // The properties go before -cp and the main class, so the JVM takes them as system
        // properties and not as program arguments.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.Launcher", side));
        // Error output is merged into the same stream, so failures show up in output().
        process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        Thread pump = new Thread(() -> {
            try {
                // Reading fails once the process's stream closes on destroy; the exception is
                // swallowed so the thread just ends.
                process.inputReader().lines().forEach(line -> output.append(line).append('\n'));
            } catch (UncheckedIOException closed) {
            }
        });
        // A daemon, so a pump blocked on a process that hangs never keeps the test JVM running.
        pump.setDaemon(true);
        pump.start();
    }

    void send(String line) throws IOException {
        OutputStream console = process.getOutputStream();
        console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        // Without the flush the line could stay buffered and never reach the process.
        console.flush();
    }

    /**
     * Waits for text after what the last call found; returns it with the screen it shows on.
     */
    String await(String text) throws InterruptedException {
        // Polls every 50 ms for up to 30 seconds; on timeout the assertion fails with the whole
        // output.
        long deadline = System.currentTimeMillis() + 30_000;
        int at;
        while ((at = output.indexOf(text, seen)) < 0) {
            assertTrue(System.currentTimeMillis() < deadline, "attendu: " + text + "\n" + output);
            Thread.sleep(50);
        }
        // The next search starts here. For example, "ab" found at 100 sets seen to 102, so the
        // same text expected twice must be printed twice.
        seen = at + text.length();
        // Goes back to the last "--- " screen header before the match, or to the start if there is
        // none.
        return output.substring(Math.max(0, output.lastIndexOf("--- ", at)), seen);
    }

    String output() {
        return output.toString();
    }

    boolean ends(int seconds) throws InterruptedException {
        // False on timeout, which leaves the process running until close.
        return process.waitFor(seconds, TimeUnit.SECONDS) && process.exitValue() == 0;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waits at most 10 seconds and ignores whether the process really ended.
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
