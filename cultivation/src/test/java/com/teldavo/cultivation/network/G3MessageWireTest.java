/*
 * Round-trips message types through their encode and decode on a fresh FriendlyByteBuf. roundTrip
 * puts a marker byte after the encoded bytes, decodes, and requires that only the marker is left,
 * so a decoder that reads too few or too many bytes fails. Record messages are also compared for
 * equality with what was encoded. Messages with no fields and the class messages get only the
 * byte-count check.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** The wire forms of these messages: decode reads back exactly what encode wrote. */
class G3MessageWireTest {
    private static <M> M roundTrip(M message, BiConsumer<M, FriendlyByteBuf> encode, Function<FriendlyByteBuf, M> decode) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        encode.accept(message, buf);
        // A decoder that reads one byte too few leaves 2 readable bytes and one that reads one too
        // many leaves 0, so the next assertion catches either.
        buf.writeByte(0x5A);
        M back = decode.apply(buf);
        assertEquals(1, buf.readableBytes(), message.getClass().getSimpleName() + " read past its own bytes");
        // Reading the marker back shows the single byte left is the marker and not leftover
        // message data.
        assertEquals(0x5A, buf.readByte());
        return back;
    }

    @Test
    void recordMessagesDecodeToWhatWasEncoded() {
        // Using unequal booleans lets a swap show: fields written in one order and read in the
        // other would decode as (false, true).
        OpenIdentityDrawPacket open = new OpenIdentityDrawPacket(true, false);
        assertEquals(open, roundTrip(open, OpenIdentityDrawPacket::encode, OpenIdentityDrawPacket::decode));
        ConfirmIdentityDrawPacket confirm = new ConfirmIdentityDrawPacket(true);
        assertEquals(confirm, roundTrip(confirm, ConfirmIdentityDrawPacket::encode, ConfirmIdentityDrawPacket::decode));
        OriginRandomizedPacket card = new OriginRandomizedPacket("farmer", "gold", "mortal_body");
        assertEquals(card, roundTrip(card, OriginRandomizedPacket::encode, OriginRandomizedPacket::decode));
        // Three distinct ints, so fields read back in the wrong order cannot compare equal.
        ExecuteCultivatorTradePacket trade = new ExecuteCultivatorTradePacket(3, 41, 2);
        assertEquals(trade, roundTrip(trade, ExecuteCultivatorTradePacket::encode, ExecuteCultivatorTradePacket::decode));
        SelectCultivatorOfferPacket select = new SelectCultivatorOfferPacket(3, 5);
        assertEquals(select, roundTrip(select, SelectCultivatorOfferPacket::encode, SelectCultivatorOfferPacket::decode));
        // A negative first field checks that the sign survives the wire form.
        SectTaskActionPacket action = new SectTaskActionPacket(-1, "task:azure:7", true);
        assertEquals(action, roundTrip(action, SectTaskActionPacket::encode, SectTaskActionPacket::decode));
        TrackSectTaskIssuerPacket track = new TrackSectTaskIssuerPacket("task:azure:7");
        assertEquals(track, roundTrip(track, TrackSectTaskIssuerPacket::encode, TrackSectTaskIssuerPacket::decode));
    }

    @Test
    void emptyAndClassMessagesReadExactlyTheirOwnBytes() {
        // The decoded value is ignored here; only the exact byte count is checked.
        roundTrip(new RevealNextCardPacket(), RevealNextCardPacket::encode, RevealNextCardPacket::decode);
        roundTrip(new LotusJumpPacket(), LotusJumpPacket::encode, LotusJumpPacket::decode);
        roundTrip(new ShadowStepPacket(), ShadowStepPacket::encode, ShadowStepPacket::decode);
        roundTrip(new RequestGoDifuPacket(), RequestGoDifuPacket::encode, RequestGoDifuPacket::decode);
        roundTrip(new SetFormationFlagPreviewPacket(new BlockPos(4, 70, -9), true),
                SetFormationFlagPreviewPacket::encode, SetFormationFlagPreviewPacket::decode);
    }
}
