// Stand-in for Minecraft's LookControl: where a mob wants to look; the stand-in records the point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob f_24937_;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private boolean lookAtRequested;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    /** setLookAt(point) */
    public void m_24964_(Vec3 point) {
        m_24946_(point.f_82479_, point.f_82480_, point.f_82481_);
    }

    /** setLookAt(entity): at the entity's eyes */
    public void m_148051_(Entity entity) {
        m_24946_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
    }

    /** setLookAt(entity, maxYawChange, maxPitchChange) */
    public void m_24960_(Entity entity, float maxYaw, float maxPitch) {
        m_148051_(entity);
    }

    /** setLookAt(x, y, z) */
    public void m_24946_(double x, double y, double z) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.lookAtRequested = true;
    }

    /** setLookAt(x, y, z, maxYawChange, maxPitchChange) */
    public void m_24950_(double x, double y, double z, float maxYaw, float maxPitch) {
        m_24946_(x, y, z);
    }

    /** isLookingAtTarget: a look-at was requested */
    public boolean m_186069_() {
        return lookAtRequested;
    }

    /** getWantedX */
    public double m_24969_() {
        return wantedX;
    }

    /** getWantedY */
    public double m_24970_() {
        return wantedY;
    }

    /** getWantedZ */
    public double m_24971_() {
        return wantedZ;
    }

    public void setLookAt(net.minecraft.world.entity.Entity entity, float maxYaw, float maxPitch) { m_24960_(entity, maxYaw, maxPitch); }
    public void setLookAt(double x, double y, double z) { m_24946_(x, y, z); }
}
