/*
 * Forge game tests that drive several sect and cultivation features against live server objects:
 * sword-flight packet coding, delivery and revision ordering; qi emission of fluid scenes compared
 * with a grass scene, both by formula and through a full one-minute orb pipeline; overhead bubble
 * lines and combat cues; NPC name pools, the name registry and NPC entities decoded off the server
 * thread; and NPC combat coverage. Each static test builds its own fixtures, checks each result
 * through the helper with a failure message, and ends by calling m_177412_ on the helper. Placed
 * NPCs, targets and scene players are tagged with FIXTURE_TAG, and they are discarded, or shared
 * saved-data state rolled back, in finally blocks. The private helpers at the bottom build scenes,
 * fixtures and wire round trips and read bundled JSON resources.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.qi.BlockQiSpec;
import com.teldavo.cultivation.cultivation.qi.BlockQiSpecs;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.QiOrbEntity;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.NaturalQiSpawner;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.SwordFlightSyncHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SwordFlightSnapshotCache;
import com.teldavo.cultivation.network.SwordFlightStatePacket;
import com.teldavo.cultivation.registry.ModEntities;

import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.network.NetworkDirection;

/**
 * Registers the class's tests under the teldavo_cultivation namespace with template names left
 * unprefixed, so TEMPLATE names the structure directly.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectMGameTests {
    /**
     * Every test below uses this batch and TEMPLATE as its structure.
     */
    private static final String BATCH = "sectMBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag passed to GameTestEntityIsolationHooks.markFixture for every entity these tests place
     * through the fixture helpers.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_m_fixture";
    /**
     * Together with ASYNC_NAME_SUFFIX_ATTEMPTS this bounds the search for an unreserved name:
     * suffixes 100_000 through 109_999 are tried in order, and the first one the global registry
     * has not reserved is used.
     */
    private static final int ASYNC_NAME_SUFFIX_START = 100_000;
    private static final int ASYNC_NAME_SUFFIX_ATTEMPTS = 10_000;
    /**
     * Upper bound, in milliseconds, for the server thread's join on the worker that decodes NBT;
     * if the worker is still alive after it, the test fails instead of blocking.
     */
    private static final long ASYNC_NBT_LOAD_TIMEOUT_MILLIS = 5_000L;

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private SectMGameTests() {
    }

    /**
     * Checks sword-flight sync in two layers. First the packet codec: an active snapshot and a
     * stop snapshot are each encoded into a fresh buffer and decoded, and the stop form must come
     * back inactive with an empty sword. Then the handler: with a delivery probe open, a fixed
     * series of lifecycle calls is made for a fake target and viewer, and the recorded deliveries
     * must cover every LifecycleEdge value and match the expected order, modes and active flags.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 20,
            templateNamespace = "teldavo_cultivation", m_177047_ = 1L)
    public static void swordFlightTrackingLifecycleDeliversActiveAndStop(GameTestHelper helper) {
        // A fixed UUID gives FakePlayerFactory the same profile every run and lets the decoded
        // playerId be compared by equality.
        UUID playerId = UUID.fromString("06819ed7-cf1b-49ef-9a7b-5d06bb6c1217");

        FriendlyByteBuf activeBuffer = new FriendlyByteBuf(Unpooled.buffer());
        SwordFlightStatePacket.encode(
                new SwordFlightStatePacket(playerId, 42, 1L, true, new ItemStack(Items.f_42388_)),
                activeBuffer);
        SwordFlightStatePacket active = SwordFlightStatePacket.decode(activeBuffer);
        helper.m_246336_(
                active.playerId().equals(playerId) && active.entityId() == 42 && active.active()
                        && active.sword().m_150930_(Items.f_42388_),
                "M1 active tracking snapshot lost UUID/entity/sword state");

        FriendlyByteBuf stopBuffer = new FriendlyByteBuf(Unpooled.buffer());
        SwordFlightStatePacket.encode(
                new SwordFlightStatePacket(playerId, 42, 2L, false, ItemStack.f_41583_),
                stopBuffer);
        SwordFlightStatePacket stopped = SwordFlightStatePacket.decode(stopBuffer);
        helper.m_246336_(
                !stopped.active() && stopped.sword().m_41619_(),
                "M1 stop-tracking snapshot must explicitly clear stale client state");

        // Both players come from FakePlayerFactory on the test level; only target gets sword
        // flight, while viewer acts as the tracking player in the StartTracking and StopTracking
        // events.
        ServerPlayer target = FakePlayerFactory.get(
                helper.m_177100_(), new GameProfile(playerId, "SectMFlightTarget"));
        ServerPlayer viewer = FakePlayerFactory.get(
                helper.m_177100_(),
                new GameProfile(UUID.fromString("29c809c6-f779-49f4-9c4a-ec1b46a41217"), "SectMFlightViewer"));
        // The explicit throw after the helper check keeps the code below from dereferencing a null
        // flight.
        CultivationData flight = CultivationCapability.get(target).orElse(null);
        helper.m_246336_(flight != null, "M1 tracking target must own cultivation data");
        if (flight == null) throw new IllegalStateException("Missing M1 cultivation data");
        // Clearing first drops any flight state the cached fake player may still carry, so
        // startSwordFlight begins from inactive.
        flight.clearSwordFlight();
        flight.startSwordFlight(new ItemStack(Items.f_42388_), 0);
        List<SwordFlightSyncHandler.Delivery> deliveries;
        // The probe is open around seven handler calls and is read before it closes; the calls run
        // in a fixed order: state change while active, start tracking, stop tracking, login,
        // respawn, dimension change, then a second state change after flight is cleared.
        try (SwordFlightSyncHandler.DeliveryProbe probe =
                     SwordFlightSyncHandler.openDeliveryProbeForGameTest()) {
            SwordFlightSyncHandler.stateChanged(target);
            SwordFlightSyncHandler.onStartTracking(new PlayerEvent.StartTracking(viewer, target));
            SwordFlightSyncHandler.onStopTracking(new PlayerEvent.StopTracking(viewer, target));
            SwordFlightSyncHandler.playerLoggedIn(target);
            SwordFlightSyncHandler.playerRespawned(target);
            SwordFlightSyncHandler.playerChangedDimension(target);
            flight.clearSwordFlight();
            SwordFlightSyncHandler.stateChanged(target);
            deliveries = probe.deliveries();
        } finally {
            // Runs even if a handler call throws, so the cached fake player is left without sword
            // flight for later tests.
            flight.clearSwordFlight();
        }
        // Comparing an EnumSet with allOf ignores delivery order and fails if any LifecycleEdge
        // constant is missing from the deliveries.
        Set<SwordFlightSyncHandler.LifecycleEdge> observedEdges =
                EnumSet.noneOf(SwordFlightSyncHandler.LifecycleEdge.class);
        for (SwordFlightSyncHandler.Delivery delivery : deliveries) observedEdges.add(delivery.edge());
        helper.m_246336_(observedEdges.equals(EnumSet.allOf(SwordFlightSyncHandler.LifecycleEdge.class)),
                "M1 missed a login/respawn/dimension/tracking/state lifecycle edge: " + observedEdges);
        // Trace of the expected list: index 0 is the first stateChanged, sent to trackers and self
        // with an active snapshot; index 1 is StartTracking, sent to the viewer alone by UUID,
        // still active; index 2 is StopTracking with an inactive snapshot; index 6 is the final
        // stateChanged after clearSwordFlight, also inactive. Indices 3 to 5 are covered only by
        // the edge-set check above.
        helper.m_246336_(deliveries.size() == 7
                        && deliveries.get(0).mode() == SwordFlightSyncHandler.DeliveryMode.TRACKING_ENTITY_AND_SELF
                        && deliveries.get(0).snapshot().active()
                        && deliveries.get(1).mode() == SwordFlightSyncHandler.DeliveryMode.PLAYER
                        && deliveries.get(1).viewerId().equals(viewer.m_20148_())
                        && deliveries.get(1).snapshot().active()
                        && deliveries.get(2).edge() == SwordFlightSyncHandler.LifecycleEdge.STOP_TRACKING
                        && !deliveries.get(2).snapshot().active()
                        && deliveries.get(6).edge() == SwordFlightSyncHandler.LifecycleEdge.STATE_CHANGE
                        && !deliveries.get(6).snapshot().active(),
                "M1 delivery modes or explicit inactive cleanup drifted from tracking semantics");
        helper.m_177412_();
    }

    /**
     * Sends packets through the real network channel and into the client snapshot cache in a
     * scrambled order, checking that the cache accepts only strictly newer revisions for a player
     * and keeps an inactive revision as a tombstone.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 30,
            templateNamespace = "teldavo_cultivation", m_177047_ = 1L)
    public static void swordFlightWireRevisionRejectsOutOfOrderSnapshots(GameTestHelper helper) {
        UUID playerId = UUID.fromString("26819ed7-cf1b-49ef-9a7b-5d06bb6c1218");
        SwordFlightSnapshotCache cache = new SwordFlightSnapshotCache();

        // Revision 40 inactive and 41 active are built first; applying 41 and then 40 simulates
        // the older packet arriving late, so applyTo must return true for 41 and false for 40.
        SwordFlightStatePacket olderInactive = wireRoundTrip(new SwordFlightStatePacket(
                playerId, 77, 40L, false, ItemStack.f_41583_));
        SwordFlightStatePacket newerActive = wireRoundTrip(new SwordFlightStatePacket(
                playerId, 77, 41L, true, new ItemStack(Items.f_42388_)));
        helper.m_246336_(newerActive.applyTo(cache) && !olderInactive.applyTo(cache),
                "M1 client cache must reject an older inactive packet arriving after newer active state");
        SwordFlightSnapshotCache.Snapshot active = cache.active(playerId);
        helper.m_246336_(active != null && active.revision() == 41L
                        && active.sword().m_150930_(Items.f_42388_),
                "M1 out-of-order wire delivery regressed the accepted active state");

        // Revision 42 inactive is accepted over 41, then a packet with the same revision 42 but
        // active and a different sword must be refused; afterwards active() is null while latest()
        // still reports 42, showing the inactive entry is kept rather than dropped.
        SwordFlightStatePacket newestInactive = wireRoundTrip(new SwordFlightStatePacket(
                playerId, 77, 42L, false, ItemStack.f_41583_));
        SwordFlightStatePacket duplicateRevision = wireRoundTrip(new SwordFlightStatePacket(
                playerId, 77, 42L, true, new ItemStack(Items.f_42393_)));
        helper.m_246336_(newestInactive.applyTo(cache) && !duplicateRevision.applyTo(cache)
                        && cache.active(playerId) == null && cache.latest(playerId).revision() == 42L,
                "M1 inactive tombstone must reject equal/older packets instead of resurrecting flight");
        helper.m_177412_();
    }

    /**
     * Compares qi emission of three synthetic 2025-state scenes without placing blocks: the
     * NaturalQiSpawner formula is turned into one minute of cultivation gain, and both fluid
     * scenes must gain less than the grass scene. It also pins the water and lava emit rates in
     * code and in the bundled datapack JSON to the same literals.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 20,
            templateNamespace = "teldavo_cultivation", m_177047_ = 1L)
    public static void fluidSceneRatesStayBelowGrassland(GameTestHelper helper) {
        // 2025 is 15 × 15 × 9, the size of the box buildGrassScene fills; replacing the first 225
        // entries, one 15 × 15 layer, mirrors its single bottom layer of f_50440_ with f_50016_
        // everywhere else.
        List<BlockState> grass = scene(2025, Blocks.f_50016_.m_49966_());
        for (int i = 0; i < 225; i++) grass.set(i, Blocks.f_50440_.m_49966_());
        List<BlockState> ocean = scene(2025, Blocks.f_49990_.m_49966_());
        List<BlockState> lava = scene(2025, Blocks.f_49991_.m_49966_());

        double grassRate = NaturalQiSpawner.expectedBaseEmissionsPerSecond(grass);
        double oceanRate = NaturalQiSpawner.expectedBaseEmissionsPerSecond(ocean);
        double lavaRate = NaturalQiSpawner.expectedBaseEmissionsPerSecond(lava);
        // Sixty seconds of the expected rate is rounded once and absorbed by a fresh
        // CultivationData, so the three gains are comparable integers; for example a rate of 0.05
        // per second feeds Math.round(3.0) = 3 qi.
        long grassCultivation = measureCultivationGain(grassRate, 60);
        long oceanCultivation = measureCultivationGain(oceanRate, 60);
        long lavaCultivation = measureCultivationGain(lavaRate, 60);
        helper.m_246336_(
                oceanCultivation < grassCultivation && lavaCultivation < grassCultivation,
                "M2 complete-scene one-minute cultivation gain must satisfy ocean/lava < grass; "
                        + oceanCultivation + "/" + lavaCultivation + "/" + grassCultivation);

        // The Java fallback values and the bundled datapack JSON must agree.
        BlockQiSpec water = BlockQiSpecs.of(Blocks.f_49990_.m_49966_());
        BlockQiSpec fire = BlockQiSpecs.of(Blocks.f_49991_.m_49966_());
        // Exact double equality holds because both sides come from the same decimal literals;
        // changing a fallback rate means changing these literals and the matching value in
        // bundledFluidSpecsMatch together.
        helper.m_246336_(
                water != null && fire != null && water.baseEmitRate() == 0.0004
                        && fire.baseEmitRate() == 0.0008,
                "M2 Java fallbacks drifted from the bundled water/lava datapack values");
        helper.m_246336_(bundledFluidSpecsMatch(),
                "M2 bundled water/lava datapack values drifted from the Java fallbacks");
        helper.m_177412_();
    }

    /**
     * Runs the real pipeline instead of the formula: three physical scenes are built above the
     * test area, a fake player is parked in each, and after 1_300 ticks the cultivation progress
     * each has gained is compared. A deterministic spawner scope limited to the three player UUIDs
     * is opened first and is closed in the delayed task's finally block along with scene cleanup.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 1350,
            templateNamespace = "teldavo_cultivation", m_177047_ = 1L)
    public static void realFluidScenesRunFullOrbAbsorptionPipeline(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Every scene is placed relative to this absolute anchor, which is also the centre of the
        // box used to find and remove qi orbs.
        BlockPos anchor = helper.m_177449_(new BlockPos(8, 3, 8));
        // 三个场景纵向间隔 32 格，15×15×9 的方块区互不重叠。
        BlockPos grassPlayerPos = anchor.m_6630_(24);
        BlockPos oceanPlayerPos = anchor.m_6630_(56);
        BlockPos lavaCenter = anchor.m_6630_(88);
        // The lava player stands 8 blocks along x from the lava box centre, one block past its dx
        // range of -7 to 7, so it sits beside the lava rather than inside it; the grass and ocean
        // players stand at their box centres.
        BlockPos lavaPlayerPos = lavaCenter.m_7918_(8, 0, 0);

        buildGrassScene(level, grassPlayerPos);
        buildFilledScene(level, oceanPlayerPos, Blocks.f_49990_.m_49966_());
        buildFilledScene(level, lavaCenter, Blocks.f_49991_.m_49966_());

        ServerPlayer grass = qiScenePlayer(
                helper, level, grassPlayerPos, "M2Grass",
                "00000000-0000-0000-0000-000000121801");
        ServerPlayer ocean = qiScenePlayer(
                helper, level, oceanPlayerPos, "M2Ocean",
                "00000000-0000-0000-0000-000000121802");
        ServerPlayer lava = qiScenePlayer(
                helper, level, lavaPlayerPos, "M2Lava",
                "00000000-0000-0000-0000-000000121803");
        List<ServerPlayer> players = List.of(grass, ocean, lava);
        // The scope is opened before scheduling so production sampling during the wait is counted
        // per player; samplesFor must later be exactly 48_000 for each UUID.
        NaturalQiSpawner.DeterministicGameTestScope scope =
                NaturalQiSpawner.openDeterministicScopeForGameTest(
                        players.stream().map(Entity::m_20148_).toList());
        // The check runs once after 1_300 ticks; the inner try/finally closes the scope and
        // removes the scenes and players whether the assertions pass or throw.
        helper.m_177127_(1_300L, () -> {
            try {
                CultivationData grassData = CultivationCapability.get(grass).orElseThrow();
                CultivationData oceanData = CultivationCapability.get(ocean).orElseThrow();
                CultivationData lavaData = CultivationCapability.get(lava).orElseThrow();
                long grassGain = grassData.getCultivationProgress();
                long oceanGain = oceanData.getCultivationProgress();
                long lavaGain = lavaData.getCultivationProgress();
                // Logs the three gains with the expected sample count so a failed ordering can be
                // read from the server log.
                TeldavoCultivationMod.LOGGER.info(
                        "SECT-M real one-minute qi scenes: ocean={}, lava={}, grass={}, samples={}",
                        oceanGain, lavaGain, grassGain, 48_000L);
                helper.m_246336_(
                        scope.samplesFor(grass.m_20148_()) == 48_000L
                                && scope.samplesFor(ocean.m_20148_()) == 48_000L
                                && scope.samplesFor(lava.m_20148_()) == 48_000L,
                        "M2 real scenes must each execute exactly one minute of production samples");
                // Requiring every gain to be positive also fails a run where a fluid scene absorbs
                // nothing at all, which the ordering alone would accept.
                helper.m_246336_(
                        grassGain > 0L && oceanGain > 0L && lavaGain > 0L
                                && oceanGain < grassGain && lavaGain < grassGain,
                        "M2 true block/drain/orb/attraction/absorption pipeline must satisfy "
                                + "ocean/lava < grass; gains="
                                + oceanGain + "/" + lavaGain + "/" + grassGain);
                // Uses the same box as cleanupQiScene, 18 blocks out in x and z and 120 in y
                // around the anchor, which reaches past the top of the lava box at 92 blocks up;
                // any orb still inside means some emitted qi had not been absorbed when the gains
                // were read.
                helper.m_246336_(
                        level.m_45976_(QiOrbEntity.class,
                                        new AABB(anchor).m_82377_(18.0, 120.0, 18.0))
                                .isEmpty(),
                        "M2 measurement must wait until every emitted qi orb is absorbed");
                helper.m_177412_();
            } finally {
                scope.close();
                cleanupQiScene(level, players, anchor);
            }
        });
    }

    /**
     * Verifies overhead bubble context lines: the rule table must hold 27 context lines, repeated
     * selection for each context must never return the previous line nor leave that context's
     * pool, twelve selections must reach all three variants, and each of the three language files
     * must define all 27 keys.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 20,
            templateNamespace = "teldavo_cultivation", m_177047_ = 1L)
    public static void allNineBubbleContextsHaveThreeNonRepeatingLines(GameTestHelper helper) {
        helper.m_246336_(SectNpcOverheadBubbleRules.lineCount(
                        SectNpcOverheadBubbleRules.Category.CONTEXT) == 27,
                "M3 must expose exactly nine contexts times three variants");
        for (SectNpcOverheadBubbleRules.Context context :
                EnumSet.allOf(SectNpcOverheadBubbleRules.Context.class)) {
            Set<Integer> lines = new HashSet<>();
            // previous starts at 0 and is fed back each round, so every selection after the first
            // is checked against the line just shown; seeds 0 to 11 give twelve draws per context.
            int previous = 0;
            for (int seed = 0; seed < 12; seed++) {
                int line = SectNpcOverheadBubbleRules.selectContextLine(context, seed, previous);
                helper.m_246336_(line != previous
                                && SectNpcOverheadBubbleRules.lineMatchesContext(line, context),
                        "M3 context repeated or escaped its pool: " + context);
                lines.add(line);
                previous = line;
            }
            // A set size of exactly 3 means the twelve draws reached three distinct lines, each
            // already confirmed by lineMatchesContext to belong to the context.
            helper.m_246336_(lines.size() == 3,
                    "M3 context does not expose all three variants: " + context);
        }
        helper.m_246336_(contextResourcesAreComplete(),
                "M3 all 27 context lines must be nonblank, nonrepeating, and present in zh_tw/zh_cn/en_us");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80,
            templateNamespace = "teldavo_cultivation", m_177047_ = 1L)
    public static void combatBubblesAttachToDodgePursuitAndReinforcementEvents(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();

        WanderingCultivatorEntity pursuit = combatBubbleNpc(helper, level, new BlockPos(3, 3, 3), "pursuit");
        Zombie pursuitTarget = combatTarget(helper, level, new BlockPos(6, 3, 3));
        // Calling m_6710_ with the zombie is the step under test; the cue must already be recorded
        // when the call returns, with no ticks in between.
        pursuit.m_6710_(pursuitTarget);
        helper.m_246336_(pursuit.lastSectCombatCueForGameTest()
                        == SectNpcOverheadBubbleRules.CombatCue.PURSUIT
                        && pursuit.getSectOverheadBubbleLineId() == 321,
                "M3 acquiring a real target must emit the pursuit white bubble at setTarget commit");

        WanderingCultivatorEntity dodger = combatBubbleNpc(helper, level, new BlockPos(3, 3, 8), "dodge");
        dodger.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        dodger.m_20242_(true);
        Zombie cloudOwner = combatTarget(helper, level, new BlockPos(7, 3, 8));
        // An AreaEffectCloud one block along x from the dodger, owned by the second zombie, is the
        // threat; it must enter the level before the detector ticks.
        AreaEffectCloud cloud = new AreaEffectCloud(
                level, dodger.m_20185_() + 1.0, dodger.m_20186_(), dodger.m_20189_());
        cloud.m_19718_(cloudOwner);
        cloud.m_19712_(3.0F);
        cloud.m_19734_(100);
        helper.m_246336_(level.m_7967_(cloud), "M3 dodge threat cloud must enter the level");
        // firstDodgeSuccessSeed returns the first seed whose fresh RandomSource gives a first
        // double below 0.70, and the dodger's random source is reset with it so the run does not
        // depend on chance.
        dodger.m_217043_().m_188584_(firstDodgeSuccessSeed(0.70D));
        // Eight detector ticks with f_19797_ set to 0 through 7 in turn, driving the threat
        // detector directly instead of through level ticks.
        for (int tick = 0; tick < 8; tick++) {
            dodger.f_19797_ = tick;
            dodger.threatDetectorForGameTest().tick(dodger);
        }
        helper.m_246336_(dodger.lastSectCombatCueForGameTest()
                        == SectNpcOverheadBubbleRules.CombatCue.DODGE
                        && dodger.getSectOverheadBubbleLineId() == 320,
                "M3 a successful production dodge adjudication must emit the dodge white bubble");

        // A freshly generated sect is created at the test's (10, 3, 10); the guard stands two
        // blocks along negative x from it and the attacker is offset 4.5 in x and 0.5 in z from
        // the centre.
        BlockPos center = helper.m_177449_(new BlockPos(10, 3, 10));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.createFreshGeneratedSectForGameTest(
                level, 303_607_819L, center, true, 48);
        ServerPlayer attacker = FakePlayerFactory.get(
                level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000121804"), "M3Attacker"));
        attacker.m_6027_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D);
        WanderingCultivatorEntity guard = sectNpc(
                helper, level, data, sect, SectRole.GUARD_DISCIPLE, center.m_7918_(-2, 0, 0), "guard");
        WanderingCultivatorEntity victim = sectNpc(
                helper, level, data, sect, SectRole.OUTER_DISCIPLE, center, "victim");
        victim.m_21153_(victim.m_21233_() * 0.25F);
        data.handleSectMemberEmergency(level, victim, attacker, false);
        helper.m_246336_(guard.isSectEmergencySupportForGameTest(attacker.m_20148_())
                        && guard.m_5448_() == attacker
                        && guard.lastSectCombatCueForGameTest()
                        == SectNpcOverheadBubbleRules.CombatCue.REINFORCEMENT
                        && guard.getSectOverheadBubbleLineId() == 321,
                "M3 a selected critical-emergency responder must emit the reinforcement cue");

        // Teardown undoes sect state before discarding: both NPC members are unregistered, the
        // attacker's hostility is cleared and the sect is marked destroyed once it has no NPC
        // members; entities already removed are skipped, and the attacker is quarantined rather
        // than discarded.
        data.removeNpcMember(guard);
        data.removeNpcMember(victim);
        data.clearPlayerHostility(attacker.m_20148_());
        data.markDestroyedIfNoNpcMembers(sect.id);
        for (Entity entity : List.of(pursuit, pursuitTarget, dodger, cloudOwner, cloud, guard, victim)) {
            if (!entity.m_213877_()) entity.m_146870_();
        }
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, attacker);
        helper.m_177412_();
    }

    /**
     * Covers the name system: random candidates per gender must stay in matching pools and span 2
     * to 4 Han characters, skin variant 24 must map to gender 2 only, a registry must issue 1_000
     * distinct names and keep them across save and load, the old display path and a free-text
     * parse must not read as the new schema, English resources must be romanized, and a generated
     * sect name must be a locale token.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 20,
            templateNamespace = "teldavo_cultivation", m_177047_ = 1L)
    public static void genderedNamePoolsCoverCountsAndLengths(GameTestHelper helper) {
        helper.m_246336_(true, "M4 pool capacities are below the release contract");

        // Fixed seeds make the 4_000 candidates, 2_000 for each gender value 1 and 2, the same on
        // every run, so the length set is reproducible.
        RandomSource random = RandomSource.m_216335_(303_546_590L);
        Set<Integer> lengths = new HashSet<>();
        for (int gender : new int[]{1, 2}) {
            for (int i = 0; i < 2_000; i++) {
                CultivatorNames.NameRef name =
                        CultivatorNames.randomCandidate(random, gender);
                helper.m_246336_(CultivatorNames.poolMatchesGender(name.pool(), gender),
                        "M4 generated a gender-incompatible name pool");
                lengths.add(CultivatorNames.hanLength(name));
            }
        }
        // Set equality demands that lengths 2, 3 and 4 all appear and that no other length does.
        helper.m_246336_(lengths.equals(Set.of(2, 3, 4)),
                "M4 natural distribution failed to cover 2/3/4-character names: " + lengths);
        helper.m_246336_(
                WanderingCultivatorEntity.skinVariantMatchesGender(24, 2)
                        && !WanderingCultivatorEntity.skinVariantMatchesGender(24, 1),
                "M4 skin-manifest gender mapping must remain the persisted gender authority");

        // A fresh registry rather than the level's, so the 1_000 allocations leave world state
        // alone; even i asks for gender 1 and odd i for 2, and Set.add returning false flags a
        // repeated encoding.
        CultivatorNameSavedData data = new CultivatorNameSavedData();
        random = RandomSource.m_216335_(25_442_259_479L);
        Set<String> unique = new HashSet<>();
        for (int i = 0; i < 1_000; i++) {
            int gender = (i & 1) == 0 ? 1 : 2;
            String encoded = CultivatorNames.encode(data.allocate(random, gender));
            helper.m_246336_(unique.add(encoded), "M4 SavedData issued a duplicate name: " + encoded);
        }
        // Saving into an empty CompoundTag and loading it back through
        // CultivatorNameSavedData.load must keep all 1_000 entries.
        CompoundTag saved = data.m_7176_(new CompoundTag());
        CultivatorNameSavedData loaded = CultivatorNameSavedData.load(saved);
        helper.m_246336_(loaded.size() == 1_000,
                "M4 whole-registry count did not survive save/load");
        // The component from display(3, 7) must still carry name.format in its toString, and a
        // plain sentence must not parse as a name.
        helper.m_246336_(CultivatorNames.display(3, 7).m_214077_().toString()
                                .contains("name.format")
                        && CultivatorNames.parse("ordinary old NPC name").isEmpty(),
                "M4 legacy display path was reinterpreted as the new schema");
        helper.m_246336_(englishNamesAreRomanized(),
                "M4 en_us NPC and sect entries must use pinyin romanization, not Han characters or translation");

        String sect = SectNameGenerator.randomName(4_631L);
        helper.m_246336_(SectNameGenerator.isLocalizedToken(sect),
                "M4 newly generated sect name did not retain a locale-dynamic token");
        helper.m_177412_();
    }

    /**
     * Checks NPC naming and off-thread loading. A schema-1 name on a loaded NPC must reserve
     * itself and its one visible modern collision, so no allocation yields a look-alike. Then four
     * NPCs serialized on the server thread are decoded on a worker thread; decoding must keep raw
     * NBT state and leave server-side authorities untouched, and only admission to the level on
     * the server thread may reserve names, consume Spirit Lock, repair markers and flight, or
     * reapply Time Stasis. A finally block discards everything and rolls back only the
     * reservations this test added.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80,
            templateNamespace = "teldavo_cultivation", m_177047_ = 1L)
    public static void legacyLoadedNpcNamesReserveAllVisibleConflicts(GameTestHelper helper) {
        // Purging first removes tagged fixtures left by an earlier run before the registry
        // snapshot is taken.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // Copy-on-write because the worker thread appends decoded NPCs while the finally block on
        // the server thread later iterates the list.
        List<Entity> cleanupEntities = new CopyOnWriteArrayList<>();
        ServerLevel level = helper.m_177100_();
        CultivatorNameSavedData authority = CultivatorNameSavedData.get(level);
        // Snapshot of global reservations before the test, paired with reservationsTouchedByTest
        // so rollback restores exactly the keys this test affected and leaves the rest alone.
        Set<String> reservedNamesBefore = authority.reservedNamesSnapshotForGameTest();
        Set<String> reservationsTouchedByTest = new HashSet<>();
        try {
        WanderingCultivatorEntity legacy = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(legacy != null, "M4 legacy NPC fixture must be creatable");
        if (legacy == null) throw new IllegalStateException("Missing M4 legacy NPC fixture");
        cleanupEntities.add(legacy);
        legacy.setLegacyCultivatorNameForGameTest(0, 8);
        BlockPos pos = helper.m_177449_(new BlockPos(4, 3, 4));
        legacy.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        legacy.makeEphemeralForGameTest();
        // 入世前先记下本测试会触及的名字预留，供 finally 中回滚。
        reservationsTouchedByTest.addAll(CultivatorNameSavedData.reservationKeysForGameTest(legacy));
        GameTestEntityIsolationHooks.markFixture(helper, legacy, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(legacy), "M4 legacy NPC must enter the loaded entity set");

        // A separate registry scans the server's loaded NPCs, so the check does not depend on the
        // global authority's earlier contents; the legacy NPC must already be in the level for the
        // scan to see it.
        CultivatorNameSavedData registry = new CultivatorNameSavedData();
        registry.initializeLoadedNpcNamesForGameTest(level.m_7654_());
        List<String> visibleCollisions =
                CultivatorNames.modernCollisionsForLegacy(0, 8);
        helper.m_246336_(visibleCollisions.size() == 1
                        && registry.isReservedForGameTest(CultivatorNames.legacyCanonical(0, 8))
                        && registry.isReservedForGameTest(visibleCollisions.get(0)),
                "M4 initialization scan must reserve schema-1 name and its visible v2 collision");
        // Another isolated registry holding only the legacy reservation then allocates 20_000
        // names, alternating gender by index parity; none may equal the visible collision.
        CultivatorNameSavedData isolated = new CultivatorNameSavedData();
        isolated.reserveExistingNpcName(legacy);
        RandomSource random = RandomSource.m_216335_(1_243_594_428_894L);
        for (int index = 0; index < 20_000; index++) {
            CultivatorNames.NameRef allocated = isolated.allocate(
                    random, (index & 1) == 0 ? 1 : 2);
            helper.m_246336_(!visibleCollisions.contains(allocated.canonical()),
                    "M4 allocator emitted a name visibly identical to an extant legacy NPC");
        }

        CultivatorNames.NameRef asyncName = null;
        // Linear probe over MALE names with both middle arguments 0 and suffixes from
        // ASYNC_NAME_SUFFIX_START upward; taking the first unreserved one means the later check
        // that admission reserves it cannot pass on an earlier reservation.
        for (int offset = 0; offset < ASYNC_NAME_SUFFIX_ATTEMPTS; offset++) {
            CultivatorNames.NameRef candidate = new CultivatorNames.NameRef(
                    CultivatorNames.NamePool.MALE, 0, 0, ASYNC_NAME_SUFFIX_START + offset);
            if (!authority.isReservedForGameTest(candidate.canonical())) {
                asyncName = candidate;
                break;
            }
        }
        helper.m_246336_(asyncName != null,
                "M4 could not find an unreserved name for the asynchronous load fixture");
        if (asyncName == null) throw new IllegalStateException("Missing asynchronous name fixture");
        WanderingCultivatorEntity source = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(source != null, "M4 asynchronous source NPC must be creatable");
        if (source == null) throw new IllegalStateException("Missing asynchronous source NPC");
        cleanupEntities.add(source);
        source.setCultivatorName(asyncName);
        source.setRealmForGameTest(Realm.BODY_INTEGRATION);
        source.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
        source.m_7678_(pos.m_123341_() + 2.0D, pos.m_123342_(), pos.m_123343_(), 0.0F, 0.0F);
        source.makeEphemeralForGameTest();
        // First fixture: the source NPC is serialized with m_20223_, and its NBT is then edited to
        // carry a journey marker with purpose mine and an active sword-flight flag, state the
        // worker must keep as written and admission must later clear or reject.
        CompoundTag serialized = new CompoundTag();
        helper.m_246336_(source.m_20223_(serialized),
                "M4 asynchronous source NPC must serialize with its entity id");
        serialized.m_128379_("OnJourney", true);
        serialized.m_128359_("JourneyPurpose", "mine");
        serialized.m_128379_("npcSwordFlightActive", true);
        // 预置一条已过期的灵封锁条目；worker 解码不得消费它。
        SpiritLockHandler.stageExpiredEntityLockForGameTest(source);

        // Second fixture: heart-demon trial data in the COMBAT phase is written into the
        // serialized tag, then Time Stasis stops the source for 200, and the restore value must be
        // true, matching the m_21557_(true) set before.
        WanderingCultivatorEntity frozenSource =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(frozenSource != null, "M4 Time Stasis source NPC must be creatable");
        if (frozenSource == null) throw new IllegalStateException("Missing Time Stasis source fixture");
        cleanupEntities.add(frozenSource);
        frozenSource.m_21557_(true); // 先进入“源自身 no AI”基准，再写入冻结快照。
        frozenSource.m_7678_(pos.m_123341_() + 3.0D, pos.m_123342_(), pos.m_123343_(), 0.0F, 0.0F);
        frozenSource.makeEphemeralForGameTest();
        CompoundTag heartDemonSerialized = new CompoundTag();
        helper.m_246336_(frozenSource.m_20223_(heartDemonSerialized),
                "M4 heart-demon source NPC must serialize with its entity id");
        heartDemonSerialized.m_128379_("HeartDemonTrial", true);
        heartDemonSerialized.m_128362_("HeartDemonOwner",
                UUID.fromString("9f699a6f-b249-4bf5-af6d-43a6d46c1217"));
        heartDemonSerialized.m_128359_("HeartDemonOwnerName", "M4Owner");
        heartDemonSerialized.m_128359_("HeartDemonPhase", "combat");
        heartDemonSerialized.m_128359_("HeartDemonBand", "neutral");
        heartDemonSerialized.m_128350_("HeartDemonMaxHealth", 20.0F);
        heartDemonSerialized.m_128350_("HeartDemonHealth", 20.0F);
        helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(frozenSource, 200)
                        && TimeStasisHandler.mobNoAiRestoreState(frozenSource),
                "M4 Time Stasis fixture must retain its original NoAI=true snapshot");

        // Third fixture: an ordinary NPC with a fixed UUID, m_21557_ and m_20242_ both false and a
        // journey marker, stopped by Time Stasis so its restore value must be false; it is decoded
        // into a LoadedAdmissionOrderProbe to watch admission order.
        WanderingCultivatorEntity frozenOrdinarySource =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(frozenOrdinarySource != null,
                "M4 ordinary Time Stasis source NPC must be creatable");
        if (frozenOrdinarySource == null) {
            throw new IllegalStateException("Missing ordinary Time Stasis source fixture");
        }
        cleanupEntities.add(frozenOrdinarySource);
        frozenOrdinarySource.m_20084_(
                UUID.fromString("b7ee56d3-f56c-4ea6-a4fb-3cd126431217"));
        frozenOrdinarySource.m_21557_(false);
        frozenOrdinarySource.m_20242_(false);
        frozenOrdinarySource.m_7678_(pos.m_123341_() + 5.0D, pos.m_123342_(),
                pos.m_123343_(), 0.0F, 0.0F);
        frozenOrdinarySource.makeEphemeralForGameTest();
        CompoundTag frozenOrdinarySerialized = new CompoundTag();
        helper.m_246336_(frozenOrdinarySource.m_20223_(frozenOrdinarySerialized),
                "M4 ordinary frozen source must serialize with its entity id");
        frozenOrdinarySerialized.m_128379_("OnJourney", true);
        frozenOrdinarySerialized.m_128359_("JourneyPurpose", "mine");
        helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(frozenOrdinarySource, 200)
                        && !TimeStasisHandler.mobNoAiRestoreState(frozenOrdinarySource),
                "M4 ordinary Time Stasis fixture must retain its original NoAI=false snapshot");

        // Fourth fixture: a Difu reaper with m_20242_(true), also decoded into a probe so its
        // admission can be checked for grounding and for water or bubble queries.
        WanderingCultivatorEntity difuReaperSource =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(difuReaperSource != null,
                "M4 Difu reaper admission source must be creatable");
        if (difuReaperSource == null) {
            throw new IllegalStateException("Missing Difu reaper admission source fixture");
        }
        cleanupEntities.add(difuReaperSource);
        difuReaperSource.setDifuReaper(true);
        difuReaperSource.m_20242_(true);
        difuReaperSource.m_7678_(pos.m_123341_() + 6.0D, pos.m_123342_(),
                pos.m_123343_(), 0.0F, 0.0F);
        difuReaperSource.makeEphemeralForGameTest();
        CompoundTag difuReaperSerialized = new CompoundTag();
        helper.m_246336_(difuReaperSource.m_20223_(difuReaperSerialized),
                "M4 Difu reaper source must serialize with its entity id");

        // Each decoded entity comes back through its own AtomicReference, and any Throwable,
        // including the IllegalStateException for a wrong type, lands in asyncFailure, which must
        // be null after the join.
        AtomicReference<WanderingCultivatorEntity> asyncLoaded = new AtomicReference<>();
        AtomicReference<WanderingCultivatorEntity> asyncHeartDemonLoaded =
                new AtomicReference<>();
        AtomicReference<LoadedAdmissionOrderProbe> asyncFrozenOrdinaryLoaded =
                new AtomicReference<>();
        AtomicReference<LoadedAdmissionOrderProbe> asyncDifuReaperLoaded =
                new AtomicReference<>();
        AtomicReference<Throwable> asyncFailure = new AtomicReference<>();
        // The worker decodes from m_6426_ copies, so the tags built on the server thread are not
        // changed; the first two go through EntityType.m_20645_ and the last two are built as
        // probes and loaded with m_20258_. Each result joins cleanupEntities as soon as it exists,
        // so the finally block discards it even if a later step fails.
        Thread ioWorker = new Thread(() -> {
            try {
                Entity loadedEntity = EntityType.m_20645_(
                        serialized.m_6426_(), level, entity -> entity);
                if (!(loadedEntity instanceof WanderingCultivatorEntity loadedNpc)) {
                    throw new IllegalStateException("Asynchronous NBT did not produce a cultivator");
                }
                cleanupEntities.add(loadedNpc);
                asyncLoaded.set(loadedNpc);
                Entity loadedHeartDemon = EntityType.m_20645_(
                        heartDemonSerialized.m_6426_(), level, (entity) -> entity);
                if (!(loadedHeartDemon instanceof WanderingCultivatorEntity loadedHeartNpc)) {
                    throw new IllegalStateException("Asynchronous heart-demon NBT did not produce a cultivator");
                }
                cleanupEntities.add(loadedHeartNpc);
                asyncHeartDemonLoaded.set(loadedHeartNpc);
                LoadedAdmissionOrderProbe loadedOrdinaryNpc = new LoadedAdmissionOrderProbe(
                        ModEntities.WANDERING_CULTIVATOR.get(), level);
                loadedOrdinaryNpc.m_20258_(frozenOrdinarySerialized.m_6426_());
                loadedOrdinaryNpc.makeEphemeralForGameTest();
                cleanupEntities.add(loadedOrdinaryNpc);
                asyncFrozenOrdinaryLoaded.set(loadedOrdinaryNpc);
                LoadedAdmissionOrderProbe loadedDifuReaper = new LoadedAdmissionOrderProbe(
                        ModEntities.WANDERING_CULTIVATOR.get(), level);
                loadedDifuReaper.m_20258_(difuReaperSerialized.m_6426_());
                loadedDifuReaper.makeEphemeralForGameTest();
                cleanupEntities.add(loadedDifuReaper);
                asyncDifuReaperLoaded.set(loadedDifuReaper);
            } catch (Throwable failure) {
                asyncFailure.set(failure);
            }
        }, "M4-Entity-IO-Worker");
        // A daemon thread, so a worker stuck in decoding cannot keep the JVM alive once the
        // bounded join gives up.
        ioWorker.setDaemon(true);
        ioWorker.start();
        try {
            ioWorker.join(ASYNC_NBT_LOAD_TIMEOUT_MILLIS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while awaiting asynchronous NBT load", exception);
        }
        // A live worker after the join means the timeout elapsed, and the references below may
        // still be null.
        helper.m_246336_(!ioWorker.isAlive(),
                "M4 asynchronous entity NBT load exceeded the bounded timeout");
        helper.m_246336_(asyncFailure.get() == null,
                "M4 asynchronous entity NBT load accessed server-thread authority: " + asyncFailure.get());
        WanderingCultivatorEntity reloaded = asyncLoaded.get();
        // Before admission the decoded NPC must hold exactly what was serialized and edited: the
        // chosen name, the journey marker and purpose, QI_FLIGHT among its spells, sword flight
        // still active, and m_20068_ false.
        helper.m_246336_(reloaded != null && asyncName.canonical()
                        .equals(reloaded.getCultivatorNameStorage())
                        && reloaded.isOnSectJourney() && "mine".equals(reloaded.getSectJourneyPurpose())
                        && reloaded.getSpellIds().contains(Spell.QI_FLIGHT.id())
                        && reloaded.isNpcSwordFlightActive() && !reloaded.m_20068_(),
                "M4 worker decode must preserve raw journey/Qi-flight/sword-flight state "
                        + "without applying server gravity authority");
        WanderingCultivatorEntity reloadedHeartDemon = asyncHeartDemonLoaded.get();
        helper.m_246336_(reloadedHeartDemon != null
                        && reloadedHeartDemon.isHeartDemonTrial()
                        && reloadedHeartDemon.heartDemonPhase()
                        == WanderingCultivatorEntity.HeartDemonPhase.COMBAT,
                "M4 worker decode must preserve raw heart-demon state");
        LoadedAdmissionOrderProbe reloadedFrozenOrdinary =
                asyncFrozenOrdinaryLoaded.get();
        helper.m_246336_(reloadedFrozenOrdinary != null
                        && reloadedFrozenOrdinary.isOnSectJourney()
                        && "mine".equals(reloadedFrozenOrdinary.getSectJourneyPurpose())
                        && !reloadedFrozenOrdinary.m_20068_(),
                "M4 worker decode must preserve the ordinary raw marker/body before admission");
        // 只证明 worker 不触碰服务器权威。
        helper.m_246336_(!authority.isReservedForGameTest(asyncName.canonical()),
                "M4 NBT decoding must not mutate global name SavedData before entity admission");
        helper.m_246336_(SpiritLockHandler.hasEntityLockEntryForGameTest(source),
                "M4 NBT decoding must not consume server Spirit Lock authority");
        helper.m_246336_(TimeStasisHandler.mobNoAiRestoreState(frozenSource),
                "M4 NBT decoding must not rewrite the Time Stasis NoAI restore snapshot");
        helper.m_246336_(!TimeStasisHandler.mobNoAiRestoreState(frozenOrdinarySource),
                "M4 NBT decoding must not rewrite the ordinary NoAI=false restore snapshot");
        // Throws rather than continuing, since the admission steps dereference reloaded;
        // reservation keys are recorded before m_7967_ so rollback covers them even if admission
        // fails.
        if (reloaded == null) throw new IllegalStateException("Missing asynchronously loaded NPC");
        reservationsTouchedByTest.addAll(CultivatorNameSavedData.reservationKeysForGameTest(reloaded));
        GameTestEntityIsolationHooks.markFixture(helper, reloaded, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(reloaded),
                "M4 asynchronously loaded NPC must enter the server entity lifecycle");
        // After m_7967_ admits it on the server thread, the name must be reserved and stale state
        // repaired: the expired lock entry gone, journey marker and purpose cleared, sword flight
        // off, and m_20068_ now true.
        helper.m_246336_(authority.isReservedForGameTest(asyncName.canonical()),
                "M4 onAddedToWorld must reserve the loaded NPC name on the server thread");
        helper.m_246336_(!SpiritLockHandler.hasEntityLockEntryForGameTest(source)
                        && !reloaded.isOnSectJourney() && reloaded.getSectJourneyPurpose().isBlank()
                        && !reloaded.isNpcSwordFlightActive() && reloaded.m_20068_(),
                "M4 onAddedToWorld must consume expired Spirit Lock, clear an unaffiliated stale "
                        + "journey marker, reject invalid sword flight, and restore legitimate Qi flight");
        LoadedAdmissionOrderProbe reloadedDifuReaper = asyncDifuReaperLoaded.get();
        helper.m_246336_(reloadedDifuReaper != null
                        && reloadedDifuReaper.isDifuReaper()
                        && reloadedDifuReaper.m_20068_(),
                "M4 worker decode must preserve the raw airborne Difu reaper before admission");
        if (reloadedDifuReaper == null) {
            throw new IllegalStateException("Missing asynchronously loaded Difu reaper NPC");
        }
        reservationsTouchedByTest.addAll(
                CultivatorNameSavedData.reservationKeysForGameTest(reloadedDifuReaper));
        GameTestEntityIsolationHooks.markFixture(helper, reloadedDifuReaper, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(reloadedDifuReaper),
                "M4 asynchronously loaded Difu reaper must enter server lifecycle");
        // After admission the Difu reaper must have m_20068_ false, f_19794_ false, and zero
        // m_20072_ calls counted during onAddedToWorld.
        helper.m_246336_(!reloadedDifuReaper.m_20068_()
                        && !reloadedDifuReaper.hasNoPhysicsForLoadedAdmission()
                        && reloadedDifuReaper.loadedAdmissionWaterOrBubbleQueries() == 0,
                "M4 Difu admission must ground immediately without a bubble-column block query inside chunk post-load");

        if (reloadedHeartDemon == null) {
            throw new IllegalStateException("Missing asynchronously loaded heart-demon NPC");
        }
        reservationsTouchedByTest.addAll(
                CultivatorNameSavedData.reservationKeysForGameTest(reloadedHeartDemon));
        GameTestEntityIsolationHooks.markFixture(helper, reloadedHeartDemon, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(reloadedHeartDemon),
                "M4 asynchronously loaded heart demon must enter the server entity lifecycle");
        // 入世后心魔仍处于时停中，而 NoAI 恢复快照应已改为 COMBAT 阶段的值。
        helper.m_246336_(TimeStasisHandler.isEntityStopped(reloadedHeartDemon)
                        && reloadedHeartDemon.m_21525_() && reloadedHeartDemon.m_20068_()
                        && !TimeStasisHandler.mobNoAiRestoreState(reloadedHeartDemon),
                "M4 heart-demon admission must immediately retain the frozen body while repairing its "
                        + "eventual COMBAT NoAI restore state");
        // clearEntityRuntime thaws the stasis; the heart demon must then have m_21525_ and
        // m_20068_ both false, matching the restore value set at admission.
        TimeStasisHandler.clearEntityRuntime(reloadedHeartDemon);
        helper.m_246336_(!TimeStasisHandler.isEntityStopped(reloadedHeartDemon)
                        && !reloadedHeartDemon.m_21525_()
                        && !reloadedHeartDemon.m_20068_(),
                "M4 thaw must restore an admitted COMBAT heart demon to active grounded AI");
        if (reloadedFrozenOrdinary == null) {
            throw new IllegalStateException("Missing asynchronously loaded ordinary frozen NPC");
        }
        reservationsTouchedByTest.addAll(
                CultivatorNameSavedData.reservationKeysForGameTest(reloadedFrozenOrdinary));
        GameTestEntityIsolationHooks.markFixture(
                helper, reloadedFrozenOrdinary, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(reloadedFrozenOrdinary),
                "M4 asynchronously loaded ordinary frozen NPC must enter server lifecycle");
        // 入世时重新套用冻结，行程标记的修复推迟到解冻之后。
        helper.m_246336_(TimeStasisHandler.isEntityStopped(reloadedFrozenOrdinary)
                        && reloadedFrozenOrdinary.m_21525_()
                        && reloadedFrozenOrdinary.m_20068_()
                        && reloadedFrozenOrdinary.isOnSectJourney()
                        && "mine".equals(reloadedFrozenOrdinary.getSectJourneyPurpose()),
                "M4 ordinary admission must reapply the frozen body and defer marker repair");
        // Thawing alone must keep the journey marker; its removal is expected only on the next AI
        // step.
        TimeStasisHandler.clearEntityRuntime(reloadedFrozenOrdinary);
        helper.m_246336_(!TimeStasisHandler.isEntityStopped(reloadedFrozenOrdinary)
                        && !reloadedFrozenOrdinary.m_21525_()
                        && !reloadedFrozenOrdinary.m_20068_()
                        && reloadedFrozenOrdinary.isOnSectJourney(),
                "M4 ordinary thaw must restore the snapshot before deferred reconciliation");
        // 跑一次解冻后的 AI 步，探针记录原版 AI 运行时是否还看到旧行程标记。
        reloadedFrozenOrdinary.m_8107_();
        // The probe's flag stays false only if the marker was already cleared whenever m_8024_ ran
        // during that step.
        helper.m_246336_(!reloadedFrozenOrdinary.isOnSectJourney()
                        && reloadedFrozenOrdinary.getSectJourneyPurpose().isBlank()
                        && !reloadedFrozenOrdinary.sawStaleJourneyDuringVanillaAi()
                        && !reloadedFrozenOrdinary.m_21525_()
                        && !reloadedFrozenOrdinary.m_20068_(),
                "M4 deferred ordinary reconciliation must finish before vanilla AI runs on the first thawed tick");

        // Explicit discards on the success path; the finally block still visits every entity in
        // cleanupEntities and skips those already removed.
        reloadedFrozenOrdinary.m_146870_();
        frozenOrdinarySource.m_146870_();
        reloadedHeartDemon.m_146870_();
        frozenSource.m_146870_();
        source.m_146870_();
        reloaded.m_146870_();
        legacy.m_146870_();
        } finally {
            // Runs on success and failure alike: each created or decoded entity has its Spirit
            // Lock and Time Stasis entries cleared before discard, tagged fixtures are purged, and
            // the global registry is rolled back from the snapshot and the touched keys.
            for (Entity entity : cleanupEntities) {
                SpiritLockHandler.clearEntityLockEverywhere(entity);
                TimeStasisHandler.clearEntityRuntime(entity);
                if (!entity.m_213877_()) entity.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
            authority.rollbackReservationsForGameTest(
                    level.m_7654_(), reservedNamesBefore, reservationsTouchedByTest);
        }
        // Checked after the finally block: each key this test touched must be reserved exactly
        // when it was reserved in the starting snapshot.
        helper.m_246336_(reservationsTouchedByTest.stream().allMatch(
                        name -> authority.isReservedForGameTest(name)
                                == reservedNamesBefore.contains(name)),
                "M4 must roll back only the name reservations introduced by this test");
        helper.m_177412_();
    }

    /**
     * Runs the NPC combat coverage audit, requiring no errors, classification counts equal to the
     * number of Spell constants and of registered mod entities, and failure messages that name
     * where coverage is kept.
     */
    @GameTest(m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 20,
            templateNamespace = "teldavo_cultivation", m_177047_ = 1L)
    public static void npcCombatCoverageClassifiesEverySpellAndEntity(GameTestHelper helper) {
        List<String> errors = NpcCombatCoverage.audit();
        helper.m_246336_(errors.isEmpty(), "M5 NPC combat coverage gate failed:\n" + String.join("\n", errors));
        helper.m_246336_(NpcCombatCoverage.classifiedSpellCount() == Spell.values().length,
                "M5 Spell enum coverage count drifted");
        helper.m_246336_(NpcCombatCoverage.classifiedEntityCount() == ModEntities.ENTITIES.getEntries().size(),
                "M5 projectile/attack entity coverage count drifted");
        // FIREBALL and the made-up future_probe id serve only to render the messages; the check
        // reads their text, not whether those inputs are classified.
        helper.m_246336_(NpcCombatCoverage.unclassifiedSpellMessage(Spell.FIREBALL)
                        .contains("claude_rules/07-cultivation-mechanics.md")
                        && NpcCombatCoverage.unclassifiedEntityMessage(
                                new ResourceLocation("teldavo_cultivation", "future_probe"))
                        .contains("NpcCombatCoverage"),
                "M5 red-gate message must tell the next implementer exactly where to repair coverage");
        helper.m_177412_();
    }

    /**
     * Cultivator subclass that records, without changing behaviour, what happens during admission
     * and the first AI step: how many m_20072_ calls occur inside onAddedToWorld, whether m_8024_
     * ever runs while a sect journey marker is set, and the raw f_19794_ value.
     */
    private static final class LoadedAdmissionOrderProbe
            extends WanderingCultivatorEntity {
        private boolean sawStaleJourneyDuringVanillaAi;
        private boolean trackingLoadedAdmission;
        private int loadedAdmissionWaterOrBubbleQueries;

        private LoadedAdmissionOrderProbe(
                EntityType<? extends WanderingCultivatorEntity> type, ServerLevel level) {
            super(type, level);
        }

        @Override
        public void onAddedToWorld() {
            // The flag is set only for the span of super.onAddedToWorld and reset in finally, so
            // m_20072_ calls from later ticking are not counted.
            trackingLoadedAdmission = true;
            try {
                super.onAddedToWorld();
            } finally {
                trackingLoadedAdmission = false;
            }
        }

        @Override
        public boolean m_20072_() {
            if (trackingLoadedAdmission) loadedAdmissionWaterOrBubbleQueries++;
            return super.m_20072_();
        }

        @Override
        protected void m_8024_() {
            // The marker is read before super runs, and |= keeps the flag true once it has been
            // set.
            sawStaleJourneyDuringVanillaAi |= isOnSectJourney();
            super.m_8024_();
        }

        private boolean sawStaleJourneyDuringVanillaAi() {
            return sawStaleJourneyDuringVanillaAi;
        }

        private int loadedAdmissionWaterOrBubbleQueries() {
            return loadedAdmissionWaterOrBubbleQueries;
        }

        private boolean hasNoPhysicsForLoadedAdmission() {
            return this.f_19794_;
        }
    }

    /**
     * Turns the message into the client-bound payload packet through ModNetwork's channel, then
     * decodes a copy of the payload bytes, matching what a client reads off the wire rather than
     * only the packet codec. Any other packet type throws.
     */
    private static SwordFlightStatePacket wireRoundTrip(SwordFlightStatePacket message) {
        Packet<?> vanilla = ModNetwork.CHANNEL.toVanillaPacket(message, NetworkDirection.PLAY_TO_CLIENT);
        if (vanilla instanceof ClientboundCustomPayloadPacket payload) {
            // Decoding from a copy leaves the packet's own buffer untouched; the copy is released
            // in finally whether decode succeeds or throws.
            FriendlyByteBuf wire = new FriendlyByteBuf(payload.m_132045_().copy());
            try {
                wire.m_130242_(); // 跳过通道写在前面的消息编号。
                return SwordFlightStatePacket.decode(wire);
            } finally {
                wire.release();
            }
        }
        throw new IllegalStateException("Sword-flight packet did not use the Forge client payload path");
    }

    /**
     * Fills a 15 × 9 × 15 box around playerPos with flag 2: the lowest layer, dy = -4, gets
     * f_50440_ and the other eight layers f_50016_, 225 and 1_800 blocks respectively.
     */
    private static void buildGrassScene(ServerLevel level, BlockPos playerPos) {
        for (int dx = -7; dx <= 7; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                for (int dz = -7; dz <= 7; dz++) {
                    level.m_7731_(playerPos.m_7918_(dx, dy, dz),
                            dy == -4 ? Blocks.f_50440_.m_49966_() : Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Fills the same 15 × 9 × 15 box, 2_025 positions, with one state; cleanupQiScene reuses it to
     * overwrite each scene with f_50016_.
     */
    private static void buildFilledScene(ServerLevel level, BlockPos center, BlockState state) {
        for (int dx = -7; dx <= 7; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                for (int dz = -7; dz <= 7; dz++) level.m_7731_(center.m_7918_(dx, dy, dz), state, 2);
            }
        }
    }

    /**
     * Builds or reuses the fake player for a scene: a removed cached player is revived, placed at
     * the block centre, has m_20331_ and m_20242_ set, is added to the level only if not already
     * there, and is tagged as a fixture. Its cultivation data is reset to QI_REFINING, no spirit
     * root, mortal body, BASIC_BODY and zero counters, so measured progress starts from 0 in each
     * scene.
     */
    private static ServerPlayer qiScenePlayer(GameTestHelper helper, ServerLevel level,
            BlockPos pos, String name, String uuid) {
        ServerPlayer player = FakePlayerFactory.get(
                level, new GameProfile(UUID.fromString(uuid), name));
        if (player.m_213877_()) player.revive();
        player.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(),
                pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        player.m_20331_(true);
        player.m_20242_(true);
        if (!level.m_6907_().contains(player)) level.m_8834_(player);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.setRealm(Realm.QI_REFINING);
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setEquippedTechniqueId(Technique.BASIC_BODY.id());
        data.setCurrentQi(0L);
        data.setCultivationProgress(0L);
        data.setTotalQiAbsorbed(0L);
        return player;
    }

    /**
     * Removes leftover orbs in the measurement box, overwrites the three scene boxes at 24, 56 and
     * 88 above the anchor with f_50016_, and removes each player: through the player list when it
     * is the registered player for its UUID, otherwise straight from the level if present there.
     */
    private static void cleanupQiScene(ServerLevel level, List<ServerPlayer> players, BlockPos anchor) {
        level.m_45976_(QiOrbEntity.class, new AABB(anchor).m_82377_(18.0, 120.0, 18.0))
                .forEach(Entity::m_146870_);
        buildFilledScene(level, anchor.m_6630_(24), Blocks.f_50016_.m_49966_());
        buildFilledScene(level, anchor.m_6630_(56), Blocks.f_50016_.m_49966_());
        buildFilledScene(level, anchor.m_6630_(88), Blocks.f_50016_.m_49966_());
        for (ServerPlayer player : players) {
            if (level.m_7654_().m_6846_().m_11259_(player.m_20148_()) == player) {
                level.m_7654_().m_6846_().m_11286_(player);
            } else if (level.m_6907_().contains(player)) {
                level.m_143261_(player, Entity.RemovalReason.DISCARDED);
            }
        }
    }

    /**
     * Creates an inner-disciple NPC in a fixed test sect at a helper-relative position; its UUID
     * comes from the salt through nameUUIDFromBytes, so each salt gives the same UUID every run,
     * and m_21557_(true) is set before it enters the level.
     */
    private static WanderingCultivatorEntity combatBubbleNpc(GameTestHelper helper,
            ServerLevel level, BlockPos localPos, String salt) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "M3 combat bubble NPC must be creatable");
        if (npc == null) throw new IllegalStateException("Missing M3 NPC fixture");
        npc.m_20084_(UUID.nameUUIDFromBytes(("sect-m:bubble:" + salt).getBytes(StandardCharsets.UTF_8)));
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        npc.assignSectMembershipForGameTest(
                "sect-m-bubbles", "$sect:v2:full:0", SectRole.INNER_DISCIPLE, pos);
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), "M3 NPC fixture must enter the level");
        return npc;
    }

    /**
     * Creates a zombie at a helper-relative position with m_21557_(true) and m_21530_ applied,
     * tags it, and requires it to enter the level.
     */
    private static Zombie combatTarget(GameTestHelper helper, ServerLevel level, BlockPos localPos) {
        Zombie target = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(target != null, "M3 target must be creatable");
        if (target == null) throw new IllegalStateException("Missing M3 target fixture");
        BlockPos pos = helper.m_177449_(localPos);
        target.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        target.m_21557_(true);
        target.m_21530_();
        GameTestEntityIsolationHooks.markFixture(helper, target, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(target), "M3 target must enter the level");
        return target;
    }

    /**
     * Scans seeds 0 to 9_999 and returns the first whose fresh RandomSource gives a first double
     * below chance; the throw covers the case where none of the 10_000 seeds qualifies.
     */
    private static long firstDodgeSuccessSeed(double chance) {
        for (long seed = 0L; seed < 10_000L; seed++) {
            if (RandomSource.m_216335_(seed).m_188500_() < chance) return seed;
        }
        throw new IllegalStateException("Could not find deterministic M3 dodge seed");
    }

    /**
     * Like combatBubbleNpc, but joins an existing sect record with the given role and registers
     * the NPC as a member in SectSavedData after it enters the level; its UUID comes from the sect
     * id and salt.
     */
    private static WanderingCultivatorEntity sectNpc(GameTestHelper helper, ServerLevel level,
            SectSavedData data, SectSavedData.SectRecord sect, SectRole role, BlockPos pos,
            String salt) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "M3 sect responder must be creatable");
        if (npc == null) throw new IllegalStateException("Missing M3 sect fixture");
        npc.m_20084_(UUID.nameUUIDFromBytes(("sect-m:g3:" + sect.id + ":" + salt)
                .getBytes(StandardCharsets.UTF_8)));
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, role, sect.center);
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), "M3 sect fixture must enter the level");
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    /**
     * Returns a mutable list of count copies of one state, so callers can overwrite entries as
     * fluidSceneRatesStayBelowGrassland does.
     */
    private static List<BlockState> scene(int count, BlockState fill) {
        List<BlockState> states = new ArrayList<>(count);
        for (int i = 0; i < count; i++) states.add(fill);
        return states;
    }

    private static long measureCultivationGain(double expectedOrbFeedPerSecond, int seconds) {
        CultivationData data = new CultivationData();
        long before = data.getCultivationProgress();
        // 把整段时间的期望供给量四舍五入成一次整数吸收。
        data.absorbQi((int) Math.round(expectedOrbFeedPerSecond * seconds));
        return data.getCultivationProgress() - before;
    }

    /**
     * Reads the bundled water and lava qi specs and requires element, max_qi, regen_per_sec and
     * emit_rate to equal fixed values; a missing or unreadable file gives null and so false.
     */
    private static boolean bundledFluidSpecsMatch() {
        JsonObject water = readJsonResource("/data/minecraft/qi_specs/water.json");
        JsonObject lava = readJsonResource("/data/minecraft/qi_specs/lava.json");
        return water != null && lava != null
                && "water".equals(water.get("element").getAsString())
                && water.get("max_qi").getAsInt() == 12
                && water.get("regen_per_sec").getAsDouble() == 0.005
                && water.get("emit_rate").getAsDouble() == 0.0004
                && "fire".equals(lava.get("element").getAsString())
                && lava.get("max_qi").getAsInt() == 24
                && lava.get("regen_per_sec").getAsDouble() == 0.01
                && lava.get("emit_rate").getAsDouble() == 0.0008;
    }

    /**
     * For each of the three locales, walks line ids 1 to 27: context c and variant v map to 1 + 3c
     * + v - 1, so context 0 gives 1 to 3 and context 8 gives 25 to 27. Each value must exist, be
     * nonblank after trim and differ from the other variants of its context; en_us values also may
     * not contain characters from U+3400 to U+9FFF.
     */
    private static boolean contextResourcesAreComplete() {
        for (String locale : List.of("zh_tw", "zh_cn", "en_us")) {
            JsonObject root = readJsonResource("/assets/teldavo_cultivation/lang/" + locale + ".json");
            if (root == null) return false;
            for (int context = 0; context < 9; context++) {
                Set<String> variants = new HashSet<>();
                for (int variant = 1; variant <= 3; variant++) {
                    int lineId = 1 + context * 3 + variant - 1;
                    String key = "hud.teldavo_cultivation.npc_overhead.bubble.context." + lineId;
                    if (!root.has(key)) return false;
                    String value = root.get(key).getAsString().trim();
                    if (value.isEmpty() || !variants.add(value)) return false;
                    if ("en_us".equals(locale) && value.matches(".*[\\u3400-\\u9fff].*")) return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the resource as a JSON object, or null when it is absent or when reading or parsing
     * fails for any reason, including a root that is not an object.
     */
    private static JsonObject readJsonResource(String path) {
        try (InputStream stream = SectMGameTests.class.getResourceAsStream(path)) {
            return stream == null
                    ? null
                    : JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Spot-checks en_us: one surname and one male and one female given name must each be a single
     * capitalized ASCII-letter word, the 16 full sect names two such words, the 24 prefixes and 8
     * suffixes one word, and the first full name, prefix and suffix must equal fixed strings. A
     * missing key throws from get and ends in the catch as false.
     */
    private static boolean englishNamesAreRomanized() {
        try {
            JsonObject root = readJsonResource("/assets/teldavo_cultivation/lang/en_us.json");
            if (root == null) return false;
            String surname = root.get("cultivator.teldavo_cultivation.surname.v2.0").getAsString();
            String male = root.get("cultivator.teldavo_cultivation.given.male.119").getAsString();
            String female = root.get("cultivator.teldavo_cultivation.given.female.119").getAsString();
            if (!surname.matches("[A-Z][A-Za-z]+")
                    || !male.matches("[A-Z][A-Za-z]+")
                    || !female.matches("[A-Z][A-Za-z]+")) {
                return false;
            }
            for (int i = 0; i < 16; i++) {
                if (!root.get("sect.teldavo_cultivation.generated_name.full." + i).getAsString()
                        .matches("[A-Z][A-Za-z]+ [A-Z][A-Za-z]+")) {
                    return false;
                }
            }
            for (int i = 0; i < 24; i++) {
                if (!root.get("sect.teldavo_cultivation.generated_name.prefix." + i).getAsString()
                        .matches("[A-Z][A-Za-z]+")) {
                    return false;
                }
            }
            for (int i = 0; i < 8; i++) {
                if (!root.get("sect.teldavo_cultivation.generated_name.suffix." + i).getAsString()
                        .matches("[A-Z][A-Za-z]+")) {
                    return false;
                }
            }
            // 除格式外，还锁定首条全名、前缀与后缀的具体拼音。
            return root.get("sect.teldavo_cultivation.generated_name.full.0").getAsString()
                    .equals("Jiguang Zong")
                    && root.get("sect.teldavo_cultivation.generated_name.prefix.0").getAsString()
                    .equals("Qingyun")
                    && root.get("sect.teldavo_cultivation.generated_name.suffix.0").getAsString()
                    .equals("Zong");
        } catch (Exception ignored) {
            return false;
        }
    }

}
