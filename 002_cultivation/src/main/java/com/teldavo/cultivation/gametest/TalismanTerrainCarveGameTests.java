/*
 * Game tests for the talisman terrain-carving pipeline. They check that three x2 destruction
 * glyphs compile to an x8 fireball and that the multiplier table scales. They check that an x8
 * impact queues a 448-block surface disk, which then clears over later ticks. Other tests cover
 * job counting across a saved-data encode and decode, unloaded completed history that must not
 * block loaded work, and one 0.8-volume sound cue when mobGriefing is off. Each terrain test
 * purges the fixture, spawns an owner, prepares terrain, builds a projectile and only then
 * resolves the impact. Failures run the shared cleanup and rethrow.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanTerrainCarveSavedData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanTerrainCarveGameTests {
    /**
     * Half-width of the prepared square, so the grid is 29 by 29 blocks. That leaves a margin of
     * two past the disk radius of 12, which holds the sentinels at offsets -13 and +12.
     * cleanupTerrainTest repeats this 14 as a literal, so both must change together.
     */
    private static final int SURFACE_EXTENT = 14;

    /**
     * Cells of the 24 by 24 grid (dx and dz from -12 to 11) whose centres lie within radius 12.
     * Each quadrant holds 12+12+12+11+11+11+10+9+8+7+6+3 = 112 such cells, and 4 × 112 = 448.
     */
    private static final int EXPECTED_X8_SURFACE_BLOCKS = 448;

    private TalismanTerrainCarveGameTests() {
    }

    @GameTest(
            m_177043_ = "talismanTerrainCarveLogicBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177047_ = 2L,
            m_177042_ = 160
    )
    public static void compilerAndRuntimeExposeThreeSixTwelveTwentyFour(GameTestHelper helper) {
        // The fireball is followed by three DESTRUCTION_X2 glyphs, so the expected multiplier is 2
        // × 2 × 2 = 8, checked below.
        TalismanCompileResult result = TalismanCompiler.compile(TalismanPlan.current(
                TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.DESTRUCTION_X2,
                        TalismanGlyphCatalog.DESTRUCTION_X2, TalismanGlyphCatalog.DESTRUCTION_X2)));
        helper.m_246336_(result.isSuccess(),
                "Three destruction evolutions must compile behind one manifestation");
        CompiledTalismanPlan compiled = result.compiledPlan().orElseThrow();
        helper.m_246336_(compiled.operations().get(0) instanceof CompiledTalismanOperation.Fireball,
                "The compiled manifestation must remain a fireball");
        CompiledTalismanOperation.Fireball fireball = (CompiledTalismanOperation.Fireball)
                compiled.operations().get(0);
        helper.m_246336_(fireball.destructionMultiplier() == 8,
                "The compiler must propagate all three x2 destruction evolutions");

        // Parallel tables indexed together. In each row the diameter is 3 × the multiplier and the
        // budget is 24 × the multiplier squared; for x8 that gives 3 × 8 = 24 and 24 × 64 = 1536.
        int[] multipliers = {1, 2, 4, 8};
        int[] diameters = {3, 6, 12, 24};
        int[] budgets = {24, 96, 384, 1536};
        for (int index = 0; index < multipliers.length; index++) {
            helper.m_246336_(TalismanExecutor.terrainDiameterForMultiplier(multipliers[index])
                            == diameters[index]
                            && TalismanExecutor.terrainMutationBudgetForMultiplier(multipliers[index])
                            == budgets[index],
                    "Terrain multiplier x" + multipliers[index] + " must expose diameter "
                            + diameters[index] + " and budget " + budgets[index]);
        }
        helper.m_177412_();
    }

    @GameTest(
            m_177043_ = "talismanTerrainCarveFootprintBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177047_ = 2L,
            m_177042_ = 160
    )
    public static void x8FireballCompletesRealTwentyFourWideSurfaceDisk(GameTestHelper helper) {
        // Purge first so that leftover entities from other tests don't affect impact admission or
        // the owner-keyed job counts.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(helper,
                new BlockPos(1, 24, 1), "x8 crater owner");
        BlockPos surfaceCenter = helper.m_177449_(new BlockPos(16, 24, 16));
        // Chunks covering ±15 are requested before the impact, one more than the prepared ±14.
        // This makes sure the test itself loads every surface block the job will target.
        loadFootprint(level, surfaceCenter, 15);
        prepareSurface(level, surfaceCenter, SURFACE_EXTENT);
        // The projectile starts one block above the surface centre, at the same point later used
        // as the impact. This test has no solid layer below the surface, so the disk stays on the
        // flat surface layer.
        TalismanProjectileEntity projectile = x8Projectile(level, owner,
                Vec3.m_82512_(surfaceCenter.m_7494_()));
        // Built once and shared by the catch block and awaitCompletedDisk, so every exit path
        // clears the owner's jobs, the terrain and both entities.
        Runnable cleanup = () -> cleanupTerrainTest(level, surfaceCenter, owner, projectile);
        try {
            Vec3 impact = Vec3.m_82512_(surfaceCenter.m_7494_());
            // canResolveFireballImpact is checked before resolveFireballImpact because &&
            // short-circuits. A rejected admission therefore fails without mutating anything.
            helper.m_246336_(TalismanExecutor.canResolveFireballImpact(projectile, impact)
                            && TalismanExecutor.resolveFireballImpact(projectile, impact),
                    "A loaded x8 fireball impact must admit before affecting entities");
            // Counted right after the impact and before any tick runs, so the full snapshot is
            // still queued: 448 candidates for a flat disk, not the 1536 budget.
            int queued = TalismanTerrainCarveSavedData.remainingForOwnerForGameTest(
                    level.m_7654_(), owner.m_20148_());
            helper.m_246336_(queued == EXPECTED_X8_SURFACE_BLOCKS,
                    "The flat diameter-24 disk must snapshot all 448 surface blocks first");
            // Saves the live data to a tag and loads it back as a separate instance. The owner's
            // remaining count must then equal the live queued count.
            helper.m_246336_(TalismanTerrainCarveSavedData.loadForGameTest(
                            TalismanTerrainCarveSavedData.saveForGameTest(level.m_7654_()))
                            .isolatedRemainingForOwnerForGameTest(owner.m_20148_()) == queued,
                    "The complete x8 crater must survive a SavedData encode/decode boundary");
            // Offset (-12, 0, 0) is inside the disk, since 11.5² + 0.5² = 132.5 is no more than
            // 144. If it still holds the surface block, the carve did not run during
            // resolveFireballImpact.
            helper.m_246336_(level.m_8055_(surfaceCenter.m_7918_(-12, 0, 0))
                            .m_60713_(Blocks.f_50440_),
                    "Durable terrain work must not burst-mutate synchronously on impact");

            // Hands completion to a tick-driven poll. That method, not this one, finishes the test
            // on success and runs the cleanup.
            awaitCompletedDisk(helper, level, surfaceCenter, owner.m_20148_(), 120, cleanup);
        } catch (RuntimeException | Error failure) {
            cleanup.run();
            throw failure;
        }
    }

    @GameTest(
            m_177043_ = "talismanTerrainCarveReloadBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177047_ = 2L,
            m_177042_ = 160
    )
    public static void progressedHistoryDoesNotEvictRemainingJobsOnReload(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(helper,
                new BlockPos(1, 24, 1), "terrain reload owner");
        BlockPos surfaceCenter = helper.m_177449_(new BlockPos(16, 24, 16));
        loadFootprint(level, surfaceCenter, 15);
        // The solid variant adds three filled layers below the surface. The x8 impact then has
        // enough material to fill its whole 1536-candidate budget rather than only the 448 surface
        // blocks.
        prepareSolidSurface(level, surfaceCenter, SURFACE_EXTENT);
        TalismanProjectileEntity projectile = x8Projectile(level, owner,
                Vec3.m_82512_(surfaceCenter.m_7494_()));
        Runnable cleanup = () -> cleanupTerrainTest(level, surfaceCenter, owner, projectile);
        try {
            Vec3 impact = Vec3.m_82512_(surfaceCenter.m_7494_());
            helper.m_246336_(TalismanExecutor.resolveFireballImpact(projectile, impact),
                    "A solid x8 footprint must schedule one full-capacity terrain job");
            // Only the serialized job is needed from here on. The live job is discarded later by
            // the cleanup.
            CompoundTag saved = TalismanTerrainCarveSavedData.saveForGameTest(level.m_7654_());
            CompoundTag source = ownerJob(saved, owner.m_20148_());
            helper.m_246336_(source != null && source.m_128467_("Positions").length == 1536,
                    "The reload fixture must begin with one real 1536-candidate job");
            // Builds 32 copies of the real job, each with a fresh Id and a Cursor of 1400. Each
            // then has 1536 - 1400 = 136 candidates left, and 32 × 136 = 4352 in total. The full
            // history would be 32 × 1536 = 49152.
            ListTag progressed = new ListTag();
            for (int index = 0; index < 32; index++) {
                CompoundTag clone = source.m_6426_();
                clone.m_128362_("Id", UUID.randomUUID());
                clone.m_128405_("Cursor", 1400);
                progressed.add(clone);
            }
            CompoundTag synthetic = new CompoundTag();
            synthetic.m_128365_("Jobs", progressed);
            int expectedRemaining = 32 * (1536 - 1400);
            // Loads the synthetic tag into a separate instance and reads its count for this owner.
            // That count must equal the 4352 remaining candidates, not a figure based on positions
            // already past the cursor.
            helper.m_246336_(TalismanTerrainCarveSavedData.loadForGameTest(synthetic)
                            .isolatedRemainingForOwnerForGameTest(owner.m_20148_()) == expectedRemaining,
                    "Reload admission must count remaining work, not completed candidate history");
            cleanup.run();
            helper.m_177412_();
        } catch (RuntimeException | Error failure) {
            cleanup.run();
            throw failure;
        }
    }

    @GameTest(
            m_177043_ = "talismanTerrainCarveCompletedPrefixBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177047_ = 2L,
            m_177042_ = 160
    )
    public static void unloadedCompletedPrefixCannotBlockLoadedRemainingCandidate(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(helper,
                new BlockPos(1, 24, 1), "terrain suffix owner");
        BlockPos center = helper.m_177449_(new BlockPos(16, 24, 16));
        loadFootprint(level, center, 15);
        prepareSolidSurface(level, center, SURFACE_EXTENT);
        TalismanProjectileEntity projectile = x8Projectile(level, owner,
                Vec3.m_82512_(center.m_7494_()));
        Runnable cleanup = () -> cleanupTerrainTest(level, center, owner, projectile);
        try {
            helper.m_246336_(TalismanExecutor.resolveFireballImpact(projectile,
                            Vec3.m_82512_(center.m_7494_())),
                    "The fixture must schedule one real x8 terrain job");
            CompoundTag source = ownerJob(TalismanTerrainCarveSavedData.saveForGameTest(
                    level.m_7654_()), owner.m_20148_());
            helper.m_246336_(source != null, "The scheduled owner job must be serializable");
            if (source == null) {
                return;
            }
            // Takes the job's candidate array and keeps its last entry as the one real, loaded
            // block left to carve.
            long[] positions = source.m_128467_("Positions");
            int last = positions.length - 1;
            BlockPos remaining = BlockPos.m_122022_(positions[last]);
            // Shifting right by 4 gives the chunk coordinate, and adding 2048 chunks (32768
            // blocks) moves far beyond the loaded area. (chunk << 4) + 8 then sets the first
            // candidate at the middle of that far chunk.
            int farChunkX = (remaining.m_123341_() >> 4) + 2048;
            int farChunkZ = (remaining.m_123343_() >> 4) + 2048;
            positions[0] = BlockPos.m_121882_((farChunkX << 4) + 8, remaining.m_123342_(),
                    (farChunkZ << 4) + 8);
            source.m_128388_("Positions", positions);
            // Setting Cursor to the last index marks every earlier candidate, including the
            // relocated far one, as completed history. Only one candidate remains.
            source.m_128405_("Cursor", last);
            source.m_128362_("Id", UUID.randomUUID());
            CompoundTag synthetic = new CompoundTag();
            ListTag rows = new ListTag();
            rows.add(source);
            synthetic.m_128365_("Jobs", rows);

            // The live scheduled job is dropped so that only the isolated instance holds this
            // owner's work. Processing that instance must then account for the one block on its
            // own.
            TalismanTerrainCarveSavedData.clearOwnerForGameTest(level.m_7654_(), owner.m_20148_());
            TalismanTerrainCarveSavedData isolated = TalismanTerrainCarveSavedData.loadForGameTest(
                    synthetic);
            // Three preconditions must hold: the target block is not yet air, the far chunk lookup
            // returns null, and exactly one candidate is counted.
            helper.m_246336_(!level.m_8055_(remaining).m_60795_()
                            && level.m_7726_().m_7131_(farChunkX, farChunkZ) == null
                            && isolated.isolatedRemainingForOwnerForGameTest(owner.m_20148_()) == 1,
                    "Only one loaded suffix candidate must remain after the unloaded history");
            // One processing pass on the isolated data must carve the loaded last candidate and
            // empty the job. The completed, unloaded first position must not stall it.
            isolated.processForGameTest(level.m_7654_());
            helper.m_246336_(level.m_8055_(remaining).m_60795_()
                            && isolated.isolatedRemainingForOwnerForGameTest(owner.m_20148_()) == 0,
                    "Completed unloaded chunks must not block a loaded remaining suffix");
            cleanup.run();
            helper.m_177412_();
        } catch (RuntimeException | Error failure) {
            cleanup.run();
            throw failure;
        }
    }

    @GameTest(
            m_177043_ = "talismanTerrainCarveAudioBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177047_ = 2L,
            m_177042_ = 160
    )
    public static void noTerrainRuleKeepsDamageAndOneQuietSplitCue(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(helper,
                new BlockPos(4, 3, 4), "quiet explosion owner");
        Zombie target = TalismanRuntimeGameTestSupport.spawnHusk(helper,
                new BlockPos(8, 3, 8), "quiet explosion target");
        TalismanAttachmentEntity attachment = splitExplosionAttachment(helper, owner, target);
        // The block directly under the target's feet is set to a known state. The test can then
        // see whether the explosion changed it.
        BlockPos sentinel = BlockPos.m_274446_(target.m_20182_()).m_7495_();
        level.m_7731_(sentinel, Blocks.f_50440_.m_49966_(), 3);
        GameRules.BooleanValue mobGriefing = level.m_46469_().m_46170_(GameRules.f_46132_);
        // Keeps the current rule value so the finally block can restore it for later tests in the
        // same level.
        boolean original = mobGriefing.m_46223_();
        SoundProbe sounds = new SoundProbe(level, attachment.m_20182_());
        // Registered before execution, so every matching cue from the split explosion reaches the
        // probe.
        MinecraftForge.EVENT_BUS.register(sounds);
        float beforeHealth = target.m_21223_();
        // The target's motion is set to a fixed vector before execution. The nonzero motion check
        // afterwards can then be attributed to the explosion.
        target.m_20256_(Vec3.f_82478_);
        try {
            mobGriefing.m_46246_(false, level.m_7654_());
            helper.m_246336_(TalismanExecutor.executeAttached(attachment, owner, target,
                            new Vec3(1.0D, 0.0D, 0.0D), TalismanTriggerType.NEARBY_LIVING),
                    "Split damage explosions must still execute when terrain mutation is disabled");
            helper.m_246336_(target.m_21223_() < beforeHealth
                            && target.m_20184_().m_82556_() > 0.0D,
                    "Quiet damage explosions must preserve vanilla damage and knockback");
            // Both the unchanged sentinel and a pending count of zero are required. Turning the
            // rule off must stop both immediate block edits and any deferred carve job.
            helper.m_246336_(level.m_8055_(sentinel).m_60713_(Blocks.f_50440_)
                            && TalismanTerrainCarveSavedData.pendingForOwnerForGameTest(
                                    level.m_7654_(), owner.m_20148_()) == 0,
                    "Disabled terrain mutation must neither change blocks nor leave a job");
            helper.m_246336_(sounds.count == 1
                            && Math.abs(sounds.volume - 0.8F) < 0.0001F,
                    "One split invocation must emit exactly one authored 0.8-volume cue");
            helper.m_177412_();
        } finally {
            // Cleanup in finally runs on success and on failure. The probe is unregistered and the
            // rule restored before entities are removed.
            MinecraftForge.EVENT_BUS.unregister(sounds);
            mobGriefing.m_46246_(original, level.m_7654_());
            TalismanTerrainCarveSavedData.clearOwnerForGameTest(level.m_7654_(), owner.m_20148_());
            TalismanRuntimeGameTestSupport.cleanup(level, attachment, target, owner);
        }
    }

    @GameTest(
            m_177043_ = "talismanTerrainCarveProjectileAudioBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177047_ = 2L,
            m_177042_ = 160
    )
    public static void splitFireballTerminalImpactsShareOneQuietCue(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(helper,
                new BlockPos(4, 3, 4), "split fireball audio owner");
        // Creates a root projectile through the shared test support, with a split count of 1 as
        // the argument shows.
        TalismanProjectileEntity root = TalismanRuntimeGameTestSupport.projectile(helper, owner, 1);
        GameRules.BooleanValue mobGriefing = level.m_46469_().m_46170_(GameRules.f_46132_);
        boolean original = mobGriefing.m_46223_();
        Vec3 impact = Vec3.m_82512_(helper.m_177449_(new BlockPos(10, 4, 10)));
        SoundProbe sounds = new SoundProbe(level, impact);
        // Starts as an empty list so that the forEach in finally is harmless if the split fails
        // before the query.
        List<TalismanProjectileEntity> children = List.of();
        try {
            mobGriefing.m_46246_(false, level.m_7654_());
            helper.m_246336_(TalismanExecutor.splitFireball(root, 0)
                            == TalismanExecutor.SplitResult.SUCCESS,
                    "One split must create its complete child generation");
            // Finds the children in an 8-block inflated box around the root. Only entities that
            // share the root's sound group are kept, so the expected count of 3 checks inheritance
            // of that group.
            children = level.m_6443_(TalismanProjectileEntity.class,
                    root.m_20191_().m_82400_(8.0D),
                    candidate -> candidate.soundGroupId().equals(root.soundGroupId()));
            helper.m_246336_(children.size() == 3,
                    "Every split child must inherit one manifestation sound group");
            // Registered only after the split. Sounds from the split itself are not counted, only
            // those from the three terminal impacts at the same point.
            MinecraftForge.EVENT_BUS.register(sounds);
            for (TalismanProjectileEntity child : children) {
                helper.m_246336_(TalismanExecutor.resolveFireballImpact(child, impact),
                        "Every terminal child impact must still resolve gameplay effects");
            }
            // The probe stores the volume of the last matching event. With count equal to 1, that
            // volume belongs to the single cue.
            helper.m_246336_(sounds.count == 1
                            && Math.abs(sounds.volume - 0.8F) < 0.0001F,
                    "Concurrent split-fireball impacts must share one quiet 0.8-volume cue");
            helper.m_177412_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(sounds);
            mobGriefing.m_46246_(original, level.m_7654_());
            children.forEach(Entity::m_146870_);
            TalismanRuntimeGameTestSupport.cleanup(level, root, owner);
        }
    }

    /**
     * Builds an unspawned projectile carrying the same four-glyph x8 plan as the compiler test. It
     * aims along +z from origin and uses a root guard context. The callers pass it straight to
     * resolveFireballImpact without ticking it.
     */
    private static TalismanProjectileEntity x8Projectile(ServerLevel level, Zombie owner, Vec3 origin) {
        TalismanProjectileEntity projectile = ModEntities.TALISMAN_PROJECTILE.get().m_20615_(level);
        // The entity factory can return null, so failing here gives a clear error instead of a
        // NullPointerException inside configure.
        if (projectile == null) {
            throw new IllegalStateException("Missing talisman projectile");
        }
        projectile.configure(owner, TalismanPlanCodec.encode(TalismanPlan.current(
                TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.FIREBALL, TalismanGlyphCatalog.DESTRUCTION_X2,
                        TalismanGlyphCatalog.DESTRUCTION_X2, TalismanGlyphCatalog.DESTRUCTION_X2))),
                1, 1.0F, 8.0F, 0, origin, new Vec3(0.0D, 0.0D, 1.0D), 1.0D,
                TalismanExecutionGuard.Context.root());
        return projectile;
    }

    /**
     * Builds an ATTACH-mode plan of NEARBY_LIVING, EXPLOSION and SPLIT, bound to the target under
     * a root guard context. executeAttached then runs the split explosion without any real
     * trigger.
     */
    private static TalismanAttachmentEntity splitExplosionAttachment(
            GameTestHelper helper, Zombie owner, Zombie target) {
        TalismanAttachmentEntity attachment = TalismanRuntimeGameTestSupport.attachment(helper);
        attachment.configureLiving(owner, TalismanPlanCodec.encode(TalismanPlan.current(
                TalismanUseMode.ATTACH,
                List.of(TalismanGlyphCatalog.NEARBY_LIVING, TalismanGlyphCatalog.EXPLOSION,
                        TalismanGlyphCatalog.SPLIT))), target,
                TalismanExecutionGuard.Context.root());
        return attachment;
    }

    /**
     * Scans the Jobs list, where 10 is the NBT compound tag type, and returns the first row whose
     * Caster UUID equals the owner. It returns null when there are no jobs, no match, or a row has
     * no Caster.
     */
    private static CompoundTag ownerJob(CompoundTag saved, UUID owner) {
        ListTag jobs = saved.m_128437_("Jobs", 10);
        for (int index = 0; index < jobs.size(); index++) {
            CompoundTag row = jobs.m_128728_(index);
            if (row.m_128403_("Caster") && row.m_128342_("Caster").equals(owner)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Re-schedules itself one tick later while the owner still has pending work and ticks remain.
     * It counts down from 120 and makes at most about 120 polls. When either condition ends, it
     * asserts completion, so a job still pending after the budget fails with the message below.
     */
    private static void awaitCompletedDisk(GameTestHelper helper, ServerLevel level, BlockPos center,
            UUID owner, int ticksLeft, Runnable cleanup) {
        if (TalismanTerrainCarveSavedData.pendingForOwnerForGameTest(level.m_7654_(), owner) > 0
                && ticksLeft > 0) {
            helper.m_177306_(1L, () -> awaitCompletedDisk(helper, level, center, owner,
                    ticksLeft - 1, cleanup));
            return;
        }
        try {
            helper.m_246336_(TalismanTerrainCarveSavedData.pendingForOwnerForGameTest(
                            level.m_7654_(), owner) == 0,
                    "The bounded x8 crater job must finish within 120 server ticks");
            assertTwentyFourWideDisk(helper, level, center);
            // Cleanup runs before the success call so that the next batch starts with no queued
            // job or leftover blocks.
            cleanup.run();
            helper.m_177412_();
        } catch (RuntimeException | Error failure) {
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Samples each cell centre (dx + 0.5, dz + 0.5) on the surface layer at dy 0 and counts those
     * within radius 12 that are air. Cells outside the circle are skipped, so air in the corners
     * adds nothing.
     */
    private static void assertTwentyFourWideDisk(GameTestHelper helper, ServerLevel level,
            BlockPos center) {
        int removed = 0;
        for (int dx = -12; dx <= 11; dx++) {
            for (int dz = -12; dz <= 11; dz++) {
                double sampleX = dx + 0.5D;
                double sampleZ = dz + 0.5D;
                if (sampleX * sampleX + sampleZ * sampleZ > 12.0D * 12.0D) {
                    continue;
                }
                if (level.m_8055_(center.m_7918_(dx, 0, dz)).m_60795_()) {
                    removed++;
                }
            }
        }
        // Requires all 448 in-circle cells to be removed; a partial carve leaves the count below
        // 448.
        helper.m_246336_(removed == EXPECTED_X8_SURFACE_BLOCKS,
                "The runtime job must remove the complete 448-block surface disk");
        // These positions sit one step past the grid on each side: -13 and +12, because the grid
        // runs from -12 to 11. They must still hold the surface block, which shows the carve
        // stopped at 24 wide.
        helper.m_246336_(level.m_8055_(center.m_7918_(-13, 0, 0)).m_60713_(Blocks.f_50440_)
                        && level.m_8055_(center.m_7918_(12, 0, 0)).m_60713_(Blocks.f_50440_)
                        && level.m_8055_(center.m_7918_(0, 0, -13)).m_60713_(Blocks.f_50440_)
                        && level.m_8055_(center.m_7918_(0, 0, 12)).m_60713_(Blocks.f_50440_),
                "Outside sentinels must prove the completed footprint is exactly 24 blocks wide");
    }

    /**
     * Overwrites a 9-block column (dy -5 to 3) at every grid position, then writes the surface
     * block at dy 0. This clears leftovers from earlier tests. The update flag 2 is used for every
     * write.
     */
    private static void prepareSurface(ServerLevel level, BlockPos center, int extent) {
        for (int dx = -extent; dx <= extent; dx++) {
            for (int dz = -extent; dz <= extent; dz++) {
                for (int dy = -5; dy <= 3; dy++) {
                    level.m_7731_(center.m_7918_(dx, dy, dz), Blocks.f_50016_.m_49966_(), 2);
                }
                level.m_7731_(center.m_7918_(dx, 0, dz), Blocks.f_50440_.m_49966_(), 2);
            }
        }
    }

    /**
     * Runs prepareSurface first, then fills dy -3 to -1 with a second block state under every
     * surface cell. The result is four solid layers in total for the budget-filling tests.
     */
    private static void prepareSolidSurface(ServerLevel level, BlockPos center, int extent) {
        prepareSurface(level, center, extent);
        for (int dx = -extent; dx <= extent; dx++) {
            for (int dz = -extent; dz <= extent; dz++) {
                for (int dy = -3; dy < 0; dy++) {
                    level.m_7731_(center.m_7918_(dx, dy, dz), Blocks.f_50493_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Converts the corner x and z to chunk coordinates with >> 4, which rounds down for negatives
     * too. It then requests every chunk column in that inclusive range. With centre x 16 + origin
     * and extent 15, for example, this spans from (origin + 1) >> 4 to (origin + 31) >> 4.
     */
    private static void loadFootprint(ServerLevel level, BlockPos center, int extent) {
        BlockPos min = center.m_7918_(-extent, 0, -extent);
        BlockPos max = center.m_7918_(extent, 0, extent);
        for (int chunkX = min.m_123341_() >> 4; chunkX <= max.m_123341_() >> 4; chunkX++) {
            for (int chunkZ = min.m_123343_() >> 4; chunkZ <= max.m_123343_() >> 4; chunkZ++) {
                level.m_6325_(chunkX, chunkZ);
            }
        }
    }

    /**
     * The owner's jobs are cleared before blocks are reset. Otherwise a still-queued job could
     * carve the freshly reset terrain on a later tick.
     */
    private static void cleanupTerrainTest(ServerLevel level, BlockPos center, Zombie owner,
            TalismanProjectileEntity projectile) {
        TalismanTerrainCarveSavedData.clearOwnerForGameTest(level.m_7654_(), owner.m_20148_());
        // Clears the same ±14 by 9-high volume that prepareSurface wrote, including any solid
        // layers added by prepareSolidSurface.
        for (int dx = -14; dx <= 14; dx++) {
            for (int dz = -14; dz <= 14; dz++) {
                for (int dy = -5; dy <= 3; dy++) {
                    level.m_7731_(center.m_7918_(dx, dy, dz), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
        TalismanRuntimeGameTestSupport.cleanup(level, projectile, owner);
    }

    /**
     * Counts sound events in one level that use one specific sound and fall near a fixed point,
     * keeping the volume of the last match. It has to be registered on the Forge event bus to
     * receive events, and each test unregisters it in finally.
     */
    private static final class SoundProbe {
        private final ServerLevel level;

        private final Vec3 center;

        private int count;

        private float volume;

        private SoundProbe(ServerLevel level, Vec3 center) {
            this.level = level;
            this.center = center;
        }

        @SubscribeEvent
        public void onSound(PlayLevelSoundEvent.AtPosition event) {
            // All four conditions must hold. The level must match by identity, the sound must be
            // non-null before dereferencing, the sound must match, and the event's distance
            // measure to centre must be at most 16.
            if (event.getLevel() == level && event.getSound() != null
                    && event.getSound().m_203334_() == SoundEvents.f_11913_
                    && event.getPosition().m_82557_(center) <= 16.0D) {
                count++;
                // Records the original volume rather than any value changed by other listeners, so
                // the check sees the volume the code asked for.
                volume = event.getOriginalVolume();
            }
        }
    }
}
