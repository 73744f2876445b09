/*
 * Carries a client's request to finish the talisman drawing menu it has open, with a use mode, up
 * to four glyph ids, a craft-maximum flag and an optional name of at most 32 characters. The same
 * bounds check, hasValidWireShape, runs before encoding and after decoding, so a message the
 * sender could not write is also refused on read. On the server, the handler ignores the request
 * unless the player's open container id matches and that menu is a TalismanDrawingMenu. The menu
 * then receives the revision and session nonce along with the glyphs.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client→server request to complete the open talisman drawing menu with the given ordered glyph IDs.
 */
public record CompleteTalismanPacket(int containerId, int revision, long sessionNonce, TalismanUseMode mode,
        List<ResourceLocation> glyphIds, boolean craftMaximum, String explicitName) {
    /**
     * Cap on the string form of each glyph id, shared by encode, decode and the shape check.
     */
    public static final int MAX_GLYPH_ID_LENGTH = 128;

    /**
     * A null glyph list becomes an empty list and a null name becomes empty. List.copyOf copies
     * the list, so later changes to the caller's list do not reach the packet.
     */
    public CompleteTalismanPacket {
        glyphIds = glyphIds == null ? List.of() : List.copyOf(glyphIds);
        explicitName = explicitName == null ? "" : explicitName;
    }

    /**
     * Shorthand with craftMaximum false and no explicit name.
     */
    public CompleteTalismanPacket(int containerId, int revision, long sessionNonce, TalismanUseMode mode,
                                  List<ResourceLocation> glyphIds) {
        this(containerId, revision, sessionNonce, mode, glyphIds, false);
    }

    /**
     * Shorthand with no explicit name.
     */
    public CompleteTalismanPacket(int containerId, int revision, long sessionNonce, TalismanUseMode mode,
                                  List<ResourceLocation> glyphIds, boolean craftMaximum) {
        this(containerId, revision, sessionNonce, mode, glyphIds, craftMaximum, "");
    }

    public static void encode(CompleteTalismanPacket message, FriendlyByteBuf buffer) {
        // Refusing to encode keeps an out-of-bounds request off the wire; callers get an
        // IllegalArgumentException instead.
        if (!hasValidWireShape(message)) {
            throw new IllegalArgumentException("Invalid complete-talisman request");
        }
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.revision);
        buffer.writeLong(message.sessionNonce);
        // The mode travels as its enum ordinal, so reordering TalismanUseMode constants changes
        // which mode a given number decodes to.
        buffer.m_130130_(message.mode.ordinal());
        buffer.m_130130_(message.glyphIds.size());
        for (ResourceLocation glyph : message.glyphIds) {
            buffer.m_130072_(glyph.toString(), MAX_GLYPH_ID_LENGTH);
        }
        buffer.writeBoolean(message.craftMaximum);
        // The name limit of 32 matches the one in hasValidWireShape.
        buffer.m_130072_(message.explicitName, 32);
    }

    public static CompleteTalismanPacket decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        int revision = buffer.m_130242_();
        long sessionNonce = buffer.readLong();
        int modeOrdinal = buffer.m_130242_();
        TalismanUseMode[] modes = TalismanUseMode.values();
        // The ordinal is range-checked before indexing values(), so a bad number gives a
        // DecoderException instead of an array index error.
        if (modeOrdinal < 0 || modeOrdinal >= modes.length) {
            throw new DecoderException("Invalid talisman use mode");
        }
        int count = buffer.m_130242_();
        // The count is checked before the list is sized from it; for example, a count of 5 throws
        // at once.
        if (count < 0 || count > 4) {
            throw new DecoderException("Invalid talisman glyph count");
        }
        List<ResourceLocation> glyphIds = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            String id = buffer.m_130136_(MAX_GLYPH_ID_LENGTH);
            ResourceLocation parsed = ResourceLocation.m_135820_(id);
            // A null parse result aborts decoding of the whole packet.
            if (parsed == null) {
                throw new DecoderException("Invalid talisman glyph id");
            }
            glyphIds.add(parsed);
        }
        boolean craftMaximum = buffer.readBoolean();
        String explicitName = buffer.m_130136_(32);
        CompleteTalismanPacket message = new CompleteTalismanPacket(
                containerId, revision, sessionNonce, modes[modeOrdinal], glyphIds, craftMaximum, explicitName);
        // After construction the remaining bounds are checked again, such as a negative container
        // id or revision and a zero session nonce.
        if (!hasValidWireShape(message)) {
            throw new DecoderException("Invalid complete-talisman request bounds");
        }
        return message;
    }

    public static void handle(CompleteTalismanPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Packets aimed at a container other than the player's current one are dropped without
            // a message.
            if (player == null || player.f_36096_.f_38840_ != message.containerId) {
                return;
            }
            if (player.f_36096_ instanceof TalismanDrawingMenu menu) {
                menu.tryComplete(
                        player, message.mode, message.glyphIds, message.revision,
                        message.sessionNonce, message.craftMaximum, message.explicitName);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Returns false on the first rule broken: a null message, a negative container id or revision,
     * a zero nonce, a null mode, more than four glyphs, a name over 32 characters, or a null glyph
     * or one longer than MAX_GLYPH_ID_LENGTH.
     */
    public static boolean hasValidWireShape(CompleteTalismanPacket message) {
        if (message == null || message.containerId < 0 || message.revision < 0
                || message.sessionNonce == 0L || message.mode == null
                || message.glyphIds == null || message.glyphIds.size() > 4
                || message.explicitName == null || message.explicitName.length() > 32) {
            return false;
        }
        for (ResourceLocation glyph : message.glyphIds) {
            if (glyph == null || glyph.toString().length() > MAX_GLYPH_ID_LENGTH) {
                return false;
            }
        }
        return true;
    }
}
