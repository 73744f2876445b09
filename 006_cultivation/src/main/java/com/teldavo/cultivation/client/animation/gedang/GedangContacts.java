/*
 * Records where guarded hits land so each can be shown briefly. accept turns a hit into a contact
 * point and an outward direction. It uses the reported point when one is given, otherwise a point
 * derived from the source and the hitbox, and it remembers ids so each hit is taken once. A
 * contact lives for 0.28 time units. prune, active and accept all drop expired contacts, and at
 * most 16 stay at once.
 */
package com.teldavo.cultivation.client.animation.gedang;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GedangContacts {
    public record Contact(long id, Vec3 point, Vec3 outward, float born, boolean approximate) {}

    private final List<Contact> active = new ArrayList<>();
    private final LinkedHashSet<Long> seen = new LinkedHashSet<>();

    private static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_)
                && Double.isFinite(v.f_82481_);
    }

    public boolean accept(boolean guarding, long id, AABB hitbox, Vec3 source, Vec3 reported,
                          float now) {
        // An id stays in seen after its contact expires, so a repeated id is refused until 128
        // newer ids push it out.
        if (!guarding || !Float.isFinite(now) || seen.contains(id)) return false;
        // A reported point that is non-finite or fails the hitbox test with margin 0.75 rejects
        // the whole hit rather than falling back.
        if (reported != null && (!finite(reported)
                || !hitbox.m_82400_(0.75).m_82390_(reported))) return false;
        Vec3 center = hitbox.m_82399_();
        Vec3 from = finite(source) ? source : center.m_82520_(0, 2, 0);
        Vec3 point = reported != null ? reported : hitbox.m_82371_(from, center)
                .orElseGet(() -> new Vec3(center.f_82479_, hitbox.f_82292_, center.f_82481_));
        // Outward runs from the contact toward the source. If the two coincide it falls back to
        // center-to-point, then to +Y, so normalizing never divides by zero.
        Vec3 out = from.m_82546_(point);
        if (out.m_82556_() < 1.0e-10) out = point.m_82546_(center);
        if (out.m_82556_() < 1.0e-10) out = new Vec3(0, 1, 0);
        seen.add(id);
        if (seen.size() > 128) {
            Iterator<Long> it = seen.iterator();
            it.next();
            it.remove();
        }
        prune(now);
        // Pruning runs first, then a full list drops its oldest entry, so the new contact always
        // gets in.
        if (active.size() >= 16) {
            active.remove(0);
        }
        active.add(new Contact(id, point, out.m_82541_(), now, reported == null));
        return true;
    }

    public void prune(float now) {
        // Contacts born after now are dropped as well, so a clock that runs backwards clears stale
        // contacts instead of keeping them.
        active.removeIf(c -> now - c.born() >= 0.28F || now < c.born());
    }

    public List<Contact> active(float now) {
        prune(now);
        return List.copyOf(active);
    }

    public void clear() {
        active.clear();
        seen.clear();
    }
}
