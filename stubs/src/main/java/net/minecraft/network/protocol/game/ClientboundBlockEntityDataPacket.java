// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's sync tag sent to clients.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    /** create: the packet carrying the block entity's update tag. */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity.m_58899_(), blockEntity.getUpdateTag());
    }

    /** create (readable name of m_195640_). */
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        return m_195640_(blockEntity);
    }

    /** The block entity's position. */
    public BlockPos pos() {
        return pos;
    }

    /** getTag: the block entity's sync tag (may be null) */
    public CompoundTag m_131708_() {
        return tag;
    }
}
