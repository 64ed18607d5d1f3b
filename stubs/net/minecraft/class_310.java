// Stand-in for the game client (Minecraft is not rebuilt here). No game connection is made:
// joining records the server entry and gives a player, whose chat messages print as they come.
// Tasks run one at a time on the client thread; after each one the current screen prints as
// text when it changed.
package net.minecraft;

import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_310 {
    private static final int WIDTH = 427;
    private static final int HEIGHT = 240;
    private static volatile class_310 instance;

    public Player field_1724;
    private final PrintStream out;
    private final Object textRenderer = new Object();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "Client thread");
        t.setDaemon(true);
        return t;
    });
    private class_642 server;
    private class_437 screen;
    private String shown = "";

    public class_310(PrintStream out) {
        this.out = out;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /**
     * The connection to the joined server, null while not joined.
     */
    public Object method_1562() {
        return server;
    }

    public class_642 method_1558() {
        return server;
    }

    public void join(String address) {
        server = new class_642(address);
        field_1724 = new Player();
        method_1507(null);
    }

    public void leave() {
        server = null;
        field_1724 = null;
        method_1507(null);
    }

    public class_437 screen() {
        return screen;
    }

    public void method_1507(class_437 next) {
        if (screen != null) {
            screen.method_25432();
        }
        screen = next;
        if (next != null) {
            next.init(this, textRenderer, WIDTH, HEIGHT);
            ScreenEvents.AFTER_INIT.fire(listener -> listener.afterInit(this, next, WIDTH, HEIGHT));
        }
    }

    public void execute(Runnable task) {
        try {
            thread.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    out.println("Erreur: " + e.getMessage());
                }
                show(false);
            });
        } catch (RejectedExecutionException stoppedAlready) {
            // A stopped client runs no more tasks.
        }
    }

    public void method_1592() {
        thread.shutdown();
        stopped.countDown();
    }

    public void awaitStop() throws InterruptedException {
        stopped.await();
    }

    /**
     * Prints the current screen: its title, then what it draws.
     */
    public void show(boolean always) {
        StringBuilder text = new StringBuilder("--- ");
        if (screen == null) {
            text.append(server == null ? "aucun ecran, non connecte" : "en jeu sur " + server.field_3761).append(" ---\n");
        } else {
            text.append(screen.getTitle().getString()).append(" ---\n");
            screen.method_25394(new class_332(text), 0, 0, 0f);
        }
        String drawn = text.toString();
        if (always || !drawn.equals(shown)) {
            out.print(drawn);
        }
        shown = drawn;
    }

    public class Player {
        public void method_7353(class_2561 message, boolean overlay) {
            out.println("[chat] " + message.getString());
        }
    }
}
