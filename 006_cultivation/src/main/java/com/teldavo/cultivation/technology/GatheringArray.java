/*
 * Grants a seated player a qi-gathering range bonus when the cushion under them has a powered
 * qi-gathering tech block directly below or beside it, in loaded chunks, not across a territory
 * boundary, and usable by that player. The bonus is the configured range or 0.
 */
package com.teldavo.cultivation.technology;

import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class GatheringArray {
    private GatheringArray() {}

    /**
     * Checks below the cushion first, then the four horizontal neighbours; the first usable block
     * grants the bonus, so several blocks do not stack.
     */
    public static int rangeBonus(ServerPlayer player) {
        if (!(player.m_20202_() instanceof SeatEntity seat)) return 0;
        ServerLevel level = player.m_284548_();
        BlockPos cushion = seat.cushionPosition();
        if (!ChunkResidency.isResident(level, cushion) || !(level.m_8055_(cushion).m_60734_() instanceof CushionBlock)) return 0;
        if (usable(level,cushion,cushion.m_7495_(),player)) return TechConfig.GATHERING_RANGE.get();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (usable(level,cushion,cushion.m_121945_(direction),player)) return TechConfig.GATHERING_RANGE.get();
        }
        return 0;
    }

    /**
     * The cushion-to-block crossing check keeps a block in other territory from boosting the
     * cushion, even when the player may open it.
     */
    private static boolean usable(ServerLevel level, BlockPos cushion, BlockPos position, ServerPlayer player) {
        return ChunkResidency.isResident(level, position)
                && level.m_7702_(position) instanceof TechBlockEntity technology
                && technology.kind().gathersQi()
                && TechNetworks.powered(level, position)
                && !SectTerritoryProtection.crosses(level, cushion, position)
                && SectTerritoryProtection.containerAllows(level, position, player);
    }
}
