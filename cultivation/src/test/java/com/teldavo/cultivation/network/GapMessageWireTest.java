/*
 * Round-trips each listed network message through its own static encode and decode on a fresh
 * buffer, and checks that decode returns an equal message and consumes exactly the bytes encode
 * wrote. A guard byte written after each message catches a decode that reads too far or too
 * little, since either leaves the wrong count behind. The two ghost-toggle messages instead share
 * one buffer back to back, so each decode must stop where the next message begins and the buffer
 * must end empty.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** The gap messages' wire forms: what encode writes, decode reads back whole, and nothing more. */
class GapMessageWireTest {
    /**
     * Generic over the message type so that each packet's static method references fit the two
     * functional parameters. The equality check relies on each message's own equals.
     */
    private static <M> void assertRoundTrip(M message, BiConsumer<M, FriendlyByteBuf> encode,
                                            Function<FriendlyByteBuf, M> decode) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        encode.accept(message, buf);
        // Guard byte after the message. If decode reads fewer bytes than encode wrote, more than
        // one byte stays readable. If it reads more, the guard is swallowed and none is left.
        buf.writeByte(0x5A);
        assertEquals(message, decode.apply(buf), message.getClass().getSimpleName());
        assertEquals(1, buf.readableBytes(), message.getClass().getSimpleName() + " read past its own bytes");
        // Confirms that the leftover byte is the guard itself and not an unread byte of the
        // message.
        assertEquals(0x5A, buf.readByte());
    }

    @Test
    void everyGapMessageDecodesToWhatWasEncodedAndReadsExactlyItsOwnBytes() {
        // One tag holding an int entry and a string entry serves all three tag-carrying sync
        // messages, so the tag's contents must survive the wire too.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Radius", 12);
        tag.m_128359_("Name", "Azure Cloud");
        // Negative and fractional values check that doubles and floats keep their sign and
        // fraction through the buffer.
        assertRoundTrip(new XuantingRoarWavePacket(1.5, 64.0, -3.25, 9.5F, 10, 1), XuantingRoarWavePacket::encode, XuantingRoarWavePacket::decode);
        assertRoundTrip(new AscensionEffectPacket(0.5, 70.0, 0.5, 11), AscensionEffectPacket::encode, AscensionEffectPacket::decode);
        assertRoundTrip(new TransportVisualPacket(4321), TransportVisualPacket::encode, TransportVisualPacket::decode);
        assertRoundTrip(new SoulStatePacket(17, true), SoulStatePacket::encode, SoulStatePacket::decode);
        assertRoundTrip(new TimeStasisTargetPacket(9, 200), TimeStasisTargetPacket::encode, TimeStasisTargetPacket::decode);
        assertRoundTrip(new TimeStasisDomainPacket(3, 10.5, 65.0, -7.5, 8.0F, 120), TimeStasisDomainPacket::encode, TimeStasisDomainPacket::decode);
        assertRoundTrip(new SpiritLockVisualPacket(5, true), SpiritLockVisualPacket::encode, SpiritLockVisualPacket::decode);
        assertRoundTrip(new NascentSoulBodyPacket(6, false), NascentSoulBodyPacket::encode, NascentSoulBodyPacket::decode);
        assertRoundTrip(new SoulHookVisualPacket(1, 2, true), SoulHookVisualPacket::encode, SoulHookVisualPacket::decode);
        assertRoundTrip(new SoulHookProgressPacket(30, 60), SoulHookProgressPacket::encode, SoulHookProgressPacket::decode);
        assertRoundTrip(new SyncImmortalDarkVisionPacket(true), SyncImmortalDarkVisionPacket::encode, SyncImmortalDarkVisionPacket::decode);
        assertRoundTrip(new QiShieldHitPacket(7.25F), QiShieldHitPacket::encode, QiShieldHitPacket::decode);
        assertRoundTrip(new BuddhaFireLotusFlashPacket(1.0, 2.0, 3.0), BuddhaFireLotusFlashPacket::encode, BuddhaFireLotusFlashPacket::decode);
        assertRoundTrip(new PalmThunderVisualPacket(-1.0, 80.0, 2.5), PalmThunderVisualPacket::encode, PalmThunderVisualPacket::decode);
        assertRoundTrip(new VoidEscapeEntryEffectPacket(88), VoidEscapeEntryEffectPacket::encode, VoidEscapeEntryEffectPacket::decode);
        assertRoundTrip(new LifeBalanceVisualPacket(89), LifeBalanceVisualPacket::encode, LifeBalanceVisualPacket::decode);
        assertRoundTrip(new RealmPressureVisualPacket(90), RealmPressureVisualPacket::encode, RealmPressureVisualPacket::decode);
        assertRoundTrip(new SyncDomePacket(tag), SyncDomePacket::encode, SyncDomePacket::decode);
        assertRoundTrip(new SyncFormationFlagsPacket(tag), SyncFormationFlagsPacket::encode, SyncFormationFlagsPacket::decode);
        assertRoundTrip(new SyncFormationPreviewPacket(tag), SyncFormationPreviewPacket::encode, SyncFormationPreviewPacket::decode);
        BlockPos core = new BlockPos(-12, 63, 40);
        // Both messages are written into one buffer and read back in write order. A decode that
        // strays into its neighbour's bytes would corrupt the second position.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        ToggleAlchemyGhostPacket.encode(new ToggleAlchemyGhostPacket(core), buf);
        ToggleRefiningGhostPacket.encode(new ToggleRefiningGhostPacket(core), buf);
        assertEquals(core, ToggleAlchemyGhostPacket.decode(buf).pos());
        assertEquals(core, ToggleRefiningGhostPacket.decode(buf).pos());
        // Zero readable bytes proves that the two decodes together consumed exactly both
        // encodings.
        assertEquals(0, buf.readableBytes());
    }
}
