// Stand-in for Fabric Loader (no reachable registry serves it). The game folder is the folder the
// game was started in; the "minecraft" and "fabricloader" containers report the versions set by
// -Dminecraft.version and -Dfabricloader.version, so two games on one machine can differ.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.class_155;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Path gameDir = Path.of("").toAbsolutePath();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Optional<ModContainer> getModContainer(String id) {
        String version = switch (id) {
            case "minecraft" -> String.valueOf(class_155.method_16673());
            case "fabricloader" -> System.getProperty("fabricloader.version", "0.15.11");
            default -> null;
        };
        return Optional.ofNullable(version).map(value -> () -> () -> () -> value);
    }
}
