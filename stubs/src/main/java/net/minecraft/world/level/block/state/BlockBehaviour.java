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

    /** getCollisionShape: what entities bump into (nothing for air, a full cube otherwise, unless a block says so). */
    public net.minecraft.world.phys.shapes.VoxelShape m_5939_(BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        return state.m_60795_() ? net.minecraft.world.phys.shapes.Shapes.m_83040_() : net.minecraft.world.phys.shapes.Shapes.m_83144_();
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

    /** onRemove: the state at the position was replaced by another. */
    public void m_6810_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            BlockState newState, boolean moved) {
    }

    /** onPlace: the state was set at the position. */
    public void m_6807_(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            BlockState oldState, boolean moved) {
    }

    /** How a block is built. */
    public static class Properties {
        /** of: fresh default properties. */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** copy: the properties of an existing block. */
        public static Properties m_60926_(BlockBehaviour block) {
            return new Properties();
        }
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

        /** getFluidState: water and lava blocks (by their registry name) hold their fluid, all others none */
        public net.minecraft.world.level.material.FluidState m_60819_() {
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

        /** is(tag): whether the block is in the tag */
        public boolean m_204336_(net.minecraft.tags.TagKey<Block> tag) {
            return tag.contains(owner);
        }

        /** isFaceSturdy: solid blocks are sturdy on every face */
        public boolean m_60783_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
                net.minecraft.core.Direction face) {
            return m_280555_();
        }

        /** getCollisionShape: a full cube for solid blocks, else empty */
        public net.minecraft.world.phys.shapes.VoxelShape m_60812_(net.minecraft.world.level.BlockGetter level,
                net.minecraft.core.BlockPos pos) {
            return m_280555_() ? net.minecraft.world.phys.shapes.Shapes.m_83144_() : net.minecraft.world.phys.shapes.Shapes.m_83040_();
        }

        /** canSurvive */
        public boolean m_60710_(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
            return owner.m_7898_((BlockState) this, level, pos);
        }

        /** canBeReplaced: air and fluids can be built over */
        public boolean m_247087_() {
            return m_60795_() || !m_60819_().m_76178_();
        }

        /** blocksMotion: the stand-in treats every block that is neither air nor fluid as solid */
        public boolean m_280555_() {
            return !m_60795_() && m_60819_().m_76178_();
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
