/*
 * Game tests for natural sect-container loot. They cover filling chests and barrels, the sparse
 * treasure-pavilion selection, statistical gates on generated loot, the contents of the candidate
 * pools, the removal of non-sect worldgen resources, and lookups of protected sects. Most tests
 * place blocks or sect records through the test helper and call into CultivationChestLoot,
 * SectSettlementFeature and SectSavedData. They then pass each condition, with its failure text,
 * to the helper. Shared helpers place and read containers, read packaged resources through the
 * class loader, and walk class files with ASM so tests can check that production methods still
 * call one another. Tests that create sect records remove them in a finally block.
 */
package com.teldavo.cultivation.worldgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModFeatures;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Registers every static method here as a game test for the mod namespace. Turning the template
 * prefix off lets each test name its structure template, such as sect_cleanup_empty, as given,
 * without the class name in front of it.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivationChestLootGameTests {
    /**
     * This class is a holder for static test methods and helpers and is never instantiated.
     */
    private CultivationChestLootGameTests() {
    }

    /**
     * Four containers cover the fill rules: an empty chest, an empty barrel, a chest with one
     * allowed stack, and a barrel with that stack plus a forbidden token. Each gets its own fixed
     * seed, so a failure replays the same rolls every time.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLootFillsOnlyEmptyChestsAndBarrels(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();

        // Positions are relative to the test structure and spaced two apart along X, so each
        // container sits in its own cell.
        BlockPos chestPos = helper.m_177449_(new BlockPos(4, 3, 4));
        BlockPos barrelPos = helper.m_177449_(new BlockPos(6, 3, 4));
        BlockPos prefilledPos = helper.m_177449_(new BlockPos(8, 3, 4));
        BlockPos forbiddenPrefilledPos = helper.m_177449_(new BlockPos(10, 3, 4));

        // placeContainer sets a block at pos.m_7495_() before the container, so all four
        // containers are built the same way.
        placeContainer(level, chestPos, Blocks.f_50087_.m_49966_());
        placeContainer(level, barrelPos, Blocks.f_50618_.m_49966_());
        placeContainer(level, prefilledPos, Blocks.f_50087_.m_49966_());
        placeContainer(level, forbiddenPrefilledPos, Blocks.f_50618_.m_49966_());

        // containerAt checks that each position holds a RandomizableContainerBlockEntity before
        // the test writes stacks or loot into it.
        RandomizableContainerBlockEntity chest = containerAt(helper, level, chestPos, "empty chest");
        RandomizableContainerBlockEntity barrel = containerAt(helper, level, barrelPos, "empty barrel");
        RandomizableContainerBlockEntity prefilled = containerAt(helper, level, prefilledPos, "prefilled chest");
        RandomizableContainerBlockEntity forbiddenPrefilled = containerAt(helper, level, forbiddenPrefilledPos,
                "forbidden prefilled barrel");
        // The prefilled chest holds one stack in slot 0. The forbidden barrel holds the same stack
        // in slot 0 plus ORIGIN_RECONFIGURATION_TOKEN in slot 1. This lets the checks below tell
        // removal apart from overwriting.
        prefilled.m_6836_(0, new ItemStack(Items.f_42406_));
        forbiddenPrefilled.m_6836_(0, new ItemStack(Items.f_42406_));
        forbiddenPrefilled.m_6836_(1, new ItemStack(ModItems.ORIGIN_RECONFIGURATION_TOKEN.get()));

        CultivationChestLoot.fillSectContainer(chest, RandomSource.m_216335_(1001L));
        CultivationChestLoot.fillSectContainer(barrel, RandomSource.m_216335_(1002L));
        CultivationChestLoot.fillSectContainer(prefilled, RandomSource.m_216335_(1003L));
        CultivationChestLoot.fillSectContainer(forbiddenPrefilled, RandomSource.m_216335_(1004L));

        // Empty containers must end with at least one occupied slot. Each prefilled container must
        // end with exactly one occupied slot that still holds the original item in slot 0. For the
        // barrel, that means the token in slot 1 is gone and no new loot was added.
        helper.m_246336_(occupiedSlots(chest) > 0, "Sect loot should fill an empty chest");
        helper.m_246336_(occupiedSlots(barrel) > 0, "Sect loot should fill an empty barrel");
        helper.m_246336_(occupiedSlots(prefilled) == 1 && prefilled.m_8020_(0).m_150930_(Items.f_42406_),
                "Sect loot should not overwrite a prefilled container");
        helper.m_246336_(occupiedSlots(forbiddenPrefilled) == 1 && forbiddenPrefilled.m_8020_(0).m_150930_(Items.f_42406_),
                "Sect loot should remove forbidden prefilled items without overwriting safe content");
        // Sweeps every slot of all four containers. This includes the ones the fill should leave
        // alone, so forbidden items cannot slip in through any path.
        assertNoForbiddenNaturalLoot(helper, chest, "empty chest");
        assertNoForbiddenNaturalLoot(helper, barrel, "empty barrel");
        assertNoForbiddenNaturalLoot(helper, prefilled, "prefilled chest");
        assertNoForbiddenNaturalLoot(helper, forbiddenPrefilled, "forbidden prefilled barrel");

        helper.m_177412_();
    }

    /**
     * The treasure pavilion must register all 89 physical containers but put natural loot in only
     * 1 to 3 of them. The choice must be a pure function of seed and position set. Ordinary sect
     * buildings must keep filling every container.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "treasuryGuardT1Batch", m_177042_ = 100)
    public static void t1TreasurePavilionUsesDeterministicSparseLootSubset(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos templateOrigin = helper.m_177449_(new BlockPos(2, 3, 2));
        // Candidate positions come from the pavilion template placed at templateOrigin with no
        // rotation. The distinct count catches a template that lists the same container twice.
        List<BlockPos> candidates = SectSettlementFeature.treasurePavilionContainerPositionsForTest(level,
                templateOrigin, Rotation.NONE);
        helper.m_246336_(candidates.size() == 89 && candidates.stream().distinct().count() == 89L,
                "T1 treasure-pavilion template must expose 89 unique chest/barrel positions");

        // Tracks the minimum and maximum of each axis over all candidates to build the tightest
        // box around them. The MAX_VALUE and MIN_VALUE seeds mean the first candidate sets both
        // ends of each range.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos candidate : candidates) {
            minX = Math.min(minX, candidate.m_123341_());
            minY = Math.min(minY, candidate.m_123342_());
            minZ = Math.min(minZ, candidate.m_123343_());
            maxX = Math.max(maxX, candidate.m_123341_());
            maxY = Math.max(maxY, candidate.m_123342_());
            maxZ = Math.max(maxZ, candidate.m_123343_());
            // Puts a real barrel at every candidate, so the initialization below finds a block
            // entity at each registered position.
            level.m_7731_(candidate, Blocks.f_50618_.m_49966_(), 2);
        }
        BoundingBox pavilionBounds = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
        SectSavedData data = SectSavedData.get(level);
        // An isolated sect record with a fixed seed, centred at templateOrigin offset by (9, 0,
        // 7). The false flag and the 32 are passed through as the production helper takes them.
        SectSavedData.SectRecord pavilionSect = data.createIsolatedGeneratedSectForGameTest(level,
                6066734971342965068L, templateOrigin.m_7918_(9, 0, 7), false, 32);
        // Everything after the record is created runs inside try, so the finally block removes the
        // sect record even when a check throws partway through.
        try {
        // The pavilion is registered as a building at templateOrigin before initialization, so the
        // treasure helper can tie containers inside pavilionBounds to this sect.
        data.registerBuilding(pavilionSect.id, "treasure_pavilion", templateOrigin, 19, 15);
        SectSettlementFeature.initializeTreasurePavilionContainersForTest(level, 6066734971342965844L,
                pavilionSect, pavilionBounds, templateOrigin, Rotation.NONE);
        int registered = 0;
        int naturallyFilled = 0;
        for (BlockPos candidate : candidates) {
            // equals is called on the known sect id, so a position with no treasury owner (a null
            // lookup) is counted as unregistered rather than throwing.
            if (pavilionSect.id.equals(data.treasurySectIdAt(level, candidate))) {
                registered++;
            }
            // A container counts as naturally filled when any one slot is occupied. The total
            // therefore counts containers, not stacks.
            naturallyFilled += occupiedSlots(containerAt(helper, level, candidate, "T1 physical pavilion container")) > 0 ? 1 : 0;
        }
        helper.m_246336_(registered == 89,
                "T1 initialization must register all 89 physical pavilion containers");
        // Together with the previous check, this pins down the sparse rule: all 89 are registered,
        // but only 1 to 3 hold loot after initialization.
        helper.m_246336_(naturallyFilled >= 1 && naturallyFilled <= 3,
                "T1 initialization must put natural loot in only 1-3 of the 89 physical containers");
        long selectionSeed = 6066734988806930771L;
        // The same seed is run three times: once, again on the same list, and on the list
        // reversed. Equal results show the selection depends only on the seed and the set of
        // positions.
        List<BlockPos> first = SectSettlementFeature.selectTreasurePavilionLootContainers(candidates, selectionSeed);
        List<BlockPos> replay = SectSettlementFeature.selectTreasurePavilionLootContainers(candidates, selectionSeed);
        List<BlockPos> reversed = new ArrayList<>(candidates);
        java.util.Collections.reverse(reversed);
        // Replay the same input in reversed discovery order to check that selection does not depend on order.
        List<BlockPos> reversedReplay = SectSettlementFeature.selectTreasurePavilionLootContainers(reversed,
                selectionSeed);

        helper.m_246336_(first.size() >= 1 && first.size() <= 3,
                "T1 natural pavilion loot must select exactly 1-3 containers per whole building");
        helper.m_246336_(first.equals(replay) && first.equals(reversedReplay),
                "T1 pavilion selection must replay independently of candidate/chunk order");
        // containsAll guards against the selection making up positions outside the candidate list.
        helper.m_246336_(candidates.containsAll(first),
                "T1 selected positions must remain a subset of all registered pavilion containers");

        // A second, separate group of four containers is placed at an origin derived from
        // templateOrigin. They alternate chest and barrel at X offsets 1, 3, 5 and 7, so both
        // block types go through the ordinary fill.
        BlockPos ordinaryOrigin = templateOrigin.m_6630_(32);
        List<BlockPos> ordinary = List.of(ordinaryOrigin.m_7918_(1, 0, 1), ordinaryOrigin.m_7918_(3, 0, 1),
                ordinaryOrigin.m_7918_(5, 0, 1), ordinaryOrigin.m_7918_(7, 0, 1));
        placeContainer(level, ordinary.get(0), Blocks.f_50087_.m_49966_());
        placeContainer(level, ordinary.get(1), Blocks.f_50618_.m_49966_());
        placeContainer(level, ordinary.get(2), Blocks.f_50087_.m_49966_());
        placeContainer(level, ordinary.get(3), Blocks.f_50618_.m_49966_());
        // The ordinary bounds run from the origin to +12, +9 and +10. This encloses all four
        // containers, which sit at X offsets 1 to 7 on the origin's Y with a Z offset of 1.
        BoundingBox ordinaryBounds = new BoundingBox(ordinaryOrigin.m_123341_(), ordinaryOrigin.m_123342_(),
                ordinaryOrigin.m_123343_(), ordinaryOrigin.m_123341_() + 12, ordinaryOrigin.m_123342_() + 9,
                ordinaryOrigin.m_123343_() + 10);
        // It reuses selectionSeed, yet every ordinary container must be filled. This shows the
        // sparse rule belongs to the pavilion path, not to the seed.
        SectSettlementFeature.fillOrdinarySectContainersForTest(level, selectionSeed, ordinaryBounds, ordinaryOrigin);
        for (int index = 0; index < ordinary.size(); index++) {
            helper.m_246336_(occupiedSlots(containerAt(helper, level, ordinary.get(index),
                            "T1 ordinary sect container " + index)) > 0,
                    "T1 non-treasure buildings must continue filling every container");
        }

        // Reads the feature classes with ASM. It requires the deferred task, the generic fill, the
        // list-taking sparse fill and the treasure helper to keep making their expected calls.
        SectProductionAudit audit = inspectSectProduction();
        helper.m_246336_(audit.violations().isEmpty() && audit.deferredTaskCallsFillContainers()
                        && audit.fillContainersCallsSectLoot() && audit.sparseFillCallsSectLoot()
                        && audit.treasureHelperCallsRegister() && audit.treasureHelperCallsFill(),
                "T1 must preserve generic-fill and treasure register/fill ASM call pairing");
        helper.m_177412_();
        } finally {
            // Removes the isolated record whether the test passed or failed, so later tests do not
            // see a leftover sect.
            data.removeGeneratedSectRecordForGameTest(pavilionSect.id);
        }
    }

    /**
     * Generates 4096 sect loot rolls. It requires no roll to be empty and no stack to be
     * forbidden, and the share of rolls containing a refining material must match the configured
     * chance within 1.5 percentage points.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "npcGrandBatchN3Batch", m_177042_ = 100)
    public static void n3SectLootNeverEmptyAndMaterialRateMatchesGate(GameTestHelper helper) {
        final int samples = 4096;
        int empty = 0;
        int materialHits = 0;
        // A single master RandomSource hands out a fresh seed per sample. Samples are independent,
        // but the whole run is reproducible from one constant.
        RandomSource seeds = RandomSource.m_216335_(5634952301350572884L);
        for (int sample = 0; sample < samples; sample++) {
            List<ItemStack> stacks = CultivationChestLoot.createSectLoot(RandomSource.m_216335_(seeds.m_188505_()));
            if (stacks.isEmpty()) {
                empty++;
            }
            // materialFound is set once per roll, however many material stacks it holds.
            // materialHits therefore counts rolls, matching a per-chest chance.
            boolean materialFound = false;
            for (ItemStack stack : stacks) {
                helper.m_246336_(!CultivationRandomPools.isForbiddenNaturalLootStack(stack),
                        "N3 generated sect loot must never contain forbidden natural loot");
                materialFound |= CultivationRandomPools.isRefiningMaterial(stack);
            }
            if (materialFound) {
                materialHits++;
            }
        }
        double observedRate = (double) materialHits / samples;
        // The configured chance is a percentage, so it is divided by 100. For example, a chance of
        // 25 gives 0.25. The check below then needs observedRate between 0.235 and 0.265, which is
        // about 963 to 1085 hits out of 4096.
        double expectedRate = CultivationRandomPools.chestRefiningMaterialChancePercent() / 100.0;
        helper.m_246336_(empty == 0,
                "N3 sect loot postcondition must produce zero empty containers across "
                        + samples + " seeds");
        helper.m_246336_(Math.abs(observedRate - expectedRate) <= 0.015,
                "N3 chest refining-material rate drifted: expected=" + expectedRate
                        + " observed=" + observedRate);
        // Logs the raw counts on success, so the measured rate can be compared across runs without
        // re-running the gate.
        TeldavoCultivationMod.LOGGER.info("N3_CHEST_EMPTY_GATE samples={} empty={} materialHits={} materialRate={}",
                samples, empty, materialHits, observedRate);
        helper.m_177412_();
    }

    /**
     * Samples the tier picker 200,000 times against the configured weights. It checks that every
     * tier's item pools are non-empty, consistent and disjoint. It then runs 40,000 real sect loot
     * rolls to confirm tiered output favours the low tiers.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "npcGrandBatchN3Batch", m_177042_ = 100)
    public static void n3ChestTierDistributionMatchesFiveTierGate(GameTestHelper helper) {
        final int samples = 200_000;
        // One counter per ItemTier, indexed by ordinal, so the array length always follows the
        // enum.
        int[] counts = new int[ItemTier.values().length];
        // Maps each Item object, compared by reference, to the first tier it was seen under. The
        // map lives across all tiers, so an item listed under two tiers is caught. Later, the same
        // map decides which real loot stacks count as tiered.
        java.util.Map<net.minecraft.world.item.Item, ItemTier> tierAuthority = new java.util.IdentityHashMap<>();
        RandomSource random = RandomSource.m_216335_(5634952374381793875L);
        for (int sample = 0; sample < samples; sample++) {
            ItemTier tier = CultivationChestLoot.pickTierForDistributionTest(random);
            counts[tier.ordinal()]++;
        }
        for (ItemTier tier : ItemTier.values()) {
            double observed = counts[tier.ordinal()] / (double) samples;
            // The weights are percentages. For example, a weight of 40 expects 0.4, and with the
            // 0.003 tolerance the count must land between 79,400 and 80,600 of 200,000 samples.
            double expected = CultivationRandomPools.chestLootTierWeight(tier) / 100.0;
            helper.m_246336_(Math.abs(observed - expected) <= 0.003,
                    "N3 chest tier distribution drifted for " + tier.id() + ": expected="
                            + expected + " observed=" + observed);
            helper.m_246336_(!CultivationRandomPools.weaponsForTier(tier).isEmpty(),
                    "N3 weapon pool must cover tier " + tier.id());
            helper.m_246336_(!CultivationRandomPools.armorItemsForTier(tier).isEmpty(),
                    "N3 armor pool must cover tier " + tier.id());
            helper.m_246336_(!CultivationRandomPools.treasureItemsForTier(tier).isEmpty(),
                    "N3 treasure pool must cover tier " + tier.id());
            helper.m_246336_(!CultivationRandomPools.accessoryItemsForTier(tier).isEmpty(),
                    "N3 accessory pool must cover tier " + tier.id());
            // PillTier.valueOf(tier.name()) assumes PillTier has a constant with every ItemTier
            // name. A missing one throws IllegalArgumentException and fails the test.
            helper.m_246336_(!CultivationRandomPools.pillsForTier(
                            com.teldavo.cultivation.cultivation.alchemy.PillTier.valueOf(tier.name())).isEmpty(),
                    "N3 pill pool must cover tier " + tier.id());
            // Covers all eight tiered categories. putIfAbsent returns the tier already stored for
            // the item, so the check passes on first sight or when the same tier is seen again,
            // and fails when an item turns up under a different tier.
            for (List<net.minecraft.world.item.Item> category : List.of(
                    CultivationRandomPools.techniqueBookItemsForTier(tier),
                    CultivationRandomPools.spellBookItemsForTier(tier),
                    CultivationRandomPools.weaponsForTier(tier),
                    CultivationRandomPools.armorItemsForTier(tier),
                    CultivationRandomPools.treasureItemsForTier(tier),
                    CultivationRandomPools.accessoryItemsForTier(tier),
                    CultivationRandomPools.storageBagItemsForTier(tier),
                    CultivationRandomPools.pillsForTier(
                            com.teldavo.cultivation.cultivation.alchemy.PillTier.valueOf(tier.name())))) {
                for (net.minecraft.world.item.Item item : category) {
                    ItemTier previous = tierAuthority.putIfAbsent(item, tier);
                    helper.m_246336_(previous == null || previous == tier,
                            "N3 tiered loot item must have one stable tier authority");
                }
            }
            // A fresh set per tier. add returns false on a repeat, so an item appearing in two of
            // the four equipment categories of one tier fails. Each item must also report the same
            // tier from ArtifactUpgradeRegistry and must not be forbidden natural loot.
            Set<net.minecraft.world.item.Item> disjoint = new HashSet<>();
            for (List<net.minecraft.world.item.Item> category : List.of(
                    CultivationRandomPools.weaponsForTier(tier), CultivationRandomPools.armorItemsForTier(tier),
                    CultivationRandomPools.treasureItemsForTier(tier), CultivationRandomPools.accessoryItemsForTier(tier))) {
                for (net.minecraft.world.item.Item item : category) {
                    helper.m_246336_(com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry
                                    .tierOf(item) == tier,
                            "N3 production category metadata must match artifact tier " + tier.id());
                    helper.m_246336_(disjoint.add(item),
                            "N3 weapon/armor/treasure/accessory categories must be disjoint");
                    helper.m_246336_(!CultivationRandomPools.isForbiddenNaturalLootItem(item),
                            "N3 tiered chest categories must exclude forbidden natural loot");
                }
            }
        }
        // Requires strictly falling counts by ordinal. This relies on ItemTier being declared from
        // lowest to highest, as the LOW, MID, HIGH, SUPREME, IMMORTAL log order shows. Equal
        // counts also fail.
        for (int index = 1; index < counts.length; index++) {
            helper.m_246336_(counts[index - 1] > counts[index],
                    "N3 chest tiers must become strictly rarer at every higher tier");
        }

        // A second master seed drives real createSectLoot rolls. Stacks whose item is not in
        // tierAuthority are untiered and are skipped, so actualCounts measures only the tiered
        // category pipeline.
        final int actualChestSamples = 40_000;
        int[] actualCounts = new int[ItemTier.values().length];
        int actualTieredStacks = 0;
        RandomSource actualRandom = RandomSource.m_216335_(5634952292677735745L);
        for (int sample = 0; sample < actualChestSamples; sample++) {
            for (ItemStack stack : CultivationChestLoot.createSectLoot(RandomSource.m_216335_(actualRandom.m_188505_()))) {
                ItemTier tier = tierAuthority.get(stack.m_41720_());
                if (tier == null) {
                    continue;
                }
                actualCounts[tier.ordinal()]++;
                actualTieredStacks++;
            }
        }
        // At least one tiered stack per two chests, which is 20,000 for 40,000 chests. This keeps
        // the pipeline from passing by yielding almost no tiered items.
        helper.m_246336_(actualTieredStacks >= actualChestSamples / 2,
                "N3 actual sect-chest generation must exercise the tiered category pipeline");
        // The LOW plus MID share of tiered stacks must be at least 0.78. If actualTieredStacks
        // were 0 the division gives NaN, which fails this comparison as well as the check above.
        double actualLowMidRate = (actualCounts[ItemTier.LOW.ordinal()] + actualCounts[ItemTier.MID.ordinal()])
                / (double) actualTieredStacks;
        helper.m_246336_(actualLowMidRate >= 0.78,
                "N3 actual sect-chest tiered outputs must be dominated by low and mid tiers");
        for (int index = 1; index < actualCounts.length; index++) {
            helper.m_246336_(actualCounts[index - 1] > actualCounts[index],
                    "N3 actual sect-chest outputs must become strictly rarer at every higher tier");
        }
        // Logs both the picker counts and the real-roll counts in fixed tier order for comparison
        // across runs.
        TeldavoCultivationMod.LOGGER.info("N3_CHEST_TIER_GATE samples={} low={} mid={} high={} supreme={} immortal={}",
                samples, counts[ItemTier.LOW.ordinal()], counts[ItemTier.MID.ordinal()],
                counts[ItemTier.HIGH.ordinal()], counts[ItemTier.SUPREME.ordinal()],
                counts[ItemTier.IMMORTAL.ordinal()]);
        TeldavoCultivationMod.LOGGER.info("N3_CHEST_ACTUAL_TIER_GATE chests={} tieredStacks={} low={} mid={} high={} supreme={} immortal={} lowMidRate={}",
                actualChestSamples, actualTieredStacks, actualCounts[ItemTier.LOW.ordinal()],
                actualCounts[ItemTier.MID.ordinal()], actualCounts[ItemTier.HIGH.ordinal()],
                actualCounts[ItemTier.SUPREME.ordinal()], actualCounts[ItemTier.IMMORTAL.ordinal()], actualLowMidRate);
        helper.m_177412_();
    }

    /**
     * A registered treasure-pavilion chest must be filled once and visibly. It must keep a
     * one-shot receipt that survives saving and reloading the block entity. After looting, neither
     * a replayed fill nor a treasury projection may restock it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "npcGrandBatchN3Batch", m_177042_ = 100)
    public static void n3TreasurePavilionPhysicalLootIsVisibleAndDoesNotRestock(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        // The ASM audit runs first, so a broken production call chain fails here even if the
        // direct calls below still work.
        SectProductionAudit audit = inspectSectProduction();
        helper.m_246336_(audit.violations().isEmpty()
                        && audit.treasureHelperCallsRegister() && audit.treasureHelperCallsFill()
                        && audit.deferredTaskCallsTreasureHelper() && audit.backfillCallsTreasureHelper(),
                "N3 production paths must pair treasure-pavilion registration with physical loot fill");
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 12));
        BlockPos chestPos = helper.m_177449_(new BlockPos(8, 3, 6));
        // The true flag and 32 are passed to the isolated sect helper as given. The record is
        // removed in the finally block.
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(level,
                5634952374532784467L, center, true, 32);
        try {
            placeContainer(level, chestPos, Blocks.f_50087_.m_49966_());
            RandomizableContainerBlockEntity physical = containerAt(helper, level, chestPos,
                    "N3 treasure-pavilion chest");
            // Registration returns a boolean, and the fixture must succeed at it, or the treasury
            // checks below would be testing an unregistered chest.
            helper.m_246336_(data.registerTreasuryContainer(sect.id, chestPos),
                    "N3 fixture must register one treasure-pavilion chest");
            CultivationChestLoot.fillSectContainer(physical, RandomSource.m_216335_(22011532578606932L));
            helper.m_246336_(occupiedSlots(physical) > 0,
                    "N3 treasure-pavilion initialization must fill the player-visible physical chest");
            helper.m_246336_(CultivationChestLoot.isSectLootInitializedForTest(physical),
                    "N3 treasure-pavilion fill must persist its one-shot initialization receipt");
            assertNoForbiddenNaturalLoot(helper, physical, "N3 treasure-pavilion chest");
            // Records every slot after the first fill. This is the baseline that projection and
            // replay must leave unchanged.
            ItemStack[] firstFill = new ItemStack[physical.m_6643_()];
            for (int index = 0; index < firstFill.length; index++) {
                firstFill[index] = physical.m_8020_(index).m_41777_();
            }
            // projectTreasury for the sect must not touch the physical chest contents, compared
            // slot by slot.
            data.projectTreasury(level, sect.id);
            for (int index = 0; index < firstFill.length; index++) {
                helper.m_246336_(ItemStack.m_41728_(firstFill[index], physical.m_8020_(index)),
                        "N3 Treasury compatibility projection must not erase visible chest loot");
            }
            // A second fill with a different seed would give different loot if it ran. Matching
            // the baseline therefore shows the fill was skipped, not re-rolled to the same result.
            CultivationChestLoot.fillSectContainer(physical, RandomSource.m_216335_(22011532678615116L));
            for (int index = 0; index < firstFill.length; index++) {
                helper.m_246336_(ItemStack.m_41728_(firstFill[index], physical.m_8020_(index)),
                        "N3 initialization replay must preserve an already-filled chest");
            }

            // Saves the chest to NBT and builds a new block entity from that tag with the chest's
            // block state. This shows the receipt is stored in saved data and not only in memory.
            net.minecraft.nbt.CompoundTag savedContainer = physical.m_187480_();
            BlockEntity loadedBlockEntity = BlockEntity.m_155241_(chestPos, physical.m_58900_(), savedContainer);
            helper.m_246336_(loadedBlockEntity instanceof RandomizableContainerBlockEntity,
                    "N3 must reload the initialized physical chest from its saved block-entity NBT");
            RandomizableContainerBlockEntity reloaded = (RandomizableContainerBlockEntity) loadedBlockEntity;
            helper.m_246336_(CultivationChestLoot.isSectLootInitializedForTest(reloaded),
                    "N3 one-shot initialization receipt must survive block-entity NBT reload");
            // The reloaded chest is cleared to simulate looting. An empty chest with a receipt
            // must stay empty, so the receipt, not emptiness, decides whether the fill runs.
            reloaded.m_6211_();
            CultivationChestLoot.fillSectContainer(reloaded, RandomSource.m_216335_(22011532611310668L));
            helper.m_246336_(reloaded.m_7983_(),
                    "N3 NBT-reloaded looted chest must not be refilled by initialization replay");

            // The same looting check on the original in-memory chest, for the deferred
            // initialization path.
            physical.m_6211_();
            CultivationChestLoot.fillSectContainer(physical, RandomSource.m_216335_(5634952365725668685L));
            helper.m_246336_(physical.m_7983_(),
                    "N3 deferred initialization replay must not restock a legitimately looted chest");
            // Projection after looting must not restock either.
            data.projectTreasury(level, sect.id);
            helper.m_246336_(physical.m_7983_(),
                    "N3 compatibility projection must not restock a chest after legitimate looting");
            // Logs how many slots the first fill used and how many are occupied after the restock
            // attempts. The second value is expected to be 0.
            TeldavoCultivationMod.LOGGER.info("N3_TREASURE_PAVILION_GATE firstFillSlots={} replayPreserved=true "
                            + "receiptReloaded=true lootedRestockSlots={}",
                    java.util.Arrays.stream(firstFill).filter(stack -> !stack.m_41619_()).count(),
                    occupiedSlots(physical));
            helper.m_177412_();
        } finally {
            data.removeGeneratedSectRecordForGameTest(sect.id);
        }
    }

    /**
     * Checks the generic candidate list includes a storage bag for every tier, three named utility
     * spell books and Gourd, and excludes any realm-granted spell book.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void sectLootCandidatesIncludeStorageBagsAndUtilitySpellBooks(GameTestHelper helper) {
        List<net.minecraft.world.item.Item> candidates = CultivationChestLoot.cultivationCandidateItemsForTest();

        for (com.teldavo.cultivation.cultivation.ItemTier tier : com.teldavo.cultivation.cultivation.ItemTier.values()) {
            net.minecraft.world.item.Item bag = CultivationRandomPools.storageBagItemForTier(tier);
            helper.m_246336_(candidates.contains(bag),
                    "Sect loot candidates should include storage bag tier " + tier.id());
        }
        helper.m_246336_(candidates.contains(ModItems.spellBookItem(Spell.ITEM_ATTRACTION)),
                "Sect loot candidates should include the Item Attraction spell book");
        helper.m_246336_(candidates.contains(ModItems.spellBookItem(Spell.TREASURE_SEIZING)),
                "Sect loot candidates should include the Treasure Seizing spell book");
        helper.m_246336_(candidates.contains(ModItems.spellBookItem(Spell.PERSONAL_SPIRIT_SHIELD)),
                "Sect loot candidates should include the Personal Spirit Shield spell book");
        helper.m_246336_(candidates.contains(ModItems.GOURD.get()),
                "Sect loot candidates should include harvested Gourd");
        assertNoRealmSpellBookCandidates(helper, candidates, "sect loot");
        helper.m_177412_();
    }

    /**
     * Lists seven pill families in five tiers each, 35 items in all.
     */
    @GameTest(m_177043_ = "pillBatchP1Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void p1SectLootCandidatePoolContainsAllThirtyFivePills(GameTestHelper helper) {
        List<net.minecraft.world.item.Item> candidates = CultivationChestLoot.cultivationCandidateItemsForTest();
        List<net.minecraft.world.item.Item> p1Pills = List.of(
                ModItems.PILL_BODY_FORGING_LOW.get(), ModItems.PILL_BODY_FORGING_MID.get(),
                ModItems.PILL_BODY_FORGING_HIGH.get(), ModItems.PILL_BODY_FORGING_SUPREME.get(),
                ModItems.PILL_BODY_FORGING_IMMORTAL.get(), ModItems.PILL_SINEW_LOW.get(),
                ModItems.PILL_SINEW_MID.get(), ModItems.PILL_SINEW_HIGH.get(),
                ModItems.PILL_SINEW_SUPREME.get(), ModItems.PILL_SINEW_IMMORTAL.get(),
                ModItems.PILL_LIGHTNESS_LOW.get(), ModItems.PILL_LIGHTNESS_MID.get(),
                ModItems.PILL_LIGHTNESS_HIGH.get(), ModItems.PILL_LIGHTNESS_SUPREME.get(),
                ModItems.PILL_LIGHTNESS_IMMORTAL.get(), ModItems.PILL_SPELL_NURTURE_LOW.get(),
                ModItems.PILL_SPELL_NURTURE_MID.get(), ModItems.PILL_SPELL_NURTURE_HIGH.get(),
                ModItems.PILL_SPELL_NURTURE_SUPREME.get(), ModItems.PILL_SPELL_NURTURE_IMMORTAL.get(),
                ModItems.PILL_SEA_EXPANSION_LOW.get(), ModItems.PILL_SEA_EXPANSION_MID.get(),
                ModItems.PILL_SEA_EXPANSION_HIGH.get(), ModItems.PILL_SEA_EXPANSION_SUPREME.get(),
                ModItems.PILL_SEA_EXPANSION_IMMORTAL.get(), ModItems.PILL_ZHENYUAN_LOW.get(),
                ModItems.PILL_ZHENYUAN_MID.get(), ModItems.PILL_ZHENYUAN_HIGH.get(),
                ModItems.PILL_ZHENYUAN_SUPREME.get(), ModItems.PILL_ZHENYUAN_IMMORTAL.get(),
                ModItems.PILL_QI_SPRING_LOW.get(), ModItems.PILL_QI_SPRING_MID.get(),
                ModItems.PILL_QI_SPRING_HIGH.get(), ModItems.PILL_QI_SPRING_SUPREME.get(),
                ModItems.PILL_QI_SPRING_IMMORTAL.get());

        // Guards the list itself, so a line dropped from the list above cannot shrink the test
        // silently.
        helper.m_246336_(p1Pills.size() == 35,
                "P1 chest audit fixture must enumerate exactly 35 pills");
        for (net.minecraft.world.item.Item pill : p1Pills) {
            helper.m_246336_(candidates.contains(pill), "Sect loot dynamic pill pool must contain "
                    + ForgeRegistries.ITEMS.getKey(pill));
        }
        helper.m_177412_();
    }

    /**
     * Every Rune Insight manual must be in the candidate pool. The size check fails first if the
     * family grows or shrinks, so this test is updated together with it.
     */
    @GameTest(m_177043_ = "runeInsightBatch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void sectLootCandidatePoolContainsAllElevenRuneInsights(GameTestHelper helper) {
        List<net.minecraft.world.item.Item> candidates = CultivationChestLoot.cultivationCandidateItemsForTest();
        helper.m_246336_(ModItems.RUNE_INSIGHT_ITEMS.size() == 11,
                "The Rune Insight family must register exactly eleven manuals");
        for (RegistryObject<net.minecraft.world.item.Item> manual : ModItems.RUNE_INSIGHT_ITEMS) {
            helper.m_246336_(candidates.contains(manual.get()),
                    "Sect loot pool must contain " + ForgeRegistries.ITEMS.getKey(manual.get()));
        }
        helper.m_177412_();
    }

    /**
     * The two legacy non-sect feature ids must have no Forge registry entry. The sect_settlement
     * id must still map to the very object ModFeatures registers, compared by reference.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void nonSectNaturalStructureFeaturesAreUnregistered(GameTestHelper helper) {
        ResourceLocation cultivationBuilding = ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "cultivation_building");
        ResourceLocation demonHunterRuin = ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "demon_hunter_ruin");
        ResourceLocation sectSettlement = ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "sect_settlement");

        helper.m_246336_(!ForgeRegistries.FEATURES.containsKey(cultivationBuilding),
                "Legacy non-sect cultivation buildings must not retain a Feature registry entry");
        helper.m_246336_(!ForgeRegistries.FEATURES.containsKey(demonHunterRuin),
                "Demon-hunter ruins must not retain a Feature registry entry");
        helper.m_246336_(ForgeRegistries.FEATURES.getValue(sectSettlement)
                        == ModFeatures.SECT_SETTLEMENT.get(),
                "Sect settlement Feature registration must remain intact");
        helper.m_177412_();
    }

    /**
     * Looks each path up through the class loader. Any resource that can be read means a removed
     * JSON came back into the packaged data.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void nonSectNaturalStructureWorldgenResourcesAreAbsent(GameTestHelper helper) {
        List<String> removedResources = List.of(
                "data/teldavo_cultivation/worldgen/configured_feature/cultivation_building.json",
                "data/teldavo_cultivation/worldgen/placed_feature/cultivation_building.json",
                "data/teldavo_cultivation/forge/biome_modifier/add_cultivation_buildings.json",
                "data/teldavo_cultivation/worldgen/configured_feature/demon_hunter_ruin.json",
                "data/teldavo_cultivation/worldgen/placed_feature/demon_hunter_ruin.json",
                "data/teldavo_cultivation/forge/biome_modifier/add_demon_hunter_ruins.json");
        for (String path : removedResources) {
            helper.m_246336_(!packagedResourceExists(path),
                    "Removed non-sect worldgen resource must stay absent: " + path);
        }
        helper.m_177412_();
    }

    /**
     * Class files are looked up by their resource path, with a nested class under its outer$inner
     * name. Both loot tables must also be gone.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void nonSectNaturalStructureImplementationsAndLootTablesAreAbsent(GameTestHelper helper) {
        List<String> removedResources = List.of(
                "com/teldavo/cultivation/worldgen/CultivationBuildingFeature.class",
                "com/teldavo/cultivation/worldgen/Buildings.class",
                "com/teldavo/cultivation/worldgen/Buildings$Type.class",
                "com/teldavo/cultivation/worldgen/DemonHunterRuinFeature.class",
                "data/teldavo_cultivation/loot_tables/chests/cultivation_complete.json",
                "data/teldavo_cultivation/loot_tables/chests/cultivation_ruined.json");
        for (String path : removedResources) {
            helper.m_246336_(!packagedResourceExists(path),
                    "Removed non-sect implementation or loot resource must stay absent: " + path);
        }
        helper.m_177412_();
    }

    /**
     * Checks the sect settlement end to end: the registry entry type, the live configured and
     * placed features, the exact packaged JSON for both plus the biome modifier, the ASM call
     * chain, and a real fill.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectSettlementProductionRegistrationResourcesAndLootRemainIntact(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        helper.m_246336_(ModFeatures.SECT_SETTLEMENT.get() instanceof SectSettlementFeature,
                "Sect settlement registry entry must still instantiate SectSettlementFeature");

        ResourceLocation sectSettlement = ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "sect_settlement");
        // Both features are fetched by the same id from the level's registry access. The null
        // checks come first in the condition, so a missing entry fails the check instead of
        // throwing.
        ConfiguredFeature<?, ?> runtimeConfigured = level.m_9598_()
                .m_175515_(Registries.f_256911_).m_7745_(sectSettlement);
        PlacedFeature runtimePlaced = level.m_9598_()
                .m_175515_(Registries.f_256988_).m_7745_(sectSettlement);
        helper.m_246336_(runtimeConfigured != null && runtimePlaced != null
                        && runtimeConfigured.f_65377_() == ModFeatures.SECT_SETTLEMENT.get()
                        && runtimePlaced.f_191775_().m_203334_().f_65377_() == ModFeatures.SECT_SETTLEMENT.get(),
                "Sect configured and placed features must decode into the live dynamic registries");

        // The configured feature must have exactly two top-level keys: the sect_settlement type
        // and a config object with no entries. Any extra field fails.
        String configured = packagedResourceText(
                "data/teldavo_cultivation/worldgen/configured_feature/sect_settlement.json");
        helper.m_246336_(configured != null, "Sect configured feature must remain packaged");
        JsonObject configuredJson = JsonParser.parseString(configured).getAsJsonObject();
        helper.m_246336_(configuredJson.size() == 2
                        && "teldavo_cultivation:sect_settlement".equals(configuredJson.get("type").getAsString())
                        && configuredJson.getAsJsonObject("config").size() == 0,
                "Sect configured feature must retain its exact empty configuration");

        // The placed feature must have exactly two keys and exactly three placement steps in
        // order. exactPlacement also rejects extra keys on each step, so adding a rarity or count
        // modifier fails here.
        String placed = packagedResourceText(
                "data/teldavo_cultivation/worldgen/placed_feature/sect_settlement.json");
        helper.m_246336_(placed != null, "Sect placed feature must remain packaged");
        JsonObject placedJson = JsonParser.parseString(placed).getAsJsonObject();
        JsonArray placement = placedJson.getAsJsonArray("placement");
        helper.m_246336_(placedJson.size() == 2
                        && "teldavo_cultivation:sect_settlement".equals(placedJson.get("feature").getAsString())
                        && placement.size() == 3
                        && exactPlacement(placement.get(0).getAsJsonObject(), "minecraft:in_square", null)
                        && exactPlacement(placement.get(1).getAsJsonObject(), "minecraft:heightmap", "WORLD_SURFACE_WG")
                        && exactPlacement(placement.get(2).getAsJsonObject(), "minecraft:biome", null),
                "Sect placement must remain in_square -> WORLD_SURFACE_WG heightmap -> biome, "
                        + "without rarity/count modifiers");

        // The biome modifier must have exactly four keys and add only the sect settlement feature
        // to Overworld biomes at the top_layer_modification step.
        String biomeModifier = packagedResourceText(
                "data/teldavo_cultivation/forge/biome_modifier/add_sect_settlements.json");
        helper.m_246336_(biomeModifier != null, "Sect biome modifier must remain packaged");
        JsonObject modifierJson = JsonParser.parseString(biomeModifier).getAsJsonObject();
        JsonArray features = modifierJson.getAsJsonArray("features");
        helper.m_246336_(modifierJson.size() == 4
                        && "forge:add_features".equals(modifierJson.get("type").getAsString())
                        && "#minecraft:is_overworld".equals(modifierJson.get("biomes").getAsString())
                        && features.size() == 1
                        && "teldavo_cultivation:sect_settlement".equals(features.get(0).getAsString())
                        && "top_layer_modification".equals(modifierJson.get("step").getAsString()),
                "Sect biome modifier must retain its exact Overworld add_features injection");

        // Violations are checked separately so a missing or unreadable class is reported by name
        // before the call-chain flags, which would all read false.
        SectProductionAudit productionAudit = inspectSectProduction();
        helper.m_246336_(productionAudit.violations().isEmpty(),
                "Sect production bytecode could not be inspected: "
                        + String.join(", ", productionAudit.violations()));
        helper.m_246336_(productionAudit.placeDelegatesToInternal()
                        && productionAudit.deferredTaskCallsFillContainers()
                        && productionAudit.fillContainersCallsSectLoot()
                        && productionAudit.treasureHelperCallsRegister()
                        && productionAudit.treasureHelperCallsFill()
                        && productionAudit.deferredTaskCallsTreasureHelper()
                        && productionAudit.backfillCallsTreasureHelper(),
                "Sect placement must still reach the production sect-container loot helper");

        // After the static checks, one real fill on an empty chest confirms the production loot
        // path still produces allowed items.
        BlockPos chestPos = helper.m_177449_(new BlockPos(4, 3, 4));
        placeContainer(level, chestPos, Blocks.f_50087_.m_49966_());
        RandomizableContainerBlockEntity chest = containerAt(
                helper, level, chestPos, "preserved sect loot chest");
        CultivationChestLoot.fillSectContainer(chest, RandomSource.m_216335_(81341L));
        helper.m_246336_(occupiedSlots(chest) > 0,
                "Preserved sect production loot path must still fill an empty container");
        assertNoForbiddenNaturalLoot(helper, chest, "preserved production chest");
        helper.m_177412_();
    }

    /**
     * With radius 72 and margin 10, each planned post must be at least 82 blocks from the centre
     * on the XZ plane and on the lower-Z side. For example, dx = 0 and dz = -82 gives 6724, which
     * exactly meets 82 squared.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void receptionGuardPostsStayOutsideArrayRadius(GameTestHelper helper) {
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        int radius = 72;
        int expectedMargin = 10;
        List<BlockPos> posts = com.teldavo.cultivation.worldgen.SectSettlementFeature
                .plannedReceptionGuardPositionsForTest(914021L, center, radius);

        helper.m_246336_(posts.size() == 2,
                "A protected generated sect should plan two reception guard posts");
        helper.m_246336_(!posts.get(0).equals(posts.get(1)),
                "Reception guard posts should be distinct");
        for (BlockPos post : posts) {
            // Differences are widened to long before squaring, so the squared distances cannot
            // overflow int even for far-apart positions.
            long dx = (long) post.m_123341_() - center.m_123341_();
            long dz = (long) post.m_123343_() - center.m_123343_();
            long required = radius + expectedMargin;
            helper.m_246336_(dx * dx + dz * dz >= required * required,
                    "Reception guard post should be outside the sect protection radius");
            helper.m_246336_(post.m_123343_() < center.m_123343_(),
                    "Reception guard post should be placed in front of the main north-facing gate");
        }
        helper.m_177412_();
    }

    /**
     * Two generated sects with cores are registered, one with the protection flag and one without.
     * Lookup by core must return the protected record by reference and null for the unprotected
     * one, and also null for a position with no core.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedSectCoreLookupRequiresProtectionArray(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos generatedCore = helper.m_177449_(new BlockPos(5, 3, 5));
        BlockPos generatedCenter = helper.m_177449_(new BlockPos(5, 3, 19));
        SectSavedData.SectRecord protectedSect = data.getOrCreateGeneratedSect(
                level, 7781L, generatedCenter, true, 64);
        data.registerCore(protectedSect.id, generatedCore, 64);

        BlockPos nonArrayCore = helper.m_177449_(new BlockPos(11, 3, 5));
        BlockPos nonArrayCenter = helper.m_177449_(new BlockPos(11, 3, 19));
        SectSavedData.SectRecord nonArraySect = data.getOrCreateGeneratedSect(
                level, 7782L, nonArrayCenter, false, 64);
        data.registerCore(nonArraySect.id, nonArrayCore, 64);

        helper.m_246336_(data.findGeneratedSectByCore(level, generatedCore) == protectedSect,
                "Generated sect lookup should find a protected generated sect core");
        helper.m_246336_(data.findGeneratedSectByCore(level, nonArrayCore) == null,
                "Generated sect lookup should ignore generated sects without protection arrays");
        helper.m_246336_(data.findGeneratedSectByCore(level, helper.m_177449_(new BlockPos(15, 3, 5))) == null,
                "Generated sect lookup should ignore unknown cores, including player-built arrays");
        helper.m_177412_();
    }

    /**
     * Writes the block at pos.m_7495_() first and the container state second, both with flag 2, so
     * every test container is built the same way.
     */
    private static void placeContainer(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * The cast runs after the type check. A null block entity fails that check, and since casting
     * null is allowed, it comes back as null.
     */
    private static RandomizableContainerBlockEntity containerAt(GameTestHelper helper, ServerLevel level, BlockPos pos,
                                                                String label) {
        BlockEntity blockEntity = level.m_7702_(pos);
        helper.m_246336_(blockEntity instanceof RandomizableContainerBlockEntity,
                "Expected " + label + " to have a randomizable container block entity");
        return (RandomizableContainerBlockEntity) blockEntity;
    }

    /**
     * Counts occupied slots across the container's full size, so 0 means the container holds
     * nothing at all.
     */
    private static int occupiedSlots(RandomizableContainerBlockEntity container) {
        int occupied = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (!container.m_8020_(slot).m_41619_()) {
                occupied++;
            }
        }
        return occupied;
    }

    /**
     * A resource counts as present only when its text can be read. A read failure is therefore
     * treated as absent.
     */
    private static boolean packagedResourceExists(String path) {
        return packagedResourceText(path) != null;
    }

    /**
     * Reads the whole resource as UTF-8. It returns null when the class loader has no such
     * resource, and also on IOException. try-with-resources accepts a null stream and simply skips
     * close.
     */
    private static String packagedResourceText(String path) {
        try (InputStream stream = CultivationChestLootGameTests.class.getClassLoader().getResourceAsStream(path)) {
            return stream == null ? null : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * With a null heightmap, the entry must hold only its type key. Otherwise it must hold exactly
     * type and a matching heightmap. For example, a biome step with any extra key fails. A missing
     * type key throws rather than returning false.
     */
    private static boolean exactPlacement(JsonObject entry, String type, String heightmap) {
        if (!type.equals(entry.get("type").getAsString())) {
            return false;
        }
        if (heightmap == null) {
            return entry.size() == 1;
        }
        return entry.size() == 2 && heightmap.equals(entry.get("heightmap").getAsString());
    }

    /**
     * Each flag is a one-element array because the lambdas can only capture effectively final
     * locals but must still set values. Flags only move from false to true, and they are set when
     * the calling method name, the owner class suffix and the invoked name all match. Two passes
     * cover the feature class and its nested deferred task class.
     */
    private static SectProductionAudit inspectSectProduction() {
        List<String> violations = new ArrayList<>();
        boolean[] placeDelegates = {false};
        boolean[] deferredFills = {false};
        boolean[] fillCallsLoot = {false};
        boolean[] sparseFillCallsLoot = {false};
        boolean[] treasureRegisters = {false};
        boolean[] treasureFills = {false};
        boolean[] deferredCallsTreasure = {false};
        boolean[] backfillCallsTreasure = {false};
        inspectClass(SectSettlementFeature.class.getName().replace('.', '/') + ".class", violations,
                (methodName, methodDescriptor, owner, invokedName) -> {
                    if ("place".equals(methodName)
                            && owner.endsWith("/SectSettlementFeature")
                            && "placeInternal".equals(invokedName)) {
                        placeDelegates[0] = true;
                    } else if ("fillSectContainers".equals(methodName)
                            && owner.endsWith("/CultivationChestLoot")
                            && "fillSectContainer".equals(invokedName)) {
                        fillCallsLoot[0] = true;
                        // A caller descriptor containing a List parameter marks the list-taking
                        // fillSectContainers overload. This is what tells the sparse pavilion fill
                        // apart from the whole-bounds fill.
                        if (methodDescriptor.contains("Ljava/util/List;")) {
                            sparseFillCallsLoot[0] = true;
                        }
                    } else if ("initializeTreasurePavilionContainers".equals(methodName)
                            && owner.endsWith("/SectSettlementFeature")
                            && "registerTreasuryContainers".equals(invokedName)) {
                        treasureRegisters[0] = true;
                    } else if ("initializeTreasurePavilionContainers".equals(methodName)
                            && owner.endsWith("/SectSettlementFeature")
                            && "fillSectContainers".equals(invokedName)) {
                        treasureFills[0] = true;
                    } else if ("placeBackfillPiece".equals(methodName)
                            && owner.endsWith("/SectSettlementFeature")
                            && "initializeTreasurePavilionContainers".equals(invokedName)) {
                        backfillCallsTreasure[0] = true;
                    }
                });
        inspectClass(SectSettlementFeature.class.getName().replace('.', '/')
                + "$DeferredSectInitializationTask.class", violations,
                (methodName, methodDescriptor, owner, invokedName) -> {
                    if ("tryInitialize".equals(methodName)
                            && owner.endsWith("/SectSettlementFeature")
                            && "fillSectContainers".equals(invokedName)) {
                        deferredFills[0] = true;
                    } else if ("tryInitialize".equals(methodName)
                            && owner.endsWith("/SectSettlementFeature")
                            && "initializeTreasurePavilionContainers".equals(invokedName)) {
                        deferredCallsTreasure[0] = true;
                    }
                });
        return new SectProductionAudit(List.copyOf(violations), placeDelegates[0], deferredFills[0], fillCallsLoot[0],
                sparseFillCallsLoot[0], treasureRegisters[0], treasureFills[0], deferredCallsTreasure[0],
                backfillCallsTreasure[0]);
    }

    /**
     * Problems are recorded as violations, not thrown, so callers can report them together with
     * the flags. A missing resource is logged and skipped.
     */
    private static void inspectClass(String resource, List<String> violations,
                                     InvocationVisitor invocationVisitor) {
        ClassLoader loader = CultivationChestLootGameTests.class.getClassLoader();
        try (InputStream input = loader.getResourceAsStream(resource)) {
            if (input == null) {
                violations.add(resource + " missing");
                return;
            }
            // For each method in the class, a fresh MethodVisitor forwards every method-invocation
            // instruction, together with the enclosing method's name and descriptor, to the
            // callback. Debug info and frames are skipped because call matching does not need
            // them.
            new ClassReader(input).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String methodName, String descriptor,
                                                 String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String invokedName,
                                                    String invokedDescriptor, boolean isInterface) {
                            invocationVisitor.visit(methodName, descriptor, owner, invokedName);
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (IOException exception) {
            violations.add(resource + " unreadable: " + exception.getMessage());
        }
    }

    /**
     * The callback receives the calling method's name and descriptor, then the invoked method's
     * owner in internal slash form and its name.
     */
    @FunctionalInterface
    private interface InvocationVisitor {
        void visit(String methodName, String methodDescriptor, String owner, String invokedName);
    }

    /**
     * Holds the audit result: the violation messages and one flag per expected production call
     * link, each true only if that call was found.
     */
    private record SectProductionAudit(List<String> violations, boolean placeDelegatesToInternal,
                                       boolean deferredTaskCallsFillContainers,
                                       boolean fillContainersCallsSectLoot,
                                       boolean sparseFillCallsSectLoot,
                                       boolean treasureHelperCallsRegister,
                                       boolean treasureHelperCallsFill,
                                       boolean deferredTaskCallsTreasureHelper,
                                       boolean backfillCallsTreasureHelper) {
    }

    /**
     * Every slot, empty ones included, is passed to the forbidden-stack check, and each failure
     * names the container and the offending stack.
     */
    private static void assertNoForbiddenNaturalLoot(GameTestHelper helper, RandomizableContainerBlockEntity container,
                                                     String label) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            helper.m_246336_(!CultivationRandomPools.isForbiddenNaturalLootStack(stack),
                    "Sect loot " + label + " should not contain forbidden natural loot: " + stack);
        }
    }

    /**
     * Only spells marked realm-automatic are checked. Spells with no registered book return null
     * and are skipped, since no such item can be in the candidates.
     */
    private static void assertNoRealmSpellBookCandidates(GameTestHelper helper,
                                                         List<net.minecraft.world.item.Item> candidates, String label) {
        for (Spell spell : Spell.values()) {
            if (CultivationRandomPools.isRealmAutomaticSpell(spell)) {
                net.minecraft.world.item.Item book = ModItems.spellBookItem(spell);
                if (book != null) {
                    helper.m_246336_(!candidates.contains(book),
                            label + " should not contain realm spell book " + spell.id());
                }
            }
        }
    }
}
