// Stand-in for Minecraft's Entity: identity, level and the Forge persistent data of a world object.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final EntityType<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    private Level level;
    protected UUID uuid = UUID.randomUUID();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** getStringUUID */
    public String m_20149_() {
        return uuid.toString();
    }

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** getName */
    public Component m_7755_() {
        return Component.m_237113_(getClass().getSimpleName());
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
    }
}
