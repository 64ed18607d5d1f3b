// Stand-in for the game's dedicated server (Minecraft is not rebuilt here): only the object that
// SERVER_STOPPED hands to its listeners.
package net.minecraft.server;

public class MinecraftServer {
}
