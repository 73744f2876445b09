/*
 * Game tests that pin the custom-spell age cost: the per-slot cost curve, the strict lifespan
 * guard, and the forge transaction at a spell table. Each test builds CultivationData either
 * detached (freshData) or on a fake player's capability (resetCultivation). Player tests place a
 * table, draft a plan through applyPlan with one nonce per menu, call tryComplete, then compare
 * Qi, bone age, inventory and menu revision before and after. Age is kept in years at 24,000 ticks
 * per year, and doubles are compared either within AGE_EPSILON or by exact bit pattern.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registered under the mod namespace; every test below uses the shared TEMPLATE structure and the
 * BATCH name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CustomSpellAgeT10GameTests {
    /**
     * All four tests share this batch name.
     */
    public static final String BATCH = "customSpellT10AgeBatch";

    /**
     * Every test builds its own fixtures inside this template, placing tables at relative
     * positions that differ per test (8,3,8 / 6,3,6 / 12,3,12).
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tolerance for year-valued doubles. One age tick is 1/24000 ≈ 4.17e-5 years, far above this,
     * so a one-tick error in a debit still fails the checks.
     */
    private static final double AGE_EPSILON = 1.0e-10D;

    private CustomSpellAgeT10GameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void costCurveAndCalibrationTargetsAreExact(GameTestHelper helper) {
        // Expected cost in tenths of a year is 4 + 2 * slots, from 0 slots (0.4 years) up to 12
        // slots (2.8 years).
        int[] expectedTenths = {4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28};
        for (int slots = 0; slots < expectedTenths.length; slots++) {
            int expected = expectedTenths[slots];
            // Tenths, ticks and years must agree: a tenth of a year is 2,400 ticks. For 4 slots
            // that is 12 tenths, 28,800 ticks and 1.2 years.
            helper.m_246336_(SpellBalanceTable.customSpellCreationAgeCostTenths(slots) == expected
                            && SpellBalanceTable.customSpellCreationAgeCostTicks(slots) == expected * 2_400L
                            && Math.abs(SpellBalanceTable.customSpellCreationAgeCostYears(slots) - expected / 10.0D) < AGE_EPSILON,
                    "T10 age curve drifted at glyph slot count " + slots);
        }
        // A negative slot count must map to the maximum int and long values, so any budget
        // comparison rejects it.
        helper.m_246336_(SpellBalanceTable.customSpellCreationAgeCostTenths(-1) == Integer.MAX_VALUE
                        && SpellBalanceTable.customSpellCreationAgeCostTicks(-1) == Long.MAX_VALUE,
                "Negative glyph counts must fail closed instead of undercharging age");

        // Age 18 in Qi Refining. With the cap checked to be 120, remaining life is 102 years, or
        // 1,020 tenths.
        CultivationData qiFixture = freshData(Realm.QI_REFINING, 0L, 18.0D);
        int remainingLifeTenths = (LifespanHelper.lifespanCap(qiFixture) - 18) * 10;
        // Twenty creations at four slots each: 20 * 12 = 240 tenths. The name reads "twenty
        // four-slot creations", not twenty-four slots.
        int twentyFourSlotCreationsTenths = 20 * SpellBalanceTable.customSpellCreationAgeCostTenths(4);
        int eightSlotCostTenths = SpellBalanceTable.customSpellCreationAgeCostTenths(8);
        int twelveSlotCostTenths = SpellBalanceTable.customSpellCreationAgeCostTenths(12);
        // Worked bounds with remaining = 1,020 tenths: 240 * 4 = 960 ≤ 1,020 (within 25%); eight
        // slots 20 * 100 = 2,000 ≤ 3,060 and twelve slots 28 * 100 = 2,800 ≤ 3,060 (within 3%).
        // Integer cross-multiplication avoids rounding from division.
        helper.m_246336_(LifespanHelper.lifespanCap(qiFixture) == 120
                        && twentyFourSlotCreationsTenths * 4 <= remainingLifeTenths
                        && eightSlotCostTenths * 100 <= remainingLifeTenths * 3
                        && twelveSlotCostTenths * 100 <= remainingLifeTenths * 3,
                "Qi Refining calibration must keep twenty four-slot creations within 25% and eight-to-twelve-slot quotes within 3% of remaining life");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void lifespanGuardRejectsEqualityAndAllowsOneTickBelow(GameTestHelper helper) {
        // Bone age 0 is overwritten below; only the realm's cap matters here.
        CultivationData data = freshData(Realm.GOLDEN_CORE, 10_000L, 0.0D);
        int glyphSlots = 4;
        long ageCostTicks = SpellBalanceTable.customSpellCreationAgeCostTicks(glyphSlots);
        // Age at which finishing the forge lands exactly at cap minus five years. For four slots
        // the cost is 28,800 ticks, i.e. 1.2 years, so the age is cap - 6.2.
        double exactBoundaryAge = LifespanHelper.lifespanCap(data) - 5 - ageCostTicks / 24_000.0D;
        data.setBoneAge(exactBoundaryAge);
        // At the boundary the remaining exclusive budget equals the cost exactly, and the guard
        // must refuse. Affordability therefore requires cost to be strictly below the budget.
        helper.m_246336_(SpellBalanceTable.customSpellCreationAgeBudgetExclusiveTicks(data) == ageCostTicks
                        && !SpellBalanceTable.canAffordCustomSpellCreationAge(data, glyphSlots),
                "A forge ending exactly at lifespan minus five years must be rejected");

        // One age tick is 1/24000 of a year.
        data.setBoneAge(exactBoundaryAge - 1.0D / 24_000.0D);
        // One tick younger raises the budget to cost + 1, which is enough to pass the strict
        // comparison.
        helper.m_246336_(SpellBalanceTable.customSpellCreationAgeBudgetExclusiveTicks(data) == ageCostTicks + 1L
                        && SpellBalanceTable.canAffordCustomSpellCreationAge(data, glyphSlots),
                "Exactly one age tick below the strict boundary must remain affordable");

        // No identity id is set on this data, unlike every freshData or resetCultivation fixture.
        // The guard must report a zero budget and refuse even a one-slot forge.
        CultivationData missingIdentity = new CultivationData();
        missingIdentity.setRealm(Realm.GOLDEN_CORE);
        helper.m_246336_(SpellBalanceTable.customSpellCreationAgeBudgetExclusiveTicks(missingIdentity) == 0L
                        && !SpellBalanceTable.canAffordCustomSpellCreationAge(missingIdentity, 1),
                "Missing identity data must make the lifespan guard fail closed");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void spellForgeDebitsExactAgeAndPreviewMatchesPersistence(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The second player, the observer, exists only to prove the forge changes nobody else's
        // bone age.
        ServerPlayer author = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000c810", "T10AgeAuthor");
        // Four slots add 1.2 years, so the author's age is expected to move from 41.25 to 42.45.
        CultivationData authorData = resetCultivation(author, Realm.LOOSE_IMMORTAL, 800L, 41.25D);
        ServerPlayer observer = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000c811", "T10AgeObserver");
        CultivationData observerData = resetCultivation(observer, Realm.LOOSE_IMMORTAL, 800L, 77.7D);
        BlockPos pos = placeSpellTable(helper, author, new BlockPos(8, 3, 8));
        TalismanDrawingMenu menu = spellMenu(author, pos, 810L);
        // Set before any draft action and reset to f_36095_ at the end of the test.
        author.f_36096_ = menu;
        installForgeMaterials(author, 1);
        // The fixture supplies exactly one of each forge material and a compiled four-slot plan.
        TalismanPlan plan = strengthenedFourSlotPlan();
        applyPlan(menu, author, 810L, plan);
        menu.m_38946_();

        // The menu's own age quote is read before the forge so it can be checked against the table
        // value and, after the forge, against the debit.
        int previewTenths = menu.spellCreationAgeCostTenths();
        boolean previewAffordable = menu.canAffordSpellCreationAge(plan.glyphs().size());
        long ageCostTicks = SpellBalanceTable.customSpellCreationAgeCostTicks(plan.glyphs().size());
        double ageBefore = authorData.getBoneAge();
        double observerAgeBefore = observerData.getBoneAge();
        long qiBefore = authorData.getCurrentQi();
        // The Qi cost is derived from the compiled plan's qiCost. orElseThrow cannot fail here
        // because strengthenedFourSlotPlan already proved the plan compiles.
        long qiCost = SpellBalanceTable.customSpellCreationQiCost(TalismanCompiler.compile(plan)
                .compiledPlan().orElseThrow().qiCost());
        // Precondition check: age, Qi, materials and output are all in place, so a failed forge
        // below can only come from the transaction itself. The message prints the values for
        // diagnosis.
        helper.m_246336_(previewAffordable
                        && previewTenths == SpellBalanceTable.customSpellCreationAgeCostTenths(plan.glyphs().size())
                        && qiBefore >= qiCost
                        && allForgeMaterialCounts(author, 1)
                        && TalismanTableGameTestSupport.countInventoryItem(author, ModItems.CUSTOM_SPELL_BOOK.get()) == 0,
                "The successful-forge fixture must enter the real transaction with an affordable age quote, enough live Qi, exact materials, and no output; age=" + previewAffordable
                        + " qi=" + qiBefore + '/' + qiCost + " mats=" + allForgeMaterialCounts(author, 1));

        // Passing the current revision and the same nonce used to build and draft the menu; the
        // final argument is the spell name.
        boolean created = menu.tryComplete(author, plan.useMode(), plan.glyphs(),
                menu.revision(), 810L, false, "T10 Exact Age");
        double expectedAge = ageBefore + ageCostTicks / 24_000.0D;
        helper.m_246336_(created, "The production SpellForge transaction must accept the fully funded fixture");
        // A single success must debit age, Qi, both materials and produce exactly one spell book
        // together, and must not put the author into soul state.
        helper.m_246336_(Math.abs(authorData.getBoneAge() - expectedAge) < AGE_EPSILON
                        && authorData.getCurrentQi() == qiBefore - qiCost
                        && !authorData.isSoulState()
                        && TalismanTableGameTestSupport.countInventoryItem(author, Items.f_42517_) == 0
                        && TalismanTableGameTestSupport.countInventoryItem(author, ModItems.HIGH_SPIRIT_STONE.get()) == 0
                        && TalismanTableGameTestSupport.countInventoryItem(author, ModItems.CUSTOM_SPELL_BOOK.get()) == 1,
                "A successful forge must debit the previewed age through the aging pipeline in the same material/Qi/output transaction");
        // Bit-pattern equality rather than epsilon: the observer's age must be untouched, not
        // merely close.
        helper.m_246336_(Double.doubleToLongBits(observerData.getBoneAge())
                        == Double.doubleToLongBits(observerAgeBefore),
                "Forging for one player must not mutate another player's bone age");

        // An NBT round trip must keep the fractional age bit for bit, along with the identity id
        // and realm.
        CompoundTag saved = authorData.serializeNBT();
        CultivationData restored = new CultivationData();
        restored.deserializeNBT(saved);
        helper.m_246336_(Double.doubleToLongBits(restored.getBoneAge())
                        == Double.doubleToLongBits(authorData.getBoneAge())
                        && restored.getIdentityId().equals("gametest")
                        && restored.getRealm() == Realm.LOOSE_IMMORTAL,
                "The exact post-forge fractional bone age must survive CultivationData NBT");
        // Restores the field set at the start, so the author does not keep this test's menu.
        author.f_36096_ = author.f_36095_;
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void ageGateRollbackAndTalismanSealLeaveAgeAtomic(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer blocked = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000c812", "T10AgeBlocked");
        // Age 0 is replaced by the exact boundary age a few lines below, once the plan cost is
        // known.
        CultivationData blockedData = resetCultivation(blocked, Realm.LOOSE_IMMORTAL, 800L, 0.0D);
        TalismanPlan spellPlan = strengthenedFourSlotPlan();
        long blockedQiCost = SpellBalanceTable.customSpellCreationQiCost(TalismanCompiler.compile(spellPlan)
                .compiledPlan().orElseThrow().qiCost());
        long spellAgeCostTicks = SpellBalanceTable.customSpellCreationAgeCostTicks(spellPlan.glyphs().size());
        // Same boundary as in the guard test: finishing would end exactly at cap minus five years,
        // which the strict guard rejects.
        double exactBoundaryAge = LifespanHelper.lifespanCap(blockedData) - 5 - spellAgeCostTicks / 24_000.0D;
        blockedData.setBoneAge(exactBoundaryAge);
        BlockPos spellPos = placeSpellTable(helper, blocked, new BlockPos(6, 3, 6));
        TalismanDrawingMenu spellMenu = spellMenu(blocked, spellPos, 812L);
        blocked.f_36096_ = spellMenu;
        installForgeMaterials(blocked, 1);
        applyPlan(spellMenu, blocked, 812L, spellPlan);
        spellMenu.m_38946_();
        long blockedQiBefore = blockedData.getCurrentQi();
        double blockedAgeBefore = blockedData.getBoneAge();
        // The revision is captured so the check after the forge can prove a rejected attempt does
        // not advance it.
        int blockedRevisionBefore = spellMenu.revision();
        // Qi, materials and an empty output slot are all satisfied, leaving age as the only reason
        // the forge can fail.
        helper.m_246336_(blockedQiBefore >= blockedQiCost
                        && !spellMenu.canAffordSpellCreationAge(spellPlan.glyphs().size())
                        && allForgeMaterialCounts(blocked, 1)
                        && TalismanTableGameTestSupport.countInventoryItem(blocked, ModItems.CUSTOM_SPELL_BOOK.get()) == 0,
                "The lifespan-gate fixture must be fully funded so age is the only transaction admission blocker; qi=" + blockedQiBefore + '/' + blockedQiCost
                        + " age=" + spellMenu.canAffordSpellCreationAge(spellPlan.glyphs().size()));

        boolean forged = spellMenu.tryComplete(blocked, spellPlan.useMode(), spellPlan.glyphs(),
                spellMenu.revision(), 812L, false, "T10 Blocked");
        // Rejection must leave Qi, age bits, revision, materials and output exactly as before, and
        // must not enter soul state. This proves the age gate runs before any mutation.
        helper.m_246336_(!forged
                        && !spellMenu.canAffordSpellCreationAge(spellPlan.glyphs().size())
                        && blockedData.getCurrentQi() == blockedQiBefore
                        && Double.doubleToLongBits(blockedData.getBoneAge()) == Double.doubleToLongBits(blockedAgeBefore)
                        && spellMenu.revision() == blockedRevisionBefore
                        && allForgeMaterialCounts(blocked, 1)
                        && TalismanTableGameTestSupport.countInventoryItem(blocked, ModItems.CUSTOM_SPELL_BOOK.get()) == 0
                        && !blockedData.isSoulState(),
                "The exact lifespan boundary must reject before Qi, age, material, output, or death-state mutation");

        ServerPlayer talismanAuthor = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000c813", "T10TalismanAuthor");
        // A separate author at a talisman table (not the spell table) checks that sealing a
        // talisman costs no age.
        CultivationData talismanData = resetCultivation(talismanAuthor, Realm.GOLDEN_CORE, 10_000L, 42.125D);
        BlockPos talismanPos = TalismanTableGameTestSupport.placeNearbyTable(helper, talismanAuthor, new BlockPos(12, 3, 12));
        TalismanDrawingMenu talismanMenu = TalismanTableGameTestSupport.menuAt(talismanAuthor, talismanPos, 813L);
        talismanAuthor.f_36096_ = talismanMenu;
        // Materials and an immortal-grade brush are installed through the support class, unlike
        // the spell forge's two inventory slots.
        TalismanTableGameTestSupport.setMaterials(talismanMenu, 1, 1, ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        TalismanPlan talismanPlan = TalismanPlan.current(TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.EXPLOSION));
        applyPlan(talismanMenu, talismanAuthor, 813L, talismanPlan);
        double talismanAgeBefore = talismanData.getBoneAge();
        boolean sealed = talismanMenu.tryComplete(talismanAuthor, talismanPlan.useMode(), talismanPlan.glyphs(),
                talismanMenu.revision(), 813L, false, "T10 Talisman");
        // A successful seal must leave bone age bit-identical and yield exactly one inscribed
        // talisman.
        helper.m_246336_(sealed
                        && Double.doubleToLongBits(talismanData.getBoneAge()) == Double.doubleToLongBits(talismanAgeBefore)
                        && TalismanTableGameTestSupport.countInventoryItem(talismanAuthor, ModItems.INSCRIBED_TALISMAN.get()) == 1,
                "Talisman sealing must remain outside the custom-spell age-cost path");
        // Both players get f_36095_ back before the test ends.
        blocked.f_36096_ = blocked.f_36095_;
        talismanAuthor.f_36096_ = talismanAuthor.f_36095_;
        helper.m_177412_();
    }

    /**
     * FIREBALL, DESTRUCTION_X2, DAMAGE_X2 and SPLIT make four slots, costing 12 tenths (1.2
     * years). The plan is compiled here and rejected immediately if it no longer compiles, so
     * later orElseThrow calls on its compiled form stay valid.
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
     * Copies a fresh fixture into the player's capability, sets the same fields again, then
     * unlocks all rune insights, which only player fixtures get. orElseThrow fails the test if the
     * player has no capability.
     */
    private static CultivationData resetCultivation(ServerPlayer player, Realm realm, long qi, double boneAge) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.copyFrom(freshData(realm, qi, boneAge));
        data.setIdentityId("gametest");
        data.setRealm(realm);
        data.setAttrQiSea(100);
        // Loose Immortal fixtures also get 81 tribulations; other realms leave the count
        // untouched.
        if (realm == Realm.LOOSE_IMMORTAL) {
            data.setLooseImmortalTribulations(81);
        }
        data.setCurrentQi(qi);
        data.setBoneAge(boneAge);
        data.unlockAllRuneInsights();
        return data;
    }

    /**
     * Builds detached data with the "gametest" identity, Qi Sea 100, the given realm, Qi and bone
     * age. The identity matters because the guard returns a zero budget without it.
     */
    private static CultivationData freshData(Realm realm, long qi, double boneAge) {
        CultivationData data = new CultivationData();
        data.setIdentityId("gametest");
        data.setRealm(realm);
        data.setAttrQiSea(100);
        if (realm == Realm.LOOSE_IMMORTAL) {
            data.setLooseImmortalTribulations(81);
        }
        data.setCurrentQi(qi);
        data.setBoneAge(boneAge);
        return data;
    }

    private static BlockPos placeSpellTable(GameTestHelper helper, ServerPlayer player, BlockPos relativePos) {
        // Converts the test-relative position to an absolute one, then sets the spell table there
        // with flag 3.
        BlockPos pos = helper.m_177449_(relativePos);
        helper.m_177100_().m_7731_(pos, ModBlocks.SPELL_TABLE.get().m_49966_(), 3);
        // Puts the player one block away horizontally so the menu's distance checks accept them.
        TalismanTableGameTestSupport.setHorizontalDistance(player, pos, 1.0D);
        return pos;
    }

    /**
     * The container id is 1,468,000 plus the nonce (e.g. 1,468,810 for nonce 810), so menus built
     * with different nonces get different ids. The SPELL context gives spell-table forging, unlike
     * the talisman menu from the support class.
     */
    private static TalismanDrawingMenu spellMenu(ServerPlayer player, BlockPos pos, long nonce) {
        return new TalismanDrawingMenu(1_468_000 + (int) nonce, player.m_150109_(),
                ContainerLevelAccess.m_39289_(player.m_9236_(), pos), pos, nonce,
                TalismanDrawingContext.SPELL);
    }

    /**
     * Empties the inventory first, so slot 0 holds Items.f_42517_ and slot 1 a high spirit stone,
     * each with the given count and nothing else.
     */
    private static void installForgeMaterials(ServerPlayer player, int count) {
        player.m_150109_().m_6211_();
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42517_, count));
        player.m_150109_().m_6836_(1, new ItemStack(ModItems.HIGH_SPIRIT_STONE.get(), count));
    }

    /**
     * True only when both forge materials are present in exactly the given count; used both before
     * and after forging.
     */
    private static boolean allForgeMaterialCounts(ServerPlayer player, int count) {
        return TalismanTableGameTestSupport.countInventoryItem(player, Items.f_42517_) == count
                && TalismanTableGameTestSupport.countInventoryItem(player, ModItems.HIGH_SPIRIT_STONE.get()) == count;
    }

    /**
     * Replays the plan as draft actions. Each action is passed the draft the menu should hold
     * before that action: empty, then the chosen mode with no glyphs, then one more glyph each
     * step. Any rejected action throws, so setup failures surface here rather than as confusing
     * transaction failures.
     */
    private static void applyPlan(TalismanDrawingMenu menu, ServerPlayer player, long nonce, TalismanPlan plan) {
        TalismanDraft expected = TalismanDraft.empty();
        if (!menu.applyDraftAction(player, TalismanDraftActions.selectMode(plan.useMode()), nonce, expected)) {
            throw new IllegalStateException("Failed to select T10 fixture mode");
        }
        expected = TalismanDraft.of(plan.useMode(), List.of());
        for (ResourceLocation glyph : plan.glyphs()) {
            if (!menu.applyDraftAction(player, TalismanDraftActions.appendGlyph(glyph), nonce, expected)) {
                throw new IllegalStateException("Failed to append T10 fixture glyph: " + glyph);
            }
            // A new list is built because the next expected draft must hold every glyph appended
            // so far, e.g. [FIREBALL] before DESTRUCTION_X2 is appended.
            List<ResourceLocation> next = new ArrayList<>(expected.glyphs());
            next.add(glyph);
            expected = TalismanDraft.of(plan.useMode(), next);
        }
    }
}
