/*
 * Keeps grabbed living entities pinned at their grabber's hand and flies thrown ones until they
 * strike something, all on the server. Grabs live in LOCKS, keyed by the target's UUID. acquire
 * adds a lock, hold moves the target a step each tick, and release or throwTarget take it away.
 * The restrained handler zeroes a held target's motion each tick and drops locks that are no
 * longer valid. Thrown targets sit in THROWN, which the end-of-tick handler moves, pulls down by
 * gravity, and on impact turns into damage plus a radial burst.
 */
package com.teldavo.cultivation.hantian;

import com.teldavo.cultivation.cultivation.animation.GrabcomboSweep;
import com.teldavo.cultivation.cultivation.animation.GrabdashTargeting;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Holds grabbed targets at the caster's hand and flies thrown targets until they hit something. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class HantianGrip {

    /**
     * contactOffset is the grip point measured from the target's position, so the hand can be
     * matched to the same spot on the body each tick.
     */
    private record Lock(LivingEntity owner, long cast, Vec3 contactOffset) {
    }

    /**
     * velocity is the per-tick motion, and age counts ticks in flight. The entry is replaced each
     * tick, not changed in place.
     */
    private record Thrown(LivingEntity owner, LivingEntity target, Vec3 velocity, long cast, int age) {
    }

    /**
     * Each target has at most one lock and one flight, since both maps are keyed by the target's
     * UUID.
     */
    private static final Map<UUID, Lock> LOCKS = new HashMap<>();
    private static final Map<UUID, Thrown> THROWN = new HashMap<>();

    private HantianGrip() {
    }

    public static boolean isRestrained(LivingEntity entity) {
        // Client-side entities always report false, because the maps are only filled on the
        // server.
        return !entity.m_9236_().f_46443_ && LOCKS.containsKey(entity.m_20148_());
    }

    public static boolean releaseTarget(LivingEntity target) {
        Lock lock = LOCKS.remove(target.m_20148_());
        if (lock == null) {
            return false;
        }
        // Dropping a lock from outside also cancels the owner's Hantian action, so the owner's
        // state does not go on pointing at a freed target.
        HantianCombat.cancel(lock.owner);
        return true;
    }

    private static boolean immune(LivingEntity target, LivingEntity owner) {
        return SpiritUnbindingHandler.isWarded(target)
                || DharmaBodyControlImmunityHandler.isImmune(
                        target, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, owner);
    }

    static boolean isHeld(LivingEntity owner, HantianCombat.State state) {
        Lock lock = state.target == null ? null : LOCKS.get(state.target);
        return lock != null && lock.owner == owner;
    }

    /**
     * Casts a 10-block ray from the eyes along the look vector. Candidates are first collected
     * from that segment's box grown by 1.2, then kept only if their box grown by 0.4 holds the eye
     * or is crossed by the ray. Of those, the closest by squared distance wins, and the result is
     * null if none qualify.
     */
    static LivingEntity pick(LivingEntity owner) {
        Vec3 from = owner.m_146892_();
        Vec3 to = from.m_82549_(owner.m_20154_().m_82490_(10.0));
        return owner.m_9236_().m_6443_(LivingEntity.class,
                        new AABB(from, to).m_82400_(1.2),
                        e -> HantianRules.canHit(owner, e) && !e.m_20159_()
                                && !LOCKS.containsKey(e.m_20148_())
                                && !immune(e, owner)
                                && owner.m_142582_(e)).stream()
                .filter(e -> e.m_20191_().m_82400_(0.4).m_82390_(from)
                        || e.m_20191_().m_82400_(0.4).m_82371_(from, to).isPresent())
                .min(Comparator.comparingDouble(owner::m_20280_))
                .orElse(null);
    }

    /**
     * Resolves the stored UUID on the server level, so this may only be called server-side. An
     * unloaded or non-living entity gives null.
     */
    static LivingEntity target(LivingEntity owner, HantianCombat.State state) {
        return state.target != null
                && ((ServerLevel) owner.m_9236_()).m_8791_(state.target) instanceof LivingEntity entity
                ? entity : null;
    }

    static boolean acquire(LivingEntity owner, HantianCombat.State state) {
        LivingEntity target = target(owner, state);
        // The target's box must overlap the owner's box grown by 2.2, so grabs only work at close
        // range.
        if (target == null || !HantianRules.canHit(owner, target) || immune(target, owner)
                || !owner.m_142582_(target)
                || !owner.m_20191_().m_82400_(2.2).m_82381_(target.m_20191_())
                || LOCKS.containsKey(target.m_20148_())) {
            return false;
        }
        Vec3 hand = HantianSockets.hand(owner, state.action, 21.0F,
                state.direction, true, state.handHeight);
        AABB box = target.m_20191_();
        // The contact point is the hand clamped into the target's box. The vertical clamp stays
        // 0.05 inside the top and bottom, so the stored offset always lies within the body height
        // that hold later checks.
        Vec3 contact = new Vec3(Mth.m_14008_(hand.f_82479_, box.f_82288_, box.f_82291_),
                Mth.m_14008_(hand.f_82480_, box.f_82289_ + 0.05, box.f_82292_ - 0.05),
                Mth.m_14008_(hand.f_82481_, box.f_82290_, box.f_82293_));
        if (!GrabdashTargeting.handTouches(hand, contact, 0.25)) {
            return false;
        }
        LOCKS.put(target.m_20148_(), new Lock(owner, state.cast, contact.m_82546_(target.m_20182_())));
        HantianCombat.practice(owner, state);
        // Event code 4 marks a successful grab, and throwTarget uses 5 for a throw.
        HantianCombat.event(owner, state, 4, target.m_20182_(), target.m_19879_());
        return true;
    }

    /**
     * Moves the held target by the gap between the hand and its stored grip point. It returns
     * false, without moving the target, when the hold is invalid, the step is longer than 5 blocks
     * (squared length over 25), the area is unloaded, or blocks are in the way.
     */
    static boolean hold(LivingEntity owner, HantianCombat.State state, int age) {
        LivingEntity target = target(owner, state);
        Lock lock = state.target == null ? null : LOCKS.get(state.target);
        if (target == null || !target.m_6084_() || target.m_9236_() != owner.m_9236_()
                || lock == null || lock.owner != owner || !HantianRules.canHit(owner, target)
                || immune(target, owner)) {
            return false;
        }
        if (target instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
        Vec3 hand = HantianSockets.hand(owner, state, age);
        Vec3 contact = target.m_20182_().m_82549_(lock.contactOffset);
        Vec3 delta = hand.m_82546_(contact);
        if (delta.m_82556_() > 25.0
                || !loaded(owner, target.m_20191_().m_82369_(delta))) {
            return false;
        }
        // When pulled downward, the target is not pushed into the floor. Solids whose top lies at
        // or below the feet (0.025 tolerance) and that overlap the horizontally shifted box cap
        // the drop at the floor height.
        if (delta.f_82480_ < 0.0) {
            double down = delta.f_82480_;
            AABB box = target.m_20191_();
            AABB next = box.m_82386_(delta.f_82479_, 0.0, delta.f_82481_);
            for (VoxelShape shape : owner.m_9236_().m_186434_(target,
                    box.m_82369_(delta).m_82400_(1.0E-3))) {
                for (AABB solid : shape.m_83299_()) {
                    if (solid.f_82292_ <= box.f_82289_ + 0.025
                            && solid.f_82291_ > next.f_82288_ && solid.f_82288_ < next.f_82291_
                            && solid.f_82293_ > next.f_82290_ && solid.f_82290_ < next.f_82293_) {
                        down = Math.max(down, solid.f_82292_ - box.f_82289_);
                    }
                }
            }
            if (down > delta.f_82480_) {
                // The difference is moved into the grip point instead. For example, a delta of
                // -0.6 against a floor 0.2 below the feet gives down = -0.2, so the offset moves
                // 0.4 lower and the body slides along the hand. The hold fails once that point
                // leaves the body's height.
                Vec3 shifted = lock.contactOffset.m_82520_(0.0, delta.f_82480_ - down, 0.0);
                if (shifted.f_82480_ < 0.05 || shifted.f_82480_ > target.m_20206_() - 0.05) {
                    return false;
                }
                lock = new Lock(owner, lock.cast, shifted);
                LOCKS.put(target.m_20148_(), lock);
                delta = new Vec3(delta.f_82479_, down, delta.f_82481_);
            }
        }
        for (VoxelShape shape : owner.m_9236_().m_186434_(target,
                target.m_20191_().m_82369_(delta).m_82400_(1.0E-3))) {
            for (AABB solid : shape.m_83299_()) {
                // The box is shrunk by 0.02 so that blocks merely touching the target do not
                // count. Any hit before 99.9% of the step aborts.
                GrabcomboSweep.Hit hit = GrabcomboSweep.hit(target.m_20191_().m_82406_(0.02), delta, solid);
                if (hit != null && hit.fraction() < 0.999) {
                    return false;
                }
            }
        }
        // A final overlap test at the destination, shrunk by 0.03, catches any block the sweep did
        // not report.
        if (!owner.m_9236_().m_45756_(target, target.m_20191_().m_82383_(delta).m_82406_(3.0E-2))) {
            return false;
        }
        target.m_6478_(MoverType.SELF, delta);
        // The target is moved directly, so velocity and fall distance are zeroed to stop falling
        // or fall damage from building up while held. Setting hurtMarked sends the change to
        // clients.
        target.m_20256_(Vec3.f_82478_);
        target.f_19789_ = 0.0F;
        target.f_19864_ = true;
        // A player's own client drives its movement, so the new position is sent through the
        // connection as a teleport or the player would snap back.
        if (target instanceof ServerPlayer player) {
            player.f_8906_.m_9774_(target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    target.m_146908_(), target.m_146909_());
        }
        return true;
    }

    /**
     * The lock is only removed if this owner holds it, so a stale state cannot free someone else's
     * grab. The state's target is cleared either way.
     */
    static void release(LivingEntity owner, HantianCombat.State state) {
        if (state.target != null) {
            Lock lock = LOCKS.get(state.target);
            if (lock != null && lock.owner == owner) {
                LOCKS.remove(state.target);
            }
        }
        state.target = null;
    }

    static boolean motionClear(LivingEntity owner, HantianCombat.State state, Vec3 delta) {
        LivingEntity target = target(owner, state);
        if (target == null) {
            return false;
        }
        // Checks whether the held target could travel by delta. The body is shrunk by 0.025 so
        // that contact surfaces do not block, and the same sweep as hold is applied.
        AABB body = target.m_20191_().m_82406_(0.025);
        if (!loaded(owner, body.m_82369_(delta))) {
            return false;
        }
        for (VoxelShape shape : owner.m_9236_().m_186434_(target, body.m_82369_(delta))) {
            for (AABB solid : shape.m_83299_()) {
                GrabcomboSweep.Hit hit = GrabcomboSweep.hit(body, delta, solid);
                if (hit != null && hit.fraction() < 0.999) {
                    return false;
                }
            }
        }
        return owner.m_9236_().m_45756_(target, body.m_82383_(delta));
    }

    static void throwTarget(LivingEntity owner, HantianCombat.State state) {
        LivingEntity target = target(owner, state);
        if (target != null && LOCKS.containsKey(target.m_20148_())) {
            // Players throw where they are looking, while other owners keep the direction already
            // in the state.
            if (owner instanceof Player) {
                state.direction = owner.m_20154_().m_82541_();
            }
            // At most 64 flights are tracked. Past that, the target is still launched with the
            // same velocity but gets no impact handling.
            if (THROWN.size() < 64) {
                THROWN.put(target.m_20148_(), new Thrown(owner, target,
                        state.direction.m_82490_(0.75).m_82520_(0.0, 0.05625, 0.0), state.cast, 0));
            }
            target.m_20256_(state.direction.m_82490_(0.75).m_82520_(0.0, 0.05625, 0.0));
            target.f_19864_ = true;
            HantianCombat.event(owner, state, 5, target.m_20182_(), target.m_19879_());
        }
        release(owner, state);
    }

    /**
     * Rejects boxes outside the world border or spanning more than 5 chunks on an axis, then
     * requires every covered chunk to be loaded. For example, x from 15.5 to 17.0 floors to blocks
     * 15 and 17, shifted right by 4 that gives chunk columns 0 and 1.
     */
    public static boolean loaded(LivingEntity owner, AABB box) {
        if (!owner.m_9236_().m_6857_().m_61935_(box)) {
            return false;
        }
        int minX = Mth.m_14107_(box.f_82288_) >> 4;
        int maxX = Mth.m_14107_(box.f_82291_) >> 4;
        int minZ = Mth.m_14107_(box.f_82290_) >> 4;
        int maxZ = Mth.m_14107_(box.f_82293_) >> 4;
        if (maxX - minX > 4 || maxZ - minZ > 4) {
            return false;
        }
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!owner.m_9236_().m_7232_(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Keeps a held target still each tick, or frees it once the hold is no longer valid.
    @SubscribeEvent
    public static void restrained(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        Lock lock = LOCKS.get(event.getEntity().m_20148_());
        if (lock == null) {
            return;
        }
        // The hold ends if the owner is gone, on another level, no longer eligible, or if the
        // target has gained immunity.
        if (lock.owner.m_213877_() || event.getEntity().m_9236_() != lock.owner.m_9236_()
                || !HantianRules.eligible(lock.owner)
                || immune(event.getEntity(), lock.owner)) {
            releaseTarget(event.getEntity());
            return;
        }
        // Zeroing motion and stopping mob navigation each tick keeps the target from walking or
        // drifting out of the hand between hold steps.
        event.getEntity().m_20256_(Vec3.f_82478_);
        if (event.getEntity() instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
    }

    @SubscribeEvent
    public static void restrainedAttack(LivingAttackEvent event) {
        // A held entity cannot deal damage: any attack whose source entity is restrained is
        // cancelled.
        if (event.getSource().m_7639_() instanceof LivingEntity attacker && isRestrained(attacker)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The loop iterates over a copy because entries are removed and replaced during it.
        for (Thrown thrown : List.copyOf(THROWN.values())) {
            LivingEntity target = thrown.target;
            LivingEntity owner = thrown.owner;
            // Flights end without impact after 40 ticks, or if the target dies, the owner is
            // removed, they are on different levels, or this tick's path reaches unloaded chunks.
            if (!target.m_6084_() || owner.m_213877_() || target.m_9236_() != owner.m_9236_()
                    || thrown.age >= 40
                    || !loaded(owner, target.m_20191_().m_82369_(thrown.velocity))) {
                THROWN.remove(target.m_20148_());
                continue;
            }
            // Finds the earliest block hit along this tick's velocity, so the impact point is
            // where the target first strikes.
            GrabcomboSweep.Hit first = null;
            for (VoxelShape shape : owner.m_9236_().m_186434_(target,
                    target.m_20191_().m_82369_(thrown.velocity).m_82400_(1.0E-2))) {
                for (AABB box : shape.m_83299_()) {
                    GrabcomboSweep.Hit hit = GrabcomboSweep.hit(target.m_20191_(), thrown.velocity, box);
                    if (hit != null && (first == null || hit.fraction() < first.fraction())) {
                        first = hit;
                    }
                }
            }
            // Landing only counts after age 2, so a throw from the ground is not ended by the
            // ground it starts on.
            if (first != null || target.f_19862_ || thrown.age > 2 && target.m_20096_()) {
                THROWN.remove(target.m_20148_());
                target.m_6469_(HantianRules.source(owner, HantianAction.THROW),
                        HantianRules.damage(owner, HantianAction.THROW));
                // A throwaway state is built for the burst, carrying the throw's cast, direction
                // and current game time. It is centered on the block hit point, or on the target's
                // position when the flight ended by collision or landing.
                HantianCombat.State effect = new HantianCombat.State();
                effect.cast = thrown.cast;
                effect.action = HantianAction.THROW;
                effect.direction = thrown.velocity.m_82541_();
                effect.started = owner.m_9236_().m_46467_();
                HantianImpact.radial(owner, effect, first != null ? first.point() : target.m_20182_(),
                        HantianRules.radius(owner), true);
                continue;
            }
            // No block was hit this tick, so gravity takes 0.0075 from the vertical speed and the
            // flight is stored again with age plus one.
            Vec3 next = thrown.velocity.m_82520_(0.0, -0.0075, 0.0);
            target.m_20256_(next);
            target.f_19864_ = true;
            THROWN.put(target.m_20148_(), new Thrown(owner, target, next, thrown.cast, thrown.age + 1));
        }
    }

    public static void clear() {
        LOCKS.clear();
        THROWN.clear();
    }
}
