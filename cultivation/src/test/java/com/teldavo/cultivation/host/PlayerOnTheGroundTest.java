/*
 * Checks the player's movement against the ground and the launcher's tick loop, always against the
 * one shared host from TestHost.get(). The first two tests save the player's CultivationData as
 * NBT before changing it and load it back in finally, so whichever test runs next sees the same
 * player. The third feeds typed words to serve through a pipe and checks that game time advanced
 * while serve waited for them.
 */
package com.teldavo.cultivation.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SetMeditatingPacket;
import com.teldavo.cultivation.network.VoidStepPacket;
import host.Launcher;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The player starts on the ground at the world spawn, falls and is stopped by the ground, and the launcher waits for words between ticks. */
class PlayerOnTheGroundTest {
    @Test
    void aNewPlayerStandsAtTheSpawnWhereNaturalQiReachesHimMeditating() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // A snapshot taken before any change; loading it in finally undoes the realm, technique,
        // spell and qi changes below, even when an assertion fails.
        CompoundTag saved = data.serializeNBT();
        try {
            // One tick lets the player settle before his position is compared.
            host.run("tick 1");
            // The spawn block at (0 63 0) has its top face at y 64, and x 0.5, z 0.5 is the centre
            // of that block column.
            assertEquals(new Vec3(0.5D, 64.0D, 0.5D), host.player.m_20182_(), "on the grass of the spawn block (0 63 0)");
            host.run("use teldavo_cultivation:realm_token_qi_refining");
            data.equipTechnique(com.teldavo.cultivation.cultivation.technique.Technique.BASIC_MIND.id());
            ModNetwork.CHANNEL.sendToServer(new SetMeditatingPacket(true));
            long absorbed = data.getTotalQiAbsorbed();
            // Runs at most 30 batches of 20 ticks, 600 ticks in all, and stops at the first batch
            // after which the absorbed total has changed.
            for (int i = 0; i < 30 && data.getTotalQiAbsorbed() == absorbed; i++) {
                host.run("tick 20");
            }
            assertTrue(data.getTotalQiAbsorbed() > absorbed, "an orb the ground breathed out reached the meditating player");
            // Meditating while absorbing qi leaves the player exactly where he stood.
            assertEquals(new Vec3(0.5D, 64.0D, 0.5D), host.player.m_20182_());
        } finally {
            data.deserializeNBT(saved);
        }
    }

    @Test
    void aVoidStepLaunchesThePlayerAndTheGroundStopsHisFall() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        // The flag is saved here, cleared just below and put back in finally, so the jump starts
        // from the same state every time.
        boolean flying = host.player.m_150110_().f_35935_;
        try {
            host.player.m_150110_().f_35935_ = false;
            data.setRealm(Realm.GOLDEN_CORE);
            data.learnSpell(Spell.VOID_STEP);
            // The qi that the jump is given to spend.
            data.setCurrentQi(15L);
            ModNetwork.CHANNEL.sendToServer(new VoidStepPacket(VoidStepPacket.Op.JUMP_3_BLOCKS, 0, 0.0F));
            host.run("tick 4");
            // More than two blocks above the ground level of 64 after four ticks.
            assertTrue(host.player.m_20186_() > 66.0D, "four ticks of its launch carry him up: " + host.player.m_20186_());
            assertTrue(!host.player.m_20096_());
            host.run("tick 40");
            assertEquals(new Vec3(0.5D, 64.0D, 0.5D), host.player.m_20182_(), "gravity brings him back down onto the ground");
            assertTrue(host.player.m_20096_());
        } finally {
            host.player.m_150110_().f_35935_ = flying;
            data.deserializeNBT(saved);
        }
    }

    @Test
    void betweenWordsTheServerTicksOn() throws Exception {
        Launcher host = TestHost.get();
        PipedOutputStream typed = new PipedOutputStream();
        // The test writes to one end of the pipe and serve reads the other end line by line.
        BufferedReader in = new BufferedReader(new InputStreamReader(new PipedInputStream(typed), StandardCharsets.UTF_8));
        host.run("tick 1");
        long before = host.level.m_46467_();
        Thread typist = new Thread(() -> {
            try {
                // The 700 ms wait is the idle time between words during which the server should
                // keep ticking.
                Thread.sleep(700L);
                typed.write("quit\n".getBytes(StandardCharsets.UTF_8));
                // Closing the pipe after "quit" ends the input, so serve cannot block on the
                // reader.
                typed.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        typist.start();
        host.serve(in);
        // Joining the typist makes sure its write and close are done before the count is checked.
        typist.join();
        // More than two ticks of game time must have passed during the wait, at least three,
        // rather than one long blocking tick.
        assertTrue(host.level.m_46467_() > before + 2, "the 700 ms before the word were ticks, not one long tick");
    }
}
