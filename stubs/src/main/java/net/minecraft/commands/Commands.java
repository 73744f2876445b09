// Stand-in for Minecraft's Commands: the builders of command nodes for a CommandSourceStack.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class Commands {
    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public Commands() {
        this(new CommandDispatcher<>());
    }

    /** Host use: the server's commands over an existing dispatcher, with the game's own commands registered. */
    public Commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = dispatcher;
        net.minecraft.server.commands.SaveAllCommand.register(dispatcher);
        net.minecraft.server.commands.ExecuteCommand.register(dispatcher);
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /**
     * performPrefixedCommand: runs the command line (a leading '/' is dropped) through the
     * dispatcher; a syntax error or a command failure is sent to the source as a failure and
     * gives 0. Forge's CommandEvent is posted first; a canceled command does not run and gives 1.
     */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.CommandEvent(dispatcher.parse(line, source)))) {
                return 1;
            }
            return dispatcher.execute(line, source);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_(String.valueOf(e.getMessage())));
            return 0;
        } catch (CommandRuntimeException e) {
            source.m_81352_(e.message);
            return 0;
        }
    }
}
