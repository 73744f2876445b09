/*
 * Keeps one combat State per entity, keyed by UUID in a static map, and runs it through a cycle of
 * begin, advance and stop. Client input packets and spell casts both go through begin, which
 * checks rules, cooldowns, the m_20096_ state and recovery windows before it writes the new
 * action, direction and cooldown and sends a state packet to trackers. On each server player tick,
 * advance ages the action, fires hits at fixed ages, steers motion, hands grabbing actions over to
 * HOLD and ends them through stop. Entries are removed on logout or dimension change and all are
 * cleared when the server stops; guard trims incoming hurt damage from a pool filled by begin.
 */
package com.teldavo.cultivation.hantian;

import com.teldavo.cultivation.cultivation.animation.GrabdashTargeting;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanPose;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.HantianTechnique;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.network.HantianInputPacket;
import com.teldavo.cultivation.network.HantianStatePacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class HantianCombat {
    /**
     * Package-visible so helpers that take a State share the same entries; input and begin create
     * entries lazily, and only forget and stopped remove them.
     */
    static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Incremented once per successful begin and stored as State.cast, so every started action
     * carries a distinct id; stopped does not reset it.
     */
    private static long sequence;

    static final class State {
        HantianAction action = HantianAction.NONE;
        /**
         * Value of sequence taken when this action began, sent in every state packet.
         */
        long cast;
        /**
         * The now value at which the current action began; advance computes age as now minus this.
         */
        long started;
        /**
         * Last now at which input arrived or guard/glide began; guard and glide stop once more
         * than 15 has passed since it.
         */
        long lastInput = -1;
        /**
         * Last now at which a non-NONE input was handled, so only one action request counts per
         * tick.
         */
        long lastAction = -1;
        Vec3 direction = Vec3.f_82478_;
        Vec3 origin = Vec3.f_82478_;
        /**
         * Reset to 8 on every begin; only the non-player grab plan can lower it. It is also the
         * scale sent by event.
         */
        double distance = 8;
        /**
         * Damage pool for GUARD, set in begin to 8 plus 0.6 times constitution; constitution 10
         * gives 14.
         */
        double guard;
        double grabReach;
        double grabSide;
        float handHeight;
        // held-input bits: 1 = guard, 2 = glide
        int held;
        /**
         * Air budgets: at most 1 AIR_JUMP, 2 AIR_DASH and 180 glide ticks, all reset in advance
         * whenever m_20096_ is true.
         */
        int airJumps;
        int airDashes;
        int glideTicks;
        boolean practiced;
        /**
         * Action that failed to begin from input, retried by advance until bufferedUntil, together
         * with its direction.
         */
        HantianAction buffered;
        int bufferedDirection;
        long bufferedUntil;
        UUID target;
        /**
         * Pose frames and rig of the action that was interrupted, or null when the entity was
         * idle.
         */
        Matrix4f[] previous;
        MoyuanPose.Rig previousRig;
        /**
         * Per-action earliest now at which begin may start that action again.
         */
        final Map<HantianAction, Long> cooldown = new EnumMap<>(HantianAction.class);
    }

    private HantianCombat() {
    }

    public static HantianAction currentAction(LivingEntity actor) {
        State state = STATES.get(actor.m_20148_());
        return state == null ? HantianAction.NONE : state.action;
    }

    public static boolean active(ServerPlayer p) {
        State s = STATES.get(p.m_20148_());
        return s != null && s.action != HantianAction.NONE;
    }

    public static void input(ServerPlayer p, HantianInputPacket packet) {
        // Rejects packets whose action index lies outside the enum, whose direction is above 3, or
        // whose held bits are above 7.
        if (packet.action() < 0 || packet.action() >= HantianAction.values().length || packet.direction() > 3 || packet.held() > 7) return;
        // An ineligible player has any running action cancelled and the packet ignored.
        if (!HantianRules.eligible(p)) {
            cancel(p); return;
        }
        State s = STATES.computeIfAbsent(p.m_20148_(), id -> new State());
        long now = p.m_9236_().m_46467_();
        s.lastInput = now;
        s.held = packet.held();

        HantianAction a = HantianAction.values()[packet.action()];
        // NONE is a release: bit 4 stops any action, and clearing bit 1 stops an active GUARD.
        if (a == HantianAction.NONE) {
            if ((s.held & 4) != 0 || s.action == HantianAction.GUARD && (s.held & 1) == 0) stop(p, s);
            return;
        }
        if (now == s.lastAction) return;
        s.lastAction = now;

        // A request that cannot start now but is enabled (GLIDE excepted) is buffered for 6 ticks;
        // pressed at 100, advance retries it through 106 and drops it at 107.
        if (begin(p, a, packet.direction())) {
            s.buffered = null;
        } else if (a != HantianAction.GLIDE && HantianRules.enabled(p, a)) {
            s.buffered = a;
            s.bufferedDirection = packet.direction();
            s.bufferedUntil = now + 6;
        }
    }

    public static boolean cast(ServerPlayer p, Spell spell) {
        // Only the four Hantian spells map to actions; any other spell returns false without
        // touching state.
        HantianAction a = switch (spell) {
            case HANTIAN_GRAB -> HantianAction.GRAB;
            case HANTIAN_THROW -> HantianAction.THROW;
            case HANTIAN_SKY -> HantianAction.SKY;
            case HANTIAN_CARRY_DASH -> HantianAction.CARRY_DASH;
            default -> HantianAction.NONE;
        };
        return a != HantianAction.NONE && begin(p, a, 0);
    }

    public static boolean begin(LivingEntity p, HantianAction a, int relative) {
        // HOLD and LAND are reached only through advance, never by request.
        if (!HantianRules.enabled(p, a) || a == HantianAction.HOLD || a == HantianAction.LAND) return false;
        State s = STATES.computeIfAbsent(p.m_20148_(), id -> new State());
        long now = p.m_9236_().m_46467_();
        if (s.cooldown.getOrDefault(a, 0L) > now) return false;
        boolean held = HantianGrip.isHeld(p, s);
        // Requesting GUARD or GLIDE while it is already running fails, so the hold is not
        // restarted.
        if (s.action == a && (a == HantianAction.GUARD || a == HantianAction.GLIDE)) return false;
        // Recovery begins at a per-action age: players use HantianMovement.recoveryAt, others use
        // max(8, duration - 8), so duration 20 gives 12 and duration 10 gives 8.
        boolean recovery = now - s.started >= (p instanceof Player ? HantianMovement.recoveryAt(s.action) : Math.max(8, s.action.duration - 8));
        boolean mobility = a == HantianAction.DODGE || a == HantianAction.PLUNGE || a == HantianAction.AIR_JUMP || a == HantianAction.AIR_DASH;
        // A running action can be replaced only once in recovery, by a mobility action, by a
        // continuation while holding a target, or when the running action is GUARD.
        if (s.action != HantianAction.NONE && !recovery && !mobility && !(held && a.continuation()) && s.action != HantianAction.GUARD) return false;
        // THROW and CARRY_DASH need a held target. PLUNGE, AIR_JUMP, AIR_DASH and GLIDE need
        // m_20096_ false, and JUMP, STOMP and DASH need it true.
        if ((a == HantianAction.THROW || a == HantianAction.CARRY_DASH) && !held) return false;
        if (a == HantianAction.PLUNGE && p.m_20096_()) return false;
        if ((a == HantianAction.JUMP || a == HantianAction.STOMP || a == HantianAction.DASH) && !p.m_20096_()) return false;
        if (a == HantianAction.AIR_JUMP && (p.m_20096_() || s.airJumps >= 1)) return false;
        if (a == HantianAction.AIR_DASH && (p.m_20096_() || s.airDashes >= 2)) return false;
        // GLIDE also needs a vertical velocity that is not positive and glide time left under 180.
        if (a == HantianAction.GLIDE && (p.m_20096_() || p.m_20184_().f_82480_ > 0 || s.glideTicks >= 180)) return false;

        // Non-players take the m_20154_ vector with its vertical part dropped, then normalised.
        Vec3 direction = p instanceof Player ? HantianMovement.aim(p, a) : p.m_20154_().m_82542_(1, 0, 1).m_82541_();
        // A continuation while holding keeps the existing direction, so a throw or carry goes
        // along the grab line.
        if (held && a.continuation()) direction = s.direction;
        if (direction.m_82556_() < .5) return false;
        // DODGE turns the aim by -relative quarter turns; relative 1 gives -π/2 and relative 2
        // gives -π.
        if (a == HantianAction.DODGE) direction = direction.m_82524_((float)(-relative * Math.PI / 2));
        LivingEntity picked = a == HantianAction.GRAB ? HantianGrip.pick(p) : null;
        if (a == HantianAction.GRAB && picked == null) return false;
        // A non-continuation action lets go of any held target before state is rewritten.
        if (s.target != null && !a.continuation()) HantianGrip.release(p, s);
        if (a == HantianAction.AIR_JUMP) s.airJumps++;
        if (a == HantianAction.AIR_DASH) s.airDashes++;
        s.distance = 8;
        float height = 0;
        // Players grab at a fixed hand height of 1.15 and aim with HantianMovement.grabDirection.
        if (picked != null && p instanceof Player) {
            height = 1.15F;
            direction = HantianMovement.grabDirection(p, picked);
            s.target = picked.m_20148_();
        } else if (picked != null) {
            // Non-player hand height is the target's vertical offset plus 0.68 of its m_20206_,
            // clamped to [.25, 1.25]; at equal y with 1.8 it gives 1.224.
            height = (float) Math.max(.25, Math.min(1.25, picked.m_20186_() - p.m_20186_() + picked.m_20206_() * .68));
            if (picked.m_20182_().m_82546_(p.m_20182_()).m_165925_() < 1.0e-8) return false;
            // The hand socket at age 21, where grab acquisition begins, is split into forward
            // reach (at least .2) and sideways offset along the horizontal perpendicular (z, 0,
            // -x).
            Vec3 hand = HantianSockets.hand(p, HantianAction.GRAB, 21, direction, true, height).m_82546_(p.m_20182_());
            Vec3 sideways = new Vec3(direction.f_82481_, 0, -direction.f_82479_);
            var plan = GrabdashTargeting.plan(p.m_20182_(), picked.m_20191_(), Math.max(.2, hand.m_82526_(direction)), hand.m_82526_(sideways));
            s.grabReach = Math.max(.2, hand.m_82526_(direction));
            s.grabSide = hand.m_82526_(sideways);
            // Mobs follow the plan's forward vector; other non-players head straight for its
            // endpoint, and the dash is capped at 8.
            direction = p instanceof Mob ? plan.forward() : plan.endpoint().m_82546_(p.m_20182_()).m_82541_();
            s.distance = Math.min(8, plan.distance());
            s.target = picked.m_20148_();
        }
        // Captures the interrupted action's frame at its current age before action and started are
        // overwritten.
        s.previous = s.action == HantianAction.NONE ? null : HantianSockets.frame(s.action, (int)(now - s.started), false, held, s.handHeight);
        s.previousRig = s.previous == null ? null : HantianSockets.rig(s.action);
        s.action = a;
        s.handHeight = height;
        s.started = now;
        s.cast = ++sequence;
        s.direction = direction;
        s.origin = p.m_20182_();
        s.practiced = false;
        s.guard = 8 + HantianRules.constitution(p) * .6;
        // The cooldown lasts as long as the action, at least 12; an action with duration 200 gets
        // 12. Duration 30 gives now+30, duration 5 gives now+12.
        s.cooldown.put(a, now + Math.max(12, a.duration == 200 ? 12 : a.duration));
        // Setting the held bit and lastInput here keeps advance's 15-tick watchdog from stopping a
        // GUARD or GLIDE started by a cast.
        if (a == HantianAction.GUARD) { s.lastInput = now; s.held |= 1; }
        if (a == HantianAction.GLIDE) { s.lastInput = now; s.held |= 2; }
        // Applies the age-0 motion right away so movement starts on the same tick.
        p.m_20256_(p instanceof Player ? HantianMovement.motion(a, 0, direction, p.m_20184_(), s.distance) : a.motion(0, direction, p.m_20184_(), s.distance));
        event(p, s, 0, p.m_20182_(), picked != null && p instanceof Player ? picked.m_19879_() : 0);
        // Jumps and air dashes count as practised the moment they start; other actions are marked
        // later in advance.
        if (a == HantianAction.JUMP || a == HantianAction.AIR_JUMP || a == HantianAction.AIR_DASH) practice(p, s);
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only in the START phase and only for server players.
        if (event.player instanceof ServerPlayer p && event.phase == TickEvent.Phase.START) advance(p);
    }

    static void advance(LivingEntity p) {
        State s = STATES.get(p.m_20148_());
        if (s == null) return;
        if (!HantianRules.eligible(p)) {
            cancel(p); return;
        }
        // Touching ground (m_20096_) refills every air budget before the buffered action is
        // retried.
        if (p.m_20096_()) {
            s.airJumps = 0;
            s.airDashes = 0;
            s.glideTicks = 0;
        }
        if (p instanceof ServerPlayer && s.buffered != null) {
            if (p.m_9236_().m_46467_() > s.bufferedUntil) s.buffered = null;
            else if (begin(p, s.buffered, s.bufferedDirection)) s.buffered = null;
        }
        if (s.action == HantianAction.NONE) return;
        int age = (int)(p.m_9236_().m_46467_() - s.started);
        // An action that the rules disable mid-way is stopped.
        if (!HantianRules.enabled(p, s.action)) {
            stop(p, s); return;
        }
        if (s.action == HantianAction.GUARD && (p.m_9236_().m_46467_() - s.lastInput > 15 || (s.held & 1) == 0)) {
            stop(p, s); return;
        }
        // Short-circuiting means glideTicks increments only on ticks when no other stop condition
        // holds, and the glide ends once it reaches 180.
        if (s.action == HantianAction.GLIDE && (p.m_20096_() || p.m_9236_().m_46467_() - s.lastInput > 15 || (s.held & 2) == 0 || s.glideTicks++ >= 180)) {
            stop(p, s); return;
        }
        // After age 1, a plunge that lands becomes LAND, restarts timing, and deals a radial
        // impact at the landing point.
        if (s.action == HantianAction.PLUNGE && age > 1 && p.m_20096_()) {
            s.action = HantianAction.LAND;
            s.started = p.m_9236_().m_46467_();
            event(p, s, 0, p.m_20182_(), 0);
            HantianImpact.radial(p, s, p.m_20182_(), HantianRules.radius(p), true);
            practice(p, s);
            return;
        }
        // At full duration, GRAB, SKY and CARRY_DASH with a target pass into HOLD, carrying the
        // final frame, instead of stopping.
        if (age >= s.action.duration) {
            if (s.target != null && (s.action == HantianAction.GRAB || s.action == HantianAction.SKY || s.action == HantianAction.CARRY_DASH)) {
                s.previous = HantianSockets.frame(s.action, age, false, true, s.handHeight);
                s.previousRig = HantianSockets.rig(s.action);
                s.action = HantianAction.HOLD;
                s.started = p.m_9236_().m_46467_();
                event(p, s, 0, p.m_20182_(), 0);
            } else stop(p, s);
            return;
        }
        if (p instanceof Player && (s.action.tracksOpponent() || s.action == HantianAction.GLIDE)) s.direction = HantianMovement.aim(p, s.action);
        // A player grab chases its target and stops if the target is gone, cannot be hit, or fails
        // m_142582_.
        if (p instanceof Player && s.action == HantianAction.GRAB && !HantianGrip.isHeld(p, s)) {
            LivingEntity pursuit = HantianGrip.target(p, s);
            if (pursuit == null || !HantianRules.canHit(p, pursuit) || !p.m_142582_(pursuit)) {
                stop(p, s);
                return;
            }
            s.direction = HantianMovement.grabDirection(p, pursuit);
        }
        // From age 21 an unheld grab must acquire or it stops; non-players fail at once, players
        // keep trying until age 26.
        if (s.action == HantianAction.GRAB && age >= 21 && !HantianGrip.isHeld(p, s) && !HantianGrip.acquire(p, s) && (!(p instanceof Player) || age >= 26)) {
            stop(p, s); return;
        }
        // Once a target is held, hold must succeed every tick; if it fails, a CARRY_DASH still
        // lands its impact before stopping.
        if (s.target != null && (s.action != HantianAction.GRAB || HantianGrip.isHeld(p, s)) && !HantianGrip.hold(p, s, age)) {
            if (s.action == HantianAction.CARRY_DASH) impactHeld(p, s);
            stop(p, s);
            return;
        }
        // Hits fire on one exact age each, so a tick skipped past that age loses the hit; practice
        // fires once per action.
        if (s.action == HantianAction.THROW && age == 14) { HantianGrip.throwTarget(p, s); practice(p, s); }
        if ((s.action == HantianAction.PUNCH && age == 9) || (s.action == HantianAction.KICK && age == 8)) { HantianImpact.strike(p, s); practice(p, s); }
        if (s.action == HantianAction.STOMP && age == 11) { HantianImpact.wave(p, s); practice(p, s); }
        if (s.action == HantianAction.DODGE && age == 3) practice(p, s);
        // Sends effect kind 6 at the start point when a dash, grab or carry dash reaches age 12.
        if ((s.action == HantianAction.DASH || s.action == HantianAction.GRAB || s.action == HantianAction.CARRY_DASH) && age == 12) { event(p, s, 6, s.origin, 0); if (s.action != HantianAction.GRAB) practice(p, s); }
        if (s.action == HantianAction.SKY && age == 8) { HantianImpact.radial(p, s, s.origin, 2.0, false); practice(p, s); }
        if (s.action == HantianAction.PLUNGE || s.action == HantianAction.SKY) p.f_19789_ = 0;
        Vec3 motion = p instanceof Player ? HantianMovement.motion(s.action, age, s.direction, p.m_20184_(), s.distance) : s.action.motion(age, s.direction, p.m_20184_(), s.distance);
        if (p instanceof Player && s.action == HantianAction.GRAB && !HantianGrip.isHeld(p, s)) {
            LivingEntity pursuit = HantianGrip.target(p, s);
            if (pursuit != null) motion = HantianMovement.grabStep(p, pursuit, s.origin, age, s.handHeight);
        }
        if (p instanceof Mob && s.action == HantianAction.GRAB && age >= 13 && age < 21) {
            LivingEntity target = HantianGrip.target(p, s);
            if (target != null && p.m_142582_(target)) motion = HantianNpcCombat.grabStep(p, s, target, age);
        }
        // A SKY or CARRY_DASH with a target that would move into blocked space halts: velocity is
        // set, f_19864_ raised and the action stopped.
        if (s.target != null && (s.action == HantianAction.SKY || s.action == HantianAction.CARRY_DASH) && motion.m_82556_() > .01 && !HantianGrip.motionClear(p, s, motion)) {
            if (s.action == HantianAction.CARRY_DASH) impactHeld(p, s);
            p.m_20256_(Vec3.f_82478_);
            p.f_19864_ = true;
            stop(p, s);
            return;
        }
        // Velocity is written only when it changes, and the moved box must pass HantianGrip.loaded
        // or the action stops.
        if (!motion.equals(p.m_20184_())) {
            if (!HantianGrip.loaded(p, p.m_20191_().m_82369_(motion))) {
                stop(p, s); return;
            }
            p.m_20256_(motion);
        }
        // When f_19862_ is set after age 1, a dash, dodge or carry dash ends; the carry version
        // first hits radially one direction-length ahead.
        if (age > 1 && p.f_19862_ && (s.action == HantianAction.DASH || s.action == HantianAction.DODGE || s.action == HantianAction.CARRY_DASH)) {
            if (s.action == HantianAction.CARRY_DASH) HantianImpact.radial(p, s, p.m_20182_().m_82549_(s.direction), HantianRules.radius(p), true);
            stop(p, s);
        }
    }

    /**
     * practiced is reset in begin, so each started action grants at most one practice credit.
     */
    static void practice(LivingEntity p, State s) {
        if (s.practiced) return;
        s.practiced = true;
        if (p instanceof ServerPlayer player) {
            HantianTechnique.practiced(HantianRules.data(player), s.action.spell);
            CapabilityEvents.syncToClient(player);
        } else HantianNpcCombat.practice(p, s.action);
    }

    static void event(LivingEntity p, State s, int kind, Vec3 point, int target) {
        effect(p, s, kind, point, target, s.distance);
    }

    static void effect(LivingEntity p, State s, int kind, Vec3 point, int target, double scale) {
        // Sends to the entity and everyone tracking it: cast id, action ordinal, kind, age since
        // started, direction, point, scale, target id and hand height.
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p),
                new HantianStatePacket(p.m_19879_(), p.m_20148_(), s.cast, s.action.ordinal(), kind,
                        (int)(p.m_9236_().m_46467_() - s.started), s.direction, point, scale, target, s.handHeight));
    }

    private static void impactHeld(LivingEntity p, State s) {
        LivingEntity target = HantianGrip.target(p, s);
        // Centres the impact on the held target, or one direction-length ahead of the entity when
        // no target resolves.
        HantianImpact.radial(p, s, target == null ? p.m_20182_().m_82549_(s.direction) : target.m_20182_(), HantianRules.radius(p), true);
    }

    static void stop(LivingEntity p, State s) {
        // Dash-like actions keep only their vertical speed when stopped, so the entity does not
        // slide on.
        if (s.action == HantianAction.DASH || s.action == HantianAction.GRAB || s.action == HantianAction.CARRY_DASH) {
            p.m_20334_(0, p.m_20184_().f_82480_, 0);
            p.f_19864_ = true;
        }
        s.buffered = null;
        // The grip is released before action becomes NONE, and the NONE state is then broadcast.
        HantianGrip.release(p, s);
        s.action = HantianAction.NONE;
        event(p, s, 0, p.m_20182_(), 0);
    }

    /**
     * cancel keeps the map entry; forget removes it and still broadcasts a stop even when idle.
     */
    public static void cancel(LivingEntity p) {
        State s = STATES.get(p.m_20148_());
        if (s != null && s.action != HantianAction.NONE) stop(p, s);
    }

    public static void forget(LivingEntity p) {
        State s = STATES.remove(p.m_20148_());
        if (s != null) stop(p, s);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) forget(p);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) forget(p);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        STATES.clear();
        HantianGrip.clear();
        HantianImpact.clear();
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent e) {
        LivingEntity p = e.getEntity();
        State s = STATES.get(p.m_20148_());
        // A plunge cancels the fall event while the entity remains eligible.
        if (s != null && s.action == HantianAction.PLUNGE && HantianRules.eligible(p)) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void guard(LivingHurtEvent e) {
        LivingEntity p = e.getEntity();
        // Runs at HIGH priority and skips cancelled events, damage of zero or less, and sources in
        // the f_268738_ tag.
        if (e.isCanceled() || e.getAmount() <= 0 || e.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        State s = STATES.get(p.m_20148_());
        Vec3 from = e.getSource().m_7270_();
        // Blocks only during an active, enabled GUARD that has received input within 15 ticks, and
        // only for damage with a source position.
        if (s == null || s.action != HantianAction.GUARD || from == null || !HantianRules.enabled(p, HantianAction.GUARD) || p.m_9236_().m_46467_() - s.lastInput > 15) return;
        // Hits from the side or behind, where the dot product of the unit offset with the guard
        // direction is under .25, pass through.
        if (from.m_82546_(p.m_20182_()).m_82541_().m_82526_(s.direction) < .25) return;
        // Absorbs up to the remaining pool: with a pool of 14 and a 20 hit, 14 is blocked, 6
        // passes, and the pool empties, stopping the guard.
        float blocked = (float)Math.min(e.getAmount(), s.guard);
        s.guard -= blocked;
        e.setAmount(e.getAmount() - blocked);
        // The contact point sits 0.42 from the box centre toward the damage source.
        Vec3 contact = p.m_20191_().m_82399_().m_82549_(from.m_82546_(p.m_20191_().m_82399_()).m_82541_().m_82490_(.42));
        event(p, s, 2, contact, 0);
        practice(p, s);
        if (s.guard <= 0) stop(p, s);
    }
}
