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
    /** level (readable name of f_58857_; kept equal to it by setLevel). */
    protected Level level;
    /** worldPosition (readable name of f_58858_). */
    protected final BlockPos worldPosition;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.worldPosition = this.f_58858_;
        this.blockState = state;
    }

    /** getLevel */
    public Level m_58904_() {
        return f_58857_;
    }

    /** setLevel */
    public void m_142339_(Level level) {
        this.f_58857_ = level;
        this.level = level;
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

    /** load: reads the data saved by saveAdditional (a block entity may override this or the readable load). */
    public void m_142466_(CompoundTag tag) {
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData").m_6426_();
        load(tag);
    }

    /** saveAdditional: writes this block entity's own data (a block entity may override this or the readable saveAdditional). */
    protected void m_183515_(CompoundTag tag) {
        saveAdditional(tag);
    }

    /** load (readable name; reached through m_142466_). */
    public void load(CompoundTag tag) {
    }

    /** saveAdditional (readable name; reached through m_183515_). */
    protected void saveAdditional(CompoundTag tag) {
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

    /** setRemoved (a block entity may override this or the readable setRemoved). */
    public void m_7651_() {
        setRemoved();
    }

    /** setRemoved (readable name; reached through m_7651_). */
    public void setRemoved() {
        removed = true;
    }

    /** isRemoved (readable name). */
    public boolean isRemoved() {
        return m_58901_();
    }

    /** isRemoved */
    public boolean m_58901_() {
        return removed;
    }

    /** clearRemoved: the block entity is back in its level (a chunk reload after a transient removal). */
    public void m_6339_() {
        removed = false;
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

    /** getLevel (readable name). */
    public Level getLevel() {
        return m_58904_();
    }

    /** getBlockPos (readable name). */
    public BlockPos getBlockPos() {
        return m_58899_();
    }

    /** getBlockState (readable name). */
    public BlockState getBlockState() {
        return m_58900_();
    }

    /** setChanged (readable name). */
    public void setChanged() {
        m_6596_();
    }

    /** getUpdateTag (readable name). */
    public CompoundTag getUpdateTag() {
        return m_5995_();
    }

    /** getUpdatePacket (readable name). */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return m_58483_();
    }

    /** Forge: a client got the update tag with the chunk; reads it like saved data. */
    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
    }

    /** Forge: a client got the block entity's data packet; reads its tag when there is one. */
    public void onDataPacket(net.minecraft.network.Connection connection,
            net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        if (tag != null) m_142466_(tag);
    }

    /** saveWithFullMetadata: the data with the type id and the position. */
    public CompoundTag m_187480_() {
        CompoundTag tag = m_187482_();
        net.minecraft.resources.ResourceLocation id = BlockEntityType.keyOf(type);
        if (id != null) tag.m_128359_("id", id.toString());
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    /** loadStatic: a block entity of the type named by the tag's "id", made for the state and loaded from the tag (null when unknown). */
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        if (tag == null) return null;
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(tag.m_128461_("id"));
        BlockEntityType<?> type = id == null ? null : BlockEntityType.byId(id);
        if (type == null) return null;
        BlockEntity made = type.create(pos, state);
        if (made != null) made.m_142466_(tag);
        return made;
    }

    /** setBlockState: the block's state changed in place (the level tells the block entity that stays) */
    public void m_155250_(BlockState state) {
        this.blockState = state;
    }
}
