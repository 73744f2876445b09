/*
 * Block entity for a stele that holds a TianjiProjectionState plus a UUID identity kept across
 * saves. The setters change the presentation and then call sync, while serverTick advances it each
 * tick, refreshes it from TianjiCatalog every 100 ticks, and mirrors its announcing state into the
 * GLOW property of this block and of a stele block directly above. Full saves use
 * presentation.write(true) and the update tag uses write(false), both carrying Identity.
 */
package com.teldavo.cultivation.tianji;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class TianjiSteleEntity extends BlockEntity {
    private final TianjiProjectionState presentation = new TianjiProjectionState();
    /**
     * A fresh random id is replaced by the stored one on load, so a saved stele keeps the same
     * identity.
     */
    private UUID identity = UUID.randomUUID();

    public TianjiSteleEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) TianjiContent.STELE_ENTITY.get(), pos, state);
    }

    public UUID identity() { return identity; }
    public int projection() { return presentation.mode(); }
    public TianjiAudience audience() { return presentation.audience(); }
    public String pinnedBoard() { return presentation.pinned(); }
    public TianjiProjectionState presentation() { return presentation; }
    public boolean visible() { return f_58857_ != null && presentation.visible(f_58857_.m_46467_()); }

    public void setProjection(int mode) { presentation.setMode(mode); sync(); }

    public void setAudience(TianjiAudience audience) {
        // Off the server, or when the audience is unchanged, nothing happens and no sync is sent.
        if (!(f_58857_ instanceof ServerLevel server) || audience == audience()) return;
        presentation.setAudience(audience, TianjiCatalog.projection(server.m_7654_(), audience), server.m_46467_());
        sync();
    }

    public boolean selectBoard(String board) {
        if (!presentation.select(board)) return false;
        sync();
        return true;
    }

    public void serverTick() {
        if (!(f_58857_ instanceof ServerLevel server)) return;
        long now = server.m_46467_();
        boolean changed = presentation.advance(now);
        // Refresh the projection every 100 ticks, staggered by block position.
        if (now % 100L == Math.floorMod(f_58858_.m_121878_(), 100)) changed |= presentation.observe(
                TianjiCatalog.projection(server.m_7654_(), audience()), now);
        if (changed) sync();
        // Projection mode 2 never glows, whatever the announcing state.
        boolean glow = projection() != 2 && presentation.announcing(now);
        // Block states are only written when the glow value actually flips, which avoids a block
        // update on every tick.
        if (m_58900_().m_61143_(TianjiSteleBlock.GLOW) != glow) {
            server.m_7731_(f_58858_, m_58900_().m_61124_(TianjiSteleBlock.GLOW, glow), 3);
            BlockState upper = server.m_8055_(f_58858_.m_7494_());
            // The block above only changes if it is also a stele.
            if (upper.m_60713_(TianjiContent.STELE.get()))
                server.m_7731_(f_58858_.m_7494_(), upper.m_61124_(TianjiSteleBlock.GLOW, glow), 3);
        }
    }

    private void sync() {
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag); tag.m_128391_(presentation.write(true)); tag.m_128362_("Identity", identity);
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag); presentation.read(tag);
        if (tag.m_128403_("Identity")) identity = tag.m_128342_("Identity");
    }

    @Override public CompoundTag m_5995_() {
        CompoundTag tag = presentation.write(false); tag.m_128362_("Identity", identity); return tag;
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override public AABB getRenderBoundingBox() {
        // Renders within a box 29 blocks wide in x and z (14 below to 15 above the position) and
        // 28 blocks tall from the stele's y.
        return new AABB(f_58858_.m_123341_() - 14, f_58858_.m_123342_(),
                f_58858_.m_123343_() - 14, f_58858_.m_123341_() + 15, f_58858_.m_123342_() + 28,
                f_58858_.m_123343_() + 15);
    }

    @Override public Packet m_58483_() {
        return getUpdatePacket();
    }
}
