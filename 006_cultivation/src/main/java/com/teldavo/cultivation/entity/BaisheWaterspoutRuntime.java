/*
 * Anchors a waterspout on the ground and, while it lasts, pulls, lifts, damages and knocks back
 * the living entities around it. The static ground method picks that anchor from the caster's
 * target, look ray and a downward ray, and returns null when the spot is unusable. The instance
 * keeps the anchor, a victim list refreshed every fifth tick, and the UUIDs already struck by the
 * wave. The caller passes the spell's age to tick on each tick, and that age alone decides which
 * pull, burst, barrier and wave steps run.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BaisheWaterspoutRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class BaisheWaterspoutRuntime {
    final Vec3 center;
    /**
     * UUIDs already struck by the wave; because add returns false for a repeat, each entity takes
     * the wave hit at most once, and no more than 128 are recorded.
     */
    private final Set<UUID> waveHits = new HashSet<>();
    /**
     * Starts empty, so ages 48 and 49 affect no one: the first refresh inside the active window is
     * at age 50.
     */
    private List<LivingEntity> nearby = List.of();

    BaisheWaterspoutRuntime(Vec3 center) {
        this.center = center;
    }

    /**
     * Returns the ground point for the spout, or null when the chosen spot is unloaded, has no
     * block below it, is out of range, has no line of sight or lies behind a dome barrier.
     */
    static Vec3 ground(LivingEntity owner) {
        Vec3 eye = owner.m_146892_();
        Vec3 look = owner.m_20154_().m_82541_();
        // The fallback point is 18 blocks ahead along the horizontal part of the look, at the
        // caster's own height.
        Vec3 base = owner.m_20182_().m_82520_(look.f_82479_ * 18.0, 0.0, look.f_82481_ * 18.0);
        // A mob with a target anchors on that target's position and skips the look trace.
        if (owner instanceof Mob mob && mob.m_5448_() != null) {
            base = mob.m_5448_().m_20182_();
        } else {
            BaisheSpellCollision.Contact contact = BaisheSpellCollision.trace(
                    owner, eye, eye.m_82549_(look.m_82490_(32.0)), 0.05, candidate -> true);
            if (contact != null) {
                // A trace that stops in an unloaded area cancels the placement rather than falling
                // back to the 18-block point.
                if (contact.unloaded()) {
                    return null;
                }
                // Steps 0.2 back along the look, so the point sits in front of the surface that
                // was hit.
                base = contact.point().m_82546_(look.m_82490_(0.2));
            }
        }
        // Searches downward from 2 above the point to 16 below it, ignoring fluids, so the spout
        // stands on solid ground within that window.
        BlockHitResult hit = ChunkResidency.residentClip((ServerLevel) owner.m_9236_(),
                base.m_82520_(0.0, 2.0, 0.0), base.m_82520_(0.0, -16.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner);
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }
        Vec3 ground = hit.m_82450_();
        // 1156 is 34 squared, compared against the squared distance, so ground 35 blocks away
        // (1225) is rejected. The sight check aims half a block above the ground.
        if (ground.m_82557_(owner.m_20182_()) > 1156.0
                || !BaisheSpellCollision.clear(owner, eye, ground.m_82520_(0.0, 0.5, 0.0))) {
            return null;
        }
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findProjectileBarrier(
                (ServerLevel) owner.m_9236_(), owner, eye,
                ground.m_82520_(0.0, 0.5, 0.0), owner, 0.0);
        return barrier == null ? ground : null;
    }

    void tick(LivingEntity owner, int age, float baseDamage) {
        if (age < 48 || age > 188) return;
        ServerLevel level = (ServerLevel) owner.m_9236_();
        if (age % 5 == 0) {
            nearby = level.m_6443_(LivingEntity.class, new AABB(
                            center.f_82479_ - 25.0, center.f_82480_ - 1.0, center.f_82481_ - 25.0,
                            center.f_82479_ + 25.0, center.f_82480_ + 24.0, center.f_82481_ + 25.0),
                            victim -> BeastArtRules.hits(owner, victim)).stream()
                    .sorted(Comparator.comparingDouble(victim -> victim.m_20238_(center)))
                    .limit(128).toList();
        }
        boolean burstTick = age >= 60 && age <= 140 && age % 20 == 0;
        // Collected before the barrier notifications of this tick; victims under a dome their own
        // side owns are skipped for the whole tick.
        Set<UUID> shieldProtected = new HashSet<>();
        for (LivingEntity victim : nearby) {
            if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, owner)) {
                shieldProtected.add(victim.m_20148_());
            }
        }
        // Bursts fall at ages 60, 80, 100, 120 and 140, five in all. Each one touches barriers in
        // an 8-block radius centred 4 blocks above the spout.
        if (burstTick) {
            SectProtectionDomeHandler.onSpellAreaTouchedBarrier(
                    level, center.m_82520_(0.0, 4.0, 0.0), 8.0, owner, baseDamage);
        }
        // A single touch at age 152 with four times the damage; Math.min keeps the float cast
        // finite when the product is too large.
        if (age == 152) {
            SectProtectionDomeHandler.onSpellAreaTouchedBarrier(level, center, 24.0, owner,
                    (float) Math.min(Float.MAX_VALUE, baseDamage * 4.0));
        }
        for (LivingEntity victim : nearby) {
            // The cached list can be up to four ticks old, so entities that were removed, changed
            // level or stopped qualifying as targets are checked again here.
            if (victim.m_213877_() || victim.m_9236_() != level || !BeastArtRules.hits(owner, victim)
                    || shieldProtected.contains(victim.m_20148_())) {
                continue;
            }
            Vec3 offset = victim.m_20182_().m_82546_(center);
            double horizontal = offset.m_165924_();
            // Together with the 25-block half-width of the box, this turns the search area into a
            // cylinder.
            if (horizontal > 25.0) continue;
            // Aims at the victim's mid-height above the spout, clamped to 0.5..20; a victim 3
            // blocks up and 1.8 tall gives 3.9.
            double aimY = Math.max(0.5, Math.min(
                    20.0, offset.f_82480_ + victim.m_20206_() * 0.5));
            Vec3 castingPoint = center.m_82520_(0.0, aimY, 0.0);
            // Victims with no clear line from that point on the spout's axis are neither pulled
            // nor damaged.
            if (!BaisheSpellCollision.clear(owner, castingPoint, victim.m_20191_().m_82399_())) {
                continue;
            }
            // A barrier between the spout and the victim blocks the pull.
            SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findProjectileBarrier(level, owner,
                    castingPoint, victim.m_20191_().m_82399_(), owner, 0.0);
            // A barrier or immunity to forced movement stops only the pull and the knockback; the
            // burst and wave damage below do not check them.
            boolean mobile = barrier == null && !DharmaBodyControlImmunityHandler.isImmune(
                    victim, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, owner);
            if (mobile) {
                // The force depends on the time in seconds (age / 20) and on the victim's offset
                // from the spout.
                double[] force = BaisheWaterspoutRules.force(
                        age / 20.0, offset.f_82479_, offset.f_82480_, offset.f_82481_);
                // A zero force vector leaves the victim's velocity untouched.
                if (force[0] != 0.0 || force[1] != 0.0 || force[2] != 0.0) {
                    Vec3 velocity = victim.m_20184_().m_82520_(force[0], force[1], force[2]);
                    // Within 7 blocks horizontally and below 20 up, vertical speed is raised to at
                    // least 0.13 * fy / 0.018; a vertical force of 0.018 guarantees an upward
                    // speed of 0.13.
                    if (horizontal < 7.0 && offset.f_82480_ < 20.0) {
                        double lift = 0.13 * force[1] / 0.018;
                        velocity = new Vec3(velocity.f_82479_, Math.max(velocity.f_82480_, lift), velocity.f_82481_);
                    }
                    victim.m_20256_(velocity);
                    victim.f_19864_ = true;
                }
            }
            // Burst damage hits only inside an 8-block radius, from half a block below the base to
            // 20 above it.
            if (burstTick && horizontal < 8.0 && offset.f_82480_ >= -0.5
                    && offset.f_82480_ <= 20.0) {
                BaisheSpellCollision.hurt(owner, victim, Spell.BAISHE_WATERSPOUT, castingPoint, baseDamage);
            }
            // The UUID is added last, so it is recorded only once every other condition holds. It
            // stays recorded even if the hurt call fails. The reach grows with the victim's width:
            // a 0.6-wide entity gets 1.3.
            if (offset.f_82480_ >= -0.5 && offset.f_82480_ <= 5.0 && waveHits.size() < 128
                    && BaisheWaterspoutRules.waveContact(age, horizontal, 1.0 + victim.m_20205_() * 0.5)
                    && waveHits.add(victim.m_20148_())) {
                boolean hurt = BaisheSpellCollision.hurt(owner, victim, Spell.BAISHE_WATERSPOUT,
                        castingPoint, (float) Math.min(Float.MAX_VALUE, baseDamage * 4.0));
                if (hurt && mobile) {
                    // Knockback points outward at horizontal strength 0.65, plus 0.32 upward. The
                    // 0.01 floor avoids dividing by zero at the centre.
                    double inverse = 1.0 / Math.max(0.01, horizontal);
                    victim.m_5997_(offset.f_82479_ * inverse * 0.65, 0.32, offset.f_82481_ * inverse * 0.65);
                    victim.f_19864_ = true;
                }
            }
        }
    }
}
