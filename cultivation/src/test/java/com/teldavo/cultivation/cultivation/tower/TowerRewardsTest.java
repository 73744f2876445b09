/*
 * Tests floor rewards. The first test rolls a floor-9 reward twice with seed 42 and expects the
 * same item list, led by four mid spirit stones. It stores that list as sequence 1 in the
 * climber's combat record in the server's ledger, claims it into a fresh player's inventory, and
 * checks the claim cannot repeat. The second test checks the per-floor material table, a floor-6
 * roll and the two material chances.
 */
package com.teldavo.cultivation.cultivation.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A cleared floor's reward: rolled from the floor and a seed, claimed once into the climber's inventory. */
class TowerRewardsTest {
    @Test
    void aRolledRewardIsClaimedIntoTheInventoryOnce() {
        Launcher host = TestHost.get();
        ServerPlayer climber = new ServerPlayer(host.server, host.level, new GameProfile(UUID.nameUUIDFromBytes("tower-climber".getBytes()), "Climber"));
        // The ledger belongs to the server, so the finally block overwrites this climber's combat
        // record with an empty tag.
        TowerLedger ledger = TowerRuntime.ledger(host.server);
        try {
            ListTag items = TowerRewards.roll(new CultivationData(), 9, 42L);
            assertEquals(items, TowerRewards.roll(new CultivationData(), 9, 42L), "the same seed gives the same reward");
            assertEquals(4, TowerRewards.load(items).get(0).m_41613_());
            assertTrue(TowerRewards.load(items).get(0).m_150930_(ModItems.MID_SPIRIT_STONE.get()));

            CompoundTag reward = new CompoundTag();
            reward.m_128356_("Sequence", 1L);
            reward.m_128365_("Items", items);
            CompoundTag record = new CompoundTag();
            record.m_128365_("Reward", reward);
            // Claim reads the pending reward from this record; afterwards the record is no longer
            // pending and the delivered sequence is 1.
            ledger.combat(climber.m_20148_(), record);
            assertTrue(TowerRewards.claim(climber));
            assertEquals(4, climber.m_150109_().m_18947_(ModItems.MID_SPIRIT_STONE.get()));
            assertFalse(TowerRewards.pending(ledger.combat(climber.m_20148_())));
            assertEquals(1L, TowerRewards.deliveredSequence(climber));
            // A second claim returns false and the count stays at 4, since sequence 1 has already
            // been delivered.
            assertFalse(TowerRewards.claim(climber), "claimed once");
            assertEquals(4, climber.m_150109_().m_18947_(ModItems.MID_SPIRIT_STONE.get()));
        } finally {
            ledger.combat(climber.m_20148_(), new CompoundTag());
        }
    }

    @Test
    void floorsOneToNineEachHaveTheirMaterialAndLowFloorsPayLowStones() {
        TestHost.get();
        assertSame(ModItems.ZHUJI_DAN.get(), TowerRewards.materialFor(1));
        // Floors 8 and 9 share one material, and floor 10 has none and throws.
        assertSame(TowerRewards.materialFor(8), TowerRewards.materialFor(9));
        assertThrows(IllegalArgumentException.class, () -> TowerRewards.materialFor(10));
        assertEquals(14, TowerRewards.load(TowerRewards.roll(new CultivationData(), 6, 1L)).get(0).m_41613_());
        assertEquals(0.30D, TowerRewards.materialChance(true));
        assertEquals(0.12D, TowerRewards.materialChance(false));
    }
}
