package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BaisheVortexRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision tracing and damage routing for spell segments. */
public final class BaisheSpellCollision {

    /**
     * Concrete world contact. A chunk rejection uses the segment start with no
     * victim and is flagged as unloaded.
     */
    public record Contact(
            Vec3 point,
            LivingEntity victim,
            SectProtectionDomeHandler.BarrierHit barrier,
            boolean unloaded) {}

    private BaisheSpellCollision() {}

    /** Damage source and origin point of the hurt currently in progress on this thread. */
    private record DamageFrame(DamageSource source, Vec3 from) {}

    /**
     * The frame is saved and restored around each hurt, so a hurt triggered from inside another
     * hurt on the same thread does not lose the outer source and origin.
     */
    private static final ThreadLocal<DamageFrame> DAMAGE_ORIGIN = new ThreadLocal<>();

    /**
     * Origin point of the hurt in progress when it uses the given source,
     * otherwise null.
     */
    static Vec3 damageOrigin(DamageSource source) {
        DamageFrame frame = DAMAGE_ORIGIN.get();
        // Sources are matched by identity, so only the exact source object passed to hurt below
        // reports an origin.
        return frame != null && frame.source == source ? frame.from : null;
    }

    public static boolean resident(ServerLevel level, AABB box) {
        // Each axis is padded by one block, then floored and shifted right by 4 to get chunk
        // coordinates. For example, minX -0.5 gives floor(-1.5) = -2, which is chunk -1. Every
        // chunk in that range must be resident before the world border test.
        for (int x = (int) Math.floor(box.f_82288_ - 1.0) >> 4;
                x <= (int) Math.floor(box.f_82291_ + 1.0) >> 4;
                x++) {
            for (int z = (int) Math.floor(box.f_82290_ - 1.0) >> 4;
                    z <= (int) Math.floor(box.f_82293_ + 1.0) >> 4;
                    z++) {
                if (!ChunkResidency.isResident(level, x, z)) return false;
            }
        }
        return level.m_6857_().m_61935_(box);
    }

    private static double[] xyz(Vec3 v) {
        return new double[] { v.f_82479_, v.f_82480_, v.f_82481_ };
    }

    public static double sweep(Vec3 from, Vec3 to, AABB b, double radius) {
        return BaisheVortexRules.sweep(
                xyz(from), xyz(to),
                new double[] { b.f_82288_, b.f_82289_, b.f_82290_ },
                new double[] { b.f_82291_, b.f_82292_, b.f_82293_ },
                radius);
    }

    /**
     * Traces one spell segment. Chunk residency is checked before terrain, mob,
     * dome, or shield state is read; an unresident segment is an immediate halt.
     * Returns null when nothing is hit.
     */
    public static Contact trace(LivingEntity owner,
                                Vec3 from,
                                Vec3 to,
                                double radius,
                                Predicate<LivingEntity> include) {
        ServerLevel level = (ServerLevel) owner.m_9236_();
        AABB bounds = new AABB(from, to).m_82400_(radius);
        // An unresident segment is reported as unloaded at its start point, before any terrain or
        // entity is read.
        if (!resident(level, bounds)) return new Contact(from, null, null, true);

        // best is the earliest sweep fraction along from→to. It stays infinite when nothing is
        // swept.
        double best = Double.POSITIVE_INFINITY;
        LivingEntity target = null;
        for (VoxelShape shape : level.m_186434_(owner, bounds)) {
            for (AABB box : shape.m_83299_()) {
                best = Math.min(best, sweep(from, to, box, radius));
            }
        }
        // With a null filter only terrain and barriers can stop the segment.
        if (include != null) {
            for (LivingEntity e : level.m_6443_(LivingEntity.class, bounds,
                    t -> BeastArtRules.hits(owner, t) && include.test(t))) {
                double time = sweep(from, to, e.m_20191_(), radius);
                // An entity must come before terrain by more than 1e-7, so a mob touching a wall
                // at the same fraction counts as the wall.
                if (time < best - 1.0e-7) {
                    best = time;
                    target = e;
                }
            }
        }

        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler
                .findProjectileBarrier(level, owner, from, to, owner, radius);
        // A barrier wins ties, and also wins when no terrain or entity was hit.
        if (barrier != null && barrier.fraction() <= best + 1.0e-7) {
            return new Contact(barrier.hitPos(), null, barrier, false);
        }
        // The contact point is taken at fraction best between from and to. Without a barrier, an
        // infinite best means no contact.
        return Double.isFinite(best)
                ? new Contact(from.m_165921_(to, best), target, null, false) : null;
    }

