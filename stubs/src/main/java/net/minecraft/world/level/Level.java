// Stand-in for Minecraft's Level: a dimension with its game time and side.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.border.WorldBorder;

public abstract class Level {
    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** isClientSide */
    public boolean m_5776_() {
        return f_46443_;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    private final WorldBorder worldBorder = new WorldBorder();

    /** getMinBuildHeight */
    public int m_141937_() {
        return -64;
    }

    /** getMaxBuildHeight: one above the top block row. */
    public int m_151558_() {
        return 320;
    }

    /** getWorldBorder */
    public WorldBorder m_6857_() {
        return worldBorder;
    }

    private final java.util.List<Entity> entities = new java.util.ArrayList<>();

    /** addFreshEntity: puts a new entity into the level; true when it was added. */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entities.contains(entity)) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    /** Host use: the entities in this level. */
    public java.util.List<Entity> entities() {
        return entities;
    }

    /** isLoaded: whether the block's chunk is loaded (every in-height position is, in this stand-in). */
    public boolean m_46805_(BlockPos pos) {
        return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_();
    }

    private final RegistryAccess registryAccess = new RegistryAccess();

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }
}
