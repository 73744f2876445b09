/*
 * Drives the spirit-root cleansing pill end to end on the shared host player. Using the pill opens
 * a pending wash offer keyed by a per-offer nonce. The offer is settled either by an answer packet
 * sent through the mod channel or by a direct answer call. The test checks that a refused element
 * ends the offer without change, that a held element washes and spends the pill, that a used nonce
 * cannot be replayed, that a demon cannot open an offer, and that cancelling keeps the pill. The
 * player's data and main-hand stack are captured first and put back in the finally block.
 */
package com.teldavo.cultivation.cultivation.reroll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SpiritRootWashPacket;
import host.Launcher;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The spirit-root cleansing pill: its use opens a wash offer, the client's answer washes one element out. */
class SpiritRootWashSessionTest {
    @Test
    void theAnswerWashesTheChosenElementOnceAndSpendsThePill() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        // The stack held before the test is kept so the finally block can put it back in the main
        // hand.
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        UUID me = host.player.m_20148_();
        try {
            data.setRace(Race.HUMAN);
            // A dual metal-wood root gives the offer two elements, metal and wood.
            data.setSpiritRoot(SpiritRoot.DUAL_METAL_WOOD);
            // CONSUME here only opens the offer; the next assertions show the pill is spent only
            // when a valid element is answered.
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:spirit_root_cleansing_pill"));
            UUID nonce = SpiritRootWashSession.pendingNonceFor(me);
            assertNotNull(nonce);
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "opening spends nothing");
            // An element the offer does not hold is refused, and ends the offer.
            ModNetwork.CHANNEL.sendToServer(new SpiritRootWashPacket(nonce, QiElement.FIRE.ordinal()));
            assertEquals(SpiritRoot.DUAL_METAL_WOOD, data.getSpiritRoot());
            // A refused answer clears the pending offer, so a second use is needed to get a fresh
            // nonce.
            assertNull(SpiritRootWashSession.pendingNonceFor(me));
            host.use("teldavo_cultivation:spirit_root_cleansing_pill");
            nonce = SpiritRootWashSession.pendingNonceFor(me);
            ModNetwork.CHANNEL.sendToServer(new SpiritRootWashPacket(nonce, QiElement.METAL.ordinal()));
            // The expected root comes from the wash rule itself, so this follows the rule's table
            // rather than a fixed root.
            assertEquals(SpiritRootRerollRules.wash(SpiritRoot.DUAL_METAL_WOOD, QiElement.METAL), data.getSpiritRoot());
            assertEquals(0, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "the pill is spent");
            SpiritRoot washed = data.getSpiritRoot();
            // Answering directly with the already-settled nonce must be rejected as unknown, and
            // the root stays as the first wash left it.
            assertEquals(SpiritRootWashSession.Answer.REJECTED_UNKNOWN,
                    SpiritRootWashSession.answer(host.player, nonce, QiElement.WOOD.ordinal()), "no replay");
            assertEquals(washed, data.getSpiritRoot());
            // Demons have no root to wash; cancel keeps the pill.
            data.setRace(Race.DEMON);
            // For a demon the use fails and no offer is opened.
            assertEquals(InteractionResult.FAIL, host.use("teldavo_cultivation:spirit_root_cleansing_pill"));
            data.setRace(Race.HUMAN);
            host.use("teldavo_cultivation:spirit_root_cleansing_pill");
            // CANCEL is passed in the element's place and ends the offer without spending the
            // pill.
            assertEquals(SpiritRootWashSession.Answer.CANCELLED, SpiritRootWashSession.answer(host.player,
                    SpiritRootWashSession.pendingNonceFor(me), SpiritRootWashSession.CANCEL));
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        } finally {
            // Cancels any offer still open, so an assertion failure midway leaves no pending offer
            // for the next test.
            SpiritRootWashSession.answer(host.player, SpiritRootWashSession.pendingNonceFor(me), SpiritRootWashSession.CANCEL);
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
