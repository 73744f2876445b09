// Stand-in for Minecraft's ServerPlayerGameMode: a server player's game mode and block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** getGameModeForPlayer */
    public GameType m_9290_() {
        return gameType;
    }

    /** changeGameModeForPlayer: false when the mode was already set */
    public boolean m_143473_(GameType type) {
        if (type == gameType) {
            return false;
        }
        this.gameType = type;
        return true;
    }

    /** destroyBlock: the player breaks the block at the position; true when there was one */
    public boolean m_9280_(BlockPos pos) {
        return player.m_9236_() != null && player.m_9236_().m_46953_(pos, gameType != GameType.CREATIVE, player);
    }
}
