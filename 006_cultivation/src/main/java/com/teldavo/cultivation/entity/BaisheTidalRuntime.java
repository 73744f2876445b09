/*
 * Advances a tidal wave front straight out from an origin, 18 blocks wide and 7.5 high, split into
 * 32 columns. Each column stops where it first meets blocks, unloaded chunks or a protective
 * barrier. Each tick between ages 23 and 132 it sweeps every open column from the last front
 * distance to the new one and lowers that column's limit on contact. It then charges each barrier
 * it met and hurts and shoves entities the front overlaps in a still-open column. The limits,
 * previous distance and the struck and paid sets carry over across ticks, so each entity and
 * barrier is handled at most once per wave.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BaisheTidalCombat;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class BaisheTidalRuntime {
    static final int COLUMNS = 32;
    static final double WIDTH = 18.0;
    static final double HEIGHT = 7.5;
    /**
     * Column width: 18 / 32 = 0.5625 blocks.
     */
    static final double STEP = WIDTH / COLUMNS;
    /**
     * Furthest forward distance each column may reach; 40 means unblocked, and a column whose
     * limit is not past previous is skipped.
     */
    final float[] limits = new float[COLUMNS];
    /**
     * Entities already handled by this wave, capped at 128.
     */
    private final Set<UUID> struck = new HashSet<>();
    private final Set<Object> paid = new HashSet<>();
    /**
     * Front distance reached on the last tick, starting at 0.
     */
    private double previous;

    BaisheTidalRuntime() {
        Arrays.fill(limits, 40.0F);
    }

    void tick(LivingEntity owner, Vec3 origin, Vec3 forward, int age, float damage) {
        if (age < 23 || age > 132) return;
        ServerLevel level = (ServerLevel) owner.m_9236_();
        Vec3 advance = new Vec3(forward.f_82479_, 0.0, forward.f_82481_).m_82541_();
        // Horizontal perpendicular to the advance, used to lay columns side by side.
        Vec3 right = new Vec3(-advance.f_82481_, 0.0, advance.f_82479_);
        double current = BaisheTidalCombat.front(age / 20.0);
        Map<Object, SectProtectionDomeHandler.BarrierHit> barriers = new HashMap<>();
        for (int column = 0; column < COLUMNS; column++) {
            if (limits[column] <= previous) continue;
            // Column 0's centre sits -9 + 0.28125 = -8.71875 along right.
            Vec3 center = origin.m_82549_(right.m_82490_(-WIDTH * 0.5 + (column + 0.5) * STEP));
            Vec3 from = center.m_82549_(advance.m_82490_(previous)).m_82520_(0.0, 0.025, 0.0);
            Vec3 to = center.m_82549_(advance.m_82490_(current)).m_82520_(0.0, 0.025, 0.0);
            AABB sweep = new AABB(from, to)
                    .m_82377_(STEP * 0.5, 0.0, STEP * 0.5).m_82363_(0.0, HEIGHT, 0.0);
            // An unloaded area halts the column where it already stands.
            if (!BaisheSpellCollision.resident(level, sweep)) {
                limits[column] = (float) previous;
                continue;
            }
            double fraction = 1.0;
            for (var shape : level.m_186434_(owner, sweep)) {
                for (var box : shape.m_83299_()) {
                    // Each block box is grown by half a column sideways and by HEIGHT downward, so
                    // one ray from the column base against it stands in for sweeping the whole
                    // slab; starting inside blocks at once, otherwise the nearest entry fraction
                    // is kept.
                    var expanded = new AABB(box.f_82288_ - STEP * 0.5, box.f_82289_ - HEIGHT,
                            box.f_82290_ - STEP * 0.5, box.f_82291_ + STEP * 0.5, box.f_82292_, box.f_82293_ + STEP * 0.5);
                    if (expanded.m_82390_(from)) { fraction = 0.0; break; }
                    var hit = expanded.m_82371_(from, to);
                    if (hit.isPresent()) fraction = Math.min(fraction,
                            from.m_82554_(hit.get()) / Math.max(1.0E-9, from.m_82554_(to)));
                }
            }
            SectProtectionDomeHandler.BarrierHit barrier = null;
            // Barriers are probed at three heights of the slab and win ties with blocks.
            for (double height : new double[] { 0.4, 3.5, HEIGHT - 0.5 }) {
                var hit = SectProtectionDomeHandler.findProjectileBarrier(level, owner,
                        from.m_82520_(0.0, height, 0.0), to.m_82520_(0.0, height, 0.0), owner, STEP * 0.5);
                if (hit != null && hit.fraction() <= fraction) {
                    fraction = hit.fraction(); barrier = hit;
                }
            }
            if (fraction < 1.0 || barrier != null) {
                // The limit moves to where the front stopped, pulled back 0.025 but never behind
                // previous; previous 10, current 12 and fraction 0.5 give 10.975.
                limits[column] = (float) Math.max(previous, previous + (current - previous) * fraction - 0.025);
            }
            if (barrier != null) barriers.putIfAbsent(key(barrier), barrier);
        }
        Vec3 center = origin.m_82549_(advance.m_82490_((previous + current) * 0.5));
        // The search box is centred midway along this tick's travel and widened by its length.
        double radius = 13.0 + current - previous;
        List<LivingEntity> victims = level.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82377_(radius, 0.0, radius).m_82363_(0.0, HEIGHT, 0.0),
                entity -> BeastArtRules.hits(owner, entity) && !struck.contains(entity.m_20148_())).stream()
                .sorted(Comparator.comparingDouble(entity -> entity.m_20238_(center)))
                .limit(128L).toList();
        Set<UUID> protectedBefore = new HashSet<>();
        for (LivingEntity entity : victims) if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(entity, owner)) protectedBefore.add(entity.m_20148_());
        // The paid set makes each barrier pay the full damage at most once per wave, for at most
        // 128 barriers.
        for (var entry : barriers.entrySet()) {
            if (paid.size() < 128 && paid.add(entry.getKey())) {
                SectProtectionDomeHandler.consumeSpellBarrierHit(level, entry.getValue(), damage, owner, owner);
            }
        }
        for (LivingEntity entity : victims) {
            AABB box = entity.m_20191_();
            double minimumForward = Double.POSITIVE_INFINITY;
            double maximumForward = -minimumForward;
            double minimumRight = minimumForward;
            double maximumRight = -minimumForward;
            // Project the four bounding-box corners onto the advance and right axes to get the
            // entity's footprint in wave space.
            for (double x : new double[] { box.f_82288_, box.f_82291_ }) for (double z : new double[] { box.f_82290_, box.f_82293_ }) {
                Vec3 local = new Vec3(x - origin.f_82479_, 0.0, z - origin.f_82481_);
                double localForward = local.m_82526_(advance);
                double localRight = local.m_82526_(right);
                minimumForward = Math.min(minimumForward, localForward);
                maximumForward = Math.max(maximumForward, localForward);
                minimumRight = Math.min(minimumRight, localRight);
                maximumRight = Math.max(maximumRight, localRight);
            }
            if (!BaisheTidalCombat.intersects(minimumForward, maximumForward, minimumRight, maximumRight,
                    box.f_82289_ - origin.f_82480_, box.f_82292_ - origin.f_82480_, previous, current)) continue;
            boolean exposed = false;
            // The entity is exposed only if a column it overlaps sideways has a limit more than
            // 0.01 past its near edge, meaning that column had not stopped short of it.
            for (int column = 0; column < COLUMNS; column++) {
                double cellMinimum = -WIDTH * 0.5 + column * STEP;
                if (maximumRight >= cellMinimum && minimumRight <= cellMinimum + STEP && minimumForward < limits[column] - 0.01) {
                    exposed = true;
                    break;
                }
            }
            // Struck is recorded before the protection check, so a dome-protected entity is passed
            // over for the rest of the wave rather than retested.
            if (!exposed || struck.size() >= 128) continue;
            struck.add(entity.m_20148_());
            if (protectedBefore.contains(entity.m_20148_())) continue;
            // Damage originates on the wave side of the entity, half its width plus 0.05 back from
            // its centre, and at least 0.4.
            Vec3 point = box.m_82399_().m_82546_(advance.m_82490_(Math.max(0.4, entity.m_20205_() * 0.5 + 0.05)));
            if (BaisheSpellCollision.hurt(owner, entity, Spell.BAISHE_TIDAL_SURGE, point, damage)) {
                entity.m_5997_(advance.f_82479_ * 0.9, 0.35, advance.f_82481_ * 0.9);
                entity.f_19864_ = true;
            }
        }
        // The next tick sweeps from here.
        previous = current;
    }

    /**
     * Identity used to deduplicate barriers: a dome's block position, an indexed dome, a personal
     * shield's owner id, or else the soldier's UUID.
     */
    private static Object key(SectProtectionDomeHandler.BarrierHit hit) {
        if (hit.dome() != null) return hit.dome().m_58899_();
        if (hit.indexedDome() != null) return hit.indexedDome();
        if (hit.isPersonalShield()) return hit.personalShieldHit().shieldOwnerId();
        return hit.soldierShieldHit().soldier().m_20148_();
    }
}
