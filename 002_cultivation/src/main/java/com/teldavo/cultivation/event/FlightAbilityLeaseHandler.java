/*
 * Keeps a per-player lease on the mayfly and flying ability flags so that several sources (passive
 * flight, sword flight, void escape and trial projection) can grant flight without losing the
 * flags the player had from elsewhere. The public reconcile entry points turn cultivation data and
 * projection status into two bitmasks: owners, and the owners that force flying. reconcileMasks
 * then compares those masks with the stored lease, sets the flags, stores or removes the lease,
 * and reports what changed. The lease lives as a compound under LEASE_KEY inside the player's
 * persisted tag, and each operation reads it with readState and stores it with writeState.
 * Baseline fields hold the flags the player would have without the lease, while the wrote and last
 * fields hold which flags the lease set and to what value, so later calls can tell lease writes
 * from outside changes. The clone and game-mode listeners carry the lease across a player clone
 * and mark it suspended.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FlightAbilityLeaseHandler {
    /**
     * Key of the lease compound within the player's persisted tag.
     */
    public static final String LEASE_KEY = "teldavo_cultivation.flight_ability_lease";

    /**
     * Written into every lease; isValid discards any stored lease whose schema differs, so
     * changing this value drops existing leases on their next read.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * Union of the four owner bits, 1|2|4|8 = 15; isValid rejects masks carrying any bit outside
     * it.
     */
    private static final int ALL_OWNER_BITS = Owner.PASSIVE.bit | Owner.SWORD.bit
            | Owner.VOID_ESCAPE.bit | Owner.TRIAL_PROJECTION.bit;

    private static final String SCHEMA = "schema";
    private static final String OWNERS = "owners";
    private static final String FORCE_FLYING_OWNERS = "force_flying_owners";
    private static final String BASELINE_MAYFLY = "baseline_mayfly";
    private static final String BASELINE_FLYING = "baseline_flying";
    private static final String WROTE_MAYFLY = "wrote_mayfly";
    private static final String WROTE_FLYING = "wrote_flying";
    private static final String LAST_MAYFLY = "last_mayfly";
    private static final String LAST_FLYING = "last_flying";
    private static final String GAME_MODE_SUSPENDED = "game_mode_suspended";

    private FlightAbilityLeaseHandler() {
    }

    /**
     * Each owner is one distinct bit, so any set of owners fits in an int mask.
     */
    public enum Owner {
        PASSIVE(1),
        SWORD(1 << 1),
        VOID_ESCAPE(1 << 2),
        TRIAL_PROJECTION(1 << 3);

        private final int bit;

        Owner(int bit) {
            this.bit = bit;
        }
    }

    /**
     * dirty means a flag was changed, synced means m_6885_ was called, and passiveGrant means the
     * passive owner holds the lease while mayfly is not part of the baseline.
     */
    public record ReconcileResult(boolean dirty, boolean synced, boolean passiveGrant) {
        private static final ReconcileResult NONE = new ReconcileResult(false, false, false);
    }

    public record ExternalBaseline(boolean mayfly, boolean flying) {
    }

    /**
     * Standard reconcile: passive is not suppressed and visible flags are checked for outside
     * changes.
     */
    public static ReconcileResult reconcile(ServerPlayer player, CultivationData data,
                                             boolean requestPassiveFlying, boolean forceSync) {
        return reconcile(player, data, requestPassiveFlying, forceSync, false, false);
    }

    public static ReconcileResult reconcile(ServerPlayer player, CultivationData data,
                                             boolean requestPassiveFlying, boolean forceSync,
                                             boolean suppressPassive) {
        return reconcile(player, data, requestPassiveFlying, forceSync, suppressPassive, false);
    }

    /**
     * Reconciles like {@link #reconcile} but keeps the stored baseline instead of
     * sampling visible flags as external changes.
     */
    public static ReconcileResult reconcileAfterLifecycleReset(ServerPlayer player, CultivationData data,
                                                               boolean requestPassiveFlying, boolean forceSync,
                                                               boolean suppressPassive) {
        return reconcile(player, data, requestPassiveFlying, forceSync, suppressPassive, true);
    }

    private static ReconcileResult reconcile(ServerPlayer player, CultivationData data,
                                             boolean requestPassiveFlying, boolean forceSync,
                                             boolean suppressPassive, boolean lifecycleReset) {
        if (player == null) {
            return ReconcileResult.NONE;
        }
        int owners = 0;
        int forceFlyingOwners = 0;
        // Passive flight becomes an owner only when it is enabled and not suppressed, and it
        // forces flying only on request; the other three owners always force flying.
        if (!suppressPassive && data != null && PassiveSpellHandler.hasEnabledPassiveFlight(data)) {
            owners |= Owner.PASSIVE.bit;
            if (requestPassiveFlying) {
                forceFlyingOwners |= Owner.PASSIVE.bit;
            }
        }
        if (data != null && data.isSwordFlightActive()) {
            owners |= Owner.SWORD.bit;
            forceFlyingOwners |= Owner.SWORD.bit;
        }
        if (data != null && data.isVoidEscapeActive()) {
            owners |= Owner.VOID_ESCAPE.bit;
            forceFlyingOwners |= Owner.VOID_ESCAPE.bit;
        }
        if (NascentSoulOutOfBodyHandler.isTrialProjection(player)) {
            owners |= Owner.TRIAL_PROJECTION.bit;
            forceFlyingOwners |= Owner.TRIAL_PROJECTION.bit;
        }
        return reconcileMasks(player, owners, forceFlyingOwners, forceSync, lifecycleReset);
    }

    /**
     * Delegates unchanged to adoptAuthoritativeBaseline.
     */
    public static void adoptLegacyBaseline(ServerPlayer player, boolean baselineMayfly,
                                           boolean baselineFlying) {
        adoptAuthoritativeBaseline(player, baselineMayfly, baselineFlying);
    }

    /**
     * Overwrites the baseline with caller-supplied values; if there is no lease, a new one with
     * owners 0 is created and stored.
     */
    public static void adoptAuthoritativeBaseline(ServerPlayer player, boolean baselineMayfly,
                                                  boolean baselineFlying) {
        if (player == null) {
            return;
        }
        LeaseState state = readState(player);
        if (state == null) {
            state = new LeaseState();
        }
        state.baselineMayfly = baselineMayfly;
        state.baselineFlying = baselineFlying;
        // Visible flags that differ from the adopted baseline are recorded as
        // lease writes.
        state.wroteMayfly = player.m_150110_().f_35936_ != baselineMayfly;
        state.wroteFlying = player.m_150110_().f_35935_ != baselineFlying;
        // Storing the current values lets later calls recognise an outside edit to either flag.
        state.lastMayfly = player.m_150110_().f_35936_;
        state.lastFlying = player.m_150110_().f_35935_;
        writeState(player, state);
    }

    /**
     * True when passive is among the owners and mayfly comes only from the lease, not from the
     * baseline.
     */
    public static boolean passiveLeaseSuppliesMayfly(ServerPlayer player) {
        LeaseState state = readState(player);
        return state != null && (state.owners & Owner.PASSIVE.bit) != 0
                && !state.baselineMayfly;
    }

    /**
     * True only when no owner forces flying, neither flag is in the baseline, the lease wrote both
     * flags as true, and the visible flags still equal those writes.
     */
    public static boolean passiveLeaseOwnsCurrentFlying(ServerPlayer player) {
        LeaseState state = readState(player);
        return state != null && (state.owners & Owner.PASSIVE.bit) != 0
                && state.forceFlyingOwners == 0 && !state.baselineMayfly
                && !state.baselineFlying && state.wroteMayfly && state.wroteFlying
                && state.lastMayfly && state.lastFlying
                && player.m_150110_().f_35936_ == state.lastMayfly
                && player.m_150110_().f_35935_ == state.lastFlying;
    }

    /**
     * Estimates the flags the player would have without the lease: a flag the lease wrote that
     * still shows the written value is replaced by its baseline, and any other flag is taken as
     * visible. Example: baselineMayfly false, wroteMayfly true, lastMayfly true and visible mayfly
     * true give external mayfly false.
     */
    public static ExternalBaseline externalBaseline(ServerPlayer player) {
        LeaseState state = readState(player);
        // While m_7500_ or m_5833_ holds, the visible flags are not sampled; the stored baseline
        // is returned, or false/false when there is no lease.
        if (player.m_7500_() || player.m_5833_()) {
            return state == null ? new ExternalBaseline(false, false)
                    : new ExternalBaseline(state.baselineMayfly, state.baselineFlying);
        }
        if (state == null) {
            return new ExternalBaseline(player.m_150110_().f_35936_, player.m_150110_().f_35935_);
        }
        boolean externalMayfly = state.wroteMayfly && player.m_150110_().f_35936_ == state.lastMayfly
                ? state.baselineMayfly : player.m_150110_().f_35936_;
        boolean externalFlying = state.wroteFlying && player.m_150110_().f_35935_ == state.lastFlying
                ? state.baselineFlying : player.m_150110_().f_35935_;
        return new ExternalBaseline(externalMayfly, externalFlying);
    }

    /**
     * Clears the flying flag when the passive owner is the only lease owner and
     * mayfly is not part of the player's baseline. Mayfly is left untouched.
     */
    public static boolean clearPassiveFlying(ServerPlayer player) {
        LeaseState state = readState(player);
        if (state != null && state.owners == Owner.PASSIVE.bit
                && !state.baselineMayfly && state.wroteFlying
                && player.m_150110_().f_35935_) {
            player.m_150110_().f_35935_ = false;
            // lastFlying false records that the lease itself cleared the flag, so
            // observeVisibleExternalChanges later sees the visible false as matching and does not
            // move it into the baseline.
            state.wroteFlying = true;
            state.lastFlying = false;
            writeState(player, state);
            return true;
        }
        return false;
    }

    /**
     * Handles three cases. Under m_7500_ or m_5833_ it only records the masks on an existing
     * lease. With no owners and no lease it does nothing. Otherwise it refreshes the baseline,
     * then either grants flags for the current owners or restores the baseline and removes the
     * lease once no owner remains.
     */
    private static ReconcileResult reconcileMasks(ServerPlayer player, int owners,
                                                   int forceFlyingOwners, boolean forceSync,
                                                   boolean lifecycleReset) {
        LeaseState state = readState(player);
        if (player.m_7500_() || player.m_5833_()) {
            // A lease is updated but never created here, and the flags are untouched;
            // gameModeSuspended makes the next ordinary reconcile keep the baseline.
            if (state != null) {
                state.owners = owners;
                state.forceFlyingOwners = forceFlyingOwners & owners;
                state.gameModeSuspended = true;
                writeState(player, state);
            }
            if (forceSync) {
                player.m_6885_();
            }
            return new ReconcileResult(false, forceSync, false);
        }
        if (owners == 0 && state == null) {
            // Without owners or a lease the abilities are left untouched.
            if (forceSync) {
                player.m_6885_();
            }
            return new ReconcileResult(false, forceSync, false);
        }
        // When the baseline is preserved, visible flags do not replace it, but a flag that is
        // visibly on is added to it.
        boolean preserveBaseline = lifecycleReset;
        if (state == null) {
            // For a first lease, the player's current flags become the baseline.
            state = new LeaseState();
            state.baselineMayfly = player.m_150110_().f_35936_;
            state.baselineFlying = player.m_150110_().f_35935_;
        } else {
            preserveBaseline |= state.gameModeSuspended;
            if (!preserveBaseline) {
                observeVisibleExternalChanges(player, state);
            } else {
                // Flags raised while the baseline is preserved are adopted as
                // baseline, not as lease writes.
                if (player.m_150110_().f_35936_) {
                    state.baselineMayfly = true;
                    state.wroteMayfly = false;
                }
                if (player.m_150110_().f_35935_) {
                    state.baselineFlying = true;
                    state.wroteFlying = false;
                }
            }
            // Suspension lasts for one reconcile and is cleared once the baseline has been
            // handled.
            state.gameModeSuspended = false;
        }
        state.owners = owners;
        state.forceFlyingOwners = forceFlyingOwners & owners;
        boolean dirty = false;
        if (owners == 0) {
            // With the baseline preserved, each flag becomes visible OR baseline, so nothing
            // already on is switched off. Example: visible mayfly false with baselineMayfly true
            // sets mayfly to true.
            if (preserveBaseline) {
                boolean restoredMayfly = player.m_150110_().f_35936_ || state.baselineMayfly;
                boolean restoredFlying = player.m_150110_().f_35935_ || state.baselineFlying;
                if (player.m_150110_().f_35936_ != restoredMayfly) {
                    player.m_150110_().f_35936_ = restoredMayfly;
                    dirty = true;
                }
                if (player.m_150110_().f_35935_ != restoredFlying) {
                    player.m_150110_().f_35935_ = restoredFlying;
                    dirty = true;
                }
            } else {
                // A flag is reset to its baseline only if the lease wrote it and it still holds
                // the written value; a flag changed since then by something else is left as is.
                // Example: baselineFlying false, wroteFlying true, lastFlying true and visible
                // flying true set flying to false.
                if (state.wroteFlying && player.m_150110_().f_35935_ == state.lastFlying
                        && player.m_150110_().f_35935_ != state.baselineFlying) {
                    player.m_150110_().f_35935_ = state.baselineFlying;
                    dirty = true;
                }
                if (state.wroteMayfly && player.m_150110_().f_35936_ == state.lastMayfly
                        && player.m_150110_().f_35936_ != state.baselineMayfly) {
                    player.m_150110_().f_35936_ = state.baselineMayfly;
                    dirty = true;
                }
            }
            // The lease is removed once no owner remains, so the passive queries return false
            // afterwards.
            removeState(player);
        } else {
            state.owners = owners;
            state.forceFlyingOwners = forceFlyingOwners & owners;
            if (preserveBaseline) {
                boolean recoveredMayfly = player.m_150110_().f_35936_ || state.baselineMayfly;
                boolean recoveredFlying = player.m_150110_().f_35935_ || state.baselineFlying;
                if (player.m_150110_().f_35936_ != recoveredMayfly) {
                    player.m_150110_().f_35936_ = recoveredMayfly;
                    dirty = true;
                }
                if (player.m_150110_().f_35935_ != recoveredFlying) {
                    player.m_150110_().f_35935_ = recoveredFlying;
                    dirty = true;
                }
                // Recovered flags are no longer counted as lease writes.
                state.wroteMayfly = false;
                state.wroteFlying = false;
                state.lastMayfly = recoveredMayfly;
                state.lastFlying = recoveredFlying;
            }
            // Every owner needs mayfly. If the baseline says mayfly but mayfly is now off and the
            // lease never wrote it, the baseline is set to false; otherwise releasing the lease
            // would leave mayfly on.
            if (!player.m_150110_().f_35936_) {
                if (!preserveBaseline && !state.wroteMayfly && state.baselineMayfly) {
                    state.baselineMayfly = false;
                }
                player.m_150110_().f_35936_ = true;
                state.wroteMayfly = true;
                state.lastMayfly = true;
                dirty = true;
            }
            // Flying is forced only for owners that request it.
            if (state.forceFlyingOwners != 0 && !player.m_150110_().f_35935_) {
                // Same baseline correction as for mayfly, so a later release turns flying back
                // off.
                if (!preserveBaseline && !state.wroteFlying && state.baselineFlying) {
                    state.baselineFlying = false;
                }
                player.m_150110_().f_35935_ = true;
                state.wroteFlying = true;
                state.lastFlying = true;
                player.f_19789_ = 0.0F;
                dirty = true;
            }
            writeState(player, state);
        }
        // Syncs when a flag changed or the caller asked for it.
        boolean synced = dirty || forceSync;
        if (synced) {
            player.m_6885_();
        }
        // When owners is 0 the lease has just been removed, and the owners check alone makes
        // passiveGrant false.
        boolean passiveGrant = owners != 0 && (owners & Owner.PASSIVE.bit) != 0
                && !state.baselineMayfly;
        return new ReconcileResult(dirty, synced, passiveGrant);
    }

    /**
     * Moves changes made outside the lease into the baseline. A flag the lease never wrote is
     * always copied into the baseline. A flag it wrote is copied only when its visible value
     * differs from the last value the lease set, and that also drops the write claim. Example:
     * wroteMayfly true, lastMayfly true and visible false set baselineMayfly false and wroteMayfly
     * false.
     */
    private static void observeVisibleExternalChanges(ServerPlayer player, LeaseState state) {
        if (!state.wroteMayfly) {
            state.baselineMayfly = player.m_150110_().f_35936_;
        } else if (player.m_150110_().f_35936_ != state.lastMayfly) {
            state.baselineMayfly = player.m_150110_().f_35936_;
            state.wroteMayfly = false;
        }
        if (!state.wroteFlying) {
            if (claimsSelfLaunchedFlying(player, state)) {
                // Flying started under a lease-granted mayfly is treated as a
                // lease write rather than as external baseline.
                state.wroteFlying = true;
                state.lastFlying = true;
            } else {
                state.baselineFlying = player.m_150110_().f_35935_;
            }
        } else if (player.m_150110_().f_35935_ != state.lastFlying) {
            state.baselineFlying = player.m_150110_().f_35935_;
            state.wroteFlying = false;
        }
    }

    /**
     * True when the player is flying, flying is not in the baseline, and mayfly exists only
     * through a lease write; counting this flying as written lets a later release turn it off.
     */
    private static boolean claimsSelfLaunchedFlying(ServerPlayer player, LeaseState state) {
        return player.m_150110_().f_35935_ && !state.baselineFlying
                && state.wroteMayfly && !state.baselineMayfly;
    }

    /**
     * Returns null for a null player, for a missing lease, or for one that isValid rejects.
     */
    private static LeaseState readState(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        CompoundTag persisted = persistedTag(player, false);
        if (persisted == null || !persisted.m_128425_(LEASE_KEY, 10)) {
            return null;
        }
        CompoundTag tag = persisted.m_128469_(LEASE_KEY);
        if (!isValid(tag)) {
            // A malformed lease is removed and treated as absent.
            persisted.m_128473_(LEASE_KEY);
            return null;
        }
        LeaseState state = new LeaseState();
        state.owners = tag.m_128451_(OWNERS);
        state.forceFlyingOwners = tag.m_128451_(FORCE_FLYING_OWNERS);
        state.baselineMayfly = tag.m_128471_(BASELINE_MAYFLY);
        state.baselineFlying = tag.m_128471_(BASELINE_FLYING);
        state.wroteMayfly = tag.m_128471_(WROTE_MAYFLY);
        state.wroteFlying = tag.m_128471_(WROTE_FLYING);
        state.lastMayfly = tag.m_128471_(LAST_MAYFLY);
        state.lastFlying = tag.m_128471_(LAST_FLYING);
        state.gameModeSuspended = tag.m_128471_(GAME_MODE_SUSPENDED);
        return state;
    }

    /**
     * Requires a matching schema and every key present with its expected tag type. Owner bits must
     * lie within ALL_OWNER_BITS, and forcing owners must be a subset of owners. Example: owners 2
     * with force 3 fails because bit 1 is not in owners.
     */
    private static boolean isValid(CompoundTag tag) {
        if (!tag.m_128425_(SCHEMA, 3) || tag.m_128451_(SCHEMA) != SCHEMA_VERSION
                || !tag.m_128425_(OWNERS, 3)
                || !tag.m_128425_(FORCE_FLYING_OWNERS, 3)
                || !tag.m_128425_(BASELINE_MAYFLY, 1)
                || !tag.m_128425_(BASELINE_FLYING, 1)
                || !tag.m_128425_(WROTE_MAYFLY, 1)
                || !tag.m_128425_(WROTE_FLYING, 1)
                || !tag.m_128425_(LAST_MAYFLY, 1)
                || !tag.m_128425_(LAST_FLYING, 1)
                || !tag.m_128425_(GAME_MODE_SUSPENDED, 1)) {
            return false;
        }
        int owners = tag.m_128451_(OWNERS);
        int forceOwners = tag.m_128451_(FORCE_FLYING_OWNERS);
        return (owners & ~ALL_OWNER_BITS) == 0
                && (forceOwners & ~ALL_OWNER_BITS) == 0
                && (forceOwners & ~owners) == 0;
    }

    /**
     * Builds a new compound each time and replaces any previous lease; creates the persisted tag
     * if it is missing.
     */
    private static void writeState(ServerPlayer player, LeaseState state) {
        CompoundTag persisted = persistedTag(player, true);
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(SCHEMA, SCHEMA_VERSION);
        tag.m_128405_(OWNERS, state.owners);
        tag.m_128405_(FORCE_FLYING_OWNERS, state.forceFlyingOwners);
        tag.m_128379_(BASELINE_MAYFLY, state.baselineMayfly);
        tag.m_128379_(BASELINE_FLYING, state.baselineFlying);
        tag.m_128379_(WROTE_MAYFLY, state.wroteMayfly);
        tag.m_128379_(WROTE_FLYING, state.wroteFlying);
        tag.m_128379_(LAST_MAYFLY, state.lastMayfly);
        tag.m_128379_(LAST_FLYING, state.lastFlying);
        tag.m_128379_(GAME_MODE_SUSPENDED, state.gameModeSuspended);
        persisted.m_128365_(LEASE_KEY, tag);
    }

    private static void removeState(ServerPlayer player) {
        CompoundTag persisted = persistedTag(player, false);
        if (persisted != null) {
            persisted.m_128473_(LEASE_KEY);
        }
    }

    /**
     * With create false this returns null when the persisted tag is absent, rather than adding
     * one.
     */
    private static CompoundTag persistedTag(ServerPlayer player, boolean create) {
        CompoundTag root = player.getPersistentData();
        if (root.m_128425_(Player.PERSISTED_NBT_TAG, 10)) {
            return root.m_128469_(Player.PERSISTED_NBT_TAG);
        }
        if (!create) {
            return null;
        }
        CompoundTag persisted = new CompoundTag();
        root.m_128365_(Player.PERSISTED_NBT_TAG, persisted);
        return persisted;
    }

    /**
     * Refreshes the original's lease from its visible abilities, copies the
     * persisted tag into the clone and writes the refreshed lease there.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer clone)) {
            return;
        }
        LeaseState refreshed = null;
        if (event.getOriginal() instanceof ServerPlayer original) {
            refreshed = readState(original);
            // Outside suspension and outside m_7500_ or m_5833_, outside edits on the original are
            // moved into the baseline first, so the clone starts from a current baseline.
            if (refreshed != null && !refreshed.gameModeSuspended
                    && !original.m_7500_() && !original.m_5833_()) {
                observeVisibleExternalChanges(original, refreshed);
                writeState(original, refreshed);
            }
        }
        CompoundTag root = clone.getPersistentData();
        // The clone's persisted tag is replaced with the m_6426_ result of itself before the lease
        // is written into it.
        if (root.m_128425_(Player.PERSISTED_NBT_TAG, 10)) {
            root.m_128365_(Player.PERSISTED_NBT_TAG,
                    root.m_128469_(Player.PERSISTED_NBT_TAG).m_6426_());
        }
        // The refreshed lease overwrites any lease already present in the clone's persisted tag.
        if (refreshed != null) {
            writeState(clone, refreshed);
        }
    }

    /**
     * Refreshes an existing lease and marks it suspended after a game mode
     * change.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerChangeGameMode(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        LeaseState state = readState(player);
        if (state == null) {
            return;
        }
        // Flags are sampled only when the lease is not yet suspended and the player is outside
        // m_7500_ and m_5833_, so flags shown in those modes never enter the baseline.
        if (!state.gameModeSuspended && !player.m_7500_() && !player.m_5833_()) {
            observeVisibleExternalChanges(player, state);
        }
        state.gameModeSuspended = true;
        writeState(player, state);
    }

    public static void clearForGameTest(ServerPlayer player) {
        // Test-only helpers throw outside a GameTest server, so they cannot change leases on a
        // normal server.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException(
                    "Flight lease GameTest seam used outside GameTest server");
        }
        removeState(player);
    }

    public static LeaseSnapshot snapshotForGameTest(ServerPlayer player) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException(
                    "Flight lease GameTest seam used outside GameTest server");
        }
        // Returns null when there is no valid lease; the last flags and the suspension flag are
        // not included in the snapshot.
        LeaseState state = readState(player);
        return state == null ? null : new LeaseSnapshot(
                state.owners, state.forceFlyingOwners, state.baselineMayfly,
                state.baselineFlying, state.wroteMayfly, state.wroteFlying);
    }

    public record LeaseSnapshot(int owners, int forceFlyingOwners, boolean baselineMayfly,
                                boolean baselineFlying, boolean wroteMayfly,
                                boolean wroteFlying) {
    }

    /**
     * In-memory copy of one lease; each field maps to one tag key above and is stored only through
     * writeState.
     */
    private static final class LeaseState {
        private int owners;
        private int forceFlyingOwners;
        private boolean baselineMayfly;
        private boolean baselineFlying;
        private boolean wroteMayfly;
        private boolean wroteFlying;
        private boolean lastMayfly;
        private boolean lastFlying;
        private boolean gameModeSuspended;
    }
}
