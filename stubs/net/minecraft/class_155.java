// Stand-in for the game's shared constants (Minecraft is not rebuilt here): the game version is
// set by -Dminecraft.version.
package net.minecraft;

public final class class_155 {
    private class_155() {
    }

    public static Object method_16673() {
        return System.getProperty("minecraft.version", "1.20.1");
    }
}
