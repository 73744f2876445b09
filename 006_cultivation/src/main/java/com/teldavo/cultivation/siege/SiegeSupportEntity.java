/*
 * Block entity of a trebuchet part that stores the main block position, the main block's identity
 * UUID, the facing and a transient `removing` flag. `main()` resolves the link only when the
 * anchor's chunk is resident on the server and the entity there carries the same identity, so a
 * different machine at that spot is not adopted. The anchor, identity and facing are saved and
 * sent in the update tag, because client collision reads them.
 */
package com.teldavo.cultivation.siege;

import com.teldavo.cultivation.util.ChunkResidency;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SiegeSupportEntity extends BlockEntity {
    /**
     * Defaults to the origin until `SiegeStructure.place` sets the real anchor.
     */
    public BlockPos anchor = BlockPos.f_121853_;
    public UUID identity;
    public Direction facing = Direction.NORTH;
    /**
     * Set just before a deliberate removal. It is not saved, so it only guards the current
     * removal.
     */
    public boolean removing;

    public SiegeSupportEntity(BlockPos pos, BlockState state) {
        super(SiegeContent.SUPPORT.get(), pos, state);
    }

    /** The linked main block entity, or null when its chunk isn't resident or the identity doesn't match. */
    public SiegeBlockEntity main() {
        // Returns null until the entity is attached to a level.
        if (f_58857_ == null) return null;
        if (f_58857_ instanceof ServerLevel serverLevel
                && !ChunkResidency.isResident(serverLevel, anchor)) {
            return null;
        }
        // A null stored identity never matches, so a part without one is always treated as
        // orphaned.
        return f_58857_.m_7702_(anchor) instanceof SiegeBlockEntity main && main.identity.equals(identity) ? main : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The anchor is stored as a packed long, and loading unpacks it the same way.
        tag.m_128356_("Anchor", anchor.m_121878_());
        if (identity != null) tag.m_128362_("Identity", identity);
        tag.m_128405_("Facing", facing.m_122416_());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        anchor = BlockPos.m_122022_(tag.m_128454_("Anchor"));
        identity = tag.m_128403_("Identity") ? tag.m_128342_("Identity") : null;
        facing = Direction.m_122407_(tag.m_128451_("Facing"));
    }

    @Override
    public CompoundTag m_5995_() {
        // Sends the full saved data so clients know the anchor, identity and facing needed for
        // shapes and the seat check.
        return m_187482_();
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