    public static boolean clear(LivingEntity owner, Vec3 from, Vec3 to) {
        ServerLevel level = (ServerLevel) owner.m_9236_();
        // The line of sight needs resident chunks and no block collider in the way. Fluids never
        // block it.
        return resident(level, new AABB(from, to))
                && ChunkResidency.residentClip(level, from, to,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)
                        .m_6662_() == HitResult.Type.MISS;
    }

    /** Builds the spell's damage source with its spell metadata and hurts the victim. */
    public static boolean hurt(LivingEntity owner, LivingEntity victim, Spell spell, Vec3 from, float damage) {
        DamageSource source = SpellDamageSourceHelper.markOrigin(
                SpellDamageSourceHelper.directSpell(owner, spell.element()), spell);
        return hurt(owner, victim, from, damage, source);
    }

    /**
     * A direct spell's damage gateway. It rejects victims the owner may not hit,
     * victims sheltered by their own sect dome and victims without a clear line
     * from the origin, then lets a personal shield intercept before the hurt.
     */
    public static boolean hurt(LivingEntity owner, LivingEntity victim, Vec3 from, float damage, DamageSource source) {
        if (!BeastArtRules.hits(owner, victim)
                || SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, owner)
                || !clear(owner, from, victim.m_20191_().m_82399_())) return false;
        // A personal shield may absorb the hit.
        if (PersonalSpiritShieldHandler.interceptDirectSpellHit(victim, from, damage, owner, null, source)) {
            return false;
        }
        DamageFrame previous = DAMAGE_ORIGIN.get();
        DAMAGE_ORIGIN.set(new DamageFrame(source, from));
        try {
            return victim.m_6469_(source, damage);
        } finally {
            // When there was no outer frame, the value is removed rather than set to null, so
            // nothing stays on the thread.
            if (previous == null) DAMAGE_ORIGIN.remove();
            else DAMAGE_ORIGIN.set(previous);
        }
    }

    /**
     * Applies a spell's area damage around a contact. The point is backed off
     * along the incoming direction so it stays on the near side of the surface.
     */
    public static void impact(LivingEntity owner,
                              Spell spell,
                              Contact contact,
                              Vec3 incoming,
                              double radius,
                              float damage) {
        if (contact.unloaded) return;
        ServerLevel level = (ServerLevel) owner.m_9236_();
        // The point moves 0.02 back against the incoming direction. A contact at x = 10 moving +x
        // becomes x = 9.98.
        Vec3 exposed = contact.point.m_82546_(incoming.m_82541_().m_82490_(0.02));
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                        new AABB(exposed, exposed).m_82400_(radius),
                        t -> BeastArtRules.hits(owner, t))
                .stream()
                .sorted(Comparator.comparingDouble(t -> t.m_20238_(exposed)))
                .limit(128L)
                .toList();
        // Dome shelter is recorded before any barrier is struck below. If the strike ends a dome's
        // protection, its members are still spared from this same impact.
        Set<UUID> protectedBefore = new HashSet<>();
        for (LivingEntity victim : candidates) {
            if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, owner)) {
                protectedBefore.add(victim.m_20148_());
            }
        }
        if (contact.barrier != null) {
            SectProtectionDomeHandler.consumeSpellBarrierHit(
                    level, contact.barrier, damage, owner, owner);
        }
        // Other domes touched by the area are struck; the dome already hit is skipped.
        SectProtectionDomeHandler.onSpellAreaTouchedBarrier(
                level, contact.point, radius, owner, damage,
                core -> contact.barrier == null
                        || contact.barrier.dome() == null
                        || !core.equals(contact.barrier.dome().m_58899_()),
                null);
        for (LivingEntity victim : candidates) {
            if (protectedBefore.contains(victim.m_20148_())) continue;
            if (contact.barrier != null && contact.barrier.isPersonalShield()
                    && victim.m_20148_().equals(contact.barrier.personalShieldHit().shieldOwnerId())) {
                // The shield owner already took this contact on the shield.
                continue;
            }
            AABB b = victim.m_20191_();
            // The query box is a cube around the point. Victims are kept only when their bounding
            // box lies within radius of the point, so the cube's corners are excluded.
            if (BaisheVortexRules.distanceSquared(xyz(exposed),
                    new double[] { b.f_82288_, b.f_82289_, b.f_82290_ },
                    new double[] { b.f_82291_, b.f_82292_, b.f_82293_ }) <= radius * radius) {
                // The exposed point is the origin for the line-of-sight check inside hurt.
                hurt(owner, victim, spell, exposed, damage);
            }
        }
    }
}
