package com.teldavo.cultivation.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The debris burst of a block the Qingqiu foxfire broke: fragments of the broken block thrown
 * up from its centre, sent to the players watching.
 */
public final class FoxfireImpactDebris {
    /** Fragments per burst. */
    private static final int FRAGMENTS = 12;
    /** Spread of the fragments around the block centre, in blocks. */
    private static final double SPREAD = 0.35D;
    /** Speed of the fragments. */
    private static final double SPEED = 0.15D;

    private FoxfireImpactDebris() {
    }

    /** Bursts fragments of the broken state at the block; nothing for an air state. */
    public static void emit(ServerLevel level, BlockPos pos, BlockState broken) {
        if (level == null || pos == null || broken == null || broken.m_60795_()) return;
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, broken),
                pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D,
                FRAGMENTS, SPREAD, SPREAD, SPREAD, SPEED);
    }
}
