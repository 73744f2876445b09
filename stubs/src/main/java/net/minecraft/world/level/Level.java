// Stand-in for Minecraft's Level: a dimension with its game time and side.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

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
}
