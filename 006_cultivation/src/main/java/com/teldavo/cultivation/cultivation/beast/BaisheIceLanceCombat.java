/*
 * Runs server-side hit detection for an ice lance that flies out level along a caster's horizontal
 * facing. A Cast fixes the frame when it is created and carries the mutable progress. tick is
 * called with increasing end ticks and sweeps the tip over the span since the previous call. It
 * stops the tip at blocks, damages each eligible living entity at most once, and reports hits, the
 * stop distance and cancellation through the Sink. Policy has the last word on which targets may
 * be hit.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** 冰枪巡航的碰撞与伤害判定。 */
public final class BaisheIceLanceCombat {
    public interface Policy { boolean mayAffect(LivingEntity caster, LivingEntity target); }
    public interface Sink {
        void hit(UUID target, Vec3 localTip, double lifeSeconds, boolean damaged);
        void stopped(double distance);
        void ended();
    }

    /**
     * Local units are sixteenths of a block. lastTick, stopped and stop are written by tick, and
     * cancelled stays set once cancel runs.
     */
    public static final class Cast {
        public final Vec3 origin;
        public final Vec3 forward;
        public final Vec3 right;
        public final java.util.UUID terminalTarget;
        private final BaisheIceLanceRules.Ledger ledger = new BaisheIceLanceRules.Ledger();
        private int lastTick = -1;
        private boolean cancelled, checked, stopped;
        private double stop = BaisheIceLanceSpec.TRAVEL;

        public Cast(Vec3 origin, Vec3 yaw) { this(origin, yaw, null); }
        public Cast(Vec3 origin, Vec3 yaw, java.util.UUID terminalTarget) {
            this.terminalTarget = terminalTarget;
            // A non-finite component makes the sum non-finite and is rejected. So is a yaw with
            // almost no horizontal part, since forward could not be normalized.
            if (!Double.isFinite(origin.f_82479_ + origin.f_82480_ + origin.f_82481_ + yaw.f_82479_ + yaw.f_82480_ + yaw.f_82481_) || yaw.m_165925_() < 1e-5)
                throw new IllegalArgumentException("cast transform");
            this.origin = origin;
            // Only the horizontal part of yaw is kept. right is forward turned a quarter turn
            // about the vertical axis.
            forward = new Vec3(yaw.f_82479_, 0, yaw.f_82481_).m_82541_(); right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        }
        /**
         * Local x runs along right, y up, and negative z along forward. For example, world(64, 36,
         * -52) is 4 blocks right, 2.25 up and 3.25 ahead of origin.
         */
        Vec3 world(double x, double y, double z) {
            return origin.m_82549_(right.m_82490_(x / 16)).m_82520_(0, y / 16, 0).m_82549_(forward.m_82490_(-z / 16));
        }
        /**
         * Inverse of world. tick uses its z to turn a world hit point into distance past the rest
         * tip at -340.
         */
        Vec3 local(Vec3 p) { Vec3 d = p.m_82546_(origin);
            return new Vec3(d.m_82526_(right) * 16, d.f_82480_ * 16, -d.m_82526_(forward) * 16);
        }
        /**
         * Only the first call clears the ledger and sends ended.
         */
        public void cancel(Sink sink) { if (!cancelled) { cancelled = true; ledger.clear(); sink.ended(); } }
    }

    private static HitResult ray(ServerLevel level, LivingEntity caster, Vec3 a, Vec3 b) {
        return level.m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
    }

    private static boolean eligible(LivingEntity caster, LivingEntity target, Policy policy) {
        return target != caster && target.m_6084_() && !target.m_5833_()
            && !target.m_7307_(caster) && policy.mayAffect(caster, target);
    }

