/*
 * Round-trips two dharma packet types through their encode and decode methods and checks their
 * valid() rules. Each test first starts the host so the channel is registered, and confirms the
 * type is among its messages. A decoded packet must equal the original and leave the buffer empty.
 * For the sound packet, an unknown cue byte or a negative fourth argument is invalid. For the
 * impact packet, the same value 5 in the eleventh argument is invalid for KIND_LIVING but valid
 * for KIND_FRACTURE.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import io.netty.buffer.Unpooled;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The dharma sword's sound cues and impacts, as the channel that the start registers carries them. */
class DharmaSoundPacketTest {
    @Test
    void aCueCrossesTheWireWholeAndOnlyKnownCuesAreValid() {
        TestHost.get();
        // Registration only happens once the host has started, which is why TestHost.get() comes
        // first even though its result is unused.
        assertTrue(ModNetwork.CHANNEL.messageTypes().contains(DharmaSoundPacket.class));
        DharmaSoundPacket impact = new DharmaSoundPacket(new ResourceLocation("minecraft", "overworld"),
                UUID.randomUUID(), DharmaSoundPacket.IMPACT, 12, 3, -7);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        DharmaSoundPacket.encode(impact, buf);
        assertEquals(impact, DharmaSoundPacket.decode(buf));
        // No bytes left over means decode reads exactly what encode wrote.
        assertEquals(0, buf.readableBytes());
        assertTrue(impact.valid());
        // Cue byte 5 fails validation, and GATHER fails with -1 as its fourth argument.
        assertFalse(new DharmaSoundPacket(impact.dimension(), impact.cast(), (byte) 5, 0, 0, 0).valid());
        assertFalse(new DharmaSoundPacket(impact.dimension(), impact.cast(), DharmaSoundPacket.GATHER, -1, 0, 0).valid());
    }

    @Test
    void anImpactCrossesTheWireAndOnlyAFractureCarriesABlockState() {
        TestHost.get();
        assertTrue(ModNetwork.CHANNEL.messageTypes().contains(DharmaImpactPacket.class));
        DharmaImpactPacket hit = new DharmaImpactPacket(7, UUID.randomUUID(), 2, 40L, 3, new Vec3(1.5, 64.0, -2.25),
                new Vec3(0.0, 1.0, 0.0), new Vec3(1.0, 0.0, 0.0), 2.5F, 11, -1, DharmaImpactPacket.KIND_LIVING);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        DharmaImpactPacket.encode(hit, buf);
        assertEquals(hit, DharmaImpactPacket.decode(buf));
        assertEquals(0, buf.readableBytes());
        assertTrue(hit.valid());
        // A living impact carries -1 in this position; putting 5 there makes it invalid, while a
        // fracture with 5 is valid.
        assertFalse(new DharmaImpactPacket(7, hit.entityUuid(), 2, 40L, 3, hit.point(), hit.normal(), hit.axis(),
                2.5F, 11, 5, DharmaImpactPacket.KIND_LIVING).valid());
        assertTrue(new DharmaImpactPacket(7, hit.entityUuid(), 2, 40L, 3, hit.point(), hit.normal(), hit.axis(),
                2.5F, 11, 5, DharmaImpactPacket.KIND_FRACTURE).valid());
    }
}
