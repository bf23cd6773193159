package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Mojang's brigadier dispatcher: a tree of registered commands that runs one input line. */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns nothing, where brigadier's register returns the built node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Walks the words of the input down the tree: a literal child matches its own word, else an
     * argument child parses it. A node whose requirement refuses the source is not seen.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        Map<String, Object> arguments = new HashMap<>();
        // Splits on any whitespace run after trimming; brigadier's reader expects one space
        // between words.
        for (String word : input.trim().split("\\s+")) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (!child.getRequirement().test(source)) continue;
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) { next = child; break; }
                if (next == null && child instanceof RequiredArgumentBuilder<?, ?>) next = child;
            }
            // Failures carry plain messages, not brigadier's typed exceptions with input and
            // cursor.
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            if (next instanceof RequiredArgumentBuilder<?, ?> argument) arguments.put(argument.getName(), argument.getType().parse(word));
            node = next;
            children = next.getArguments();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
