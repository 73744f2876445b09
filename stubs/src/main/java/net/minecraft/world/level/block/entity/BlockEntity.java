// Stand-in for Minecraft's BlockEntity: extra data and behaviour attached to a block at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    /** worldPosition: where the block entity stands */
    protected final BlockPos f_58858_;
    private BlockState blockState;
    /** level: the level the block entity is in (null until set) */
    protected Level f_58857_;
    private boolean removed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    /** getLevel */
    public Level m_58904_() {
        return f_58857_;
    }

    /** setLevel */
    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    /** getBlockPos */
    public BlockPos m_58899_() {
        return f_58858_;
    }

    /** getType */
    public BlockEntityType<?> m_58903_() {
        return type;
    }

    /** getBlockState */
    public BlockState m_58900_() {
        return blockState;
    }

    /** setChanged: the data changed and must be saved. */
    public void m_6596_() {
    }

    /** load: reads the data saved by saveAdditional. */
    public void m_142466_(CompoundTag tag) {
    }

    /** saveAdditional: writes this block entity's own data. */
    protected void m_183515_(CompoundTag tag) {
    }

    /** getUpdateTag: the data sent to clients when the chunk is sent. */
    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    /** getUpdatePacket: the packet that syncs this block entity to clients (none unless overridden). */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_58483_() {
        return null;
    }

    /** Forge: the box the client must see for the block entity to be drawn (its own block). */
    public net.minecraft.world.phys.AABB getRenderBoundingBox() {
        return new net.minecraft.world.phys.AABB(m_58899_());
    }

    /** Forge: runs when the block entity is added to a loaded level. */
    public void onLoad() {
    }

    /** setRemoved */
    public void m_7651_() {
        removed = true;
    }

    /** isRemoved */
    public boolean m_58901_() {
        return removed;
    }
    /** Forge: this block entity's capability (none by default; subclasses answer their own). */
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.core.Direction side) {
        return net.minecraftforge.common.util.LazyOptional.empty();
    }

    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap) {
        return getCapability(cap, null);
    }

    /** Forge: the block entity is removed; subclasses invalidate what they handed out. */
    public void invalidateCaps() {
    }

    /** Forge: the block entity is back (chunk reload); subclasses make fresh optionals. */
    public void reviveCaps() {
    }

    private CompoundTag persistentData;

    /** Forge: free-form data other code keeps on this block entity (saved under "ForgeData"). */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** saveWithoutMetadata: this block entity's data (saveAdditional plus Forge's "ForgeData"). */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        if (persistentData != null && !persistentData.m_128456_()) tag.m_128365_("ForgeData", persistentData.m_6426_());
        return tag;
    }
}
