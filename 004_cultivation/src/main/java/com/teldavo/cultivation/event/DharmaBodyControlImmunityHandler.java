/*
 * Blocks and strips crowd-control from entities whose Dharma Body is active, as reported by
 * DharmaBodyManifestationHandler.hasActiveState. A highest-priority listener denies listed control
 * effects before they are applied. cleanse removes controls already present: it asks each
 * technique handler to release the target, removes listed effects, and collects the released kinds
 * into a CleanseResult. cleanseForActivation runs the exhaustive pass, enforceActiveInvariant runs
 * the lighter pass gated on the active state, and hasCleansableControl probes the same sources
 * without changing anything.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.registry.ModEffects;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DharmaBodyControlImmunityHandler {

    public enum ControlKind {
        SPIRIT_LOCK,
        ICE_LANCE_SHELL,
        PERMAFROST_DOMAIN,
        GLACIER_BURIAL,
        VERDANT_BIND,
        VANILLA_FREEZE,
        WATER_PRISON,
        SOUL_HOOK,
        WITHER_TOUCH_RESTRAINT,
        PALM_THUNDER_STUN,
        LIFE_BALANCE_CHANNEL,
        MERIDIAN_FROZEN,
        ROOTED,
        GRAVITY_SUPPRESSION,
        MOVEMENT_SLOWDOWN,
        ACTION_SLOWDOWN,
        BLINDNESS,
        CONFUSION,
        FORCED_MOVEMENT,
        TIME_STASIS
    }

    private DharmaBodyControlImmunityHandler() {}

    /**
     * Every kind except TIME_STASIS counts as immune whenever the body state is active. A null
     * argument or a level with f_46443_ set yields false, so callers there never see immunity.
     */
    public static boolean isImmune(@Nullable LivingEntity target, ControlKind kind) {
        if (target == null || kind == null || kind == ControlKind.TIME_STASIS
                || target.m_9236_().f_46443_) return false;
        return DharmaBodyManifestationHandler.hasActiveState(target);
    }

    /**
     * Runs the exhaustive cleanse, so bindings and water prisons are dispelled without first
     * checking for them. The null and non-ServerLevel cases return the shared empty result, never
     * null.
     */
    public static CleanseResult cleanseForActivation(@Nullable LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_
                || !(target.m_9236_() instanceof ServerLevel level)) {
            return CleanseResult.EMPTY;
        }
        return cleanse(level, target, true);
    }

    /**
     * Read-only probe that returns at the first source reporting a control. It does not look at
     * the body state, so it reports controls on any server-level living target.
     */
    public static boolean hasCleansableControl(@Nullable LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_
                || !(target.m_9236_() instanceof ServerLevel)) return false;
        return SpiritUnbindingHandler.hasAnyBinding(target)
                || target.m_146888_() > 0
                || WaterPrisonHandler.hasPrisonAuthority(target)
                || SoulHookHandler.hasActiveTarget(target)
                || WitherTouchHandler.hasIncomingGrip(target)
                || PalmThunderHandler.hasStunRuntime(target)
                || LifeBalanceHandler.hasTargetControl(target)
                || hasBlockedControlEffect(target);
    }

    /**
     * Uses the non-exhaustive pass, which calls the binding and prison removers only when their
     * has-checks report something. The other handlers are asked to clear in both modes.
     */
    public static CleanseResult enforceActiveInvariant(@Nullable LivingEntity target) {
        if (target == null || !DharmaBodyManifestationHandler.hasActiveState(target)
                || !(target.m_9236_() instanceof ServerLevel level)) return CleanseResult.EMPTY;
        return cleanse(level, target, false);
    }

    private static CleanseResult cleanse(ServerLevel level, LivingEntity target, boolean exhaustive) {
        EnumSet<ControlKind> cleared = EnumSet.noneOf(ControlKind.class);
        // Read before bindings are dispelled, so VANILLA_FREEZE is still reported if dispelling
        // already brought the m_146888_ counter to zero. The recheck then zeroes it through
        // m_146917_ only while it is still positive.
        boolean wasFrozen = target.m_146888_() > 0;

        if (exhaustive || SpiritUnbindingHandler.hasAnyBinding(target)) {
            for (SpiritUnbindingHandler.Binding binding:
                    SpiritUnbindingHandler.dispelAllBindings(level, target)) {
                cleared.add(fromBinding(binding));
            }
        }

        if (wasFrozen) {
            if (target.m_146888_() > 0) target.m_146917_(0);
            cleared.add(ControlKind.VANILLA_FREEZE);
        }

        // WATER_PRISON is reported only when discardPrisonsForTarget, keyed by the target's
        // m_20148_ id, returns a count above 0. A count of 0 leaves it out, even in exhaustive
        // mode.
        if ((exhaustive || WaterPrisonHandler.hasPrisonAuthority(target))
                && WaterPrisonHandler.discardPrisonsForTarget(level, target.m_20148_()) > 0) {
            cleared.add(ControlKind.WATER_PRISON);
        }
        if (SoulHookHandler.clearTargetRuntime(target)) cleared.add(ControlKind.SOUL_HOOK);
        if (WitherTouchHandler.clearTargetControl(target)) {
            cleared.add(ControlKind.WITHER_TOUCH_RESTRAINT);
        }
        if (PalmThunderHandler.clearTargetControl(target)) {
            cleared.add(ControlKind.PALM_THUNDER_STUN);
        }
        if (LifeBalanceHandler.clearTargetControl(target)) {
            cleared.add(ControlKind.LIFE_BALANCE_CHANNEL);
        }

        // Because cleared is a set, a kind already added by a binding, such as MERIDIAN_FROZEN, is
        // listed once. FROZEN reports ICE_LANCE_SHELL, and both f_19597_ and BLOOD_MIST_SLOW
        // report MOVEMENT_SLOWDOWN.
        clearControlEffect(target, ModEffects.MERIDIAN_FROZEN.get(),
                ControlKind.MERIDIAN_FROZEN, cleared);
        clearControlEffect(target, ModEffects.FROZEN.get(),
                ControlKind.ICE_LANCE_SHELL, cleared);
        clearControlEffect(target, ModEffects.ROOTED.get(),
                ControlKind.ROOTED, cleared);
        clearControlEffect(target, ModEffects.GRAVITY_SUPPRESSION.get(),
                ControlKind.GRAVITY_SUPPRESSION, cleared);
        clearControlEffect(target, MobEffects.f_19597_,
                ControlKind.MOVEMENT_SLOWDOWN, cleared);
        clearControlEffect(target, MobEffects.f_19599_,
                ControlKind.ACTION_SLOWDOWN, cleared);
        clearControlEffect(target, MobEffects.f_19610_,
                ControlKind.BLINDNESS, cleared);
        clearControlEffect(target, MobEffects.f_19604_,
                ControlKind.CONFUSION, cleared);
        clearControlEffect(target, ModEffects.BLOOD_MIST_SLOW.get(),
                ControlKind.MOVEMENT_SLOWDOWN, cleared);

        return cleared.isEmpty() ? CleanseResult.EMPTY : new CleanseResult(cleared);
    }

    private static void clearControlEffect(LivingEntity target, MobEffect effect,
                                           ControlKind kind, EnumSet<ControlKind> cleared) {
        // The kind is added only when m_21023_ finds the effect and m_21195_ returns true. An
        // absent or unremoved effect leaves cleared unchanged.
        if (target.m_21023_(effect) && target.m_21195_(effect)) cleared.add(kind);
    }

    /**
     * A switch expression with no default must cover every Binding constant, so adding a constant
     * to Binding fails compilation until it is mapped here.
     */
    private static ControlKind fromBinding(SpiritUnbindingHandler.Binding binding) {
        return switch (binding) {
            case SPIRIT_LOCK -> ControlKind.SPIRIT_LOCK;
            case ICE_LANCE_SHELL -> ControlKind.ICE_LANCE_SHELL;
            case PERMAFROST_DOMAIN -> ControlKind.PERMAFROST_DOMAIN;
            case GLACIER_BURIAL -> ControlKind.GLACIER_BURIAL;
            case VERDANT_BIND -> ControlKind.VERDANT_BIND;
            case MERIDIAN_FROZEN -> ControlKind.MERIDIAN_FROZEN;
        };
    }

    /**
     * Identity comparisons against the registered instances. This list drives both the
     * applicability veto and hasCleansableControl.
     */
    private static boolean isBlockedControlEffect(MobEffect effect) {
        return effect == MobEffects.f_19597_
                || effect == MobEffects.f_19599_
                || effect == MobEffects.f_19610_
                || effect == MobEffects.f_19604_
                || effect == ModEffects.MERIDIAN_FROZEN.get()
                || effect == ModEffects.FROZEN.get()
                || effect == ModEffects.ROOTED.get()
                || effect == ModEffects.GRAVITY_SUPPRESSION.get()
                || effect == ModEffects.PALM_THUNDER_STUN.get()
                || effect == ModEffects.BLOOD_MIST_SLOW.get();
    }

    private static boolean hasBlockedControlEffect(LivingEntity target) {
        return target.m_21220_().stream()
                .anyMatch(instance -> isBlockedControlEffect(instance.m_19544_()));
    }

    /**
     * HIGHEST priority runs this before lower-priority listeners. A DENY result on the Applicable
     * event keeps the effect off, and the veto happens only while the body state is active.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;
        MobEffect effect = event.getEffectInstance().m_19544_();
        // Time stasis effects are never denied by this handler.
        if (effect == ModEffects.TIME_STASIS.get()
                || effect == ModEffects.TIME_STASIS_FLOW.get()) return;
        if (DharmaBodyManifestationHandler.hasActiveState(target)
                && isBlockedControlEffect(effect)) {
            event.setResult(Event.Result.DENY);
        }
    }

    public record CleanseResult(Set<ControlKind> clearedKinds) {
        private static final CleanseResult EMPTY = new CleanseResult(Set.of());

        /**
         * Null or empty input collapses to Set.of(). Otherwise the kinds are copied into a fresh
         * EnumSet and wrapped, so later changes to the caller's set do not show through.
         */
        public CleanseResult {
            clearedKinds = clearedKinds == null || clearedKinds.isEmpty()
                    ? Set.of()
                    : Collections.unmodifiableSet(EnumSet.copyOf(clearedKinds));
        }

        public boolean cleared(ControlKind kind) {
            return clearedKinds.contains(kind);
        }

        public boolean changed() { return !clearedKinds.isEmpty(); }
    }
}
