/*
 * Game tests for the snow wolf entity covering time-accelerated progress, spawn-ground rules and
 * pack grouping, adulthood and reload persistence, bite and lunge timing, frost terrain effects,
 * territory guarding, and interruption by restraint or time stasis. Each test lays a floor and
 * creates fixture-tagged wolves and pig targets through shared helpers. It then drives the wolf by
 * calling its game-test hooks a counted number of times, so tick-exact windows can be asserted.
 * Every test that creates entities purges tagged fixtures in a finally block. The acceleration
 * test also undoes its biome edits, stasis, acceleration and seats before that purge.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.beast.BeastQiRecoveryRules;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.entity.ShuangyaXuelangSpawnRules;
import com.teldavo.cultivation.event.TimeAccelerationHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.FairExtraTickBudget;
import com.teldavo.cultivation.util.TimeAccelerated;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the tests under the mod namespace. With template prefixing turned off, the TEMPLATE
 * string is used as the structure name on its own rather than combined with the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ShuangyaXuelangEntityGameTests {
    /**
     * Every test names this template together with BATCH, so all of them run in one batch on the
     * same structure.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "shuangyaXuelangBatch";
    /**
     * Tag that markFixture attaches to each entity the tests create, including the reloaded wolf,
     * which does not go through place. purgeFixture runs at the start of floor and in every
     * finally block.
     */
    private static final String TAG = "teldavo_gametest:shuangya_xuelang_fixture";

    /**
     * Holder of static tests only; it is never instantiated.
     */
    private ShuangyaXuelangEntityGameTests() {
    }

    /**
     * Purges leftover fixtures before laying blocks, then fills relative x and z 1 through 13 at
     * height 1. place stands entities at height 2, directly above this layer. The same block is
     * reused later as the wall in the lunge test and as the non-snow ground in the frost test.
     */
    private static void floor(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        for (int x = 1; x <= 13; x++) {
            for (int z = 1; z <= 13; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
            }
        }
    }

    /**
     * Converts the relative cell to an absolute position and adds 0.5 on x and z, so the entity
     * stands at the center of the block column rather than on its corner, with zero yaw and pitch.
     */
    private static void place(GameTestHelper helper, Entity entity, int x, int z) {
        BlockPos pos = helper.m_177449_(new BlockPos(x, 2, z));
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        entity.m_6853_(true);
        // Tagging here lets purgeFixture remove the entity even when a test fails before its own
        // cleanup.
        GameTestEntityIsolationHooks.markFixture(helper, entity, TAG);
    }

    /**
     * Creates, positions and adds one snow wolf. A pup starts at age -24000 and an adult at 0; the
     * adulthood tests depend on the -24000 start when they later age the pup by 1200.
     */
    private static ShuangyaXuelangEntity wolf(GameTestHelper helper, boolean baby, int x, int z) {
        ShuangyaXuelangEntity wolf = ModEntities.SHUANGYA_XUELANG.get().m_20615_(helper.m_177100_());
        // A null factory result ends the test at once with an AssertionError, rather than failing
        // later on a null dereference.
        if (wolf == null) {
            throw new AssertionError("wolf entity factory");
        }
        wolf.m_146762_(baby ? -24000 : 0);
        place(helper, wolf, x, z);
        wolf.m_21557_(true);
        // The result of the level add is asserted, so a rejected add fails here instead of leaving
        // a wolf that is not in the level.
        helper.m_246336_(helper.m_177100_().m_7967_(wolf), "wolf must enter level");
        return wolf;
    }

    /**
     * Creates the pig that serves as attack target, alert source and territory intruder in the
     * tests below, and adds it to the level.
     */
    private static Pig target(GameTestHelper helper, int x, int z) {
        Pig pig = EntityType.f_20510_.m_20615_(helper.m_177100_());
        if (pig == null) {
            throw new AssertionError("pig entity factory");
        }
        place(helper, pig, x, z);
        pig.m_21557_(true);
        // Give the target a large, full health pool.
        pig.m_21051_(Attributes.f_22276_).m_22100_(1024.0D);
        pig.m_21153_(pig.m_21233_());
        helper.m_246336_(helper.m_177100_().m_7967_(pig), "target must enter level");
        return pig;
    }

    /**
     * Each call advances the wolf's combat step by one tick. This lets a test stop on an exact
     * tick, such as the sixth bite tick or a tick before the lunge window.
     */
    private static void combatTicks(ShuangyaXuelangEntity wolf, int count) {
        for (int i = 0; i < count; i++) {
            wolf.tickCombatForGameTest();
        }
    }

    /**
     * Same counted stepping for the territory-guard logic. That logic measures an intruder's dwell
     * in these calls: 60 to warn and 120 to pick a target in the guarding test.
     */
    private static void guardTicks(ShuangyaXuelangEntity wolf, int count) {
        for (int i = 0; i < count; i++) {
            wolf.tickGuardingForGameTest();
        }
    }

    /**
     * Fetches the beast cultivation capability, failing with an AssertionError when it is missing.
     * Callers fetch it afresh, so each assertion reads the current data.
     */
    private static BeastCultivationData cultivation(ShuangyaXuelangEntity wolf) {
        return BeastCapability.get(wolf).orElseThrow(() -> new AssertionError("missing beast capability"));
    }

    /**
     * Runs three acceleration phases in order on one adult wolf that is mid-lunge, with two seated
     * sources. The first checks per-tick gating of recovery and cultivation, the second forest
     * cultivation and a breakthrough, the third bad inputs, stasis and death. The guard phase
     * leaves the wolf dead, so it must run last.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void acceleratedSnowWolfProgressKeepsRecoveryPhaseAndNeverTicksCombat(
            GameTestHelper helper) {
        floor(helper);
        // Both lists live outside the try, so the finally block undoes exactly the sources and
        // biome cells created before any failing assertion.
        List<ServerPlayer> sources = new ArrayList<>();
        List<Runnable> restoreBiomes = new ArrayList<>();
        // Stays null until the wolf exists, so cleanup skips the wolf when its creation failed.
        ShuangyaXuelangEntity wolf = null;
        try {
            wolf = wolf(helper, false, 3, 3);
            final Pig pig = target(helper, 8, 3);
            // Two sources at the same spot with multipliers 5 and 10. The assertions treat them as
            // 4 and 9 extra ticks: overlap takes the larger, 9, while summing would give 13.
            sources.add(accelerationSource(helper, 5));
            sources.add(accelerationSource(helper, 10));
            helper.m_246336_(
                    wolf instanceof TimeAccelerated,
                    "Snow wolves must expose their own cultivation and recovery progress lane");

            // Starting a lunge gives the wolf live attack and animation state, so the first phase
            // can show that acceleration leaves them untouched.
            helper.m_246336_(wolf.beginAttackForGameTest(
                    ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE, pig), "lunge fixture begins");
            assertSnowWolfAccelerationPhases(helper, wolf, pig, sources);
            assertSnowWolfEnvironmentalProgress(helper, wolf, sources, restoreBiomes);
            assertSnowWolfAccelerationGuards(helper, wolf);
            // Success is reported only after all three phases pass.
            helper.m_177412_();
        } finally {
            // Restore the original biomes before generic isolation, even if an assertion above throws.
            for (Runnable restore : restoreBiomes) {
                restore.run();
            }
            if (wolf != null) {
                // The guard phase stops the wolf in time stasis and clears it on its passing path.
                // Clearing again here covers a failure in between.
                TimeStasisHandler.clearEntityRuntime(wolf);
                wolf.m_146870_();
            }
            for (ServerPlayer source : sources) {
                // Each source's acceleration is stopped. Its seat is read before the source
                // dismounts and is then discarded, and the fake player is quarantined, so no
                // accelerator keeps acting during later tests in the batch.
                CultivationCapability.get(source).ifPresent(
                        CultivationData::stopTimeAcceleration);
                Entity seat = source.m_20202_();
                source.m_8127_();
                if (seat != null) {
                    seat.m_146870_();
                }
                GameTestEntityIsolationHooks.quarantineFakePlayer(helper.m_177100_(), source);
            }
            // The final purge runs after the per-entity steps and catches the remaining tagged
            // fixtures, such as the pig.
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Builds one acceleration source: a fake player with a random UUID, so the two sources are
     * distinct. It is healed to full, seated on a SeatEntity at relative (5, 2, 5), set to
     * Foundation Building and started at the given multiplier.
     */
    private static ServerPlayer accelerationSource(GameTestHelper helper, int multiplier) {
        ServerPlayer source = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "snow_accel"));
        source.m_21153_(source.m_21233_());
        BlockPos pos = helper.m_177449_(new BlockPos(5, 2, 5));
        source.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        source.m_7998_(new SeatEntity(helper.m_177100_(), pos), true);
        // Throws IllegalStateException when the fake player has no cultivation capability.
        var data = CultivationCapability.get(source).orElseThrow(IllegalStateException::new);
        data.setRealm(Realm.FOUNDATION_BUILDING);
        data.startTimeAcceleration(multiplier);
        return source;
    }

    private static void assertSnowWolfAccelerationPhases(GameTestHelper helper,
            ShuangyaXuelangEntity wolf, Pig pig, List<ServerPlayer> sources) {
        // Emptying the combat-qi pool makes the qi after the dispatch equal to exactly the
        // recovered amount.
        wolf.drainQi(wolf.getMaxQi());
        // Tick count 20 is the phase where, per the assertions, recovery pulses fire but 100-tick
        // cultivation does not.
        wolf.f_19797_ = 20;
        // Snapshot of attack, animation, age, position and target health. These values are
        // compared after the dispatch to prove that none of them advanced.
        int attackTicks = wolf.activeAttackTicks();
        int sequence = wolf.primaryAnimationSequence();
        int age = wolf.m_146764_();
        Vec3 position = wolf.m_20182_();
        float targetHealth = pig.m_21223_();
        long environmentalQi = cultivation(wolf).getQiAccumulated();
        long recovery = wolf.getNaturalQiRecoveryPerSecond();
        // Requiring 13 × recovery below the maximum keeps the pool from clamping, so 9 pulses from
        // overlap and 13 from summing give different totals. For example, recovery 3 with a
        // maximum of 50 gives 27 against 39.
        helper.m_246336_(recovery > 0L
                && 13L * recovery < wolf.getMaxQi(),
                "The pool must distinguish max-overlap nine pulses from summed thirteen pulses");

        // Sends both sources through the real acceleration dispatcher with a fresh budget, so no
        // budget state carries over from an earlier call.
        TimeAccelerationHandler.accelerateEntityProgressForGameTest(sources,
                new FairExtraTickBudget(), 0, 0);

        // Expects 9 × recovery: the larger source's 9 extra ticks, not 4 + 9 = 13. Accumulated
        // environmental qi must not change, because tick 20 is not a cultivation phase.
        helper.m_246336_(wolf.getCurrentQi() == 9L * recovery
                        && cultivation(wolf).getQiAccumulated() == environmentalQi,
                "Phase 20 recovers nine pulses from overlapping x5/x10 sources, with no 100-tick cultivation");
        // The tick count also stays at 20, so the dispatcher advances progress counters without
        // advancing the wolf's own clock.
        helper.m_246336_(wolf.f_19797_ == 20
                        && wolf.activeAttackTicks() == attackTicks
                        && wolf.primaryAnimationSequence() == sequence
                        && wolf.m_146764_() == age
                        && wolf.m_20182_().equals(position)
                        && pig.m_21223_() == targetHealth
                        && wolf.settledAttackHitsForGameTest() == 0
                        && wolf.guardingTicksForGameTest() == 0,
                "The real dispatcher must not tick the body, attack, movement, age, animation or pack guard");

        // At tick 21 neither cadence fires, so qi must stay at 9 pulses. Any per-tick share of
        // recovery or cultivation would show up here as a change.
        wolf.f_19797_ = 21;
        TimeAccelerationHandler.accelerateEntityProgressForGameTest(sources,
                new FairExtraTickBudget(), 0, 0);
        helper.m_246336_(wolf.getCurrentQi() == 9L * recovery
                        && cultivation(wolf).getQiAccumulated() == environmentalQi
                        && wolf.f_19797_ == 21,
                "Phase 21 must not smooth either recovery or environmental cultivation into new pulses");
    }

    /**
     * Moves the wolf and both sources to the center of the wolf's section and paints that section
     * forest. It then checks forest cultivation at tick 100, and a breakthrough driven by one more
     * dispatch.
     */
    private static void assertSnowWolfEnvironmentalProgress(GameTestHelper helper,
            ShuangyaXuelangEntity wolf, List<ServerPlayer> sources, List<Runnable> restore) {
        // Move the wolf and its sources to the center of the wolf's section so the biome probe
        // reads the forest biome set below.
        BlockPos pos = wolf.m_20183_();
        // Clearing the low four bits gives the section origin, and adding 8 gives its center. For
        // example, x = 19 becomes 16 + 8 = 24, and x = -3 becomes -16 + 8 = -8.
        pos = new BlockPos((pos.m_123341_() & ~15) + 8, (pos.m_123342_() & ~15) + 8,
                (pos.m_123343_() & ~15) + 8);
        wolf.m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        // Each source is moved onto the wolf's spot and its seat is moved with it. The assertion
        // demands less than one block of separation.
        for (ServerPlayer source : sources) {
            source.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
            Entity seat = source.m_20202_();
            if (seat != null) {
                seat.m_146884_(source.m_20182_());
            }
            helper.m_246336_(source.m_20280_(wolf) < 1.0D,
                    "Both acceleration sources must follow the biome probe inside the ten-block radius");
        }
        // Biome edits are registered in restore before the cultivation dispatch, so they are
        // undone even when it fails.
        forestBiomeForAcceleration(helper, pos, restore);

        // Tick count 100 is the cultivation phase.
        wolf.f_19797_ = 100;
        long before = cultivation(wolf).getQiAccumulated();
        TimeAccelerationHandler.accelerateEntityProgressForGameTest(sources,
                new FairExtraTickBudget(), 0, 0);
        // Expected gain is 27. Per the message, each of 9 pulses adds round(0.55 × 5) =
        // round(2.75) = 3, and 9 × 3 = 27. The tick count still must not move.
        helper.m_246336_(cultivation(wolf).getQiAccumulated() == before + 27L
                        && wolf.f_19797_ == 100,
                "Phase 100 must retain nine forest cultivation pulses (9 * round(.55 * 5))");

        BeastCultivationData data = cultivation(wolf);
        // Tops accumulated qi up to one below the Nascent Soul advance cost. The next dispatch,
        // still at tick 100, adds 27 more and crosses the cost: a cost of 10000 leaves 9999 and
        // ends at 10026.
        data.addQi(BeastProgressionRules.advanceCost(Realm.NASCENT_SOUL)
                - data.getQiAccumulated() - 1L);
        TimeAccelerationHandler.accelerateEntityProgressForGameTest(sources,
                new FairExtraTickBudget(), 0, 0);
        // The capability realm, the entity's synchronized realm and its sub-stage must all agree
        // right after the dispatch, with no extra tick allowed for syncing.
        helper.m_246336_(data.getRealm() == Realm.NASCENT_SOUL
                        && wolf.getRealm() == data.getRealm()
                        && wolf.getSubStage()
                        == BeastProgressionRules.subStageFor(data.getRealm(), data.getQiAccumulated()),
                "An accelerated breakthrough must immediately refresh the synchronized realm and substage mirror");
    }

    /**
     * Overwrites every cell of the section's biome container, 4 × 4 × 4 = 64 cells, with forest,
     * recording one restore action per cell.
     */
    private static void forestBiomeForAcceleration(GameTestHelper helper, BlockPos pos,
            List<Runnable> restore) {
        // Looks up the chunk by chunk coordinates, pos >> 4 on x and z. The assertion requires
        // that chunk to be loaded already.
        LevelChunk chunk = helper.m_177100_().m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        helper.m_246336_(chunk != null, "The biome probe must use an already resident section");
        // Unchecked cast of the section's biome container to holders of Biome, the type the forest
        // holder is written as.
        @SuppressWarnings("unchecked")
        PalettedContainer<Holder<Biome>> biomes = (PalettedContainer<Holder<Biome>>) chunk
                .m_183278_(chunk.m_151564_(pos.m_123342_())).m_187996_();
        Holder.Reference<Biome> forest = helper.m_177100_().m_9598_().m_175515_(Registries.f_256952_)
                .m_246971_(Biomes.f_48205_);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    // Loop indices are copied into final locals, so each restore lambda captures
                    // its own cell.
                    final int bx = x;
                    final int by = y;
                    final int bz = z;
                    // The old holder is read before the write, so restoring puts back the
                    // section's prior biome rather than forest.
                    Holder<Biome> old = biomes.m_63087_(bx, by, bz);
                    restore.add(() -> biomes.m_156470_(bx, by, bz, old));
                    biomes.m_156470_(bx, by, bz, forest);
                }
            }
        }
    }

    /**
     * Checks that the wolf's own acceleration entry point ignores non-positive counts, caps huge
     * counts, and does nothing while stopped in time or dead.
     */
    private static void assertSnowWolfAccelerationGuards(GameTestHelper helper,
            ShuangyaXuelangEntity wolf) {
        wolf.f_19797_ = 20;
        wolf.drainQi(wolf.getMaxQi());
        // Both 0 and -1 must be ignored, leaving the freshly drained pool at 0.
        wolf.advanceAcceleratedTicks(0);
        wolf.advanceAcceleratedTicks(-1);
        helper.m_246336_(wolf.getCurrentQi() == 0, "Non-positive extra work must be ignored");
        long recovery = wolf.getNaturalQiRecoveryPerSecond();
        // Integer.MAX_VALUE exercises the cap. At most 99 pulses apply, and the pool maximum
        // bounds the result too: recovery 4 with a maximum of 300 gives min(300, 396) = 300.
        wolf.advanceAcceleratedTicks(Integer.MAX_VALUE);
        helper.m_246336_(wolf.getCurrentQi() == Math.min(wolf.getMaxQi(), 99L * recovery),
                "Direct progress calls must cap at 99 extra pulses and cannot overflow the combat-Qi pool");

        wolf.drainQi(wolf.getMaxQi());
        // The stop must report success; otherwise a zero-qi result below could come from stasis
        // never having started.
        helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(wolf, 100),
                "Time stasis must activate");
        wolf.advanceAcceleratedTicks(99);
        helper.m_246336_(wolf.getCurrentQi() == 0, "Stopped wolves must receive no accelerated recovery");
        // Stasis is cleared before health is set to 0, so the last check tests the dead case on
        // its own.
        TimeStasisHandler.clearEntityRuntime(wolf);
        wolf.m_21153_(0.0F);
        wolf.advanceAcceleratedTicks(99);
        helper.m_246336_(wolf.getCurrentQi() == 0, "Dead wolves must receive no accelerated recovery");
    }

    /**
     * Tests the spawn-ground predicate alone, with no floor or entities. As used, its arguments
     * are a block state, a support flag (false in the non-sturdy case), a water flag, the height
     * and the sea level 63. Height 59 (sea level minus 4) passes, using the floor block, and 58
     * fails. The water flag, missing support and the wooden floor each fail.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void snowGroundPredicateRejectsWaterAndBelowSeaBand(GameTestHelper helper) {
        helper.m_246336_(ShuangyaXuelangSpawnRules.canSpawnOn(Blocks.f_50127_.m_49966_(),
                true, false, 63, 63), "snow ground passes");
        helper.m_246336_(!ShuangyaXuelangSpawnRules.canSpawnOn(Blocks.f_50127_.m_49966_(),
                true, true, 63, 63), "water fails");
        helper.m_246336_(!ShuangyaXuelangSpawnRules.canSpawnOn(Blocks.f_50127_.m_49966_(),
                true, false, 58, 63), "sea level -5 fails");
        helper.m_246336_(ShuangyaXuelangSpawnRules.canSpawnOn(Blocks.f_50069_.m_49966_(),
                true, false, 59, 63), "sea level -4 passes");
        helper.m_246336_(!ShuangyaXuelangSpawnRules.canSpawnOn(Blocks.f_50125_.m_49966_(),
                false, false, 63, 63), "non-sturdy snow does not support spawn");
        helper.m_246336_(!ShuangyaXuelangSpawnRules.canSpawnOn(Blocks.f_50705_.m_49966_(),
                true, false, 63, 63), "artificial wooden floor fails");
        helper.m_177412_();
    }

    /**
     * Spawns five wolves through natural-spawn finalization. The group data returned by each call
     * is passed into the next, so all five join one group.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void spawnGroupHasTwoAdultsThreePupsAndOnePersistedPack(GameTestHelper helper) {
        floor(helper);
        SpawnGroupData group = null;
        UUID pack = null;
        UUID leader = null;
        try {
            for (int i = 0; i < 5; i++) {
                ShuangyaXuelangEntity wolf = ModEntities.SHUANGYA_XUELANG.get().m_20615_(helper.m_177100_());
                helper.m_246336_(wolf != null, "factory returns wolf");
                place(helper, wolf, 2 + i * 2, 3);
                wolf.m_21557_(true);
                group = wolf.m_6518_(helper.m_177100_(), helper.m_177100_().m_6436_(wolf.m_20183_()),
                        MobSpawnType.NATURAL, group, null);
                wolf.clearPendingNaturalSpawnSubstitution();
                helper.m_177100_().m_7967_(wolf);
                // The first wolf fixes the expected pack id and, as leader, its own UUID. This
                // assignment must come before the shared-pack assertion on the same pass reads
                // pack.
                if (i == 0) {
                    pack = wolf.getPackId();
                    leader = wolf.m_20148_();
                }
                // Members 0 and 1 must be adults at Golden Core; members 2 through 4 must be pups
                // at Qi Refining.
                helper.m_246336_(wolf.m_6162_() == (i >= 2), "group member age " + i);
                helper.m_246336_(pack.equals(wolf.getPackId()) && leader.equals(wolf.getPackLeaderUuid()), "shared pack/leader " + i);
                helper.m_246336_(wolf.getRealm() == (i < 2 ? Realm.GOLDEN_CORE : Realm.QI_REFINING), "innate realm " + i);
                // Saving each member to NBT must write the same pack id and leader UUID under the
                // PackId and PackLeaderUuid keys.
                CompoundTag saved = wolf.m_20240_(new CompoundTag());
                helper.m_246336_(saved.m_128342_("PackId").equals(pack) && saved.m_128342_("PackLeaderUuid").equals(leader), "pack persists");
            }
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void adulthoodAppliesRealmOnceAndReloadNeverRefillsHealthOrQi(GameTestHelper helper) {
        floor(helper);
        try {
            ShuangyaXuelangEntity wolf = wolf(helper, true, 3, 3);
            helper.m_246336_(wolf.getRealm() == Realm.QI_REFINING && !wolf.adultRealmApplied(), "initial pup realm");
            // From the -24000 start set by wolf(), a single call with 1200 must end childhood,
            // apply Golden Core and set the applied flag.
            wolf.m_146740_(1200, false);
            helper.m_246336_(!wolf.m_6162_() && wolf.adultRealmApplied() && wolf.getRealm() == Realm.GOLDEN_CORE, "one adulthood transition");
            // Health 7 and an empty pool mark damage that a second adulthood call or a reload must
            // not undo.
            wolf.m_21153_(7.0F);
            wolf.drainQi(wolf.getMaxQi());
            // Cloned, so later changes to the wolf's array cannot alter the snapshot.
            int[] allocated = wolf.getZhenyuanAttrs().clone();
            wolf.m_146740_(1200, false);
            helper.m_246336_(wolf.m_21223_() == 7.0F && wolf.getCurrentQi() == 0, "repeated ageUp gives no healing");
            // Saved after the repeated call, then discarded and loaded into a fresh wolf. That
            // wolf skips place, so it is tagged explicitly for the final purge.
            CompoundTag saved = wolf.m_20240_(new CompoundTag());
            UUID pack = wolf.getPackId();
            wolf.m_146870_();
            ShuangyaXuelangEntity loaded = ModEntities.SHUANGYA_XUELANG.get().m_20615_(helper.m_177100_());
            loaded.m_20258_(saved);
            GameTestEntityIsolationHooks.markFixture(helper, loaded, TAG);
            helper.m_177100_().m_7967_(loaded);
            helper.m_246336_(loaded.adultRealmApplied() && loaded.getRealm() == Realm.GOLDEN_CORE && loaded.getPackId().equals(pack), "adult/pack flags survive reload");
            helper.m_246336_(loaded.m_21223_() == 7.0F && loaded.getCurrentQi() == 0, "reload never heals or restores qi");
            helper.m_246336_(Arrays.equals(allocated, loaded.getZhenyuanAttrs()), "reload never rerolls zhenyuan");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void adultEffectiveHealthAndJuvenileHighRealmFollowSharedRules(GameTestHelper helper) {
        floor(helper);
        try {
            ShuangyaXuelangEntity adult = wolf(helper, false, 3, 3);
            // Expected adult maximum health is base 40 plus the technique and zhenyuan bonuses;
            // bonuses of 6 and 4 would give 50, checked within 0.01. Health must also equal that
            // maximum.
            double expected = 40.0D + adult.getAggregatedTechniqueBonus().maxHp
                    + BeastZhenyuanRules.maxHealthBonus(adult.getEffectiveZhenyuanAttrs());
            helper.m_246336_(Math.abs(adult.m_21233_() - expected) < 0.01D && adult.m_21223_() == adult.m_21233_(), "born with full effective max health");
            // The wolf must not be realm-locked, and its recovery must equal what the shared
            // recovery rules compute for it.
            helper.m_246336_(!adult.isRealmLocked() && adult.getNaturalQiRecoveryPerSecond() == BeastQiRecoveryRules.perSecond(adult), "progression/recovery parity");
            // Three foods must be accepted for breeding and the fourth rejected.
            helper.m_246336_(adult.m_6898_(new ItemStack(Items.f_42658_))
                    && adult.m_6898_(new ItemStack(Items.f_42579_))
                    && adult.m_6898_(new ItemStack(Items.f_42697_))
                    && !adult.m_6898_(new ItemStack(Items.f_42580_)), "exact breeding foods");
            ShuangyaXuelangEntity pup = wolf(helper, true, 8, 3);
            BeastCultivationData data = cultivation(pup);
            // Adds exactly the remaining Nascent Soul cost, advances, and syncs the mirror before
            // adulthood. Adulthood must then keep this realm above Golden Core instead of lowering
            // it.
            data.addQi(BeastProgressionRules.advanceCost(Realm.NASCENT_SOUL) - data.getQiAccumulated());
            data.advance();
            pup.syncCultivationForGameTest();
            pup.m_146740_(1200, false);
            helper.m_246336_(pup.getRealm() == Realm.NASCENT_SOUL && pup.adultRealmApplied(), "adult transition never downgrades an advanced pup");
            // Logs the adult's stats for inspection; it asserts nothing.
            TeldavoCultivationMod.LOGGER.info(
                    "[shuangya-1512] adult uuid={} hp={}/{} attack={} techniqueAttack={} zhenyuan={} recovery={}",
                    adult.m_20148_(), adult.m_21223_(), adult.m_21233_(), adult.m_21133_(Attributes.f_22281_),
                    adult.beastAttackBonus(), Arrays.toString(adult.getZhenyuanAttrs()), adult.getNaturalQiRecoveryPerSecond());
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void biteHitsOnlyTickSixAndSavedCooldownPreventsReloadSpam(GameTestHelper helper) {
        floor(helper);
        try {
            ShuangyaXuelangEntity wolf = wolf(helper, false, 3, 3);
            Pig pig = target(helper, 5, 3);
            // The pig stands two blocks away along x, inside the bite range given in the message.
            helper.m_246336_(wolf.beginAttackForGameTest(ShuangyaXuelangEntity.AnimationTrack.BITE, pig), "bite begins within 2.2 blocks");
            float before = pig.m_21223_();
            // Five steps must cause no damage; the sixth must settle exactly one hit.
            combatTicks(wolf, 5);
            helper.m_246336_(pig.m_21223_() == before && wolf.settledAttackHitsForGameTest() == 0, "no early bite damage");
            combatTicks(wolf, 1);
            float after = pig.m_21223_();
            helper.m_246336_(after < before && wolf.settledAttackHitsForGameTest() == 1, "tick six settles once");
            // Six more steps must end the attack without a second settlement.
            combatTicks(wolf, 6);
            helper.m_246336_(pig.m_21223_() == after && wolf.settledAttackHitsForGameTest() == 1 && !wolf.hasActiveAttack(), "no repeated bite settlement");
            // Saved data is read back into the same wolf. The cooldown must be unchanged and a new
            // bite refused, so a reload cannot reset the cooldown.
            CompoundTag saved = wolf.m_20240_(new CompoundTag());
            int cooldown = wolf.biteCooldown();
            wolf.m_7378_(saved);
            helper.m_246336_(wolf.biteCooldown() == cooldown && !wolf.beginAttackForGameTest(ShuangyaXuelangEntity.AnimationTrack.BITE, pig), "reload keeps physical cooldown");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void lungeHitsOneWindowLandsCleanlyAndWallStopsSegmentedMotion(GameTestHelper helper) {
        floor(helper);
        try {
            ShuangyaXuelangEntity wolf = wolf(helper, false, 3, 3);
            // The pig is five blocks away along x.
            Pig pig = target(helper, 8, 3);
            helper.m_246336_(wolf.beginAttackForGameTest(ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE, pig), "adult lunge begins");
            // After 12 steps there must be no hit; after 24 there must be exactly one over the
            // 13–15 window, and landing must leave zero fall distance.
            combatTicks(wolf, 12);
            helper.m_246336_(wolf.settledAttackHitsForGameTest() == 0, "no damage before 13");
            combatTicks(wolf, 12);
            helper.m_246336_(wolf.settledAttackHitsForGameTest() == 1, "13-15 window is one damage event");
            helper.m_246336_(wolf.f_19789_ == 0.0F && !wolf.hasActiveAttack(), "landing clears fall distance and timeline");
            // The first pair is discarded before the blocked pair is created on the z = 8 row.
            wolf.m_146870_();
            pig.m_146870_();

            ShuangyaXuelangEntity blocked = wolf(helper, false, 3, 8);
            Pig distant = target(helper, 8, 8);
            helper.m_246336_(blocked.beginAttackForGameTest(ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE, distant), "open sight admits attack");
            // The wall goes up only after the attack has begun, at relative x 5 across heights 2–6
            // and z 7–9, between the wolf at x 3 and the pig at x 8.
            for (int y = 2; y <= 6; y++) {
                for (int z = 7; z <= 9; z++) {
                    helper.m_177245_(new BlockPos(5, y, z), Blocks.f_50069_);
                }
            }
            combatTicks(blocked, 16);
            helper.m_246336_(blocked.lungeBlockedForGameTest() && !blocked.hasActiveAttack(), "new wall interrupts in-flight attack");
            // The wolf's box must end no further than the wall's near face, relative x 5 in
            // absolute terms plus 0.01, so no motion segment carried it into the wall.
            helper.m_246336_(blocked.m_20191_().f_82291_ <= helper.m_177449_(new BlockPos(5, 2, 8)).m_123341_() + 0.01D, "segmented collision never tunnels through wall");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void pupsRejectLungeAndHowlAndShieldHitsAlertOnlyPackAdults(GameTestHelper helper) {
        floor(helper);
        try {
            ShuangyaXuelangEntity pup = wolf(helper, true, 3, 3);
            ShuangyaXuelangEntity parent = wolf(helper, false, 3, 8);
            ShuangyaXuelangEntity stranger = wolf(helper, false, 9, 8);
            // The pup joins the parent's pack with the parent as leader; the stranger keeps its
            // own pack.
            pup.setPackIdentity(parent.getPackId(), parent.m_20148_());
            Pig pig = target(helper, 8, 3);
            helper.m_246336_(!pup.beginAttackForGameTest(ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE, pig) && !pup.canStartHowl(), "pup has no adult attacks");
            // Reports a shielded hit from the pig on the pup. Only the pack adult may take the pig
            // as target, and the pup must not.
            pup.notifyShieldedHit(pig);
            helper.m_246336_(pup.m_5448_() == null && parent.m_5448_() == pig && stranger.m_5448_() == null, "shielded pup damage alerts its adults, not unrelated wolves; pup never retaliates");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void frostGiftSkipsPowderDragAndTerrainModifierLeavesWithSnow(GameTestHelper helper) {
        floor(helper);
        try {
            ShuangyaXuelangEntity wolf = wolf(helper, false, 3, 3);
            // Per the message, the wolf must be immune to frost injury.
            helper.m_246336_(!wolf.m_142079_(), "frost injury immunity");
            // The block under the wolf, which stands at (3, 2, 3), becomes snow. The update must
            // then add a 0.15 speed modifier keyed by FROST_SPEED_UUID.
            helper.m_177245_(new BlockPos(3, 1, 3), Blocks.f_50127_);
            wolf.updateFrostTerrainBonus();
            AttributeInstance speed = wolf.m_21051_(Attributes.f_22279_);
            helper.m_246336_(speed.m_22111_(ShuangyaXuelangEntity.FROST_SPEED_UUID) != null
                    && speed.m_22111_(ShuangyaXuelangEntity.FROST_SPEED_UUID).m_22218_() == 0.15D,
                    "snow adds stable 15 percent modifier");
            // Putting the floor block back and updating must remove the modifier at once.
            helper.m_177245_(new BlockPos(3, 1, 3), Blocks.f_50069_);
            wolf.updateFrostTerrainBonus();
            helper.m_246336_(speed.m_22111_(ShuangyaXuelangEntity.FROST_SPEED_UUID) == null, "leaving snow removes bonus immediately");
            double x = wolf.m_20185_();
            // Feeds a (0.2, 1.0, 0.2) multiplier, then moves 0.5 on x. If the multiplier were
            // applied, the move would shrink to 0.5 × 0.2 = 0.1, far outside the 0.001 tolerance.
            wolf.m_7601_(Blocks.f_152499_.m_49966_(), new Vec3(0.2D, 1.0D, 0.2D));
            wolf.m_6478_(MoverType.SELF, new Vec3(0.5D, 0.0D, 0.0D));
            helper.m_246336_(Math.abs(wolf.m_20185_() - x - 0.5D) < 0.001D, "powder snow does not apply stuck-speed multiplier");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void guardingWarnsAtSixtyAttacksAtOneTwentyAndLeavingResetsDwell(GameTestHelper helper) {
        floor(helper);
        try {
            ShuangyaXuelangEntity adult = wolf(helper, false, 3, 3);
            // The pup shares the adult's pack; the pig stands two blocks from it.
            ShuangyaXuelangEntity pup = wolf(helper, true, 6, 3);
            pup.setPackIdentity(adult.getPackId(), adult.m_20148_());
            Pig pig = target(helper, 8, 3);
            // Dwell counts up across these calls: 55 gives nothing, 60 warns, 115 still holds
            // back, 120 targets the pig.
            guardTicks(adult, 55);
            helper.m_246336_(adult.m_5448_() == null && !adult.isGuarding(), "no early warning");
            guardTicks(adult, 5);
            helper.m_246336_(adult.isGuarding() && adult.m_5448_() == null, "sixty ticks warns without attacking");
            guardTicks(adult, 55);
            helper.m_246336_(adult.m_5448_() == null, "no attack before 120");
            guardTicks(adult, 5);
            helper.m_246336_(adult.m_5448_() == pig, "120 ticks selects lingering intruder");
            // The target is cleared and the pig moved to the far corner. Five steps must reset the
            // dwell to 0 and end guarding.
            adult.m_6710_(null);
            place(helper, pig, 12, 12);
            guardTicks(adult, 5);
            helper.m_246336_(adult.guardingTicksForGameTest() == 0 && !adult.isGuarding(), "leaving resets presence clock");
            // Back near the pup, 115 steps stay short of 120. This check passes only because the
            // clock restarted when the pig left.
            place(helper, pig, 8, 3);
            guardTicks(adult, 115);
            helper.m_246336_(adult.m_5448_() == null, "returning intruder must dwell again");
            // Moved away again so the dwell is reset before the hunt case.
            place(helper, pig, 12, 12);
            guardTicks(adult, 5);
            Rabbit prey = EntityType.f_20517_.m_20615_(helper.m_177100_());
            helper.m_246336_(prey != null, "prey factory");
            place(helper, prey, 12, 3);
            prey.m_21557_(true);
            helper.m_177100_().m_7967_(prey);
            // The rabbit is made the current target to stand for an existing hunt. The warning at
            // 60 must clear it, and at 120 the pig must replace it.
            adult.m_6710_(prey);
            place(helper, pig, 8, 3);
            guardTicks(adult, 60);
            helper.m_246336_(adult.m_5448_() == null && adult.isGuarding(), "warning interrupts an existing hunt");
            guardTicks(adult, 60);
            helper.m_246336_(adult.m_5448_() == pig, "lingering intruder outranks prior prey at 120 ticks");
            // The rabbit is recorded as the adult's attacker and retargeted. Five steps must keep
            // it as target, so retaliation wins over guarding.
            adult.m_6703_(prey);
            adult.m_6710_(prey);
            guardTicks(adult, 5);
            helper.m_246336_(adult.m_5448_() == prey, "guarding never overrides retaliation against an adult's attacker");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void restraintsCancelAirborneAttackAndChannelWithNoFurtherHits(GameTestHelper helper) {
        floor(helper);
        try {
            ShuangyaXuelangEntity wolf = wolf(helper, false, 3, 3);
            Pig pig = target(helper, 8, 3);
            helper.m_246336_(wolf.beginAttackForGameTest(ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE, pig), "attack begins");
            // Seven steps leave the lunge airborne, before its 13–15 hit window.
            combatTicks(wolf, 7);
            Vec3 airbornePosition = wolf.m_20182_();
            int attackAge = wolf.activeAttackTicks();
            // Under stasis, 50 steps must not move the wolf, advance its attack age or settle a
            // hit.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(wolf, 100),
                    "real time-stasis authority activates");
            combatTicks(wolf, 50);
            helper.m_246336_(wolf.activeAttackTicks() == attackAge
                            && wolf.m_20182_().equals(airbornePosition)
                            && wolf.settledAttackHitsForGameTest() == 0,
                    "stasis pauses airborne motion and hit clock");
            TimeStasisHandler.clearEntityRuntime(wolf);
            // Applies the meridian-frozen effect for 100 ticks at amplifier 0. One step must then
            // drop the attack and reset the animation to idle.
            wolf.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 100, 0));
            helper.m_246336_(BeastSpellCaster.isRestrained(wolf), "real restraint gate sees effect");
            combatTicks(wolf, 1);
            helper.m_246336_(!wolf.hasActiveAttack() && wolf.activeAttackTicks() == 0
                            && wolf.primaryAnimationTrack() == ShuangyaXuelangEntity.AnimationTrack.IDLE,
                    "restraint clears attack and animation state");
            helper.m_246336_(!wolf.beginAttackForGameTest(ShuangyaXuelangEntity.AnimationTrack.BITE, pig)
                    && !wolf.canStartHowl(), "restraint blocks both entry points");
            // Fall distance 20 stands for the landing after the interrupted lunge. The call with
            // 20 and 1.0 must return false, leave health unchanged and reset the fall distance.
            wolf.f_19789_ = 20.0F;
            float health = wolf.m_21223_();
            helper.m_246336_(!wolf.m_142535_(20.0F, 1.0F, wolf.m_269291_().m_268989_())
                            && wolf.m_21223_() == health
                            && wolf.f_19789_ == 0.0F,
                    "interrupted airborne lunge retains landing protection after leaving its clip");
            // The effect is removed first, so the howl can start.
            wolf.m_21195_(ModEffects.MERIDIAN_FROZEN.get());
            wolf.beginHowl();
            helper.m_246336_(wolf.isHowling(), "channel begins after restraint removal");
            // Under stasis, 50 steps exceed the forty-tick channel named in the message, yet the
            // howl must continue.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(wolf, 100),
                    "time stasis pauses the channel");
            combatTicks(wolf, 50);
            helper.m_246336_(wolf.isHowling(), "stopped channel does not expire after forty world ticks");
            TimeStasisHandler.clearEntityRuntime(wolf);
            // After the thaw, 39 steps must still leave the wolf howling, which shows the stasis
            // steps consumed none of the channel.
            combatTicks(wolf, 39);
            helper.m_246336_(wolf.isHowling(), "thaw preserves the entire remaining channel");
            // Reapplying the restraint must end the howl in one step with no settled hits.
            wolf.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 100, 0));
            combatTicks(wolf, 1);
            helper.m_246336_(!wolf.isHowling() && wolf.settledAttackHitsForGameTest() == 0,
                    "restraint cancels howl and cannot settle delayed physical damage");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
