// Stand-in for Fabric Loader's client entrypoint type (no reachable registry serves Fabric Loader).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
