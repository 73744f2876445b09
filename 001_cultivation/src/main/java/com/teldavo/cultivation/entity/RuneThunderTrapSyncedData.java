/*
 * Declares the synced entity-data slots of the rune thunder trap and their starting values. The
 * persistence code shares these accessors and sets them when loading or spawning, and the trap
 * entity creates each one through defineData. define must run on the entity's data before any of
 * these slots is read or set.
 */
package com.teldavo.cultivation.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;

final class RuneThunderTrapSyncedData {
    /**
     * Empty means no owner, and the persistence readers map a missing tag key or a false presence
     * flag to empty.
     */
    static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135041_);
    static final EntityDataAccessor<Long> DATA_GENERATION =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_244073_);
    static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Float> DATA_DAMAGE =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135029_);
    static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135028_);
    /**
     * Holds the byte from ReleaseReason.networkId, not the enum itself, so readers convert it
     * through fromNetworkId.
     */
    static final EntityDataAccessor<Byte> DATA_RELEASE_REASON =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135027_);
    static final EntityDataAccessor<Integer> DATA_RELEASE_AGE =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Boolean> DATA_DETONATION_RESOLVED =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135035_);
    static final EntityDataAccessor<Boolean> DATA_CHAINED_DETONATION =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135035_);
    /**
     * Uses the same empty-or-UUID convention as the owner slot, written only when a queueing trap
     * is known.
     */
    static final EntityDataAccessor<Optional<UUID>> DATA_QUEUED_BY =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135041_);
    static final EntityDataAccessor<Integer> DATA_CHAIN_INTERVAL_AGE =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135028_);
    /**
     * Set from the chain queue when a save is loaded and from the packet flag when the trap
     * spawns.
     */
    static final EntityDataAccessor<Boolean> DATA_HAS_CHAIN_TARGET =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135035_);
    /**
     * The chain origin and target are split into six float slots, so positions held here have
     * float precision even though saves and spawn packets write them as doubles.
     */
    static final EntityDataAccessor<Float> DATA_CHAIN_ORIGIN_X =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135029_);
    static final EntityDataAccessor<Float> DATA_CHAIN_ORIGIN_Y =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135029_);
    static final EntityDataAccessor<Float> DATA_CHAIN_ORIGIN_Z =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135029_);
    static final EntityDataAccessor<Float> DATA_CHAIN_TARGET_X =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135029_);
    static final EntityDataAccessor<Float> DATA_CHAIN_TARGET_Y =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135029_);
    static final EntityDataAccessor<Float> DATA_CHAIN_TARGET_Z =
            RuneThunderTrapEntity.defineData(EntityDataSerializers.f_135029_);

    private RuneThunderTrapSyncedData() {
    }

    /**
     * Registers a default for each of the eighteen accessors. A new trap starts ACTIVE with zero
     * ages, no owner, no queued chain and every coordinate at the origin, while the visual seed
     * starts at a fixed literal rather than zero.
     */
    static void define(SynchedEntityData data) {
        data.m_135372_(DATA_OWNER_UUID, Optional.empty());
        data.m_135372_(DATA_GENERATION, 0L);
        data.m_135372_(DATA_VISUAL_SEED, 0x52545450);
        data.m_135372_(DATA_DAMAGE, 0.0F);
        data.m_135372_(DATA_ACTIVE_AGE, 0);
        data.m_135372_(DATA_RELEASE_REASON, RuneThunderTrapEntity.ReleaseReason.ACTIVE.networkId());
        data.m_135372_(DATA_RELEASE_AGE, 0);
        data.m_135372_(DATA_DETONATION_RESOLVED, false);
        data.m_135372_(DATA_CHAINED_DETONATION, false);
        data.m_135372_(DATA_QUEUED_BY, Optional.empty());
        data.m_135372_(DATA_CHAIN_INTERVAL_AGE, 0);
        data.m_135372_(DATA_HAS_CHAIN_TARGET, false);
        data.m_135372_(DATA_CHAIN_ORIGIN_X, 0.0F);
        data.m_135372_(DATA_CHAIN_ORIGIN_Y, 0.0F);
        data.m_135372_(DATA_CHAIN_ORIGIN_Z, 0.0F);
        data.m_135372_(DATA_CHAIN_TARGET_X, 0.0F);
        data.m_135372_(DATA_CHAIN_TARGET_Y, 0.0F);
        data.m_135372_(DATA_CHAIN_TARGET_Z, 0.0F);
    }
}
