/*
 * Copies a rune thunder trap's state between the entity and two formats: a CompoundTag for world
 * saves and a FriendlyByteBuf for the spawn packet sent to clients. Each reader pushes values into
 * the entity's synced data through the RuneThunderTrapSyncedData accessors, restores the anchor
 * and chain positions through the entity, and clamps numbers into range on the way in. The save
 * path also carries the chain queue and recomputes the has-chain-target flag, while the spawn path
 * sends that flag directly and leaves the queue out. Each reader must consume fields in exactly
 * the order its writer produced them.
 */
package com.teldavo.cultivation.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class RuneThunderTrapPersistence {
    private RuneThunderTrapPersistence() {
    }

    /**
     * Rebuilds a trap from a saved tag, where missing keys read as zero or false, so an owner key
     * that is absent becomes an empty owner. Negative generation, damage and release age are
     * raised to zero, active age is held to 0..1200 and chain interval age to
     * 0..CHAIN_INTERVAL_TICKS; a stored active_age of 1500, for example, loads as 1200.
     */
    static void readSave(RuneThunderTrapEntity trap, CompoundTag tag) {
        SynchedEntityData data = trap.m_20088_();
        // The anchor is stored as one packed long and restored before the synced fields, while
        // keepAnchored runs only at the end, after everything is loaded.
        trap.restoreAnchor(BlockPos.m_122022_(tag.m_128454_("anchor")));
        data.m_135381_(RuneThunderTrapSyncedData.DATA_OWNER_UUID,
                tag.m_128403_("owner") ? Optional.of(tag.m_128342_("owner")) : Optional.empty());
        data.m_135381_(RuneThunderTrapSyncedData.DATA_GENERATION, Math.max(0L, tag.m_128454_("generation")));
        // nonZeroSeed is applied to whatever int was stored, including a missing key that reads as
        // 0.
        data.m_135381_(RuneThunderTrapSyncedData.DATA_VISUAL_SEED,
                RuneThunderTrapEntity.nonZeroSeed(tag.m_128451_("visual_seed")));
        data.m_135381_(RuneThunderTrapSyncedData.DATA_DAMAGE, Math.max(0.0F, tag.m_128457_("damage")));
        data.m_135381_(RuneThunderTrapSyncedData.DATA_ACTIVE_AGE, Mth.m_14045_(tag.m_128451_("active_age"), 0, 1200));
        // The byte goes through fromNetworkId and back through networkId, so the synced value is
        // one the enum produces rather than the raw saved byte.
        RuneThunderTrapEntity.ReleaseReason reason = RuneThunderTrapEntity.ReleaseReason.fromNetworkId(tag.m_128445_("release_reason"));
        data.m_135381_(RuneThunderTrapSyncedData.DATA_RELEASE_REASON, reason.networkId());
        data.m_135381_(RuneThunderTrapSyncedData.DATA_RELEASE_AGE, Math.max(0, tag.m_128451_("release_age")));
        data.m_135381_(RuneThunderTrapSyncedData.DATA_DETONATION_RESOLVED, tag.m_128471_("detonation_resolved"));
        data.m_135381_(RuneThunderTrapSyncedData.DATA_CHAINED_DETONATION, tag.m_128471_("chained_detonation"));
        data.m_135381_(RuneThunderTrapSyncedData.DATA_QUEUED_BY,
                tag.m_128403_("queued_by") ? Optional.of(tag.m_128342_("queued_by")) : Optional.empty());
        data.m_135381_(RuneThunderTrapSyncedData.DATA_CHAIN_INTERVAL_AGE,
                Mth.m_14045_(tag.m_128451_("chain_interval_age"), 0, RuneThunderTrapEntity.CHAIN_INTERVAL_TICKS));
        trap.setChainOrigin(readVec3(tag, "chain_origin"));
        trap.setChainTarget(readVec3(tag, "chain_target"));
        // The queue must be loaded before the flag below, because that flag asks the trap for its
        // next chain target.
        trap.restoreChainQueue(tag);
        // This flag is not saved: it is true only when the trap was released by a trigger and
        // still has a queued chain target.
        data.m_135381_(RuneThunderTrapSyncedData.DATA_HAS_CHAIN_TARGET,
                reason == RuneThunderTrapEntity.ReleaseReason.TRIGGERED && trap.nextChainTargetUuid() != null);
        // Resets the owner grace so the ticker's missing-owner countdown starts over after
        // loading.
        trap.resetOwnerResolveGrace();
        trap.keepAnchored();
    }

    /**
     * Writes the fields readSave reads, under the same keys. Owner and queued_by are written only
     * when present, and readSave uses that presence to tell empty from set.
     */
    static void writeSave(RuneThunderTrapEntity trap, CompoundTag tag) {
        tag.m_128356_("anchor", trap.anchor().m_121878_());
        UUID ownerId = trap.ownerUuid();
        if (ownerId != null) {
            tag.m_128362_("owner", ownerId);
        }
        tag.m_128356_("generation", trap.generation());
        tag.m_128405_("visual_seed", trap.visualSeed());
        tag.m_128350_("damage", trap.attemptedDamage());
        tag.m_128405_("active_age", trap.activeAge());
        tag.m_128344_("release_reason", trap.releaseReason().networkId());
        tag.m_128405_("release_age", trap.releaseAge());
        tag.m_128379_("detonation_resolved", trap.detonationResolved());
        tag.m_128379_("chained_detonation", trap.chainedDetonation());
        UUID queuedBy = trap.queuedByUuid();
        if (queuedBy != null) {
            tag.m_128362_("queued_by", queuedBy);
        }
        tag.m_128405_("chain_interval_age", trap.chainIntervalAge());
        writeVec3(tag, "chain_origin", trap.chainOrigin());
        writeVec3(tag, "chain_target", trap.chainTarget());
        trap.writeChainQueue(tag);
    }

    /**
     * Fills the spawn packet field by field, and readSpawn must read in this exact sequence, so
     * adding, removing or reordering a field here needs the same change there. Each optional UUID
     * is preceded by a presence boolean, and the ages use a different int writer than the seed, so
     * each must be paired with its matching read call.
     */
    static void writeSpawn(RuneThunderTrapEntity trap, FriendlyByteBuf buffer) {
        UUID ownerId = trap.ownerUuid();
        buffer.writeBoolean(ownerId != null);
        if (ownerId != null) {
            buffer.m_130077_(ownerId);
        }
        buffer.m_130064_(trap.anchor());
        buffer.writeLong(trap.generation());
        buffer.writeInt(trap.visualSeed());
        buffer.writeFloat(trap.attemptedDamage());
        buffer.m_130130_(trap.activeAge());
        buffer.writeByte(trap.releaseReason().networkId());
        buffer.m_130130_(trap.releaseAge());
        buffer.writeBoolean(trap.detonationResolved());
        buffer.writeBoolean(trap.chainedDetonation());
        UUID queuedBy = trap.queuedByUuid();
        buffer.writeBoolean(queuedBy != null);
        if (queuedBy != null) {
            buffer.m_130077_(queuedBy);
        }
        buffer.m_130130_(trap.chainIntervalAge());
        // Sends the entity's current view of the chain target, so the client does not need the
        // chain queue that only the save carries.
        buffer.writeBoolean(trap.hasChainVisualTarget());
        writeVec3(buffer, trap.chainOrigin());
        writeVec3(buffer, trap.chainTarget());
    }

    /**
     * Mirrors writeSpawn and applies the same clamps as readSave. Unlike readSave, it takes the
     * chain-target flag as sent and does not reset the owner grace.
     */
    static void readSpawn(RuneThunderTrapEntity trap, FriendlyByteBuf buffer) {
        SynchedEntityData data = trap.m_20088_();
        data.m_135381_(RuneThunderTrapSyncedData.DATA_OWNER_UUID,
                buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        trap.restoreAnchor(buffer.m_130135_());
        data.m_135381_(RuneThunderTrapSyncedData.DATA_GENERATION, Math.max(0L, buffer.readLong()));
        data.m_135381_(RuneThunderTrapSyncedData.DATA_VISUAL_SEED, RuneThunderTrapEntity.nonZeroSeed(buffer.readInt()));
        data.m_135381_(RuneThunderTrapSyncedData.DATA_DAMAGE, Math.max(0.0F, buffer.readFloat()));
        data.m_135381_(RuneThunderTrapSyncedData.DATA_ACTIVE_AGE, Mth.m_14045_(buffer.m_130242_(), 0, 1200));
        data.m_135381_(RuneThunderTrapSyncedData.DATA_RELEASE_REASON,
                RuneThunderTrapEntity.ReleaseReason.fromNetworkId(buffer.readByte()).networkId());
        data.m_135381_(RuneThunderTrapSyncedData.DATA_RELEASE_AGE, Math.max(0, buffer.m_130242_()));
        data.m_135381_(RuneThunderTrapSyncedData.DATA_DETONATION_RESOLVED, buffer.readBoolean());
        data.m_135381_(RuneThunderTrapSyncedData.DATA_CHAINED_DETONATION, buffer.readBoolean());
        data.m_135381_(RuneThunderTrapSyncedData.DATA_QUEUED_BY,
                buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        data.m_135381_(RuneThunderTrapSyncedData.DATA_CHAIN_INTERVAL_AGE, Mth.m_14045_(buffer.m_130242_(), 0, RuneThunderTrapEntity.CHAIN_INTERVAL_TICKS));
        data.m_135381_(RuneThunderTrapSyncedData.DATA_HAS_CHAIN_TARGET, buffer.readBoolean());
        trap.setChainOrigin(readVec3(buffer));
        trap.setChainTarget(readVec3(buffer));
        trap.keepAnchored();
    }

    /**
     * Reads a vector stored as three doubles under key_x, key_y and key_z, for example
     * chain_origin_x, and a missing component comes back as 0.
     */
    private static Vec3 readVec3(CompoundTag tag, String key) {
        return new Vec3(tag.m_128459_(key + "_x"), tag.m_128459_(key + "_y"), tag.m_128459_(key + "_z"));
    }

    private static void writeVec3(CompoundTag tag, String key, Vec3 value) {
        tag.m_128347_(key + "_x", value.f_82479_);
        tag.m_128347_(key + "_y", value.f_82480_);
        tag.m_128347_(key + "_z", value.f_82481_);
    }

    /**
     * Reads x, y and z in the same order writeVec3 writes them.
     */
    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }
}
