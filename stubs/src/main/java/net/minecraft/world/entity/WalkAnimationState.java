// Stand-in for Minecraft's WalkAnimationState: how fast a creature's limbs swing and how far they have swung.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** update(target speed, factor): the speed moves toward the target by the factor; the swing advances by the speed */
    public void m_267566_(float targetSpeed, float factor) {
        this.speedOld = speed;
        this.speed += (targetSpeed - speed) * factor;
        this.position += speed;
    }

    /** speed */
    public float m_267731_() {
        return speed;
    }

    /** speed(partialTick): interpolated from last update */
    public float m_267711_(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }

    /** position(partialTick): how far the limbs have swung */
    public float m_267590_(float partialTick) {
        return position - speed * (1.0F - partialTick);
    }
}
