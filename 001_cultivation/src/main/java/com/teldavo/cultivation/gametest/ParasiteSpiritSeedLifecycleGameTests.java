/*
 * Game tests that plant a seed pool on a husk through fake-player melee hits, then drive the pool
 * by calling m_8119_ on it directly and check its active age, layers, owner, target and release
 * state. A LifecycleProbe registered on the pool after planting records the release reason, the
 * release age and whether a takeover happened, so each check can compare the entity's own state
 * with what its listener saw. Each test builds its fixtures before the try block and frees them in
 * a finally block, so a failed check still removes the players, the husk and any pool.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;
import com.teldavo.cultivation.event.ParasiteSpiritSeedHandler;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ParasiteSpiritSeedLifecycleGameTests {
    private ParasiteSpiritSeedLifecycleGameTests() {}

    /**
     * The pool keeps one monotonic age. The original twelve-second deadline
     * must wither the pool and must not be refreshed by a later valid hit.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "parasiteSpiritSeedLifecycleBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void laterHitNeverRefreshesTwelveSecondClock(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115211", "SeedClockAttacker",
                new BlockPos(4, 3, 8), 0.0F, 0.0F);
        // Starts the attacker at 100L with the spell learned, which leaves room for the two
        // three-Qi triggers this test makes (the ruling tests expect three Qi per trigger).
        ParasiteSpiritSeedGameTestFixtures.preparePlayer(helper, attacker, 100L,
                Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(7, 3, 8), "non-refresh target");
        // Stays null until the first hit is found to have planted a pool, so the finally block
        // hands cleanup only what exists at that point.
        ParasiteSpiritSeedEntity pool = null;
        try {
            ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1.0F);
            pool = ParasiteSpiritSeedGameTestSupport.requireActivePool(helper, level, target,
                    "First hit must create the clock owner");
            ParasiteSpiritSeedGameTestSupport.LifecycleProbe probe =
                    new ParasiteSpiritSeedGameTestSupport.LifecycleProbe();
            // Registered after the planting hit, so the probe sees only later events: the takeover
            // flag and the release, not the creation.
            pool.addLifecycleListenerForGameTest(probe);
            // Expecting activeAge 47 after 47 calls means the planting hit leaves the age at zero
            // and each call adds exactly one.
            for (int i = 0; i < 47; i++) {
                pool.m_8119_();
            }
            helper.m_246336_(pool.getActiveAge() == 47,
                    "The entity must own one monotonic active-age clock");
            // The second hit must raise layers from one to two on the same pool while the age
            // stays 47; a refresh would reset it toward zero.
            ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1.0F);
            helper.m_246336_(ParasiteSpiritSeedHandler.activePool(level, target) == pool
                            && pool.getLayers() == 2 && pool.getActiveAge() == 47,
                    "A later hit must reuse the pool and preserve activeAge exactly");
            // Continues the count from 47 to 240, so there are 193 more calls and 240 in total.
            // Release at age 240 proves the deadline counts from planting; a refreshed clock would
            // run to 47 + 240 = 287 and fail this check.
            for (int i = 47; i < 240; i++) {
                pool.m_8119_();
            }
            // The entity's release reason and the probe's recorded reason and age are checked
            // together, so the listener must fire with the same outcome the entity reports.
            helper.m_246336_(!pool.isActivePhase()
                            && pool.getReleaseReason()
                            == ParasiteSpiritSeedEntity.ReleaseReason.NATURAL_WITHER
                            && probe.reason
                            == ParasiteSpiritSeedEntity.ReleaseReason.NATURAL_WITHER
                            && probe.releaseAge == 240,
                    "The original 12-second deadline must naturally wither the reused pool");
            helper.m_177412_();
        } finally {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, pool, attacker, target);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "parasiteSpiritSeedLifecycleBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void takeoverPreservesLayersAndAge(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        // The two owners stand at z 7 and z 9, one on each side of the husk at z 8, at the same x,
        // so both reach it in the same way.
        ServerPlayer first = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115212", "SeedOwnerA",
                new BlockPos(4, 3, 7), 0.0F, 0.0F);
        ServerPlayer second = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115213", "SeedOwnerB",
                new BlockPos(4, 3, 9), 0.0F, 0.0F);
        ParasiteSpiritSeedGameTestFixtures.preparePlayer(helper, first, 100L,
                Spell.PARASITE_SPIRIT_SEED);
        ParasiteSpiritSeedGameTestFixtures.preparePlayer(helper, second, 100L,
                Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(7, 3, 8), "takeover target");
        ParasiteSpiritSeedEntity pool = null;
        try {
            ParasiteSpiritSeedGameTestSupport.meleeHit(first, target, 1.0F);
            pool = ParasiteSpiritSeedGameTestSupport.requireActivePool(helper, level, target,
                    "First owner must create the pool");
            ParasiteSpiritSeedGameTestSupport.LifecycleProbe probe =
                    new ParasiteSpiritSeedGameTestSupport.LifecycleProbe();
            pool.addLifecycleListenerForGameTest(probe);
            // Thirty-one calls before the second owner hits, so an age still at 31 afterwards
            // shows the takeover kept the first owner's clock.
            for (int i = 0; i < 31; i++) {
                pool.m_8119_();
            }
            ParasiteSpiritSeedGameTestSupport.meleeHit(second, target, 1.0F);
            // Layers of two means the second owner's hit stacked onto the first owner's layer
            // instead of starting a new pool, and the owner UUID must now be the second player's.
            helper.m_246336_(ParasiteSpiritSeedHandler.activePool(level, target) == pool
                            && second.m_20148_().equals(pool.ownerUuid())
                            && pool.getLayers() == 2 && pool.getActiveAge() == 31
                            && probe.takeover,
                    "The last hitter must take the one pool without replacing layers or age");
            helper.m_177412_();
        } finally {
            // Both players are handed to cleanup because either could own the pool at the moment a
            // check fails.
            ParasiteSpiritSeedGameTestSupport.cleanup(level, pool, first, second, target);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "parasiteSpiritSeedLifecycleBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void saveLoadPreservesOwnerLayersAndOriginalAge(GameTestHelper helper) {
        ServerLevel level = ParasiteSpiritSeedGameTestSupport.prepare(helper);
        ServerPlayer attacker = ParasiteSpiritSeedGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000115214", "SeedSaveOwner",
                new BlockPos(4, 3, 8), 0.0F, 0.0F);
        ParasiteSpiritSeedGameTestFixtures.preparePlayer(helper, attacker, 100L,
                Spell.PARASITE_SPIRIT_SEED);
        Zombie target = ParasiteSpiritSeedGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(7, 3, 8), "save target");
        ParasiteSpiritSeedEntity pool = null;
        ParasiteSpiritSeedEntity restored = null;
        try {
            // Two hits before the pool is looked up, so it holds two layers when saved.
            ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1.0F);
            ParasiteSpiritSeedGameTestSupport.meleeHit(attacker, target, 1.0F);
            pool = ParasiteSpiritSeedGameTestSupport.requireActivePool(helper, level, target,
                    "Save fixture must have one pool");
            // Sixty-three calls give an age that is nonzero and unlike the other tests' values, so
            // the restored age can only match by coming from the tag.
            for (int i = 0; i < 63; i++) {
                pool.m_8119_();
            }
            CompoundTag tag = new CompoundTag();
            // The tag filled from the original pool is the only state passed to the new instance,
            // so every value checked below has to survive that round trip.
            pool.m_20240_(tag);
            // The restored instance is a separate entity from pool, so the finally block frees
            // both.
            restored = ModEntities.PARASITE_SPIRIT_SEED.get().m_20615_(level);
            helper.m_246336_(restored != null,
                    "The registered pool entity must be loadable");
            restored.m_20258_(tag);
            // The restored copy must still be active with age 63 and the same owner and target
            // UUIDs, so loading neither restarts the clock nor loses who planted the seed on whom.
            helper.m_246336_(restored.isActivePhase() && restored.getLayers() == 2
                            && restored.getActiveAge() == 63
                            && attacker.m_20148_().equals(restored.ownerUuid())
                            && target.m_20148_().equals(restored.targetUuid()),
                    "NBT must preserve the non-refreshing clock, layers, owner and target");
            helper.m_177412_();
        } finally {
            ParasiteSpiritSeedGameTestSupport.cleanup(level, restored, pool, attacker, target);
        }
    }
}
