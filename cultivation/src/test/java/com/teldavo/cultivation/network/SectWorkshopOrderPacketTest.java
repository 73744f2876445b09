/*
 * Drives the sect workshop order packet from start to finish on a fresh server and level. The
 * setup is a generated sect with one registered alchemy furnace, an elder and an outer disciple.
 * Each request goes through ModNetwork.CHANNEL with SimpleChannel.localPlayer swapped to the
 * chosen sender. After each send the test reads the furnace's mode and the sect's revision counter
 * back from the shared SectWorkshopOrders held by the saved data. The level is ticked between
 * sends so that each refusal is caused only by the rule that step checks. The original localPlayer
 * is put back in finally.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectWorkshopOrders;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** A sect workshop's standing order, set by an elder through the mod's channel. */
class SectWorkshopOrderPacketTest {
    /**
     * Setting the static localPlayer first makes the server handle the packet as coming from
     * sender. Each packet also gets a fresh random UUID.
     */
    private static void send(ServerPlayer sender, String sect, String key, long revision, String mode, String recipe) {
        SimpleChannel.localPlayer = sender;
        ModNetwork.CHANNEL.sendToServer(new SectWorkshopOrderPacket(UUID.randomUUID(), sect, key, revision, mode, recipe, 0));
    }

    /**
     * Advances the level one tick per loop pass; a count of zero or less ticks nothing.
     */
    private static void pass(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) level.tickTime();
    }

    @Test
    void anElderPausesAFurnaceOnceAndUnknownRecipesStaleRevisionsAndDisciplesChangeNothing() {
        TestHost.get();
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel overworld = new ServerLevel(server, Level.f_46428_);
        server.addLevel(overworld);
        SectSavedData data = SectSavedData.get(overworld);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(overworld, 380_002L, new BlockPos(38_600, 64, 40), false, 32);
        BlockPos furnace = new BlockPos(38_605, 64, 45);
        data.registerBuilding(sect.id, "alchemy_furnace", furnace, 5, 5);
        // The order key is the building type, "@", and the furnace position's long from m_121878_.
        // Every policy lookup below uses this same key for the registered furnace.
        String key = "alchemy_furnace@" + furnace.m_121878_();
        ServerPlayer elder = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "elder"));
        ServerPlayer disciple = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "disciple"));
        data.joinPlayer(elder, sect.id, SectRole.ELDER);
        data.joinPlayer(disciple, sect.id, SectRole.OUTER_DISCIPLE);
        SectWorkshopOrders orders = data.workshopOrders;
        // The previous sender is kept so the finally block can restore it for tests that run
        // later.
        ServerPlayer before = SimpleChannel.localPlayer;
        try {
            // With no order yet the furnace reports "auto". The first request carries revision 0
            // and is accepted, which moves the sect's revision to 1.
            assertEquals("auto", SectWorkshopOrders.mode(orders.policy(sect.id, key)));
            send(elder, sect.id, key, 0L, "paused", "");
            assertEquals("paused", SectWorkshopOrders.mode(orders.policy(sect.id, key)));
            assertEquals(1L, orders.revision(sect.id));

            // Three ticks after the accepted pause, the next request is refused even though it
            // names the current revision 1.
            pass(overworld, 3);
            send(elder, sect.id, key, 1L, "auto", "");
            assertEquals("paused", SectWorkshopOrders.mode(orders.policy(sect.id, key)), "within 4 ticks the request is dropped");
            // The fourth tick ends the wait, so this request is judged on its revision: 0 now lags
            // the current 1.
            pass(overworld, 1);
            send(elder, sect.id, key, 0L, "auto", "");
            assertEquals("paused", SectWorkshopOrders.mode(orders.policy(sect.id, key)), "an old revision is stale");
            // Each later step waits four ticks so that only the sender's role or the recipe can
            // cause the refusal.
            pass(overworld, 4);
            send(disciple, sect.id, key, 1L, "auto", "");
            assertEquals("paused", SectWorkshopOrders.mode(orders.policy(sect.id, key)), "a disciple may not order");
            pass(overworld, 4);
            // Repeat mode is asked for with a recipe id that is not registered, so the pause
            // stays.
            send(elder, sect.id, key, 1L, "repeat", "teldavo_cultivation:no_such_recipe");
            assertEquals("paused", SectWorkshopOrders.mode(orders.policy(sect.id, key)), "a repeat needs a known recipe");
            pass(overworld, 4);
            send(elder, sect.id, key, 1L, "auto", "");
            assertEquals("auto", SectWorkshopOrders.mode(orders.policy(sect.id, key)));
            // Only two requests were accepted, the first pause and this return to auto, so the
            // revision counts 2. Refused requests leave it unchanged.
            assertEquals(2L, orders.revision(sect.id));
        } finally {
            SimpleChannel.localPlayer = before;
        }
    }
}
