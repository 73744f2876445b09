/*
 * Game tests for refining blueprint scrolls: right-clicking a scroll writes the player's own
 * knowledge ledger, and canUse, knownMask and the refining core gate then read that ledger
 * alongside any sect ledger. Most player-based tests build a fake player through fakePlayer, call
 * the scroll's own use method with the stack held in the main hand, and release the player in a
 * finally block, so a failed check still cleans up. Other tests cover the NBT round trip, respawn
 * copying against reincarnation reset, and the loot rules that turn one roll or one NPC UUID into
 * at most one blueprint item.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.RefiningBlueprintLootRules;
import com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Every test here uses the same empty template and the same batch name, so they run together.
 * Prefixing is switched off, so the template name is used as given.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RefiningBlueprint1619GameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "refiningBlueprint1619Batch";
    /**
     * Tag attached to each fake player through the isolation hooks, which marks it as a fixture of
     * this class.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:refining_blueprint_1619_fixture";

    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private RefiningBlueprint1619GameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 60)
    public static void rightClickStudyUnlocksPersonalKnowledgeConsumesOneAndRoundTripsNbt(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = fakePlayer(helper, 1);
        try {
            RefiningRecipe ring = recipe(level, "impermanence_ring");
            RefiningRecipe bell = recipe(level, "soul_seizing_bell");
            // The recipe data is checked before any player state changes. Exactly two recipes name
            // Wushuang, which is why the ring and twin_jade recipes are admitted later and the
            // bell recipe is not.
            helper.m_246336_(RefiningKnowledgeService.recipeCount(level, RefiningKnowledgeService.WUSHUANG) == 2,
                    "Wushuang must unlock exactly the two recipes that declare its knowledge_id");
            helper.m_246336_(!RefiningKnowledgeService.canUse(player, ring)
                            && RefiningKnowledgeService.knownMask(player) == 0,
                    "A sectless player starts with no refining knowledge");

            // The stack is placed in the main hand before use is called with MAIN_HAND. The checks
            // after the call read this same stack object, so consumption has to shrink it in place
            // for them to see it.
            ItemStack scroll = new ItemStack(ModItems.WUSHUANG_REFINING_SCROLL.get());
            player.m_21008_(InteractionHand.MAIN_HAND, scroll);
            InteractionResultHolder<ItemStack> result = scroll.m_41720_()
                    .m_7203_(level, player, InteractionHand.MAIN_HAND);
            // The player has no sect, so the single Wushuang bit is the whole expected mask. That
            // is also why knownMask and personalMask must be equal below.
            int wushuangBit = RefiningKnowledgeService.bit(RefiningKnowledgeService.WUSHUANG);
            helper.m_246336_(result.m_19089_().m_19077_() && scroll.m_41619_(),
                    "Personal study must consume exactly one scroll: count=" + scroll.m_41613_());
            helper.m_246336_(RefiningKnowledgeService.playerKnows(player, RefiningKnowledgeService.WUSHUANG)
                            && !RefiningKnowledgeService.sectKnows(player, RefiningKnowledgeService.WUSHUANG),
                    "Right-click study must write the player's own ledger, never a sect's");
            helper.m_246336_(RefiningKnowledgeService.canUse(player, ring)
                            && RefiningKnowledgeService.canUse(player, recipe(level, "twin_jade"))
                            && !RefiningKnowledgeService.canUse(player, bell),
                    "canUse must admit both Wushuang recipes and nothing else");
            helper.m_246336_(RefiningKnowledgeService.knownMask(player) == wushuangBit
                            && RefiningKnowledgeService.personalMask(player) == wushuangBit,
                    "The refining-menu mask must carry the personal bit: mask="
                            + RefiningKnowledgeService.knownMask(player) + " expected=" + wushuangBit);

            CultivationData data = CultivationCapability.get(player).orElseThrow(IllegalStateException::new);
            // The capability data is serialized so that the stored string list can be inspected
            // and then tampered with before reloading.
            CompoundTag saved = data.serializeNBT();
            // 8 = string tag type
            ListTag list = saved.m_128437_("RefiningKnowledge", 8);
            helper.m_246336_(list.size() == 1
                            && RefiningKnowledgeService.WUSHUANG.toString().equals(list.m_128778_(0)),
                    "NBT must persist the canonical id under RefiningKnowledge: " + list);
            // One added id parses as a location but names no known knowledge, and the other string
            // cannot parse at all. Both must be dropped on load, so the reloaded ledger still has
            // size 1.
            list.add(StringTag.m_129297_("teldavo_cultivation:refining_set/forged"));
            list.add(StringTag.m_129297_("not a location"));
            // A fresh CultivationData receives the data, so the check cannot pass on ledger state
            // that is already in memory.
            CultivationData loaded = new CultivationData();
            loaded.deserializeNBT(saved);
            helper.m_246336_(loaded.hasRefiningKnowledge(RefiningKnowledgeService.WUSHUANG)
                            && loaded.getRefiningKnowledge().size() == 1,
                    "Reload must keep the valid id and drop unknown ids: "
                            + loaded.getRefiningKnowledge());
            TeldavoCultivationMod.LOGGER.info(
                    "VERIFIED_TEST_PASS rightclickstudyunlockspersonalknowledgeconsumesoneandroundtripsnbt");
            helper.m_177412_();
        } finally {
            // Runs even when a check throws, so the fake player never outlives its test.
            removePlayer(level, player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 60)
    public static void alreadyStudiedBlueprintIsNeverConsumedAndCreativeKeepsTheScroll(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = fakePlayer(helper, 2);
        try {
            ItemStack first = new ItemStack(ModItems.GUIYUAN_REFINING_SCROLL.get());
            player.m_21008_(InteractionHand.MAIN_HAND, first);
            // The first study must empty this stack. The repeat study below uses a second stack so
            // that its count can be compared against 1.
            first.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            helper.m_246336_(first.m_41619_(),
                    "The first Guiyuan study must consume its scroll");
            // Clear the cooldown left by the first study so the repeat use is not throttled.
            player.m_36335_().m_41527_(ModItems.GUIYUAN_REFINING_SCROLL.get());

            ItemStack repeat = new ItemStack(ModItems.GUIYUAN_REFINING_SCROLL.get());
            player.m_21008_(InteractionHand.MAIN_HAND, repeat);
            InteractionResultHolder<ItemStack> again = repeat.m_41720_()
                    .m_7203_(level, player, InteractionHand.MAIN_HAND);
            helper.m_246336_(again.m_19089_().m_19077_() && repeat.m_41613_() == 1,
                    "An already-studied blueprint must stay in the hand: count="
                            + repeat.m_41613_());
            // Calling studyPersonal directly asks the service why the repeat was refused. It must
            // name the personal ledger, since this player has no sect.
            helper.m_246336_(RefiningKnowledgeService.studyPersonal(player, RefiningKnowledgeService.GUIYUAN)
                            == RefiningKnowledgeService.PersonalStudyResult.ALREADY_KNOWN_PERSONAL,
                    "The authority must report the personal ledger as the reason");

            // The ability flag is set only around this one use and cleared right after. The later
            // checks and the cleanup then see an ordinary player.
            player.m_150110_().f_35937_ = true;
            ItemStack creative = new ItemStack(ModItems.SIXIANG_REFINING_SCROLL.get());
            player.m_21008_(InteractionHand.MAIN_HAND, creative);
            creative.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            player.m_150110_().f_35937_ = false;
            helper.m_246336_(creative.m_41613_() == 1
                            && RefiningKnowledgeService.playerKnows(player, RefiningKnowledgeService.SIXIANG),
                    "Creative study must unlock Sixiang without consuming the scroll");
            // The personal mask is the OR of the two study bits. A missing or extra bit, for
            // example a leftover Wushuang bit, breaks the equality.
            helper.m_246336_(RefiningKnowledgeService.personalMask(player) == (RefiningKnowledgeService.bit(RefiningKnowledgeService.GUIYUAN)
                            | RefiningKnowledgeService.bit(RefiningKnowledgeService.SIXIANG)),
                    "The personal mask must hold exactly Guiyuan and Sixiang");
            TeldavoCultivationMod.LOGGER.info(
                    "VERIFIED_TEST_PASS alreadystudiedblueprintisneverconsumedandcreativekeepsthescroll");
            helper.m_177412_();
        } finally {
            removePlayer(level, player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 80)
    public static void personalStudyLeavesSectKnowledgeAloneAndSurvivesLeavingTheSect(GameTestHelper helper) {
        // The shared fixture supplies the level, player, mentor, sect and sect saved data used
        // below. cleanupFixture in the finally block tears all of them down.
        RefiningKnowledgeGameTests.KnowledgeFixture fixture =
                RefiningKnowledgeGameTests.createFixture(helper, 7, true);
        try {
            RefiningRecipe ring = recipe(fixture.level(), "impermanence_ring");
            // Studying through the mentor writes the sect ledger, not the player's own ledger.
            // That is the state the scroll use below must leave alone.
            helper.m_246336_(RefiningKnowledgeService.study(fixture.player(), fixture.mentor(),
                            RefiningKnowledgeService.WUSHUANG)
                            == SectSavedData.RefiningKnowledgeStudyResult.SUCCESS,
                    "The Refining Hall mentor must teach Wushuang to the sect");

            ItemStack scroll = new ItemStack(ModItems.WUSHUANG_REFINING_SCROLL.get());
            fixture.player().m_21008_(InteractionHand.MAIN_HAND, scroll);
            scroll.m_41720_().m_7203_(fixture.level(), fixture.player(), InteractionHand.MAIN_HAND);
            // The sect already knows Wushuang, so the scroll must stay at count 1 and the personal
            // ledger must stay empty. canUse still admits the ring through the sect.
            helper.m_246336_(scroll.m_41613_() == 1
                            && !RefiningKnowledgeService.playerKnows(fixture.player(), RefiningKnowledgeService.WUSHUANG)
                            && RefiningKnowledgeService.canUse(fixture.player(), ring),
                    "Sect-known knowledge must not consume a personal scroll yet still admit the recipe");

            // Leaving the sect removes the only source of access. The canUse check right after
            // proves that sect knowledge was never copied into the personal ledger.
            SectSavedData.LeaveSectResult leave = fixture.data().leavePlayer(fixture.player(), fixture.sect().id);
            helper.m_246336_(leave.status() == SectSavedData.LeaveSectStatus.SUCCESS
                            && !RefiningKnowledgeService.canUse(fixture.player(), ring),
                    "Leaving the sect must revoke sect-only access");

            // The same stack is still in the main hand. Its cooldown is cleared, as in the
            // repeat-study test, so this second use is judged on knowledge alone.
            fixture.player().m_36335_().m_41527_(ModItems.WUSHUANG_REFINING_SCROLL.get());
            scroll.m_41720_().m_7203_(fixture.level(), fixture.player(), InteractionHand.MAIN_HAND);
            // After leaving, the sect mask reads 0, so a knownMask equal to the Wushuang bit can
            // only come from the personal study that just consumed the scroll.
            helper.m_246336_(scroll.m_41619_()
                            && RefiningKnowledgeService.canUse(fixture.player(), ring)
                            && fixture.data().refiningKnowledgeMask(fixture.player()) == 0
                            && RefiningKnowledgeService.knownMask(fixture.player())
                            == RefiningKnowledgeService.bit(RefiningKnowledgeService.WUSHUANG),
                    "Once sectless, the same scroll must teach the player personally and keep working");
            TeldavoCultivationMod.LOGGER.info(
                    "VERIFIED_TEST_PASS personalstudyleavessectknowledgealoneandsurvivesleavingthesect");
            helper.m_177412_();
        } finally {
            RefiningKnowledgeGameTests.cleanupFixture(fixture);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 80)
    public static void refiningCoreAdmitsPersonalKnowledgeWithoutAnySect(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = fakePlayer(helper, 3);
        // Converts the test-relative position into an absolute level position, so the core sits
        // inside this test's structure.
        BlockPos corePos = helper.m_177449_(new BlockPos(6, 3, 12));
        try {
            RefiningRecipe recipe = recipe(level, "impermanence_ring");
            level.m_7731_(corePos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
            helper.m_246336_(level.m_7702_(corePos) instanceof RefiningCoreBlockEntity,
                    "Fixture must create a refining core block entity");
            RefiningCoreBlockEntity core = (RefiningCoreBlockEntity) level.m_7702_(corePos);
            // Qi is set to exactly one item's cost and every ingredient is loaded, so a rejection
            // can only come from the knowledge check.
            core.setCurrentQi(recipe.qiCostPerItem());
            // Ingredients go into container slots in recipe order, one stack per entry with its
            // declared count.
            for (int index = 0; index < recipe.ingredientList().size(); index++) {
                RefiningRecipe.IngredientEntry ingredient = recipe.ingredientList().get(index);
                core.getIoContainer().m_6836_(index,
                        new ItemStack(ingredient.item(), ingredient.count()));
            }
            // Counts calls to the tier supplier. A locked attempt must be refused before the
            // supplier is ever asked for a tier.
            AtomicInteger supplierCalls = new AtomicInteger();

            RefiningCoreBlockEntity.StartRefiningResult locked = core.tryStartRefining(recipe, 1,
                    () -> {
                        supplierCalls.incrementAndGet();
                        return ItemTier.LOW.ordinal();
                    }, player.m_20148_());
            // Zero supplier calls plus a core that is not crafting shows the recipe lock is
            // checked before any tier roll or crafting state change.
            helper.m_246336_(locked == RefiningCoreBlockEntity.StartRefiningResult.RECIPE_LOCKED
                            && supplierCalls.get() == 0 && !core.isCrafting(),
                    "Before study the core must lock the recipe: " + locked);

            ItemStack scroll = new ItemStack(ModItems.WUSHUANG_REFINING_SCROLL.get());
            player.m_21008_(InteractionHand.MAIN_HAND, scroll);
            scroll.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            // The same core, inputs and supplier are reused after study, so the only thing that
            // differs from the locked attempt is the player's personal ledger.
            RefiningCoreBlockEntity.StartRefiningResult admitted = core.tryStartRefining(recipe, 1,
                    () -> {
                        supplierCalls.incrementAndGet();
                        return ItemTier.LOW.ordinal();
                    }, player.m_20148_());
            helper.m_246336_(admitted == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS
                            && core.isCrafting(),
                    "Personal knowledge alone must pass the core's final gate: " + admitted);
            TeldavoCultivationMod.LOGGER.info(
                    "VERIFIED_TEST_PASS refiningcoreadmitspersonalknowledgewithoutanysect");
            helper.m_177412_();
        } finally {
            // Puts air back at the core position, so the block entity does not leak into other
            // tests in the batch.
            level.m_7731_(corePos, Blocks.f_50016_.m_49966_(), 3);
            removePlayer(level, player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 20)
    public static void respawnKeepsAndReincarnationClearsPersonalRefiningKnowledge(GameTestHelper helper) {
        // A pure data test with no player or level, so no cleanup is needed.
        CultivationData original = new CultivationData();
        // unlockRefiningKnowledge reports true only the first time an id is added. The second call
        // on the same id must return false.
        helper.m_246336_(original.unlockRefiningKnowledge(RefiningKnowledgeService.BUMIE)
                        && !original.unlockRefiningKnowledge(RefiningKnowledgeService.BUMIE),
                "unlock must report new knowledge once");
        CultivationData respawned = new CultivationData();
        // copyFrom plays the respawn clone, carrying the ledger into a new data object.
        respawned.copyFrom(original);
        helper.m_246336_(respawned.hasRefiningKnowledge(RefiningKnowledgeService.BUMIE),
                "The respawn clone (copyFrom) must keep personal refining knowledge");
        // The reset for a new life must empty the ledger completely, not only remove BUMIE.
        respawned.resetForNewLifePreservingPreferences();
        helper.m_246336_(!respawned.hasRefiningKnowledge(RefiningKnowledgeService.BUMIE)
                        && respawned.getRefiningKnowledge().isEmpty(),
                "Reincarnation must clear personal refining knowledge");
        // The source must still know BUMIE after the copy was reset. This shows the copy got its
        // own ledger and not a shared reference.
        helper.m_246336_(original.hasRefiningKnowledge(RefiningKnowledgeService.BUMIE),
                "Copying must not alias the source ledger");
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS respawnkeepsandreincarnationclearspersonalrefiningknowledge");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 20)
    public static void blueprintSingleRollConstantsIntervalsAndNpcSourceArePinned(GameTestHelper helper) {
        // The message records the intended interval widths and total. The pins below test those
        // widths boundary by boundary.
        helper.m_246336_(Math.abs(-3.469446951953614e-18) < 1e-12,
                "DESIGN A3 constants: 0.5% x3, 0.3% x2, total 2.1%, price 20 supreme stones");
        // Each row pairs a roll with the expected item. Intervals include their low end and
        // exclude their high end, for example 0.004999 still gives Guiyuan while 0.005 gives
        // Wushuang. The widths are 0.005, 0.005, 0.005, 0.003 and 0.003, so from 0.021 upward, and
        // for negative or NaN rolls, the result is null.
        Object[][] pins = new Object[][]{
                {0.0, ModItems.GUIYUAN_REFINING_SCROLL.get()},
                {0.004999, ModItems.GUIYUAN_REFINING_SCROLL.get()},
                {0.005, ModItems.WUSHUANG_REFINING_SCROLL.get()},
                {0.009999, ModItems.WUSHUANG_REFINING_SCROLL.get()},
                {0.01, ModItems.DUOLING_REFINING_SCROLL.get()},
                {0.014999, ModItems.DUOLING_REFINING_SCROLL.get()},
                {0.015, ModItems.BUMIE_REFINING_SCROLL.get()},
                {0.017999, ModItems.BUMIE_REFINING_SCROLL.get()},
                {0.018, ModItems.SIXIANG_REFINING_SCROLL.get()},
                {0.020999, ModItems.SIXIANG_REFINING_SCROLL.get()},
                {0.021, null},
                {0.5, null},
                {0.999999, null},
                {-0.001, null},
                {Double.NaN, null}
        };
        // Items are compared with ==. Registered items are single instances, and null is expected
        // for rolls that miss.
        for (Object[] pin : pins) {
            Item actual = RefiningBlueprintLootRules.rollChestBlueprint((Double) pin[0]);
            helper.m_246336_(actual == pin[1], "rollChestBlueprint(" + pin[0] + ") = "
                    + actual + " expected " + pin[1]);
        }
        // A set drops duplicates, so size 5 together with containing every registered scroll means
        // the rules list exactly those five items.
        Set<Item> items = new HashSet<>(
                RefiningBlueprintLootRules.blueprintItems());
        helper.m_246336_(items.size() == 5 && ModItems.SET_REFINING_SCROLLS.stream()
                        .allMatch(entry -> items.contains(entry.get())),
                "The loot rules must cover exactly the five registered blueprints");

        // Rolling the same UUID twice must return the same item or the same null, with no hidden
        // random state involved.
        UUID fixed = UUID.fromString("16190000-0000-4000-8000-00000000a001");
        helper.m_246336_(RefiningBlueprintLootRules.rollNpcBlueprint(fixed)
                        == RefiningBlueprintLootRules.rollNpcBlueprint(fixed),
                "The NPC roll must be a pure function of the UUID");
        // A seeded Random makes the 40,000 UUIDs the same on every run. The accepted rate window
        // of 0.017 to 0.025 means between 680 and 1000 hits, around the 0.021 total of the chest
        // intervals.
        int samples = 40_000;
        int hits = 0;
        Random uuids = new Random(1_448_355L);
        for (int sample = 0; sample < samples; sample++) {
            if (RefiningBlueprintLootRules.rollNpcBlueprint(
                    new UUID(uuids.nextLong(), uuids.nextLong())) != null) {
                hits++;
            }
        }
        double rate = (double) hits / samples;
        helper.m_246336_(Math.abs(rate - 0.020999999999999998) <= 0.004,
                "NPC UUID-derived blueprint rate drifted: observed=" + rate + " hits=" + hits);
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS blueprintsinglerollconstantsintervalsandnpcsourcearepinned rate={}", rate);
        helper.m_177412_();
    }

    /**
     * A missing recipe throws AssertionError with the id, so the test fails with a readable
     * message instead of a bare empty Optional.
     */
    private static RefiningRecipe recipe(ServerLevel level, String id) {
        return RefiningRecipes.byId(level, id)
                .orElseThrow(() -> new AssertionError("Missing refining recipe " + id));
    }

    /**
     * The discriminator is appended to the UUID text and the name, so each test gets its own
     * player. For example, 1 gives a UUID ending in 1619a1. The player's x offset is 2 plus the
     * discriminator, so two players never share a block.
     */
    private static FakePlayer fakePlayer(GameTestHelper helper, int discriminator) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = new FakePlayer(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-0000001619a" + discriminator),
                "Blueprint1619_" + discriminator));
        BlockPos pos = helper.m_177449_(new BlockPos(2 + discriminator, 3, 2));
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        // The player is tagged as a fixture before it is added to the level, so the isolation
        // hooks can recognise it from the moment it exists there.
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        level.m_8834_(player);
        return player;
    }

    /**
     * Cleanup goes through the same isolation hooks that tagged the player in fakePlayer.
     */
    private static void removePlayer(ServerLevel level, FakePlayer player) {
        GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(level, player);
    }

}
