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

    private MobCategory category;
    private float width;
    private float height;
    private int clientTrackingRange;
    private int updateInterval;
    private boolean fireImmune;
    private boolean serialize = true;
    private boolean summonable = true;
    private String builtId;

    /** getCategory */
    public MobCategory m_20674_() {
        return category;
    }

    /** getWidth */
    public float m_20678_() {
        return width;
    }

    /** getHeight */
    public float m_20679_() {
        return height;
    }

    /** fireImmune */
    public boolean m_20672_() {
        return fireImmune;
    }

    /** Builds an entity type: factory, category, size, tracking values and flags, named at build time. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private boolean fireImmune;
        private boolean serialize = true;
        private boolean summonable = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of: a builder for entities made by the factory, in the category */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized: the entity's width and height */
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** clientTrackingRange: how far (in chunks) clients are sent this entity */
        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /** updateInterval: ticks between position updates sent to clients */
        public Builder<T> m_20717_(int ticks) {
            this.updateInterval = ticks;
            return this;
        }

        /** fireImmune: the entity does not burn */
        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        /** noSave: entities of this type are not saved with the chunk */
        public Builder<T> m_20698_() {
            this.serialize = false;
            return this;
        }

        /** noSummon: the type cannot be summoned by command */
        public Builder<T> m_20716_() {
            this.summonable = false;
            return this;
        }

        /** build: the entity type (the id is the registry name it is built for) */
        public EntityType<T> m_20712_(String id) {
            EntityType<T> type = new EntityType<>(factory);
            type.category = category;
            type.width = width;
            type.height = height;
            type.clientTrackingRange = clientTrackingRange;
            type.updateInterval = updateInterval;
            type.fireImmune = fireImmune;
            type.serialize = serialize;
            type.summonable = summonable;
            type.builtId = id;
            return type;
        }
    }

    /** getKey: the registry name of the type (null when it is not registered) */
    public static net.minecraft.resources.ResourceLocation m_20613_(EntityType<?> type) {
        return net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type);
    }
}
