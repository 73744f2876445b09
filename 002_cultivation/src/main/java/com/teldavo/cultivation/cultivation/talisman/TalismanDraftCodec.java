/*
 * Turns a TalismanDraft into an NBT CompoundTag for saving and into FriendlyByteBuf bytes for
 * packets, and back again. save and write treat a null draft as empty. load swallows every problem
 * and returns TalismanDraft.empty(), while read throws DecoderException so the packet is refused.
 * Both readers cap a draft at four glyphs and require every id to be found in
 * TalismanGlyphCatalog.
 */
package com.teldavo.cultivation.cultivation.talisman;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class TalismanDraftCodec {
    private static final String MODE_KEY = "Mode";
    private static final String GLYPHS_KEY = "Glyphs";
    /**
     * write and read both use these limits, so they must change together or read will reject
     * strings that write produced.
     */
    private static final int MAX_MODE_LENGTH = 16;
    private static final int MAX_GLYPH_ID_LENGTH = 128;

    private TalismanDraftCodec() {
    }

    public static CompoundTag save(TalismanDraft draft) {
        var safe = draft == null ? TalismanDraft.empty() : draft;
        var tag = new CompoundTag();
        if (safe.mode() != null) {
            tag.m_128359_(MODE_KEY, safe.mode().serializedName());
        }
        // The glyph list is stored even when empty, because load treats a tag without it as
        // invalid; a null mode simply leaves out the mode key.
        var glyphs = new ListTag();
        for (var glyph : safe.glyphs()) {
            glyphs.add(StringTag.m_129297_(glyph.toString()));
        }
        tag.m_128365_(GLYPHS_KEY, glyphs);
        return tag;
    }

    public static TalismanDraft load(CompoundTag tag) {
        if (tag == null) {
            return TalismanDraft.empty();
        }
        // All-or-nothing: any rejected field or RuntimeException yields an empty draft, never a
        // draft with only some of its glyphs dropped.
        try {
            // 9 = list tag, 8 = string tag
            if (!tag.m_128425_(GLYPHS_KEY, 9)
                    || tag.m_128441_(MODE_KEY) && !tag.m_128425_(MODE_KEY, 8)) {
                return TalismanDraft.empty();
            }
            TalismanUseMode mode = null;
            if (tag.m_128425_(MODE_KEY, 8)) {
                mode = TalismanUseMode.bySerializedName(tag.m_128461_(MODE_KEY)).orElse(null);
                // An unknown mode name empties the draft instead of keeping its glyphs without a
                // mode.
                if (mode == null) {
                    return TalismanDraft.empty();
                }
            }

            var encoded = (ListTag) tag.m_128423_(GLYPHS_KEY);
            // An empty list passes whatever its element type; a non-empty one must hold type-8
            // entries.
            if (!encoded.isEmpty() && encoded.m_7264_() != 8) {
                return TalismanDraft.empty();
            }
            // For example, a saved list of five ids loads as an empty draft.
            if (encoded.size() > 4) {
                return TalismanDraft.empty();
            }
            var glyphs = new ArrayList<ResourceLocation>(encoded.size());
            for (int index = 0; index < encoded.size(); ++index) {
                var id = ResourceLocation.m_135820_(encoded.m_128778_(index));
                if (id == null || TalismanGlyphCatalog.find(id).isEmpty()) {
                    return TalismanDraft.empty();
                }
                glyphs.add(id);
            }
            return TalismanDraft.of(mode, glyphs);
        } catch (RuntimeException exception) {
            return TalismanDraft.empty();
        }
    }

    public static void write(FriendlyByteBuf buffer, TalismanDraft draft) {
        var safe = draft == null ? TalismanDraft.empty() : draft;
        // The field order here (flag, optional mode, count, then ids) must match read exactly.
        buffer.writeBoolean(safe.mode() != null);
        if (safe.mode() != null) {
            buffer.m_130072_(safe.mode().serializedName(), MAX_MODE_LENGTH);
        }
        buffer.m_130130_(safe.glyphs().size());
        for (var glyph : safe.glyphs()) {
            buffer.m_130072_(glyph.toString(), MAX_GLYPH_ID_LENGTH);
        }
    }

    public static TalismanDraft read(FriendlyByteBuf buffer) {
        try {
            TalismanUseMode mode = null;
            if (buffer.readBoolean()) {
                // An unknown mode name makes orElseThrow throw NoSuchElementException, which the
                // last catch wraps as an invalid payload.
                mode = TalismanUseMode.bySerializedName(buffer.m_130136_(MAX_MODE_LENGTH)).orElseThrow();
            }
            int glyphCount = buffer.m_130242_();
            if (glyphCount < 0 || glyphCount > 4) {
                throw new DecoderException("Invalid talisman draft glyph count");
            }
            var glyphs = new ArrayList<ResourceLocation>(glyphCount);
            for (int index = 0; index < glyphCount; ++index) {
                var id = ResourceLocation.m_135820_(buffer.m_130136_(MAX_GLYPH_ID_LENGTH));
                if (id == null || TalismanGlyphCatalog.find(id).isEmpty()) {
                    throw new DecoderException("Unknown talisman draft glyph");
                }
                glyphs.add(id);
            }
            return TalismanDraft.of(mode, glyphs);
        } catch (DecoderException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new DecoderException("Invalid talisman draft payload", exception);
        }
    }
}
