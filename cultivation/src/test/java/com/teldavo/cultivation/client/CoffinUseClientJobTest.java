/*
 * Places a Jiangshi coffin through the host's commands, then uses it with an empty hand. It checks
 * in the host output that the mod's use-key handler took the click, that the server's block entity
 * opened, and that the client level's separate copy followed. The finally block resets a 7 by 7
 * square at the coffin's height, discards item entities within 4 blocks and puts the player back.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.JiangshiCoffinBlockEntity;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The use key aimed at a coffin's lid, with an empty hand, opens it (CoffinUsePacket); the client sees it open. */
class CoffinUseClientJobTest {
    @Test
    void theUseKeyOnACoffinLidOpensIt() {
        Launcher host = TestHost.get();
        Vec3 was = host.player.m_20182_();
        BlockPos master = new BlockPos(40, 64, 40);
        // The coffin's position is kept loaded so its block entity stays present for the whole
        // test.
        TestHost.keepLoaded(host.level, master, master);
        // With no screen open, the keys and clicks reach the world.
        Minecraft.m_91087_().m_91152_(null);
        try {
            // Standing 3 blocks south, facing north, the coffin is set down facing south; then the empty hand looks
            // down at its lid.
            host.run("/tp Dev 40.5 64 43.5 180 18");
            host.run("hold teldavo_cultivation:jiangshi_coffin");
            // The click lands on y 63, so the coffin is set down one block up, at y 64, where the
            // master position is.
            host.run("click 40 63 40");
            // Holding air leaves the hand empty, which the use on the lid requires.
            host.run("hold minecraft:air 0");
            host.run("tick 1");
            JiangshiCoffinBlockEntity coffin = assertInstanceOf(JiangshiCoffinBlockEntity.class, host.level.m_7702_(master));
            // The output is drained so the next read holds only what the right click produced.
            TestHost.output();
            host.run("rightclick");
            String out = TestHost.output();
            // Only a prefix of the aimed block's coordinates is matched, together with the
            // handler's own message.
            assertTrue(out.contains("aimed at block 40 64 4") && out.contains("taken by the mod's use-key handler"), out);
            assertTrue(coffin.open, "the server's coffin opens");
            JiangshiCoffinBlockEntity seen = assertInstanceOf(JiangshiCoffinBlockEntity.class,
                    Minecraft.m_91087_().f_91073_.m_7702_(master));
            // A distinct object proves the client's open state arrived as an update and was not
            // shared with the server's entity.
            assertNotSame(coffin, seen, "the client keeps its own copy");
            assertTrue(seen.open, "the client's copy hears the update");
        } finally {
            // The whole 7 by 7 square around the master is reset, so every cell the coffin filled
            // is cleared.
            for (BlockPos cell : BlockPos.m_121940_(master.m_7918_(-3, 0, -3), master.m_7918_(3, 0, 3))) {
                host.level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
            }
            host.level.m_6443_(ItemEntity.class, new AABB(master).m_82400_(4.0D), e -> true).forEach(ItemEntity::m_146870_);
            host.player.m_6034_(was.f_82479_, was.f_82480_, was.f_82481_);
        }
    }
}
