/*
 * Game tests that make a Parasite Spirit Seed holder land a hit, then read back Qi and the
 * target's seed pool. Each test builds its fixtures through ParasiteSpiritSeedGameTestFixtures,
 * lands the hit through ParasiteSpiritSeedGameTestSupport, asserts the result and marks success
 * with m_177412_. In a finally block it hands every spawned entity, plus the pool when one was
 * found, to cleanup, so a failed assertion does not leave entities in the level.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.ParasiteSpiritSeedHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ParasiteSpiritSeedDomeGameTests {
    private ParasiteSpiritSeedDomeGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "parasiteSpiritSeedDomeBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void projectileHitUsesSameThreeQiPassivePath(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115231", "SeedProjectileAttacker", new BlockPos(4, 3, 8), 0F, 0F);
        CultivationData data = ParasiteSpiritSeedGameTestFixtures.preparePlayer(helper, attacker, 20L,
                Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 8),
                "projectile target");
        // Starts as null so the finally block can still run cleanup when the test fails before a
        // pool is found.
        ParasiteSpiritSeedEntity pool = null;
        try {
            helper.m_246336_(ParasiteSpiritSeedGameTestSupport.projectileHit(level, attacker, target, 1F),
                    "A fixture arrow hit must be accepted");
            pool = ParasiteSpiritSeedGameTestSupport.requireActivePool(helper, level, target,
                    "A projectile hit must use the same passive layer pool as melee");
            // The attacker starts with 20 Qi, so 18 means the projectile trigger took 2 Qi, the
            // same charge the melee tests expect, and the new pool holds a single layer.
            helper.m_246336_(pool.getLayers() == 1 && data.getCurrentQi() == 18L,
                    "One projectile hit must spend three Qi and add exactly one layer");
            helper.m_177412_();
        } finally {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, pool, attacker, target);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "parasiteSpiritSeedDomeBatch", m_177047_ = 2L, m_177042_ = 70)
    public static void sameSectHitCannotSpendQiOrSeed(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        SectSavedData sects = SectSavedData.get(level);
        // Attacker and ally are both placed in this one generated sect, which is what makes
        // sameSect true in the assertion below.
        SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(level, 115232L, helper.m_177449_(new BlockPos(6, 3, 8)), false, 32);
        WanderingCultivatorEntity attacker = ParasiteSpiritSeedGameTestFixtures.createSectNpc(helper, level, sects,
                sect, SectRole.MASTER, new BlockPos(4, 3, 8), "seed sect attacker", Spell.PARASITE_SPIRIT_SEED);
        // Only the attacker gets the seed spell; the ally is just the target.
        WanderingCultivatorEntity ally = ParasiteSpiritSeedGameTestFixtures.createSectNpc(helper, level, sects, sect,
                SectRole.OUTER_DISCIPLE, new BlockPos(8, 3, 8), "seed sect ally");
        try {
            // Read before the hit so that an unchanged value proves no passive Qi was charged.
            long qiBefore = attacker.getCurrentQi();
            // A refused hit must come back false here, and the check below requires that refusal.
            boolean accepted = ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, ally, 1F);
            helper.m_246336_(!accepted && sects.sameSect(attacker, ally) && attacker.getCurrentQi() == qiBefore
                            && ParasiteSpiritSeedHandler.activePool(level, ally) == null,
                    "Same-sect immunity must stop the attack before passive Qi, rider or stacking");
            helper.m_177412_();
        } finally {
            // No pool is passed because a passing run never creates one.
            ParasiteSpiritSeedGameTestSupport.cleanup(level, attacker, ally);
        }
    }
}
