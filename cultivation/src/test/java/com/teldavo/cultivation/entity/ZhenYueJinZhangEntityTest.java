/*
 * Checks the golden-staff ward's whole life cycle against the host's player. The player's
 * cultivation data and position are saved first and restored in the finally block. The player is
 * raised to GOLDEN_CORE with up to 1,000 qi, and the ward is cast. The test then checks that the
 * ward follows the player, drains qi each second and ends once the qi is gone. A copy rebuilt from
 * the ward's saved tag must end on its first tick.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The golden-staff ward: it rides with its caster, is paid for in qi every second, and ends with the qi or on reload. */
class ZhenYueJinZhangEntityTest {
    @Test
    void theWardFollowsItsCasterWhilePaidAndEndsWhenTheQiRunsOutOrAfterReload() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        CultivationData data = CultivationCapability.get(player).orElseThrow(IllegalStateException::new);
        // This snapshot and the home position let the finally block undo every change made to the
        // shared player.
        CompoundTag saved = data.serializeNBT();
        Vec3 home = player.m_20182_();
        ZhenYueJinZhangEntity ward = null;
        ZhenYueJinZhangEntity reloaded = null;
        try {
            player.m_6034_(6700.5, 64.0, 470.5);
            data.setRealm(Realm.GOLDEN_CORE);
            // The qi is capped at the player's maximum, so the value set is never above what the
            // data allows.
            data.setCurrentQi(Math.min(1_000L, data.getMaxQi()));
            long qi = data.getCurrentQi();
            ward = new ZhenYueJinZhangEntity(host.level, player);
            host.level.m_7967_(ward);
            // After three ticks the paid-for ward must still be present.
            host.tick(3);
            assertFalse(ward.m_213877_());
            // The player moves 5 blocks east; one tick later the ward must stand at exactly the
            // same position.
            player.m_6034_(6705.5, 64.0, 470.5);
            host.tick(1);
            assertEquals(player.m_20182_(), ward.m_20182_(), "the ward keeps to its caster");
            // Twenty ticks make one second, enough for at least one upkeep payment to come off the
            // baseline.
            host.tick(20);
            assertTrue(data.getCurrentQi() < qi, "upkeep is paid each second");
            data.setCurrentQi(0L);
            // With qi at 0, the next second's upkeep cannot be paid, and the ward must be gone
            // within 20 ticks.
            host.tick(20);
            assertTrue(ward.m_213877_(), "no qi, no ward");
            // A ward read back from a save finishes on its first tick.
            reloaded = new ZhenYueJinZhangEntity(ModEntities.ZHEN_YUE_JIN_ZHANG.get(), host.level);
            reloaded.m_20258_(ward.m_20240_(new CompoundTag()));
            host.level.m_7967_(reloaded);
            host.tick(1);
            assertTrue(reloaded.m_213877_());
        } finally {
            // Either ward may still be null if an earlier step threw, hence the checks.
            if (ward != null) ward.m_146870_();
            if (reloaded != null) reloaded.m_146870_();
            host.tick(1);
            data.deserializeNBT(saved);
            player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }
}