    /** 处理上次结束到本次结束的时间区间；释放前与结束后不判定命中。 */
    public static void tick(ServerLevel level, LivingEntity caster, Cast c, int endTick,
            DamageSource source, float damageScale, Policy policy, Sink sink) {
        Objects.requireNonNull(policy); Objects.requireNonNull(sink); Objects.requireNonNull(source);
        if (!Float.isFinite(damageScale) || damageScale < 0) throw new IllegalArgumentException("damage scale");
        // Ticks at or before the last one are ignored, so repeated calls never sweep a span twice.
        if (c.cancelled || endTick <= c.lastTick) return;
        // lastTick advances before the cancel checks, so the first call starts from -1.
        int startTick = c.lastTick; c.lastTick = endTick;
        // The 160-tick cutoff equals DURATION of 8 seconds at 20 ticks per second.
        if (!caster.m_6084_() || caster.m_9236_() != level || endTick >= 160) { c.cancel(sink); return; }
        // Once per cast, the resting body from tail -52 to tip -340 is traced along its axis and
        // along four lines offset by the collision radius. An unloaded end or any block hit
        // cancels.
        if (!c.checked) {
            c.checked = true;
            for (double[] off : new double[][]{{0,0},{22.80139435,0},{-22.80139435,0},{0,22.80139435},{0,-22.80139435}}) {
                Vec3 start = c.world(64 + off[0], 36 + off[1], -52);
                Vec3 end = c.world(64 + off[0], 36 + off[1], -340);
                if (!level.m_46805_(BlockPos.m_274446_(start)) || !level.m_46805_(BlockPos.m_274446_(end))
                    || ray(level, caster, start, end).m_6662_() != HitResult.Type.MISS) { c.cancel(sink); return; }
            }
        }
        // Nothing is swept before release tick 48, after tick 64, or once the lance has stopped.
        if (endTick < BaisheIceLanceSpec.RELEASE_TICK || startTick > BaisheIceLanceSpec.END_TICK || c.stopped) return;
        double previous = BaisheIceLanceRules.travel(startTick / 20.0);
        double current = BaisheIceLanceRules.travel(endTick / 20.0);
        // The sweep starts at the tail if the span began before release, otherwise at last tick's
        // tip. For example, ticks 50 to 52 give travel of about 96 then 192, sweeping z -436 to
        // -532.
        double pz = startTick < BaisheIceLanceSpec.RELEASE_TICK ? -52.0 : -340.0 - previous;
        Vec3 swept0 = c.world(64, 36, pz), swept1 = c.world(64, 36, -340 - current);
        if (!level.m_46805_(BlockPos.m_274446_(swept0)) || !level.m_46805_(BlockPos.m_274446_(swept1))) { c.cancel(sink); return; }
        double stop = current; boolean blocked = false;
        for (double[] off : new double[][]{{0,0},{22.80139435,0},{-22.80139435,0},{0,22.80139435},{0,-22.80139435}}) {
            Vec3 start = c.world(64 + off[0], 36 + off[1], pz), tip = c.world(64 + off[0], 36 + off[1], -340 - current);
            HitResult h = ray(level, caster, start, tip);
            if (h.m_6662_() != HitResult.Type.MISS) {
                // Distance past the rest tip. The nearest block hit over the five lines becomes
                // the stop.
                double d = Math.max(0, -340 - c.local(h.m_82450_()).f_82481_);
                if (d <= stop) { stop = d; blocked = true; }
            }
        }
        if (blocked) { c.stop = stop; c.stopped = true; }
        Vec3 a = c.world(64, 36, -52 - previous);
        Vec3 b = c.world(64, 36, -340 - stop);
        // About 1.43 blocks.
        double reach = BaisheIceLanceSpec.COLLISION_RADIUS / 16;
        AABB box = new AABB(a, b).m_82377_(reach, reach, reach);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e -> eligible(caster, e, policy));
        // Targets are ordered by how far along forward they sit, so nearer ones claim ledger slots
        // first and a terminal hit cuts off those behind.
        targets.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82546_(c.origin).m_82526_(c.forward)));
        for (LivingEntity target : targets) {
            AABB grown = target.m_20191_().m_82377_(reach, reach, reach);
            // A box already containing the segment start is hit there. Otherwise the first entry
            // point is used, and a miss skips the target.
            Optional<Vec3> hit = grown.m_82390_(a) ? Optional.of(a) : grown.m_82371_(a, b);
            if (hit.isEmpty()) continue;
            Vec3 tip = c.local(hit.get());
            double hitDistance = Math.max(0, -340 - tip.f_82481_);
            // claim fails for an id already hit this cast or when MAX_TARGETS are held.
            if (hitDistance > stop + 1e-7 || !c.ledger.claim(target.m_20148_())) continue;
            boolean damaged = target.m_6469_(source, BaisheIceLanceSpec.DAMAGE * damageScale);
            // lifeSeconds is the time the tip reached the hit: 2.4 plus distance over speed, so a
            // hit at distance 480 gives 2.9.
            sink.hit(target.m_20148_(), tip, 2.4 + hitDistance / BaisheIceLanceSpec.SPEED, damaged);
            if (BaisheIceLanceRules.terminalHit(c.terminalTarget, target.m_20148_())) {
                stop = hitDistance; c.stop = stop; c.stopped = true; break;
            }
            if (c.ledger.size() >= BaisheIceLanceSpec.MAX_TARGETS) break;
        }
        // Full travel counts as a stop. stopped is reported on the tick the lance stops, and later
        // ticks return early above.
        if (current >= BaisheIceLanceSpec.TRAVEL && !c.stopped) { c.stopped = true; c.stop = BaisheIceLanceSpec.TRAVEL; }
        if (c.stopped) sink.stopped(c.stop);
    }

    private BaisheIceLanceCombat() {}
}
