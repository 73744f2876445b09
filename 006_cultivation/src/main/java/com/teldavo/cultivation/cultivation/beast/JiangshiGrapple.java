/*
 * Runs the jiangshi grab-and-bite hold. start checks cooldown, reach, size, height, sight, wards,
 * bindings and immunity, then records a Grip in memory keyed by the jiangshi. It also writes NBT
 * flags on both entities and syncs them. tick runs each tick for a gripping jiangshi: it pins the
 * attacker, pulls the target to a mouth point and bites on a fixed cycle. Any break condition or
 * the end of DURATION calls stop, which clears map, flags and track together; release lets the
 * held side end a grip. JiangshiFacing reads START and the held flag to block movement.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.entity.BeastArtRules;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.JiangshiSync;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public final class JiangshiGrapple {
    public static final String START = "JiangshiGripStart343", TARGET = "JiangshiGripTarget343";
    /**
     * Tick counts: a 60-tick hold with bites at ages 19 and 49.
     */
    public static final int CYCLE = 30, DURATION = 60, BITE = 19;
    private record Grip(LivingEntity target, long start, float yaw) {}
    /**
     * Grips live only in this map; weak keys let an entry vanish once its jiangshi is no longer
     * referenced.
     */
    private static final java.util.Map<JiangshiEntity, Grip> GRIPS = new java.util.WeakHashMap<>();
    private JiangshiGrapple() {}
    public static boolean active(final LivingEntity source) { return GRIPS.containsKey(source); }
    /**
     * Scans every grip, so a target is held if any jiangshi grips it.
     */
    public static boolean held(final LivingEntity target) { return GRIPS.values().stream().anyMatch(g -> g.target() == target); }
    public static boolean start(final JiangshiEntity source, final LivingEntity target) {
        final long now = source.m_9236_().m_46467_();
        // Squared distance 6.25 means within 2.5 blocks; the target must be at most 1.5 wide and
        // 1.3 to 3.0 tall, with feet within 1.2 blocks vertically.
        if (active(source) || held(target) || source.getPersistentData().m_128454_("JiangshiGripReady343") > now
            || !JiangshiArts.livingFood(target) || !BeastArtRules.hits(source, target)
            || source.m_20280_(target) > 6.25 || !source.m_142582_(target)
            || target.m_20205_() > 1.5 || target.m_20206_() > 3.0F
            || target.m_20206_() < 1.3 || Math.abs(source.m_20186_() - target.m_20186_()) > 1.2
            || SpiritUnbindingHandler.isWarded(target) || SpiritUnbindingHandler.hasAnyBinding(target)
            || immune(source, target)) return false;
        final var d = target.m_20182_().m_82546_(source.m_20182_());
        // Yaw from jiangshi to target, fixed for the whole hold and used by tick to pin both
        // facings.
        final float yaw = (float)Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        GRIPS.put(source, new Grip(target, now, yaw));
        source.getPersistentData().m_128356_(START, now); source.getPersistentData().m_128405_(TARGET, target.m_19879_());
        // Next grip allowed 80 ticks after this one ends.
        source.getPersistentData().m_128356_("JiangshiGripReady343", now + DURATION + 80L);
        target.getPersistentData().m_128379_("JiangshiHeld173", true);
        // Track 4 is set while gripping; stop resets it to 0.
        source.setTrack(4);
        JiangshiSync.send(source); JiangshiSync.send(target);
        return true;
    }
    private static boolean immune(final LivingEntity source, final LivingEntity target) {
        return DharmaBodyControlImmunityHandler.isImmune(target, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, source);
    }
    public static void stop(final LivingEntity source) {
        // Without a grip for this source nothing happens, so repeated stops do nothing.
        final Grip g = GRIPS.remove(source); if (g == null) return;
        source.getPersistentData().m_128473_(START); source.getPersistentData().m_128473_(TARGET);
        g.target().getPersistentData().m_128473_("JiangshiHeld173");
        if (source instanceof JiangshiEntity j) j.setTrack(0);
        JiangshiSync.send(source); JiangshiSync.send(g.target());
    }
    public static boolean release(final LivingEntity target) {
        // Map keys are always JiangshiEntity; only the first grip on this target is released.
        final var s = GRIPS.entrySet().stream().filter(e -> e.getValue().target() == target).map(java.util.Map.Entry::getKey).findFirst().orElse(null);
        if (s == null) return false; stop(s); return true;
    }
    public static void tick(final LivingEntity entity) {
        if (!(entity instanceof final JiangshiEntity source)) return; final Grip g = GRIPS.get(source); if (g == null) return;
        final LivingEntity target = g.target(); final long age = source.m_9236_().m_46467_() - g.start();
        // Ends the hold after 60 ticks, on death, removal, level change, lost sight, new wards,
        // bindings or immunity, or at a distance over 4 blocks (square 16).
        if (age >= DURATION || !source.m_6084_() || !JiangshiArts.livingFood(target) || target.m_213877_()
            || target.m_9236_() != source.m_9236_() || !BeastArtRules.hits(source, target)
            || SpiritUnbindingHandler.hasAnyBinding(source)
            || SpiritUnbindingHandler.isWarded(target) || immune(source, target)
            || source.m_20280_(target) > 16
            || !source.m_142582_(target)) { stop(source); return; }
        // Stops pathing and horizontal motion and pins the yaw; vertical velocity is kept unless
        // the jiangshi ignores gravity.
        source.m_21573_().m_26573_(); source.m_146922_(g.yaw()); source.m_5616_(g.yaw()); source.f_20883_ = g.yaw();
        source.m_20334_(0, source.m_20068_() ? 0 : source.m_20184_().f_82480_, 0);
        if (target instanceof Mob mob) mob.m_21573_().m_26573_();
        // Pull the target toward the hold point in front of the jiangshi, at most 0.3 blocks per tick.
        final var forward = Vec3.m_82498_(0, g.yaw());
        // The hold point sits along the fixed yaw at a reach that JiangshiGripReach derives from
        // stage, hold age and target width.
        final var mouth = source.m_20182_().m_82549_(forward.m_82490_(JiangshiGripReach.distance(source.stage(), age, target.m_20205_())));
        final var move = mouth.m_82546_(target.m_20182_());
        // If the target's shifted box would collide, the grip ends rather than dragging it into
        // blocks.
        if (source.m_9236_().m_186434_(target, target.m_20191_().m_82383_(move)).iterator().hasNext()) { stop(source); return; }
        // Caps the step at 0.3 blocks: a 1.2-block gap scales by 0.25, a 0.2-block gap moves
        // fully, and the 0.001 floor avoids dividing by zero.
        target.m_6478_(MoverType.SELF, move.m_82490_(Math.min(1, 0.3 / Math.max(.001, move.m_82553_()))));
        target.m_20256_(Vec3.f_82478_); target.f_19864_ = true;
        // A player target is also moved through its network connection so its own client takes the
        // new position.
        if (target instanceof final ServerPlayer sp) sp.f_8906_.m_9774_(target.m_20185_(), target.m_20186_(), target.m_20189_(), target.m_146908_(), target.m_146909_());
        // Turns the target to face the jiangshi, opposite the grip yaw.
        target.m_146922_(g.yaw() + 180); target.m_5616_(g.yaw() + 180); target.f_20883_ = g.yaw() + 180;
        // Bites land when age modulo 30 equals 19 and the pair is within 1.5 blocks (square 2.25).
        if (age % CYCLE == BITE && source.m_20280_(target) <= 2.25) {
            source.m_7327_(target); target.m_20256_(Vec3.f_82478_); target.f_19864_ = true;
            source.m_9236_().m_5594_(null, source.m_20183_(), SoundEvents.f_11912_, SoundSource.HOSTILE, .8f, .7f);
        }
    }
}
