/*
 * Checks two parts of the Meng Po reincarnation flow. A PlayerEvent.Clone for a death must copy
 * three persistent keys from the old player object to the new one: the plan compound, the
 * hell-return flag and the life UUID. Then, on the shared player, a respawn on the hell path keeps
 * the hell-return flag and books a trip through MengPoTravelHandler. requestHellRespawn with no
 * path clears the flag and books nothing.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** The Meng Po reincarnation stages: they outlive a death, and a hell-path soul is sent back to the Nether. */
class MengPoReincarnationHandlerTest {
    /**
     * The keys are spelled out so the test can read and write persistent data without going
     * through the handler.
     */
    private static final String PLAN = "teldavo_cultivation:MengPoReincarnationPlan";
    private static final String HELL_RETURN = "teldavo_cultivation:MengPoHellReturn";
    private static final String LIFE = "teldavo_cultivation:MengPoLife";

    @Test
    void theStagesSurviveTheCloneAndAHellPathRespawnOutsideTheNetherIsSentBack() {
        Launcher host = TestHost.get();
        ServerPlayer old = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Before"));
        // The reborn player reuses the old player's UUID.
        ServerPlayer reborn = new ServerPlayer(host.server, host.level, new GameProfile(old.m_20148_(), "After"));
        CompoundTag plan = new CompoundTag();
        plan.m_128359_("Path", "hell");
        old.getPersistentData().m_128365_(PLAN, plan);
        old.getPersistentData().m_128379_(HELL_RETURN, true);
        UUID life = UUID.randomUUID();
        old.getPersistentData().m_128362_(LIFE, life);
        // true marks the clone as coming from a death, and the keys must survive that case.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(reborn, old, true));
        // assertEquals compares the compounds by content, so either a copy or the same tag passes.
        assertEquals(plan, reborn.getPersistentData().m_128469_(PLAN));
        assertTrue(reborn.getPersistentData().m_128471_(HELL_RETURN));
        assertEquals(life, reborn.getPersistentData().m_128342_(LIFE));

        // The second half uses the shared host player, whose data is saved first and restored in
        // finally.
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setReincarnationPath("hell");
            data.setMengPoSoupReady(false);
            // false means this respawn is not from leaving the End.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(host.player, false));
            assertTrue(host.player.getPersistentData().m_128471_(HELL_RETURN), "the Nether return is owed until it lands");
            assertTrue(MengPoTravelHandler.isPending(host.player), "the way back to the Nether is booked");

            // The booked trip is cancelled first so the pending check below sees only what
            // requestHellRespawn does.
            MengPoTravelHandler.cancel(host.player);
            data.setReincarnationPath("");
            MengPoReincarnationHandler.requestHellRespawn(host.player);
            // With an empty path, the call removes the owed return and books no trip.
            assertFalse(host.player.getPersistentData().m_128441_(HELL_RETURN), "a soul off the hell path owes nothing");
            assertFalse(MengPoTravelHandler.isPending(host.player));
        } finally {
            // Cleanup repeats the cancel and the removal in case an assertion stopped the test
            // early.
            MengPoTravelHandler.cancel(host.player);
            host.player.getPersistentData().m_128473_(HELL_RETURN);
            data.deserializeNBT(saved);
        }
    }
}
