/*
 * Round-trips each maid and Meng Po message through its encode and decode with a guard byte
 * written after it, requiring decode to stop on the message boundary. Most messages are compared
 * whole by equals. The command roster is instead checked field by field, with its name compared
 * through the component's text. Two inputs must be refused with IllegalArgumentException: an art
 * visual whose art byte is 7, and a roster buffer whose leading count is 65 when at most 64 maids
 * are allowed.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teldavo.cultivation.compat.maid.MaidCommands;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The wire forms of the maid and Meng Po messages: decode reads back what encode wrote, and refuses what no server sends. */
class MaidMengPoMessageWireTest {
    /**
     * Returns the decoded message instead of asserting equality, so callers can compare field by
     * field. Exactly one leftover byte means decode read only its own bytes, but unlike the
     * gap-message test the guard's value is not rechecked here.
     */
    private static <M> M roundTrip(M message, BiConsumer<M, FriendlyByteBuf> encode, Function<FriendlyByteBuf, M> decode) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        encode.accept(message, buf);
        buf.writeByte(0x5A);
        M read = decode.apply(buf);
        assertEquals(1, buf.readableBytes(), message.getClass().getSimpleName() + " read past its own bytes");
        return read;
    }

    private static <M> void assertRoundTrip(M message, BiConsumer<M, FriendlyByteBuf> encode, Function<FriendlyByteBuf, M> decode) {
        assertEquals(message, roundTrip(message, encode, decode), message.getClass().getSimpleName());
    }

    @Test
    void everyMessageDecodesToWhatWasEncodedAndBadStatesAreRefused() {
        UUID id = UUID.randomUUID();
        ResourceLocation overworld = new ResourceLocation("minecraft", "overworld");
        CompoundTag state = new CompoundTag();
        state.m_128359_("Realm", "golden_core");
        // 9_000_000_000 is above the int range, so that field must travel as a full long to come
        // back equal.
        assertRoundTrip(new OpenMengPoReincarnationPacket(7, id, true, 1_234L, 9_000_000_000L), OpenMengPoReincarnationPacket::encode, OpenMengPoReincarnationPacket::decode);
        assertRoundTrip(new MengPoStaffStatePacket(8, id, overworld, true, 40), MengPoStaffStatePacket::encode, MengPoStaffStatePacket::decode);
        assertRoundTrip(new MaidAppearancePromptPacket(9, id, "nonce-1", "silver hair, red eyes"), MaidAppearancePromptPacket::encode, MaidAppearancePromptPacket::decode);
        assertRoundTrip(new MaidPanelActionPacket(10, id, 3, "select_route", "earth", 2), MaidPanelActionPacket::encode, MaidPanelActionPacket::decode);
        assertRoundTrip(new MaidPanelSnapshotPacket(3, 10, id, state), MaidPanelSnapshotPacket::encode, MaidPanelSnapshotPacket::decode);
        MaidArtVisualPacket art = new MaidArtVisualPacket(overworld, UUID.randomUUID(), 11, id, (byte) 2, MaidArtVisualPacket.IMPACT,
                5, 60, 3, 42L, new Vec3(1.5, 70, -2.5), new Vec3(4, 71, 8), 6.5F);
        assertRoundTrip(art, MaidArtVisualPacket::encode, MaidArtVisualPacket::decode);

        // Checked field by field below rather than by equals, with the name compared through its
        // text.
        MaidCommandSnapshotPacket roster = new MaidCommandSnapshotPacket(
                List.of(new MaidCommandSnapshotPacket.Entry(id, Component.m_237113_("Sakuya"), MaidCommands.Order.STAY)), id);
        MaidCommandSnapshotPacket read = roundTrip(roster, MaidCommandSnapshotPacket::encode, MaidCommandSnapshotPacket::decode);
        assertEquals(id, read.selected());
        assertEquals(id, read.entries().get(0).id());
        assertEquals("Sakuya", read.entries().get(0).name().getString());
        assertEquals(MaidCommands.Order.STAY, read.entries().get(0).order());

        MaidArtVisualPacket badArt = new MaidArtVisualPacket(overworld, UUID.randomUUID(), 11, id, (byte) 7, MaidArtVisualPacket.STATE,
                0, 0, 0, 0L, Vec3.f_82478_, Vec3.f_82478_, 1F);
        // The whole round trip must throw, so the refusal may come from encode or from decode.
        assertThrows(IllegalArgumentException.class, () -> roundTrip(badArt, MaidArtVisualPacket::encode, MaidArtVisualPacket::decode), "no such art");
        FriendlyByteBuf huge = new FriendlyByteBuf(Unpooled.buffer());
        // Writes 65, one above the 64-maid limit named in the message, and nothing else. Decode
        // must therefore refuse from the count alone, before reading any entries.
        huge.m_130130_(65);
        assertThrows(IllegalArgumentException.class, () -> MaidCommandSnapshotPacket.decode(huge), "a roster holds at most 64 maids");
    }
}
