// Stand-in for Minecraft's Camera: where the view sits and looks.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** getXRot: pitch in degrees */
    public float m_90589_() {
        return xRot;
    }

    /** getYRot: yaw in degrees */
    public float m_90590_() {
        return yRot;
    }

    /** setRotation(yRot, xRot) */
    protected void m_90572_(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** getLookVector: unit forward vector from yaw and pitch */
    public Vector3f m_253121_() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        return new Vector3f((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch)));
    }
}
