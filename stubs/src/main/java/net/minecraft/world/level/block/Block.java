// Stand-in for Minecraft's Block: one kind of block with its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour implements ItemLike {
    private BlockState defaultState;
    /** stateDefinition: the properties this block's states have */
    protected final net.minecraft.world.level.block.state.StateDefinition<Block, BlockState> f_49792_;
    /** The item form of this block, once one is made for it. */
    protected Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder =
                new net.minecraft.world.level.block.state.StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(declared -> {
            java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> first = new java.util.LinkedHashMap<>();
            for (net.minecraft.world.level.block.state.properties.Property<?> property : declared) {
                first.put(property, property.m_6908_().iterator().next());
            }
            return BlockState.intern(this, first);
        });
        this.defaultState = f_49792_.m_61090_();
    }

    /** createBlockStateDefinition: blocks with state properties add them here */
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** registerDefaultState */
    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    /** box: a shape of one box given in pixels (0..16) */
    public static net.minecraft.world.phys.shapes.VoxelShape m_49796_(double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        return net.minecraft.world.phys.shapes.Shapes.m_83048_(minX / 16.0, minY / 16.0, minZ / 16.0,
                maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    /** appendHoverText: the block item's tooltip lines (none unless a block adds some) */
    public void m_5871_(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.BlockGetter level,
            java.util.List<net.minecraft.network.chat.Component> tooltip, net.minecraft.world.item.TooltipFlag flag) {
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** asItem: the item form (null while none was made). */
    @Override
    public Item m_5456_() {
        return item != null ? item : Item.BY_BLOCK.get(this);
    }

    /** getStateForPlacement: the state placed by an item (the default state). */
    public BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext context) {
        return m_49966_();
    }

    /** setPlacedBy: the block was placed by a creature with the stack. */
    public void m_6402_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
            net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
    }

    /** playerWillDestroy: a player is about to break the block. */
    public void m_5707_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
            net.minecraft.world.entity.player.Player player) {
    }

    /** Forge: how a piston treats this block. */
    public net.minecraft.world.level.material.PushReaction getPistonPushReaction(BlockState state) {
        return net.minecraft.world.level.material.PushReaction.NORMAL;
    }

    /** animateTick: client-side ambient effects on a random display tick (none for a plain block). */
    public void m_214162_(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) {
    }

    private static final java.util.List<net.minecraft.world.level.block.state.BlockState> STATES_BY_ID = new java.util.ArrayList<>();
    private static final java.util.Map<net.minecraft.world.level.block.state.BlockState, Integer> IDS = new java.util.IdentityHashMap<>();

    /** getId: the state's number, given out from 1 in order of first use (null gives 0) */
    public static synchronized int m_49956_(net.minecraft.world.level.block.state.BlockState state) {
        if (state == null) return 0;
        Integer id = IDS.get(state);
        if (id == null) {
            id = STATES_BY_ID.size() + 1;
            STATES_BY_ID.add(state);
            IDS.put(state, id);
        }
        return id;
    }

    /** stateById: the state numbered by getId (null when no state has that number) */
    public static synchronized net.minecraft.world.level.block.state.BlockState m_49803_(int id) {
        return id >= 1 && id <= STATES_BY_ID.size() ? STATES_BY_ID.get(id - 1) : null;
    }

    /** Flag for setBlock: send the change to clients. */
    public static final int UPDATE_CLIENTS = 2;
    /** Flag for setBlock: the neighbours' shapes are known, do not update them. */
    public static final int UPDATE_KNOWN_SHAPE = 16;

    /** defaultBlockState (readable name of m_49966_). */
    public BlockState defaultBlockState() {
        return m_49966_();
    }

    /** getCloneItemStack: the stack a player picks from the block (its item). */
    public net.minecraft.world.item.ItemStack m_7397_(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            BlockState state) {
        Item own = m_5456_();
        return own == null ? net.minecraft.world.item.ItemStack.f_41583_ : new net.minecraft.world.item.ItemStack(own);
    }

    /** Forge: the stack a player picks from the block (as m_7397_). */
    public net.minecraft.world.item.ItemStack getCloneItemStack(BlockState state, net.minecraft.world.phys.HitResult target,
            net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) {
        return m_7397_(level, pos, state);
    }

    /** fallOn: an entity fell onto the block (the stand-in leaves fall damage to the entity's own code). */
    public void m_142072_(net.minecraft.world.level.Level level, BlockState state, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.Entity entity, float fallDistance) {
    }

    /** Forge: whether the plant may stand on this block (only where the plant's own ground rule says so). */
    public boolean canSustainPlant(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.core.Direction facing, net.minecraftforge.common.IPlantable plantable) {
        if (plantable instanceof BushBlock bush) {
            return bush.m_6266_(state, level, pos);
        }
        return false;
    }

    /** Forge: whether the block speeds crops like wet farmland (no, unless a block says otherwise). */
    public boolean isFertile(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return false;
    }

    /** Forge: the path type a mob sees for the block (null: worked out from the block's shape). */
    public net.minecraft.world.level.pathfinder.BlockPathTypes getBlockPathType(BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.Mob mob) {
        return null;
    }

    /** getDescriptionId: "block.<namespace>.<path>" of the registry id. */
    public String m_7705_() {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistry
                .of(net.minecraft.core.registries.Registries.f_256747_).getKey(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_();
    }

    /** getName: the block's name as translatable text. */
    public net.minecraft.network.chat.MutableComponent m_49954_() {
        return net.minecraft.network.chat.Component.m_237115_(m_7705_());
    }

    /** withPropertiesOf: this block's default state with the values of the properties it shares with the other state. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState m_152465_(BlockState other) {
        BlockState state = m_49966_();
        for (net.minecraft.world.level.block.state.properties.Property property : other.m_61147_()) {
            if (state.m_61138_(property)) {
                state = state.m_61124_(property, other.m_61143_(property));
            }
        }
        return state;
    }

    /** updateFromNeighbourShapes: the state after each of the six neighbours is taken into account. */
    public static BlockState m_49931_(BlockState state, net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos) {
        BlockState updated = state;
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            net.minecraft.core.BlockPos neighbour = pos.m_121945_(direction);
            updated = updated.m_60734_().m_7417_(updated, direction, level.m_8055_(neighbour), level, pos, neighbour);
        }
        return updated;
    }

    /** getDrops: what breaking the state would drop, with the block entity. */
    public static java.util.List<net.minecraft.world.item.ItemStack> m_49869_(BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        return m_49874_(state, level, pos, blockEntity, null, net.minecraft.world.item.ItemStack.f_41583_);
    }

    /** getDrops: what breaking the state would drop, with the block entity, the breaker and the tool. */
    public static java.util.List<net.minecraft.world.item.ItemStack> m_49874_(BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity blockEntity,
            net.minecraft.world.entity.Entity breaker, net.minecraft.world.item.ItemStack tool) {
        net.minecraft.world.level.storage.loot.LootParams.Builder builder = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81460_, net.minecraft.world.phys.Vec3.m_82512_(pos))
                .m_287289_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81462_, blockEntity)
                .m_287289_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81455_, breaker);
        return state.m_60734_().m_49635_(state, builder);
    }

    /** popResource: drops the stack as an item entity at the block's centre. */
    public static void m_49840_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.item.ItemStack stack) {
        if (level.m_5776_() || stack.m_41619_()) return;
        level.m_7967_(new net.minecraft.world.entity.item.ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D,
                pos.m_123343_() + 0.5D, stack));
    }

    /** The block's explosion resistance (from its properties). */
    public float explosionResistance() {
        return properties.explosionResistance;
    }

    /** BLOCK_STATE_REGISTRY: block states by their ids (the ids getId gives) */
    public static final net.minecraft.core.IdMapper<BlockState> f_49791_ = new net.minecraft.core.IdMapper<>() {
        @Override
        public int m_7447_(BlockState state) {
            return m_49956_(state);
        }

        @Override
        public BlockState byId(int id) {
            return m_49803_(id);
        }
    };

    /** Forge: how readily the block catches fire from a side (the stand-in's blocks do not burn). */
    public int getFlammability(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.core.Direction direction) {
        return 0;
    }

    /** Forge: how fast fire spreads from the block (none). */
    public int getFireSpreadSpeed(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.core.Direction direction) {
        return 0;
    }

    /** popResource (readable name). */
    public static void popResource(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.item.ItemStack stack) {
        m_49840_(level, pos, stack);
    }
}
