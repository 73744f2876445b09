/*
 * Game tests for the seed's damage rider. The first test builds a damage source from the level's
 * damage-type registry under the handler's DAMAGE_TYPE key and checks that the source carries two
 * damage-type tags. The second test plants a pool with two melee hits, ticks the pool directly to
 * show that its layers deal no periodic damage, and then kills the target. It checks that the pool
 * retires with TARGET_LOST while the attacker's health stays at a fixed baseline.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;
import com.teldavo.cultivation.event.ParasiteSpiritSeedHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Damage rider: armor and hurt-cooldown bypass, no DoT, no kill healing. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ParasiteSpiritSeedDamageChainGameTests {
    private ParasiteSpiritSeedDamageChainGameTests() {}

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "parasiteSpiritSeedRulingBatch",
            m_177047_ = 2L,
            m_177042_ = 55)
    public static void dedicatedDamageTypeBypassesArmorAndCooldown(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115241", "SeedDamageTypeOwner",
                new BlockPos(4, 3, 8), 0.0F, 0.0F);
        try {
            // The holder is resolved from the running level's registry, so the tag checks below
            // read the tag data the server loaded and not just the key constant.
            Holder<DamageType> holder = level.m_9598_()
                    .m_175515_(Registries.f_268580_)
                    .m_246971_(ParasiteSpiritSeedHandler.DAMAGE_TYPE);
            // The attacker is passed as both entities of the source, matching a direct hit by the
            // attacker.
            net.minecraft.world.damagesource.DamageSource source =
                    new net.minecraft.world.damagesource.DamageSource(holder, attacker, attacker);
            helper.m_246336_(
                    source.m_269533_(DamageTypeTags.f_268490_)
                            && source.m_269533_(DamageTypeTags.f_273918_),
                    "The R5 rider source must load both armor and hurt-cooldown bypass tags");
            helper.m_177412_();
        } finally {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, attacker);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "parasiteSpiritSeedRulingBatch",
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void poolHasNoDotAndSeededDeathHasNoHealing(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115242", "SeedNoHealOwner",
                new BlockPos(4, 3, 8), 0.0F, 0.0F);
        // 100 Qi covers the two three-Qi triggers below with plenty to spare, so a Qi shortfall
        // cannot be the reason a pool is missing.
        ParasiteSpiritSeedGameTestFixtures.preparePlayer(helper, attacker, 100L,
                Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(7, 3, 8), "no-dot target");
        ParasiteSpiritSeedEntity pool = null;
        try {
            // The 10.0F set here is the value the final check expects the attacker to still have
            // after the seeded target dies.
            attacker.m_21153_(10.0F);
            ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1.0F);
            ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1.0F);
            pool = ParasiteSpiritSeedGameTestSupport.requireActivePool(helper, level, target,
                    "Two hits must create the lifecycle fixture pool");
            // The baseline is taken after both hits, so the tick loop is judged only on changes
            // that happen after the hits.
            float afterHits = target.m_21223_();
            // Calling the pool's tick 100 times in a row lets periodic damage run within this
            // test's tick budget; the health must stay within 0.08F of the baseline.
            for (int i = 0; i < 100; i++) pool.m_8119_();
            helper.m_246336_(
                    Math.abs(target.m_21223_() - afterHits) < 0.08F,
                    "Active seed layers must no longer apply periodic damage");
            // The target dies first and the pool is ticked once more afterwards, so the pool has a
            // tick in which to react to the loss.
            target.m_6074_();
            pool.m_8119_();
            // All three must hold together: the attacker is still at 10, the pool has left its
            // active phase, and the recorded reason is TARGET_LOST.
            helper.m_246336_(
                    Math.abs(attacker.m_21223_() - 10.0F) < 0.08F
                            && !pool.isActivePhase()
                            && pool.getReleaseReason()
                            == ParasiteSpiritSeedEntity.ReleaseReason.TARGET_LOST,
                    "Seeded death must only retire the pool and never heal the last attacker");
            helper.m_177412_();
        } finally {
            ParasiteSpiritSeedGameTestSupport.cleanup(
                    level, pool, attacker, target);
        }
    }
}
