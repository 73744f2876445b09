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
        return item;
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
}
