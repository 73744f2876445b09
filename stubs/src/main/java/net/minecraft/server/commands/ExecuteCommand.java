// Stand-in for Minecraft's ExecuteCommand: /execute run <command> (of its subcommands only the run fork,
// which goes on to parse the rest of the line from the root of the command tree).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public class ExecuteCommand {
    /** register: execute run ..., for operators of level 2 */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("execute").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("run").redirect(dispatcher.getRoot())));
    }
}
