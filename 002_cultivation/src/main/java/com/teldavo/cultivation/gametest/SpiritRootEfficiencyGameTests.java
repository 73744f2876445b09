/*
 * Registers eight game tests for the spirit-root efficiency rules, each of which only hands its
 * GameTestHelper to one static assert method in SpiritRootEfficiencyDataGameTestSupport or
 * SpiritRootEfficiencyConsumerGameTestSupport. The data tests reuse that support class's
 * DATA_BATCH and TEMPLATE constants. The player and NPC tests put their own literal strings in the
 * same annotation element and set m_177042_ to 100 instead of 40.
 */
package com.teldavo.cultivation.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpiritRootEfficiencyGameTests {
    private SpiritRootEfficiencyGameTests() {
    }

    @GameTest(
            m_177043_ = SpiritRootEfficiencyDataGameTestSupport.DATA_BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = SpiritRootEfficiencyDataGameTestSupport.TEMPLATE,
            m_177047_ = 1L,
            m_177042_ = 40)
    public static void fixedPointAccumulatesExactIntegerTierTotalsAndSplitBatchesMatch(
            GameTestHelper helper) {
        // One test covers all seven tiers, the 19/20-orb heavenly checkpoint and the environment
        // multipliers, so a failure in any of them fails this test.
        SpiritRootEfficiencyDataGameTestSupport.
                assertFixedPointContract(helper);
    }

    @GameTest(
            m_177043_ = SpiritRootEfficiencyDataGameTestSupport.DATA_BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = SpiritRootEfficiencyDataGameTestSupport.TEMPLATE,
            m_177047_ = 1L,
            m_177042_ = 40)
    public static void cultivationDataRemainderSurvivesNbtAndCopyFrom(GameTestHelper helper) {
        // Starts from a 25.65-point state and requires the 650_000-unit remainder to survive NBT
        // save, load and copyFrom.
        SpiritRootEfficiencyDataGameTestSupport.
                assertCultivationDataPersistence(helper);
    }

    @GameTest(
            m_177043_ = "spiritRootEfficiencyPlayerBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = SpiritRootEfficiencyDataGameTestSupport.TEMPLATE,
            m_177047_ = 1L,
            m_177042_ = 100)
    public static void playerConsumerPaysAllSevenExactHundredOrbTotals(GameTestHelper helper) {
        SpiritRootEfficiencyConsumerGameTestSupport.assertPlayerConsumerTotals(helper);
    }

    @GameTest(
            m_177043_ = SpiritRootEfficiencyDataGameTestSupport.DATA_BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = SpiritRootEfficiencyDataGameTestSupport.TEMPLATE,
            m_177047_ = 1L,
            m_177042_ = 40)
    public static void everyFiveElementMaskRoundTripsThroughTheSharedElementHelper(
            GameTestHelper helper) {
        // Runs masks 1 to 31 plus the 0, -1 and 32 edge cases.
        SpiritRootEfficiencyDataGameTestSupport.assertElementMaskContract(helper);
    }

    @GameTest(
            m_177043_ = SpiritRootEfficiencyDataGameTestSupport.DATA_BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = SpiritRootEfficiencyDataGameTestSupport.TEMPLATE,
            m_177047_ = 1L,
            m_177042_ = 40)
    public static void samplerUsesCategoryWeightsAndExcludesLegacyRoots(GameTestHelper helper) {
        // Checks the 100-point category weights, the 34-root selectable pool and a seeded draw.
        SpiritRootEfficiencyDataGameTestSupport.assertSamplerContract(helper);
    }

    @GameTest(
            m_177043_ = SpiritRootEfficiencyDataGameTestSupport.DATA_BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = SpiritRootEfficiencyDataGameTestSupport.TEMPLATE,
            m_177047_ = 1L,
            m_177042_ = 60)
    public static void selectableRootNamesAndTooltipsExistInAllThreeLanguages(
            GameTestHelper helper) {
        // Reads three language files from the classpath and gives m_177042_ the value 60.
        SpiritRootEfficiencyDataGameTestSupport.assertTranslationContract(helper);
    }

    @GameTest(
            m_177043_ = "spiritRootEfficiencyNpcBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = SpiritRootEfficiencyDataGameTestSupport.TEMPLATE,
            m_177047_ = 1L,
            m_177042_ = 100)
    public static void npcConsumerMatchesPlayerExactHundredOrbTotals(GameTestHelper helper) {
        // Both NPC tests use the same literal "spiritRootEfficiencyNpcBatch", so the two strings
        // must stay spelled alike to keep them together.
        SpiritRootEfficiencyConsumerGameTestSupport.assertNpcConsumerTotals(helper);
    }

    @GameTest(
            m_177043_ = "spiritRootEfficiencyNpcBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = SpiritRootEfficiencyDataGameTestSupport.TEMPLATE,
            m_177047_ = 1L,
            m_177042_ = 100)
    public static void npcFractionalRemainderSurvivesEntityNbtRoundTrip(GameTestHelper helper) {
        SpiritRootEfficiencyConsumerGameTestSupport.assertNpcPersistence(helper);
    }
}
