/*
 * Lets a living caster pin one target under an ink seal entity, and tracks each live seal in two
 * static maps: one keyed by the caster's UUID and one keyed by the target's UUID. A cast checks
 * the target, spawns the seal, and only then records it in both maps. While the seal ticks it
 * keeps those entries current, and each tick of the target asks the seal to hold it in place.
 * Removing a seal drops it from both maps, and a server stop empties them. Players enter through
 * beginPlayer, which also pays the qi cost and sets charging state.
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
    private static final Map<UUID, InkSealEntity> TARGETS = new HashMap<>();
    private static final Map<UUID, InkSealEntity> OWNERS = new HashMap<>();

    private InkSealHandler() {
    }

    /**
     * Returns the seal through the target map, but only after isSealed confirms that the seal is
     * live and in the target's level.
     */
    public static InkSealEntity sealFor(Entity target) {
        return isSealed(target) ? TARGETS.get(target.m_20148_()) : null;
    }

    /**
     * Lists seals from the owner map that are not removed and belong to the given level, so a seal
     * in another dimension is never returned.
     */
    public static List<InkSealEntity> controllers(ServerLevel level) {
        return OWNERS.values().stream().filter(seal -> !seal.m_213877_() && seal.m_9236_() == level).toList();
    }

    /**
     * Looks the seal up by owner UUID. A stale entry, meaning a removed seal or one in a different
     * level from the owner, yields null, so cast treats the caster as free to seal again.
     */
    public static InkSealEntity active(Entity owner) {
        InkSealEntity seal = owner == null ? null : OWNERS.get(owner.m_20148_());
        return seal != null && !seal.m_213877_() && seal.m_9236_() == owner.m_9236_() ? seal : null;
    }

    /**
     * Squared distance 256 limits the range to 16 blocks, the same reach findTarget casts its ray
     * over. The line-of-sight check comes last, after the cheaper and protection checks.
     */
    public static boolean canSelectTarget(LivingEntity caster, LivingEntity target) {
        return caster != null && target != null && caster != target && target.m_6084_() && !target.m_5833_()
                && caster.m_9236_() == target.m_9236_() && caster.m_20280_(target) <= 256.0
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SectCombatHandler.canTargetOffensiveEffect(caster, target)
                && !SpiritUnbindingHandler.isWarded(target)
                && !DharmaBodyControlImmunityHandler.isImmune(target, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)
                && caster.m_142582_(target);
    }

    /**
     * Casts a 16-block ray from the eyes along the look vector and returns the selectable living
     * entity whose slightly enlarged box the ray enters first, or null.
     */
    public static LivingEntity findTarget(LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        Vec3 eye = caster.m_146892_();
        Vec3 end = eye.m_82549_(caster.m_20154_().m_82490_(16.0));
        // Gives up if the ray's chunks are not loaded, so the block clip and the entity search
        // never touch unloaded terrain.
        if (!level.m_46832_(BlockPos.m_274446_(eye), BlockPos.m_274446_(end))) {
            return null;
        }
        // Shortens the ray to the first block collider it meets, so entities behind a wall cannot
        // be picked.
        end = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster)).m_82450_();
        LivingEntity best = null;
        // Starts from the squared length of the clipped ray, so only hits nearer than the blocking
        // point replace the current best.
        double distance = eye.m_82557_(end);
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, new AABB(eye, end).m_82400_(0.5),
                entity -> canSelectTarget(caster, entity))) {
            // Grows each candidate's box by 0.25 on every side, so a ray that just grazes a thin
            // entity still counts as a hit.
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(0.25).m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < distance) {
                distance = eye.m_82557_(hit.get());
                best = candidate;
            }
        }
        return best;
    }

    /**
     * The steps run in this order. First comes validation, including one seal per caster and one
     * per target. Next a shield can swallow the cast. Then binding status is applied, and only
     * then is the seal spawned and registered. Any failure returns false before the maps change.
     */
    public static boolean cast(LivingEntity caster, LivingEntity target, int duration) {
        if (!canSelectTarget(caster, target) || active(caster) != null || isSealed(target)) {
            return false;
        }
        if (PersonalSpiritShieldHandler.interceptDirectSpellHit(target, target.m_20191_().m_82399_(), 1.0F, caster)) {
            return false;
        }
        InkSealEntity seal = new InkSealEntity(caster.m_9236_(), caster, target);
        seal.configureLease(duration);
        // A non-positive duration is passed as -1, so the call from beginPlayer, whose duration is
        // 0, gives -1.
        if (!BindingControlStatus.maintain(seal, target, ModEffects.INK_SEAL.get(), duration > 0 ? duration : -1)) {
            return false;
        }
        if (!caster.m_9236_().m_7967_(seal)) {
            // A seal the level refused to add is discarded here, so it never reaches either map.
            seal.m_146870_();
            return false;
        }
        OWNERS.put(caster.m_20148_(), seal);
        TARGETS.put(target.m_20148_(), seal);
        Spell1546Lifecycle.notice(caster, "ink_started");
        return true;
    }

    /**
     * Qi is only checked before the cast. It is spent after cast succeeds, so a failed cast or the
     * lack of a target costs nothing.
     */
    public static boolean beginPlayer(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.getCurrentQi() < Spell.INK_SEAL.qiCost() || !cast(player, findTarget(player), 0)) {
            return false;
        }
        data.consumeQi(Spell.INK_SEAL.qiCost());
        data.setChargingSpellId(Spell.INK_SEAL.id());
        CapabilityEvents.syncToClient(player);
        return true;
    }

    /**
     * Ends whatever live seal the owner has. A player's charging slot is cleared only when it
     * holds the ink seal spell id, but the player is synced either way.
     */
    public static void release(LivingEntity owner) {
        finish(active(owner));
        if (owner instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                if (Spell.INK_SEAL.id().equals(data.getChargingSpellId())) {
                    data.clearCharging();
                }
                CapabilityEvents.syncToClient(player);
            });
        }
    }

    public static boolean isSealed(Entity target) {
        InkSealEntity seal = target == null ? null : TARGETS.get(target.m_20148_());
        return seal != null && !seal.m_213877_() && seal.m_9236_() == target.m_9236_();
    }

    /**
     * Unlike isSealed, this skips the level comparison, so it ends any seal that is not removed,
     * wherever the seal is.
     */
    public static boolean clearTarget(LivingEntity target) {
        InkSealEntity seal = TARGETS.get(target.m_20148_());
        if (seal == null || seal.m_213877_()) {
            return false;
        }
        finish(seal);
        return true;
    }

    /**
     * Writes both map entries again on each of the seal's ticks, so an entry dropped from a map is
     * restored while the seal still ticks.
     */
    public static void onControllerTick(InkSealEntity seal, LivingEntity target) {
        TARGETS.put(target.m_20148_(), seal);
        OWNERS.put(seal.ownerUuid(), seal);
    }

    /**
     * The owner is resolved before the discard, and the end notice goes out only if an owner is
     * still found.
     */
    public static void finish(InkSealEntity seal) {
        if (seal == null || seal.m_213877_()) {
            return;
        }
        LivingEntity owner = seal.resolveOwner();
        seal.m_146870_();
        if (owner != null) {
            Spell1546Lifecycle.notice(owner, "ink_ended");
        }
    }

    /**
     * Frees the target from the binding status first. It then removes entries by seal identity
     * rather than by key, so entries under any UUID that point at this seal are dropped.
     */
    public static void onRemoved(InkSealEntity seal) {
        BindingControlStatus.release(seal, seal.resolveTarget(), ModEffects.INK_SEAL.get());
        OWNERS.values().removeIf(value -> value == seal);
        TARGETS.values().removeIf(value -> value == seal);
    }

    /**
     * Runs only on the server, and only for entities whose target-map entry holds a seal that is
     * not removed.
     */
    @SubscribeEvent
    public static void hold(LivingEvent.LivingTickEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) {
            return;
        }
        InkSealEntity seal = TARGETS.get(target.m_20148_());
        if (seal == null || seal.m_213877_()) {
            return;
        }
        seal.holdTarget(target);
    }

    /**
     * Clears both static maps so that seals from a stopped server are not carried into the next
     * one.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        TARGETS.clear();
        OWNERS.clear();
    }
}
