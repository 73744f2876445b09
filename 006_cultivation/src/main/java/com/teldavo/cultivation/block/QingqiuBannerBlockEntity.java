/*
 * Holds a short cleaned text for a banner block and pushes each change to clients. setText cleans
 * the text, raises an in-memory revision and sends a block update. Only the text is saved and
 * loaded, and the update tag and packet are built from this entity so clients receive it.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class QingqiuBannerBlockEntity extends BlockEntity {
    /**
     * revision starts at 0, rises on each setText and is never saved, so it counts only the
     * changes since this instance was created.
     */
    private String text = ""; private long revision;
    public QingqiuBannerBlockEntity(BlockPos pos, BlockState state) { super(ModBlockEntities.QINGQIU_BANNER.get(), pos, state); }
    public String text() { return text; } public long revision() { return revision; }

    /** Keeps at most 8 code points, dropping control, section-sign, format and surrogate characters. */
    public static String sanitize(String value) {
        StringBuilder result = new StringBuilder();
        // Stripping comes before the limit, so leading spaces never take up the eight slots; value
        // must not be null, since strip is called on it.
        value.strip().codePoints()
                .filter(c -> !Character.isISOControl(c) && c != 0x00A7 && Character.getType(c) != Character.FORMAT && Character.getType(c) != Character.SURROGATE)
                .limit(8).forEach(result::appendCodePoint);
        return result.toString();
    }

    public void setText(String value) {
        text = sanitize(value); ++revision; m_6596_();
        // The block update is sent only once the entity has a level.
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override protected void m_183515_(CompoundTag tag) { super.m_183515_(tag); tag.m_128359_("BannerText", text); }
    /**
     * Loading cleans the text again, so a saved tag with longer or control text is cut down under
     * the same rules.
     */
    @Override public void m_142466_(CompoundTag tag) { super.m_142466_(tag); text = sanitize(tag.m_128461_("BannerText")); }
    @Override public CompoundTag m_5995_() { return m_187482_(); }
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
    @Override public AABB getRenderBoundingBox() { return new AABB(f_58858_).m_82400_(2.0); }
    @Override public Packet m_58483_() { return getUpdatePacket(); }
}
