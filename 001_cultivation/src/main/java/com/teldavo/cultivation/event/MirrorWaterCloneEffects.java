/*
 * Static helpers for a water-clone ability: they keep the chunk under each clone force-loaded,
 * find and check places to move an entity, move it, knock back nearby targets, and play sounds and
 * particles. The chunk bookkeeping is shared state in one map keyed by clone UUID, so each clone
 * holds at most one forced chunk. ensureForcedChunk must run whenever the clone may have changed
 * chunk, and releaseForcedChunk when it goes away, so that every forced chunk is later unforced.
 * The rest are stateless and only act on their arguments.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.registry.ModParticles;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;

import org.jetbrains.annotations.Nullable;

final class MirrorWaterCloneEffects {
    /**
     * Squared distance tolerance, so a move counts as reached when within 0.001 blocks of the
     * target.
     */
    private static final double POSITION_EPSILON_SQR = 1.0E-6;
    /**
     * Chunk currently forced for each clone UUID, kept so the same chunk and level can be unforced
     * later; concurrent map because it is static and shared.
     */
    private static final Map<UUID, ForcedChunk> FORCED_CHUNKS = new ConcurrentHashMap<>();

    private MirrorWaterCloneEffects() {
    }

    static void releaseForcedChunk(@Nullable MirrorWaterCloneEntity clone) {
        if (clone == null) {
            return;
        }
        // Removing first means a second release for the same clone finds nothing and makes no
        // further forceChunk call.
        ForcedChunk forced = FORCED_CHUNKS.remove(clone.m_20148_());
        if (forced == null) {
            return;
        }
        // Unforces with the stored level and coordinates, not the clone's current position, since
        // the clone may have moved since it was forced.
        ForgeChunkManager.forceChunk(forced.level(), "teldavo_cultivation", clone.m_20148_(),
                forced.x(), forced.z(), false, true);
    }

    static void ensureForcedChunk(ServerLevel level, MirrorWaterCloneEntity clone) {
        if (level == null || clone == null || clone.m_213877_()) {
            return;
        }
        ChunkPos chunk = new ChunkPos(clone.m_20183_());
        ForcedChunk desired = new ForcedChunk(level, chunk.f_45578_, chunk.f_45579_);
        ForcedChunk previous = FORCED_CHUNKS.get(clone.m_20148_());
        // Record equality compares level, x and z, so a clone still in the same chunk costs no
        // ticket changes.
        if (desired.equals(previous)) {
            return;
        }
        // The old chunk is unforced before the new one is forced; for example a move from chunk
        // (2,5) to (3,5) unforces (2,5), then forces (3,5).
        if (previous != null) {
            ForgeChunkManager.forceChunk(previous.level(), "teldavo_cultivation", clone.m_20148_(),
                    previous.x(), previous.z(), false, true);
        }
        ForgeChunkManager.forceChunk(level, "teldavo_cultivation", clone.m_20148_(),
                chunk.f_45578_, chunk.f_45579_, true, true);
        FORCED_CHUNKS.put(clone.m_20148_(), desired);
    }

    /**
     * Only forgets the map entries; no forceChunk call is made here, so no ticket is released by
     * this method.
     */
    static void clearForcedState() {
        FORCED_CHUNKS.clear();
    }

    @Nullable
    static Vec3 findSafeSideAnchor(ServerLevel level, LivingEntity owner) {
        Vec3 look = owner.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A look vector pointing straight up or down has no horizontal part, so a fixed +Z
        // direction is used instead.
        if (horizontal.m_82556_() < 1.0E-8) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        horizontal = horizontal.m_82541_();
        // Perpendicular to the horizontal look direction in the horizontal plane; for a look of
        // (0,0,1) it is (-1,0,0).
        Vec3 right = new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_);
        // Tries the owner's main-arm side first, 1.5 blocks away, then the opposite side; null
        // means neither spot passed isSafeDestination.
        double firstSide = owner.m_5737_() == HumanoidArm.RIGHT ? 1.0 : -1.0;
        Vec3 first = owner.m_20182_().m_82549_(right.m_82490_(1.5 * firstSide));
        if (isSafeDestination(level, owner, first)) {
            return first;
        }
        Vec3 second = owner.m_20182_().m_82549_(right.m_82490_(-1.5 * firstSide));
        return isSafeDestination(level, owner, second) ? second : null;
    }

    static boolean isSafeDestination(ServerLevel level, LivingEntity owner, Vec3 destination) {
        // Non-finite coordinates or a block position that fails the level check reject the spot
        // before any box work.
        if (level == null || owner == null || destination == null
                || !Double.isFinite(destination.f_82479_)
                || !Double.isFinite(destination.f_82480_)
                || !Double.isFinite(destination.f_82481_)
                || !level.m_46739_(BlockPos.m_274446_(destination))) {
            return false;
        }
        Vec3 delta = destination.m_82546_(owner.m_20182_());
        // Moves the owner's own bounding box by the offset, so the test asks whether the owner's
        // body would fit at the destination.
        AABB destinationBox = owner.m_20191_().m_82383_(delta);
        return level.m_6857_().m_61935_(destinationBox)
                && level.m_45756_(owner, destinationBox);
    }

    static boolean moveLiving(LivingEntity entity, Vec3 destination) {
        // Rotation is saved before moving so it can be put back afterwards, whichever move path
        // runs.
        float yaw = entity.m_146908_();
        float pitch = entity.m_146909_();
        entity.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        // Falls back to a second positioning call, with the saved rotation, only when the first
        // left the entity more than 0.001 blocks off.
        if (entity.m_20182_().m_82557_(destination) > POSITION_EPSILON_SQR) {
            entity.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, yaw, pitch);
        }
        entity.m_146922_(yaw);
        entity.m_146926_(pitch);
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0.0F;
        entity.f_19864_ = true;
        entity.f_19812_ = true;
        // A mob's navigation is halted so it does not keep walking a path planned from its old
        // position.
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
        // Returns whether the entity really ended within tolerance; callers can treat false as a
        // failed move.
        return entity.m_20182_().m_82557_(destination) <= POSITION_EPSILON_SQR;
    }

    static void applyWaterRingKnockback(ServerLevel level, LivingEntity owner, Vec3 center) {
        // The box reaches 3 blocks on each axis; the loop then trims it to a 3-block horizontal
        // radius with at most 3 blocks of height difference.
        AABB area = new AABB(center, center).m_82400_(3.0);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                entity -> entity != owner && entity.m_6084_() && !entity.m_213877_() && !entity.m_5833_())) {
            Vec3 offset = target.m_20182_().m_82546_(center);
            double distance = Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_);
            if (distance > 3.0 || Math.abs(offset.f_82480_) > 3.0
                    || !SoulStateHandler.canOrdinaryAffect(owner, target)
                    || !SectCombatHandler.canApplyOffensiveEffect(owner, target)) {
                continue;
            }
            // A target at the centre has no away direction, so the owner's horizontal look is
            // used, and +X if that is zero too.
            Vec3 away = distance < 1.0E-5
                    ? new Vec3(owner.m_20154_().f_82479_, 0.0, owner.m_20154_().f_82481_)
                    : new Vec3(offset.f_82479_, 0.0, offset.f_82481_);
            if (away.m_82556_() < 1.0E-8) {
                away = new Vec3(1.0, 0.0, 0.0);
            }
            away = away.m_82541_();
            // Knockback weakens with horizontal distance: at 0 blocks the push is 1.6 sideways and
            // 0.4 up, at 1.5 it is 1.175 and 0.29, at 3 it is 0.75 and 0.18.
            double falloff = 1.0 - Math.min(1.0, distance / 3.0);
            // The push adds to the target's motion rather than replacing it.
            target.m_5997_(away.f_82479_ * (0.75 + falloff * 0.85), 0.18 + falloff * 0.22,
                    away.f_82481_ * (0.75 + falloff * 0.85));
            target.f_19864_ = true;
            target.f_19812_ = true;
        }
    }

    static void spawnActivationFeedback(ServerLevel level, LivingEntity owner, Vec3 anchor) {
        SoundSource source = soundSource(owner);
        level.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, SoundEvents.f_12278_,
                source, 0.78F, 1.16F);
        level.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, SoundEvents.f_144243_,
                source, 0.42F, 1.72F);
        level.m_8767_((SimpleParticleType) ModParticles.WAVE_FOAM_FLECK.get(), anchor.f_82479_,
                anchor.f_82480_ + 0.85, anchor.f_82481_, 30, 0.72, 0.78, 0.72, 0.035);
        level.m_8767_((SimpleParticleType) ModParticles.WAVE_MIST.get(), anchor.f_82479_,
                anchor.f_82480_ + 0.65, anchor.f_82481_, 18, 0.65, 0.52, 0.65, 0.025);
    }

    static void spawnSwapFeedback(ServerLevel level, LivingEntity owner, Vec3 oldOwner, Vec3 oldClone) {
        SoundSource source = soundSource(owner);
        // Both former positions get the same sound and particle burst.
        for (Vec3 point : List.of(oldOwner, oldClone)) {
            level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, SoundEvents.f_11983_,
                    source, 0.86F, 1.48F);
            level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, SoundEvents.f_12278_,
                    source, 0.92F, 0.92F);
            level.m_8767_((SimpleParticleType) ModParticles.WAVE_FOAM_FLECK.get(), point.f_82479_,
                    point.f_82480_ + 0.9, point.f_82481_, 54, 1.15, 1.12, 1.15, 0.075);
            level.m_8767_((SimpleParticleType) ModParticles.WAVE_MIST.get(), point.f_82479_,
                    point.f_82480_ + 0.72, point.f_82481_, 30, 1.0, 0.8, 1.0, 0.045);
        }
    }

    static void spawnDissolveFeedback(ServerLevel level, LivingEntity owner, Vec3 position,
            MirrorWaterCloneEntity.ReleaseReason reason) {
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_12277_,
                soundSource(owner), 0.48F, reason == MirrorWaterCloneEntity.ReleaseReason.EXPIRED ? 0.78F : 1.12F);
        level.m_8767_((SimpleParticleType) ModParticles.WAVE_MIST.get(), position.f_82479_,
                position.f_82480_ + 0.75, position.f_82481_, 22, 0.62, 0.68, 0.62, 0.035);
        level.m_8767_((SimpleParticleType) ModParticles.WAVE_FOAM_FLECK.get(), position.f_82479_,
                position.f_82480_ + 0.16, position.f_82481_, 12, 0.72, 0.12, 0.72, 0.025);
    }

    /**
     * True for exactly five reasons; every other release reason, null included, gives false.
     */
    static boolean shouldBroadcastDissolve(MirrorWaterCloneEntity.ReleaseReason reason) {
        return reason == MirrorWaterCloneEntity.ReleaseReason.EXPIRED
                || reason == MirrorWaterCloneEntity.ReleaseReason.REPLACED
                || reason == MirrorWaterCloneEntity.ReleaseReason.DOME_BLOCKED
                || reason == MirrorWaterCloneEntity.ReleaseReason.UNSAFE_DESTINATION
                || reason == MirrorWaterCloneEntity.ReleaseReason.OWNER_LOST;
    }

    static int nonZeroSeed(int seed) {
        // Zero is swapped for a fixed non-zero constant; any other seed is returned unchanged.
        return seed == 0 ? 1297564492 : seed;
    }

    private static SoundSource soundSource(LivingEntity owner) {
        // Server players' sounds go in the players category; all other owners use the hostile
        // category.
        return owner instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    /**
     * Value type whose generated equality lets ensureForcedChunk detect an unchanged chunk.
     */
    private record ForcedChunk(ServerLevel level, int x, int z) {
    }
}
