// Stand-in for Minecraft's BlockEntityType: a registered kind of block entity.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
    private final BlockEntitySupplier<? extends T> factory;
    private final java.util.Set<net.minecraft.world.level.block.Block> validBlocks;

    public BlockEntityType() {
        this(null, java.util.Set.of());
    }

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, java.util.Set<net.minecraft.world.level.block.Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    /** isValid: whether the state's block is one this type is made for */
    public boolean m_155262_(net.minecraft.world.level.block.state.BlockState state) {
        return validBlocks.contains(state.m_60734_());
    }

    /** A new block entity of this type at the position for the state. */
    public T create(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return factory == null ? null : factory.create(pos, state);
    }

    /** The registry id of the type (null while unregistered). */
    public static net.minecraft.resources.ResourceLocation keyOf(BlockEntityType<?> type) {
        return net.minecraftforge.registries.ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type);
    }

    /** The registered type with the id (null when none). */
    public static BlockEntityType<?> byId(net.minecraft.resources.ResourceLocation id) {
        return net.minecraftforge.registries.ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(id);
    }

    /** Makes a block entity at a position for a state (the block entity's constructor, as a method reference). */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state);
    }

    /** Builds a block entity type from its factory and the blocks it belongs to. */
    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final java.util.Set<net.minecraft.world.level.block.Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, java.util.Set<net.minecraft.world.level.block.Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        /** of: a builder for block entities made by the factory for the given blocks */
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory,
                net.minecraft.world.level.block.Block... blocks) {
            return new Builder<>(factory, java.util.Set.of(blocks));
        }

        /** build: the type (the data-fixer type is not used by the stand-in; callers pass null) */
        public BlockEntityType<T> m_58966_(Object dataType) {
            return new BlockEntityType<>(factory, validBlocks);
        }
    }

    /** Registers a vanilla block entity type under minecraft:id, as the game registers its own types. */
    static <T extends BlockEntity> BlockEntityType<T> vanilla(String id, BlockEntityType<T> type) {
        net.minecraftforge.registries.ForgeRegistries.BLOCK_ENTITY_TYPES.register(new net.minecraft.resources.ResourceLocation("minecraft", id), type);
        return type;
    }
}
