/*
 * Game tests for the sect world-generation helpers: how sect chest and barrel loot is filled,
 * which items the loot pools may offer, where reception guard posts are planned, and how generated
 * sect cores are looked up. Each test builds its own setup inside the "sect_cleanup_empty"
 * template, using fixed seeds so results repeat between runs. Each test then passes a condition
 * and a failure message to the helper for every expectation. The private helpers at the bottom
 * place containers and scan their slots, and the loot test uses them.
 */
package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registered under the mod namespace; with prefixing turned off, the template name in each
 * annotation is used as written rather than being combined with the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivationChestLootGameTests {
    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private CultivationChestLootGameTests() {
    }

    /**
     * Covers four cases: an empty chest, an empty barrel, a chest holding only an allowed item,
     * and a barrel holding an allowed item plus a token that loot rules treat as forbidden.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLootFillsOnlyEmptyChestsAndBarrels(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos emptyChestPos = helper.m_177449_(new BlockPos(4, 3, 4));
        BlockPos emptyBarrelPos = helper.m_177449_(new BlockPos(6, 3, 4));
        BlockPos prefilledChestPos = helper.m_177449_(new BlockPos(8, 3, 4));
        BlockPos forbiddenBarrelPos = helper.m_177449_(new BlockPos(10, 3, 4));

        // Each container is placed through placeContainer, which also sets a block beneath it, and
        // is then fetched as a block entity so its slots can be read and written directly.
        placeContainer(level, emptyChestPos, Blocks.f_50087_.m_49966_());
        placeContainer(level, emptyBarrelPos, Blocks.f_50618_.m_49966_());
        placeContainer(level, prefilledChestPos, Blocks.f_50087_.m_49966_());
        placeContainer(level, forbiddenBarrelPos, Blocks.f_50618_.m_49966_());

        RandomizableContainerBlockEntity emptyChest = containerAt(helper, level, emptyChestPos, "empty chest");
        RandomizableContainerBlockEntity emptyBarrel = containerAt(helper, level, emptyBarrelPos, "empty barrel");
        RandomizableContainerBlockEntity prefilledChest = containerAt(helper, level, prefilledChestPos, "prefilled chest");
        RandomizableContainerBlockEntity forbiddenBarrel = containerAt(
                helper,
                level,
                forbiddenBarrelPos,
                "forbidden prefilled barrel");
        // The prefilled containers are set up before any fill call, so the fill sees them as
        // non-empty.
        prefilledChest.m_6836_(0, new ItemStack(Items.f_42406_));
        forbiddenBarrel.m_6836_(0, new ItemStack(Items.f_42406_));
        forbiddenBarrel.m_6836_(1, new ItemStack(ModItems.ORIGIN_RECONFIGURATION_TOKEN.get()));

        // A different seed for each container keeps the rolls independent but repeatable.
        CultivationChestLoot.fillSectContainer(emptyChest, RandomSource.m_216335_(1001L));
        CultivationChestLoot.fillSectContainer(emptyBarrel, RandomSource.m_216335_(1002L));
        CultivationChestLoot.fillSectContainer(prefilledChest, RandomSource.m_216335_(1003L));
        CultivationChestLoot.fillSectContainer(forbiddenBarrel, RandomSource.m_216335_(1004L));

        helper.m_246336_(occupiedSlots(emptyChest) > 0, "Sect loot should fill an empty chest");
        helper.m_246336_(occupiedSlots(emptyBarrel) > 0, "Sect loot should fill an empty barrel");
        // Exactly one occupied slot, with slot 0 still holding the original item, shows the fill
        // skipped a container that already had content.
        helper.m_246336_(
                occupiedSlots(prefilledChest) == 1 && prefilledChest.m_8020_(0).m_150930_(Items.f_42406_),
                "Sect loot should not overwrite a prefilled container");
        // For the barrel, the token in slot 1 must be gone while slot 0 stays and nothing new is
        // added, so removing forbidden items must not let the container count as empty and be
        // refilled.
        helper.m_246336_(
                occupiedSlots(forbiddenBarrel) == 1
                        && forbiddenBarrel.m_8020_(0).m_150930_(Items.f_42406_),
                "Sect loot should remove forbidden prefilled items without overwriting safe content");
        // Every slot of all four containers is scanned, so a forbidden stack in any slot fails the
        // test.
        assertNoForbiddenNaturalLoot(helper, emptyChest, "empty chest");
        assertNoForbiddenNaturalLoot(helper, emptyBarrel, "empty barrel");
        assertNoForbiddenNaturalLoot(helper, prefilledChest, "prefilled chest");
        assertNoForbiddenNaturalLoot(helper, forbiddenBarrel, "forbidden prefilled barrel");
        helper.m_177412_();
    }

    /**
     * Works only on candidate lists and places no blocks.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void sectLootCandidatesIncludeStorageBagsAndUtilitySpellBooks(GameTestHelper helper) {
        // Tests pass true when they mean the ruined sect pool, so false gives the complete sect
        // pool.
        List<Item> candidates = CultivationChestLoot.cultivationCandidateItemsForTest(false);
        // One storage bag is checked for each ItemTier value, so adding a tier requires a matching
        // bag in the pool.
        for (ItemTier tier : ItemTier.values()) {
            Item bag = CultivationRandomPools.storageBagItemForTier(tier);
            helper.m_246336_(
                    candidates.contains(bag),
                    "Sect loot candidates should include storage bag tier " + tier.id());
        }
        helper.m_246336_(
                candidates.contains(ModItems.spellBookItem(Spell.ITEM_ATTRACTION)),
                "Sect loot candidates should include the Item Attraction spell book");
        helper.m_246336_(
                candidates.contains(ModItems.spellBookItem(Spell.TREASURE_SEIZING)),
                "Sect loot candidates should include the Treasure Seizing spell book");
        helper.m_246336_(
                candidates.contains(ModItems.spellBookItem(Spell.PERSONAL_SPIRIT_SHIELD)),
                "Sect loot candidates should include the Personal Spirit Shield spell book");
        // Both the complete and the ruined pools must exclude spell books for realm-automatic
        // spells.
        assertNoRealmSpellBookCandidates(helper, candidates, "complete sect loot");
        assertNoRealmSpellBookCandidates(
                helper,
                CultivationChestLoot.cultivationCandidateItemsForTest(true),
                "ruined sect loot");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void receptionGuardPostsStayOutsideArrayRadius(GameTestHelper helper) {
        // The core is the centre used for the distance and direction checks below.
        BlockPos core = helper.m_177449_(new BlockPos(8, 3, 8));
        int sectRadius = 72;
        // Guards must be at least 10 blocks beyond the sect radius, giving a minimum distance of
        // 82 here.
        int guardRadius = sectRadius + 10;

        // The seed is fixed so the planned positions are the same on every run.
        List<BlockPos> guards = SectSettlementFeature.plannedReceptionGuardPositionsForTest(
                914021L,
                core,
                sectRadius);
        helper.m_246336_(
                guards.size() == 2,
                "A protected generated sect should plan two reception guard posts");
        helper.m_246336_(
                !guards.get(0).equals(guards.get(1)),
                "Reception guard posts should be distinct");
        for (BlockPos guard : guards) {
            // Coordinates are widened to long before subtracting and squaring so large offsets
            // cannot overflow int.
            long dx = (long) guard.m_123341_() - core.m_123341_();
            long dz = (long) guard.m_123343_() - core.m_123343_();
            long minimum = (long) guardRadius;
            // Squared distances avoid a square root; a guard exactly 82 blocks away gives 82 * 82
            // = 6724 >= 6724 and passes.
            helper.m_246336_(
                    dx * dx + dz * dz >= minimum * minimum,
                    "Reception guard post should be outside the sect protection radius");
            // A z smaller than the core's is north in Minecraft, the side the gate faces.
            helper.m_246336_(
                    guard.m_123343_() < core.m_123343_(),
                    "Reception guard post should be placed in front of the main north-facing gate");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedSectCoreLookupRequiresProtectionArray(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);

        BlockPos protectedCore = helper.m_177449_(new BlockPos(5, 3, 5));
        // Each sect's centre is 14 blocks south of its core, so the lookup must match the
        // registered core and not the centre.
        BlockPos protectedCenter = helper.m_177449_(new BlockPos(5, 3, 19));
        SectSavedData.SectRecord protectedSect = data.getOrCreateGeneratedSect(
                level,
                7781L,
                protectedCenter,
                true,
                64);
        // Links the core position to the sect id with radius 64; the unprotected sect is
        // registered the same way, so only the protection flag differs between the two.
        data.registerCore(protectedSect.id, protectedCore, 64);

        BlockPos unprotectedCore = helper.m_177449_(new BlockPos(11, 3, 5));
        BlockPos unprotectedCenter = helper.m_177449_(new BlockPos(11, 3, 19));
        SectSavedData.SectRecord unprotectedSect = data.getOrCreateGeneratedSect(
                level,
                7782L,
                unprotectedCenter,
                false,
                64);
        data.registerCore(unprotectedSect.id, unprotectedCore, 64);

        // Uses == so the lookup must return the same record object that getOrCreateGeneratedSect
        // created.
        helper.m_246336_(
                data.findGeneratedSectByCore(protectedCore) == protectedSect,
                "Generated sect lookup should find a protected generated sect core");
        helper.m_246336_(
                data.findGeneratedSectByCore(unprotectedCore) == null,
                "Generated sect lookup should ignore generated sects without protection arrays");
        // Nothing was registered at this position, so it stands in for any core the saved data
        // does not know, including one a player built.
        helper.m_246336_(
                data.findGeneratedSectByCore(helper.m_177449_(new BlockPos(15, 3, 5))) == null,
                "Generated sect lookup should ignore unknown cores, including player-built arrays");
        helper.m_177412_();
    }

    private static void placeContainer(ServerLevel level, BlockPos pos, BlockState state) {
        // Sets a block directly beneath the container before placing the container itself, both
        // with update flag 2.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    private static RandomizableContainerBlockEntity containerAt(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos pos,
            String label) {
        // The labelled check comes before the cast, so a position without the expected container
        // reports which container was missing.
        BlockEntity blockEntity = level.m_7702_(pos);
        helper.m_246336_(
                blockEntity instanceof RandomizableContainerBlockEntity,
                "Expected " + label + " to have a randomizable container block entity");
        return (RandomizableContainerBlockEntity) blockEntity;
    }

    /**
     * Counts non-empty stacks across all slots; an untouched container returns 0.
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
     * Fails the test for the first slot whose stack the shared pool rules mark as forbidden
     * natural loot, and prints that stack.
     */
    private static void assertNoForbiddenNaturalLoot(
            GameTestHelper helper,
            RandomizableContainerBlockEntity container,
            String label) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            helper.m_246336_(
                    !CultivationRandomPools.isForbiddenNaturalLootStack(stack),
                    "Sect loot " + label + " should not contain forbidden natural loot: " + stack);
        }
    }

    /**
     * Only realm-automatic spells are checked; the others may appear in loot.
     */
    private static void assertNoRealmSpellBookCandidates(GameTestHelper helper, List<Item> candidates, String label) {
        for (Spell spell : Spell.values()) {
            if (!CultivationRandomPools.isRealmAutomaticSpell(spell)) {
                continue;
            }
            Item book = ModItems.spellBookItem(spell);
            // A spell with no spell book item is skipped.
            if (book != null) {
                helper.m_246336_(
                        !candidates.contains(book),
                        label + " should not contain realm spell book " + spell.id());
            }
        }
    }
}
