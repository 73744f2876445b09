// Stand-in for Minecraft's EntityType: the kind of an entity.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
    /** PLAYER: players are made by the server, not by create */
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = new EntityType<>();

    private final EntityFactory<T> factory;

    public EntityType() {
        this(null);
    }

    public EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    /** create: a new entity of this type in the level, or null when this type has no factory */
    public T m_20615_(net.minecraft.world.level.Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /** Makes an entity of a type in a level (the constructor of the entity class, as a method reference). */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, net.minecraft.world.level.Level level);
    }

    /** getKey: the registry name of the type (null when it is not registered) */
    public static net.minecraft.resources.ResourceLocation m_20613_(EntityType<?> type) {
        return net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type);
    }
}
