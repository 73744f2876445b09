package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import io.netty.buffer.Unpooled;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** The dharma sword's sound cues, as the channel that the start registers carries them. */
class DharmaSoundPacketTest {
    @Test
    void aCueCrossesTheWireWholeAndOnlyKnownCuesAreValid() {
        TestHost.get();
        assertTrue(ModNetwork.CHANNEL.messageTypes().contains(DharmaSoundPacket.class));
        DharmaSoundPacket impact = new DharmaSoundPacket(new ResourceLocation("minecraft", "overworld"),
                UUID.randomUUID(), DharmaSoundPacket.IMPACT, 12, 3, -7);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        DharmaSoundPacket.encode(impact, buf);
        assertEquals(impact, DharmaSoundPacket.decode(buf));
        assertEquals(0, buf.readableBytes());
        assertTrue(impact.valid());
        assertFalse(new DharmaSoundPacket(impact.dimension(), impact.cast(), (byte) 5, 0, 0, 0).valid());
        assertFalse(new DharmaSoundPacket(impact.dimension(), impact.cast(), DharmaSoundPacket.GATHER, -1, 0, 0).valid());
    }
}
