/*
 * Decides each server tick whether a maid should take off, keep flying or come down, and keeps all
 * flight state as keys in the maid's command tag, such as Flying, SafeLanding, FlightRetryAt,
 * FlightIntent and FlightPaidUntil. tick runs its gates in a fixed order: the last-stand and
 * stasis exits, the forced stops, the landing branch, intent counting, takeoff, the grounded
 * countdown and qi payment, and then it hands steering to MaidFlightPilot. stop and knockDown end
 * a flight and may arm a relaunch delay, and land lowers the maid until she rests. ownsMovement
 * lets outside code ask whether flight currently controls the maid.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.ai.NpcFlightRoutePlanner;
import com.teldavo.cultivation.event.DunGuangHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.MengPoForceHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.SwordFlightHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.maidspell.MaidSpellService;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Maid flight is only started when automatic flight is enabled for the maid. */
public final class MaidFlight {
    /**
     * Relaunch delay in ticks after a knock-down. tick also caps any stored FlightRetryAt at now
     * plus this value.
     */
    public static final int RELAUNCH_TICKS = 60;

    private MaidFlight() {
    }

    public static boolean flying(MaidCultivationState state) {
        return state != null && state.command().m_128471_("Flying");
    }

    public static boolean landing(MaidCultivationState state) {
        return state != null && state.command().m_128471_("SafeLanding");
    }

