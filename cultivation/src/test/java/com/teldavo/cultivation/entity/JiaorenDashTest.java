/*
 * Checks that a Golden Core jiaoren's dash opens in open water and that the dash strikes a husk
 * placed ahead of it. The test builds a shallow stone-floored pool and places the jiaoren and the
 * prey in it. It runs the dash and combat ticks directly on the jiaoren and then expects the
 * prey's health below 2000. finally discards both and clears the pool.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The jiaoren's dash carries it through open water into the body ahead, which takes the hit. */
class JiaorenDashTest {
    @Test
    void theDashSwimsThroughWaterAndStrikesThePreyAhead() {
        Launcher host = TestHost.get();
        JiaorenEntity beast = ModEntities.JIAOREN.get().m_20615_(host.level);
        Husk prey = EntityType.f_20458_.m_20615_(host.level);
        try {
            // Builds a 13 by 5 stone floor at y 68, over x 140020 to 140032 and z 9 to 13, with
            // water from y 69 to 71; finally clears y 68 to 71 over the same area.
            for (int x = 140020; x <= 140032; x++) {
                for (int z = 9; z <= 13; z++) {
                    host.level.m_7731_(new BlockPos(x, 68, z), Blocks.f_50069_.m_49966_(), 2);
                    for (int y = 69; y <= 71; y++) host.level.m_7731_(new BlockPos(x, y, z), Blocks.f_49990_.m_49966_(), 2);
                }
            }
            // The jiaoren faces +x with yaw -90 at 140021.5, two blocks short of the prey at
            // 140023.5, both at z 11.5 in the middle of the pool.
            beast.m_7678_(140021.5D, 69.0D, 11.5D, -90.0F, 0.0F);
            beast.setInnateRealmOverrideForGameTest(Realm.GOLDEN_CORE);
            beast.m_6518_(host.level, host.level.m_6436_(beast.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            beast.m_146762_(0);
            host.level.m_7967_(beast);
            beast.setGenderForGameTest(true);
            beast.restoreQi(beast.getMaxQi());
            prey.m_7678_(140023.5D, 69.0D, 11.5D, 0.0F, 0.0F);
            prey.m_21557_(true);
            prey.m_20242_(true);
            // Max and current health are both 2000, so any hit shows as a drop from 2000 without
            // killing the prey.
            prey.m_21051_(Attributes.f_22276_).m_22100_(2000.0D);
            prey.m_21153_(2000.0F);
            host.level.m_7967_(prey);
            // The fluid state is refreshed before the dash, which must open in clear water to
            // return true.
            beast.refreshFluidStateForGameTest();
            assertTrue(beast.beginDashForGameTest(prey), "the dash opens in clear water");
            // Forty combat ticks run straight on the jiaoren, apart from the host tick.
            for (int t = 0; t < 40; t++) beast.tickCombatForGameTest();
            assertTrue(prey.m_21223_() < 2000.0F, "the prey ahead is struck: " + prey.m_21223_());
        } finally {
            beast.m_146870_();
            prey.m_146870_();
            for (int x = 140020; x <= 140032; x++) {
                for (int z = 9; z <= 13; z++) {
                    for (int y = 68; y <= 71; y++) host.level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }
}
