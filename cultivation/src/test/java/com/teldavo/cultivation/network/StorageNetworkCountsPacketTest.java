/*
 * Round-trips StorageNetworkCountsPacket through its own encoder and decoder. A well-formed delta
 * comes back field for field, while each malformed one makes decode throw DecoderException. The
 * checks show that revision must exceed baseRevision, and that indices must lie in 0..32767
 * without repeats. Totals must be above zero.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** A storage count delta is read only when it moves forward and lists rising indices with positive totals. */
class StorageNetworkCountsPacketTest {
    /**
     * Writes with the real encoder so that only decode's checks decide the outcome; the container
     * id is always 7.
     */
    private static FriendlyByteBuf wire(long base, long revision, int[] indices, int[] totals) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        StorageNetworkCountsPacket.encode(new StorageNetworkCountsPacket(7, base, revision, indices, totals), buf);
        return buf;
    }

    @Test
    void aWellFormedDeltaIsReadBackWhole() {
        StorageNetworkCountsPacket back = StorageNetworkCountsPacket.decode(wire(3L, 4L, new int[] {0, 5, 32767}, new int[] {1, 64, 9}));
        assertEquals(7, back.containerId());
        assertEquals(3L, back.baseRevision());
        assertEquals(4L, back.revision());
        assertArrayEquals(new int[] {0, 5, 32767}, back.indices());
        assertArrayEquals(new int[] {1, 64, 9}, back.totals());
    }

    @Test
    void deltasThatStandStillRepeatAnIndexOrCarryANonPositiveTotalAreRefused() {
        // Base 4 and revision 4 do not move forward, so decode refuses even an empty delta.
        assertThrows(DecoderException.class, () -> StorageNetworkCountsPacket.decode(wire(4L, 4L, new int[0], new int[0])));
        // Index 7 appears twice; the sequence 3, 7, 7 does not strictly rise.
        assertThrows(DecoderException.class, () -> StorageNetworkCountsPacket.decode(wire(1L, 2L, new int[] {3, 7, 7}, new int[] {1, 1, 1})));
        assertThrows(DecoderException.class, () -> StorageNetworkCountsPacket.decode(wire(1L, 2L, new int[] {-1}, new int[] {1})));
        assertThrows(DecoderException.class, () -> StorageNetworkCountsPacket.decode(wire(1L, 2L, new int[] {32768}, new int[] {1})));
        // A zero total is refused like a negative one would be.
        assertThrows(DecoderException.class, () -> StorageNetworkCountsPacket.decode(wire(1L, 2L, new int[] {2}, new int[] {0})));
    }
}
