/*
 * Game tests for the rogue cave guard spawner. The first three tests build a flat stone room with
 * a formation core plate and register a cave record for it. They check which caves can have a
 * guard, that each record spawns at most one guard, that the guard id survives a saved-data reload
 * and entity NBT, that a blocked spawn is retried, and that the guard attacks and then returns to
 * its plate. The template test places the real cave template in every rotation and holds chunk
 * tickets around all of them. It retires guards and records left by an earlier run under its
 * reserved keys, then spawns and checks one guard per rotation. Its listener, tickets, records and
 * guards are released by an idempotent close that is also hooked to test cleanup.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.RogueCaveGuardSpawner;
import com.teldavo.cultivation.worldgen.RogueCaveSavedData;
import com.teldavo.cultivation.worldgen.RogueCaveSavedData.CaveRecord;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePiece;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestSequence;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RogueGuardGameTests {
    /**
     * The guarded template. The synthetic room records and the real template placement both use
     * it, and the scope test uses a cave_3 id as a template that must be refused.
     */
    private static final ResourceLocation CAVE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "rogue_cave/rogue_cultivator_cave_6");

    /**
     * Builds the room: a 26x26 stone floor at relative y=1, air from y=2 to y=7, and the plate at
     * (12,2,12). It then registers a ruined record on CAVE with no guard id, bounded absolutely
     * from (1,2,1) to (26,8,26), with the plate as its plate position.
     */
    private static CaveRecord room(GameTestHelper h, long key) {
        for (int x = 1; x <= 26; x++) for (int z = 1; z <= 26; z++) {
            h.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
            for (int y = 2; y < 8; y++) h.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
        }
        h.m_177245_(new BlockPos(12, 2, 12), ModBlocks.LOW_FORMATION_CORE_PLATE.get());
        // The old record under this key is removed first. A leftover from an earlier run would
        // otherwise stay in place, and registerIfAbsent would keep it with its guard id.
        RogueCaveSavedData d = RogueCaveSavedData.get(h.m_177100_()); d.removeForGameTest(key);
        CaveRecord r = CaveRecord.fresh(key, h.m_177100_().m_46472_().m_135782_().toString(), BoundingBox.m_162375_(h.m_177449_(new BlockPos(1, 2, 1)), h.m_177449_(new BlockPos(26, 8, 26))), CAVE, true, null, h.m_177449_(new BlockPos(12, 2, 12)), List.of());
        d.registerIfAbsent(r); return r;
    }

    /**
     * Discards the given entities before logging the marker and succeeding, so guards and copies
     * do not outlive the test.
     */
    private static void pass(GameTestHelper h, String name, Entity... entities) { for (Entity e : entities) e.m_146870_(); TeldavoCultivationMod.LOGGER.info("RogueGuard1591 PASS {}", name); h.m_177412_(); }
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "rogueGuardBatch")
    public static void rogueGuardScopeAndReceipt(GameTestHelper h) {
        // The reserved key 1_591_001 isolates this test's record from real caves and from the
        // other tests.
        CaveRecord r = room(h, 1_591_001L); RogueCaveSavedData d = RogueCaveSavedData.get(h.m_177100_());
        // These two records share the room's bounds and plate. One is not ruined and the other
        // uses the cave_3 template, and the spawner must refuse both.
        CaveRecord intact = CaveRecord.fresh(2, r.dimension, r.bounds, CAVE, false, null, r.platePos, List.of());
        CaveRecord surface = CaveRecord.fresh(3, r.dimension, r.bounds, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "rogue_cave/rogue_cultivator_cave_3"), true, null, r.platePos, List.of());
        h.m_246336_(!RogueCaveGuardSpawner.eligible(intact) && !RogueCaveGuardSpawner.eligible(surface), "Only ruined hillside cave");
        // A successful trySpawn stores the new guard's UUID in r.ruinGuardId, which the lookup
        // below depends on.
        h.m_246336_(RogueCaveGuardSpawner.trySpawn(h.m_177100_(), d, r), "Safe plate creates one guardian");
        BingyongEntity b = (BingyongEntity) h.m_177100_().m_8791_(r.ruinGuardId); h.m_246336_(b != null && b.isRuinGuard() && b.ownerUuid() == null && !b.winged() && b.getRealm().ordinal() >= Realm.QI_REFINING.ordinal(), "Independent ground guardian with a natural realm");
        // The second call must fail because r already carries a guard id, even though the guard is
        // still alive.
        h.m_246336_(!RogueCaveGuardSpawner.trySpawn(h.m_177100_(), d, r), "Repeated tick cannot duplicate");
        // Saves the data into an empty tag and loads it into a separate instance, so the guard id
        // is read back from NBT rather than from the live object.
        RogueCaveSavedData reloaded = RogueCaveSavedData.load(d.m_7176_(new CompoundTag())); h.m_246336_(r.ruinGuardId.equals(reloaded.peek(r.caveKey).ruinGuardId), "World receipt persists");
        // Writes the guard into a tag and reads it into a freshly created entity of the same type,
        // then compares the ruin-guard flag, the missing owner and the anchor.
        CompoundTag tag = new CompoundTag(); b.m_20240_(tag); BingyongEntity copy = ModEntities.XIANJIN_BINGYONG.get().m_20615_(h.m_177100_()); copy.m_20258_(tag); h.m_246336_(copy.isRuinGuard() && copy.ownerUuid() == null && copy.anchor().equals(b.anchor()), "Entity role and anchor persist");
        // The command call must leave the order at 4, so a wild guard cannot be taken over through
        // command.
        copy.command(0, null, Vec3.f_82478_); h.m_246336_(copy.order() == 4, "Cannot commandeer wild guard");
        // Once the guard is killed, the record still holds its id, so trySpawn must keep returning
        // false.
        b.m_6074_(); h.m_246336_(!RogueCaveGuardSpawner.trySpawn(h.m_177100_(), d, r), "Death never respawns guard"); d.removeForGameTest(r.caveKey); pass(h, "receipt", b, copy);
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "rogueGuardBatch")
    public static void rogueGuardBlockedRetry(GameTestHelper h) {
        CaveRecord r = room(h, 1_591_002L); RogueCaveSavedData d = RogueCaveSavedData.get(h.m_177100_());
        // Stone fills x and z 8..16 at y 3..6, leaving one block of air above the floor around the
        // plate at (12,2,12).
        for (int x = 8; x <= 16; x++) for (int z = 8; z <= 16; z++) for (int y = 3; y <= 6; y++) h.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
        // After the failure, ruinGuardId must still be null, which is what lets the next call try
        // again.
        h.m_246336_(!RogueCaveGuardSpawner.trySpawn(h.m_177100_(), d, r) && r.ruinGuardId == null, "Low ceiling retains pending state");
        // Clears a five-high column at (11,11), diagonal to the plate. The spawn is expected to
        // succeed there and nowhere else.
        for (int y = 2; y <= 6; y++) h.m_177245_(new BlockPos(11, y, 11), Blocks.f_50016_);
        h.m_246336_(RogueCaveGuardSpawner.trySpawn(h.m_177100_(), d, r), "Retry succeeds only after full height clears");
        Entity b = h.m_177100_().m_8791_(r.ruinGuardId); d.removeForGameTest(r.caveKey);
        pass(h, "obstruction", b);
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "rogueGuardBatch", m_177042_ = 360)
    public static void rogueGuardAttackAndReturn(GameTestHelper h) {
        CaveRecord r = room(h, 1_591_003L); RogueCaveSavedData d = RogueCaveSavedData.get(h.m_177100_());
        h.m_246336_(RogueCaveGuardSpawner.trySpawn(h.m_177100_(), d, r), "Guard spawned"); BingyongEntity b = (BingyongEntity) h.m_177100_().m_8791_(r.ruinGuardId);
        // The pig stands 5 blocks from the anchor along z, as prey for the guard.
        Pig prey = new Pig(EntityType.f_20510_, h.m_177100_()); prey.m_146884_(b.anchor().m_82520_(0, 0, 5)); prey.m_21557_(true); h.m_177100_().m_7967_(prey);
        // The fake player stands 3 blocks from the anchor. validRuinTarget is checked in survival
        // and then in creative, and the player is discarded before any ticks pass.
        FakePlayer fake = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "Guard1591")); fake.m_143403_(GameType.SURVIVAL); fake.m_146884_(b.anchor().m_82520_(0, 0, 3)); h.m_246336_(b.validRuinTarget(fake), "Survival players are intruders");
        fake.m_143403_(GameType.CREATIVE); h.m_246336_(!b.validRuinTarget(fake), "Creative players excluded"); fake.m_146870_();
        // After 90 ticks the prey must be dead or below full health, which shows the guard really
        // hit it.
        h.m_177306_(90, () -> {
            h.m_246336_(!prey.m_6084_() || prey.m_21223_() < prey.m_21233_(), "Passive animal actually takes melee damage");
            // Removes the prey, clears the guard's target and moves it 5 blocks along x, so the
            // next check sees only the return-to-anchor behavior.
            prey.m_146870_(); b.m_6710_(null); b.m_146884_(b.anchor().m_82520_(5, 0, 0));
            h.m_177306_(160, () -> {
                // A squared distance under 0.25 means the guard is within half a block of its
                // anchor. The failure message dumps position, target, navigation, motion and NBT
                // for diagnosis.
                h.m_246336_(b.m_20182_().m_82557_(b.anchor()) < 0.25 && b.shieldActive(), "Returns and guards plate without owner position=" + b.m_20182_()
                    + " anchor=" + b.anchor() + " distanceSquared=" + b.m_20182_().m_82557_(b.anchor()) + " shieldActive=" + b.shieldActive()
                    + " target=" + (b.m_5448_() == null ? "null" : b.m_5448_().m_20148_() + "/" + b.m_5448_().m_6095_() + "/" + b.m_5448_().m_20182_())
                    + " navigationDone=" + b.m_21573_().m_26571_() + " deltaMovement=" + b.m_20184_() + " nbt=" + b.m_20240_(new CompoundTag()));
                d.removeForGameTest(r.caveKey); pass(h, "combat", b);
            });
        });
    }

    /** Consume the exact generated decayed structure, not a synthetic room or Java-authored geometry. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "rogueGuardBatch", m_177042_ = 300)
    public static void rogueGuardRealRuinedTemplate(GameTestHelper h) {
        // The fixture constructor places nothing yet. It computes the rotated pieces, adopts any
        // records left by a prior run, registers the join probe and requests chunk tickets.
        RuinedTemplateFixture fixture = new RuinedTemplateFixture(h);
        // Cleanup of a prior invocation waits until every needed chunk passes assertReady. Each
        // rotation waits again before its own check, and the fixture is closed before the final
        // success.
        GameTestSequence sequence = h.m_177425_().m_177552_(fixture::assertReady)
            .m_177562_(fixture::retirePriorInvocation);
        for (int index = 0; index < Rotation.values().length; index++) {
            // Copies the loop index into a local variable, so each lambda captures its own
            // rotation index.
            int rotationIndex = index;
            sequence.m_177552_(fixture::assertReady)
                .m_177562_(() -> fixture.checkRotation(rotationIndex));
        }
        sequence.m_177562_(() -> {
                fixture.close();
                TeldavoCultivationMod.LOGGER.info("RogueGuard1591 PASS {}", "template");
            })
            .m_177543_();
    }

    /**
     * Holds all state for the real-template test. records lists keys this fixture has registered
     * and not yet removed, and issuedTickets lists tickets actually requested. close releases
     * exactly these. guards uses identity so captured entities are compared as objects.
     */
    private static final class RuinedTemplateFixture implements AutoCloseable {
        private final GameTestHelper helper;
        private final ServerLevel level;
        private final BlockPos origin;
        private final List<RogueCavePiece> pieces = new ArrayList<>();
        private final Set<ChunkPos> columns = new LinkedHashSet<>();
        private final Set<Long> records = new LinkedHashSet<>();
        private final Map<Long, CaveRecord> priorRecords = new LinkedHashMap<>();
        private final Map<UUID, CaveRecord> priorByUuid = new LinkedHashMap<>();
        private final Map<ChunkPos, Integer> tickets = new LinkedHashMap<>();
        private final Map<ChunkPos, Integer> issuedTickets = new LinkedHashMap<>();
        private final Set<BingyongEntity> guards = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<UUID> expectedIds = new HashSet<>();
        /**
         * A ticket type used only by this fixture. Every ticket is added and removed with
         * ticketId, so close removes exactly these tickets.
         */
        private final TicketType<UUID> ticket = TicketType.m_9465_(
            "teldavo_rogue_guard_template_fixture",
            Comparator.comparing(UUID::toString),
            320);
        private final UUID ticketId = UUID.randomUUID();
        private final ChunkPos center;
        private final int ticketDistance;
        private final Consumer<EntityJoinLevelEvent> joinProbe;
        private boolean probeRegistered;
        private boolean closed;
        /**
         * True only while trySpawn runs in checkRotation, so the join probe captures only guards
         * spawned by this fixture.
         */
        private boolean spawningGuard;

        private RuinedTemplateFixture(GameTestHelper helper) {
            this.helper = helper;
            level = helper.m_177100_();
            // All pieces share this origin, one block in and two up from the test corner.
            origin = helper.m_177449_(new BlockPos(1, 2, 1));
            StructureTemplateManager manager = level.m_215082_();
            Vec3i size = manager.m_230359_(CAVE).m_163801_();
            // The pivot is the template's x/z midpoint, so each rotation turns the cave about its
            // centre.
            BlockPos pivot = new BlockPos(size.m_123341_() / 2, 0, size.m_123343_() / 2);
            int index = 0;
            for (Rotation rotation : Rotation.values()) {
                // Piece seeds start at 1_591_004. The record keys used for spawning start at
                // 1_591_010, and expectedIds below is derived from those keys.
                RogueCavePiece piece = new RogueCavePiece(manager, CAVE, origin, rotation,
                    pivot, true, 1_591_004 + index, RogueCavePiece.CaveKind.HILLSIDE, 3);
                pieces.add(piece);
                BoundingBox box = piece.m_73547_();
                // Subtraction binds tighter than the shift, so this is (minX-1)>>4. The box is
                // widened by one block before it is turned into chunks. For example, minX=16 gives
                // 15>>4=0, so chunk 0 is included too.
                for (int cx = box.m_162395_() - 1 >> 4; cx <= (box.m_162399_() + 1) >> 4; cx++) {
                    for (int cz = box.m_162398_() - 1 >> 4; cz <= (box.m_162401_() + 1) >> 4; cz++) {
                        columns.add(new ChunkPos(cx, cz));
                    }
                }
                // A name-based UUID from the dimension id and record key. The prior-record check
                // below requires the same derivation, and the join probe accepts only these ids.
                expectedIds.add(UUID.nameUUIDFromBytes(("teldavo_cultivation:ruin_guard/"
                    + level.m_46472_().m_135782_() + "/" + (1_591_010 + index)).getBytes(StandardCharsets.UTF_8)));
                index++;
            }

            int minX = columns.stream().mapToInt(c -> c.f_45578_).min().orElseThrow();
            int maxX = columns.stream().mapToInt(c -> c.f_45578_).max().orElseThrow();
            int minZ = columns.stream().mapToInt(c -> c.f_45579_).min().orElseThrow();
            int maxZ = columns.stream().mapToInt(c -> c.f_45579_).max().orElseThrow();
            // floorDiv rounds toward negative infinity. For example, minX=-3 and maxX=2 give a
            // centre of floorDiv(-1,2)=-1, where plain division would give 0.
            center = new ChunkPos(Math.floorDiv(minX + maxX, 2), Math.floorDiv(minZ + maxZ, 2));
            // The ticket radius is the largest Chebyshev distance from the centre to any column,
            // plus 2. For example, the span -3..2 around centre -1 gives max(2,3)+2=5.
            ticketDistance = 2 + Math.max(
                Math.max(center.f_45578_ - minX, maxX - center.f_45578_),
                Math.max(center.f_45579_ - minZ, maxZ - center.f_45579_));
            tickets.put(center, ticketDistance);
            RogueCaveSavedData data = RogueCaveSavedData.get(level);
            for (int rotationIndex = 0; rotationIndex < Rotation.values().length; rotationIndex++) {
                long key = 1_591_010 + rotationIndex;
                // A record under a reserved key can only come from an earlier run of this test, so
                // it is adopted for retirement rather than ignored.
                CaveRecord prior = data.peek(key);
                if (prior != null) {
                    UUID expected = UUID.nameUUIDFromBytes(("teldavo_cultivation:ruin_guard/"
                        + level.m_46472_().m_135782_() + "/" + key).getBytes(StandardCharsets.UTF_8));
                    // Height must equal the template height. The footprint may match in either
                    // orientation, since 90- and 270-degree rotations swap x and z.
                    boolean authoredSize = prior.bounds.m_71057_() == size.m_123342_()
                        && (prior.bounds.m_71056_() == size.m_123341_()
                            && prior.bounds.m_71058_() == size.m_123343_()
                            || prior.bounds.m_71056_() == size.m_123343_()
                            && prior.bounds.m_71058_() == size.m_123341_());
                    // Fails the test instead of deleting a record that does not match this fixture
                    // exactly. This stops the cleanup from removing unrelated cave data.
                    helper.m_246336_(prior.caveKey == key
                            && CAVE.equals(prior.templateId) && prior.ruined
                            && prior.dimension.equals(level.m_46472_().m_135782_().toString())
                            && expected.equals(prior.ruinGuardId)
                            && prior.platePos != null
                            && prior.bounds.m_71051_(prior.platePos)
                            && authoredSize,
                        "Prior fixture receipt must match exact reserved key, UUID, authored cave and dimension: key=" + key
                            + ", uuid=" + prior.ruinGuardId + ", bounds=" + prior.bounds);
                    priorRecords.put(key, prior);
                    priorByUuid.put(expected, prior);
                    // The margin is 13 blocks. The old bounds are widened by it before conversion
                    // to chunks, so the old guard's surroundings load as well.
                    int margin = (int) Math.ceil(12.0) + 1;
                    int oldMinX = prior.bounds.m_162395_() - margin >> 4;
                    int oldMaxX = prior.bounds.m_162399_() + margin >> 4;
                    int oldMinZ = prior.bounds.m_162398_() - margin >> 4;
                    int oldMaxZ = prior.bounds.m_162401_() + margin >> 4;
                    ChunkPos oldCenter = new ChunkPos(Math.floorDiv(oldMinX + oldMaxX, 2), Math.floorDiv(oldMinZ + oldMaxZ, 2));
                    int oldDistance = 2 + Math.max(
                        Math.max(oldCenter.f_45578_ - oldMinX, oldMaxX - oldCenter.f_45578_),
                        Math.max(oldCenter.f_45579_ - oldMinZ, oldMaxZ - oldCenter.f_45579_));
                    // If the old centre equals a centre already requested, max keeps the larger
                    // radius.
                    tickets.merge(oldCenter, oldDistance, Math::max);
                    for (int cx = oldMinX; cx <= oldMaxX; cx++) {
                        for (int cz = oldMinZ; cz <= oldMaxZ; cz++) {
                            columns.add(new ChunkPos(cx, cz));
                        }
                    }
                }
            }
            // The pig is not added to the level here. It only serves as an owner, so the lifecycle
            // helper can run close during test cleanup.
            net.minecraft.world.entity.animal.Pig cleanupOwner =
                new net.minecraft.world.entity.animal.Pig(EntityType.f_20510_, level);
            TalismanFixtureLifecycle.track(helper, cleanupOwner);
            TalismanFixtureLifecycle.onCleanup(cleanupOwner, this::close);

            // Captures only joins in this level, while spawningGuard is set, for a guard whose
            // UUID is one of the expected ids. Each captured guard is tracked for cleanup.
            joinProbe = event -> {
                if (spawningGuard && event.getLevel() == level && event.getEntity() instanceof BingyongEntity guard
                    && expectedIds.contains(guard.m_20148_())) {
                    guards.add(guard);
                    TalismanFixtureLifecycle.track(helper, guard);
                }
            };
            try {
                // LOWEST priority with receiveCanceled true lets the probe see the join even if
                // another listener cancels it.
                MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true,
                    EntityJoinLevelEvent.class, joinProbe);
                probeRegistered = true;
                for (Map.Entry<ChunkPos, Integer> entry : tickets.entrySet()) {
                    // Each ticket is recorded in issuedTickets just before it is requested, so
                    // close after a mid-loop failure releases only the entries reached.
                    issuedTickets.put(entry.getKey(), entry.getValue());
                    level.m_7726_().m_8387_(ticket, entry.getKey(), entry.getValue(), ticketId);
                }
            } catch (RuntimeException | Error failure) {
                close();
                throw failure;
            }
        }

        /**
         * Every column must be resident, have its entity section loaded, and tick entities at its
         * minimum corner at origin height. The first failing column throws with the ticket layout,
         * which the sequence treats as not ready yet.
         */
        private void assertReady() {
            for (ChunkPos column : columns) {
                BlockPos pos = new BlockPos(column.m_45604_(), origin.m_123342_(), column.m_45605_());
                boolean resident = ChunkResidency.isResident(level, column.f_45578_, column.f_45579_);
                boolean entitiesLoaded = level.m_143319_(column.m_45588_());
                boolean entityTicking = level.m_143340_(pos);
                helper.m_246336_(resident && entitiesLoaded && entityTicking,
                    "Await ruined-template entity tracking before real spawn: chunk=" + column
                        + ", resident=" + resident + ", entitiesLoaded=" + entitiesLoaded
                        + ", entityTicking=" + entityTicking
                        + ", ticketCenter=" + center + ", ticketDistance=" + ticketDistance
                        + ", leasedCenters=" + tickets);
            }
        }

        /**
         * Removes guards and records left by an earlier run under the reserved keys, before any
         * new guard is spawned.
         */
        private void retirePriorInvocation() {
            try {
                List<Entity> stale = GameTestEntityIsolationHooks
                    .loadedEntitySnapshot(level).stream()
                    .filter(entity -> !entity.m_213877_() && priorByUuid.containsKey(entity.m_20148_()))
                    .toList();
                for (Entity entity : stale) {
                    CaveRecord prior = priorByUuid.get(entity.m_20148_());
                    // Every stale body is checked before any is discarded. It must be an unowned
                    // ruin guard whose anchor lies inside the old bounds, within 4 blocks of the
                    // plate centre horizontally and 2 blocks vertically.
                    helper.m_246336_(entity instanceof BingyongEntity guard
                            && guard.isRuinGuard() && guard.ownerUuid() == null
                            && prior.bounds.m_71051_(BlockPos.m_274446_(guard.anchor()))
                            && Math.abs(guard.anchor().f_82479_ - (prior.platePos.m_123341_() + 0.5)) <= 4.0
                            && Math.abs(guard.anchor().f_82481_ - (prior.platePos.m_123343_() + 0.5)) <= 4.0
                            && Math.abs(guard.anchor().f_82480_ - prior.platePos.m_123342_()) <= 2.0,
                        "Exact old UUID must also be an unowned ruin guard anchored to its own receipt: uuid="
                            + entity.m_20148_() + ", type=" + entity.m_6095_()
                            + ", position=" + entity.m_20182_());
                }
                for (Entity entity : stale) {
                    TalismanFixtureLifecycle.track(helper, entity);
                    entity.m_146870_();
                }
                // A fresh snapshot confirms that no stale body is still present and not removed.
                helper.m_246336_(GameTestEntityIsolationHooks
                        .loadedEntitySnapshot(level).stream()
                        .noneMatch(entity -> !entity.m_213877_() && priorByUuid.containsKey(entity.m_20148_())),
                    "Exact old fixture bodies must retire from loaded sections before new admission");
                RogueCaveSavedData data = RogueCaveSavedData.get(level);
                for (Map.Entry<Long, CaveRecord> entry : priorRecords.entrySet()) {
                    // Reference equality ensures the record did not change while chunks loaded,
                    // before it is deleted.
                    helper.m_246336_(data.peek(entry.getKey()) == entry.getValue(),
                        "Prior fixture receipt must not change while its chunks prepare: key="
                            + entry.getKey());
                    data.removeForGameTest(entry.getKey());
                }
                TeldavoCultivationMod.LOGGER.info("RogueGuard1642 prior-fixture cleanup records={}"
                    + " bodies={} uuids={} ticketCenters={}",
                    priorRecords.size(), stale.size(),
                    stale.stream().map(Entity::m_20148_).toList(), tickets.size());
            } catch (RuntimeException | Error failure) {
                close();
                throw failure;
            }
        }

        /**
         * Places one rotation, spawns its guard and checks it. Any failure closes the fixture and
         * rethrows.
         */
        private void checkRotation(int index) {
            try {
                assertReady();
                Rotation rotation = Rotation.values()[index];
                RogueCavePiece piece = pieces.get(index);
                BoundingBox box = piece.m_73547_();
                // Post-processes the piece one chunk at a time. Each clip box is one full-height
                // chunk column, and a fixed random seed of 2 keeps the decay identical between
                // runs.
                for (int cx = box.m_162395_() >> 4; cx <= box.m_162399_() >> 4; cx++) {
                    for (int cz = box.m_162398_() >> 4; cz <= box.m_162401_() >> 4; cz++) {
                        piece.m_213694_(level, level.m_215010_(), level.m_7726_().m_8481_(),
                            RandomSource.m_216335_(2L),
                            new BoundingBox(cx * 16, level.m_141937_(), cz * 16, cx * 16 + 15,
                                level.m_151558_() - 1, cz * 16 + 15),
                            new ChunkPos(cx, cz), origin);
                    }
                }
                RogueCaveSavedData data = RogueCaveSavedData.get(level);
                long key = 1_591_010 + index;
                // Removing first makes registerIfAbsent store this fresh record, whose bounds come
                // from the placed piece.
                data.removeForGameTest(key);
                CaveRecord record = CaveRecord.fresh(key, level.m_46472_().m_135782_().toString(),
                    box, CAVE, true, null, piece.platePos().orElseThrow(), List.of());
                // The key is listed before registration, so close removes the record even if a
                // later step throws.
                records.add(key);
                data.registerIfAbsent(record);
                spawningGuard = true;
                boolean spawned;
                try {
                    spawned = RogueCaveGuardSpawner.trySpawn(level, data, record);
                } finally {
                    spawningGuard = false;
                }
                helper.m_246336_(spawned, "Actual decayed cave has full-height space beside plate for " + rotation);
                Entity visible = level.m_8791_(record.ruinGuardId);
                helper.m_246336_(visible instanceof BingyongEntity,
                    "Admitted guard must be UUID-visible after tracking precondition: rotation=" + rotation
                        + ", uuid=" + record.ruinGuardId
                        + ", plate=" + record.platePos
                        + ", plateEntitiesLoaded=" + level.m_143319_(new ChunkPos(record.platePos).m_45588_())
                        + ", capturedJoinCount=" + guards.size());
                BingyongEntity guard = (BingyongEntity) visible;
                // Lookup by numeric id must return the same live, non-removed object as the lookup
                // by UUID.
                helper.m_246336_(level.m_6815_(guard.m_19879_()) == guard
                        && guard.m_6084_() && !guard.m_213877_(),
                    "Same live admitted guard must resolve by numeric ID for " + rotation);
                // The guard's bounding box must not collide with any block.
                helper.m_246336_(level.m_45756_(guard, guard.m_20191_()), "No wall or ceiling intersection");
                // Discarding the guard and removing the record here leaves close nothing to undo
                // for this rotation.
                guard.m_146870_();
                data.removeForGameTest(key);
                records.remove(key);
            } catch (RuntimeException | Error failure) {
                close();
                throw failure;
            }
        }

        /**
         * Runs once. Later calls return immediately. It unregisters the probe, discards captured
         * guards and removes registered records. Tickets are released in the finally block, with
         * the same type, distance and id used to add them, so they are freed even if the earlier
         * cleanup throws.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            try {
                if (probeRegistered) {
                    MinecraftForge.EVENT_BUS.unregister(joinProbe);
                }
                for (BingyongEntity guard : guards) {
                    if (!guard.m_213877_()) {
                        guard.m_146870_();
                    }
                }
                RogueCaveSavedData data = RogueCaveSavedData.get(level);
                for (long key : records) {
                    data.removeForGameTest(key);
                }
                records.clear();
            } finally {
                for (Map.Entry<ChunkPos, Integer> entry : issuedTickets.entrySet()) {
                    level.m_7726_().m_8438_(ticket, entry.getKey(), entry.getValue(), ticketId);
                }
                issuedTickets.clear();
            }
        }
    }
}
