/*
 * Game tests pinning down the custom-spell age cost: how much bone age a forge costs for each
 * glyph slot count, when a player has too little lifespan left, and what a forge does to the
 * player's data. The first two tests call SpellBalanceTable directly on detached CultivationData.
 * The last two drive a real TalismanDrawingMenu on a placed spell table and check that age, Qi,
 * materials, output and menu revision all change together on success and stay unchanged on
 * rejection. Talisman sealing is checked to leave bone age alone. Each test reports failures by
 * passing a condition and a message to helper.m_246336_ and finishes with helper.m_177412_.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftActions;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** 定制法术的扣龄曲线、寿元门槛、一次性准确扣龄，以及成功/拒绝/封印三路径原子性。 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CustomSpellAgeT10GameTests {
    /**
     * Batch name shared by all four tests so they run together.
     */
    public static final String BATCH = "customSpellT10AgeBatch";
    /**
     * Structure template every test loads; the tests place their own tables inside it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tolerance for fractional ages that are the result of arithmetic. Checks that age must be
     * left untouched compare raw double bits instead.
     */
    private static final double AGE_EPSILON = 1e-10D;

    private CustomSpellAgeT10GameTests() {
    }

    /**
     * Pure table test: no players or blocks are used, only SpellBalanceTable and LifespanHelper.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void costCurveAndCalibrationTargetsAreExact(GameTestHelper helper) {
        // Indexed by glyph slot count, the cost is 4 + 2 * slots tenths of a year. For example, 4
        // slots cost 12 tenths, which is 28,800 ticks or 1.2 years.
        int[] expectedTenths = { 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28 };
        for (int slots = 0; slots < expectedTenths.length; slots++) {
            int expected = expectedTenths[slots];
            // Ticks use 2,400 per tenth of a year (24,000 per year), so the tenths, ticks and
            // years views must all agree for each slot count.
            helper.m_246336_(
                    SpellBalanceTable.customSpellCreationAgeCostTenths(slots) == expected
                            && SpellBalanceTable.customSpellCreationAgeCostTicks(slots) == expected * 2_400L
                            && Math.abs(SpellBalanceTable.customSpellCreationAgeCostYears(slots) - expected / 10.0D)
                            < AGE_EPSILON,
                    "T10 age curve drifted at glyph slot count " + slots);
        }
        // A negative slot count must yield the maximum cost in both units, so no affordability
        // check could pass with it.
        helper.m_246336_(
                SpellBalanceTable.customSpellCreationAgeCostTenths(-1) == Integer.MAX_VALUE
                        && SpellBalanceTable.customSpellCreationAgeCostTicks(-1) == Long.MAX_VALUE,
                "Negative glyph counts must fail closed instead of undercharging age");

        // Qi Refining fixture at bone age 18 with a lifespan cap of 120 leaves 102 years, which is
        // 1,020 tenths.
        CultivationData qiFixture = freshData(Realm.QI_REFINING, 0L, 18.0D);
        int remainingLifeTenths = (LifespanHelper.lifespanCap(qiFixture) - 18) * 10;
        // Twenty 4-slot creations cost 20 * 12 = 240 tenths. Times 4 this is 960, which is at most
        // 1,020, so the total stays within 25% of remaining life.
        int twentyFourSlotCreationsTenths = 20 * SpellBalanceTable.customSpellCreationAgeCostTenths(4);
        // An 8-slot quote is 20 tenths and a 12-slot quote is 28 tenths. Scaled by 100, these give
        // 2,000 and 2,800, both at most 3 * 1,020 = 3,060, so each stays within 3%.
        int eightSlotCostTenths = SpellBalanceTable.customSpellCreationAgeCostTenths(8);
        int twelveSlotCostTenths = SpellBalanceTable.customSpellCreationAgeCostTenths(12);
        // The cap is asserted in the same check because remainingLifeTenths already assumed it.
        helper.m_246336_(
                LifespanHelper.lifespanCap(qiFixture) == 120
                        && twentyFourSlotCreationsTenths * 4 <= remainingLifeTenths
                        && eightSlotCostTenths * 100 <= remainingLifeTenths * 3
                        && twelveSlotCostTenths * 100 <= remainingLifeTenths * 3,
                "Qi Refining calibration must keep twenty four-slot creations within 25% and eight-to-twelve-slot quotes within 3% of remaining life");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void lifespanGuardRejectsEqualityAndAllowsOneTickBelow(GameTestHelper helper) {
        // Detached Golden Core data is enough here, because the guard only reads realm, identity
        // and bone age from CultivationData.
        CultivationData data = freshData(Realm.GOLDEN_CORE, 10_000L, 0.0D);
        int glyphSlots = 4;
        long ageCostTicks = SpellBalanceTable.customSpellCreationAgeCostTicks(glyphSlots);
        // The forge is forbidden if it would end at or past the lifespan cap minus five years.
        // This age puts the end of a 4-slot forge exactly on that limit.
        double exactBoundaryAge = LifespanHelper.lifespanCap(data)
                - 5
                - ageCostTicks / 24_000.0D;

        // At the boundary, the exclusive budget equals the cost exactly, and the strict comparison
        // must refuse it.
        data.setBoneAge(exactBoundaryAge);
        helper.m_246336_(
                SpellBalanceTable.customSpellCreationAgeBudgetExclusiveTicks(data) == ageCostTicks
                        && !SpellBalanceTable.canAffordCustomSpellCreationAge(data, glyphSlots),
                "A forge ending exactly at lifespan minus five years must be rejected");

        // One tick is 1/24,000 of a year, so moving back one tick leaves a budget of cost + 1,
        // which is just enough.
        data.setBoneAge(exactBoundaryAge - 1.0D / 24_000.0D);
        helper.m_246336_(
                SpellBalanceTable.customSpellCreationAgeBudgetExclusiveTicks(data) == ageCostTicks + 1L
                        && SpellBalanceTable.canAffordCustomSpellCreationAge(data, glyphSlots),
                "Exactly one age tick below the strict boundary must remain affordable");

        // No identity id is set here, so the budget must be zero and even a 1-slot spell (6
        // tenths) is refused.
        CultivationData missingIdentity = new CultivationData();
        missingIdentity.setRealm(Realm.GOLDEN_CORE);
        helper.m_246336_(
                SpellBalanceTable.customSpellCreationAgeBudgetExclusiveTicks(missingIdentity) == 0L
                        && !SpellBalanceTable.canAffordCustomSpellCreationAge(missingIdentity, 1),
                "Missing identity data must make the lifespan guard fail closed");
        helper.m_177412_();
    }

    /**
     * End-to-end forge on a real spell table. A second player is created alongside the author so
     * any change leaking to the wrong capability would show up.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void spellForgeDebitsExactAgeAndPreviewMatchesPersistence(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer author = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000c810", "T10AgeAuthor");
        // The author starts at age 41.25. A 4-slot forge adds 1.2 years, so the expected age
        // afterwards is 42.45.
        CultivationData authorData = resetCultivation(author, Realm.BODY_INTEGRATION, 800L, 41.25D);
        ServerPlayer observer = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000c811", "T10AgeObserver");
        // The observer's age of 77.7 is compared bit for bit afterwards.
        CultivationData observerData = resetCultivation(observer, Realm.BODY_INTEGRATION, 800L, 77.7D);

        BlockPos pos = placeSpellTable(helper, author, new BlockPos(8, 3, 8));
        // The nonce 810 given here must be repeated in every later draft action and in tryComplete
        // for this menu.
        TalismanDrawingMenu menu = spellMenu(author, pos, 810L);
        // The menu is stored in author.f_36096_ while the test runs. The end of the test puts
        // f_36095_ back.
        author.f_36096_ = menu;
        // Exactly one of each forge material is installed, so success must leave zero of each and
        // rejection must leave one of each.
        installForgeMaterials(author, 1);
        TalismanPlan plan = strengthenedFourSlotPlan();
        applyPlan(menu, author, 810L, plan);
        menu.m_38946_();

        // Preview values are read from the menu before forging, so the test can check they match
        // the table and what is later saved.
        int previewTenths = menu.spellCreationAgeCostTenths();
        boolean previewAffordable = menu.canAffordSpellCreationAge(plan.glyphs().size());
        long ageCostTicks = SpellBalanceTable.customSpellCreationAgeCostTicks(plan.glyphs().size());
        double ageBefore = authorData.getBoneAge();
        double observerAgeBefore = observerData.getBoneAge();
        long qiBefore = authorData.getCurrentQi();
        // The expected Qi debit comes from compiling the same plan independently and passing its
        // Qi cost through the balance table.
        long qiCost = SpellBalanceTable.customSpellCreationQiCost(
                TalismanCompiler.compile(plan).compiledPlan().orElseThrow().qiCost());
        // Precondition check: if this fails, a later failure would not show that age was the
        // cause.
        helper.m_246336_(
                previewAffordable
                        && previewTenths == SpellBalanceTable.customSpellCreationAgeCostTenths(plan.glyphs().size())
                        && qiBefore >= qiCost
                        && allForgeMaterialCounts(author, 1)
                        && TalismanTableGameTestSupport.countInventoryItem(author, ModItems.CUSTOM_SPELL_BOOK.get()) == 0,
                "The successful-forge fixture must enter the real transaction with an affordable age quote, enough live Qi, exact materials, and no output");

        // The revision passed in is the menu's current one, so the call is not turned away as
        // stale.
        boolean created = menu.tryComplete(
                author, plan.useMode(), plan.glyphs(), menu.revision(), 810L, false, "T10 Exact Age");
        // Expected age is the starting age plus cost ticks converted at 24,000 per year, matching
        // the preview.
        double expectedAge = ageBefore + ageCostTicks / 24_000.0D;
        helper.m_246336_(created, "The production SpellForge transaction must accept the fully funded fixture");
        // Age, Qi, both materials and the book count are checked together after one tryComplete
        // call. The author must also not be in soul state.
        helper.m_246336_(
                Math.abs(authorData.getBoneAge() - expectedAge) < AGE_EPSILON
                        && authorData.getCurrentQi() == qiBefore - qiCost
                        && !authorData.isSoulState()
                        && TalismanTableGameTestSupport.countInventoryItem(author, Items.f_42517_) == 0
                        && TalismanTableGameTestSupport.countInventoryItem(author, ModItems.HIGH_SPIRIT_STONE.get()) == 0
                        && TalismanTableGameTestSupport.countInventoryItem(author, ModItems.CUSTOM_SPELL_BOOK.get()) == 1,
                "A successful forge must debit the previewed age through the aging pipeline in the same material/Qi/output transaction");
        helper.m_246336_(
                Double.doubleToLongBits(observerData.getBoneAge()) == Double.doubleToLongBits(observerAgeBefore),
                "Forging for one player must not mutate another player's bone age");

        // Round trip through NBT into a fresh CultivationData. This shows that the fractional age
        // survives with its exact bits, along with identity and realm.
        CompoundTag saved = authorData.serializeNBT();
        CultivationData restored = new CultivationData();
        restored.deserializeNBT(saved);
        helper.m_246336_(
                Double.doubleToLongBits(restored.getBoneAge()) == Double.doubleToLongBits(authorData.getBoneAge())
                        && restored.getIdentityId().equals("gametest")
                        && restored.getRealm() == Realm.BODY_INTEGRATION,
                "The exact post-forge fractional bone age must survive CultivationData NBT");
        // Gives the fake player back f_36095_ so the test menu does not outlive this test.
        author.f_36096_ = author.f_36095_;
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void ageGateRollbackAndTalismanSealLeaveAgeAtomic(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer blocked = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000c812", "T10AgeBlocked");
        // Age 0 is only a placeholder; the exact boundary age is set a few lines below, once the
        // forge cost is known.
        CultivationData blockedData = resetCultivation(blocked, Realm.BODY_INTEGRATION, 800L, 0.0D);
        TalismanPlan spellPlan = strengthenedFourSlotPlan();
        long blockedQiCost = SpellBalanceTable.customSpellCreationQiCost(
                TalismanCompiler.compile(spellPlan).compiledPlan().orElseThrow().qiCost());
        long spellAgeCostTicks = SpellBalanceTable.customSpellCreationAgeCostTicks(spellPlan.glyphs().size());
        // Same boundary as in the detached guard test: the lifespan cap minus five years minus the
        // forge cost.
        double exactBoundaryAge = LifespanHelper.lifespanCap(blockedData)
                - 5
                - spellAgeCostTicks / 24_000.0D;
        blockedData.setBoneAge(exactBoundaryAge);

        BlockPos spellPos = placeSpellTable(helper, blocked, new BlockPos(6, 3, 6));
        TalismanDrawingMenu spellMenu = spellMenu(blocked, spellPos, 812L);
        blocked.f_36096_ = spellMenu;
        installForgeMaterials(blocked, 1);
        applyPlan(spellMenu, blocked, 812L, spellPlan);
        spellMenu.m_38946_();
        long blockedQiBefore = blockedData.getCurrentQi();
        double blockedAgeBefore = blockedData.getBoneAge();
        // Revision is recorded so the test can show that a rejected forge does not advance the
        // menu's draft state.
        int blockedRevisionBefore = spellMenu.revision();
        // Qi and materials are deliberately sufficient, so the age gate is the only thing that can
        // refuse this forge.
        helper.m_246336_(
                blockedQiBefore >= blockedQiCost
                        && !spellMenu.canAffordSpellCreationAge(spellPlan.glyphs().size())
                        && allForgeMaterialCounts(blocked, 1)
                        && TalismanTableGameTestSupport.countInventoryItem(blocked, ModItems.CUSTOM_SPELL_BOOK.get()) == 0,
                "The lifespan-gate fixture must be fully funded so age is the only transaction admission blocker");
        boolean forged = spellMenu.tryComplete(
                blocked, spellPlan.useMode(), spellPlan.glyphs(), spellMenu.revision(), 812L, false, "T10 Blocked");
        // After rejection every piece of state must be bit-for-bit unchanged, including bone age.
        // The player must also not enter soul state.
        helper.m_246336_(
                !forged
                        && !spellMenu.canAffordSpellCreationAge(spellPlan.glyphs().size())
                        && blockedData.getCurrentQi() == blockedQiBefore
                        && Double.doubleToLongBits(blockedData.getBoneAge()) == Double.doubleToLongBits(blockedAgeBefore)
                        && spellMenu.revision() == blockedRevisionBefore
                        && allForgeMaterialCounts(blocked, 1)
                        && TalismanTableGameTestSupport.countInventoryItem(blocked, ModItems.CUSTOM_SPELL_BOOK.get()) == 0
                        && !blockedData.isSoulState(),
                "The exact lifespan boundary must reject before Qi, age, material, output, or death-state mutation");

        // Separate author on an ordinary talisman table. This is the seal path, which must not
        // charge age.
        ServerPlayer talismanAuthor = TalismanTableGameTestSupport.fakePlayer(
                level, "00000000-0000-0000-0000-00000000c813", "T10TalismanAuthor");
        // The talisman author starts at age 42.125. This value is compared bit for bit after
        // sealing.
        CultivationData talismanData = resetCultivation(talismanAuthor, Realm.GOLDEN_CORE, 10_000L, 42.125D);
        BlockPos talismanPos = TalismanTableGameTestSupport.placeNearbyTable(
                helper, talismanAuthor, new BlockPos(12, 3, 12));
        TalismanDrawingMenu talismanMenu = TalismanTableGameTestSupport.menuAt(talismanAuthor, talismanPos, 813L);
        talismanAuthor.f_36096_ = talismanMenu;
        TalismanTableGameTestSupport.setMaterials(
                talismanMenu, 1, 1, ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        // A single EXPLOSION glyph in ACTIVE mode is used for the seal.
        TalismanPlan talismanPlan = TalismanPlan.current(
                TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.EXPLOSION));
        applyPlan(talismanMenu, talismanAuthor, 813L, talismanPlan);
        double talismanAgeBefore = talismanData.getBoneAge();
        boolean sealed = talismanMenu.tryComplete(
                talismanAuthor, talismanPlan.useMode(), talismanPlan.glyphs(), talismanMenu.revision(), 813L, false, "T10 Talisman");
        // Sealing must succeed, produce one inscribed talisman, and leave bone age exactly
        // unchanged.
        helper.m_246336_(
                sealed
                        && Double.doubleToLongBits(talismanData.getBoneAge()) == Double.doubleToLongBits(talismanAgeBefore)
                        && TalismanTableGameTestSupport.countInventoryItem(
                                talismanAuthor, ModItems.INSCRIBED_TALISMAN.get()) == 1,
                "Talisman sealing must remain outside the custom-spell age-cost path");
        // Both fake players get f_36095_ back before the test finishes.
        blocked.f_36096_ = blocked.f_36095_;
        talismanAuthor.f_36096_ = talismanAuthor.f_36095_;
        helper.m_177412_();
    }

    /**
     * Builds the 4-slot ACTIVE plan used by both forge tests. It throws at once if the plan does
     * not compile, so a broken glyph set fails during setup instead of at a later orElseThrow.
     */
    private static TalismanPlan strengthenedFourSlotPlan() {
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(
                TalismanGlyphCatalog.FIREBALL,
                TalismanGlyphCatalog.DESTRUCTION_X2,
                TalismanGlyphCatalog.DAMAGE_X2,
                TalismanGlyphCatalog.SPLIT));
        if (!TalismanCompiler.compile(plan).isSuccess()) {
            throw new IllegalStateException("T10 four-slot calibration fixture must compile");
        }
        return plan;
    }

    /**
     * Replaces the player's capability data with a fresh fixture, then sets identity, realm, Qi
     * and bone age on the live object. All rune insights are unlocked for the fixture.
     */
    private static CultivationData resetCultivation(ServerPlayer player, Realm realm, long qi,
            double boneAge) {
        // Throws if the player has no cultivation capability, which stops the test before any
        // forge runs.
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.copyFrom(freshData(realm, qi, boneAge));
        data.setIdentityId("gametest");
        data.setRealm(realm);
        data.setCurrentQi(qi);
        data.setBoneAge(boneAge);
        data.unlockAllRuneInsights();
        return data;
    }

    /**
     * Detached data with identity "gametest". Tests that leave out setIdentityId get the
     * missing-identity case instead.
     */
    private static CultivationData freshData(Realm realm, long qi, double boneAge) {
        CultivationData data = new CultivationData();
        data.setIdentityId("gametest");
        data.setRealm(realm);
        data.setCurrentQi(qi);
        data.setBoneAge(boneAge);
        return data;
    }

    /**
     * Converts the relative position to an absolute one and places a default-state spell table
     * there. It then sets the player's horizontal distance from the table to 1.0.
     */
    private static BlockPos placeSpellTable(GameTestHelper helper, ServerPlayer player, BlockPos relativePos) {
        BlockPos pos = helper.m_177449_(relativePos);
        helper.m_177100_().m_7731_(
                pos, ModBlocks.SPELL_TABLE.get().m_49966_(), 3);
        TalismanTableGameTestSupport.setHorizontalDistance(player, pos, 1.0D);
        return pos;
    }

    private static TalismanDrawingMenu spellMenu(ServerPlayer player, BlockPos pos, long nonce) {
        // The container id is offset by the nonce, so each menu in this class gets a distinct id.
        // The menu is opened in SPELL context.
        return new TalismanDrawingMenu(1_468_000 + (int) nonce, player.m_150109_(),
                ContainerLevelAccess.m_39289_(player.m_9236_(), pos), pos, nonce,
                TalismanDrawingContext.SPELL);
    }

    /**
     * Clears the whole inventory first, so the material counts checked later can only come from
     * slots 0 and 1.
     */
    private static void installForgeMaterials(ServerPlayer player, int count) {
        player.m_150109_().m_6211_();
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42517_, count));
        player.m_150109_().m_6836_(1, new ItemStack(ModItems.HIGH_SPIRIT_STONE.get(), count));
    }

    /**
     * True only when both forge materials are held in exactly the given number.
     */
    private static boolean allForgeMaterialCounts(ServerPlayer player, int count) {
        return TalismanTableGameTestSupport.countInventoryItem(player, Items.f_42517_) == count
                && TalismanTableGameTestSupport.countInventoryItem(player, ModItems.HIGH_SPIRIT_STONE.get()) == count;
    }

    /**
     * Replays a plan as draft actions: first the mode, then one glyph at a time. Each action
     * passes the draft the menu should hold before that action, which starts empty and gains one
     * glyph per successful append.
     */
    private static void applyPlan(TalismanDrawingMenu menu, ServerPlayer player, long nonce, TalismanPlan plan) {
        TalismanDraft expected = TalismanDraft.empty();
        // The mode must be chosen first, while the draft is still empty, because later actions
        // expect a draft in that mode.
        if (!menu.applyDraftAction(player, TalismanDraftActions.selectMode(plan.useMode()), nonce, expected)) {
            throw new IllegalStateException("Failed to select T10 fixture mode");
        }
        expected = TalismanDraft.of(plan.useMode(), List.of());
        for (ResourceLocation glyph : plan.glyphs()) {
            if (!menu.applyDraftAction(player, TalismanDraftActions.appendGlyph(glyph), nonce, expected)) {
                throw new IllegalStateException("Failed to append T10 fixture glyph: " + glyph);
            }
            // Builds the next expected draft by copying the glyph list and adding the one just
            // appended, in the order the plan lists them.
            List<ResourceLocation> next = new ArrayList<>(expected.glyphs());
            next.add(glyph);
            expected = TalismanDraft.of(plan.useMode(), next);
        }
    }
}
