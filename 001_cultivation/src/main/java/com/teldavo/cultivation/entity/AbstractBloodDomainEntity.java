/*
 * Server-authoritative base for a stationary blood domain entity that pins itself to an anchor
 * point, mirrors its state into synced entity data for clients, and runs an active phase followed
 * by a timed release phase. On the server, each tick re-anchors the entity and hands control to
 * subclass hooks: `controllerSeen` first, then `runActiveTick` while active, or `onReleaseTick`
 * once `beginRelease` has stored a non-ACTIVE reason. Per-target bookkeeping (previously inside,
 * bleeding, residence counters, final-wave resolution) lives only on the server and is persisted
 * in save data. Spawn data and save data each carry a fixed field sequence whose write and read
 * sides must stay in the same order.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Generation- and owner-guarded server truth plus client-facing snapshots for one blood domain. */
public abstract class AbstractBloodDomainEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Each accessor is registered against this class, so subclasses that add their own synced
     * fields get ids after these.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> DATA_OWNER_SECT_ID =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> DATA_GENERATION =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_ATTEMPTED_DAMAGE =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_SECONDARY_DAMAGE =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_RELEASE_REASON =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_RELEASE_AGE =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_VISUALLY_HELD =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Visual target entity ids packed as a comma-separated decimal string, capped at
     * MAX_VISUAL_TARGETS entries, for example "12,40,7".
     */
    private static final EntityDataAccessor<String> DATA_VISUAL_TARGET_IDS =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> DATA_STRUCTURE_HEALTH =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_BOUNDARY_EVENT_AGE =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<BlockPos> DATA_BOUNDARY_EVENT_POS =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135038_);
    /**
     * Opaque packed string produced by subclasses. This class only stores, syncs and persists it,
     * and it is limited to 2048 characters in spawn data.
     */
    private static final EntityDataAccessor<String> DATA_GLYPH_RAIN_FACTS =
        SynchedEntityData.m_135353_(AbstractBloodDomainEntity.class, EntityDataSerializers.f_135030_);

    /**
     * Substituted whenever a zero visual seed arrives from configure, save data or spawn data, so
     * the synced seed is never zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1112294451;
    /**
     * Only the first 32 valid ids passed to setVisualTargetIds are kept. Later ones are dropped.
     */
    private static final int MAX_VISUAL_TARGETS = 32;

    /**
     * UUIDs seen inside the domain on the previous check, replaced wholesale by
     * replacePreviousInside so callers can diff entries and exits.
     */
    private final Set<UUID> previousInside = new HashSet<>();
    /**
     * Targets already given the domain bleeding effect. add() returning false lets callers apply
     * it once per target.
     */
    private final Set<UUID> domainBleedingTargets = new HashSet<>();
    /**
     * Per-target tick counters for advanceDomainResidence. Values stay below the interval in use,
     * and setter and save paths clamp them to 0..19.
     */
    private final Map<UUID, Integer> domainResidenceTicks = new HashMap<>();
    /**
     * Targets whose final wave has already been handled, so it is not applied twice.
     */
    private final Set<UUID> resolvedFinalWaveTargets = new HashSet<>();
    private Vec3 anchor = Vec3.f_82478_;
    /**
     * Live owner reference held only in memory. It is not saved, so after a reload it stays null
     * until configure runs again.
     */
    @Nullable
    private Entity configuredOwner;
    /**
     * Counter driven by subclasses through increment/reset. On load it is clamped to 0..40.
     */
    private int ownerMissingTicks;

    protected AbstractBloodDomainEntity(EntityType<? extends AbstractBloodDomainEntity> type, Level level) {
        super(type, level);
        // Sets the base entity's no-physics flag, so the domain does not collide with terrain
        // while it is held at its anchor.
        this.f_19794_ = true;
    }

    /** Configures a newly spawned domain around its owner and center. */
    public final void configure(Entity owner, Vec3 center, long generation, int visualSeed,
            float attemptedDamage, @Nullable String ownerSectId) {
        // Rejects a missing owner or a center with NaN or infinite coordinates before any state is
        // touched, so a failed configure leaves the entity unchanged.
        if (owner == null || center == null || !finite(center)) {
            throw new IllegalArgumentException("Blood domain requires a finite center and owner");
        }
        this.anchor = center;
        this.configuredOwner = owner;
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_OWNER_SECT_ID, ownerSectId == null ? "" : ownerSectId);
        // Negative generations are clamped to 0. The same clamp is applied on load and on
        // spawn-data read.
        this.f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, generation));
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, visualSeed == 0 ? NON_ZERO_SEED_FALLBACK : visualSeed);
        // Non-finite or negative damage becomes 0, for example NaN maps to 0 and -3.5 maps to 0.
        this.f_19804_.m_135381_(DATA_ATTEMPTED_DAMAGE, Float.isFinite(attemptedDamage) ? Math.max(0.0F, attemptedDamage) : 0.0F);
        this.f_19804_.m_135381_(DATA_SECONDARY_DAMAGE, 0.0F);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135381_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        this.f_19804_.m_135381_(DATA_VISUALLY_HELD, false);
        this.f_19804_.m_135381_(DATA_VISUAL_TARGET_IDS, "");
        // Structure starts at full health. If maxStructureHealth() is 0, the domain is not
        // damageable or pickable.
        this.f_19804_.m_135381_(DATA_STRUCTURE_HEALTH, maxStructureHealth());
        // A boundary age of -1000 marks "no impact yet". markBoundaryImpact only ever stores ages
        // of 0 or more.
        this.f_19804_.m_135381_(DATA_BOUNDARY_EVENT_AGE, -1000);
        this.f_19804_.m_135381_(DATA_BOUNDARY_EVENT_POS, BlockPos.f_121853_);
        this.f_19804_.m_135381_(DATA_GLYPH_RAIN_FACTS, "");
        this.ownerMissingTicks = 0;
        // Clears all per-target memory so a reconfigured entity does not inherit targets from an
        // earlier configuration.
        this.previousInside.clear();
        this.domainBleedingTargets.clear();
        this.domainResidenceTicks.clear();
        this.resolvedFinalWaveTargets.clear();
        // Snaps the entity to the new anchor immediately instead of waiting for the next tick.
        keepAnchored();
    }

    @Override
    protected final void m_8097_() {
        // Defaults used before configure or load. Structure health is 0 here, so an unconfigured
        // domain cannot take damage.
        f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, -1);
        f_19804_.m_135372_(DATA_OWNER_SECT_ID, "");
        f_19804_.m_135372_(DATA_GENERATION, 0L);
        f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        f_19804_.m_135372_(DATA_ATTEMPTED_DAMAGE, 0.0F);
        f_19804_.m_135372_(DATA_SECONDARY_DAMAGE, 0.0F);
        f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        f_19804_.m_135372_(DATA_RELEASE_REASON, ReleaseReason.ACTIVE.networkId());
        f_19804_.m_135372_(DATA_RELEASE_AGE, 0);
        f_19804_.m_135372_(DATA_VISUALLY_HELD, false);
        f_19804_.m_135372_(DATA_VISUAL_TARGET_IDS, "");
        f_19804_.m_135372_(DATA_STRUCTURE_HEALTH, 0.0F);
        f_19804_.m_135372_(DATA_BOUNDARY_EVENT_AGE, -1000);
        f_19804_.m_135372_(DATA_BOUNDARY_EVENT_POS, BlockPos.f_121853_);
        f_19804_.m_135372_(DATA_GLYPH_RAIN_FACTS, "");
    }

    @Override
    public final void m_8119_() {
        // Clients only run the base tick. All phase, age and damage logic is server-only, and the
        // resulting values reach clients through synced data.
        if (m_9236_().f_46443_) {
            super.m_8119_();
            return;
        }
        // A non-client level that is not a ServerLevel cannot run the server hooks, so the entity
        // removes itself.
        if (!(m_9236_() instanceof ServerLevel server)) {
            m_146870_();
            return;
        }
        keepAnchored();
        // The subclass may discard the domain here, for example when its controller is gone. The
        // removal check below stops the tick in that case.
        controllerSeen(server);
        if (m_213877_()) {
            return;
        }
        // A released domain skips every active-phase hook and only counts down its outro.
        if (!isActivePhase()) {
            tickReleased();
            return;
        }
        // While time is stopped the tick is skipped and the held flag lets clients freeze visuals.
        // Active age does not advance.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            setVisuallyHeld(true);
            return;
        }
        // The new age is passed to runActiveTick but stored only afterwards, so during that call
        // activeAge() still returns the previous value.
        int nextAge = nextActiveAge(activeAge());
        // Stops if the subclass reports failure or released the domain during its tick. In either
        // case the age is not advanced and expiry is not checked.
        if (!runActiveTick(server, nextAge) || !isActivePhase()) {
            return;
        }
        setVisuallyHeld(false);
        super.m_8119_();
        f_19804_.m_135381_(DATA_ACTIVE_AGE, nextAge);
        // For example, with maxActiveTicks() = 200, finishExpired runs on the tick whose stored
        // age becomes 200.
        if (expiresNaturally() && nextAge >= maxActiveTicks()) {
            finishExpired();
        }
    }

    /**
     * Release-phase tick. Time stasis still pauses it, and the outro counter only advances on
     * unpaused ticks.
     */
    private void tickReleased() {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            setVisuallyHeld(true);
            return;
        }
        setVisuallyHeld(false);
        super.m_8119_();
        keepAnchored();
        // Release age starts at 0 from beginRelease, so the first released tick reports 1 to
        // onReleaseTick.
        int next = releaseAge() + 1;
        onReleaseTick((ServerLevel) m_9236_(), next);
        f_19804_.m_135381_(DATA_RELEASE_AGE, next);
        // With outroTicks() = 20, the entity is discarded on the 20th released tick, after
        // onReleaseTick has seen age 20. An outro of 0 or less discards on the first tick.
        if (next >= outroTicks()) {
            m_146870_();
        }
    }

    /**
     * Called every server tick before any phase logic, including while released.
     */
    protected abstract void controllerSeen(ServerLevel level);

    /**
     * Returns false to abort the rest of this tick. Returning true lets the age advance and
     * natural expiry run.
     */
    protected abstract boolean runActiveTick(ServerLevel level, int nextActiveAge);

    /**
     * Called once age reaches maxActiveTicks() when expiresNaturally() is true. It runs after the
     * age is stored and only while still active.
     */
    protected abstract void finishExpired();

    /**
     * Also used to clamp active age on load, spawn-data read and the test setter.
     */
    protected abstract int maxActiveTicks();

    /** Advances the active age by one, saturating at Integer.MAX_VALUE. */
    protected int nextActiveAge(int previousActiveAge) {
        return previousActiveAge == Integer.MAX_VALUE ? Integer.MAX_VALUE : previousActiveAge + 1;
    }

    /**
     * Subclasses that return false keep the active phase running until something else calls
     * beginRelease.
     */
    protected boolean expiresNaturally() {
        return true;
    }

    /**
     * Number of released ticks before discard. It is also the upper clamp for release age loaded
     * from save data.
     */
    protected abstract int outroTicks();

    protected void onReleaseTick(ServerLevel level, int releaseAge) {
    }

    /**
     * Zero by default, which disables structure damage, pickability and the health ratio.
     */
    protected float maxStructureHealth() {
        return 0.0F;
    }

    /** Called when structure health reaches zero; discards the domain by default. */
    protected void onStructureBroken() {
        m_146870_();
    }

    /**
     * Cancels any velocity and teleports back to the anchor if the entity drifted. The
     * squared-distance threshold of 1e-12 equals one millionth of a block.
     */
    private void keepAnchored() {
        m_20256_(Vec3.f_82478_);
        if (m_20182_().m_82557_(anchor) > 1.0e-12D) {
            m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        }
    }

    /**
     * Server-only relocation. Non-finite or null centers are ignored, leaving the previous anchor
     * in place.
     */
    public final void moveAnchor(Vec3 center) {
        if (m_9236_().f_46443_ || center == null || !finite(center)) {
            return;
        }
        anchor = center;
        m_20256_(Vec3.f_82478_);
        m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
    }

    /** Starts release once; the supplied reason is replicated to clients. */
    public final boolean beginRelease(@Nullable ReleaseReason reason) {
        // A null reason falls back to TEST_CLEANUP, so a call with null still ends the active
        // phase.
        ReleaseReason terminal = reason == null ? ReleaseReason.TEST_CLEANUP : reason;
        // Release happens only once. A second call, or a call with ACTIVE as the reason, returns
        // false and changes nothing.
        if (!isActivePhase() || terminal == ReleaseReason.ACTIVE) {
            return false;
        }
        f_19804_.m_135381_(DATA_RELEASE_REASON, terminal.networkId());
        f_19804_.m_135381_(DATA_RELEASE_AGE, 0);
        // Clears the active-phase visuals so clients stop drawing target links and glyph rain as
        // the outro begins.
        f_19804_.m_135381_(DATA_VISUAL_TARGET_IDS, "");
        f_19804_.m_135381_(DATA_VISUALLY_HELD, false);
        f_19804_.m_135381_(DATA_GLYPH_RAIN_FACTS, "");
        return true;
    }

    public final void discardImmediately() {
        m_146870_();
    }

    public final Vec3 center() {
        return m_20182_();
    }

    @Nullable
    public final UUID ownerUuid() {
        return f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    @Nullable
    public final Entity directOwnerReference() {
        // The cached owner is returned only if its UUID still matches the synced owner, it is in
        // this level, alive and not removed. Otherwise the result is null.
        UUID expected = ownerUuid();
        Entity owner = configuredOwner;
        return owner != null
                && expected != null
                && expected.equals(owner.m_20148_())
                && owner.m_9236_() == m_9236_()
                && owner.m_6084_()
                && !owner.m_213877_() ? owner : null;
    }

    public final int ownerEntityId() {
        return f_19804_.m_135370_(DATA_OWNER_ENTITY_ID);
    }

    /**
     * Client calls and negative ids are ignored. Only the server may repoint the synced owner
     * entity id.
     */
    public final void updateOwnerEntityId(int entityId) {
        if (!m_9236_().f_46443_ && entityId >= 0) {
            f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, entityId);
        }
    }

    public final String ownerSectId() {
        return f_19804_.m_135370_(DATA_OWNER_SECT_ID);
    }

    public final long generation() {
        return f_19804_.m_135370_(DATA_GENERATION);
    }

    public final int visualSeed() {
        return f_19804_.m_135370_(DATA_VISUAL_SEED);
    }

    public final float attemptedDamage() {
        return f_19804_.m_135370_(DATA_ATTEMPTED_DAMAGE);
    }

    public final float secondaryDamage() {
        return f_19804_.m_135370_(DATA_SECONDARY_DAMAGE);
    }

    /** Overwrites both synced damage snapshots with sanitized values (server side only). */
    public final void lockDamageSnapshots(float attemptedDamage, float secondaryDamage) {
        if (m_9236_().f_46443_) {
            return;
        }
        f_19804_.m_135381_(DATA_ATTEMPTED_DAMAGE, Float.isFinite(attemptedDamage) ? Math.max(0.0F, attemptedDamage) : 0.0F);
        f_19804_.m_135381_(DATA_SECONDARY_DAMAGE, Float.isFinite(secondaryDamage) ? Math.max(0.0F, secondaryDamage) : 0.0F);
    }

    public final int activeAge() {
        return f_19804_.m_135370_(DATA_ACTIVE_AGE);
    }

    public final int releaseAge() {
        return f_19804_.m_135370_(DATA_RELEASE_AGE);
    }

    public final ReleaseReason releaseReason() {
        return ReleaseReason.fromNetworkId(f_19804_.m_135370_(DATA_RELEASE_REASON));
    }

    public final boolean isActivePhase() {
        return releaseReason() == ReleaseReason.ACTIVE;
    }

    public final boolean visuallyHeld() {
        return f_19804_.m_135370_(DATA_VISUALLY_HELD);
    }

    public final void setVisuallyHeld(boolean held) {
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(DATA_VISUALLY_HELD, held);
        }
    }

    public final int ownerMissingTicks() {
        return ownerMissingTicks;
    }

    /**
     * Returns the incremented value, so callers can compare it against a grace limit in one step.
     */
    public final int incrementOwnerMissingTicks() {
        return ++ownerMissingTicks;
    }

    public final void resetOwnerMissingTicks() {
        ownerMissingTicks = 0;
    }

    /**
     * Returns an immutable copy, so callers can hold it while replacePreviousInside rewrites the
     * live set.
     */
    public final Set<UUID> previousInsideSnapshot() {
        return Set.copyOf(previousInside);
    }

    /**
     * A null argument simply empties the set.
     */
    public final void replacePreviousInside(Set<UUID> current) {
        previousInside.clear();
        if (current != null) {
            previousInside.addAll(current);
        }
    }

    /**
     * True only the first time a given target is recorded. A null id always yields false.
     */
    public final boolean rememberDomainBleedingTarget(UUID targetId) {
        return targetId != null && domainBleedingTargets.add(targetId);
    }

    /** Starts tracking a target's residence and returns whether it had no entry yet. */
    public final boolean beginDomainResidence(UUID targetId) {
        if (targetId == null) {
            return false;
        }
        // The containment check runs before putIfAbsent, so an existing counter is kept and
        // reported as not newly entered.
        boolean entered = !domainResidenceTicks.containsKey(targetId);
        domainResidenceTicks.putIfAbsent(targetId, 0);
        return entered;
    }

    /** Advances the target's residence counter; returns true and resets it when the interval completes. */
    public final boolean advanceDomainResidence(UUID targetId, int intervalTicks) {
        if (targetId == null || intervalTicks <= 0) {
            return false;
        }
        // Counts up from the stored value, or 0 if absent. With interval 20, the 20th consecutive
        // call yields 20, which resets the counter and returns true.
        int next = Math.min(intervalTicks, domainResidenceTicks.getOrDefault(targetId, 0) + 1);
        if (next < intervalTicks) {
            domainResidenceTicks.put(targetId, next);
            return false;
        }
        // Resetting to 0 rather than subtracting makes each interval restart cleanly after it
        // fires.
        domainResidenceTicks.put(targetId, 0);
        return true;
    }

    public final int domainResidenceTicks(UUID targetId) {
        return targetId == null ? 0 : domainResidenceTicks.getOrDefault(targetId, 0);
    }

    /**
     * Values are clamped to 0..19, the same range used when saving and loading residence counters.
     */
    public final void setDomainResidenceTicks(UUID targetId, int ticks) {
        if (targetId != null) {
            domainResidenceTicks.put(targetId, Mth.m_14045_(ticks, 0, 19));
        }
    }

    /**
     * Removes both the bleeding mark and the residence counter, so a returning target is treated
     * as new by both.
     */
    public final void forgetDomainBleedingTarget(UUID targetId) {
        if (targetId == null) {
            return;
        }
        domainBleedingTargets.remove(targetId);
        domainResidenceTicks.remove(targetId);
    }

    public final Set<UUID> domainBleedingTargetsSnapshot() {
        return Set.copyOf(domainBleedingTargets);
    }

    public final boolean hasResolvedFinalWave(UUID targetId) {
        return targetId != null && resolvedFinalWaveTargets.contains(targetId);
    }

    /**
     * True only on the first mark for a target, so callers can resolve the final wave at most once
     * per target.
     */
    public final boolean markResolvedFinalWave(UUID targetId) {
        return targetId != null && resolvedFinalWaveTargets.add(targetId);
    }

    public final int resolvedFinalWaveTargetCount() {
        return resolvedFinalWaveTargets.size();
    }

    /**
     * Server-only. Null input clears the list.
     */
    public final void setVisualTargetIds(List<Integer> targetIds) {
        if (m_9236_().f_46443_) {
            return;
        }
        StringBuilder value = new StringBuilder();
        int count = 0;
        if (targetIds != null) {
            for (Integer id : targetIds) {
                // Null and negative ids are skipped without counting, because the short-circuit
                // stops before count++. Only the first 32 valid ids are written.
                if (id == null || id < 0 || count++ >= MAX_VISUAL_TARGETS) {
                    continue;
                }
                if (!value.isEmpty()) {
                    value.append(',');
                }
                value.append(id);
            }
        }
        String next = value.toString();
        // Writing only on change avoids marking the synced field dirty every tick when the list is
        // unchanged.
        if (!next.equals(f_19804_.m_135370_(DATA_VISUAL_TARGET_IDS))) {
            f_19804_.m_135381_(DATA_VISUAL_TARGET_IDS, next);
        }
    }

    /**
     * Reverses the packing. Empty input gives an empty list, and any piece that is not an integer
     * is dropped.
     */
    public final List<Integer> visualTargetIds() {
        String packed = f_19804_.m_135370_(DATA_VISUAL_TARGET_IDS);
        if (packed.isBlank()) {
            return List.of();
        }
        List<Integer> result = new ArrayList<>();
        for (String part : packed.split(",")) {
            try {
                result.add(Integer.parseInt(part));
            } catch (NumberFormatException ignored) {
                // Malformed ids are skipped.
            }
        }
        return List.copyOf(result);
    }

    public final float structureHealth() {
        return f_19804_.m_135370_(DATA_STRUCTURE_HEALTH);
    }

    /** Records the block position and age of the latest boundary impact for client effects. */
    public final void markBoundaryImpact(Vec3 position, int eventAge) {
        if (m_9236_().f_46443_ || position == null || !finite(position)) {
            return;
        }
        // The position is reduced to its containing block. For example (3.7, 64.2, -1.5) is stored
        // as block (3, 64, -2).
        f_19804_.m_135381_(DATA_BOUNDARY_EVENT_POS, BlockPos.m_274446_(position));
        f_19804_.m_135381_(DATA_BOUNDARY_EVENT_AGE, Math.max(0, eventAge));
    }

    public final int boundaryImpactAge() {
        return f_19804_.m_135370_(DATA_BOUNDARY_EVENT_AGE);
    }

    /**
     * Returns the center of the stored block, so (3, 64, -2) comes back as (3.5, 64.5, -1.5)
     * rather than the exact impact point.
     */
    public final Vec3 boundaryImpactPosition() {
        return Vec3.m_82512_(f_19804_.m_135370_(DATA_BOUNDARY_EVENT_POS));
    }

    /** Packed glyph-rain data synced from the server to clients. */
    public final String glyphRainFacts() {
        return f_19804_.m_135370_(DATA_GLYPH_RAIN_FACTS);
    }

    /**
     * Null is stored as an empty string, and an unchanged value is not rewritten, which avoids a
     * redundant sync.
     */
    public final void setGlyphRainFacts(String packed) {
        if (m_9236_().f_46443_) {
            return;
        }
        String safe = packed == null ? "" : packed;
        if (!safe.equals(f_19804_.m_135370_(DATA_GLYPH_RAIN_FACTS))) {
            f_19804_.m_135381_(DATA_GLYPH_RAIN_FACTS, safe);
        }
    }

    public final float structureHealthRatio() {
        float max = maxStructureHealth();
        // For example, 30 health of a 120 maximum gives 0.25. A non-positive maximum always yields
        // 0, so it never divides by zero.
        return max <= 0.0F ? 0.0F : Mth.m_14036_(structureHealth() / max, 0.0F, 1.0F);
    }

    /** Test hook; the value is clamped to [0, maxStructureHealth()]. */
    public final void setStructureHealthForGameTest(float health) {
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(DATA_STRUCTURE_HEALTH, Mth.m_14036_(Float.isFinite(health) ? health : 0.0F, 0.0F, maxStructureHealth()));
        }
    }

    @Override
    protected final void m_7378_(@NotNull CompoundTag compound) {
        Vec3 loadedAnchor = new Vec3(
            compound.m_128459_("anchor_x"),
            compound.m_128459_("anchor_y"),
            compound.m_128459_("anchor_z"));
        // A saved anchor with non-finite coordinates is replaced by the origin.
        this.anchor = finite(loadedAnchor) ? loadedAnchor : Vec3.f_82478_;
        f_19804_.m_135381_(DATA_OWNER_UUID, compound.m_128403_("owner") ? Optional.of(compound.m_128342_("owner")) : Optional.empty());
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, compound.m_128451_("owner_entity_id"));
        f_19804_.m_135381_(DATA_OWNER_SECT_ID, compound.m_128461_("owner_sect_id"));
        f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, compound.m_128454_("generation")));
        int seed = compound.m_128451_("visual_seed");
        f_19804_.m_135381_(DATA_VISUAL_SEED, seed == 0 ? NON_ZERO_SEED_FALLBACK : seed);
        float damage = compound.m_128457_("attempted_damage");
        f_19804_.m_135381_(DATA_ATTEMPTED_DAMAGE, Float.isFinite(damage) ? Math.max(0.0F, damage) : 0.0F);
        float secondary = compound.m_128457_("secondary_damage");
        f_19804_.m_135381_(DATA_SECONDARY_DAMAGE, Float.isFinite(secondary) ? Math.max(0.0F, secondary) : 0.0F);
        // Age is clamped to 0..maxActiveTicks(), so the subclass value must already be available
        // while loading.
        f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(compound.m_128451_("active_age"), 0, maxActiveTicks()));
        // The raw byte is stored unchecked. An unknown value then reads back through fromNetworkId
        // as TEST_CLEANUP, which counts as released.
        f_19804_.m_135381_(DATA_RELEASE_REASON, compound.m_128445_("release_reason"));
        f_19804_.m_135381_(DATA_RELEASE_AGE, Mth.m_14045_(compound.m_128451_("release_age"), 0, outroTicks()));
        f_19804_.m_135381_(DATA_VISUALLY_HELD, compound.m_128471_("visually_held"));
        // Visual target ids are not saved, so they start empty after a load until the server sets
        // them again.
        f_19804_.m_135381_(DATA_VISUAL_TARGET_IDS, "");
        f_19804_.m_135381_(DATA_GLYPH_RAIN_FACTS, compound.m_128461_("glyph_rain_facts"));
        // 5 = float tag type
        float structureHealth = compound.m_128425_("structure_health", 5)
                ? compound.m_128457_("structure_health") : maxStructureHealth();
        f_19804_.m_135381_(DATA_STRUCTURE_HEALTH, Mth.m_14036_(Float.isFinite(structureHealth) ? structureHealth : 0.0F,
                0.0F, maxStructureHealth()));
        // Clamped to 0..40 so a corrupted counter cannot start far past any grace limit.
        ownerMissingTicks = Mth.m_14045_(compound.m_128451_("owner_missing_ticks"), 0, 40);
        // Each reader clears its collection first, so a missing key leaves that collection empty
        // rather than keeping stale entries.
        readUuidSet(compound, "previous_inside", previousInside);
        readUuidSet(compound, "domain_bleeding_targets", domainBleedingTargets);
        readUuidIntMap(compound, "domain_residence_ticks", domainResidenceTicks);
        readUuidSet(compound, "resolved_final_wave", resolvedFinalWaveTargets);
        keepAnchored();
    }

    @Override
    protected final void m_7380_(@NotNull CompoundTag compound) {
        // The anchor is saved separately from the entity position, so the entity snaps back to it
        // on load.
        compound.m_128347_("anchor_x", anchor.f_82479_);
        compound.m_128347_("anchor_y", anchor.f_82480_);
        compound.m_128347_("anchor_z", anchor.f_82481_);
        UUID ownerId = ownerUuid();
        if (ownerId != null) {
            compound.m_128362_("owner", ownerId);
        }
        compound.m_128405_("owner_entity_id", ownerEntityId());
        compound.m_128359_("owner_sect_id", ownerSectId());
        compound.m_128356_("generation", generation());
        compound.m_128405_("visual_seed", visualSeed());
        compound.m_128350_("attempted_damage", attemptedDamage());
        compound.m_128350_("secondary_damage", secondaryDamage());
        compound.m_128405_("active_age", activeAge());
        // Stored as the enum's network byte, the same encoding used in spawn data.
        compound.m_128344_("release_reason", releaseReason().networkId());
        compound.m_128405_("release_age", releaseAge());
        compound.m_128379_("visually_held", visuallyHeld());
        compound.m_128350_("structure_health", structureHealth());
        compound.m_128359_("glyph_rain_facts", glyphRainFacts());
        compound.m_128405_("owner_missing_ticks", ownerMissingTicks);
        writeUuidSet(compound, "previous_inside", previousInside);
        writeUuidSet(compound, "domain_bleeding_targets", domainBleedingTargets);
        writeUuidIntMap(compound, "domain_residence_ticks", domainResidenceTicks);
        writeUuidSet(compound, "resolved_final_wave", resolvedFinalWaveTargets);
    }

    @Override
    public final void writeSpawnData(FriendlyByteBuf buffer) {
        // Field order here must exactly match readSpawnData. Adding, removing or reordering a
        // field on one side desynchronizes every field after it.
        UUID ownerId = ownerUuid();
        buffer.writeBoolean(ownerId != null);
        if (ownerId != null) {
            buffer.m_130077_(ownerId);
        }
        // The owner id is shifted by one so that -1 (no owner) fits the unsigned varint encoding.
        buffer.m_130130_(Math.max(0, ownerEntityId() + 1));
        // The sect id is written with a 128-character cap and read back with the same cap.
        buffer.m_130072_(ownerSectId(), 128);
        buffer.writeDouble(anchor.f_82479_);
        buffer.writeDouble(anchor.f_82480_);
        buffer.writeDouble(anchor.f_82481_);
        buffer.writeLong(generation());
        buffer.writeInt(visualSeed());
        buffer.writeFloat(attemptedDamage());
        buffer.writeFloat(secondaryDamage());
        buffer.m_130130_(activeAge());
        buffer.writeByte(releaseReason().networkId());
        buffer.m_130130_(releaseAge());
        buffer.writeBoolean(visuallyHeld());
        buffer.writeFloat(structureHealth());
        // Glyph rain facts are capped at 2048 characters on both write and read.
        buffer.m_130072_(glyphRainFacts(), 2048);
    }

    @Override
    public final void readSpawnData(FriendlyByteBuf buffer) {
        // Mirrors writeSpawnData. A presence flag precedes the optional owner UUID.
        f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        // Undoes the +1 shift, so a written 0 becomes -1, meaning no owner entity.
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, buffer.m_130242_() - 1);
        f_19804_.m_135381_(DATA_OWNER_SECT_ID, buffer.m_130136_(128));
        anchor = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        f_19804_.m_135381_(DATA_GENERATION, Math.max(0L, buffer.readLong()));
        int seed = buffer.readInt();
        f_19804_.m_135381_(DATA_VISUAL_SEED, seed == 0 ? NON_ZERO_SEED_FALLBACK : seed);
        float damage = buffer.readFloat();
        f_19804_.m_135381_(DATA_ATTEMPTED_DAMAGE, Float.isFinite(damage) ? Math.max(0.0F, damage) : 0.0F);
        float secondary = buffer.readFloat();
        f_19804_.m_135381_(DATA_SECONDARY_DAMAGE, Float.isFinite(secondary) ? Math.max(0.0F, secondary) : 0.0F);
        f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(buffer.m_130242_(), 0, maxActiveTicks()));
        // The reason byte is stored raw. Unknown values read as TEST_CLEANUP through
        // releaseReason().
        f_19804_.m_135381_(DATA_RELEASE_REASON, buffer.readByte());
        f_19804_.m_135381_(DATA_RELEASE_AGE, Math.max(0, buffer.m_130242_()));
        f_19804_.m_135381_(DATA_VISUALLY_HELD, buffer.readBoolean());
        // Structure health is clamped to this client's maxStructureHealth(), so a subclass with
        // maximum 0 always shows 0.
        f_19804_.m_135381_(DATA_STRUCTURE_HEALTH, Mth.m_14036_(buffer.readFloat(), 0.0F, maxStructureHealth()));
        f_19804_.m_135381_(DATA_GLYPH_RAIN_FACTS, buffer.m_130136_(2048));
        // Places the freshly spawned client entity at the received anchor.
        keepAnchored();
    }

    private static void writeUuidSet(CompoundTag parent, String key, Set<UUID> values) {
        CompoundTag packed = new CompoundTag();
        int index = 0;
        // Entries use the keys "0", "1", ... in set iteration order, followed by a count, because
        // the tag has no list form here.
        for (UUID value : values) {
            packed.m_128362_(Integer.toString(index++), value);
        }
        packed.m_128405_("count", index);
        parent.m_128365_(key, packed);
    }

    private static void readUuidSet(CompoundTag parent, String key, Set<UUID> output) {
        output.clear();
        // 10 = compound tag type
        if (!parent.m_128425_(key, 10)) {
            return;
        }
        CompoundTag packed = parent.m_128469_(key);
        // At most 4096 entries are read, and a negative count reads none.
        int count = Mth.m_14045_(packed.m_128451_("count"), 0, 4096);
        for (int index = 0; index < count; index++) {
            String entry = Integer.toString(index);
            // A missing index is skipped, so gaps in the numbering do not abort the read.
            if (packed.m_128403_(entry)) {
                output.add(packed.m_128342_(entry));
            }
        }
    }

    private static void writeUuidIntMap(CompoundTag parent, String key, Map<UUID, Integer> values) {
        CompoundTag packed = new CompoundTag();
        int index = 0;
        for (Map.Entry<UUID, Integer> entry : values.entrySet()) {
            // At most 4096 entries are written. Residence values are clamped to 0..19 on the way
            // out.
            if (index >= 4096) {
                break;
            }
            CompoundTag value = new CompoundTag();
            value.m_128362_("id", entry.getKey());
            value.m_128405_("ticks", Mth.m_14045_(entry.getValue(), 0, 19));
            packed.m_128365_(Integer.toString(index++), value);
        }
        packed.m_128405_("count", index);
        parent.m_128365_(key, packed);
    }

    private static void readUuidIntMap(CompoundTag parent, String key, Map<UUID, Integer> output) {
        output.clear();
        // 10 = compound tag type
        if (!parent.m_128425_(key, 10)) {
            return;
        }
        CompoundTag packed = parent.m_128469_(key);
        int count = Mth.m_14045_(packed.m_128451_("count"), 0, 4096);
        for (int index = 0; index < count; index++) {
            // A missing index returns an empty compound without a UUID, so that entry is skipped.
            CompoundTag value = packed.m_128469_(Integer.toString(index));
            if (value.m_128403_("id")) {
                output.put(value.m_128342_("id"), Mth.m_14045_(value.m_128451_("ticks"), 0, 19));
            }
        }
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    @Override
    public final boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Damage applies only on the server, while active, to a domain with structure health, and
        // only for a finite positive amount. Otherwise the hit is refused.
        if (m_9236_().f_46443_ || !isActivePhase() || maxStructureHealth() <= 0.0F
                || !Float.isFinite(amount) || amount <= 0.0F) {
            return false;
        }
        Entity attacker = source.m_7639_();
        // Hits whose source entity is the owner are refused, so the owner cannot break their own
        // domain.
        if (attacker != null && ownerUuid() != null && ownerUuid().equals(attacker.m_20148_())) {
            return false;
        }
        // For example, 12 damage against 10 health stores 0 rather than -2, which then triggers
        // onStructureBroken.
        float next = Math.max(0.0F, structureHealth() - amount);
        f_19804_.m_135381_(DATA_STRUCTURE_HEALTH, next);
        if (next <= 0.0F) {
            onStructureBroken();
        }
        return true;
    }

    /** Blood formations can be spatially struck, but are not vanilla push/kill collision entities. */
    @Override
    public final boolean m_5829_() {
        return false;
    }

    @Override
    public final boolean m_6087_() {
        // Only active domains with structure health can be picked. Released or structureless
        // domains cannot be targeted.
        return isActivePhase() && maxStructureHealth() > 0.0F;
    }

    @Override
    public final boolean m_6097_() {
        // Attackability follows pickability, so it turns off when the domain releases.
        return m_6087_();
    }

    @Override
    public final boolean m_271807_() {
        // Uses the same condition as pickability.
        return m_6087_();
    }

    @Override
    public final boolean m_6094_() {
        return false;
    }

    @NotNull
    @Override
    public final Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawning packet so writeSpawnData and readSpawnData carry the extra fields
        // to the client.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /** Test hook; the age is clamped to [0, maxActiveTicks()]. */
    public final void setActiveAgeForGameTest(int age) {
        if (!m_9236_().f_46443_) {
            // The clamp uses maxActiveTicks(), so a test cannot set an age beyond natural expiry.
            f_19804_.m_135381_(DATA_ACTIVE_AGE, Mth.m_14045_(age, 0, maxActiveTicks()));
        }
    }

    /**
     * Each constant's network byte is persisted in save data and sent in spawn data, so existing
     * ids must not change meaning.
     */
    public enum ReleaseReason {
        ACTIVE(0),
        EXPIRED(1),
        REPLACED(2),
        OWNER_LOST(3),
        TEST_CLEANUP(4),
        BROKEN(5),
        CANCELLED(6);

        private final byte networkId;

        ReleaseReason(int networkId) {
            this.networkId = (byte) networkId;
        }

        public byte networkId() {
            return networkId;
        }

        /**
         * Linear search over seven constants. Any byte without a matching id falls back to
         * TEST_CLEANUP, a released state.
         */
        public static ReleaseReason fromNetworkId(byte id) {
            for (ReleaseReason reason : values()) {
                if (reason.networkId == id) {
                    return reason;
                }
            }
            return TEST_CLEANUP;
        }
    }
}
