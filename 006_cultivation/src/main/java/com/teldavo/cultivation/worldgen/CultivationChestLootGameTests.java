/*
 * Game tests for the mod's natural sect loot. They fill real containers in a test level, sample
 * the loot generators over many seeded RandomSource instances to check item rates and tier
 * ordering, and check that removed non-sect worldgen content stays absent while the sect
 * settlement feature stays registered. The statistical tests derive one child RandomSource per
 * sample from a master seed, so each run replays the same sequence. A bytecode audit reads
 * SectSettlementFeature with ASM and records which of its methods call which helpers, so tests can
 * require that production paths still reach the loot code. Tests that create sect records with
 * createIsolatedGeneratedSectForGameTest remove them again in a finally block.
 */
package com.teldavo.cultivation.worldgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefiningBlueprintLootRules;
import com.teldavo.cultivation.cultivation.reroll.RerollPillRules;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.loot.ArrayItemTiers;
import com.teldavo.cultivation.loot.LifespanPillLootRules;
import com.teldavo.cultivation.loot.NaturalLootRarity;
import com.teldavo.cultivation.loot.SpellWheelExpansionLootRules;
import com.teldavo.cultivation.registry.ModFeatures;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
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
 * Holder class scanned for game tests under the teldavo_cultivation namespace. With template
 * prefixing turned off, each test names its structure template directly, here always
 * sect_cleanup_empty, instead of a name built from the class.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivationChestLootGameTests {
    /**
     * Only static test methods and static helpers live here, so no instance is ever needed.
     */
    private CultivationChestLootGameTests() {}

    /**
     * Fills four fresh containers with sect loot. Two empty ones must gain items, a container
     * holding one ordinary item must keep exactly that item, and a container holding an ordinary
     * item plus the origin reconfiguration token must end with only the ordinary item.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLootFillsOnlyEmptyChestsAndBarrels(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The four containers sit two blocks apart along x on one row, and each is fetched and
        // reported under its own label below.
        BlockPos chestPos = helper.m_177449_(new BlockPos(4, 3, 4));
        BlockPos barrelPos = helper.m_177449_(new BlockPos(6, 3, 4));
        BlockPos prefilledPos = helper.m_177449_(new BlockPos(8, 3, 4));
        BlockPos forbiddenPrefilledPos = helper.m_177449_(new BlockPos(10, 3, 4));

        placeContainer(level, chestPos, Blocks.f_50087_.m_49966_());
        placeContainer(level, barrelPos, Blocks.f_50618_.m_49966_());
        placeContainer(level, prefilledPos, Blocks.f_50087_.m_49966_());
        placeContainer(level, forbiddenPrefilledPos, Blocks.f_50618_.m_49966_());

        RandomizableContainerBlockEntity chest = containerAt(helper, level, chestPos, "empty chest");
        RandomizableContainerBlockEntity barrel = containerAt(helper, level, barrelPos, "empty barrel");
        RandomizableContainerBlockEntity prefilled = containerAt(helper, level, prefilledPos, "prefilled chest");
        RandomizableContainerBlockEntity forbiddenPrefilled = containerAt(helper, level, forbiddenPrefilledPos, "forbidden prefilled barrel");
        // Slot 0 of both prefilled containers gets the same ordinary item, so the later check can
        // compare by item. Slot 1 of the second gets the token, which the test expects
        // fillSectContainer to strip while leaving slot 0 alone.
        prefilled.m_6836_(0, new ItemStack(Items.f_42406_));
        forbiddenPrefilled.m_6836_(0, new ItemStack(Items.f_42406_));
        forbiddenPrefilled.m_6836_(1, new ItemStack(ModItems.ORIGIN_RECONFIGURATION_TOKEN.get()));

        // Each container gets its own fixed seed, so a failure reproduces with the same loot on
        // every run.
        CultivationChestLoot.fillSectContainer(chest, RandomSource.m_216335_(1001L));
        CultivationChestLoot.fillSectContainer(barrel, RandomSource.m_216335_(1002L));
        CultivationChestLoot.fillSectContainer(prefilled, RandomSource.m_216335_(1003L));
        CultivationChestLoot.fillSectContainer(forbiddenPrefilled, RandomSource.m_216335_(1004L));

        helper.m_246336_(occupiedSlots(chest) > 0, "Sect loot should fill an empty chest");
        helper.m_246336_(occupiedSlots(barrel) > 0, "Sect loot should fill an empty barrel");
        // Exactly one occupied slot shows that no loot was added on top of existing content, and
        // checking slot 0's item shows that the original stack is the one that survived.
        helper.m_246336_(occupiedSlots(prefilled) == 1 && prefilled.m_8020_(0).m_150930_(Items.f_42406_),
                "Sect loot should not overwrite a prefilled container");
        // For the barrel that held two stacks, one occupied slot plus an unchanged slot 0 means
        // the token in slot 1 was removed and nothing new was placed.
        helper.m_246336_(occupiedSlots(forbiddenPrefilled) == 1 && forbiddenPrefilled.m_8020_(0).m_150930_(Items.f_42406_),
                "Sect loot should remove forbidden prefilled items without overwriting safe content");

        // All four containers, including the two filled from scratch, are scanned slot by slot for
        // forbidden natural loot.
        assertNoForbiddenNaturalLoot(helper, chest, "empty chest");
        assertNoForbiddenNaturalLoot(helper, barrel, "empty barrel");
        assertNoForbiddenNaturalLoot(helper, prefilled, "prefilled chest");
        assertNoForbiddenNaturalLoot(helper, forbiddenPrefilled, "forbidden prefilled barrel");
        helper.m_177412_();
    }


    /**
     * Builds the T1 treasure pavilion's 89 container positions and checks five things.
     * Initialization must register all of them to an isolated sect but fill only one to three. The
     * selection helper must be deterministic and independent of input order. Ordinary sect
     * containers must get either items or the Lootr sect table. The production bytecode must keep
     * its fill and registration calls.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "treasuryGuardT1Batch", m_177042_ = 100)
    public static void t1TreasurePavilionUsesDeterministicSparseLootSubset(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos templateOrigin = helper.m_177449_(new BlockPos(2, 3, 2));
        // Rotation.NONE leaves template offsets unrotated, so the returned positions depend only
        // on the origin.
        List<BlockPos> candidates = SectSettlementFeature.treasurePavilionContainerPositionsForTest(
                level, templateOrigin, Rotation.NONE);
        // The distinct count catches duplicate positions that would otherwise make a list of 89
        // entries look complete.
        helper.m_246336_(candidates.size() == 89 && candidates.stream().distinct().count() == 89L,
                "T1 treasure-pavilion template must expose 89 unique chest/barrel positions");
        // Minimums start at the largest int and maximums at the smallest, so the first candidate
        // sets all six bounds. After the loop they form the smallest box enclosing every
        // candidate.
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
            // Each candidate gets the same block state the barrel fixture uses, so it holds a
            // container block entity before initialization runs.
            level.m_7731_(candidate, Blocks.f_50618_.m_49966_(), 2);
        }
        BoundingBox pavilionBounds = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
        SectSavedData data = SectSavedData.get(level);
        // The sect record is created just before the try and removed in the finally, so even a
        // failing check leaves no generated sect behind in the level's saved data.
        SectSavedData.SectRecord pavilionSect = data.createIsolatedGeneratedSectForGameTest(
                level, 6066734971342965068L, templateOrigin.m_7918_(9, 0, 7), false, 32);
        try {
            data.registerBuilding(pavilionSect.id, "treasure_pavilion", templateOrigin, 19, 15);
            SectSettlementFeature.initializeTreasurePavilionContainersForTest(
                    level, 6066734971342965844L, pavilionSect, pavilionBounds, templateOrigin, Rotation.NONE);
            // registered counts positions that the saved data attributes to this sect's treasury.
            // naturallyFilled counts positions whose container holds at least one stack. The loop
            // visits all 89 candidates for both counts.
            int registered = 0;
            int naturallyFilled = 0;
            for (BlockPos candidate : candidates) {
                if (pavilionSect.id.equals(data.treasurySectIdAt(level, candidate))) {
                    registered++;
                }
                naturallyFilled += occupiedSlots(containerAt(helper, level, candidate, "T1 physical pavilion container")) > 0 ? 1 : 0;
            }
            helper.m_246336_(registered == 89, "T1 initialization must register all 89 physical pavilion containers");
            // Registration must cover every container while natural fill must stay sparse. For
            // example, 89 registered with 2 filled passes, but 89 registered with 0 or 4 filled
            // fails.
            helper.m_246336_(naturallyFilled >= 1 && naturallyFilled <= 3,
                    "T1 initialization must put natural loot in only 1-3 of the 89 physical containers");
            long selectionSeed = 6066734988806930771L;
            // The seed is used twice in the same order and once with the candidates reversed, and
            // all three lists must be equal. Equality with the reversed input shows that selection
            // does not depend on the order candidates arrive in, such as chunk order.
            List<BlockPos> first = SectSettlementFeature.selectTreasurePavilionLootContainers(candidates, selectionSeed);
            List<BlockPos> replay = SectSettlementFeature.selectTreasurePavilionLootContainers(candidates, selectionSeed);
            List<BlockPos> reversed = new ArrayList<>(candidates);
            Collections.reverse(reversed);
            List<BlockPos> reversedReplay =
                    SectSettlementFeature.selectTreasurePavilionLootContainers(reversed, selectionSeed);
            helper.m_246336_(first.size() >= 1 && first.size() <= 3,
                    "T1 natural pavilion loot must select exactly 1-3 containers per whole building");
            helper.m_246336_(first.equals(replay) && first.equals(reversedReplay),
                    "T1 pavilion selection must replay independently of candidate/chunk order");
            helper.m_246336_(candidates.containsAll(first),
                    "T1 selected positions must remain a subset of all registered pavilion containers");
            // Four ordinary containers alternate between the two block states used above and sit
            // at x offsets 1, 3, 5 and 7 from a separate origin. The bounding box stretches 12, 9
            // and 10 blocks from that origin, which encloses all four.
            BlockPos ordinaryOrigin = templateOrigin.m_6630_(32);
            List<BlockPos> ordinary = List.of(
                    ordinaryOrigin.m_7918_(1, 0, 1), ordinaryOrigin.m_7918_(3, 0, 1),
                    ordinaryOrigin.m_7918_(5, 0, 1), ordinaryOrigin.m_7918_(7, 0, 1));
            placeContainer(level, ordinary.get(0), Blocks.f_50087_.m_49966_());
            placeContainer(level, ordinary.get(1), Blocks.f_50618_.m_49966_());
            placeContainer(level, ordinary.get(2), Blocks.f_50087_.m_49966_());
            placeContainer(level, ordinary.get(3), Blocks.f_50618_.m_49966_());
            BoundingBox ordinaryBounds = new BoundingBox(
                    ordinaryOrigin.m_123341_(), ordinaryOrigin.m_123342_(), ordinaryOrigin.m_123343_(),
                    ordinaryOrigin.m_123341_() + 12, ordinaryOrigin.m_123342_() + 9, ordinaryOrigin.m_123343_() + 10);
            SectSettlementFeature.fillOrdinarySectContainersForTest(
                    level, selectionSeed, ordinaryBounds, ordinaryOrigin);
            for (int index = 0; index < ordinary.size(); index++) {
                RandomizableContainerBlockEntity box = containerAt(
                        helper, level, ordinary.get(index), "T1 ordinary sect container " + index);
                // When Lootr treats a container as personal, its loot is deferred. In that case
                // the check reads the LootTable string from the tag returned by m_187482_ and
                // requires it to equal the sect profile table; otherwise the container must
                // already hold items.
                boolean personal = LootrCompat.personal(box);
                helper.m_246336_(personal
                                ? box.m_187482_().m_128461_("LootTable").equals(
                                LootrCompat.Profile.SECT.table.toString())
                                : occupiedSlots(box) > 0,
                        "T1 ordinary containers need either physical loot or the exact deferred Lootr sect table");
            }
            // The bytecode audit runs after the behaviour checks. It requires an empty violation
            // list and five call relations, including the sparse List overload of
            // fillSectContainers.
            SectProductionAudit audit = inspectSectProduction();
            helper.m_246336_(audit.violations().isEmpty()
                            && audit.deferredTaskCallsFillContainers()
                            && audit.fillContainersCallsSectLoot()
                            && audit.sparseFillCallsSectLoot()
                            && audit.treasureHelperCallsRegister()
                            && audit.treasureHelperCallsFill(),
                    "T1 must preserve generic-fill and treasure register/fill ASM call pairing");
            helper.m_177412_();
        } finally {
            data.removeGeneratedSectRecordForGameTest(pavilionSect.id);
        }
    }

    /**
     * Samples 4096 sect chests. None may be empty, none may contain forbidden items, and the
     * fraction of chests with at least one refining material must stay within 0.015 of the
     * configured chance.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "npcGrandBatchN3Batch", m_177042_ = 100)
    public static void n3SectLootNeverEmptyAndMaterialRateMatchesGate(GameTestHelper helper) {
        int samples = 4096;
        int empty = 0;
        int materialHits = 0;
        // A master random hands out one long per sample, and each chest gets a fresh RandomSource
        // seeded from it. Sample n therefore always sees the same seed, however much randomness
        // earlier samples consumed.
        RandomSource seeds = RandomSource.m_216335_(5634952301350572884L);
        for (int sample = 0; sample < samples; sample++) {
            List<ItemStack> stacks = CultivationChestLoot.createSectLoot(RandomSource.m_216335_(seeds.m_188505_()));
            if (stacks.isEmpty()) {
                empty++;
            }
            boolean materialFound = false;
            for (ItemStack stack : stacks) {
                helper.m_246336_(!CultivationRandomPools.isForbiddenNaturalLootStack(stack),
                        "N3 generated sect loot must never contain forbidden natural loot");
                // A chest counts once however many material stacks it holds, so the observed rate
                // is per chest, matching the per-chest chance it is compared with.
                materialFound |= CultivationRandomPools.isRefiningMaterial(stack);
            }
            if (materialFound) {
                materialHits++;
            }
        }
        double observedRate = (double) materialHits / (double) samples;
        // The pool reports a percentage, and dividing by 100 turns it into a fraction. With 4096
        // samples, the 0.015 tolerance is about 61 chests either way.
        double expectedRate = CultivationRandomPools.chestRefiningMaterialChancePercent() / 100.0;
        helper.m_246336_(empty == 0,
                "N3 sect loot postcondition must produce zero empty containers across " + samples + " seeds");
        helper.m_246336_(Math.abs(observedRate - expectedRate) <= 0.015,
                "N3 chest refining-material rate drifted: expected=" + expectedRate + " observed=" + observedRate);
        TeldavoCultivationMod.LOGGER.info("N3_CHEST_EMPTY_GATE samples={} empty={} materialHits={} materialRate={}",
                samples, empty, materialHits, observedRate);
        helper.m_177412_();
    }

    /**
     * Checks the five-tier chest distribution in two ways. First, the standalone tier picker is
     * drawn 200,000 times and compared with the configured weights. Then the items that
     * createSectLoot actually produces over 40,000 chests are classified by tier. Along the way,
     * every tier must have non-empty pools, each item must belong to exactly one tier, and the
     * four equipment categories must be disjoint and consistent with artifact tiers.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "npcGrandBatchN3Batch", m_177042_ = 100)
    public static void n3ChestTierDistributionMatchesFiveTierGate(GameTestHelper helper) {
        int samples = 200_000;
        // counts is indexed by ItemTier ordinal, so the strict-decrease loop below assumes
        // ordinals run from the commonest tier to the rarest.
        int[] counts = new int[ItemTier.values().length];
        // Identity map from each item to the first tier it was seen under, filled across all tiers
        // and categories. It is reused later to classify stacks from real chest generation.
        Map<Item, ItemTier> tierAuthority = new IdentityHashMap<>();
        RandomSource random = RandomSource.m_216335_(5634952374381793875L);
        for (int sample = 0; sample < samples; sample++) {
            counts[CultivationChestLoot.pickTierForDistributionTest(random).ordinal()]++;
        }
        for (ItemTier tier : ItemTier.values()) {
            double observed = counts[tier.ordinal()] / (double) samples;
            // Weights are percentages. With 200,000 draws, the 0.003 tolerance allows about 600
            // draws of drift per tier.
            double expected = CultivationRandomPools.chestLootTierWeight(tier) / 100.0;
            helper.m_246336_(Math.abs(observed - expected) <= 0.003,
                    "N3 chest tier distribution drifted for " + tier.id()
                            + ": expected=" + expected + " observed=" + observed);
            helper.m_246336_(!CultivationRandomPools.weaponsForTier(tier).isEmpty(),
                    "N3 weapon pool must cover tier " + tier.id());
            helper.m_246336_(!CultivationRandomPools.armorItemsForTier(tier).isEmpty(),
                    "N3 armor pool must cover tier " + tier.id());
            helper.m_246336_(!CultivationRandomPools.treasureItemsForTier(tier).isEmpty(),
                    "N3 treasure pool must cover tier " + tier.id());
            helper.m_246336_(!CultivationRandomPools.accessoryItemsForTier(tier).isEmpty(),
                    "N3 accessory pool must cover tier " + tier.id());
            // PillTier.valueOf is called with the ItemTier constant name, so both enums must share
            // constant names. A missing name would throw IllegalArgumentException rather than fail
            // the check.
            helper.m_246336_(!CultivationRandomPools.pillsForTier(PillTier.valueOf(tier.name())).isEmpty(),
                    "N3 pill pool must cover tier " + tier.id());
            for (List<Item> category : List.of(
                    CultivationRandomPools.techniqueBookItemsForTier(tier),
                    CultivationRandomPools.spellBookItemsForTier(tier),
                    CultivationRandomPools.weaponsForTier(tier),
                    CultivationRandomPools.armorItemsForTier(tier),
                    CultivationRandomPools.treasureItemsForTier(tier),
                    CultivationRandomPools.accessoryItemsForTier(tier),
                    CultivationRandomPools.storageBagItemsForTier(tier),
                    CultivationRandomPools.pillsForTier(PillTier.valueOf(tier.name())),
                    CultivationRandomPools.beastManualItemsForTier(tier),
                    CultivationRandomPools.demonBloodSpellBookItemsForTier(tier),
                    ArrayItemTiers.itemsForTier(tier),
                    CultivationChestLoot.talismanBrushItemsForTier(tier))) {
                for (Item item : category) {
                    // putIfAbsent returns the earlier tier if the item was already recorded. An
                    // item listed under two different tiers therefore fails, while the same item
                    // repeated under one tier passes.
                    ItemTier previous = tierAuthority.putIfAbsent(item, tier);
                    helper.m_246336_(previous == null || previous == tier,
                            "N3 tiered loot item must have one stable tier authority");
                }
            }
            // Equipment categories must match the artifact tier metadata and never overlap.
            Set<Item> disjoint = new HashSet<>();
            // The disjoint set is rebuilt for each tier, so overlap is checked only among
            // categories of the same tier; duplicates across tiers are caught by tierAuthority
            // instead.
            for (List<Item> category : List.of(
                    CultivationRandomPools.weaponsForTier(tier),
                    CultivationRandomPools.armorItemsForTier(tier),
                    CultivationRandomPools.treasureItemsForTier(tier),
                    CultivationRandomPools.accessoryItemsForTier(tier))) {
                for (Item item : category) {
                    helper.m_246336_(ArtifactUpgradeRegistry.tierOf(item) == tier,
                            "N3 production category metadata must match artifact tier " + tier.id());
                    helper.m_246336_(disjoint.add(item),
                            "N3 weapon/armor/treasure/accessory categories must be disjoint");
                    helper.m_246336_(!CultivationRandomPools.isForbiddenNaturalLootItem(item),
                            "N3 tiered chest categories must exclude forbidden natural loot");
                }
            }
        }
        // Quality becomes strictly rarer per tier.
        for (int index = 1; index < counts.length; index++) {
            // The comparison is strict. Counts of 90,000, 60,000, 35,000, 12,000 and 3,000 pass,
            // but any two equal neighbours fail.
            helper.m_246336_(counts[index - 1] > counts[index],
                    "N3 chest tiers must become strictly rarer at every higher tier");
        }
        // The production path must consume the tiered categories, not only the
        // standalone distribution helper.
        int actualChestSamples = 40_000;
        int[] actualCounts = new int[ItemTier.values().length];
        int actualTieredStacks = 0;
        RandomSource actualRandom = RandomSource.m_216335_(5634952292677735745L);
        for (int sample = 0; sample < actualChestSamples; sample++) {
            // Stacks whose item is in no tiered pool are skipped, so both the tier counts and the
            // 0.78 share cover only tiered outputs.
            for (ItemStack stack : CultivationChestLoot.createSectLoot(
                    RandomSource.m_216335_(actualRandom.m_188505_()))) {
                ItemTier tier = tierAuthority.get(stack.m_41720_());
                if (tier == null) {
                    continue;
                }
                actualCounts[tier.ordinal()]++;
                actualTieredStacks++;
            }
        }
        // On average at least one tiered stack per two chests must appear; fewer means the
        // production path is not using the tiered categories.
        helper.m_246336_(actualTieredStacks >= actualChestSamples / 2,
                "N3 actual sect-chest generation must exercise the tiered category pipeline");
        // If no tiered stack were found, this division would give NaN, and NaN compared with 0.78
        // is false, so the check below fails instead of passing silently.
        double actualLowMidRate =
                (actualCounts[ItemTier.LOW.ordinal()] + actualCounts[ItemTier.MID.ordinal()]) / (double)
                        actualTieredStacks;
        helper.m_246336_(actualLowMidRate >= 0.78,
                "N3 actual sect-chest tiered outputs must be dominated by low and mid tiers");
        for (int index = 1; index < actualCounts.length; index++) {
            helper.m_246336_(actualCounts[index - 1] > actualCounts[index],
                    "N3 actual sect-chest outputs must become strictly rarer at every higher tier");
        }
        TeldavoCultivationMod.LOGGER.info(
                "N3_CHEST_TIER_GATE samples={} low={} mid={} high={} supreme={} immortal={}",
                samples,
                counts[ItemTier.LOW.ordinal()], counts[ItemTier.MID.ordinal()],
                counts[ItemTier.HIGH.ordinal()], counts[ItemTier.SUPREME.ordinal()],
                counts[ItemTier.IMMORTAL.ordinal()]);
        TeldavoCultivationMod.LOGGER.info(
                "N3_CHEST_ACTUAL_TIER_GATE chests={} tieredStacks={} low={} mid={} high={} supreme={} immortal={} lowMidRate={}",
                actualChestSamples, actualTieredStacks,
                actualCounts[ItemTier.LOW.ordinal()], actualCounts[ItemTier.MID.ordinal()],
                actualCounts[ItemTier.HIGH.ordinal()], actualCounts[ItemTier.SUPREME.ordinal()],
                actualCounts[ItemTier.IMMORTAL.ordinal()], actualLowMidRate);
        helper.m_177412_();
    }

    /**
     * Audits the treasure-pavilion call paths, then fills one registered chest. Its contents must
     * be visible and a one-shot receipt must be stored. Treasury projection and replayed fills
     * must never alter or restock it, and the receipt must survive a save and reload through
     * block-entity NBT.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "npcGrandBatchN3Batch", m_177042_ = 100)
    public static void n3TreasurePavilionPhysicalLootIsVisibleAndDoesNotRestock(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        SectProductionAudit audit = inspectSectProduction();
        helper.m_246336_(audit.violations().isEmpty()
                        && audit.treasureHelperCallsRegister()
                        && audit.treasureHelperCallsFill()
                        && audit.deferredTaskCallsTreasureHelper()
                        && audit.backfillCallsTreasureHelper(),
                "N3 production paths must pair treasure-pavilion registration with physical loot fill");

        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 12));
        BlockPos chestPos = helper.m_177449_(new BlockPos(8, 3, 6));
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                level, 5634952374532784467L, center, true, 32);
        try {
            placeContainer(level, chestPos, Blocks.f_50087_.m_49966_());
            RandomizableContainerBlockEntity physical = containerAt(
                    helper, level, chestPos, "N3 treasure-pavilion chest");
            helper.m_246336_(data.registerTreasuryContainer(sect.id, chestPos),
                    "N3 fixture must register one treasure-pavilion chest");
            CultivationChestLoot.fillSectContainer(physical, RandomSource.m_216335_(22011532578606932L));
            helper.m_246336_(occupiedSlots(physical) > 0,
                    "N3 treasure-pavilion initialization must fill the player-visible physical chest");
            helper.m_246336_(CultivationChestLoot.isSectLootInitializedForTest(physical),
                    "N3 treasure-pavilion fill must persist its one-shot initialization receipt");
            assertNoForbiddenNaturalLoot(helper, physical, "N3 treasure-pavilion chest");

            // A per-slot snapshot of the first fill, taken before projection and replay, is the
            // baseline that later slots are compared against with ItemStack.m_41728_.
            ItemStack[] firstFill = new ItemStack[physical.m_6643_()];
            for (int slot = 0; slot < firstFill.length; slot++) {
                firstFill[slot] = physical.m_8020_(slot).m_41777_();
            }
            // projectTreasury is the treasury compatibility projection, and every slot must still
            // equal the snapshot after it runs.
            data.projectTreasury(level, sect.id);
            for (int slot = 0; slot < firstFill.length; slot++) {
                helper.m_246336_(ItemStack.m_41728_(firstFill[slot], physical.m_8020_(slot)),
                        "N3 Treasury compatibility projection must not erase visible chest loot");
            }
            // A different seed here would produce different loot if the fill ran again, so equal
            // slots show that the receipt stopped the second fill.
            CultivationChestLoot.fillSectContainer(physical, RandomSource.m_216335_(22011532678615116L));
            for (int slot = 0; slot < firstFill.length; slot++) {
                helper.m_246336_(ItemStack.m_41728_(firstFill[slot], physical.m_8020_(slot)),
                        "N3 initialization replay must preserve an already-filled chest");
            }

            // The tag from m_187480_ is passed to BlockEntity.m_155241_ together with the chest's
            // own block state to build a separate block entity. The NBT round trip is tested
            // without touching the live chest.
            CompoundTag savedContainer = physical.m_187480_();
            BlockEntity loadedBlockEntity =
                    BlockEntity.m_155241_(chestPos, physical.m_58900_(), savedContainer);
            helper.m_246336_(loadedBlockEntity instanceof RandomizableContainerBlockEntity,
                    "N3 must reload the initialized physical chest from its saved block-entity NBT");
            RandomizableContainerBlockEntity reloaded = (RandomizableContainerBlockEntity) loadedBlockEntity;
            helper.m_246336_(CultivationChestLoot.isSectLootInitializedForTest(reloaded),
                    "N3 one-shot initialization receipt must survive block-entity NBT reload");
            // After this call puts the reloaded copy into the looted state, a replay fill must
            // leave it in that state. The receipt read back from NBT, not anything held by the
            // live chest, therefore has to block the refill.
            reloaded.m_6211_();
            CultivationChestLoot.fillSectContainer(reloaded, RandomSource.m_216335_(22011532611310668L));
            helper.m_246336_(reloaded.m_7983_(),
                    "N3 NBT-reloaded looted chest must not be refilled by initialization replay");

            // The live chest goes through the same looted-then-replayed sequence and then one more
            // treasury projection, and it must stay in the looted state each time.
            physical.m_6211_();
            CultivationChestLoot.fillSectContainer(physical, RandomSource.m_216335_(5634952365725668685L));
            helper.m_246336_(physical.m_7983_(),
                    "N3 deferred initialization replay must not restock a legitimately looted chest");
            data.projectTreasury(level, sect.id);
            helper.m_246336_(physical.m_7983_(),
                    "N3 compatibility projection must not restock a chest after legitimate looting");
            // The log line records how many slots the first fill occupied and how many are
            // occupied after looting.
            TeldavoCultivationMod.LOGGER.info(
                    "N3_TREASURE_PAVILION_GATE firstFillSlots={} replayPreserved=true receiptReloaded=true lootedRestockSlots={}",
                    Arrays.stream(firstFill).filter(stack -> !stack.m_41619_()).count(),
                    occupiedSlots(physical));
            helper.m_177412_();
        } finally {
            data.removeGeneratedSectRecordForGameTest(sect.id);
        }
    }

    /**
     * Checks the candidate list used by sect loot. It must include one storage bag per tier, three
     * utility spell books and the gourd, and it must offer no realm-automatic spell book.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void sectLootCandidatesIncludeStorageBagsAndUtilitySpellBooks(GameTestHelper helper) {
        List<Item> candidates = CultivationChestLoot.cultivationCandidateItemsForTest();
        for (ItemTier tier : ItemTier.values()) {
            Item bag = CultivationRandomPools.storageBagItemForTier(tier);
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

    @GameTest(m_177043_ = "pillBatchP1Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void p1SectLootCandidatePoolContainsAllThirtyFivePills(GameTestHelper helper) {
        List<Item> candidates = CultivationChestLoot.cultivationCandidateItemsForTest();
        // The 35 pills are seven pill families times five tiers, listed family by family from LOW
        // to IMMORTAL. The size check guards the fixture itself against a dropped or duplicated
        // entry.
        List<Item> p1Pills = List.of(
                ModItems.PILL_BODY_FORGING_LOW.get(), ModItems.PILL_BODY_FORGING_MID.get(), ModItems.PILL_BODY_FORGING_HIGH.get(), ModItems.PILL_BODY_FORGING_SUPREME.get(), ModItems.PILL_BODY_FORGING_IMMORTAL.get(),
                ModItems.PILL_SINEW_LOW.get(), ModItems.PILL_SINEW_MID.get(), ModItems.PILL_SINEW_HIGH.get(), ModItems.PILL_SINEW_SUPREME.get(), ModItems.PILL_SINEW_IMMORTAL.get(),
                ModItems.PILL_LIGHTNESS_LOW.get(), ModItems.PILL_LIGHTNESS_MID.get(), ModItems.PILL_LIGHTNESS_HIGH.get(), ModItems.PILL_LIGHTNESS_SUPREME.get(), ModItems.PILL_LIGHTNESS_IMMORTAL.get(),
                ModItems.PILL_SPELL_NURTURE_LOW.get(), ModItems.PILL_SPELL_NURTURE_MID.get(), ModItems.PILL_SPELL_NURTURE_HIGH.get(), ModItems.PILL_SPELL_NURTURE_SUPREME.get(), ModItems.PILL_SPELL_NURTURE_IMMORTAL.get(),
                ModItems.PILL_SEA_EXPANSION_LOW.get(), ModItems.PILL_SEA_EXPANSION_MID.get(), ModItems.PILL_SEA_EXPANSION_HIGH.get(), ModItems.PILL_SEA_EXPANSION_SUPREME.get(), ModItems.PILL_SEA_EXPANSION_IMMORTAL.get(),
                ModItems.PILL_ZHENYUAN_LOW.get(), ModItems.PILL_ZHENYUAN_MID.get(), ModItems.PILL_ZHENYUAN_HIGH.get(), ModItems.PILL_ZHENYUAN_SUPREME.get(), ModItems.PILL_ZHENYUAN_IMMORTAL.get(),
                ModItems.PILL_QI_SPRING_LOW.get(), ModItems.PILL_QI_SPRING_MID.get(), ModItems.PILL_QI_SPRING_HIGH.get(), ModItems.PILL_QI_SPRING_SUPREME.get(), ModItems.PILL_QI_SPRING_IMMORTAL.get());
        helper.m_246336_(p1Pills.size() == 35, "P1 chest audit fixture must enumerate exactly 35 pills");
        for (Item pill : p1Pills) {
            helper.m_246336_(candidates.contains(pill), "Sect loot dynamic pill pool must contain " + ForgeRegistries.ITEMS.getKey(pill));
        }
        helper.m_177412_();
    }

    @GameTest(m_177043_ = "runeInsightBatch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void sectLootCandidatePoolContainsAllElevenRuneInsights(GameTestHelper helper) {
        List<Item> candidates = CultivationChestLoot.cultivationCandidateItemsForTest();
        // The test checks both the number of registered rune insight manuals and the pool
        // membership of each one. Registering a twelfth manual fails here until the expected count
        // is updated.
        helper.m_246336_(ModItems.RUNE_INSIGHT_ITEMS.size() == 11,
                "The Rune Insight family must register exactly eleven manuals");
        for (RegistryObject<Item> manual : ModItems.RUNE_INSIGHT_ITEMS) {
            helper.m_246336_(candidates.contains(manual.get()),
                    "Sect loot pool must contain " + ForgeRegistries.ITEMS.getKey(manual.get()));
        }
        helper.m_177412_();
    }

    /**
     * Requires exactly five refining blueprints in the candidate pool, none of them on the
     * forbidden list. It then samples 40,000 sect chests: at most one blueprint may land per
     * chest, the per-chest rate must match the fixed expected value, every blueprint must appear,
     * and chests with a blueprint must hold ten stacks or fewer.
     */
    @GameTest(m_177043_ = "refiningBlueprint1619Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLootRollsEveryRefiningBlueprintAtItsSingleRollRate(GameTestHelper helper) {
        List<Item> candidates = CultivationChestLoot.cultivationCandidateItemsForTest();
        List<Item> blueprints = RefiningBlueprintLootRules.blueprintItems();
        helper.m_246336_(blueprints.size() == 5, "Exactly five refining blueprints must be rollable");
        for (Item blueprint : blueprints) {
            helper.m_246336_(candidates.contains(blueprint),
                    "Sect loot pool must contain " + ForgeRegistries.ITEMS.getKey(blueprint));
            helper.m_246336_(!CultivationRandomPools.isForbiddenNaturalLootItem(blueprint),
                    "Blueprints must not be on the forbidden natural-loot list");
        }
        int samples = 40_000;
        int chestsWithBlueprint = 0;
        int maxStacks = 0;
        Map<Item, Integer> perBlueprint = new IdentityHashMap<>();
        RandomSource seeds = RandomSource.m_216335_(370782697L);
        for (int sample = 0; sample < samples; sample++) {
            List<ItemStack> stacks = CultivationChestLoot.createSectLoot(RandomSource.m_216335_(seeds.m_188505_()));
            int inThisChest = 0;
            for (ItemStack stack : stacks) {
                if (blueprints.contains(stack.m_41720_())) {
                    // Items are summed rather than stacks counted, so a single stack of two
                    // blueprints would also fail the at-most-one check.
                    inThisChest += stack.m_41613_();
                    perBlueprint.merge(stack.m_41720_(), 1, Integer::sum);
                }
            }
            helper.m_246336_(inThisChest <= 1,
                    "A single roll can add at most one blueprint per chest");
            if (inThisChest > 0) {
                chestsWithBlueprint++;
                // maxStacks is taken only over chests that received a blueprint, so it bounds
                // chest size at the point where the tail roll adds its item.
                maxStacks = Math.max(maxStacks, stacks.size());
            }
        }
        double rate = (double) chestsWithBlueprint / samples;
        // The 0.004 tolerance over 40,000 chests allows about 160 chests of drift around the
        // expected rate.
        helper.m_246336_(Math.abs(rate - 0.020999999999999998) <= 0.004,
                "Sect chest blueprint rate drifted: observed=" + rate + " hits=" + chestsWithBlueprint);
        helper.m_246336_(perBlueprint.size() == 5,
                "Every blueprint must appear in 40k chests: " + perBlueprint.size());
        helper.m_246336_(maxStacks <= 10,
                "The tail blueprint roll must never push sect loot past 10 stacks: " + maxStacks);
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS sectlootrollseveryrefiningblueprintatitssinglerollrate rate={} maxStacks={}",
                rate, maxStacks);
        helper.m_177412_();
    }

    /**
     * Uses the same sampling scheme for the nine lifespan pills, which must be in the natural
     * candidate set. The per-chest pill rate must match the declared total chance, the earlier
     * blueprint roll must keep its rate, each of the first five pills must appear, and pills may
     * land only in chests of ten stacks or fewer.
     */
    @GameTest(m_177043_ = "lifespanPills1622Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLootRollsLifespanPillsAfterTheBlueprintRoll(GameTestHelper helper) {
        List<Item> pills = LifespanPillLootRules.chestItems();
        List<Item> natural = CultivationChestLoot.naturalCandidateItems();
        helper.m_246336_(pills.size() == 9 && natural.containsAll(pills),
                "Nine lifespan pills must be in the chest natural-source set");
        int samples = 40_000;
        int chestsWithPill = 0;
        int chestsWithBlueprint = 0;
        int maxStacks = 0;
        Map<Item, Integer> perPill = new IdentityHashMap<>();
        List<Item> blueprints = RefiningBlueprintLootRules.blueprintItems();
        RandomSource seeds = RandomSource.m_216335_(5942038103L);
        for (int sample = 0; sample < samples; sample++) {
            List<ItemStack> stacks = CultivationChestLoot.createSectLoot(RandomSource.m_216335_(seeds.m_188505_()));
            int inThisChest = 0;
            for (ItemStack stack : stacks) {
                if (pills.contains(stack.m_41720_())) {
                    inThisChest += stack.m_41613_();
                    perPill.merge(stack.m_41720_(), 1, Integer::sum);
                }
                // The blueprint roll ahead of the lifespan roll must keep its rate
                if (blueprints.contains(stack.m_41720_())) {
                    // This counts blueprint stacks rather than chests. The two agree because the
                    // blueprint test above requires at most one blueprint per chest.
                    chestsWithBlueprint++;
                }
            }
            helper.m_246336_(inThisChest <= 1,
                    "A single roll can add at most one lifespan pill per chest");
            if (inThisChest > 0) {
                chestsWithPill++;
                maxStacks = Math.max(maxStacks, stacks.size());
            }
        }
        double rate = (double) chestsWithPill / samples;
        helper.m_246336_(Math.abs(rate - LifespanPillLootRules.CHEST_TOTAL_CHANCE) <= 0.004,
                "Lifespan pill chest rate drifted: observed=" + rate + " hits=" + chestsWithPill);
        double blueprintRate = (double) chestsWithBlueprint / samples;
        helper.m_246336_(Math.abs(blueprintRate - 0.020999999999999998) <= 0.004,
                "The blueprint roll ahead of this one must keep its rate: observed=" + blueprintRate);
        // The first five entries of chestItems are taken to be the VERY_RARE pills, so this check
        // depends on that list's order. The remaining four pills are not required to appear.
        for (Item common : pills.subList(0, 5)) {
            helper.m_246336_(perPill.getOrDefault(common, 0) > 0,
                    "Every VERY_RARE lifespan pill must appear in 40k chests: "
                            + ForgeRegistries.ITEMS.getKey(common));
        }
        helper.m_246336_(maxStacks <= 10,
                "A lifespan pill only lands while the sect chest is under 10 stacks: " + maxStacks);
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS sectlootrollslifespanpillsaftertheblueprintroll rate={} maxStacks={}",
                rate, maxStacks);
        helper.m_177412_();
    }

    /**
     * Samples 30,000 rogue-cave loot sets through createLoot. The lifespan pill, refining
     * blueprint and reroll pill must each appear in their declared share of containers, within
     * 0.005, which is 150 containers either way.
     */
    @GameTest(m_177043_ = "lifespanPills1622Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void rogueCaveContainersRollTheTailItemsAtTheirDeclaredRates(GameTestHelper helper) {
        List<Item> pills = LifespanPillLootRules.chestItems();
        List<Item> blueprints = RefiningBlueprintLootRules.blueprintItems();
        List<Item> reroll = RerollPillRules.chestPillItems();
        int samples = 30_000;
        int withPill = 0;
        int withBlueprint = 0;
        int withReroll = 0;
        RandomSource seeds = RandomSource.m_216335_(371378814L);
        for (int sample = 0; sample < samples; sample++) {
            List<ItemStack> stacks = CultivationChestLoot.createLoot(
                    RandomSource.m_216335_(seeds.m_188505_()), CultivationChestLoot.LootScale.ROGUE_CAVE);
            // The flags are per container, so several matching stacks in one container count once
            // towards each rate.
            boolean pill = false;
            boolean blueprint = false;
            boolean rerollPill = false;
            for (ItemStack stack : stacks) {
                pill |= pills.contains(stack.m_41720_());
                blueprint |= blueprints.contains(stack.m_41720_());
                rerollPill |= reroll.contains(stack.m_41720_());
            }
            if (pill) {
                withPill++;
            }
            if (blueprint) {
                withBlueprint++;
            }
            if (rerollPill) {
                withReroll++;
            }
        }
        double pillRate = (double) withPill / samples;
        double blueprintRate = (double) withBlueprint / samples;
        double rerollRate = (double) withReroll / samples;
        helper.m_246336_(Math.abs(pillRate - LifespanPillLootRules.CHEST_TOTAL_CHANCE) <= 0.005
                        && Math.abs(blueprintRate - 0.020999999999999998) <= 0.005
                        && Math.abs(rerollRate - 0.036000000000000004) <= 0.005,
                "rogue cave tail rolls drifted: lifespan=" + pillRate
                        + " blueprint=" + blueprintRate + " reroll=" + rerollRate);
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS roguecavecontainersrollthetailitemsattheirdeclaredrates lifespan={} blueprint={} reroll={}",
                pillRate, blueprintRate, rerollRate);
        helper.m_177412_();
    }

    /**
     * Samples 60,000 rogue-cave containers for the spell wheel expansion seal. The hit rate must
     * be within 0.0006 of the declared chance, about 36 containers, and no container may hold more
     * than one seal.
     */
    @GameTest(m_177043_ = "spellWheel1630Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void rogueCaveContainersRollTheWheelSealAtItsDeclaredRate(GameTestHelper helper) {
        Item seal = ModItems.SPELL_WHEEL_EXPANSION_SEAL.get();
        int samples = 60_000;
        int withSeal = 0;
        int maxPerChest = 0;
        RandomSource seeds = RandomSource.m_216335_(372268705L);
        for (int sample = 0; sample < samples; sample++) {
            List<ItemStack> stacks = CultivationChestLoot.createLoot(
                    RandomSource.m_216335_(seeds.m_188505_()), CultivationChestLoot.LootScale.ROGUE_CAVE);
            int seals = 0;
            for (ItemStack stack : stacks) {
                if (stack.m_41720_() == seal) {
                    // Items are counted rather than stacks, so a single stack of two seals would
                    // push maxPerChest to 2 and fail.
                    seals += stack.m_41613_();
                }
            }
            if (seals > 0) {
                withSeal++;
            }
            maxPerChest = Math.max(maxPerChest, seals);
        }
        double rate = (double) withSeal / samples;
        double declared = SpellWheelExpansionLootRules.CHEST_SEAL;
        helper.m_246336_(withSeal > 0 && Math.abs(rate - declared) <= 0.0006,
                "wheel seal rogue-cave rate drifted: observed=" + rate
                        + " declared=" + declared + " hits=" + withSeal);
        // maxPerChest equals 1 only if at least one seal appeared and no container held more than
        // one, so this check also fails when the seal never drops.
        helper.m_246336_(maxPerChest == 1,
                "a container never rolls more than one seal: " + maxPerChest);
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS roguecavecontainersrollthewheelsealatitsdeclaredrate rate={} hits={}",
                rate, withSeal);
        helper.m_177412_();
    }

    /**
     * First checks which items the candidate pool contains. Then it samples 40,000 sect chests and
     * compares how often each of four groups appears with a rate derived from the group's weight
     * and the total weight reported by CultivationChestLoot.
     */
    @GameTest(m_177043_ = "naturalLoot1619Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectLootCoversTheNaturalLoot1619GroupsAtTheirWeights(GameTestHelper helper) {
        List<Item> candidates = CultivationChestLoot.cultivationCandidateItemsForTest();
        Set<Item> beastManuals = new LinkedHashSet<>();
        Set<Item> demonBooks = new LinkedHashSet<>();
        Set<Item> arrays = new LinkedHashSet<>();
        for (ItemTier tier : ItemTier.values()) {
            beastManuals.addAll(CultivationRandomPools.beastManualItemsForTier(tier));
            demonBooks.addAll(CultivationRandomPools.demonBloodSpellBookItemsForTier(tier));
            arrays.addAll(ArrayItemTiers.itemsForTier(tier));
            helper.m_246336_(CultivationChestLoot.talismanBrushItemsForTier(tier).size() == 1,
                    "Exactly one talisman brush per tier: " + tier.id());
            helper.m_246336_(candidates.containsAll(CultivationChestLoot.talismanBrushItemsForTier(tier)),
                    "Chest pool must contain the talisman brush of tier " + tier.id());
        }
        // The number of beast-dao techniques is the expected size of the beast manual set. That
        // set is gathered over all tiers into a LinkedHashSet, so an item shared by several tiers
        // counts once.
        int beastDao = 0;
        for (Technique technique : Technique.values()) {
            if (technique.isBeastDao()) {
                beastDao++;
            }
        }
        helper.m_246336_(beastManuals.size() == beastDao && beastDao >= 1,
                "Every beast-dao manual (lineage and generic) must be in the chest group: "
                        + beastManuals.size() + "/" + beastDao);
        helper.m_246336_(!demonBooks.isEmpty()
                        && !demonBooks.contains(ModItems.spellBookItem(Spell.DEMON_TRANSFORMATION)),
                "Demon-blood books enter the pool without Demon Transformation: " + demonBooks.size());
        helper.m_246336_(arrays.size() >= 5, "At least one array item per tier must exist: " + arrays.size());
        helper.m_246336_(candidates.containsAll(beastManuals) && candidates.containsAll(demonBooks)
                && candidates.containsAll(arrays),
                "Chest candidates must contain every beast manual, demon-blood book and array item");
        helper.m_246336_(ModItems.SPIRIT_PLANT_SEEDS.size() == 12,
                "Twelve spirit-plant seeds are registered");
        for (RegistryObject<Item> seed : ModItems.SPIRIT_PLANT_SEEDS) {
            helper.m_246336_(candidates.contains(seed.get()), "Chest pool must contain "
                    + ForgeRegistries.ITEMS.getKey(seed.get()));
        }
        for (Item required : List.of(
                ModItems.CULTIVATION_COMPENDIUM.get(),
                ModItems.WRITING_BRUSH.get(),
                ModItems.QI_GATHERING_PILL.get(),
                ModItems.MARROW_CLEANSING_PILL.get(),
                ModItems.COPPER_COIN.get())) {
            helper.m_246336_(candidates.contains(required), "Chest pool must contain "
                    + ForgeRegistries.ITEMS.getKey(required));
        }
        // Retired (ink) and auto-learned (recall pill, demon transformation) items stay out
        for (Item excluded : List.of(
                ModItems.INK.get(),
                ModItems.RECALL_PILL.get(),
                ModItems.spellBookItem(Spell.DEMON_TRANSFORMATION))) {
            helper.m_246336_(!candidates.contains(excluded),
                    "Retired or auto-learned item must stay out of the chest pool: "
                            + ForgeRegistries.ITEMS.getKey(excluded));
        }
        assertNoRealmSpellBookCandidates(helper, candidates, "1619 sect loot");
        helper.m_246336_(CultivationChestLoot.BEAST_MANUAL_GROUP_WEIGHT
                        <= CultivationChestLoot.TECHNIQUE_BOOK_GROUP_WEIGHT / 4,
                "The beast-manual group must weigh at most a quarter of the human technique group");

        // total is the sum of the cultivation group weights, and each group's chance per roll is
        // its weight divided by this total.
        int total = CultivationChestLoot.cultivationGroupWeightTotalForTest();
        int samples = 40_000;
        int[] hits = new int[4];
        RandomSource seeds = RandomSource.m_216335_(1518727876183L);
        for (int sample = 0; sample < samples; sample++) {
            // seen is reset for each chest, so a group counts at most once per chest, matching the
            // per-chest expected rate.
            boolean[] seen = new boolean[4];
            for (ItemStack stack : CultivationChestLoot.createSectLoot(RandomSource.m_216335_(seeds.m_188505_()))) {
                Item item = stack.m_41720_();
                if (beastManuals.contains(item)) seen[0] = true;
                if (demonBooks.contains(item)) seen[1] = true;
                if (arrays.contains(item)) seen[2] = true;
                if (item == ModItems.COPPER_COIN.get()) {
                    seen[3] = true;
                    // Whenever copper coins appear, the stack must additionally hold 4 to 24
                    // items.
                    helper.m_246336_(stack.m_41613_() >= 4 && stack.m_41613_() <= 24,
                            "Copper coin stack must be 4-24: " + stack.m_41613_());
                }
            }
            for (int i = 0; i < 4; i++) {
                if (seen[i]) hits[i]++;
            }
        }
        // Expected chest rate averages one, two and three group rolls:
        // 1 - (miss + miss^2 + miss^3) / 3 for a per-roll miss chance.
        int[] weights = {
                CultivationChestLoot.BEAST_MANUAL_GROUP_WEIGHT,
                NaturalLootRarity.CHEST_DEMON_BLOOD_BOOK_GROUP,
                NaturalLootRarity.CHEST_ARRAY_GROUP,
                NaturalLootRarity.CHEST_COPPER_COIN
        };
        String[] labels = {"beast manual", "demon-blood book", "array", "copper coin"};
        double[] observed = new double[4];
        for (int i = 0; i < 4; i++) {
            // Example: weight 10 out of a total of 100 gives miss 0.9, so expected = 1 - (0.9 +
            // 0.81 + 0.729) / 3 = 1 - 0.813 = 0.187, or about 18.7 percent of chests. The 0.006
            // tolerance is 240 of 40,000 chests.
            double miss = 1.0 - (double) weights[i] / total;
            double expected = 1.0 - (miss + miss * miss + miss * miss * miss) / 3.0;
            observed[i] = (double) hits[i] / samples;
            helper.m_246336_(Math.abs(observed[i] - expected) <= 0.006, labels[i]
                    + " chest rate drifted: expected=" + expected + " observed=" + observed[i]
                    + " weight=" + weights[i] + " total=" + total);
        }
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS sectlootcoversthenaturalloot1619groupsattheirweights total={} manual={} demonBook={} array={} coin={}",
                total, observed[0], observed[1], observed[2], observed[3]);
        helper.m_177412_();
    }

    /**
     * Two retired feature ids must be absent from the Forge feature registry, while
     * sect_settlement must still resolve to the very same instance that ModFeatures holds.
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
        helper.m_246336_(ForgeRegistries.FEATURES.getValue(sectSettlement) == ModFeatures.SECT_SETTLEMENT.get(),
                "Sect settlement Feature registration must remain intact");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void nonSectNaturalStructureWorldgenResourcesAreAbsent(GameTestHelper helper) {
        // Each path is looked up through the class loader, and any path that resolves to a
        // readable resource fails the check.
        for (String path : List.of(
                "data/teldavo_cultivation/worldgen/configured_feature/cultivation_building.json",
                "data/teldavo_cultivation/worldgen/placed_feature/cultivation_building.json",
                "data/teldavo_cultivation/forge/biome_modifier/add_cultivation_buildings.json",
                "data/teldavo_cultivation/worldgen/configured_feature/demon_hunter_ruin.json",
                "data/teldavo_cultivation/worldgen/placed_feature/demon_hunter_ruin.json",
                "data/teldavo_cultivation/forge/biome_modifier/add_demon_hunter_ruins.json")) {
            helper.m_246336_(!packagedResourceExists(path),
                    "Removed non-sect worldgen resource must stay absent: " + path);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void nonSectNaturalStructureImplementationsAndLootTablesAreAbsent(GameTestHelper helper) {
        // The same lookup works for class files, so it shows that the removed worldgen classes and
        // chest loot tables are not packaged at all.
        for (String path : List.of(
                "com/teldavo/cultivation/worldgen/CultivationBuildingFeature.class",
                "com/teldavo/cultivation/worldgen/Buildings.class",
                "com/teldavo/cultivation/worldgen/Buildings$Type.class",
                "com/teldavo/cultivation/worldgen/DemonHunterRuinFeature.class",
                "data/teldavo_cultivation/loot_tables/chests/cultivation_complete.json",
                "data/teldavo_cultivation/loot_tables/chests/cultivation_ruined.json")) {
            helper.m_246336_(!packagedResourceExists(path),
                    "Removed non-sect implementation or loot resource must stay absent: " + path);
        }
        helper.m_177412_();
    }

    /**
     * Checks the sect settlement end to end: the registered feature type, its configured and
     * placed entries in the level's dynamic registries, the exact JSON of three packaged worldgen
     * files, the bytecode call chain from placement to loot, and a real fill of an empty
     * container.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectSettlementProductionRegistrationResourcesAndLootRemainIntact(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        helper.m_246336_(ModFeatures.SECT_SETTLEMENT.get() instanceof SectSettlementFeature,
                "Sect settlement registry entry must still instantiate SectSettlementFeature");
        ResourceLocation sectSettlement = ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "sect_settlement");
        // Finding the entries in the live registries shows the JSON decoded at load time.
        // Comparing the feature with ModFeatures by identity rules out a different feature under
        // the same id.
        ConfiguredFeature<?, ?> runtimeConfigured = level.m_9598_()
                .m_175515_(Registries.f_256911_).m_7745_(sectSettlement);
        PlacedFeature runtimePlaced = level.m_9598_()
                .m_175515_(Registries.f_256988_).m_7745_(sectSettlement);
        helper.m_246336_(runtimeConfigured != null && runtimePlaced != null
                        && runtimeConfigured.f_65377_() == ModFeatures.SECT_SETTLEMENT.get()
                        && runtimePlaced.f_191775_().m_203334_().f_65377_() == ModFeatures.SECT_SETTLEMENT.get(),
                "Sect configured and placed features must decode into the live dynamic registries");

        String configured = packagedResourceText(
                "data/teldavo_cultivation/worldgen/configured_feature/sect_settlement.json");
        helper.m_246336_(configured != null,
                "Sect configured feature must remain packaged");
        JsonObject configuredJson = JsonParser.parseString(configured).getAsJsonObject();
        // There must be exactly two top-level keys, type and config, and config must be an empty
        // object; any added key changes a size and fails.
        helper.m_246336_(configuredJson.size() == 2
                        && "teldavo_cultivation:sect_settlement".equals(
                                configuredJson.get("type").getAsString())
                        && configuredJson.getAsJsonObject("config").size() == 0,
                "Sect configured feature must retain its exact empty configuration");

        String placed = packagedResourceText(
                "data/teldavo_cultivation/worldgen/placed_feature/sect_settlement.json");
        helper.m_246336_(placed != null, "Sect placed feature must remain packaged");
        JsonObject placedJson = JsonParser.parseString(placed).getAsJsonObject();
        JsonArray placement = placedJson.getAsJsonArray("placement");
        // The placement list must hold exactly three modifiers in this order, each with no extra
        // keys. Adding a rarity or count modifier changes the size and fails.
        helper.m_246336_(placedJson.size() == 2
                        && "teldavo_cultivation:sect_settlement".equals(
                                placedJson.get("feature").getAsString())
                        && placement.size() == 3
                        && exactPlacement(placement.get(0).getAsJsonObject(), "minecraft:in_square", null)
                        && exactPlacement(placement.get(1).getAsJsonObject(), "minecraft:heightmap", "WORLD_SURFACE_WG")
                        && exactPlacement(placement.get(2).getAsJsonObject(), "minecraft:biome", null),
                "Sect placement must remain in_square -> WORLD_SURFACE_WG heightmap -> biome, without rarity/count modifiers");

        String biomeModifier = packagedResourceText(
                "data/teldavo_cultivation/forge/biome_modifier/add_sect_settlements.json");
        helper.m_246336_(biomeModifier != null, "Sect biome modifier must remain packaged");
        JsonObject modifierJson = JsonParser.parseString(biomeModifier).getAsJsonObject();
        JsonArray features = modifierJson.getAsJsonArray("features");
        // Four keys are required: type, biomes, features and step. features must list only the
        // sect settlement.
        helper.m_246336_(modifierJson.size() == 4
                        && "forge:add_features".equals(modifierJson.get("type").getAsString())
                        && "#minecraft:is_overworld".equals(modifierJson.get("biomes").getAsString())
                        && features.size() == 1
                        && "teldavo_cultivation:sect_settlement".equals(features.get(0).getAsString())
                        && "top_layer_modification".equals(modifierJson.get("step").getAsString()),
                "Sect biome modifier must retain its exact Overworld add_features injection");

        SectProductionAudit productionAudit = inspectSectProduction();
        helper.m_246336_(productionAudit.violations().isEmpty(),
                "Sect production bytecode could not be inspected: " + String.join(", ", productionAudit.violations()));
        helper.m_246336_(productionAudit.placeDelegatesToInternal()
                        && productionAudit.deferredTaskCallsFillContainers()
                        && productionAudit.fillContainersCallsSectLoot()
                        && productionAudit.treasureHelperCallsRegister()
                        && productionAudit.treasureHelperCallsFill()
                        && productionAudit.deferredTaskCallsTreasureHelper()
                        && productionAudit.backfillCallsTreasureHelper(),
                "Sect placement must still reach the production sect-container loot helper");

        // Finally runs the production fill on a fresh container with a fixed seed; it must gain
        // items and none of them may be forbidden.
        BlockPos chestPos = helper.m_177449_(new BlockPos(4, 3, 4));
        placeContainer(level, chestPos, Blocks.f_50087_.m_49966_());
        RandomizableContainerBlockEntity chest = containerAt(helper, level, chestPos, "preserved sect loot chest");
        CultivationChestLoot.fillSectContainer(chest, RandomSource.m_216335_(81341L));
        helper.m_246336_(occupiedSlots(chest) > 0,
                "Preserved sect production loot path must still fill an empty container");
        assertNoForbiddenNaturalLoot(helper, chest, "preserved production chest");
        helper.m_177412_();
    }

    /**
     * Plans two reception guard posts for a sect of radius 72. They must be distinct, at least 82
     * blocks from the center horizontally, and at a smaller z than the center.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void receptionGuardPostsStayOutsideArrayRadius(GameTestHelper helper) {
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        int radius = 72;
        int expectedMargin = 10;
        List<BlockPos> posts = SectSettlementFeature.plannedReceptionGuardPositionsForTest(914021L, center, radius);
        helper.m_246336_(posts.size() == 2, "A protected generated sect should plan two reception guard posts");
        helper.m_246336_(!posts.get(0).equals(posts.get(1)), "Reception guard posts should be distinct");
        for (BlockPos post : posts) {
            // Differences are widened to long before squaring so that large coordinates cannot
            // overflow int. Example: dx 60 and dz -60 give 7,200, which is at least 82 squared
            // (6,724), so that post passes.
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
     * Creates two generated sects with registered cores, one with the boolean flag true and one
     * with it false. Core lookup must return the first sect's own record, and null both for the
     * second sect's core and for a position with no registered core.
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

        // The comparison is by identity, so the lookup must return the stored record itself and
        // not an equal copy.
        helper.m_246336_(data.findGeneratedSectByCore(level, generatedCore) == protectedSect,
                "Generated sect lookup should find a protected generated sect core");
        helper.m_246336_(data.findGeneratedSectByCore(level, nonArrayCore) == null,
                "Generated sect lookup should ignore generated sects without protection arrays");
        helper.m_246336_(data.findGeneratedSectByCore(level, helper.m_177449_(new BlockPos(15, 3, 5))) == null,
                "Generated sect lookup should ignore unknown cores, including player-built arrays");
        helper.m_177412_();
    }

    /**
     * Places a fixed block state at pos.m_7495_() before placing the container state at pos, both
     * with flag 2, so every test container has the same block next to it.
     */
    private static void placeContainer(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * Checks that the position holds a randomizable container block entity, naming the label on
     * failure, and returns it cast to that type.
     */
    private static RandomizableContainerBlockEntity containerAt(GameTestHelper helper,
            ServerLevel level, BlockPos pos, String label) {
        BlockEntity blockEntity = level.m_7702_(pos);
        helper.m_246336_(blockEntity instanceof RandomizableContainerBlockEntity,
                "Expected " + label + " to have a randomizable container block entity");
        return (RandomizableContainerBlockEntity) blockEntity;
    }

    /**
     * Counts the non-empty slots across the whole container. A container with stacks only in slots
     * 0 and 5 gives 2, and an empty one gives 0.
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

    private static boolean packagedResourceExists(String path) {
        return packagedResourceText(path) != null;
    }

    /**
     * Reads a classpath resource as UTF-8 text through this class's loader. It returns null when
     * the resource is not found and also when reading throws an IOException, so callers see both
     * cases as absent.
     */
    private static String packagedResourceText(String path) {
        try (InputStream stream = CultivationChestLootGameTests.class.getClassLoader().getResourceAsStream(path)) {
            return stream == null ? null : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Matches one placement modifier exactly. With a null heightmap the entry may have only its
     * type key; otherwise it must have exactly type plus a heightmap with the given value. An
     * entry of type minecraft:heightmap with heightmap WORLD_SURFACE_WG passes for that pair, but
     * the same entry with one more key fails.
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
     * Scans two class files and records call relations between named methods. Single-element
     * boolean arrays let the lambdas set flags, because lambdas may only capture effectively final
     * locals. Flags only ever change from false to true, so one matching call anywhere in the
     * named method is enough.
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
        // Matching uses only the enclosing method's name, the owner's suffix and the invoked name,
        // so any overload with that name counts. The resource path is built from the live class
        // name, so it follows a rename of the class.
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
                        // The overload taking a List is the sparse production path.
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
        // The deferred initialization task is a nested class compiled into its own class file, so
        // it is read separately under its $ name.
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
        // The violation list is copied with List.copyOf, so the record holds an unmodifiable
        // snapshot.
        return new SectProductionAudit(List.copyOf(violations), placeDelegates[0], deferredFills[0],
                fillCallsLoot[0], sparseFillCallsLoot[0], treasureRegisters[0], treasureFills[0],
                deferredCallsTreasure[0], backfillCallsTreasure[0]);
    }

    /**
     * Reads a class file through the class loader with ASM and calls the visitor once for every
     * method call instruction. Each call passes the enclosing method's name and descriptor
     * together with the call's owner and invoked name. A missing or unreadable file adds a
     * violation instead of throwing.
     */
    private static void inspectClass(String resource, List<String> violations,
                                     InvocationVisitor invocationVisitor) {
        ClassLoader loader = CultivationChestLootGameTests.class.getClassLoader();
        try (InputStream input = loader.getResourceAsStream(resource)) {
            if (input == null) {
                violations.add(resource + " missing");
                return;
            }
            // Debug information and stack frames are skipped because only call instructions are
            // needed, and both visitors are created at API level ASM9.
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
     * Callback for one method call instruction. It receives the enclosing method's name and
     * descriptor, then the owner class in internal slash-separated form and the invoked method's
     * name.
     */
    @FunctionalInterface
    private interface InvocationVisitor {
        void visit(String methodName, String methodDescriptor, String owner, String invokedName);
    }

    /**
     * Result of the bytecode audit. violations names class files that could not be found or read,
     * and each boolean records whether one expected call relation was found.
     */
    private record SectProductionAudit(
            List<String> violations,
            boolean placeDelegatesToInternal,
            boolean deferredTaskCallsFillContainers,
            boolean fillContainersCallsSectLoot,
            boolean sparseFillCallsSectLoot,
            boolean treasureHelperCallsRegister,
            boolean treasureHelperCallsFill,
            boolean deferredTaskCallsTreasureHelper,
            boolean backfillCallsTreasureHelper) {
    }

    /**
     * Scans every slot, empty ones included, and puts the offending stack in the failure message.
     */
    private static void assertNoForbiddenNaturalLoot(GameTestHelper helper,
            RandomizableContainerBlockEntity container, String label) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            helper.m_246336_(!CultivationRandomPools.isForbiddenNaturalLootStack(stack),
                    "Sect loot " + label + " should not contain forbidden natural loot: " + stack);
        }
    }

    /**
     * For each realm-automatic spell that has a book item, that book must be absent from the
     * candidates; spells without a book item are skipped.
     */
    private static void assertNoRealmSpellBookCandidates(GameTestHelper helper,
            List<Item> candidates, String label) {
        for (Spell spell : Spell.values()) {
            if (CultivationRandomPools.isRealmAutomaticSpell(spell)) {
                Item book = ModItems.spellBookItem(spell);
                if (book != null) {
                    helper.m_246336_(!candidates.contains(book),
                            label + " should not contain realm spell book " + spell.id());
                }
            }
        }
    }
}
