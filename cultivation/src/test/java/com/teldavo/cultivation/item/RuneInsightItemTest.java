/*
 * Uses the mechanism chapter book twice on the host player. Before the first use the chapter is
 * unknown and its first glyph cannot be used. After it, the copy is gone, the chapter is known,
 * the glyph can be used, the warding chapter is still unknown and the book item has a cooldown.
 * The cultivation data is saved first and restored afterwards, and the hand and cooldown are
 * cleared, so the host player is left as it was found.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightChapter;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightLocks;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class RuneInsightItemTest {
    @Test
    void readingAChapterUnlocksItsGlyphsOnceAndKeepsASecondCopy() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        String id = "teldavo_cultivation:rune_insight_mechanism";
        // The item is looked up in the registry by the same id that is used, so the cooldown can
        // be checked and cleared on that exact item.
        Item book = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        try {
            assertFalse(data.hasRuneInsight(RuneInsightChapter.MECHANISM));
            ResourceLocation glyph = RuneInsightChapter.MECHANISM.glyphIds().get(0);
            // The glyph must map back to this same chapter; otherwise the lock checks on either
            // side of reading would be about a different chapter.
            assertEquals(RuneInsightChapter.MECHANISM, RuneInsightLocks.chapterFor(glyph).orElseThrow());
            assertFalse(RuneInsightLocks.canUse(data, glyph));

            host.use(id);
            assertEquals(0, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "the read copy is used up");
            assertTrue(data.hasRuneInsight(RuneInsightChapter.MECHANISM));
            assertTrue(RuneInsightLocks.canUse(data, glyph));
            assertFalse(data.hasRuneInsight(RuneInsightChapter.WARDING));
            assertTrue(host.player.m_36335_().m_41519_(book));

            // By now the chapter is known, so this use should leave one copy in hand rather than
            // taking it.
            host.use(id);
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "a known chapter keeps the copy");
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            host.player.m_36335_().m_41527_(book);
        }
    }
}
