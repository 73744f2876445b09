/*
 * Bridges FlyingWaterDragonSpell.World calls to a ServerLevel by converting between the spell's
 * local frame and world coordinates. The local frame is the anchor plus a rotation by a yaw fixed
 * in the constructor. Positions pass through absolute and relative, and directions pass through
 * normal. contacts reports nearby living entities in local space. clip sweeps a thick segment
 * against blocks and protection barriers, damage sends hits back in world space through the
 * ContactDamage callback, and orient rotates a packed float buffer by the same yaw.
 */
package com.teldavo.cultivation.spell.water;

import com.teldavo.cultivation.entity.BaisheSpellCollision;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side adapter for the flying-water-dragon spell.
 * Points are transformed relative to the anchor and the facing captured at construction.
 */
public final class FlyingWaterDragonServerAdapter implements FlyingWaterDragonSpell.World {
    private final ServerLevel level;
    private final LivingEntity caster;
    private final Vec3 anchor;
    /**
     * Yaw in radians; sin and cos below are fixed from it at construction and reused by every
     * rotate call.
     */
    private final float yaw;
    private final float sin;
    private final float cos;
    private final Predicate<LivingEntity> eligible;
    private final ContactDamage combat;
    /**
     * Candidate list shared across contacts calls, cleared and refilled on refresh rather than
     * reallocated; its capacity matches the 48 passed to the query.
     */
    private final List<LivingEntity> nearby = new ArrayList<>(48);
    /**
     * Tick at or after which contacts queries the level again; Long.MIN_VALUE makes the first call
     * always refresh.
     */
    private long refreshAt = Long.MIN_VALUE;

    public FlyingWaterDragonServerAdapter(ServerLevel level, LivingEntity caster, Vec3 anchor,
            Vec3 forward, Predicate<LivingEntity> eligible, ContactDamage combat) {
        // When forward's m_165925_ exceeds 1.0E-4, the yaw is atan2 of its negated x and z;
        // otherwise it falls back to 180 minus the caster's f_20883_, converted from degrees.
        this.yaw = forward.m_165925_() > 1.0E-4D
                ? (float) Math.atan2(-forward.f_82479_, -forward.f_82481_)
                : (float) Math.toRadians(180.0F - caster.f_20883_);
        this.sin = Mth.m_14031_(yaw);
        this.cos = Mth.m_14089_(yaw);
        this.level = level;
        this.caster = caster;
        this.anchor = anchor;
        this.eligible = eligible;
        this.combat = combat;
    }

    /**
     * Rotates by yaw first, then adds the anchor; relative undoes these steps in reverse order, so
     * relative(absolute(p)) returns p up to rounding.
     */
    private Vec3 absolute(FlyingWaterDragonSpell.V point) {
        return anchor.m_82549_(new Vec3(point.x(), point.y(), point.z()).m_82524_(yaw));
    }

    private FlyingWaterDragonSpell.V relative(Vec3 point) {
        point = point.m_82546_(anchor).m_82524_(-yaw);
        return new FlyingWaterDragonSpell.V(point.f_82479_, point.f_82480_, point.f_82481_);
    }

    /**
     * Rotates x and z of each 4-float entry in place, leaving the second and fourth floats
     * untouched, and returns the same array. It needs at least 348 floats, the length a snapshot's
     * controls must have. The first loop covers 51 entries at offsets 0 to 200, the second covers
     * 18 eight-float blocks from 204, rotating both halves of each.
     */
    public float[] orient(float[] spine) {
        for (int position = 0; position < 204; position += 4) {
            rotate(spine, position);
        }
        for (int position = 204; position < 348; position += 8) {
            rotate(spine, position);
            rotate(spine, position + 4);
        }
        return spine;
    }

    /**
     * x is copied to a local before the write so the z formula still uses the original value.
     */
    private void rotate(float[] centers, int offset) {
        float x = centers[offset];
        float z = centers[offset + 2];
        centers[offset] = x * cos + z * sin;
        centers[offset + 2] = -x * sin + z * cos;
    }

    /**
     * Directions get only the inverse rotation, with no anchor subtraction, because a normal must
     * not be shifted like a position.
     */
    private FlyingWaterDragonSpell.V normal(Vec3 direction) {
        Vec3 rotated = direction.m_82524_(-yaw);
        return new FlyingWaterDragonSpell.V(rotated.f_82479_, rotated.f_82480_, rotated.f_82481_);
    }

    /**
     * Gates both damage and each Target's flag: excludes the caster, entities failing m_6084_ or
     * passing m_5833_, those for which m_7307_(caster) is true, and any the predicate rejects.
     */
    private boolean allowed(LivingEntity entity) {
        return entity != caster && entity.m_6084_() && !entity.m_5833_()
                && !entity.m_7307_(caster) && eligible.test(entity);
    }

