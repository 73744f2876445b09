// Stand-in for Minecraft's PersistentEntitySectionManager: the level's store of entities loaded from chunk storage, indexed by UUID.
package net.minecraft.world.level.entity;

import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class PersistentEntitySectionManager<T extends Entity> {
    private final Level level;

    public PersistentEntitySectionManager(Level level) {
        this.level = level;
    }

    /** isLoaded(uuid): whether an entity with that UUID is held by the level's entity storage. */
    public boolean m_157550_(UUID id) {
        if (id == null) return false;
        for (Entity entity : level.entities()) {
            if (id.equals(entity.m_20148_()) && !entity.m_213877_()) return true;
        }
        return false;
    }

    /**
     * addLegacyChunkEntities: admits entities read from a chunk's storage. An instance the level
     * already holds is left as it is; any other goes through the level's normal admission (the
     * join event may refuse it).
     */
    public void m_157552_(Stream<T> entities) {
        entities.forEach(entity -> {
            if (entity == null || level.entities().contains(entity)) return;
            level.m_7967_(entity);
        });
    }
}
