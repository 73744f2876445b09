/*
 * Detonates a projectile's Blast evolution at the contact point. Power comes from the BLAST
 * application count. The projectile's damage scaling becomes a shield-equivalent figure, which is
 * passed to the sect dome and personal shield handlers before the explosion. Health is recorded
 * for eligible entities except the direct victim. The explosion then runs inside the guard and
 * marker scopes, and the after-damage hooks run for the recorded entities.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.cultivation.talisman.TalismanLimits;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpellExplosionMarker;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Detonates the Blast evolution of a talisman projectile at its contact point.
 */
public final class TalismanTerminalBlastRuntime {
    private TalismanTerminalBlastRuntime() {}

    /** Power starts at 1.5 and grows by 25% per further application, counting at most four. */
    public static float blastPower(int applications) {
        // Power by application count: 1 gives 1.5, 2 gives 1.875, 3 gives 2.34375, and 4 or more
        // give 2.9296875.
        if (applications <= 0) return 0F;
        float power = 1.5F;
        for (int index = 1; index < Math.min(applications, 4); index++) {
            power *= 1.25F;
        }
        return Math.min(7F, power);
    }

    /**
     * Returns true if the projectile carries Blast and the explosion went off.
     */
    static boolean detonateIfRequested(
        ServerLevel level, TalismanProjectileEntity projectile, LivingEntity owner,
        Vec3 contact, @Nullable LivingEntity directVictim
    ) {
        if (level == null || projectile == null || owner == null
            || !TalismanExecutor.finite(contact)) return false;
        int applications = projectile.evolutionApplications(TalismanEvolutionType.BLAST);
        if (applications <= 0) return false;
        float power = blastPower(applications);
        // Nothing detonates unless the explosion footprint for this power is loaded.
        if (power <= 0F || !TalismanExplosionFootprint.isLoaded(level, contact, power)) return false;
        // The combined multiplier is the projectile's damage scale times its inherited reflection
        // multiplier times the owner's Fireball damage multiplier. The damage marker receives it
        // unchanged.
        float exactDamageMultiplier = TalismanLimits.damageScale(projectile.damageMultiplier())
            * projectile.inheritedReflectionMultiplier()
            * (float) (SpellScalingHelper.damageMultiplier(owner, Spell.FIREBALL));
        // For shields, a multiplier that is not finite becomes 1, and values below 1 are raised to
        // 1. So 0.5 counts as 1, while 2.4 stays 2.4.
        float shieldDamageMultiplier = Float.isFinite(exactDamageMultiplier)
            ? Math.max(1F, exactDamageMultiplier) : 1F;
        // Computed in double and held between 1 and Float.MAX_VALUE, then multiplied again by the
        // BARRIER_DAMAGE_X2 factor.
        float shieldDamageEquivalent = (float) Math.min(Float.MAX_VALUE, Math.max(1D,
            (double) SpellExplosionMarker.conservativeVanillaDamageEquivalent(power)
                * shieldDamageMultiplier
                * TalismanExecutor.barrierDamageMultiplier(projectile.evolutionApplications(
                    TalismanEvolutionType.BARRIER_DAMAGE_X2))));
        // Domes are tested with a radius two blocks larger than the blast power.
        SectProtectionDomeHandler.onSpellAreaTouchedBarrier(
            level, contact, power + 2D, owner, shieldDamageEquivalent);
        double effectRadius = SpellExplosionMarker.vanillaEntityEffectRadius(power);
        Set<UUID> shieldResolvedOwners = PersonalSpiritShieldHandler
            .settlePersonalBarrierAreaHits(level, contact, effectRadius, projectile,
                shieldDamageEquivalent,
                target -> TalismanFireballImpactRuntime.eligibleExplosionTarget(owner, target));
        Map<LivingEntity, Float> snapshot = TalismanFireballImpactRuntime.snapshotEligibleHealth(
            level, owner, contact, effectRadius, shieldResolvedOwners);
        // The direct victim is dropped from the health snapshot, so this blast pass runs no hooks
        // for it.
        if (directVictim != null) snapshot.remove(directVictim);
        boolean detonated;
        // The three scopes are active only while the explosion runs. Try-with-resources closes
        // them in reverse order, even if the detonation throws.
        try (TalismanExecutionGuard.Scope ignored = TalismanExecutionGuard.enter(projectile.executionContext());
             SpellExplosionMarker.Scope spell =
                 SpellExplosionMarker.spellExplosion(shieldResolvedOwners);
             TalismanFireballDamageMarker.Scope damage =
                 TalismanFireballDamageMarker.mark(projectile, exactDamageMultiplier)) {
            detonated = QuietTalismanExplosion.detonate(
                level, projectile, contact, power, shieldResolvedOwners);
        }
        if (!detonated) return false;
        QuietTalismanExplosion.playSoundOnce(
            level, contact, blastSoundKey(projectile.soundGroupId()), 0L);
        snapshot.forEach((target, healthBefore) -> {
            // An entry is skipped only when m_6084_ is false and health has not fallen. Otherwise
            // the hook is told whether health dropped.
            if (!target.m_6084_() && target.m_21223_() >= healthBefore) return;
            TalismanEvolutionHitRuntime.afterDamage(level, owner, projectile, target, healthBefore,
                target.m_21223_() < healthBefore, contact);
        });
        return true;
    }

    /**
     * Derives a Blast-specific sound key from the projectile's sound group.
     */
    private static UUID blastSoundKey(UUID soundGroupId) {
        // The least significant bits are XORed with a fixed constant, which gives a key separate
        // from the group id itself. A null group gives a null key.
        return soundGroupId == null ? null : new UUID(
            soundGroupId.getMostSignificantBits(),
            soundGroupId.getLeastSignificantBits() ^ 0x424C4153_54313530L);
    }
}
