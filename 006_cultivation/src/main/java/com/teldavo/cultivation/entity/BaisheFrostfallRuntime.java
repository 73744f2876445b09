/*
 * Simulates 224 falling ice shards from BaisheFrostfallLayout around a fixed origin and facing.
 * Each call first disables shards whose path from their source is blocked. It then sweeps each
 * falling shard along the segment covered since the previous tick. It takes the nearest block or
 * target contact, or the floor when the fall ends, and records the landing. A landing charges the
 * barrier hit, reports area contact to the dome handler, and damages and slows targets within a
 * radius.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BaisheFrostfallLayout;
import com.teldavo.cultivation.cultivation.beast.BaisheFrostfallRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class BaisheFrostfallRuntime {
    /**
     * Four floats per shard: landing position in sixteenths along right, up and minus forward,
     * then landing time in seconds. Time is -1 before landing and -2 when disabled.
     */
    final float[] details = new float[896];
    private final BitSet done = new BitSet(224);
    private final java.util.BitSet checked =
            new java.util.BitSet(224);
    /**
     * Age of each target's last hit, fed to the ready check; new keys stop being added at 128.
     */
    private final Map<UUID, Integer> lastHit = new HashMap<>();
    private final Vec3 origin;
    private final Vec3 forward;
    private final Vec3 right;

    BaisheFrostfallRuntime(Vec3 origin, Vec3 forward) {
        this.origin = origin;
        this.forward = forward;
        this.right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        // Mark every ice shard as not yet landed.
        for (int id = 0; id < 224; id++)
            details[id * 4 + 3] = -1.0F;
    }

    /**
     * Local sixteenths to world: ice {16, 32, -16} gives one block right, two up and one forward
     * of origin, since the third axis counts backward.
     */
    private Vec3 world(double[] ice) {
        return origin.m_82549_(right.m_82490_(ice[0] / 16.0)).m_82520_(0.0, ice[1] / 16.0, 0.0)
                .m_82549_(forward.m_82490_(-ice[2] / 16.0));
    }

    private void disable(int id) {
        done.set(id);
        details[id * 4 + 3] = -2.0F;
    }

    void tick(LivingEntity owner, int age, float base) {
        ServerLevel level = (ServerLevel) owner.m_9236_();
        double seconds = age / 20.0;
        double previous = (age - 1) / 20.0;
        boolean anyActive = false;
        for (int id = 0; id < 224; id++) {
            double[] ice = BaisheFrostfallLayout.ICE_LAYOUT[id];
            if (done.get(id) || (seconds < ice[7])) continue;
            // Traced once per shard, from the tip at fall start to a source point ice[5]
            // sixteenths higher, shifted by the ratios of ice[2] and ice[3] to ice[4]. Any contact
            // disables the shard before it falls.
            if (!checked.get(id)) {
                checked.set(id);
                Vec3 tip = world(BaisheFrostfallRules.tip(ice, ice[8]));
                Vec3 source = tip.m_82549_(right.m_82490_(ice[2] / ice[4] * ice[5] / 16.0))
                        .m_82520_(0.0, ice[5] / 16.0, 0.0)
                        .m_82549_(forward.m_82490_(-ice[3] / ice[4] * ice[5] / 16.0));
                if (BaisheSpellCollision.trace(owner, tip, source, ice[6] / 32.0, null) != null) {
                    disable(id);
                    continue;
                }
            }
            if (seconds >= ice[8]) anyActive = true;
        }
        // Skips the entity query while no shard has reached its fall start ice[8].
        if (!anyActive) return;
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                        new AABB(origin, origin).m_82377_(36.0, 40.0, 36.0),
                        target -> BeastArtRules.hits(owner, target)).stream()
                .sorted(Comparator.comparingDouble(target -> target.m_20238_(origin)))
                .limit(32L).toList();
        for (int id = 0; id < 224; id++) {
            double[] ice = BaisheFrostfallLayout.ICE_LAYOUT[id];
            if (done.get(id) || seconds < ice[8]) continue;
            if (previous > ice[9]) {
                // The fall window already ended before this tick.
                disable(id);
                continue;
            }
            // The segment covers only this tick's slice of the fall window, clamped to ice[8] and
            // ice[9], so consecutive ages cover the path without gaps or overlap.
            Vec3 start = world(BaisheFrostfallRules.tip(ice, Math.max(previous, ice[8])));
            Vec3 free = world(BaisheFrostfallRules.tip(ice, Math.min(seconds, ice[9])));
            BaisheSpellCollision.Contact contact =
                    BaisheSpellCollision.trace(owner, start, free, ice[6] / 32.0, null);
            if (contact != null && contact.unloaded()) {
                // Unloaded terrain gives no reliable hit.
                disable(id);
                continue;
            }
            // Block contact as a fraction of the segment; the 1e-9 floor avoids dividing by zero
            // when start and end coincide.
            double besthit = contact == null ? Double.POSITIVE_INFINITY
                    : (start.m_82554_(contact.point())
                    / Math.max(1.0e-9, start.m_82554_(free)));
            for (LivingEntity target : targets) {
                double fraction = BaisheSpellCollision.sweep(start, free,
                        target.m_20191_(), ice[6] / 32.0);
                // A target wins only when nearer by more than 1e-7. A block at 0.6 and a body at
                // 0.4 give a body contact, and a tie keeps the block.
                if (fraction < besthit - 1.0e-7) {
                    besthit = fraction;
                    contact = new BaisheSpellCollision.Contact(
                            start.m_165921_(free, fraction), target, null, false);
                }
            }
            if (contact == null) {
                // Clear of everything, the shard keeps falling until ice[9], then lands on a floor
                // found within a block below.
                if (seconds < ice[9]) continue;
                BlockHitResult floor = ChunkResidency.residentClip(level,
                        free.m_82520_(0.0, 0.1, 0.0),
                        free.m_82520_(0.0, -1.0, 0.0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner);
                if (floor.m_6662_() != HitResult.Type.BLOCK) {
                    // No floor below the landing point.
                    disable(id);
                    continue;
                }
                contact = new BaisheSpellCollision.Contact(floor.m_82450_(), null, null, false);
            }
            done.set(id);
            Vec3 point = contact.point().m_82546_(origin);
            int offset = id * 4;
            details[offset] = (float) (point.m_82526_(right) * 16.0);
            details[offset + 1] = (float) (point.f_82480_ * 16.0);
            details[offset + 2] = (float) (-point.m_82526_(forward) * 16.0);
            // Inverse of world(): stores the contact relative to origin in sixteenths, and the age
            // in seconds at 20 ticks per second.
            details[offset + 3] = age / 20.0F;
            boolean major = ice[11] > 0.0;
            double radius = BaisheFrostfallRules.radius(major);
            // Major shards deal about 2.57 times base, so base 7 gives 18. The product is capped
            // at Float.MAX_VALUE before the float cast.
            float damage = (float) Math.min(Float.MAX_VALUE, base
                    * (major
                    ? 2.5714285714285716
                    : 1.0));
            // Snapshot dome protection before the blocking barrier is consumed.
            Set<UUID> protectedBefore = new HashSet<>();
            for (LivingEntity protectedEntity : targets)
                if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(protectedEntity, owner))
                    protectedBefore.add(protectedEntity.m_20148_());
            // The owner of a struck personal shield joins the protected set, so the splash below
            // skips them.
            if (contact.barrier() != null) {
                if (contact.barrier().isPersonalShield())
                    protectedBefore.add(contact.barrier().personalShieldHit().shieldOwnerId());
                SectProtectionDomeHandler.consumeSpellBarrierHit(
                        level, contact.barrier(), damage, owner, owner);
            }
            // Effectively final copy for the lambda below, which Java requires because contact is
            // reassigned above.
            BaisheSpellCollision.Contact landed = contact;
            // The predicate is false only for the core at the position of the dome just charged,
            // if there is one.
            SectProtectionDomeHandler.onSpellAreaTouchedBarrier(
                    level, landed.point(), radius, owner, damage,
                    core -> landed.barrier() == null || landed.barrier().dome() == null
                            || !core.equals(landed.barrier().dome().m_58899_()), null);
            for (LivingEntity target : targets) {
                UUID key = target.m_20148_();
                // A target is skipped when protected, when BaisheFrostfallRules.ready rejects its
                // last hit age (-1000 if never hit), or when 128 targets are tracked and it is
                // new.
                if (protectedBefore.contains(key) || !BaisheFrostfallRules.ready(age,
                        lastHit.getOrDefault(key, -1000))
                        || lastHit.size() >= 128
                        && !lastHit.containsKey(key)) continue;
                // Distance from the contact point to the nearest point of the body.
                AABB box = target.m_20191_();
                Vec3 at = landed.point();
                Vec3 near = new Vec3(Math.max(box.f_82288_, Math.min(box.f_82291_, at.f_82479_)),
                        Math.max(box.f_82289_, Math.min(box.f_82292_, at.f_82480_)),
                        Math.max(box.f_82290_, Math.min(box.f_82293_, at.f_82481_)));
                if (near.m_82557_(at) > radius * radius) continue;
                // The hit age is stored before hurting, so it counts even if the hurt call fails.
                lastHit.put(key, age);
                // Slowness follows only a successful hurt on a target not immune: 55 ticks at
                // amplifier 2 for major shards, 30 at 1 otherwise.
                if (BaisheSpellCollision.hurt(owner, target, Spell.BAISHE_FROSTFALL,
                        at.m_82520_(0.0, 0.05, 0.0), damage)
                        && !DharmaBodyControlImmunityHandler.isImmune(target,
                        DharmaBodyControlImmunityHandler.ControlKind.MOVEMENT_SLOWDOWN, owner))
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                            major ? 55 : 30,
                            major ? 2 : 1, false, true, true), owner);
            }
        }
    }
}
