/*
 * Creates an isolated generated sect around a distant core and joins the player as an inner
 * disciple. It then finds the stack in the emptied inventory that is linked to that core and
 * checks its name key and that it opens the core. Rejoining with another role must then make the
 * same stack fail. The finally block removes the membership, the member and the sect record and
 * empties the inventory again.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** An office holder's token is stamped with his office term and stops opening the core once his role changes. */
class SectOfficeTokenTest {
    @Test
    void anInnerDisciplesTokenIsHisOfficeTokenUntilHisRoleChanges() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        BlockPos core = new BlockPos(111_200, 64, 100);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 1_100_911L, core, true, 32);
        sects.registerCore(sect.id, core, 32);
        var inventory = host.player.m_150109_();
        try {
            // The inventory is emptied first, so any linked token found below can only have come
            // from the join.
            inventory.m_6211_();
            sects.joinPlayer(host.player, sect.id, SectRole.INNER_DISCIPLE);
            ItemStack token = ItemStack.f_41583_;
            // Every slot is scanned and the last linked stack found wins; if none is linked, token
            // stays the empty stack and the name check below fails.
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                if (SectTokenItem.isLinkedToCore(inventory.m_8020_(slot), host.level, core)) token = inventory.m_8020_(slot);
            }
            assertEquals("item.teldavo_cultivation.sect_token.office_inner_disciple",
                    ((TranslatableContents) token.m_41786_().m_214077_()).m_237508_());
            assertTrue(SectTokenItem.playerHasTokenForCore(host.player, host.level, core), "his office token opens the core");

            sects.joinPlayer(host.player, sect.id, SectRole.DIRECT_DISCIPLE);
            assertFalse(SectTokenItem.playerHasTokenForCore(host.player, host.level, core), "a new term: the old token opens nothing");
        } finally {
            sects.leavePlayer(host.player, sect.id);
            sects.removeMember(host.player.m_20148_());
            sects.removeGeneratedSectRecordForGameTest(sect.id);
            inventory.m_6211_();
        }
    }
}
