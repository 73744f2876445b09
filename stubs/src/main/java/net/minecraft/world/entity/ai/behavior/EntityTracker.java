// Stand-in for Minecraft's EntityTracker: tracks an entity's position (at eye height when asked).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Lacks Minecraft's isVisibleBy, which asks whether the viewer can see this entity.
 */
public class EntityTracker implements PositionTracker {
    private final Entity entity;
    private final boolean trackEyeHeight;

    public EntityTracker(Entity entity, boolean trackEyeHeight) {
        this.entity = entity;
        this.trackEyeHeight = trackEyeHeight;
    }

    @Override
    public Vec3 m_7024_() {
        return trackEyeHeight ? entity.m_146892_() : entity.m_20182_();
    }

    @Override
    public BlockPos m_6675_() {
        return entity.m_20183_();
    }

    /** getEntity */
    public Entity m_147481_() {
        return entity;
    }
}
