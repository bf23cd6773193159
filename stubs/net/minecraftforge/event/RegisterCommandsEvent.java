package net.minecraftforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

/** Stand-in for Forge's command registration event. */
public class RegisterCommandsEvent {
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    /**
     * Unlike Forge's event, carries only the dispatcher, with no command selection or build
     * context.
     */
    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }
}
