/*
 * Runs game tests against the persistent talisman execution journal: load-time checks on saved NBT
 * rows, the retry-backoff arithmetic, and explosion admission next to chunks that are not loaded.
 * The NBT tests build synthetic "Executions" lists from validRow, load them through the saved-data
 * game-test hooks and inspect the re-saved tags. The footprint test moves far from the owner,
 * finds where loaded chunks end to the east, and runs three scenarios in a fixed order. An
 * event-bus probe counts explosions credited to the owner during these scenarios. A finally block
 * unregisters the probe, clears the owner's journal rows and removes spawned entities, so a failed
 * assertion leaves no fixture behind.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanPersistentExecutionSavedData;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanPersistentExecutionGameTests {
    /**
     * List key under which the journal stores its rows; loaded input and re-saved output both use
     * it.
     */
    private static final String EXECUTIONS = "Executions";
    /**
     * Baseline due and expiry ticks for fixture rows; the 100-tick gap keeps each row's due
     * strictly before its expiry.
     */
    private static final long DUE = 100L;
    private static final long EXPIRES = 200L;

    private TalismanPersistentExecutionGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
    public static void hostileLoadIsBoundedAndSnapshotIsImmutable(GameTestHelper helper) {
        CompoundTag root = new CompoundTag();
        ListTag rows = new ListTag();
        // Five more rows than the expected cap of 1024, so both size checks fail if the cap is
        // missing. Each row gets a distinct id, due and expiry from its index.
        int supplied = 1029;
        for (int index = 0; index < supplied; index++) {
            rows.add(validRow("bounded-" + index, 0, DUE + index, EXPIRES + index));
        }
        root.m_128365_(EXECUTIONS, rows);
        TalismanPersistentExecutionSavedData loaded = TalismanPersistentExecutionSavedData.loadForGameTest(root);
        List<TalismanPersistentExecutionSavedData.PendingAudit> snapshot = loaded.pendingSnapshotForGameTest();
        helper.m_246336_(snapshot.size() == 1024,
                "Hostile continuation NBT must be capped before durable rows are retained");
        // Tag type 10 is the NBT compound type, so this counts the re-saved rows.
        helper.m_246336_(loaded.saveForGameTest().m_128437_(EXECUTIONS, 10).size() == 1024,
                "Re-serialization must preserve the same durable maximum");
        // isImmutable calls clear on the snapshot, so a mutable snapshot would be emptied here;
        // that is why this check runs after the size check.
        helper.m_246336_(isImmutable(snapshot), "Continuation audit snapshots must not expose the journal's mutable collection");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void malformedDuplicateAndOutOfBoundsRowsFailClosed(GameTestHelper helper) {
        CompoundTag root = new CompoundTag();
        ListTag rows = new ListTag();
        CompoundTag valid = validRow("survivor", 0, DUE, EXPIRES);
        rows.add(valid);
        // The copy carries the same Id as "survivor", so the journal must keep exactly one of the
        // two rows.
        rows.add(valid.m_6426_());
        CompoundTag zeroDirection = validRow("zero-direction", 0, DUE, EXPIRES);
        // validRow sets a nonzero direction only on X, so zeroing it leaves a zero vector that
        // cannot be normalized.
        zeroDirection.m_128347_("DirectionX", 0.0D);
        rows.add(zeroDirection);
        CompoundTag invalidDepth = validRow("invalid-depth", 0, DUE, EXPIRES);
        invalidDepth.m_128405_("Depth", 4);
        rows.add(invalidDepth);
        // Due equals expiry, which gives an empty execution window.
        CompoundTag invalidWindow = validRow("invalid-window", 0, EXPIRES, EXPIRES);
        rows.add(invalidWindow);
        // NextOperation 4 is a cursor the shown test expects to be rejected for the single-glyph
        // fireball plan.
        CompoundTag invalidCursor = validRow("invalid-cursor", 4, DUE, EXPIRES);
        rows.add(invalidCursor);
        CompoundTag wrongTargetType = validRow("wrong-target-type", 0, DUE, EXPIRES);
        // Target is written as a string instead of a UUID, so the row has the wrong tag type for
        // that key.
        wrongTargetType.m_128359_("Target", "not-a-uuid");
        rows.add(wrongTargetType);
        root.m_128365_(EXECUTIONS, rows);
        TalismanPersistentExecutionSavedData loaded = TalismanPersistentExecutionSavedData.loadForGameTest(root);
        List<TalismanPersistentExecutionSavedData.PendingAudit> snapshot = loaded.pendingSnapshotForGameTest();
        // Ids are name-based UUIDs derived from the seed, so matching the Id tag proves the one
        // remaining row is "survivor" and not one of the six rejected rows.
        helper.m_246336_(snapshot.size() == 1 && snapshot.get(0).id().equals(valid.m_128342_("Id")),
                "Only the unique structurally bounded continuation row may survive hostile load");
        CompoundTag normalized = loaded.saveForGameTest().m_128437_(EXECUTIONS, 10).m_128728_(0);
        // The survivor was written with direction (3, 0, 0); normalizing it gives (1, 0, 0), so X
        // must come back as 1 within 1e-8.
        helper.m_246336_(Math.abs(normalized.m_128459_("DirectionX") - 1.0D) < 1.0e-8D,
                "Accepted continuation directions must be normalized during decode");
        assertSanitizedHomingStateRoundTrips(helper);
        helper.m_177412_();
    }

    /**
     * A row flagged HomingTargetSanitized must keep its Target UUID and must never gain a
     * HomingTarget key. The second load/save cycle reloads the first save, which catches a decoder
     * that rebuilds the lock from Target.
     */
    private static void assertSanitizedHomingStateRoundTrips(GameTestHelper helper) {
        UUID target = stableUuid("sanitized-homing-target");
        CompoundTag row = validRow("sanitized-homing-row", 0, DUE, EXPIRES);
        row.m_128362_("Target", target);
        row.m_128379_("HomingTargetSanitized", true);
        CompoundTag root = new CompoundTag();
        ListTag rows = new ListTag();
        rows.add(row);
        root.m_128365_(EXECUTIONS, rows);
        CompoundTag firstSave = TalismanPersistentExecutionSavedData.loadForGameTest(root).saveForGameTest();
        CompoundTag encoded = firstSave.m_128437_(EXECUTIONS, 10).m_128728_(0);
        helper.m_246336_(encoded.m_128403_("Target")
                        && encoded.m_128342_("Target").equals(target)
                        && encoded.m_128471_("HomingTargetSanitized")
                        && !encoded.m_128441_("HomingTarget"),
                "An intentionally rejected homing lock must remain null while the general context target survives serialization");

        // Reloads the already re-saved tag rather than the hand-built row, so only the journal's
        // own encoding is tested here.
        CompoundTag secondSave = TalismanPersistentExecutionSavedData.loadForGameTest(firstSave).saveForGameTest();
        CompoundTag roundTripped = secondSave.m_128437_(EXECUTIONS, 10).m_128728_(0);
        helper.m_246336_(roundTripped.m_128403_("Target")
                        && roundTripped.m_128342_("Target").equals(target)
                        && roundTripped.m_128471_("HomingTargetSanitized")
                        && !roundTripped.m_128441_("HomingTarget"),
                "A save/reload cycle must not resurrect an ally-rejected homing lock from the general context target");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void retryBackoffAlwaysAdvancesAndNeverCrossesExpiry(GameTestHelper helper) {
        // The four cases show the first argument is the base tick, the second the absolute expiry
        // and the third the requested due. Here 90 is before 100, so the result is 100 + 1 = 101.
        helper.m_246336_(TalismanPersistentExecutionSavedData.boundedRetryDueForGameTest(100L, 150L, 90L)
                        == 101L,
                "A stale retry request must still advance by at least one tick");
        // 120 lies inside (100, 150], so it is returned unchanged.
        helper.m_246336_(TalismanPersistentExecutionSavedData.boundedRetryDueForGameTest(100L, 150L, 120L)
                        == 120L,
                "A normal retry request must preserve its requested backoff");
        // A requested due of Long.MAX_VALUE is clamped to the expiry 150.
        helper.m_246336_(TalismanPersistentExecutionSavedData.boundedRetryDueForGameTest(
                        149L, 150L, Long.MAX_VALUE) == 150L,
                "Retry backoff must clamp exactly to absolute expiry");
        // Adding one tick to Long.MAX_VALUE would wrap to a negative value; the expected result
        // stays at the maximum instead.
        helper.m_246336_(TalismanPersistentExecutionSavedData.boundedRetryDueForGameTest(
                        Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE) == Long.MAX_VALUE,
                "Retry arithmetic must saturate instead of overflowing at the long boundary");
        // This test has no success call of its own; the footprint helper calls it after its last
        // assertion.
        assertUnloadedExplosionFootprintJournalSemantics(helper);
    }

    private static void assertUnloadedExplosionFootprintJournalSemantics(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(4, 3, 4), "deferred explosion owner");
        // Shifts 2048 chunks (32768 blocks) from the owner's chunk on both axes before loading.
        int originChunkX = owner.m_146902_().f_45578_ + 2048;
        int originChunkZ = owner.m_146902_().f_45579_ + 2048;
        // Loads the origin chunk so the eastern scan starts from a loaded chunk.
        level.m_6325_(originChunkX, originChunkZ);
        int edgeChunkX = easternLoadedEdge(level, originChunkX, originChunkZ);
        // The first chunk east of the loaded run; every scenario asserts it is still unloaded
        // afterwards.
        int missingChunkX = edgeChunkX + 1;
        // 10.5 blocks into the edge chunk puts the continuation center 5.5 blocks west of the
        // seam.
        Vec3 safeCenter = new Vec3(
                (edgeChunkX << 4) + 10.5D, owner.m_20186_(), (originChunkZ << 4) + 8.0D);
        ExplosionProbe probe = new ExplosionProbe(owner);
        // Registered before any scenario and unregistered first in the finally block; a leaked
        // registration would keep counting in later tests.
        MinecraftForge.EVENT_BUS.register(probe);
        LargeEntityFixture entityFixture = null;
        try {
            helper.m_246336_(level.m_7726_().m_7131_(missingChunkX, originChunkZ) == null,
                    "Explosion fixture must expose one unloaded eastern footprint chunk");
            // The order matters. Each earlier scenario asserts its journal rows were removed, so
            // the later pending count of 1 comes only from the fireball continuation.
            assertInitialSeamRejects(helper, owner, edgeChunkX, originChunkZ, missingChunkX, probe);
            entityFixture = spawnTrackedLargeEntityFixture(helper, owner);
            assertLargeEntityFootprintRejects(helper, owner, entityFixture, probe);
            assertContinuationSplitFootprintDefers(
                    helper, owner, safeCenter, missingChunkX, originChunkZ, probe);
            helper.m_177412_();
        } finally {
            cleanupFootprintFixture(level, owner, entityFixture, safeCenter, probe);
        }
    }

    /**
     * Spawns an armor stand one block east of a point two blocks east of the owner. Its box is
     * then stretched east into an unloaded chunk, so an explosion there would touch an entity
     * crossing the seam.
     */
    private static LargeEntityFixture spawnTrackedLargeEntityFixture(
            GameTestHelper helper, Zombie owner) {
        ServerLevel level = helper.m_177100_();
        Vec3 center = owner.m_20182_().m_82520_(2.0D, 0.0D, 0.0D);
        int chunkX = BlockPos.m_274446_(center).m_123341_() >> 4;
        int chunkZ = BlockPos.m_274446_(center).m_123343_() >> 4;
        // Scans again from this point's own chunk, which need not be the owner's chunk.
        int missingChunkX = easternLoadedEdge(level, chunkX, chunkZ) + 1;
        ArmorStand entity = EntityType.f_20529_.m_20615_(level);
        helper.m_246336_(entity != null, "Large entity footprint fixture must be creatable");
        // Throws after the failed assertion so nothing below runs with a null entity.
        if (entity == null) {
            throw new IllegalStateException("Missing large entity fixture");
        }
        try {
            entity.m_7678_(center.f_82479_ + 1.0D, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
            entity.m_20242_(true);
            TalismanRuntimeGameTestSupport.mark(helper, entity);
            helper.m_246336_(level.m_7967_(entity),
                    "Tracked large entity fixture must enter the active test chunk");
            AABB bounds = entity.m_20191_();
            // Only max X is replaced, reaching 0.25 blocks into the unloaded chunk; for
            // missingChunkX 5 that is 80.25.
            entity.m_20011_(new AABB(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_,
                    (missingChunkX << 4) + 0.25D, bounds.f_82292_, bounds.f_82293_));
            helper.m_246336_(level.m_7726_().m_7131_(missingChunkX, chunkZ) == null
                            && entity.m_20191_().f_82291_ > missingChunkX << 4,
                    "Tracked entity box must cross one still-unloaded eastern chunk");
            return new LargeEntityFixture(entity, center, missingChunkX, chunkZ);
        } catch (RuntimeException | Error failure) {
            TalismanRuntimeGameTestSupport.cleanup(level, entity);
            throw failure;
        }
    }

    /**
     * fixture may be null when spawning failed, and the null is passed on to cleanup unchanged.
     */
    private static void cleanupFootprintFixture(ServerLevel level, Zombie owner,
                                                LargeEntityFixture fixture, Vec3 center,
                                                ExplosionProbe probe) {
        MinecraftForge.EVENT_BUS.unregister(probe);
        TalismanPersistentExecutionSavedData.clearOwnerForGameTest(level.m_7654_(), owner.m_20148_());
        // Removes talisman projectiles within 16 blocks of the safe center, where the fireball
        // step of the continuation scenario is launched.
        level.m_45976_(TalismanProjectileEntity.class, new AABB(center, center).m_82400_(16.0D))
                .forEach(Entity::m_146870_);
        TalismanRuntimeGameTestSupport.cleanup(
                level, fixture == null ? null : fixture.entity(), owner);
    }

    private static void assertInitialSeamRejects(GameTestHelper helper, Zombie owner,
                                                 int edgeChunkX, int chunkZ, int missingChunkX,
                                                 ExplosionProbe probe) {
        ServerLevel level = helper.m_177100_();
        // 15.5 blocks into the edge chunk is half a block west of the seam, so the explosion
        // footprint reaches into the unloaded chunk.
        Vec3 seamCenter = new Vec3(
                (edgeChunkX << 4) + 15.5D, owner.m_20186_(), (chunkZ << 4) + 8.0D);
        boolean executed = TalismanPersistentExecutionSavedData.admitAndExecuteFirst(
                level, owner, activePlan(TalismanGlyphCatalog.EXPLOSION), seamCenter,
                new Vec3(1.0D, 0.0D, 0.0D), TalismanExecutionGuard.Context.root());
        // Rejection must be complete: not executed, no journal row left, no explosion event, and
        // the neighbor chunk still unloaded.
        helper.m_246336_(!executed && pendingForOwner(level, owner) == 0 && probe.starts == 0
                        && level.m_7726_().m_7131_(missingChunkX, chunkZ) == null,
                "An unexecutable first explosion must reject its journal row without exploding, "
                        + "force-loading, or leaving a free continuation");
    }

    private static void assertLargeEntityFootprintRejects(GameTestHelper helper, Zombie owner,
                                                          LargeEntityFixture fixture,
                                                          ExplosionProbe probe) {
        ServerLevel level = helper.m_177100_();
        Vec3 center = fixture.center();
        // Inflates a point box by 5 blocks to confirm the stand is a candidate the explosion would
        // reach, so the rejection below can only come from its stretched box.
        helper.m_246336_(level.m_45976_(ArmorStand.class, new AABB(center, center)
                        .m_82400_(5.0D)).contains(fixture.entity()),
                "Vanilla explosion candidate query must see the tracked large entity");
        boolean executed = TalismanPersistentExecutionSavedData.admitAndExecuteFirst(
                level, owner, activePlan(TalismanGlyphCatalog.EXPLOSION), center,
                new Vec3(1.0D, 0.0D, 0.0D), TalismanExecutionGuard.Context.root());
        helper.m_246336_(!executed, "Explosion admission must reject a candidate entity box crossing the seam");
        helper.m_246336_(pendingForOwner(level, owner) == 0,
                "Rejected entity-box admission must remove its initial journal row");
        helper.m_246336_(probe.starts == 0, "Rejected entity-box admission must fire no explosion event");
        helper.m_246336_(level.m_7726_().m_7131_(fixture.missingChunkX(), fixture.chunkZ()) == null,
                "Rejected entity-box admission must not force-load the neighboring chunk");
    }

    private static void assertContinuationSplitFootprintDefers(GameTestHelper helper, Zombie owner,
                                                               Vec3 center, int missingChunkX,
                                                               int chunkZ, ExplosionProbe probe) {
        ServerLevel level = helper.m_177100_();
        // Glyph order is fireball, then explosion, then split; the first step fires the fireball
        // and the remaining steps become the continuation.
        CompoundTag plan = activePlan(TalismanGlyphCatalog.FIREBALL,
                TalismanGlyphCatalog.EXPLOSION, TalismanGlyphCatalog.SPLIT);
        boolean firstExecuted = TalismanPersistentExecutionSavedData.admitAndExecuteFirst(
                level, owner, plan, center, new Vec3(1.0D, 0.0D, 0.0D), TalismanExecutionGuard.Context.root());
        // Both conditions hold only if the paid first step ran and exactly one continuation row
        // was journaled.
        helper.m_246336_(firstExecuted && pendingForOwner(level, owner) == 1,
                "A paid fireball first step must leave exactly one explosion continuation");
        // Attempts the owner's pending rows immediately. The check below expects true while the
        // row stays pending and the probe still reads zero.
        boolean dormant = TalismanPersistentExecutionSavedData.attemptOwnerNowForGameTest(
                level.m_7654_(), owner.m_20148_());
        helper.m_246336_(dormant && pendingForOwner(level, owner) == 1 && probe.starts == 0
                        && level.m_7726_().m_7131_(missingChunkX, chunkZ) == null,
                "One unloaded split branch must defer the whole accepted continuation without "
                        + "partial explosions, journal loss, or force-loading");
    }

    private static int pendingForOwner(ServerLevel level, Zombie owner) {
        // Counts journal rows for the owner's UUID in the server-wide saved data, not per level.
        return TalismanPersistentExecutionSavedData.pendingForOwnerForGameTest(
                level.m_7654_(), owner.m_20148_());
    }

    private static CompoundTag activePlan(ResourceLocation... glyphs) {
        // Encodes an ACTIVE plan with the glyphs in the order given; the continuation scenario
        // relies on that order.
        return TalismanPlanCodec.encode(TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(glyphs)));
    }

    /**
     * Returns the last loaded chunk in a run going east, checking at most 64 chunks. If
     * startChunkX + 1 is unloaded it returns startChunkX; if all 64 are loaded it returns
     * startChunkX + 64, and the precondition check catches a loaded neighbor after that.
     */
    private static int easternLoadedEdge(ServerLevel level, int startChunkX, int chunkZ) {
        int edge = startChunkX;
        for (int offset = 1; offset <= 64
                && level.m_7726_().m_7131_(startChunkX + offset, chunkZ) != null; offset++) {
            edge = startChunkX + offset;
        }
        return edge;
    }

    /**
     * Builds a row meant to pass every load check; the malformed-row test changes one field per
     * copy. The direction (3, 0, 0) is deliberately not unit length so normalization can be
     * observed.
     */
    private static CompoundTag validRow(String seed, int next, long due, long expires) {
        CompoundTag row = new CompoundTag();
        row.m_128362_("Id", stableUuid(seed));
        row.m_128365_("Plan", TalismanRuntimeGameTestSupport.activeFireballPlan());
        row.m_128405_("NextOperation", next);
        row.m_128356_("Due", due);
        row.m_128356_("Expires", expires);
        row.m_128362_("Owner", stableUuid(seed + "-owner"));
        row.m_128359_("Dimension", "minecraft:overworld");
        row.m_128347_("OriginX", 0.0D);
        row.m_128347_("OriginY", 64.0D);
        row.m_128347_("OriginZ", 0.0D);
        row.m_128347_("DirectionX", 3.0D);
        row.m_128347_("DirectionY", 0.0D);
        row.m_128347_("DirectionZ", 0.0D);
        row.m_128362_("Lineage", stableUuid(seed + "-lineage"));
        row.m_128405_("Depth", 0);
        return row;
    }

    /**
     * clear on an unmodifiable list throws UnsupportedOperationException, which counts as
     * immutable; a mutable list is emptied and reported as mutable.
     */
    private static boolean isImmutable(
            List<TalismanPersistentExecutionSavedData.PendingAudit> snapshot) {
        try {
            snapshot.clear();
            return false;
        } catch (UnsupportedOperationException expected) {
            return true;
        }
    }

    private static UUID stableUuid(String seed) {
        // Name-based UUIDs are deterministic, so the same seed always gives the same Id, Owner and
        // Lineage; the prefix keeps them apart from other seeds.
        return UUID.nameUUIDFromBytes(("talisman-pending:" + seed).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Counts explosion start events for one owner; the scenarios read starts directly to assert
     * that no explosion began.
     */
    private static final class ExplosionProbe {
        private final Zombie owner;
        private int starts;

        private ExplosionProbe(Zombie owner) {
            this.owner = owner;
        }

        @SubscribeEvent
        public void onExplosionStart(ExplosionEvent.Start event) {
            // Compares by identity, so explosions credited to any other entity in the level are
            // not counted.
            if (event.getExplosion().m_253049_() == owner) {
                starts++;
            }
        }
    }

    /**
     * Holds the spawned stand plus the unloaded chunk its box crosses, so assertions and cleanup
     * reuse the same coordinates.
     */
    private record LargeEntityFixture(ArmorStand entity, Vec3 center, int missingChunkX, int chunkZ) {
    }
}
