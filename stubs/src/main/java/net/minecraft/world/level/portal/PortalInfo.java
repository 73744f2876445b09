// Stand-in for Minecraft's PortalInfo: where an entity comes out of a dimension change (position, motion, rotation).
package net.minecraft.world.level.portal;

import net.minecraft.world.phys.Vec3;

public class PortalInfo {
    /** pos */
    public final Vec3 f_77676_;
    /** speed */
    public final Vec3 f_77677_;
    /** yRot */
    public final float f_77678_;
    /** xRot */
    public final float f_77679_;

    public PortalInfo(Vec3 pos, Vec3 speed, float yRot, float xRot) {
        this.f_77676_ = pos;
        this.f_77677_ = speed;
        this.f_77678_ = yRot;
        this.f_77679_ = xRot;
    }
}
