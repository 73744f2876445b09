// Stand-in for Minecraft's AreaEffectCloud: a lingering cloud that gives its effects to creatures inside.
package net.minecraft.world.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    private LivingEntity owner;

    /** setOwner: the creature the cloud came from */
    public void m_19718_(LivingEntity owner) {
        this.owner = owner;
    }

    /** getOwner: the creature the cloud came from, or null */
    public LivingEntity m_19749_() {
        return owner;
    }
}