    /** Off the ground counts as airborne only when more than three blocks above the heightmap. */
    public static boolean airborne(LivingEntity actor) {
        if (actor == null) {
            return false;
        }
        // A player with that ability flag, or an actor for which either of the two other checks
        // holds, counts as airborne without any height test.
        if (actor instanceof Player player && player.m_150110_().f_35935_
                || actor.m_21255_() || actor.m_20068_()) {
            return true;
        }
        // The height test uses the entity returned by m_20202_ when there is one, and the actor
        // itself otherwise.
        Entity anchor = actor.m_20202_() == null ? actor : actor.m_20202_();
        if (anchor.m_20096_() || !(actor.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // A chunk that is not resident yields null, so the actor is not counted as airborne. The
        // heightmap is read at chunk-local x and z, the low four bits. Example: an anchor at y 70
        // over a heightmap of 66 gives 4 > 3, which is airborne, while at y 69 the difference of 3
        // is not.
        LevelChunk chunk = ChunkResidency.residentChunk(level, anchor.m_20183_());
        return chunk != null && anchor.m_20186_() - chunk.m_5885_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                anchor.m_146903_() & 15, anchor.m_146907_() & 15) > 3.0;
    }

    /**
     * Qi flight wins whenever it is usable. Sword flight is the fallback and also needs a
     * non-empty sword, and null means the maid cannot fly at all.
     */
    public static Spell capability(LivingEntity maid, MaidCultivationState state) {
        if (MaidKnowledge.usable(state, Spell.QI_FLIGHT)) {
            return Spell.QI_FLIGHT;
        }
        return MaidKnowledge.usable(state, Spell.SWORD_FLIGHT)
                && !sword(maid, state).m_41619_() ? Spell.SWORD_FLIGHT : null;
    }

    private static ItemStack sword(LivingEntity maid, MaidCultivationState state) {
        // The first flight-sword treasure slot takes priority. Failing that, the held item is used
        // only if it is a SwordItem, and otherwise the result is empty.
        int slot = SwordFlightHandler.firstFlightSwordTreasureIndex(state.data());
        return slot >= 0 ? state.data().getTreasureSlot(slot)
                : maid.m_21205_().m_41720_() instanceof SwordItem ? maid.m_21205_() : ItemStack.f_41583_;
    }

    private static boolean suppressed(LivingEntity maid) {
        // True when any of the restraint handlers holds the maid or any of the three listed
        // effects is on her. tick uses this both to block takeoff and to cancel a flight in
        // progress.
        return SpiritLockHandler.isEntityLocked(maid)
                || SoulHookHandler.isActionLocked(maid)
                || WaterPrisonHandler.isImprisoned(maid)
                || IceShellRestraintHandler.isRestrained(maid)
                || MengPoForceHandler.isControlled(maid)
                || maid.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                || maid.m_21023_(ModEffects.PALM_THUNDER_STUN.get())
                || maid.m_21023_(ModEffects.GRAVITY_SUPPRESSION.get());
    }

    private static boolean ownerUnavailable(MaidCultivationAccess.FlightContext ctx, LivingEntity maid) {
        // The owner is unavailable when absent, in a different level, failing either of the two
        // state checks, or a ServerPlayer whose nascent soul is out of body.
        return ctx.owner() == null || !ctx.owner().m_6084_() || ctx.owner().m_5833_()
                || ctx.owner().m_9236_() != maid.m_9236_()
                || ctx.owner() instanceof ServerPlayer player && NascentSoulOutOfBodyHandler.isActive(player);
    }

    private static boolean permitted(LivingEntity maid, MaidCultivationState state,
            MaidCultivationAccess.FlightContext ctx) {
        // Every gate must pass: auto flight is on and the context allows it, the owner is
        // available, the maid is not suppressed, and she is not eating or using an item with the
        // EAT or DRINK animation. She must also not be busy with progression, have no heart trial
        // session or preparation, and not be in soul state.
        return state.autoFlight()
                && ctx.allowed()
                && !ownerUnavailable(ctx, maid)
                && !suppressed(maid)
                && !MaidConsumables.isEating(maid)
                && (!maid.m_6117_() || (maid.m_21211_().m_41780_() != UseAnim.EAT
                    && maid.m_21211_().m_41780_() != UseAnim.DRINK))
                && !MaidCultivationProgression.busy(maid)
                && !MaidHeartTrial.hasSession(state)
                && !MaidHeartTrial.preparing(maid)
                && !state.data().isSoulState();
    }

    public static boolean ownsMovement(LivingEntity maid) {
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        // A client-side level never reports ownership.
        if (state == null || maid.m_9236_().f_46443_) {
            return false;
        }
        // An active flight or a pending safe landing always owns movement, whatever else holds.
        if (flying(state) || landing(state)) {
            return true;
        }
        MaidCultivationAccess.FlightContext ctx = MaidCultivationAccess.provider().flightContext(maid);
        // While the owner's nascent soul is out of body, tick halts the maid's ground movement, so
        // movement is claimed here as well.
        if (ctx.owner() instanceof ServerPlayer player && NascentSoulOutOfBodyHandler.isActive(player)) {
            return true;
        }
        Spell spell = capability(maid, state);
        // Otherwise ownership predicts a takeoff to follow an airborne owner. It uses the same
        // permission, spell, reserve and retry gates as tick, but not the ten-tick intent count or
        // the headroom check.
        return permitted(maid, state, ctx) && spell != null && ctx.follow()
                && airborne(ctx.owner()) && reserve(maid, state, spell)
                && maid.m_9236_().m_46467_() >= state.command().m_128454_("FlightRetryAt");
    }

    private static long cost(LivingEntity maid, MaidCultivationState state, Spell spell) {
        // Qi flight costs a flat 4 per 20-tick payment. The sword flight cost comes from
        // MaidCultivationStats with 5 passed in.
        return spell == Spell.QI_FLIGHT ? 4L
                : MaidCultivationStats.spellCost(maid, state, spell, 5L);
    }

    private static boolean reserve(LivingEntity maid, MaidCultivationState state, Spell spell) {
        // Both floors must hold: five payments' worth (at least 1) and 15% of max qi. Example: qi
        // flight with a max qi of 1000 needs max(20, 150) = 150 qi.
        return state.data().getCurrentQi() >= Math.max(1L, cost(maid, state, spell) * 5L)
                && state.data().getCurrentQi() >= state.data().getMaxQi() * 0.15;
    }

    public static void stop(LivingEntity maid, MaidCultivationState state, boolean knockedDown) {
        CompoundTag cmd = state.command();
        // Only an active flight is stopped, so calling this during a landing leaves SafeLanding
        // untouched.
        if (!flying(state)) {
            return;
        }
        cmd.m_128379_("Flying", false);
        // A safe landing is requested only when neither resting check holds, so a maid already
        // down simply ends her flight.
        cmd.m_128379_("SafeLanding", !maid.m_20096_() && !maid.m_20069_());
        cmd.m_128473_("FlightSword");
        cmd.m_128473_("PreviousNoGravity");
        cmd.m_128473_("FlightPaidUntil");
        if (knockedDown) {
            // The relaunch delay is armed only for knock-downs. After an ordinary stop the maid
            // may take off again as soon as the other gates allow.
            cmd.m_128356_("FlightRetryAt", maid.m_9236_().m_46467_() + RELAUNCH_TICKS);
        }
        maid.m_20242_(false);
        maid.f_19789_ = 0.0F;
        MaidCultivationAccess.sync(maid);
    }

    /** Stops flight and delays the next takeoff. */
    public static void knockDown(LivingEntity maid) {
        // The retry time is written even when the maid is not flying, so a knock-down during a
        // landing or on the ground still delays the next takeoff.
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (state != null && !maid.m_9236_().f_46443_) {
            state.command().m_128356_("FlightRetryAt", maid.m_9236_().m_46467_() + RELAUNCH_TICKS);
            stop(maid, state, true);
        }
    }

    public static void tick(LivingEntity maid, MaidCultivationState state) {
        if (!(maid.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // During the last stand, flight and landing are both dropped. Clearing SafeLanding after
        // stop means no controlled descent is run.
        if (HantianLastStand.active(maid)) {
            if (flying(state) || landing(state)) {
                stop(maid, state, false);
                state.command().m_128379_("SafeLanding", false);
                MaidCultivationAccess.sync(maid);
            }
            return;
        }
        CompoundTag cmd = state.command();
        long now = level.m_46467_();
        // A one-time marker in the command tag. The first tick that finds it missing sets it and
        // knocks down any flight already recorded, which arms the relaunch delay.
        if (!cmd.m_128471_("FlightV2")) {
            cmd.m_128379_("FlightV2", true);
            if (flying(state)) {
                stop(maid, state, true);
            }
        }
        // Caps stale retry times. Example: a stored retry of now+500 becomes now+60.
        if (cmd.m_128454_("FlightRetryAt") > now + RELAUNCH_TICKS) {
            cmd.m_128356_("FlightRetryAt", now + RELAUNCH_TICKS);
        }
        // While the maid is time-stopped the tick ends here. Pushing FlightPaidUntil to now+1
        // makes the next payment fall due on the first tick after the stasis ends.
        if (TimeStasisHandler.isEntityStopped(maid)) {
            if (flying(state)) {
                cmd.m_128356_("FlightPaidUntil", now + 1L);
            }
            return;
        }
        // Dun Guang or a spell in progress takes the whole tick, with no flight checks or
        // payments.
        if (DunGuangHandler.isActive(maid) || MaidSpellService.isBusy(maid)) {
            return;
        }

        MaidCultivationAccess.FlightContext ctx = MaidCultivationAccess.provider().flightContext(maid);
        // An out-of-body owner halts the maid's ground movement, but the flight logic below still
        // runs.
        if (ctx.owner() instanceof ServerPlayer player
                && NascentSoulOutOfBodyHandler.isActive(player)) {
            MaidCultivationAccess.provider().haltGroundMovement(maid);
            if (maid instanceof Mob mob) {
                mob.m_6710_(null);
            }
        }

        Spell spell = capability(maid, state);
        boolean allowed = permitted(maid, state, ctx);
        // A flight is knocked down if m_20068_ no longer reports the flag set at takeoff, or if
        // the maid has become suppressed.
        if (flying(state) && (!maid.m_20068_() || suppressed(maid))) {
            stop(maid, state, true);
        }
        // Losing permission or capability ends the flight with no delay. Low qi (under 15% of max)
        // ends it as a knock-down, so the maid waits 60 ticks before trying again.
        if (flying(state) && (!allowed || spell == null
                || state.data().getCurrentQi() < state.data().getMaxQi() * 0.15)) {
            stop(maid, state, state.data().getCurrentQi() < state.data().getMaxQi() * 0.15);
        }
        // A maid that stopped off the ground descends here and the tick ends. While suppressed she
        // does not descend, and only f_19789_ is zeroed.
        if (landing(state)) {
            if (suppressed(maid)) {
                maid.f_19789_ = 0.0F;
                return;
            }
            land(maid, state);
            return;
        }

        LivingEntity target = ctx.target();
        // Combat flight needs a living, airborne target in this level whose m_20280_ to the owner
        // is at most 1024.
        boolean combat = target != null && target.m_6084_() && target.m_9236_() == level
                && airborne(target) && ctx.owner() != null
                && target.m_20280_(ctx.owner()) <= 1024.0;
        // Following needs the owner to be airborne, or the ground path to the owner to be judged
        // blocked.
        boolean follow = ctx.follow() && !ownerUnavailable(ctx, maid)
                && (airborne(ctx.owner())
                    || groundUnreachable(maid, state, ctx.owner()));
        boolean wantsAir = combat || follow;
        // Intent rises by one each tick the maid wants air, up to 20, and drops to 0 on any tick
        // she does not. Takeoff needs at least 10, which means ten consecutive wanting ticks.
        int intent = wantsAir ? Math.min(20, cmd.m_128451_("FlightIntent") + 1) : 0;
        cmd.m_128405_("FlightIntent", intent);
        if (!flying(state)) {
            if (!allowed || spell == null || intent < 10 || now < cmd.m_128454_("FlightRetryAt")
                    || !reserve(maid, state, spell)) {
                return;
            }
            // Take off only when the space directly above is clear.
            if (!NpcFlightRoutePlanner.isImmediateStepClear(maid, new Vec3(0.0, 0.24, 0.0))) {
                return;
            }
            // Setting FlightPaidUntil to now makes the first payment come due later in this same
            // tick. The 0.24 upward move matches the headroom probe above.
            cmd.m_128379_("Flying", true);
            cmd.m_128359_("FlightSpell", spell.id());
            cmd.m_128356_("FlightPaidUntil", now);
            maid.m_20242_(true);
            maid.m_6478_(MoverType.SELF, new Vec3(0.0, 0.24, 0.0));
            level.m_8767_(spell == Spell.SWORD_FLIGHT ? ParticleTypes.f_123809_
                    : ParticleTypes.f_123796_, maid.m_20185_(), maid.m_20186_(),
                    maid.m_20189_(), 8, 0.3, 0.1, 0.3, 0.02);
            MaidCultivationAccess.sync(maid);
        }

        // Counts consecutive ticks without wanting air. At 20 the flight ends with no relaunch
        // delay, and the descent starts in the same tick.
        int grounded = wantsAir ? 0 : cmd.m_128451_("FlightGrounded") + 1;
        cmd.m_128405_("FlightGrounded", grounded);
        if (grounded >= 20) {
            stop(maid, state, false);
            land(maid, state);
            return;
        }
        // Flight is paid ahead in 20-tick blocks. If current qi cannot cover one block, the maid
        // is knocked down and starts landing.
        if (now >= cmd.m_128454_("FlightPaidUntil")) {
            long price = cost(maid, state, spell);
            if (state.data().getCurrentQi() < price) {
                stop(maid, state, true);
                land(maid, state);
                return;
            }
            state.data().consumeQi(price);
            cmd.m_128356_("FlightPaidUntil", now + 20L);
        }

        String previous = cmd.m_128461_("FlightSpell");
        ItemStack blade = spell == Spell.SWORD_FLIGHT ? sword(maid, state) : ItemStack.f_41583_;
        // The spell and sword are compared with the copies stored on the previous tick. Switching
        // spells or blades causes one sync, while an unchanged flight syncs nothing here.
        boolean changed = !previous.equals(spell.id())
                || !ItemStack.m_41728_(ItemStack.m_41712_(cmd.m_128469_("FlightSword")), blade);
        cmd.m_128359_("FlightSpell", spell.id());
        if (blade.m_41619_()) {
            cmd.m_128473_("FlightSword");
        } else {
            cmd.m_128365_("FlightSword", blade.m_41739_(new CompoundTag()));
        }
        if (changed) {
            MaidCultivationAccess.sync(maid);
        }

        MaidCultivationAccess.provider().haltGroundMovement(maid);
        maid.f_19789_ = 0.0F;
        // With her menu open or an ordinary spell being cast, the maid hovers: her velocity is
        // zeroed and piloting is skipped, though payment above still happened.
        if (MaidCultivationAccess.menuOpen(maid) || MaidOrdinarySpellCaster.isBusy(maid)) {
            maid.m_20256_(Vec3.f_82478_);
            return;
        }
        // The pilot gets a target only when combat was chosen. Otherwise it steers toward the
        // owner.
        MaidFlightPilot.tick(maid, state, ctx, combat ? target : null);
    }

    private static void land(LivingEntity maid, MaidCultivationState state) {
        // Each call lowers the maid by 0.28 only when chunks around her within ceil(width)+1 are
        // resident, so the descent pauses rather than moving into unloaded chunks.
        MaidCultivationAccess.provider().haltGroundMovement(maid);
        maid.f_19789_ = 0.0F;
        maid.m_20242_(false);
        maid.m_20256_(Vec3.f_82478_);
        if (!maid.m_20096_() && !maid.m_20069_() && ChunkResidency.isHaloResident(
                (ServerLevel) maid.m_9236_(), maid.m_20183_(),
                (int) Math.ceil(maid.m_20205_()) + 1)) {
            maid.m_6478_(MoverType.SELF, new Vec3(0.0, -0.28, 0.0));
        }
        // Landing completes only when the maid is resting. SafeLanding and FlightIntent are then
        // reset, so a fresh ten-tick intent is needed before she takes off again.
        if (maid.m_20096_() || maid.m_20069_()) {
            state.command().m_128379_("SafeLanding", false);
            state.command().m_128405_("FlightIntent", 0);
            MaidCultivationAccess.sync(maid);
        }
    }

    private static boolean groundUnreachable(LivingEntity maid, MaidCultivationState state,
            LivingEntity owner) {
        // Only the band of m_20280_ from 36 to 1024 is probed. Closer or farther owners never
        // count as blocked.
        if (owner == null || maid.m_20280_(owner) < 36.0 || maid.m_20280_(owner) > 1024.0) {
            return false;
        }
        CompoundTag tag = state.command();
        long now = maid.m_9236_().m_46467_();
        // The probe runs at most once every 20 ticks and caches its verdict in
        // FlightGroundBlocked. The maid counts as separated when the height difference exceeds 3
        // or the straight segment to the owner is blocked.
        if (now >= tag.m_128454_("FlightGroundProbeAt")) {
            boolean separated = Math.abs(owner.m_20186_() - maid.m_20186_()) > 3.0
                    || !NpcFlightRoutePlanner.isSegmentClear(maid, maid.m_20182_(), owner.m_20182_());
            tag.m_128379_("FlightGroundBlocked", separated);
            tag.m_128356_("FlightGroundProbeAt", now + 20L);
        }
        return tag.m_128471_("FlightGroundBlocked");
    }
}
