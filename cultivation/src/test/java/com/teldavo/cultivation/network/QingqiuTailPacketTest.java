/*
 * Checks the wire form of many mod messages: each is encoded into a buffer and decoded back, and
 * the helper requires the decode to read exactly the bytes its encode wrote. Record messages are
 * compared whole with equals, and some of them are also looked up among the message types
 * registered on the mod's channel. Class messages are compared field by field where the test reads
 * their fields; the others are checked only for their byte count.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.event.NatalSwordCommandHandler;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The wire forms of part 003's messages, on the channel the start registers: decode reads back exactly what encode wrote. */
class QingqiuTailPacketTest {
    /**
     * A fixed UUID reused across messages, so the equals comparisons work on repeatable values.
     */
    private static final UUID ID = UUID.fromString("6a1e1f7c-0000-4000-8000-000000006003");
    /**
     * The dimension key given to the messages that carry one.
     */
    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft", "overworld");

    /**
     * Encodes the message, appends one sentinel byte, then decodes. Exactly one readable byte left
     * means decode stopped at the message's end: a decode that reads too far uses up the sentinel
     * (0 left, or it fails), while one that reads too little leaves 2 or more.
     */
    private static <M> M roundTrip(M message, BiConsumer<M, FriendlyByteBuf> encode, Function<FriendlyByteBuf, M> decode) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        encode.accept(message, buf);
        // Written after encode so an over-reading decode runs into it rather than into the
        // buffer's end.
        buf.writeByte(0x5A);
        M back = decode.apply(buf);
        assertEquals(1, buf.readableBytes(), message.getClass().getSimpleName() + " read past or short of its own bytes");
        return back;
    }

    /**
     * A round trip plus equals, which is only meaningful for message types whose equals compares
     * their fields, as records do.
     */
    private static <M> void same(M message, BiConsumer<M, FriendlyByteBuf> encode, Function<FriendlyByteBuf, M> decode) {
        assertEquals(message, roundTrip(message, encode, decode));
    }

    @Test
    void recordMessagesComeBackEqualAndAreRegistered() {
        TestHost.get();
        // Read after TestHost.get(), so the list reflects the channel as the started host left it.
        List<Class<?>> registered = ModNetwork.CHANNEL.messageTypes();
        same(new QingqiuTailPacket(ID, 9, 0b1_1111_1111), QingqiuTailPacket::encode, QingqiuTailPacket::decode);
        // A non-ASCII name checks that multi-byte characters come back intact.
        same(new BannerEditPacket(ID, "狐旗"), BannerEditPacket::encode, BannerEditPacket::decode);
        same(new BannerOpenPacket(ID, "Azure"), BannerOpenPacket::encode, BannerOpenPacket::decode);
        same(new BeastHitMarkPacket(42, true), BeastHitMarkPacket::encode, BeastHitMarkPacket::decode);
        same(new CorpseDecayPacket(7), CorpseDecayPacket::encode, CorpseDecayPacket::decode);
        same(new MengPoForceStatePacket(ID, OVERWORLD, -1, 60), MengPoForceStatePacket::encode, MengPoForceStatePacket::decode);
        same(new MengPoReincarnationChoicePacket(5, ID, "hungry_ghost"), MengPoReincarnationChoicePacket::encode,
                MengPoReincarnationChoicePacket::decode);
        same(new RequestMengPoDialoguePacket(11), RequestMengPoDialoguePacket::encode, RequestMengPoDialoguePacket::decode);
        same(new StallBuyPacket(new BlockPos(6000, 64, -3)), StallBuyPacket::encode, StallBuyPacket::decode);
        same(new TakeMengPoSoupPacket(3), TakeMengPoSoupPacket::encode, TakeMengPoSoupPacket::decode);
        // The random UUID is harmless because equals compares the decoded message with this same
        // instance; the 32-character string exercises a longer text field.
        same(new TransportActionPacket(ID, 3, UUID.randomUUID(), "x".repeat(32), 2), TransportActionPacket::encode,
                TransportActionPacket::decode);
        same(new TransportLiftPacket(-1), TransportLiftPacket::encode, TransportLiftPacket::decode);
        same(new WeaselAnswerPacket(ID, 2), WeaselAnswerPacket::encode, WeaselAnswerPacket::decode);
        same(new LotusVisualPacket(ID, 8, 1.5, 64.25, -3.0, 2, 4, 10, 80), LotusVisualPacket::encode, LotusVisualPacket::decode);
        same(new StallActionPacket(1, ID, 4, 2, "123456789"), StallActionPacket::encode, StallActionPacket::decode);
        same(new NatalSwordCommandSyncPacket(true, false, true, false, true, 12, 3), NatalSwordCommandSyncPacket::encode,
                NatalSwordCommandSyncPacket::decode);
        same(new NatalSwordCommandPacket(NatalSwordCommandHandler.Action.GUARD_STOP, 9), NatalSwordCommandPacket::encode,
                NatalSwordCommandPacket::decode);
        same(new NatalSwordActionPacket(NatalSwordActionPacket.Action.SWAP, 17), NatalSwordActionPacket::encode,
                NatalSwordActionPacket::decode);
        same(new FrostHowlVisualPacket(99L, 4, (byte) 2, new Vec3(1.0, 65.0, 2.0), new Vec3(0.0, 0.0, 1.0), 12.5F),
                FrostHowlVisualPacket::encode, FrostHowlVisualPacket::decode);
        // Negative numbers, a fractional float and a Vec3 together check that signs and decimal
        // parts survive.
        same(new TribulationCloudPacket(3, ID, OVERWORLD, -1, 2, 1.5F, new Vec3(6000.5, 70.0, 3.5), 77),
                TribulationCloudPacket::encode, TribulationCloudPacket::decode);
        same(new VoidEscapeStatePacket(3, ID, OVERWORLD, true), VoidEscapeStatePacket::encode, VoidEscapeStatePacket::decode);
        // Only a sample of the types above is checked against the registered list; the rest are
        // checked for their wire form only.
        for (Class<?> type : List.of(QingqiuTailPacket.class, BannerEditPacket.class, StallBuyPacket.class,
                TransportActionPacket.class, NatalSwordCommandPacket.class, TribulationCloudPacket.class)) {
            assertTrue(registered.contains(type), type.getSimpleName());
        }
    }

    @Test
    void classMessagesKeepTheirFieldsAndTheShiftedSourceSlot() {
        // The sourceSlot of -1 must come back as -1 after the round trip, alongside the page,
        // index and spell id.
        InsertSpellWheelSlotPacket insert = roundTrip(new InsertSpellWheelSlotPacket(2, 5, "fireball", -1),
                InsertSpellWheelSlotPacket::encode, InsertSpellWheelSlotPacket::decode);
        assertEquals(List.of(2, 5, "fireball", -1), List.of(insert.page(), insert.index(), insert.spellId(), insert.sourceSlot()));
        // A null spell id is sent and comes back as an empty string.
        EquipSpellPacket equip = roundTrip(new EquipSpellPacket(1, 3, null), EquipSpellPacket::encode, EquipSpellPacket::decode);
        assertEquals(List.of(1, 3, ""), List.of(equip.page(), equip.slot(), equip.spellId()));
        SelectSpellSlotPacket select = roundTrip(new SelectSpellSlotPacket(4, 15), SelectSpellSlotPacket::encode,
                SelectSpellSlotPacket::decode);
        assertEquals(List.of(4, 15), List.of(select.page(), select.slot()));
        BeastPouncePacket pounce = roundTrip(new BeastPouncePacket("qingqiu_fox"), BeastPouncePacket::encode,
                BeastPouncePacket::decode);
        assertEquals("qingqiu_fox", pounce.lineageId());
        // Fields are not read here, but roundTrip still checks that decode reads exactly what
        // encode wrote.
        roundTrip(new SetFormationNamePacket("Nine Gates"), SetFormationNamePacket::encode, SetFormationNamePacket::decode);
        roundTrip(new SetFormationFlagRadiusPacket(new BlockPos(6001, 70, 2), 8), SetFormationFlagRadiusPacket::encode,
                SetFormationFlagRadiusPacket::decode);
        roundTrip(new TechniqueSlotActionPacket(TechniqueSlotActionPacket.Action.UNEQUIP, 1, -1, "basic_body"),
                TechniqueSlotActionPacket::encode, TechniqueSlotActionPacket::decode);
        // Round-tripped twice, once with a target Vec3 and once with null, so both forms of its
        // encoding must end exactly at the sentinel.
        roundTrip(new DunGuangStatePacket(5, true, (byte) 1, 0.8F, 1.2F, new Vec3(6000.0, 80.0, 5.0), false),
                DunGuangStatePacket::encode, DunGuangStatePacket::decode);
        roundTrip(new DunGuangStatePacket(5, false, (byte) 0, 0.0F, 1.0F, null, true),
                DunGuangStatePacket::encode, DunGuangStatePacket::decode);
    }
}
