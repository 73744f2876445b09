// Stand-in for Minecraft's Vec3: an immutable 3D double vector with real vector math.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3 {
    /** ZERO */
    public static final Vec3 f_82478_ = new Vec3(0.0, 0.0, 0.0);

    /** x */
    public final double f_82479_;
    /** y */
    public final double f_82480_;
    /** z */
    public final double f_82481_;

    /** x (readable name of f_82479_) */
    public final double x;
    /** y (readable name of f_82480_) */
    public final double y;
    /** z (readable name of f_82481_) */
    public final double z;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A vector from a JOML float vector. */
    public Vec3(org.joml.Vector3f v) {
        this(v.x, v.y, v.z);
    }

    /** scale */
    public Vec3 m_82490_(double factor) {
        return new Vec3(f_82479_ * factor, f_82480_ * factor, f_82481_ * factor);
    }

    /** add(x, y, z) */
    public Vec3 m_82520_(double x, double y, double z) {
        return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z);
    }

    /** add */
    public Vec3 m_82549_(Vec3 other) {
        return m_82520_(other.f_82479_, other.f_82480_, other.f_82481_);
    }

    /** subtract */
    public Vec3 m_82546_(Vec3 other) {
        return m_82520_(-other.f_82479_, -other.f_82480_, -other.f_82481_);
    }

    /** yRot: rotates about the Y axis by the angle in radians */
    public Vec3 m_82524_(float angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vec3(f_82479_ * cos + f_82481_ * sin, f_82480_, f_82481_ * cos - f_82479_ * sin);
    }

    /** dot */
    public double m_82526_(Vec3 other) {
        return f_82479_ * other.f_82479_ + f_82480_ * other.f_82480_ + f_82481_ * other.f_82481_;
    }

    /** cross */
    public Vec3 m_82537_(Vec3 o) {
        return new Vec3(f_82480_ * o.f_82481_ - f_82481_ * o.f_82480_,
                f_82481_ * o.f_82479_ - f_82479_ * o.f_82481_,
                f_82479_ * o.f_82480_ - f_82480_ * o.f_82479_);
    }

    /** normalize: unit vector, or ZERO for a (near) zero vector */
    public Vec3 m_82541_() {
        double length = m_82553_();
        return length < 1.0E-4 ? f_82478_ : new Vec3(f_82479_ / length, f_82480_ / length, f_82481_ / length);
    }

    /** length */
    public double m_82553_() {
        return Math.sqrt(m_82556_());
    }

    /** lerp: the point the given fraction of the way to the other vector */
    public Vec3 m_165921_(Vec3 to, double delta) {
        return new Vec3(f_82479_ + (to.f_82479_ - f_82479_) * delta, f_82480_ + (to.f_82480_ - f_82480_) * delta,
                f_82481_ + (to.f_82481_ - f_82481_) * delta);
    }

    /** distanceToSqr */
    public double m_82557_(Vec3 other) {
        return m_82546_(other).m_82556_();
    }

    /** distanceTo */
    public double m_82554_(Vec3 other) {
        return Math.sqrt(m_82557_(other));
    }

    /** horizontalDistance: length in the x/z plane */
    public double m_165924_() {
        return Math.sqrt(f_82479_ * f_82479_ + f_82481_ * f_82481_);
    }

    /** horizontalDistanceSqr */
    public double m_165925_() {
        return f_82479_ * f_82479_ + f_82481_ * f_82481_;
    }

    /** lengthSqr */
    public double m_82556_() {
        return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3 v)) return false;
        return Double.compare(v.f_82479_, f_82479_) == 0 && Double.compare(v.f_82480_, f_82480_) == 0
                && Double.compare(v.f_82481_, f_82481_) == 0;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(f_82479_);
        h = 31 * h + Double.doubleToLongBits(f_82480_);
        h = 31 * h + Double.doubleToLongBits(f_82481_);
        return (int) (h ^ (h >>> 32));
    }

    @Override
    public String toString() {
        return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")";
    }

    /** atLowerCornerOf: the point at a block position's lowest corner. */
    public static Vec3 m_82528_(Vec3i pos) {
        return new Vec3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** subtract(x, y, z) */
    public Vec3 m_82492_(double x, double y, double z) {
        return new Vec3(f_82479_ - x, f_82480_ - y, f_82481_ - z);
    }

    /** atCenterOf: the centre of a block position */
    public static Vec3 m_82512_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    /** atBottomCenterOf: the middle of a block position's floor. */
    public static Vec3 m_82539_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
    }

    /** multiply(x, y, z): component-wise product */
    public Vec3 m_82542_(double x, double y, double z) {
        return new Vec3(f_82479_ * x, f_82480_ * y, f_82481_ * z);
    }

    /** distanceToSqr(x, y, z) */
    public double m_82531_(double x, double y, double z) {
        double dx = f_82479_ - x, dy = f_82480_ - y, dz = f_82481_ - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** directionFromRotation: the unit vector for a pitch and yaw in degrees (yaw 0 faces +z, same as an entity's look) */
    public static Vec3 m_82498_(float pitch, float yaw) {
        double p = Math.toRadians(pitch);
        double y = Math.toRadians(-yaw);
        double horizontal = Math.cos(p);
        return new Vec3(Math.sin(y) * horizontal, -Math.sin(p), Math.cos(y) * horizontal);
    }

    /** ZERO (readable name) */
    public static final Vec3 ZERO = f_82478_;

    /** toVector3f: the same vector as a JOML float vector */
    public org.joml.Vector3f m_252839_() {
        return new org.joml.Vector3f((float) f_82479_, (float) f_82480_, (float) f_82481_);
    }

    /** reverse: the vector pointing the other way */
    public Vec3 m_82548_() {
        return m_82490_(-1.0);
    }

    /** xRot: rotates about the X axis by the angle in radians */
    public Vec3 m_82496_(float angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vec3(f_82479_, f_82480_ * cos + f_82481_ * sin, f_82481_ * cos - f_82480_ * sin);
    }

    /** scale */
    public Vec3 scale(double factor) {
        return m_82490_(factor);
    }

    /** add(x, y, z) */
    public Vec3 add(double x, double y, double z) {
        return m_82520_(x, y, z);
    }

    /** add */
    public Vec3 add(Vec3 other) {
        return m_82549_(other);
    }

    /** subtract */
    public Vec3 subtract(Vec3 other) {
        return m_82546_(other);
    }

    /** subtract(x, y, z) */
    public Vec3 subtract(double x, double y, double z) {
        return m_82492_(x, y, z);
    }

    /** dot */
    public double dot(Vec3 other) {
        return m_82526_(other);
    }

    /** cross */
    public Vec3 cross(Vec3 other) {
        return m_82537_(other);
    }

    /** normalize */
    public Vec3 normalize() {
        return m_82541_();
    }

    /** length */
    public double length() {
        return m_82553_();
    }

    /** lengthSqr */
    public double lengthSqr() {
        return m_82556_();
    }

    /** horizontalDistanceSqr */
    public double horizontalDistanceSqr() {
        return m_165925_();
    }

    /** distanceTo */
    public double distanceTo(Vec3 other) {
        return m_82554_(other);
    }

    /** distanceToSqr */
    public double distanceToSqr(Vec3 other) {
        return m_82557_(other);
    }

    /** distanceToSqr(x, y, z) */
    public double distanceToSqr(double x, double y, double z) {
        return m_82531_(x, y, z);
    }

    /** lerp */
    public Vec3 lerp(Vec3 to, double delta) {
        return m_165921_(to, delta);
    }

    /** yRot (radians) */
    public Vec3 yRot(float angle) {
        return m_82524_(angle);
    }

    /** atCenterOf */
    public static Vec3 atCenterOf(Vec3i pos) {
        return m_82512_(pos);
    }

    /** atBottomCenterOf */
    public static Vec3 atBottomCenterOf(Vec3i pos) {
        return m_82539_(pos);
    }

    /** multiply(x, y, z) */
    public Vec3 multiply(double x, double y, double z) {
        return m_82542_(x, y, z);
    }

    /** horizontalDistance */
    public double horizontalDistance() {
        return m_165924_();
    }
}
