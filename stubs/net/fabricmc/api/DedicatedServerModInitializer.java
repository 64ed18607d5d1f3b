// Stand-in for Fabric Loader's server entrypoint type (no reachable registry serves Fabric Loader).
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
