/*
 * Checks how EquipmentSetService counts a Lingyun set on a wandering cultivator and how
 * SetProcCooldownRules decides when the proc badge shows. Pieces are fetched from the Forge item
 * registry by the piece id joined to the tier id. They are placed in slots and read back through
 * pieceCount, setLoadout and hasSet. The loadout's lowest tier is null when no pieces are worn and
 * otherwise is the weakest tier worn. The second test uses only plain values and needs no host.
 */
package com.teldavo.cultivation.cultivation.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Wearing a set: distinct pieces in their own slots count, the weakest tier sets the set's tier. */
class EquipmentSetServiceTest {
    private static ItemStack piece(EquipmentSetPiece piece, ItemTier tier) {
        // The registry name is the piece id, an underscore and the tier id, all under the
        // teldavo_cultivation namespace.
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_cultivation", piece.id() + "_" + tier.id())));
    }

    @Test
    void piecesWornInTheirSlotsCountOnceAndTheWeakestTierLeads() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity wearer = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            assertEquals(0, EquipmentSetService.pieceCount(wearer, EquipmentSet.LINGYUN));
            // With nothing worn the loadout has no lowest tier at all, so callers must handle
            // null.
            assertNull(EquipmentSetService.setLoadout(wearer, EquipmentSet.LINGYUN).lowestTier());
            wearer.m_8061_(EquipmentSlot.HEAD, piece(EquipmentSetPiece.LINGYUN_CAP, ItemTier.HIGH));
            wearer.m_8061_(EquipmentSlot.CHEST, piece(EquipmentSetPiece.LINGYUN_ROBE, ItemTier.MID));
            // These leggings are a Lingyun item held outside an armour slot, so they must not be
            // counted.
            wearer.m_8061_(EquipmentSlot.MAINHAND, piece(EquipmentSetPiece.LINGYUN_LEGGINGS, ItemTier.LOW));
            EquipmentSetService.SetLoadout loadout = EquipmentSetService.setLoadout(wearer, EquipmentSet.LINGYUN);
            assertEquals(2, loadout.pieceCount(), "leggings held in the hand do not count");
            // Of the two counted pieces, HIGH and MID, the weaker MID leads; the LOW leggings in
            // the hand are ignored.
            assertEquals(ItemTier.MID, loadout.lowestTier());
            assertTrue(EquipmentSetService.hasSet(wearer, EquipmentSet.LINGYUN, 2));
            assertFalse(EquipmentSetService.hasSet(wearer, EquipmentSet.LINGYUN, 4));
            // Asking for 0 pieces also gives false, even with two pieces worn.
            assertFalse(EquipmentSetService.hasSet(wearer, EquipmentSet.LINGYUN, 0));

            wearer.m_8061_(EquipmentSlot.LEGS, piece(EquipmentSetPiece.LINGYUN_LEGGINGS, ItemTier.LOW));
            wearer.m_8061_(EquipmentSlot.FEET, piece(EquipmentSetPiece.LINGYUN_BOOTS, ItemTier.HIGH));
            assertTrue(EquipmentSetService.hasSet(wearer, EquipmentSet.LINGYUN, 4));
            // Now worn in the leg slot, the LOW leggings become the weakest of HIGH, MID, LOW and
            // HIGH.
            assertEquals(ItemTier.LOW, EquipmentSetService.setLoadout(wearer, EquipmentSet.LINGYUN).lowestTier());
            // Lingyun pieces add nothing to another set's count.
            assertEquals(0, EquipmentSetService.pieceCount(wearer, EquipmentSet.TIANJI));
        } finally {
            wearer.m_146870_();
        }
    }

    @Test
    void theProcBadgeShowsOnlyWhileCoolingWithEnoughPieces() {
        assertEquals(4, SetProcCooldownRules.triggerPieces(EquipmentSet.LINGYUN));
        assertEquals(3, SetProcCooldownRules.triggerPieces(EquipmentSet.FOUR_SYMBOLS));
        // The badge shows only while the first time is later than the second: 101 against 100
        // shows, while equal values do not.
        assertTrue(SetProcCooldownRules.badgeVisible(EquipmentSet.LINGYUN, 101L, 100L, 4));
        assertFalse(SetProcCooldownRules.badgeVisible(EquipmentSet.LINGYUN, 100L, 100L, 4));
        // Three pieces fall short of Lingyun's trigger count of 4, so the badge stays hidden even
        // while the cooldown runs.
        assertFalse(SetProcCooldownRules.badgeVisible(EquipmentSet.LINGYUN, 101L, 100L, 3));
        // A null set gives false.
        assertFalse(SetProcCooldownRules.badgeVisible(null, 101L, 100L, 4));
    }
}
