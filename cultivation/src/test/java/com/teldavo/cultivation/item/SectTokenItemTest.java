/*
 * Checks where a player can carry a sect token and still pass its core: in equipment slot 4, and
 * in a bag on the cursor, but not in a bag inside a bag. It also checks that a linked token's
 * display name turns stored name tokens into components. The token access cache for the player is
 * invalidated before each placement, and the finally block empties every place used and
 * invalidates once more.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SectTokenAccessCache;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A sect token opens its core's formation from an accessory slot, the cursor or one bag deep, never two. */
class SectTokenItemTest {
    /**
     * Makes a low-tier storage bag whose slot 0 holds the given stack. It loads the bag's
     * contents, sets the slot and saves the contents back onto the bag. Passing a bag made by this
     * method gives the two-deep case.
     */
    private static ItemStack bagHolding(ItemStack inside) {
        ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
        SimpleContainer contents = StorageBagItem.loadContainer(bag, ItemTier.LOW);
        contents.m_6836_(0, inside);
        StorageBagItem.saveContainer(bag, contents);
        return bag;
    }

    @Test
    void aTokenGrantsPassageFromAnAccessorySlotTheCursorOrOneBagDeepButNotTwo() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(64100, 64, 20);
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        ItemStack token = SectTokenItem.createLinked(host.level, core, "Probe", host.player.m_36316_().getName(), false, 1);
        try {
            SectTokenAccessCache.invalidatePlayer(host.player);
            data.setEquipmentSlot(4, token.m_41777_());
            assertTrue(SectTokenItem.playerHasTokenForCore(host.player, host.level, core), "an accessory-slot token");
            data.setEquipmentSlot(4, ItemStack.f_41583_);
            // No invalidate call comes before this check, yet emptying the slot must still make it
            // fail.
            assertFalse(SectTokenItem.playerHasTokenForCore(host.player, host.level, core));

            SectTokenAccessCache.invalidatePlayer(host.player);
            host.player.f_36096_.m_142503_(bagHolding(token.m_41777_()));
            assertTrue(SectTokenItem.playerHasTokenForCore(host.player, host.level, core), "a bag on the cursor, token inside");
            host.player.f_36096_.m_142503_(ItemStack.f_41583_);

            SectTokenAccessCache.invalidatePlayer(host.player);
            host.player.m_150109_().m_6836_(9, bagHolding(bagHolding(token.m_41777_())));
            assertFalse(SectTokenItem.playerHasTokenForCore(host.player, host.level, core), "a bag in a bag is not searched");
        } finally {
            data.setEquipmentSlot(4, ItemStack.f_41583_);
            host.player.f_36096_.m_142503_(ItemStack.f_41583_);
            host.player.m_150109_().m_6836_(9, ItemStack.f_41583_);
            SectTokenAccessCache.invalidatePlayer(host.player);
        }
    }

    @Test
    void aLinkedTokensNameShowsItsSectAndHolderFromTheirStoredTokens() {
        Launcher host = TestHost.get();
        ItemStack token = SectTokenItem.createLinked(host.level, new BlockPos(176000, 64, 20),
                "$sect:v2:parts:0:4", "$cultivator:v2:male:10:80:0", false, 1);
        // The token's name is a translatable whose first argument is the sect name component and
        // whose second is the holder component.
        Object[] args = ((TranslatableContents) token.m_41786_().m_214077_()).m_237523_();
        assertEquals("sect.teldavo_cultivation.generated_name.format",
                ((TranslatableContents) ((Component) args[0]).m_214077_()).m_237508_());
        // The holder argument's text must no longer contain the stored prefix, so the stored token
        // must have been turned into readable text.
        assertFalse(((Component) args[1]).getString().contains("$cultivator"));
    }
}
