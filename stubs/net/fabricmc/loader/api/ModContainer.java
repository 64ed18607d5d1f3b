// Stand-in for Fabric Loader's mod container (no reachable registry serves Fabric Loader).
package net.fabricmc.loader.api;

public interface ModContainer {
    ModMetadata getMetadata();
}
