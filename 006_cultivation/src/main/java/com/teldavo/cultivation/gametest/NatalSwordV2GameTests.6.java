/*
 * Drives the mod's natal-sword companion swarm through real server ticks and checks what each slot
 * does on contact. Each test builds a SwarmFixture, places husks, walls or a mount at known
 * offsets from a slot's tip, then advances the swarm by an explicit flight distance inside a
 * repeated per-tick lambda. Assertions read the swarm's per-slot stop, hit target and hit
 * counters, together with the terrain worker's write totals. Tests share no state beyond the
 * fixture. Setup passed to dharmaCleanupOnTerminal undoes spawned entities, placed blocks and
 * config overrides when the test ends.
 */
package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.event.DharmaSwarmFlight;
import com.teldavo.cultivation.event.DharmaTerrainWork;
import com.teldavo.cultivation.event.NatalSwordHitBeams;
import com.teldavo.cultivation.network.DharmaSwarmPacket;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NatalSwordV2GameTests {

    /**
     * Bundles everything one swarm test drives: the level, the owning player, the carrier sword
     * entity, the flight that owns the slots, the terrain worker the flight reports impacts to,
     * and the origin point that the cold-chunk test offsets from.
     */
    private record SwarmFixture(ServerLevel level, ServerPlayer owner, NatalSwordEntity carrier,
            DharmaSwarmFlight swarm, DharmaTerrainWork terrain, Vec3 origin) {}

    /** One companion slot stops at its first living contact and never reaches the husk behind it. */
    @GameTest(
            m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "natal_dharma_wide_empty",
            m_177047_ = 2L,
            m_177042_ = 100
    )
    public static void dharmaOneCompanionHitsOnlyItsFirstLivingContact(GameTestHelper helper) {
        // The false argument is the same flag the crater test sets to true, so this fixture runs
        // with terrain off and totalChanged is expected to stay 0.
        SwarmFixture fixture = swarmFixture(helper, 51, false);
        // Slot 36 is the slot under test; both husks are placed relative to its starting tip, 10
        // and 18 units below it, so the front husk lies between the slot and the husk behind.
        int hitter = 36;
        Vec3 initial = fixture.swarm().tip(hitter);
        Husk front = swarmProbe(helper, initial.m_82520_(0.0, -10.0, 0.0));
        Husk behind = swarmProbe(helper, initial.m_82520_(0.0, -18.0, 0.0));
        dharmaCleanupOnTerminal(helper, () -> discard(front, behind));
        float before = front.m_21223_();
        float backBefore = behind.m_21223_();
        AtomicInteger ticks = new AtomicInteger();
        // A one-element array lets the tick lambda keep the first stop it sees across calls.
        DharmaSwarmPacket.Stop[] stable = {null};
        helper.m_177423_(() -> {
            int tick = ticks.incrementAndGet();
            fixture.terrain().beginTick();
            // Distance grows by 1.5 per tick, so by the final check at tick 45 the flight has been
            // asked to cover 67.5 units, well past both husks.
            fixture.swarm().tick(fixture.level(), fixture.owner(), fixture.carrier(),
                    fixture.terrain(), tick * 1.5, 100.0F);
            front.m_20256_(Vec3.f_82478_);
            behind.m_20256_(Vec3.f_82478_);
            DharmaSwarmPacket.Stop stop = fixture.swarm().terminal(hitter);
            // Checked on every tick, not only after the stop, so a pass-through on any tick fails
            // the test.
            helper.m_246336_(behind.m_21223_() == backBefore,
                    "a stopped companion cannot penetrate its first victim to hit the next");
            if (stop != null) {
                // The first non-null stop is latched, and each later tick must produce an equal
                // stop, so the terminal state may not drift once reached.
                if (stable[0] == null) stable[0] = stop;
                helper.m_246336_(stop.equals(stable[0])
                                && stop.kind() == 1
                                && front.m_20148_().equals(fixture.swarm().hitTarget(hitter))
                                && fixture.swarm().attemptedHits(hitter) == 1
                                && fixture.swarm().landedHits(hitter) == 1,
                        "one physical first victim consumes one slot exactly once: " + stop);
                // The tick passes 100.0F as main damage, and the slot's share is .08 of it, so the
                // expected loss is 100 × 0.08 = 8; a repeated hit on a later tick would push the
                // loss to 16 or more.
                helper.m_246336_(Math.abs(before - front.m_21223_() - 8.0F) < 0.01F,
                        "the slot deals exactly .08 of already-scaled main damage, without per-tick repeats: loss="
                                + (before - front.m_21223_()));
                DamageSource source = front.m_21225_();
                helper.m_246336_(source != null
                                && source.m_276093_(SpellDamageSourceHelper.NATAL_SWORD_DAMAGE)
                                && source.m_7639_() == fixture.owner()
                                && source.m_7640_() == fixture.carrier(),
                        "companion damage retains the true owner/carrier and common damage type");
            }
            // Tick 45 gives the contact time to happen and then stay unchanged on every later
            // tick, with stable[0] still the first stop seen.
            if (tick == 45) {
                helper.m_246336_(stable[0] != null && fixture.terrain().totalChanged() == 0,
                        "real contact happened and remained final for longer than vanilla hurt immunity");
                pass(helper, "dharmaonecompanionhitsonlyitsfirstlivingcontact");
            }
        });
    }

    /**
     * A second slot may hit the same husk once its natural hurt immunity has expired. Only the husk's
     * position is moved into the second slot's path; the hits themselves go through the ordinary hurt chain.
     */
    @GameTest(
            m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "natal_dharma_wide_empty",
            m_177047_ = 2L,
            m_177042_ = 120
    )
    public static void dharmaTwoCompanionsCanHitTheSameEnemyAfterNaturalImmunityExpires(GameTestHelper helper) {
        // Seed argument 52 differs from the other tests; terrain is off again.
        SwarmFixture fixture = swarmFixture(helper, 52, false);
        int first = 36;
        // Slots 36 and 96 are two distinct companions; only the first slot's tip decides where the
        // husk starts.
        int second = 96;
        Husk target = swarmProbe(helper, fixture.swarm().tip(first).m_82520_(0.0, -10.0, 0.0));
        dharmaCleanupOnTerminal(helper, () -> discard(target));
        float before = target.m_21223_();
        // firstReached holds the tick on which slot 36 first landed, or -1 before that, and
        // distance is the flight distance fed to each tick.
        int[] firstReached = {-1};
        double[] distance = {0.0};
        AtomicInteger ticks = new AtomicInteger();
        AtomicBoolean repositioned = new AtomicBoolean();
        helper.m_177423_(() -> {
            int now = ticks.incrementAndGet();
            // Flight pauses while the first hit's immunity wears off.
            if (firstReached[0] < 0 || repositioned.get()) distance[0] += 1.0;
            fixture.terrain().beginTick();
            fixture.swarm().tick(fixture.level(), fixture.owner(), fixture.carrier(), fixture.terrain(), distance[0], 100.0F);
            target.m_20256_(Vec3.f_82478_);
            // Recorded once: the firstReached[0] < 0 guard keeps the first landing tick fixed.
            if (fixture.swarm().landedHits(first) == 1 && firstReached[0] < 0) {
                firstReached[0] = now;
            }
            if (firstReached[0] >= 0 && !repositioned.get()) {
                // Between the first hit and the move, the loss must stay exactly 8, so the paused
                // swarm may not hit again.
                helper.m_246336_(Math.abs(before - target.m_21223_() - 8.0F) < 0.01F,
                        "first blade causes exactly one ordinary hit");
                // The move happens exactly 21 ticks after the first landing; until then distance
                // is frozen, so the second slot cannot reach a stop while waiting.
                if (now - firstReached[0] == 21) {
                    helper.m_246336_(target.f_19802_ <= 0
                                    && fixture.swarm().terminal(second) == null,
                            "second hit waits for real server immunity decay, without resetting it or reusing a stopped slot");
                    // The target is placed 3 units below the second slot's current tip, so
                    // resuming flight carries that slot into the husk instead of the first slot.
                    Vec3 aligned = fixture.swarm().tip(second).m_82520_(0.0, -3.0, 0.0);
                    target.m_7678_(aligned.f_82479_, aligned.f_82480_ - target.m_20192_(), aligned.f_82481_, 0.0F, 0.0F);
                    // Setting this flag both resumes distance growth and stops the wait branch
                    // from running again.
                    repositioned.set(true);
                }
            }
            // Once the second slot stops, both slots must show one attempted and one landed hit on
            // the same UUID, and the loss must be 2 × 8 = 16.
            if (fixture.swarm().terminal(second) != null && repositioned.get()) {
                helper.m_246336_(fixture.swarm().attemptedHits(first) == 1
                                && fixture.swarm().landedHits(first) == 1
                                && fixture.swarm().attemptedHits(second) == 1
                                && fixture.swarm().landedHits(second) == 1
                                && target.m_20148_().equals(fixture.swarm().hitTarget(first))
                                && target.m_20148_().equals(fixture.swarm().hitTarget(second))
                                && Math.abs(before - target.m_21223_() - 16.0F) < 0.01F,
                        "two independent slots can each hit the same target once through the ordinary hurt chain: loss="
                                + (before - target.m_21223_()));
                // Passing waits until more than 40 ticks after the first hit, so the 16-point
                // check repeats on every tick in between and any extra hit fails it.
                if (now > firstReached[0] + 40) {
                    pass(helper, "dharmatwocompanionscanhitthesameenemyafternaturalimmunityexpires");
                }
            }
        });
    }

    /**
     * With terrain off, stone and bedrock walls and the owner's own mount stop their slots without damage or
     * mutation, and a swarm started among unloaded chunks fails closed without loading them.
     */
    @GameTest(
            m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "natal_dharma_wide_empty",
            m_177047_ = 2L,
            m_177042_ = 100
    )
    public static void dharmaCompanionsRespectSolidAlliedAndColdFrontiers(GameTestHelper helper) {
        SwarmFixture fixture = swarmFixture(helper, 53, false);
        // Slot 0 meets a stone wall, slot 48 a bedrock wall and slot 36 the owner's mount.
        int stone = 0;
        int bedrock = 48;
        int allied = 36;
        // Every wall block placed is kept here so cleanup can reset exactly those positions.
        List<BlockPos> dirty = new ArrayList<>();
        Husk[] behind = new Husk[2];
        Horse[] ownMount = new Horse[1];
        dharmaCleanupOnTerminal(helper, () -> {
            // The owner is dismounted in cleanup before the mount is discarded.
            fixture.owner().m_8127_();
            discard(behind[0], behind[1], ownMount[0]);
            dirty.forEach(p -> helper.m_177245_(p, Blocks.f_50016_));
        });
        for (int i = 0; i < 2; i++) {
            int index = i == 0 ? stone : bedrock;
            Vec3 tip = fixture.swarm().tip(index);
            // The wall's centre sits 9 units below the slot's tip, between the slot and its probe
            // husk placed 14 units below.
            BlockPos base = BlockPos.m_274446_(tip.m_82520_(0.0, -9.0, 0.0)).m_121996_(helper.m_177449_(BlockPos.f_121853_));
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                BlockPos p = base.m_7918_(x, 0, z);
                // Each of the nine wall columns must lie strictly inside 1..62 in x and z before
                // it is placed.
                helper.m_246336_(p.m_123341_() > 0 && p.m_123341_() < 63 && p.m_123343_() > 0 && p.m_123343_() < 63,
                        "each hard-frontier control belongs wholly to the owned fixture");
                helper.m_177245_(p, i == 0 ? Blocks.f_50069_ : Blocks.f_50752_);
                dirty.add(p);
            }
            Vec3 out = tip.m_82520_(0.0, -14.0, 0.0);
            Vec3 local = out.m_82546_(helper.m_177227_(Vec3.f_82478_));
            // The husk is first created at local coordinates, then moved below to the exact world
            // point out, offset by the value the husk reports.
            behind[i] = husk(helper, fixture.level(), local.f_82479_, local.f_82480_ - 1.74, local.f_82481_);
            Husk creature = behind[i];
            creature.m_20242_(true);
            tank(creature);
            creature.m_21051_(Attributes.f_22284_).m_22100_(0.0);
            creature.m_7678_(out.f_82479_, out.f_82480_ - creature.m_20192_(), out.f_82481_, 0.0F, 0.0F);
            // The probe must not start inside a block, so an unchanged probe proves the wall
            // blocked the slot rather than the probe being buried.
            helper.m_246336_(!creature.m_5830_(), "owned hard-frontier probe begins in air");
        }

        Horse mount = (Horse) EntityType.f_20457_.m_20615_(fixture.level());
        ownMount[0] = mount;
        // The cast result is checked before use.
        helper.m_246336_(mount != null, "own-mount control exists");
        mount.m_21557_(true);
        mount.m_20242_(true);
        mount.m_21530_();
        Vec3 alliedPoint = fixture.swarm().tip(allied).m_82520_(0.0, -9.0, 0.0);
        mount.m_7678_(alliedPoint.f_82479_, alliedPoint.f_82480_ - mount.m_20192_(), alliedPoint.f_82481_, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, mount, "teldavo_gametest:natal_sword_v2_fixture");
        fixture.level().m_7967_(mount);
        // Both directions of the riding link must hold before the test relies on it.
        helper.m_246336_(fixture.owner().m_7998_(mount, true) && mount.m_20363_(fixture.owner()),
                "real passenger relationship establishes the owner's own mount");
        // The mount must already be rejected by canHarm before flight, so a later stop on it
        // cannot count as a hit.
        helper.m_246336_(!NatalSwordHitBeams.canHarm(fixture.level(), fixture.owner(), mount),
                "real owner rules reject harm to the mounted creature");
        float mountHealth = mount.m_21223_();
        AtomicInteger ticks = new AtomicInteger();
        helper.m_177423_(() -> {
            int tick = ticks.incrementAndGet();
            fixture.terrain().beginTick();
            fixture.swarm().tick(fixture.level(), fixture.owner(), fixture.carrier(), fixture.terrain(), tick * 1.5, 100.0F);
            // Checked every tick: both probes must stay at 5000 health, the mount must keep its
            // rider and health, and no block may change.
            helper.m_246336_(behind[0].m_21223_() == 5000.0F
                            && behind[1].m_21223_() == 5000.0F
                            && mount.m_20363_(fixture.owner())
                            && mount.m_21223_() == mountHealth
                            && fixture.terrain().totalChanged() == 0,
                    "terrain-off, hard stone and own mount never leak hidden damage or mutation");
            if (tick == 40) {
                // Both walls must end with stop kind 2; the mount must end with kind 1, the same
                // kind the husk got in the first test, while attemptedHits for its slot stays 0.
                helper.m_246336_(fixture.swarm().terminal(stone) != null
                                && fixture.swarm().terminal(stone).kind() == 2
                                && fixture.swarm().terminal(bedrock) != null
                                && fixture.swarm().terminal(bedrock).kind() == 2
                                && fixture.swarm().terminal(allied) != null
                                && fixture.swarm().terminal(allied).kind() == 1
                                && mount.m_20148_().equals(fixture.swarm().hitTarget(allied))
                                && fixture.swarm().attemptedHits(allied) == 0,
                        "allies physically stop their own slot but never enter the damage arbiter");
                // The cold origin is offset a million blocks in x and z from the fixture.
                Vec3 cold = fixture.origin().m_82520_(1_000_000.0, 0.0, 1_000_000.0);
                // A 5-by-5 grid of points 16 blocks apart around the cold origin must all be
                // unloaded before the cold swarm runs.
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                    helper.m_246336_(!fixture.level().m_46805_(BlockPos.m_274446_(
                                    cold.m_82520_(x * 16.0, 0.0, z * 16.0))),
                            "cold control has no resident ring chunks");
                }
                // The cold swarm is a separate flight, so its stops do not mix with the fixture
                // swarm's slots.
                DharmaSwarmFlight coldSwarm = new DharmaSwarmFlight();
                coldSwarm.start(cold, new Vec3(0.0, -1.0, 0.0), 50.0, 701);
                coldSwarm.tick(fixture.level(), fixture.owner(), fixture.carrier(),
                        fixture.terrain(), 20.0, 100.0F);
                // All 112 slots must stop with kind 0 after a single tick of 20 units of flight.
                helper.m_246336_(coldSwarm.snapshot().size() == 112
                                && coldSwarm.snapshot().stream()
                        .allMatch(stop -> stop.kind() == 0),
                        "all cold-start slots fail closed at the real residency boundary");
                // The same 25 points are checked again after the tick, so the collision queries
                // did not load these chunks.
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                    helper.m_246336_(!fixture.level().m_46805_(BlockPos.m_274446_(
                                    cold.m_82520_(x * 16.0, 0.0, z * 16.0))),
                            "collision queries do not load cold chunks");
                }
                // The cold swarm is cleared before passing.
                coldSwarm.clear();
                pass(helper, "dharmacompanionsrespectsolidalliedandcoldfrontiers");
            }
        });
    }

    /**
     * With terrain enabled, all 112 companion impacts are queued, each slot stays within 32 writes, the queue
     * drains by tick 32 while a main crater works concurrently, the protected block entity survives, and a
     * repeated delivery of the same stops changes nothing.
     */
    @GameTest(
            m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "natal_dharma_wide_empty",
            m_177047_ = 2L,
            m_177042_ = 140
    )
    public static void dharmaAllCompanionCratersShareBudgetsAndDrainWithoutDroppingJobs(GameTestHelper helper) {
        // True turns terrain on for this fixture, and the config override lifts the forced
        // terrain-off switch; cleanup sets it back to null.
        SwarmFixture fixture = swarmFixture(helper, 54, true);
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, false);
        // Fills a 62-by-62 slab of stone from y 34 to 40 so every companion meets solid ground.
        for (int x = 1; x < 63; x++) for (int z = 1; z < 63; z++) for (int y = 34; y <= 40; y++) {
            helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
        }
        // Sits in the slab's top layer, near where the main crater cuts.
        BlockPos protectedBlockEntity = new BlockPos(36, 40, 32);
        helper.m_177245_(protectedBlockEntity, Blocks.f_50618_);
        dharmaCleanupOnTerminal(helper, () -> {
            for (int x = 1; x < 63; x++) for (int z = 1; z < 63; z++) for (int y = 34; y <= 40; y++) {
                helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
            }
            ModCommonConfig.overrideForGameTest(
                    ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, null);
        });
        // The main strike starts at relative (32, 41, 32), one block above the slab.
        Vec3 surface = helper.m_177227_(new Vec3(32.0, 41.0, 32.0));
        Vec3 axis = new Vec3(0.0, -1.0, 0.0);
        int[] observedSupport = {0};
        AtomicInteger ticks = new AtomicInteger();
        AtomicBoolean all112AreQueuedBeforeDrain = new AtomicBoolean();
        helper.m_177423_(() -> {
            int tick = ticks.incrementAndGet();
            fixture.terrain().beginTick();
            // Distance is fixed at 32 every tick; by tick 1 every slot has already reached the
            // stone.
            fixture.swarm().tick(fixture.level(), fixture.owner(), fixture.carrier(), fixture.terrain(),
                    32.0, 100.0F);
            if (tick == 1) {
                // All 112 impacts must be queued after the first tick.
                helper.m_246336_(fixture.swarm().snapshot().size() == 112
                                && fixture.terrain().pendingCompanionImpacts() == 112,
                        "all 112 real solid impacts enter the queue before any terrain mutation");
                all112AreQueuedBeforeDrain.set(true);
            }
            // The main tip sinks 0.5 per tick and stops at 6 units deep from tick 12 on, e.g. tick
            // 4 is 2 units deep.
            Vec3 tip = surface.m_82520_(0.0, -Math.min(6.0, tick * 0.5), 0.0);
            fixture.terrain().prepareGeometry(tip, axis, null);
            fixture.terrain().cutPath(fixture.level(), fixture.owner(), fixture.carrier(),
                    surface, tip, 1.5);
            fixture.terrain().cutBlade(fixture.level(), fixture.owner(), fixture.carrier(),
                    surface, tip, axis, 40.0, null);
            fixture.terrain().wave(fixture.level(), fixture.owner(), fixture.carrier(),
                    surface, new Vec3(0.0, 1.0, 0.0), 40.0, tick);
            // Companion jobs drain after the main cut, wave and blade work on each tick, so both
            // share the same per-tick budget.
            fixture.terrain().drainCompanionImpacts(fixture.level(), fixture.owner(), fixture.carrier());
            assertDharmaBudget(helper, fixture.terrain(), observedSupport);
            helper.m_246336_(helper.m_177232_(protectedBlockEntity).m_60713_(Blocks.f_50618_)
                            && fixture.level().m_7702_(helper.m_177449_(protectedBlockEntity)) != null,
                    "the main crater and all small crater jobs preserve the actual block entity");
            // Checked on every tick, so no slot may pass 32 writes even partway through draining.
            for (int i = 0; i < 112; i++) {
                helper.m_246336_(fixture.terrain().companionCarved(i) <= 32,
                        "one physical small sword never exceeds its 32 successful writes: index="
                                + i + ", count=" + fixture.terrain().companionCarved(i));
            }
            if (tick == 32) {
                // By tick 32 the queue must be empty even though the main crater worked on every
                // tick.
                helper.m_246336_(!fixture.terrain().hasPendingCompanionImpacts(),
                        "all accepted small-crater jobs must drain by tick32 even with concurrent main work: pending="
                                + fixture.terrain().pendingCompanionImpacts());
                int totalSmall = 0;
                for (int i = 0; i < 112; i++) {
                    int small = fixture.terrain().companionCarved(i);
                    // Each slot needs at least one write, so a job dropped from the queue shows up
                    // as 0.
                    helper.m_246336_(small > 0 && small <= 32,
                            "every accepted slot receives real bounded work rather than being dropped: index="
                                    + i + ", writes=" + small);
                    totalSmall += small;
                }
                // More than 600 small writes is more than 5 per slot on average; totalChanged
                // above that total proves the main crater also wrote blocks.
                helper.m_246336_(all112AreQueuedBeforeDrain.get()
                                && totalSmall > 600
                                && fixture.terrain().totalChanged() > totalSmall,
                        "small jobs exceed one tick in aggregate and share their actual budget with positive main work");
                int settledChanged = fixture.terrain().totalChanged();
                // Every stop is enqueued a second time.
                for (DharmaSwarmPacket.Stop stop : fixture.swarm().snapshot()) {
                    fixture.terrain().enqueueCompanionImpact(stop.point(), axis, stop.index());
                }
                // The check follows the enqueue with no drain in between, so each repeat must be
                // refused at enqueue time and totalChanged must stay at settledChanged.
                helper.m_246336_(!fixture.terrain().hasPendingCompanionImpacts()
                                && fixture.terrain().totalChanged() == settledChanged,
                        "repeated terminal delivery cannot re-enqueue or re-explode an already accepted slot");
                pass(helper, "dharmaallcompanioncraterssharebudgetsanddrainwithoutdroppingjobs");
            }
        });
    }

}
