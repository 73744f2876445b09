/*
 * Game tests for the rogue cave loot path. They compare CultivationChestLoot at the SECT and
 * ROGUE_CAVE scales over fixed seed ranges. They drive RogueCaveLoot.fill on barrels to check that
 * a receipt in persistent data blocks any refill, while ruin provenance can still be added later.
 * They also run RogueCaveFruitPlacer under a leaf to check year bands, deterministic years and
 * that an occupied slot is left alone. Every random input comes from a fixed seed, so each run
 * sees the same rolls, and tests that place blocks in the level reset them to air in a finally
 * block.
 */
package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.block.CultivationFruitBlockEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Rogue cave loot economy (about 2x sect loot), container fill receipts,
 * ruin provenance and fruit attachment. Deterministic; the
 * {@code sect_cleanup_empty} template only hosts the tests.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RogueCaveLootGameTests {

    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * All five tests share this batch name, so they run together in one batch.
     */
    private static final String BATCH = "rogueCaveBatch";
    /**
     * Persistent-data key that the first fill writes; the tests treat its presence as what stops
     * every later fill from restocking the container.
     */
    private static final String RECEIPT_TAG = "teldavo_cultivation.n3_sect_loot_initialized";

    private RogueCaveLootGameTests() {
    }

    /**
     * Sums the per-stack amount, with empty stacks adding nothing, so two rolls are compared by
     * how much loot they hold rather than by how many slots they use; an empty list gives 0.
     */
    private static int totalCount(List<ItemStack> stacks) {
        int total = 0;
        for (ItemStack stack : stacks) {
            total += stack.m_41613_();
        }
        return total;
    }

    /**
     * Builds one entry per slot, empty slots included, so two snapshots of the same container line
     * up index by index for sameStacks.
     */
    private static List<ItemStack> snapshot(RandomizableContainerBlockEntity container) {
        List<ItemStack> copy = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            copy.add(container.m_8020_(slot).m_41777_());
        }
        return copy;
    }

    /**
     * Position-wise comparison: lists of different length differ at once, otherwise the first
     * index whose stacks fail the library stack-equality check ends the scan with false; two empty
     * lists are equal.
     */
    private static boolean sameStacks(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!ItemStack.m_41728_(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The sect scale reproduces the sect loot stack for stack, and every
     * sect stack respects its own max stack size.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void lootScaleOneIsByteIdenticalToSectLoot(GameTestHelper helper) {
        // Seeds 0 through 4095; each seed builds two separate RandomSource instances from the same
        // value, so both calls see the same random sequence and any divergence comes from the
        // scale path.
        for (long seed = 0L; seed < 4096L; seed++) {
            List<ItemStack> sect = CultivationChestLoot.createSectLoot(RandomSource.m_216335_(seed));
            List<ItemStack> scaled = CultivationChestLoot.createLoot(
                    RandomSource.m_216335_(seed), CultivationChestLoot.LootScale.SECT);
            helper.m_246336_(sameStacks(sect, scaled),
                    "scale 1 must reproduce the sect loot stack-for-stack at seed " + seed);
            // sect loot stays far from a full container, so the isFull gate stays dormant
            helper.m_246336_(sect.size() <= 10,
                    "sect loot never exceeds 10 stacks (isFull gate stays dormant): " + sect.size());
            for (ItemStack stack : sect) {
                helper.m_246336_(stack.m_41613_() <= stack.m_41741_(),
                        "sect stacks stay within max size");
            }
        }
        // Pins the multipliers themselves, since the ratio bounds in the next test assume kinds
        // and counts are both doubled for ROGUE_CAVE.
        helper.m_246336_(CultivationChestLoot.LootScale.SECT.kinds() == 1
                        && CultivationChestLoot.LootScale.SECT.counts() == 1
                        && CultivationChestLoot.LootScale.ROGUE_CAVE.kinds() == 2
                        && CultivationChestLoot.LootScale.ROGUE_CAVE.counts() == 2,
                "loot scales must be SECT=(1,1), ROGUE_CAVE=(2,2) (D27, halved in v0.1.1525 D5)");
        // Reached only when every seed and the scale check passed; a failed assertion ends the
        // test earlier.
        helper.m_177412_();
    }

    /**
     * The rogue cave scale rolls about twice as much as the sect baseline,
     * every resulting stack is non-empty and in range, and samples never
     * overflow a 27-slot container.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400)
    public static void rogueCaveLootIsAboutTwiceSectAndNeverOverflows(GameTestHelper helper) {
        // Totals are longs because they accumulate item counts over all 512 seeds for each scale.
        long sectTotal = 0L;
        long caveTotal = 0L;
        int caveWins = 0;
        int seeds = 512;
        // Seeds start at 1 here, so this range overlaps but does not match the 0-based range of
        // the scale-one test.
        for (long seed = 1L; seed <= seeds; seed++) {
            List<ItemStack> sect = CultivationChestLoot.createSectLoot(RandomSource.m_216335_(seed));
            List<ItemStack> cave = CultivationChestLoot.createLoot(
                    RandomSource.m_216335_(seed), CultivationChestLoot.LootScale.ROGUE_CAVE);
            // 27 is the slot count of a barrel or single chest; a longer list could not be stored
            // in one.
            helper.m_246336_(cave.size() <= 27,
                    "rogue cave loot must stop at a full 27-slot container: " + cave.size());
            for (ItemStack stack : cave) {
                helper.m_246336_(!stack.m_41619_()
                                && stack.m_41613_() <= stack.m_41741_(),
                        "every rogue cave stack must be non-empty and within its max stack size: " + stack);
            }
            int s = totalCount(sect);
            int c = totalCount(cave);
            sectTotal += s;
            caveTotal += c;
            // Strictly greater, so a tie counts against the cave roll.
            if (c > s) {
                caveWins++;
            }
        }
        // Math.max avoids dividing by zero if every sect roll were empty. Example: 10,000 sect
        // items against 21,000 cave items gives 2.1, inside the accepted 1.8 to 5.0 band.
        double ratio = (double) caveTotal / Math.max(1L, sectTotal);
        helper.m_246336_(ratio >= 1.8 && ratio <= 5.0,
                "rogue cave loot should be roughly 2x sect loot (kinds x2, counts x2, clamped): ratio=" + ratio);
        // Integer arithmetic: 512 * 9 / 10 = 4608 / 10 = 460, so at least 460 of the 512 seeds
        // must give more cave items than sect items.
        helper.m_246336_(caveWins >= seeds * 9 / 10,
                "rogue cave loot must beat sect loot on nearly every seed: " + caveWins + "/" + seeds);
        helper.m_177412_();
    }

    /**
     * Container fill semantics on real barrels: intact caves get the
     * ROGUE_CAVE scale, ruined caves fall back to sect-level loot, and the
     * receipt makes the fill happen exactly once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void rogueCaveContainersFillExactlyOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Relative template positions become absolute ones; the two barrels sit four blocks apart
        // so their fills cannot touch each other.
        BlockPos intact = helper.m_177449_(new BlockPos(6, 2, 6));
        BlockPos ruined = helper.m_177449_(new BlockPos(10, 2, 6));
        level.m_7731_(intact, Blocks.f_50618_.m_49966_(), 3);
        level.m_7731_(ruined, Blocks.f_50618_.m_49966_(), 3);
        BlockEntity a = level.m_7702_(intact);
        BlockEntity b = level.m_7702_(ruined);
        // Checked before the casts below, which would throw if either position held no container
        // block entity.
        helper.m_246336_(a instanceof RandomizableContainerBlockEntity
                && b instanceof RandomizableContainerBlockEntity, "barrels");
        RandomizableContainerBlockEntity intactBarrel = (RandomizableContainerBlockEntity) a;
        RandomizableContainerBlockEntity ruinedBarrel = (RandomizableContainerBlockEntity) b;
        try {
            // The false flag selects the intact path; the assertion after it expects both loot and
            // the receipt tag.
            RogueCaveLoot.fill(intactBarrel, 5392L, false);
            List<ItemStack> first = snapshot(intactBarrel);
            helper.m_246336_(totalCount(first) > 0
                            && intactBarrel.getPersistentData().m_128471_(RECEIPT_TAG),
                    "the first fill must stock the container and write the receipt tag");
            // idempotent: any replay (both scales) leaves the contents alone
            RogueCaveLoot.fill(intactBarrel, 0xBEEFL, false);
            RogueCaveLoot.fill(intactBarrel, 5392L, true);
            helper.m_246336_(sameStacks(first, snapshot(intactBarrel)),
                    "a receipted container must never be refilled");
            // The ruined barrel has no receipt yet, so this fill runs; its non-empty stack count
            // must stay within the 10-stack bound the sect test establishes.
            RogueCaveLoot.fill(ruinedBarrel, 5392L, true);
            int ruinedStacks = 0;
            for (ItemStack stack : snapshot(ruinedBarrel)) {
                if (!stack.m_41619_()) {
                    ruinedStacks++;
                }
            }
            helper.m_246336_(ruinedStacks > 0 && ruinedStacks <= 10,
                    "ruined caves fall back to sect-level loot: " + ruinedStacks + " stacks");
            helper.m_177412_();
        } finally {
            // Runs even when an assertion fails, removing both barrels and their contents from the
            // shared template.
            level.m_7731_(intact, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(ruined, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /**
     * Ruin provenance is stored in persistent data, survives an NBT
     * roundtrip, and is neither cleared nor used to refill on replay.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void ruinContainerProvenanceSurvivesNbtAndIdempotentFill(GameTestHelper helper) {
        BlockPos pos = helper.m_177449_(new BlockPos(6, 2, 6));
        // Built directly and never placed, so it has no level; the check below shows the marker
        // queries handle that case and treat a null container as not a ruin.
        BarrelBlockEntity ruin = new BarrelBlockEntity(pos, Blocks.f_50618_.m_49966_());
        helper.m_246336_(ruin.m_58904_() == null && !RogueCaveLoot.isGeneratedContainer(ruin)
                        && !RogueCaveLoot.isRuinContainer(ruin) && !RogueCaveLoot.isRuinContainer(null),
                "fresh worldgen-style containers must be unmarked and safe without a level");
        // A ruin fill on an unmarked container sets both markers: the loot receipt and the
        // separate ruin marker.
        RogueCaveLoot.fill(ruin, 5393L, true);
        List<ItemStack> first = snapshot(ruin);
        helper.m_246336_(totalCount(first) > 0 && RogueCaveLoot.isGeneratedContainer(ruin)
                        && RogueCaveLoot.isRuinContainer(ruin),
                "ruin fill must keep the generated receipt and add independent ownerless provenance");
        // Serialized form; the ruin marker is expected inside the ForgeData compound that holds
        // persistent data.
        CompoundTag saved = ruin.m_187480_();
        helper.m_246336_(saved.m_128469_("ForgeData").m_128471_("teldavo_cultivation.worldgen_ruin_container"),
                "ruin provenance must be stored in persistent ForgeData");
        // Rebuilds a new block entity from the saved tag and the original block state alone, with
        // no level attached.
        BlockEntity loaded = BlockEntity.m_155241_(pos, ruin.m_58900_(), saved);
        helper.m_246336_(loaded instanceof RandomizableContainerBlockEntity && loaded.m_58904_() == null,
                "NBT roundtrip must recreate a real container without depending on a level");
        RandomizableContainerBlockEntity restored = (RandomizableContainerBlockEntity) loaded;
        helper.m_246336_(RogueCaveLoot.isGeneratedContainer(restored) && RogueCaveLoot.isRuinContainer(restored)
                        && sameStacks(first, snapshot(restored)),
                "both provenance and loot receipt must survive NBT roundtrip with identical contents");
        // replay with either scale
        RogueCaveLoot.fill(restored, 0xBEEFL, true);
        RogueCaveLoot.fill(restored, 0xCAFEL, false);
        helper.m_246336_(RogueCaveLoot.isRuinContainer(restored) && sameStacks(first, snapshot(restored)),
                "replay with either scale must neither clear ruin provenance nor refill the container");
        // a looted ruin stays empty on replay
        restored.m_6211_();
        RogueCaveLoot.fill(restored, 0xDEADL, true);
        helper.m_246336_(restored.m_7983_() && RogueCaveLoot.isGeneratedContainer(restored)
                        && RogueCaveLoot.isRuinContainer(restored),
                "a looted ruin must stay empty and ownerless on generation replay");
        // A second detached barrel filled on the non-ruin path gets a receipt but no ruin marker.
        BarrelBlockEntity ordinary = new BarrelBlockEntity(pos.m_122030_(4), Blocks.f_50618_.m_49966_());
        RogueCaveLoot.fill(ordinary, 5392L, false);
        helper.m_246336_(RogueCaveLoot.isGeneratedContainer(ordinary) && !RogueCaveLoot.isRuinContainer(ordinary),
                "ordinary cave loot must retain the receipt without gaining ruin immunity");
        List<ItemStack> ordinaryContents = snapshot(ordinary);
        // A ruin replay on it must add the ruin marker while leaving its receipted contents
        // unchanged: the receipt blocks restocking but not marking.
        RogueCaveLoot.fill(ordinary, 5393L, true);
        helper.m_246336_(RogueCaveLoot.isRuinContainer(ordinary) && sameStacks(ordinaryContents, snapshot(ordinary)),
                "an existing receipt must not prevent worldgen replay from attaching missing ruin provenance");
        helper.m_177412_();
    }

    /**
     * Fruit years follow the expected band shares, placement is
     * deterministic per position and seed, and an occupied slot is never
     * overwritten.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void rogueCaveFruitPlacementIsDeterministicAndAgeAnchored(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // roll_years band shares (60% <=300 / 30% 301-1200 / 9% 1201-3000 /
        // 1% 3001-5000)
        int[] bands = new int[4];
        int samples = 20000;
        for (long i = 0L; i < samples; i++) {
            // Each input comes from i through a fixed affine step and RogueCaveKeys.mix64, so the
            // sample set is identical on every run.
            long years = RogueCaveFruitPlacer.rollYears(RogueCaveKeys.mix64(
                    i * -7046029254386353131L + 17L));
            helper.m_246336_(years >= 60L && years <= 5000L, "years out of range: " + years);
            // Maps years to a band index: 300 gives 0, 301 and 1200 give 1, 3000 gives 2, 3001
            // gives 3; the range check above keeps values within 60 to 5000.
            bands[years <= 300L ? 0 : years <= 1200L ? 1 : years <= 3000L ? 2 : 3]++;
        }
        double[] expected = {0.60, 0.30, 0.09, 0.01};
        for (int i = 0; i < 4; i++) {
            double share = (double) bands[i] / samples;
            // Absolute tolerance 0.03: the 1% band passes with any share below 0.04, for example
            // 150 of 20000 samples is 0.0075.
            helper.m_246336_(Math.abs(share - expected[i]) < 0.03,
                    "band " + i + " share " + share + " != " + expected[i]);
        }
        BlockPos leaf = helper.m_177449_(new BlockPos(8, 8, 8));
        BlockPos fruit = leaf.m_7495_();
        // Leaves are placed with a boolean property set true, and the block below is cleared to
        // air so the placer sees an empty candidate.
        level.m_7731_(leaf, Blocks.f_50050_.m_49966_()
                .m_61124_(LeavesBlock.f_54419_, true), 3);
        level.m_7731_(fruit, Blocks.f_50016_.m_49966_(), 3);
        // Covers the whole chunk column holding the fruit: shifting x and z right then left by 4
        // rounds down to the 16-block chunk origin, so x = 37 gives 32 to 47; y comes from the two
        // level height queries.
        BoundingBox chunkBox = new BoundingBox(
                (fruit.m_123341_() >> 4) << 4, level.m_141937_(),
                (fruit.m_123343_() >> 4) << 4,
                ((fruit.m_123341_() >> 4) << 4) + 15, level.m_151558_(),
                ((fruit.m_123343_() >> 4) << 4) + 15);
        try {
            long seed = 0xF00DL;
            // chance 0: nothing, ever
            helper.m_246336_(RogueCaveFruitPlacer.place(
                    level, List.of(leaf), chunkBox, seed, 0.0) == 0, "chance 0 places nothing");
            // chance 1: exactly one fruit under the leaf
            int placed = RogueCaveFruitPlacer.place(
                    level, List.of(leaf), chunkBox, seed, 1.0);
            // Passing chance 1 must hang exactly one fruit, and that fruit must sit at the
            // position directly below the leaf.
            helper.m_246336_(placed == 1
                            && level.m_8055_(fruit).m_60713_(ModBlocks.CULTIVATION_FRUIT.get()),
                    "chance 1 must hang exactly one fruit under the leaf");
            BlockEntity be = level.m_7702_(fruit);
            helper.m_246336_(be instanceof CultivationFruitBlockEntity, "fruit block entity");
            CultivationFruitBlockEntity fruitEntity = (CultivationFruitBlockEntity) be;
            // Years are recomputed on their own: seed XOR the packed fruit position, derived with
            // a fixed constant, then rolled, so a match means years depend only on position and
            // seed.
            long expectedYears = RogueCaveFruitPlacer.rollYears(RogueCaveKeys.derive(
                    seed ^ fruit.m_121878_(), 6441661986213158751L));
            helper.m_246336_(fruitEntity.getYears() == expectedYears,
                    "fruit years must be the deterministic roll: " + fruitEntity.getYears()
                            + " vs " + expectedYears);
            // age anchor: observed on its birth day, never ages
            long today = CultivationFruitBlockEntity.dayFromTime(level.m_46468_());
            fruitEntity.observeDay(today);
            helper.m_246336_(fruitEntity.getYears() == expectedYears,
                    "observing the same day must not age the fruit");
            // replay safety: an occupied candidate is never overwritten
            helper.m_246336_(RogueCaveFruitPlacer.place(
                            level, List.of(leaf), chunkBox, seed, 1.0) == 0,
                    "a second pass over an occupied slot places nothing (per-chunk replay safety)");
            helper.m_177412_();
        } finally {
            // Runs even on failure, returning both the fruit spot and the leaf to air for later
            // tests in the batch.
            level.m_7731_(fruit, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(leaf, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
