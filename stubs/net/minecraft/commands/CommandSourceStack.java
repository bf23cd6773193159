package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's command source: who ran a command, at which permission level, and where replies go. */
public class CommandSourceStack {
    private final int permissionLevel;
    private final Consumer<String> output;

    public CommandSourceStack(int permissionLevel, Consumer<String> output) {
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /**
     * Ignores broadcastToOps, which in Minecraft also informs other operators.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get().getString());
    }
}
