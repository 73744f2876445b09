/*
 * Deals periodic bleeding damage to living entities, on the server side only. A pulse starts from
 * the regular tick entry or the unavoidable-formation entry and goes to applyEffectTick, which can
 * stop it for stasis, a suspended domain bleed, immunity or residual protection. It then goes to
 * applyDamage, which scales a table base by owner and origin spell and builds a marked damage
 * source. Last comes applyTrueDamage, which applies the target's bleeding multiplier and deals the
 * hit. Several entity fields and one reflected float are saved before the hit and restored after
 * it.
 */
package com.teldavo.cultivation.cultivation.effect;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.BleedingHelper;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.BloodCultivationArtHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.lang.reflect.Field;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BleedingEffect extends MobEffect {
    /**
     * Looked up once when the class loads and shared by readLastHurt and writeLastHurt to snapshot
     * and restore this float around each pulse.
     */
    private static final Field LAST_HURT_FIELD = ObfuscationReflectionHelper.findField(LivingEntity.class, "f_20898_");

    public BleedingEffect() {
        super(MobEffectCategory.HARMFUL, 0xB01822);
    }

    @Override
    public void m_6742_(@NotNull LivingEntity target, int amplifier) {
        // Regular ticks pass false, so bleeding immunity is respected here.
        applyEffectTick(target, amplifier, false);
    }

    /**
     * Same pulse as a regular tick, but passing true skips the immunity check. Stasis, suspension
     * and residual protection can still stop it.
     */
    public static void applyUnavoidableFormationTick(@NotNull LivingEntity target, int amplifier) {
        applyEffectTick(target, amplifier, true);
    }

    private static void applyEffectTick(@NotNull LivingEntity target, int amplifier, boolean ignoreImmunity) {
        if (!(target.m_9236_() instanceof ServerLevel)) {
            return;
        }
        // Because && binds tighter than ||, immunity is consulted only when ignoreImmunity is
        // false and the target has no owned domain id. Stasis or a suspended owned bleed stops the
        // pulse in every case.
        if (TimeStasisHandler.isEntityStopped(target)
                || Blood03DomainHandler.isOwnedMyriadBleedingSuspended(target)
                || !ignoreImmunity
                && BleedingHelper.ownedDomainId(target) == null
                && BleedingHelper.isBleedingImmune(target)) {
            return;
        }
        // Clamps the amplifier to 0..254 so the level passed on is 1..255. For example, amplifier
        // -3 becomes level 1 and amplifier 300 becomes level 255.
        int safeAmplifier = Math.max(0, Math.min(254, amplifier));
        LivingEntity owner = BleedingHelper.resolveOwner(target);
        if (BleedingHelper.protectedResidual(target, owner)) {
            return;
        }
        // This is the only call to applyDamage, so particles are always on and reaction
        // suppression is always off on this path.
        applyDamage(target, owner, BleedingHelper.resolveOriginSpell(target), safeAmplifier + 1, true, false);
    }

    private static void applyDamage(@NotNull LivingEntity target,
                                     @Nullable LivingEntity owner,
                                     @Nullable Spell originSpell,
                                     int requestedLevel,
                                     boolean emitEffectParticles,
                                     boolean suppressReaction) {
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Re-clamps the level so the balance table is never queried outside 1..255.
        int levelNumber = Math.max(1, Math.min(255, requestedLevel));
        float pulseBase = SpellBalanceTable.bleedingPulseBase(levelNumber);
        // Spell scaling needs both an owner and an origin spell. If either is missing, the
        // unscaled table value is used.
        float scaledBase = owner != null && originSpell != null
                ? SpellScalingHelper.scaledDamageFloat(owner, originSpell, pulseBase)
                : pulseBase;
        DamageSource source = BleedingHelper.trueDamageSource(target, owner);
        if (originSpell != null) {
            SpellDamageSourceHelper.markOrigin(source, originSpell);
        }
        applyTrueDamage(target, source, scaledBase, levelNumber, emitEffectParticles, suppressReaction);
    }

    private static void applyTrueDamage(@NotNull LivingEntity target,
                                           DamageSource source,
                                           float scaledBase,
                                           int levelNumber,
                                           boolean emitEffectParticles,
                                           boolean suppressReaction) {
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // A zero or negative product, for example from a zero multiplier, skips both the hit and
        // the particles.
        float trueDamage = scaledBase * BloodCultivationArtHandler.bleedingDamageMultiplier(target);
        if (trueDamage <= 0.0F) {
            return;
        }
        // Snapshot hurt state so the pulse bypasses invulnerability frames without resetting them
        int oldInvulnerable = target.f_19802_;
        int oldHurtTime = target.f_20916_;
        float oldLastHurt = readLastHurt(target);
        boolean oldSilent = target.m_20067_();
        Vec3 oldVelocity = target.m_20184_();
        boolean oldImpulse = target.f_19812_;
        boolean oldHurtMarked = target.f_19864_;
        target.f_19802_ = 0;
        target.f_20916_ = 0;
        target.m_20225_(true);
        // The finally block restores the snapshots even if the hurt call throws. readLastHurt runs
        // before any field is zeroed, so a failure there leaves the target untouched.
        try {
            target.m_6469_(source, trueDamage);
        } finally {
            target.m_20225_(oldSilent);
            target.f_19802_ = oldInvulnerable;
            writeLastHurt(target, oldLastHurt);
            // Keeps the larger value, so a pulse can lengthen but never shorten a hurt time
            // already running. For example, old 7 and new 10 stays 10.
            target.f_20916_ = Math.max(target.f_20916_, oldHurtTime);
            // Velocity and the two flags are put back only when suppression is requested.
            // Otherwise any change the hurt call made to them stays.
            if (suppressReaction) {
                target.m_20256_(oldVelocity);
                target.f_19812_ = oldImpulse;
                target.f_19864_ = oldHurtMarked;
            }
        }
        if (emitEffectParticles) {
            // Spawns level+2 drops capped at 12, so level 1 gives 3 and level 10 or higher gives
            // 12. They are spread around a point at 82% of the target's height.
            level.m_8767_(ModParticles.BLEEDING_DROP.get(),
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.82D, target.m_20189_(),
                    Math.min(12, levelNumber + 2),
                    target.m_20205_() * 0.28D, target.m_20206_() * 0.22D, target.m_20205_() * 0.28D, 0.02D);
        }
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // True only for positive multiples of 20: 40 passes, while 39 and 0 do not.
        return duration > 0 && duration % 20 == 0;
    }

    private static float readLastHurt(LivingEntity target) {
        try {
            return LAST_HURT_FIELD.getFloat(target);
        } catch (IllegalAccessException inaccessible) {
            // Rethrown unchecked, so the tick path needs no checked-exception handling.
            throw new IllegalStateException("Unable to snapshot LivingEntity damage cooldown", inaccessible);
        }
    }

    private static void writeLastHurt(LivingEntity target, float value) {
        try {
            LAST_HURT_FIELD.setFloat(target, value);
        } catch (IllegalAccessException inaccessible) {
            throw new IllegalStateException("Unable to restore LivingEntity damage cooldown", inaccessible);
        }
    }
}
