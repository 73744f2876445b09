/*
 * Tests the bloodline gifts that depend on the world around the player, building small terrain at
 * X0, Z0 and ticking the host. One test builds a water pool and reads the air left after a tick
 * for each race and bloodline. The other places one block under the player and checks for the
 * frost speed modifier, then compares the health lost to the same damage. Race, bloodline and
 * position, and in the second test health, are saved and put back in finally, and the built blocks
 * are cleared.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.Identity;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The bloodline gifts that read the world: a submerged Xuan Yuan or Jiao Ren demon gets its air back each tick
 * (on land, or human, it does not); a Shuangya demon runs faster on snow and ice; a Jin Yu demon takes no fire.
 */
class BloodlineGiftRulesTest {
    private static final int X0 = 90_010;
    private static final int Z0 = 10;

    /**
     * Fills a 5 by 5 area around X0, Z0. With water true it lays one floor block at y 69 and water
     * from y 70 to 73; with false all five layers get one block state, which undoes the pool.
     */
    private static void pool(Launcher host, boolean water) {
        for (int x = X0 - 2; x <= X0 + 2; x++) {
            for (int z = Z0 - 2; z <= Z0 + 2; z++) {
                host.level.m_7731_(new BlockPos(x, 69, z), (water ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_(), 2);
                for (int y = 70; y <= 73; y++) {
                    host.level.m_7731_(new BlockPos(x, y, z), (water ? Blocks.f_49990_ : Blocks.f_50016_).m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Sets air to 100, ticks once and returns the new air, so a gift shows as a jump to the
     * maximum and no gift leaves 100.
     */
    private static int airAfterOneTick(Launcher host) {
        host.player.m_20301_(100);
        host.tick(1);
        return host.player.m_20146_();
    }

    @Test
    void aSubmergedWaterBloodlineDemonBreathesAndAHumanOrOneOnLandDoesNot() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 start = host.player.m_20182_();
        try {
            // y 70 is the pool's lowest water layer, so once the pool is built the player is under
            // four layers.
            host.player.m_6021_(X0 + 0.5, 70.0, Z0 + 0.5);
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_YUAN);
            // The pool is not built yet, so this is the dry-land case.
            assertEquals(100, airAfterOneTick(host), "on dry land the gift gives no air");
            pool(host, true);
            assertEquals(host.player.m_6062_(), airAfterOneTick(host), "abyss tide: full air under water");
            data.setBloodline(BeastLineage.JIAO_REN);
            assertEquals(host.player.m_6062_(), airAfterOneTick(host), "canglan tide: full air under water");
            data.setRace(Race.HUMAN);
            data.setBloodline(null);
            assertEquals(100, airAfterOneTick(host), "a human gets nothing");
        } finally {
            pool(host, false);
            host.player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
            data.deserializeNBT(saved);
        }
    }

    /**
     * Sets the block under the player at y 69, calls m_6853_(true), ticks once and reports whether
     * FROST_SPEED_UUID is on the attribute.
     */
    private static boolean frostSpeed(Launcher host, Block ground) {
        host.level.m_7731_(new BlockPos(X0, 69, Z0), ground.m_49966_(), 2);
        host.player.m_6853_(true);
        host.tick(1);
        return host.player.m_21051_(Attributes.f_22279_).m_22111_(BloodlineGiftRules.FROST_SPEED_UUID) != null;
    }

    /**
     * Refills health, zeroes f_19802_, deals 4 damage from the level's m_269233_ source and
     * returns the health lost, repeating the same steps on each call so that two calls compare
     * fairly.
     */
    private static float fireLoss(Launcher host) {
        host.player.m_21153_(host.player.m_21233_());
        host.player.f_19802_ = 0;
        float before = host.player.m_21223_();
        host.player.m_6469_(host.level.m_269111_().m_269233_(), 4.0F);
        return before - host.player.m_21223_();
    }

    @Test
    void theFrostWolfRunsOnSnowAndIceAndTheEmberPlumeTakesNoLava() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 start = host.player.m_20182_();
        float health = host.player.m_21223_();
        try {
            host.player.m_6021_(X0 + 0.5, 70.0, Z0 + 0.5);
            data.setIdentityId(Identity.LONE_CULTIVATOR.id());
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.SHUANG_YA);
            assertTrue(frostSpeed(host, Blocks.f_50127_), "snow speeds the frost wolf");
            assertTrue(frostSpeed(host, Blocks.f_50126_), "so does ice");
            assertFalse(frostSpeed(host, Blocks.f_50069_), "stone does not");

            // The race stays demon and only the bloodline changes.
            data.setBloodline(BeastLineage.JIN_YU);
            assertEquals(0.0F, fireLoss(host), 1.0E-4F, "lava does not hurt the ember plume");
            data.setRace(Race.HUMAN);
            data.setBloodline(null);
            assertTrue(fireLoss(host) > 0.0F, "it hurts a human");
        } finally {
            host.level.m_7731_(new BlockPos(X0, 69, Z0), Blocks.f_50016_.m_49966_(), 2);
            host.player.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
            host.player.m_21153_(health);
            data.deserializeNBT(saved);
        }
    }
}
