// Stand-in for Minecraft's AABB: an axis-aligned box with real box math (inflate, move, contains, clip).
package net.minecraft.world.phys;

import java.util.Optional;

public class AABB {
    /** minX */
    public final double f_82288_;
    /** minY */
    public final double f_82289_;
    /** minZ */
    public final double f_82290_;
    /** maxX */
    public final double f_82291_;
    /** maxY */
    public final double f_82292_;
    /** maxZ */
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
        this.minX = f_82288_;
        this.minY = f_82289_;
        this.minZ = f_82290_;
        this.maxX = f_82291_;
        this.maxY = f_82292_;
        this.maxZ = f_82293_;
    }

    /** minX, minY, minZ, maxX, maxY, maxZ (readable names of the six bounds) */
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(Vec3 a, Vec3 b) {
        this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_);
    }

    /** The unit box of one block position. */
    public AABB(net.minecraft.core.BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    /** The box spanned by two block positions taken as corner points. */
    public AABB(net.minecraft.core.BlockPos a, net.minecraft.core.BlockPos b) {
        this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
    }

    /** deflate: shrunk by the amount on every side. */
    public AABB m_82406_(double amount) {
        return m_82400_(-amount);
    }

    /** move: shifted by (x, y, z). */
    public AABB m_82386_(double x, double y, double z) {
        return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    /** getXsize */
    public double m_82362_() {
        return f_82291_ - f_82288_;
    }

    /** getYsize */
    public double m_82376_() {
        return f_82292_ - f_82289_;
    }

    /** getZsize */
    public double m_82385_() {
        return f_82293_ - f_82290_;
    }

    /** getCenter */
    public Vec3 m_82399_() {
        return new Vec3((f_82288_ + f_82291_) / 2.0, (f_82289_ + f_82292_) / 2.0, (f_82290_ + f_82293_) / 2.0);
    }

    /** inflate(x, y, z): grows each side by the amount on that axis */
    public AABB m_82377_(double x, double y, double z) {
        return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    /** inflate(amount) */
    public AABB m_82400_(double amount) {
        return m_82377_(amount, amount, amount);
    }

    /** move(offset) */
    public AABB m_82383_(Vec3 offset) {
        return new AABB(f_82288_ + offset.f_82479_, f_82289_ + offset.f_82480_, f_82290_ + offset.f_82481_,
                f_82291_ + offset.f_82479_, f_82292_ + offset.f_82480_, f_82293_ + offset.f_82481_);
    }

    /** minmax: the smallest box holding both */
    public AABB m_82367_(AABB other) {
        return new AABB(Math.min(f_82288_, other.f_82288_), Math.min(f_82289_, other.f_82289_), Math.min(f_82290_, other.f_82290_),
                Math.max(f_82291_, other.f_82291_), Math.max(f_82292_, other.f_82292_), Math.max(f_82293_, other.f_82293_));
    }

    /** expandTowards: stretches the box along the vector on the side it points to */
    public AABB m_82369_(Vec3 v) {
        double minX = f_82288_, minY = f_82289_, minZ = f_82290_, maxX = f_82291_, maxY = f_82292_, maxZ = f_82293_;
        if (v.f_82479_ < 0) minX += v.f_82479_; else maxX += v.f_82479_;
        if (v.f_82480_ < 0) minY += v.f_82480_; else maxY += v.f_82480_;
        if (v.f_82481_ < 0) minZ += v.f_82481_; else maxZ += v.f_82481_;
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** intersects: the boxes overlap (touching faces do not count) */
    public boolean m_82381_(AABB o) {
        return f_82288_ < o.f_82291_ && f_82291_ > o.f_82288_ && f_82289_ < o.f_82292_ && f_82292_ > o.f_82289_
                && f_82290_ < o.f_82293_ && f_82293_ > o.f_82290_;
    }

    /** contains(point): min inclusive, max exclusive */
    public boolean m_82390_(Vec3 p) {
        return p.f_82479_ >= f_82288_ && p.f_82479_ < f_82291_ && p.f_82480_ >= f_82289_ && p.f_82480_ < f_82292_
                && p.f_82481_ >= f_82290_ && p.f_82481_ < f_82293_;
    }

    /** clip: where the segment from-to first enters the box; empty when it misses or starts inside */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] delta = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
        double[] min = {f_82288_, f_82289_, f_82290_};
        double[] max = {f_82291_, f_82292_, f_82293_};
        double enter = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-12) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) return Optional.empty();
                continue;
            }
            double t1 = (min[axis] - start[axis]) / delta[axis];
            double t2 = (max[axis] - start[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
        }
        if (enter > exit || enter < 0.0 || enter > 1.0) {
            return Optional.empty();
        }
        return Optional.of(new Vec3(start[0] + delta[0] * enter, start[1] + delta[1] * enter, start[2] + delta[2] * enter));
    }

    /** distanceToSqr(point): squared distance from the point to the nearest point of the box (0 inside) */
    public double m_272282_(Vec3 point) {
        double dx = Math.max(Math.max(f_82288_ - point.f_82479_, point.f_82479_ - f_82291_), 0.0);
        double dy = Math.max(Math.max(f_82289_ - point.f_82480_, point.f_82480_ - f_82292_), 0.0);
        double dz = Math.max(Math.max(f_82290_ - point.f_82481_, point.f_82481_ - f_82293_), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }

    /** intersects(minX, minY, minZ, maxX, maxY, maxZ): overlaps that box (touching faces do not count) */
    public boolean m_82314_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return f_82288_ < x2 && f_82291_ > x1 && f_82289_ < y2 && f_82292_ > y1 && f_82290_ < z2 && f_82293_ > z1;
    }

    /** intersect: the overlap of the two boxes */
    public AABB m_82323_(AABB o) {
        return new AABB(Math.max(f_82288_, o.f_82288_), Math.max(f_82289_, o.f_82289_), Math.max(f_82290_, o.f_82290_),
                Math.min(f_82291_, o.f_82291_), Math.min(f_82292_, o.f_82292_), Math.min(f_82293_, o.f_82293_));
    }

    /** expandTowards(x, y, z) */
    public AABB m_82363_(double x, double y, double z) {
        return m_82369_(new Vec3(x, y, z));
    }

    /** contains(x, y, z): min inclusive, max exclusive */
    public boolean m_82393_(double x, double y, double z) {
        return m_82390_(new Vec3(x, y, z));
    }

    /** move(pos): shifted by a block position */
    public AABB m_82338_(net.minecraft.core.BlockPos pos) {
        return m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** deflate(x, y, z): shrunk on each side by the amount on that axis */
    public AABB m_165897_(double x, double y, double z) {
        return m_82377_(-x, -y, -z);
    }

    /** inflate(amount) (readable name) */
    public AABB inflate(double amount) {
        return m_82400_(amount);
    }

    /** inflate(x, y, z) (readable name) */
    public AABB inflate(double x, double y, double z) {
        return m_82377_(x, y, z);
    }

    /** move(offset) (readable name) */
    public AABB move(Vec3 offset) {
        return m_82383_(offset);
    }

    /** move(x, y, z) (readable name) */
    public AABB move(double x, double y, double z) {
        return m_82386_(x, y, z);
    }

    /** getCenter (readable name) */
    public Vec3 getCenter() {
        return m_82399_();
    }

    /** expandTowards (readable name) */
    public AABB expandTowards(Vec3 v) {
        return m_82369_(v);
    }

    /** clip (readable name) */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        return m_82371_(from, to);
    }

    /** equals: the same six bounds */
    @Override
    public boolean equals(Object other) {
        return other instanceof AABB o && Double.compare(o.f_82288_, f_82288_) == 0 && Double.compare(o.f_82289_, f_82289_) == 0
                && Double.compare(o.f_82290_, f_82290_) == 0 && Double.compare(o.f_82291_, f_82291_) == 0
                && Double.compare(o.f_82292_, f_82292_) == 0 && Double.compare(o.f_82293_, f_82293_) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[] {f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_});
    }
}
