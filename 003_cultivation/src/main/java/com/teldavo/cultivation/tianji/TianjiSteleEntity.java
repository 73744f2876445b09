/*
 * Runs a stele block entity that owns a TianjiProjectionState and a UUID, and pushes every change
 * to watching clients through sync. setProjection and selectBoard change the state on request.
 * serverTick moves the state forward every server tick, feeds it catalog data once per 100 ticks,
 * and sets GLOW on this block and on a stele block directly above. Saving merges
 * presentation.write(true) with "Identity", and loading reads both back. The update tag sends
 * presentation.write(false) plus the same identity, so clients see the UUID the server holds.
 */
package com.teldavo.cultivation.tianji;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class TianjiSteleEntity extends BlockEntity {
    private final TianjiProjectionState presentation = new TianjiProjectionState();
    /**
     * A fresh random UUID is made for each new instance, and loading replaces it only when the tag
     * has "Identity".
     */
    private UUID identity = UUID.randomUUID();

    public TianjiSteleEntity(BlockPos pos, BlockState state) {
        super(TianjiContent.STELE_ENTITY.get(), pos, state);
    }

    public UUID identity() { return identity; }
    public int projection() { return presentation.mode(); }
    public String pinnedBoard() { return presentation.pinned(); }
    public TianjiProjectionState presentation() { return presentation; }

    /** 所在世界存在且投影当前可见时为真。 */
    public boolean visible() {
        return f_58857_ != null && presentation.visible(f_58857_.m_46467_());
    }

    public void setProjection(int mode) {
        presentation.setMode(mode); sync();
    }

    /**
     * A select that returns false sends nothing to clients, so an unknown or unchanged board costs
     * no packet.
     */
    public boolean selectBoard(String id) {
        if (!presentation.select(id)) return false;
        sync(); return true;
    }

    public void serverTick() {
        // Only instances on a ServerLevel do anything here, so copies on the client never advance
        // or observe.
        if (!(f_58857_ instanceof ServerLevel serverLevel)) return;
        long gameTime = serverLevel.m_46467_();
        boolean changed = presentation.advance(gameTime);
        // Each stele gets its own phase from 0 to 99 within every 100 ticks, which spreads catalog
        // lookups across ticks. floorMod keeps the phase non-negative, so a packed position of
        // -250 gives phase 50 and observe runs at ticks 50, 150, 250 and so on.
        if (gameTime % 100L == Math.floorMod(f_58858_.m_121878_(), 100)) {
            // The |= keeps a change reported by advance, and observe still runs when advance
            // already changed something.
            changed |= presentation.observe(TianjiCatalog.projection(serverLevel.m_7654_()), gameTime);
        }
        // One sync covers changes from both advance and observe in the same tick.
        if (changed) sync();
        // 投影模式 2 不发光；其余模式有公告时点亮方块。
        boolean emphasis = projection() != 2 && presentation.announcing(gameTime);
        // GLOW is written only when it differs from the wanted value, so steady ticks cause no
        // block updates.
        if (m_58900_().m_61143_(TianjiSteleBlock.GLOW) != emphasis) {
            serverLevel.m_7731_(f_58858_, m_58900_().m_61124_(TianjiSteleBlock.GLOW, emphasis), 3);
            BlockState above = serverLevel.m_8055_(f_58858_.m_7494_());
            // The block above is updated only when it is also a stele, so both halves of a stacked
            // pair light together.
            if (above.m_60713_(TianjiContent.STELE.get())) {
                serverLevel.m_7731_(f_58858_.m_7494_(), above.m_61124_(TianjiSteleBlock.GLOW, emphasis), 3);
            }
        }
    }

    private void sync() {
        m_6596_();
        // When f_58857_ is null only the first call runs, so changes made before the entity has a
        // level reach no client.
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128391_(presentation.write(true));
        tag.m_128362_("Identity", identity);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        presentation.read(tag);
        // Old saves without "Identity" keep the UUID made at construction instead of failing.
        if (tag.m_128403_("Identity")) identity = tag.m_128342_("Identity");
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = presentation.write(false);
        tag.m_128362_("Identity", identity);
        return tag;
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** 放大渲染包围盒，避免石碑周围的投影被视锥剔除。 */
    @Override
    public AABB getRenderBoundingBox() {
        // For a stele at (0,64,0) the box runs from (-14,64,-14) to (15,92,15), a 29 by 29 column
        // that is 28 high above the block.
        return new AABB(f_58858_.m_123341_() - 14, f_58858_.m_123342_(), f_58858_.m_123343_() - 14,
                f_58858_.m_123341_() + 15, f_58858_.m_123342_() + 28, f_58858_.m_123343_() + 15);
    }

    @Override
    public Packet m_58483_() {
        // Both packet methods return the same packet, so either path gives clients the update tag.
        return getUpdatePacket();
    }
}
