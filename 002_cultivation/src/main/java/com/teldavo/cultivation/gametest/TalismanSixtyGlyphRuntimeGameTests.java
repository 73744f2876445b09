/*
 * Registers eleven game tests under the teldavo_cultivation namespace. Each test body hands its
 * GameTestHelper to a static method on one of five support classes. The tests differ only in their
 * m_177043_ string, their m_177042_ value and whether the body calls helper.m_177412_()
 * afterwards. The support classes share no state with this class.
 */
package com.teldavo.cultivation.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With PrefixGameTestTemplate(false), the template name is used as written rather than prefixed
 * with the class name, so every test here resolves the same sect_cleanup_empty structure in the
 * teldavo_cultivation namespace.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanSixtyGlyphRuntimeGameTests {
    /**
     * Nothing creates an instance, because the framework calls the static annotated methods
     * directly.
     */
    private TalismanSixtyGlyphRuntimeGameTests() {
    }

    /**
     * Every test repeats the template, namespace and m_177047_ value of 2, and each uses its own
     * m_177043_ string.
     */
    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        templateNamespace = "teldavo_cultivation",
        m_177042_ = 160,
        m_177047_ = 2,
        m_177043_ = "talismanV1462AdvancedManifestationsBatch"
    )
    public static void allTwentyAdvancedManifestationsExecuteThroughActivePath(GameTestHelper helper) {
        // No helper.m_177412_() call follows here, so this method does nothing further once the
        // support call returns.
        TalismanAdvancedManifestationRuntimeGameTestSupport.runAllTwenty(helper);
    }

    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        templateNamespace = "teldavo_cultivation",
        m_177042_ = 160,
        m_177047_ = 2,
        m_177043_ = "talismanV1462EvolutionGeometryBatch"
    )
    public static void areaRangeSpeedAndScaleChangeSpawnedWorldEvidence(GameTestHelper helper) {
        TalismanEvolutionGeometryRuntimeGameTestSupport.assertAreaRangeSpeedAndScale(helper);
        // This runs only if the assertion call above returns normally, because an exception thrown
        // there skips the rest of the method.
        helper.m_177412_();
    }

    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        templateNamespace = "teldavo_cultivation",
        m_177042_ = 160,
        m_177047_ = 2,
        m_177043_ = "talismanV1462EvolutionEchoBatch"
    )
    public static void echoReplaysThroughPersistentSchedulerAfterFortyTicks(GameTestHelper helper) {
        // As in the first test, the body is a single delegation with no m_177412_ call afterwards.
        TalismanEvolutionGeometryRuntimeGameTestSupport.runEcho(helper);
    }

    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        templateNamespace = "teldavo_cultivation",
        m_177042_ = 160,
        m_177047_ = 2,
        m_177043_ = "talismanV1462EvolutionHitEffectsBatch"
    )
    public static void allTenHitEffectEvolutionsMutateAcceptedDamageContact(GameTestHelper helper) {
        TalismanEvolutionLivingRuntimeGameTestSupport.assertAllHitEffects(helper);
        // This uses the same pattern as the geometry test: assert first, then m_177412_ once the
        // assertions have passed.
        helper.m_177412_();
    }

    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        templateNamespace = "teldavo_cultivation",
        m_177042_ = 160,
        m_177047_ = 2,
        m_177043_ = "talismanV1462EvolutionStatusBatch"
    )
    public static void cleanseAndProliferateChangeRealLivingEffects(GameTestHelper helper) {
        TalismanEvolutionLivingRuntimeGameTestSupport.assertCleanseAndProliferate(helper);
        helper.m_177412_();
    }

    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        templateNamespace = "teldavo_cultivation",
        m_177042_ = 160,
        m_177047_ = 2,
        m_177043_ = "talismanV1462EvolutionPlacementBatch"
    )
    public static void preserveTerrainAndRelocateChangeWorldPlacement(GameTestHelper helper) {
        TalismanEvolutionGeometryRuntimeGameTestSupport.assertPreserveTerrainAndRelocate(helper);
        helper.m_177412_();
    }

    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        templateNamespace = "teldavo_cultivation",
        m_177042_ = 160,
        m_177047_ = 2,
        m_177043_ = "talismanV1462EvolutionBarrierBatch"
    )
    public static void barrierDamageEvolutionDoublesRealPersonalShieldDebit(GameTestHelper helper) {
        // The barrier test delegates fully, like the echo and manifestation tests.
        TalismanEvolutionBarrierRuntimeGameTestSupport.run(helper);
    }

    /**
     * The four trigger tests from here on use 100 for m_177042_, while the seven tests above use
     * 160.
     */
    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        templateNamespace = "teldavo_cultivation",
        m_177042_ = 100,
        m_177047_ = 2,
        m_177043_ = "talismanV1462PassiveTriggerRuntimeBatch"
    )
    public static void allTenPassiveTriggersRouteAndConsumeExactlyOnce(GameTestHelper helper) {
        // All four trigger tests call static methods on TalismanTriggerRuntimeGameTestSupport, and
        // none of them calls m_177412_ in its body.
        TalismanTriggerRuntimeGameTestSupport.runAllPassiveTriggers(helper);
    }

    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        templateNamespace = "teldavo_cultivation",
        m_177042_ = 100,
        m_177047_ = 2,
        m_177043_ = "talismanV1462AttachmentEventTriggerRuntimeBatch"
    )
    public static void allFiveAttachmentEventTriggersRequireCommittedServerEvidence(GameTestHelper helper) {
        TalismanTriggerRuntimeGameTestSupport.runAttachmentEventTriggers(helper);
    }

    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        templateNamespace = "teldavo_cultivation",
        m_177042_ = 100,
        m_177047_ = 2,
        m_177043_ = "talismanV1462AttachmentPollingTriggerRuntimeBatch"
    )
    public static void allFivePollingTriggersResolveWithDurableEdgeState(GameTestHelper helper) {
        // This is the only trigger entry point named as an assertion, yet unlike the other
        // assertion-style calls it is not followed by m_177412_.
        TalismanTriggerRuntimeGameTestSupport.assertPollingTriggersAndPersistence(helper);
    }

    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        templateNamespace = "teldavo_cultivation",
        m_177042_ = 100,
        m_177047_ = 2,
        m_177043_ = "talismanV1462AttachmentEventContinuationBatch"
    )
    public static void attachmentEventBeyondPerTickOfferCapContinuesWithoutLoss(GameTestHelper helper) {
        // The final test delegates the same way as the other trigger tests, with its own m_177043_
        // string.
        TalismanTriggerRuntimeGameTestSupport.runEventDispatchContinuation(helper);
    }
}
