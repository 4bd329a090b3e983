// Plain stand-in for brigadier's CommandDispatcher (Minecraft's libraries cannot be had here); not Mojang's code.
// It prints every command and carries out the ones registered with it; the others only print.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandDispatcher<S> {
    /** A command's body: the source and the text after the command's name. */
    public interface Command<S> { int run(S source, String args) throws CommandSyntaxException; }

    private final Map<String, Command<S>> commands = new ConcurrentHashMap<>();

    public void register(String name, Command<S> command) { commands.put(name, command); }

    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.startsWith("/") ? input.substring(1) : input;
        if (line.isBlank()) throw new CommandSyntaxException("Unknown or incomplete command");
        System.out.println("[Command] /" + line);
        int sp = line.indexOf(' ');
        Command<S> c = commands.get(sp < 0 ? line : line.substring(0, sp));
        return c == null ? 1 : c.run(source, sp < 0 ? "" : line.substring(sp + 1));
    }
}
