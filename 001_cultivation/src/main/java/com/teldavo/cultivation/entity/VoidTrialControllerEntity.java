/*
 * Runs one player's void trial on the server as an entity. While ACTIVE it works through a fixed
 * 25-entry timetable, spawning manifest and formless shadows in rings around itself, and counts
 * down the manifests still remaining. Callbacks from its shadows drive the phases: the last
 * manifest dispersed leads to VICTORY_PENDING and then SUCCESS, a struck formless shadow leads to
 * FAILED, and a manifest entering the body adds more shadows. Owner, remaining count, wave and
 * phase sit in synced entity data, while the timetable position, ages and penalty counter are
 * plain fields carried through NBT. InnerWorldTrialManager confirms this controller is still
 * current and carries out abort, failure and success.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.event.DivineSenseHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server-side controller for one player's current void trial.
 */
public final class VoidTrialControllerEntity extends Entity {
    /**
     * The divine-sense scan repeats every 60 active ticks, starting at activeAge 0.
     */
    public static final int AUTO_SCAN_INTERVAL = 60;
    /**
     * Success-phase ages: commitment is attempted from phase age 20, and the return happens from
     * age 48, once commitment has gone through.
     */
    public static final int SUCCESS_COMMIT_AGE = 20;
    public static final int SUCCESS_RETURN_AGE = 48;
    /**
     * Matches the manifest entries in SCHEDULE: 5 per wave across 3 waves gives 15.
     */
    public static final int INITIAL_MANIFEST_COUNT = 15;
    /**
     * NBT keys. The owner's entity id has no key, so after a load it stays at -1 until serverOwner
     * finds the player by UUID.
     */
    private static final String NBT_OWNER = "TrialOwner";
    private static final String NBT_ACTIVE_AGE = "ActiveAge";
    private static final String NBT_NEXT_SPAWN = "NextSpawn";
    private static final String NBT_REMAINING = "RemainingManifest";
    private static final String NBT_WAVE = "Wave";
    private static final String NBT_PHASE = "Phase";
    private static final String NBT_PHASE_AGE = "PhaseAge";
    private static final String NBT_PENDING_AT = "VictoryPendingAt";
    private static final String NBT_SUCCESS_COMMITTED = "SuccessCommitted";
    private static final String NBT_PENALTY_SEQUENCE = "PenaltySequence";

