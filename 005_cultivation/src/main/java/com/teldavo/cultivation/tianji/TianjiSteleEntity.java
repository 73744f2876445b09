/*
 * Block entity for the stele's lower half, holding a persistent identity UUID and a
 * TianjiProjectionState with mode, audience and pinned board. Sessions change it through the
 * setters. Each one calls sync(), which marks the entity changed and sends a block update.
 * serverTick advances the presentation, re-samples the catalog periodically, and sets GLOW on both
 * halves. Saves and update tags both carry the identity, so it survives reloads and reaches
 * clients.
 */
package com.teldavo.cultivation.tianji;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Stable public stele identity plus a player-independent projection mode. */
public final class TianjiSteleEntity extends BlockEntity {
    private final TianjiProjectionState presentation = new TianjiProjectionState();
    /**
     * Random for new steles; overwritten by the saved value on load, so it stays fixed across
     * restarts.
     */
    private UUID identity = UUID.randomUUID();

    public TianjiSteleEntity(BlockPos pos, BlockState state) {
        super(TianjiContent.STELE_ENTITY.get(), pos, state);
    }

    public UUID identity() { return identity; }
    public int projection() { return presentation.mode(); }
    public TianjiAudience audience() { return presentation.audience(); }
    public String pinnedBoard() { return presentation.pinned(); }
    public TianjiProjectionState presentation() { return presentation; }
    public boolean visible() {
        return f_58857_ != null && presentation.visible(f_58857_.m_46467_());
    }

    public void setProjection(int mode) {
        presentation.setMode(mode);
        sync();
    }

    public void setAudience(TianjiAudience next) {
        // Ignored on the client and when the audience is unchanged. Otherwise the new audience is
        // stored with a fresh catalog projection and the current time.
        if (f_58857_ instanceof ServerLevel server && next != audience()) {
            presentation.setAudience(next,
                    TianjiCatalog.projection(server.m_7654_(), next),
                    server.m_46467_());
            sync();
        }
    }

    public boolean selectBoard(String board) {
        if (!presentation.select(board)) return false;
        sync();
        return true;
    }

    public void serverTick() {
        if (!(f_58857_ instanceof ServerLevel server)) return;
        long time = server.m_46467_();
        boolean changed = presentation.advance(time);
        // Re-sample the catalog every 100 ticks, staggered by stele position.
        if (time % 100L == Math.floorMod(f_58858_.m_121878_(), 100)) {
            changed |= presentation.observe(
                    TianjiCatalog.projection(server.m_7654_(), audience()), time);
        }
        if (changed) {
            sync();
        }
        // Glow while announcing, except in projection mode 2.
        boolean bright = projection() != 2 && presentation.announcing(time);
        if (m_58900_().m_61143_(TianjiSteleBlock.GLOW) != bright) {
            server.m_7731_(f_58858_, m_58900_().m_61124_(TianjiSteleBlock.GLOW, bright), 3);
            BlockState upper = server.m_8055_(f_58858_.m_7494_());
            if (upper.m_60713_(TianjiContent.STELE.get())) {
                server.m_7731_(f_58858_.m_7494_(),
                        upper.m_61124_(TianjiSteleBlock.GLOW, bright), 3);
            }
        }
    }

    private void sync() {
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Merges the full presentation write into the save tag; the client tag uses write(false).
        tag.m_128391_(presentation.write(true));
        tag.m_128362_("Identity", identity);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        presentation.read(tag);
        // Keeps the random identity if an older tag lacks one.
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

    @Override
    public AABB getRenderBoundingBox() {
        // The projection extends above and around the two-block body.
        return new AABB(f_58858_.m_123341_() - 14, f_58858_.m_123342_(), f_58858_.m_123343_() - 14,
                f_58858_.m_123341_() + 15, f_58858_.m_123342_() + 28, f_58858_.m_123343_() + 15);
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() { return getUpdatePacket(); }
}
