/*
 * Holds one named transport destination and converts it to and from NBT for saving, and to and
 * from a network buffer. The constructor normalizes the name, so every creation path yields the
 * same cleaned value. save and load must use the same four keys, and write and read must keep the
 * same field order.
 */
package com.teldavo.cultivation.transport;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * 传送法阵的一个落点：传送 ID、维度、坐标与名称。
 */
public record TransportDestination(UUID id, ResourceLocation dimension, BlockPos pos, String name) {
    public TransportDestination {
        pos = pos.m_7949_();
        // A null name becomes empty. Control characters and section signs are removed, then outer
        // whitespace is stripped, so " §aHome\n" ends up as "aHome".
        name = name == null ? "" : name.replaceAll("[\\p{Cntrl}§]", "").strip();
        // The 32-character cap matches the limit passed to the buffer string write and read below.
        if (name.length() > 32) {
            name = name.substring(0, 32);
        }
    }

    /**
     * An empty name falls back to a translated default built from the position's coordinates, so
     * unnamed destinations still show a label.
     */
    public Component displayName() {
        return name.isEmpty()
                ? Component.m_237110_("transport.teldavo_cultivation.default_name", pos.m_123341_(), pos.m_123342_(), pos.m_123343_())
                : Component.m_237113_(name);
    }

    public Component location() {
        return Component.m_237110_(
                "transport.teldavo_cultivation.location",
                dimension.toString(),
                pos.m_123341_(),
                pos.m_123342_(),
                pos.m_123343_()
        );
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128359_("Dimension", dimension.toString());
        tag.m_128356_("Pos", pos.m_121878_());
        tag.m_128359_("Name", name);
        return tag;
    }

    public static TransportDestination load(CompoundTag tag) {
        // Returns null rather than a record when Id is missing, the dimension comes back null, Pos
        // is not a long tag, or the raw stored name is longer than 32 characters. Callers must
        // check for null.
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        // 4 为 long 标签类型
        if (!tag.m_128403_("Id")
                || dimension == null
                || !tag.m_128425_("Pos", 4)
                || tag.m_128461_("Name").length() > 32) {
            return null;
        }
        return new TransportDestination(
                tag.m_128342_("Id"),
                dimension,
                BlockPos.m_122022_(tag.m_128454_("Pos")),
                tag.m_128461_("Name")
        );
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.m_130077_(id);
        buffer.m_130085_(dimension);
        buffer.m_130064_(pos);
        buffer.m_130072_(name, 32);
    }

    public static TransportDestination read(FriendlyByteBuf buffer) {
        UUID id = buffer.m_130259_();
        ResourceLocation dimension = buffer.m_130281_();
        BlockPos pos = buffer.m_130135_();
        String name = buffer.m_130136_(32);
        return new TransportDestination(id, dimension, pos, name);
    }
}
