// Stand-in for Fabric Loader's mod metadata (no reachable registry serves Fabric Loader).
package net.fabricmc.loader.api;

public interface ModMetadata {
    Version getVersion();
}
