// Stand-in for Minecraft's BlockBehaviour: the shared base of blocks (properties, rotate/mirror hooks) and of block states.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** rotate: the state turned by a rotation (unchanged unless a block says otherwise). */
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    /** mirror: the state flipped by a mirror (unchanged unless a block says otherwise). */
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    /** getCollisionShape: what entities bump into (nothing for air, a fluid block or a block built without collision, the block's outline shape otherwise, unless a block says so). */
    public net.minecraft.world.phys.shapes.VoxelShape m_5939_(BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        // A waterlogged block keeps its shape; only the fluid's own block lets entities through.
        return state.m_60795_() || !properties.hasCollision || !state.m_60819_().m_76178_() && !state.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61362_)
                ? net.minecraft.world.phys.shapes.Shapes.m_83040_()
                : m_5940_(state, level, pos, context);
    }

    /** getShape: the outline shape (a full cube unless a block says otherwise) */
    public net.minecraft.world.phys.shapes.VoxelShape m_5940_(BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        return net.minecraft.world.phys.shapes.Shapes.m_83144_();
    }

    /** tick: a scheduled block tick (nothing happens unless a block says otherwise) */
    public void m_213897_(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.util.RandomSource random) {
    }

    /** canSurvive: whether the state may stay at the position (always, unless a block says otherwise) */
    public boolean m_7898_(BlockState state, net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        return true;
    }

    /** randomTick: a random block tick (nothing happens unless a block says otherwise) */
    public void m_213898_(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.util.RandomSource random) {
    }

    /** onProjectileHit: a projectile struck this block (nothing happens unless a block says otherwise) */
    public void m_5581_(net.minecraft.world.level.Level level, BlockState state,
            net.minecraft.world.phys.BlockHitResult hit, net.minecraft.world.entity.projectile.Projectile projectile) {
    }

    /** getRenderShape */
    public net.minecraft.world.level.block.RenderShape m_7514_(BlockState state) {
        return net.minecraft.world.level.block.RenderShape.MODEL;
    }

    /** use: a player right-clicked the block; a plain block passes. */
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** use (readable name of m_6227_). */
    public net.minecraft.world.InteractionResult use(BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return m_6227_(state, level, pos, player, hand, hit);
    }

    /** onRemove: the state at the position was replaced by another; a different block takes the old block entity away. */
    public void m_6810_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            BlockState newState, boolean moved) {
        if (state.m_60734_() != newState.m_60734_()) {
            level.m_46747_(pos);
        }
    }

    /** onPlace: the state was set at the position. */
    public void m_6807_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            BlockState oldState, boolean moved) {
    }

    /** updateShape: the state after a neighbour changed (unchanged unless a block says otherwise). */
    public BlockState m_7417_(BlockState state, net.minecraft.core.Direction direction, BlockState neighborState,
            net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.core.BlockPos neighborPos) {
        return state;
    }

    /** isRandomlyTicking: whether random ticks reach the state (as the block's properties say). */
    public boolean m_6724_(BlockState state) {
        return properties.randomTicks;
    }

    /**
     * getDrops: what breaking the state drops: a roll of the block's loot table (NS:blocks/NAME) from the data packs,
     * given the state; a block with no table there drops its own item.
     */
    public java.util.List<net.minecraft.world.item.ItemStack> m_49635_(BlockState state,
            net.minecraft.world.level.storage.loot.LootParams.Builder builder) {
        net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        net.minecraft.world.level.storage.loot.LootTable table = key == null || builder.m_287258_() == null
                ? net.minecraft.world.level.storage.loot.LootTable.f_79105_ : builder.m_287258_().m_7654_().m_278653_()
                .m_278676_(new net.minecraft.resources.ResourceLocation(key.m_135827_(), "blocks/" + key.m_135815_()));
        if (table != net.minecraft.world.level.storage.loot.LootTable.f_79105_) {
            return table.m_287214_(builder.m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81461_, state)
                    .m_287235_(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.f_81421_), 0L);
        }
        java.util.List<net.minecraft.world.item.ItemStack> drops = new java.util.ArrayList<>();
        net.minecraft.world.item.Item item = state.m_60734_().m_5456_();
        if (item != null) drops.add(new net.minecraft.world.item.ItemStack(item));
        return drops;
    }

    /** isPathfindable: whether a mob may path through (blocks that do not block motion). */
    public boolean m_7357_(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.pathfinder.PathComputationType type) {
        return !state.m_280555_();
    }

    /** skipRendering: a face hidden by the neighbour (client drawing; never for the stand-in). */
    public boolean m_6104_(BlockState state, BlockState adjacentState, net.minecraft.core.Direction direction) {
        return false;
    }

    /** getVisualShape: the shape drawn (the collision shape unless a block says otherwise). */
    public net.minecraft.world.phys.shapes.VoxelShape m_5909_(BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        return m_5939_(state, level, pos, context);
    }

    /** getOcclusionShape: the shape that hides neighbours' faces (the outline shape). */
    public net.minecraft.world.phys.shapes.VoxelShape m_7952_(BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos) {
        return m_5940_(state, level, pos, net.minecraft.world.phys.shapes.CollisionContext.m_82749_());
    }

    /** getInteractionShape: extra shape for clicks (none). */
    public net.minecraft.world.phys.shapes.VoxelShape m_7947_(BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos) {
        return net.minecraft.world.phys.shapes.Shapes.m_83040_();
    }

    /** canBeReplaced(fluid): whether a flowing fluid may wash the state away (those that can be built over). */
    public boolean m_5946_(BlockState state, net.minecraft.world.level.material.Fluid fluid) {
        return state.m_247087_();
    }

    /** getShadeBrightness: light shading of the block's faces (1 for blocks that are not full cubes, as drawn). */
    public float m_7749_(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return state.m_60838_(level, pos) ? 0.2F : 1.0F;
    }

    /** propagatesSkylightDown: whether sky light passes through unchanged. */
    public boolean m_7420_(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return !state.m_60838_(level, pos);
    }

    /** getLightBlock: how much light the state absorbs (15 for full opaque cubes, else 0). */
    public int m_7753_(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return state.m_60838_(level, pos) ? 15 : 0;
    }

    /** attack: a player hit the block (nothing happens unless a block says otherwise). */
    public void m_6256_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.player.Player player) {
    }

    /** entityInside: an entity is inside the block's space (nothing happens unless a block says otherwise). */
    public void m_7892_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.Entity entity) {
    }

    /** getFluidState: the fluid the state holds (water and lava blocks, by their registry name, hold theirs; all others none). */
    public net.minecraft.world.level.material.FluidState m_5888_(BlockState state) {
        Block owner = state.m_60734_();
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistry
                .of(net.minecraft.core.registries.Registries.f_256747_).getKey(owner);
        if (id != null && id.m_135815_().equals("water")) {
            return net.minecraft.world.level.material.Fluids.f_76193_.defaultFluidState();
        }
        if (id != null && id.m_135815_().equals("lava")) {
            return net.minecraft.world.level.material.Fluids.f_76195_.defaultFluidState();
        }
        return net.minecraft.world.level.material.FluidState.EMPTY;
    }

    /** How a block is built. */
    public static class Properties {
        /** of: fresh default properties. */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** copy: the properties of an existing block. */
        public static Properties m_60926_(BlockBehaviour block) {
            Properties copy = new Properties();
            Properties from = block.properties;
            if (from != null) {
                copy.destroyTime = from.destroyTime;
                copy.explosionResistance = from.explosionResistance;
                copy.soundType = from.soundType;
                copy.canOcclude = from.canOcclude;
                copy.randomTicks = from.randomTicks;
                copy.lightEmission = from.lightEmission;
                copy.m60988 = from.m60988;
                copy.redstoneConductor = from.redstoneConductor;
                copy.suffocating = from.suffocating;
                copy.hasCollision = from.hasCollision;
            }
            return copy;
        }

        /** How long the block takes to break. */
        public float destroyTime;
        /** How well the block stands explosions. */
        public float explosionResistance;
        /** The sounds of the block. */
        public net.minecraft.world.level.block.SoundType soundType = net.minecraft.world.level.block.SoundType.f_56742_;
        /** Whether the block hides its neighbours' faces. */
        public boolean canOcclude = true;
        /** Whether random ticks reach the block. */
        public boolean randomTicks;
        /** The light the block gives, by state. */
        public java.util.function.ToIntFunction<BlockState> lightEmission = state -> 0;
        /** Whether entities bump into the block. */
        public boolean hasCollision = true;
        /** The flag set by m_60988_. */
        public boolean m60988;

        /** strength: break time and explosion resistance */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        /** strength: one value for break time and explosion resistance */
        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        /** sound */
        public Properties m_60918_(net.minecraft.world.level.block.SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        /** noCollission: entities pass through the block, which hides no neighbour faces either */
        public Properties m_60910_() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        /** noOcclusion: the block does not hide its neighbours' faces */
        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        /** lightLevel: the light the block gives, by state */
        public Properties m_60953_(java.util.function.ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        /** isRedstoneConductor: which states pass redstone power through */
        public Properties m_60960_(StatePredicate test) {
            this.redstoneConductor = test;
            return this;
        }

        /** isSuffocating: which states suffocate entities inside them */
        public Properties m_60971_(StatePredicate test) {
            this.suffocating = test;
            return this;
        }

        /** randomTicks: random ticks reach the block */
        public Properties m_60977_() {
            this.randomTicks = true;
            return this;
        }

        /** Which states pass redstone power through (null: the full solid ones). */
        public StatePredicate redstoneConductor;
        /** Which states suffocate entities inside them (null: the full solid ones). */
        public StatePredicate suffocating;



        /** Sets a further flag on the properties (its meaning is not told by the callers). */
        public Properties m_60988_() {
            this.m60988 = true;
            return this;
        }
    }

    /** A test on a state at a position in a view. */
    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos);
    }

    /** The behaviour shared by every block state. */
    public abstract static class BlockStateBase {
        private final Block owner;

        protected BlockStateBase(Block owner) {
            this.owner = owner;
        }

        // Property values of this state; states of one block with equal values are one shared object.
        private java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values = java.util.Map.of();
        private static final java.util.Map<Block, java.util.Map<java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>>, BlockState>> INTERNED =
                new java.util.IdentityHashMap<>();

        /** Host use: the shared state of the block with exactly these property values. */
        public static BlockState intern(Block block, java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
            synchronized (INTERNED) {
                java.util.Map<java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>>, BlockState> states =
                        INTERNED.computeIfAbsent(block, b -> new java.util.HashMap<>());
                BlockState state = states.get(values);
                if (state == null) {
                    state = new BlockState(block);
                    ((BlockStateBase) state).values = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(values));
                    states.put(((BlockStateBase) state).values, state);
                }
                return state;
            }
        }

        /** getProperties: the properties this state has values for. */
        public java.util.Collection<net.minecraft.world.level.block.state.properties.Property<?>> m_61147_() {
            return values.keySet();
        }

        /** getCollisionShape */
        public net.minecraft.world.phys.shapes.VoxelShape m_60742_(net.minecraft.world.level.BlockGetter level,
                net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
            return owner.m_5939_((BlockState) this, level, pos, context);
        }

        /** getDestroySpeed: how long the block takes to break (from its properties) */
        public float m_60800_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
            return owner.properties.destroyTime;
        }

        /** randomTick: the block's random tick */
        public void m_222972_(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
                net.minecraft.util.RandomSource random) {
            owner.m_213898_((BlockState) this, level, pos, random);
        }

        /** isRandomlyTicking */
        public boolean m_60823_() {
            return owner.m_6724_((BlockState) this);
        }

        /** updateNeighbourShapes: the neighbours are told of this state (the stand-in's blocks do not react) */
        public void m_60701_(net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, int flags) {
        }

        /** getSignal: weak redstone power given to the side (the stand-in's blocks give none) */
        public int m_60746_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
                net.minecraft.core.Direction direction) {
            return 0;
        }

        /** getDirectSignal: strong redstone power given to the side (none) */
        public int m_60775_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
                net.minecraft.core.Direction direction) {
            return 0;
        }

        /** Forge: whether power reaching this block passes on through it (as the properties say; solid cubes by default) */
        public boolean shouldCheckWeakPower(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos,
                net.minecraft.core.Direction side) {
            StatePredicate test = owner.properties.redstoneConductor;
            return test != null ? test.test((BlockState) this, level, pos) : m_60838_(level, pos);
        }

        /** getMapColor: nothing for air, else the stand-in's one grey */
        public net.minecraft.world.level.material.MapColor m_284242_(net.minecraft.world.level.BlockGetter level,
                net.minecraft.core.BlockPos pos) {
            return m_60795_() ? net.minecraft.world.level.material.MapColor.f_283808_ : net.minecraft.world.level.material.MapColor.GREY;
        }

        /** getSoundType */
        public net.minecraft.world.level.block.SoundType m_60827_() {
            return owner.properties.soundType;
        }

        /** Forge getSoundType at a position, for an entity */
        public net.minecraft.world.level.block.SoundType getSoundType(net.minecraft.world.level.LevelReader level,
                net.minecraft.core.BlockPos pos, net.minecraft.world.entity.Entity entity) {
            return m_60827_();
        }

        /** Forge: whether the entity may break the block (always) */
        public boolean canEntityDestroy(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
                net.minecraft.world.entity.Entity entity) {
            return true;
        }

        /** canBeReplaced(context): a placement may put its block here */
        public boolean m_60629_(net.minecraft.world.item.context.BlockPlaceContext context) {
            return m_247087_();
        }

        /** Whether the state is a full solid block that holds up what stands on it. */
        public boolean m_60804_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
            return m_60838_(level, pos);
        }

        /** isSuffocating: as the block's properties say (full solid blocks by default) */
        public boolean m_60828_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
            StatePredicate test = owner.properties.suffocating;
            return test != null ? test.test((BlockState) this, level, pos) : m_60838_(level, pos);
        }

        /** isSolid: blocks motion */
        public boolean m_280296_() {
            return m_280555_();
        }

        /** getShape: the outline shape */
        public net.minecraft.world.phys.shapes.VoxelShape m_60808_(net.minecraft.world.level.BlockGetter level,
                net.minecraft.core.BlockPos pos) {
            return owner.m_5940_((BlockState) this, level, pos, net.minecraft.world.phys.shapes.CollisionContext.m_82749_());
        }

        /** getShape(level, pos, context): the outline shape as the context sees it */
        public net.minecraft.world.phys.shapes.VoxelShape m_60651_(net.minecraft.world.level.BlockGetter level,
                net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
            return owner.m_5940_((BlockState) this, level, pos, context);
        }

        /** use: the player right-clicks this block (the block decides) */
        public net.minecraft.world.InteractionResult m_60664_(net.minecraft.world.level.Level level,
                net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
                net.minecraft.world.phys.BlockHitResult hit) {
            return owner.m_6227_((BlockState) this, level, hit.m_82425_(), player, hand, hit);
        }

        /** getPistonPushReaction: how a piston treats this block (the block decides) */
        public net.minecraft.world.level.material.PushReaction m_60811_() {
            return m_60734_().getPistonPushReaction((BlockState) this);
        }

        /** canOcclude (from the block's properties) */
        public boolean m_60815_() {
            return owner.properties.canOcclude && !m_60795_();
        }

        /** requiresCorrectToolForDrops (no block of the stand-in asks for a tool) */
        public boolean m_60834_() {
            return false;
        }

        /** rotate (readable name). */
        public BlockState rotate(net.minecraft.world.level.block.Rotation rotation) {
            return m_60717_(rotation);
        }

        /** getBlock (readable name). */
        public Block getBlock() {
            return m_60734_();
        }

        /** isAir (readable name). */
        public boolean isAir() {
            return m_60795_();
        }

        /** is(block) (readable name). */
        public boolean is(Block block) {
            return m_60713_(block);
        }

        /** is(tag) (readable name). */
        public boolean is(net.minecraft.tags.TagKey<Block> tag) {
            return m_204336_(tag);
        }

        /** getValue (readable name). */
        public <T extends Comparable<T>> T getValue(net.minecraft.world.level.block.state.properties.Property<T> property) {
            return m_61143_(property);
        }

        /** setValue (readable name). */
        public <T extends Comparable<T>, V extends T> BlockState setValue(
                net.minecraft.world.level.block.state.properties.Property<T> property, V value) {
            return m_61124_(property, value);
        }

        /** hasProperty (readable name). */
        public boolean hasProperty(net.minecraft.world.level.block.state.properties.Property<?> property) {
            return m_61138_(property);
        }

        /** hasBlockEntity (readable name). */
        public boolean hasBlockEntity() {
            return m_155947_();
        }

        /** canSurvive (readable name). */
        public boolean canSurvive(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
            return m_60710_(level, pos);
        }

        /** isSolidRender (readable name). */
        public boolean isSolidRender(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
            return m_60838_(level, pos);
        }

        /** getFluidState (readable name). */
        public net.minecraft.world.level.material.FluidState getFluidState() {
            return m_60819_();
        }

        /** hasProperty */
        public boolean m_61138_(net.minecraft.world.level.block.state.properties.Property<?> property) {
            return values.containsKey(property);
        }

        /** getValue: a property the block does not declare reads as its first possible value */
        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T m_61143_(net.minecraft.world.level.block.state.properties.Property<T> property) {
            Comparable<?> value = values.get(property);
            return value != null ? (T) value : property.m_6908_().iterator().next();
        }

        /** setValue: the state of the same block with the property changed */
        public <T extends Comparable<T>, V extends T> BlockState m_61124_(
                net.minecraft.world.level.block.state.properties.Property<T> property, V value) {
            if (!property.m_6908_().contains(value)) {
                throw new IllegalArgumentException("Cannot set property " + property.m_61708_() + " to " + value + " on " + owner);
            }
            java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> changed = new java.util.LinkedHashMap<>(values);
            changed.put(property, value);
            return intern(owner, changed);
        }

        /** getFluidState: as the block says */
        public net.minecraft.world.level.material.FluidState m_60819_() {
            return owner.m_5888_((BlockState) this);
        }

        /** is(tag): whether the block is in the tag */
        public boolean m_204336_(net.minecraft.tags.TagKey<Block> tag) {
            return tag.contains(owner);
        }

        /** isFaceSturdy: solid blocks are sturdy on every face */
        public boolean m_60783_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
                net.minecraft.core.Direction face) {
            return m_280555_();
        }

        /** getCollisionShape: the block's collision shape for solid blocks, else empty */
        public net.minecraft.world.phys.shapes.VoxelShape m_60812_(net.minecraft.world.level.BlockGetter level,
                net.minecraft.core.BlockPos pos) {
            return m_280555_() ? m_60742_(level, pos, net.minecraft.world.phys.shapes.CollisionContext.m_82749_()) : net.minecraft.world.phys.shapes.Shapes.m_83040_();
        }

        /** isFaceSturdy (readable name) */
        public boolean isFaceSturdy(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
                net.minecraft.core.Direction face) {
            return m_60783_(level, pos, face);
        }

        /** getCollisionShape (readable name) */
        public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level,
                net.minecraft.core.BlockPos pos) {
            return m_60812_(level, pos);
        }

        /** canSurvive */
        public boolean m_60710_(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
            return owner.m_7898_((BlockState) this, level, pos);
        }

        /** canBeReplaced(fluid): whether the fluid may wash this state away (the block decides) */
        public boolean m_60722_(net.minecraft.world.level.material.Fluid fluid) {
            return owner.m_5946_((BlockState) this, fluid);
        }

        /** updateShape: this state after the neighbour on that side changed (the block decides) */
        public BlockState m_60728_(net.minecraft.core.Direction direction, BlockState neighborState,
                net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.core.BlockPos neighborPos) {
            return owner.m_7417_((BlockState) this, direction, neighborState, level, pos, neighborPos);
        }

        /** getBlockSupportShape: the faces others can rest on (the collision shape of a motion-blocking state, else none) */
        public net.minecraft.world.phys.shapes.VoxelShape m_60816_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
            return m_280555_() ? m_60742_(level, pos, net.minecraft.world.phys.shapes.CollisionContext.m_82749_())
                    : net.minecraft.world.phys.shapes.Shapes.m_83040_();
        }

        /** canBeReplaced: air and fluids can be built over */
        public boolean m_247087_() {
            return m_60795_() || !m_60819_().m_76178_();
        }

        /** canBeReplaced (readable name) */
        public boolean canBeReplaced() {
            return m_247087_();
        }

        /** blocksMotion: the stand-in treats every block that is neither air nor fluid as solid, except crops and blocks built without collision (as in the game) */
        public boolean m_280555_() {
            return !m_60795_() && m_60819_().m_76178_() && !(owner instanceof net.minecraft.world.level.block.CropBlock)
                    && owner.properties.hasCollision;
        }

        /** isSolidRender: a full opaque cube; the stand-in treats every block that is neither air nor fluid as one */
        public boolean m_60838_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
            return !m_60795_() && m_60819_().m_76178_();
        }

        /** hasBlockEntity */
        public boolean m_155947_() {
            return owner instanceof net.minecraft.world.level.block.EntityBlock;
        }

        /** getBlock */
        public Block m_60734_() {
            return owner;
        }

        /** is: whether this is a state of the block. */
        public boolean m_60713_(Block block) {
            return owner == block;
        }

        /** isAir */
        public boolean m_60795_() {
            return owner instanceof AirBlock;
        }

        /** mirror */
        public BlockState m_60715_(net.minecraft.world.level.block.Mirror mirror) {
            return owner.m_6943_((BlockState) this, mirror);
        }

        /** rotate */
        public BlockState m_60717_(Rotation rotation) {
            return owner.m_6843_((BlockState) this, rotation);
        }
    }
}
