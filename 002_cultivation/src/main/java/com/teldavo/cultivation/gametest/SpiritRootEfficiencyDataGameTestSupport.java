/*
 * Exercises the spirit-root cultivation efficiency rules as game-test checks: fixed-point
 * accumulation of fractional points, CultivationData persistence of the banked remainder, the
 * five-element mask mapping, the spirit-root draw sampler and the packaged language files. Each
 * package-visible assert method is an entry point that runs its private helpers in order. Each
 * helper passes every condition, with a message, to helper.m_246336_, and the entry point calls
 * helper.m_177412_ once its checks are done. The only shared state is the immutable tier and
 * element tables. The fixed-point helpers thread a remainder from one accumulate call into the
 * next, so each call depends on the result before it.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.draw.IdentityDrawSampler;
import com.teldavo.cultivation.cultivation.qi.CultivationEfficiencyAccumulator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;

final class SpiritRootEfficiencyDataGameTestSupport {
    /**
     * TEMPLATE and DATA_BATCH are compile-time constants read by the annotations in
     * SpiritRootEfficiencyGameTests, so changing a value here changes what those tests name.
     */
    static final String TEMPLATE = "sect_cleanup_empty";
    static final String DATA_BATCH = "spiritRootEfficiencyDataBatch";
    /**
     * Paired by index with TIER_TOTALS, so the two lists must keep the same length and order;
     * tierCount reads only this list's size, while tierExpectedTotal indexes the other list.
     */
    private static final List<SpiritRoot> TIER_ROOTS = List.of(
            SpiritRoot.MUTANT_ICE, SpiritRoot.HEAVENLY_METAL, SpiritRoot.DUAL_METAL_WOOD,
            SpiritRoot.TRIPLE_METAL_WOOD_WATER, SpiritRoot.QUADRUPLE_METAL_WOOD_WATER_FIRE,
            SpiritRoot.FIVE_ROOT, SpiritRoot.HEAVENLY_HIDDEN);
    /**
     * Whole points expected after 100 unit orbs for the root at the same index. The checks expect
     * each value to be 100 times that root's multiplier, for example 1.35 × 100 = 135 for
     * HEAVENLY_METAL.
     */
    private static final List<Integer> TIER_TOTALS =
            List.of(140, 135, 125, 115, 110, 105, 100);
    /**
     * List position is the mask bit, as assertElementMask reads it: METAL is bit 0 (1), WOOD bit 1
     * (2), WATER bit 2 (4), FIRE bit 3 (8) and EARTH bit 4 (16).
     */
    private static final List<QiElement> BASIC_ELEMENTS = List.of(
            QiElement.METAL, QiElement.WOOD, QiElement.WATER, QiElement.FIRE, QiElement.EARTH);

    private SpiritRootEfficiencyDataGameTestSupport() {
    }

    static int tierCount() {
        return TIER_ROOTS.size();
    }

    /**
     * Valid indices are 0 to 6; any other index makes List.get throw IndexOutOfBoundsException,
     * here and in tierExpectedTotal.
     */
    static SpiritRoot tierRoot(int index) {
        return TIER_ROOTS.get(index);
    }

    static int tierExpectedTotal(int index) {
        return TIER_TOTALS.get(index);
    }

    /**
     * Runs every tier, then the 19/20-orb checkpoint, then the environment multipliers, and calls
     * m_177412_ only after all of them.
     */
    static void assertFixedPointContract(GameTestHelper helper) {
        for (int index = 0; index < tierCount(); index++) {
            assertFixedPointTier(helper, tierRoot(index), tierExpectedTotal(index));
        }
        assertHeavenlyFractionCheckpoint(helper);
        assertEnvironmentContract(helper);
        helper.m_177412_();
    }

    /**
     * Computes the same 100-orb total three ways: one call per orb, two calls of 37 and 63 orbs
     * sharing a remainder, and one call covering all 100. Each must give exactly expected whole
     * points with zero remainder, so rounding drift in any one path shows up as a mismatch.
     */
    private static void assertFixedPointTier(
            GameTestHelper helper, SpiritRoot root, int expected) {
        Accumulated perOrb = accumulatePerOrb(helper, root, 100);
        Accumulated split = accumulateSplit(root.cultivationEfficiencyMultiplier(), 37, 63);
        CultivationEfficiencyAccumulator.Result oneBatch =
                CultivationEfficiencyAccumulator.accumulate(
                        root.cultivationEfficiencyMultiplier() * 100.0, 0L);
        helper.m_246336_(perOrb.wholeAmount() == expected && perOrb.remainderUnits() == 0L,
                root.id() + " must pay exactly " + expected + " whole points after 100 unit orbs; "
                        + "got " + perOrb.wholeAmount() + " with remainder "
                        + perOrb.remainderUnits());
        helper.m_246336_(split.wholeAmount() == expected && split.remainderUnits() == 0L,
                root.id() + " split batches must conserve the exact 100-orb total");
        helper.m_246336_(oneBatch.wholeAmount() == expected && oneBatch.remainderUnits() == 0L,
                root.id() + " one-batch accumulation must equal per-orb accumulation");
    }

    /**
     * Starts from remainder 0 and feeds each orb's remainder into the next call while summing the
     * whole points. This lets a fraction banked by one orb complete a whole point on a later orb.
     */
    private static Accumulated accumulatePerOrb(
            GameTestHelper helper, SpiritRoot root, int count) {
        int total = 0;
        long remainder = 0L;
        for (int orb = 0; orb < count; orb++) {
            CultivationEfficiencyAccumulator.Result result =
                    CultivationEfficiencyAccumulator.accumulate(
                            root.cultivationEfficiencyMultiplier(), remainder);
            // Checked on every orb and not just on the total, so a negative payment can't hide
            // behind a later larger one.
            helper.m_246336_(result.wholeAmount() >= 0,
                    root.id() + " must expose only a non-negative whole-orb payment");
            total += result.wholeAmount();
            remainder = result.remainderUnits();
        }
        return new Accumulated(total, remainder);
    }

    /**
     * 37 + 63 = 100, so the split must match the 100-orb total. The second call starts from the
     * first call's remainder, which is why only the second remainder is returned: the first has
     * already been carried into it.
     */
    private static Accumulated accumulateSplit(
            double multiplier, int first, int second) {
        CultivationEfficiencyAccumulator.Result firstResult =
                CultivationEfficiencyAccumulator.accumulate(multiplier * first, 0L);
        CultivationEfficiencyAccumulator.Result secondResult =
                CultivationEfficiencyAccumulator.accumulate(
                        multiplier * second, firstResult.remainderUnits());
        return new Accumulated(
                firstResult.wholeAmount() + secondResult.wholeAmount(),
                secondResult.remainderUnits());
    }

    /**
     * 1.35 × 19 = 25.65, expected as 25 whole points and 650_000 remainder units, so one point is
     * 1,000,000 units. One more 1.35 orb gives 0.65 + 1.35 = 2.00, expected as exactly 2 with
     * nothing left.
     */
    private static void assertHeavenlyFractionCheckpoint(GameTestHelper helper) {
        CultivationEfficiencyAccumulator.Result nineteen =
                CultivationEfficiencyAccumulator.accumulate(1.35 * 19.0, 0L);
        CultivationEfficiencyAccumulator.Result twentieth =
                CultivationEfficiencyAccumulator.accumulate(1.35, nineteen.remainderUnits());
        helper.m_246336_(nineteen.wholeAmount() == 25
                        && nineteen.remainderUnits() == 650_000L,
                "Nineteen heavenly-root orbs must bank exactly 25 + 0.65 points");
        helper.m_246336_(twentieth.wholeAmount() == 2 && twentieth.remainderUnits() == 0L,
                "The twentieth heavenly-root orb must release the banked fraction as an integer");
    }

    /**
     * Each call passes a root and two flags. The expected results are 1.2 for ice with only the
     * first flag set, 1.0 for ice with only the second, 1.2 for lightning with only the second,
     * and 1.0 for heavenly metal even with both set.
     */
    private static void assertEnvironmentContract(GameTestHelper helper) {
        assertNear(helper, SpiritRootBonusHelper.environmentCultivationEfficiencyMultiplier(
                        SpiritRoot.MUTANT_ICE, true, false), 1.2,
                "Ice mutant roots must gain the approved bonus only in cold conditions");
        assertNear(helper, SpiritRootBonusHelper.environmentCultivationEfficiencyMultiplier(
                        SpiritRoot.MUTANT_ICE, false, true), 1.0,
                "Rain alone must not activate the ice mutant cultivation bonus");
        assertNear(helper, SpiritRootBonusHelper.environmentCultivationEfficiencyMultiplier(
                        SpiritRoot.MUTANT_LIGHTNING, false, true), 1.2,
                "Lightning mutant roots must gain the approved bonus in rain or thunder");
        assertNear(helper, SpiritRootBonusHelper.environmentCultivationEfficiencyMultiplier(
                        SpiritRoot.HEAVENLY_METAL, true, true), 1.0,
                "Ordinary heavenly roots must not inherit a mutant environment bonus");
    }

    /**
     * Builds a CultivationData at the 19-orb checkpoint (25 paid, 650_000 units banked) and reuses
     * it for the reload, copy and migration checks. Those checks change only the reloaded, copied
     * or freshly loaded objects, so source still serializes the same remainder when it reaches the
     * migration step.
     */
    static void assertCultivationDataPersistence(GameTestHelper helper) {
        CultivationData source = new CultivationData();
        int paid = source.accumulateCultivationEfficiency(1.35 * 19.0);
        helper.m_246336_(paid == 25 && source.getCultivationEfficiencyRemainderUnits() == 650_000L,
                "The source fixture must begin at the exact 19-orb fractional checkpoint");
        assertDataReloadAndCopy(helper, source);
        assertDataMigrationAndNormalization(helper, source.serializeNBT());
        helper.m_177412_();
    }

    /**
     * Reload and copy are each checked twice. First the remainder must read back as 650_000. Then
     * one more 1.35 orb must pay 2 and clear it, which shows the restored remainder feeds the next
     * accumulation and is not only stored.
     */
    private static void assertDataReloadAndCopy(
            GameTestHelper helper, CultivationData source) {
        CompoundTag saved = source.serializeNBT();
        CultivationData reloaded = new CultivationData();
        reloaded.deserializeNBT(saved.m_6426_());
        CultivationData copied = new CultivationData();
        copied.copyFrom(source);
        helper.m_246336_(
                reloaded.getCultivationEfficiencyRemainderUnits() == 650_000L,
                "CultivationData NBT must preserve the fixed-point remainder exactly");
        helper.m_246336_(
                copied.getCultivationEfficiencyRemainderUnits() == 650_000L,
                "CultivationData.copyFrom must preserve the fixed-point remainder exactly");
        helper.m_246336_(
                reloaded.accumulateCultivationEfficiency(1.35) == 2
                        && reloaded.getCultivationEfficiencyRemainderUnits() == 0L,
                "Reloaded data must pay the same twentieth-orb integer result");
        helper.m_246336_(
                copied.accumulateCultivationEfficiency(1.35) == 2
                        && copied.getCultivationEfficiencyRemainderUnits() == 0L,
                "Copied data must pay the same twentieth-orb integer result");
    }

    /**
     * Two tags are made from saved. One has no cultivationEfficiencyRemainderUnits entry and must
     * load as 0. The other holds 1_123_456 and must load as 123_456, which fits the value being
     * brought into [0, 1,000,000).
     */
    private static void assertDataMigrationAndNormalization(
            GameTestHelper helper, CompoundTag saved) {
        CompoundTag legacy = saved.m_6426_();
        // This key string must match the one CultivationData writes; if it differs, the removal
        // has no effect and the load yields 650_000 instead of 0.
        legacy.m_128473_("cultivationEfficiencyRemainderUnits");
        CultivationData legacyLoaded = new CultivationData();
        legacyLoaded.deserializeNBT(legacy);
        helper.m_246336_(
                legacyLoaded.getCultivationEfficiencyRemainderUnits() == 0L,
                "An old save without the remainder key must migrate to zero");
        CompoundTag hostile = saved.m_6426_();
        hostile.m_128356_(
                "cultivationEfficiencyRemainderUnits",
                1_123_456L);
        CultivationData normalized = new CultivationData();
        normalized.deserializeNBT(hostile);
        helper.m_246336_(
                normalized.getCultivationEfficiencyRemainderUnits() == 123_456L,
                "Out-of-range NBT remainder units must normalize into [0, SCALE)");
    }

    /**
     * Walks all 31 non-empty five-bit masks, collecting each resolved root in exactRoots, then
     * requires 0, -1 and 32 to resolve to NONE. The size check of 31 confirms that no two masks
     * share a root.
     */
    static void assertElementMaskContract(GameTestHelper helper) {
        Set<SpiritRoot> exactRoots = new HashSet<>();
        for (int mask = 1; mask <= 31; mask++) {
            assertElementMask(helper, exactRoots, mask);
        }
        helper.m_246336_(exactRoots.size() == 31,
                "The canonical five-element space must contain exactly 31 roots");
        helper.m_246336_(
                SpiritRoot.fromBasicElementMask(0) == SpiritRoot.NONE
                        && SpiritRoot.fromBasicElementMask(-1) == SpiritRoot.NONE
                        && SpiritRoot.fromBasicElementMask(32) == SpiritRoot.NONE,
                "Empty, negative and out-of-range masks must fail closed");
        helper.m_177412_();
    }

    /**
     * For mask 5 (binary 00101), the resolved root must report mask 5 and element count 2. METAL
     * and WATER must be present and WOOD, FIRE and EARTH absent, both through hasBasicElement and
     * through SpiritRootBonusHelper.hasRootElement.
     */
    private static void assertElementMask(
            GameTestHelper helper, Set<SpiritRoot> exactRoots, int mask) {
        SpiritRoot root = SpiritRoot.fromBasicElementMask(mask);
        helper.m_246336_(root != SpiritRoot.NONE,
                "Every non-empty five-element mask must resolve; missing mask " + mask);
        helper.m_246336_(root.basicElementMask() == mask,
                root.id() + " must round-trip exact mask " + mask);
        helper.m_246336_(root.basicElementCount() == Integer.bitCount(mask),
                root.id() + " element count must match its bit count");
        // HashSet.add returns false for a root already collected, so this condition is false on
        // the second mask that resolves to the same root.
        helper.m_246336_(exactRoots.add(root),
                "Each of the 31 non-empty masks must map to a distinct selectable root");
        for (int bit = 0; bit < BASIC_ELEMENTS.size(); bit++) {
            QiElement element = BASIC_ELEMENTS.get(bit);
            boolean expected = (mask & (1 << bit)) != 0;
            helper.m_246336_(root.hasBasicElement(element) == expected,
                    root.id() + " direct element mask drifted for " + element.id());
            helper.m_246336_(SpiritRootBonusHelper.hasRootElement(root, element) == expected,
                    root.id() + " shared element helper drifted for " + element.id());
        }
        // PURE, ICE and LIGHTNING are not in BASIC_ELEMENTS, so no mask bit can account for them.
        helper.m_246336_(
                !SpiritRootBonusHelper.hasRootElement(root, QiElement.PURE)
                        && !SpiritRootBonusHelper.hasRootElement(root, QiElement.ICE)
                        && !SpiritRootBonusHelper.hasRootElement(root, QiElement.LIGHTNING),
                root.id() + " basic roots must not invent pure, ice or lightning membership");
    }

    /**
     * Checks the category weight total, each category's weight, the selectable pool and a seeded
     * draw, in that order, then calls m_177412_.
     */
    static void assertSamplerContract(GameTestHelper helper) {
        helper.m_246336_(
                SpiritRoot.Category.totalDrawWeight() == 100
                        && IdentityDrawSampler.configuredSpiritRootCategoryWeightTotal() == 100,
                "Spirit-root draw categories must retain the exact 100-point distribution");
        assertCategoryWeights(helper);
        List<SpiritRoot> selectable = SpiritRoot.selectableValues();
        assertSelectablePool(helper, selectable);
        assertCompleteDeterministicDraw(helper, selectable);
        helper.m_177412_();
    }

    /**
     * Weights are matched against SpiritRoot.Category in declaration order; 0+3+7+15+20+25+28+2 =
     * 100, agreeing with the total checked before. Adding, removing or reordering categories
     * breaks the length or value checks, so this array must change with the enum.
     */
    private static void assertCategoryWeights(GameTestHelper helper) {
        int[] expectedWeights = {0, 3, 7, 15, 20, 25, 28, 2};
        SpiritRoot.Category[] categories = SpiritRoot.Category.values();
        helper.m_246336_(categories.length == expectedWeights.length,
                "The category-weight regression table must be updated when categories change");
        for (int index = 0; index < categories.length; index++) {
            helper.m_246336_(categories[index].drawWeight() == expectedWeights[index],
                    categories[index].name() + " draw weight drifted from the approved distribution");
        }
    }

    private static void assertSelectablePool(
            GameTestHelper helper, List<SpiritRoot> selectable) {
        // 34 is the 31 basic mask roots plus ice, lightning and hidden; comparing the list size
        // with its HashSet size also rules out duplicates.
        helper.m_246336_(selectable.size() == 34 && new HashSet<>(selectable).size() == 34,
                "Selectable roots must be the 31 basic combinations plus ice, lightning and hidden");
        helper.m_246336_(
                !selectable.contains(SpiritRoot.TRIPLE)
                        && !selectable.contains(SpiritRoot.QUADRUPLE)
                        && !selectable.contains(SpiritRoot.HEAVENLY_SWORD)
                        && !selectable.contains(SpiritRoot.FIVE_ELEMENT_CHAOS)
                        && !selectable.contains(SpiritRoot.BROKEN_VEIN_BODY),
                "Legacy save-only roots must never enter a new identity draw");
        helper.m_246336_(
                IdentityDrawSampler.spiritRootsInCategory(SpiritRoot.Category.FIVE)
                        .equals(List.of(SpiritRoot.FIVE_ROOT)),
                "The five-root category must expose the exact FIVE_ROOT candidate");
    }

    /**
     * The fixed Random seed makes the draw repeatable. The request is for 100 roots although only
     * 34 are selectable, and the check expects exactly 34 results matching the selectable set, so
     * no root may repeat.
     */
    private static void assertCompleteDeterministicDraw(
            GameTestHelper helper, List<SpiritRoot> selectable) {
        List<SpiritRoot> draw =
                IdentityDrawSampler.sampleSpiritRoots(new Random(1369445424L), 100);
        helper.m_246336_(
                draw.size() == 34 && new HashSet<>(draw).equals(new HashSet<>(selectable)),
                "Drawing past pool exhaustion must reach every selectable root exactly once");
        helper.m_246336_(
                draw.contains(SpiritRoot.FIVE_ROOT)
                        && !draw.contains(SpiritRoot.TRIPLE)
                        && !draw.contains(SpiritRoot.QUADRUPLE),
                "FIVE_ROOT must be reachable while generic three/four roots remain unreachable");
    }

    /**
     * Loads the three packaged language files and requires identical key sets, fixed multiplier
     * format strings, and non-blank name and tooltip entries for every selectable root, then calls
     * m_177412_.
     */
    static void assertTranslationContract(GameTestHelper helper) {
        JsonObject traditional = packagedLanguage(helper, "zh_tw");
        JsonObject simplified = packagedLanguage(helper, "zh_cn");
        JsonObject english = packagedLanguage(helper, "en_us");
        helper.m_246336_(traditional.keySet().equals(simplified.keySet())
                        && traditional.keySet().equals(english.keySet()),
                "The three packaged language files must retain identical key sets");
        assertMultiplierFormats(helper, traditional, "zh_tw");
        assertMultiplierFormats(helper, simplified, "zh_cn");
        assertMultiplierFormats(helper, english, "en_us");
        for (SpiritRoot root : SpiritRoot.selectableValues()) {
            assertRootTranslations(helper, root, traditional, simplified, english);
        }
        helper.m_177412_();
    }

    private static void assertRootTranslations(
            GameTestHelper helper, SpiritRoot root,
            JsonObject traditional, JsonObject simplified, JsonObject english) {
        assertNonBlankTranslation(helper, traditional, root.translationKey(), "zh_tw", root);
        assertNonBlankTranslation(helper, simplified, root.translationKey(), "zh_cn", root);
        assertNonBlankTranslation(helper, english, root.translationKey(), "en_us", root);
        assertNonBlankTranslation(helper, traditional, root.tooltipKey(), "zh_tw", root);
        assertNonBlankTranslation(helper, simplified, root.tooltipKey(), "zh_cn", root);
        assertNonBlankTranslation(helper, english, root.tooltipKey(), "en_us", root);
    }

    /**
     * Every variant in every language expects the same ×%s pattern, so positive, negative and
     * neutral values all show the same multiplier sign.
     */
    private static void assertMultiplierFormats(
            GameTestHelper helper, JsonObject language, String languageId) {
        assertMultiplierFormat(helper, language, languageId, "positive", "×%s");
        assertMultiplierFormat(helper, language, languageId, "negative", "×%s");
        assertMultiplierFormat(helper, language, languageId, "neutral", "×%s");
    }

    private static void assertMultiplierFormat(
            GameTestHelper helper, JsonObject language, String languageId,
            String variant, String expected) {
        String key = "screen.teldavo_cultivation.format.percent." + variant;
        // A missing key or a non-primitive value becomes an empty string, so the message ends in
        // "got " with nothing after it instead of throwing.
        String actual = language.has(key) && language.get(key).isJsonPrimitive()
                ? language.get(key).getAsString() : "";
        helper.m_246336_(expected.equals(actual),
                languageId + " " + key + " must expose the effective Q1 multiplier "
                        + expected + "; got " + actual);
    }

    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root. A missing
     * resource is raised as an IOException so it shares the catch path with read and parse errors,
     * where the message goes to helper.m_177284_ before IllegalStateException is thrown; this
     * method therefore never returns null.
     */
    private static JsonObject packagedLanguage(GameTestHelper helper, String language) {
        String path = "/assets/teldavo_cultivation/lang/" + language + ".json";
        try (InputStream stream =
                     SpiritRootEfficiencyDataGameTestSupport.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IOException("missing classpath resource " + path);
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception exception) {
            helper.m_177284_("Could not read packaged language resource " + path
                    + ": " + exception.getMessage());
            throw new IllegalStateException(exception);
        }
    }

    /**
     * A value equal to its own key is rejected as well as a blank one, so a key copied in as its
     * own text does not pass as a translation.
     */
    private static void assertNonBlankTranslation(
            GameTestHelper helper, JsonObject language, String key,
            String languageId, SpiritRoot root) {
        boolean valid = language.has(key) && language.get(key).isJsonPrimitive()
                && !language.get(key).getAsString().isBlank()
                && !language.get(key).getAsString().equals(key);
        helper.m_246336_(valid,
                languageId + " must provide a non-blank translation for "
                        + root.id() + " key " + key);
    }

    /**
     * Double.isFinite makes NaN and infinite results fail outright; the 1e-9 tolerance absorbs
     * floating-point error, such as 1.2 computed as 1.2000000000000002.
     */
    static void assertNear(
            GameTestHelper helper, double actual, double expected, String message) {
        helper.m_246336_(Double.isFinite(actual) && Math.abs(actual - expected) <= 1.0e-9,
                message + "; expected " + expected + ", got " + actual);
    }

    /**
     * Whole points and remainder units after a chain of accumulate calls, mirroring the two values
     * read from CultivationEfficiencyAccumulator.Result.
     */
    private record Accumulated(int wholeAmount, long remainderUnits) {
    }
}
