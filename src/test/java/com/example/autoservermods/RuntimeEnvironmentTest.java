/*
 * Unit tests of RuntimeEnvironment's static checks against a fixed client environment (fabric,
 * loader 0.15.11, Minecraft 1.20.1), with the server side built through server(). The assertions
 * pin down which differences cancel a sync, which only warn, and the exact texts of both messages.
 */
package com.example.autoservermods;

import static com.example.autoservermods.RuntimeEnvironment.isCompatible;
import static com.example.autoservermods.RuntimeEnvironment.isLoaderVersionDifferent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.autoservermods.RuntimeEnvironment.EnvironmentInfo;
import org.junit.jupiter.api.Test;

class RuntimeEnvironmentTest {
    /**
     * The same values the client launcher reports when no version property is set.
     */
    private static final EnvironmentInfo CLIENT = new EnvironmentInfo("fabric", "0.15.11", "1.20.1");

    private static EnvironmentInfo server(String loader, String loaderVersion, String minecraftVersion) {
        return new EnvironmentInfo(loader, loaderVersion, minecraftVersion);
    }

    @Test
    void currentReadsTheLoaderAndGameVersions() {
        // current() reads these system properties; the finally block clears them so later tests in
        // the same JVM see the defaults again.
        System.setProperty("minecraft.version", "1.21.4");
        System.setProperty("fabricloader.version", "0.16.9");
        try {
            // The loader name comes out as "fabric" without any property setting it.
            assertEquals(server("fabric", "0.16.9", "1.21.4"), RuntimeEnvironment.current());
        } finally {
            System.clearProperty("minecraft.version");
            System.clearProperty("fabricloader.version");
        }
    }

    @Test
    void compatibleNeedsTheSameLoaderAndMinecraftVersion() {
        // A different loader version alone stays compatible.
        assertTrue(isCompatible(server("fabric", "0.16.0", "1.20.1"), CLIENT));
        // The loader name compares without case, and "1.20.1-rc1" still matches 1.20.1.
        assertTrue(isCompatible(server("Fabric", "0.15.11", "1.20.1-rc1"), CLIENT));
        // A server Minecraft version of "unknown" is accepted.
        assertTrue(isCompatible(server("fabric", "0.15.11", "unknown"), CLIENT));
        // "1.20" does not match "1.20.1".
        assertFalse(isCompatible(server("fabric", "0.15.11", "1.20"), CLIENT));
        assertFalse(isCompatible(server("forge", "0.15.11", "1.20.1"), CLIENT));
        // The message lists the server first, then the client, each as loader name, loader version
        // and Minecraft version.
        assertEquals("Sync annulee: loader ou version Minecraft incompatibles. "
                + "Serveur=[loader=fabric 0.15.11, minecraft=1.20] Client=[loader=fabric 0.15.11, minecraft=1.20.1]",
                RuntimeEnvironment.mismatchMessage(server("fabric", "0.15.11", "1.20"), CLIENT));
    }

    @Test
    void loaderVersionDifferenceWarnsOnlyForTwoKnownVersions() {
        assertTrue(isLoaderVersionDifferent(server("fabric", "0.16.0", "1.20.1"), CLIENT));
        // Surrounding spaces are trimmed before comparing, so " 0.15.11 " equals 0.15.11.
        assertFalse(isLoaderVersionDifferent(server("fabric", " 0.15.11 ", "1.20.1"), CLIENT));
        // No warning when one version is unknown, or when the loader names differ.
        assertFalse(isLoaderVersionDifferent(server("fabric", "unknown", "1.20.1"), CLIENT));
        assertFalse(isLoaderVersionDifferent(server("forge", "0.16.0", "1.20.1"), CLIENT));
        assertEquals("Avertissement: versions du loader differentes mais tolerees. Serveur=0.16.0, Client=0.15.11.",
                RuntimeEnvironment.tolerantLoaderVersionMessage(server("fabric", "0.16.0", "1.20.1"), CLIENT));
    }
}
