/*
 * Sends server-side particle bursts and sounds at a point for ice spell events: a frost impact, a
 * full shatter, a melt collapse and a steam hit. spawnShatter builds on spawnImpact in heavy mode
 * and adds its own layers; the other methods stand alone. spawnImpact, spawnMeltCollapse and
 * spawnSteamHit return without effect on a null level or position. No state is kept between calls.
 */
package com.teldavo.cultivation.util;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class IceSpellVisualEffects {
    private IceSpellVisualEffects() {
    }

    /**
     * The heavy flag scales the effect. The block-particle count goes from 10 to 18, the second
     * burst from 8 to 18 and the third from 3 to 6. The first sound plays at 0.62 and 1.35 instead
     * of 0.42 and 1.55. The second sound is the same either way.
     */
    public static void spawnImpact(ServerLevel level, Vec3 position, SoundSource soundSource, boolean heavy) {
        if (level == null || position == null || soundSource == null) {
            return;
        }
        // After the count come the spreads on x, y and z and then the speed. This burst spreads
        // 0.22 in every direction.
        level.m_8767_(
                new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50568_.m_49966_()),
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                heavy ? 18 : 10,
                0.22D,
                0.22D,
                0.22D,
                0.08D);
        level.m_8767_(
                ParticleTypes.f_175821_,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                heavy ? 18 : 8,
                0.30D,
                0.30D,
                0.30D,
                0.06D);
        level.m_8767_(
                ParticleTypes.f_123810_,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                heavy ? 6 : 3,
                0.16D,
                0.16D,
                0.16D,
                0.04D);
        level.m_6263_(
                null,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                SoundEvents.f_11983_,
                soundSource,
                heavy ? 0.62F : 0.42F,
                heavy ? 1.35F : 1.55F);
        level.m_6263_(
                null,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                SoundEvents.f_144243_,
                soundSource,
                0.34F,
                1.75F);
    }

    /**
     * Always plays the heavy impact first, then adds a tall block-particle burst whose vertical
     * spread of 0.72 is about twice the horizontal 0.38. With fireBreak set, two more bursts start
     * 0.25 and 0.35 above the point.
     */
    public static void spawnShatter(ServerLevel level, Vec3 position, SoundSource soundSource, boolean fireBreak) {
        spawnImpact(level, position, soundSource, true);
        level.m_8767_(
                new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50354_.m_49966_()),
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                22,
                0.38D,
                0.72D,
                0.38D,
                0.12D);
        if (fireBreak) {
            level.m_8767_(
                    ParticleTypes.f_123796_,
                    position.f_82479_,
                    position.f_82480_ + 0.25D,
                    position.f_82481_,
                    18,
                    0.30D,
                    0.62D,
                    0.30D,
                    0.045D);
            level.m_8767_(
                    ParticleTypes.f_123759_,
                    position.f_82479_,
                    position.f_82480_ + 0.35D,
                    position.f_82481_,
                    10,
                    0.26D,
                    0.46D,
                    0.26D,
                    0.035D);
        }
    }

    /**
     * Uses a flat, wide spread of 0.42 horizontally and 0.10 vertically, so particles stay close
     * to the point's height. A second layer sits 0.16 above the point, followed by one sound at
     * pitch 0.78.
     */
    public static void spawnMeltCollapse(ServerLevel level, Vec3 position, SoundSource soundSource) {
        if (level == null || position == null || soundSource == null) {
            return;
        }
        level.m_8767_(
                ParticleTypes.f_123769_,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                20,
                0.42D,
                0.10D,
                0.42D,
                0.12D);
        level.m_8767_(
                ParticleTypes.f_175821_,
                position.f_82479_,
                position.f_82480_ + 0.16D,
                position.f_82481_,
                9,
                0.34D,
                0.16D,
                0.34D,
                0.025D);
        level.m_6263_(
                null,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                SoundEvents.f_12278_,
                soundSource,
                0.58F,
                0.78F);
    }

    /**
     * Sends particles only, with no sound: seven particles with a small spread.
     */
    public static void spawnSteamHit(ServerLevel level, Vec3 position) {
        if (level == null || position == null) {
            return;
        }
        level.m_8767_(
                ParticleTypes.f_123796_,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                7,
                0.18D,
                0.24D,
                0.18D,
                0.025D);
    }
}
