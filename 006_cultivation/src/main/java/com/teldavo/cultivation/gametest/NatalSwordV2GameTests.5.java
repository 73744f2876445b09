package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.event.DharmaSwarmFlight;
import com.teldavo.cultivation.event.DharmaTerrainWork;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.network.DharmaSwarmPacket;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NatalSwordV2GameTests {

    private record SwarmFixture(ServerLevel level, ServerPlayer owner, NatalSwordEntity carrier,
                                DharmaSwarmFlight swarm, DharmaTerrainWork terrain, Vec3 origin) {
    }

    /**
     * A pure-math test with no ticking. A 40-tick limit is enough.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void dharmaOriginalCanopyKeepsBothRingsAndSeededAxialFlight(GameTestHelper helper) {
        // 112 = 48 inner + 64 outer slots. The width is compared exactly as a double.
        helper.m_246336_(NatalSwordChoreography.dharmaCanopyCount() == 112
                && NatalSwordChoreography.dharmaCanopyWidth() == 0.40D,
                "the original 48 plus 64 gathering swords retain their authored width");
        Vec3 origin = new Vec3(11.25D, 82.5D, -7.75D);
        Vec3[] directions = {
                dharmaFixtureAxis(),
                new Vec3(0.0D, -1.0D, 0.0D),
                new Vec3(-0.30D, -1.0D, 0.20D).m_82541_()
        };
        // Each direction builds its own right/normal/back frame.
        for (Vec3 direction : directions) {
            Vec3 back = direction.m_82490_(-1.0D);
            Vec3 right = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            // A straight-down direction makes the cross product with up near zero. The x axis is
            // then used so the ring plane stays defined.
            right = right.m_82556_() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
            Vec3 normal = right.m_82537_(back).m_82541_();
            // The clock samples include zero and values large enough to wrap the phase.
            for (double clock : new double[]{0.0D, 17.25D, 50.0D, 122.0D}) {
                java.util.Set<Vec3> tips = new java.util.HashSet<>();
                int inner = 0;
                int outer = 0;
                for (int index = 0; index < 112; index++) {
                    boolean outerRing = index >= 48;
                    int count = outerRing ? 64 : 48;
                    int localIndex = outerRing ? index - 48 : index;
                    double radius = outerRing ? 30.0D : 20.0D;
                    // Inner slots are spaced 2π/48 ≈ 0.131 rad apart and turn +0.004 rad per clock
                    // unit. Outer slots are spaced 2π/64 ≈ 0.098 rad and counter-turn −0.003. At
                    // clock 122 the inner ring has shifted 0.488 rad and the outer ring −0.366
                    // rad.
                    double angle = Math.PI * 2.0D * localIndex / count
                            + clock * (outerRing ? -0.003D : 0.004D);
                    // The tip lies on a circle in the right/normal plane, plus a wave of amplitude
                    // 1.20 along the back axis at three times the angle. For index 0 at clock 0
                    // the angle is 0, so the tip is origin + right × 20 and the wave term is 0.
                    Vec3 expected = origin
                            .m_82549_(right.m_82490_(Math.cos(angle) * radius))
                            .m_82549_(normal.m_82490_(Math.sin(angle) * radius))
                            .m_82549_(back.m_82490_(Math.sin(angle * 3.0D + clock * 0.018D) * 1.20D));
                    Vec3 gathered = NatalSwordChoreography.dharmaCanopyTip(
                            origin, direction, clock, index);
                    helper.m_246336_(gathered.m_82554_(expected) < 1.0E-9D
                                    && NatalSwordChoreography.dharmaCanopyLength(index)
                                    == (outerRing ? 8.50D : 6.00D),
                            "both original rings retain their exact phase, radius, wave and sword length: index="
                                    + index);
                    // The perpendicular distance from the axis must equal the ring radius exactly.
                    // The wave runs along the back axis and so adds nothing here. This holds only
                    // while the direction has unit length, which is why the third direction is
                    // normalized.
                    helper.m_246336_(Math.abs(gathered.m_82546_(origin).m_82537_(direction).m_82553_()
                                    - radius) < 1.0E-9D,
                            "the canopy never collapses into a narrow replacement escort bundle");
                    tips.add(gathered);
                    if (outerRing) {
                        outer++;
                    } else {
                        inner++;
                    }
                }
                // The HashSet counts distinct tips by exact Vec3 equality, so this checks that no
                // two slots share a position.
                helper.m_246336_(tips.size() == 112 && inner == 48 && outer == 64,
                        "all original gathering swords are distinct");
                // Zero and negative seeds are included so the bounds hold across the whole int
                // range.
                for (int seed : new int[]{0, 5058983, -71}) {
                    double minDelay = Double.POSITIVE_INFINITY;
                    double maxDelay = 0.0D;
                    double minSpeed = Double.POSITIVE_INFINITY;
                    double maxSpeed = 0.0D;
                    double minFlight = Double.POSITIVE_INFINITY;
                    double maxFlight = 0.0D;
                    int differentSeed = 0;
                    for (int index = 0; index < 112; index++) {
                        double delay = NatalSwordChoreography.dharmaCanopyDelayDistance(seed, index);
                        double speed = NatalSwordChoreography.dharmaCanopySpeed(seed, index);
                        helper.m_246336_(delay >= 0.0D && delay <= 12.0D
                                        && speed >= 0.82D && speed <= 1.12D,
                                "seeded launch offsets and speeds stay within their declared bounds");
                        minDelay = Math.min(minDelay, delay);
                        maxDelay = Math.max(maxDelay, delay);
                        minSpeed = Math.min(minSpeed, speed);
                        maxSpeed = Math.max(maxSpeed, speed);
                        Vec3 gathered = NatalSwordChoreography.dharmaCanopyTip(
                                origin, direction, clock, index);
                        for (double advance : new double[]{
                                0.0D, delay, delay + 1.0E-3D, 16.0D, 40.0D, 80.0D}) {
                            Vec3 flight = NatalSwordChoreography.dharmaCanopyFlightTip(
                                    origin, direction, clock, index, seed, advance);
                            Vec3 delta = flight.m_82546_(gathered);
                            // The sword holds still until its delay, then moves at its own speed.
                            // With delay 4, speed 0.9 and advance 16, it moves (16 − 4) × 0.9 =
                            // 10.8.
                            double expectedAdvance = Math.max(0.0D, advance - delay) * speed;
                            helper.m_246336_(flight.equals(NatalSwordChoreography.dharmaCanopyFlightTip(
                                            origin, direction, clock, index, seed, advance)),
                                    "the same stage seed and progress reconstruct identical canopy positions");
                            helper.m_246336_(delta.m_82537_(direction).m_82553_() < 1.0E-9D
                                            && Math.abs(delta.m_82526_(direction) - expectedAdvance) < 1.0E-9D,
                                    "each sword advances only along its frozen direction without orbiting or re-aiming");
                            if (advance <= delay) {
                                helper.m_246336_(flight.m_82554_(gathered) < 1.0E-9D,
                                        "flight starts continuously at the last gathering pose and waits for its seeded launch");
                            }
                        }
                        Vec3 later = NatalSwordChoreography.dharmaCanopyFlightTip(
                                origin, direction, clock, index, seed, 40.0D);
                        double travel = later.m_82546_(gathered).m_82526_(direction);
                        minFlight = Math.min(minFlight, travel);
                        maxFlight = Math.max(maxFlight, travel);
                        if (later.m_82554_(NatalSwordChoreography.dharmaCanopyFlightTip(
                                origin, direction, clock, index, seed + 1, 40.0D)) > 1.0E-6D) {
                            differentSeed++;
                        }
                    }
                    // Delays must spread more than 8 of their 0..12 range, and speeds more than
                    // 0.20 of their 0.30 range. More than 80 of the 112 slots must move when the
                    // seed changes by one.
                    helper.m_246336_(maxDelay - minDelay > 8.0D
                                    && maxSpeed - minSpeed > 0.20D
                                    && maxFlight - minFlight > 5.0D
                                    && differentSeed > 80,
                            "both seeded delays and different speeds produce genuine axial scattering, rather than one rigid translating ring");
                }
            }
        }
        pass(helper, "dharmaoriginalcanopykeepsbothringsandseededaxialflight");
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 360)
    public static void dharmaCanopyHitsBothRingsIndependentlyWhileTheMainBladeHitsOnce(GameTestHelper rawHelper)
            throws Exception {
        GameTestHelper helper = centeredDharmaFixture(rawHelper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, 44, "NatalV3Canopy");
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        data.setSpellTerrainDestructionEnabled(false);
        dharmaCaster(helper, player);
        // The player is shifted 2 blocks on x and z and given yaw −45.
        player.m_7678_(player.m_20185_() - 2.0D, player.m_20186_(), player.m_20189_() - 2.0D,
                -45.0F, player.m_146909_());

        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data),
                "the independent canopy accompanies a real player cast");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "the real main sword carrier exists");
        Vec3 origin = helper.m_177227_(Vec3.f_82478_);
        Vec3 axis = sword.chargeDirection();
        // The canopy is centered 5 blocks behind the cloud base tip along the axis.
        Vec3 canopyOrigin = sword.cloudBaseTip().m_82546_(axis.m_82490_(5.0D));
        double scale = NatalSwordArtRules.dharmaScale(0L, NatalSwordArtHandler.rankOf(player));
        double length = NatalSwordChoreography.dharmaLength(scale);
        dharmaSnapshot(sword).seed();
        // Single-element arrays let the tick lambda overwrite these values. 130 is the clock used
        // to place the probes before release.
        double[] launchClock = {130.0D};
        Vec3[] launchTip = {null};
        // main target sits on the sword's axis, 30 blocks above the fixture origin
        Vec3 target = sword.cloudBaseTip().m_82549_(axis.m_82490_(
                (origin.f_82480_ + 30.0D - sword.cloudBaseTip().f_82480_) / axis.f_82480_));
        Husk main = husk(helper, level, target.f_82479_ - origin.f_82479_, 29.0D,
                target.f_82481_ - origin.f_82481_);
        main.m_20242_(true);
        tank(main);
        // one probe per ring: slot 36 is on the inner ring, slot 96 on the outer ring
        int[] slots = {36, 96};
        Husk[] sides = new Husk[2];
        // Cleanup runs on any terminal outcome, so the sword and husks are removed even when a
        // check fails.
        dharmaCleanupOnTerminal(helper, () -> {
            sword.finish();
            discard(main, sides[0], sides[1]);
            cleanup(level, player);
        });
        for (int i = 0; i < sides.length; i++) {
            // Each probe sits 12 blocks along the axis past its slot's canopy tip.
            Vec3 point = NatalSwordChoreography.dharmaCanopyTip(canopyOrigin, axis, launchClock[0],
                    slots[i]).m_82549_(axis.m_82490_(12.0D));
            sides[i] = husk(helper, level, point.f_82479_ - origin.f_82479_,
                    point.f_82480_ - origin.f_82480_ - 1.74D, point.f_82481_ - origin.f_82481_);
            sides[i].m_20242_(true);
            tank(sides[i]);
            // no armor, so the probe's health loss equals the scaled companion damage
            sides[i].m_21051_(Attributes.f_22284_).m_22100_(0.0D);
        }

        float mainBefore = main.m_21223_();
        float[] afterHit = {mainBefore};
        float[] sideBefore = {sides[0].m_21223_(), sides[1].m_21223_()};
        boolean[] sideHit = new boolean[2];
        // The ledger is read through reflection. Renaming the private field makes this throw,
        // which the method declares.
        Field ledgerField = NatalSwordEntity.class.getDeclaredField("hitTable");
        ledgerField.setAccessible(true);
        Map<?, ?> ledger = (Map<?, ?>) ledgerField.get(sword);
        java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger flightSamples = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger overlapSamples = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicBoolean held = new java.util.concurrent.atomic.AtomicBoolean();
        double[] maxAdvance = {0.0D};
        helper.m_177423_(() -> {
            // Release happens at tick 66, after the charge has run since the cast began.
            if (ticks.incrementAndGet() == 66) {
                NatalSwordArtHandler.releaseDharma(player, sword.paidOpenerQi());
                helper.m_246336_(sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW,
                        "real release enters its brace");
                // These are read only after release. Later advance samples are measured from
                // launchTip.
                launchClock[0] = sword.stagePoints().get(9).f_82479_ + 64.0D;
                launchTip[0] = sword.stagePoints().get(6).m_82549_(axis.m_82490_(length * 0.5D));
            }
            NatalSwordEntity.Phase phase = sword.serverPhase();
            for (int side = 0; side < sides.length; side++) {
                net.minecraft.world.damagesource.DamageSource sideSource = sides[side].m_21225_();
                if (phase == NatalSwordEntity.Phase.DHARMA_CHARGE
                        || phase == NatalSwordEntity.Phase.DHARMA_PREVIEW) {
                    helper.m_246336_(sides[side].m_21223_() == sideBefore[side],
                            "gathering and brace do not hurt either ring probe");
                }
                // The damage check repeats on every tick after the first drop. A second hit would
                // change the total and fail it. The total must equal 0.08 × strike damage within
                // 0.01.
                if (sides[side].m_21223_() < sideBefore[side]) {
                    // Once sideHit is set, the source no longer has to match. The last damage
                    // source may change on later ticks.
                    helper.m_246336_(sideHit[side]
                                    || (sideSource != null
                                    && sideSource.m_276093_(SpellDamageSourceHelper.NATAL_SWORD_DAMAGE)
                                    && sideSource.m_7639_() == player
                                    && sideSource.m_7640_() == sword),
                            "the ring hit preserves its real player/carrier and natal_sword damage type: slot=" + slots[side]);
                    helper.m_246336_(Math.abs(sideBefore[side] - sides[side].m_21223_()
                                    - sword.strikeDamageForGameTest() * 0.08F) < 0.01F,
                            "each off-axis ring probe takes exactly one scaled companion hit: slot=" + slots[side]
                                    + ", damage=" + (sideBefore[side] - sides[side].m_21223_()));
                    helper.m_246336_(!ledger.containsKey(sides[side].m_20148_()),
                            "companion hits never consume the independent main-sword ledger");
                    sideHit[side] = true;
                }
            }
            if (phase == NatalSwordEntity.Phase.DHARMA_CHARGE
                    || phase == NatalSwordEntity.Phase.DHARMA_PREVIEW) {
                helper.m_246336_(main.m_21223_() == mainBefore,
                        "gathering and brace do not deal hidden main-path damage");
            }
            if (main.m_21223_() < mainBefore) {
                net.minecraft.world.damagesource.DamageSource source = main.m_21225_();
                // Only the first drop has its source checked. Its health is then recorded, and any
                // later loss fails the single-hit check.
                if (afterHit[0] == mainBefore) {
                    helper.m_246336_(source != null
                                    && source.m_276093_(SpellDamageSourceHelper.NATAL_SWORD_DAMAGE)
                                    && source.m_7640_() == sword && source.m_7639_() == player,
                            "only the actual main sword and player own the positive typed hit");
                    afterHit[0] = main.m_21223_();
                }
                helper.m_246336_(main.m_21223_() == afterHit[0],
                        "the main target is hit exactly once through the complete moving fade");
            }
            if (phase == NatalSwordEntity.Phase.DHARMA_FALL
                    || phase == NatalSwordEntity.Phase.DHARMA_HOLD) {
                Vec3 tip = sword.dharmaTipForGameTest();
                // Clamped at zero, so a tip still behind the launch tip counts as no advance.
                double advance = Math.max(0.0D, tip.m_82546_(launchTip[0]).m_82526_(axis));
                maxAdvance[0] = Math.max(maxAdvance[0], advance);
                // The main ray direction must match the frozen charge axis within 1e-8.
                helper.m_246336_(sword.rushDirection().m_82554_(axis) < 1.0E-8D,
                        "the real main ray never re-aims during visual scattering");
                for (int side = 0; side < sides.length; side++) {
                    Vec3 probePoint = sides[side].m_146892_();
                    Vec3 local = probePoint.m_82546_(origin);
                    double offAxis = probePoint.m_82546_(sword.cloudBaseTip()).m_82537_(axis).m_82553_();
                    helper.m_246336_(local.f_82479_ > 2.0D && local.f_82479_ < 61.0D
                                    && local.f_82481_ > 2.0D && local.f_82481_ < 61.0D
                                    && local.f_82480_ - sides[side].m_20192_() > 3.01D
                                    && local.f_82480_ < 93.0D,
                            "both stationary ring probes remain in the owned clear fixture: slot=" + slots[side] + ", point=" + local);
                    // The 0.5 margin beyond hit radius plus entity width keeps a ring hit from
                    // being explained by the main capsule.
                    helper.m_246336_(offAxis > NatalSwordArtRules.dharmaHitRadius(scale)
                                    + sides[side].m_20205_() + 0.5D,
                            "a positive ring probe cannot be reached by the main damage capsule");
                    // Velocity is cleared every tick so the probes stay where they were placed
                    // after any knockback.
                    sides[side].m_20256_(Vec3.f_82478_);
                    helper.m_246336_(!sides[side].m_5830_(),
                            "off-axis target is never placed in a suffocating block");
                    if (sideHit[side]) {
                        DharmaSwarmFlight swarm = sword.dharmaSwarmForGameTest();
                        DharmaSwarmPacket.Stop stop = swarm.terminal(slots[side]);
                        helper.m_246336_(stop != null && stop.kind() == 1
                                        && swarm.attemptedHits(slots[side]) == 1
                                        && swarm.landedHits(slots[side]) == 1
                                        && sides[side].m_20148_().equals(swarm.hitTarget(slots[side])),
                                "the corresponding physical slot owns exactly one hit and its immutable living terminal");
                    }
                }
                flightSamples.incrementAndGet();
                // After the first hit, the main target is moved onto the moving tip. This proves
                // the ledger blocks further hits for the rest of the flight.
                if (afterHit[0] < mainBefore) {
                    // The forced position must stay more than 3.01 above the floor.
                    helper.m_246336_(tip.f_82480_ - main.m_20192_()
                                    > origin.f_82480_ + 3.01D,
                            "forced main overlap stays above the floor through the entire cast");
                    // after the first hit, keep the main target overlapping the moving tip
                    main.m_20256_(Vec3.f_82478_);
                    main.m_7678_(tip.f_82479_, tip.f_82480_ - main.m_20192_(), tip.f_82481_,
                            0.0F, 0.0F);
                    overlapSamples.incrementAndGet();
                }
                if (phase == NatalSwordEntity.Phase.DHARMA_HOLD) {
                    held.set(true);
                    // Phase age 0 lets the hit land on the tick after the hold begins.
                    helper.m_246336_(sword.stagePoints().get(15).f_82479_ == 1.0D
                                    && (sword.phaseAgeForGameTest() == 0 || afterHit[0] < mainBefore),
                            "the real living main-path contact becomes a positive hit within at most one tick");
                }
            }
            // Final checks run once the sword is removed. They require more than 40 flight and
            // overlap samples and an advance beyond 25 blocks.
            if (sword.m_213877_()) {
                helper.m_246336_(held.get() && flightSamples.get() > 40
                                && overlapSamples.get() > 40
                                && maxAdvance[0] > 25.0D
                                && afterHit[0] < mainBefore && main.m_21223_() == afterHit[0]
                                && sideHit[0] && sideHit[1]
                                && sword.carvedBlocksForGameTest() == 0
                                && sword.endReason() == NatalSwordEntity.EndReason.DOCKED
                                && !NatalSwordBondService.isAway(player),
                        "both original rings deal one independent typed hit while the real main blade retains one hit, terrain-off and clean docking");
                pass(helper, "dharmacanopyhitsbothringsindependentlywhilethemainbladehitsonce");
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void dharmaAllOneHundredTwelveSlotsStopAtTheirFirstRealBlock(GameTestHelper helper) {
        SwarmFixture fixture = swarmFixture(helper, 50, false);
        // Covers x and z from 1 to 62, leaving the one-block edge untouched.
        for (int x = 1; x < 63; x++) {
            for (int z = 1; z < 63; z++) {
                // stone plane at relative y=40; its top face is at y=41
                helper.m_177245_(new net.minecraft.core.BlockPos(x, 40, z), Blocks.f_50069_);
            }
        }
        // The plane is reset to air on any terminal outcome.
        dharmaCleanupOnTerminal(helper, () -> {
            for (int blockX = 1; blockX < 63; blockX++) {
                for (int blockZ = 1; blockZ < 63; blockZ++) {
                    helper.m_177245_(new net.minecraft.core.BlockPos(blockX, 40, blockZ), Blocks.f_50016_);
                }
            }
        });
        java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        DharmaSwarmPacket.Stop[] first = new DharmaSwarmPacket.Stop[112];
        helper.m_177423_(() -> {
            int tick = ticks.incrementAndGet();
            fixture.terrain().beginTick();
            fixture.swarm().tick(fixture.level(), fixture.owner(), fixture.carrier(),
                    fixture.terrain(), tick * 2.0D, 100.0F);
            for (int i = 0; i < 112; i++) {
                DharmaSwarmPacket.Stop stop = fixture.swarm().terminal(i);
                if (stop != null) {
                    // The first terminal seen for each slot is stored. Every later tick must
                    // report an equal one.
                    if (first[i] == null) {
                        first[i] = stop;
                    }
                    helper.m_246336_(stop.equals(first[i]) && stop.index() == i && stop.kind() == 2,
                            "each physical slot publishes one immutable first block terminal: index=" + i + ", stop=" + stop);
                    // A stop 14 below the fixture origin is the stone top only when the origin
                    // sits at relative y55. Blocked slots must also record zero attempted and
                    // landed hits.
                    helper.m_246336_(Math.abs(stop.point().f_82480_ - fixture.origin().f_82480_ + 14.0D) < 1.0E-8D
                                    && fixture.swarm().tip(i).equals(stop.point())
                                    && fixture.swarm().attemptedHits(i) == 0
                                    && fixture.swarm().landedHits(i) == 0,
                            "each canopy tip stops on the actual y41 stone top without invisible damage or continued flight: " + stop);
                }
            }
            // By tick 40 every slot must have stopped, well within the 100-tick limit.
            if (tick == 40) {
                helper.m_246336_(fixture.swarm().size() == 112
                                && fixture.swarm().snapshot().size() == 112
                                && fixture.terrain().totalChanged() == 0,
                        "all 112 real collisions complete under terrain-off");
                for (int blockX = 1; blockX < 63; blockX++) {
                    for (int blockZ = 1; blockZ < 63; blockZ++) {
                        helper.m_246336_(helper.m_177232_(new net.minecraft.core.BlockPos(blockX, 40, blockZ))
                                        .m_60713_(Blocks.f_50069_),
                                "terrain-off keeps the entire owned plane");
                    }
                }
                DharmaSwarmPacket snapshot = fixture.swarm().packet(fixture.carrier());
                // The packet must name the carrier by both entity id and UUID and hold all 112
                // stops.
                helper.m_246336_(snapshot.entityId() == fixture.carrier().m_19879_()
                                && snapshot.entityUuid().equals(fixture.carrier().m_20148_())
                                && snapshot.stops().size() == 112,
                        "the real late-tracker snapshot carries every terminal and the exact cast identity");
                pass(helper, "dharmaallonehundredtwelveslotsstopattheirfirstrealblock");
            }
        });
    }

}
