/*
 * Runs in-world game tests for two five-tier pill families: youth pills, which lower bone age, and
 * longevity pills, which raise the lifespan cap. The tests cover the registry ids and classes, the
 * year tables, dose limits per tier, copy/NBT/rebirth handling, the real use path, the alchemy
 * recipes, the loot odds, the sect roster row and the locale files. Most tests build a detached
 * CultivationData with fixture(). Tests that need an item-use path or world state use a FakePlayer
 * and read its capability through data(). Each test reports every expectation through the helper's
 * condition-plus-message check, then ends with pass(), which logs a marker line and completes the
 * test.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.LifespanPillRules;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.LongevityPillItem;
import com.teldavo.cultivation.item.PillItem;
import com.teldavo.cultivation.item.TieredPill;
import com.teldavo.cultivation.item.YouthPillItem;
import com.teldavo.cultivation.loot.LifespanPillLootRules;
import com.teldavo.cultivation.loot.NaturalLootCoverage;
import com.teldavo.cultivation.loot.NaturalLootRarity;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.worldgen.CultivationChestLoot;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static-only holder of nine game tests. Every test runs in the same batch on the same empty
 * template, so none of them depend on placed blocks.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class LifespanPills1622GameTests {
    /**
     * Shared batch name, so all nine tests are scheduled together.
     */
    private static final String BATCH = "lifespanPills1622Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * Never instantiated; the framework discovers and calls the static test methods.
     */
    private LifespanPills1622GameTests() {
    }

    // ---- 測試 1：兩個系列都是 TieredPill，不進自動丹池 ----

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void bothFamiliesAreTieredPillsKeptOutOfTheAutomaticPillPools(GameTestHelper helper) {
        // All automatic pill pools are merged into one set first, so each pill can be checked
        // against every tier's pool, not just its own tier's.
        Set<Item> pooled = new HashSet<>();
        for (PillTier tier : PillTier.values()) {
            pooled.addAll(CultivationRandomPools.pillsForTier(tier));
        }
        // Per tier, checks the registry path, the concrete class, the stored tier, TieredPill
        // without PillItem, pool exclusion and use duration. For example, MID must be registered
        // as "youth_pill_" + MID's id and "pill_longevity_" + MID's id.
        for (PillTier tier : PillTier.values()) {
            Item youth = ModItems.youthPill(tier);
            Item longevity = ModItems.longevityPill(tier);
            // 下品回春丹的註冊 id 沒有階級後綴。
            String youthId = tier == PillTier.LOW ? "youth_pill" : "youth_pill_" + tier.id();
            helper.m_246336_(youthId.equals(ForgeRegistries.ITEMS.getKey(youth).m_135815_())
                    && ("pill_longevity_" + tier.id()).equals(ForgeRegistries.ITEMS.getKey(longevity).m_135815_()),
                    "registry ids drifted at " + tier);
            // The pattern bindings y and l are only in scope after the matching instanceof
            // succeeds, so y.tier() and l.tier() run only when the class is right.
            helper.m_246336_(youth instanceof YouthPillItem y && y.tier() == tier
                    && longevity instanceof LongevityPillItem l && l.tier() == tier,
                    "family classes / tiers drifted at " + tier);
            // TieredPill 給物品光暈 + 稀有度名字色，但不是 PillItem。
            helper.m_246336_(youth instanceof TieredPill && longevity instanceof TieredPill
                            && !(youth instanceof PillItem) && !(longevity instanceof PillItem),
                    "D3: both families are TieredPill (glow, name colour) but never PillItem (auto pools)");
            // 生命系丹藥永不進自動池。
            helper.m_246336_(!pooled.contains(youth) && !pooled.contains(longevity),
                    "D3: lifespan pills must not enter CultivationRandomPools.pillsForTier at " + tier);
            // 用藥耗時 32 tick。
            helper.m_246336_(youth.m_8105_(new net.minecraft.world.item.ItemStack(youth)) == 32
                    && longevity.m_8105_(new net.minecraft.world.item.ItemStack(longevity)) == 32,
                    "use duration stays 32 ticks");
        }
        // 年數表。
        int[] longevityYears = {1, 10, 100, 1000, 10000};
        // The youth table has one entry fewer than the longevity table because the top tier has no
        // year count; it resets to the floor instead.
        int[] youthYears = {1, 10, 100, 1000};
        for (PillTier tier : PillTier.values()) {
            // Both tables are indexed by ordinal, so this relies on the tier order LOW, MID, HIGH,
            // SUPREME, IMMORTAL. Reordering the enum would shift every expected value.
            helper.m_246336_(LifespanPillRules.longevityYears(tier) == longevityYears[tier.ordinal()],
                    "longevity years table drifted at " + tier);
            // IMMORTAL is skipped here because youthYears has only four entries and would go out
            // of range. The lower four tiers must all report resetsToFloor false.
            if (tier != PillTier.IMMORTAL) {
                helper.m_246336_(LifespanPillRules.youthYears(tier) == youthYears[tier.ordinal()]
                                && !LifespanPillRules.resetsToFloor(tier),
                        "youth years table drifted at " + tier);
            }
        }
        // This is the one tier expected to reset; together with the loop above, it means exactly
        // one tier resets.
        helper.m_246336_(LifespanPillRules.resetsToFloor(PillTier.IMMORTAL),
                "only the immortal tier (返老還童丹) resets to 17");
        // Reached only after every check above has run; pass() logs the marker name and completes
        // the test.
        pass(helper, "bothfamiliesaretieredpillskeptoutoftheautomaticpillpools");
    }

    // ---- 測試 2：延壽丹只抬上限，骨齡／真實年齡完全不碰 ----

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void longevityRaisesTheCapFlatInBothBranchesAndNeverTouchesAge(GameTestHelper helper) {
        // 凡人分支：80 → 81，骨齡與真實年齡不動。
        CultivationData mortal = fixture(Race.HUMAN, null, Realm.MORTAL);
        // The mortal branch derives the cap from the mortal lifespan. Bone age is set before
        // initializeChronologicalAge, and the later check expects true age to equal bone age
        // (30.25), so that call copies the current bone age.
        mortal.setMortalLifespan(80);
        mortal.setBoneAge(30.25);
        mortal.initializeChronologicalAge();
        helper.m_246336_(LifespanHelper.lifespanCap(mortal) == 80, "mortal baseline 80");
        // A LOW dose adds exactly one year: 80 becomes 81. Bone age and true age must both stay at
        // 30.25.
        helper.m_246336_(mortal.tryApplyLongevityPill(PillTier.LOW), "first low dose applies");
        helper.m_246336_(LifespanHelper.lifespanCap(mortal) == 81
                        && mortal.getBoneAge() == 30.25 && mortal.getChronologicalAge() == 30.25,
                "mortal cap 80→81, bone age and true age untouched; got cap=" + LifespanHelper.lifespanCap(mortal));
        // 非人族凡人：基礎壽元 5 倍，延壽平加。
        CultivationData demonMortal = fixture(Race.DEMON, BeastLineage.XUAN_WU, Realm.MORTAL);
        // A demon mortal with the same 80-year base gets 400, five times as much. The pill then
        // adds a flat year (401) rather than being multiplied by five.
        demonMortal.setMortalLifespan(80);
        helper.m_246336_(LifespanHelper.lifespanCap(demonMortal) == 400, "demon mortal baseline 80×5");
        demonMortal.tryApplyLongevityPill(PillTier.LOW);
        helper.m_246336_(LifespanHelper.lifespanCap(demonMortal) == 401,
                "mortal-branch flat add: 400 + 1, got " + LifespanHelper.lifespanCap(demonMortal));

        // 修士分支：中品加 10 年。
        CultivationData qi = fixture(Race.HUMAN, null, Realm.QI_REFINING);
        // The cultivator branch is tested without pinning a base; the cap is read before and
        // after, so only the +10 difference matters.
        qi.setBoneAge(50.0);
        int qiBase = LifespanHelper.lifespanCap(qi);
        // The spell-creation age budget is captured before the dose. A MID dose adds 10 years, and
        // the expected budget rises by 240,000 ticks, which is 24,000 ticks per year.
        long budgetBefore = SpellBalanceTable.customSpellCreationAgeBudgetExclusiveTicks(qi);
        qi.tryApplyLongevityPill(PillTier.MID);
        helper.m_246336_(LifespanHelper.lifespanCap(qi) == qiBase + 10,
                "qi refining cap +10, got " + LifespanHelper.lifespanCap(qi) + " from " + qiBase);
        // 造法年齡預算讀同一個上限。
        helper.m_246336_(SpellBalanceTable.customSpellCreationAgeBudgetExclusiveTicks(qi) == budgetBefore + 240_000L,
                "the spell-forge age budget reads the same cap (+10 years of ticks)");

        // 非人族真仙：基礎 500,000 → +10,000。
        CultivationData demon = fixture(Race.DEMON, BeastLineage.XUAN_WU, Realm.TRUE_IMMORTAL);
        // The demon true-immortal base of 500,000 gets a flat +10,000 from one IMMORTAL dose, not
        // a percentage.
        helper.m_246336_(LifespanHelper.lifespanCap(demon) == 500_000, "demon true immortal baseline 500,000");
        demon.tryApplyLongevityPill(PillTier.IMMORTAL);
        helper.m_246336_(LifespanHelper.lifespanCap(demon) == 510_000,
                "D5 flat add: 500,000 + 10,000, got " + LifespanHelper.lifespanCap(demon));

        // 散仙：基礎 60,000；五粒仙品 = +50,000 → 110,000，到上限照常壽盡。
        CultivationData loose = fixture(Race.HUMAN, null, Realm.LOOSE_IMMORTAL);
        // Five IMMORTAL doses fill that tier: 60,000 + 5 × 10,000 = 110,000.
        for (int i = 0; i < 5; i++) {
            loose.tryApplyLongevityPill(PillTier.IMMORTAL);
        }
        helper.m_246336_(LifespanHelper.lifespanCap(loose) == 110_000,
                "loose immortal 60,000 + 50,000, got " + LifespanHelper.lifespanCap(loose));
        // One year short of the raised cap is not exhausted; at exactly the cap it is. The
        // boundary is therefore age >= cap, with the raised value applied.
        loose.setBoneAge(109_999.0);
        helper.m_246336_(!LifespanHelper.isExhausted(loose), "one year before the raised cap is not exhausted");
        loose.setBoneAge(110_000.0);
        helper.m_246336_(LifespanHelper.isExhausted(loose), "loose immortals still age out at their (raised) cap");

        // 五階各服 5 粒：+55,555 年。
        CultivationData full = fixture(Race.HUMAN, null, Realm.QI_REFINING);
        // The base is read before any dose, so the final check isolates the bonus from the realm's
        // own cap.
        int fullBase = LifespanHelper.lifespanCap(full);
        // Filling every tier to five gives 5 × (1 + 10 + 100 + 1,000 + 10,000) = 55,555 bonus
        // years. This also proves the tolerance of one tier does not block the others.
        for (PillTier tier : PillTier.values()) {
            for (int i = 0; i < 5; i++) {
                full.tryApplyLongevityPill(tier);
            }
        }
        helper.m_246336_(LifespanPillRules.longevityBonusYears(full) == 55_555
                        && LifespanHelper.lifespanCap(full) == fullBase + 55_555,
                "all five tiers full = +55,555, got " + LifespanPillRules.longevityBonusYears(full));
        pass(helper, "longevityraisesthecapflatinbothbranchesandnevertouchesage");
    }

    // ---- 測試 3：每階 0–5 粒、死亡重生保留、轉世清空 ----

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void longevityToleranceIsFivePerTierAndSurvivesCloneButNotRebirth(GameTestHelper helper) {
        // The tolerance test uses a Qi-refining human, so the cap follows the cultivator branch
        // and the base is read once for later arithmetic.
        CultivationData data = fixture(Race.HUMAN, null, Realm.QI_REFINING);
        int base = LifespanHelper.lifespanCap(data);
        for (int i = 0; i < 5; i++) {
            helper.m_246336_(data.tryApplyLongevityPill(PillTier.LOW), "low dose " + (i + 1) + " applies");
        }
        // The sixth LOW dose must return false and leave both the dose count (5) and the cap (base
        // + 5) unchanged; a refused dose has no side effects.
        helper.m_246336_(!data.tryApplyLongevityPill(PillTier.LOW)
                        && data.getLongevityPillDoses(PillTier.LOW) == 5
                        && LifespanHelper.lifespanCap(data) == base + 5,
                "the sixth low dose is refused and changes nothing");
        // A full LOW tier reports TOLERANCE_FULL while MID reports no refusal (null). Refusals are
        // tracked per tier.
        helper.m_246336_(LifespanPillRules.longevityRefusal(data, PillTier.LOW) == LifespanPillRules.Refusal.TOLERANCE_FULL
                        && LifespanPillRules.longevityRefusal(data, PillTier.MID) == null,
                "tolerance is per tier: low full, mid still open");
        // Doses are added in three tiers (two MID, one SUPREME) so the copy and NBT checks below
        // compare a state with mixed tiers, not just one.
        data.tryApplyLongevityPill(PillTier.MID);
        data.tryApplyLongevityPill(PillTier.MID);
        data.tryApplyLongevityPill(PillTier.SUPREME);

        // 死亡重生走 copyFrom：延壽丹粒數要留住。
        CultivationData respawned = new CultivationData();
        // copyFrom is the death-respawn path. The copy must match dose for dose and reach the same
        // cap.
        respawned.copyFrom(data);
        helper.m_246336_(sameDoses(respawned, data)
                        && LifespanHelper.lifespanCap(respawned) == LifespanHelper.lifespanCap(data),
                "copyFrom (death respawn) must keep longevity doses; cap=" + LifespanHelper.lifespanCap(respawned));
        // 存檔往返同樣保留粒數。
        CultivationData reloaded = new CultivationData();
        // NBT round trip. Expected cap = base + 5 LOW × 1 + 2 MID × 10 + 1 SUPREME × 1,000 = base
        // + 1,025.
        reloaded.deserializeNBT(data.serializeNBT());
        helper.m_246336_(sameDoses(reloaded, data)
                        && LifespanHelper.lifespanCap(reloaded) == base + 5 + 20 + 1000,
                "NBT round trip keeps doses; cap=" + LifespanHelper.lifespanCap(reloaded));
        // 髒資料防線：每階 clamp 0..5。
        net.minecraft.nbt.CompoundTag forged = data.serializeNBT();
        // A hand-written dose array with one value per tier, in tier order. 9 must clamp to 5 for
        // LOW, −3 to 0 for MID, and 5 stays 5 for IMMORTAL.
        forged.m_128385_("longevityPillDoses", new int[]{9, -3, 5, 5, 5});
        CultivationData clamped = new CultivationData();
        clamped.deserializeNBT(forged);
        helper.m_246336_(clamped.getLongevityPillDoses(PillTier.LOW) == 5
                        && clamped.getLongevityPillDoses(PillTier.MID) == 0
                        && clamped.getLongevityPillDoses(PillTier.IMMORTAL) == 5,
                "doses clamp to 0..5 on load");
        // 舊存檔無欄位＝全 0；轉世整組清。
        net.minecraft.nbt.CompoundTag old = data.serializeNBT();
        // With the dose key removed from the saved tag, loading must yield a zero bonus rather
        // than failing or keeping stale values.
        old.m_128473_("longevityPillDoses");
        CultivationData legacy = new CultivationData();
        legacy.deserializeNBT(old);
        helper.m_246336_(LifespanPillRules.longevityBonusYears(legacy) == 0,
                "old saves without the key load as zero doses");
        // The rebirth reset clears all longevity doses even though it keeps other preferences,
        // unlike copyFrom above.
        data.resetForNewLifePreservingPreferences();
        helper.m_246336_(LifespanPillRules.longevityBonusYears(data) == 0
                        && data.getLongevityPillDoses(PillTier.LOW) == 0,
                "reincarnation clears longevity doses");
        pass(helper, "longevitytoleranceisfivepertierandsurvivesclonebutnotrebirth");
    }

    // ---- 測試 4：返老還童——數字、17 歲地板、無身份拒收 ----

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void ageReversalFloorsAtSeventeenAndOnlyTheImmortalTierResets(GameTestHelper helper) {
        // 各階回春年數：−1／−10／−100／−1,000 年，最低到 17 歲。
        helper.m_246336_(LifespanPillRules.rejuvenatedBoneAge(1200.5, PillTier.LOW) == 1199.5
                        && LifespanPillRules.rejuvenatedBoneAge(1200.5, PillTier.MID) == 1190.5
                        && LifespanPillRules.rejuvenatedBoneAge(1200.5, PillTier.HIGH) == 1100.5
                        && LifespanPillRules.rejuvenatedBoneAge(1200.5, PillTier.SUPREME) == 200.5,
                "−1／−10／−100／−1,000 years");
        // The floor is a clamp, not a refusal. 500 − 1,000 would be negative, 20.3 − 10 = 10.3,
        // and 18 − 1 = 17; all three results become 17.0.
        helper.m_246336_(LifespanPillRules.rejuvenatedBoneAge(500.0, PillTier.SUPREME) == 17.0
                        && LifespanPillRules.rejuvenatedBoneAge(20.3, PillTier.MID) == 17.0
                        && LifespanPillRules.rejuvenatedBoneAge(18.0, PillTier.LOW) == 17.0,
                "the lower four tiers floor at 17");
        // The top tier ignores the starting age and returns 17.0 whether bone age is 5,000.7 or
        // 18.0.
        helper.m_246336_(LifespanPillRules.rejuvenatedBoneAge(5000.7, PillTier.IMMORTAL) == 17.0
                        && LifespanPillRules.rejuvenatedBoneAge(18.0, PillTier.IMMORTAL) == 17.0,
                "返老還童丹 resets bone age straight to 17");

        CultivationData data = fixture(Race.HUMAN, null, Realm.QI_REFINING);
        // Refusal uses the shown whole-year age. At 17.9 the displayed age is 17, so the pill is
        // refused (TOO_YOUNG). At 18.0 it is allowed and would then clamp to 17.
        data.setBoneAge(17.9);
        helper.m_246336_(LifespanPillRules.youthRefusal(data) == LifespanPillRules.Refusal.TOO_YOUNG,
                "display bone age 17 is refused (would otherwise age 14–16 year olds up to 17)");
        data.setBoneAge(18.0);
        helper.m_246336_(LifespanPillRules.youthRefusal(data) == null, "display bone age 18 is allowed");
        // 無身份：兩系都拒收。
        CultivationData unchosen = new CultivationData();
        // A fresh CultivationData never gets an identity set, so both families must return
        // NO_IDENTITY before any age or tier rule applies.
        unchosen.setBoneAge(40.0);
        helper.m_246336_(LifespanPillRules.youthRefusal(unchosen) == LifespanPillRules.Refusal.NO_IDENTITY
                        && LifespanPillRules.longevityRefusal(unchosen, PillTier.LOW) == LifespanPillRules.Refusal.NO_IDENTITY,
                "D8: no identity → refused");
        pass(helper, "agereversalfloorsatseventeenandonlytheimmortaltierresets");
    }

    // ---- 測試 5（真實吞服）：32 tick 真開吃、成功才扣、拒收全保留且給 1 s 冷卻 ----

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void realUsePathConsumesOnSuccessAndNeverOnRefusal(GameTestHelper helper) {
        // This test goes through the item methods on a FakePlayer rather than calling
        // CultivationData directly, so it checks consumption and refusal as the game applies them.
        ServerLevel level = helper.m_177100_();
        // Each fake player gets its own fixed UUID and name, so the three players in this test
        // keep separate capability data.
        FakePlayer player = player(level, "00000000-0000-0000-0000-000000162201", "Lifespan1622Eater");
        CultivationData data = data(helper, player);
        // Bone age and true age both start at 1,200.5. Later checks can then show that youth pills
        // change bone age only.
        data.setBoneAge(1200.5);
        data.initializeChronologicalAge();

        // use() 必須真的開始吃（否則玩家永遠吃不到丹）；完成走 finishUsingItem。
        net.minecraft.world.item.ItemStack mid = new net.minecraft.world.item.ItemStack(ModItems.YOUTH_PILL_MID.get(), 3);
        player.m_21008_(InteractionHand.MAIN_HAND, mid);
        // The use result is kept for the check below. The stack in the main hand must be the one
        // the use begins on.
        InteractionResult start = mid.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
        // After the use call, the player must be using this exact stack with 32 ticks left. If use
        // returned without starting, the finish step would never run in play.
        helper.m_246336_(player.m_6117_() && player.m_21211_() == mid
                        && player.m_21212_() == 32,
                "use() must really start the 32-tick eat (otherwise the pill can never be eaten in game)");
        // The use state is cleared before the finish step is called directly, instead of waiting
        // 32 ticks for the tick loop.
        player.m_5810_();
        mid.m_41720_().m_5922_(mid, level, player); // 完成吞服 → 中品 −10 年。

        // One MID pill takes 1,200.5 to 1,190.5 and shrinks the stack from 3 to 2, while true age
        // stays 1,200.5. The start result must also pass its m_19077_ check.
        helper.m_246336_(start.m_19077_() && mid.m_41613_() == 2 && data.getBoneAge() == 1190.5
                        && data.getChronologicalAge() == 1200.5,
                "mid age reversal: −10, true age kept, one consumed; bone=" + data.getBoneAge()
                        + " count=" + mid.m_41613_());

        // 返老還童丹：骨齡 17；真實年齡不動。
        net.minecraft.world.item.ItemStack reset = new net.minecraft.world.item.ItemStack(ModItems.YOUTH_PILL_IMMORTAL.get(), 1);
        // The finish step is called directly on a one-pill IMMORTAL stack. The stack must end
        // empty with bone age at 17.0.
        reset.m_41720_().m_5922_(reset, level, player);
        helper.m_246336_(reset.m_41619_() && data.getBoneAge() == 17.0 && data.getChronologicalAge() == 1200.5,
                "返老還童丹: bone age 17, true age 1,200.5 unchanged");

        // 拒收：骨齡已 17 → 低階丹不開始吞服、丹全保留、1 s 冷卻。
        net.minecraft.world.item.ItemStack low = new net.minecraft.world.item.ItemStack(ModItems.YOUTH_PILL.get(), 2);
        // The LOW stack is put in the main hand so the use call sees it. At bone age 17 this is
        // the TOO_YOUNG case.
        player.m_21008_(InteractionHand.MAIN_HAND, low);
        InteractionResult refused = low.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
        // The using flag is sampled right after the refused use, before the direct finish call, so
        // it reflects only what use did.
        boolean startedAnyway = player.m_6117_();
        // The finish step is called even after refusal, to prove that it checks refusal again
        // itself and does not rely on use having been rejected.
        low.m_41720_().m_5922_(low, level, player); // 即使直接呼叫完成吞服也不扣。
        // A refused pill must yield FAIL, start no eat, keep both pills, leave bone age at 17 and
        // put the pill on the player's cooldown.
        helper.m_246336_(refused == InteractionResult.FAIL && !startedAnyway && low.m_41613_() == 2
                        && data.getBoneAge() == 17.0
                        && player.m_36335_().m_41519_(ModItems.YOUTH_PILL.get()),
                "at bone age 17 the pill is refused, never starts eating, is kept, and gets the 1 s refusal cooldown; result="
                        + refused);

        // 回春丹沒有耐藥上限：50 粒下品每粒都生效。
        data.setBoneAge(100.0);
        // Bone age is reset to 100 first. Fifty LOW pills at −1 year each reach 50.0 without
        // touching the floor, and the stack drops from 64 to 14.
        net.minecraft.world.item.ItemStack many = new net.minecraft.world.item.ItemStack(ModItems.YOUTH_PILL.get(), 64);
        for (int i = 0; i < 50; i++) {
            many.m_41720_().m_5922_(many, level, player);
        }
        helper.m_246336_(many.m_41613_() == 14 && data.getBoneAge() == 50.0,
                "no tolerance: 50 low pills all work; count=" + many.m_41613_() + " bone=" + data.getBoneAge());

        // 延壽丹：高階 5 粒封頂 +500，第 6 粒拒收、丹保留。
        int base = LifespanHelper.lifespanCap(data);
        // Eight HIGH longevity pills: five are consumed for +500 (5 × 100), the sixth is refused,
        // and three remain.
        net.minecraft.world.item.ItemStack longevity =
                new net.minecraft.world.item.ItemStack(ModItems.PILL_LONGEVITY_HIGH.get(), 8);
        // This stack must be in the main hand because the sixth attempt goes through the use call,
        // which is expected to return FAIL.
        player.m_21008_(InteractionHand.MAIN_HAND, longevity);
        for (int i = 0; i < 5; i++) {
            longevity.m_41720_().m_5922_(longevity, level, player);
        }
        InteractionResult sixth = longevity.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
        // A direct finish call after the refused use must also do nothing, so the count stays at 3
        // rather than 2.
        longevity.m_41720_().m_5922_(longevity, level, player);
        // Bone age must still be 50.0, since longevity pills never change age, and the cap must be
        // exactly base + 500.
        helper.m_246336_(longevity.m_41613_() == 3 && sixth == InteractionResult.FAIL
                        && LifespanHelper.lifespanCap(data) == base + 500 && data.getBoneAge() == 50.0,
                "five high longevity pills = +500, the sixth is refused and kept; count=" + longevity.m_41613_()
                        + " cap=" + LifespanHelper.lifespanCap(data) + " base=" + base);

        // 魂態：兩系都不收、不扣、不動壽元與骨齡。
        FakePlayer soul = player(level, "00000000-0000-0000-0000-000000162202", "Lifespan1622Soul");
        // A second fake player, so the soul flag and its data do not leak into the first player's
        // checks.
        CultivationData soulData = data(helper, soul);
        soulData.setBoneAge(300.0);
        soulData.setSoulState(true);
        // The finally block clears the soul flag even if a check in this block throws, so the flag
        // cannot stay set on the shared capability.
        try {
            // The cap is read after soul state is set, so the comparison isolates the effect of
            // the pills from any change soul state makes to the cap.
            int soulCap = LifespanHelper.lifespanCap(soulData);
            net.minecraft.world.item.ItemStack soulLongevity = new net.minecraft.world.item.ItemStack(ModItems.PILL_LONGEVITY_MID.get(), 1);
            net.minecraft.world.item.ItemStack soulYouth = new net.minecraft.world.item.ItemStack(ModItems.YOUTH_PILL_HIGH.get(), 1);
            soul.m_21008_(InteractionHand.MAIN_HAND, soulLongevity);
            // Only the longevity pill goes through use. The youth pill is tested through the
            // direct finish call only, and both counts must stay at 1.
            InteractionResult soulUse = soulLongevity.m_41720_()
                    .m_7203_(level, soul, InteractionHand.MAIN_HAND).m_19089_();
            soulLongevity.m_41720_().m_5922_(soulLongevity, level, soul);
            soulYouth.m_41720_().m_5922_(soulYouth, level, soul);
            helper.m_246336_(soulUse == InteractionResult.FAIL
                            && soulLongevity.m_41613_() == 1 && soulYouth.m_41613_() == 1
                            && LifespanHelper.lifespanCap(soulData) == soulCap && soulData.getBoneAge() == 300.0,
                    "soul state refuses both families without consuming");
        } finally {
            // Restores normal state whatever happened above.
            soulData.setSoulState(false);
        }

        // 無身份：拒收、不扣。
        FakePlayer fresh = player(level, "00000000-0000-0000-0000-000000162203", "Lifespan1622Fresh");
        // data() gives this player an identity; the next line overrides it so the pill path sees
        // this player as having no identity.
        CultivationData freshData = data(helper, fresh);
        freshData.setIdentityId("");
        freshData.setBoneAge(40.0);
        net.minecraft.world.item.ItemStack freshPill = new net.minecraft.world.item.ItemStack(ModItems.PILL_LONGEVITY_LOW.get(), 1);
        // Only the direct finish path is exercised here. The check is that nothing is consumed and
        // no LOW dose is recorded.
        freshPill.m_41720_().m_5922_(freshPill, level, fresh);
        helper.m_246336_(freshPill.m_41613_() == 1
                        && freshData.getLongevityPillDoses(PillTier.LOW) == 0,
                "no identity: refused, not consumed");
        pass(helper, "realusepathconsumesonsuccessandneveronrefusal");
    }

    // ---- 測試 6：配方——每階產出、材料組獨一無二 ----

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void alchemyRecipesMapEveryTierAndOwnAUniqueMaterialSet(GameTestHelper helper) {
        // Recipes are looked up through the server level, so they come from the loaded data and
        // not from constants.
        ServerLevel level = helper.m_177100_();
        AlchemyRecipe youth = AlchemyRecipes.byId(level, "youth_pill").orElse(null);
        AlchemyRecipe longevity = AlchemyRecipes.byId(level, "longevity").orElse(null);
        helper.m_246336_(youth != null && longevity != null, "both alchemy recipes must load");
        // The per-tier and collision checks run only when both recipes loaded. Otherwise they
        // would dereference null; the check above already records the missing recipe.
        if (youth != null && longevity != null) {
            for (PillTier tier : PillTier.values()) {
                // Outputs are compared by identity against the same ModItems accessors used in
                // test 1, so every tier maps to the matching registered item.
                helper.m_246336_(youth.outputs().get(tier) == ModItems.youthPill(tier)
                                && longevity.outputs().get(tier) == ModItems.longevityPill(tier),
                        "recipe output drifted at " + tier);
            }
            // materials() compares registry paths as a set, so order and repeated ingredients are
            // ignored. The qi cost and sort order are pinned alongside.
            helper.m_246336_(materials(longevity).equals(Set.of("earth_marrow_ginseng", "golden_chrysanthemum", "gourd"))
                            && longevity.qiCostPerPill() == 300 && longevity.sortOrder() == 54,
                    "longevity materials / qi / sort drifted: " + materials(longevity));
            helper.m_246336_(materials(youth).equals(Set.of("youth_bloom", "spring_return_herb", "snow_soul_lotus"))
                            && youth.qiCostPerPill() == 200 && youth.sortOrder() == 55,
                    "youth pill recipe inputs must stay as before (only outputs changed)");
            // 其他配方的材料組不得與這兩張配方相同。
            for (AlchemyRecipe other : AlchemyRecipes.all(level)) {
                // Identity comparison skips the two recipes under test. Every other recipe must
                // differ from both material sets, so no shared ingredients can resolve to the
                // wrong pill.
                if (other != youth && other != longevity) {
                    helper.m_246336_(!materials(other).equals(materials(youth))
                                    && !materials(other).equals(materials(longevity)),
                            "material set collides with " + other.id());
                }
            }
            pass(helper, "alchemyrecipesmapeverytierandownauniquematerialset");
        }
    }

    // ---- 測試 7：自然來源留在各自稀有度區間，覆蓋全部 10 種丹 ----

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void naturalSourcesStayInTheirRarityBandsAndCoverEveryPill(GameTestHelper helper) {
        // 每格機率落在其稀有度區間；區間中點抽中對應的丹。
        double[] chances = {
                LifespanPillLootRules.CHEST_LONGEVITY_LOW, LifespanPillLootRules.CHEST_YOUTH_MID,
                LifespanPillLootRules.CHEST_LONGEVITY_MID, LifespanPillLootRules.CHEST_YOUTH_HIGH,
                LifespanPillLootRules.CHEST_LONGEVITY_HIGH, LifespanPillLootRules.CHEST_YOUTH_SUPREME,
                LifespanPillLootRules.CHEST_LONGEVITY_SUPREME, LifespanPillLootRules.CHEST_YOUTH_IMMORTAL,
                LifespanPillLootRules.CHEST_LONGEVITY_IMMORTAL};
        // Chest items are listed in the same order as the chances array. Entry i of one must pair
        // with entry i of the other.
        List<Item> chestItems = LifespanPillLootRules.chestItems();
        // edge is the running lower bound of interval i, and the probe is that interval's
        // midpoint. If the first chance were c0, the probe is c0 / 2 and edge then becomes c0.
        double edge = 0.0;
        for (int i = 0; i < chances.length; i++) {
            // Entries 0–4 must sit in the VERY_RARE band and 5–8 in LEGENDARY, matching the order
            // of the chances array.
            NaturalLootRarity band = i < 5 ? NaturalLootRarity.VERY_RARE : NaturalLootRarity.LEGENDARY;
            helper.m_246336_(band.admitsSingleRoll(chances[i]), "chest chance " + i + " out of its band");
            helper.m_246336_(LifespanPillLootRules.rollChestPill(edge + chances[i] / 2.0) == chestItems.get(i),
                    "chest interval " + i + " must land on "
                            + ForgeRegistries.ITEMS.getKey(chestItems.get(i)));
            edge += chances[i];
        }
        // The nine chances must sum to 0.0292 within 1e-12. A roll at exactly the total falls past
        // the last interval, and a negative roll falls before the first; both return null.
        helper.m_246336_(Math.abs(LifespanPillLootRules.CHEST_TOTAL_CHANCE - 0.0292) < 1e-12
                        && LifespanPillLootRules.rollChestPill(0.0292) == null
                        && LifespanPillLootRules.rollChestPill(-1.0) == null,
                "chest total 2.92%, outside the table is null");
        // The last two chest entries are the two IMMORTAL pills, which also fall in the LEGENDARY
        // part of the loop above.
        helper.m_246336_(chestItems.get(8) == ModItems.PILL_LONGEVITY_IMMORTAL.get()
                        && chestItems.get(7) == ModItems.YOUTH_PILL_IMMORTAL.get(),
                "the two immortal tiers sit in the LEGENDARY tail");

        // NPC rolls are gated by realm. A roll of 0.0 gives nothing at QI_REFINING but gives the
        // LOW longevity pill at FOUNDATION_BUILDING. A roll of 0.0205 is null at
        // FOUNDATION_BUILDING but gives the MID longevity pill at GOLDEN_CORE, and 0.0285 likewise
        // opens only at NASCENT_SOUL. Higher realms extend the table.
        helper.m_246336_(LifespanPillLootRules.rollNpcPill(0.0, Realm.QI_REFINING) == null
                        && LifespanPillLootRules.rollNpcPill(0.0, Realm.FOUNDATION_BUILDING) == ModItems.PILL_LONGEVITY_LOW.get()
                        && LifespanPillLootRules.rollNpcPill(0.0125, Realm.FOUNDATION_BUILDING) == ModItems.YOUTH_PILL_MID.get()
                        && LifespanPillLootRules.rollNpcPill(0.0205, Realm.FOUNDATION_BUILDING) == null
                        && LifespanPillLootRules.rollNpcPill(0.0205, Realm.GOLDEN_CORE) == ModItems.PILL_LONGEVITY_MID.get()
                        && LifespanPillLootRules.rollNpcPill(0.0285, Realm.GOLDEN_CORE) == null
                        && LifespanPillLootRules.rollNpcPill(0.0285, Realm.NASCENT_SOUL) == ModItems.YOUTH_PILL_HIGH.get()
                        && LifespanPillLootRules.rollNpcPill(0.0325, Realm.NASCENT_SOUL) == ModItems.PILL_LONGEVITY_HIGH.get()
                        && LifespanPillLootRules.rollNpcPill(0.0365, Realm.LOOSE_IMMORTAL) == null,
                "NPC realm-gated intervals drifted");
        // Only two NPC chances are checked against the band here, one from each family.
        helper.m_246336_(NaturalLootRarity.VERY_RARE.admitsNpcChance(LifespanPillLootRules.NPC_LONGEVITY_LOW)
                        && NaturalLootRarity.VERY_RARE.admitsNpcChance(LifespanPillLootRules.NPC_YOUTH_HIGH),
                "NPC chances sit in the VERY_RARE band");
        // A fixed UUID must give the same item on two rolls. The roll uses no shared random state,
        // so any holder of the same UUID gets the same result.
        UUID fixed = new UUID(0x1622, 0xABCDEFL);
        helper.m_246336_(LifespanPillLootRules.rollNpcPill(fixed, Realm.NASCENT_SOUL)
                        == LifespanPillLootRules.rollNpcPill(fixed, Realm.NASCENT_SOUL),
                "the NPC roll is UUID-deterministic (the native-merchant mirror shares the UUID)");

        // The seeded Random makes the 40,000 UUIDs the same on every run, so this sampling check
        // is repeatable.
        Random uuids = new Random(0x1622L);
        int hits = 0;
        int samples = 40_000;
        for (int i = 0; i < samples; i++) {
            if (LifespanPillLootRules.rollNpcPill(
                    new UUID(uuids.nextLong(), uuids.nextLong()), Realm.NASCENT_SOUL) != null) {
                hits++;
            }
        }
        // The expected rate is 0.036. Its standard error over 40,000 samples is about sqrt(0.036 ×
        // 0.964 / 40,000) ≈ 0.00093, so the 0.004 tolerance is roughly four standard errors.
        double rate = (double) hits / samples;
        helper.m_246336_(Math.abs(rate - LifespanPillLootRules.npcTotalChance(Realm.NASCENT_SOUL)) <= 0.004
                        && Math.abs(LifespanPillLootRules.npcTotalChance(Realm.NASCENT_SOUL) - 0.036) < 1.0e-6,
                "nascent-soul NPC rate drifted: " + rate);

        // The natural-source set is built from the running server, so it includes sources that
        // only the loaded data provides.
        Set<Item> naturalSources = NaturalLootCoverage.naturalSources(level(helper).m_7654_());
        // The two audit lists are captured once and checked after the pill loop against the loot
        // rules' own candidate lists.
        Set<Item> npcCandidates = WanderingCultivatorEntity.naturalStockCandidateItemsForAudit();
        List<Item> chestCandidates = CultivationChestLoot.naturalCandidateItems();
        // Ten pills in total (two families across five tiers). Each must be classified NATURAL,
        // have an actual source and not be on the forbidden list.
        for (PillTier tier : PillTier.values()) {
            for (Item pill : List.of(ModItems.youthPill(tier), ModItems.longevityPill(tier))) {
                // 每種丹都必須歸類為自然來源，且確有來源。
                helper.m_246336_(NaturalLootCoverage.classify(pill).status()
                                == NaturalLootCoverage.Status.NATURAL && naturalSources.contains(pill),
                        "every lifespan pill is NATURAL with a real source: "
                                + ForgeRegistries.ITEMS.getKey(pill));
                helper.m_246336_(!CultivationRandomPools.isForbiddenNaturalLootItem(pill),
                        "lifespan pills are not on the forbidden list");
            }
        }
        // The NPC list must also contain the LOW youth pill. That pill is not among the nine chest
        // entries, so this is how all ten pills get a natural source.
        helper.m_246336_(npcCandidates.containsAll(LifespanPillLootRules.npcCandidateItems())
                        && npcCandidates.contains(ModItems.YOUTH_PILL.get())
                        && chestCandidates.containsAll(chestItems),
                "audit mirrors list the NPC and chest sources");
        pass(helper, "naturalsourcesstayintheirraritybandsandcovereverypill");
    }

    // ---- 測試 8：宗門面板玩家行骨齡取 floor + 真實壽元 ----

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void sectRosterPlayerRowShowsTheRealBoneAgeAndLifespan(GameTestHelper helper) {
        // The sect is created in isolation with a fixed seed at a position relative to the test
        // structure, and is removed in the finally block.
        ServerLevel level = level(helper);
        SectSavedData sects = SectSavedData.get(level);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(
                level, 371351239L, helper.m_177449_(new BlockPos(8, 3, 8)), false, 32);
        // A dedicated UUID lets rosterRow find this player's row among the sect members.
        FakePlayer player = player(level, "00000000-0000-0000-0000-000000162204", "Lifespan1622Sect");
        try {
            CultivationData data = data(helper, player);
            // Bone age is set before joining, so the row is built from the fractional age. floor
            // gives 40, while rounding would give 41.
            data.setBoneAge(40.6); // 面板取 floor → 40 歲（round 會標成 41）
            sects.joinPlayer(player, sect.id);
            // One HIGH dose raises the cap by 100. The row's lifespan must match the live cap, not
            // the base value.
            data.tryApplyLongevityPill(PillTier.HIGH); // 抬壽元上限，骨齡不變
            int cap = com.teldavo.cultivation.cultivation.LifespanHelper.lifespanCap(data);

            // The snapshot is taken at the level's current game time, and the row is found by
            // UUID; rosterRow returns null if the player is missing.
            net.minecraft.nbt.CompoundTag row = rosterRow(sects.snapshotAtGameTimeForGameTest(
                    player, null, level.m_46467_()), player.m_20148_());
            // The age field is read as a double and compared to exactly 40.0. The lifespan field
            // is read as an int and must equal the cap.
            helper.m_246336_(row != null
                            && row.m_128459_("ageDays") == 40.0
                            && row.m_128451_("lifespanDays") == cap,
                    "D13: the panel row shows floor(bone age) and the real cap; got "
                            + (row == null ? "no row" : row.m_128459_("ageDays") + " / " + row.m_128451_("lifespanDays"))
                            + " cap=" + cap);

            // 返老還童後面板隨之 floor：17.6 歲 → 17（不是 round 的 18）。
            data.setBoneAge(17.6);
            // A fresh snapshot is taken after the age change, so this checks that the row reflects
            // the current bone age: 17.6 floors to 17.
            row = rosterRow(sects.snapshotAtGameTimeForGameTest(player, null, level.m_46467_()), player.m_20148_());
            helper.m_246336_(row != null && row.m_128459_("ageDays") == 17.0,
                    "the row follows an age-reversal pill and uses the panel's floor (17.6 → 17, not round → 18)");
            pass(helper, "sectrosterplayerrowshowstherealboneageandlifespan");
        } finally {
            // Removes the generated sect record even if a check threw, so the saved data does not
            // keep test sects.
            sects.removeGeneratedSectRecordForGameTest(sect.id);
        }
    }

    // ---- 測試 9：名字／tooltip／配方／訊息鍵在三種語言都齊備 ----

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void everyLifespanPillStringExistsInAllThreeLocales(GameTestHelper helper) {
        // Key list: each pill's key from m_5524_ (ten), plus sixteen recipe, tooltip and message
        // keys, each checked in all three locales.
        List<String> keys = new ArrayList<>();
        for (PillTier tier : PillTier.values()) {
            keys.add(ModItems.youthPill(tier).m_5524_());
            keys.add(ModItems.longevityPill(tier).m_5524_());
        }
        final String ns = "teldavo_cultivation";
        // Each pattern has one %s, filled with the mod namespace. For example
        // "recipe.%s.longevity" becomes "recipe.teldavo_cultivation.longevity".
        for (String key : List.of("recipe.%s.youth_pill", "recipe.%s.longevity", "tooltip.%s.youth_pill",
                "tooltip.%s.youth_pill.reset", "tooltip.%s.lifespan_pill.no_tolerance",
                "tooltip.%s.lifespan_pill.current_age", "tooltip.%s.lifespan_pill.current_cap",
                "tooltip.%s.longevity_pill.effect", "message.%s.youth_pill.used", "message.%s.youth_pill.reset",
                "message.%s.youth_pill.too_young", "message.%s.longevity_pill.consumed",
                "message.%s.lifespan_pill.no_identity", "message.%s.lifespan_pill.soul_state",
                "message.%s.pill.tolerance_max", "tooltip.%s.pill.tolerance")) {
            keys.add(String.format(key, ns));
        }
        for (String lang : List.of("zh_tw", "zh_cn", "en_us")) {
            // Each locale is read from the packaged JSON on the classpath, not from the client
            // language system, so the test works on a server.
            JsonObject locale = locale(lang);
            for (String key : keys) {
                // A key only counts if it is present and its text is not blank, so a placeholder
                // with only whitespace fails.
                helper.m_246336_(locale.has(key) && !locale.get(key).getAsString().isBlank(), lang + " is missing " + key);
            }
        }
        // 繁中名字固定。
        JsonObject tw = locale("zh_tw");
        // Four fixed Traditional Chinese names are compared exactly, covering the lowest and top
        // youth tiers and the top two longevity tiers.
        helper.m_246336_("下品逆齡丹".equals(tw.get("item." + ns + ".youth_pill").getAsString())
                        && "返老還童丹".equals(tw.get("item." + ns + ".youth_pill_immortal").getAsString())
                        && "長生不死丹".equals(tw.get("item." + ns + ".pill_longevity_immortal").getAsString())
                        && "極品增壽丹".equals(tw.get("item." + ns + ".pill_longevity_supreme").getAsString()),
                "服主指定的名字：下～極品逆齡丹、仙品返老還童丹；下～極品增壽丹、仙品長生不死丹");
        pass(helper, "everylifespanpillstringexistsinallthreelocales");
    }

    // ---- 輔助 ----

    private static net.minecraft.nbt.CompoundTag rosterRow(net.minecraft.nbt.CompoundTag snapshot, UUID uuid) {
        // Reads the "members" list as compound tags (NBT type 10). A key that is missing or of a
        // different type gives an empty list, so the search finds nothing.
        net.minecraft.nbt.ListTag members = snapshot.m_128437_("members", 10);
        for (int i = 0; i < members.size(); i++) {
            net.minecraft.nbt.CompoundTag row = members.m_128728_(i);
            // The uuid key must be present before it is read; rows without one are skipped.
            if (row.m_128403_("uuid") && row.m_128342_("uuid").equals(uuid)) {
                return row;
            }
        }
        // null tells the caller that the player has no row.
        return null;
    }

    /**
     * Turns a recipe's ingredients into a set of registry paths, dropping the namespace. Duplicate
     * ingredients collapse to one and counts are ignored, so two recipes match when they use the
     * same kinds of materials.
     */
    private static Set<String> materials(AlchemyRecipe recipe) {
        return recipe.ingredientList().stream()
                .map(entry -> ForgeRegistries.ITEMS.getKey(entry.item()).m_135815_())
                .collect(Collectors.toSet());
    }

    /**
     * Returns false at the first tier where dose counts differ, and true only when every tier
     * matches.
     */
    private static boolean sameDoses(CultivationData a, CultivationData b) {
        for (PillTier tier : PillTier.values()) {
            if (a.getLongevityPillDoses(tier) != b.getLongevityPillDoses(tier)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a detached CultivationData not tied to any player. The non-empty identity is needed
     * because data without one is refused by both pill families.
     */
    private static CultivationData fixture(Race race, BeastLineage lineage, Realm realm) {
        CultivationData data = new CultivationData();
        data.setIdentityId("gametest");
        data.setRace(race);
        // Only beast-lineage races get a bloodline; a null lineage leaves the default.
        if (lineage != null) {
            data.setBloodline(lineage);
        }
        data.setRealm(realm);
        return data;
    }

    private static ServerLevel level(GameTestHelper helper) {
        return helper.m_177100_();
    }

    /**
     * Builds a FakePlayer with a fixed UUID and name and sets one ability flag to false before
     * returning it.
     */
    private static FakePlayer player(ServerLevel level, String uuid, String name) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
        player.m_150110_().f_35937_ = false;
        return player;
    }

    private static CultivationData data(GameTestHelper helper, FakePlayer player) {
        // Reads the capability attached to the fake player. If it is missing, the test is failed
        // and an exception is thrown so the caller never gets null.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("the fake player must expose cultivation capability");
            throw new IllegalStateException("missing capability");
        }
        // Overwrites identity, race and realm so each player starts as a Qi-refining human
        // whatever the capability held before.
        data.setIdentityId("gametest");
        data.setRace(Race.HUMAN);
        data.setRealm(Realm.QI_REFINING);
        return data;
    }

    /**
     * Opens the locale file from the mod's asset path and parses it as UTF-8 JSON. A missing file
     * or read error becomes an IllegalStateException, and try-with-resources closes the stream
     * either way.
     */
    private static JsonObject locale(String lang) {
        try (InputStream in = LifespanPills1622GameTests.class
                .getResourceAsStream("/assets/teldavo_cultivation/lang/" + lang + ".json")) {
            if (in == null) {
                throw new IllegalStateException("missing locale " + lang);
            }
            // getAsJsonObject throws if the file's root is not a JSON object.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs "VERIFIED_TEST_PASS" plus the lowercase test name, then calls the helper's success step
     * to complete the test.
     */
    private static void pass(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS " + name);
        helper.m_177412_();
    }
}
