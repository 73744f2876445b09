/*
 * Creates a server with one sect, registers a spawned wandering cultivator as an outer-disciple
 * NPC member, and joins an elder and an outer disciple as players. Pay packets sent through the
 * channel target the worker's id, and the wage is read back from the sect's workforce. After a
 * first set from the default to 35, the test sends a series of requests that each leave the wage
 * at 35: a repeat three ticks later, a stale revision, a disciple's request, a wage one above
 * MAX_WAGE and an unknown action. A valid set then raises it to 40.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectWorkforce;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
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

/** The sect's pay roll: an elder sets a worker's wage through the labor channel; other requests change nothing. */
class SectLaborActionPacketTest {
    /**
     * Every packet is of kind 'pay' with BlockPos.f_121853_ and zeros for the last four numbers;
     * action, worker, revision and wage are what callers vary.
     */
    private static void pay(ServerPlayer sender, String action, String sect, UUID worker, long revision, int wage) {
        SimpleChannel.localPlayer = sender;
        ModNetwork.CHANNEL.sendToServer(new SectLaborActionPacket(UUID.randomUUID(), "pay", sect, BlockPos.f_121853_, action,
                worker, revision, wage, 0, 0, 0, 0));
    }

    /**
     * Advances the level clock tick by tick so requests can be spaced past the four-tick wait.
     */
    private static void pass(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) level.tickTime();
    }

    @Test
    void anElderSetsAWorkersWageOnceAndStaleLowOrUnknownEditsChangeNothing() {
        TestHost.get();
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel overworld = new ServerLevel(server, Level.f_46428_);
        server.addLevel(overworld);
        SectSavedData data = SectSavedData.get(overworld);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(overworld, 380_003L, new BlockPos(38_700, 64, 40), false, 32);
        WanderingCultivatorEntity worker = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(overworld);
        // The test stops here unless registration returns true, since an unregistered worker would
        // have no wage to edit.
        assertTrue(data.registerNpcMember(worker, sect.id, SectRole.OUTER_DISCIPLE, null, null, null, null));
        ServerPlayer elder = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "elder"));
        ServerPlayer disciple = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "disciple"));
        data.joinPlayer(elder, sect.id, SectRole.ELDER);
        data.joinPlayer(disciple, sect.id, SectRole.OUTER_DISCIPLE);
        SectWorkforce workforce = data.workforce;
        // The worker's UUID is the key for every wage lookup below.
        UUID id = worker.m_20148_();
        ServerPlayer before = SimpleChannel.localPlayer;
        try {
            // An untouched worker reports DEFAULT_WAGE, so the first set to 35 shows as a change.
            assertEquals(SectWorkforce.DEFAULT_WAGE, workforce.wage(id));
            // Revision 0 is accepted for the first set; from here on, the current revision is 1.
            pay(elder, "set", sect.id, id, 0L, 35);
            assertEquals(35, workforce.wage(id));

            pass(overworld, 3);
            pay(elder, "set", sect.id, id, 1L, 40);
            assertEquals(35, workforce.wage(id), "within 4 ticks the request is dropped");
            pass(overworld, 1);
            // Revision 0 was used by the first set, so it is stale even with four ticks passed.
            pay(elder, "set", sect.id, id, 0L, 40);
            assertEquals(35, workforce.wage(id), "an old revision is stale");
            pass(overworld, 4);
            pay(disciple, "set", sect.id, id, 1L, 40);
            assertEquals(35, workforce.wage(id), "a disciple may not pay");
            pass(overworld, 4);
            // MAX_WAGE + 1 is the smallest wage past the cap, and it is refused with everything
            // else valid.
            pay(elder, "set", sect.id, id, 1L, SectWorkforce.MAX_WAGE + 1);
            assertEquals(35, workforce.wage(id), "no wage above the cap");
            pass(overworld, 4);
            // 'raise' is not an action that changes the wage, even with a valid sender, revision
            // and value.
            pay(elder, "raise", sect.id, id, 1L, 40);
            assertEquals(35, workforce.wage(id), "only set changes a wage");
            pass(overworld, 4);
            // The same request that was dropped earlier goes through once it has four idle ticks,
            // the current revision and an elder as sender.
            pay(elder, "set", sect.id, id, 1L, 40);
            assertEquals(40, workforce.wage(id));
        } finally {
            SimpleChannel.localPlayer = before;
        }
    }
}
