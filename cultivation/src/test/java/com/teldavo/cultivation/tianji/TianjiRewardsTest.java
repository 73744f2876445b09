/*
 * Covers the reward path from grant to bag. Grants go into the player's delivery inbox in the
 * saved data. TianjiNpc.tryDelivery then sends a wandering cultivator envoy whose UUID is stored
 * in the inbox, and TianjiRewards.take moves a row into the player's inventory. The test lays a
 * floor around a distant spot and moves the player there. The player's inventory and position, the
 * inbox, the floor and the envoy are each saved beforehand or undone in the finally block.
 */
package com.teldavo.cultivation.tianji;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TianjiRewardsTest {
    @Test
    void aGrantedRewardIsBroughtByAnEnvoyAndTakenIntoTheBag() {
        Launcher host = TestHost.get();
        TianjiSavedData data = TianjiSavedData.get(host.server);
        UUID me = host.player.m_20148_();
        Vec3 home = host.player.m_20182_();
        List<ItemStack> saved = new ArrayList<>();
        // Copies of each stack in the inventory's item list, since the inventory is cleared below
        // and refilled from these afterwards.
        host.player.m_150109_().f_35974_.forEach(s -> saved.add(s.m_41777_()));
        // An inbox the player already had is copied so it can be put back after the test.
        CompoundTag before = data.deliveries().containsKey(me) ? data.deliveries().get(me).m_6426_() : null;
        // Removing it makes the grants below start from an empty inbox.
        data.deliveries().remove(me);
        Entity envoy = null;
        BlockPos centre = new BlockPos(16250, 64, 40);
        // A 29 by 29 square of blocks is set one block below y 64, centred on the delivery spot.
        for (BlockPos p : BlockPos.m_121940_(centre.m_7918_(-14, 0, -14), centre.m_7918_(14, 0, 14))) {
            host.level.m_7731_(p.m_7949_(), Blocks.f_50069_.m_49966_(), 3);
        }
        try {
            host.player.m_6021_(16250.5, 65, 40.5);
            host.player.m_150109_().m_6211_();
            // Three grants of the same item: 60 and 40 merge into one row of 100, and the zero
            // grant adds nothing.
            TianjiRewards.grant(data, me, Items.f_42410_, 60L);
            TianjiRewards.grant(data, me, Items.f_42410_, 40L);
            TianjiRewards.grant(data, me, Items.f_42410_, 0L);
            CompoundTag inbox = data.deliveries().get(me);
            // Type 10 asks for a list of compound tags.
            assertEquals(1, inbox.m_128437_("Items", 10).size(), "grants of one item merge into one row");
            assertEquals(100L, inbox.m_128437_("Items", 10).m_128728_(0).m_128454_("Count"));

            TianjiNpc.tryDelivery(host.player);
            // The Envoy UUID in the inbox records which entity is carrying the page.
            assertTrue(inbox.m_128403_("Envoy"), "an envoy sets out with the page");
            // The level finds the envoy by that UUID, so the envoy must have been added to this
            // level.
            envoy = host.level.m_8791_(inbox.m_128342_("Envoy"));
            assertNotNull(envoy);
            assertTrue(envoy instanceof WanderingCultivatorEntity npc && TianjiNpc.isEnvoy(npc));
            assertFalse(TianjiRewards.pageEmpty(inbox));

            // Row 0 is the merged row of 100; the last argument is left null.
            assertTrue(TianjiRewards.take(data, me, 0, host.player, null));
            int apples = host.player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(Items.f_42410_)).mapToInt(ItemStack::m_41613_).sum();
            assertEquals(100, apples, "the whole row came into the bag");
            assertTrue(inbox.m_128437_("Items", 10).isEmpty(), "nothing is left to deliver");
            // Row 0 is empty after the take, and row 5 never existed, so both calls return false.
            assertFalse(TianjiRewards.take(data, me, 0, host.player, null), "a row is taken once");
            assertFalse(TianjiRewards.take(data, me, 5, host.player, null));
        } finally {
            if (envoy != null) envoy.m_146870_();
            data.deliveries().remove(me);
            if (before != null) data.deliveries().put(me, before);
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            for (BlockPos p : BlockPos.m_121940_(centre.m_7918_(-14, 0, -14), centre.m_7918_(14, 0, 14))) {
                host.level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
            }
            // Each saved stack is written back by index to undo the clear.
            for (int i = 0; i < saved.size(); i++) {
                host.player.m_150109_().m_6836_(i, saved.get(i));
            }
        }
    }
}
