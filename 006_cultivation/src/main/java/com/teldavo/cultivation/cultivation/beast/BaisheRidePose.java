/*
 * Works out where a rider sits on a mounted entity, in local block units, once per game tick, and
 * samples it at any partial tick. Each thread keeps one Entry per entity. On a new tick, the
 * entity's movement since the last call is turned into body-relative velocity and fed into a
 * BaishePlayerMotion.State. The state is then sampled, and pose row 6 becomes the seat. While a
 * spell pose is active, the seat comes from BaisheSpellSeats instead. Every change of spell
 * sequence is smoothstep-blended over 4 ticks, and the result is multiplied by BaisheCombat.scale.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.entity.BaisheCombat;
import com.teldavo.cultivation.entity.BaisheSpells;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class BaisheRidePose {
    /**
     * The map is per thread, and WeakHashMap drops an entity's Entry once nothing else holds the
     * entity, so no explicit cleanup is needed.
     */
    private static final ThreadLocal<Map<Entity, Entry>> STATES =
            ThreadLocal.withInitial(WeakHashMap::new);
    private BaisheRidePose() { }

    /**
     * A partial tick of 1 samples the pose at the end of the current tick.
     */
    public static Vec3 local(Entity actor) { return local(actor, 1f); }
    public static Vec3 local(Entity actor, float partialTick) {
        final Entry e = STATES.get().computeIfAbsent(actor, ignored -> new Entry());
        final double bodyYaw = actor instanceof LivingEntity living
                ? living.f_20883_ : actor.m_146908_();
        // The motion state is stepped at most once per entity tick; further calls in the same tick
        // only resample the stored state.
        if (e.tick != actor.f_19797_) {
            final double sx = actor.m_20185_() - e.x;
            final double sy = actor.m_20186_() - e.y;
            final double sz = actor.m_20189_() - e.z;
            // A reset happens on the first call, when the tick counter goes backwards, after a gap
            // of more than 5 ticks, after a level change, or after a jump of more than 8 blocks
            // (64 is 8 squared).
            final boolean reset = e.tick == Integer.MIN_VALUE
                    || actor.f_19797_ < e.tick || actor.f_19797_ - e.tick > 5
                    || e.level != actor.m_9236_() || sx * sx + sy * sy + sz * sz > 64.0;
            // Step length is 0.05 per elapsed tick, clamped to 0.05..0.1; a gap of 3 ticks gives
            // 0.15, which is cut to 0.1.
            final double time = reset ? 0.05
                    : Math.min(0.1, Math.max(0.05, (actor.f_19797_ - e.tick) * 0.05));
            double dx = sx;
            double dy = sy;
            double dz = sz;
            // On reset, the stored position is stale, so the delta is taken from the entity's own
            // previous-tick position fields. Setting mode to Long.MIN_VALUE makes the blend below
            // finish at once instead of fading from an old seat.
            if (reset) {
                dx = actor.m_20185_() - actor.f_19854_;
                dy = actor.m_20186_() - actor.f_19855_;
                dz = actor.m_20189_() - actor.f_19856_;
                e.mode = Long.MIN_VALUE;
            }
            // The horizontal delta is rotated by body yaw into the body's own frame and divided by
            // the step length to give velocity.
            final double y = Math.toRadians(bodyYaw);
            final double c = Math.cos(y);
            final double find = Math.sin(y);
            e.motion.step(new BaishePlayerMotion.Input(
                    (-dx * find + dz * c) / time,
                    (-dx * c - dz * find) / time, dy / time, -y, 0.0, 0.0,
                    actor.m_20096_(), actor.m_20142_(), actor.m_6144_(),
                    actor.m_20072_(), reset), time);
            e.tick = actor.f_19797_;
            e.level = actor.m_9236_();
            e.x = actor.m_20185_(); e.y = actor.m_20186_(); e.z = actor.m_20189_();
        }
        e.motion.sampleInto(partialTick, e.pose);
        final double[] right = e.pose[6];
        final double scale = actor instanceof LivingEntity living
                ? BaisheCombat.scale(living) : 1.0;
        // Seat joint units are divided by 16, X and Z are negated, and the seat is lifted 0.30
        // blocks.
        Vec3 target = new Vec3(-right[0] / 16, right[1] / 16 + .30,
                -right[2] / 16);
        final BaisheSpells.Pose spell = actor instanceof LivingEntity living
                ? BaisheSpells.pose(living, partialTick) : null;
        // Mode 0 means no spell; otherwise it is the spell's sequence number, so a new cast of the
        // same clip still restarts the blend.
        final long mode = spell == null ? 0L : spell.sequence();
        if (spell != null) {
            target = BaisheSpellSeats.local(spell.clip(), spell.ticks());
        }
        final double age = actor.f_19797_ + partialTick;
        if (e.mode != mode) {
            // After a reset, changed is backdated 4 ticks, so blend is already 1.
            e.changed = e.mode == Long.MIN_VALUE ? age - 4 : age;
            e.from = e.last;
            e.mode = mode;
        }
        double blend = Math.max(0, Math.min(1, (age - e.changed) / 4));
        // Smoothstep over 4 ticks: 1 tick after a change gives 0.25, then 0.15625, and 2 ticks
        // gives 0.5.
        blend = blend * blend * (3 - 2 * blend);
        e.last = e.from.m_165921_(target, blend);
        // last is kept unscaled, so blends always run in unscaled space; scale applies only to the
        // returned value.
        return e.last.m_82490_(scale);
    }

    private static final class Entry {
        final BaishePlayerMotion.State motion = new BaishePlayerMotion.State();
        /**
         * Pose buffer of 49 rows by 9 values, reused on every sample; row 6 is read as the seat.
         */
        final double[][] pose = new double[49][9];
        /**
         * Integer.MIN_VALUE marks an entry that has never been stepped and forces a reset.
         */
        int tick = Integer.MIN_VALUE;
        Object level;
        double x, y, z;
        /**
         * Long.MIN_VALUE means no mode seen since the last reset; it never equals a real mode.
         */
        long mode = Long.MIN_VALUE;
        double changed;
        Vec3 from = Vec3.f_82478_;
        Vec3 last = Vec3.f_82478_;
    }
}
