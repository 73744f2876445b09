// Stand-in for Minecraft's SaveAllCommand: /save-all [flush] saves the players and every level's data now.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class SaveAllCommand {
    private static final SimpleCommandExceptionType ERROR_FAILED =
            new SimpleCommandExceptionType(Component.m_237115_("commands.save.failed"));

    /** register: save-all, and save-all flush, for operators of level 4 */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("save-all").requires(source -> source.m_6761_(4))
                .executes(context -> saveAll(context.getSource(), false))
                .then(Commands.m_82127_("flush").executes(context -> saveAll(context.getSource(), true))));
    }

    private static int saveAll(CommandSourceStack source, boolean flush) throws CommandSyntaxException {
        source.m_288197_(() -> Component.m_237115_("commands.save.saving"), false);
        if (!source.m_81377_().m_195514_(true, flush, true)) {
            throw ERROR_FAILED.create();
        }
        source.m_288197_(() -> Component.m_237115_("commands.save.success"), true);
        return 1;
    }
}
