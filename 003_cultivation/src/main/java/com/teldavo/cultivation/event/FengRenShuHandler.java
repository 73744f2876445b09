/*
 * Casts a wind-blade spell on the server: it refuses when there is no caster, when running on the
 * client, or when the caster is held by any of four control effects. Otherwise it plays launch
 * sounds and particles at a point just ahead of the caster. It then spawns six blade entities that
 * share one aim and one damage value, each with a shuffled appear offset and a random duration.
 * The two shorter overloads fill in a multiplier of 1.0 and the caster's own look vector, then
 * delegate down to the three-argument form, which alone reports success.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FengRenShuBladeEntity;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.util.SpellScalingHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class FengRenShuHandler {
    private FengRenShuHandler() {
    }

    /**
     * The success flag is dropped; a multiplier of 1.0 leaves the scaled spell damage unchanged.
     */
    public static void cast(LivingEntity caster) {
        cast(caster, 1.0D);
    }

    public static boolean cast(LivingEntity caster, double multiplier) {
        // A null caster gets a zero vector here, but the three-argument overload returns false on
        // null before it reads the vector.
        return cast(caster, caster == null ? Vec3.f_82478_ : caster.m_20154_(), multiplier);
    }

    public static boolean cast(LivingEntity caster, Vec3 requestedLook, double multiplier) {
        // Binding `level` here gives the ServerLevel needed for sounds, particles and spawning; a
        // false result means nothing was cast.
        if (caster == null || caster.m_9236_().f_46443_ || !(caster.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // A locked, stopped, action-locked or imprisoned caster produces no sound, particles or
        // blades.
        if (SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || SoulHookHandler.isActionLocked(caster)
                || WaterPrisonHandler.isImprisoned(caster)) {
            return false;
        }
        Vec3 look = FengRenShuBladeEntity.safeAim(requestedLook);
        // Damage is computed once and shared by all six blades; for example, a multiplier of 1.5
        // on a scaled damage of 8 gives 12 per blade.
        float damage = (float) multiplier * SpellScalingHelper.scaledDamage(caster, Spell.WIND_BLADE);
        // Effects originate 0.55 units along the adjusted aim from the caster's reference point,
        // so they appear in front of the caster.
        Vec3 origin = caster.m_146892_().m_82549_(look.m_82490_(0.55D));
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_12317_, SoundSource.PLAYERS, 0.95F, 1.28F);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_12230_, SoundSource.PLAYERS, 0.7F, 1.45F);
        level.m_8767_(ParticleTypes.f_123766_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123796_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                10, 0.32D, 0.16D, 0.32D, 0.03D);
        level.m_8767_(ModParticles.AMBIENT_QI_WOOD.get(), origin.f_82479_, origin.f_82480_, origin.f_82481_,
                24, 0.36D, 0.22D, 0.36D, 0.03D);
        level.m_8767_(ParticleTypes.f_123749_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                16, 0.28D, 0.16D, 0.28D, 0.02D);
        // Shuffle the blade appearance offsets (Fisher-Yates).
        int[] starts = {0, 1, 2, 3, 4, 2};
        for (int index = starts.length - 1; index > 0; index--) {
            // m_188503_(index + 1) picks from 0 to index inclusive, so an element may swap with
            // itself.
            int swap = level.f_46441_.m_188503_(index + 1);
            int value = starts[index];
            starts[index] = starts[swap];
            starts[swap] = value;
        }
        // The bound 6 must match starts.length, or starts[index] goes out of range.
        for (int index = 0; index < 6; index++) {
            FengRenShuBladeEntity blade = new FengRenShuBladeEntity(level, caster, index, look, damage);
            // Duration is 2 to 6 inclusive (2 plus 0 to 4).
            int duration = 2 + level.f_46441_.m_188503_(5);
            blade.setAppearTiming(starts[index], duration);
            level.m_7967_(blade);
        }
        return true;
    }
}
