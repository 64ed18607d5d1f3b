// Stand-in for brigadier's command (no reachable registry serves brigadier).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

public interface Command<S> {
    int run(CommandContext<S> context);
}
