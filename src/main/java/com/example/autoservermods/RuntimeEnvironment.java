/*
 * Describes the running loader and Minecraft version and compares a server description with a
 * client one. current() fills an EnvironmentInfo from loader metadata, with reflective fallbacks
 * for the game version. The static checks normalize both sides so that blank or "unknown" values
 * count as missing rather than as a mismatch, and the message helpers format the outcome for
 * display.
 */
package com.example.autoservermods;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_155;

public final class RuntimeEnvironment {
    private static final String LOADER_NAME = "fabric";
    /**
     * Takes the first dotted numeric run: 1.20.1 stays 1.20.1, 1.21-pre2 gives 1.21, and a value
     * with no digits gives no match.
     */
    private static final Pattern MC_VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+(?:\\.\\d+)?)");

    private RuntimeEnvironment() {
    }

    public static EnvironmentInfo current() {
        // The loader version is the friendly version string of the fabricloader container, or
        // unknown when that container is absent.
        String loaderVersion = FabricLoader.getInstance()
                .getModContainer("fabricloader")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        String minecraftVersion = resolveMinecraftVersion();
        return new EnvironmentInfo(LOADER_NAME, loaderVersion, minecraftVersion);
    }

    /**
     * Tries, in order, the minecraft container's version, then getName(), getId() and toString()
     * on the game version object, and returns the first non-blank result; it returns unknown if
     * that object is null.
     */
    private static String resolveMinecraftVersion() {
        String fromLoader = FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        if (!fromLoader.isBlank()) {
            return fromLoader.trim();
        }

        // Fall back to the game's own version object, read reflectively
        Object gameVersion = class_155.method_16673();
        if (gameVersion == null) {
            return "unknown";
        }

        String byName = invokeStringMethod(gameVersion, "getName");
        if (!byName.isBlank()) {
            return byName;
        }
        String byId = invokeStringMethod(gameVersion, "getId");
        if (!byId.isBlank()) {
            return byId;
        }
        return gameVersion.toString();
    }

    /**
     * Calls a public no-argument method by name. A missing method, an access or invocation
     * failure, or a null result all give an empty string, which makes the caller try the next
     * source.
     */
    private static String invokeStringMethod(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            Object result = method.invoke(target);
            return result == null ? "" : String.valueOf(result).trim();
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    public static String mismatchMessage(EnvironmentInfo server, EnvironmentInfo client) {
        return "Sync annulee: loader ou version Minecraft incompatibles. "
                + "Serveur=[" + server.toDisplayString() + "] Client=[" + client.toDisplayString() + "]";
    }

    /**
     * Loader names match ignoring case, and Minecraft versions are compared after normalization;
     * loader versions take no part in this check.
     */
    public static boolean isCompatible(EnvironmentInfo server, EnvironmentInfo client) {
        return server.loader().equalsIgnoreCase(client.loader())
                && isMinecraftVersionCompatible(server.minecraftVersion(), client.minecraftVersion());
    }

    /**
     * Reports a difference only when the loaders match and both versions are known: 0.15.11 vs
     * 0.16.0 gives true, but 0.15.11 vs unknown gives false.
     */
    public static boolean isLoaderVersionDifferent(EnvironmentInfo server, EnvironmentInfo client) {
        if (!server.loader().equalsIgnoreCase(client.loader())) {
            return false;
        }
        String serverLoaderVersion = normalizeVersion(server.loaderVersion());
        String clientLoaderVersion = normalizeVersion(client.loaderVersion());
        if (serverLoaderVersion.isEmpty() || clientLoaderVersion.isEmpty()) {
            return false;
        }
        return !serverLoaderVersion.equals(clientLoaderVersion);
    }

    public static String tolerantLoaderVersionMessage(EnvironmentInfo server, EnvironmentInfo client) {
        return "Avertissement: versions du loader differentes mais tolerees. Serveur="
                + server.loaderVersion() + ", Client=" + client.loaderVersion() + ".";
    }

    private static String normalizeVersion(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim();
        if (normalized.isEmpty() || normalized.equalsIgnoreCase("unknown")) {
            return "";
        }
        return normalized;
    }

    /**
     * A version missing on either side counts as compatible. Otherwise the extracted numbers must
     * be equal, so 1.20.1 and 1.20.1-rc1 match, but 1.20 and 1.20.1 do not.
     */
    private static boolean isMinecraftVersionCompatible(String serverVersion, String clientVersion) {
        String serverNormalized = normalizeMinecraftVersion(serverVersion);
        String clientNormalized = normalizeMinecraftVersion(clientVersion);
        if (serverNormalized.isEmpty() || clientNormalized.isEmpty()) {
            return true;
        }
        return serverNormalized.equals(clientNormalized);
    }

    private static String normalizeMinecraftVersion(String raw) {
        String value = normalizeVersion(raw);
        if (value.isEmpty()) {
            return "";
        }

        Matcher matcher = MC_VERSION_PATTERN.matcher(value);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    public record EnvironmentInfo(String loader, String loaderVersion, String minecraftVersion) {
        public String toDisplayString() {
            return "loader=" + loader + " " + loaderVersion + ", minecraft=" + minecraftVersion;
        }
    }
}
