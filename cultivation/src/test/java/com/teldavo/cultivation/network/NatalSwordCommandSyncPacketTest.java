/*
 * Sends several client-bound messages to the test player and checks the client-side state each one
 * updates: the command sword HUD, a fox's tail snapshot, Meng Po's hold and the escape light's
 * flight. The test installs a fresh client level and local player on the Minecraft instance and
 * sets the environment dist to CLIENT before sending anything. Each assertion follows its send
 * directly. The finally block clears the sword state and puts back the dist, level and player it
 * replaced.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.DunGuangClientState;
import com.teldavo.cultivation.client.MengPoForceClient;
import com.teldavo.cultivation.client.NatalSwordCommandClient;
import com.teldavo.cultivation.client.QingqiuTailClient;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Part 003's client-bound messages on arrival: each one updates the client state its renderer or input reads. */
class NatalSwordCommandSyncPacketTest {
    /**
     * Routes the message to the host's server player on the mod's channel; the assertions that
     * follow each call expect its client state to be updated by the time the call returns.
     */
    private static void toClient(Object message) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> TestHost.get().player), message);
    }

    @Test
    void syncedStatesReachTheClientAndAnEndingMessageClearsThem() {
        TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel previousLevel = mc.f_91073_;
        LocalPlayer previousPlayer = mc.f_91074_;
        Dist before = FMLEnvironment.dist;
        // A new client level with a local player added to it, so handlers that look up a player by
        // UUID or entity id find this one.
        ClientLevel level = new ClientLevel(Level.f_46428_);
        LocalPlayer me = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Viewer"));
        level.m_7967_(me);
        mc.f_91073_ = level;
        mc.f_91074_ = me;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            // The command sword's HUD state.
            toClient(new NatalSwordCommandSyncPacket(true, true, false, true, false, 12, 3));
            assertTrue(NatalSwordCommandClient.active());
            assertEquals(3, NatalSwordCommandClient.state().blades());
            // All flags false and both counts zero: after this message the client reports the
            // command state as inactive.
            toClient(new NatalSwordCommandSyncPacket(false, false, false, false, false, 0, 0));
            assertFalse(NatalSwordCommandClient.active());
            // A fox's tails, clamped to what a body can carry.
            toClient(new QingqiuTailPacket(me.m_20148_(), 7, 0b101));
            assertEquals(new QingqiuTailClient.Snapshot(7, 0b101), QingqiuTailClient.get(me));
            // Meng Po's hold applies only to this player in this dimension.
            toClient(new MengPoForceStatePacket(UUID.randomUUID(), level.m_46472_().m_135782_(), 1, 40));
            assertFalse(MengPoForceClient.active());
            toClient(new MengPoForceStatePacket(me.m_20148_(), level.m_46472_().m_135782_(), 1, 40));
            assertTrue(MengPoForceClient.active());
            // The same player and dimension with -1 and 0 turn the hold off again.
            toClient(new MengPoForceStatePacket(me.m_20148_(), level.m_46472_().m_135782_(), -1, 0));
            assertFalse(MengPoForceClient.active());
            // The escape light's flight.
            toClient(new DunGuangStatePacket(me.m_19879_(), true, (byte) 1, 0.8F, 1.0F, new Vec3(10.0, 80.0, 5.0), false));
            assertTrue(DunGuangClientState.isActive(me.m_19879_()));
            // Not active, with a null target and a final true flag: this message removes the
            // entity's flight entry.
            toClient(new DunGuangStatePacket(me.m_19879_(), false, (byte) 0, 0.0F, 1.0F, null, true));
            assertFalse(DunGuangClientState.isActive(me.m_19879_()));
        } finally {
            // Passing null resets the command sword state, so a failed assertion before the ending
            // message cannot leave it active for other tests.
            NatalSwordCommandClient.accept(null);
            FMLEnvironment.dist = before;
            mc.f_91073_ = previousLevel;
            mc.f_91074_ = previousPlayer;
        }
    }
}
