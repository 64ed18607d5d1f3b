// Stand-in for Fabric Loader's version type (no reachable registry serves Fabric Loader).
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
