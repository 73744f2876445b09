/*
 * Drives a client session through the host. It places a demon tower, moves the player to the first
 * statue, clicks it and confirms the prompt, then waits until the player is in the battle
 * dimension. It then runs /demontower leave and checks the player is back at the exact spot he
 * left from. Finally it clears the player's tower cooldown, removes each floor's z 0..5 row and
 * one block behind the tower, and sends the player home.
 */
package com.teldavo.cultivation.worldgen.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.tower.SealedTowerData;
import com.teldavo.cultivation.registry.ModDimensions;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A placed demon tower holds its statues: the first floor's statue takes a player into the sealed realm, and /demontower leave brings him back. */
class DemonTowerEntryClientJobTest {
    @Test
    void aPlacedTowersStatueTakesThePlayerInAndDemontowerLeaveBringsHimBack() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        host.run("close");
        try {
            assertEquals(1, host.command("place structure teldavo_cultivation:demon_tower 48008 64 8"));
            host.run("/tp Dev 48008.5 64 3.5");
            host.run("tick 2");
            host.run("click 48008 65 0");
            host.run("tick 1");
            host.run("press sealed_tower.teldavo_cultivation.confirm");
            // 700 ticks give the entry time to finish before the dimension is read.
            host.run("tick 700");
            assertEquals(ModDimensions.BATTLE_HISTORY, host.player.m_9236_().m_46472_(), "the player is in the sealed realm: " + TestHost.output());
            host.run("/demontower leave");
            host.run("tick 100");
            assertEquals(Level.f_46428_, host.player.m_9236_().m_46472_(), "left the tower");
            // Leaving must return the player to exactly where he stood before the click.
            assertEquals(new Vec3(48008.5D, 64.0D, 3.5D), host.player.m_20182_());
        } finally {
            SealedTowerData.get(host.server).cooldown(host.player.m_20148_(), 1, 0L);
            // Floors are 10 blocks apart starting at y 65, so the nine floors span y 65 to 145,
            // and on each floor the row from z 0 to 5 at x 48008 is cleared.
            for (int floor = 0; floor < 9; floor++) {
                for (int z = 0; z <= 5; z++) {
                    host.level.m_7731_(new BlockPos(48008, 65 + 10 * floor, z), Blocks.f_50016_.m_49966_(), 2);
                }
            }
            host.level.m_7731_(new BlockPos(48008, 63, 17), Blocks.f_50016_.m_49966_(), 2);
            host.run("/tp Dev " + home.f_82479_ + " " + home.f_82480_ + " " + home.f_82481_);
        }
    }
}
