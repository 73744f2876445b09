/*
 * Resolves the final blast of a talisman projectile that carries BLAST evolutions. It turns the
 * application count into explosion power and lets sect domes and personal spirit shields absorb
 * the area hit first. It then records the remaining eligible targets, detonates inside marker
 * scopes, and plays the sound and runs after-hit effects on targets that were affected. Shields
 * are settled before the snapshot, so owners whose shields resolved the hit are left out of both
 * the snapshot and the explosion.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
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

public final class TalismanTerminalBlastRuntime {
    private TalismanTerminalBlastRuntime() {
    }

    /**
     * Starts at 1.5 and multiplies by 1.25 once for each application after the first, counting at
     * most four. So 1 gives 1.5, 2 gives 1.875, 3 gives about 2.34, and 4 or more give about 2.93.
     * Zero or negative counts give 0.
     */
    public static float blastPower(int applications) {
        if (applications <= 0) {
            return 0.0f;
        }
        float power = 1.5f;
        for (int index = 1; index < Math.min(applications, 4); index++) {
            power *= 1.25f;
        }
        return Math.min(7.0f, power);
    }

    static boolean detonateIfRequested(
            ServerLevel level,
            TalismanProjectileEntity projectile,
            LivingEntity owner,
            Vec3 contact,
            @Nullable LivingEntity directVictim
    ) {
        // A missing argument or a non-finite contact point means no blast, and false tells the
        // caller that nothing detonated.
        if (level == null || projectile == null || owner == null || !TalismanExecutor.finite(contact)) {
            return false;
        }
        int applications = projectile.evolutionApplications(TalismanEvolutionType.BLAST);
        if (applications <= 0) {
            return false;
        }
        float power = blastPower(applications);
        if (power <= 0.0f || !TalismanExplosionFootprint.isLoaded(level, contact, power)) {
            return false;
        }
        float exactDamageMultiplier = projectile.damageMultiplier()
                * projectile.inheritedReflectionMultiplier()
                * (float) SpellScalingHelper.damageMultiplier(owner, Spell.FIREBALL);
        // 护盾结算只用有限且不低于 1 的倍率；爆炸伤害标记仍使用原始倍率。
        float shieldDamageMultiplier = Float.isFinite(exactDamageMultiplier)
                ? Math.max(1.0f, exactDamageMultiplier) : 1.0f;
        // Scales the conservative vanilla damage equivalent by the shield multiplier and the
        // barrier-damage evolution factor. It then clamps the result to at least 1 and at most
        // Float.MAX_VALUE, so the cast to float cannot become infinity.
        float shieldDamageEquivalent = (float) Math.min(
                Float.MAX_VALUE,
                Math.max(1.0D, SpellExplosionMarker.conservativeVanillaDamageEquivalent(power)
                        * shieldDamageMultiplier
                        * TalismanExecutor.barrierDamageMultiplier(projectile.evolutionApplications(
                        TalismanEvolutionType.BARRIER_DAMAGE_X2)))
        );
        // Domes are checked with a radius two units larger than the blast power.
        SectProtectionDomeHandler.onSpellAreaTouchedBarrier(level, contact, power + 2.0D, owner, shieldDamageEquivalent);
        double effectRadius = SpellExplosionMarker.vanillaEntityEffectRadius(power);
        Set<UUID> shieldResolvedOwners = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                level, contact, effectRadius, projectile, shieldDamageEquivalent,
                candidate -> TalismanFireballImpactRuntime.eligibleExplosionTarget(owner, candidate));
        // Records each eligible target's value before the blast, skipping owners whose shields
        // already resolved the hit, so the loop below can tell which targets were affected.
        Map<LivingEntity, Float> snapshot = TalismanFireballImpactRuntime.snapshotEligibleHealth(
                level, owner, contact, effectRadius, shieldResolvedOwners);
        // 直接命中的目标不再计入尾爆的命中后效。
        if (directVictim != null) {
            snapshot.remove(directVictim);
        }
        boolean detonated;
        // The three scopes open in order and close in reverse right after detonate, so the
        // execution guard and both markers apply only to this explosion.
        try (TalismanExecutionGuard.Scope ignored = TalismanExecutionGuard.enter(projectile.executionContext());
             SpellExplosionMarker.Scope spell = SpellExplosionMarker.spellExplosion(shieldResolvedOwners);
             TalismanFireballDamageMarker.Scope ignoredDamage = TalismanFireballDamageMarker.mark(projectile, exactDamageMultiplier)) {
            detonated = QuietTalismanExplosion.detonate(level, projectile, contact, power, shieldResolvedOwners);
        }
        // A failed detonation returns before the sound and the after-hit effects, but shield
        // settlement has already happened by this point.
        if (!detonated) {
            return false;
        }
        QuietTalismanExplosion.playSoundOnce(level, contact, blastSoundKey(projectile.soundGroupId()), 0L);
        snapshot.forEach((entity, healthBefore) -> {
            // Runs after-hit effects when the entity passes its first check or its value fell
            // below the snapshot. The last argument tells afterDamage whether that value actually
            // dropped.
            if (entity.m_6084_() || entity.m_21223_() < healthBefore) {
                TalismanEvolutionHitRuntime.afterDamage(
                        level, owner, projectile, entity, healthBefore,
                        entity.m_21223_() < healthBefore, contact);
            }
        });
        return true;
    }

    private static UUID blastSoundKey(UUID soundGroupId) {
        // A null group gives a null key. Otherwise the low bits are XORed with a fixed constant,
        // so every blast from one group shares a key that differs from the group id itself.
        return soundGroupId == null ? null : new UUID(
                soundGroupId.getMostSignificantBits(),
                soundGroupId.getLeastSignificantBits() ^ 0x424c415354313530L);
    }
}
