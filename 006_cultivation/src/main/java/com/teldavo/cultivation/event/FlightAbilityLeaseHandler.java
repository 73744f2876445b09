/*
 * Tracks which mod features currently need a server player's mayfly and flying abilities, and
 * grants or withdraws them without overwriting values set by anything else. reconcile gathers an
 * owner bitmask from cultivation data and the other handlers, then reconcileMasks compares it with
 * a lease kept in the player's persisted NBT. The lease holds the baseline values from before the
 * mod touched them, whether the lease wrote each value, and the value it last wrote. While owners
 * exist, mayfly is granted and flying is forced for force-flying owners; once owners reach zero,
 * written values that are unchanged since are returned to the baseline and the lease is removed.
 * The clone and game-mode events refresh or suspend the lease so respawns and game-mode switches
 * keep the baseline.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.beast.MowuPlayerArts;
import com.teldavo.cultivation.cultivation.race.BeastFlightRules;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.qingyuan.QingyuanCombat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FlightAbilityLeaseHandler {
  /**
   * Key of the lease compound inside the player's persisted tag; other handlers can look for it by
   * this name.
   */
  public static final String LEASE_KEY = "teldavo_cultivation.flight_ability_lease";
  /**
   * readState drops any stored lease whose schema differs from this value, so changing the layout
   * means bumping it.
   */
  private static final int SCHEMA_VERSION = 1;
  /**
   * Union of every Owner bit; isValid rejects any stored mask that has a bit outside it.
   */
  private static final int ALL_OWNER_BITS = Owner.PASSIVE.bit | Owner.SWORD.bit
      | Owner.VOID_ESCAPE.bit | Owner.TRIAL_PROJECTION.bit | Owner.BLOODLINE.bit
      | Owner.DUN_GUANG.bit | Owner.SHIYUAN_BURROW.bit | Owner.QINGYUAN_WINGS.bit;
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

  private FlightAbilityLeaseHandler() {}

  /**
   * Each owner is a distinct power of two, so a set of owners fits in one int mask, e.g.
   * SWORD|VOID_ESCAPE = 2|4 = 6.
   */
  public enum Owner {
    PASSIVE(1), SWORD(2), VOID_ESCAPE(4), TRIAL_PROJECTION(8), BLOODLINE(16), DUN_GUANG(32),
    SHIYUAN_BURROW(64), QINGYUAN_WINGS(128);

    private final int bit;

    Owner(int bit) {
      this.bit = bit;
    }

    public int bit() {
      return bit;
    }
  }

  /**
   * Passive flight is not suppressed and the call is not treated as a lifecycle reset.
   */
  public static ReconcileResult reconcile(ServerPlayer player, CultivationData data,
      boolean requestPassiveFlying, boolean forceSync) {
    return reconcile(player, data, requestPassiveFlying, forceSync, false, false);
  }

  public static ReconcileResult reconcile(ServerPlayer player, CultivationData data,
      boolean requestPassiveFlying, boolean forceSync, boolean suppressPassive) {
    return reconcile(player, data, requestPassiveFlying, forceSync, suppressPassive, false);
  }
  /**
   * With lifecycleReset set, reconcileMasks keeps the visible abilities and marks them as not
   * written by the lease, instead of reading them as external changes.
   */
  public static ReconcileResult reconcileAfterLifecycleReset(ServerPlayer player, CultivationData data,
      boolean requestPassiveFlying, boolean forceSync, boolean suppressPassive) {
    return reconcile(player, data, requestPassiveFlying, forceSync, suppressPassive, true);
  }

  /**
   * Builds two masks: owners need mayfly, and forceFlyingOwners also need flying switched on.
   * Passive forces flying only when requested; sword, void escape and trial projection always
   * force it; bloodline, dun guang, burrow and wings only grant mayfly. Null data skips the
   * data-based owners.
   */
  private static ReconcileResult reconcile(ServerPlayer player, CultivationData data,
      boolean requestPassiveFlying, boolean forceSync, boolean suppressPassive, boolean lifecycleReset) {
    if (player == null) {
      return ReconcileResult.NONE;
    }
    int owners = 0;
    int forceFlyingOwners = 0;
    if (!suppressPassive && data != null && PassiveSpellHandler.hasEnabledPassiveFlight(data)) {
      owners |= Owner.PASSIVE.bit;
      if (requestPassiveFlying) {
        forceFlyingOwners |= Owner.PASSIVE.bit;
      }
    }
    // bloodlineFlightActive handles null data itself, so no null check is needed here.
    if (!suppressPassive && bloodlineFlightActive(data)) {
      owners |= Owner.BLOODLINE.bit;
    }
    // Sword flight is left out when the form blocks cultivated flight, matching the mask filter
    // further down.
    if (data != null && data.isSwordFlightActive()
        && !BeastFlightRules.blocksCultivatedFlight(data)) {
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
    if (DunGuangHandler.isActive(player)) {
      owners |= Owner.DUN_GUANG.bit;
    }
    if (ShiyuanBurrowHandler.active(player)) {
      owners |= Owner.SHIYUAN_BURROW.bit;
    }
    if (QingyuanCombat.active(player, Spell.QINGYUAN_WINGS)) {
      owners |= Owner.QINGYUAN_WINGS.bit;
    }
    // Meng Po control clears every owner, so reconcileMasks takes the teardown path and hands the
    // abilities back.
    if (MengPoForceHandler.isControlled(player)) {
      owners = 0;
      forceFlyingOwners = 0;
    }
    // When the form blocks cultivated flight, only the burrow owner survives and any
    // elytra glide is stopped.
    if (BeastFlightRules.blocksCultivatedFlight(data)) {
      // For example PASSIVE|SHIYUAN_BURROW = 1|64 = 65 masked with 64 leaves 64, so only the
      // burrow lease stays.
      owners &= Owner.SHIYUAN_BURROW.bit;
      forceFlyingOwners = 0;
      if (player.m_21255_()) {
        player.m_36321_();
      }
    }
    return reconcileMasks(player, owners, forceFlyingOwners, forceSync, lifecycleReset);
  }

  /**
   * True only for the listed flying lineages, and only while the render rules treat the player as
   * beast-shaped for their race, form and bloodline.
   */
  public static boolean bloodlineFlightActive(@Nullable CultivationData data) {
    return data != null
        && (data.getBloodline() == BeastLineage.QINGLONG
            || data.getBloodline() == BeastLineage.JIN_YU
            || JiangshiRules.flying(data.getBloodline())
            || MowuPlayerArts.flyingType(data.getBloodline()))
        && BeastFormRenderRules.isBeastShaped(data.getRace(), data.isHumanForm(), data.getBloodline());
  }

  public static void adoptLegacyBaseline(ServerPlayer player, boolean baselineMayfly,
      boolean baselineFlying) {
    adoptAuthoritativeBaseline(player, baselineMayfly, baselineFlying);
  }

  /**
   * Replaces the stored baseline but keeps existing owners; a value counts as lease-written when
   * the visible value differs from the given baseline. Example: baseline mayfly false while
   * visible mayfly is true gives wroteMayfly true and lastMayfly true, so a later teardown returns
   * mayfly to false if it is still true. With no lease, a fresh one with zero owners is stored.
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
    state.wroteMayfly = player.m_150110_().f_35936_ != baselineMayfly;
    state.wroteFlying = player.m_150110_().f_35935_ != baselineFlying;
    state.lastMayfly = player.m_150110_().f_35936_;
    state.lastFlying = player.m_150110_().f_35935_;
    writeState(player, state);
  }

  /**
   * True when passive is an owner and the baseline lacks mayfly, i.e. the passive lease is what
   * supplies mayfly.
   */
  public static boolean passiveLeaseSuppliesMayfly(ServerPlayer player) {
    LeaseState state = readState(player);
    return state != null && (state.owners & Owner.PASSIVE.bit) != 0 && !state.baselineMayfly;
  }

  /**
   * True only when current flying exists solely through the passive lease: no force owners,
   * neither value in the baseline, both values written as true by the lease, and the visible
   * values still equal those writes.
   */
  public static boolean passiveLeaseOwnsCurrentFlying(ServerPlayer player) {
    LeaseState state = readState(player);
    return state != null && (state.owners & Owner.PASSIVE.bit) != 0
        && state.forceFlyingOwners == 0 && !state.baselineMayfly && !state.baselineFlying
        && state.wroteMayfly && state.wroteFlying && state.lastMayfly && state.lastFlying
        && player.m_150110_().f_35936_ == state.lastMayfly
        && player.m_150110_().f_35935_ == state.lastFlying;
  }

  /**
   * Reports what the abilities would be without the lease. Outside survival/adventure it returns
   * the stored baseline, or false/false with no lease. Otherwise a value is treated as the lease's
   * only if it was written and still equals the last write; e.g. baselineFlying false, lastFlying
   * true, visible flying true gives flying false.
   */
  public static ExternalBaseline externalBaseline(ServerPlayer player) {
    LeaseState state = readState(player);
    if (player.m_7500_() || player.m_5833_()) {
      return state == null
          ? new ExternalBaseline(false, false)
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

  /** Stops only the passive lease's own flying bits. */
  public static boolean clearPassiveFlying(ServerPlayer player) {
    LeaseState state = readState(player);
    // Acts only when passive is the sole owner, the baseline lacks mayfly, and the flying
    // currently on is a lease write.
    if (state == null || state.owners != Owner.PASSIVE.bit || state.baselineMayfly
        || !state.wroteFlying || !player.m_150110_().f_35935_) {
      return false;
    }
    player.m_150110_().f_35935_ = false;
    // Recording false as the lease's own write keeps teardown from restoring anything for flying,
    // because the visible value already matches.
    state.wroteFlying = true;
    state.lastFlying = false;
    writeState(player, state);
    return true;
  }

  /**
   * Applies the owner masks to the live abilities and the stored lease. Returns whether abilities
   * changed, whether they were sent to the client, and whether the passive owner is granting
   * mayfly.
   */
  private static ReconcileResult reconcileMasks(ServerPlayer player, int owners,
      int forceFlyingOwners, boolean forceSync, boolean lifecycleReset) {
    LeaseState state = readState(player);
    // Outside survival/adventure the abilities are left alone, and an existing lease only records
    // the masks and the suspension; no new lease is created.
    if (player.m_7500_() || player.m_5833_()) {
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
    // Nothing to grant and nothing to undo, so no lease is created.
    if (owners == 0 && state == null) {
      if (forceSync) {
        player.m_6885_();
      }
      return new ReconcileResult(false, forceSync, false);
    }

    // The baseline is preserved after a lifecycle reset or on the first reconcile after a
    // game-mode suspension, since visible abilities then cannot be judged against the last writes.
    boolean preserveBaseline = lifecycleReset;
    if (state == null) {
      state = new LeaseState();
      // The first grant snapshots the visible values as the baseline to return to at teardown.
      state.baselineMayfly = player.m_150110_().f_35936_;
      state.baselineFlying = player.m_150110_().f_35935_;
    } else {
      preserveBaseline |= state.gameModeSuspended;
      if (!preserveBaseline) {
        observeVisibleExternalChanges(player, state);
      } else {
        // Only true values are adopted into the baseline; a false visible value never lowers it.
        if (player.m_150110_().f_35936_) {
          state.baselineMayfly = true;
          state.wroteMayfly = false;
        }
        if (player.m_150110_().f_35935_) {
          state.baselineFlying = true;
          state.wroteFlying = false;
        }
      }
      // The suspension is consumed by this reconcile and does not carry over to the next one.
      state.gameModeSuspended = false;
    }
    state.owners = owners;
    state.forceFlyingOwners = forceFlyingOwners & owners;

    boolean dirty = false;
    // Teardown: hand the abilities back and delete the lease.
    if (owners == 0) {
      if (preserveBaseline) {
        // OR-ing means a preserved teardown can only switch abilities on, never off.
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
        // Restores only a value the lease wrote and nobody changed since; e.g. baselineFlying
        // false, lastFlying true, visible true sets flying back to false.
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
      // Afterwards, flying left on without mayfly is grounded.
      if (groundLeakedFlyingAtTeardown(player, state)) {
        dirty = true;
      }
      // Removing the lease makes the next grant snapshot a fresh baseline.
      removeState(player);
    } else {
      state.owners = owners;
      state.forceFlyingOwners = forceFlyingOwners & owners;
      if (preserveBaseline) {
        // After a reset, keep whatever abilities are visible or in the baseline, and treat
        // them as not written by the lease.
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
        state.wroteMayfly = false;
        state.wroteFlying = false;
        state.lastMayfly = recoveredMayfly;
        state.lastFlying = recoveredFlying;
      }
      // Mayfly is always granted while any owner exists. If the baseline claimed mayfly but it is
      // now off without a lease write, the baseline drops to false so teardown will not bring back
      // mayfly that something else removed.
      if (!player.m_150110_().f_35936_) {
        if (!preserveBaseline && !state.wroteMayfly && state.baselineMayfly) {
          state.baselineMayfly = false;
        }
        player.m_150110_().f_35936_ = true;
        state.wroteMayfly = true;
        state.lastMayfly = true;
        dirty = true;
      }
      // Flying is forced only for force-flying owners; f_19789_ is zeroed with it, and the same
      // baseline correction applies as for mayfly.
      if (state.forceFlyingOwners != 0 && !player.m_150110_().f_35935_) {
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
    // Abilities are sent with m_6885_ when something changed or the caller asked for it.
    boolean synced = dirty || forceSync;
    if (synced) {
      player.m_6885_();
    }
    // Relies on state being non-null here, which holds whenever owners is nonzero because the
    // early return only covers owners 0 with no lease.
    boolean passiveGrant = owners != 0 && (owners & Owner.PASSIVE.bit) != 0
        && !state.baselineMayfly;
    return new ReconcileResult(dirty, synced, passiveGrant);
  }

  /**
   * Folds ability changes made by others into the baseline so teardown will not undo them. Example
   * for mayfly: wroteMayfly true, lastMayfly true, visible false gives baseline false and
   * wroteMayfly false.
   */
  private static void observeVisibleExternalChanges(ServerPlayer player, LeaseState state) {
    if (!state.wroteMayfly) {
      // The lease has not written mayfly, so the visible value is the baseline.
      state.baselineMayfly = player.m_150110_().f_35936_;
    } else if (player.m_150110_().f_35936_ != state.lastMayfly) {
      // Mayfly changed since our last write; adopt it as the new baseline.
      state.baselineMayfly = player.m_150110_().f_35936_;
      state.wroteMayfly = false;
    }

    if (!state.wroteFlying) {
      // Flying switched on by the player using mayfly the lease granted counts as a lease write,
      // so teardown turns it off again.
      if (claimsSelfLaunchedFlying(player, state)) {
        // Flying started on top of our granted mayfly, so the lease owns it.
        state.wroteFlying = true;
        state.lastFlying = true;
      } else {
        state.baselineFlying = player.m_150110_().f_35935_;
      }
    } else if (player.m_150110_().f_35935_ != state.lastFlying) {
      // A flying toggle is ours only while the mayfly it relies on is ours too;
      // otherwise it is adopted as an external change.
      if (togglesOurOwnFlying(state)) {
        state.lastFlying = player.m_150110_().f_35935_;
      } else {
        state.baselineFlying = player.m_150110_().f_35935_;
        state.wroteFlying = false;
      }
    }
  }

  /**
   * A flying toggle is the lease's only when the lease supplied mayfly and neither value was in
   * the baseline.
   */
  private static boolean togglesOurOwnFlying(LeaseState state) {
    return state.wroteMayfly && !state.baselineMayfly && !state.baselineFlying;
  }

  /**
   * Grounds a survival player who logs in without a lease but with flying=1 and mayfly=0.
   */
  public static boolean repairLeakedFlyingOnLogin(ServerPlayer player) {
    // Skipped outside survival/adventure, and when a lease exists, because reconcile then owns the
    // abilities.
    if (player == null || player.m_7500_() || player.m_5833_()) {
      return false;
    }
    if (readState(player) != null) {
      return false;
    }
    if (player.m_150110_().f_35936_ || !player.m_150110_().f_35935_) {
      return false;
    }
    player.m_150110_().f_35935_ = false;
    player.f_19789_ = 0.0F;
    player.m_6885_();
    TeldavoCultivationMod.LOGGER.info("[teldavo_cultivation] grounded leaked flying=1/mayfly=0 for {} on login", player.m_6302_());
    return true;
  }

  /**
   * Grounds flying left on without mayfly at teardown, unless flying was part of the baseline or
   * the player is outside survival/adventure.
   */
  private static boolean groundLeakedFlyingAtTeardown(ServerPlayer player, LeaseState state) {
    if (state.baselineFlying || player.m_7500_() || player.m_5833_()) {
      return false;
    }
    if (player.m_150110_().f_35936_ || !player.m_150110_().f_35935_) {
      return false;
    }
    player.m_150110_().f_35935_ = false;
    player.f_19789_ = 0.0F;
    return true;
  }

  private static boolean claimsSelfLaunchedFlying(ServerPlayer player, LeaseState state) {
    return player.m_150110_().f_35935_ && !state.baselineFlying && state.wroteMayfly
        && !state.baselineMayfly;
  }

  /**
   * Reads without creating the persisted tag; a tag that fails validation is deleted here, so
   * merely reading can change the player's NBT.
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
      // A malformed lease is not partially trusted; it is dropped and treated as ownerless.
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
   * Requires every key with its expected tag type and the current schema version, masks limited to
   * known owner bits, and force owners contained in owners. Example: owners 2 with force owners 3
   * fails because bit 1 is missing from owners.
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
    return (owners & ~ALL_OWNER_BITS) == 0 && (forceOwners & ~ALL_OWNER_BITS) == 0
        && (forceOwners & ~owners) == 0;
  }

  /**
   * Replaces the whole lease compound each time and creates the persisted compound if it is
   * missing.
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
   * Returns the ServerPlayer.PERSISTED_NBT_TAG child of the persistent data; with create set, a
   * missing child is added empty, otherwise null is returned.
   */
  private static CompoundTag persistedTag(ServerPlayer player, boolean create) {
    CompoundTag root = player.getPersistentData();
    if (root.m_128425_(ServerPlayer.PERSISTED_NBT_TAG, 10)) {
      return root.m_128469_(ServerPlayer.PERSISTED_NBT_TAG);
    }
    if (!create) {
      return null;
    }
    CompoundTag persisted = new CompoundTag();
    root.m_128365_(ServerPlayer.PERSISTED_NBT_TAG, persisted);
    return persisted;
  }

  /**
   * Runs at highest priority so the clone carries a refreshed lease before other handlers act on
   * the new player.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onPlayerClone(PlayerEvent.Clone event) {
    if (!(event.getEntity() instanceof ServerPlayer clone)) {
      return;
    }
    // Refresh the lease from the original player's live abilities, then give the clone its
    // own copy of the persisted tag carrying that lease.
    LeaseState refreshed = null;
    if (event.getOriginal() instanceof ServerPlayer original) {
      refreshed = readState(original);
      // A suspended lease, or an original outside survival/adventure, is copied as stored without
      // reading visible changes.
      boolean live = refreshed != null && !refreshed.gameModeSuspended
          && !original.m_7500_() && !original.m_5833_();
      if (live) {
        observeVisibleExternalChanges(original, refreshed);
        writeState(original, refreshed);
      }
    }
    CompoundTag root = clone.getPersistentData();
    // Swapping in a copy keeps the clone from sharing one compound with the original, so the
    // writeState below touches only the clone.
    if (root.m_128425_(ServerPlayer.PERSISTED_NBT_TAG, 10)) {
      root.m_128365_(ServerPlayer.PERSISTED_NBT_TAG,
          root.m_128469_(ServerPlayer.PERSISTED_NBT_TAG).m_6426_());
    }
    if (refreshed != null) {
      writeState(clone, refreshed);
    }
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onPlayerChangeGameMode(PlayerEvent.PlayerChangeGameModeEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) {
      return;
    }
    // Without a lease there is no baseline to protect.
    LeaseState state = readState(player);
    if (state == null) {
      return;
    }
    // Record visible external changes while still in survival/adventure, then suspend the
    // lease so the next reconcile keeps the baseline.
    if (!state.gameModeSuspended && !player.m_7500_() && !player.m_5833_()) {
      observeVisibleExternalChanges(player, state);
    }
    state.gameModeSuspended = true;
    writeState(player, state);
  }

  /**
   * Only allowed on a GameTest server; elsewhere it throws instead of deleting the lease.
   */
  public static void clearForGameTest(ServerPlayer player) {
    if (!ForgeGameTestHooks.isGametestServer()) {
      throw new IllegalStateException("Flight lease GameTest seam used outside GameTest server");
    }
    removeState(player);
  }

  /**
   * A null player, null owner or missing lease gives false.
   */
  public static boolean leaseHasOwner(@Nullable ServerPlayer player, @Nullable Owner owner) {
    LeaseState state = readState(player);
    return state != null && owner != null && (state.owners & owner.bit) != 0;
  }

  public static boolean leaseForcesFlyingFor(@Nullable ServerPlayer player, @Nullable Owner owner) {
    LeaseState state = readState(player);
    return state != null && owner != null && (state.forceFlyingOwners & owner.bit) != 0;
  }

  /**
   * Returns null when there is no lease; only allowed on a GameTest server.
   */
  public static LeaseSnapshot snapshotForGameTest(ServerPlayer player) {
    if (!ForgeGameTestHooks.isGametestServer()) {
      throw new IllegalStateException("Flight lease GameTest seam used outside GameTest server");
    }
    LeaseState state = readState(player);
    return state == null ? null : new LeaseSnapshot(state.owners, state.forceFlyingOwners,
        state.baselineMayfly, state.baselineFlying, state.wroteMayfly, state.wroteFlying);
  }

  public record ReconcileResult(boolean dirty, boolean synced, boolean passiveGrant) {
    /**
     * Returned when reconcile receives a null player.
     */
    private static final ReconcileResult NONE = new ReconcileResult(false, false, false);
  }

  public record LeaseSnapshot(int owners, int forceFlyingOwners, boolean baselineMayfly,
      boolean baselineFlying, boolean wroteMayfly, boolean wroteFlying) {}

  public record ExternalBaseline(boolean mayfly, boolean flying) {}

  /**
   * In-memory copy of the lease compound; changes last only after writeState.
   */
  private static final class LeaseState {
    private int owners;
    private int forceFlyingOwners;
    /**
     * The values the player would have without the lease.
     */
    private boolean baselineMayfly;
    private boolean baselineFlying;
    /**
     * Whether the lease set each value itself.
     */
    private boolean wroteMayfly;
    private boolean wroteFlying;
    /**
     * The value the lease last wrote, compared with the visible value to spot changes made by
     * others.
     */
    private boolean lastMayfly;
    private boolean lastFlying;
    /**
     * Set while outside survival/adventure so the next reconcile preserves the baseline.
     */
    private boolean gameModeSuspended;
  }
}
