// Stand-in for Minecraft's MemoryModuleType: a kind of memory a mob's brain can hold.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unlike Minecraft's, these memory kinds have no codec or registry entry, and toString gives the
 * bare name.
 */
public class MemoryModuleType<U> {
    /** ATTACK_TARGET */
    public static final MemoryModuleType<LivingEntity> f_26372_ = new MemoryModuleType<>("attack_target");
    /** HURT_BY_ENTITY */
    public static final MemoryModuleType<LivingEntity> f_26382_ = new MemoryModuleType<>("hurt_by_entity");
    /** ANGRY_AT */
    public static final MemoryModuleType<UUID> f_26334_ = new MemoryModuleType<>("angry_at");

    /** WALK_TARGET */
    public static final MemoryModuleType<WalkTarget> f_26370_ = new MemoryModuleType<>("walk_target");
    /** LOOK_TARGET */
    public static final MemoryModuleType<net.minecraft.world.entity.ai.behavior.PositionTracker> f_26371_ = new MemoryModuleType<>("look_target");

    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
