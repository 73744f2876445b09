/*
 * Keeps a Dharma body caster free of control while the manifestation is active, reading the active
 * flag from DharmaBodyManifestationHandler. cleanseForActivation runs a full cleanse at start-up,
 * enforceActiveInvariant repeats a lighter cleanse while active, and hasCleansableControl probes
 * the same sources without changing anything. A cleanse asks the spirit-binding, water-prison,
 * soul-hook, wither-touch, palm-thunder and life-balance handlers to drop their hold on the
 * target. It then removes listed effects and reports the cleared kinds in a CleanseResult.
 * onEffectApplicable stops new listed effects from landing, and isImmune answers the same question
 * per kind for other code.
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

/**
 * 法相身激活期间的控制免疫：清除本体身上已有的控制状态，并拒绝新施加的控制效果。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DharmaBodyControlImmunityHandler {

    /**
     * 法相身可清除或免疫的控制种类。
     */
    public enum ControlKind {
        /**
         * fromBinding maps spirit bindings onto the first five constants and MERIDIAN_FROZEN.
         * Cleanse reports other kinds from freeze ticks, handler clears and removed effects.
         */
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
        /** 时滞不在法相免疫范围内。 */
        TIME_STASIS
    }

    private DharmaBodyControlImmunityHandler() {
    }

    /** 服务端且法相激活时免疫除时滞外的所有控制种类。 */
    public static boolean isImmune(@Nullable LivingEntity target, ControlKind kind) {
        // A null kind returns false, and the client check stops client-side copies of the entity
        // from claiming immunity.
        return target != null
                && kind != null
                && kind != ControlKind.TIME_STASIS
                && !target.m_9236_().f_46443_
                && DharmaBodyManifestationHandler.hasActiveState(target);
    }

    /**
     * 启动时彻底清除已经落在本体身上的控制状态，并返回被清除的种类。
     */
    public static CleanseResult cleanseForActivation(@Nullable LivingEntity target) {
        // Returns the shared empty result on the client or for a null target. It does not require
        // the active state, and exhaustive mode dispels bindings and discards prisons without
        // probing first.
        if (target == null || target.m_9236_().f_46443_
                || !(target.m_9236_() instanceof ServerLevel serverLevel)) {
            return CleanseResult.EMPTY;
        }
        return cleanse(serverLevel, target, true);
    }

    /**
     * 检测本体身上是否存在可清除的控制，不做任何修改。
     */
    public static boolean hasCleansableControl(@Nullable LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_
                || !(target.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        // Checks run in order and stop at the first hit; they cover bindings, freeze ticks, each
        // handler's hold and any blocked effect.
        return SpiritUnbindingHandler.hasAnyBinding(target)
                || target.m_146888_() > 0
                || WaterPrisonHandler.hasPrisonAuthority(target)
                || SoulHookHandler.hasActiveTarget(target)
                || WitherTouchHandler.hasIncomingGrip(target)
                || PalmThunderHandler.hasStunRuntime(target)
                || LifeBalanceHandler.hasTargetControl(target)
                || hasBlockedControlEffect(target);
    }

    /** 法相激活期间再次清除控制状态（非彻底模式）。 */
    public static CleanseResult enforceActiveInvariant(@Nullable LivingEntity target) {
        // Unlike cleanseForActivation, this does nothing unless the manifestation is already
        // active.
        if (target == null
                || !DharmaBodyManifestationHandler.hasActiveState(target)
                || !(target.m_9236_() instanceof ServerLevel serverLevel)) {
            return CleanseResult.EMPTY;
        }
        return cleanse(serverLevel, target, false);
    }

    /** 一次清除中被移除的控制种类。 */
    public record CleanseResult(Set<ControlKind> clearedKinds) {
        private static final CleanseResult EMPTY = new CleanseResult(Set.of());

        public CleanseResult {
            // The empty check is needed because EnumSet.copyOf throws on an empty collection that
            // is not itself an EnumSet. A non-empty input is copied, so later changes to the
            // caller's set do not show through.
            clearedKinds = clearedKinds == null || clearedKinds.isEmpty()
                    ? Set.of()
                    : Collections.unmodifiableSet(EnumSet.copyOf(clearedKinds));
        }

        public boolean cleared(ControlKind kind) {
            return clearedKinds.contains(kind);
        }

        public boolean changed() {
            return !clearedKinds.isEmpty();
        }
    }

    private static CleanseResult cleanse(ServerLevel level, LivingEntity target, boolean exhaustive) {
        EnumSet<ControlKind> cleared = EnumSet.noneOf(ControlKind.class);
        // Freeze is sampled before bindings are dispelled, so VANILLA_FREEZE is still reported if
        // dispelling alone thawed the target.
        boolean wasFrozen = target.m_146888_() > 0;

        // Light mode dispels only when a binding is present, and each returned binding is recorded
        // under its kind.
        if (exhaustive || SpiritUnbindingHandler.hasAnyBinding(target)) {
            for (SpiritUnbindingHandler.Binding binding
                    : SpiritUnbindingHandler.dispelAllBindings(level, target)) {
                cleared.add(fromBinding(binding));
            }
        }
        if (wasFrozen) {
            // 驱散灵缚后若仍有原版冰冻刻数，则直接归零。
            if (target.m_146888_() > 0) {
                target.m_146917_(0);
            }
            cleared.add(ControlKind.VANILLA_FREEZE);
        }
        // WATER_PRISON is recorded only when at least one prison keyed by the target's UUID was
        // discarded.
        if ((exhaustive || WaterPrisonHandler.hasPrisonAuthority(target))
                && WaterPrisonHandler.discardPrisonsForTarget(level, target.m_20148_()) > 0) {
            cleared.add(ControlKind.WATER_PRISON);
        }
        // These four handler clears run in both modes, and a true result is taken as something
        // cleared.
        if (SoulHookHandler.clearTargetRuntime(target)) {
            cleared.add(ControlKind.SOUL_HOOK);
        }
        if (WitherTouchHandler.clearTargetControl(target)) {
            cleared.add(ControlKind.WITHER_TOUCH_RESTRAINT);
        }
        if (PalmThunderHandler.clearTargetControl(target)) {
            cleared.add(ControlKind.PALM_THUNDER_STUN);
        }
        if (LifeBalanceHandler.clearTargetControl(target)) {
            cleared.add(ControlKind.LIFE_BALANCE_CHANNEL);
        }
        clearControlEffect(target, ModEffects.MERIDIAN_FROZEN.get(),
                ControlKind.MERIDIAN_FROZEN, cleared);
        clearControlEffect(target, ModEffects.ROOTED.get(), ControlKind.ROOTED, cleared);
        clearControlEffect(target, ModEffects.GRAVITY_SUPPRESSION.get(),
                ControlKind.GRAVITY_SUPPRESSION, cleared);
        clearControlEffect(target, MobEffects.f_19597_, ControlKind.MOVEMENT_SLOWDOWN, cleared);
        clearControlEffect(target, MobEffects.f_19599_, ControlKind.ACTION_SLOWDOWN, cleared);
        clearControlEffect(target, MobEffects.f_19610_, ControlKind.BLINDNESS, cleared);
        clearControlEffect(target, MobEffects.f_19604_, ControlKind.CONFUSION, cleared);
        // Blood mist slow reports as MOVEMENT_SLOWDOWN, so the set holds one entry even when both
        // slows were removed.
        clearControlEffect(target, ModEffects.BLOOD_MIST_SLOW.get(),
                ControlKind.MOVEMENT_SLOWDOWN, cleared);
        return cleared.isEmpty()
                ? CleanseResult.EMPTY
                : new CleanseResult(cleared);
    }

    private static void clearControlEffect(LivingEntity target, MobEffect effect,
                                           ControlKind kind, EnumSet<ControlKind> cleared) {
        // Removal is tried only when the effect is present, and the kind is recorded only if
        // removal reports success.
        if (target.m_21023_(effect) && target.m_21195_(effect)) {
            cleared.add(kind);
        }
    }

    private static ControlKind fromBinding(SpiritUnbindingHandler.Binding binding) {
        // The switch has no default, so adding a Binding constant without a case here fails to
        // compile.
        return switch (binding) {
            case SPIRIT_LOCK -> ControlKind.SPIRIT_LOCK;
            case ICE_LANCE_SHELL -> ControlKind.ICE_LANCE_SHELL;
            case PERMAFROST_DOMAIN -> ControlKind.PERMAFROST_DOMAIN;
            case GLACIER_BURIAL -> ControlKind.GLACIER_BURIAL;
            case VERDANT_BIND -> ControlKind.VERDANT_BIND;
            case MERIDIAN_FROZEN -> ControlKind.MERIDIAN_FROZEN;
        };
    }

    private static boolean isBlockedControlEffect(MobEffect effect) {
        // This list drives both the denial in onEffectApplicable and the detection in
        // hasBlockedControlEffect.
        return effect == MobEffects.f_19597_
                || effect == MobEffects.f_19599_
                || effect == MobEffects.f_19610_
                || effect == MobEffects.f_19604_
                || effect == ModEffects.MERIDIAN_FROZEN.get()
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
     * 以最高优先级拒绝法相激活期间新施加的控制效果；时滞效果不在此拦截。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity target = event.getEntity();
        // Events on the client are left untouched, so the decision is made on the server.
        if (target.m_9236_().f_46443_) {
            return;
        }
        MobEffect effect = event.getEffectInstance().m_19544_();
        // Time stasis effects pass before the active check, so nothing here ever denies them.
        if (effect == ModEffects.TIME_STASIS.get()
                || effect == ModEffects.TIME_STASIS_FLOW.get()) {
            return;
        }
        if (DharmaBodyManifestationHandler.hasActiveState(target) && isBlockedControlEffect(effect)) {
            // Only DENY is ever set; other effects keep whatever result other listeners give.
            event.setResult(Event.Result.DENY);
        }
    }
}
