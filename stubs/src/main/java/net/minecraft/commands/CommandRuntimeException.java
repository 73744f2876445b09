// Stand-in for Minecraft's CommandRuntimeException: a command failure carrying the message shown to the sender.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public class CommandRuntimeException extends RuntimeException {
    /** The message for the sender. */
    final Component message;

    public CommandRuntimeException(Component message) {
        super(message == null ? null : message.getString());
        this.message = message;
    }
}
