/*
 * Caches per-entity interaction poses and derives hit boxes from them. observe estimates
 * body-relative velocity from how the entity moved since the last observed tick and steps a motion
 * state at most once per tick. It then samples a 49-row pose at the partial tick and turns it to
 * the render-interpolated body yaw. boxes maps each row's corners into world space and returns one
 * bounding box per row.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.entity.BaisheCombat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** 按线程缓存实体的交互姿态。 */
public final class BaisheInteractionPose {
    private BaisheInteractionPose() { }

    /**
     * Holds the motion state, a 49-row buffer of position, rotation and scale triples, and the
     * tick, level and position last used for stepping.
     */
    private static final class Entry {
        final BaishePlayerMotion.State motion = new BaishePlayerMotion.State();
        final double[][] pose = new double[49][9];
        int tick = Integer.MIN_VALUE;
        Object level; double x, y, z;
    }

    /**
     * One weak-keyed map per thread, so unreferenced entities drop out and threads never share
     * entries.
     */
    private static final ThreadLocal<Map<LivingEntity, Entry>> STATES =
            ThreadLocal.withInitial(WeakHashMap::new);

    public static void observeBody(LivingEntity actor) { observe(actor, 1.0F); }

    private static Entry observe(LivingEntity actor, float partial) {
        Entry state = STATES.get().computeIfAbsent(actor, ignored -> new Entry());
        double rawBase = actor.f_20883_;
        // Later calls in the same entity tick only resample at the new partial.
        if (state.tick != actor.f_19797_) {
            double dx = actor.m_20185_() - state.x;
            double dy = actor.m_20186_() - state.y;
            double dz = actor.m_20189_() - state.z;
            // Starts fresh on first sight, a tick going backwards, a gap above 5 ticks, a level
            // change, or a jump over 8 blocks.
            boolean reset = state.tick == Integer.MIN_VALUE
                    || actor.f_19797_ < state.tick || actor.f_19797_ - state.tick > 5
                    || state.level != actor.m_9236_()
                    || dx * dx + dy * dy + dz * dz > 64.0;
            // dt is the tick gap in seconds clamped to 0.05 to 0.1, so a 3-tick gap gives 0.1.
            double dt = reset ? 0.05
                    : Math.min(0.1, Math.max(0.05,
                        (actor.f_19797_ - state.tick) * 0.05));
            if (reset) {
                // On reset, the entity's own last-tick movement is used.
                dx = actor.m_20185_() - actor.f_19854_; dy = actor.m_20186_() - actor.f_19855_; dz = actor.m_20189_() - actor.f_19856_;
            }
            double yaw = Math.toRadians(rawBase);
            double cos = Math.cos(yaw), sin = Math.sin(yaw);
            // World displacement becomes body-relative forward and sideways speed via the body
            // yaw. A passenger gets zero.
            double forward = actor.m_20159_() ? 0 : (-dx * sin + dz * cos) / dt;
            double strafe = actor.m_20159_() ? 0 : (-dx * cos - dz * sin) / dt;
            state.motion.step(new BaishePlayerMotion.Input(forward, strafe, dy / dt,
                -yaw, -Math.toRadians(Mth.m_14175_(actor.m_6080_() - rawBase)),
                -Math.toRadians(actor.m_146909_()), actor.m_20096_(), actor.m_20142_(),
                actor.m_6144_(), actor.m_20072_(), reset), dt);
            state.tick = actor.f_19797_;
            state.level = actor.m_9236_(); state.x = actor.m_20185_(); state.y = actor.m_20186_(); state.z = actor.m_20189_();
        }
        state.motion.sampleInto(partial, state.pose);
        double fluidBase = actor.f_20884_ + Mth.m_14177_(actor.f_20883_ - actor.f_20884_) * partial;
        double authorBase = state.motion.prev.yaw
            + (state.motion.now.yaw - state.motion.prev.yaw) * partial;
        // 把采样姿态的朝向对齐到渲染插值后的身体朝向。
        double correction = authorBase + Math.toRadians(fluidBase);
        double cos = Math.cos(correction), sin = Math.sin(correction);
        for (double[] values : state.pose) {
            double x = values[0], z = values[2];
            values[0] = x * cos + z * sin;
            values[2] = -x * sin + z * cos;
            values[4] += correction;
        }
        return state;
    }

    /**
     * Each row's corners are scaled by entries 6 to 8, rotated by 3 to 5, and offset by 0 to 2.
     * They are then scaled by the entity scale and placed at the interpolated position and body
     * yaw. Their bounding box is grown by 0.16, and rows without corners add nothing.
     */
    public static List<AABB> boxes(LivingEntity actor, float partialTick) {
        double[][] pose = observe(actor, partialTick).pose;
        double scale = BaisheCombat.scale(actor);
        ArrayList<AABB> boxes = new ArrayList<>(49);
        for (int index = 0; index < pose.length; index++) {
            double[] p = pose[index]; AABB box = null;
            for (double[] corner : BaisheBite.interactionCorners(index)) {
                double[] local = BaisheLamiaRetarget.rotate(new double[]{
                    corner[0] * p[6], corner[1] * p[7], corner[2] * p[8]},
                    new double[]{Math.toDegrees(p[3]), Math.toDegrees(p[4]), Math.toDegrees(p[5])});
                Vec3 at = BaisheActionState.toWorld(
                    actor.m_20318_(partialTick),
                    Mth.m_14189_(partialTick, actor.f_20884_, actor.f_20883_),
                    new double[]{(p[0] + local[0]) * scale, (p[1] + local[1]) * scale,
                        (p[2] + local[2]) * scale});
                AABB one = new AABB(at, at);
                box = box == null ? one : box.m_82367_(one);
            }
            if (box != null) boxes.add(box.m_82400_(0.16));
        }
        return boxes;
    }
}
