/*
 * Turns a vine bind's hits, tightening and release into particle bursts and sounds on the server,
 * and decides whether a damage source counts as fire. Every effect is centred on the vine's x and
 * z and scaled by its bindRadius and bindHeight. The sound category depends on what the vine
 * holds.
 */
package com.teldavo.cultivation.entity;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.level.block.Blocks;

final class VerdantBindFeedback {
    private VerdantBindFeedback() {
    }

    /**
     * Damage counts as fire if the source carries the tag checked first. It also counts if the
     * entity that dealt it directly is a Fireball, MeteorEntity or BuddhaFireLotusEntity, so their
     * impacts count even without that tag.
     */
    static boolean isFireDamage(DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_268745_)) return true;
        Entity direct = source.m_7640_();
        return direct instanceof Fireball
                || direct instanceof MeteorEntity
                || direct instanceof BuddhaFireLotusEntity;
    }

    static void hit(ServerLevel level, VerdantBindEntity vine, VerdantBindEntity.HitKind kind) {
        // Hit effects start at 46% of the bind height above the vine's base; for a bind 2.0 tall
        // that is 0.92 blocks up.
        double y = vine.m_20186_() + vine.bindHeight() * 0.46;
        BlockParticleOption leaves = leaves();
        // The leaf burst has 8 particles for a NORMAL hit and 12 for any other kind. Horizontal
        // spread is 0.56 of the radius, so a radius of 2.5 spreads 1.4 on each axis.
        level.m_8767_(leaves, vine.m_20185_(), y, vine.m_20189_(),
                kind == VerdantBindEntity.HitKind.NORMAL ? 8 : 12,
                vine.bindRadius() * 0.56, vine.bindHeight() * 0.32, vine.bindRadius() * 0.56, 0.045);
        // Only FIRE and BURN_TICK hits add these two particle sets on top of the leaves; NORMAL
        // hits stop at the leaves.
        if (kind == VerdantBindEntity.HitKind.FIRE || kind == VerdantBindEntity.HitKind.BURN_TICK) {
            level.m_8767_(ParticleTypes.f_123762_, vine.m_20185_(), y, vine.m_20189_(), 6,
                    vine.bindRadius() * 0.38, 0.25, vine.bindRadius() * 0.38, 0.025);
            level.m_8767_(ParticleTypes.f_123744_, vine.m_20185_(), y, vine.m_20189_(), 4,
                    vine.bindRadius() * 0.30, 0.20, vine.bindRadius() * 0.30, 0.020);
        }
        // Every hit kind plays the same sound at volume 0.38; only the pitch differs, 1.18 for
        // NORMAL and the lower 0.78 for the rest.
        level.m_5594_(null, vine.m_20183_(), SoundEvents.f_144240_, source(vine),
                0.38F, kind == VerdantBindEntity.HitKind.NORMAL ? 1.18F : 0.78F);
    }

    static void tighten(ServerLevel level, VerdantBindEntity vine) {
        level.m_5594_(null, vine.m_20183_(), SoundEvents.f_12087_, source(vine),
                0.58F, 1.28F);
    }

    static void release(ServerLevel level, VerdantBindEntity vine, VerdantBindEntity.ReleaseReason reason) {
        // Release effects sit a little lower than hit effects, at 42% of the bind height.
        double y = vine.m_20186_() + vine.bindHeight() * 0.42;
        SoundSource source = source(vine);
        // TIMEOUT gives a small leaf fall with one quiet sound, BROKEN a wider, faster spray of 24
        // leaves with two sounds, and BURNED three particle sets with two sounds. Any other reason
        // plays nothing.
        switch (reason) {
            case TIMEOUT -> {
                level.m_8767_(leaves(), vine.m_20185_(), y, vine.m_20189_(),
                        9, vine.bindRadius() * 0.58, 0.30, vine.bindRadius() * 0.58, 0.035);
                level.m_5594_(null, vine.m_20183_(), SoundEvents.f_144238_, source,
                        0.32F, 0.58F);
            }
            case BROKEN -> {
                level.m_8767_(leaves(), vine.m_20185_(), y, vine.m_20189_(),
                        24, vine.bindRadius() * 0.85, 0.48, vine.bindRadius() * 0.85, 0.11);
                level.m_5594_(null, vine.m_20183_(), SoundEvents.f_12630_, source,
                        0.76F, 0.72F);
                level.m_5594_(null, vine.m_20183_(), SoundEvents.f_144238_, source,
                        0.52F, 0.48F);
            }
            case BURNED -> {
                level.m_8767_(ParticleTypes.f_123755_, vine.m_20185_(), y, vine.m_20189_(),
                        13, vine.bindRadius() * 0.62, 0.42, vine.bindRadius() * 0.62, 0.035);
                level.m_8767_(ParticleTypes.f_123744_, vine.m_20185_(), y, vine.m_20189_(),
                        9, vine.bindRadius() * 0.52, 0.34, vine.bindRadius() * 0.52, 0.035);
                level.m_8767_(ParticleTypes.f_123783_, vine.m_20185_(), y, vine.m_20189_(),
                        16, vine.bindRadius() * 0.70, 0.48, vine.bindRadius() * 0.70, 0.025);
                level.m_5594_(null, vine.m_20183_(), SoundEvents.f_11937_, source,
                        0.72F, 1.18F);
                level.m_5594_(null, vine.m_20183_(), SoundEvents.f_144238_, source,
                        0.36F, 0.42F);
            }
            default -> {
            }
        }
    }

    private static BlockParticleOption leaves() {
        // Builds a fresh block-particle option on each call, from the default state of one block.
        return new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50050_.m_49966_());
    }

    private static SoundSource source(VerdantBindEntity vine) {
        // The sound category is PLAYERS when the bound target is a Player and HOSTILE for anything
        // else, a null target included.
        return vine.target() instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }
}
