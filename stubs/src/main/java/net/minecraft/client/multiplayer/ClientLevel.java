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

    /** Host use: the client's own block entities by position, made from what the server sent (host.HostClient keeps them). */
    public final java.util.Map<Long, net.minecraft.world.level.block.entity.BlockEntity> clientBlockEntities = new java.util.HashMap<>();

    /** getBlockEntity: the client's own block entity at the position (the server's reach the client as copies), or null */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity m_7702_(net.minecraft.core.BlockPos pos) {
        return clientBlockEntities.get(pos.m_121878_());
    }

    /** getRecipeManager: the recipes the server sends the client when it joins (its level's, in one process) */
    @Override
    public net.minecraft.world.item.crafting.RecipeManager m_7465_() {
        return blockView != null ? blockView.m_7465_() : super.m_7465_();
    }

    /** setGameTime: the client's clock, as the server tells it */
    public void m_104637_(long time) {
        this.gameTime = time;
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

    /** addParticle (readable name) */
    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        m_7106_(options, x, y, z, dx, dy, dz);
    }

    private final List<net.minecraft.sounds.SoundEvent> localSounds = new ArrayList<>();

    /** playLocalSound(x, y, z, sound, source, volume, pitch, distanceDelay): heard only by this client; kept in a list here */
    public void m_7785_(double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
        localSounds.add(sound);
    }

    /** players: the client players in this level */
    @Override
    public List<net.minecraft.client.player.AbstractClientPlayer> m_6907_() {
        List<net.minecraft.client.player.AbstractClientPlayer> players = new ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : entities()) {
            if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    private final java.util.Set<Long> loadedChunks = new java.util.HashSet<>();

    /** onChunkLoaded: the chunk at this position joined the client world */
    public void m_171649_(net.minecraft.world.level.ChunkPos pos) {
        loadedChunks.add(pos.m_45588_());
    }

    /** unload: the chunk left the client world */
    public void m_104665_(net.minecraft.world.level.chunk.LevelChunk chunk) {
        loadedChunks.remove(chunk.m_7697_().m_45588_());
    }
}
