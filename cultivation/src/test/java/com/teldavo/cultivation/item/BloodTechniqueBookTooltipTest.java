package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.registry.ModItems;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;

/** A blood art's book shows the shared body: summary, detail, numbers and the highest-tier rule, between its position and its use hint. */
class BloodTechniqueBookTooltipTest {
    @Test
    void theBloodClotBookShowsSummaryDetailNumbersAndTheHighestTierRule() {
        // Called for the host setup it triggers; the returned launcher is not used.
        TestHost.get();
        Item book = ModItems.techniqueBookItem(Technique.BLOOD_CLOT_ART);
        List<Component> lines = new ArrayList<>();
        book.m_7373_(new ItemStack(book), null, lines, TooltipFlag.Default.f_256752_);
        // The whole list is the failure message, so a wrong count prints every line.
        assertEquals(6, lines.size(), lines.toString());
        String id = Technique.BLOOD_CLOT_ART.id();
        assertTrue(lines.get(1).getString().contains(Technique.BLOOD_CLOT_ART.description().getString()));
        assertTrue(lines.get(2).toString().contains("technique.teldavo_cultivation." + id + ".blood_detail"));
        assertTrue(lines.get(3).toString().contains("technique.teldavo_cultivation." + id + ".blood_numbers"));
        assertTrue(lines.get(4).toString().contains("blood_technique.highest_tier_rule"));
        assertTrue(lines.get(5).toString().contains("technique_book.use_hint"));
    }
}
