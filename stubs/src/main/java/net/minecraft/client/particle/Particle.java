// Stand-in for Minecraft's Particle: a client-side effect at a position in a level; its light comes from the level renderer.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
    private final ClientLevel level;
    private final double x;
    private final double y;
    private final double z;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getLightColor: packed light where the particle is */
    protected int m_6355_(float partialTick) {
        return LevelRenderer.m_109541_(level, BlockPos.m_274446_(new Vec3(x, y, z)));
    }
}
