// Stand-in for brigadier's dispatcher (no reachable registry serves brigadier): runs registered
// command words, without arguments.
package com.mojang.brigadier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
    private final Map<String, Command<S>> commands = new ConcurrentHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        commands.put(command.getLiteral(), command.getCommand());
    }

    /**
     * Runs a typed command, without its slash; an unknown one throws.
     */
    public int execute(String input, S source) {
        Command<S> command = commands.get(input.trim());
        if (command == null) {
            throw new IllegalArgumentException("Commande inconnue: /" + input.trim());
        }
        return command.run(new CommandContext<>(source));
    }
}
