package com.mojang.brigadier.exceptions;

/** Stand-in for Mojang's brigadier syntax error: unknown, incomplete or malformed command input. */
public class CommandSyntaxException extends Exception {
    /**
     * Takes a plain message instead of brigadier's exception type.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
