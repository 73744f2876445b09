// Stand-in for Minecraft's ClientLevel: the client-side world.
package net.minecraft.client.multiplayer;

import net.minecraft.core.particles.ParticleOptions;
import java.util.List;
import java.util.ArrayList;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level implements BlockAndTintGetter {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    private final List<ParticleOptions> particles = new ArrayList<>();

    /** addParticle(options, x, y, z, dx, dy, dz): the client spawns a particle; here it is kept in a list */
    public void m_7106_(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(options);
    }

    /** entitiesForRendering: the entities the client knows of */
    public Iterable<net.minecraft.world.entity.Entity> m_104735_() {
        return entities();
    }

    /** getGameTime (readable name) */
    public long getGameTime() {
        return m_46467_();
    }

    /** getEntity (readable name) */
    public net.minecraft.world.entity.Entity getEntity(int id) {
        return m_6815_(id);
    }

    /** clip (readable name) */
    public net.minecraft.world.phys.BlockHitResult clip(net.minecraft.world.level.ClipContext context) {
        return m_45547_(context);
    }

    /** entitiesForRendering (readable name) */
    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() {
        return m_104735_();
    }
}