    /**
     * Synced state: owner, remaining manifest count, wave, phase byte and phase age; the remaining
     * trial state lives only in the fields below.
     */
    private static final EntityDataAccessor<java.util.Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(VoidTrialControllerEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
            SynchedEntityData.m_135353_(VoidTrialControllerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_REMAINING_MANIFEST =
            SynchedEntityData.m_135353_(VoidTrialControllerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_WAVE =
            SynchedEntityData.m_135353_(VoidTrialControllerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_PHASE =
            SynchedEntityData.m_135353_(VoidTrialControllerEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_PHASE_AGE =
            SynchedEntityData.m_135353_(VoidTrialControllerEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Timetable in activeAge ticks: entries 120 ticks apart, with waves starting at 0, 1200 and
     * 2400. Waves 1 and 2 have 5 manifest and 3 formless entries, wave 3 has 5 and 4, making 25 in
     * all. Keep the entries sorted by tick, because tickActive stops at the first one not yet due.
     */
    private static final SpawnSpec[] SCHEDULE = {
            new SpawnSpec(0, 1, true),
            new SpawnSpec(120, 1, false),
            new SpawnSpec(240, 1, true),
            new SpawnSpec(360, 1, true),
            new SpawnSpec(480, 1, false),
            new SpawnSpec(600, 1, true),
            new SpawnSpec(720, 1, false),
            new SpawnSpec(840, 1, true),
            new SpawnSpec(1200, 2, true),
            new SpawnSpec(1320, 2, false),
            new SpawnSpec(1440, 2, true),
            new SpawnSpec(1560, 2, true),
            new SpawnSpec(1680, 2, false),
            new SpawnSpec(1800, 2, true),
            new SpawnSpec(1920, 2, false),
            new SpawnSpec(2040, 2, true),
            new SpawnSpec(2400, 3, true),
            new SpawnSpec(2520, 3, false),
            new SpawnSpec(2640, 3, true),
            new SpawnSpec(2760, 3, false),
            new SpawnSpec(2880, 3, true),
            new SpawnSpec(3000, 3, false),
            new SpawnSpec(3120, 3, true),
            new SpawnSpec(3240, 3, false),
            new SpawnSpec(3360, 3, true)
    };

    /**
     * Ticks spent in ACTIVE, compared against SpawnSpec.tick and the scan interval.
     */
    private int activeAge;
    /**
     * Index of the next SCHEDULE entry to spawn; it equals SCHEDULE.length once every entry has
     * spawned.
     */
    private int nextSpawnIndex;
    /**
     * Game time at which the last manifest was dispersed; Long.MIN_VALUE while no victory is
     * pending.
     */
    private long victoryPendingAt = Long.MIN_VALUE;
    private boolean successCommitted;
    /**
     * Counter for penalty spawns. They use ordinals from 1000 upward, so they never collide with
     * the timetable's ordinals 0 to 24.
     */
    private int penaltySequence;

    public VoidTrialControllerEntity(EntityType<? extends VoidTrialControllerEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        // Defaults before configure: no owner, entity id -1, a full count of 15, wave 0 and phase
        // ACTIVE.
        this.f_19804_.m_135372_(DATA_OWNER_UUID, java.util.Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, -1);
        this.f_19804_.m_135372_(DATA_REMAINING_MANIFEST, INITIAL_MANIFEST_COUNT);
        this.f_19804_.m_135372_(DATA_WAVE, 0);
        this.f_19804_.m_135372_(DATA_PHASE, Phase.ACTIVE.networkId);
        this.f_19804_.m_135372_(DATA_PHASE_AGE, 0);
    }

    /**
     * Binds the controller to a player and resets every counter to a fresh ACTIVE trial, so a
     * reused controller starts over. A null owner is rejected.
     */
    public void configure(ServerPlayer owner) {
        if (owner == null) {
            throw new IllegalArgumentException("Void trial requires an owner");
        }
        this.f_19804_.m_135381_(DATA_OWNER_UUID, java.util.Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_REMAINING_MANIFEST, INITIAL_MANIFEST_COUNT);
        this.f_19804_.m_135381_(DATA_WAVE, 0);
        this.f_19804_.m_135381_(DATA_PHASE, Phase.ACTIVE.networkId);
        this.f_19804_.m_135381_(DATA_PHASE_AGE, 0);
        this.activeAge = 0;
        this.nextSpawnIndex = 0;
        this.victoryPendingAt = Long.MIN_VALUE;
        this.successCommitted = false;
        this.penaltySequence = 0;
    }

    @Override
    public void m_8119_() {
        // The same call runs both before and after the parent tick, so whatever the parent tick
        // sets there is overwritten again before the trial logic runs.
        this.m_20256_(Vec3.f_82478_);
        // While TimeStasisHandler reports a pause, the whole tick is skipped, including the parent
        // tick and every trial timer.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);
        // Everything below is server-only; client copies run only the parent tick.
        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }

        ServerPlayer owner = this.serverOwner();
        // If the owner can't be found in this level, or InnerWorldTrialManager no longer confirms
        // this as the owner's active controller, the controller calls m_146870_ on itself and
        // stops.
        if (owner == null || !InnerWorldTrialManager.isActiveVoidTrialController(owner, this)) {
            this.m_146870_();
            return;
        }

        if (this.phase() == Phase.ACTIVE) {
            tickActive(server, owner);
        } else if (this.phase() == Phase.VICTORY_PENDING) {
            // The comparison is strict, so success begins on a later tick than the one that
            // dispersed the last manifest.
            if (server.m_46467_() > this.victoryPendingAt) {
                beginSuccess(server, owner);
            }
        } else if (this.phase() == Phase.SUCCESS) {
            tickSuccess(server, owner);
        }
    }

    private void tickActive(ServerLevel server, ServerPlayer owner) {
        if (this.activeAge % AUTO_SCAN_INTERVAL == 0) {
            DivineSenseHandler.startTrialScan(owner, this.m_20182_().m_82520_(0.0, 0.9, 0.0));
        }
        // Loops instead of spawning one entry, so every entry already due spawns this tick. At
        // activeAge 0 only the tick-0 entry is due; at 120 the second one is.
        while (this.nextSpawnIndex < SCHEDULE.length && SCHEDULE[this.nextSpawnIndex].tick <= this.activeAge) {
            SpawnSpec spec = SCHEDULE[this.nextSpawnIndex];
            // The wave and its announcement change on the first spawn of a new wave; the very
            // first spawn moves the wave from 0 to 1.
            if (spec.wave != this.wave()) {
                this.f_19804_.m_135381_(DATA_WAVE, spec.wave);
                owner.m_213846_(Component.m_237110_(
                        "message.teldavo_cultivation.inner_world.void_trial_wave", spec.wave));
            }
            // A failed spawn aborts the trial and returns before the index or activeAge advance.
            if (!spawnShadow(server, spec.manifest, this.nextSpawnIndex)) {
                InnerWorldTrialManager.abortVoidTrial(owner);
                return;
            }
            this.nextSpawnIndex++;
        }
        // Age advances after the spawns, so an entry with tick T spawns on the tick whose
        // activeAge equals T.
        this.activeAge = incrementAge(this.activeAge);
    }

    private void tickSuccess(ServerLevel server, ServerPlayer owner) {
        // Phase age is 0 when SUCCESS begins, so the first SUCCESS tick sees 1 and runs the
        // one-time cleanup and effects.
        int age = incrementAge(this.phaseAge());
        this.f_19804_.m_135381_(DATA_PHASE_AGE, age);
        if (age == 1) {
            NascentSoulOutOfBodyHandler.stopIfActive(owner, false);
            DivineSenseHandler.clearTrialScan(owner);
            discardOwnedShadows(server);
            server.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20186_() + 1.0,
                    this.m_20189_(), 36, 1.4, 1.0, 1.4, 0.04);
            server.m_5594_(null, this.m_20183_(), SoundEvents.f_12513_,
                    SoundSource.PLAYERS, 1.1F, 1.25F);
        }
        // From age 20 the commit is retried every tick until the manager accepts it. Once set, the
        // flag is never cleared here by a later false result.
        if (age >= SUCCESS_COMMIT_AGE && InnerWorldTrialManager.commitVoidTrialSuccess(owner, this)) {
            this.successCommitted = true;
        }
        // The return needs both a commit and age 48; a late commit delays the return until it
        // lands.
        if (this.successCommitted && age >= SUCCESS_RETURN_AGE) {
            InnerWorldTrialManager.finishVoidTrialSuccess(owner, this);
        }
    }

    public void onManifestDispersed(VoidTrialShadowEntity shadow) {
        ServerPlayer owner = this.serverOwner();
        // Dispersals count only while ACTIVE, with an owner present and an owned shadow. Reaching
        // 0 changes the phase, so any later dispersal is ignored.
        if (owner == null || this.phase() != Phase.ACTIVE || !ownsShadow(shadow)) {
            return;
        }
        // Clamped at 0 so extra dispersals can't drive the count negative.
        int remaining = Math.max(0, this.remainingManifest() - 1);
        this.f_19804_.m_135381_(DATA_REMAINING_MANIFEST, remaining);
        owner.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.inner_world.void_trial_manifest_dispersed",
                remaining), true);
        // With the last manifest gone, the current game time is stored, and the tick handler
        // begins success on a later tick.
        if (remaining == 0) {
            this.f_19804_.m_135381_(DATA_PHASE, Phase.VICTORY_PENDING.networkId);
            this.victoryPendingAt = this.m_9236_().m_46467_();
        }
    }

    public void onFormlessStruck(VoidTrialShadowEntity shadow) {
        ServerPlayer owner = this.serverOwner();
        // && binds tighter than ||, so this returns when the owner is missing, when the phase is
        // neither ACTIVE nor VICTORY_PENDING, or when the shadow isn't owned. A struck formless
        // shadow can therefore still fail the trial while victory is pending.
        if (owner == null || this.phase() != Phase.ACTIVE && this.phase() != Phase.VICTORY_PENDING
                || !ownsShadow(shadow)) {
            return;
        }
        // FAILED is set before the manager is told, so no later callback or tick on this
        // controller passes its phase checks.
        this.f_19804_.m_135381_(DATA_PHASE, Phase.FAILED.networkId);
        owner.m_213846_(Component.m_237115_(
                "message.teldavo_cultivation.inner_world.void_trial_formless_struck"));
        InnerWorldTrialManager.failTrial(owner);
    }

    public void onShadowEnteredBody(VoidTrialShadowEntity shadow) {
        ServerPlayer owner = this.serverOwner();
        if (owner == null || this.phase() != Phase.ACTIVE || !ownsShadow(shadow)
                || !(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // A formless shadow entering only plays effects and shows a status message; the count is
        // untouched.
        if (!shadow.isManifest()) {
            server.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + 0.8,
                    this.m_20189_(), 16, 0.75, 0.18, 0.75, 0.02);
            server.m_5594_(null, this.m_20183_(), SoundEvents.f_276532_,
                    SoundSource.PLAYERS, 0.7F, 1.6F);
            owner.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.inner_world.void_trial_formless_entered"), true);
            return;
        }
        // A manifest entering costs one from the count but spawns two more, a net gain of one: 4
        // remaining becomes 3, then 5.
        int remaining = Math.max(0, this.remainingManifest() - 1);
        int spawned = 0;
        for (int i = 0; i < 2; i++) {
            // penaltySequence advances on every attempt, failed ones included, so each penalty
            // ordinal is used only once.
            if (spawnShadow(server, true, 1000 + this.penaltySequence++)) {
                spawned++;
            }
        }
        // If either penalty spawn fails, the trial is aborted and the synced count is left as it
        // was.
        if (spawned != 2) {
            InnerWorldTrialManager.abortVoidTrial(owner);
            return;
        }
        remaining += spawned;
        this.f_19804_.m_135381_(DATA_REMAINING_MANIFEST, remaining);
        owner.m_213846_(Component.m_237110_(
                "message.teldavo_cultivation.inner_world.void_trial_manifest_breached", remaining));
    }

    /**
     * Resets the phase age to 0 so that tickSuccess's first increment lands on 1.
     */
    private void beginSuccess(ServerLevel server, ServerPlayer owner) {
        this.f_19804_.m_135381_(DATA_PHASE, Phase.SUCCESS.networkId);
        this.f_19804_.m_135381_(DATA_PHASE_AGE, 0);
        server.m_5594_(null, this.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 1.0F, 1.45F);
    }

    private boolean spawnShadow(ServerLevel server, boolean manifest, int ordinal) {
        VoidTrialShadowEntity shadow = ModEntities.VOID_TRIAL_SHADOW.get().m_20615_(server);
        // A null result from the entity type counts as a failed spawn.
        if (shadow == null) {
            return false;
        }
        // The shadow is tied to this controller before it is positioned and added to the level.
        shadow.configure(this, manifest, ordinal);
        // Golden-angle spacing around the controller, offset per owner
        double angle = ordinal * 2.399963229728653
                + (this.ownerUuid() == null
                ? 0.0
                : (this.ownerUuid().hashCode() & 255) * 0.017);
        // The radius cycles with ordinal mod 4 through 18, 19.25, 20.5 and 21.75; ordinal 5 gives
        // 19.25.
        double radius = 18.0 + Math.floorMod(ordinal, 4) * 1.25;
        // ordinal * 3 mod 6 is 0 for even ordinals and 3 for odd ones, so shadows sit 1.1 or 3.26
        // blocks above the controller; ordinal 5 gives 3.26.
        double y = this.m_20186_() + 1.1 + Math.floorMod(ordinal * 3, 6) * 0.72;
        shadow.m_7678_(this.m_20185_() + Math.cos(angle) * radius, y,
                this.m_20189_() + Math.sin(angle) * radius,
                (float) Math.toDegrees(-angle) + 90.0F, 0.0F);
        // Returns the level's answer to adding the shadow; every caller treats false as a failed
        // spawn and aborts the trial.
        return server.m_7967_(shadow);
    }

    private void discardOwnedShadows(ServerLevel server) {
        // Only shadows inside the box built from the controller's bounds and 32.0 that also pass
        // ownsShadow are affected.
        server.m_6443_(VoidTrialShadowEntity.class, this.m_20191_().m_82400_(32.0),
                this::ownsShadow).forEach(Entity::m_146870_);
    }

    public boolean ownsShadow(VoidTrialShadowEntity shadow) {
        // Ownership is matched on the controller's own UUID as stored in the shadow, not on entity
        // ids; a null shadow is never owned.
        return shadow != null && this.m_20148_().equals(shadow.controllerUuid());
    }

    /**
     * Tries the cached entity id first and accepts it only if that entity is a ServerPlayer with
     * the owner's UUID. Otherwise it scans the level's players by UUID and re-caches the found id,
     * which also replaces the -1 left after a load. Returns null off the server or when no player
     * matches.
     */
    @Nullable
    public ServerPlayer serverOwner() {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return null;
        }
        Entity byId = server.m_6815_(this.ownerEntityId());
        if (byId instanceof ServerPlayer player && this.owns(player)) {
            return player;
        }
        UUID owner = this.ownerUuid();
        if (owner == null) {
            return null;
        }
        for (ServerPlayer player : server.m_6907_()) {
            if (owner.equals(player.m_20148_())) {
                this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, player.m_19879_());
                return player;
            }
        }
        return null;
    }

    public boolean owns(Entity entity) {
        // Compares UUIDs only, and needs both a non-null entity and a set owner.
        return entity != null && this.ownerUuid() != null && this.ownerUuid().equals(entity.m_20148_());
    }

    @Nullable
    public UUID ownerUuid() { return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null); }

