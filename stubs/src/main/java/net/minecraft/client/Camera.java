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
    public void m_90572_(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** rotation: the view's turn from yaw and pitch (it takes +z to the look direction); callers rotate by it. */
    public org.joml.Quaternionf m_253121_() {
        return new org.joml.Quaternionf().rotationYXZ((float) -Math.toRadians(yRot), (float) Math.toRadians(xRot), 0.0F);
    }

    /** getLookVector: unit forward vector */
    public Vector3f m_253058_() {
        return new Vector3f(0.0F, 0.0F, 1.0F).rotate(m_253121_());
    }

    /** getUpVector */
    public Vector3f m_253028_() {
        return new Vector3f(0.0F, 1.0F, 0.0F).rotate(m_253121_());
    }

    /** getLeftVector */
    public Vector3f m_252775_() {
        return new Vector3f(1.0F, 0.0F, 0.0F).rotate(m_253121_());
    }

    /** setPosition */
    public void m_90581_(Vec3 position) {
        this.position = position;
    }

    /** getPosition (readable name) */
    public Vec3 getPosition() {
        return m_90583_();
    }

    /** rotation (readable name) */
    public org.joml.Quaternionf rotation() {
        return m_253121_();
    }

    private net.minecraft.world.entity.Entity entity;
    private boolean detached;

    /** getEntity: the entity the view follows */
    public net.minecraft.world.entity.Entity m_90592_() {
        return entity;
    }

    /** isDetached: true in third-person view */
    public boolean m_90594_() {
        return detached;
    }
}
