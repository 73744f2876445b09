/*
 * Founds a sect through editTerritory on a new server level, then posts break and place events
 * through the Forge event bus. The checks are that claimed land refuses a stranger, lets the
 * founder act, and leaves land far from the core open. The post helper returns whether a listener
 * cancelled the event, so true means the action was refused.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** A founded sect's claimed land: strangers may not break or place there, members may, and land outside is free. */
class SectTerritoryProtectionTest {
    @Test
    void onlyMembersBuildOnClaimedLand() {
        TestHost.get();
        // The server's output goes into an in-memory buffer that is never read, so it is simply
        // discarded.
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel level = new ServerLevel(server, Level.f_46428_);
        // The level is added to the server before the saved data and the players are built on it.
        server.addLevel(level);
        SectSavedData data = SectSavedData.get(level);
        ServerPlayer founder = player(server, level, "territory-founder");
        ServerPlayer stranger = player(server, level, "territory-stranger");
        BlockPos core = new BlockPos(10_800, 70, 300);
        String dimension = level.m_46472_().m_135782_().toString();
        // Founding with the name "Jade Gate" claims land around the core in this level's
        // dimension; the result must be exactly "founded" before any event is checked.
        assertEquals("founded", data.editTerritory(founder, core, dimension, "", 0L, "found", 0, 0, "Jade Gate"));

        BlockPos inside = core.m_7918_(2, 0, 2);
        // The same break is posted twice below, once per player, so only the actor differs between
        // the refused case and the allowed one.
        assertTrue(post(new BlockEvent.BreakEvent(level, inside, Blocks.f_50069_.m_49966_(), stranger)), "a stranger may not break");
        assertFalse(post(new BlockEvent.BreakEvent(level, inside, Blocks.f_50069_.m_49966_(), founder)));
        assertTrue(post(new BlockEvent.EntityPlaceEvent(level, inside, Blocks.f_50069_.m_49966_(), stranger)), "a stranger may not place");
        assertFalse(post(new BlockEvent.EntityPlaceEvent(level, inside, Blocks.f_50069_.m_49966_(), founder)));
        // With offsets of 200 on both x and z, the claim must not reach this spot, so even the
        // stranger's break is not cancelled.
        BlockPos outside = core.m_7918_(200, 0, 200);
        assertFalse(post(new BlockEvent.BreakEvent(level, outside, Blocks.f_50069_.m_49966_(), stranger)), "unclaimed land is free");
    }

    /**
     * The bus returns true when some listener cancelled the event, which is how a refused break or
     * place shows up here.
     */
    private static boolean post(net.minecraftforge.eventbus.api.Event event) {
        return MinecraftForge.EVENT_BUS.post(event);
    }

    private static ServerPlayer player(MinecraftServer server, ServerLevel level, String name) {
        // nameUUIDFromBytes gives the same UUID for the same name, so founder and stranger always
        // differ and stay the same from run to run.
        return new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
    }
}
