// Stand-in for Minecraft's CollisionContext: who is asking for a collision shape (nobody, or an entity).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    /** empty: a context with no entity. */
    static CollisionContext m_82749_() {
        return EntityCollisionContext.EMPTY;
    }

    /** of: the context of an entity. */
    static CollisionContext m_82750_(Entity entity) {
        return new EntityCollisionContext(entity);
    }
}
