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

    /** getKey: the registry name of the type; the type registry is a defaulted one, so an unregistered type answers its default, minecraft:pig */
    public static net.minecraft.resources.ResourceLocation m_20613_(EntityType<?> type) {
        net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key != null) {
            return key;
        }
        // The stand-in's vanilla types are not in the registry: they go by the name of the constant that holds them.
        for (java.lang.reflect.Field field : EntityType.class.getFields()) {
            try {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.get(null) == type) {
                    return new net.minecraft.resources.ResourceLocation("minecraft", field.getName().toLowerCase(java.util.Locale.ROOT));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return new net.minecraft.resources.ResourceLocation("minecraft", "pig");
    }

    /** LIGHTNING_BOLT */
    public static final EntityType<LightningBolt> f_20465_ = new EntityType<>(LightningBolt::new);
    /** SMALL_FIREBALL */
    public static final EntityType<net.minecraft.world.entity.projectile.SmallFireball> f_20527_ =
            new EntityType<>(net.minecraft.world.entity.projectile.SmallFireball::new);
    /** ARMOR_STAND */
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> f_20529_ =
            new EntityType<>(net.minecraft.world.entity.decoration.ArmorStand::new);
    /** A plain humanoid mob type (the tianku renderer's fallback; the stand-in makes a zombie). */
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20524_ =
            new EntityType<>(net.minecraft.world.entity.monster.Zombie::new);
    /** ZOMBIE (0.6 wide, 1.95 tall) */
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20501_ =
            Builder.<net.minecraft.world.entity.monster.Zombie>m_20704_(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20712_("zombie");
    /** VILLAGER */
    public static final EntityType<net.minecraft.world.entity.npc.Villager> f_20492_ =
            new EntityType<>(net.minecraft.world.entity.npc.Villager::new);
    /** COW (0.9 wide, 1.4 tall) */
    public static final EntityType<net.minecraft.world.entity.animal.Cow> f_20557_ =
            Builder.<net.minecraft.world.entity.animal.Cow>m_20704_(net.minecraft.world.entity.animal.Cow::new, MobCategory.CREATURE)
                    .m_20699_(0.9F, 1.4F).m_20712_("cow");
    /** HUSK (0.6 wide, 1.95 tall) */
    public static final EntityType<net.minecraft.world.entity.monster.Husk> f_20458_ =
            Builder.<net.minecraft.world.entity.monster.Husk>m_20704_(net.minecraft.world.entity.monster.Husk::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20712_("husk");
    /** RABBIT */
    public static final EntityType<net.minecraft.world.entity.animal.Rabbit> f_20517_ =
            new EntityType<>(net.minecraft.world.entity.animal.Rabbit::new);
    /** PIG */
    public static final EntityType<net.minecraft.world.entity.animal.Pig> f_20510_ =
            new EntityType<>(net.minecraft.world.entity.animal.Pig::new);
    /** PHANTOM */
    public static final EntityType<net.minecraft.world.entity.monster.Phantom> f_20509_ =
            new EntityType<>(net.minecraft.world.entity.monster.Phantom::new);
    /** CREEPER */
    public static final EntityType<net.minecraft.world.entity.monster.Creeper> f_20558_ =
            new EntityType<>(net.minecraft.world.entity.monster.Creeper::new);
    /** IRON_GOLEM */
    public static final EntityType<net.minecraft.world.entity.animal.IronGolem> f_20460_ =
            new EntityType<>(net.minecraft.world.entity.animal.IronGolem::new);
    /** HORSE */
    public static final EntityType<net.minecraft.world.entity.animal.horse.Horse> f_20457_ =
            new EntityType<>(net.minecraft.world.entity.animal.horse.Horse::new);
    /** BLAZE */
    public static final EntityType<net.minecraft.world.entity.monster.Blaze> f_20551_ =
            new EntityType<>(net.minecraft.world.entity.monster.Blaze::new);
    /** SILVERFISH */
    public static final EntityType<net.minecraft.world.entity.monster.Silverfish> f_20523_ =
            new EntityType<>(net.minecraft.world.entity.monster.Silverfish::new);
    /** PIGLIN */
    public static final EntityType<net.minecraft.world.entity.monster.piglin.Piglin> f_20511_ =
            new EntityType<>(net.minecraft.world.entity.monster.piglin.Piglin::new);
    /** WOLF */
    public static final EntityType<net.minecraft.world.entity.animal.Wolf> f_20499_ =
            new EntityType<>(net.minecraft.world.entity.animal.Wolf::new);
    /** BOAT */
    public static final EntityType<net.minecraft.world.entity.vehicle.Boat> f_20552_ =
            new EntityType<>(net.minecraft.world.entity.vehicle.Boat::new);
    /** VEX */
    public static final EntityType<net.minecraft.world.entity.monster.Vex> f_20491_ =
            new EntityType<>(net.minecraft.world.entity.monster.Vex::new);
    /** HOPPER_MINECART */
    public static final EntityType<net.minecraft.world.entity.vehicle.MinecartHopper> f_20473_ =
            new EntityType<>(net.minecraft.world.entity.vehicle.MinecartHopper::new);
    /** A vanilla mob taller than a player (the stand-in makes a zombie 2.9 blocks tall). */
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20566_ =
            Builder.<net.minecraft.world.entity.monster.Zombie>m_20704_(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 2.9F).m_20712_("tall_monster");
    /** COW (readable name of f_20557_) */
    public static final EntityType<net.minecraft.world.entity.animal.Cow> COW = f_20557_;

    /** is(tag): the type is bound to the tag */
    public boolean m_204039_(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        return tag.contains(this);
    }

    /** isBlockDangerous: the stand-in knows no harmful blocks */
    public boolean m_20630_(net.minecraft.world.level.block.state.BlockState state) {
        return false;
    }

    /** getDescription: the type's name */
    public net.minecraft.network.chat.Component m_20676_() {
        return net.minecraft.network.chat.Component.m_237115_(m_20675_());
    }

    /** getDescriptionId: "entity.<namespace>.<path>" from the registry name */
    public String m_20675_() {
        net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(this);
        return key == null ? "entity.unknown" : "entity." + key.m_135827_() + "." + key.m_135815_();
    }

    /** getDefaultLootTable: "<namespace>:entities/<path>" */
    public net.minecraft.resources.ResourceLocation m_20677_() {
        net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(this);
        return key == null ? new net.minecraft.resources.ResourceLocation("minecraft", "empty")
                : new net.minecraft.resources.ResourceLocation(key.m_135827_(), "entities/" + key.m_135815_());
    }

    /** builtInRegistryHolder: this type, held */
    public net.minecraft.core.Holder.Reference<EntityType<?>> m_204041_() {
        net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(this);
        return new net.minecraft.core.Holder.Reference<>(key == null ? null
                : net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256939_, key), this);
    }

    /** loadEntityRecursive(tag, level, then): makes the entity named by the tag's "id", loads it, and hands it on */
    public static Entity m_20645_(net.minecraft.nbt.CompoundTag tag, net.minecraft.world.level.Level level,
                                  java.util.function.Function<Entity, Entity> then) {
        if (!tag.m_128441_("id")) {
            return null;
        }
        EntityType<?> type = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(
                new net.minecraft.resources.ResourceLocation(tag.m_128461_("id")));
        if (type == null) type = vanillaByKey(new net.minecraft.resources.ResourceLocation(tag.m_128461_("id")));
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity == null) {
            return null;
        }
        entity.m_20258_(tag);
        Entity loaded = then.apply(entity);
        // The riders saved inside the vehicle are loaded and seated on it again.
        if (loaded != null && tag.m_128425_("Passengers", 9)) {
            net.minecraft.nbt.ListTag passengers = tag.m_128437_("Passengers", 10);
            for (int i = 0; i < passengers.size(); i++) {
                Entity rider = m_20645_(passengers.m_128728_(i), level, then);
                if (rider != null) rider.m_7998_(loaded, true);
            }
        }
        return loaded;
    }

    public T create(net.minecraft.world.level.Level level) { return m_20615_(level); }
    public static Entity loadEntityRecursive(net.minecraft.nbt.CompoundTag tag, net.minecraft.world.level.Level level,
                                             java.util.function.Function<Entity, Entity> then) { return m_20645_(tag, level, then); }
    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) { return m_204039_(tag); }

    /** ARROW (0.5 wide, 0.5 tall) */
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ =
            Builder.<net.minecraft.world.entity.projectile.Arrow>m_20704_(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F).m_20712_("arrow");

    /** TNT: primed TNT (0.98 wide, 0.98 tall) */
    public static final EntityType<net.minecraft.world.entity.item.PrimedTnt> f_20515_ =
            Builder.<net.minecraft.world.entity.item.PrimedTnt>m_20704_(net.minecraft.world.entity.item.PrimedTnt::new, MobCategory.MISC)
                    .m_20699_(0.98F, 0.98F).m_20712_("tnt");

    static {
        // The two the operator's /summon names (minecraft:arrow, minecraft:tnt) are in the type registry, as the game's are.
        net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.register(new net.minecraft.resources.ResourceLocation("minecraft", "arrow"), f_20548_);
        net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.register(new net.minecraft.resources.ResourceLocation("minecraft", "tnt"), f_20515_);
    }

    /** FALLING_BLOCK */
    public static final EntityType<net.minecraft.world.entity.item.FallingBlockEntity> f_20450_ =
            new EntityType<>(net.minecraft.world.entity.item.FallingBlockEntity::new);

    /** getAABB (readable name): the type's box standing at the point (feet centre) */
    public net.minecraft.world.phys.AABB getAABB(double x, double y, double z) {
        double half = m_20678_() / 2.0D;
        return new net.minecraft.world.phys.AABB(x - half, y, z - half, x + half, y + m_20679_(), z + half);
    }

    /** spawn (readable name): makes an entity of this type at the block (feet at its bottom centre), finalizes a mob with
     *  the tag as its spawn data, and adds it to the level; null when the type makes none or the level refuses it */
    public T spawn(net.minecraft.server.level.ServerLevel level, net.minecraft.nbt.CompoundTag tag,
            java.util.function.Consumer<T> configure, net.minecraft.core.BlockPos pos, MobSpawnType reason,
            boolean alignToBottom, boolean invertY) {
        T entity = m_20615_(level);
        if (entity == null) return null;
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // As the game's create: a mob is finalized for the spawn's reason (with the tag) before it is configured.
        if (entity instanceof Mob mob) mob.m_6518_(level, level.m_6436_(mob.m_20183_()), reason, null, tag);
        if (configure != null) configure.accept(entity);
        return level.m_7967_(entity) ? entity : null;
    }

    /** clientTrackingRange: how far (in chunks) clients are sent entities of this type */
    public int m_20681_() {
        return clientTrackingRange;
    }

    /** getDimensions: the size of entities of this type */
    public EntityDimensions m_20680_() {
        return EntityDimensions.m_20395_(width, height);
    }
    /** AREA_EFFECT_CLOUD */
    public static final EntityType<AreaEffectCloud> f_20476_ = new EntityType<>(AreaEffectCloud::new);

    /** updateInterval: how many server ticks pass between two tracker updates of the entity */
    public int m_20682_() {
        return updateInterval;
    }

    /** trackDeltas: whether the tracker sends the entity's velocity changes (the stand-in's types always do) */
    public boolean m_20683_() {
        return true;
    }

    /** ITEM (readable name): the kind of an item stack lying in the world (ItemEntity) */
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = new EntityType<>();

    private net.minecraft.world.entity.ai.attributes.AttributeSupplier defaultAttributes;

    /** Host use: the attribute base values the mods gave this type in EntityAttributeCreationEvent (null when none). */
    public net.minecraft.world.entity.ai.attributes.AttributeSupplier defaultAttributes() {
        return defaultAttributes;
    }

    /** Host use: keeps the type's attribute base values (the host fires EntityAttributeCreationEvent at load). */
    public void setDefaultAttributes(net.minecraft.world.entity.ai.attributes.AttributeSupplier attributes) {
        this.defaultAttributes = attributes;
    }

    /** A stand-in vanilla type (unregistered, held by a constant) by the id m_20613_ gives it; null for any other id. */
    static EntityType<?> vanillaByKey(net.minecraft.resources.ResourceLocation id) {
        for (java.lang.reflect.Field field : EntityType.class.getFields()) {
            try {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof EntityType<?> type
                        && net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type) == null && id.equals(m_20613_(type))) {
                    return type;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
