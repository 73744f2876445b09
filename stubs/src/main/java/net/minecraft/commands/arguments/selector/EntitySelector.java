// Stand-in for Minecraft's EntitySelector: a parsed player name or @s/@p, resolved against the source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    /** findSinglePlayer */
    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        if (text.equals("@s") || text.equals("@p")) {
            // Here @p returns the source's own player, unlike Minecraft, which picks the player
            // nearest the command's position.
            return source.m_81375_();
        }
        for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) {
            if (player.m_36316_().getName().equals(text)) {
                return player;
            }
        }
        throw new CommandSyntaxException(() -> "No player was found");
    }
}
