/*
 * Checks each azure dragon blade in its artifact family for its abilities and its set-piece count.
 * Each family member is equipped in turn in the main hand and cast to ActiveTreasureEquipment. Its
 * right-click ability must be the gale dash and its left-click ability the rend, and the Four
 * Symbols count must stay at zero while it is held. The original main-hand stack is copied first
 * and put back in finally.
 */
package com.teldavo.cultivation.item.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The azure dragon blade is registered as the two-ability blade: both clicks, and no Four Symbols piece. */
class DualAbilitySwordItemTest {
    @Test
    void theHeldAzureDragonBladeKeepsBothAbilitiesAndCountsAsNoSetPiece() {
        Launcher host = TestHost.get();
        // A copy of the main-hand stack, restored after every family member has been tried.
        ItemStack before = host.player.m_6844_(EquipmentSlot.MAINHAND).m_41777_();
        try {
            // Every entry in the family is checked, not only one tier.
            for (var family : ModItems.ARTIFACT_ITEM_FAMILIES.get("azure_dragon_blade").values()) {
                host.player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(family.get()));
                // The cast fails the test if any family member is not an ActiveTreasureEquipment.
                ActiveTreasureEquipment blade = (ActiveTreasureEquipment) family.get();
                assertSame(TreasureAbility.AZURE_DRAGON_GALE_DASH, blade.activeAbility());
                assertSame(TreasureAbility.AZURE_DRAGON_REND, blade.leftClickAbility());
                // The count is read while the blade is equipped, so a zero means holding it adds
                // no Four Symbols piece.
                assertEquals(0, EquipmentSetService.pieceCount(host.player, EquipmentSet.FOUR_SYMBOLS));
            }
        } finally {
            host.player.m_8061_(EquipmentSlot.MAINHAND, before);
        }
    }
}
