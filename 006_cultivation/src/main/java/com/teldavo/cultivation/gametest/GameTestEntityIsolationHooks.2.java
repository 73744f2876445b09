/*
 * Keeps GameTest runs isolated from entities and state left behind by earlier launches or batches.
 * On the GameTest server only, the join-event handler cancels or retires specific fixture types
 * and tagged entities as they load from disk. The server-started handler resets the two shared
 * sets, pins config values and the sect journey cap, purges tagged fixtures and releases forced
 * chunks in each level. The server-stopping handler closes talisman fixtures, then purges and
 * saves each level. The BeforeBatch and AfterBatch hooks run a cleanup on the batch's level,
 * usually the same one on both sides, so each batch starts and ends without leftovers.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.entity.GoldenCoreTrialBossEntity;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.VoidTrialControllerEntity;
import com.teldavo.cultivation.entity.VoidTrialShadowEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.KunlunSacredTreeHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.event.SpiritPlantAuraHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * GameTestHolder ties the batch hooks below to the teldavo_cultivation namespace, and the
 * FORGE-bus subscriber registration makes the static SubscribeEvent methods receive server and
 * entity events.
 */
@GameTestHolder("teldavo_cultivation")
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GameTestEntityIsolationHooks {
    /**
     * Concurrent set of dimension keys; the shown code only ever clears it at server start, so it
     * begins empty on each launch.
     */
    private static final Set<ResourceKey<Level>> INITIAL_PURGED_LEVELS = ConcurrentHashMap.newKeySet();
    /**
     * Fixture entities for the current run, backed by an IdentityHashMap so membership is by
     * reference: two distinct entities that are equal by equals() still count separately. It is
     * cleared at server start and again at the end of server stopping.
     */
    private static final Set<Entity> CURRENT_RUN_FIXTURES = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * On the GameTest server, drops or retires test fixtures that are loaded back
     * from disk into a server level.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rejectLateLoadedPersistedFixture(EntityJoinLevelEvent event) {
        // Only entities reloaded from saved chunks into a server level of the GameTest server are
        // inspected; freshly spawned entities, non-server levels and normal servers pass through
        // untouched. HIGHEST priority lets this check see the event before lower-priority
        // listeners.
        if (!ForgeGameTestHooks.isGametestServer() || !event.loadedFromDisk()
                || !(event.getLevel() instanceof ServerLevel)) {
            return;
        }
        // The tree is not cancelled but handed to its handler to retire; the early return keeps it
        // away from the tag check at the end even if it carries a test tag.
        if (event.getEntity() instanceof KunlunSacredTreeEntity tree) {
            KunlunSacredTreeHandler.retirePersistedFixtureOnJoin(tree);
            return;
        }
        // Seeds, Five Peaks seals and great fireballs loaded from disk are always dropped, whoever
        // owns them and whatever tags they carry.
        if (event.getEntity() instanceof KunlunSacredTreeSeedEntity) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof FivePeaksSealEntity) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof GreatFireballEntity) {
            event.setCanceled(true);
            return;
        }
        // Owner-scoped case: a trial boss is dropped only when isInnerWorldBreak02Uuid accepts its
        // owner. A boss with any other owner falls through to the tag test and loads unless it
        // carries a teldavo_gametest: tag.
        if (event.getEntity() instanceof GoldenCoreTrialBossEntity trialBoss
                && isInnerWorldBreak02Uuid(trialBoss.ownerUuid())) {
            event.setCanceled(true);
            return;
        }
        // Both conditions must hold: a wandering cultivator that is not in heart-demon trial mode,
        // or whose owner fails the 03 check, skips to the tag test.
        if (event.getEntity() instanceof WanderingCultivatorEntity heartDemon
                && heartDemon.isHeartDemonTrial()
                && isInnerWorldBreak03Uuid(heartDemon.heartDemonOwnerUuid())) {
            event.setCanceled(true);
            return;
        }
        // Controller and shadow use the same 04 owner check, so the pieces of one void trial are
        // dropped together.
        if (event.getEntity() instanceof VoidTrialControllerEntity controller
                && isInnerWorldBreak04Uuid(controller.ownerUuid())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof VoidTrialShadowEntity shadow
                && isInnerWorldBreak04Uuid(shadow.ownerUuid())) {
            event.setCanceled(true);
            return;
        }
        // Any other entity carrying a GameTest tag is a persisted fixture.
        boolean fixture = event.getEntity().m_19880_()
                .stream().anyMatch(tag -> tag.startsWith("teldavo_gametest:"));
        // Cancelling keeps the entity out of the level. Example: a tag "teldavo_gametest:x"
        // matches the prefix, while "gametest:x" does not, so that entity loads normally.
        if (fixture) event.setCanceled(true);
    }

    /**
     * Resets run state, config overrides and persisted fixtures when the
     * GameTest server has started.
     */
    @SubscribeEvent
    public static void sanitizePersistentEnforcementStateOnServerStarted(net.minecraftforge.event.server.ServerStartedEvent event) {
        // On a normal server nothing is reset or overridden.
        if (!ForgeGameTestHooks.isGametestServer()) return;
        // Both sets are static, so they live as long as this class does rather than as long as one
        // server; clearing them here starts each launch empty.
        INITIAL_PURGED_LEVELS.clear();
        CURRENT_RUN_FIXTURES.clear();
        // Pin the config values the GameTests run with.
        ModCommonConfig.overrideForGameTest(
                ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED,
                false);
        // With the force-disable switch off and the enable switch on, spell terrain destruction is
        // active for the tests.
        ModCommonConfig.overrideForGameTest(
                ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_ENABLED, true);
        ModCommonConfig.overrideForGameTest(ModCommonConfig.FORCE_RANDOM_ORIGIN, false);
        ModCommonConfig.overrideForGameTest(ModCommonConfig.REALM_LEARNING_RESTRICTIONS_FORCE_ENABLED, false);
        // The cast makes the call take ENABLE_SECT_JOURNEYS as a Boolean config value.
        ModCommonConfig.overrideForGameTest((ForgeConfigSpec.ConfigValue<Boolean>)
                ModCommonConfig.ENABLE_SECT_JOURNEYS, true);
        // Integer.MAX_VALUE as the global cap for physical journeys keeps tests from being limited
        // by a journey count.
        SectSavedData.setPhysicalJourneysGlobalCapForGameTest(Integer.MAX_VALUE);
        // One boolean game rule on the server's rule set is set to true, with the server passed
        // along with the new value.
        event.getServer().m_129900_().m_46170_(GameRules.f_46132_).m_46246_(true, event.getServer());
        for (ServerLevel level : event.getServer().m_129785_()) {
            // Each level's tagged-fixture purge count is logged with the level's dimension
            // location.
            int retired = purgeLoadedTaggedFixtures(level);
            TeldavoCultivationMod.LOGGER.info(
                    "[GameTest sanitizer] retired {} loaded persisted fixtures in {}",
                    retired, level.m_46472_().m_135782_());
            // The loop walks a copy, so releasing chunks cannot disturb iteration over the level's
            // own forced-chunk set.
            LongOpenHashSet forced = new LongOpenHashSet(level.m_8902_());
            // Release every vanilla forced chunk left over from an earlier launch.
            for (long chunk : forced) {
                // Each packed chunk long is split into its two chunk coordinates, and false
                // releases the chunk instead of forcing it.
                level.m_8602_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk), false);
            }
            // The count is logged only when some chunk was actually released; a clean level logs
            // nothing here.
            if (!forced.isEmpty()) {
                LogUtils.getLogger().info(
                        "[GameTest sanitizer] cleared {} stale vanilla forced chunks in {}",
                        forced.size(), level.m_46472_().m_135782_());
            }
        }
    }

    /**
     * Purges fixtures and forced chunks from every level before the GameTest
     * server stops.
     */
    @SubscribeEvent
    public static void cleanupReusableWorldOnServerStopping(ServerStoppingEvent event) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            return;
        }
        // Talisman fixtures are closed before any level is purged.
        TalismanFixtureLifecycle.closeAll();
        // Only the first level in the server's iteration order gets the inner-world-break 04
        // purge; the loop below then runs a whole-level purge on every level, including this one.
        ServerLevel firstLevel = event.getServer().m_129785_().iterator().next();
        purgeInnerWorldBreak04Fixtures(firstLevel);
        // Total across all levels, logged once after the loop.
        int removedForcedChunks = 0;
        for (ServerLevel level : event.getServer().m_129785_()) {
            purgeWholeLevel(level);
            // toLongArray takes a snapshot, so releasing chunks inside the loop does not change
            // what is iterated; only calls that return true add to the count.
            for (long chunk : level.m_8902_().toLongArray()) {
                if (level.m_8602_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk), false)) {
                    removedForcedChunks++;
                }
            }
            // Write the level's saved data.
            level.m_8895_().m_78151_();
        }
        TeldavoCultivationMod.LOGGER.info("[{}] GameTest reusable-world cleanup removed {} vanilla forced chunks",
                "teldavo_cultivation", removedForcedChunks);
        // Emptied last, so the set keeps no entities from the server that is shutting down.
        CURRENT_RUN_FIXTURES.clear();
    }

    /**
     * The batch names in these annotations must equal the batch names used by the tests, or the
     * hooks never run. The default batch purges loaded fixtures on both sides.
     */
    @BeforeBatch(m_177037_ = "defaultBatch")
    public static void beforeDefaultBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "defaultBatch")
    public static void afterDefaultBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    /**
     * Talisman long-range projectile interceptors are cleared on both sides of their lifetime
     * batch.
     */
    @BeforeBatch(m_177037_ = "talismanLongRangeProjectileLifetimeBatch")
    public static void beforeTalismanLongRangeProjectileLifetimeBatch(ServerLevel level) {
        clearTalismanLongRangeProjectileInterceptors(level);
    }

    @AfterBatch(m_177036_ = "talismanLongRangeProjectileLifetimeBatch")
    public static void afterTalismanLongRangeProjectileLifetimeBatch(ServerLevel level) {
        clearTalismanLongRangeProjectileInterceptors(level);
    }

    /**
     * Each inner-world-break batch uses its own purge, matching the per-batch owner checks in the
     * join handler.
     */
    @BeforeBatch(m_177037_ = "innerWorldBreak02Batch")
    public static void beforeInnerWorldBreak02Batch(ServerLevel level) {
        purgeInnerWorldBreak02Fixtures(level);
    }

    @AfterBatch(m_177036_ = "innerWorldBreak02Batch")
    public static void afterInnerWorldBreak02Batch(ServerLevel level) {
        purgeInnerWorldBreak02Fixtures(level);
    }

    @BeforeBatch(m_177037_ = "innerWorldBreak03Batch")
    public static void beforeInnerWorldBreak03Batch(ServerLevel level) {
        purgeInnerWorldBreak03Fixtures(level);
    }

    @AfterBatch(m_177036_ = "innerWorldBreak03Batch")
    public static void afterInnerWorldBreak03Batch(ServerLevel level) {
        purgeInnerWorldBreak03Fixtures(level);
    }

    @BeforeBatch(m_177037_ = "innerWorldBreak04Batch")
    public static void beforeInnerWorldBreak04Batch(ServerLevel level) {
        purgeInnerWorldBreak04Fixtures(level);
    }

    @AfterBatch(m_177036_ = "innerWorldBreak04Batch")
    public static void afterInnerWorldBreak04Batch(ServerLevel level) {
        purgeInnerWorldBreak04Fixtures(level);
    }

    /**
     * The personal spirit shield batch uses its own purge before and after.
     */
    @BeforeBatch(m_177037_ = "personalSpiritShieldBatch")
    public static void beforePersonalSpiritShieldBatch(ServerLevel level) {
        purgePersonalSpiritShieldFixtures(level);
    }

    @AfterBatch(m_177036_ = "personalSpiritShieldBatch")
    public static void afterPersonalSpiritShieldBatch(ServerLevel level) {
        purgePersonalSpiritShieldFixtures(level);
    }

    @BeforeBatch(m_177037_ = "residencyGuardBatch")
    public static void beforeResidencyGuardBatch(ServerLevel level) {
        // Aura position maps are cleared before fixtures are purged, on both sides of the
        // residency guard batch.
        SpiritPlantAuraHandler.clearAuraPositionMapsForGameTest();
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "residencyGuardBatch")
    public static void afterResidencyGuardBatch(ServerLevel level) {
        // Release the chunks forced by the residency guard tests.
        for (int x : new int[] { -62560, -62600 }) {
            // Both calls use the same z value, -62400; with false they release the chunks, and
            // this happens before the aura maps are cleared and fixtures purged.
            level.m_8602_(x, -62400, false);
        }
        SpiritPlantAuraHandler.clearAuraPositionMapsForGameTest();
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveStaleBatch")
    public static void beforeSurgingWaveStaleBatch(ServerLevel level) {
        // Time stasis and spell reflection state are cleared only before this batch; the after
        // hook only purges fixtures.
        TimeStasisHandler.clearForGameTest(level);
        SpellReflectionHandler.clearForGameTest(level);
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveStaleBatch")
    public static void afterSurgingWaveStaleBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    /**
     * The path, fence cross-section, dome selection, damage, grounding damage, sub-block wall and
     * diagonal step batches all use the plain fixture purge on both sides.
     */
    @BeforeBatch(m_177037_ = "surgingWaveProjectilePathBatch")
    public static void beforeSurgingWavePathBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveProjectilePathBatch")
    public static void afterSurgingWavePathBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveFenceCrossSectionBatch")
    public static void beforeSurgingWaveFenceBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveFenceCrossSectionBatch")
    public static void afterSurgingWaveFenceBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveDomeSelectionBatch")
    public static void beforeSurgingWaveDomeSelectionBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveDomeSelectionBatch")
    public static void afterSurgingWaveDomeSelectionBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveDamageBatch")
    public static void beforeSurgingWaveDamageBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveDamageBatch")
    public static void afterSurgingWaveDamageBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveGroundingDamageBatch")
    public static void beforeSurgingWaveGroundingDamageBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveGroundingDamageBatch")
    public static void afterSurgingWaveGroundingDamageBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveSubBlockWallBatch")
    public static void beforeSurgingWaveSubBlockWallBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveSubBlockWallBatch")
    public static void afterSurgingWaveSubBlockWallBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveDiagonalStepBatch")
    public static void beforeSurgingWaveDiagonalStepBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveDiagonalStepBatch")
    public static void afterSurgingWaveDiagonalStepBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveBarrierBatch")
    public static void beforeSurgingWaveBarrierBatch(ServerLevel level) {
        // Before the barrier batch, domes are cleared first and fixtures purged second.
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveBarrierBatch")
    public static void afterSurgingWaveBarrierBatch(ServerLevel level) {
        // The after hook runs the same two steps in reverse order: fixtures first, then domes.
        purgeLoadedFixtures(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveTimeoutBatch")
    public static void beforeSurgingWaveTimeoutBatch(ServerLevel level) {
        // The timeout batch uses the surging-wave shield purge instead of the plain fixture purge.
        purgeSurgingWaveShieldFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveTimeoutBatch")
    public static void afterSurgingWaveTimeoutBatch(ServerLevel level) {
        purgeSurgingWaveShieldFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveDissipateBatch")
    public static void beforeSurgingWaveDissipateBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveDissipateBatch")
    public static void afterSurgingWaveDissipateBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "lightningArcV1130Batch")
    public static void beforeLightningArcBatch(ServerLevel level) {
        // Summon fixtures are cleaned first on both sides. Before the batch, domes are cleared
        // before shields; after it, fixtures are purged first and shields are cleared before
        // domes.
        LightningArcGameTests.cleanupSummonFixtures(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "lightningArcV1130Batch")
    public static void afterLightningArcBatch(ServerLevel level) {
        LightningArcGameTests.cleanupSummonFixtures(level);
        purgeLoadedFixtures(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
    }

    @BeforeBatch(m_177037_ = "flameDashMovementBatch")
    public static void beforeFlameDashMovementBatch(ServerLevel level) {
        // Movement, combat and trail batches pass false to the flame dash purge.
        purgeFlameDashFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "flameDashMovementBatch")
    public static void afterFlameDashMovementBatch(ServerLevel level) {
        purgeFlameDashFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "flameDashCombatBatch")
    public static void beforeFlameDashCombatBatch(ServerLevel level) {
        purgeFlameDashFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "flameDashCombatBatch")
    public static void afterFlameDashCombatBatch(ServerLevel level) {
        purgeFlameDashFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "flameDashTrailBatch")
    public static void beforeFlameDashTrailBatch(ServerLevel level) {
        purgeFlameDashFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "flameDashTrailBatch")
    public static void afterFlameDashTrailBatch(ServerLevel level) {
        purgeFlameDashFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "flameDashDomeBatch")
    public static void beforeFlameDashDomeBatch(ServerLevel level) {
        // Only the dome batch passes true, on both sides.
        purgeFlameDashFixtures(level, true);
    }

    @AfterBatch(m_177036_ = "flameDashDomeBatch")
    public static void afterFlameDashDomeBatch(ServerLevel level) {
        purgeFlameDashFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = "verdantBindCoreBatch")
    public static void beforeVerdantBindCoreBatch(ServerLevel level) {
        // Verdant bind batches follow the same pattern: core, movement and ruling pass false.
        purgeVerdantBindFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "verdantBindCoreBatch")
    public static void afterVerdantBindCoreBatch(ServerLevel level) {
        purgeVerdantBindFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "verdantBindMovementBatch")
    public static void beforeVerdantBindMovementBatch(ServerLevel level) {
        purgeVerdantBindFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "verdantBindMovementBatch")
    public static void afterVerdantBindMovementBatch(ServerLevel level) {
        purgeVerdantBindFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "verdantBindRulingBatch")
    public static void beforeVerdantBindRulingBatch(ServerLevel level) {
        purgeVerdantBindFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "verdantBindRulingBatch")
    public static void afterVerdantBindRulingBatch(ServerLevel level) {
        purgeVerdantBindFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "verdantBindDomeBatch")
    public static void beforeVerdantBindDomeBatch(ServerLevel level) {
        // Only the verdant bind dome batch passes true.
        purgeVerdantBindFixtures(level, true);
    }

    @AfterBatch(m_177036_ = "verdantBindDomeBatch")
    public static void afterVerdantBindDomeBatch(ServerLevel level) {
        purgeVerdantBindFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = "waterPrisonCoreBatch")
    public static void beforeWaterPrisonCoreBatch(ServerLevel level) {
        // The water prison core batch passes false to its purge before the batch.
        purgeWaterPrisonFixtures(level, false);
    }
}
