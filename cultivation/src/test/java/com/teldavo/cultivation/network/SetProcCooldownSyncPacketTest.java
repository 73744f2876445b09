/*
 * Sends SetProcCooldownSyncPacket from server to the host player with the dist set to CLIENT.
 * SetProcCooldownClient.readyAt then shows the client's stored time for the first set that has a
 * proc cooldown. The second half encodes a packet for a set without a cooldown and expects decode
 * to throw. The dist and the client's stored cooldowns are reset before that check.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.SetProcCooldownClient;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.SetProcCooldownRules;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** A set's proc cooldown reaches the client's HUD badge; a set without a proc is refused on the wire. */
class SetProcCooldownSyncPacketTest {
    @Test
    void theLatestCooldownOfASetReachesTheClientAndSetsWithoutAProcAreRefused() {
        TestHost.get();
        EquipmentSet set = SetProcCooldownRules.cooldownSets().get(0);
        Dist before = FMLEnvironment.dist;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            // The client first stores 1200; the next sync's smaller 300 replaces it.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> TestHost.get().player), new SetProcCooldownSyncPacket(set, 1_200L));
            assertEquals(1_200L, SetProcCooldownClient.readyAt(set));
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> TestHost.get().player), new SetProcCooldownSyncPacket(set, 300L));
            assertEquals(300L, SetProcCooldownClient.readyAt(set), "the latest sync replaces the earlier one");
        } finally {
            FMLEnvironment.dist = before;
            SetProcCooldownClient.clear();
        }
        // Only the first set without a cooldown is tried, and return ends the test there. If every
        // set had a cooldown, the loop would check nothing.
        for (EquipmentSet other : EquipmentSet.values()) {
            if (!SetProcCooldownRules.hasCooldown(other)) {
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                // encode accepts the set; the refusal comes only when decode reads it back.
                SetProcCooldownSyncPacket.encode(new SetProcCooldownSyncPacket(other, 5L), buf);
                assertThrows(IllegalArgumentException.class, () -> SetProcCooldownSyncPacket.decode(buf));
                return;
            }
        }
    }
}