    @Override
    public List<FlyingWaterDragonSpell.Target> contacts() {
        long tick = level.m_46467_();
        // The level is queried at most once every 4 ticks; between refreshes the cached list is
        // reused, so the checks below run on every call.
        if (tick >= refreshAt) {
            nearby.clear();
            level.m_260826_(
                    EntityTypeTest.m_156916_(LivingEntity.class),
                    new AABB(anchor, anchor).m_82400_(80.0D),
                    candidate -> candidate != caster && candidate.m_6084_() && !candidate.m_5833_(),
                    nearby,
                    48);
            refreshAt = tick + 4L;
        }
        List<FlyingWaterDragonSpell.Target> targets = new ArrayList<>(nearby.size());
        for (LivingEntity entity : nearby) {
            // 6400 is 80 squared, matching the 80 used to grow the query box around the anchor.
            if (entity.m_213877_() || !entity.m_6084_() || entity.m_9236_() != level
                    || entity.m_20238_(anchor) > 6400.0D) {
                continue;
            }
            // Entities failing allowed are still reported, flagged false. Radius is half of
            // m_20205_ but at least 0.3: 0.4 gives 0.2, raised to 0.3; 2.0 gives 1.0.
            targets.add(new FlyingWaterDragonSpell.Target(entity.m_20148_(), relative(entity.m_20191_().m_82399_()),
                    Math.max(0.3D, entity.m_20205_() * 0.5D), allowed(entity)));
        }
        return targets;
    }

    @Override
    public FlyingWaterDragonSpell.Clip clip(FlyingWaterDragonSpell.V from, FlyingWaterDragonSpell.V to,
            double radius) {
        Vec3 start = absolute(from);
        Vec3 end = absolute(to);
        if (!BaisheSpellCollision.resident(level, new AABB(start, end).m_82400_(radius))) {
            // Unloaded corridor: report a hit at the start point.
            return new FlyingWaterDragonSpell.Clip(from,
                    new FlyingWaterDragonSpell.V(0.0D, 1.0D, 0.0D), true);
        }
        BlockHitResult bestBlock = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        // Approximates a thick sweep with seven parallel rays: the centre line and one shifted by
        // radius along each positive and negative axis.
        Vec3[] offsets = {
                Vec3.f_82478_,
                new Vec3(radius, 0.0D, 0.0D), new Vec3(-radius, 0.0D, 0.0D),
                new Vec3(0.0D, radius, 0.0D), new Vec3(0.0D, -radius, 0.0D),
                new Vec3(0.0D, 0.0D, radius), new Vec3(0.0D, 0.0D, -radius)
        };
        for (Vec3 offset : offsets) {
            BlockHitResult hit = ChunkResidency.residentClip(level, start.m_82549_(offset), end.m_82549_(offset),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster);
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                // Squared distance, measured from the shifted ray's own start; only the nearest
                // block hit among the seven is kept.
                double distance = hit.m_82450_().m_82557_(start.m_82549_(offset));
                if (distance < bestDistance) {
                    bestBlock = hit;
                    bestDistance = distance;
                }
            }
        }
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findProjectileBarrier(
                level, caster, start, end, caster, radius);
        // The inclusive comparison makes a barrier win ties against a block; its normal is the
        // reversed travel direction, not the barrier surface.
        if (barrier != null && barrier.hitPos().m_82557_(start) <= bestDistance) {
            Vec3 normal = start.m_82546_(end).m_82541_();
            return new FlyingWaterDragonSpell.Clip(relative(barrier.hitPos()), normal(normal), true);
        }
        if (bestBlock != null) {
            // The hit face's direction vector becomes the normal, rotated into the local frame
            // like any direction.
            Vec3i normal = bestBlock.m_82434_().m_122436_();
            return new FlyingWaterDragonSpell.Clip(relative(bestBlock.m_82450_()), normal(Vec3.m_82528_(normal)),
                    true);
        }
        // No hit: the unchanged local end point, an upward normal and a false flag.
        return new FlyingWaterDragonSpell.Clip(to,
                new FlyingWaterDragonSpell.V(0.0D, 1.0D, 0.0D), false);
    }

    @Override
    public void damage(UUID id, double damage, long nonce, FlyingWaterDragonSpell.V contact) {
        Entity entity = level.m_8791_(id);
        // allowed is checked again at hit time, since the entity may have changed since contacts
        // built its target.
        if (entity instanceof LivingEntity living && allowed(living)) {
            combat.hit(living, (float) damage, absolute(contact));
        }
    }

    @FunctionalInterface
    public interface ContactDamage {
        void hit(LivingEntity target, float damage, Vec3 contactPoint);
    }
}
