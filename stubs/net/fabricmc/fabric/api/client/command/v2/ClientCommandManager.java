// Stand-in for Fabric API's client command helpers (no reachable registry serves Fabric API).
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public final class ClientCommandManager {
    private ClientCommandManager() {
    }

    public static LiteralArgumentBuilder<Object> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }
}