    public int ownerEntityId() { return this.f_19804_.m_135370_(DATA_OWNER_ENTITY_ID); }

    public int remainingManifest() {
        return this.f_19804_.m_135370_(DATA_REMAINING_MANIFEST);
    }

    public int wave() { return this.f_19804_.m_135370_(DATA_WAVE); }

    public Phase phase() {
        return Phase.byNetworkId(this.f_19804_.m_135370_(DATA_PHASE));
    }

    public int phaseAge() { return this.f_19804_.m_135370_(DATA_PHASE_AGE); }

    public boolean successCommitted() { return this.successCommitted; }

    public int activeAge() { return this.activeAge; }

    public int nextSpawnIndex() { return this.nextSpawnIndex; }

    /**
     * Counts timetable entries for one wave and kind; scheduledCount(3, false) is 4 and
     * scheduledCount(1, true) is 5.
     */
    public static int scheduledCount(int wave, boolean manifest) {
        int count = 0;
        for (SpawnSpec spec : SCHEDULE) {
            if (spec.wave == wave && spec.manifest == manifest) {
                count++;
            }
        }
        return count;
    }

    /**
     * The tick of the last timetable entry, 3360.
     */
    public static int finalScheduledTick() { return SCHEDULE[SCHEDULE.length - 1].tick; }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // A missing owner key loads as no owner.
        this.f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_(NBT_OWNER)
                ? java.util.Optional.of(tag.m_128342_(NBT_OWNER))
                : java.util.Optional.empty());
        // Loaded values are clamped: ages and counters to 0 or more, the timetable index to 0
        // through 25, and the wave to 0 through 3. An unknown phase name falls back to ACTIVE.
        this.activeAge = Math.max(0, tag.m_128451_(NBT_ACTIVE_AGE));
        this.nextSpawnIndex = Mth.m_14045_(tag.m_128451_(NBT_NEXT_SPAWN), 0, SCHEDULE.length);
        this.f_19804_.m_135381_(DATA_REMAINING_MANIFEST,
                Math.max(0, tag.m_128451_(NBT_REMAINING)));
        this.f_19804_.m_135381_(DATA_WAVE, Mth.m_14045_(tag.m_128451_(NBT_WAVE), 0, 3));
        this.f_19804_.m_135381_(DATA_PHASE,
                Phase.byId(tag.m_128461_(NBT_PHASE)).networkId);
        this.f_19804_.m_135381_(DATA_PHASE_AGE, Math.max(0, tag.m_128451_(NBT_PHASE_AGE)));
        this.victoryPendingAt = tag.m_128454_(NBT_PENDING_AT);
        this.successCommitted = tag.m_128471_(NBT_SUCCESS_COMMITTED);
        this.penaltySequence = Math.max(0, tag.m_128451_(NBT_PENALTY_SEQUENCE));
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        // The owner is written only when set, so an unconfigured controller saves no owner key and
        // loads back with none.
        if (this.ownerUuid() != null) {
            tag.m_128362_(NBT_OWNER, this.ownerUuid());
        }
        tag.m_128405_(NBT_ACTIVE_AGE, this.activeAge);
        tag.m_128405_(NBT_NEXT_SPAWN, this.nextSpawnIndex);
        tag.m_128405_(NBT_REMAINING, this.remainingManifest());
        tag.m_128405_(NBT_WAVE, this.wave());
        tag.m_128359_(NBT_PHASE, this.phase().id);
        tag.m_128405_(NBT_PHASE_AGE, this.phaseAge());
        tag.m_128356_(NBT_PENDING_AT, this.victoryPendingAt);
        tag.m_128379_(NBT_SUCCESS_COMMITTED, this.successCommitted);
        tag.m_128405_(NBT_PENALTY_SEQUENCE, this.penaltySequence);
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawning packet for this entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_6087_() { return false; }

    private static int incrementAge(int age) {
        // Saturates at Integer.MAX_VALUE - 1 instead of wrapping to a negative value, which would
        // break the modulo scan check and the age comparisons.
        return age >= Integer.MAX_VALUE - 1 ? Integer.MAX_VALUE - 1 : age + 1;
    }

    /**
     * One timetable entry: the activeAge tick at which it becomes due, its wave, and whether it
     * spawns a manifest or a formless shadow.
     */
    private record SpawnSpec(int tick, int wave, boolean manifest) {
    }

    /**
     * id is the name saved to NBT and networkId the synced byte; both lookups fall back to ACTIVE
     * for unknown values.
     */
    public enum Phase {
        ACTIVE("active", (byte) 0),
        VICTORY_PENDING("victory_pending", (byte) 1),
        SUCCESS("success", (byte) 2),
        FAILED("failed", (byte) 3);

        private final String id;
        private final byte networkId;

        Phase(String id, byte networkId) {
            this.id = id;
            this.networkId = networkId;
        }

        private static Phase byId(String id) {
            for (Phase value : values()) {
                if (value.id.equals(id)) {
                    return value;
                }
            }
            return ACTIVE;
        }

        private static Phase byNetworkId(byte id) {
            for (Phase value : values()) {
                if (value.networkId == id) {
                    return value;
                }
            }
            return ACTIVE;
        }
    }
}
