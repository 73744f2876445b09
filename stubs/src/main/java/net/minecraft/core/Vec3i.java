// Stand-in for Minecraft's Vec3i: an integer 3D position (immutable except through BlockPos.MutableBlockPos).
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public int m_123341_() {
        return x;
    }

    /** getY */
    public int m_123342_() {
        return y;
    }

    /** getZ */
    public int m_123343_() {
        return z;
    }

    /** distManhattan */
    public int m_123333_(Vec3i other) {
        return Math.abs(other.m_123341_() - m_123341_()) + Math.abs(other.m_123342_() - m_123342_())
                + Math.abs(other.m_123343_() - m_123343_());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3i v)) return false;
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i o) {
        if (y != o.y) return Integer.compare(y, o.y);
        if (z != o.z) return Integer.compare(z, o.z);
        return Integer.compare(x, o.x);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    /** Sets the coordinates (for BlockPos.MutableBlockPos only). */
    protected void setCoordinates(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** distSqr: squared distance between the two block corners */
    public double m_123331_(Vec3i other) {
        double dx = m_123341_() - other.m_123341_();
        double dy = m_123342_() - other.m_123342_();
        double dz = m_123343_() - other.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }

    /** getX (readable name) */
    public int getX() {
        return m_123341_();
    }

    /** getY (readable name) */
    public int getY() {
        return m_123342_();
    }

    /** getZ (readable name) */
    public int getZ() {
        return m_123343_();
    }

    /** distSqr (readable name) */
    public double distSqr(Vec3i other) {
        return m_123331_(other);
    }

    /** closerThan(other, distance): whether the other position lies strictly within the distance */
    public boolean m_123314_(Vec3i other, double distance) {
        return m_123331_(other) < distance * distance;
    }
}
