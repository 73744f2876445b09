/*
 * Keeps one force-loaded chunk per mirror-water clone and supplies the movement, knockback and
 * sound-and-particle helpers that the clone's logic calls. ensureForcedChunk and
 * releaseForcedChunk share FORCED_CHUNKS, keyed by the clone's UUID, so at most one Forge chunk
 * ticket per clone is held and the old one is dropped before a new one is added.
 * findSafeSideAnchor picks a spot beside the owner, and isSafeDestination tests it with the
 * owner's own box. moveLiving teleports only when the shield clamp leaves the target unchanged.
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
     * Squared distance tolerance, so positions count as equal within 0.001 blocks.
     */
    private static final double POSITION_EPSILON_SQR = 1.0E-6;
    /**
     * Holds one entry per clone UUID, recording the level and chunk whose ticket that clone
     * currently holds.
     */
    private static final Map<UUID, ForcedChunk> FORCED_CHUNKS = new ConcurrentHashMap<>();

    private MirrorWaterCloneEffects() {
    }

    static void releaseForcedChunk(@Nullable MirrorWaterCloneEntity clone) {
        if (clone == null) {
            return;
        }
        // Removing before unforcing means a second release for the same clone finds nothing and
        // returns early.
        ForcedChunk forced = FORCED_CHUNKS.remove(clone.m_20148_());
        if (forced == null) {
            return;
        }
        // The ticket is removed with the stored level and coordinates, not the clone's current
        // ones, so it matches exactly what was added.
        ForgeChunkManager.forceChunk(forced.level(), "teldavo_cultivation", clone.m_20148_(),
                forced.x(), forced.z(), false, true);
    }

    static void ensureForcedChunk(ServerLevel level, MirrorWaterCloneEntity clone) {
        if (level == null || clone == null || clone.m_213877_()) {
            return;
        }
        ChunkPos chunk = new ChunkPos(clone.m_20183_());
        // 只跟踪分身格子所在区块，不能扩大为“玩家主格子 + 分身格子”两个区块。
        ForcedChunk desired = new ForcedChunk(level, chunk.f_45578_, chunk.f_45579_);
        // ForcedChunk is a record, so equality compares the level and both coordinates, and the
        // same coordinates in another level count as a change.
        ForcedChunk previous = FORCED_CHUNKS.get(clone.m_20148_());
        if (desired.equals(previous)) {
            return;
        }
        // The old ticket is removed first, so a clone crossing into a new chunk never keeps both
        // chunks loaded.
        if (previous != null) {
            ForgeChunkManager.forceChunk(previous.level(), "teldavo_cultivation", clone.m_20148_(),
                    previous.x(), previous.z(), false, true);
        }
        ForgeChunkManager.forceChunk(level, "teldavo_cultivation", clone.m_20148_(),
                chunk.f_45578_, chunk.f_45579_, true, true);
        FORCED_CHUNKS.put(clone.m_20148_(), desired);
    }

    /**
     * Clears only the tracking map and makes no forceChunk calls, so any tickets still held are
     * not removed here.
     */
    static void clearForcedState() {
        FORCED_CHUNKS.clear();
    }

    @Nullable
    static Vec3 findSafeSideAnchor(ServerLevel level, LivingEntity owner) {
        // Uses the look vector projected flat; a straight up or down look has no horizontal part,
        // so +Z is used instead.
        Vec3 look = owner.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (horizontal.m_82556_() < 1.0E-8D) {
            horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        }
        horizontal = horizontal.m_82541_();
        // Rotating the flat direction by a quarter turn gives the side axis, so looking along +Z
        // (0,0,1) gives (-1,0,0).
        Vec3 right = new Vec3(-horizontal.f_82481_, 0.0D, horizontal.f_82479_);
        // The side given by the owner's arm value is tried first at 1.5 blocks, then the mirror
        // side, and null means neither passed.
        double firstSide = owner.m_5737_() == HumanoidArm.RIGHT ? 1.0D : -1.0D;
        Vec3 first = owner.m_20182_().m_82549_(right.m_82490_(1.5D * firstSide));
        if (isSafeDestination(level, owner, first)) {
            return first;
        }
        Vec3 second = owner.m_20182_().m_82549_(right.m_82490_(-1.5D * firstSide));
        return isSafeDestination(level, owner, second) ? second : null;
    }

    static boolean isSafeDestination(ServerLevel level, LivingEntity owner, Vec3 destination) {
        // Rejects null inputs, non-finite coordinates and destinations whose block fails the level
        // check, before any box is built.
        if (level == null || owner == null || destination == null
                || !Double.isFinite(destination.f_82479_) || !Double.isFinite(destination.f_82480_)
                || !Double.isFinite(destination.f_82481_) || !level.m_46739_(BlockPos.m_274446_(destination))) {
            return false;
        }
        Vec3 delta = destination.m_82546_(owner.m_20182_());
        // The owner's box is shifted by the offset, so the test uses the owner's size even when a
        // clone is the one being placed.
        AABB destinationBox = owner.m_20191_().m_82383_(delta);
        return level.m_6857_().m_61935_(destinationBox)
                && level.m_45756_(owner, destinationBox);
    }

    static boolean moveLiving(LivingEntity entity, Vec3 destination) {
        Vec3 safeDestination = destination;
        if (entity.m_9236_() instanceof ServerLevel level) {
            // Only on the server is the target passed through the shield clamp; on the client the
            // destination is used unchanged.
            safeDestination = PersonalSpiritShieldHandler.clampDharmaLivingMovement(
                    level,
                    entity,
                    entity.m_20182_(),
                    destination
            );
        }
        // When the clamp moved the target by more than the tolerance, the move is refused outright
        // rather than stopping short.
        if (safeDestination.m_82557_(destination) > POSITION_EPSILON_SQR) {
            return false;
        }
        float yaw = entity.m_146908_();
        float pitch = entity.m_146909_();
        // Yaw and pitch are saved first because the first move call may not keep them; when that
        // call does not reach the target, a second call with the saved angles is made.
        entity.m_6021_(safeDestination.f_82479_, safeDestination.f_82480_, safeDestination.f_82481_);
        if (entity.m_20182_().m_82557_(safeDestination) > POSITION_EPSILON_SQR) {
            entity.m_7678_(safeDestination.f_82479_, safeDestination.f_82480_, safeDestination.f_82481_, yaw, pitch);
        }
        entity.m_146922_(yaw);
        entity.m_146926_(pitch);
        // Motion and the fall value are reset and the two flags are set so the jump is not carried
        // on by old velocity.
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0.0F;
        entity.f_19864_ = true;
        entity.f_19812_ = true;
        // Mobs get one more call after the teleport.
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
        // Returns true only if the entity ends within the 0.001-block tolerance of the clamped
        // target.
        return entity.m_20182_().m_82557_(safeDestination) <= POSITION_EPSILON_SQR;
    }

    static void applyWaterRingKnockback(ServerLevel level, LivingEntity owner, Vec3 center) {
        // The box is a cube of half-size 3, so targets are filtered again below to a cylinder of
        // horizontal radius 3 and height ±3.
        AABB area = new AABB(center, center).m_82400_(3.0D);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                entity -> entity != owner && entity.m_6084_() && !entity.m_213877_() && !entity.m_5833_())) {
            if (DharmaBodyControlImmunityHandler.isImmune(
                    target,
                    DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT
            )) {
                continue;
            }
            Vec3 offset = target.m_20182_().m_82546_(center);
            double distance = Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_);
            if (distance > 3.0D || Math.abs(offset.f_82480_) > 3.0D) {
                continue;
            }
            if (!SoulStateHandler.canOrdinaryAffect(owner, target)
                    || !SectCombatHandler.canApplyOffensiveEffect(owner, target)) {
                continue;
            }
            // A target standing on the centre uses the owner's flat look direction, and +X if that
            // is zero too.
            Vec3 away = distance < 1.0E-5D
                    ? new Vec3(owner.m_20154_().f_82479_, 0.0D, owner.m_20154_().f_82481_)
                    : new Vec3(offset.f_82479_, 0.0D, offset.f_82481_);
            if (away.m_82556_() < 1.0E-8D) {
                away = new Vec3(1.0D, 0.0D, 0.0D);
            }
            away = away.m_82541_();
            // Falloff runs from 1 at the centre to 0 at 3 blocks; at 1.5 blocks it is 0.5, giving
            // a horizontal push of 1.175 and an upward push of 0.29.
            double falloff = 1.0D - Math.min(1.0D, distance / 3.0D);
            target.m_5997_(away.f_82479_ * (0.75D + falloff * 0.85D), 0.18D + falloff * 0.22D,
                    away.f_82481_ * (0.75D + falloff * 0.85D));
            target.f_19864_ = true;
            target.f_19812_ = true;
        }
    }

    static void spawnActivationFeedback(ServerLevel level, LivingEntity owner, Vec3 anchor) {
        SoundSource source = soundSource(owner);
        level.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, SoundEvents.f_12278_, source, 0.78F, 1.16F);
        level.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, SoundEvents.f_144243_, source, 0.42F, 1.72F);
        level.m_8767_(ModParticles.WAVE_FOAM_FLECK.get(), anchor.f_82479_, anchor.f_82480_ + 0.85D, anchor.f_82481_,
                30, 0.72D, 0.78D, 0.72D, 0.035D);
        level.m_8767_(ModParticles.WAVE_MIST.get(), anchor.f_82479_, anchor.f_82480_ + 0.65D, anchor.f_82481_,
                18, 0.65D, 0.52D, 0.65D, 0.025D);
    }

    static void spawnSwapFeedback(ServerLevel level, LivingEntity owner, Vec3 oldOwner, Vec3 oldClone) {
        SoundSource source = soundSource(owner);
        // The same sounds and particles play at both old positions, so the swap shows at each end.
        for (Vec3 point : List.of(oldOwner, oldClone)) {
            level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, SoundEvents.f_11983_, source, 0.86F, 1.48F);
            level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, SoundEvents.f_12278_, source, 0.92F, 0.92F);
            level.m_8767_(ModParticles.WAVE_FOAM_FLECK.get(), point.f_82479_, point.f_82480_ + 0.9D, point.f_82481_,
                    54, 1.15D, 1.12D, 1.15D, 0.075D);
            level.m_8767_(ModParticles.WAVE_MIST.get(), point.f_82479_, point.f_82480_ + 0.72D, point.f_82481_,
                    30, 1.0D, 0.80D, 1.0D, 0.045D);
        }
    }

    static void spawnDissolveFeedback(ServerLevel level,
                                      LivingEntity owner,
                                      Vec3 position,
                                      MirrorWaterCloneEntity.ReleaseReason reason) {
        // Expired clones dissolve with a lower pitch (0.78) than any other release reason (1.12).
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_12277_,
                soundSource(owner), 0.48F, reason == MirrorWaterCloneEntity.ReleaseReason.EXPIRED ? 0.78F : 1.12F);
        level.m_8767_(ModParticles.WAVE_MIST.get(), position.f_82479_, position.f_82480_ + 0.75D, position.f_82481_,
                22, 0.62D, 0.68D, 0.62D, 0.035D);
        level.m_8767_(ModParticles.WAVE_FOAM_FLECK.get(), position.f_82479_, position.f_82480_ + 0.16D, position.f_82481_,
                12, 0.72D, 0.12D, 0.72D, 0.025D);
    }

    /**
     * Only these five reasons return true; any other reason, including null, returns false.
     */
    static boolean shouldBroadcastDissolve(MirrorWaterCloneEntity.ReleaseReason reason) {
        return reason == MirrorWaterCloneEntity.ReleaseReason.EXPIRED
                || reason == MirrorWaterCloneEntity.ReleaseReason.REPLACED
                || reason == MirrorWaterCloneEntity.ReleaseReason.DOME_BLOCKED
                || reason == MirrorWaterCloneEntity.ReleaseReason.UNSAFE_DESTINATION
                || reason == MirrorWaterCloneEntity.ReleaseReason.OWNER_LOST;
    }

    static int nonZeroSeed(int seed) {
        // Swaps zero for a fixed nonzero constant, so callers never receive a zero seed, and
        // leaves every other value unchanged.
        return seed == 0 ? 0x4D57434C : seed;
    }

    private static SoundSource soundSource(LivingEntity owner) {
        // Player owners use the player sound channel, and every other owner uses the hostile
        // channel.
        return owner instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    private record ForcedChunk(ServerLevel level, int x, int z) {
    }
}
