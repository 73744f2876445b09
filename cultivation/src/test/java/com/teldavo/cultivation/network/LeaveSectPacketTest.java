/*
 * Covers what leaving a sect undoes beyond the roster, driven through the leave packet. The sect
 * id, name and role id shown on the player's cultivation data are set by a join, kept when a leave
 * names a stale id, and all cleared by a real leave. Items held back for the player's posted task
 * come back into the inventory on leaving, and when every slot is full they wait in the sect's
 * mail instead. The personal token handed to a member stops counting for the sect's core once the
 * member leaves, and so does a copy taken before leaving. Each test builds its own generated sect
 * at its own position and seed.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.SectTokenItem;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The sect id, name and title a player shows follow the roster: set when he joins, kept when a leave is refused, cleared when he leaves. */
class LeaveSectPacketTest {
    @Test
    void theShownSectTitleIsSetOnJoiningKeptOnAStaleLeaveAndClearedOnLeaving() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        SectSavedData sects = SectSavedData.get(host.level);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 1_100_901L,
                new BlockPos(110_900, 64, 100), false, 32);
        WanderingCultivatorEntity master = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(), host.level);
        host.level.m_7967_(master);
        master.m_6034_(host.player.m_20185_() + 2.0D, host.player.m_20186_(), host.player.m_20189_());
        try {
            sects.registerNpcMember(master, sect.id, SectRole.MASTER, BlockPos.f_121853_, null, null, null);
            master.assignSectMembership(sect.id, sect.name, SectRole.MASTER, null, null, null, null, false);
            ModNetwork.CHANNEL.sendToServer(new JoinSectPacket(master.m_19879_()));
            assertEquals(sect.id, data.getSectId());
            assertEquals(sect.name, data.getSectName());
            // The shown role id must match the roster's role for the player.
            assertEquals(sects.roleOf(host.player).id(), data.getSectRoleId());

            ModNetwork.CHANNEL.sendToServer(new LeaveSectPacket(sect.id + "_old"));
            assertEquals(sect.id, data.getSectId(), "a refused leave keeps the title");
            ModNetwork.CHANNEL.sendToServer(new LeaveSectPacket(sect.id));
            // The concatenation is empty only when all three values are empty strings.
            assertEquals("", data.getSectId() + data.getSectName() + data.getSectRoleId(), "leaving clears it");
        } finally {
            sects.removeMember(host.player.m_20148_());
            sects.removeMember(master.m_20148_());
            master.m_146870_();
        }
    }
    @Test
    void leavingWithdrawsTheLeaversPostingsIntoItsInventoryAndWhatDoesNotFitWaitsInItsMail() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 1_100_902L,
                new BlockPos(110_950, 64, 100), false, 32);
        var inventory = host.player.m_150109_();
        try {
            // The inventory is emptied first, so the counts below see only what the test put in.
            inventory.m_6211_();
            sects.joinPlayer(host.player, sect.id, SectRole.ELDER);
            inventory.m_6836_(0, new ItemStack(Items.f_42415_, 3));
            // Posts a task while three of the item sit in slot 0. A changed() result of true means
            // the posting was accepted.
            assertEquals(true, sects.postPlayerTask(host.player, sect.id, Items.f_42619_, 1, 0, 2, 3).changed());
            ModNetwork.CHANNEL.sendToServer(new LeaveSectPacket(sect.id));
            // The leave removes the player's posting and returns all three items, per the
            // assertion message.
            assertEquals(0, sects.playerPostTaskCountForGameTest(sect.id, host.player.m_20148_()));
            assertEquals(3, inventory.m_18947_(Items.f_42415_), "the escrow came back");

            sects.joinPlayer(host.player, sect.id, SectRole.ELDER);
            assertEquals(true, sects.postPlayerTask(host.player, sect.id, Items.f_42619_, 1, 0, 2, 3).changed());
            // Every slot is filled with full stacks, so nothing that is returned can fit.
            for (int slot = 0; slot < inventory.m_6643_(); slot++) inventory.m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            ModNetwork.CHANNEL.sendToServer(new LeaveSectPacket(sect.id));
            assertEquals(2, sects.pendingMailItemCountForGameTest(sect.id, host.player.m_20148_(), Items.f_42415_), "kept in the mail");
        } finally {
            sects.removeMember(host.player.m_20148_());
            inventory.m_6211_();
        }
    }
    @Test
    void leavingTakesBackThePersonalTokenAndAKeptCopyNoLongerOpensTheSectsCore() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        BlockPos core = new BlockPos(111_000, 64, 100);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 1_100_903L, core, true, 32);
        // Registers a core at the sect's position, with the same 32 that was passed at creation.
        sects.registerCore(sect.id, core, 32);
        var inventory = host.player.m_150109_();
        try {
            inventory.m_6211_();
            sects.joinPlayer(host.player, sect.id, SectRole.OUTER_DISCIPLE);
            assertTrue(SectTokenItem.playerHasTokenForCore(host.player, host.level, core), "a member gets its personal token");
            ItemStack kept = ItemStack.f_41583_;
            // Copies any stack linked to the core before leaving. kept keeps its initial value
            // when no slot links to the core.
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                if (SectTokenItem.isLinkedToCore(inventory.m_8020_(slot), host.level, core)) kept = inventory.m_8020_(slot).m_41777_();
            }
            ModNetwork.CHANNEL.sendToServer(new LeaveSectPacket(sect.id));
            assertFalse(SectTokenItem.playerHasTokenForCore(host.player, host.level, core), "the token was taken back");
            // The copy goes back into the inventory, and it must still fail the core check.
            inventory.m_36054_(kept);
            assertFalse(SectTokenItem.playerHasTokenForCore(host.player, host.level, core), "a kept copy opens nothing");
        } finally {
            sects.removeMember(host.player.m_20148_());
            inventory.m_6211_();
        }
    }
}
