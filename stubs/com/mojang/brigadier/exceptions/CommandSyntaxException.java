// Plain stand-in for brigadier's CommandSyntaxException (Minecraft's libraries cannot be had here); not Mojang's code.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
