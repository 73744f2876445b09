/*
 * Keeps two static lookups of ink seals, one keyed by the caster's UUID and one by the sealed
 * target's UUID, and uses them to decide who may be sealed and to drive each seal's hold. A cast
 * checks the pair and spawns an InkSealEntity, then registers it in both maps only after the spawn
 * succeeds; beginPlayer wraps this with the qi cost and charging state. Seals report back through
 * onControllerTick and onRemoved, which keep the maps in step with the entity. Lookups ignore
 * entries whose seal fails the m_213877_ check or sits in another level, so stale entries read as
 * no seal.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.InkSealEntity;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class InkSealHandler {
    /**
     * Keyed by target UUID; a target carries at most one seal here, because a later put replaces
     * the earlier one.
     */
    private static final Map<UUID, InkSealEntity> TARGETS = new HashMap<>();
    /**
     * Keyed by caster UUID; cast refuses a second seal while active finds one, so a caster holds
     * one seal at a time.
     */
    private static final Map<UUID, InkSealEntity> OWNERS = new HashMap<>();
    private InkSealHandler() { }

    public static InkSealEntity sealFor(Entity entity) { return isSealed(entity) ? TARGETS.get(entity.m_20148_()) : null; }

    public static List<InkSealEntity> controllers(ServerLevel level) {
        // Returns only seals in the given level that pass the m_213877_ check, as a new list, so
        // callers can finish seals while walking it without iterating the map itself.
        return OWNERS.values().stream().filter(s -> !s.m_213877_() && s.m_9236_() == level).toList();
    }

    public static InkSealEntity active(Entity owner) {
        InkSealEntity seal = owner == null ? null : OWNERS.get(owner.m_20148_());
        return seal != null && !seal.m_213877_() && seal.m_9236_() == owner.m_9236_() ? seal : null;
    }
    public static boolean canSelectTarget(LivingEntity caster, LivingEntity target) {
        return caster != null && target != null && caster != target
                && target.m_6084_() && !target.m_5833_() && caster.m_9236_() == target.m_9236_()
                && caster.m_20280_(target) <= 256
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SectCombatHandler.canTargetOffensiveEffect(caster, target)
                && !SpiritUnbindingHandler.isWarded(target)
                && !DharmaBodyControlImmunityHandler.isImmune(target,
                        DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, caster)
                && caster.m_142582_(target);
    }

    /**
     * Casts a ray from the caster's eye and returns the nearest entity passing canSelectTarget
     * whose slightly grown box the ray crosses; returns null off the server, outside loaded
     * chunks, or when nothing is hit.
     */
    public static LivingEntity findTarget(LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) return null;
        var eye = caster.m_146892_();
        var look = eye.m_82549_(caster.m_20154_().m_82490_(16));
        // Only search when the whole ray lies in loaded chunks.
        if (!level.m_46832_(BlockPos.m_274446_(eye), BlockPos.m_274446_(look))) return null;
        // The ray end is pulled back to the first block collider, with fluids ignored, so targets
        // behind walls fall beyond the search.
        look = level.m_45547_(new ClipContext(eye, look, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_82450_();
        LivingEntity best = null;
        // Because the best distance starts at the clipped end, a candidate counts only if the ray
        // hits it before stopping, and each closer hit lowers the bar.
        double distance = eye.m_82557_(look);
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, new AABB(eye, look).m_82400_(.5), entity -> canSelectTarget(caster, entity))) {
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(.25).m_82371_(eye, look);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < distance) {
                distance = eye.m_82557_(hit.get());
                best = candidate;
            }
        }
        return best;
    }

    public static boolean cast(LivingEntity caster, LivingEntity target, int customDurationTicks) {
        // Refuses when the caster already controls a seal or the target is already sealed, which
        // keeps both maps one-to-one.
        if (!canSelectTarget(caster, target) || active(caster) != null || isSealed(target)) return false;
        // A spirit shield may absorb the cast; this is treated like any other refusal, and no seal
        // is made.
        if (PersonalSpiritShieldHandler.interceptDirectSpellHit(target, target.m_20191_().m_82399_(), 1f, caster)) return false;
        InkSealEntity seal = new InkSealEntity(caster.m_9236_(), caster, target);
        // Lease choice, traced: with a custom 100 ticks the lease is controlTicks of 100. With
        // none, if controlTicks cuts the default lifetime short (say 200 down to 120), the lease
        // is 120. If it returns the full lifetime, the lease is 0 and is passed to maintain as -1.
        int defaultHold = RealmOpposition.controlTicks(caster, target, InkSealEntity.lifetimeTicks());
        int lease = customDurationTicks > 0 ? RealmOpposition.controlTicks(caster, target, customDurationTicks)
                : defaultHold < InkSealEntity.lifetimeTicks() ? defaultHold : 0;
        seal.configureLease(lease, customDurationTicks <= 0);
        if (!BindingControlStatus.maintain(seal, target, ModEffects.INK_SEAL.get(), lease > 0 ? lease : -1)) return false;
        // If the level rejects the spawn, the seal gets m_146870_ and neither map is touched, so
        // no entry points at an unspawned seal.
        if (!caster.m_9236_().m_7967_(seal)) {
            seal.m_146870_();
            return false;
        }
        OWNERS.put(caster.m_20148_(), seal);
        TARGETS.put(target.m_20148_(), seal);
        Spell1546Lifecycle.notice(caster, "ink_started");
        return true;
    }
    /**
     * Qi is checked first but spent only once cast succeeds; a null target from findTarget fails
     * canSelectTarget, so a miss costs nothing.
     */
    public static boolean beginPlayer(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.getCurrentQi() < Spell.INK_SEAL.qiCost() || !cast(player, findTarget(player), 0)) return false;
        data.consumeQi(Spell.INK_SEAL.qiCost());
        data.setChargingSpellId(Spell.INK_SEAL.id());
        CapabilityEvents.syncToClient(player);
        return true;
    }
    /**
     * Ends the owner's seal if there is one (finish accepts null). For a player, it clears the
     * charging id only when that id still names the ink seal, and syncs the client either way.
     */
    public static void release(LivingEntity owner) {
        finish(active(owner));
        if (owner instanceof ServerPlayer player) CultivationCapability.get(player).ifPresent(data -> {
            if (Spell.INK_SEAL.id().equals(data.getChargingSpellId())) data.clearCharging();
            CapabilityEvents.syncToClient(player);
        });
    }
    public static boolean isSealed(Entity entity) {
        InkSealEntity seal = entity == null ? null : TARGETS.get(entity.m_20148_());
        return seal != null && !seal.m_213877_() && seal.m_9236_() == entity.m_9236_();
    }

    /**
     * The target must be non-null; this returns true only when a seal was present and finish was
     * called on it.
     */
    public static boolean clearTarget(LivingEntity target) {
        InkSealEntity seal = TARGETS.get(target.m_20148_());
        if (seal == null || seal.m_213877_()) return false;
        finish(seal);
        return true;
    }

    /**
     * Puts both entries unconditionally, so entries emptied by stop or overwritten by another seal
     * come back on the next call from this seal.
     */
    public static void onControllerTick(InkSealEntity seal, LivingEntity target) {
        TARGETS.put(target.m_20148_(), seal);
        OWNERS.put(seal.ownerUuid(), seal);
    }
    public static void finish(InkSealEntity seal) {
        if (seal == null || seal.m_213877_()) return;
        // The owner is resolved before m_146870_, and the end notice goes only to an owner that
        // resolves.
        LivingEntity owner = seal.resolveOwner();
        seal.m_146870_();
        if (owner != null) Spell1546Lifecycle.notice(owner, "ink_ended");
    }

    /**
     * Entries are removed by matching this seal instance among the values, which drops it under
     * whatever UUID key it is stored.
     */
    public static void onRemoved(InkSealEntity seal) {
        BindingControlStatus.release(seal, seal.resolveTarget(), ModEffects.INK_SEAL.get());
        OWNERS.values().removeIf(value -> value == seal);
        TARGETS.values().removeIf(value -> value == seal);
    }

    @SubscribeEvent
    public static void hold(LivingEvent.LivingTickEvent event) {
        LivingEntity target = event.getEntity();
        // Holding runs only in levels with f_46443_ unset; there, any living entity with an entry
        // in TARGETS is held on every tick.
        if (target.m_9236_().f_46443_) return;
        InkSealEntity seal = TARGETS.get(target.m_20148_());
        if (seal != null && !seal.m_213877_()) seal.holdTarget(target);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        TARGETS.clear();
        OWNERS.clear();
    }
}
