package com.teldavo.cultivation.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.junit.jupiter.api.Test;

/** The NBT, chat and buffer stand-ins do the work their callers rely on. */
class NbtChatBufferStandInTest {
    @Test
    void readableNbtNamesReachTheSameEntriesAsTheSrgOnes() {
        CompoundTag tag = new CompoundTag();
        UUID id = UUID.randomUUID();
        tag.putInt("A", 3);
        tag.putLong("B", 7L);
        tag.putBoolean("C", true);
        tag.putUUID("D", id);
        tag.putString("E", "x");
        assertEquals(3, tag.m_128451_("A"));
        assertEquals(7L, tag.getLong("B"));
        assertTrue(tag.getBoolean("C") && tag.contains("C", Tag.TAG_ANY_NUMERIC));
        assertTrue(tag.hasUUID("D") && id.equals(tag.getUUID("D")));
        assertEquals("x", tag.getString("E"));
        CompoundTag copy = tag.copy();
        copy.remove("A");
        assertTrue(tag.contains("A") && !copy.contains("A"));
        assertTrue(tag.m_263179_() > copy.m_263179_());
    }

    @Test
    void collectFieldsKeepsOnlyTheSelectedFieldsOfTheirTypes() {
        CompoundTag root = new CompoundTag();
        root.putInt("DataVersion", 3465);
        root.putString("Status", "full");
        root.putLong("Junk", 1L);
        CompoundTag structures = new CompoundTag();
        CompoundTag starts = new CompoundTag();
        starts.putString("tower", "INVALID");
        structures.put("starts", starts);
        root.put("structures", structures);
        CollectFields fields = new CollectFields(new FieldSelector(IntTag.f_128670_, "DataVersion"),
                new FieldSelector(StringTag.f_129288_, "Status"),
                new FieldSelector("structures", CompoundTag.f_128326_, "starts"));
        assertNull(fields.m_197713_());
        fields.visitRoot(root);
        CompoundTag result = (CompoundTag) fields.m_197713_();
        assertEquals(3465, result.getInt("DataVersion"));
        assertEquals("full", result.getString("Status"));
        assertFalse(result.contains("Junk"));
        assertEquals("INVALID", result.getCompound("structures").getCompound("starts").getString("tower"));
    }

    @Test
    void componentsKeepTheirContentsStyleAndSiblings() {
        MutableComponent text = Component.translatable("key.a", 3).withStyle(ChatFormatting.GOLD);
        text.m_7220_(Component.literal("!"));
        assertTrue(text.m_214077_() instanceof TranslatableContents t && t.m_237508_().equals("key.a")
                && t.m_237523_().length == 1);
        assertEquals(0xFFAA00, text.m_7383_().m_131135_().m_131265_());
        assertEquals(1, text.m_7360_().size());
        assertTrue(text.m_7360_().get(0).m_214077_() instanceof LiteralContents l && l.f_237368_().equals("!"));
        assertEquals(ComponentContents.f_237124_, Component.empty().m_214077_());
        assertEquals("key.a[3]!", text.getString());
        MutableComponent back = Component.Serializer.fromJson(Component.Serializer.m_130703_(text));
        assertEquals(text.getString(), back.getString());
    }

    @Test
    void bufferMapsAndNullablesReadBackWhatWasWritten() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", 2);
        UUID id = UUID.randomUUID();
        buf.m_236831_(map, FriendlyByteBuf::m_130070_, FriendlyByteBuf::writeVarInt);
        buf.m_236821_(id, FriendlyByteBuf::writeUUID);
        buf.m_236821_(null, FriendlyByteBuf::writeUUID);
        assertEquals(map, buf.m_236841_(FriendlyByteBuf.m_182695_(HashMap::new, 8), FriendlyByteBuf::m_130277_,
                FriendlyByteBuf::readVarInt));
        assertEquals(id, buf.m_236868_(FriendlyByteBuf::readUUID));
        assertNull(buf.m_236868_(FriendlyByteBuf::readUUID));
        assertEquals(0, buf.readableBytes());
    }
}
