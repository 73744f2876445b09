/*
 * Drives the lair spawn ticker on the shared test level. A lair registered in the player's
 * dimension spawns nothing while nobody is near, spawns exactly one boss once the player stands 60
 * blocks off its anchor, and spawns no more while that boss lives. After a defeat the lair stays
 * closed until reopenIfDue runs at or past its due time with respawn enabled. The finally block
 * removes any boss, resets the lair and moves the player back, because the level and saved data
 * outlive this test.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class XuantingArenaSpawnTickerTest {
    @Test
    void aRegisteredLairSpawnsOneBossWhenAPlayerComesNearAndReopensOnlyWhenDue() {
        Launcher host = TestHost.get();
        // Respawn on with a 6000 delay; the two-value form further down is used only for the
        // disabled case.
        XuantingArenaSpawnTicker.RespawnPolicy policy = new XuantingArenaSpawnTicker.RespawnPolicy(true, 6000L, 100L);
        XuantingArenaSavedData data = XuantingArenaSavedData.get(host.level);
        long key = 0x5EED_0000_0000_0801L;
        BlockPos anchor = new BlockPos(17450, 64, 60);
        Vec3 home = host.player.m_20182_();
        data.registerLair(key, host.level.m_46472_().m_135782_().toString(), anchor, anchor.m_7494_(), 20, 0F);
        try {
            // tick returns how many bosses it spawned on this pass.
            assertEquals(0, XuantingArenaSpawnTicker.tick(host.level, policy), "nobody near the lair");
            // 60.5 blocks east of the anchor on x and centred on z is close enough to trigger a
            // spawn.
            host.player.m_6021_(anchor.m_123341_() + 60.5, 65, anchor.m_123343_() + 0.5);
            assertEquals(1, XuantingArenaSpawnTicker.tick(host.level, policy));
            XuantingArenaSavedData.Entry lair = data.peek(key);
            assertTrue(lair.spawned);
            Entity boss = host.level.m_8791_(lair.bossUuid);
            assertTrue(boss instanceof XuantingSuanniEntity, "the lair's boss stands in the level");
            // The lair is already marked spawned and its boss is alive, so a second pass spawns
            // nothing.
            assertEquals(0, XuantingArenaSpawnTicker.tick(host.level, policy), "one live boss per lair");

            boss.m_146870_();
            // Defeated now with a delay of 100, so the lair falls due at the current game time
            // plus 100.
            data.markDefeated(key, "Dev", host.level.m_46467_(), 100L);
            assertEquals(0, XuantingArenaSpawnTicker.tick(host.level, policy), "a defeated lair waits out its cooldown");
            // One tick before the due time, reopenIfDue refuses.
            assertFalse(XuantingArenaSpawnTicker.reopenIfDue(host.level, data, lair, host.level.m_46467_() + 99, policy));
            // At the due time but with respawn turned off, it still refuses.
            assertFalse(XuantingArenaSpawnTicker.reopenIfDue(host.level, data, lair, host.level.m_46467_() + 100,
                    new XuantingArenaSpawnTicker.RespawnPolicy(false, 6000L)), "respawn turned off never reopens");
            // At the due time with respawn on, the lair reopens and stops counting as defeated.
            assertTrue(XuantingArenaSpawnTicker.reopenIfDue(host.level, data, lair, host.level.m_46467_() + 100, policy));
            assertFalse(data.isDefeated(key));
        } finally {
            XuantingArenaSavedData.Entry lair = data.peek(key);
            // Discards a boss still in the level so it does not linger for later tests.
            if (lair != null && lair.bossUuid != null && host.level.m_8791_(lair.bossUuid) != null) host.level.m_8791_(lair.bossUuid).m_146870_();
            // Clears this key from the shared saved data.
            data.resetForGameTest(key);
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }
}
