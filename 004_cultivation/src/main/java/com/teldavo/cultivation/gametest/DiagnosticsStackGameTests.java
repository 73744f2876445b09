/*
 * Registers the DiagnosticsStackChecks checks with the Forge GameTest framework under the
 * teldavo_cultivation namespace, one annotated method per check. Every test shares one batch name
 * and one structure template and repeats the same numeric annotation values. Each test runs its
 * check synchronously on the test thread and then calls the helper. Because checks fail by
 * throwing AssertionError, a failing check never reaches that helper call. When the batch is done,
 * cleanupBatch runs DiagnosticsStackChecks.cleanupForGameTest.
 */
package com.teldavo.cultivation.gametest;

import java.io.IOException;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With PrefixGameTestTemplate(false), TEMPLATE is looked up as given rather than prefixed with the
 * class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DiagnosticsStackGameTests {
    /**
     * Shared by every test and by the after-batch hook. The names must match exactly for
     * cleanupBatch to run after these tests.
     */
    private static final String BATCH = "diagnosticsStack1513Batch";
    /**
     * Every test loads this same template. These methods hand the helper to no check, so the
     * template only gives each test a structure to run in.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";

    private DiagnosticsStackGameTests() {}

    /**
     * The ServerLevel parameter only fits the after-batch signature; the level is not used.
     */
    @AfterBatch(m_177036_ = BATCH)
    public static void cleanupBatch(ServerLevel level) throws IOException {
        DiagnosticsStackChecks.cleanupForGameTest();
    }

    /**
     * Changing BATCH or TEMPLATE updates every test at once, but the numeric values are repeated
     * per annotation and must be edited in each.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60
    )
    public static void modCallerKeepsEightNeighbours(GameTestHelper helper) {
        DiagnosticsStackChecks.modCallerKeepsEightNeighbours();
        // Reached only when the check above returned without throwing.
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60
    )
    public static void vanillaPacketChunkCallerSurvivesWithoutModFrames(GameTestHelper helper) {
        DiagnosticsStackChecks.vanillaPacketChunkCallerSurvivesWithoutModFrames();
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60
    )
    public static void overflowingModFramesRemainInCompleteStack(GameTestHelper helper) {
        DiagnosticsStackChecks.overflowingModFramesRemainInCompleteStack();
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60
    )
    public static void chunkLocalsStayUnavailableAndNamedMappingWorks(GameTestHelper helper) {
        DiagnosticsStackChecks.chunkLocalsStayUnavailableAndNamedMappingWorks();
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60
    )
    public static void shortStacksKeepLegacyFrameShapeAndSingleLine(GameTestHelper helper) {
        DiagnosticsStackChecks.shortStacksKeepLegacyFrameShapeAndSingleLine();
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60
    )
    public static void samplePairingRejectsStaleAndPreservesFuture(GameTestHelper helper) {
        DiagnosticsStackChecks.samplePairingRejectsStaleAndPreservesFuture();
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60
    )
    public static void sampleDoesNotRetainMutableInputArray(GameTestHelper helper) {
        DiagnosticsStackChecks.sampleDoesNotRetainMutableInputArray();
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60
    )
    public static void heartbeatCounterPublishesAfterTimestamp(GameTestHelper helper) {
        // This check starts a second thread and blocks the test thread on latches and a join for
        // up to two seconds each.
        DiagnosticsStackChecks.heartbeatCounterPublishesAfterTimestamp();
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60
    )
    public static void fullStackQuotaUsesSlidingMinuteAndMarksDrops(GameTestHelper helper) throws Exception {
        // Declared throws Exception, so the IOException from the forwarded log check reaches the
        // framework and fails the test.
        DiagnosticsStackChecks.fullStackQuotaUsesSlidingMinuteAndMarksDrops();
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60
    )
    public static void fullStackSegmentsRollWithStableReferencesAcrossSessions(GameTestHelper helper) throws Exception {
        DiagnosticsStackChecks.fullStackSegmentsRollWithStableReferencesAcrossSessions();
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60
    )
    public static void oversizedFullStackIsRejectedWithoutPartialRecord(GameTestHelper helper) throws Exception {
        DiagnosticsStackChecks.oversizedFullStackIsRejectedWithoutPartialRecord();
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60
    )
    public static void writerDrainIncludesInFlightAndReportsFailure(GameTestHelper helper) throws Exception {
        // The forwarded check also declares InterruptedException, which the broad throws clause
        // lets through unchanged.
        DiagnosticsStackChecks.writerDrainIncludesInFlightAndReportsFailure();
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60
    )
    public static void failedDiagnosticFixtureReleasesWorkerAndDeletesFiles(GameTestHelper helper) throws Exception {
        // Runs last in source order, but the shared cleanup still runs through the after-batch
        // hook whatever the framework's execution order.
        DiagnosticsStackChecks.failedDiagnosticFixtureReleasesWorkerAndDeletesFiles();
        helper.m_177412_();
    }
}
