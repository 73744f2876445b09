/*
 * Runs a server-side timeline of one action clip per beast-form entity and copies it to clients.
 * The server keeps a State per entity and starts clips from attacks, flight changes, damage and
 * death. The tick handler sweeps claw talons, mouth, tail socket or eye position across a short
 * hit window to damage targets. Each clip start, flight toggle, pause and resume bumps a sequence
 * number and is broadcast as a Snapshot. Clients rebuild the same State shifted onto their own
 * clock, so clip and elapsed read alike on both sides, and time stasis freezes the clock and later
 * shifts every stored deadline forward.
 */
package com.teldavo.cultivation.qinglong;

import com.google.common.collect.MapMaker;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.entity.BaisheCombat;
import com.teldavo.cultivation.entity.BaisheSpellCollision;
import com.teldavo.cultivation.entity.BeastArtRules;
import com.teldavo.cultivation.entity.BeastBasicAttack;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BeastStrikeKinds;
import com.teldavo.cultivation.entity.QinglongEntity;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server-authoritative actions and their replicated action clock. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QinglongActions {
    private QinglongActions() {}

    /**
     * Order matters: a Snapshot carries the clip as its position in this list, so both sides must
     * hold the same order. Index 0, the empty string, means no clip.
     */
    private static final List<String> CLIPS = List.of("", "takeoff", "land", "rest", "bite", "claw_strike", "claw_strike_right", "tail_sweep", "roar", "hurt", "death", "tidal_breath", "ocean_vortex");
    private record Talon(String bone, double x, double y, double z) {}
    /**
     * Offsets of the four finger tips of each front claw, left row first. The right row is the
     * left row with x negated, and the sweep picks the row by whether the clip name ends in
     * "right".
     */
    private static final Talon[][] TALONS = {
            {
                    new Talon("front_l_finger_0", -2.74696922D, -3.80597870D, -6.28303946D),
                    new Talon("front_l_finger_1", -0.88872235D, -3.80611774D, -7.77094111D),
                    new Talon("front_l_finger_2", 1.05030840D, -3.80611128D, -7.58494568D),
                    new Talon("front_l_finger_3", 3.23173313D, -3.80591922D, -5.81808153D)
            },
            {
                    new Talon("front_r_finger_0", 2.74696922D, -3.80597870D, -6.28303946D),
                    new Talon("front_r_finger_1", 0.88872235D, -3.80611774D, -7.77094111D),
                    new Talon("front_r_finger_2", -1.05030840D, -3.80611128D, -7.58494568D),
                    new Talon("front_r_finger_3", -3.23173313D, -3.80591922D, -5.81808153D)
            }
    };

    /**
     * start and until are ticks on the owning side's clock, and nextAttack is the earliest tick a
     * new attack may start. sequence orders snapshots, and pausedAt is -1 unless paused. hits
     * holds victims already struck in the current clip, previousTips the last sampled tip
     * positions, and flightSeen and wasAir track air and ground changes.
     */
    private static final class State {
        String clip = "";
        long start;
        long until;
        long nextAttack;
        long sequence;
        long pausedAt = -1L;
        boolean right;
        boolean queued;
        boolean manualFlight;
        boolean paused;
        final Set<UUID> hits = new HashSet<>();
        final Vec3[] previousTips = new Vec3[4];
        boolean flightSeen;
        boolean wasAir;
    }

    /**
     * Guava weak keys compare entities by identity and let entries go once an entity is collected,
     * so a separate client instance with the same UUID does not find this entry directly.
     */
    private static final Map<LivingEntity, State> states =
            new MapMaker().weakKeys().makeMap();
    private static State state(LivingEntity e) { return states.computeIfAbsent(e, ignored -> new State()); }
    /**
     * On the client, falls back to the state stored under the instance the level returns for this
     * entity's id, if that is a different object with the same UUID, since Client.accept keys
     * state by that instance.
     */
    private static State visibleState(LivingEntity e) {
        State s = states.get(e);
        if (s == null && e.m_9236_().f_46443_) {
            Entity original = e.m_9236_().m_6815_(e.m_19879_());
            if (original != null && original != e && original.m_20148_().equals(e.m_20148_()))
                s = states.get(original);
        }
        return s;
    }
    /**
     * The server uses the level's game time. On the client, the counter of the level's tracked
     * instance is used so every copy with the same UUID reads the same clock, matching the offset
     * applied in Client.accept.
     */
    private static long clock(LivingEntity e) {
        if (!e.m_9236_().f_46443_)
            return e.m_9236_().m_46467_();
        Entity tracked = e.m_9236_().m_6815_(e.m_19879_());
        return tracked != null && tracked.m_20148_().equals(e.m_20148_()) ? tracked.f_19797_ : e.f_19797_;
    }

    /**
     * A clip is visible only while the clock, or pausedAt during a pause, is below until. Example:
     * start 100 and until 122 give "claw_strike" at tick 121 and "" at tick 122.
     */
    public static String clip(LivingEntity e) {
        State s = visibleState(e);
        return s != null && (s.paused ? s.pausedAt : clock(e)) < s.until ? s.clip : "";
    }
    /**
     * Ticks since start, clamped at zero and frozen while paused; 0 when no state exists.
     */
    public static int elapsed(LivingEntity e) {
        State s = visibleState(e);
        return s == null ? 0 : (int) Math.max(0, (s.paused ? s.pausedAt : clock(e)) - s.start);
    }
    /**
     * Busy clips block new attacks and the takeoff, land and hurt reactions. Takeoff, land, rest,
     * roar and hurt do not count as busy themselves.
     */
    public static boolean busy(LivingEntity e) {
        return switch (clip(e)) {
            case "bite", "claw_strike", "claw_strike_right", "tail_sweep",
                 "tidal_breath", "ocean_vortex", "death" -> true;
            default -> false;
        };
    }
    public static boolean sleeping(LivingEntity e) { return clip(e).equals("rest"); }
    public static boolean riderFlying(LivingEntity e) {
        State s = states.get(e);
        return s != null && s.manualFlight;
    }
    /**
     * A repeated call with the same value does nothing. When free, a 36-tick takeoff or land plays
     * and start broadcasts it. While busy only the flag changes, so the sequence is bumped and
     * sent by hand to keep clients' flight flag current.
     */
    public static void setFlight(LivingEntity e, boolean fly) {
        State s = state(e);
        if (s.manualFlight == fly) return;
        s.manualFlight = fly;
        if (!busy(e)) start(e, fly ? "takeoff" : "land", 36);
        else { s.sequence++; broadcast(e, s); }
    }

    /**
     * Client calls and names outside CLIPS are ignored. A negative length clamps to zero, so until
     * equals start and the clip never shows. Clearing hits and previousTips gives each new clip
     * its own hit list and a fresh sweep.
     */
    public static void start(LivingEntity e, String clip, int ticks) {
        if (e.m_9236_().f_46443_ || !CLIPS.contains(clip)) return;
        State s = state(e); s.clip = clip; s.paused = false; s.pausedAt = -1L;
        s.start = e.m_9236_().m_46467_(); s.until = s.start + Math.max(0, ticks);
        s.sequence++; s.hits.clear(); Arrays.fill(s.previousTips, null); broadcast(e, s);
    }

    /**
     * Any failed guard returns false before a State is created or changed.
     */
    public static boolean attack(LivingEntity e, String kind) {
        if (!(e.m_9236_() instanceof ServerLevel) || !e.m_6084_()
                || !QinglongPose.beast(e) || TimeStasisHandler.isEntityStopped(e)
                || SpiritLockHandler.isEntityLocked(e) || IceShellRestraintHandler.isRestrained(e)
                || e.m_5833_() || BaisheCombat.isRestrained(e)
                || SoulHookHandler.isActionLocked(e)
                || !BeastBasicAttack.usable(e)) return false;
        State s = state(e); long now = e.m_9236_().m_46467_();
        // Cooldown equals the clip length, because nextAttack is set to now plus that length
        // below.
        if (busy(e) || now < s.nextAttack) {
            // A claw press late in a claw strike is buffered and replayed when the clip ends.
            if ("claw".equals(kind)) {
                String buffered = clip(e);
                // A press counts only from tick 8 of a claw strike; earlier presses are dropped.
                if (buffered.startsWith("claw_strike") && elapsed(e) >= 8) s.queued = true;
            }
            return false;
        }
        // Claw presses alternate: with right false the first press plays claw_strike and flips
        // right, so the next plays claw_strike_right. Unknown kinds map to "" and fail.
        String action = switch (kind) {
            case "claw" -> s.right ? "claw_strike_right" : "claw_strike";
            case "bite", "tail_sweep", "roar" -> kind;
            default -> "";
        };
        if (action.isEmpty()) return false;
        // The clip name maps back to the enum by upper-casing, e.g. claw_strike_right to
        // CLAW_STRIKE_RIGHT at 22 ticks.
        int length = QinglongAnimation.valueOf(action.toUpperCase(Locale.ROOT)).ticks;
        if (action.startsWith("claw_strike")) s.right = !s.right;
        s.queued = false; s.nextAttack = now + length;
        start(e, action, length);
        // Players also strike their aimed target at once; that victim goes into hits, so the later
        // sweep skips it.
        if (action.startsWith("claw_strike") && e instanceof ServerPlayer p) strikeAimed(p, s);
        return true;
    }

    /**
     * Traces from the eye along the look direction for the player's entity reach with a 0.10
     * radius, ignoring pact allies; null when nothing is hit.
     */
    private static LivingEntity aimedTarget(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(player.getEntityReach()));
        var hit = BaisheSpellCollision.trace(player, eye, end, 0.10D,
                v -> !BeastPacts.allies(player, v));
        return hit == null ? null : hit.victim();
    }

    /**
     * The aimed victim must still pass the sweep's checks: alive, hittable, within reach squared
     * of the eye, a clear line to its box centre, not an ally, no dome barrier on that line and no
     * own dome around it.
     */
    private static void strikeAimed(ServerPlayer p, State s) {
        LivingEntity victim = aimedTarget(p);
        if (victim == null) return;
        ServerLevel level = p.m_284548_();
        Vec3 eye = p.m_146892_(), contact = victim.m_20191_().m_82399_();
        double distance = victim.m_20191_().m_272282_(eye);
        if (victim.m_6084_() && BeastArtRules.hits(p, victim)
                && distance <= p.getEntityReach() * p.getEntityReach()
                && BaisheSpellCollision.clear(p, eye, contact)
                && !BeastPacts.allies(p, victim)
                && SectProtectionDomeHandler.findProjectileBarrier(level, p, eye, contact,
                p, 0.0D) == null
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, p)) {
            s.hits.add(victim.m_20148_());
            hit(p, victim, false, 1.0F);
        }
    }

    /**
     * Base damage comes from attackDamage with factor 1.0. Players route it through the beast
     * combat handler with multiplier and blunt flag; other actors hurt the victim with a mob
     * strike source for damage times multiplier. The result gates knockback in tick.
     */
    private static boolean hit(LivingEntity actor, LivingEntity victim, boolean blunt, float multiplier) {
        float damage = BeastPlayerAttackRules.attackDamage(actor, 1.0F);
        return actor instanceof ServerPlayer p
                ? BeastPlayerCombatHandler.hurtWithBeastMultiplier(p, victim, damage, multiplier, blunt)
                : victim.m_6469_(BeastStrikeKinds.mobStrike(actor, blunt), damage * multiplier);
    }

    /**
     * Server only. Beast forms first update pose and flight clips. Then every entity with a state
     * handles its pause, replays a buffered claw and samples strike points inside the hit window.
     */
    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent ev) {
        LivingEntity e = ev.getEntity();
        if (!(e.m_9236_() instanceof ServerLevel level)) return;
        if (QinglongPose.beast(e)) {
            QinglongPose.frame(e);
            State lifecycle = state(e); boolean air = !e.m_20072_()
                    && (e instanceof Player player ? player.m_150110_().f_35935_ : e.m_20068_() && !e.m_20096_());
            // The first tick only records wasAir, so an entity first seen in the air plays no
            // takeoff. Landing plays only when m_20096_ holds, and a clip already equal to the
            // next one is not restarted.
            if (lifecycle.flightSeen && air != lifecycle.wasAir && !busy(e) && !sleeping(e)
                    && (air || e.m_20096_()) && e.m_6084_()) {
                String next = air ? "takeoff" : "land";
                if (!clip(e).equals(next)) start(e, next, 36);
            }
            lifecycle.wasAir = air; lifecycle.flightSeen = true;
            // QinglongEntity is left out here. Others that satisfy m_21224_ get one 56-tick death
            // clip, since a running death is not restarted.
            if (e.m_21224_() && !(e instanceof QinglongEntity) && !clip(e).equals("death"))
                start(e, "death", 56);
        }
        State s = states.get(e); if (s == null || !e.m_6084_()) return;
        long now = e.m_9236_().m_46467_();
        if (TimeStasisHandler.isEntityStopped(e)) {
            // The pause is recorded and broadcast once; while stopped nothing else advances.
            if (!s.paused) { s.paused = true; s.pausedAt = now; s.sequence++; broadcast(e, s); }
            return;
        }
        if (s.paused) {
            // Shifting start, until and nextAttack by the pause length keeps the time left.
            // Example: paused at 200 and resumed at 260 gives d 60, so a clip ending at 215 now
            // ends at 275 with 15 ticks left.
            long d = now - s.pausedAt; s.start += d; s.until += d; s.nextAttack += d; s.paused = false; s.pausedAt = -1L; s.sequence++; broadcast(e, s);
        }
        int age = elapsed(e); String act = clip(e);
        // A claw buffered by attack fires once the previous clip ends, though attack may still
        // refuse it.
        if (act.isEmpty()) { if (s.queued) { s.queued = false; attack(e, "claw"); } return; }
        if (!QinglongPose.beast(e)) return;
        boolean claw = act.startsWith("claw_strike"), bite = act.equals("bite"), tail = act.equals("tail_sweep");
        if (!claw && !bite && !tail && !act.equals("roar")) return;
        // The window opens at tick 7 for claws, 8 for bite, 12 for tail sweep and roar, and lasts
        // through first plus 3. The tick before only seeds previousTips, so sweeps start from a
        // real prior position: for a claw, tick 6 seeds and ticks 7 to 10 can hit.
        int first = claw ? 7 : bite ? 8 : 12;
        if (age < first - 1 || age > first + 3) return;
        // Claws sample four talons with radius 0.62. Bite, tail and roar sample one point with
        // radii 1.30, 1.80 and 5.0, the roar centred on the eye position.
        int tips = claw ? 4 : 1; double reach = claw ? 0.62D : act.equals("roar") ? 5.0D : bite ? 1.30D : 1.80D;
        for (int i = 0; i < tips; i++) {
            Vec3 tip;
            if (claw) {
                Talon t = TALONS[act.endsWith("right") ? 1 : 0][i];
                tip = QinglongPose.point(e, t.bone(), t.x(), t.y(), t.z());
            } else tip = bite ? QinglongPose.mouth(e)
                    : tail ? QinglongPose.point(e, "socket_tail", 0, 0, 0) : e.m_146892_();
            // With no earlier sample the sweep shrinks to the current point.
            Vec3 previous = s.previousTips[i] == null ? tip : s.previousTips[i]; s.previousTips[i] = tip;
            if (age < first) continue;
            // The segment's box grown by the radius is the search area, skipped when
            // BaisheSpellCollision.resident rejects it.
            AABB box = new AABB(previous, tip).m_82400_(reach);
            if (!BaisheSpellCollision.resident(level, box)) continue;
            for (LivingEntity v : level.m_6443_(LivingEntity.class, box, v -> BeastArtRules.hits(e, v))) {
                // hits lets a victim be struck once per clip. It must not be an ally, sweep must
                // return a finite value for its box, clear must pass from tip to its centre, and
                // no dome may block or protect it.
                if (s.hits.contains(v.m_20148_()) || BeastPacts.allies(e, v)
                        || !Double.isFinite(BaisheSpellCollision.sweep(previous, tip, v.m_20191_(), reach))
                        || !BaisheSpellCollision.clear(e, tip, v.m_20191_().m_82399_())
                        || SectProtectionDomeHandler.findProjectileBarrier(level, e, tip,
                                v.m_20191_().m_82399_(), e, 0.0D) != null
                        || SectProtectionDomeHandler.isEntityProtectedByOwnDome(v, e)) continue;
                s.hits.add(v.m_20148_());
                // Tail sweep and roar are blunt, with multipliers 1.30 and 1.0; bite uses 1.15 and
                // claws 1.0. Only a successful blunt hit knocks back, at strength 0.6, and only
                // without forced-movement immunity.
                if (hit(e, v, tail || act.equals("roar"), tail ? 1.30F : bite ? 1.15F : 1.0F) && (tail || act.equals("roar"))
                        && !DharmaBodyControlImmunityHandler.isImmune(v,
                        DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, e))
                    v.m_147240_(0.6D, e.m_20185_() - v.m_20185_(), e.m_20189_() - v.m_20189_());
            }
        }
    }

    /**
     * Positive damage to a server-side beast that is not busy plays a 12-tick hurt clip, restarted
     * by each further hit.
     */
    @SubscribeEvent public static void hurt(LivingDamageEvent ev) {
        LivingEntity e = ev.getEntity();
        if (ev.getAmount() > 0F && !e.m_9236_().f_46443_ && QinglongPose.beast(e) && !busy(e)) start(e, "hurt", 12);
    }
    /**
     * Drops the timeline and cached pose when the entity leaves its level, so it starts again with
     * no clip.
     */
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent ev) {
        if (ev.getEntity() instanceof LivingEntity e) {
            states.remove(e);
            QinglongPose.clear(e);
        }
    }

    /**
     * Field order in write and read must match. clip is the CLIPS index sent as one byte, and
     * serverTime is the sender's game time, used by the client to re-base start, until and
     * pausedAt.
     */
    public record Snapshot(int id, UUID uuid, int clip, long start, long until, long sequence,
                           boolean flight, long pausedAt, long serverTime) {
        public static void write(Snapshot p, FriendlyByteBuf b) { b.m_130130_(p.id); b.m_130077_(p.uuid); b.writeByte(p.clip); b.writeLong(p.start); b.writeLong(p.until); b.writeLong(p.sequence); b.writeBoolean(p.flight); b.writeLong(p.pausedAt); b.writeLong(p.serverTime); }
        public static Snapshot read(FriendlyByteBuf b) { return new Snapshot(b.m_130242_(), b.m_130259_(), b.readUnsignedByte(), b.readLong(), b.readLong(), b.readLong(), b.readBoolean(), b.readLong(), b.readLong()); }
        /**
         * Work is deferred to the main thread and applied only on the physical client.
         */
        public static void handle(Snapshot p, Supplier<NetworkEvent.Context> c) { NetworkEvent.Context ctx = c.get(); ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.accept(p))); ctx.setPacketHandled(true); }
    }

    private static Snapshot packet(LivingEntity entity, State state) {
        return new Snapshot(entity.m_19879_(), entity.m_20148_(), CLIPS.indexOf(state.clip),
                state.start, state.until, state.sequence, state.manualFlight, state.pausedAt,
                entity.m_9236_().m_46467_());
    }
    /**
     * Sends to every player tracking the entity, and to the entity itself when it is a player.
     */
    private static void broadcast(LivingEntity e, State s) {
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e), packet(e, s));
    }
    /**
     * A player who starts tracking gets the current timeline at once instead of waiting for the
     * next change.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking ev) {
        if (ev.getEntity() instanceof ServerPlayer p && ev.getTarget() instanceof LivingEntity e) {
            State s = states.get(e);
            if (s != null) ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), packet(e, s));
        }
    }

    private static final class Client {
        static void accept(Snapshot p) {
            // A snapshot is dropped with no level, when the id gives a non-living entity or
            // another UUID, when the clip index is past the list, or when its sequence is older
            // than the stored one; an equal sequence is applied again.
            ClientLevel level = Minecraft.m_91087_().f_91073_; if (level == null) return;
            Entity entity = level.m_6815_(p.id); if (!(entity instanceof LivingEntity e) || !e.m_20148_().equals(p.uuid) || p.clip >= CLIPS.size()) return;
            State s = state(e); if (p.sequence < s.sequence) return;
            // Shift server times onto the local clock.
            long offset = clock(e) - p.serverTime;
            s.clip = CLIPS.get(p.clip); s.start = p.start + offset; s.until = p.until + offset;
            s.sequence = p.sequence; s.manualFlight = p.flight; s.paused = p.pausedAt >= 0L;
            s.pausedAt = s.paused ? p.pausedAt + offset : -1L;
        }
    }
}
