/*
 * Resolves one step of a Baishe water shot. It finds the first block or entity the segment from-to
 * touches and, if the shot has not landed yet, deals area damage around that point. The Once state
 * makes each shot land at most once, and the caller's sync consumer receives the impact for
 * display.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BaisheAquaCombat {
    public record Impact(Vec3 point, String kind, double radius, double visualScale) {}

    /**
     * Spawn point 1.25 blocks ahead of the mouth along the normalized aim.
     */
    public static Vec3 snakeSpawn(Vec3 mouth, Vec3 aim) {
        return mouth.m_82549_(aim.m_82541_().m_82490_(1.25));
    }

    public static boolean step(ServerLevel level, LivingEntity owner, DamageSource damageSource,
                               Vec3 from, Vec3 to, float baseDamage, BaisheAquaImpact.Once state,
                               Consumer<Impact> sync) {
        if (state.spent()) return false;
        BlockHitResult block = level.m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // The block ray uses collision shapes and ignores fluids, so water does not stop the shot.
        Vec3 contact = block.m_6662_() == HitResult.Type.MISS ? null : block.m_82450_();
        double best = contact == null ? Double.POSITIVE_INFINITY : from.m_82557_(contact);
        String kind = "block";
        // Entity hitboxes inflated by 0.4 compete with the block hit by squared distance from the
        // start. An entity whose box already contains from is hit at from itself, at distance
        // zero.
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(from, to).m_82400_(0.4),
                other -> other != owner && other.m_6084_() && !other.m_5833_() && !owner.m_7307_(other))) {
            AABB box = e.m_20191_().m_82400_(0.4);
            Vec3 p = box.m_82390_(from) ? from : box.m_82371_(from, to).orElse(null);
            if (p != null && from.m_82557_(p) < best) {
                contact = p;
                best = from.m_82557_(p);
                kind = "entity";
            }
        }
        // claim is tried only once a contact exists, so a miss leaves the shot live for the next
        // step; a failed claim means it already landed.
        if (contact == null || !state.claim()) return false;
        double r = 6.0;
        float damage = (float) BaisheAquaImpact.damage(baseDamage);
        // The 6-block cube is only a coarse query; each entity is then kept only if inRange
        // accepts the squared distance from contact to the nearest point of its box.
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(contact, contact).m_82400_(r),
                other -> other != owner && other.m_6084_() && !other.m_5833_() && !owner.m_7307_(other))) {
            AABB b = e.m_20191_();
            if (BaisheAquaImpact.inRange(BaisheAquaImpact.distanceSquaredToBox(contact.f_82479_, contact.f_82480_, contact.f_82481_,
                    b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_))) {
                e.m_6469_(damageSource, damage);
            }
        }
        // Sends the contact point, whether an entity or a block was struck, the radius of 6 and a
        // visual scale of 4.
        sync.accept(new Impact(contact, kind, r, 4.0));
        return true;
    }

    private BaisheAquaCombat() {}
}
