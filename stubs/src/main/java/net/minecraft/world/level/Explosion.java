// Stand-in for Minecraft's Explosion: where a blast is, what caused it and what it hits.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final Vec3 position;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource;
        this.position = new Vec3(x, y, z);
        this.radius = radius;
    }

    /** getDamageSource */
    public DamageSource m_46077_() {
        return damageSource;
    }

    /** getDirectSourceEntity: the entity that exploded (the TNT, the creeper...). */
    public Entity m_253049_() {
        return source;
    }

    /** getIndirectSourceEntity: the creature behind the blast, if any. */
    public LivingEntity m_252906_() {
        if (source instanceof LivingEntity living) {
            return living;
        }
        return damageSource != null && damageSource.m_7639_() instanceof LivingEntity living ? living : null;
    }

    /** Forge: the centre of the blast. */
    public Vec3 getPosition() {
        return position;
    }

    /** getToBlow: the blocks the blast will break. */
    public List<BlockPos> m_46081_() {
        return toBlow;
    }
}
