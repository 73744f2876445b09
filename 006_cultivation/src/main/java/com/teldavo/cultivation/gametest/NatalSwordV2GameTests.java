package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordDockPose;
import com.teldavo.cultivation.cultivation.sword.NatalSwordSteering;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.NpcCombatChannelController;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * These tests call the sword geometry and rule functions with fixed inputs and spawn nothing, so
 * the structure template only gives each test a place to run.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NatalSwordV2GameTests {
    private static final String BATCH = "natalSwordV2Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String WIDE_TEMPLATE = "natal_dharma_wide_empty";
    private static final String TAG = "teldavo_gametest:natal_sword_v2_fixture";

    private static final String ART = Technique.NATAL_SWORD_ART.id();
    private static final long IMMORTAL_INSIGHT = 8000L;
    private static final long HIGH_INSIGHT = 600L;
    private static final long MID_INSIGHT = 100L;

    /**
     * This class only holds static tests, so it is never instantiated.
     */
    private NatalSwordV2GameTests() {}

    // ---- Anzahl nach Stufe 1–5 ----
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void bladeCountFollowsGradeOneToFive(GameTestHelper helper) {
        int[] expected = {1, 2, 3, 4, 5};
        for (ItemTier tier : ItemTier.values()) {
            // The expected array is indexed by ordinal, so ItemTier must list at most five
            // constants, in grade order; a sixth constant would throw here.
            helper.m_246336_(NatalSwordArtRules.bladeCount(tier) == expected[tier.ordinal()],
                    "blade count for " + tier + " must be " + expected[tier.ordinal()]
                    + " got " + NatalSwordArtRules.bladeCount(tier));
        }
        // Integer grades outside 1..5 must clamp rather than extrapolate, for example 99 gives 5
        // and -3 gives 1.
        helper.m_246336_(NatalSwordArtRules.bladeCount(99) == 5
                && NatalSwordArtRules.bladeCount(-3) == 1, "blade count clamps 1..5");
        pass(helper, "bladecountfollowsgradeonetofive");
    }

    // ---- Ruhefächer hinter dem Owner ----
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void dockFanIsBehindTheOwnerSymmetricAndWithinHardLimits(GameTestHelper helper) {
        Vec3 owner = new Vec3(100.0, 64.0, 100.0);
        for (float yaw : new float[] {0f, 90f, -135f, 37f}) {
            Vec3 f = NatalSwordChoreography.forward(yaw);
            Vec3 r = NatalSwordChoreography.right(yaw);
            // Only the dot product and the length of the forward vector are checked; the length of
            // the right vector is not.
            helper.m_246336_(Math.abs(f.m_82526_(r)) < 1e-6 && Math.abs(f.m_82553_() - 1.0) < 1e-6,
                    "forward/right orthonormal at yaw " + yaw);
            for (int count = 1; count <= 5; count++) {
                for (int i = 0; i < count; i++) {
                    Vec3 p = NatalSwordChoreography.dockPoint(owner, yaw, i, count, false)
                            .m_82546_(owner);
                    double along = p.m_82526_(f);
                    double lateral = p.m_82526_(r);
                    helper.m_246336_(along < -0.5, "dock point " + i + "/" + count
                            + " must be behind the owner (along=" + along + ")");
                    int d = NatalSwordChoreography.fanOrdinal(i);
                    // Blades sit 0.56 apart per fan ordinal; blade 3 has ordinal -2, so its
                    // lateral offset must be -1.12.
                    helper.m_246336_(Math.abs(lateral - d * 0.56) < 1e-6,
                            "lateral of blade " + i + " must be ordinal×spacing, got " + lateral);
                    // The vertical offset is relative to the owner's feet, so the allowed band is
                    // 0.6 to 1.35 above them.
                    helper.m_246336_(p.f_82480_ >= 0.6 && p.f_82480_ <= 1.35 + 1e-6,
                            "dock height in body range: " + p.f_82480_);
                }
            }
        }
        // Symmetrie der Auffächerung.
        helper.m_246336_(NatalSwordChoreography.fanOrdinal(0) == 0
                && NatalSwordChoreography.fanOrdinal(1) == -1
                && NatalSwordChoreography.fanOrdinal(2) == 1
                && NatalSwordChoreography.fanOrdinal(3) == -2
                && NatalSwordChoreography.fanOrdinal(4) == 2, "fan ordinals alternate 0,-1,+1,-2,+2");
        // Harte Grenzen: Spitzenhöhe, seitliche Projektion, Korridor und Federweg.
        helper.m_246336_(NatalSwordDockPose.highestTipAboveFeet() <= 2.05 + 1e-9,
                "sword tip must not rise above head +0.25 (got "
                        + NatalSwordDockPose.highestTipAboveFeet() + ")");
        // sin(8°) is about 0.139; 0.04 + 0.139 × 0.55 ≈ 0.117 must fit within the limit. The 0.55f
        // float is widened, so it is not exactly 0.55.
        helper.m_246336_(0.04 + Math.sin(Math.toRadians(8.0)) * 0.55f
                <= NatalSwordDockPose.mainLateralLimit() + 1e-9,
                "main blade lateral projection ≤ ±0.35");
        // At yaw 0 "behind" is toward -z, which is why the z coordinate is compared with owner z -
        // 1.5.
        Vec3 corridor = NatalSwordChoreography.corridorPoint(owner, 0f, 0);
        helper.m_246336_(corridor.f_82481_ < owner.f_82481_ - 1.5 && corridor.f_82480_ > owner.f_82480_ + 3.0,
                "corridor is behind and above (never through the owner)");
        // The target is 10 blocks from the owner, far beyond the 1.5 cap, so this input checks
        // that the offset is clamped.
        Vec3 spring = NatalSwordDockPose.spring(owner.m_82520_(10.0, 0.0, 0.0), owner, 0.35);
        helper.m_246336_(spring.m_82554_(owner) <= 1.5 + 1e-9, "spring offset clamps to 1.5");
        pass(helper, "dockfanisbehindtheownersymmetricandwithinhardlimits");
    }

    // ---- Ausfahrt fliegt, trifft durch, kehrt heim ----
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void sortiePathLeavesTheDockStrikesThroughAndReturnsHome(GameTestHelper helper) {
        Vec3 launch = new Vec3(0.0, 65.0, 0.0);
        Vec3 target = new Vec3(6.0, 65.5, 0.0);
        // dockNow is about 0.37 blocks from the launch point, so the tick 0 and tick 32 checks
        // below can tell the two points apart.
        Vec3 dockNow = new Vec3(0.2, 65.1, -0.3);
        Vec3 start = NatalSwordChoreography.sortiePoint(launch, target, dockNow, 1, 0);
        helper.m_246336_(start.m_82554_(launch) < 0.01, "tick 0 starts at the launch point");

        // Ende der Ausholbahn: 1,5 Blöcke hinter dem Ziel, entlang der Anflugrichtung.
        Vec3 strike = NatalSwordChoreography.sortiePoint(launch, target, dockNow, 1, 16.0);
        Vec3 overshoot = target.m_82549_(target.m_82546_(launch).m_82541_().m_82490_(1.5));
        helper.m_246336_(strike.m_82554_(overshoot) < 0.05,
                "end of the strike segment overshoots the target by 1"
                        + " along the approach direction: " + strike + " vs " + overshoot);
        // Letzte Tick ≈ Live-Docktreffpunkt.
        Vec3 home = NatalSwordChoreography.sortiePoint(launch, target, dockNow, 1, 32.0);
        helper.m_246336_(home.m_82554_(dockNow) < 0.05, "last tick returns to the live dock point: " + home);
        // Treffenfenster exakt dieses Segment.
        helper.m_246336_(!NatalSwordChoreography.sortieStrikes(0)
                        && NatalSwordChoreography.sortieStrikes(4)
                        && NatalSwordChoreography.sortieStrikes(16)
                        && !NatalSwordChoreography.sortieStrikes(32),
                "strike window is exactly the outward segment");

        // Durchflug: die Bewegungsbahn kommt am Ziel vorbei.
        double closest = Double.MAX_VALUE;
        // This loop uses side -1, so the pass-through is checked on the side opposite the other
        // checks.
        for (int t = 0; t <= 32; t++) {
            closest = Math.min(closest, NatalSwordChoreography
                    .sortiePoint(launch, target, dockNow, -1, t).m_82554_(target));
        }
        helper.m_246336_(closest < 0.6, "the sortie path passes within 0.6 of the target (closest "
                + closest + ")");

        // Zwischen aufeinanderfolgenden Ticks höchstens 40° Richtungswechsel und keine Umkehr;
        // nahezu ruhende Schritte werden übersprungen.
        for (int side = -1; side <= 1; side += 2) {
            // Ticks 5..28 keep tick - 1 ≥ 4 and tick + 1 ≤ 29, so the first and last few ticks
            // near launch and docking are not checked for smoothness.
            for (int tick = 5; tick < 29; tick++) {
                Vec3 a = NatalSwordChoreography.sortiePoint(launch, target, dockNow, side, tick)
                        .m_82546_(NatalSwordChoreography.sortiePoint(launch, target, dockNow, side, tick - 1));
                Vec3 b = NatalSwordChoreography.sortiePoint(launch, target, dockNow, side, tick + 1)
                        .m_82546_(NatalSwordChoreography.sortiePoint(launch, target, dockNow, side, tick));
                // A step shorter than 0.05 has no reliable direction, so a turn angle measured on
                // it would be noise.
                if (a.m_82553_() < 0.05 || b.m_82553_() < 0.05) {
                    continue;
                }
                double turn = NatalSwordSteering.turnAngleDeg(a, b);
                // The positive dot product rejects a reversal even if the measured angle were
                // within 40°.
                helper.m_246336_(turn <= 40.0 && a.m_82526_(b) > 0.0,
                        "sortie tick " + tick + " side " + side + " turns " + turn
                                + "° (no reversal allowed)");
            }
        }

        double maxOff = 0.0;
        Vec3 axis = target.m_82546_(launch).m_82541_();
        for (int tick = 16; tick <= 32; tick++) {
            Vec3 rel = NatalSwordChoreography.sortiePoint(launch, target, dockNow, 1, tick).m_82546_(launch);
            // This is the distance from the launch-to-target line (rel minus its projection on the
            // axis); requiring 1.5 means the return does not retrace the approach.
            maxOff = Math.max(maxOff, rel.m_82546_(axis.m_82490_(rel.m_82526_(axis))).m_82553_());
        }
        helper.m_246336_(maxOff >= 1.5, "the follow-through loop leaves the approach line (max offset "
                + maxOff + ")");
        pass(helper, "sortiepathleavesthedockstrikesthroughandreturnshome");
    }

    // ---- Sternenkreis über dem Boden, Splitflug ----
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void starRingKeepsRadiusStaysAboveGroundAndSplitFlightReachesItsPoint(GameTestHelper helper) {
        Vec3 owner = new Vec3(0.0, 70.0, 0.0);
        for (int tick = 0; tick < 120; tick += 7) {
            for (int i = 0; i < 5; i++) {
                // The arguments are yaw 20, five blades, and a surge that is active after tick 60.
                Vec3 p = NatalSwordChoreography.splitRingPoint(owner, 20f, tick, i, 5, tick > 60, 60);
                // The radius bound is measured from 1.08 above the feet, not from the feet.
                Vec3 center = owner.m_82520_(0.0, 1.08, 0.0);
                double r = p.m_82554_(center);
                helper.m_246336_(p.f_82480_ >= owner.f_82480_ + 0.6 - 1e-9,
                        "ring point never sinks below feet+0.6: " + p.f_82480_);
                helper.m_246336_(r <= 2.2 + 1e-6, "ring radius bounded: " + r);
            }
        }
        // Surge bremst nicht: Winkelfortschritt während der Stoßphase ist größer.
        double plain = NatalSwordChoreography.ringAngle(40, 0, 5, false, 0);
        // Both calls use tick 40 and blade 0; the only differences are the surge flag and a surge
        // tick of 20.
        double surged = NatalSwordChoreography.ringAngle(40, 0, 5, true, 20);
        helper.m_246336_(surged > plain, "surge speeds the ring up after the surge tick");

        Vec3 from = new Vec3(1.0, 71.0, 1.0);
        Vec3 targetPoint = new Vec3(9.0, 71.5, 4.0);
        Vec3 p0 = NatalSwordChoreography.splitFlightPoint(from, targetPoint, 0);
        // From and target are about 8.56 blocks apart; at tick 12 the flight must sit 3 blocks
        // past the target.
        Vec3 pEnd = NatalSwordChoreography.splitFlightPoint(from, targetPoint, 12);
        helper.m_246336_(p0.m_82554_(from) < 1e-6, "flight starts at the ring position");
        helper.m_246336_(pEnd.m_82554_(targetPoint) > 2.95 && pEnd.m_82554_(targetPoint) < 3.05,
                "flight ends 3 blocks beyond the frozen target point");
        double closest = Double.MAX_VALUE;
        for (int t = 0; t <= 12; t++) {
            closest = Math.min(closest,
                    NatalSwordChoreography.splitFlightPoint(from, targetPoint, t).m_82554_(targetPoint));
        }
        helper.m_246336_(closest < 0.75, "flight passes through the target point (closest "
                + closest + ")");
        pass(helper, "starringkeepsradiusstaysabovegroundandsplitflightreachesitspoint");
    }

    // ---- Käfig-Takte füllen 118 Ticks, Kollaps in Tick 110 ----
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void cageStagesTileOneHundredEighteenTicksAndCollapseBurstsAtTheSealTick(GameTestHelper helper) {
        int sum = 0;
        for (int s : NatalSwordArtRules.CAGE_STAGE_TICKS) {
            sum += s;
        }
        // Stage lengths 20, 20, 24, 24 and 30 give 118, matching the boundaries checked next.
        helper.m_246336_(sum == 118, "stage ticks sum to 118, got " + sum);
        helper.m_246336_(NatalSwordChoreography.cageStageOf(0) == 0
                        && NatalSwordChoreography.cageStageOf(19) == 0
                        && NatalSwordChoreography.cageStageOf(20) == 1
                        && NatalSwordChoreography.cageStageOf(39) == 1
                        && NatalSwordChoreography.cageStageOf(40) == 2
                        && NatalSwordChoreography.cageStageOf(63) == 2
                        && NatalSwordChoreography.cageStageOf(64) == 3
                        && NatalSwordChoreography.cageStageOf(87) == 3
                        && NatalSwordChoreography.cageStageOf(88) == 4
                        && NatalSwordChoreography.cageStageOf(117) == 4,
                "stage boundaries 20/40/64/88");
        // The last stage starts at 88, so its tick 22 is 110.
        helper.m_246336_(NatalSwordChoreography.cageBurstTick() == 110, "burst at stage-5 tick 22 (=110)");

        Vec3 owner = new Vec3(0.0, 70.0, 0.0);
        Vec3 anchor = new Vec3(8.0, 70.0, 0.0);
        for (int t = 0; t < 118; t++) {
            for (int i = 0; i < 4; i++) {
                Vec3 p = NatalSwordChoreography.cagePoint(owner, anchor, 0f, t, i, 4);
                helper.m_246336_(p.f_82480_ >= owner.f_82480_ + 0.6 - 1e-9,
                        "cage point stays above ground at tick " + t);
                helper.m_246336_(p.m_82554_(anchor) < 40.0,
                        "cage point stays near the fight at tick " + t);
            }
        }
        // Stufe 4 (Tick 80): echter horizontaler Ring um den Anker.
        Vec3 cagePoint = NatalSwordChoreography.cagePoint(owner, anchor, 0f, 80, 0, 4);
        double horizontal = Math.sqrt(Math.pow(cagePoint.f_82479_ - anchor.f_82479_, 2.0)
                + Math.pow(cagePoint.f_82481_ - anchor.f_82481_, 2.0));
        helper.m_246336_(Math.abs(horizontal - 3.4) < 0.05,
                "cage stage ring radius 3.4 around the anchor, got " + horizontal);
        // Tick 98 (Stufe 5): steigt 4,5 über den Anker, bevor der Fall einsetzt.
        Vec3 high = NatalSwordChoreography.cagePoint(owner, anchor, 0f, 98, 0, 4);
        // With anchor y = 70 the threshold is 75.6, which is 1.2 + 4.5 above the anchor minus 0.1
        // tolerance.
        helper.m_246336_(high.f_82480_ > anchor.f_82480_ + 1.2 + 4.5 - 0.1,
                "collapse stage rises 4.5 before pressing down, got " + high.f_82480_);
        pass(helper, "cagestagestileonehundredeighteenticksandcollapseburstsatthesealtick");
    }

    // ---- Himmelsklinge: Spitze bleibt, Achse bleibt, Schaden begrenzt ----
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void dharmaSkyGeometryKeepsTheTipAndBoundsTheDamage(GameTestHelper helper) {
        helper.m_246336_(NatalSwordArtRules.dharmaScale(0L, 0.0) == 6f
                && NatalSwordArtRules.dharmaScale(100L, 0.0) == 12f,
                "the existing charge economics stay 6..12");
        // These use exact double equality. The values follow 40 + 5.5 × (scale - 6): 6 gives 40,
        // 12 gives 73, 14 gives 84.
        helper.m_246336_(NatalSwordChoreography.dharmaLength(6.0) == 40.0
                && NatalSwordChoreography.dharmaLength(12.0) == 73.0
                && NatalSwordChoreography.dharmaLength(14.0) == 84.0,
                "40/73/84-block celestial blade lengths");
        helper.m_246336_(Math.abs(NatalSwordArtRules.dharmaDirectBase(100L) - 26f) < 1e-5f
                && NatalSwordArtRules.dharmaHitRadius(14.0) < 3.8,
                "the narrow damage tip and combined per-tick terrain budget remain bounded");

        Vec3 eye = new Vec3(0.0, 65.62, 0.0);
        Vec3 look = new Vec3(0.0, 0.0, 1.0);
        Vec3 tip = NatalSwordChoreography.dharmaChargeTip(eye, 0f);
        // At yaw 0 the tip is 34 above the eye and 18 ahead along +z.
        helper.m_246336_(tip.m_82554_(eye.m_82520_(0.0, 34.0, 18.0)) < 1e-8,
                "the tip emerges 34 blocks above the caster");
        // At tick 0 the tip starts exactly 24 higher and reaches the formed tip by tick 64; the
        // first comparison is exact.
        helper.m_246336_(NatalSwordChoreography.dharmaChargeTip(eye, 0f, 0.0).f_82480_
                        == tip.f_82480_ + 24.0
                        && NatalSwordChoreography.dharmaChargeTip(eye, 0f, 64.0).m_82554_(tip) < 1e-8,
                "the physical tip emerges down through 24 blocks of cloud over the full formation duration");

        Vec3 held = NatalSwordChoreography.dharmaHoldDir(look, 0f);
        // For a unit vector, y < -0.8 means it is pitched down by more than about 53°.
        helper.m_246336_(held.f_82480_ < -0.8 && held.f_82481_ > 0.4,
                "the blade already points down and forward");
        double previousLength = 0.0;
        for (int tick = 0; tick <= 64; tick++) {
            double sc = NatalSwordChoreography.dharmaGrowScale(tick, 12.0);
            double len = NatalSwordChoreography.dharmaLength(sc);
            Vec3 anchor = NatalSwordChoreography.dharmaHoldAnchor(eye, 0f, sc);
            // anchor + held × len must equal the fixed tip, so as the length grows the hilt moves
            // back while the tip stays put.
            helper.m_246336_(len >= previousLength
                            && anchor.m_82549_(held.m_82490_(len)).m_82554_(tip) < 1e-8,
                    "formation lengthens the hilt, never moves the leading tip (tick " + tick + ")");
            previousLength = len;
        }

        // Bei jeder Wachstumsstufe bleiben Spitze und Achse beim Freigeben und Abstützen unverändert.
        for (int grow : new int[] {0, 16, 32, 64}) {
            Vec3 releasedTip = NatalSwordChoreography.dharmaEmergingTip(tip, grow);
            Vec3 endpoint = releasedTip.m_82549_(held.m_82490_(64.0));
            NatalSwordChoreography.DharmaLaunch launch = NatalSwordChoreography
                    .dharmaLaunchAlongAxis(releasedTip, held, endpoint, 12.0);
            // 36.5 is half of the 73-block length at scale 12, so launch.start is the blade centre
            // and diveTip is its tip.
            Vec3 diveTip = launch.start().m_82549_(launch.rushDir()
                    .m_82490_(36.5));
            Vec3 origin = NatalSwordChoreography.dharmaRushOrigin(
                    launch.start(), launch.rushDir(), 1.2);
            // The rush origin is pulled 1.2 back along the axis, the same amount the brace may
            // recoil below.
            double limit = NatalSwordChoreography.dharmaRushLimit(
                    origin, launch.rushDir(), launch.endTip(), 12.0);
            // Origin plus (limit + 36.5) must reach the end tip, so the limit counts travel of the
            // centre rather than of the tip.
            Vec3 finish = origin.m_82549_(launch.rushDir().m_82490_(
                    limit + 36.5));
            helper.m_246336_(launch.chargeDir().m_82554_(held) < 1e-8
                            && launch.rushDir().m_82554_(held) < 1e-8,
                    "the entire direction, including the initial downward inclination, is unchanged at grow "
                            + grow);
            helper.m_246336_(diveTip.m_82554_(releasedTip) < 1e-8,
                    "release never raises or relocates the real tip");
            helper.m_246336_(finish.m_82554_(launch.endTip()) < 1e-8,
                    "the physical tip reaches its same-axis endpoint");
            for (int t = 0; t <= 64; t++) {
                Vec3 dir = NatalSwordChoreography.dharmaBraceDir(
                        launch.chargeDir(), launch.rushDir(), t);
                Vec3 center = NatalSwordChoreography.dharmaBraceCenter(
                        diveTip, launch.chargeDir(), launch.rushDir(), 12.0, 1.2, t);
                Vec3 actualTip = center.m_82549_(dir.m_82490_(36.5));
                // The 1.2 bound has a tiny epsilon for rounding; the direction itself must not
                // rotate at all.
                helper.m_246336_(dir.m_82554_(held) < 1e-8
                                && actualTip.m_82554_(diveTip) <= 1.20000001,
                        "brace only recoils along the original axis; it cannot rotate at tick " + t);
            }
        }

        // Kein Zurückspringen, höchstens 4 Blöcke pro Tick, mindestens 128 Blöcke Gesamtweg.
        double prev = 0.0;
        // At most 4 blocks per tick over 36 ticks gives at most 144, so reaching 128 needs an
        // average of at least about 3.56 per tick.
        for (int tick = 1; tick <= 36; tick++) {
            double travel = NatalSwordChoreography.dharmaRushDistance(tick);
            helper.m_246336_(travel >= prev && travel - prev <= 4.00000001,
                    "continuous bounded tip velocity");
            prev = travel;
        }
        helper.m_246336_(prev >= 128.0,
                "fixed-axis descent retains the bounded 128-block travel budget and legacy constant");
        // Players and NPCs must both treat this spell as chargeable with a windup, and a player's
        // charge starts at 25.
        helper.m_246336_(Spell.NATAL_SWORD_DHARMA.chargeable()
                        && NpcCombatChannelController.requiresWindup(Spell.NATAL_SWORD_DHARMA)
                        && PlayerChargeTimeline.initialBaseCharge(Spell.NATAL_SWORD_DHARMA) == 25L,
                "player/NPC charge admission stays shared");
        pass(helper, "dharmaskygeometrykeepsthetipandboundsthedamage");
    }
}
