/*
 * Creates a server with a generated sect and a joined master, then sends warehouse action packets
 * through the channel, first as the master and then as a stranger who never joined. Each send is
 * checked by the sect's warehouse count for a fresh test item and by the last chat message the
 * sender received. Depositing the held stack, an unknown action code, a withdrawal and a
 * withdrawal from the now empty slot each bring their own message key. The stranger's sort request
 * is answered as forbidden.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** The sect screen's warehouse buttons, sent to the server through the mod's channel by a player of a sect. */
class SectWarehouseActionPacketTest {
    /**
     * Returns the text of the newest received item cast to Component; at least one message must
     * have arrived before it is called.
     */
    private static String lastMessage(ServerPlayer player) {
        return ((Component) player.received().get(player.received().size() - 1)).getString();
    }

    @Test
    void theMasterDepositsAndWithdrawsByPacketAndEveryAnswerIsTold() {
        TestHost.get();
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel overworld = new ServerLevel(server, Level.f_46428_);
        server.addLevel(overworld);
        SectSavedData data = SectSavedData.get(overworld);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(overworld, 200501L, new BlockPos(2040, 64, 40), false, 32);
        ServerPlayer master = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "master"));
        ServerPlayer stranger = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "stranger"));
        data.joinPlayer(master, sect.id, SectRole.MASTER);
        // A new Item instance, so the warehouse count only reflects what this test deposits.
        Item herb = new Item(new Item.Properties());
        ServerPlayer before = SimpleChannel.localPlayer;
        try {
            SimpleChannel.localPlayer = master;
            // The 5 herbs go into the slot whose index the inventory's f_35977_ field holds, which
            // is what the deposit-held action takes from.
            master.m_150109_().m_6836_(master.m_150109_().f_35977_, new ItemStack(herb, 5));
            ModNetwork.CHANNEL.sendToServer(new SectWarehouseActionPacket(sect.id, SectWarehouseActionPacket.ACTION_DEPOSIT_HELD, 0));
            assertEquals(5, data.warehouseItemCountForGameTest(sect.id, herb));
            // The inventory is empty afterwards, so all 5 moved to the warehouse.
            assertTrue(master.m_150109_().m_7983_());
            // The received text is passed as the failure message, so a mismatch shows what the
            // master was actually told.
            assertTrue(lastMessage(master).endsWith("warehouse.deposit.success"), lastMessage(master));
            // 9 is not one of the action codes this test uses; it brings warehouse.invalid and
            // leaves the count at 5.
            ModNetwork.CHANNEL.sendToServer(new SectWarehouseActionPacket(sect.id, 9, 0));
            assertTrue(lastMessage(master).endsWith("warehouse.invalid"));
            assertEquals(5, data.warehouseItemCountForGameTest(sect.id, herb));
            // Withdrawing warehouse slot 0 takes all 5 back and drops the count to 0.
            ModNetwork.CHANNEL.sendToServer(new SectWarehouseActionPacket(sect.id, SectWarehouseActionPacket.ACTION_WITHDRAW_SLOT, 0));
            assertEquals(0, data.warehouseItemCountForGameTest(sect.id, herb));
            assertTrue(lastMessage(master).endsWith("warehouse.withdraw.success"));
            // A second withdrawal from the same slot finds nothing and reports empty.
            ModNetwork.CHANNEL.sendToServer(new SectWarehouseActionPacket(sect.id, SectWarehouseActionPacket.ACTION_WITHDRAW_SLOT, 0));
            assertTrue(lastMessage(master).endsWith("warehouse.withdraw.empty"), lastMessage(master));

            SimpleChannel.localPlayer = stranger;
            // The sort action from a non-member is refused with the forbidden key.
            ModNetwork.CHANNEL.sendToServer(new SectWarehouseActionPacket(sect.id, SectWarehouseActionPacket.ACTION_SORT, 0));
            assertTrue(lastMessage(stranger).endsWith("warehouse.forbidden"), lastMessage(stranger));
        } finally {
            SimpleChannel.localPlayer = before;
        }
    }
}
