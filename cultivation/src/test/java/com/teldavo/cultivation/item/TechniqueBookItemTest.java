/*
 * Checks how reading a technique book changes the player's cultivation data. Each test saves the
 * serialized data and the main-hand stack, resets the data to a fresh CultivationData state, uses
 * a book through the host, and restores both in finally. One test shows that a book equips its
 * technique when nothing is equipped; the other shows that a later book is learned but leaves the
 * equipped technique in place.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class TechniqueBookItemTest {
    @Test
    void aTechniqueBookTeachesAndEquipsIntoAnEmptyLoadout() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // The serialized data and a copy of the hand stack are written back in finally, so the
        // resets below do not leak into other tests.
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        // The book's registry id string is what host.use takes to put that item in the hand and
        // use it.
        String book = ModItems.TECHNIQUE_BOOKS.get(Technique.BASIC_BODY).getId().toString();
        try {
            // Loading a fresh instance's serialized state empties the learned and equipped
            // techniques, whatever earlier tests left behind.
            data.deserializeNBT(new CultivationData().serializeNBT());
            assertFalse(data.hasEquippedTechnique());
            host.use(book);
            assertTrue(data.getLearnedTechniques().contains(Technique.BASIC_BODY.id()));
            assertTrue(data.isTechniqueEquipped(Technique.BASIC_BODY.id()));
            // An empty hand after the first use shows the book was spent on teaching.
            assertTrue(host.player.m_21120_(InteractionHand.MAIN_HAND).m_41619_());
            host.use(book);
            // A second use of the same book, now already learned, leaves the one book in the hand.
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }

    @Test
    void aSecondBookIsLearnedWithoutReplacingTheEquippedTechnique() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        try {
            // The body technique is learned and equipped before the mind book is read, so the
            // loadout already holds a technique.
            data.deserializeNBT(new CultivationData().serializeNBT());
            data.learnTechnique(Technique.BASIC_BODY.id());
            data.equipTechnique(Technique.BASIC_BODY.id());
            host.use(ModItems.TECHNIQUE_BOOKS.get(Technique.BASIC_MIND).getId().toString());
            assertTrue(data.getLearnedTechniques().contains(Technique.BASIC_MIND.id()));
            // The mind technique joins the learned list, but the equipped body technique is not
            // swapped out for it.
            assertFalse(data.isTechniqueEquipped(Technique.BASIC_MIND.id()));
            assertTrue(data.isTechniqueEquipped(Technique.BASIC_BODY.id()));
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
