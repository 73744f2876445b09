/*
 * Creates a server with a sect, registers a treasure pavilion, and joins an elder and an outer
 * disciple. Exchange edits for the first catalogue item are then sent through the channel. Each
 * result is read from the sect's treasury exchange by allowed and revision. The elder's deny takes
 * the item off and makes the revision 1. Four later allows each leave it denied: one three ticks
 * later, one with the old revision 0, one by the disciple and one with a pavilion key naming no
 * building of the sect. A final valid allow reopens the item and raises the revision to 2.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectTreasuryExchange;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** The treasure pavilion's exchange list, edited by a sect elder through the mod's channel. */
class SectTreasuryExchangePacketTest {
    /**
     * The item travels as SectTreasuryExchange.itemId; every other number is fixed at zero except
     * revision, the one value callers vary.
     */
    private static void send(ServerPlayer sender, String sect, String key, String action, Item item, long revision) {
        SimpleChannel.localPlayer = sender;
        ModNetwork.CHANNEL.sendToServer(new SectTreasuryExchangePacket(UUID.randomUUID(), sect, key, action,
                SectTreasuryExchange.itemId(item), 0L, 0, 0, revision, 0));
    }

    /**
     * Advances the level clock tick by tick so edits can be spaced past the four-tick wait.
     */
    private static void pass(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) level.tickTime();
    }

    @Test
    void anElderClosesAndReopensAnItemOnceARequestWithinFourTicksAndStaleOrLowEditsChangeNothing() {
        TestHost.get();
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel overworld = new ServerLevel(server, Level.f_46428_);
        server.addLevel(overworld);
        SectSavedData data = SectSavedData.get(overworld);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(overworld, 380_001L, new BlockPos(38_500, 64, 40), false, 32);
        BlockPos pavilion = new BlockPos(38_505, 64, 45);
        data.registerBuilding(sect.id, "treasure_pavilion", pavilion, 7, 7);
        // The key joins the building type and the pavilion's packed position after '@'; the
        // exchange accepts edits only for a pavilion the sect registered.
        String key = "treasure_pavilion@" + pavilion.m_121878_();
        ServerPlayer elder = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "elder"));
        ServerPlayer disciple = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "disciple"));
        data.joinPlayer(elder, sect.id, SectRole.ELDER);
        data.joinPlayer(disciple, sect.id, SectRole.OUTER_DISCIPLE);
        SectTreasuryExchange exchange = data.treasuryExchange;
        // The first catalogue item is used, and the first check requires it to start allowed.
        Item item = SectTreasuryExchange.catalogue().get(0);
        ServerPlayer before = SimpleChannel.localPlayer;
        try {
            assertTrue(exchange.allowed(sect.id, item));
            send(elder, sect.id, key, "deny", item, 0L);
            assertFalse(exchange.allowed(sect.id, item), "the elder takes the item off the exchange");
            // The accepted deny raises the sect's revision from 0 to 1.
            assertEquals(1L, exchange.revision(sect.id));

            // Three ticks after the deny is under the wait, so even an allow with the current
            // revision is dropped.
            pass(overworld, 3);
            send(elder, sect.id, key, "allow", item, 1L);
            assertFalse(exchange.allowed(sect.id, item), "within 4 ticks the request is dropped");
            // After the fourth tick the wait is met, and revision 0 is refused as stale.
            pass(overworld, 1);
            send(elder, sect.id, key, "allow", item, 0L);
            assertFalse(exchange.allowed(sect.id, item), "an edit of an old revision is stale");
            pass(overworld, 4);
            send(disciple, sect.id, key, "allow", item, 1L);
            assertFalse(exchange.allowed(sect.id, item), "a disciple may not edit");
            pass(overworld, 4);
            // 'treasure_pavilion@0' has the right form but names no building registered for this
            // sect, so the edit is refused although every other part is valid.
            send(elder, sect.id, "treasure_pavilion@0", "allow", item, 1L);
            assertFalse(exchange.allowed(sect.id, item), "only a pavilion of the sect");
            pass(overworld, 4);
            // With four idle ticks, revision 1, the elder and the real key, the allow is applied
            // and the revision moves to 2.
            send(elder, sect.id, key, "allow", item, 1L);
            assertTrue(exchange.allowed(sect.id, item));
            assertEquals(2L, exchange.revision(sect.id));
        } finally {
            SimpleChannel.localPlayer = before;
        }
    }
}
