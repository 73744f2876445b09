/*
 * Chooses an anti-air target for an attachment anchored to a block. It gathers living entities
 * inside a 32-block cube around the activation origin that pass the hostility rules and whose
 * vertical midpoint lies more than 1.5 blocks above the origin, keeps the 64 nearest, and returns
 * the first one that is airborne and visible through loaded chunks. Candidates that the instanceof
 * checks class as native flyers qualify on first sight; others must be seen airborne on two
 * consecutive calls, and the caller-owned observation map carries those counts between calls.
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

public final class TalismanAttachmentTriggerRuntime {
    public static final double ANTI_AIR_RANGE = 32.0;
    /**
     * Number of consecutive airborne sightings needed before a candidate without native flight may
     * be selected.
     */
    private static final int REQUIRED_TRANSIENT_AIR_OBSERVATIONS = 2;
    /**
     * Caps how many sorted candidates are examined, and so how many ray checks one call can make.
     */
    private static final int MAX_CANDIDATES = 64;

    private TalismanAttachmentTriggerRuntime() {}

    @Nullable
    public static LivingEntity findAntiAirTarget(
            ServerLevel level, TalismanAttachmentEntity attachment, LivingEntity owner,
            Map<UUID, Integer> airborneObservations) {
        // Any null argument, or an anchor kind other than BLOCK, yields no target and leaves the
        // observation map unchanged.
        if (level == null || attachment == null || owner == null || airborneObservations == null
                || attachment.anchorKind() != TalismanAttachmentEntity.AnchorKind.BLOCK) return null;
        Vec3 origin = attachment.activationOrigin();
        // m_82377_ inflates a point box by 32 on each axis, so the search area is a cube rather
        // than a sphere.
        AABB bounds = new AABB(origin, origin).m_82377_(ANTI_AIR_RANGE, ANTI_AIR_RANGE, ANTI_AIR_RANGE);
        Set<UUID> observedNow = new HashSet<>();
        // The midpoint test adds half the height: a target at y=70 with height 1.8 has its
        // midpoint at 70.9, which passes for an origin at y=69 (threshold 70.5).
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, bounds,
                        target -> isAutomaticHostile(owner, target)
                                && target.m_20186_() + target.m_20206_() * 0.5
                                > origin.f_82480_ + 1.5).stream()
                .sorted(Comparator.comparingDouble((LivingEntity target) ->
                                target.m_20238_(origin))
                        .thenComparing(Entity::m_20148_))
                .limit(MAX_CANDIDATES).toList();
        LivingEntity selected = null;
        for (LivingEntity candidate : candidates) {
            if (!isAirborne(level, candidate)) continue;
            observedNow.add(candidate.m_20148_());
            // Example: a candidate without native flight, seen airborne on one call, counts 1 and
            // is skipped; seen airborne again on the next call, it counts 2 and is selected if a
            // ray reaches it.
            int observations = airborneObservations.merge(candidate.m_20148_(), 1, Integer::sum);
            boolean nativeFlight = candidate instanceof FlyingMob
                    || candidate instanceof Player player
                    && (player.m_150110_().f_35935_ || player.m_21255_())
                    || candidate instanceof WanderingCultivatorEntity npc && npc.m_20068_();
            if ((nativeFlight || observations >= REQUIRED_TRANSIENT_AIR_OBSERVATIONS)
                    && visibleLoaded(level, origin, candidate)) {
                selected = candidate;
                break;
            }
        }
        // Counts survive only for candidates processed and airborne in this call; a candidate
        // beyond the selected one, or not airborne this time, starts again from zero.
        airborneObservations.keySet().removeIf(uuid -> !observedNow.contains(uuid));
        return selected;
    }

    /** Ownership, faction, soul-state and runtime-entity refusals. */
    private static boolean isAutomaticHostile(LivingEntity owner, LivingEntity candidate) {
        // Every refusal must pass, and the candidate must also fall into one of the four listed
        // entity kinds.
        return candidate != null && candidate != owner && candidate.m_6084_()
                && !candidate.m_5833_() && !candidate.m_20159_()
                && !TalismanPassiveRouter.isTalismanDescendantEntity(candidate)
                && !SummonOwnerRules.isFriendlyTo(owner, candidate)
                && SoulStateHandler.canOrdinaryAffect(owner, candidate)
                && SectCombatHandler.canTargetOffensiveEffect(owner, candidate)
                && (candidate instanceof Enemy || candidate instanceof NeutralMob
                || candidate instanceof Player || candidate instanceof WanderingCultivatorEntity);
    }

    private static boolean isAirborne(ServerLevel level, LivingEntity target) {
        // Any one of these four state checks rules the target out, even for a native flyer.
        if (target.m_20096_() || target.m_20072_() || target.m_20077_()
                || target.m_20159_()) return false;
        if (target instanceof FlyingMob || target instanceof Player player
                && (player.m_150110_().f_35935_ || player.m_21255_())
                || target instanceof WanderingCultivatorEntity npc && npc.m_20068_()) {
            return true;
        }
        // Each of the two blocks below the target's position must be in a loaded chunk, and its
        // shape at that position must pass m_83281_.
        BlockPos base = target.m_20183_();
        for (int down = 1; down <= 2; down++) {
            BlockPos support = base.m_6625_(down);
            // An unloaded support column never counts as airborne.
            if (level.m_7726_().m_7131_(support.m_123341_() >> 4, support.m_123343_() >> 4) == null) {
                return false;
            }
            if (!level.m_8055_(support).m_60812_(level, support).m_83281_()) {
                return false;
            }
        }
        return true;
    }

    /** Eyes, then body centre; each ray must cross only loaded chunks and hit no block. */
    private static boolean visibleLoaded(ServerLevel level, Vec3 origin, LivingEntity target) {
        Vec3 eye = target.m_146892_();
        Vec3 body = target.m_20191_().m_82399_();
        return clearLoadedRay(level, origin, eye, target)
                || clearLoadedRay(level, origin, body, target);
    }

    private static boolean clearLoadedRay(ServerLevel level, Vec3 origin, Vec3 target,
                                          LivingEntity context) {
        // One sample for every 8 blocks, rounded up, with both ends included; a 20-block ray takes
        // 3 steps and checks 4 points. A shift right by 4 turns a block coordinate into the
        // coordinate of its 16-block chunk.
        Vec3 delta = target.m_82546_(origin); int samples = Math.max(1, (int) Math.ceil(delta.m_82553_() / 8.0));
        for (int sample = 0; sample <= samples; sample++) {
            Vec3 point = origin.m_82549_(delta.m_82490_((double) sample / samples));
            BlockPos pos = BlockPos.m_274446_(point);
            if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) return false;
        }
        // Only after every sampled chunk is loaded does the block clip run, using collider shapes
        // and ignoring fluids; the ray must reach the target without hitting a block.
        return level.m_45547_(new ClipContext(origin, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, context)).m_6662_() == HitResult.Type.MISS;
    }
}
