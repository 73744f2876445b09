/*
 * Drives the spell wheel through the packets the wheel screen sends, then checks the stored
 * cultivation data. With capacity raised to nine, a page filled with eight grid spells takes an
 * insert at slot 0, which makes the page a nine-slot ring ordered as the inline comment states.
 * The selection moves with its spell. Clearing the inserted slot returns the page to the
 * eight-slot grid and to the old selected slot. A second test loads a save that has no page lists
 * and an out-of-range page index, and checks that the flat slots land on page one, the page resets
 * to 0 and an unlearned escape technique is dropped.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import org.junit.jupiter.api.Test;

/** Growing a full page of the spell wheel past eight slots and clearing it back, as the wheel screen's requests do. */
class InsertSpellWheelSlotPacketTest {
    /**
     * Eight distinct spells, with GRID[g] equipped at grid slot g, so each slot's spell tells
     * where it came from.
     */
    private static final Spell[] GRID = {Spell.FIREBALL, Spell.ICE_LANCE, Spell.SURGING_WAVE, Spell.WATER_PRISON,
            Spell.GLACIAL_WALL, Spell.FROST_MIRROR_ARMOR, Spell.MAGNETIC_REVERSAL, Spell.GREAT_FIREBALL};

    @Test
    void aFullGridTurnsToTheRingAroundAnInsertAndBackWhenTheExtraSlotEmpties() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        // Saved as a tag so the finally block can restore the player's whole cultivation state.
        CompoundTag saved = data.serializeNBT();
        try {
            int page = data.getSpellWheelPage();
            // Capacity 9 allows one slot beyond the eight-slot grid.
            data.setSpellWheelCapacityForGameTest(9);
            data.learnSpell(Spell.STAR_FALL);
            for (int g = 0; g < 8; g++) {
                data.learnSpell(GRID[g]);
                ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(page, g, GRID[g].id()));
            }
            // Selects grid slot 4 so the test can follow where that spell moves.
            ModNetwork.CHANNEL.sendToServer(new SelectSpellSlotPacket(page, 4));
            ModNetwork.CHANNEL.sendToServer(new InsertSpellWheelSlotPacket(page, 0, Spell.STAR_FALL.id(), -1));
            // Ring order runs clockwise from north: grid 1, 2, 4, 7, 6, 5, 3, 0, after the inserted spell.
            int[] ring = {1, 2, 4, 7, 6, 5, 3, 0};
            assertEquals(9, data.getSpellWheelSlotCount(page));
            assertEquals(Spell.STAR_FALL.id(), data.getEquippedSpellAt(page, 0));
            for (int i = 0; i < 8; i++) {
                // Ring slot i + 1 holds GRID[ring[i]]. For example, ring slot 1 holds GRID[1] and
                // ring slot 3 holds GRID[4].
                assertEquals(GRID[ring[i]].id(), data.getEquippedSpellAt(page, i + 1), "ring slot " + (i + 1));
            }
            // GRID[4] sits at ring[2], which is slot 3 after the insert, so the selected slot
            // becomes 3 while the spell stays the same.
            assertEquals(GRID[4].id(), data.getSelectedSpellId(), "the selection follows its spell");
            assertEquals(3, data.getSelectedSpellSlot());

            // Clearing the inserted spell collapses its slot and the page returns to the grid.
            ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(page, 0, ""));
            assertEquals(8, data.getSpellWheelSlotCount(page));
            for (int g = 0; g < 8; g++) {
                assertEquals(GRID[g].id(), data.getEquippedSpellAt(page, g), "grid slot " + g);
            }
            // Back in grid form, GRID[4] is at slot 4 again and the selection returns there.
            assertEquals(4, data.getSelectedSpellSlot());

            // A new life keeps the capacity the seals bought.
            data.resetForNewLifePreservingPreferences();
            assertEquals(9, data.getSpellWheelCapacity());
        } finally {
            data.deserializeNBT(saved);
        }
    }

    @Test
    void aSaveFromBeforeThePagesLoadsItsSlotsIntoPageOne() {
        CultivationData data = new CultivationData();
        data.learnSpell(Spell.FIREBALL);
        // Returns true when the learned spell is placed at page 0, slot 2.
        assertTrue(data.trySetEquippedSpellAt(0, 2, Spell.FIREBALL.id()));
        CompoundTag tag = data.serializeNBT();
        // Both page lists are removed, and page 7 is stored, which the assertion below treats as
        // out of range.
        tag.m_128473_("equippedSpellPages");
        tag.m_128473_("equippedCustomSpellPages");
        tag.m_128405_("spellWheelPage", 7);
        CultivationData loaded = new CultivationData();
        loaded.deserializeNBT(tag);
        assertEquals(Spell.FIREBALL.id(), loaded.getEquippedSpellAt(0, 2));
        assertEquals(0, loaded.getSpellWheelPage(), "a page out of range opens page one");

        // An escape technique never learned is cleared from the slots, not taken as the escape art.
        CompoundTag escape = data.serializeNBT();
        // Puts THUNDER_BLINK, which this data never learned, into page 0, slot 3 of the saved page
        // list.
        escape.m_128437_("equippedSpellPages", 9).m_128744_(0).set(3, StringTag.m_129297_(Spell.THUNDER_BLINK.id()));
        CultivationData cleared = new CultivationData();
        cleared.deserializeNBT(escape);
        assertEquals("", cleared.getEquippedSpellAt(0, 3));
        assertEquals("", cleared.getEquippedEscapeTechniqueId());
    }
}
