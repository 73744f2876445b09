package com.teldavo.cultivation.worldgen;

import com.mojang.serialization.Codec;
import com.teldavo.cultivation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Rarely places a tribulation stone deposit at high altitude (y 140 and above,
 * one attempt in a thousand).
 */
public final class TribulationStoneFeature extends Feature<NoneFeatureConfiguration> {
    public TribulationStoneFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // The height test short-circuits, so below y 140 no random number is drawn; at or above
        // it, only a draw of 0 out of 1000 continues.
        if (ctx.m_159777_().m_123342_() < 140 || ctx.m_225041_().m_188503_(1000) != 0) return false;
        WorldGenLevel level = ctx.m_159774_();
        // placeStone runs only if the level check passes; either one failing means nothing is
        // placed.
        return level.m_180807_(ctx.m_159777_()) && placeStone(level, ctx.m_159777_());
    }

    /** Places a deposit if the position is inside build height, empty, and above a sturdy top face. */
    public static boolean placeStone(LevelAccessor level, BlockPos pos) {
        // Checked in order: outside build height, occupied, or no sturdy upward face below. Any of
        // them returns false before anything is written.
        if (level.m_151570_(pos)
                || !level.m_8055_(pos).m_60795_()
                || !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
            return false;
        }
        // The result is whatever the write reports, so a refused write also counts as not placed.
        return level.m_7731_(pos, ModBlocks.TRIBULATION_STONE_DEPOSIT.get().m_49966_(), 2);
    }
}
