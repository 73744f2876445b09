/*
 * Spawns server-side particle bursts and sounds at a point for ice-spell events: impact,
 * shattering, melting and steam. spawnShatter builds on a heavy impact and adds more particles,
 * plus two extra particle types when fireBreak is set. spawnImpact, spawnMeltCollapse and
 * spawnSteamHit return without effect when any argument is null.
 */
package com.teldavo.cultivation.util;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Reusable impact, shattering, melt and steam effects for ice spells. */
public final class IceSpellVisualEffects {
    private IceSpellVisualEffects() {
    }

    public static void spawnImpact(ServerLevel level, Vec3 position, SoundSource soundSource, boolean heavy) {
        // heavy raises the particle counts and the first sound's volume and lowers its pitch; the
        // second sound is the same either way.
        if (level == null || position == null || soundSource == null) {
            return;
        }
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50568_.m_49966_()),
                position.f_82479_, position.f_82480_, position.f_82481_, heavy ? 18 : 10, 0.22D, 0.22D, 0.22D, 0.08D);
        level.m_8767_(ParticleTypes.f_175821_, position.f_82479_, position.f_82480_, position.f_82481_, heavy ? 18 : 8,
                0.30D, 0.30D, 0.30D, 0.06D);
        level.m_8767_(ParticleTypes.f_123810_, position.f_82479_, position.f_82480_, position.f_82481_, heavy ? 6 : 3,
                0.16D, 0.16D, 0.16D, 0.04D);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_11983_, soundSource,
                heavy ? 0.62F : 0.42F, heavy ? 1.35F : 1.55F);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_144243_, soundSource,
                0.34F, 1.75F);
    }

    public static void spawnShatter(ServerLevel level, Vec3 position, SoundSource soundSource, boolean fireBreak) {
        // Only spawnImpact checks for nulls and returns early; the calls below still use level and
        // position, so callers must pass non-null values here.
        spawnImpact(level, position, soundSource, true);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50354_.m_49966_()),
                position.f_82479_, position.f_82480_, position.f_82481_, 22, 0.38D, 0.72D, 0.38D, 0.12D);
        if (fireBreak) {
            // The fireBreak particles are raised by 0.25 and 0.35 above the point, with a taller
            // vertical spread than horizontal.
            level.m_8767_(ParticleTypes.f_123796_, position.f_82479_, position.f_82480_ + 0.25D, position.f_82481_,
                    18, 0.30D, 0.62D, 0.30D, 0.045D);
            level.m_8767_(ParticleTypes.f_123759_, position.f_82479_, position.f_82480_ + 0.35D, position.f_82481_, 10,
                    0.26D, 0.46D, 0.26D, 0.035D);
        }
    }

    public static void spawnMeltCollapse(ServerLevel level, Vec3 position, SoundSource soundSource) {
        if (level == null || position == null || soundSource == null) {
            return;
        }
        // This spread is wide horizontally and shallow vertically, and the melt sound has no heavy
        // variant.
        level.m_8767_(ParticleTypes.f_123769_, position.f_82479_, position.f_82480_, position.f_82481_, 20,
                0.42D, 0.10D, 0.42D, 0.12D);
        level.m_8767_(ParticleTypes.f_175821_, position.f_82479_, position.f_82480_ + 0.16D, position.f_82481_, 9,
                0.34D, 0.16D, 0.34D, 0.025D);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_12278_,
                soundSource, 0.58F, 0.78F);
    }

    public static void spawnSteamHit(ServerLevel level, Vec3 position) {
        if (level == null || position == null) {
            return;
        }
        level.m_8767_(ParticleTypes.f_123796_, position.f_82479_, position.f_82480_, position.f_82481_, 7,
                0.18D, 0.24D, 0.18D, 0.025D);
    }
}
