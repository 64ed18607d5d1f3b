/*
 * Entry point for the dedicated server: it starts the shared mod-package HTTP server when the
 * server initializes and stops it once the game server has stopped.
 */
package com.example.autoservermods;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoServerMods implements DedicatedServerModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("autoservermods");
    private static final ModPackageHttpServer PACKAGE_SERVER = new ModPackageHttpServer();

    @Override
    public void onInitializeServer() {
        PACKAGE_SERVER.start();
        // The hook fires on SERVER_STOPPED; stop() then deletes the tracked ZIPs and shuts down
        // the worker thread.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PACKAGE_SERVER.stop());
        LOGGER.info("AutoServerMods serveur initialise (mode HTTP latest.zip).");
    }
}
