/*
 * Applies a compiled status-effect talisman operation on the server: REGENERATION and SWIFTNESS
 * help a target, and POISON harms one. execute validates its inputs, picks a target through
 * resolveTarget, re-checks offensive picks in commitOffensiveTarget, then applies the effect,
 * optional poison damage, an optional cleanse and proliferation to nearby entities. Fallback
 * targeting and proliferation both sort by squared distance, then by the m_20148_ key, and both
 * use hasLoadedLineOfSight, so ties always resolve in the same order. cleanse,
 * findOffensiveFallback and poisonDirectDamage are non-private entry points that share these
 * rules.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileSupport;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.network.PoisonMistVisualPacket;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public final class TalismanStatusEffectRuntime {
    private static final int REGENERATION_BASE_TICKS = 200;
    private static final int SWIFTNESS_BASE_TICKS = 600;
    private static final int POISON_BASE_TICKS = 200;
    private static final float POISON_DIRECT_BASE_DAMAGE = 2.0F;
    /**
     * Search radius in blocks; canQueryFallback compares squared distance against 144, turning the
     * inflated box into a sphere.
     */
    private static final double OFFENSIVE_FALLBACK_RADIUS = 12.0D;
    /**
     * Caps how many nearest candidates get a line-of-sight raycast; if the 64 nearest are all
     * blocked, no fallback is returned even when farther entities are visible.
     */
    private static final int MAX_OFFENSIVE_FALLBACK_CANDIDATES = 64;
    private static final DustParticleOptions BENEFICIAL_DUST = new DustParticleOptions(
        new Vector3f(0.20F, 0.86F, 0.32F),
        0.85F);

    private TalismanStatusEffectRuntime() {
    }

    /**
     * Returns true when at least one of these succeeded: the effect was accepted, poison damage
     * landed, one harmful effect was cleansed, or proliferation reached an entity. Feedback plays
     * on the primary target only in that case.
     */
    static boolean execute(
        ServerLevel level,
        LivingEntity caster,
        @Nullable LivingEntity contextTarget,
        boolean hadContextTarget,
        TalismanUseMode mode,
        Vec3 origin,
        CompiledTalismanOperation.StatusEffect operation,
        TalismanExecutionSource source
    ) {
        if (level == null
            || caster == null
            || !caster.m_6084_()
            || operation == null
            || caster.m_9236_() != level
            || mode == null
            || source == null
            || !TalismanExecutor.finite(origin)) {
            return false;
        }
        // Only POISON counts as offensive; every other type takes the beneficial path and never
        // deals damage.
        boolean offensive = operation.type() == TalismanManifestationType.POISON;
        TargetSelection selection = resolveTarget(
            level, caster, contextTarget, hadContextTarget, mode, origin, offensive);
        LivingEntity target = selection == null ? null : selection.target();
        if (target == null
            || !target.m_6084_()
            || target.m_9236_() != level
            || !SoulStateHandler.canOrdinaryAffect(caster, target)) {
            return false;
        }
        // Runs before anything is applied, so a target refused by the stricter commit rules gets
        // neither effect nor damage.
        if (offensive && !commitOffensiveTarget(caster, selection)) {
            return false;
        }

        EffectSpec effect = effectSpec(operation.type());
        // Duration is the base ticks times the duration multiplier, bounded to 1..12000. For
        // example, POISON's 200 ticks with a multiplier of 3 gives 600.
        int duration = Mth.m_14045_(
            effect.baseDuration() * operation.modifiers().durationMultiplier(),
            1,
            12_000);
        // The potency bonus becomes the effect amplifier, bounded to 0..4, so a bonus of 7 still
        // yields amplifier 4.
        int amplifier = Mth.m_14045_(operation.modifiers().potencyBonus(), 0, 4);
        boolean effectAccepted = target.m_147207_(new MobEffectInstance(
            effect.effect(),
            duration,
            amplifier,
            false,
            true,
            true), caster);
        boolean damageAccepted = offensive && applyPoisonDamage(caster, target, operation);
        // Cleansing is only attempted on beneficial casts that carry the CLEANSE evolution, and it
        // removes at most one effect from the primary target.
        boolean cleansed = !offensive
            && operation.modifiers().has(TalismanEvolutionType.CLEANSE)
            && cleanseOne(target);
        int proliferated = proliferate(
            level, caster, target, origin, offensive, effect, duration, amplifier, operation);
        if (!effectAccepted && !damageAccepted && !cleansed && proliferated == 0) {
            return false;
        }
        emitFeedback(level, caster, target, offensive);
        return true;
    }

    /**
     * Returns null when nothing should be hit. A context target that was supplied but is now null
     * aborts instead of retargeting. An offensive cast with a rejected context target gets no
     * fallback search.
     */
    @Nullable
    private static TargetSelection resolveTarget(
        ServerLevel level,
        LivingEntity caster,
        @Nullable LivingEntity contextTarget,
        boolean hadContextTarget,
        TalismanUseMode mode,
        Vec3 origin,
        boolean offensive
    ) {
        if (hadContextTarget && contextTarget == null) {
            return null;
        }
        if (!offensive) {
            // Beneficial effects go to the context target only in ACTIVE mode; otherwise the
            // caster receives them.
            LivingEntity beneficial = mode == TalismanUseMode.ACTIVE && contextTarget != null
                ? contextTarget : caster;
            return new TargetSelection(beneficial, false);
        }
        if (canUseDirectOffensiveTarget(level, caster, contextTarget)) {
            return new TargetSelection(contextTarget, false);
        }
        if (hadContextTarget) {
            return null;
        }
        LivingEntity fallback = findOffensiveFallback(level, caster, origin);
        // The true flag marks a fallback pick, which makes commitOffensiveTarget also reject
        // entities friendly to the caster.
        return fallback == null ? null : new TargetSelection(fallback, true);
    }

    private static boolean canUseDirectOffensiveTarget(
        ServerLevel level,
        LivingEntity caster,
        @Nullable LivingEntity target
    ) {
        return target != null
            && target != caster
            && target.m_6084_()
            && target.m_9236_() == level
            && SoulStateHandler.canOrdinaryAffect(caster, target)
            && !SummonOwnerRules.isOwnCreatureOrMount(caster, target)
            && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, caster)
            && SectCombatHandler.canTargetOffensiveEffect(caster, target);
    }

    @Nullable
    static LivingEntity findOffensiveFallback(ServerLevel level, LivingEntity caster, Vec3 origin) {
        if (level == null
            || caster == null
            || !caster.m_6084_()
            || caster.m_9236_() != level
            || !TalismanExecutor.finite(origin)) {
            return null;
        }
        // The box is a cube of half-size 12 around origin; canQueryFallback trims it to a sphere.
        AABB search = new AABB(origin, origin).m_82400_(OFFENSIVE_FALLBACK_RADIUS);
        return level.m_6443_(
                LivingEntity.class,
                search,
                candidate -> canQueryFallback(level, caster, origin, candidate))
            .stream()
            .sorted(Comparator
                .comparingDouble((LivingEntity candidate) -> candidate
                    .m_20182_()
                    .m_82557_(origin))
                .thenComparing(Entity::m_20148_))
            .limit(MAX_OFFENSIVE_FALLBACK_CANDIDATES)
            .filter(candidate -> hasLoadedLineOfSight(level, caster, origin, candidate))
            .findFirst()
            .orElse(null);
    }

    private static boolean canQueryFallback(
        ServerLevel level,
        LivingEntity caster,
        Vec3 origin,
        LivingEntity candidate
    ) {
        return candidate != caster
            && candidate.m_6084_()
            && candidate.m_9236_() == level
            && candidate.m_20182_().m_82557_(origin) <= OFFENSIVE_FALLBACK_RADIUS * OFFENSIVE_FALLBACK_RADIUS
            && SoulStateHandler.canOrdinaryAffect(caster, candidate)
            && !SummonOwnerRules.isFriendlyTo(caster, candidate)
            && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(candidate, caster)
            && SectCombatHandler.canTargetOffensiveEffect(caster, candidate);
    }

    /**
     * The path must pass TalismanProjectileSupport.isMotionPathLoaded before the block clip is
     * run. Only a MISS, meaning no collider block between origin and the candidate's box center,
     * counts as visible. Fluids are ignored.
     */
    private static boolean hasLoadedLineOfSight(
        ServerLevel level,
        LivingEntity caster,
        Vec3 origin,
        LivingEntity candidate
    ) {
        Vec3 targetCenter = candidate.m_20191_().m_82399_();
        if (!TalismanProjectileSupport.isMotionPathLoaded(level, origin, targetCenter)) {
            return false;
        }
        HitResult obstruction = level.m_45547_(new ClipContext(
            origin,
            targetCenter,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            caster));
        return obstruction.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Second gate for offensive targets. It uses SectCombatHandler.canApplyOffensiveEffect rather
     * than the targeting check. The friendliness test applies only to automatic picks, so an
     * explicitly chosen friendly target can still pass.
     */
    private static boolean commitOffensiveTarget(LivingEntity caster, TargetSelection selection) {
        LivingEntity target = selection.target();
        return target != caster
            && !SummonOwnerRules.isOwnCreatureOrMount(caster, target)
            && (!selection.automatic() || !SummonOwnerRules.isFriendlyTo(caster, target))
            && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, caster)
            && SoulStateHandler.canOrdinaryAffect(caster, target)
            && SectCombatHandler.canApplyOffensiveEffect(caster, target);
    }

    private static boolean applyPoisonDamage(
        LivingEntity caster,
        LivingEntity target,
        CompiledTalismanOperation.StatusEffect operation
    ) {
        // The scaled base damage is adjusted by the evolution modifiers for this target. A result
        // of zero or less skips the hit entirely and counts as not accepted.
        float amount = TalismanEvolutionHitRuntime.modifyDamage(
            operation.modifiers(),
            target,
            poisonDirectDamage(caster, operation));
        if (amount <= 0.0F || !(caster.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Health is captured before the hit so afterDamage can work from the damage actually
        // taken. afterDamage runs only when the hit was accepted.
        float healthBefore = target.m_21223_();
        boolean accepted = target.m_6469_(SpellDamageSourceHelper.directSpell(caster), amount);
        if (accepted) {
            TalismanEvolutionHitRuntime.afterDamage(
                level,
                caster,
                operation.modifiers(),
                target,
                healthBefore,
                true,
                target.m_20191_().m_82399_());
        }
        return accepted;
    }

    /**
     * Returns 0 for any non-POISON operation. Otherwise it scales the 2.0 base damage through the
     * VERDANT_BIND spell scaling, then multiplies by damageMultiplier in double precision.
     */
    static float poisonDirectDamage(
        LivingEntity caster,
        CompiledTalismanOperation.StatusEffect operation
    ) {
        if (caster == null
            || operation == null
            || operation.type() != TalismanManifestationType.POISON) {
            return 0.0F;
        }
        float scaled = SpellScalingHelper.scaledDamageFloat(
            caster, Spell.VERDANT_BIND, POISON_DIRECT_BASE_DAMAGE);
        double multiplied = (double) scaled * operation.modifiers().damageMultiplier();
        // Clamped to [0, Float.MAX_VALUE], so a negative multiplier gives 0 and a huge product
        // cannot overflow to infinity.
        return (float) Math.min(Float.MAX_VALUE, Math.max(0.0D, multiplied));
    }

    /**
     * REGENERATION and SWIFTNESS get their own effect and duration; every other type falls through
     * to the poison entry.
     */
    private static EffectSpec effectSpec(TalismanManifestationType type) {
        if (type == TalismanManifestationType.REGENERATION) {
            return new EffectSpec(MobEffects.f_19605_, REGENERATION_BASE_TICKS);
        }
        if (type == TalismanManifestationType.SWIFTNESS) {
            return new EffectSpec(MobEffects.f_19596_, SWIFTNESS_BASE_TICKS);
        }
        return new EffectSpec(MobEffects.f_19614_, POISON_BASE_TICKS);
    }

    private static void emitFeedback(
        ServerLevel level,
        LivingEntity caster,
        LivingEntity target,
        boolean offensive
    ) {
        if (offensive) {
            PoisonMistVisualPacket.sendTarget(
                level, target, 1.6F, 48, caster.m_20148_().hashCode());
        } else {
            // Spawns 14 beneficial dust particles around 55% of the target's height, spread in
            // proportion to its size.
            level.m_8767_(
                BENEFICIAL_DUST,
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.55D,
                target.m_20189_(),
                14,
                target.m_20205_() * 0.35D,
                target.m_20206_() * 0.30D,
                target.m_20205_() * 0.35D,
                0.01D);
        }
        // Both branches play the same sound; the offensive branch uses a lower pitch (0.78 against
        // 1.32). Passing null for the player means no listener is excluded.
        level.m_5594_(
            null,
            target.m_20183_(),
            SoundEvents.f_11772_,
            SoundSource.PLAYERS,
            0.48F,
            offensive ? 0.78F : 1.32F);
    }

    private static int proliferate(
        ServerLevel level,
        LivingEntity caster,
        LivingEntity primary,
        Vec3 origin,
        boolean offensive,
        EffectSpec effect,
        int duration,
        int amplifier,
        CompiledTalismanOperation.StatusEffect operation
    ) {
        // Two extra targets per PROLIFERATE application, capped at six: 1 application gives 2, 2
        // gives 4, and 3 or more give 6. Zero applications returns at once.
        int applications = operation.modifiers().applications(
            TalismanEvolutionType.PROLIFERATE);
        int limit = Math.min(6, applications * 2);
        if (limit <= 0) {
            return 0;
        }
        // An 8-block cube around origin, without the distance trim used for fallback. Offensive
        // spreading reuses the direct-target rules and also excludes entities friendly to the
        // caster.
        List<LivingEntity> candidates = level.m_6443_(
            LivingEntity.class,
            new AABB(origin, origin).m_82400_(8.0D),
            candidate -> candidate != primary
                && candidate.m_6084_()
                && candidate.m_9236_() == level
                && SoulStateHandler.canOrdinaryAffect(caster, candidate)
                && (offensive
                    ? canUseDirectOffensiveTarget(level, caster, candidate)
                        && !SummonOwnerRules.isFriendlyTo(caster, candidate)
                    : isBeneficialCandidate(caster, candidate)));
        candidates.sort(Comparator
            .comparingDouble((LivingEntity candidate) -> candidate
                .m_20182_()
                .m_82557_(origin))
            .thenComparing(Entity::m_20148_));
        int applied = 0;
        for (LivingEntity candidate : candidates) {
            // Once the limit is reached, the remaining candidates are skipped without raycasts. A
            // blocked candidate does not use up a slot.
            if (applied >= limit || !hasLoadedLineOfSight(level, caster, origin, candidate)) {
                continue;
            }
            boolean accepted = candidate.m_147207_(new MobEffectInstance(
                effect.effect(),
                duration,
                amplifier,
                false,
                true,
                true), caster);
            if (offensive) {
                // The attempt counts if either the effect or the poison damage is accepted.
                accepted |= applyPoisonDamage(caster, candidate, operation);
            }
            if (!offensive && operation.modifiers().has(TalismanEvolutionType.CLEANSE)) {
                accepted |= cleanseOne(candidate);
            }
            // Only candidates where something took effect get feedback and count toward the limit.
            if (!accepted) {
                continue;
            }
            emitFeedback(level, caster, candidate, offensive);
            applied++;
        }
        return applied;
    }

    /**
     * Beneficial spread reaches the caster, entities friendly to the caster, and anyone the caster
     * may not target with offensive effects.
     */
    private static boolean isBeneficialCandidate(LivingEntity caster, LivingEntity candidate) {
        return candidate == caster
            || SummonOwnerRules.isFriendlyTo(caster, candidate)
            || !SectCombatHandler.canTargetOffensiveEffect(caster, candidate);
    }

    /**
     * Removes up to min(3, applications) listed harmful effects, one per pass, and stops at the
     * first pass that removes nothing. Returns the count; zero or negative applications give 0.
     */
    public static int cleanse(LivingEntity target, int applications) {
        int cleansed = 0;
        for (int index = 0; index < Math.min(3, applications); index++) {
            if (!cleanseOne(target)) {
                break;
            }
            cleansed++;
        }
        return cleansed;
    }

    /**
     * Picks the first active effect from the allowed set by the m_19481_ ordering, so repeated
     * calls remove effects in a fixed order. Returns false when none is present or removal fails.
     */
    private static boolean cleanseOne(LivingEntity target) {
        Set<MobEffect> allowed = Set.of(
            MobEffects.f_19614_,
            MobEffects.f_19615_,
            MobEffects.f_19597_,
            MobEffects.f_19613_,
            MobEffects.f_19599_,
            MobEffects.f_19610_,
            MobEffects.f_19612_,
            MobEffects.f_19604_,
            MobEffects.f_19620_,
            MobEffects.f_216964_);
        return target.m_21221_().keySet().stream()
            .filter(allowed::contains)
            .sorted(Comparator.comparing(MobEffect::m_19481_))
            .findFirst()
            .map(target::m_21195_)
            .orElse(false);
    }

    private record EffectSpec(MobEffect effect, int baseDuration) {
    }

    /**
     * automatic is true only for picks made by findOffensiveFallback.
     */
    private record TargetSelection(LivingEntity target, boolean automatic) {
    }
}
