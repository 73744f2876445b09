/*
 * Gives a fresh ServerPlayer Meng Po's staff in cultivation equipment slot 0, runs
 * MengPoStaffRules.refresh and checks that the maximum is 20 times POOL_MULTIPLIER. The player is
 * then saved at 37 percent of that maximum and loaded into a second ServerPlayer with the same
 * profile. That second player must show the same maximum and the same current value.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A player wearing Meng Po's staff keeps its widened health through a save and load, wounds and all. */
class MengPoStaffRulesTest {

    @Test
    void aSavedPlayerWithTheStaffLoadsWithItsHealthAndHisWounds() {
        Launcher host = TestHost.get();
        UUID id = UUID.randomUUID();
        ServerPlayer player = new ServerPlayer(host.server, host.level, new GameProfile(id, "Staffbearer"));
        // The second player shares the UUID and name, so loading the tag into it stands for a
        // reload of the same player.
        ServerPlayer reloaded = new ServerPlayer(host.server, host.level, new GameProfile(id, "Staffbearer"));
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.setEquipmentSlot(0, new ItemStack(ModItems.MENG_PO_STAFF.get()));
        // refresh is run by hand right after the slot is set.
        MengPoStaffRules.refresh(player);
        float max = player.m_21233_();
        // The expected value is a base of 20 multiplied by the staff's multiplier.
        assertEquals(20.0F * (float) MengPoStaffRules.POOL_MULTIPLIER, max, 0.01F, "the staff widens his health");
        // Setting 37 percent of the maximum means a load that refilled health would fail the last
        // check.
        player.m_21153_(max * 0.37F);
        CompoundTag saved = new CompoundTag();
        player.m_20240_(saved);
        // No refresh is called on the reloaded player, so the widened maximum must come from the
        // saved tag itself.
        reloaded.m_20258_(saved);
        assertEquals(max, reloaded.m_21233_(), 0.01F, "the staff's health is saved with him");
        assertEquals(max * 0.37F, reloaded.m_21223_(), 0.01F, "and so are his wounds");
    }
}
