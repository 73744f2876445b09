/*
 * Keeps the Frozen effect on an entity for as long as callers keep calling mirror. It re-adds a
 * 30-tick instance once 10 or fewer ticks remain, and waits 20 ticks before retrying after a
 * refused add. unmirror removes the effect under a SELF_REMOVING mark. Any other removal is
 * treated as a dispel and leads to a single deferred call to
 * SpiritUnbindingHandler.dispelFreezeBindings per entity. onEffectApplicable can veto Frozen for
 * warded, dharma-immune or frost-armored entities.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.registry.ModEffects;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Mirrors a freeze onto the Frozen effect through short, refreshed applications.
 *
 * <p>When the mirror is removed from outside, the matching freeze bindings are dispelled.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FrozenStatusMirrorHandler {
    public static final int MIRROR_DURATION_TICKS = 30;
    public static final int REFRESH_BELOW_TICKS = 10;
    public static final int DENIED_RETRY_TICKS = 20;
    private static final String DENIED_RETRY_TAG =
            "teldavo_cultivation.frozen_mirror_retry_at";
    /**
     * Entities whose Frozen removal is being made by this class. onEffectRemove ignores them.
     */
    private static final Set<UUID> SELF_REMOVING = new HashSet<>();
    /**
     * Entities that already have a dispel task queued, so repeated removals before it runs queue
     * only one task.
     */
    private static final Set<UUID> DISPEL_PENDING = new HashSet<>();

    private FrozenStatusMirrorHandler() {}

    private static MobEffect frozen() {
        return ModEffects.FROZEN.get();
    }

    public static void mirror(@Nullable LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_ || !target.m_6084_()) {
            return;
        }
        MobEffectInstance existing = target.m_21124_(frozen());
        // Refreshes only near expiry. A 30-tick instance is left alone until its m_19557_ value is
        // 10 or less, so a caller that mirrors every tick re-adds roughly every 20 ticks.
        if (existing != null && existing.m_19557_() > REFRESH_BELOW_TICKS) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        long now = target.m_9236_().m_46467_();
        // The wait applies only when no instance exists. An instance near expiry is refreshed
        // regardless of the tag.
        if (existing == null && data.m_128441_(DENIED_RETRY_TAG)
                && now < data.m_128454_(DENIED_RETRY_TAG)) {
            return;
        }
        boolean applied = target.m_7292_(new MobEffectInstance(
                frozen(), MIRROR_DURATION_TICKS, 0, false, false, true
        ));
        // An add refused at time 500 stores 520, so mirror does nothing until then. A successful
        // add clears the stored time.
        if (applied) {
            data.m_128473_(DENIED_RETRY_TAG);
        } else {
            data.m_128356_(DENIED_RETRY_TAG, now + DENIED_RETRY_TICKS);
        }
    }

    public static void unmirror(@Nullable LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_) {
            return;
        }
        // The retry tag is cleared even when no Frozen is present, so the next mirror call tries
        // at once.
        target.getPersistentData().m_128473_(DENIED_RETRY_TAG);
        if (!target.m_21023_(frozen())) {
            return;
        }
        // Marked so that onEffectRemove does not treat this removal as an outside dispel.
        UUID id = target.m_20148_();
        // add returns false when the id is already marked, as in a nested removal. Only the call
        // that added the mark removes it, leaving an outer mark in place.
        boolean marked = SELF_REMOVING.add(id);
        try {
            target.m_21195_(frozen());
        } finally {
            if (marked) {
                SELF_REMOVING.remove(id);
            }
        }
    }

    public static boolean isMirrored(@Nullable LivingEntity target) {
        return target != null && target.m_21023_(frozen());
    }

    /**
     * HIGHEST priority lets this veto run before lower-priority listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_
                || event.getEffectInstance().m_19544_() != frozen()) {
            return;
        }
        if (SpiritUnbindingHandler.isWarded(target)
                || DharmaBodyControlImmunityHandler.isDharmaImmune(
                        target, DharmaBodyControlImmunityHandler.ControlKind.ICE_LANCE_SHELL
                )
                || FrostMirrorArmorHandler.isActive(target)) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onEffectRemove(MobEffectEvent.Remove event) {
        if (event.getEffect() != frozen()) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target == null || target.m_9236_().f_46443_
                || !(target.m_9236_() instanceof ServerLevel)) {
            return;
        }
        UUID id = target.m_20148_();
        // Removals made by this class are ignored, and so is a second removal while a task is
        // still pending.
        if (SELF_REMOVING.contains(id) || !DISPEL_PENDING.add(id)) {
            return;
        }
        // The dispel runs later through the deferred queue. The captured entity is checked again
        // for m_6084_ and a server level when the task runs.
        DeferredServerTickQueue.schedule(() -> {
            DISPEL_PENDING.remove(id);
            if (!target.m_6084_() || !(target.m_9236_() instanceof ServerLevel level)) {
                return;
            }
            // Marked during the dispel so that any Frozen removal the dispel causes does not queue
            // another dispel.
            SELF_REMOVING.add(id);
            try {
                SpiritUnbindingHandler.dispelFreezeBindings(level, target);
            } finally {
                SELF_REMOVING.remove(id);
            }
        });
    }

    public static void clearForGameTest() {
        // Throws unless running on a GameTest server, so outside server stop the static sets can
        // only be reset there.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException(
                    "Frozen mirror GameTest seam used outside GameTest server"
            );
        }
        SELF_REMOVING.clear();
        DISPEL_PENDING.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops all marks and pending ids so that none carry over into the next server.
        SELF_REMOVING.clear();
        DISPEL_PENDING.clear();
    }
}
