/*
 * Picks one target for a block-anchored attachment. It gathers qualifying living entities in a
 * cube around the activation origin whose mid-height is more than 1.5 blocks above the origin,
 * sorts them nearest first with UUID as tie-break, keeps at most 64, and returns the first one
 * that is airborne, has enough observations and is reachable by a clear, loaded line of sight. The
 * caller owns the observation map across calls; it counts consecutive scans in which each entity
 * was airborne and is pruned on every call.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side anti-air target selection for block-anchored talisman
 * attachments, scanning all directions within {@link #ANTI_AIR_RANGE} blocks.
 */
public final class TalismanAttachmentTriggerRuntime {
    /**
     * Half-width of an axis-aligned cube, not a sphere radius, so the scan box is 64 blocks
     * across.
     */
    public static final double ANTI_AIR_RANGE = 32.0D;
    /**
     * Entities without their own flight must be seen airborne in this many consecutive scans
     * before they can be selected.
     */
    private static final int REQUIRED_TRANSIENT_AIR_OBSERVATIONS = 2;
    /**
     * Applied after sorting, so only the nearest 64 qualifying entities are considered.
     */
    private static final int MAX_CANDIDATES = 64;

    private TalismanAttachmentTriggerRuntime() {}

    @Nullable
    public static LivingEntity findAntiAirTarget(
            ServerLevel level, TalismanAttachmentEntity attachment,
            LivingEntity owner, Map<UUID, Integer> airborneObservations) {
        // Non-block anchors return before the map is pruned, leaving existing counts untouched.
        if (level == null || attachment == null || owner == null
                || airborneObservations == null
                || attachment.anchorKind()
                != TalismanAttachmentEntity.AnchorKind.BLOCK) {
            return null;
        }
        Vec3 origin = attachment.activationOrigin();
        AABB bounds = new AABB(origin, origin)
                .m_82377_(ANTI_AIR_RANGE, ANTI_AIR_RANGE, ANTI_AIR_RANGE);
        Set<UUID> observedNow = new HashSet<>();
        List<LivingEntity> candidates = level.m_6443_(
                        LivingEntity.class, bounds,
                        entity -> isAutomaticHostile(owner, entity)
                                && entity.m_20186_() + entity.m_20206_() * 0.5D
                                > origin.f_82480_ + 1.5D).stream()
                .sorted(Comparator.comparingDouble(
                                (LivingEntity entity) -> entity.m_20238_(origin))
                        .thenComparing((Function<LivingEntity, UUID>) Entity::m_20148_))
                .limit(MAX_CANDIDATES).toList();
        LivingEntity selected = null;
        for (LivingEntity candidate : candidates) {
            // Entities not airborne now are left out of observedNow, so their counts are dropped
            // below. Example: airborne on scan 1 (count 1, skipped), airborne on scan 2 (count 2,
            // eligible); one grounded scan in between restarts the count at 1.
            if (!isAirborne(level, candidate)) continue;
            observedNow.add(candidate.m_20148_());
            // The count grows even for natively flying entities, which ignore the threshold.
            int observations = airborneObservations.merge(
                    candidate.m_20148_(), 1, Integer::sum);
            // Same flight test as in isAirborne.
            boolean nativeFlight = candidate instanceof FlyingMob
                    || candidate instanceof Player player
                    && (player.m_150110_().f_35935_ || player.m_21255_())
                    || candidate instanceof WanderingCultivatorEntity npc
                    && npc.m_20068_();
            if (!nativeFlight
                    && observations < REQUIRED_TRANSIENT_AIR_OBSERVATIONS) {
                continue;
            }
            // The loop stops at the first visible target, so candidates after it are neither
            // counted nor kept this call and lose their counts in the prune.
            if (visibleLoaded(level, origin, candidate)) {
                selected = candidate;
                break;
            }
        }
        // Also drops entries for entities that left the box or died.
        airborneObservations.keySet().removeIf(
                uuid -> !observedNow.contains(uuid));
        return selected;
    }

    private static boolean isAutomaticHostile(
            LivingEntity owner, LivingEntity candidate) {
        // An entity is excluded if it is the owner itself or fails any of the life, state,
        // friendliness, soul-state or sect checks; of what remains, only the four listed kinds
        // qualify.
        if (candidate == null || candidate == owner
                || !candidate.m_6084_() || candidate.m_5833_()
                || candidate.m_20159_()
                || TalismanPassiveRouter.isTalismanDescendantEntity(candidate)
                || SummonOwnerRules.isFriendlyTo(owner, candidate)
                || !SoulStateHandler.canOrdinaryAffect(owner, candidate)
                || !SectCombatHandler.canTargetOffensiveEffect(
                        owner, candidate)) {
            return false;
        }
        return candidate instanceof Enemy || candidate instanceof NeutralMob
                || candidate instanceof Player
                || candidate instanceof WanderingCultivatorEntity;
    }

    private static boolean isAirborne(ServerLevel level, LivingEntity target) {
        // Any of these states means the entity counts as not airborne, even for flying kinds.
        if (target.m_20096_() || target.m_20072_()
                || target.m_20077_() || target.m_20159_()) {
            return false;
        }
        if (target instanceof FlyingMob
                || target instanceof Player player
                && (player.m_150110_().f_35935_ || player.m_21255_())
                || target instanceof WanderingCultivatorEntity npc
                && npc.m_20068_()) {
            return true;
        }
        // Without native flight, the two blocks below must be loaded and
        // have no collision shape.
        BlockPos base = target.m_20183_();
        // Chunk coordinates come from block coordinates shifted right by 4; an unloaded chunk
        // counts as supported, so the entity is not airborne.
        for (int down = 1; down <= 2; down++) {
            BlockPos support = base.m_6625_(down);
            if (level.m_7726_().m_7131_(
                    support.m_123341_() >> 4,
                    support.m_123343_() >> 4) == null) {
                return false;
            }
            if (!level.m_8055_(support).m_60812_(level, support).m_83281_()) {
                return false;
            }
        }
        return true;
    }

    private static boolean visibleLoaded(
            ServerLevel level, Vec3 origin, LivingEntity target) {
        // Line of sight to either the eye position or the bounding-box centre is enough.
        Vec3 eye = target.m_146892_();
        Vec3 body = target.m_20191_().m_82399_();
        return clearLoadedRay(level, origin, eye, target)
                || clearLoadedRay(level, origin, body, target);
    }

    private static boolean clearLoadedRay(
            ServerLevel level, Vec3 origin, Vec3 target, LivingEntity context) {
        Vec3 delta = target.m_82546_(origin);
        // One sample per roughly 8 blocks. Example: a distance of 20 gives ceil(2.5) = 3, so
        // points at fractions 0, 1/3, 2/3 and 1 are checked.
        int samples = Math.max(1, (int) Math.ceil(delta.m_82553_() / 8.0D));
        for (int sample = 0; sample <= samples; sample++) {
            Vec3 point = origin.m_82549_(
                    delta.m_82490_(sample / (double) samples));
            BlockPos pos = BlockPos.m_274446_(point);
            // Every sampled point must lie in a loaded chunk before the ray clip is run.
            if (level.m_7726_().m_7131_(
                    pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) {
                return false;
            }
        }
        // The ray collides with block collision shapes and ignores fluids; only a miss counts as
        // clear.
        return level.m_45547_(new ClipContext(
                origin, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, context)).m_6662_()
                == HitResult.Type.MISS;
    }
}
