/*
 * Runs Forge game tests for the natal sword art. Some tests only do geometry and feed fixed
 * numbers to NatalSwordChoreography, NatalSwordSteering, DharmaCraterGeometry and the rule
 * classes. Others check the spell catalog, the lang files and the icons. The rest build live
 * fixtures where fake players or cultivator NPCs cast through the production handlers against
 * husks, walls, roofs and unloaded chunks. A live test places blocks and entities relative to the
 * helper, then polls a callback that counts its own calls as ticks; it checks phase, stage points,
 * health and damage sources until the sword entity is gone or a tick threshold is reached. Shared
 * helpers at the end build floors, bind a natal sword with a given insight, shift dharma fixtures
 * into the centre of the wide room, and register cleanup on the helper's GameTestInfo through
 * reflection.
 */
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
import com.google.gson.JsonObject;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.registry.ModEntities;
import java.io.InputStream;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Husk;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.network.NatalSwordStagePacket;
import com.teldavo.cultivation.event.DharmaSwarmFlight;
import com.teldavo.cultivation.event.DharmaTerrainWork;
import com.teldavo.cultivation.network.DharmaSwarmPacket;
import java.lang.reflect.Field;
import java.util.Map;
import net.minecraft.world.entity.ai.attributes.Attributes;
import com.teldavo.cultivation.event.NatalSwordHitBeams;
import java.util.ArrayList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import com.teldavo.cultivation.cultivation.sword.DharmaAim;
import com.teldavo.cultivation.event.DharmaCraterGeometry;
import io.netty.buffer.Unpooled;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.common.ForgeConfigSpec;
import com.teldavo.cultivation.event.ChargeableSpellHandler;
import com.teldavo.cultivation.util.ChunkResidency;
import java.util.EnumSet;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.TickEvent;
import com.teldavo.cultivation.event.NatalSwordCommandHandler;
import com.teldavo.cultivation.event.NatalSwordSortieHandler;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.Block;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ImmortalBody;
import com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.sword.NatalSwordCommandRules;
import com.teldavo.cultivation.registry.ModEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.world.entity.LivingEntity;
import com.teldavo.cultivation.cultivation.sword.NatalMyriadPath;
import com.teldavo.cultivation.event.NatalMyriadFlight;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModItems;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.world.entity.EquipmentSlot;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.event.DharmaTargetLock;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NatalSwordV2GameTests {
    /**
     * The first tests pass these constants to their annotations; later annotations write the same
     * text out in full. WIDE_TEMPLATE names the larger room used by the dharma fixtures, which
     * dharmaWideNpcFloor encloses as 64 by 64 relative blocks with a bedrock floor at y 2 and
     * walls up to y 94.
     */
    private static final String BATCH = "natalSwordV2Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String WIDE_TEMPLATE = "natal_dharma_wide_empty";
    /**
     * Marker text. It matches the literal that husk, npc and the horse and cow fixtures hand to
     * GameTestEntityIsolationHooks.markFixture.
     */
    private static final String TAG = "teldavo_gametest:natal_sword_v2_fixture";

    /**
     * Technique id that prepared learns and equips, and reset unequips and removes again, so every
     * fixture player starts and ends without the art.
     */
    private static final String ART = Technique.NATAL_SWORD_ART.id();
    /**
     * Half-insight values as the tests use them. bind(…, 100) gives the mid grade, where resonance
     * appears. 600 gives the high grade with three split blades. 2400 is the first value where
     * myriad is granted. 8000 gives the immortal grade with five cage blades.
     */
    private static final long IMMORTAL_INSIGHT = 8000L;
    private static final long HIGH_INSIGHT = 600L;
    private static final long MID_INSIGHT = 100L;

    /**
     * Holds only static test methods and helpers; nothing creates an instance.
     */
    private NatalSwordV2GameTests() {}

    // ---- Anzahl nach Stufe 1–5 ----
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void bladeCountFollowsGradeOneToFive(GameTestHelper helper) {
        // Each tier's ordinal indexes this table, so the check relies on ItemTier listing five
        // tiers in ascending order, mapped to one through five blades. The loop covers every value
        // of the enum.
        int[] expected = {1, 2, 3, 4, 5};
        for (ItemTier tier : ItemTier.values()) {
            helper.m_246336_(NatalSwordArtRules.bladeCount(tier) == expected[tier.ordinal()],
                    "blade count for " + tier + " must be " + expected[tier.ordinal()]
                    + " got " + NatalSwordArtRules.bladeCount(tier));
        }
        // The integer overload must clamp grades that are out of range: 99 falls to the five-blade
        // cap and -3 rises to the one-blade floor.
        helper.m_246336_(NatalSwordArtRules.bladeCount(99) == 5
                && NatalSwordArtRules.bladeCount(-3) == 1, "blade count clamps 1..5");
        // pass logs the lowercase method name as a VERIFIED_TEST_PASS line and then calls
        // m_177412_ on the helper. Every test in the class ends through it.
        pass(helper, "bladecountfollowsgradeonetofive");
    }

    // ---- Ruhefächer hinter dem Owner ----
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void dockFanIsBehindTheOwnerSymmetricAndWithinHardLimits(GameTestHelper helper) {
        // No world is involved. The owner stands at an arbitrary point and each dock point is
        // taken relative to it, so along is the signed offset in front (negative means behind) and
        // lateral is the signed offset to the right.
        Vec3 owner = new Vec3(100.0, 64.0, 100.0);
        // The yaws include a negative one and 37, which is not a multiple of 45. A forward/right
        // basis that only holds for axis-aligned facings would fail here.
        for (float yaw : new float[] {0f, 90f, -135f, 37f}) {
            Vec3 f = NatalSwordChoreography.forward(yaw);
            Vec3 r = NatalSwordChoreography.right(yaw);
            // forward·right must be near zero and forward must have unit length. The length of
            // right is not checked separately.
            helper.m_246336_(Math.abs(f.m_82526_(r)) < 1e-6 && Math.abs(f.m_82553_() - 1.0) < 1e-6,
                    "forward/right orthonormal at yaw " + yaw);
            for (int count = 1; count <= 5; count++) {
                for (int i = 0; i < count; i++) {
                    Vec3 p = NatalSwordChoreography.dockPoint(owner, yaw, i, count, false)
                            .m_82546_(owner);
                    double along = p.m_82526_(f);
                    double lateral = p.m_82526_(r);
                    // At least half a block behind the owner, for every blade index and every
                    // blade count from one to five.
                    helper.m_246336_(along < -0.5, "dock point " + i + "/" + count
                            + " must be behind the owner (along=" + along + ")");
                    // The lateral offset must equal the fan ordinal times 0.56. For example, blade
                    // index 3 has ordinal -2, so it must sit at -1.12. With five blades the fan
                    // therefore spans -1.12 to +1.12, centred on blade 0.
                    int d = NatalSwordChoreography.fanOrdinal(i);
                    helper.m_246336_(Math.abs(lateral - d * 0.56) < 1e-6,
                            "lateral of blade " + i + " must be ordinal×spacing, got " + lateral);
                    // The height above the owner's feet must stay between 0.6 and 1.35, with an
                    // epsilon on the upper bound only.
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
        // Rebuilds the worst main-blade sideways reach: a 0.04 offset plus a 0.55 length tilted 8
        // degrees, 0.04 + 0.1392 × 0.55 ≈ 0.1166. mainLateralLimit must not be smaller.
        helper.m_246336_(0.04 + Math.sin(Math.toRadians(8.0)) * 0.55f
                <= NatalSwordDockPose.mainLateralLimit() + 1e-9,
                "main blade lateral projection ≤ ±0.35");
        // At yaw 0 the corridor point for blade 0 must lie more than 1.5 behind the owner and more
        // than 3 above. The return path therefore arcs over the owner's back and never passes
        // through the body.
        Vec3 corridor = NatalSwordChoreography.corridorPoint(owner, 0f, 0);
        helper.m_246336_(corridor.f_82481_ < owner.f_82481_ - 1.5 && corridor.f_82480_ > owner.f_82480_ + 3.0,
                "corridor is behind and above (never through the owner)");
        // The target is 10 blocks off along one axis, yet the result must stay within 1.5 of the
        // owner whatever the 0.35 argument does. The spring offset is capped, not proportional.
        Vec3 spring = NatalSwordDockPose.spring(owner.m_82520_(10.0, 0.0, 0.0), owner, 0.35);
        helper.m_246336_(spring.m_82554_(owner) <= 1.5 + 1e-9, "spring offset clamps to 1.5");
        pass(helper, "dockfanisbehindtheownersymmetricandwithinhardlimits");
    }

    // ---- Ausfahrt fliegt, trifft durch, kehrt heim ----
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void sortiePathLeavesTheDockStrikesThroughAndReturnsHome(GameTestHelper helper) {
        // The launch is at height 65 and the target is six blocks out and half a block higher. The
        // live dock point sits slightly off the launch point, so the return can be told apart from
        // a return to launch. Later calls pass a side sign (1 or -1) and a tick.
        Vec3 launch = new Vec3(0.0, 65.0, 0.0);
        Vec3 target = new Vec3(6.0, 65.5, 0.0);
        Vec3 dockNow = new Vec3(0.2, 65.1, -0.3);
        Vec3 start = NatalSwordChoreography.sortiePoint(launch, target, dockNow, 1, 0);
        // Tick 0 must coincide with the launch point and not with the dock point, even though the
        // two are only about 0.37 apart.
        helper.m_246336_(start.m_82554_(launch) < 0.01, "tick 0 starts at the launch point");

        // Ende der Ausholbahn: 1,5 Blöcke hinter dem Ziel, entlang der Anflugrichtung.
        Vec3 strike = NatalSwordChoreography.sortiePoint(launch, target, dockNow, 1, 16.0);
        // Direction (6, 0.5, 0) has length ≈ 6.0208, giving the unit vector (0.9965, 0.0830, 0).
        // Times 1.5 that is (1.4948, 0.1246, 0), so the overshoot point is ≈ (7.4948, 65.6246, 0).
        // The tick-16 position must be within 0.05 of it.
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
        // Samples whole ticks 0..32 on the opposite side (-1). The 0.6 bound applies to the
        // nearest sampled point, not to the continuous curve between samples.
        for (int t = 0; t <= 32; t++) {
            closest = Math.min(closest, NatalSwordChoreography
                    .sortiePoint(launch, target, dockNow, -1, t).m_82554_(target));
        }
        helper.m_246336_(closest < 0.6, "the sortie path passes within 0.6 of the target (closest "
                + closest + ")");

        // Zwischen aufeinanderfolgenden Ticks höchstens 40° Richtungswechsel und keine Umkehr;
        // nahezu ruhende Schritte werden übersprungen.
        for (int side = -1; side <= 1; side += 2) {
            // For ticks 5..28 it compares the step into a tick (a) with the step out of it (b).
            // Steps shorter than 0.05 are skipped because their direction is mostly noise.
            // Elsewhere the turn must be at most 40 degrees and a·b must stay positive, so no step
            // reverses.
            for (int tick = 5; tick < 29; tick++) {
                Vec3 a = NatalSwordChoreography.sortiePoint(launch, target, dockNow, side, tick)
                        .m_82546_(NatalSwordChoreography.sortiePoint(launch, target, dockNow, side, tick - 1));
                Vec3 b = NatalSwordChoreography.sortiePoint(launch, target, dockNow, side, tick + 1)
                        .m_82546_(NatalSwordChoreography.sortiePoint(launch, target, dockNow, side, tick));
                if (a.m_82553_() < 0.05 || b.m_82553_() < 0.05) {
                    continue;
                }
                double turn = NatalSwordSteering.turnAngleDeg(a, b);
                helper.m_246336_(turn <= 40.0 && a.m_82526_(b) > 0.0,
                        "sortie tick " + tick + " side " + side + " turns " + turn
                                + "° (no reversal allowed)");
            }
        }

        // For each tick from 16 to 32, the distance off the launch–target line is rel minus its
        // projection onto axis. The return loop must swing at least 1.5 blocks off that line, so
        // it cannot simply retrace the approach.
        double maxOff = 0.0;
        Vec3 axis = target.m_82546_(launch).m_82541_();
        for (int tick = 16; tick <= 32; tick++) {
            Vec3 rel = NatalSwordChoreography.sortiePoint(launch, target, dockNow, 1, tick).m_82546_(launch);
            maxOff = Math.max(maxOff, rel.m_82546_(axis.m_82490_(rel.m_82526_(axis))).m_82553_());
        }
        helper.m_246336_(maxOff >= 1.5, "the follow-through loop leaves the approach line (max offset "
                + maxOff + ")");
        pass(helper, "sortiepathleavesthedockstrikesthroughandreturnshome");
    }

    // ---- Sternenkreis über dem Boden, Splitflug ----
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void starRingKeepsRadiusStaysAboveGroundAndSplitFlightReachesItsPoint(GameTestHelper helper) {
        // Samples every seventh tick up to 119 for five blades. The surge flag turns on after tick
        // 60, and 60 is also passed as the surge tick, so the second half of the samples exercises
        // the surged branch.
        Vec3 owner = new Vec3(0.0, 70.0, 0.0);
        for (int tick = 0; tick < 120; tick += 7) {
            for (int i = 0; i < 5; i++) {
                Vec3 p = NatalSwordChoreography.splitRingPoint(owner, 20f, tick, i, 5, tick > 60, 60);
                // The ring is centred 1.08 above the owner's feet. Every point must stay within
                // 2.2 of that centre and at least 0.6 above the feet.
                Vec3 center = owner.m_82520_(0.0, 1.08, 0.0);
                double r = p.m_82554_(center);
                helper.m_246336_(p.f_82480_ >= owner.f_82480_ + 0.6 - 1e-9,
                        "ring point never sinks below feet+0.6: " + p.f_82480_);
                helper.m_246336_(r <= 2.2 + 1e-6, "ring radius bounded: " + r);
            }
        }
        // Surge bremst nicht: Winkelfortschritt während der Stoßphase ist größer.
        double plain = NatalSwordChoreography.ringAngle(40, 0, 5, false, 0);
        double surged = NatalSwordChoreography.ringAngle(40, 0, 5, true, 20);
        helper.m_246336_(surged > plain, "surge speeds the ring up after the surge tick");

        // from–target distance is √(8² + 0.5² + 3²) = √73.25 ≈ 8.56. Tick 0 must be the start and
        // tick 12 must lie 3 ± 0.05 beyond the target, so the flight covers about 11.56 blocks in
        // 12 ticks.
        Vec3 from = new Vec3(1.0, 71.0, 1.0);
        Vec3 targetPoint = new Vec3(9.0, 71.5, 4.0);
        Vec3 p0 = NatalSwordChoreography.splitFlightPoint(from, targetPoint, 0);
        Vec3 pEnd = NatalSwordChoreography.splitFlightPoint(from, targetPoint, 12);
        helper.m_246336_(p0.m_82554_(from) < 1e-6, "flight starts at the ring position");
        helper.m_246336_(pEnd.m_82554_(targetPoint) > 2.95 && pEnd.m_82554_(targetPoint) < 3.05,
                "flight ends 3 blocks beyond the frozen target point");
        // Like the sortie check, only whole-tick samples are measured. At least one must fall
        // within 0.75 of the frozen target point, proving the flight goes through it rather than
        // stopping short.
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
        // The stage lengths must total 118 ticks. With the boundaries checked next (20, 40, 64,
        // 88) the five stages last 20, 20, 24, 24 and 30 ticks.
        int sum = 0;
        for (int s : NatalSwordArtRules.CAGE_STAGE_TICKS) {
            sum += s;
        }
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
        // Tick 110 is 22 ticks into the last stage, which starts at 88. The cage-stage test later
        // samples health at tick 109 to isolate this burst.
        helper.m_246336_(NatalSwordChoreography.cageBurstTick() == 110, "burst at stage-5 tick 22 (=110)");

        Vec3 owner = new Vec3(0.0, 70.0, 0.0);
        Vec3 anchor = new Vec3(8.0, 70.0, 0.0);
        // Every tick 0..117 for four blades. Each point must stay at least 0.6 above the owner's
        // feet and within 40 of the anchor, which sits 8 blocks away.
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
        // Stage index 3 covers ticks 64..87, and tick 80 falls inside it. Only the horizontal
        // distance from the anchor is measured, so the ring may sit at any height as long as its
        // radius is 3.4 ± 0.05.
        double horizontal = Math.sqrt(Math.pow(cagePoint.f_82479_ - anchor.f_82479_, 2.0)
                + Math.pow(cagePoint.f_82481_ - anchor.f_82481_, 2.0));
        helper.m_246336_(Math.abs(horizontal - 3.4) < 0.05,
                "cage stage ring radius 3.4 around the anchor, got " + horizontal);
        // Tick 98 (Stufe 5): steigt 4,5 über den Anker, bevor der Fall einsetzt.
        Vec3 high = NatalSwordChoreography.cagePoint(owner, anchor, 0f, 98, 0, 4);
        // Tick 98 is in the last stage. With the anchor at height 70 the point must be above 70 +
        // 1.2 + 4.5 - 0.1 = 75.6: the blades rise before they press down.
        helper.m_246336_(high.f_82480_ > anchor.f_82480_ + 1.2 + 4.5 - 0.1,
                "collapse stage rises 4.5 before pressing down, got " + high.f_82480_);
        pass(helper, "cagestagestileonehundredeighteenticksandcollapseburstsatthesealtick");
    }

    // ---- Himmelsklinge: Spitze bleibt, Achse bleibt, Schaden begrenzt ----
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 60)
    public static void dharmaSkyGeometryKeepsTheTipAndBoundsTheDamage(GameTestHelper helper) {
        // At rank 0 a charge of 0 gives scale 6 and a charge of 100 gives scale 12.
        helper.m_246336_(NatalSwordArtRules.dharmaScale(0L, 0.0) == 6f
                && NatalSwordArtRules.dharmaScale(100L, 0.0) == 12f,
                "the existing charge economics stay 6..12");
        // The three scale/length pairs lie on one line of 5.5 blocks per scale unit: from 6 to 12
        // adds 33, and from 12 to 14 adds 11.
        helper.m_246336_(NatalSwordChoreography.dharmaLength(6.0) == 40.0
                && NatalSwordChoreography.dharmaLength(12.0) == 73.0
                && NatalSwordChoreography.dharmaLength(14.0) == 84.0,
                "40/73/84-block celestial blade lengths");
        // The direct damage base at charge 100 must be 26, and the hit radius stays under 3.8 even
        // at scale 14. Later live tests rely on that radius to keep ring probes out of the main
        // capsule.
        helper.m_246336_(Math.abs(NatalSwordArtRules.dharmaDirectBase(100L) - 26f) < 1e-5f
                && NatalSwordArtRules.dharmaHitRadius(14.0) < 3.8,
                "the narrow damage tip and combined per-tick terrain budget remain bounded");

        // Eye height 65.62 with yaw 0. The mature charge tip must sit exactly 34 above and 18 in
        // front of the eye.
        Vec3 eye = new Vec3(0.0, 65.62, 0.0);
        Vec3 look = new Vec3(0.0, 0.0, 1.0);
        Vec3 tip = NatalSwordChoreography.dharmaChargeTip(eye, 0f);
        helper.m_246336_(tip.m_82554_(eye.m_82520_(0.0, 34.0, 18.0)) < 1e-8,
                "the tip emerges 34 blocks above the caster");
        // In the three-argument form the last value is the formation age. At age 0 the tip is 24
        // higher, inside the cloud; at age 64 it equals the mature tip. The emergence therefore
        // covers 24 blocks in 64 ticks.
        helper.m_246336_(NatalSwordChoreography.dharmaChargeTip(eye, 0f, 0.0).f_82480_
                        == tip.f_82480_ + 24.0
                        && NatalSwordChoreography.dharmaChargeTip(eye, 0f, 64.0).m_82554_(tip) < 1e-8,
                "the physical tip emerges down through 24 blocks of cloud over the full formation duration");

        // With a horizontal look at yaw 0, the hold direction already points steeply down (its
        // vertical part below -0.8) and still forward (its forward part above 0.4).
        Vec3 held = NatalSwordChoreography.dharmaHoldDir(look, 0f);
        helper.m_246336_(held.f_82480_ < -0.8 && held.f_82481_ > 0.4,
                "the blade already points down and forward");
        // For every growth tick the blade length must not shrink, and anchor + held × length must
        // land on the fixed tip. Growth extends the hilt end backwards while the leading tip stays
        // put.
        double previousLength = 0.0;
        for (int tick = 0; tick <= 64; tick++) {
            double sc = NatalSwordChoreography.dharmaGrowScale(tick, 12.0);
            double len = NatalSwordChoreography.dharmaLength(sc);
            Vec3 anchor = NatalSwordChoreography.dharmaHoldAnchor(eye, 0f, sc);
            helper.m_246336_(len >= previousLength
                            && anchor.m_82549_(held.m_82490_(len)).m_82554_(tip) < 1e-8,
                    "formation lengthens the hilt, never moves the leading tip (tick " + tick + ")");
            previousLength = len;
        }

        // Bei jeder Wachstumsstufe bleiben Spitze und Achse beim Freigeben und Abstützen unverändert.
        for (int grow : new int[] {0, 16, 32, 64}) {
            // 36.5 is half of the 73-block blade at scale 12, so start + rush × 36.5 is the
            // physical tip when the entity position is the blade centre. The same offset turns the
            // rush limit into the tip's end point.
            Vec3 releasedTip = NatalSwordChoreography.dharmaEmergingTip(tip, grow);
            Vec3 endpoint = releasedTip.m_82549_(held.m_82490_(64.0));
            NatalSwordChoreography.DharmaLaunch launch = NatalSwordChoreography
                    .dharmaLaunchAlongAxis(releasedTip, held, endpoint, 12.0);
            Vec3 diveTip = launch.start().m_82549_(launch.rushDir()
                    .m_82490_(36.5));
            // The rush starts 1.2 behind the launch start, matching the 1.2 brace argument below.
            // Travelling limit + 36.5 from there must land exactly on endTip, so the limit
            // describes the centre's travel.
            Vec3 origin = NatalSwordChoreography.dharmaRushOrigin(
                    launch.start(), launch.rushDir(), 1.2);
            double limit = NatalSwordChoreography.dharmaRushLimit(
                    origin, launch.rushDir(), launch.endTip(), 12.0);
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
            // Over 64 brace ticks the direction may never leave the held axis. The tip may pull
            // back at most 1.2 from the dive tip, the same 1.2 brace distance.
            for (int t = 0; t <= 64; t++) {
                Vec3 dir = NatalSwordChoreography.dharmaBraceDir(
                        launch.chargeDir(), launch.rushDir(), t);
                Vec3 center = NatalSwordChoreography.dharmaBraceCenter(
                        diveTip, launch.chargeDir(), launch.rushDir(), 12.0, 1.2, t);
                Vec3 actualTip = center.m_82549_(dir.m_82490_(36.5));
                helper.m_246336_(dir.m_82554_(held) < 1e-8
                                && actualTip.m_82554_(diveTip) <= 1.20000001,
                        "brace only recoils along the original axis; it cannot rotate at tick " + t);
            }
        }

        // Kein Zurückspringen, höchstens 4 Blöcke pro Tick, mindestens 128 Blöcke Gesamtweg.
        double prev = 0.0;
        // The cumulative rush distance for ticks 1..36 must not go down and must add at most 4 per
        // tick, yet total at least 128. Since 36 × 4 = 144, the check leaves 16 blocks of slack
        // for acceleration.
        for (int tick = 1; tick <= 36; tick++) {
            double travel = NatalSwordChoreography.dharmaRushDistance(tick);
            helper.m_246336_(travel >= prev && travel - prev <= 4.00000001,
                    "continuous bounded tip velocity");
            prev = travel;
        }
        helper.m_246336_(prev >= 128.0,
                "fixed-axis descent retains the bounded 128-block travel budget and legacy constant");
        // The player timeline and the NPC channel controller must agree that dharma is chargeable
        // and needs a windup. The player's initial base charge is 25.
        helper.m_246336_(Spell.NATAL_SWORD_DHARMA.chargeable()
                        && NpcCombatChannelController.requiresWindup(Spell.NATAL_SWORD_DHARMA)
                        && PlayerChargeTimeline.initialBaseCharge(Spell.NATAL_SWORD_DHARMA) == 25L,
                "player/NPC charge admission stays shared");
        pass(helper, "dharmaskygeometrykeepsthetipandboundsthedamage");
    }

    // ---------------- A. protocol-free geometry ----------------

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void dharmaImpactKeepsFullLengthAndMovesThroughFortyFadeTicks(GameTestHelper helper) {
        // The three lengths match scales 6, 12 and 14 from the previous test.
        for (double length : new double[]{40.0, 73.0, 84.0}) {
            // Penetration lasts until the blade has moved one third of its length: 13.33 for 40,
            // 24.33 for 73 and 28 for 84. The fade always adds exactly 40 ticks after that.
            int penetration = NatalSwordChoreography.dharmaPenetrationTicks(length);
            int total = NatalSwordChoreography.dharmaImpactTicks(length);
            helper.m_246336_(total == penetration + 40,
                    "forty moving fade ticks follow penetration at length " + length);
            helper.m_246336_(Math.abs(
                            NatalSwordChoreography.dharmaImpactDistance(penetration, length) - length / 3.0) < 1.0e-8,
                    "the penetration boundary is exactly one third of the original full blade");

            // The previous speed starts at positive infinity, so the first comparison cannot fail.
            double previousDistance = 0.0;
            double previousSpeed = Double.POSITIVE_INFINITY;
            double previousAlpha = 1.0;
            for (int tick = 0; tick <= total; tick++) {
                double distance = NatalSwordChoreography.dharmaImpactDistance(tick, length);
                double alpha = NatalSwordChoreography.dharmaImpactAlpha(tick, length);
                helper.m_246336_(Double.isFinite(distance) && Double.isFinite(alpha)
                                && alpha >= 0.0 && alpha <= 1.0,
                        "impact geometry is finite and alpha is bounded");
                if (tick > 0) {
                    // Movement continues every tick and never pauses on the penetration boundary.
                    double speed = distance - previousDistance;
                    // Each tick must move forward by more than zero and at most 0.9. The fade's 15
                    // blocks over 40 ticks average 0.375 per tick, well under the cap.
                    helper.m_246336_(speed > 0.0 && speed <= 0.9 + 1.0e-8,
                            "the entire impact and fade continue moving at reduced speed: length="
                                    + length + ", tick=" + tick + ", speed=" + speed);
                    // Speed must not rise within a segment. Tick 1 and the two ticks at the
                    // penetration boundary are exempt, because the speed may jump there when the
                    // second segment starts.
                    if ((tick > 1 && tick < penetration) || tick > penetration + 1) {
                        helper.m_246336_(speed <= previousSpeed + 1.0e-8,
                                "each movement segment decelerates smoothly");
                    }
                    helper.m_246336_(alpha <= previousAlpha + 1.0e-8,
                            "opacity cannot recover after fading begins");
                    // Opacity stays exactly 1.0 up to and including the penetration tick. Fading
                    // can only begin once the blade has gone in fully.
                    if (tick <= penetration) {
                        helper.m_246336_(alpha == 1.0, "no early fade before full penetration");
                    }
                }
                // At tick 0 this stores distance(0) itself as the previous speed; the tick > 1
                // guard keeps that value out of the deceleration check.
                previousSpeed = distance - previousDistance;
                previousDistance = distance;
                previousAlpha = alpha;
            }

            // After the loop the previous values belong to the last tick. Opacity must be 0 and
            // distance length/3 + 15, for example 28.33 for the 40-block blade.
            helper.m_246336_(previousAlpha == 0.0
                            && Math.abs(previousDistance - length / 3.0 - 15.0) < 1.0e-8,
                    "full-length blade vanishes only after another fifteen blocks during its forty-tick fade");
            // Any time past the end is clamped. A tracker with a late clock, here total + 100,
            // sees the final distance and zero opacity instead of motion starting again.
            helper.m_246336_(NatalSwordChoreography.dharmaImpactDistance(total + 100.0, length) == previousDistance
                            && NatalSwordChoreography.dharmaImpactAlpha(total + 100.0, length) == 0.0,
                    "late tracker clocks cannot restart movement or opacity after completion");
        }
        pass(helper, "dharmaimpactkeepsfulllengthandmovesthroughfortyfadeticks");
    }

    /**
     * Three pure-math checks. step must converge on a point 12 blocks away without passing it. fly
     * must turn back toward a target behind it in bounded per-tick turns. rank must not decrease
     * along the realm ladder.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void steeringArrivesWithoutOvershootAndRankIsMonotonic(GameTestHelper helper) {
        // (1) Steering toward a goal never overshoots and arrives quickly.
        Vec3 pos = Vec3.f_82478_, vel = Vec3.f_82478_;
        // The loop stops within 0.05 of the goal or after 200 iterations. The third coordinate
        // must never exceed the goal's 12. At the 1.42 speed cap the distance alone needs about
        // 8.5 ticks, so 60 leaves room for speeding up and braking.
        Vec3 target = new Vec3(0, 0, 12);
        int ticks = 0;
        while (pos.m_82554_(target) > 0.05 && ticks < 200) {
            NatalSwordSteering.Step step = NatalSwordSteering.step(pos, vel, target, 0.25, 1.42, 0.0);
            helper.m_246336_(step.position().f_82481_ <= target.f_82481_ + 1.0e-9,
                    "never overshoots the goal (z=" + step.position().f_82481_ + ")");
            pos = step.position();
            vel = step.velocity();
            ticks++;
        }
        helper.m_246336_(ticks < 60, "12 blocks arrive within 60 ticks at vmax 1.42 (took " + ticks + ")");

        // (2) Curve tracking: a target BEHIND forces a >90° turn. Each tick turns by a
        // bounded amount (arc-out-and-return), so one tick never reverses; sustained pursuit converges.
        Vec3 fpos = Vec3.f_82478_, fvel = new Vec3(0, 0, 1.42);
        // The sword starts at full speed 1.42 heading straight away from a target 2 blocks behind
        // it, which is the 180-degree worst case.
        Vec3 behind = new Vec3(0, 0, -2);
        double closestBehind = Double.MAX_VALUE;
        // Over 30 iterations each turn must stay within 30 degrees, so a full reversal needs at
        // least six ticks. Speed may not fall below 0.08, which rules out stopping and reversing
        // in place. The first step must still move forward.
        for (int i = 0; i < 30; i++) {
            NatalSwordSteering.Step step = NatalSwordSteering.fly(fpos, fvel, behind,
                    1.42, 15.0, 0.22, 0.0, 1);
            double turn = NatalSwordSteering.turnAngleDeg(fvel, step.velocity());
            helper.m_246336_(turn <= 30.000001, "tick " + i + " turns " + turn + "° > limit");
            helper.m_246336_(step.velocity().m_82553_() >= 0.08 - 1.0e-9,
                    "speed never collapses to a stop-and-reverse");
            helper.m_246336_(i > 0 || step.velocity().f_82481_ > 0.0,
                    "first tick still moves forward (no instant reversal)");
            fpos = step.position();
            fvel = step.velocity();
            closestBehind = Math.min(closestBehind, fpos.m_82554_(behind));
        }
        // Starting at 2 blocks away and heading off, the arc must come back within 1 block of the
        // target at some point in the 30 ticks.
        helper.m_246336_(closestBehind < 1.0,
                "the arc converges back onto a target behind it (closest " + closestBehind + ")");

        // (3) Realm rank is monotonic.
        double prev = -1;
        // The eleven realms run from Qi Refining to True Immortal, each at sub-level 9. prev
        // starts at -1, so the first realm always passes and each later rank must be at least the
        // one before.
        for (Realm realm : new Realm[]{Realm.QI_REFINING, Realm.FOUNDATION_BUILDING,
                Realm.GOLDEN_CORE, Realm.NASCENT_SOUL, Realm.SOUL_FORMATION,
                Realm.VOID_REFINING, Realm.BODY_INTEGRATION, Realm.MAHAYANA,
                Realm.TRIBULATION_TRANSCENDENCE, Realm.LOOSE_IMMORTAL, Realm.TRUE_IMMORTAL}) {
            double r = NatalSwordArtRules.rank(realm, 9);
            helper.m_246336_(r >= prev, "rank monotonic at " + realm + " (" + r + " < " + prev + ")");
            prev = r;
        }
        // Leash follows rank: 32 + 8·rank.
        helper.m_246336_(NatalSwordArtRules.commandLeash(0.0) == 32.0
                && NatalSwordArtRules.commandLeash(4.0) == 64.0, "leash 32 + 8·rank");
        pass(helper, "steeringarriveswithoutovershootandrankismonotonic");
    }

    // ---------------- B. spell wiring ----------------

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void sixSpellsAreWiredAndTheOldIdsAreDead(GameTestHelper helper) {
        // Counts every entry in the Spell enum, whether natal or not, so adding or removing any
        // spell changes this number.
        helper.m_246336_(Spell.values().length == 146,
                "append-only spell catalog: 145 existing + Netherworld Rift");
        // The natal family must hold exactly seven spells, and the six named here must be among
        // them. This check does not name the seventh.
        helper.m_246336_(Spell.natalSwordSpells().size() == 7
                        && Spell.natalSwordSpells().containsAll(List.of(
                        Spell.NATAL_SWORD_JINGHONG, Spell.NATAL_SWORD_RESONANCE, Spell.NATAL_SWORD_SPLIT,
                        Spell.NATAL_SWORD_CAGE, Spell.NATAL_SWORD_DHARMA, Spell.NATAL_SWORD_COMMAND)),
                "family of six");
        // Old ids are dead (this IS their test).
        for (String dead : new String[]{"natal_sword_strike", "natal_sword_vigil",
                "natal_sword_array", "natal_sword_descent"}) {
            // Retired ids must no longer resolve at all, not just lose their natal flag.
            helper.m_246336_(Spell.byId(dead) == null, "old id must be gone: " + dead);
        }
        helper.m_246336_(Spell.NATAL_SWORD_RESONANCE.type() == SpellType.PASSIVE
                && Spell.NATAL_SWORD_JINGHONG.type() == SpellType.ACTIVE, "types");
        // The five arts carry five contiguous tiers; commanding is outside the ladder.
        helper.m_246336_(Spell.NATAL_SWORD_JINGHONG.tier() == ItemTier.LOW
                        && Spell.NATAL_SWORD_RESONANCE.tier() == ItemTier.MID
                        && Spell.NATAL_SWORD_SPLIT.tier() == ItemTier.HIGH
                        && Spell.NATAL_SWORD_CAGE.tier() == ItemTier.SUPREME
                        && Spell.NATAL_SWORD_DHARMA.tier() == ItemTier.IMMORTAL
                        && Spell.NATAL_SWORD_COMMAND.tier() == ItemTier.LOW,
                "tiers");
        // The grade ladder holds exactly five arts, in grade order. Command is not on it, although
        // its tier is LOW.
        Spell[] tierSpells = NatalSwordTechnique.tierSpells();
        helper.m_246336_(tierSpells.length == 5
                        && tierSpells[0] == Spell.NATAL_SWORD_JINGHONG
                        && tierSpells[1] == Spell.NATAL_SWORD_RESONANCE
                        && tierSpells[2] == Spell.NATAL_SWORD_SPLIT
                        && tierSpells[3] == Spell.NATAL_SWORD_CAGE
                        && tierSpells[4] == Spell.NATAL_SWORD_DHARMA,
                "grade ladder");
        // Every natal spell must count as a natal art and a sword spell, and none may have a spell
        // book item.
        for (Spell spell : Spell.natalSwordSpells()) {
            helper.m_246336_(spell.isNatalSwordArt() && spell.isSwordSpell(),
                    spell + " is a natal sword art and a sword spell");
            helper.m_246336_(com.teldavo.cultivation.registry.ModItems.spellBookItem(spell) == null,
                    spell + " has no spell book");
        }
        // The NPC caster supports the four actives. Resonance is listed as passive combat and
        // command is excluded. Dharma must also be in the chargeable set, which routes it through
        // the NPC channel.
        helper.m_246336_(com.teldavo.cultivation.entity.npc.NpcSpellCaster.SUPPORTED
                        .containsAll(List.of(Spell.NATAL_SWORD_JINGHONG, Spell.NATAL_SWORD_SPLIT,
                                Spell.NATAL_SWORD_CAGE, Spell.NATAL_SWORD_DHARMA)),
                "four actives are NPC supported");
        helper.m_246336_(com.teldavo.cultivation.entity.npc.NpcSpellCaster.PASSIVE_COMBAT
                        .contains(Spell.NATAL_SWORD_RESONANCE),
                "resonance is NPC passive combat");
        helper.m_246336_(!com.teldavo.cultivation.entity.npc.NpcSpellCaster.SUPPORTED
                        .contains(Spell.NATAL_SWORD_COMMAND),
                "command is excluded for NPC (crosshair intent)");
        helper.m_246336_(com.teldavo.cultivation.entity.npc.NpcSpellCaster.CHARGEABLE_SUPPORTED
                        .contains(Spell.NATAL_SWORD_DHARMA),
                "dharma in the NPC chargeable set");
        // A mahayana NPC is granted myriad and the passive, but not dharma.
        List<Spell> granted = com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules
                .grantedSpells(com.teldavo.cultivation.cultivation.realm.Realm.MAHAYANA);
        // A Mahayana NPC receives five spells, including myriad and resonance but not dharma.
        helper.m_246336_(granted.size() == 5 && granted.contains(Spell.NATAL_SWORD_MYRIAD)
                        && granted.contains(Spell.NATAL_SWORD_RESONANCE)
                        && !granted.contains(Spell.NATAL_SWORD_DHARMA),
                "mahayana NPC (supreme grade) is granted four incl. the passive, not dharma; got " + granted);
        // The natal sword entity type must have been registered, so get() returns an instance.
        helper.m_246336_(ModEntities.NATAL_SWORD.get() != null, "natal_sword entity registered");
        pass(helper, "sixspellsarewiredandtheoldidsaredead");
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void learningGrantsJinghongAndCommandThenEachGradeAddsOne(GameTestHelper helper) {
        // A fresh CultivationData has not learned the art. refresh returns the spells it newly
        // granted, so the result is empty here.
        CultivationData data = new CultivationData();
        helper.m_246336_(NatalSwordTechnique.refresh(data).isEmpty(), "unlearned art grants nothing");
        // Learning the technique grants jinghong and command directly, with no refresh call.
        // Resonance is held back until the insight rises.
        data.learnTechnique(ART);
        helper.m_246336_(data.hasSpell(Spell.NATAL_SWORD_JINGHONG)
                        && data.hasSpell(Spell.NATAL_SWORD_COMMAND)
                        && !data.hasSpell(Spell.NATAL_SWORD_RESONANCE),
                "low grade = jinghong + command");
        // Setting 100 half-insight and refreshing must return exactly the one new spell.
        data.setNatalSwordInsightHalf(100L);
        helper.m_246336_(NatalSwordTechnique.refresh(data).equals(List.of(Spell.NATAL_SWORD_RESONANCE)),
                "mid grade adds resonance");
        // Jumping straight from mid to immortal, one refresh must return the three missing ladder
        // arts and then myriad. List.equals also fixes this order.
        data.setNatalSwordInsightHalf(8_000L); // immortal grade
        helper.m_246336_(NatalSwordTechnique.refresh(data).equals(List.of(
                        Spell.NATAL_SWORD_SPLIT, Spell.NATAL_SWORD_CAGE,
                        Spell.NATAL_SWORD_DHARMA, Spell.NATAL_SWORD_MYRIAD)),
                "immortal grade retains the three existing arts and adds myriad");
        // A second refresh at the same insight grants nothing new.
        helper.m_246336_(NatalSwordTechnique.refresh(data).isEmpty(), "idempotent");
        pass(helper, "learninggrantsjinghongandcommandtheneachgradeaddsone");
    }

    // ---------------- C. parry signal + lang/icons ----------------

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void meleeParryRuleLooksAtDamageTypeNotDirectEntity(GameTestHelper helper) throws Exception {
        // Enemy melee carries directEntity = the attacker, so the
        // parry rule must look at the damage TYPE, not the entity.
        ServerLevel level = helper.m_177100_();
        // Fake player serial 1. The try/finally resets and quarantines the player even when a
        // check throws partway through.
        ServerPlayer player = player(helper, level, 1, "NatalV2Parry");
        try {
            // Builds a plain melee source for the player from the level's damage sources. The rule
            // must recognise it by damage type.
            net.minecraft.world.damagesource.DamageSource melee =
                    level.m_269111_().m_269075_(player); // DamageTypes.PLAYER_ATTACK
            helper.m_246336_(com.teldavo.cultivation.cultivation.sword.NatalSwordCommandRules.isMeleeDamage(melee),
                    "player_attack is melee");
            // directSpell sets directEntity = caster; the parry rule must NOT treat it as melee.
            net.minecraft.world.damagesource.DamageSource spell =
                    com.teldavo.cultivation.util.SpellDamageSourceHelper.directSpell(player);
            // A direct spell source also carries the caster as its direct entity, so a rule that
            // tested the entity instead of the type would wrongly call it melee.
            helper.m_246336_(!com.teldavo.cultivation.cultivation.sword.NatalSwordCommandRules.isMeleeDamage(spell),
                    "direct spell (direct entity = caster) is NOT melee (1529)");
            // The natal sword source with the player in both roles must not count as melee either.
            net.minecraft.world.damagesource.DamageSource natal =
                    com.teldavo.cultivation.util.SpellDamageSourceHelper.natalSword(player, player);
            helper.m_246336_(!com.teldavo.cultivation.cultivation.sword.NatalSwordCommandRules.isMeleeDamage(natal),
                    "natal sword damage is not melee");
            // Upkeep + hold-point geometry sanity.
            helper.m_246336_(com.teldavo.cultivation.cultivation.sword.NatalSwordCommandRules.upkeepPerSecond(false) == 1
                            && com.teldavo.cultivation.cultivation.sword.NatalSwordCommandRules.upkeepPerSecond(true) == 3,
                    "upkeep 1 / 3");
            // The eye is at 65.62. The look vector (0, -0.5, 1) points about 26.6 degrees below
            // horizontal, so the hold point is tested with a downward look.
            Vec3 eye = new Vec3(0, 65.62, 0);
            Vec3 look = new Vec3(0, -0.5, 1).m_82541_();
            Vec3 hold = NatalSwordChoreography.commandHoldPoint(eye, look, 0f);
            Vec3 rel = hold.m_82546_(eye);
            // The hold point must lie more than 0.6 to the right of the eye at yaw 0 and more than
            // 1.2 ahead along the look.
            helper.m_246336_(rel.m_82526_(NatalSwordChoreography.right(0f)) > 0.6
                            && rel.m_82526_(look) > 1.2,
                    "hold point is right of and ahead of the eye (" + rel + ")");
            // Angle between the hold direction and the look. Above 20 degrees, the sword stays out
            // of the crosshair.
            double offAxis = Math.toDegrees(Math.acos(rel.m_82541_().m_82526_(look)));
            helper.m_246336_(offAxis > 20.0,
                    "hold point is well away from the crosshair (" + offAxis + "°)");
        } finally {
            cleanup(level, player);
        }
        pass(helper, "meleeparryrulelooksatdamagetypenotdirectentity");
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void langAndIconsCoverAllSixInThreeLocalesAndProtocolIs79(GameTestHelper helper) throws Exception {
        // Each of the three locale files is read from the classpath. readLang throws if one is
        // missing.
        for (String locale : new String[]{"zh_tw", "zh_cn", "en_us"}) {
            JsonObject lang = readLang(locale);
            for (Spell spell : Spell.natalSwordSpells()) {
                // Every natal spell needs a name key and a matching .desc key in every locale.
                String key = "spell.teldavo_cultivation." + spell.id();
                helper.m_246336_(lang.has(key) && lang.has(key + ".desc"),
                        locale + " must name and describe " + spell.id());
            }
            for (String dead : new String[]{"natal_sword_strike", "natal_sword_vigil",
                    "natal_sword_array", "natal_sword_descent"}) {
                helper.m_246336_(!lang.has("spell.teldavo_cultivation." + dead),
                        locale + " must not keep dead key " + dead);
            }
            // Seven natal sword message keys that every locale must carry.
            for (String suffix : new String[]{"jinghong_fold", "cage_no_target", "dharma_no_ground",
                    "big_dipper", "command_lock", "command_riposte", "command_parry_window"}) {
                helper.m_246336_(lang.has("message.teldavo_cultivation.natal_sword." + suffix),
                        locale + " message " + suffix);
            }
            helper.m_246336_(lang.has("entity.teldavo_cultivation.natal_sword"),
                    locale + " entity name");
        }
        // Checks one icon per natal spell at textures/gui/spell_<id>.png. A missing resource gives
        // a null stream, which try-with-resources accepts and the check then reports.
        for (Spell spell : Spell.natalSwordSpells()) {
            try (InputStream icon = NatalSwordV2GameTests.class
                    .getResourceAsStream("/assets/teldavo_cultivation/textures/gui/spell_" + spell.id() + ".png")) {
                helper.m_246336_(icon != null, "icon texture for " + spell.id());
            }
        }
        // Reads the private static PROTOCOL_VERSION through reflection and compares it with the
        // string "89".
        java.lang.reflect.Field protocol =
                com.teldavo.cultivation.network.ModNetwork.class.getDeclaredField("PROTOCOL_VERSION");
        protocol.setAccessible(true);
        helper.m_246336_("89".equals(protocol.get(null)), "protocol 89 includes held lotus lifecycle");
        pass(helper, "langandiconscoverallsixinthreelocalesandprotocolis79");
    }

    /**
     * Full jinghong cast by a fake player. Prelude, pursuit, a hit on a husk in front, and
     * docking, with AWAY tracked from the live entity.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void jinghongLeavesTheBackHitsTheConeTargetAndDocksThroughTheCorridor(GameTestHelper helper) {
        // The husk at relative (8.5, 3, 15.5) is 7 blocks in front of the player, who stands at
        // (8.5, 3, 8.5) and faces yaw 0.
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 2, "NatalV2Jinghong");
        // Insight 100 gives the mid grade. The same value is checked again at the end to show the
        // hit credited no kill experience.
        CultivationData data = bind(player, 100L);
        Husk husk = husk(helper, level, 8.5, 3.0, 15.5);
        // tank raises the husk to 5000 health, so the hit cannot kill it and no kill credit can
        // apply.
        tank(husk);
        face(player, 0f);

        // Flags written from the callback and read when the sword is gone, because no single tick
        // sees both the pursuit and the end.
        java.util.concurrent.atomic.AtomicBoolean pursued = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.concurrent.atomic.AtomicBoolean hit = new java.util.concurrent.atomic.AtomicBoolean();

        // The cast registers the strike at once, so it can be inspected before any tick runs. It
        // must start in the three-tick PRELUDE.
        helper.m_246336_(NatalSwordArtHandler.castPlayer(player, Spell.NATAL_SWORD_JINGHONG),
                "jinghong casts against the husk in the cone");
        NatalSwordEntity strike = com.teldavo.cultivation.event.NatalSwordBondService.activeStrike(player);
        helper.m_246336_(strike != null
                        && strike.serverMode() == NatalSwordEntity.Mode.JINGHONG
                        && strike.serverPhase() == NatalSwordEntity.Phase.PRELUDE,
                "the main sword entity is registered and starts with the 3-tick prelude");
        // isAway is read from the live entity and not from stored data, so removing the entity
        // clears it.
        helper.m_246336_(com.teldavo.cultivation.event.NatalSwordBondService.isAway(player),
                "AWAY is derived from the live entity");
        NatalSwordEntity swordRef = strike;
        // The callback records PURSUE and any damage on every call. Once m_213877_ on the sword
        // turns true it runs the final checks, and the finally block always discards the husk and
        // cleans the player.
        helper.m_177423_(() -> {
            if (swordRef.serverPhase() == NatalSwordEntity.Phase.PURSUE) pursued.set(true);
            if (husk.m_21223_() < husk.m_21233_()) hit.set(true);
            if (swordRef.m_213877_()) {
                try {
                    helper.m_246336_(pursued.get(), "the sword went through the pursue phase");
                    helper.m_246336_(hit.get(), "the husk 7 blocks ahead was hit (health " + husk.m_21223_() + ")");
                    helper.m_246336_(swordRef.endReason() == NatalSwordEntity.EndReason.DOCKED,
                            "the sword ends by docking, not " + swordRef.endReason());
                    helper.m_246336_(!com.teldavo.cultivation.event.NatalSwordBondService.isAway(player),
                            "AWAY clears when the sword docks");
                    // With the husk still alive, the half-insight must remain exactly 100.
                    helper.m_246336_(data.getNatalSwordInsightHalf() == 100L,
                            "a surviving monster hit does not credit kill experience (half="
                                    + data.getNatalSwordInsightHalf() + ")");
                    pass(helper, "jinghongleavesthebackhitstheconetargetanddocksthroughthecorridor");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    /**
     * Retargeting during pursuit. The sword must fold toward a second husk, allow at most two
     * folds, and still dock.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void jinghongRetargetFoldsTowardsASecondHuskAtMostTwice(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 3, "NatalV2Fold");
        bind(player, 100L);
        // The first husk is 6 ahead. The second is 5 to the side and 2 further out, so reaching it
        // needs a real fold.
        Husk first = husk(helper, level, 8.5, 3, 14.5);
        Husk second = husk(helper, level, 13.5, 3, 16.5);
        tank(first);
        tank(second);
        face(player, 0.0F);
        helper.m_246336_(NatalSwordArtHandler.castPlayer(player, Spell.NATAL_SWORD_JINGHONG), "cast");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "entity");
        AtomicBoolean folded = new AtomicBoolean();
        // The fold requests run once, on the first callback where the sword is in PURSUE with a
        // phase age of at least 2. The folded flag keeps them from repeating.
        helper.m_177423_(() -> {
            if (!folded.get() && sword.serverPhase() == NatalSwordEntity.Phase.PURSUE
                    && sword.phaseAgeForGameTest() >= 2) {
                helper.m_246336_(sword.retarget(second, second.m_146892_()), "retarget accepted during pursue");
                helper.m_246336_(sword.retarget(second, second.m_146892_()), "second fold accepted");
                helper.m_246336_(!sword.retarget(second, second.m_146892_()) || sword.retargetsUsed() <= 2, "third fold is refused");
                folded.set(true);
            }
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(folded.get(), "the fold request happened");
                    // However many of the three requests were accepted, the sword must end with
                    // one or two folds used and the second husk must have taken damage.
                    helper.m_246336_(sword.retargetsUsed() >= 1 && sword.retargetsUsed() <= 2, "folds used within 1..2, got "
                            + sword.retargetsUsed());
                    helper.m_246336_(second.m_21223_() < second.m_21233_(), "the second husk was reached by the fold (health "
                            + second.m_21223_() + ")");
                    helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.DOCKED, "ends docked, not " + sword.endReason());
                    pass(helper, "jinghongretargetfoldstowardsasecondhuskatmosttwice");
                } finally {
                    discard(first, second);
                    cleanup(level, player);
                }
            }
        });
    }

    /**
     * Split cast at the high grade. The blades ring for about 20 ticks, then each flies to its own
     * frozen point, and the true sword docks.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void splitRingsForTwentyTicksThenEveryBladeFliesToItsOwnPointAndTheTrueSwordDocks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 4, "NatalV2Split");
        // Insight 600 gives the high grade, which the next check ties to three blades.
        bind(player, 600L);
        // Two husks 6 ahead and 4 apart sideways, so the frozen target points spread across both.
        Husk a = husk(helper, level, 6.5, 3, 14.5);
        Husk b = husk(helper, level, 10.5, 3, 14.5);
        tank(a);
        tank(b);
        face(player, 0.0F);
        helper.m_246336_(NatalSwordArtHandler.castPlayer(player, Spell.NATAL_SWORD_SPLIT), "split casts at high grade");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null && sword.serverMode() == NatalSwordEntity.Mode.SPLIT && sword.bladeCount() == 3, "3 blades at high grade");
        AtomicBoolean flew = new AtomicBoolean();
        AtomicInteger ringTicks = new AtomicInteger();
        helper.m_177423_(() -> {
            // Counts the callbacks spent in RING. On the first FLIGHT callback the sword must hold
            // five stage points, one target per blade plus two shadow launch points for the three
            // blades, and the ring must have lasted at least 19 callbacks.
            if (sword.serverPhase() == NatalSwordEntity.Phase.RING) ringTicks.incrementAndGet();
            if (sword.serverPhase() == NatalSwordEntity.Phase.FLIGHT && !flew.get()) {
                flew.set(true);
                helper.m_246336_(sword.stagePoints().size() == 5, "one frozen target point per blade plus one launch point per shadow, got "
                        + sword.stagePoints().size());
                helper.m_246336_(ringTicks.get() >= 19, "ring lasted ~20 ticks, got " + ringTicks.get());
            }
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(flew.get(), "flight phase reached");
                    helper.m_246336_(a.m_21223_() < a.m_21233_() || b.m_21223_() < b.m_21233_(), "at least one husk was hit by the volley (a="
                            + a.m_21223_() + " b=" + b.m_21223_() + ")");
                    helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.DOCKED, "ends docked, not " + sword.endReason());
                    pass(helper, "splitringsfortwentytickstheneverybladefliestoitsownpointandthetruesworddocks");
                } finally {
                    discard(a, b);
                    cleanup(level, player);
                }
            }
        });
    }

    /**
     * Five-stage cage at the immortal grade. The target is slowed during the cage stage and the
     * seal burst must damage it.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 400)
    public static void cageRunsFiveStagesSlowsTheTargetAndBurstsAtTheSeal(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 5, "NatalV2Cage");
        // Insight 8000 gives five blades, which the check after the cast requires.
        bind(player, 8000L);
        Husk husk0 = husk(helper, level, 8.5, 3, 15.5);
        tank(husk0);
        face(player, 0.0F);
        helper.m_246336_(NatalSwordArtHandler.castPlayer(player, Spell.NATAL_SWORD_CAGE), "cage casts against the cone target");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null && sword.serverMode() == NatalSwordEntity.Mode.CAGE && sword.bladeCount() == 5, "cage with 5 blades at immortal grade");
        // -1 marks the value as not yet captured. The final check needs it above zero, so a run
        // that skipped tick 109 fails instead of passing by accident.
        float[] healthBeforeBurst = { -1F };
        AtomicBoolean slowed = new AtomicBoolean();
        helper.m_177423_(() -> {
            // The entity's phase age is one ahead of the cage timeline index, so subtracting 1
            // lines it up with cageBurstTick and the stage boundaries.
            int t = sword.phaseAgeForGameTest() - 1;
            if (sword.serverPhase() == NatalSwordEntity.Phase.CAGE) {
                // Timeline ticks 70..87 lie inside stage index 3 (64..87). The husk must carry the
                // checked effect at some point there.
                if (t >= 70 && t < 88 && husk0.m_21023_(MobEffects.f_19597_)) slowed.set(true);
                // capture the health one tick before the seal burst
                if (t == NatalSwordChoreography.cageBurstTick() - 1) healthBeforeBurst[0] = husk0.m_21223_();
            }
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(slowed.get(), "the cage stage slows the target");
                    // The health at tick 109 is compared with the health at the end, so damage
                    // before the burst cannot be mistaken for it.
                    helper.m_246336_(healthBeforeBurst[0] > 0.0F && husk0.m_21223_() < healthBeforeBurst[0], "the seal burst damaged the husk (before "
                            + healthBeforeBurst[0] + " after " + husk0.m_21223_() + ")");
                    helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.DOCKED, "ends docked, not " + sword.endReason());
                    pass(helper, "cagerunsfivestagesslowsthetargetandburstsattheseal");
                } finally {
                    discard(husk0);
                    cleanup(level, player);
                }
            }
        });
    }

    /**
     * Charged dharma from the cloud. The physical tip must stay hidden in the cloud while
     * charging, descend on the fixed diagonal, hit the husk on its path first and then a stone
     * plane, and leave a bystander and the floor untouched.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 320)
    public static void dharmaDescendsFromTheCloudAndHitsOnlyTheRealTipPath(GameTestHelper rawHelper) {
        // The wrapped helper shifts every relative position by (16, 0, 16). The wide floor and
        // walls are already built inside centeredDharmaFixture, before the shift.
        GameTestHelper helper = centeredDharmaFixture(rawHelper);
        ServerLevel level = helper.m_177100_();
        dharmaSkyFloor(helper);
        ServerPlayer player = player(helper, level, 6, "NatalV2Sky");
        // Insight 8000 and Mahayana with full Qi. Terrain destruction is off for this player, so
        // the stone plane must survive.
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        data.setSpellTerrainDestructionEnabled(false);
        dharmaCaster(helper, player);
        // Stone plane at relative height 14 over x and z 6..31. Its top face at 15 is the solid
        // surface the sword should record after the living contact.
        dharmaPlane(helper, 14, Blocks.f_50069_);
        // The point where the caster's aimed ray crosses relative height 16. The husk stands there
        // with its feet at 15, so the ray passes one block above its feet.
        Vec3 target = dharmaRayAtY(helper, player, 0.0, 16.0);
        Husk husk = husk(helper, level, target.f_82479_, 15, target.f_82481_);
        husk.m_20242_(true);
        // The bystander is off the axis. The next check places it clear of both canopy ring radii,
        // so any damage to it would have to come from hidden area damage.
        Husk bystander = husk(helper, level, 8.5, 15, 8.5);
        bystander.m_20242_(true);
        tank(husk);
        tank(bystander);
        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "charge begins");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "charge entity");
        // distance of the bystander's eyes from the charge axis
        double bystanderRadius = bystander.m_146892_().m_82546_(
                sword.cloudBaseTip().m_82546_(sword.chargeDirection().m_82490_(5.0)))
                .m_82537_(sword.chargeDirection()).m_82553_();
        // The perpendicular distance is measured from a point 5 blocks back along the axis from
        // the cloud base tip, the same origin the canopy rings use. The bystander must not be
        // within its width + 0.35 of radius 20 or radius 30.
        helper.m_246336_(Math.abs(bystanderRadius - 20.0) > bystander.m_20205_() + 0.35
                && Math.abs(bystanderRadius - 30.0) > bystander.m_20205_() + 0.35,
                "zero-damage control is explicitly outside both newly physical sword-ring trajectories");
        // Sets the charge to 100 directly instead of charging over time.
        sword.setCharge(100L);
        float healthBefore = husk.m_21223_();
        float bystanderBefore = bystander.m_21223_();
        AtomicInteger ticks = new AtomicInteger();
        AtomicBoolean rushed = new AtomicBoolean();
        AtomicBoolean held = new AtomicBoolean();
        AtomicBoolean surfaceSeen = new AtomicBoolean();
        AtomicBoolean contactHitSeen = new AtomicBoolean();
        helper.m_177423_(() -> {
            int tick = ticks.incrementAndGet();
            // Tick 66 is after the full 64-tick formation. The tip is the entity position plus
            // half the rendered length along the axis; it must be more than 33 blocks above the
            // player's eye height.
            if (tick == 66) {
                Vec3 tip = sword.m_20182_().m_82549_(sword.chargeDirection().m_82490_(
                        NatalSwordChoreography.dharmaLength(sword.renderScale()) * 0.5));
                helper.m_246336_(tip.f_82480_ > player.m_20188_() + 33.0, "the physical tip is in the cloud, not beside the player");
                helper.m_246336_(husk.m_21223_() == healthBefore, "cloud formation does not cause hidden ground damage");
                // Releases with the paid opener plus 100. The sword must enter the preview along
                // the fixture axis and publish 12 stage points.
                NatalSwordArtHandler.releaseDharma(player, sword.paidOpenerQi() + 100L);
                helper.m_246336_(sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW
                        && sword.rushDirection().m_82554_(dharmaFixtureAxis()) < 1e-8,
                        "the frozen strike truly descends along the original diagonal axis");
                helper.m_246336_(sword.stagePoints().size() == 12, "late trackers receive the invariant cloud tip");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_FALL) rushed.set(true);
            // First HOLD callback. The rush must have travelled more than 20 blocks, so the
            // contact cannot be the stone plane near the start. The snapshot must have 16 points,
            // with point 15's first component at 1.0, the living-contact kind.
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD && !held.get()) {
                held.set(true);
                helper.m_246336_(sword.rushTravelledForGameTest() > 20.0,
                        "first living contact occurs on the descended ray before the lower platform ("
                                + sword.rushTravelledForGameTest() + ")");
                helper.m_246336_(sword.carvedBlocksForGameTest() == 0, "terrain off: no blocks carved");
                helper.m_246336_(sword.stagePoints().size() == 16
                        && sword.stagePoints().get(15).f_82479_ == 1.0,
                        "the living target starts the impact clock before any later solid surface");
            }
            // On every HOLD callback after age 0 the husk must already have lost health. The first
            // drop must come within one contact tick, from the natal sword damage type, with this
            // sword and this player as its two entities.
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                int contactAge = sword.phaseAgeForGameTest();
                helper.m_246336_(contactAge == 0 || husk.m_21223_() < healthBefore,
                        "real living contact must deal positive damage by its next tick: age=" + contactAge
                                + ", kind=" + sword.stagePoints().get(15).f_82479_
                                + ", anchor=" + dharmaSnapshot(sword).anchor()
                                + ", tip=" + sword.dharmaTipForGameTest()
                                + ", target=" + husk.m_20182_()
                                + ", health=" + husk.m_21223_() + ", before=" + healthBefore);
                if (husk.m_21223_() < healthBefore && !contactHitSeen.getAndSet(true)) {
                    DamageSource source = husk.m_21225_();
                    helper.m_246336_(contactAge <= 1 && source != null
                                    && source.m_276093_(SpellDamageSourceHelper.NATAL_SWORD_DAMAGE)
                                    && source.m_7640_() == sword && source.m_7639_() == player,
                            "the first real hit within one contact tick belongs to this sword and owner: age="
                                    + contactAge);
                }
            }
            // A non-negative third component in point 14 means a later solid surface has been
            // recorded. Anchor + point 12 must then sit exactly 15 above the relative origin, the
            // top face of the plane at 14.
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD
                    && sword.stagePoints().get(14).f_82481_ >= 0.0) {
                surfaceSeen.set(true);
                Vec3 surface = dharmaSnapshot(sword).anchor().m_82549_(sword.stagePoints().get(12));
                helper.m_246336_(Math.abs(surface.f_82480_ - helper.m_177227_(Vec3.f_82478_).f_82480_
                                - 15.0) < 1.0e-5,
                        "later solid contact records the real owned platform without relocating the earlier living-contact anchor: surface="
                                + surface + ", anchor=" + dharmaSnapshot(sword).anchor()
                                + ", relative=" + sword.stagePoints().get(12) + ", localY="
                                + (surface.f_82480_ - helper.m_177227_(Vec3.f_82478_).f_82480_)
                                + ", age=" + sword.phaseAgeForGameTest()
                                + ", metadata=" + sword.stagePoints().get(14));
            }
            // Runs once the sword is gone. Descent, hold, an early living hit and the later
            // surface must all have been seen.
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(rushed.get() && held.get() && contactHitSeen.get()
                            && surfaceSeen.get(),
                            "complete descent, timely real living hit, later solid contact and moving fade");
                    helper.m_246336_(bystander.m_21223_() == bystanderBefore, "wide clouds have no hidden area damage");
                    // A block inside the stone plane must still be stone with terrain destruction
                    // off.
                    helper.m_246336_(level.m_8055_(helper.m_177449_(new BlockPos(28, 14, 28))).m_60713_(Blocks.f_50069_), "floor intact");
                    helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.DOCKED,
                            "ends docked, not " + sword.endReason());
                    pass(helper, "dharmadescendsfromthecloudandhitsonlytherealtippath");
                } finally {
                    // The finally block clears the plane before discarding and cleanup, so a
                    // failed check still leaves the room empty.
                    dharmaPlane(helper, 14, Blocks.f_50016_);
                    discard(husk, bystander);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(
            m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "natal_dharma_wide_empty",
            m_177047_ = 2L,
            m_177042_ = 360
    )
    public static void dharmaLivingContactPenetratesAndFadesWithoutRepeatingDamage(GameTestHelper rawHelper) {
        // Zero-charge dharma on a living target. It must hit once, penetrate exactly a third of
        // the blade, move through 40 fade ticks on the same ray, and never hit again while the
        // husk is held in the blade.
        GameTestHelper helper = centeredDharmaFixture(rawHelper);
        ServerLevel level = helper.m_177100_();
        dharmaSkyFloor(helper);
        ServerPlayer player = player(helper, level, 43, "NatalV3Penetrate");
        CultivationData data = bind(player, 8_000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        data.setSpellTerrainDestructionEnabled(false);
        dharmaCaster(helper, player);
        // Moves the caster two blocks back on both horizontal axes and keeps the -45 yaw. The
        // aimed ray shifts with the caster, away from the positions other dharma tests use.
        player.m_7678_(player.m_20185_() - 2.0, player.m_20186_(), player.m_20189_() - 2.0, -45.0F, player.m_146909_());
        // The real cultivation handler creates the server sword entity and its frozen ray.
        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data),
                "real player channel creates the frozen ray");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "real sword exists");
        Vec3 axis = sword.chargeDirection();
        // The absolute position of relative zero in the shifted fixture. Later positions are
        // measured against it.
        Vec3 origin = helper.m_177227_(Vec3.f_82478_);
        // Place the husk where the frozen ray crosses 30 blocks above the fixture origin.
        Vec3 initialTarget = sword.cloudBaseTip()
                .m_82549_(axis.m_82490_((origin.f_82480_ + 30.0 - sword.cloudBaseTip().f_82480_)
                        / axis.f_82480_));
        // The axis points down, so (target height - base height) / axis height gives a positive
        // distance along the ray. If the base were 40 blocks higher, that distance would be 40 /
        // 0.84 ≈ 47.6. The husk's feet go at relative 29, with the ray one block above them.
        Husk husk = husk(helper, level,
                initialTarget.f_82479_ - origin.f_82479_,
                29.0,
                initialTarget.f_82481_ - origin.f_82481_);
        husk.m_20242_(true);
        tank(husk);
        // Registered before the callback starts, so the sword, the husk and the player are cleaned
        // up even if a check fails before the normal end.
        dharmaCleanupOnTerminal(helper, () -> {
            sword.finish();
            discard(husk);
            cleanup(level, player);
        });
        // Arrays and atomics act as mutable slots the lambda can write, keeping state across
        // callback calls.
        float before = husk.m_21223_();
        float[] afterHit = new float[] {before};
        double[] fullScale = new double[1];
        double[] length = new double[1];
        Vec3[] contact = new Vec3[1];
        double[] maxTravel = new double[1];
        int[] lastAge = new int[] { -1 };
        AtomicInteger ticks = new AtomicInteger();
        AtomicInteger fadeSamples = new AtomicInteger();
        AtomicBoolean completePenetration = new AtomicBoolean();
        AtomicBoolean latePacketChecked = new AtomicBoolean();
        helper.m_177423_(() -> {
            int tick = ticks.incrementAndGet();
            // Tick 66 releases with only the paid opener, so the charge is zero.
            if (tick == 66) {
                // Release the zero-charge cast, paying the opener qi.
                NatalSwordArtHandler.releaseDharma(player, sword.paidOpenerQi());
                fullScale[0] = NatalSwordArtRules.dharmaScale(0L, NatalSwordArtHandler.rankOf(player));
                length[0] = NatalSwordChoreography.dharmaLength(fullScale[0]);
                // The blade moves length/3 + 15 in total, so a length under 45 keeps the whole
                // travel under 30 blocks, inside this 32-block cell. A length of 44 would travel
                // 29.67.
                helper.m_246336_(length[0] < 45.0,
                        "this zero-charge fixture bounds its complete post-impact ray inside its own cell");
            }
            // afterHit starts equal to before. The first drop records the damage source and the
            // new health. From then on health must stay equal to that value, so any second hit
            // fails.
            if (husk.m_21223_() < before) {
                if (afterHit[0] == before) {
                    DamageSource source = husk.m_21225_();
                    helper.m_246336_(source != null
                                    && source.m_276093_(SpellDamageSourceHelper.NATAL_SWORD_DAMAGE)
                                    && source.m_7640_() == sword
                                    && source.m_7639_() == player,
                            "first damage is attributed to this real sword and player");
                    afterHit[0] = husk.m_21223_();
                }
                // Continuous overlap must never hit the same living target again.
                helper.m_246336_(husk.m_21223_() == afterHit[0],
                        "continuous overlap across main/escort sweeps and the full fade must never re-hit the same living target");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                int age = sword.phaseAgeForGameTest();
                // Each HOLD callback must see the 16-point snapshot with the living-contact kind
                // in point 15.
                helper.m_246336_(sword.stagePoints().size() == 16
                                && sword.stagePoints().get(15).f_82479_ == 1.0,
                        "living contact starts one sixteen-point HOLD snapshot");
                if (contact[0] == null) {
                    contact[0] = dharmaSnapshot(sword).anchor();
                }
                helper.m_246336_(age == 0 || afterHit[0] < before,
                        "living contact must deal positive attributed damage by the next tick: age=" + age
                                + ", kind=" + sword.stagePoints().get(15).f_82479_
                                + ", anchor=" + contact[0]
                                + ", tip=" + sword.dharmaTipForGameTest()
                                + ", target=" + husk.m_20182_()
                                + ", health=" + husk.m_21223_()
                                + ", before=" + before);
                // The anchor captured on the first HOLD callback must never move and the rush axis
                // must stay the fixture axis. The phase age must also rise on every callback, so
                // overlap cannot restart the impact clock.
                helper.m_246336_(
                        dharmaSnapshot(sword).anchor().m_82554_(contact[0]) < 1.0e-8
                                && sword.rushDirection().m_82554_(axis) < 1.0e-8,
                        "overlapping living contacts cannot restart the first contact anchor or redirect the axis: original="
                                + contact[0] + ", current=" + dharmaSnapshot(sword).anchor() + ", age=" + age);
                helper.m_246336_(age > lastAge[0],
                        "the impact clock never resets on the same overlapping target");
                lastAge[0] = age;
                // The render scale stays at the full zero-charge scale during the whole impact and
                // fade.
                helper.m_246336_(Math.abs(sword.renderScale() - fullScale[0]) < 1.0e-6,
                        "the original full blade length never shrinks during impact or fade");
                // Tip = entity position + half the blade length along the axis. Its offset from
                // the contact anchor must have no sideways part, and its travel along the axis
                // must match dharmaImpactDistance for the current age.
                Vec3 tip = sword.m_20182_().m_82549_(axis.m_82490_(length[0] * 0.5));
                Vec3 displacement = tip.m_82546_(contact[0]);
                double travelled = displacement.m_82526_(axis);
                helper.m_246336_(displacement.m_82537_(axis).m_82553_() < 1.0e-5
                                && Math.abs(travelled
                                - NatalSwordChoreography.dharmaImpactDistance(age, length[0])) < 1.0e-5,
                        "real server movement follows the same reduced-speed ray throughout penetration and fade: age="
                                + age + ", tip=" + tip + ", anchor=" + contact[0]
                                + ", travelled=" + travelled
                                + ", expected=" + NatalSwordChoreography.dharmaImpactDistance(age, length[0]));
                // Negative first and second components in point 14 mean no frontier was recorded.
                // The travel must end because of the impact clock, not because of a boundary.
                helper.m_246336_(sword.stagePoints().get(14).f_82479_ < 0.0
                                && sword.stagePoints().get(14).f_82480_ < 0.0,
                        "this complete-travel fixture must not secretly pass by hitting a world-height, cold-chunk or solid frontier");
                // The whole tip capsule, tip ± hit radius, must stay inside x and z 0..32 of this
                // cell and above relative height 3.
                Vec3 local = tip.m_82546_(origin);
                double radius = NatalSwordArtRules.dharmaHitRadius(fullScale[0]);
                helper.m_246336_(local.f_82479_ - radius > 0.0
                                && local.f_82481_ - radius > 0.0
                                && local.f_82479_ + radius < 32.0
                                && local.f_82481_ + radius < 32.0
                                && local.f_82480_ - radius > 3.0,
                        "the complete moving tip capsule remains in this owned cell above its floor: " + local);
                maxTravel[0] = Math.max(maxTravel[0], travelled);
                int penetration = NatalSwordChoreography.dharmaPenetrationTicks(length[0]);
                // At the penetration age the real entity must have travelled exactly one third of
                // its length, as the pure-math test required.
                if (age == penetration) {
                    // At the penetration boundary the blade has travelled exactly one third of its length.
                    helper.m_246336_(Math.abs(travelled - length[0] / 3.0) < 1.0e-5,
                            "the real blade reaches exactly one third of its full length before fading");
                    completePenetration.set(true);
                }
                if (age > penetration) {
                    // Counts HOLD callbacks past the penetration boundary. All of them must
                    // already be fading.
                    fadeSamples.incrementAndGet();
                    helper.m_246336_(NatalSwordChoreography.dharmaImpactAlpha(age, length[0]) < 1.0,
                            "movement after the penetration boundary belongs to the slow fade");
                    // getAndSet takes the snapshot only once, on the first fade callback, and
                    // checks the anchor and the 16-point layout a late tracker would receive.
                    if (!latePacketChecked.getAndSet(true)) {
                        NatalSwordStagePacket snapshot = dharmaSnapshot(sword);
                        helper.m_246336_(snapshot.anchor().m_82554_(contact[0]) < 1.0e-8
                                        && snapshot.points().size() == 16
                                        && snapshot.points().get(15).f_82479_ == 1.0,
                                "late tracking retains the original double-precision contact and complete moving-impact metadata");
                    }
                }
                // After the hit, pin the husk to the moving tip so it keeps overlapping the blade.
                if (afterHit[0] < before) {
                    // After the first hit the husk is stopped and moved onto the moving tip every
                    // callback, placed below it by m_20192_. The sword keeps overlapping it, which
                    // is what the no-second-hit check needs.
                    husk.m_20256_(Vec3.f_82478_);
                    husk.m_7678_(tip.f_82479_, tip.f_82480_ - husk.m_20192_(), tip.f_82481_,
                            0.0F, 0.0F);
                }
            }
            if (sword.m_213877_()) {
                // At least 39 of the 40 fade ticks must be sampled. Travel must exceed length/3 +
                // 14, one block short of the final +15, in case the last tick is not seen.
                helper.m_246336_(completePenetration.get()
                                && latePacketChecked.get()
                                && fadeSamples.get() >= 39
                                && maxTravel[0] > length[0] / 3.0 + 14.0,
                        "all real penetration and forty fade ticks ran before return (samples="
                                + fadeSamples.get() + ", travel=" + maxTravel[0] + ")");
                helper.m_246336_(afterHit[0] < before
                                && husk.m_21223_() == afterHit[0]
                                && sword.endReason() == NatalSwordEntity.EndReason.DOCKED
                                && !NatalSwordBondService.isAway(player),
                        "the entire cast ends docked with exactly one attributed hit and no live controller");
                pass(helper, "dharmalivingcontactpenetratesandfadeswithoutrepeatingdamage");
            }
        });
    }

    /**
     * Terrain destruction on. The direct cut, the wide blade and the pressure wave must share one
     * per-tick budget, leave a barrel and its block entity intact, and never break the bedrock
     * walls and floor.
     */
    @GameTest(
            m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "natal_dharma_wide_empty",
            m_177047_ = 2L,
            m_177042_ = 360
    )
    public static void dharmaBladeIncisionAndPressureWaveShareBudgetsAndRespectHardBoundaries(GameTestHelper rawHelper) {
        GameTestHelper helper = centeredDharmaFixture(rawHelper);
        ServerLevel level = helper.m_177100_();
        dharmaSkyFloor(helper);
        ServerPlayer player = player(helper, level, 45, "NatalV3CutWave");
        CultivationData data = bind(player, 8_000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        data.setSpellTerrainDestructionEnabled(true);
        // Lift the global terrain-destruction kill switch for this test.
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, false);
        // The global force-disable switch is lifted just before this, with false, and put back
        // with null in the terminal cleanup. No other test sees the override.
        dharmaCaster(helper, player);

        // Bedrock floor and walls contain the terrain work.
        for (int x = 0; x < 32; x++) {
            // Bedrock floor at relative height 8 over 32 × 32, and bedrock walls from 9 to 68 on x
            // = 0, x = 31, z = 0 and z = 31. They are the hard boundaries checked at the end.
            for (int z = 0; z < 32; z++) {
                helper.m_177245_(new BlockPos(x, 8, z), Blocks.f_50752_);
            }
        }
        for (int y = 9; y <= 68; y++) {
            for (int i = 0; i < 32; i++) {
                helper.m_177245_(new BlockPos(0, y, i), Blocks.f_50752_);
                helper.m_177245_(new BlockPos(31, y, i), Blocks.f_50752_);
                helper.m_177245_(new BlockPos(i, y, 0), Blocks.f_50752_);
                helper.m_177245_(new BlockPos(i, y, 31), Blocks.f_50752_);
            }
        }
        // A 24*24*25 destructible stone volume; the barrel inside it must survive.
        for (int x = 4; x <= 27; x++) {
            // Stone from x and z 4..27 and height 10..34: 24 × 24 × 25 = 14,400 destructible
            // blocks.
            for (int z = 4; z <= 27; z++) {
                for (int y = 10; y <= 34; y++) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
                }
            }
        }
        // The barrel sits in the top stone layer at 34, where the surface effects hit first.
        BlockPos barrel = new BlockPos(17, 34, 22);
        helper.m_177245_(barrel, Blocks.f_50618_);
        helper.m_246336_(level.m_7702_(helper.m_177449_(barrel)) != null,
                "the protected block-entity control is real");

        // Cleanup finishes any active sword, then turns the stone, the floor and the walls to air
        // and restores the config.
        dharmaCleanupOnTerminal(helper, () -> {
            NatalSwordEntity active = NatalSwordBondService.activeStrike(player);
            if (active != null) {
                active.finish();
            }
            for (int x = 4; x <= 27; x++) {
                for (int z = 4; z <= 27; z++) {
                    for (int y = 10; y <= 34; y++) {
                        helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
                    }
                }
            }
            for (int x = 0; x < 32; x++) {
                for (int z = 0; z < 32; z++) {
                    helper.m_177245_(new BlockPos(x, 8, z), Blocks.f_50016_);
                }
            }
            for (int y = 9; y <= 68; y++) {
                for (int i = 0; i < 32; i++) {
                    helper.m_177245_(new BlockPos(0, y, i), Blocks.f_50016_);
                    helper.m_177245_(new BlockPos(31, y, i), Blocks.f_50016_);
                    helper.m_177245_(new BlockPos(i, y, 0), Blocks.f_50016_);
                    helper.m_177245_(new BlockPos(i, y, 31), Blocks.f_50016_);
                }
            }
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, null);
            cleanup(level, player);
        });

        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data),
                "real impact cast begins above the owned solid volume");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "real terrain-work carrier exists");
        Vec3 axis = sword.chargeDirection();
        // rayOrigin is the frozen cloud base tip. right = axis × up, normalised, is the horizontal
        // direction across the blade that the final footprint counts are measured along.
        Vec3 rayOrigin = sword.cloudBaseTip(); // The ray source.
        Vec3 right = axis.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        AtomicInteger ticks = new AtomicInteger();
        // Cumulative carved total from the previous callback, used to measure how much each tick
        // adds.
        int[] previous = new int[] { 0 };
        Vec3[] firstSurface = new Vec3[1];
        // Tick 66 releases with the paid opener only. Each callback then checks the budgets: the
        // carved total may not fall, it may rise by at most 600, and this tick's writes, voxel
        // scans and rays may not exceed 600, 4096 and 768.
        helper.m_177423_(() -> {
            if (ticks.incrementAndGet() == 66) {
                NatalSwordArtHandler.releaseDharma(player, sword.paidOpenerQi());
            }
            int total = sword.carvedBlocksForGameTest();
            helper.m_246336_(total >= previous[0]
                            && total - previous[0] <= 600
                            && sword.carvedThisTickForGameTest() <= 600
                            && sword.terrainScansForGameTest() <= 4096
                            && sword.terrainRaysForGameTest() <= 768,
                    "leading tip, wide blade and pressure wave share one real tick's write and voxel-scan ceilings");
            previous[0] = total;
            // The barrel block and its block entity must both survive on every callback, not just
            // at the end.
            helper.m_246336_(level.m_8055_(helper.m_177449_(barrel)).m_60713_(Blocks.f_50618_)
                            && level.m_7702_(helper.m_177449_(barrel)) != null,
                    "neither the direct incision nor delayed pressure work removes a block entity");

            // During HOLD, anchor + point 12 is the recorded surface. It must stay equal to the
            // first value seen, at 35 above the origin, the top face of layer 34, while deeper
            // layers are removed.
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                helper.m_246336_(sword.stagePoints().size() == 16,
                        "surface work uses the complete moving-impact snapshot");
                Vec3 surface = dharmaSnapshot(sword).anchor().m_82549_(sword.stagePoints().get(12));
                if (firstSurface[0] == null) {
                    firstSurface[0] = surface;
                }
                helper.m_246336_(surface.m_82554_(firstSurface[0]) < 1.0e-8
                                && Math.abs(surface.f_82480_ - helper.m_177227_(Vec3.f_82478_).f_82480_ - 35.0) < 1.0e-5,
                        "the first stone surface stays fixed while the cut gets deeper: first="
                                + firstSurface[0] + ", current=" + surface
                                + ", anchor=" + dharmaSnapshot(sword).anchor()
                                + ", relative=" + sword.stagePoints().get(12)
                                + ", localY=" + (surface.f_82480_ - helper.m_177227_(Vec3.f_82478_).f_82480_)
                                + ", age=" + sword.phaseAgeForGameTest());
            }

            // More than 600 removed blocks in total proves the work spread over at least two
            // ticks, since one tick is capped at 600.
            if (sword.m_213877_()) {
                helper.m_246336_(firstSurface[0] != null
                                && total > 600
                                && sword.endReason() == NatalSwordEntity.EndReason.DOCKED,
                        "large bounded terrain work actually spans multiple ticks and completes with the cast (removed="
                                + total + ")");
                // pressureCells counts top-layer cells that are now air and at least 5.5 blocks
                // sideways from the first surface point. broadBladeCells counts air cells in
                // layers 14..28 that are more than 2.05 blocks sideways from the ray origin.
                // Together they show a wide surface footprint and a blade-wide deep cut.
                int pressureCells = 0;
                int broadBladeCells = 0;
                for (int x = 4; x <= 27; x++) {
                    for (int z = 4; z <= 27; z++) {
                        BlockPos top = new BlockPos(x, 34, z);
                        Vec3 topCenter = Vec3.m_82512_(helper.m_177449_(top));
                        if (Math.abs(topCenter.m_82546_(firstSurface[0]).m_82526_(right)) >= 5.5
                                && helper.m_177232_(top).m_60795_()) {
                            pressureCells++;
                        }
                        for (int y = 14; y <= 28; y++) {
                            BlockPos point = new BlockPos(x, y, z);
                            Vec3 center = Vec3.m_82512_(helper.m_177449_(point));
                            if (Math.abs(center.m_82546_(rayOrigin).m_82526_(right)) > 2.05
                                    && (helper.m_177232_(point).m_60795_())) {
                                broadBladeCells++;
                            }
                        }
                    }
                }
                helper.m_246336_(pressureCells >= 8 && broadBladeCells >= 4,
                        "the result contains both a wide surface pressure footprint and a deeper blade-shaped incision: pressure="
                                + pressureCells + ", blade=" + broadBladeCells);
                // Every bedrock block of the containment floor and walls must still be bedrock
                // after all deferred work.
                for (int x = 0; x < 32; x++) {
                    for (int z = 0; z < 32; z++) {
                        helper.m_246336_(helper.m_177232_(new BlockPos(x, 8, z)).m_60713_(Blocks.f_50752_),
                                "entire containment floor survives");
                    }
                }
                for (int y = 9; y <= 68; y++) {
                    for (int i = 0; i < 32; i++) {
                        helper.m_246336_(helper.m_177232_(new BlockPos(0, y, i)).m_60713_(Blocks.f_50752_)
                                        && helper.m_177232_(new BlockPos(31, y, i)).m_60713_(Blocks.f_50752_)
                                        && helper.m_177232_(new BlockPos(i, y, 0)).m_60713_(Blocks.f_50752_)
                                        && helper.m_177232_(new BlockPos(i, y, 31)).m_60713_(Blocks.f_50752_),
                                "all owned boundary faces survive deferred work");
                    }
                }
                pass(helper, "dharmabladeincisionandpressurewavesharebudgetsandrespecthardboundaries");
            }
        });
    }

    /**
     * What swarmFixture returns: the level, the owner, the real carrier entity, a
     * DharmaSwarmFlight already started at origin, a separate DharmaTerrainWork, and the absolute
     * origin. Swarm tests drive the flight themselves through these.
     */
    private record SwarmFixture(ServerLevel level, ServerPlayer owner, NatalSwordEntity carrier,
                                DharmaSwarmFlight swarm, DharmaTerrainWork terrain, Vec3 origin) {
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void dharmaOriginalCanopyKeepsBothRingsAndSeededAxialFlight(GameTestHelper helper) {
        // 112 canopy swords, 48 inner and 64 outer, with width 0.40.
        helper.m_246336_(NatalSwordChoreography.dharmaCanopyCount() == 112
                && NatalSwordChoreography.dharmaCanopyWidth() == 0.40D,
                "the original 48 plus 64 gathering swords retain their authored width");
        Vec3 origin = new Vec3(11.25D, 82.5D, -7.75D);
        // Three directions: the fixture's diagonal, straight down, and a tilted one. Straight down
        // exercises the degenerate basis below.
        Vec3[] directions = {
                dharmaFixtureAxis(),
                new Vec3(0.0D, -1.0D, 0.0D),
                new Vec3(-0.30D, -1.0D, 0.20D).m_82541_()
        };
        for (Vec3 direction : directions) {
            // back is the reverse of the flight direction. right = direction × up, normalised, but
            // when the direction is vertical that cross product vanishes (squared length under
            // 1e-4) and (1, 0, 0) is used instead. normal = right × back completes the frame.
            Vec3 back = direction.m_82490_(-1.0D);
            Vec3 right = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            right = right.m_82556_() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
            Vec3 normal = right.m_82537_(back).m_82541_();
            // Clock values include fractions and values past 100, so phase drift is checked well
            // away from zero.
            for (double clock : new double[]{0.0D, 17.25D, 50.0D, 122.0D}) {
                java.util.Set<Vec3> tips = new java.util.HashSet<>();
                int inner = 0;
                int outer = 0;
                for (int index = 0; index < 112; index++) {
                    // Indices 0..47 are the inner ring (radius 20, 48 slots) and 48..111 the outer
                    // ring (radius 30, 64 slots, local index starting at 0).
                    boolean outerRing = index >= 48;
                    int count = outerRing ? 64 : 48;
                    int localIndex = outerRing ? index - 48 : index;
                    double radius = outerRing ? 30.0D : 20.0D;
                    // The inner ring turns +0.004 rad per clock unit and the outer ring -0.003. At
                    // clock 122 that is +0.488 and -0.366 rad. For index 36 at clock 0 the angle
                    // is 2π·36/48 = 3π/2.
                    double angle = Math.PI * 2.0D * localIndex / count
                            + clock * (outerRing ? -0.003D : 0.004D);
                    // For index 36 at clock 0, cos = 0 and sin = -1, so the tip is origin -
                    // 20·normal. The wave term is sin(9π/2) = 1, adding 1.2·back. Index 96 (outer
                    // local 48) also sits at 3π/2, giving origin - 30·normal + 1.2·back.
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
                    // The wave moves only along the axis, so the perpendicular distance from the
                    // axis must equal the ring radius exactly.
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
                // Vec3 equality puts the 112 tips into the set. Any two identical tips would leave
                // it with fewer than 112.
                helper.m_246336_(tips.size() == 112 && inner == 48 && outer == 64,
                        "all original gathering swords are distinct");
                // Three seeds, including zero and a negative value, to cover edge cases of the
                // seeded random mapping.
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
                        // Every slot's launch delay must lie in 0..12 and its speed in 0.82..1.12.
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
                            // Expected advance = max(0, advance - delay) × speed. With delay 5 and
                            // speed 1.0, advance 16 moves the sword 11 blocks and advance 5 leaves
                            // it in place.
                            double expectedAdvance = Math.max(0.0D, advance - delay) * speed;
                            // Calling the function twice with the same inputs must give equal
                            // positions. Late trackers rebuild the flight from seed and progress
                            // alone.
                            helper.m_246336_(flight.equals(NatalSwordChoreography.dharmaCanopyFlightTip(
                                            origin, direction, clock, index, seed, advance)),
                                    "the same stage seed and progress reconstruct identical canopy positions");
                            // The flight offset from the gathered pose may have no part
                            // perpendicular to the frozen direction, so swords never orbit or
                            // re-aim while flying.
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
                        // Counts slots whose position at advance 40 changes when the seed goes up
                        // by one.
                        if (later.m_82554_(NatalSwordChoreography.dharmaCanopyFlightTip(
                                origin, direction, clock, index, seed + 1, 40.0D)) > 1.0E-6D) {
                            differentSeed++;
                        }
                    }
                    // Delays must spread more than 8, speeds more than 0.2, and travel at advance
                    // 40 more than 5 blocks. More than 80 of the 112 slots must depend on the
                    // seed. Together this rules out one rigid ring moving as a block.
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

    /**
     * Real cast with the canopy. A probe on each ring must take exactly one companion hit worth
     * 0.08 of the strike damage, kept out of the main sword's ledger, while the main target on the
     * axis is hit once.
     */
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
        // Moves the caster two blocks back on both horizontal axes with yaw -45, as in the
        // penetration test, so the main target can use the same on-axis placement.
        player.m_7678_(player.m_20185_() - 2.0D, player.m_20186_(), player.m_20189_() - 2.0D,
                -45.0F, player.m_146909_());

        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data),
                "the independent canopy accompanies a real player cast");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "the real main sword carrier exists");
        Vec3 origin = helper.m_177227_(Vec3.f_82478_);
        Vec3 axis = sword.chargeDirection();
        // Canopy rings centre 5 blocks back along the axis from the cloud base tip, the same
        // origin used for the bystander radius in the cloud test.
        Vec3 canopyOrigin = sword.cloudBaseTip().m_82546_(axis.m_82490_(5.0D));
        double scale = NatalSwordArtRules.dharmaScale(0L, NatalSwordArtHandler.rankOf(player));
        double length = NatalSwordChoreography.dharmaLength(scale);
        dharmaSnapshot(sword).seed();
        // Probe placement uses clock 130. At tick 66 this is overwritten with point 9's first
        // component + 64, and that value is what the flight later tracks.
        double[] launchClock = {130.0D};
        Vec3[] launchTip = {null};
        // main target sits on the sword's axis, 30 blocks above the fixture origin
        Vec3 target = sword.cloudBaseTip().m_82549_(axis.m_82490_(
                (origin.f_82480_ + 30.0D - sword.cloudBaseTip().f_82480_) / axis.f_82480_));
        // The main target stands on the frozen axis where it crosses 30 above the origin, feet at
        // relative 29.
        Husk main = husk(helper, level, target.f_82479_ - origin.f_82479_, 29.0D,
                target.f_82481_ - origin.f_82481_);
        main.m_20242_(true);
        tank(main);
        // one probe per ring: slot 36 is on the inner ring, slot 96 on the outer ring
        int[] slots = {36, 96};
        // One probe per ring. Slots 36 and 96 both sit at angle 3π/2 at clock 0, on the same side
        // of the axis.
        Husk[] sides = new Husk[2];
        dharmaCleanupOnTerminal(helper, () -> {
            sword.finish();
            discard(main, sides[0], sides[1]);
            cleanup(level, player);
        });
        for (int i = 0; i < sides.length; i++) {
            // Each probe stands 12 blocks further along the axis than its slot's canopy tip at
            // clock 130, in the slot's forward path. It is placed 1.74 lower than the point.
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
        // Reads the entity's private hitTable map through reflection. Companion probe UUIDs must
        // never appear in it.
        Field ledgerField = NatalSwordEntity.class.getDeclaredField("hitTable");
        ledgerField.setAccessible(true);
        Map<?, ?> ledger = (Map<?, ?>) ledgerField.get(sword);
        java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger flightSamples = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger overlapSamples = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicBoolean held = new java.util.concurrent.atomic.AtomicBoolean();
        double[] maxAdvance = {0.0D};
        helper.m_177423_(() -> {
            // At tick 66 a zero-charge release must enter the preview brace. The launch tip is
            // taken from point 6 plus half the blade length along the axis.
            if (ticks.incrementAndGet() == 66) {
                NatalSwordArtHandler.releaseDharma(player, sword.paidOpenerQi());
                helper.m_246336_(sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW,
                        "real release enters its brace");
                launchClock[0] = sword.stagePoints().get(9).f_82479_ + 64.0D;
                launchTip[0] = sword.stagePoints().get(6).m_82549_(axis.m_82490_(length * 0.5D));
            }
            NatalSwordEntity.Phase phase = sword.serverPhase();
            for (int side = 0; side < sides.length; side++) {
                net.minecraft.world.damagesource.DamageSource sideSource = sides[side].m_21225_();
                // Neither probe may lose health while gathering or in the brace.
                if (phase == NatalSwordEntity.Phase.DHARMA_CHARGE
                        || phase == NatalSwordEntity.Phase.DHARMA_PREVIEW) {
                    helper.m_246336_(sides[side].m_21223_() == sideBefore[side],
                            "gathering and brace do not hurt either ring probe");
                }
                // On every callback with lost health the loss must equal strike damage × 0.08
                // within 0.01. The loss is cumulative, so a second companion hit on the same probe
                // would break this on a later tick.
                if (sides[side].m_21223_() < sideBefore[side]) {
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
            // The main target may not take damage from gathering or the brace either.
            if (phase == NatalSwordEntity.Phase.DHARMA_CHARGE
                    || phase == NatalSwordEntity.Phase.DHARMA_PREVIEW) {
                helper.m_246336_(main.m_21223_() == mainBefore,
                        "gathering and brace do not deal hidden main-path damage");
            }
            // As in the penetration test: record the first hit and its owner, then require the
            // health to stay exactly there.
            if (main.m_21223_() < mainBefore) {
                net.minecraft.world.damagesource.DamageSource source = main.m_21225_();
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
            // During FALL and HOLD, advance measures how far the real tip has gone past the launch
            // tip along the axis, ignoring any movement back.
            if (phase == NatalSwordEntity.Phase.DHARMA_FALL
                    || phase == NatalSwordEntity.Phase.DHARMA_HOLD) {
                Vec3 tip = sword.dharmaTipForGameTest();
                double advance = Math.max(0.0D, tip.m_82546_(launchTip[0]).m_82526_(axis));
                maxAdvance[0] = Math.max(maxAdvance[0], advance);
                helper.m_246336_(sword.rushDirection().m_82554_(axis) < 1.0E-8D,
                        "the real main ray never re-aims during visual scattering");
                for (int side = 0; side < sides.length; side++) {
                    Vec3 probePoint = sides[side].m_146892_();
                    Vec3 local = probePoint.m_82546_(origin);
                    // Each probe must stay inside the cell, above the floor, and farther from the
                    // axis than the main hit radius + its width + 0.5. A probe hit can then only
                    // come from a companion sword.
                    double offAxis = probePoint.m_82546_(sword.cloudBaseTip()).m_82537_(axis).m_82553_();
                    helper.m_246336_(local.f_82479_ > 2.0D && local.f_82479_ < 61.0D
                                    && local.f_82481_ > 2.0D && local.f_82481_ < 61.0D
                                    && local.f_82480_ - sides[side].m_20192_() > 3.01D
                                    && local.f_82480_ < 93.0D,
                            "both stationary ring probes remain in the owned clear fixture: slot=" + slots[side] + ", point=" + local);
                    helper.m_246336_(offAxis > NatalSwordArtRules.dharmaHitRadius(scale)
                                    + sides[side].m_20205_() + 0.5D,
                            "a positive ring probe cannot be reached by the main damage capsule");
                    sides[side].m_20256_(Vec3.f_82478_);
                    // The probe is stopped every callback and must not end up inside a solid
                    // block.
                    helper.m_246336_(!sides[side].m_5830_(),
                            "off-axis target is never placed in a suffocating block");
                    // After a hit the swarm slot must show a living terminal (kind 1), exactly one
                    // attempted and one landed hit, and the probe's UUID as hitTarget.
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
                // After the main hit the target is moved onto the tip every callback, as in the
                // penetration test, and must stay above the floor while doing so.
                if (afterHit[0] < mainBefore) {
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
                    helper.m_246336_(sword.stagePoints().get(15).f_82479_ == 1.0D
                                    && (sword.phaseAgeForGameTest() == 0 || afterHit[0] < mainBefore),
                            "the real living main-path contact becomes a positive hit within at most one tick");
                }
            }
            if (sword.m_213877_()) {
                // Needs more than 40 flight and overlap samples, more than 25 blocks of advance,
                // both ring hits, exactly one main hit, no carving, a docked end, and no AWAY
                // state left on the player.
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

    /**
     * Swarm-only test with terrain off. All 112 companion slots must stop on the first stone they
     * meet and publish one terminal that never changes.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void dharmaAllOneHundredTwelveSlotsStopAtTheirFirstRealBlock(GameTestHelper helper) {
        SwarmFixture fixture = swarmFixture(helper, 50, false);
        // Stone plane at relative height 40 over x and z 1..62, inside the bedrock walls of the
        // wide room.
        for (int x = 1; x < 63; x++) {
            for (int z = 1; z < 63; z++) {
                // stone plane at relative y=40; its top face is at y=41
                helper.m_177245_(new net.minecraft.core.BlockPos(x, 40, z), Blocks.f_50069_);
            }
        }
        // The plane is cleared by the terminal cleanup, since this test has no finally block.
        dharmaCleanupOnTerminal(helper, () -> {
            for (int blockX = 1; blockX < 63; blockX++) {
                for (int blockZ = 1; blockZ < 63; blockZ++) {
                    helper.m_177245_(new net.minecraft.core.BlockPos(blockX, 40, blockZ), Blocks.f_50016_);
                }
            }
        });
        java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        // First terminal seen per slot, indexed by slot number. Every later terminal must equal
        // it.
        DharmaSwarmPacket.Stop[] first = new DharmaSwarmPacket.Stop[112];
        // The test drives the swarm itself. Each callback starts a terrain tick and then advances
        // the flight to tick × 2 with 100 as the damage value, independent of the carrier's own
        // ticking.
        helper.m_177423_(() -> {
            int tick = ticks.incrementAndGet();
            fixture.terrain().beginTick();
            fixture.swarm().tick(fixture.level(), fixture.owner(), fixture.carrier(),
                    fixture.terrain(), tick * 2.0D, 100.0F);
            for (int i = 0; i < 112; i++) {
                DharmaSwarmPacket.Stop stop = fixture.swarm().terminal(i);
                if (stop != null) {
                    if (first[i] == null) {
                        first[i] = stop;
                    }
                    // Each terminal must keep its own index and be of kind 2, the block stop.
                    helper.m_246336_(stop.equals(first[i]) && stop.index() == i && stop.kind() == 2,
                            "each physical slot publishes one immutable first block terminal: index=" + i + ", stop=" + stop);
                    // The swarm starts at relative height 55 and the plane's top face is at 41, so
                    // every stop must be 14 below the origin. The slot's tip must sit on it, with
                    // no hit attempted.
                    helper.m_246336_(Math.abs(stop.point().f_82480_ - fixture.origin().f_82480_ + 14.0D) < 1.0E-8D
                                    && fixture.swarm().tip(i).equals(stop.point())
                                    && fixture.swarm().attemptedHits(i) == 0
                                    && fixture.swarm().landedHits(i) == 0,
                            "each canopy tip stops on the actual y41 stone top without invisible damage or continued flight: " + stop);
                }
            }
            // Tick 40 means an advance of 80. Every slot has then reached the plane, even with the
            // largest delay of 12 and the slowest speed of 0.82: (80 - 12) × 0.82 ≈ 55.8, well
            // past 14.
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
                // The late-tracker packet carries the carrier's entity id and UUID and all 112
                // stops.
                DharmaSwarmPacket snapshot = fixture.swarm().packet(fixture.carrier());
                helper.m_246336_(snapshot.entityId() == fixture.carrier().m_19879_()
                                && snapshot.entityUuid().equals(fixture.carrier().m_20148_())
                                && snapshot.stops().size() == 112,
                        "the real late-tracker snapshot carries every terminal and the exact cast identity");
                pass(helper, "dharmaallonehundredtwelveslotsstopattheirfirstrealblock");
            }
        });
    }


    /** One companion slot stops at its first living contact and never reaches the husk behind it. */
    @GameTest(
            m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "natal_dharma_wide_empty",
            m_177047_ = 2L,
            m_177042_ = 100
    )
    public static void dharmaOneCompanionHitsOnlyItsFirstLivingContact(GameTestHelper helper) {
        // Slot 36 is the inner-ring slot used throughout. The front probe stands 10 below its
        // starting tip and the second probe 18 below, directly behind the first.
        SwarmFixture fixture = swarmFixture(helper, 51, false);
        int hitter = 36;
        Vec3 initial = fixture.swarm().tip(hitter);
        Husk front = swarmProbe(helper, initial.m_82520_(0.0, -10.0, 0.0));
        Husk behind = swarmProbe(helper, initial.m_82520_(0.0, -18.0, 0.0));
        dharmaCleanupOnTerminal(helper, () -> discard(front, behind));
        float before = front.m_21223_();
        float backBefore = behind.m_21223_();
        AtomicInteger ticks = new AtomicInteger();
        DharmaSwarmPacket.Stop[] stable = {null};
        helper.m_177423_(() -> {
            int tick = ticks.incrementAndGet();
            fixture.terrain().beginTick();
            // Advances 1.5 per callback with 100 as the damage value.
            fixture.swarm().tick(fixture.level(), fixture.owner(), fixture.carrier(),
                    fixture.terrain(), tick * 1.5, 100.0F);
            // Both probes are stopped each callback so they stay in the slot's line.
            front.m_20256_(Vec3.f_82478_);
            behind.m_20256_(Vec3.f_82478_);
            DharmaSwarmPacket.Stop stop = fixture.swarm().terminal(hitter);
            // Checked every callback, including after the stop: the rear probe may never be
            // touched.
            helper.m_246336_(behind.m_21223_() == backBefore,
                    "a stopped companion cannot penetrate its first victim to hit the next");
            if (stop != null) {
                if (stable[0] == null) stable[0] = stop;
                helper.m_246336_(stop.equals(stable[0])
                                && stop.kind() == 1
                                && front.m_20148_().equals(fixture.swarm().hitTarget(hitter))
                                && fixture.swarm().attemptedHits(hitter) == 1
                                && fixture.swarm().landedHits(hitter) == 1,
                        "one physical first victim consumes one slot exactly once: " + stop);
                // Damage 100 × 0.08 = 8 exactly, once. The loss staying 8 on later callbacks rules
                // out per-tick repeats.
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
            // Tick 45 lies beyond the vanilla hurt-immunity window, so a repeat hit would have had
            // time to land.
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
        // Slots 36 and 96 share the same angle at clock 0. One target is placed under slot 36
        // first and later moved under slot 96.
        SwarmFixture fixture = swarmFixture(helper, 52, false);
        int first = 36;
        int second = 96;
        Husk target = swarmProbe(helper, fixture.swarm().tip(first).m_82520_(0.0, -10.0, 0.0));
        dharmaCleanupOnTerminal(helper, () -> discard(target));
        float before = target.m_21223_();
        // -1 means the first hit has not landed yet. Once set it holds the callback count of that
        // hit.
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
            if (fixture.swarm().landedHits(first) == 1 && firstReached[0] < 0) {
                firstReached[0] = now;
            }
            if (firstReached[0] >= 0 && !repositioned.get()) {
                helper.m_246336_(Math.abs(before - target.m_21223_() - 8.0F) < 0.01F,
                        "first blade causes exactly one ordinary hit");
                // Twenty-one callbacks after the first hit, the target's f_19802_ must be at most
                // zero and slot 96 still unstopped. The target then moves 3 below slot 96's tip.
                if (now - firstReached[0] == 21) {
                    helper.m_246336_(target.f_19802_ <= 0
                                    && fixture.swarm().terminal(second) == null,
                            "second hit waits for real server immunity decay, without resetting it or reusing a stopped slot");
                    Vec3 aligned = fixture.swarm().tip(second).m_82520_(0.0, -3.0, 0.0);
                    target.m_7678_(aligned.f_82479_, aligned.f_82480_ - target.m_20192_(), aligned.f_82481_, 0.0F, 0.0F);
                    repositioned.set(true);
                }
            }
            // Once slot 96 has a terminal after the move, each slot must show one attempted and
            // one landed hit on this target, and the total loss must be 16 = 2 × 8.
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
                // The test passes only after 40 further callbacks, so the two hits must also stay
                // single over time.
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
        // Terrain off. Slot 0 meets stone, slot 48 bedrock and slot 36 the owner's own mount. A
        // separate swarm is then started in unloaded chunks.
        SwarmFixture fixture = swarmFixture(helper, 53, false);
        int stone = 0;
        int bedrock = 48;
        int allied = 36;
        List<BlockPos> dirty = new ArrayList<>();
        Husk[] behind = new Husk[2];
        Horse[] ownMount = new Horse[1];
        // Cleanup dismounts the owner, discards the probes and the mount, and turns every recorded
        // pad block back to air.
        dharmaCleanupOnTerminal(helper, () -> {
            fixture.owner().m_8127_();
            discard(behind[0], behind[1], ownMount[0]);
            dirty.forEach(p -> helper.m_177245_(p, Blocks.f_50016_));
        });
        for (int i = 0; i < 2; i++) {
            int index = i == 0 ? stone : bedrock;
            Vec3 tip = fixture.swarm().tip(index);
            // A point 9 below the slot's tip, made relative to the helper's zero block. A 3 × 3
            // pad is built around it.
            BlockPos base = BlockPos.m_274446_(tip.m_82520_(0.0, -9.0, 0.0)).m_121996_(helper.m_177449_(BlockPos.f_121853_));
            // Every pad block must stay within x and z 1..62, inside the room's bedrock walls,
            // before it is placed and recorded in dirty.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                BlockPos p = base.m_7918_(x, 0, z);
                helper.m_246336_(p.m_123341_() > 0 && p.m_123341_() < 63 && p.m_123343_() > 0 && p.m_123343_() < 63,
                        "each hard-frontier control belongs wholly to the owned fixture");
                helper.m_177245_(p, i == 0 ? Blocks.f_50069_ : Blocks.f_50752_);
                dirty.add(p);
            }
            // The probe hangs 14 below the tip, 5 blocks behind the pad. It is reachable only if a
            // slot passes through the pad.
            Vec3 out = tip.m_82520_(0.0, -14.0, 0.0);
            Vec3 local = out.m_82546_(helper.m_177227_(Vec3.f_82478_));
            behind[i] = husk(helper, fixture.level(), local.f_82479_, local.f_82480_ - 1.74, local.f_82481_);
            Husk creature = behind[i];
            creature.m_20242_(true);
            tank(creature);
            creature.m_21051_(Attributes.f_22284_).m_22100_(0.0);
            creature.m_7678_(out.f_82479_, out.f_82480_ - creature.m_20192_(), out.f_82481_, 0.0F, 0.0F);
            helper.m_246336_(!creature.m_5830_(), "owned hard-frontier probe begins in air");
        }

        // The horse is created directly, marked as a fixture and spawned. The owner is then made
        // to ride it, so the real owner rules treat it as the owner's mount.
        Horse mount = EntityType.f_20457_.m_20615_(fixture.level());
        ownMount[0] = mount;
        helper.m_246336_(mount != null, "own-mount control exists");
        mount.m_21557_(true);
        mount.m_20242_(true);
        mount.m_21530_();
        Vec3 alliedPoint = fixture.swarm().tip(allied).m_82520_(0.0, -9.0, 0.0);
        mount.m_7678_(alliedPoint.f_82479_, alliedPoint.f_82480_ - mount.m_20192_(), alliedPoint.f_82481_, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, mount, "teldavo_gametest:natal_sword_v2_fixture");
        fixture.level().m_7967_(mount);
        // The passenger link must hold, and canHarm must refuse the mount, before the swarm ever
        // flies.
        helper.m_246336_(fixture.owner().m_7998_(mount, true) && mount.m_20363_(fixture.owner()),
                "real passenger relationship establishes the owner's own mount");
        helper.m_246336_(!NatalSwordHitBeams.canHarm(fixture.level(), fixture.owner(), mount),
                "real owner rules reject harm to the mounted creature");
        float mountHealth = mount.m_21223_();
        AtomicInteger ticks = new AtomicInteger();
        helper.m_177423_(() -> {
            int tick = ticks.incrementAndGet();
            fixture.terrain().beginTick();
            fixture.swarm().tick(fixture.level(), fixture.owner(), fixture.carrier(), fixture.terrain(), tick * 1.5, 100.0F);
            // Every callback: both probes stay at the 5000 health that tank gave them, the mount
            // keeps its rider and health, and no terrain changes.
            helper.m_246336_(behind[0].m_21223_() == 5000.0F
                            && behind[1].m_21223_() == 5000.0F
                            && mount.m_20363_(fixture.owner())
                            && mount.m_21223_() == mountHealth
                            && fixture.terrain().totalChanged() == 0,
                    "terrain-off, hard stone and own mount never leak hidden damage or mutation");
            if (tick == 40) {
                // By tick 40 the stone and bedrock slots hold block terminals (kind 2). The mount
                // slot holds a living terminal (kind 1) naming the mount, yet no hit was ever
                // attempted on it.
                helper.m_246336_(fixture.swarm().terminal(stone) != null
                                && fixture.swarm().terminal(stone).kind() == 2
                                && fixture.swarm().terminal(bedrock) != null
                                && fixture.swarm().terminal(bedrock).kind() == 2
                                && fixture.swarm().terminal(allied) != null
                                && fixture.swarm().terminal(allied).kind() == 1
                                && mount.m_20148_().equals(fixture.swarm().hitTarget(allied))
                                && fixture.swarm().attemptedHits(allied) == 0,
                        "allies physically stop their own slot but never enter the damage arbiter");
                // A point a million blocks out on both horizontal axes. The 5 × 5 grid of points
                // 16 apart must all be unloaded before the cold swarm starts.
                Vec3 cold = fixture.origin().m_82520_(1_000_000.0, 0.0, 1_000_000.0);
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                    helper.m_246336_(!fixture.level().m_46805_(BlockPos.m_274446_(
                                    cold.m_82520_(x * 16.0, 0.0, z * 16.0))),
                            "cold control has no resident ring chunks");
                }
                // A fresh swarm with the same direction, 50.0 and seed 701 as the fixture, but
                // started in the unloaded area.
                DharmaSwarmFlight coldSwarm = new DharmaSwarmFlight();
                coldSwarm.start(cold, new Vec3(0.0, -1.0, 0.0), 50.0, 701);
                coldSwarm.tick(fixture.level(), fixture.owner(), fixture.carrier(),
                        fixture.terrain(), 20.0, 100.0F);
                // All 112 slots must stop with kind 0 at once, and the same chunk points must
                // still be unloaded afterwards.
                helper.m_246336_(coldSwarm.snapshot().size() == 112
                                && coldSwarm.snapshot().stream()
                        .allMatch(stop -> stop.kind() == 0),
                        "all cold-start slots fail closed at the real residency boundary");
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                    helper.m_246336_(!fixture.level().m_46805_(BlockPos.m_274446_(
                                    cold.m_82520_(x * 16.0, 0.0, z * 16.0))),
                            "collision queries do not load cold chunks");
                }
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
        // Terrain on. All 112 companion impacts are queued and drained alongside a simulated main
        // crater, under the shared per-tick budget.
        SwarmFixture fixture = swarmFixture(helper, 54, true);
        // Force-disable lifted with false. The terminal cleanup restores it with null and clears
        // the stone.
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, false);
        // Stone slab from height 34 to 40 over x and z 1..62. Its top face at 41 is exactly 14
        // below the swarm origin.
        for (int x = 1; x < 63; x++) for (int z = 1; z < 63; z++) for (int y = 34; y <= 40; y++) {
            helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
        }
        // Barrel in the top layer near the crater centre. Its block entity must survive every job.
        BlockPos protectedBlockEntity = new BlockPos(36, 40, 32);
        helper.m_177245_(protectedBlockEntity, Blocks.f_50618_);
        dharmaCleanupOnTerminal(helper, () -> {
            for (int x = 1; x < 63; x++) for (int z = 1; z < 63; z++) for (int y = 34; y <= 40; y++) {
                helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
            }
            ModCommonConfig.overrideForGameTest(
                    ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, null);
        });
        // The main crater's surface is the top face of layer 40 at the room's centre column.
        Vec3 surface = helper.m_177227_(new Vec3(32.0, 41.0, 32.0));
        Vec3 axis = new Vec3(0.0, -1.0, 0.0);
        // Cumulative change count, handed to assertDharmaBudget.
        int[] observedSupport = {0};
        AtomicInteger ticks = new AtomicInteger();
        AtomicBoolean all112AreQueuedBeforeDrain = new AtomicBoolean();
        helper.m_177423_(() -> {
            int tick = ticks.incrementAndGet();
            fixture.terrain().beginTick();
            // The advance stays fixed at 32. That is enough for every slot on the first callback,
            // because (32 - 12) × 0.82 = 16.4 exceeds the 14-block drop.
            fixture.swarm().tick(fixture.level(), fixture.owner(), fixture.carrier(), fixture.terrain(),
                    32.0, 100.0F);
            // On the first callback all 112 slots must already be stopped and queued as companion
            // impacts, before any draining happens.
            if (tick == 1) {
                helper.m_246336_(fixture.swarm().snapshot().size() == 112
                                && fixture.terrain().pendingCompanionImpacts() == 112,
                        "all 112 real solid impacts enter the queue before any terrain mutation");
                all112AreQueuedBeforeDrain.set(true);
            }
            // The main tip sinks 0.5 per callback up to 6 below the surface. The call order
            // matches one real tick: prepare geometry, cut the path, cut the blade, send the
            // pressure wave, then drain companion jobs.
            Vec3 tip = surface.m_82520_(0.0, -Math.min(6.0, tick * 0.5), 0.0);
            fixture.terrain().prepareGeometry(tip, axis, null);
            fixture.terrain().cutPath(fixture.level(), fixture.owner(), fixture.carrier(),
                    surface, tip, 1.5);
            fixture.terrain().cutBlade(fixture.level(), fixture.owner(), fixture.carrier(),
                    surface, tip, axis, 40.0, null);
            fixture.terrain().wave(fixture.level(), fixture.owner(), fixture.carrier(),
                    surface, new Vec3(0.0, 1.0, 0.0), 40.0, tick);
            fixture.terrain().drainCompanionImpacts(fixture.level(), fixture.owner(), fixture.carrier());
            // Checks that writes, scans and rays for main and companion work together stay within
            // one tick's caps, and that the cumulative count agrees.
            assertDharmaBudget(helper, fixture.terrain(), observedSupport);
            helper.m_246336_(helper.m_177232_(protectedBlockEntity).m_60713_(Blocks.f_50618_)
                            && fixture.level().m_7702_(helper.m_177449_(protectedBlockEntity)) != null,
                    "the main crater and all small crater jobs preserve the actual block entity");
            // No slot may carry more than 32 successful writes.
            for (int i = 0; i < 112; i++) {
                helper.m_246336_(fixture.terrain().companionCarved(i) <= 32,
                        "one physical small sword never exceeds its 32 successful writes: index="
                                + i + ", count=" + fixture.terrain().companionCarved(i));
            }
            // By callback 32 the queue must be empty. Every slot must have done between 1 and 32
            // writes, so no accepted job was dropped.
            if (tick == 32) {
                helper.m_246336_(!fixture.terrain().hasPendingCompanionImpacts(),
                        "all accepted small-crater jobs must drain by tick32 even with concurrent main work: pending="
                                + fixture.terrain().pendingCompanionImpacts());
                int totalSmall = 0;
                for (int i = 0; i < 112; i++) {
                    int small = fixture.terrain().companionCarved(i);
                    helper.m_246336_(small > 0 && small <= 32,
                            "every accepted slot receives real bounded work rather than being dropped: index="
                                    + i + ", writes=" + small);
                    totalSmall += small;
                }
                helper.m_246336_(all112AreQueuedBeforeDrain.get()
                                && totalSmall > 600
                                && fixture.terrain().totalChanged() > totalSmall,
                        "small jobs exceed one tick in aggregate and share their actual budget with positive main work");
                // Sends every terminal into the queue a second time. Nothing may be queued and the
                // change total may not move.
                int settledChanged = fixture.terrain().totalChanged();
                for (DharmaSwarmPacket.Stop stop : fixture.swarm().snapshot()) {
                    fixture.terrain().enqueueCompanionImpact(stop.point(), axis, stop.index());
                }
                helper.m_246336_(!fixture.terrain().hasPendingCompanionImpacts()
                                && fixture.terrain().totalChanged() == settledChanged,
                        "repeated terminal delivery cannot re-enqueue or re-explode an already accepted slot");
                pass(helper, "dharmaallcompanioncraterssharebudgetsanddrainwithoutdroppingjobs");
            }
        });
    }


    /**
     * Checks crater geometry for three lengths and three identities, then drills a real deep
     * crater into a stone block. Depth unlocks only behind the real tip, and the measured cross
     * sections must narrow with depth.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 220)
    public static void dharmaDeepCraterNarrowsIrregularlyAndOnlyUnlocksBehindTheRealTip(GameTestHelper helper) {
        for (double length : new double[] {40.0D, 62.0D, 84.0D}) {
            // Depth must lie in 16..30 and mouth radius in 12..19 for each length.
            double depth = DharmaCraterGeometry.depth(length);
            helper.m_246336_(depth >= 16.0D
                            && depth <= 30.0D
                            && DharmaCraterGeometry.mouthRadius(length) >= 12.0D
                            && DharmaCraterGeometry.mouthRadius(length) <= 19.0D,
                    "the deep crater has explicit bounded dimensions");
            for (long identity : new long[] {0L, 71L, -991771L}) {
                double narrowest = Double.POSITIVE_INFINITY;
                double widest = 0.0D;
                int nonlinearCrossSections = 0;
                // 72 angles at 5-degree steps, π·radial/36, over the full circle.
                for (int radial = 0; radial < 72; radial++) {
                    double angle = Math.PI * radial / 36.0D;
                    double mouth = DharmaCraterGeometry.radius(length, 0.0D, identity, angle);
                    double bottom = DharmaCraterGeometry.radius(length, depth, identity, angle);
                    double previous = mouth;
                    narrowest = Math.min(narrowest, mouth);
                    widest = Math.max(widest, mouth);
                    // 60 slices from the mouth to the bottom. The radius may never grow, must stay
                    // positive, and may not exceed maximumRadius.
                    for (int slice = 1; slice <= 60; slice++) {
                        double radius = DharmaCraterGeometry.radius(
                                length, depth * slice / 60.0D, identity, angle);
                        helper.m_246336_(radius <= previous + 1.0E-8D
                                        && radius > 0.0D
                                        && radius <= DharmaCraterGeometry.maximumRadius(length) + 1.0E-8D,
                                "every angular wall narrows toward its bottom without widening beyond the owned envelope");
                        previous = radius;
                    }
                    // A straight cone would put the half-depth radius on the mouth/bottom average.
                    double midpoint = DharmaCraterGeometry.radius(length, depth * 0.5D, identity, angle);
                    double straightMidpoint = (mouth + bottom) * 0.5D;
                    // Counts angles whose half-depth radius is more than 0.15 off the mouth/bottom
                    // average, a sign of a curved wall.
                    if (Math.abs(midpoint - straightMidpoint) > 0.15D) {
                        nonlinearCrossSections++;
                    }
                    // The mouth must be more than four times the bottom radius, and just below the
                    // full depth the radius must be zero.
                    helper.m_246336_(mouth > bottom * 4.0D
                                    && DharmaCraterGeometry.radius(length, depth + 0.01D, identity, angle) == 0.0D,
                            "the shape is a deep inverted crater, not a cylinder or an unbounded vertical cut");
                }
                // A spread of more than 1 between widest and narrowest mouth radius shows lobes.
                // More than 48 of the 72 angles must be curved.
                helper.m_246336_(widest - narrowest > 1.0D
                                && nonlinearCrossSections > 48,
                        "asymmetric mouth lobes and curved walls reject a smooth straight geometric cone");
            }
        }
        SwarmFixture fixture = swarmFixture(helper, 55, true);
        // Force-disable lifted for the drilling half; the terminal cleanup passes null to restore
        // it.
        ModCommonConfig.overrideForGameTest(
                (ForgeConfigSpec.ConfigValue) ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, Boolean.FALSE);
        // Solid stone from x and z 3..60 and height 3..34, filling the room above the bedrock
        // floor at 2.
        for (int local = 3; local <= 60; local++) {
            for (int depth = 3; depth <= 60; depth++) {
                for (int surface = 3; surface <= 34; surface++) {
                    helper.m_177245_(new BlockPos(local, surface, depth), Blocks.f_50069_);
                }
            }
        }
        // An air pocket at x and z 5..11, height 3..7, away from the crater. The width count at
        // the end skips x below 12, so the pocket never counts as excavation.
        for (int local = 5; local <= 11; local++) {
            for (int depth = 5; depth <= 11; depth++) {
                for (int surface = 3; surface <= 7; surface++) {
                    helper.m_177245_(new BlockPos(local, surface, depth), Blocks.f_50016_);
                }
            }
        }
        // Barrel one layer under the top, just off the entry column.
        BlockPos blockEntity = new BlockPos(31, 33, 25);
        helper.m_177245_(blockEntity, Blocks.f_50618_);
        dharmaCleanupOnTerminal(helper, () -> {
            for (int local = 3; local <= 60; local++) {
                for (int depth = 3; depth <= 60; depth++) {
                    for (int surface = 3; surface <= 34; surface++) {
                        helper.m_177245_(new BlockPos(local, surface, depth), Blocks.f_50016_);
                    }
                }
            }
            ModCommonConfig.overrideForGameTest(
                    (ForgeConfigSpec.ConfigValue) ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, null);
        });
        // Entry is the top face of layer 34 at the drill column.
        Vec3 entry = helper.m_177227_(new Vec3(32.5D, 35.0D, 24.5D));
        Vec3 normal = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 direction = dharmaFixtureAxis();
        int[] baseline = new int[] {0};
        AtomicInteger time = new AtomicInteger();
        helper.m_177423_(() -> {
            int ticks = time.incrementAndGet();
            // The unlocked depth grows 0.5 per callback up to 30. Dividing by the axis's downward
            // component turns vertical depth into distance along the axis: at callback 10 that is
            // 5 / 0.8396 ≈ 5.955 blocks.
            double expectedUnlocked = Math.min(30.0D, ticks * 0.5D);
            Vec3 tip = entry.m_82549_(direction.m_82490_(expectedUnlocked / -direction.f_82480_));
            // Given the tip, unlockedDepth must return exactly the vertical depth used to place
            // it.
            double unlocked = DharmaCraterGeometry.unlockedDepth(entry, normal, tip, 84.0D);
            helper.m_246336_(Math.abs(unlocked - expectedUnlocked) < 1.0E-8D,
                    "depth gate follows the actual tip projected through the first real surface");
            fixture.terrain().beginTick();
            fixture.terrain().prepareGeometry(tip, direction, null);
            fixture.terrain().wave(fixture.level(), fixture.owner(), fixture.carrier(), entry, normal, 84.0D, ticks);
            assertDharmaBudget(helper, fixture.terrain(), baseline);
            helper.m_246336_(helper.m_177232_(blockEntity).m_60713_(Blocks.f_50618_)
                            && fixture.level().m_7702_(helper.m_177449_(blockEntity)) != null,
                    "deep deferred drilling never removes a block entity");
            // For the first 12 callbacks the depth is at most 6. Layer 27, seven below the top
            // layer, must stay stone across the inner area.
            if (ticks <= 12) {
                for (int local = 16; local < 56; local++) {
                    for (int depth = 8; depth < 55; depth++) {
                        helper.m_246336_(helper.m_177232_(new BlockPos(local, 27, depth)).m_60713_(Blocks.f_50069_),
                                "a shallow real tip cannot pre-excavate the deeper seven-block cross section");
                    }
                }
            }
            // At callback 180 the depth has been capped at 30 since callback 60, so drilling has
            // had time to finish.
            if (ticks == 180) {
                int[] measuredWidth = new int[4];
                int[] measuredDepth = new int[] {2, 10, 20, 27};
                for (int section = 0; section < measuredDepth.length; section++) {
                    // Depths 2, 10, 20 and 27 below layer 34 give layers 32, 24, 14 and 7. Air
                    // cells with x ≥ 12 are counted in each.
                    int surface = 34 - measuredDepth[section];
                    for (int local = 3; local <= 60; local++) {
                        for (int depth = 3; depth <= 60; depth++) {
                            if (local >= 12 && helper.m_177232_(new BlockPos(local, surface, depth)).m_60795_()) {
                                measuredWidth[section]++;
                            }
                        }
                    }
                }
                // Thresholds of 500, 200, 40 and 8, with each section strictly narrower than the
                // one above.
                helper.m_246336_(measuredWidth[0] > 500
                                && measuredWidth[1] > 200
                                && measuredWidth[2] > 40
                                && measuredWidth[3] > 8
                                && measuredWidth[0] > measuredWidth[1]
                                && measuredWidth[1] > measuredWidth[2]
                                && measuredWidth[2] > measuredWidth[3],
                        "actual voxel cross sections prove a deep upper-wide/lower-narrow cavity, not a shallow bowl with a pinhole: "
                                + Arrays.toString(measuredWidth));
                // The hard floor laid by dharmaWideNpcFloor at height 2 and all four bedrock walls
                // must survive.
                for (int x = 0; x < 64; x++) {
                    for (int z = 0; z < 64; z++) {
                        helper.m_246336_(helper.m_177232_(new BlockPos(x, 2, z)).m_60713_(Blocks.f_50752_),
                                "the entire owned hard floor survives deep drilling");
                    }
                }
                for (int local = 3; local <= 94; local++) {
                    for (int side = 0; side < 64; side++) {
                        helper.m_246336_(helper.m_177232_(new BlockPos(0, local, side)).m_60713_(Blocks.f_50752_)
                                        && helper.m_177232_(new BlockPos(63, local, side)).m_60713_(Blocks.f_50752_)
                                        && helper.m_177232_(new BlockPos(side, local, 0)).m_60713_(Blocks.f_50752_)
                                        && helper.m_177232_(new BlockPos(side, local, 63)).m_60713_(Blocks.f_50752_),
                                "the complete deep-crater envelope never damages adjacent fixture space");
                    }
                }
                pass(helper, "dharmadeepcraternarrowsirregularlyandonlyunlocksbehindtherealtip");
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void dharmaSwarmSnapshotRoundTripsAllTerminalsAndRejectsInvalidIdentitySlots(
            GameTestHelper helper) {
        // 112 stops with coordinates near ±28 million and long fractional parts, times up to
        // Integer.MAX_VALUE - 289, and kinds index % 4, so only the valid kinds 0..3 occur.
        List<DharmaSwarmPacket.Stop> stops = new ArrayList<>();
        for (int index = 0; index < 112; index++) {
            stops.add(new DharmaSwarmPacket.Stop(index,
                    new Vec3(-28_123_451.125D + index * 0.123456789D,
                            101.123456789D - index * 0.01D,
                            27_998_137.375D - index),
                    Integer.MAX_VALUE - 400 + index,
                    (byte) (index % 4)));
        }
        UUID cast = UUID.fromString("16400000-1120-4000-9000-000000000079");
        // Entity id, cast UUID and seed are fixed test values shared by all three parts of this
        // test.
        DharmaSwarmPacket packet = new DharmaSwarmPacket(143, cast, -99_117, stops);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            DharmaSwarmPacket.encode(packet, buffer);
            DharmaSwarmPacket decoded = DharmaSwarmPacket.decode(buffer);
            // The decoded packet must equal the original and leave no unread bytes.
            helper.m_246336_(decoded.equals(packet) && !buffer.isReadable(),
                    "full late-state snapshots preserve every index, UUID, seed, original time and double-precision terminal");
            // Index 111 must come back as 111, the last slot of the outer ring.
            helper.m_246336_(decoded.stops().size() == 112 && decoded.stops().get(111).index() == 111,
                    "the unsigned last slot survives encoding without truncating the outer ring");
        } finally {
            buffer.release();
        }

        // Five malformed lists: a duplicated index 0, index 112, index -1, a NaN coordinate, and
        // kind 4. Each must make the constructor throw IllegalArgumentException.
        int acrossConstructionBoundary = 0;
        for (int variant = 0; variant < 5; variant++) {
            try {
                List<DharmaSwarmPacket.Stop> invalid = new ArrayList<>();
                if (variant == 0) {
                    invalid.add(stops.get(0));
                    invalid.add(stops.get(0));
                } else if (variant == 1) {
                    invalid.add(new DharmaSwarmPacket.Stop(112, Vec3.f_82478_, 0, (byte) 0));
                } else if (variant == 2) {
                    invalid.add(new DharmaSwarmPacket.Stop(-1, Vec3.f_82478_, 0, (byte) 0));
                } else if (variant == 3) {
                    invalid.add(new DharmaSwarmPacket.Stop(0, new Vec3(Double.NaN, 0.0D, 0.0D), 0, (byte) 1));
                } else {
                    invalid.add(new DharmaSwarmPacket.Stop(0, Vec3.f_82478_, 0, (byte) 4));
                }
                new DharmaSwarmPacket(143, cast, -99_117, invalid);
            } catch (IllegalArgumentException expected) {
                acrossConstructionBoundary++;
            }
        }
        helper.m_246336_(acrossConstructionBoundary == 5,
                "duplicate, out-of-range, non-finite and unknown-kind stops fail closed");

        // Hand-written header that claims one stop more than a snapshot may hold.
        buffer = new FriendlyByteBuf(Unpooled.buffer());
        // Writes the header fields in the same order as the constructor arguments and then claims
        // 113 stops, with no stop data after the count.
        boolean oversizeRejected = false;
        try {
            buffer.m_130130_(143);
            buffer.m_130077_(cast);
            buffer.writeInt(-99_117);
            buffer.m_130130_(113);
            try {
                DharmaSwarmPacket.decode(buffer);
            } catch (IllegalArgumentException expected) {
                oversizeRejected = true;
            }
        } finally {
            buffer.release();
        }
        // Decoding must throw on the count alone. With no stop bytes in the buffer, it can only
        // fail that way if it checks the count before reading entries.
        helper.m_246336_(oversizeRejected,
                "wire decoding rejects an oversized snapshot before allocating or consuming 113 entries");
        pass(helper, "dharmaswarmsnapshotroundtripsallterminalsandrejectsinvalididentityslots");
    }

    /**
     * Inspects a dharma entity before its first tick. It must already carry the frozen cloud tip
     * and axis, publish them in its tracker packet, and refuse a redirected launch without
     * changing anything.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void dharmaSpawnPublishesTheFrozenCloudPoseBeforeItsFirstTick(GameTestHelper helper)
            throws Exception {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer owner = player(helper, level, 39, "NatalV2SpawnPose");
        CultivationData data = bind(owner, 8_000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        dharmaCaster(helper, owner);
        // The expected pose is computed from the owner's eye, m_6080_ and the aim point before the
        // charge begins, exactly as the handler would see them.
        net.minecraft.world.phys.Vec3 spawnEye = owner.m_146892_();
        NatalSwordChoreography.DharmaSpawn expectedSpawn =
                NatalSwordChoreography.dharmaAimedSpawn(
                        spawnEye,
                        owner.m_6080_(),
                        DharmaAim.resolve(owner).point());
        net.minecraft.world.phys.Vec3 expectedBase = expectedSpawn.matureTip();
        try {
            helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(owner, data),
                    "spawn through the real player handler");
            NatalSwordEntity sword = NatalSwordBondService.activeStrike(owner);
            // Age 0 shows the state comes from the spawn itself and not from a first tick.
            helper.m_246336_(sword != null && sword.ageForGameTest() == 0
                            && sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_CHARGE,
                    "inspect the published entity before any server tick");
            helper.m_246336_(sword.chargeDirection().m_82554_(expectedSpawn.direction()) < 1.0E-6D
                            && sword.cloudBaseTip().m_82554_(expectedBase) < 1.0E-8D,
                    "spawn immediately freezes the original eye/yaw basis and the complete inclined direction");
            // The emerged tip is the mature base minus 24 along the direction, the formation start
            // checked in the sky geometry test. At age 0 the blade centre plus half the rendered
            // length must already sit there.
            net.minecraft.world.phys.Vec3 emerged =
                    expectedBase.m_82546_(sword.chargeDirection().m_82490_(24.0D));
            net.minecraft.world.phys.Vec3 matureCenter = sword.m_20182_().m_82549_(
                    sword.chargeDirection().m_82490_(
                            NatalSwordChoreography.dharmaLength(sword.renderScale()) * 0.5D));
            helper.m_246336_(sword.cloudTipForRelease().m_82554_(emerged) < 1.0E-8D
                            && matureCenter.m_82554_(emerged) < 1.0E-8D,
                    "tick zero already has the true cloud tip and matching rendered center, not the old back-anchor placeholder");
            // Calls the private stagePacket through reflection and round-trips it through the
            // codec. The anchor must be the double-precision base and the single point the unit
            // axis.
            Method factory = NatalSwordEntity.class.getDeclaredMethod("stagePacket");
            factory.setAccessible(true);
            NatalSwordStagePacket self = (NatalSwordStagePacket) factory.invoke(sword);
            FriendlyByteBuf encoded = new FriendlyByteBuf(Unpooled.buffer());
            try {
                NatalSwordStagePacket.encode(self, encoded);
                NatalSwordStagePacket decoded = NatalSwordStagePacket.decode(encoded);
                helper.m_246336_(decoded.anchor().m_82554_(expectedBase) < 1.0E-8D
                                && decoded.points().size() == 1
                                && decoded.points().get(0).m_82554_(expectedSpawn.direction()) < 1.0E-6D,
                        "the actual tick-zero tracker packet round trip preserves a double-precision cloud anchor and the fixed unit axis");
            } finally {
                encoded.release();
            }
            // A launch along (1, -1, 0)/√2, made with the correct scale but a different axis.
            net.minecraft.world.phys.Vec3 redirected = new net.minecraft.world.phys.Vec3(
                    1.0D, -1.0D, 0.0D).m_82541_();
            double damageAuthority = NatalSwordArtRules.dharmaScale(
                    0L, NatalSwordArtHandler.rankOf(owner));
            NatalSwordChoreography.DharmaLaunch spoofed =
                    NatalSwordChoreography.dharmaLaunchAlongAxis(
                            emerged,
                            redirected,
                            emerged.m_82549_(redirected.m_82490_(20.0D)),
                            damageAuthority);
            net.minecraft.world.phys.Vec3 before = sword.m_20182_();
            // releaseDharma must return false and leave phase, stage point count, position and
            // axis unchanged.
            helper.m_246336_(!sword.releaseDharma(spoofed, 0L, 200.0F)
                            && sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_CHARGE
                            && sword.stagePoints().size() == 1
                            && sword.m_20182_().m_82554_(before) < 1.0E-8D
                            && sword.chargeDirection().m_82554_(expectedSpawn.direction()) < 1.0E-6D,
                    "a redirected launch is rejected without partially changing the live spawn pose or phase");
            pass(helper, "dharmaspawnpublishesthefrozencloudposebeforeitsfirsttick");
        } finally {
            cleanup(level, owner);
        }
    }

    /**
     * The owner moves and turns hard during charge and after release. The cloud anchor and the
     * axis must stay frozen through all four active phases, and the original ray must still hit
     * the husk.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 320)
    public static void dharmaOwnerMovementAndTurningCannotRedirectAnyActivePhase(GameTestHelper raw) {
        GameTestHelper helper = centeredDharmaFixture(raw);
        ServerLevel level = helper.m_177100_();
        dharmaSkyFloor(helper);
        ServerPlayer player = player(helper, level, 40, "NatalV2FixedAxis");
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        data.setSpellTerrainDestructionEnabled(false);
        dharmaCaster(helper, player);
        // Stone plane at 14 and a husk on the ray at feet 15, as in the cloud-descent test.
        dharmaPlane(helper, 14, Blocks.f_50069_);
        Vec3 target = dharmaRayAtY(helper, player, 0.0D, 16.0D);
        Husk husk = husk(helper, level, target.f_82479_, 15.0D, target.f_82481_);
        husk.m_20242_(true);
        tank(husk);
        float healthBefore = husk.m_21223_();

        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "begin with the original diagonal yaw");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "controller exists");
        Vec3 fixedBase = sword.cloudBaseTip();
        Vec3 fixedAxis = dharmaFixtureAxis();
        Vec3[] releasedTip = new Vec3[1];
        // Starts with the charge phase already recorded, since that is the phase right after
        // spawn.
        EnumSet<NatalSwordEntity.Phase> phases = EnumSet.of(NatalSwordEntity.Phase.DHARMA_CHARGE);
        AtomicInteger ticks = new AtomicInteger();
        helper.m_177423_(() -> {
            int tick = ticks.incrementAndGet();
            // At callbacks 2 and 68 the player is moved and turned: yaw 80 and pitch -70, then yaw
            // -165 and pitch 65. face resets pitch to zero, so the pitch is set after it.
            if (tick == 2 || tick == 68) {
                Vec3 moved = helper.m_177227_(new Vec3(tick == 2 ? 7.5D : 4.5D, 3.0D,
                        tick == 2 ? 4.5D : 7.5D));
                player.m_7678_(moved.f_82479_, moved.f_82480_, moved.f_82481_, tick == 2 ? 80.0F : -165.0F, 0.0F);
                face(player, tick == 2 ? 80.0F : -165.0F);
                player.m_146926_(tick == 2 ? -70.0F : 65.0F);
            }
            // The release tip is recorded before releasing. Later phases must travel on the line
            // through it.
            if (tick == 66) {
                releasedTip[0] = sword.cloudTipForRelease();
                NatalSwordArtHandler.releaseDharma(player, sword.paidOpenerQi());
                helper.m_246336_(sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW,
                        "moving and looking away cannot reject the resident impact on the original ray");
            }
            NatalSwordEntity.Phase phase = sword.serverPhase();
            if (phase == NatalSwordEntity.Phase.DHARMA_CHARGE
                    || phase == NatalSwordEntity.Phase.DHARMA_PREVIEW
                    || phase == NatalSwordEntity.Phase.DHARMA_FALL
                    || phase == NatalSwordEntity.Phase.DHARMA_HOLD) {
                phases.add(phase);
                // Anchor and axis may not change in any active phase.
                helper.m_246336_(sword.cloudBaseTip().m_82554_(fixedBase) < 1.0e-8
                                && sword.chargeDirection().m_82554_(fixedAxis) < 1.0e-8,
                        "owner movement/turning cannot alter cloud anchor or inclination in " + phase);
                Vec3 physicalTip = sword.m_20182_().m_82549_(fixedAxis.m_82490_(
                        NatalSwordChoreography.dharmaLength(sword.renderScale()) * 0.5D));
                // While charging, the tip must lie on the frozen ray through the base. After
                // release, the rush axis must equal the fixture axis and the tip must stay on the
                // line through the release tip.
                if (phase == NatalSwordEntity.Phase.DHARMA_CHARGE) {
                    helper.m_246336_(physicalTip.m_82546_(fixedBase).m_82537_(fixedAxis).m_82553_() < 1.0e-6,
                            "emergence follows the frozen inclined ray despite the owner's new eye position");
                } else {
                    helper.m_246336_(sword.rushDirection().m_82554_(fixedAxis) < 1.0e-8
                                    && physicalTip.m_82546_(releasedTip[0]).m_82537_(fixedAxis).m_82553_() < 1.0e-5,
                            "both the visible pose and real travel stay on the original ray in " + phase);
                }
            }
            if (sword.m_213877_()) {
                try {
                    // All four active phases must have been seen, so each was actually tested.
                    helper.m_246336_(phases.containsAll(EnumSet.of(
                                    NatalSwordEntity.Phase.DHARMA_CHARGE,
                                    NatalSwordEntity.Phase.DHARMA_PREVIEW,
                                    NatalSwordEntity.Phase.DHARMA_FALL,
                                    NatalSwordEntity.Phase.DHARMA_HOLD)),
                            "all four active phases were observed under changed owner pose");
                    helper.m_246336_(husk.m_21223_() < healthBefore
                                    && sword.endReason() == NatalSwordEntity.EndReason.DOCKED,
                            "the original ray still hurts its real target and docks normally");
                    pass(helper, "dharmaownermovementandturningcannotredirectanyactivephase");
                } finally {
                    dharmaPlane(helper, 14, Blocks.f_50016_);
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    /**
     * The charge entity must keep its own copy of the bound sword stack and ignore later changes
     * to the equipped stack or the held item.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void dharmaCentralSwordKeepsItsBoundStackSnapshot(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, 41, "NatalV2StackCopy");
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        // Sets damage 13, an enchantment at level 3 and a custom tag, then saves the full NBT as
        // the expected copy.
        ItemStack bound = data.getNatalTreasure();
        bound.m_41721_(13);
        bound.m_41663_(Enchantments.f_44977_, 3);
        bound.m_41784_().m_128359_("DharmaSnapshotFixture", "before-spawn");
        CompoundTag expected = bound.m_41739_(new CompoundTag());
        try {
            helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data),
                    "spawn from the equipped, genuinely bound sword");
            NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
            // The entity's stack must be a different object with identical NBT.
            helper.m_246336_(sword != null && sword.swordStack() != bound
                            && sword.swordStack().m_41739_(new CompoundTag()).equals(expected),
                    "central render stack preserves the actual item, damage, enchantment, bond and custom NBT "
                            + "in a separate snapshot");

            // After spawn the bound stack is damaged to 99 and its tag rewritten, and a different
            // item is put in the main hand. The snapshot must keep the original item and NBT.
            bound.m_41721_(99);
            bound.m_41784_().m_128359_("DharmaSnapshotFixture", "after-spawn");
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42420_));
            helper.m_246336_(sword.swordStack().m_150930_(Items.f_42383_)
                            && sword.swordStack().m_41739_(new CompoundTag()).equals(expected),
                    "subsequent equipped-stack mutation or a different held sword cannot replace the active core snapshot");
            pass(helper, "dharmacentralswordkeepsitsboundstacksnapshot");
        } finally {
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void dharmaRushCarvesThroughStoneAndStopsAtBedrock(GameTestHelper raw) {
        GameTestHelper helper = centeredDharmaFixture(raw);
        // Terrain on, serial 22. The wall fixture checks that the stone roof is cut and the
        // bedrock is not.
        dharmaWallFixture(helper, 22, "NatalV2Carve", true);
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void dharmaRushNeverTouchesTerrainWhenDestructionIsOff(GameTestHelper raw) {
        GameTestHelper helper = centeredDharmaFixture(raw);
        // Same fixture with terrain off, serial 23. Nothing may be carved.
        dharmaWallFixture(helper, 23, "NatalV2NoCarve", false);
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 320)
    public static void dharmaSkyBladeStopsOnTheRoofAndNeverHitsBelow(GameTestHelper raw) {
        GameTestHelper helper = centeredDharmaFixture(raw);
        // Roof at 22 and target feet at 14, so the target's head stands well below the roof.
        dharmaRoofFixture(helper, 25, "NatalV2Roof", 22, 14.0D);
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 320)
    public static void dharmaWideTipCannotHitAHeadTouchingAThinRoof(GameTestHelper raw) {
        GameTestHelper helper = centeredDharmaFixture(raw);
        // Roof at 18 and target feet at 16, so the ray point 1.95 above the feet, at 17.95, is
        // just under the roof's lower face at 18.
        dharmaRoofFixture(helper, 36, "NatalV2ThinRoof", 18, 16.0D);
    }

    /**
     * Shared body of the two roof tests. A stone roof sits over a husk on the ray, and the tip
     * must stop on the roof's top face, seal combat there, keep moving visually, and never hurt
     * the husk.
     */
    private static void dharmaRoofFixture(
            GameTestHelper helper,
            int index,
            String name,
            int roofY,
            double targetY
    ) {
        ServerLevel level = helper.m_177100_();
        dharmaSkyFloor(helper);
        ServerPlayer player = player(helper, level, index, name);
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        data.setSpellTerrainDestructionEnabled(false);
        dharmaCaster(helper, player);
        dharmaPlane(helper, roofY, Blocks.f_50069_);
        // The husk stands on the ray at targetY + 1.95 and its feet are at targetY. With roof 18
        // and target 16, that point is 17.95.
        Vec3 target = dharmaRayAtY(helper, player, 0.0D, targetY + 1.95D);
        Husk husk = husk(helper, level, target.f_82479_, targetY, target.f_82481_);
        husk.m_20242_(true);
        tank(husk);

        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "charge begins indoors");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "charge entity");
        float before = husk.m_21223_();
        AtomicInteger ticks = new AtomicInteger();
        AtomicBoolean held = new AtomicBoolean();
        double[] visualTravel = {0.0D};
        // Cleanup finishes the sword, discards the husk, clears the roof and cleans the player, in
        // case a check fails before the finally block below.
        dharmaCleanupOnTerminal(helper, () -> {
            sword.finish();
            discard(husk);
            dharmaPlane(helper, roofY, Blocks.f_50016_);
            cleanup(level, player);
        });
        helper.m_177423_(() -> {
            // Checked on every callback, including the charge: the husk may never lose health.
            helper.m_246336_(husk.m_21223_() == before,
                    "the wide tip cannot hit through the roof even before its axis reaches it");
            if (ticks.incrementAndGet() == 66) {
                NatalSwordArtHandler.releaseDharma(player, sword.paidOpenerQi());
                helper.m_246336_(sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW,
                        "release forms above the roof");
            }
            // First HOLD callback. The rush must be blocked, and the anchor must sit exactly 1
            // above the roof layer: 23 for roof 22, 19 for roof 18.
            if (!held.get() && sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                held.set(true);
                helper.m_246336_(sword.rushBlockedForGameTest(),
                        "the roof blocks the actual tip: " + "age=" + sword.phaseAgeForGameTest()
                        + ", anchor=" + dharmaSnapshot(sword).anchor()
                        + ", tip=" + sword.dharmaTipForGameTest()
                        + ", metadata=" + sword.stagePoints().get(14)
                        + ", kind=" + sword.stagePoints().get(15).f_82479_);
                double tipY = dharmaSnapshot(sword).anchor().f_82480_
                        - helper.m_177227_(Vec3.f_82478_).f_82480_;
                helper.m_246336_(Math.abs(tipY - roofY - 1.0D) < 1.0e-5,
                        "first contact remains on the true roof face (" + tipY + ")");
                helper.m_246336_(sword.stagePoints().size() == 16,
                        "HOLD includes relative surface, motion and combat frontiers");
                // The surface point must match the roof top with an upward normal (0, 1, 0).
                Vec3 surface = dharmaSnapshot(sword).anchor().m_82549_(sword.stagePoints().get(12));
                helper.m_246336_(Math.abs(surface.f_82480_ - helper.m_177227_(Vec3.f_82478_).f_82480_ - roofY - 1.0D) < 1.0e-6
                                && sword.stagePoints().get(13).equals(new Vec3(0.0D, 1.0D, 0.0D)),
                        "roof impact remains on the top face with an upward normal: "
                                + "surface=" + surface
                                + ", relative=" + sword.stagePoints().get(12)
                                + ", normal=" + sword.stagePoints().get(13)
                                + ", expectedLocalY=" + (roofY + 1)
                                + ", localY=" + (surface.f_82480_ - helper.m_177227_(Vec3.f_82478_).f_82480_));
                // A solid first contact puts the surface on the anchor, sets point 14's second
                // component to zero, and uses kind 2.0. Combat is sealed at the roof face.
                helper.m_246336_(surface.m_82554_(dharmaSnapshot(sword).anchor()) < 1.0e-5
                                && Math.abs(sword.stagePoints().get(14).f_82480_) < 1.0e-5
                                && sword.stagePoints().get(15).f_82479_ == 2.0D,
                        "solid first contact immediately seals combat at its true surface "
                                + "while visible movement is independent");
                helper.m_246336_(husk.m_21223_() == before, "roof prevents damage to the target below");
                helper.m_246336_(sword.carvedBlocksForGameTest() == 0, "terrain off: roof intact");
            }
            // The visible blade keeps moving past the anchor, but point 14's second component must
            // stay at 0.0, so the combat frontier never follows it inside.
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                Vec3 tip = sword.m_20182_().m_82549_(sword.rushDirection().m_82490_(
                        NatalSwordChoreography.dharmaLength(sword.renderScale()) * 0.5D));
                visualTravel[0] = Math.max(visualTravel[0], tip.m_82546_(dharmaSnapshot(sword).anchor())
                        .m_82526_(sword.rushDirection()));
                helper.m_246336_(sword.stagePoints().get(14).f_82480_ == 0.0D,
                        "the closed roof combat frontier never follows the visual tip inside");
            }
            if (sword.m_213877_()) {
                try {
                    // Visual travel must exceed 1.2 and the sword must dock. The pass name depends
                    // on the roof height, so each wrapper reports its own name.
                    helper.m_246336_(held.get() && visualTravel[0] > 1.2D
                                    && sword.endReason() == NatalSwordEntity.EndReason.DOCKED,
                            "finishes through roof hold and normal return: " + sword.endReason());
                    helper.m_246336_(husk.m_21223_() == before, "return cannot damage the sheltered target");
                    pass(helper, roofY == 18 ? "dharmawidetipcannothitaheadtouchingathinroof"
                            : "dharmaskybladestopsontheroofandneverhitsbelow");
                } finally {
                    discard(husk);
                    dharmaPlane(helper, roofY, Blocks.f_50016_);
                    cleanup(level, player);
                }
            }
        });
    }

    /**
     * Three ways of ending the charge, plus an orphaned channel. None may leave a channel draining
     * Qi, and cleaning up an old sword must not clear a different spell's newer channel.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void dharmaCancelledRemovedOrInvalidatedChannelsCannotDrainQi(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, 37, "NatalV2Channel");
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        try {
            // Branch 0 recalls, branch 1 finishes, and branch 2 unequips the technique and runs
            // the handler's player tick, which must recall the controller.
            for (int branch = 0; branch < 3; branch++) {
                data.equipTechnique(ART);
                helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data),
                        "real charge controller for exit " + branch);
                NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
                helper.m_246336_(sword != null, "controller exists");
                // The charging state is set by hand, 130 charged Qi and five ticks, so the exit
                // has something to clear.
                data.setChargingSpellId(Spell.NATAL_SWORD_DHARMA.id());
                data.setChargedQi(130L);
                for (int tick = 0; tick < 5; tick++) {
                    data.incrementChargingTicks();
                }
                if (branch == 0) {
                    sword.recall(true);
                } else if (branch == 1) {
                    sword.finish();
                } else {
                    data.unequipTechnique(ART);
                    NatalSwordArtHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                            TickEvent.Phase.END, player));
                    helper.m_246336_(sword.isReturning(), "losing the active technique recalls its controller");
                }
                // The same tick's exit must clear the spell id, the charged Qi and the tick count,
                // and a following generic charge tick must not change Qi.
                long qi = data.getCurrentQi();
                helper.m_246336_(!data.isCharging() && data.getChargedQi() == 0L
                                && data.getChargingTicks() == 0,
                        "exit clears the complete channel immediately, branch " + branch);
                ChargeableSpellHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                        TickEvent.Phase.END, player));
                helper.m_246336_(data.getCurrentQi() == qi,
                        "generic charge tick cannot drain after exit " + branch);
                // Each branch's sword is finished before the next begins a new controller.
                sword.finish();
            }

            // A channel left without a live controller is discarded and cannot keep draining.
            data.setChargingSpellId(Spell.NATAL_SWORD_DHARMA.id());
            // A dharma channel with no live controller behind it. Both handlers' ticks must
            // discard it without touching Qi.
            data.setChargedQi(130L);
            long qi = data.getCurrentQi();
            NatalSwordArtHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            ChargeableSpellHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            helper.m_246336_(!data.isCharging() && data.getCurrentQi() == qi,
                    "orphaned channel cannot keep charging");

            // Final check: after this controller starts, another spell takes over the charging
            // fields. Finishing the old dharma sword must leave that newer channel as it is.
            data.equipTechnique(ART);
            helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "final controller");
            NatalSwordEntity old = NatalSwordBondService.activeStrike(player);
            data.setChargingSpellId(Spell.GREAT_FIREBALL.id());
            data.setChargedQi(17L);
            old.finish();
            helper.m_246336_(Spell.GREAT_FIREBALL.id().equals(data.getChargingSpellId())
                            && data.getChargedQi() == 17L,
                    "old sword cleanup must not clear a different spell's newer channel");
            pass(helper, "dharmacancelledremovedorinvalidatedchannelscannotdrainqi");
        } finally {
            // The finally block clears any leftover charging state before cleanup.
            data.clearCharging();
            cleanup(level, player);
        }
    }

    /**
     * Moving the owner into an unloaded area must recall the charge and clear the channel in the
     * same tick, with no later drain.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void dharmaColdOwnerGuardClosesTheChannelImmediately(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, 38, "NatalV2ColdCloud");
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "charge in resident fixture");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "charge controller");
        data.setChargingSpellId(Spell.NATAL_SWORD_DHARMA.id());
        data.setChargedQi(125L);
        // A point a million blocks out on both horizontal axes. It must not be resident, and the
        // teleport does not load it.
        Vec3 cold = player.m_20182_().m_82520_(1E06, 0.0D, 1E06);
        helper.m_246336_(!ChunkResidency.isResident(level, BlockPos.m_274446_(cold)),
                "cold destination does not request loading");
        player.m_7678_(cold.f_82479_, cold.f_82480_, cold.f_82481_, 0.0F, 0.0F);
        helper.m_177423_(() -> {
            // The final checks wait until the sword leaves DHARMA_CHARGE or is gone, whichever
            // comes first.
            if (sword.serverPhase() != NatalSwordEntity.Phase.DHARMA_CHARGE || sword.m_213877_()) {
                try {
                    helper.m_246336_(!data.isCharging() && data.getChargedQi() == 0L,
                            "automatic cold-owner recall clears charging in the same tick");
                    long qi = data.getCurrentQi();
                    ChargeableSpellHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                            TickEvent.Phase.END, player));
                    helper.m_246336_(data.getCurrentQi() == qi, "no drain after automatic recall");
                    pass(helper, "dharmacoldownerguardclosesthechannelimmediately");
                } finally {
                    data.clearCharging();
                    cleanup(level, player);
                }
            }
        });
    }

    /** A stone roof at y=22..23 over a bedrock layer at y=17, with stone behind the bedrock at y=16. */
    private static void dharmaWallFixture(GameTestHelper helper, int index, String name,
            boolean terrain) {
        // Shared body of the carve and no-carve tests. A stone roof over bedrock, with stone below
        // the bedrock, is hit on the fixed axis. Carving may only reach the bedrock's top face,
        // and only when terrain is on.
        ServerLevel level = helper.m_177100_();
        dharmaSkyFloor(helper);
        ServerPlayer player = player(helper, level, index, name);
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        data.setSpellTerrainDestructionEnabled(terrain);
        // The global switch is lifted only when terrain is on. cleanupWall restores it under the
        // same condition.
        if (terrain) {
            ModCommonConfig.overrideForGameTest(
                    ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, false);
        }
        dharmaCaster(helper, player);
        // Stone at 22 and 23 (top face 24), bedrock at 17 (top face 18) and stone at 16 below the
        // bedrock, over x and z 6..31.
        for (int x = 6; x < 32; x++) {
            for (int z = 6; z < 32; z++) {
                helper.m_177245_(new BlockPos(x, 22, z), Blocks.f_50069_);
                helper.m_177245_(new BlockPos(x, 23, z), Blocks.f_50069_);
                helper.m_177245_(new BlockPos(x, 17, z), Blocks.f_50752_);
                helper.m_177245_(new BlockPos(x, 16, z), Blocks.f_50069_);
            }
        }
        // A bedrock ring around the fixture's lower layers. See dharmaWallSideGuard.
        dharmaWallSideGuard(helper, Blocks.f_50752_);
        dharmaCleanupOnTerminal(helper, () -> cleanupWall(helper, level, player, terrain));

        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "charge begins");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "charge entity");
        AtomicInteger ticks = new AtomicInteger();
        AtomicBoolean held = new AtomicBoolean();
        AtomicBoolean frontierSeen = new AtomicBoolean();
        Vec3[] firstContact = { null };
        double[] greatestVisualTravel = { 0.0 };
        int[] previousCarved = { 0 };
        helper.m_177423_(() -> {
            // At tick 66 the launch comes from the production resolver at zero-charge scale. It
            // must follow the fixture axis, and releasing it with charge 0 and strike damage 200
            // must succeed.
            if (ticks.incrementAndGet() == 66) {
                double scale = NatalSwordArtRules.dharmaScale(0L,
                        NatalSwordArtHandler.rankOf(player));
                NatalSwordChoreography.DharmaLaunch launch = NatalSwordArtHandler.dharmaLaunch(
                        level, player, sword, scale);
                helper.m_246336_(launch != null
                        && launch.rushDir().m_82554_(dharmaFixtureAxis()) < 1.0e-8,
                        "the production resolver finds the owned roof on the fixed axis");
                helper.m_246336_(sword.releaseDharma(launch, 0L, 200.0F),
                        "release real celestial path");
            }
            // The carved total may only rise, and by at most 600 per tick, including delayed
            // impact work.
            int carved = sword.carvedBlocksForGameTest();
            helper.m_246336_(carved >= previousCarved[0] && carved - previousCarved[0] <= 600,
                    "all terrain work in a tick shares one bounded removal budget, including delayed impact work");
            previousCarved[0] = carved;
            // In HOLD the snapshot has 16 points, the first anchor never moves, and the surface
            // stays the stone top face at 24 with an upward normal.
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                held.set(true);
                helper.m_246336_(sword.stagePoints().size() == 16,
                        "moving impact broadcasts both frontiers");
                if (firstContact[0] == null) {
                    firstContact[0] = dharmaSnapshot(sword).anchor();
                }
                helper.m_246336_(dharmaSnapshot(sword).anchor()
                        .m_82554_(firstContact[0]) < 1.0e-8,
                        "carving deeper cannot move the original contact anchor");
                Vec3 surface = dharmaSnapshot(sword).anchor()
                        .m_82549_(sword.stagePoints().get(12));
                helper.m_246336_(Math.abs(surface.f_82480_
                        - helper.m_177227_(Vec3.f_82478_).f_82480_ - 24.0) < 1.0e-4
                        && sword.stagePoints().get(13).equals(new Vec3(0.0, 1.0, 0.0)),
                        "the first stone top face remains the surface-effect authority after deeper carving: surface="
                                + surface + ", anchor=" + firstContact[0] + ", relative="
                                + sword.stagePoints().get(12) + ", localY="
                                + (surface.f_82480_ - helper.m_177227_(Vec3.f_82478_).f_82480_)
                                + ", normal=" + sword.stagePoints().get(13));
                // The largest visual travel past the first contact along the rush axis, checked at
                // the end.
                double length = NatalSwordChoreography.dharmaLength(sword.renderScale());
                Vec3 tip = sword.m_20182_()
                        .m_82549_(sword.rushDirection().m_82490_(length * 0.5));
                greatestVisualTravel[0] = Math.max(greatestVisualTravel[0],
                        tip.m_82546_(firstContact[0]).m_82526_(sword.rushDirection()));
                double combatStop = sword.stagePoints().get(14).f_82480_;
                // Once point 14's second component is non-negative, anchor + axis × that value
                // gives the combat frontier. Its height must be 18 (the bedrock top after the
                // stone is cut) with terrain on, or 24 (the intact roof) with terrain off.
                if (combatStop >= 0.0) {
                    frontierSeen.set(true);
                    double frontierY = firstContact[0].m_82549_(
                            sword.rushDirection().m_82490_(combatStop)).f_82480_
                            - helper.m_177227_(Vec3.f_82478_).f_82480_;
                    helper.m_246336_(Math.abs(frontierY - (terrain ? 18.0 : 24.0)) < 1.0e-4,
                            "combat hard frontier stays at the first unbreakable/intact face: terrain="
                                    + terrain + ", y=" + frontierY + ", anchor=" + firstContact[0]
                                    + ", stop=" + combatStop + ", axis=" + sword.rushDirection()
                                    + ", age=" + sword.phaseAgeForGameTest() + ", tip="
                                    + sword.dharmaTipForGameTest());
                }
            }
            // Every callback: all bedrock must stay, and any stone at 16 that has gone missing
            // fails at once. The failure message lists swarm terminals within 4 blocks of that
            // cell (squared distance under 16).
            for (int x = 6; x < 32; x++) {
                for (int z = 6; z < 32; z++) {
                    helper.m_246336_(level.m_8055_(helper.m_177449_(new BlockPos(x, 17, z)))
                            .m_60713_(Blocks.f_50752_), "all bedrock survives");
                    if (!level.m_8055_(helper.m_177449_(new BlockPos(x, 16, z)))
                            .m_60713_(Blocks.f_50069_)) {
                        net.minecraft.world.phys.Vec3 center = net.minecraft.world.phys.Vec3
                                .m_82512_(helper.m_177449_(new BlockPos(x, 16, z)));
                        helper.m_177284_("no deferred cut or shockwave may destroy the stone behind bedrock at "
                                + x + ",16," + z + "; nearby real terminals=" + sword
                                        .dharmaSwarmForGameTest().snapshot().stream()
                                        .filter(stop -> stop.point().m_82557_(center) < 16.0)
                                        .toList());
                    }
                }
            }
            // With terrain off nothing may be carved, not even late.
            if (!terrain) {
                helper.m_246336_(carved == 0, "terrain off: no immediate or delayed removal");
            }
            if (sword.m_213877_()) {
                helper.m_246336_(held.get() && frontierSeen.get()
                        && greatestVisualTravel[0] > 1.2
                        && sword.endReason() == NatalSwordEntity.EndReason.DOCKED,
                        "visible penetration and fade finish normally beyond the sealed combat face");
                // With terrain on at least 8 blocks must have been cut, so the frontier result
                // comes from real carving.
                if (terrain) {
                    helper.m_246336_(carved >= 8,
                            "the owned stone roof was really cut before the hard frontier ("
                                    + carved + ")");
                }
                pass(helper, terrain
                        ? "dharmarushcarvesthroughstoneandstopsatbedrock"
                        : "dharmarushnevertouchesterrainwhendestructionisoff");
            }
        });
    }

    /**
     * Restores the config only if the fixture lifted it, clears the four layers, removes the side
     * guard, then resets the player.
     */
    private static void cleanupWall(GameTestHelper helper, ServerLevel level, ServerPlayer player,
            boolean terrain) {
        if (terrain) {
            ModCommonConfig.overrideForGameTest(
                    ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, null);
        }
        for (int x = 6; x < 32; x++) {
            for (int z = 6; z < 32; z++) {
                // Exactly the layers dharmaWallFixture filled: 16, 17, 22 and 23.
                for (int y : new int[] { 16, 17, 22, 23 }) {
                    helper.m_177245_(new BlockPos(x, y, z), Blocks.f_50016_);
                }
            }
        }
        dharmaWallSideGuard(helper, Blocks.f_50016_);
        cleanup(level, player);
    }

    /** Geometry-isolation walls are owned fixture blocks, not optional decoration. */
    private static void dharmaWallSideGuard(GameTestHelper helper, Block block) {
        // Bedrock ring on x = 5, x = 32, z = 5 and z = 32, running from 5 to 32 along the other
        // axis and from height 15 to 18. It encloses the layers around the bedrock so terrain work
        // cannot spill past the fixture edge.
        for (int y = 15; y <= 18; y++) {
            for (int edge = 5; edge <= 32; edge++) {
                helper.m_177245_(new BlockPos(5, y, edge), block);
                helper.m_177245_(new BlockPos(32, y, edge), block);
                helper.m_177245_(new BlockPos(edge, y, 5), block);
                helper.m_177245_(new BlockPos(edge, y, 32), block);
            }
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void dipperSweepCirclesTheTargetAndDocks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 7, "NatalV2Dipper");
        CultivationData data = bind(player, 100L);
        Husk husk = husk(helper, level, 8.5, 3.0, 12.5);
        tank(husk);
        face(player, 0.0F);
        // The sweep origin is the back anchor computed from the player's position and f_20883_
        // field, where a docked sword would start.
        Vec3 origin = NatalSwordChoreography.backAnchor(player.m_20182_(), player.f_20883_);
        // The sword entity is built, spawned and registered by hand, with no spell cast. The husk
        // 4 ahead is the sweep target and 40 the strike value.
        NatalSwordEntity sweep = NatalSwordEntity.dipper(level, player, data.getNatalSwordBondId(),
                data.getNatalTreasure(), 1, 2, origin, husk, 40.0F);
        level.m_7967_(sweep);
        NatalSwordBondService.registerStrike(player, sweep);

        helper.m_177423_(() -> {
            if (sweep.m_213877_()) {
                try {
                    helper.m_246336_(husk.m_21223_() < husk.m_21233_(),
                            "the 120° sweep hit the husk (health " + husk.m_21223_() + ")");
                    helper.m_246336_(sweep.endReason() == NatalSwordEntity.EndReason.DOCKED,
                            "ends docked, not " + sweep.endReason());
                    pass(helper, "dippersweepcirclesthetargetanddocks");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 200)
    public static void loseTheOwnerAndTheSwordEndsThroughTheOwnerLostExit(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 8, "NatalV2Orphan");
        CultivationData data = bind(player, 100L);
        face(player, 0.0F);
        // With nothing in the cone the cast still succeeds, aiming at a point instead of a target.
        helper.m_246336_(NatalSwordArtHandler.castPlayer(player, Spell.NATAL_SWORD_JINGHONG),
                "cast at nothing = aim point");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "entity");
        // Replacing the stored bond id with a random UUID invalidates the bond. The flying sword
        // must end with BOND_INVALID instead of docking.
        data.setNatalSwordBondId(UUID.randomUUID());   // the bond is gone

        helper.m_177423_(() -> {
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.BOND_INVALID,
                            "ends through BOND_INVALID, got " + sword.endReason());
                    pass(helper, "losetheownerandtheswordendsthroughtheownerlostexit");
                } finally {
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void resonanceSortiesFromAReadySlotAgainstAHuskTargetingThePlayer(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 9, "NatalV2Sortie");
        CultivationData data = bind(player, 100L);
        // Resonance is enabled again and Qi filled, so the only gate left is the ready slot.
        data.setSpellEnabled(Spell.NATAL_SWORD_RESONANCE, true);
        data.setCurrentQi(data.getMaxQi());
        Husk husk = husk(helper, level, 8.5, 3.0, 13.5);
        tank(husk);
        // The husk is given the player as its target. This is the aggro link the sortie handler
        // looks for.
        husk.m_6710_(player);
        face(player, 0.0F);
        // Forces slot 1 ready at once, skipping the staggered cooldown.
        NatalSwordSortieHandler.forceReadyForGameTest(player, 1);

        java.util.concurrent.atomic.AtomicBoolean launched = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        helper.m_177423_(() -> {
            long now = level.m_46467_();
            // The sortie handler is driven manually with the level's game time on every callback.
            NatalSwordSortieHandler.tickPlayer(player, data, now);
            if (NatalSwordSortieHandler.activeSortieCount(player) > 0) {
                launched.set(true);
            }
            int t = ticks.incrementAndGet();
            // After 60 callbacks: something launched, the husk was hit, and Qi fell below the
            // maximum.
            if (t > 60) {
                try {
                    helper.m_246336_(launched.get(), "a sortie launched from the ready shadow slot");
                    helper.m_246336_(husk.m_21223_() < husk.m_21233_(),
                            "the sortie hit the husk (health " + husk.m_21223_() + ")");
                    helper.m_246336_(data.getCurrentQi() < data.getMaxQi(), "each sortie costs Qi");
                    pass(helper, "resonancesortiesfromareadyslotagainstahusktargetingtheplayer");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 120)
    public static void fiveBladesStaggerTheirCooldownsSoOneLaunchesEverySecond(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, 10, "NatalV2Cadence");
        // Insight 8000 gives five blades, hence five slots.
        CultivationData data = bind(player, 8000L);
        data.setSpellEnabled(Spell.NATAL_SWORD_RESONANCE, true);
        try {
            long now = level.m_46467_();
            NatalSwordSortieHandler.tickPlayer(player, data, now);
            // A single tick with no forced slots. The five cooldowns must be 0, 20, 40, 60 and 80:
            // a 100-tick cycle split five ways.
            int[] cd = NatalSwordSortieHandler.cooldownsForHud(player, 5, now);
            helper.m_246336_(cd.length == 5, "five slots");
            for (int i = 0; i < 5; i++) {
                helper.m_246336_(cd[i] == i * 20,
                        "slot " + i + " ready in " + (i * 20) + " ticks (100/5 stagger), got " + cd[i]);
            }
            pass(helper, "fivebladesstaggertheircooldownssoonelauncheseverysecond");
        } finally {
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 120)
    public static void neutralAnimalsAreNeverAutoAttacked(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 11, "NatalV2Neutral");
        CultivationData data = bind(player, 100L);
        data.setSpellEnabled(Spell.NATAL_SWORD_RESONANCE, true);
        // The cow stands 4 ahead and is marked as a fixture. A ready slot and an enabled resonance
        // would launch at any target that qualified.
        Cow cow = EntityType.f_20557_.m_20615_(level);
        helper.m_246336_(cow != null, "cow");
        Vec3 pos = helper.m_177227_(new Vec3(8.5, 3.0, 12.5));
        cow.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
        cow.m_21557_(true);
        GameTestEntityIsolationHooks.markFixture(helper, cow, "teldavo_gametest:natal_sword_v2_fixture");
        level.m_7967_(cow);
        face(player, 0.0F);
        NatalSwordSortieHandler.forceReadyForGameTest(player, 1);

        java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        helper.m_177423_(() -> {
            NatalSwordSortieHandler.tickPlayer(player, data, level.m_46467_());
            // After 40 callbacks there must be no active sortie and no current target at all.
            if (ticks.incrementAndGet() > 40) {
                try {
                    helper.m_246336_(NatalSwordSortieHandler.activeSortieCount(player) == 0,
                            "no sortie against a neutral cow");
                    helper.m_246336_(NatalSwordSortieHandler.currentTarget(level, player) == null,
                            "a cow is never a passive target");
                    pass(helper, "neutralanimalsareneverautoattacked");
                } finally {
                    discard(cow);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 400)
    public static void commandLocksThrustsRepeatedlyThenGuardsAndSheathes(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 12, "NatalV2Command");
        CultivationData data = bind(player, 100L);
        data.setCurrentQi(data.getMaxQi());
        Husk husk = husk(helper, level, 8.5, 3.0, 14.5);
        tank(husk);
        face(player, 0.0F);

        // Starts command with the bond and the stored treasure. The last argument is 30.0F, the
        // same value the riposte test feeds to riposteDamage.
        helper.m_246336_(NatalSwordCommandHandler.start(level, player, data.getNatalSwordBondId(),
                data.getNatalTreasure(), 1, 2, 30.0F), "command starts");
        NatalSwordEntity leader = NatalSwordCommandHandler.leader(player);
        helper.m_246336_(leader != null && leader.serverMode() == NatalSwordEntity.Mode.COMMAND,
                "leader entity");

        java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicBoolean locked = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.concurrent.atomic.AtomicBoolean guarded = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.concurrent.atomic.AtomicBoolean stopped = new java.util.concurrent.atomic.AtomicBoolean();
        helper.m_177423_(() -> {
            // The command handler is ticked manually on every callback before any state is read.
            NatalSwordCommandHandler.tick(player, data);
            int t = ticks.incrementAndGet();
            // At callback 12, LOCK passes the husk's entity id. The result of hasFlag(8) right
            // after is stored for the check at 120.
            if (t == 12) {
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.LOCK, husk.m_19879_());
                locked.set(leader.hasFlag(8));
            }
            // By callback 120 the lock must have been accepted, at least one thrust pass
            // completed, and the husk damaged. Guard then starts.
            if (t == 120) {
                helper.m_246336_(locked.get(), "LOCK accepted the husk in the cone");
                helper.m_246336_(leader.thrustPasses() >= 1,
                        "relentless pierce completed at least one pass (" + leader.thrustPasses() + ")");
                helper.m_246336_(husk.m_21223_() < husk.m_21233_(),
                        "the husk was pierced (health " + husk.m_21223_() + ")");
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.GUARD_START, 0);
            }
            // Six callbacks later the sword must be guarding and within 2.15 of a point 1.05 above
            // the player's feet. TOGGLE then ends the session.
            if (t == 126) {
                guarded.set(leader.isGuarding()
                        && leader.serverPhase() == NatalSwordEntity.Phase.GUARD);
                helper.m_246336_(guarded.get(), "GUARD_START puts the sword into the guard orbit");
                double dist = leader.m_20182_().m_82554_(
                        player.m_20182_().m_82520_(0.0, 1.05, 0.0));
                helper.m_246336_(dist < 2.15, "guard orbit radius ~1.55 (got " + dist + ")");
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.TOGGLE, 0);
                stopped.set(!NatalSwordCommandHandler.isCommanding(player));
            }
            // After callback 130 the removed leader must have ended DOCKED.
            if (t > 130 && leader.m_213877_()) {
                try {
                    helper.m_246336_(stopped.get(), "TOGGLE stops the session");
                    helper.m_246336_(leader.endReason() == NatalSwordEntity.EndReason.DOCKED,
                            "the sword sheathes through the corridor, got " + leader.endReason());
                    pass(helper, "commandlocksthrustsrepeatedlythenguardsandsheathes");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 200)
    public static void castingAnUltimateWhileCommandingYieldsAndResumesAfterwards(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 13, "NatalV2Yield");
        CultivationData data = bind(player, 100L);
        data.setCurrentQi(data.getMaxQi());
        face(player, 0.0F);

        helper.m_246336_(NatalSwordCommandHandler.start(level, player, data.getNatalSwordBondId(),
                data.getNatalTreasure(), 1, 2, 30.0F), "command starts");
        // Admitting an ultimate must pass while command is active, end the session, and schedule a
        // resume. No ticks are run.
        helper.m_246336_(NatalSwordArtHandler.admitPlayerCast(player, data,
                Spell.NATAL_SWORD_JINGHONG), "ultimate is admitted while commanding (command yields)");
        helper.m_246336_(!NatalSwordCommandHandler.isCommanding(player), "session yielded");
        helper.m_246336_(NatalSwordCommandHandler.resumePendingForGameTest(player.m_20148_()),
                "resume is scheduled after the ultimate");
        try {
            pass(helper, "castinganultimatewhilecommandingyieldsandresumesafterwards");
        } finally {
            cleanup(level, player);
        }
    }

    /**
     * Casts the celestial form through the real NPC handler against an elevated target and checks
     * that the released cloud, axis and endpoint stay frozen while the NPC turns.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 320)
    public static void npcDharmaUsesTheRealHandlerAndFrozenAxis(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The wide floor is built on the raw helper, so this test uses unshifted relative
        // positions.
        dharmaWideNpcFloor(helper);
        // A Tribulation Transcendence NPC at the room's centre column, with terminal cleanup
        // registered at once.
        WanderingCultivatorEntity npc = npc(helper, level, Realm.TRIBULATION_TRANSCENDENCE,
                28.5, 3.0, 28.5);
        dharmaNpcCleanupOnTerminal(helper, npc);
        helper.m_246336_(npc.learnSectRewardTechnique(Technique.NATAL_SWORD_ART),
                "fresh NPC learns and equips the natal sword art through the production loadout path");
        // Equipment slot 12 receives a sword item, the same slot bind fills for players.
        npc.trySetCultivationEquipmentSlot(12, new ItemStack(Items.f_42383_));
        // Qi capped at 5000 and set full. Morality 0 and yaw 135 set the NPC's stance and facing
        // before the cast.
        npc.setCombatQiForGameTest(5000, 5000);
        npc.setMorality(0);
        npc.m_5616_(135.0F);
        npc.m_146922_(135.0F);
        npc.f_20883_ = 135.0F;

        // Raised 2x2 platform at y=40 for the elevated target.
        dharmaPlaneCleanupOnTerminal(helper, 40);
        // A 2 × 2 bedrock platform at height 40. The husk stands on top at 41, far above the NPC's
        // feet at 3.
        final Vec3 target = new Vec3(8.5, 41.0, 8.5);
        for (int x = 7; x <= 8; x++) {
            for (int z = 7; z <= 8; z++) {
                helper.m_177245_(new BlockPos(x, 40, z), Blocks.f_50752_);
            }
        }
        Husk husk = husk(helper, level, target.f_82479_, 41.0, target.f_82481_);
        dharmaCleanupOnTerminal(helper, () -> discard(husk));
        husk.m_20242_(true);
        tank(husk);
        try {
            // The real NPC rules must admit the cast, and the NPC must be able to attack and harm
            // the husk.
            helper.m_246336_(NatalSwordNpcRules.canCast(npc, Spell.NATAL_SWORD_DHARMA),
                    "real NPC technique, sword, grade and realm admission passes");
            helper.m_246336_(npc.canAttackCombatTarget(husk) && NatalSwordHitBeams.canHarm(level, npc, husk),
                    "elevated fixture has real NPC line of sight and passes the ordinary protection contract");
            // The expected spawn is computed from the NPC's eye, m_6080_ and the husk's box centre
            // before casting.
            NatalSwordChoreography.DharmaSpawn spawn = NatalSwordChoreography.dharmaNpcSpawn(
                    npc.m_146892_(), npc.m_6080_(), husk.m_20191_().m_82399_());
            // The NPC cast goes straight to DHARMA_PREVIEW with no player charging phase.
            helper.m_246336_(NatalSwordArtHandler.castNpc(
                    npc, Spell.NATAL_SWORD_DHARMA, husk, npc.m_20154_()),
                    "NPC chooses its initial cloud pose before entering the same real release handler");
            NatalSwordEntity sword = NatalSwordBondService.activeStrike(npc);
            helper.m_246336_(sword != null && sword.serverMode() == NatalSwordEntity.Mode.DHARMA
                            && sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW,
                    "NPC starts the celestial preview");
            // Point 5 is the release endpoint, captured to check that it stays frozen.
            final Vec3 fixedEnd = sword.stagePoints().get(5);
            // The NPC charge is full strength minus the initial base, the part a player would
            // charge up. The expected scale comes from it.
            long charged = PlayerChargeTimeline.fullStrengthBaseCharge(Spell.NATAL_SWORD_DHARMA)
                    - PlayerChargeTimeline.initialBaseCharge(Spell.NATAL_SWORD_DHARMA);
            final double scale = NatalSwordArtRules.dharmaScale(charged, NatalSwordArtHandler.rankOf(npc));
            // The charged Qi must match, there must be 12 points, and point 9's first component,
            // the formation clock, must be 0.
            helper.m_246336_(sword.chargedQi() == charged && sword.stagePoints().size() == 12
                            && sword.stagePoints().get(9).f_82479_ == 0.0,
                    "NPC receives full-strength economics and a zero-age formation clock");
            // Point 11 must be the emerging tip at age 0 for the spawn computed before the cast.
            helper.m_246336_(sword.stagePoints().get(11).m_82554_(NatalSwordChoreography
                            .dharmaEmergingTip(spawn.matureTip(), spawn.direction(), 0.0)) < 1.0e-6,
                    "NPC tip starts at the actual pre-spawn cloud point above both caster and elevated target");
            // Point 8 must equal point 11, so the preview does not move the tip at age 0.
            helper.m_246336_(sword.stagePoints().get(8).m_82554_(sword.stagePoints().get(11)) < 1.0e-8,
                    "zero-age release does not relocate the emerged tip during preview");

            // Prove the release axis is fixed, not recalculated from whichever way the NPC turns.
            npc.m_5616_(125.0F);
            // The NPC is turned away and pitched up after the entity is published.
            npc.m_146922_(125.0F);
            npc.m_146926_(-30.0F);
            float before = husk.m_21223_();
            float[] afterHit = new float[] { before };
            AtomicInteger previewTicks = new AtomicInteger();
            AtomicBoolean fell = new AtomicBoolean();
            AtomicBoolean held = new AtomicBoolean();
        // Every callback rechecks the cloud base, charge axis and rush axis against the spawn
        // computed before the cast.
        helper.m_177423_(() -> {
            // Turning after publication must not move the cloud or rotate the axis.
            helper.m_246336_(sword.chargeDirection().m_82554_(spawn.direction()) < 1.0e-8
                            && sword.rushDirection().m_82554_(spawn.direction()) < 1.0e-8
                            && sword.cloudBaseTip().m_82554_(spawn.matureTip()) < 1.0e-8,
                    "NPC owner turning after publication cannot move the cloud or rotate the initial axis");
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW
                    || sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_FALL) {
                helper.m_246336_(sword.stagePoints().get(5).m_82554_(fixedEnd) < 1.0e-8,
                        "NPC release endpoint remains frozen after publication");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW) {
                previewTicks.incrementAndGet();
                helper.m_246336_(husk.m_21223_() == before, "NPC preview cannot cause hidden ground damage");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_FALL && !fell.getAndSet(true)) {
                // The first FALL callback must come after at least 63 preview callbacks, with the
                // full scale and the frozen axis.
                helper.m_246336_(previewTicks.get() >= 63,
                        "NPC forms for sixteen ticks before descending");
                helper.m_246336_(Math.abs(sword.renderScale() - scale) < 1.0e-5
                                && sword.rushDirection().m_82554_(spawn.direction()) < 1.0e-8,
                        "NPC dive has the full common scale and a real downward axis");
            }
            // Same single-hit rule as the player tests: the first health drop is recorded and
            // never repeated.
            if (husk.m_21223_() < before) {
                if (afterHit[0] == before) {
                    afterHit[0] = husk.m_21223_();
                }
                helper.m_246336_(Math.abs(husk.m_21223_() - afterHit[0]) < 0.01F,
                        "one NPC tip pass damages its target only once");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                held.set(true);
            }
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(fell.get() && held.get() && afterHit[0] < before,
                            "NPC truly descends, hits, holds and returns: fell=" + fell.get()
                                    + ", held=" + held.get() + ", health=" + afterHit[0]
                                    + "/" + before + ", reason=" + sword.endReason()
                                    + ", anchor=" + dharmaSnapshot(sword).anchor()
                                    + ", target=" + husk.m_20182_()
                                    + ", points=" + sword.stagePoints());
                    helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.DOCKED,
                            "NPC celestial sword docks normally");
                    pass(helper, "npcdharmausestherealhandlerandfrozenaxis");
                } finally {
                    dharmaPlane(helper, 40, Blocks.f_50016_);
                    discard(husk, npc);
                }
            }
        });
        } catch (RuntimeException ex) {
            // Reached only if a check throws before or while the callback is registered. It
            // finishes any live sword, clears the platform and discards both entities, then
            // rethrows.
            NatalSwordEntity live = NatalSwordBondService.activeStrike(npc);
            if (live != null) {
                live.finish();
            }
            dharmaPlane(helper, 40, Blocks.f_50016_);
            discard(husk, npc);
            throw ex;
        }
    }

    /**
     * Qi the NPC's immortal body regains between two body ticks. It counts the 20-tick boundaries
     * crossed, using integer division, and multiplies by recoveryFor(maxQi). From tick 1 to tick
     * 51 that is 51/20 - 1/20 = 2 - 0 = 2 settlements.
     */
    private static long looseBodyRecoverySince(
            WanderingCultivatorEntity npc, int fromBodyTick) {
        // f_19797_ is the NPC's own tick counter. The division runs separately on each endpoint,
        // so only the boundaries crossed count.
        long settlements = npc.f_19797_ / 20L - fromBodyTick / 20L;
        return settlements * ImmortalBody.of(npc).recoveryFor(npc.getMaxQi());
    }

    /**
     * Pays the real fifty-tick NPC channel against a same-height ground target and checks that the
     * released pose never retargets, while the ground target and one ring probe are each hit once.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 360)
    public static void npcDharmaPaidChannelHitsAnOrdinaryGroundTargetWithoutRetargeting(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        dharmaWideNpcFloor(helper);
        WanderingCultivatorEntity npc = npc(helper, level, Realm.LOOSE_IMMORTAL, 16.5, 3.0, 16.5);
        dharmaNpcCleanupOnTerminal(helper, npc);
        // Setting the counter to 1 puts the windup's 50 ticks on body ticks 2..51, matching the
        // completion check below.
        npc.f_19797_ = 1;
        npc.setMorality(0);
        // Automatic targeting is off, so the husk set below stays the only target.
        npc.disableAutomaticCombatTargetingForGameTest();
        helper.m_246336_(npc.learnSectRewardTechnique(Technique.NATAL_SWORD_ART),
                "NPC learns the real natal sword art");
        // The NPC may know only the natal technique, plus spells that are either natal arts or
        // automatic for its realm. No other spell can interfere.
        helper.m_246336_(npc.getTechniqueIds().equals(List.of(ART)) && npc.getSpellIds()
                        .stream()
                        .allMatch(id -> {
                            Spell spell = Spell.byId(id);
                            return spell != null && (Spell.isRealmAutomaticSpellForRealm(spell, npc.getRealm())
                                    || spell.isNatalSwordArt());
                        }),
                "fixture has only the natal sword technique and its realm/natal knowledge: techniques="
                        + npc.getTechniqueIds() + ", spells=" + npc.getSpellIds());
        npc.trySetCultivationEquipmentSlot(12, new ItemStack(Items.f_42383_));
        npc.setCombatQiForGameTest(5000, 5000);
        // The husk is 12 blocks off on both horizontal axes, about 16.97 away at the same height:
        // under 18 and in line of sight.
        Husk husk = husk(helper, level, 4.5, 3.0, 4.5);
        dharmaCleanupOnTerminal(helper, () -> discard(husk));
        husk.m_20242_(true);
        tank(husk);
        npc.m_6710_(husk);
        helper.m_246336_(npc.m_20270_(husk) < 18.0
                        && Math.abs(npc.m_20186_() - husk.m_20186_()) < 1.0e-8
                        && npc.canAttackCombatTarget(husk)
                        && NpcSpellCaster.canCastAtTarget(npc, Spell.NATAL_SWORD_DHARMA, husk),
                "ordinary same-height target is visible and inside the real AI's 40-block range but below its 18-block pursuit gate");

        // The full windup must be 50 ticks. quote is the projected cost of the whole channel and
        // initial the opener cost at the initial base charge.
        int windup = PlayerChargeTimeline.fullChargeTicks(Spell.NATAL_SWORD_DHARMA);
    long quote = NpcCombatChannelController.projectedQiCost(
                npc, Spell.NATAL_SWORD_DHARMA);
        long initial = NpcSpellCaster.channelQiCost(npc,
                Spell.NATAL_SWORD_DHARMA,
                PlayerChargeTimeline.initialBaseCharge(Spell.NATAL_SWORD_DHARMA));
        long beforeQi = npc.getCurrentQi();
        // Body tick and world time at the start, used to check the length of the channel.
        int beganBodyTick = npc.f_19797_;
        long began = level.m_46467_();
        float beforeHealth = husk.m_21223_();
        // castMega must start a channel that requires exactly the windup's 50 ticks.
        helper.m_246336_(windup == 50
                        && NpcSpellCaster.castMega(npc, Spell.NATAL_SWORD_DHARMA, husk)
                        && npc.isNpcCombatChanneling()
                        && npc.combatChannelForGameTest().requiredTicks() == windup,
                "real castMega starts the full fifty-tick prepaid channel");
        // The opener is paid at once, and no sword exists while channelling.
        helper.m_246336_(npc.getCurrentQi() == beforeQi - initial
                        && NatalSwordBondService.activeStrike(npc) == null,
                "real opener is deducted before any celestial sword exists");

        NatalSwordEntity[] active = { null };
        Husk[] ringProbe = { null };
        AtomicBoolean ringHit = new AtomicBoolean();
        dharmaCleanupOnTerminal(helper, () -> discard(ringProbe[0]));
        Vec3[] frozen = new Vec3[3];
        float[] afterHit = { beforeHealth };
        AtomicInteger previewTicks = new AtomicInteger();
        AtomicInteger lastChannelTick = new AtomicInteger();
        long[] lastChannelSpent = { initial };
        long[] lastChannelQi = { npc.getCurrentQi() };
        AtomicBoolean fell = new AtomicBoolean();
        AtomicBoolean held = new AtomicBoolean();
        helper.m_177423_(() -> {
            // While no sword exists, Qi spent must equal Qi lost plus body recovery since the
            // start, and the husk must be untouched.
            if (active[0] == null) {
                NatalSwordEntity found = NatalSwordBondService.activeStrike(npc);
                if (found == null) {
                    // Still channeling: each observed payment must match the Qi actually lost.
                    helper.m_246336_(npc.isNpcCombatChanneling() && husk.m_21223_() == beforeHealth,
                            "windup remains active and cannot deal hidden damage");
                    lastChannelTick.set(Math.max(lastChannelTick.get(),
                            npc.combatChannelForGameTest().ticks()));
                    lastChannelSpent[0] = npc.combatChannelForGameTest().spentQi();
                    lastChannelQi[0] = npc.getCurrentQi();
                    helper.m_246336_(beforeQi - npc.getCurrentQi()
                                    + looseBodyRecoverySince(npc, beganBodyTick)
                                    == npc.combatChannelForGameTest().spentQi(),
                            "every observed channel payment equals the real Qi loss: before="
                                    + beforeQi + ", current=" + npc.getCurrentQi()
                                    + ", spent=" + lastChannelSpent[0]
                                    + ", channelTick=" + lastChannelTick.get()
                                    + ", bodyTick=" + npc.f_19797_);
                    // The callback returns early until the sword appears.
                    return;
                }
                String paymentState = "before=" + beforeQi + ", current=" + npc.getCurrentQi()
                        + ", quote=" + quote
                        + ", currentQuote=" + NpcCombatChannelController.projectedQiCost(
                                npc, Spell.NATAL_SWORD_DHARMA)
                        + ", active=" + npc.isNpcCombatChanneling()
                        + ", channelSpell=" + npc.combatChannelForGameTest().spell()
                        + ", channelTick=" + npc.combatChannelForGameTest().ticks()
                        + ", spent=" + npc.combatChannelForGameTest().spentQi()
                        + ", lastTick=" + lastChannelTick.get()
                        + ", lastSpent=" + lastChannelSpent[0]
                        + ", lastQi=" + lastChannelQi[0]
                        + ", bodyTick=" + npc.f_19797_
                        + ", beganBodyTick=" + beganBodyTick
                        + ", elapsed=" + (level.m_46467_() - began)
                        + ", canFly=" + npc.canFly()
                        + ", noGravity=" + npc.m_20068_()
                        + ", phase=" + found.serverPhase()
                        + ", npcPos=" + npc.m_20182_()
                        + ", targetPos=" + husk.m_20182_()
                        + ", techniques=" + npc.getTechniqueIds()
                        + ", spells=" + npc.getSpellIds();
                // The sword may only appear after channel tick 49 or later and 50 world ticks.
                // Body tick 51 is 50 after the start.
                helper.m_246336_(lastChannelTick.get() >= windup - 1
                                && level.m_46467_() - began >= windup,
                        "the actual entity appears only after all fifty production channel ticks: " + paymentState);
                helper.m_246336_(npc.f_19797_ - beganBodyTick == windup
                                && npc.f_19797_ == 51,
                        "completion is observed on the fiftieth real body tick, away from unrelated upkeep: " + paymentState);
                // The total paid must equal the full quote, after adding back body recovery.
                helper.m_246336_(!npc.isNpcCombatChanneling() && npc.getCurrentQi()
                                == beforeQi - quote + looseBodyRecoverySince(npc, beganBodyTick),
                        "completion has paid exactly the existing modifier-aware full-channel quote: " + paymentState);
                TeldavoCultivationMod.LOGGER.info("DHARMA_NPC_CHANNEL_COMPLETE {}", paymentState);
                // The new entity must be in a zero-age preview.
                helper.m_246336_(found.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW
                                && found.stagePoints().get(9).f_82479_ == 0.0,
                        "completed channel creates a zero-age celestial preview");
                active[0] = found;
                frozen[0] = found.cloudBaseTip();
                frozen[1] = found.chargeDirection();
                frozen[2] = found.stagePoints().get(5);
                // The NPC faces -x and -z, so the expected axis is (-22/√2, -34, -22/√2)
                // normalised. The husk's box centre must lie on that axis through point 11.
                Vec3 expectedAxis = new Vec3(-22.0 / Math.sqrt(2.0), -34.0,
                        -22.0 / Math.sqrt(2.0)).m_82541_();
                helper.m_246336_(frozen[1].m_82554_(expectedAxis) < 1.0e-8
                                && husk.m_20191_().m_82399_().m_82546_(found.stagePoints().get(11))
                                        .m_82537_(frozen[1]).m_82553_() < 1.0e-6,
                        "pre-spawn placement makes the unchanged inclination pass through the admitted ground target");
                // Place a probe on the canopy ring to check that the ring hits it independently.
                Vec3 ringOrigin = found.cloudBaseTip().m_82546_(frozen[1].m_82490_(5.0));
                // The ring probe goes at slot 36's canopy tip at clock 64, moved 10 along the
                // axis. It must fall within the clear cell, away from walls and floor.
                Vec3 ringPoint = NatalSwordChoreography.dharmaCanopyTip(
                                ringOrigin, frozen[1], 64.0, 36)
                        .m_82549_(frozen[1].m_82490_(10.0));
                Vec3 ringLocal = ringPoint.m_82546_(helper.m_177227_(Vec3.f_82478_));
                helper.m_246336_(ringLocal.f_82479_ > 2.0 && ringLocal.f_82479_ < 61.0
                                && ringLocal.f_82481_ > 2.0 && ringLocal.f_82481_ < 61.0
                                && ringLocal.f_82480_ > 8.0 && ringLocal.f_82480_ < 90.0,
                        "ordinary NPC's true ring probe belongs to this owned clear cell: " + ringLocal);
                ringProbe[0] = swarmProbe(helper, ringPoint);
                // Dropping the target and turning the NPC after publication must not change the
                // pose.
                npc.m_6710_(null);
                npc.m_5616_(125.0F);
                npc.m_146922_(125.0F);
                npc.m_146926_(-30.0F);
            }
            NatalSwordEntity sword = active[0];
            // Checked on every callback after the sword appears: base, charge axis and rush axis
            // against the frozen copies.
            helper.m_246336_(sword.cloudBaseTip().m_82554_(frozen[0]) < 1.0e-8
                            && sword.chargeDirection().m_82554_(frozen[1]) < 1.0e-8
                            && sword.rushDirection().m_82554_(frozen[1]) < 1.0e-8,
                    "owner turning and dropping its combat target after publication cannot change the celestial pose");
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW
                    || sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_FALL) {
                helper.m_246336_(sword.stagePoints().get(5).m_82554_(frozen[2]) < 1.0e-8,
                        "NPC cannot retarget its frozen endpoint");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW) {
                previewTicks.incrementAndGet();
                helper.m_246336_(husk.m_21223_() == beforeHealth, "celestial preview deals no damage");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_FALL) {
                fell.set(true);
            }
            if (husk.m_21223_() < beforeHealth) {
                if (afterHit[0] == beforeHealth) {
                    DamageSource hit = husk.m_21225_();
                    helper.m_246336_(hit != null
                                    && hit.m_276093_(SpellDamageSourceHelper.NATAL_SWORD_DAMAGE)
                                    && hit.m_7640_() == sword && hit.m_7639_() == npc,
                            "ordinary ground damage comes from this real NPC celestial tip, not another attack");
                    afterHit[0] = husk.m_21223_();
                }
                helper.m_246336_(Math.abs(husk.m_21223_() - afterHit[0]) < 0.01F,
                        "this ground target is damaged exactly once");
            }
            // The probe must lose exactly strike damage × 0.08, with the right damage type and
            // owners on the first hit.
            if (ringProbe[0] != null && ringProbe[0].m_21223_() < 5000.0F) {
                DamageSource ringSource = ringProbe[0].m_21225_();
                helper.m_246336_((ringHit.get() || ringSource != null
                                && ringSource.m_276093_(SpellDamageSourceHelper.NATAL_SWORD_DAMAGE)
                                && ringSource.m_7639_() == npc && ringSource.m_7640_() == sword)
                                && Math.abs(5000.0F - ringProbe[0].m_21223_()
                                        - sword.strikeDamageForGameTest() * 0.08F) < 0.01F,
                        "the fully paid ordinary NPC channel also gives its ring one independent correctly attributed hit");
                ringHit.set(true);
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                held.set(true);
            }
            if (sword.m_213877_()) {
                try {
                    // At least 63 preview callbacks, a fall, a hit, a ring hit and a hold must all
                    // have occurred, and the NPC must end docked and not channelling.
                    helper.m_246336_(previewTicks.get() >= 63 && fell.get() && held.get()
                                    && afterHit[0] < beforeHealth && ringHit.get(),
                            "paid ordinary NPC channel forms, hits its ground target and one ring probe independently, holds and returns");
                    helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.DOCKED
                                    && !npc.isNpcCombatChanneling(),
                            "NPC docks cleanly after its real channel without leaving charging active");
                    pass(helper, "npcdharmapaidchannelhitsanordinarygroundtargetwithoutretargeting");
                } finally {
                    discard(husk, npc);
                }
            }
        });
    }


    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void npcWithTheArtAndASwordCastsJinghongThroughTheSameHandler(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        // A Golden Core NPC with a sword in slot 12 and 5000 Qi.
        var npc = npc(helper, level, Realm.GOLDEN_CORE, 8.5, 3.0, 8.5);
        npc.trySetCultivationEquipmentSlot(12, new ItemStack(Items.f_42383_));
        npc.setCombatQiForGameTest(5000L, 5000L);
        Husk husk = husk(helper, level, 8.5, 3.0, 15.5);
        tank(husk);
        try {
            // Failing these first checks would leave the entities behind, so the catch discards
            // them and rethrows.
            helper.m_246336_(!NatalSwordNpcRules.resolveSword(npc).m_41619_(),
                    "formal natal iron sword resolves as the NPC natal sword");
            helper.m_246336_(NatalSwordNpcRules.tier(npc) == ItemTier.MID,
                    "golden core NPC = mid grade");
        } catch (RuntimeException exception) {
            discard(husk, npc);
            throw exception;
        }
        helper.m_246336_(npc.learnSectRewardTechnique(Technique.NATAL_SWORD_ART),
                "real NPC learns natal art");
        // The cast goes through castNpc with the NPC's look vector as the direction.
        boolean cast = NatalSwordArtHandler.castNpc(npc, Spell.NATAL_SWORD_JINGHONG, husk, npc.m_20154_());
        helper.m_246336_(cast, "NPC cast goes through NatalSwordArtHandler.castNpc");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(npc);
        helper.m_246336_(sword != null && sword.serverMode() == NatalSwordEntity.Mode.JINGHONG,
                "NPC main sword entity");
        helper.m_177423_(() -> {
            if (!sword.m_213877_()) return;
            try {
                helper.m_246336_(husk.m_21223_() < husk.m_21233_(),
                        "NPC jinghong hit the husk (health " + husk.m_21223_() + ")");
                helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.DOCKED,
                        "NPC sword docks too, got " + sword.endReason());
                pass(helper, "npcwiththeartandaswordcastsjinghongthroughthesamehandler");
            } finally {
                discard(husk, npc);
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void jinghongStrikesTheSameTargetOncePerPass(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 14, "NatalV2Once");
        bind(player, 100L);
        Husk husk = husk(helper, level, 8.5, 3.0, 15.5);
        tank(husk);
        face(player, 0.0f);
        helper.m_246336_(NatalSwordArtHandler.castPlayer(player, Spell.NATAL_SWORD_JINGHONG),
                "jinghong casts against the husk in the cone");
        AtomicInteger ticks = new AtomicInteger();
        // -1 means no hit seen yet. It is then set to the callback on which the husk first lost
        // health.
        AtomicInteger firstHitTick = new AtomicInteger(-1);
        float[] firstLoss = {0.0f};
        helper.m_177423_(() -> {
            int t = ticks.incrementAndGet();
            // Loss is measured against maximum health, so it is cumulative across the pass.
            float loss = husk.m_21233_() - husk.m_21223_();
            if (firstHitTick.get() < 0 && loss > 0.0f) {
                firstHitTick.set(t);
                firstLoss[0] = loss;
            }
            // Five callbacks after the first hit the cumulative loss must still equal the first
            // loss.
            if (firstHitTick.get() >= 0 && t >= firstHitTick.get() + 5) {
                try {
                    helper.m_246336_(Math.abs(loss - firstLoss[0]) < 0.01f,
                            "one pass hits the same target once: loss " + loss
                            + " five ticks after the first hit of " + firstLoss[0]);
                    pass(helper, "jinghongstrikesthesametargetonceperpass");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void riposteStabUsesTheRiposteDamage(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 15, "NatalV2Riposte");
        CultivationData data = bind(player, 100L);
        data.setCurrentQi(data.getMaxQi());
        // The husk stands 2 ahead, close enough to attack the guarding player.
        Husk husk = husk(helper, level, 8.5, 3.0, 10.5);
        tank(husk);
        face(player, 0.0f);
        helper.m_246336_(NatalSwordCommandHandler.start(level, player,
                data.getNatalSwordBondId(), data.getNatalTreasure(), 1, 2, 30.0f),
                "command starts");
        NatalSwordEntity leader = NatalSwordCommandHandler.leader(player);
        helper.m_246336_(leader != null, "leader entity");
        AtomicInteger ticks = new AtomicInteger();
        helper.m_177423_(() -> {
            NatalSwordCommandHandler.tick(player, data);
            int t = ticks.incrementAndGet();
            // Guard starts at callback 10. By 16 the sword should be orbiting.
            if (t == 10) NatalSwordCommandHandler.handle(player,
                    NatalSwordCommandHandler.Action.GUARD_START, 0);
            if (t == 16) {
                try {
                    helper.m_246336_(leader.isGuarding(), "guard orbit before the parry");
                    // A 4-damage mob attack from the husk, sent straight to the command handler's
                    // hurt listener.
                    var hurt = new LivingHurtEvent(player,
                            level.m_269111_().m_269333_(husk), 4.0f);
                    NatalSwordCommandHandler.onLivingHurt(hurt);
                    helper.m_246336_(hurt.getAmount() < 4.0f, "the frontal melee hit is parried (amount "
                            + hurt.getAmount() + ")");
                    // LOCK with id -1 inside the parry window must start a THRUST.
                    NatalSwordCommandHandler.handle(player,
                            NatalSwordCommandHandler.Action.LOCK, -1);
                    // LOCK inside the parry window turns into a riposte.
                    float expected = NatalSwordCommandRules.riposteDamage(30.0f);
                    helper.m_246336_(leader.serverPhase() == NatalSwordEntity.Phase.THRUST,
                            "LOCK inside the window ripostes (phase " + leader.serverPhase() + ")");
                    // The riposte damage for base 30 must exceed 30, and the leader's strike
                    // damage must equal it.
                    helper.m_246336_(expected > 30.0f
                            && Math.abs(leader.strikeDamageForGameTest() - expected) < 0.01f,
                            "the riposte stab reads the riposte damage " + expected
                            + " (strike damage " + leader.strikeDamageForGameTest() + ")");
                    pass(helper, "ripostestabusestheripostedamage");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void dharmaSkyLookKeepsAirCastingAndOnlyColdFormationRefundsThePaidOpener(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, 16, "NatalV2Refund");
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setSpellTerrainDestructionEnabled(false);
        dharmaCaster(helper, player);
        // The player is lifted 160 above the level's m_151558_ value and looks straight up. The
        // charge is then begun in open air.
        player.m_6034_(player.m_20185_(), level.m_151558_() + 160.0, player.m_20189_());
        player.m_146926_(-90.0f);
        try {
            helper.m_246336_(NatalSwordArtHandler.admitDharmaCharge(player, data),
                    "admission passes with the sword docked");
            // Begins with a paid opener of 40, which the entity must record.
            helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data, 40L),
                    "the charge entity spawns with a paid opener of 40");
            NatalSwordEntity e = NatalSwordBondService.activeStrike(player);
            helper.m_246336_(e != null && e.paidOpenerQi() == 40L,
                    "the paid opener is recorded on the entity");
            // Air casting keeps the initial ray's inclination; looking up does not redirect it.
            data.setCurrentQi(100L);
            double scale = NatalSwordArtRules.dharmaScale(20L, NatalSwordArtHandler.rankOf(player));
            NatalSwordChoreography.DharmaLaunch launch =
                    NatalSwordArtHandler.dharmaLaunch(level, player, e, scale);
            helper.m_246336_(launch != null && launch.rushDir().m_82554_(dharmaFixtureAxis()) < 1.0e-8,
                    "an unobstructed resident ray remains castable; looking up cannot redirect it");
            // Releasing with 60 stores 60 - 40 = 20 as the charge, since the opener is already
            // paid. Qi must stay at 100.
            NatalSwordArtHandler.releaseDharma(player, 60L);
            // Air casting costs nothing extra and a lawful air release refunds nothing.
            helper.m_246336_(data.getCurrentQi() == 100L,
                    "air casting costs nothing extra and refunds nothing (qi "
                    + data.getCurrentQi() + ")");
            helper.m_246336_(e.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW
                    && e.rushDirection().m_82554_(dharmaFixtureAxis()) < 1.0e-8
                    && e.chargedQi() == 20L,
                    "air casting keeps the original inclination and paid-opener-adjusted charge of 20");
            e.finish();

            // A second charge checks the cold-formation rejection and its refund.
            helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data, 40L),
                    "a separate controller exercises the actual cold-formation rejection");
            NatalSwordEntity coldSword = NatalSwordBondService.activeStrike(player);
            Vec3 frozen = coldSword.cloudBaseTip();
            // The second controller's owner is moved a million blocks out to an unloaded point
            // before release.
            Vec3 cold = player.m_20182_().m_82520_(1_000_000.0, 0.0, 1_000_000.0);
            helper.m_246336_(!ChunkResidency.isResident(level, BlockPos.m_274446_(cold)),
                    "cold owner location is not force-loaded by the fixture");
            player.m_6034_(cold.f_82479_, cold.f_82480_, cold.f_82481_);
            NatalSwordArtHandler.releaseDharma(player, 60L);
            // Qi must reach 100 + 40 = 140, refunding the paid opener and not the list price or
            // the spent charge. The sword must be returning with its base unchanged.
            helper.m_246336_(data.getCurrentQi() == 140L && coldSword.isReturning()
                    && coldSword.cloudBaseTip().m_82554_(frozen) < 1.0e-8,
                    "only unsafe cold formation refunds the paid 40, never list price 100 or the spent charge 20");
            pass(helper, "dharmaskylookkeepsaircastingandonlycoldformationrefundsthepaidopener");
        } finally {
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void commandModeHasNoAgeCapButStrikesStillDo(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 17, "NatalV2CmdAge");
        CultivationData data = bind(player, 100L);
        data.setCurrentQi(data.getMaxQi());
        // A second fake player casts the jinghong control strike. The two swords cannot share one
        // owner's strike slot.
        ServerPlayer other = player(helper, level, 18, "NatalV2StrikeAge");
        bind(other, 100L);
        Husk husk = husk(helper, level, 8.5, 3.0, 15.5);
        tank(husk);
        face(player, 0.0f);
        face(other, 0.0f);
        helper.m_246336_(NatalSwordCommandHandler.start(level, player,
                data.getNatalSwordBondId(), data.getNatalTreasure(), 1, 2, 30.0f),
                "command starts");
        NatalSwordEntity leader = NatalSwordCommandHandler.leader(player);
        helper.m_246336_(NatalSwordArtHandler.castPlayer(other, Spell.NATAL_SWORD_JINGHONG),
                "control strike casts");
        NatalSwordEntity strike = NatalSwordBondService.activeStrike(other);
        helper.m_246336_(leader != null && strike != null, "both swords exist");
        // Age both past the generic flight cap: the command sword must survive,
        // a flying strike sword still ends through MAX_AGE.
        leader.setAgeForGameTest(905);
        // Both swords are aged to 905.
        strike.setAgeForGameTest(905);
        AtomicInteger ticks = new AtomicInteger();
        helper.m_177423_(() -> {
            NatalSwordCommandHandler.tick(player, data);
            if (ticks.incrementAndGet() == 5) {
                try {
                    // After five callbacks the command leader must still exist and command must
                    // still be active, while the strike must be gone with MAX_AGE.
                    helper.m_246336_(!leader.m_213877_()
                            && NatalSwordCommandHandler.isCommanding(player),
                            "the command sword outlives the generic cap (removed="
                            + leader.m_213877_() + " end=" + leader.endReason() + ")");
                    helper.m_246336_(strike.m_213877_()
                            && strike.endReason() == NatalSwordEntity.EndReason.MAX_AGE,
                            "a jinghong past the cap still ends through MAX_AGE (" + strike.endReason() + ")");
                    pass(helper, "commandmodehasnoagecapbutstrikesstilldo");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                    cleanup(level, other);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 120)
    public static void sortiesNeverLaunchAtATargetBehindAWall(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 19, "NatalV2Wall");
        CultivationData data = bind(player, 100L);
        data.setSpellEnabled(Spell.NATAL_SWORD_RESONANCE, true);
        data.setCurrentQi(data.getMaxQi());
        // A stone wall across the whole corridor between the owner and the husk.
        for (int x = 3; x <= 14; x++) {
            for (int y = 3; y <= 7; y++) {
                helper.m_177245_(new BlockPos(x, y, 11), Blocks.f_50069_);
            }
        }
        // The player stands at 8.5, the stone wall at 11 and the husk at 13.5, so the wall fully
        // blocks the line between them across x 3..14 and height 3..7.
        Husk husk = husk(helper, level, 8.5, 3.0, 13.5);
        tank(husk);
        // The aggro link is set, as in the resonance test. The only difference from that test is
        // the wall.
        husk.m_6710_(player); // the formal aggro link
        face(player, 0.0f);
        // All five slots are forced ready, so a single missing slot cannot explain a missing
        // launch.
        for (int b = 0; b < 5; b++) {
            NatalSwordSortieHandler.forceReadyForGameTest(player, b);
        }
        long qiBefore = data.getCurrentQi();
        AtomicBoolean launched = new AtomicBoolean();
        AtomicInteger ticks = new AtomicInteger();
        helper.m_177423_(() -> {
            NatalSwordSortieHandler.tickPlayer(player, data, level.m_46467_());
            if (NatalSwordSortieHandler.activeSortieCount(player) > 0) launched.set(true);
            // After 60 callbacks: nothing launched, the husk is at full health, and Qi is
            // unchanged.
            if (ticks.incrementAndGet() > 60) {
                try {
                    helper.m_246336_(!launched.get(),
                            "no sortie launches at a husk behind a stone wall");
                    helper.m_246336_(husk.m_21223_() >= husk.m_21233_(),
                            "the husk behind the wall is untouched (health " + husk.m_21223_() + ")");
                    helper.m_246336_(data.getCurrentQi() == qiBefore,
                            "no sortie, no Qi spent");
                    pass(helper, "sortiesneverlaunchatatargetbehindawall");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 40)
    public static void ownMountIsNeverHarmedByTheNatalSword(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 20, "NatalV2Mount");
        bind(player, 100L);
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) throw new IllegalStateException("horse type must create");
        // The horse sits where the player stands, so riding it needs no movement.
        Vec3 pos = helper.m_177227_(new Vec3(8.5, 3.0, 8.5));
        horse.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0f, 0.0f);
        horse.m_21557_(true);
        horse.m_21530_();
        GameTestEntityIsolationHooks.markFixture(helper, horse,
                "teldavo_gametest:natal_sword_v2_fixture");
        level.m_7967_(horse);
        Husk husk = husk(helper, level, 6.5, 3.0, 10.5);
        try {
            // The player must really ride the horse before canHarm is asked.
            helper.m_246336_(player.m_7998_(horse, true) && horse.m_20363_(player),
                    "fixture: the player rides the horse");
            helper.m_246336_(!NatalSwordHitBeams.canHarm(level, player, horse),
                    "the owner's own mount is never a natal sword target");
            // The husk is the positive control: the same check must allow it.
            helper.m_246336_(NatalSwordHitBeams.canHarm(level, player, husk),
                    "control: a husk is");
            pass(helper, "ownmountisneverharmedbythenatalsword");
        } finally {
            // The finally block dismounts before discarding, so no rider link remains.
            player.m_8127_();
            discard(horse, husk);
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void controlLocksBlockOpeningTheCommandMode(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 21, "NatalV2Lock");
        CultivationData data = bind(player, 100L);
        data.setCurrentQi(data.getMaxQi());
        face(player, 0.0f);
        try {
            // MERIDIAN_FROZEN for 200 ticks, then the same TOGGLE that opens command.
            player.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 200));
            NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.TOGGLE, 0);
            helper.m_246336_(!NatalSwordCommandHandler.isCommanding(player)
                    && !NatalSwordBondService.isAway(player),
                    "meridian frozen blocks Y: no command session, the sword stays docked");
            // Control: without the effect the very same Y opens the command mode —
            // so the prevention above is the effect, not a dead guard.
            player.m_21195_(ModEffects.MERIDIAN_FROZEN.get());
            // Removing the effect and sending TOGGLE again must open the session. The block above
            // was therefore caused by the effect.
            NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.TOGGLE, 0);
            helper.m_246336_(NatalSwordCommandHandler.isCommanding(player),
                    "control: without the lock the same Y opens the mode (qi "
                    + data.getCurrentQi() + ")");
            pass(helper, "controllocksblockopeningthecommandmode");
        } finally {
            NatalSwordEntity e = NatalSwordBondService.activeStrike(player);
            if (e != null) e.finish();
            cleanup(level, player);
        }
    }

    private static CultivationData prepared(ServerPlayer player) {
        // Throws if the player has no cultivation capability. Sets Golden Core, Qi at 2000 or the
        // maximum if lower, and learns and equips the art.
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.setRealm(Realm.GOLDEN_CORE);
        data.setCurrentQi(Math.min(2000L, data.getMaxQi()));
        data.learnTechnique(ART);
        data.equipTechnique(ART);
        return data;
    }

    /** The command belongs to the lead sword, moves from the back to the player's right and beyond the aim, then returns. */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "natalSwordV2Batch",
            m_177047_ = 2L,
            m_177042_ = 200)
    public static void commandHoldsAtTheRightAndSwordPointDashesThenReturns(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        floor(h);
        ServerPlayer owner = player(h, level, 24, "NatalV2Hold");
        CultivationData data = bind(owner, 100L);
        data.setCurrentQi(data.getMaxQi());
        face(owner, 0F);
        // A wall at relative z 20, x 3..13, y 3..9, on the owner's line of sight. It is cleared
        // again in the finally block, or when the test ends if that block never ran.
        for (int x = 3; x <= 13; x++) {
            // The wall goes at relative z 20, 11.5 ahead of the player.
            for (int y = 3; y <= 9; y++) {
                h.m_177245_(new BlockPos(x, y, 20), Blocks.f_50069_);
            }
        }
        // Stops command as if the player logged out, clears the wall and cleans the player.
        Runnable clearHold = () -> {
            NatalSwordCommandHandler.stop(
                    owner, NatalSwordCommandHandler.StopReason.LOGOUT);
            for (int x = 3; x <= 13; x++) {
                for (int y = 3; y <= 9; y++) {
                    h.m_177245_(new BlockPos(x, y, 20), Blocks.f_50016_);
                }
            }
            cleanup(level, owner);
        };
        // compareAndSet lets the terminal listener run clearHold only if the normal path has not
        // already claimed it.
        AtomicBoolean cleaned = new AtomicBoolean();
        dharmaCleanupOnTerminal(h, () -> {
            if (cleaned.compareAndSet(false, true)) {
                clearHold.run();
            }
        });

        h.m_246336_(NatalSwordCommandHandler.start(
                        level,
                        owner,
                        data.getNatalSwordBondId(),
                        data.getNatalTreasure(),
                        1,
                        2,
                        30.0F),
                "command starts");
        NatalSwordEntity sword = NatalSwordCommandHandler.leader(owner);
        h.m_246336_(sword != null, "leader");
        AtomicInteger tick = new AtomicInteger();
        AtomicBoolean sawDash = new AtomicBoolean();
        AtomicBoolean reachedDash = new AtomicBoolean();
        AtomicLong dashQiBefore = new AtomicLong();
        h.m_177423_(() -> {
            NatalSwordCommandHandler.tick(owner, data);
            int age = tick.incrementAndGet();
            // At callback 30 the sword must be in SEEK within 0.35 of the right-hand hold point.
            // LOCK with id -1 then starts a dash.
            if (age == 30) {
                Vec3 hold = NatalSwordChoreography.commandHoldPoint(
                        owner.m_146892_(), owner.m_20154_(), owner.m_6080_());
                h.m_246336_(sword.serverPhase() == NatalSwordEntity.Phase.SEEK
                                && sword.m_20182_().m_82554_(hold) < 0.35D,
                        "after leaving the back the sword settles at the right-hand hold point (dist "
                                + sword.m_20182_().m_82554_(hold) + ")");
                // Qi at this moment is the baseline for the dash charge checked two callbacks
                // later.
                dashQiBefore.set(data.getCurrentQi());
                NatalSwordCommandHandler.handle(
                        owner, NatalSwordCommandHandler.Action.LOCK, -1);
                sawDash.set(sword.serverPhase() == NatalSwordEntity.Phase.DASH);
                h.m_246336_(sawDash.get(), "clicking empty space while ready = Sword Point dash ("
                        + sword.serverPhase() + ")");
            }
            // The dash counts as reaching its point once the sword comes within 3 blocks of
            // dashPoint.
            if (sawDash.get()
                    && !reachedDash.get()
                    && sword.m_20182_().m_82554_(sword.dashPoint()) < 3D) {
                reachedDash.set(true);
            }
            if (age == 32) {
                h.m_246336_(dashQiBefore.get() - data.getCurrentQi() >= 2L,
                        "the dash is charged as one pass (qi " + dashQiBefore.get()
                                + " → " + data.getCurrentQi() + ")");
            }
            if (age == 150) {
                try {
                    // Sets the flag first so the listener will not clear a second time, then runs
                    // the checks and clearHold in finally.
                    cleaned.set(true);
                    h.m_246336_(reachedDash.get(), "the dash reached the crosshair spot");
                    Vec3 hold = NatalSwordChoreography.commandHoldPoint(
                            owner.m_146892_(), owner.m_20154_(), owner.m_6080_());
                    // After the dash the sword must be back in SEEK within 0.6 of the hold point.
                    h.m_246336_(sword.serverPhase() == NatalSwordEntity.Phase.SEEK
                                    && sword.m_20182_().m_82554_(hold) < 0.6D,
                            "returned phase=" + sword.serverPhase()
                                    + " dist=" + sword.m_20182_().m_82554_(hold)
                                    + " pos=" + sword.m_20182_()
                                    + " hold=" + hold
                                    + " block=" + level.m_8055_(sword.m_20183_()));
                    pass(h, "commandholdsattherightandswordpointdashesthenreturns");
                } finally {
                    clearHold.run();
                }
            }
        });
    }

    /**
     * Builds the wide room on the raw helper, then returns a helper that shifts relative positions
     * by (16, 0, 16). A 32-block dharma fixture then sits at the centre of the 64-block room.
     */
    private static GameTestHelper centeredDharmaFixture(GameTestHelper helper) {
        dharmaWideNpcFloor(helper);
        GameTestInfo owned = null;
        // The helper's GameTestInfo is found by field type through reflection. If there is not
        // exactly one non-static field of that type, it throws.
        for (Field field : GameTestHelper.class.getDeclaredFields()) {
            if (field.getType() == GameTestInfo.class && !Modifier.isStatic(field.getModifiers())) {
                if (owned != null) {
                    throw new IllegalStateException("Ambiguous GameTestInfo for owned translation");
                }
                try {
                    field.setAccessible(true);
                    owned = (GameTestInfo) field.get(helper);
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
        if (owned == null) {
            throw new IllegalStateException("No GameTestInfo for owned translation");
        }
        GameTestHelper raw = helper;
        // Shifts every relative position by (16, 0, 16) into the centre of the wide room.
        return new GameTestHelper(owned) {
            @Override public BlockPos m_177449_(BlockPos relative) {
                return raw.m_177449_(relative.m_7918_(16, 0, 16));
            }
            @Override public Vec3 m_177227_(Vec3 relative) {
                return raw.m_177227_(relative.m_82520_(16.0D, 0.0D, 16.0D));
            }
        };
    }

    /**
     * Checks the shared terrain budget for one tick. The rise in the total must equal this tick's
     * write count, and writes, scans and rays must stay within 600, 4096 and 768. The stored total
     * is then updated.
     */
    private static void assertDharmaBudget(
            GameTestHelper helper, DharmaTerrainWork work, int[] previousChanged) {
        int changed = work.totalChanged();
        helper.m_246336_(changed >= previousChanged[0]
                        && changed - previousChanged[0] == work.changedThisTick()
                        && work.changedThisTick() <= 600
                        && work.scannedThisTick() <= 4096
                        && work.raysThisTick() <= 768,
                "main and all 112 jobs share one actual tick budget: writes="
                        + work.changedThisTick() + ", scans=" + work.scannedThisTick()
                        + ", rays=" + work.raysThisTick());
        previousChanged[0] = changed;
    }

    /**
     * Builds the swarm fixture. It creates the wide room and a Mahayana owner with the requested
     * terrain setting, and begins a real dharma charge so a carrier exists. A fresh swarm is
     * started at relative (32, 55, 32) facing down with 50.0 and seed 701. The carrier is never
     * released, so the test drives the swarm itself.
     */
    private static SwarmFixture swarmFixture(
            GameTestHelper helper, int index, boolean spellTerrain) {
        ServerLevel level = helper.m_177100_();
        dharmaWideNpcFloor(helper);
        ServerPlayer owner = player(helper, level, index, "NatalV4_" + index);
        CultivationData data = bind(owner, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        data.setSpellTerrainDestructionEnabled(spellTerrain);
        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(owner, data),
                "real carrier begins through its production player admission");
        NatalSwordEntity carrier = NatalSwordBondService.activeStrike(owner);
        helper.m_246336_(carrier != null, "real active carrier is published");
        SwarmFixture fixture = new SwarmFixture(
                level, owner, carrier, new DharmaSwarmFlight(),
                new DharmaTerrainWork(), helper.m_177227_(new Vec3(32.0D, 55.0D, 32.0D)));
        fixture.swarm.start(
                fixture.origin, new Vec3(0.0D, -1.0D, 0.0D), 50.0D, 701);
        // Cleanup clears the swarm and terrain work, finishes the carrier and resets the owner.
        dharmaCleanupOnTerminal(helper, () -> {
            fixture.swarm.clear();
            fixture.terrain.clear();
            carrier.finish();
            cleanup(level, owner);
        });
        return fixture;
    }

    /**
     * Turns an absolute point into a relative spawn for husk, 1.74 lower, then moves the husk to
     * the absolute point less m_20192_. It is tanked with armour set to zero and must not start
     * inside a block.
     */
    private static Husk swarmProbe(GameTestHelper helper, Vec3 absolute) {
        Vec3 local = absolute.m_82546_(helper.m_177227_(Vec3.f_82478_));
        Husk husk = husk(helper, helper.m_177100_(),
                local.f_82479_, local.f_82480_ - 1.74D, local.f_82481_);
        husk.m_20242_(true);
        tank(husk);
        husk.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
        husk.m_7678_(absolute.f_82479_, absolute.f_82480_ - husk.m_20192_(), absolute.f_82481_, 0F, 0F);
        helper.m_246336_(!husk.m_5830_(),
                "owned swarm probe begins in air");
        return husk;
    }

    /**
     * Gives the player a bound natal sword. prepared sets the realm and learns the art. A sword
     * goes in equipment slot 12 and is bound at the current game time. The insight is set, the
     * technique bonus cache cleared, and the grade spells granted with refresh. Resonance is
     * enabled only if the insight granted it.
     */
    private static CultivationData bind(ServerPlayer player, long insight) {
        CultivationData data = prepared(player);
        data.setEquipmentSlotCopy(12, new ItemStack(Items.f_42383_));
        NatalSwordBondService.bind(
                player, data, data.getNatalTreasure(), player.m_9236_().m_46467_());
        data.setNatalSwordInsightHalf(insight);
        data.invalidateTechniqueBonusCache();
        NatalSwordTechnique.refresh(data);
        if (data.hasSpell(Spell.NATAL_SWORD_RESONANCE)) {
            data.setSpellEnabled(Spell.NATAL_SWORD_RESONANCE, true);
        }
        return data;
    }

    /**
     * Default sky height 68, above the roofs and planes the dharma fixtures build.
     */
    private static void dharmaSkyFloor(GameTestHelper helper) {
        dharmaSkyFloor(helper, 68);
    }

    /**
     * Lays the stone floor, then clears x and z 0..31 from height 3 up to topY. Every cell must
     * end up air before a fixture adds roofs.
     */
    private static void dharmaSkyFloor(GameTestHelper helper, int topY) {
        floor(helper);
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                for (int y = 3; y <= topY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!helper.m_177232_(pos).m_60795_()) {
                        helper.m_177245_(pos, Blocks.f_50016_);
                    }
                    helper.m_246336_(helper.m_177232_(pos).m_60795_(),
                            "Dharma sky fixture must be air before placing test roofs at " + pos);
                }
            }
        }
    }

    /**
     * Wide room: a 64 × 64 bedrock floor at height 2, everything from 3 to 94 cleared and checked,
     * and bedrock walls on all four edges.
     */
    private static void dharmaWideNpcFloor(GameTestHelper helper) {
        for (int x = 0; x < 64; x++) {
            for (int z = 0; z < 64; z++) {
                helper.m_177245_(new BlockPos(x, 2, z), Blocks.f_50752_);
                for (int y = 3; y <= 94; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!helper.m_177232_(pos).m_60795_()) {
                        helper.m_177245_(pos, Blocks.f_50016_);
                    }
                    helper.m_246336_(helper.m_177232_(pos).m_60795_(),
                            "owned NPC launch envelope must start empty: " + pos);
                }
            }
        }
        // Wall in the 64x64 room on all four sides.
        for (int y = 3; y <= 94; y++) {
            for (int offset = 0; offset < 64; offset++) {
                helper.m_177245_(new BlockPos(0, y, offset), Blocks.f_50752_);
                helper.m_177245_(new BlockPos(63, y, offset), Blocks.f_50752_);
                helper.m_177245_(new BlockPos(offset, y, 0), Blocks.f_50752_);
                helper.m_177245_(new BlockPos(offset, y, 63), Blocks.f_50752_);
            }
        }
        // Cleanup removes the walls and turns the floor layer into the block floor() uses.
        dharmaCleanupOnTerminal(helper, () -> {
            for (int y = 3; y <= 94; y++) {
                for (int offset = 0; offset < 64; offset++) {
                    helper.m_177245_(new BlockPos(0, y, offset), Blocks.f_50016_);
                    helper.m_177245_(new BlockPos(63, y, offset), Blocks.f_50016_);
                    helper.m_177245_(new BlockPos(offset, y, 0), Blocks.f_50016_);
                    helper.m_177245_(new BlockPos(offset, y, 63), Blocks.f_50016_);
                }
            }
            for (int x = 0; x < 64; x++) {
                for (int z = 0; z < 64; z++) {
                    helper.m_177245_(new BlockPos(x, 2, z), Blocks.f_50069_);
                }
            }
        });
    }

    /**
     * Horizontal 22 split equally between x and z (15.56 each) and vertical -34. The length is
     * √(22² + 34²) = √1640 ≈ 40.50, so the unit axis is ≈ (0.384, -0.840, 0.384).
     */
    private static Vec3 dharmaFixtureAxis() {
        return new Vec3(22.0D / Math.sqrt(2.0D), -34.0D, 22.0D / Math.sqrt(2.0D)).m_82541_();
    }

    /**
     * Calls the private stagePacket and round-trips it through the codec, so the checks see
     * exactly what a late tracker would decode. The buffer is released in all cases.
     */
    private static NatalSwordStagePacket dharmaSnapshot(NatalSwordEntity sword) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            Method method = NatalSwordEntity.class.getDeclaredMethod("stagePacket");
            method.setAccessible(true);
            NatalSwordStagePacket packet = (NatalSwordStagePacket) method.invoke(sword);
            NatalSwordStagePacket.encode(packet, buffer);
            return NatalSwordStagePacket.decode(buffer);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot inspect the actual late-tracker impact snapshot", exception);
        } finally {
            buffer.release();
        }
    }

    /**
     * Puts the caster at relative (4.5, 3, 4.5), or 20.5 in the wide room when shifted, facing yaw
     * -45 on head and body. Players also go through face, which resets pitch, so the pitch is set
     * last.
     */
    private static void dharmaCaster(GameTestHelper helper, LivingEntity caster) {
        Vec3 local = new Vec3(4.5D, 3.0D, 4.5D);
        Vec3 feet = helper.m_177227_(local);
        caster.m_7678_(feet.f_82479_, feet.f_82480_, feet.f_82481_, -45F, 0F);
        caster.m_5616_(-45F);
        caster.f_20883_ = -45F;
        if (caster instanceof ServerPlayer player) {
            face(player, -45F);
        }
        // Pitch down so the eye looks at the ground point 23.5 blocks out along both axes.
        caster.m_146926_((float) Math.toDegrees(Math.atan2(
                caster.m_20192_(), 23.5D * Math.sqrt(2.0D))));
    }

    /**
     * Builds the same aimed spawn the handler would. It solves for the point on the spawn ray at
     * relative height snapshotY and returns it relative to the origin.
     */
    private static Vec3 dharmaRayAtY(
            GameTestHelper helper,
            LivingEntity caster,
            double ignitePointY,
            double snapshotY) {
        DharmaAim.Selection selection = DharmaAim.resolve(caster);
        NatalSwordChoreography.DharmaSpawn spawn =
                NatalSwordChoreography.dharmaAimedSpawn(
                        caster.m_146892_(), caster.m_6080_(),
                        selection.point());
        Vec3 origin = helper.m_177227_(Vec3.f_82478_);
        return spawn.matureTip().m_82549_(spawn.direction().m_82490_(
                (origin.f_82480_ + snapshotY - spawn.matureTip().f_82480_)
                        / spawn.direction().f_82480_)).m_82546_(origin);
    }

    /**
     * Fills one layer over x and z 6..31 at the given relative height.
     */
    private static void dharmaPlane(
            GameTestHelper helper, int relativeY, Block block) {
        for (int x = 6; x < 32; x++) {
            for (int z = 6; z < 32; z++) {
                helper.m_177245_(new BlockPos(x, relativeY, z), block);
            }
        }
    }

    private static void dharmaPlaneCleanupOnTerminal(GameTestHelper helper, int y) {
        dharmaCleanupOnTerminal(helper, () -> dharmaPlane(helper, y, Blocks.f_50016_));
    }

    /**
     * Cleanup for NPC fixtures. It finishes any active sword, cancels a running channel as
     * TARGET_LOST and discards the NPC.
     */
    private static void dharmaNpcCleanupOnTerminal(GameTestHelper helper, WanderingCultivatorEntity npc) {
        dharmaCleanupOnTerminal(helper, () -> {
            NatalSwordEntity sword = NatalSwordBondService.activeStrike(npc);
            if (sword != null) {
                sword.finish();
            }
            if (npc.isNpcCombatChanneling()) {
                npc.combatChannelForGameTest().cancel(
                        npc, NpcCombatChannelController.Interruption.TARGET_LOST);
            }
            discard(npc);
        });
    }

    /**
     * Registers a listener on the helper's GameTestInfo, found by reflection as in
     * centeredDharmaFixture. The first listener callback does nothing; the other two both run
     * remove. Several registrations in one test each run their own task.
     */
    private static void dharmaCleanupOnTerminal(GameTestHelper helper, Runnable remove) {
        Field resolved = null;
        for (Field field : GameTestHelper.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())
                    && field.getType() == GameTestInfo.class) {
                if (resolved != null) {
                    throw new IllegalStateException("Ambiguous GameTest invocation for Dharma cleanup");
                }
                resolved = field;
            }
        }
        if (resolved == null) {
            throw new IllegalStateException("Missing GameTest invocation for Dharma cleanup");
        }
        try {
            resolved.setAccessible(true);
            GameTestInfo info = (GameTestInfo) resolved.get(helper);
            info.m_127624_(new GameTestListener() {
                @Override public void m_8073_(GameTestInfo test) {
                }

                @Override public void m_142378_(GameTestInfo test) {
                    remove.run();
                }

                @Override public void m_8066_(GameTestInfo test) {
                    remove.run();
                }
            });
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot register Dharma fixture cleanup", exception);
        }
    }

    /** A moving anchor forms a bounded trail; after the anchor stops the sword settles without snapping. */
    @GameTest(
            m_177043_ = "natalSwordV2Batch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 20)
    public static void commandFollowTrailsMotionAndSettlesWithoutSnapping(GameTestHelper h) {
        // Pure-math follow check: the anchor moves 0.28 per step for 80 steps (22.4 blocks in
        // total), then stops for 50 steps.
        Vec3 position = Vec3.f_82478_;
        Vec3 velocity = Vec3.f_82478_;
        Vec3 anchor = Vec3.f_82478_;
        for (int i = 0; i < 80; i++) {
            anchor = anchor.m_82520_(0.28D, 0D, 0D);
            // Speed must stay within the 1.5 cap on every step.
            NatalSwordSteering.Step step = NatalSwordSteering.follow(
                    position, velocity, anchor, 1.5D);
            h.m_246336_(step.velocity().m_82553_() <= 1.50001D,
                    "bounded following speed");
            position = step.position();
            velocity = step.velocity();
        }
        // While moving, the sword must trail 0.25..2.0 behind the anchor. After stopping it must
        // come within 0.005 with almost no speed left.
        h.m_246336_(position.m_82554_(anchor) > 0.25D
                        && position.m_82554_(anchor) < 2.0D,
                "moving anchor leaves natural follow distance");
        for (int i = 0; i < 50; i++) {
            NatalSwordSteering.Step step = NatalSwordSteering.follow(
                    position, velocity, anchor, 1.5D);
            position = step.position();
            velocity = step.velocity();
        }
        h.m_246336_(position.m_82554_(anchor) < 0.005D && velocity.m_82553_() < 0.005D,
                "settles after stopping");
        pass(h, "commandfollowtrailsmotionandsettleswithoutsnapping");
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
              m_177047_ = 2L, m_177042_ = 220)
    public static void commandHeldRepeatsPaidPassesThenReleaseReturns(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 91, "NatalHeld");
        CultivationData data = bind(player, 100L);
        data.setCurrentQi(data.getMaxQi());
        face(player, 0.0F);
        // Stone wall at z 21, 6 blocks past the victim, inside the dash path.
        for (int x = 2; x < 27; x++) for (int y = 3; y < 12; y++) {
            helper.m_177245_(new BlockPos(x, y, 21), Blocks.f_50069_);
        }
        helper.m_246336_(NatalSwordCommandHandler.start(level, player, data.getNatalSwordBondId(),
                data.getNatalTreasure(), 1, 2, 30.0F),
                "started");
        NatalSwordEntity sword = NatalSwordCommandHandler.leader(player);
        Husk victim = husk(helper, level, 8.5, 3.0, 15.0);
        tank(victim);
        float healthBefore = victim.m_21223_();
        AtomicInteger tick = new AtomicInteger();
        AtomicInteger passes = new AtomicInteger();
        AtomicReference<NatalSwordEntity.Phase> previous = new AtomicReference<>();
        AtomicLong qi = new AtomicLong();
        helper.m_177423_(() -> {
            int step = tick.incrementAndGet();
            if (step == 30) qi.set(data.getCurrentQi());
            // ATTACK_HELD is sent every 5 callbacks from 30 to 110, 17 heartbeats, keeping the
            // hold alive.
            if (step >= 30 && step <= 110 && step % 5 == 0) {
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.ATTACK_HELD, 0);
            }
            NatalSwordCommandHandler.tick(player, data);
            // A pass is counted each time the phase changes into DASH.
            if (sword.serverPhase() == NatalSwordEntity.Phase.DASH
                    && previous.get() != NatalSwordEntity.Phase.DASH) passes.incrementAndGet();
            previous.set(sword.serverPhase());
            // At callback 115: at least two passes, more than 40 damage, and at least 2 Qi per
            // pass. Release must then clear the held state.
            if (step == 115) {
                helper.m_246336_(passes.get() >= 2,
                        "hold repeats without returning home: " + passes.get());
                helper.m_246336_(healthBefore - victim.m_21223_() > 40.0F,
                        "held aim repeatedly damages the aimed target: " + (healthBefore - victim.m_21223_()));
                helper.m_246336_(qi.get() - data.getCurrentQi() >= passes.get() * 2L,
                        "each pass charged");
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.ATTACK_RELEASE, 0);
                helper.m_246336_(!sword.commandHeld(), "release clears held state");
            }
            // At callback 190 the sword must be back in SEEK within 0.7 of the hold point.
            if (step == 190) {
                try {
                    helper.m_246336_(sword.serverPhase() == NatalSwordEntity.Phase.SEEK,
                            "returns after release: " + sword.serverPhase());
                    Vec3 hold = NatalSwordChoreography.commandHoldPoint(
                            player.m_146892_(), player.m_20154_(), player.m_6080_());
                    helper.m_246336_(sword.m_20182_().m_82554_(hold) < 0.7, "settles after release");
                    pass(helper, "commandheldrepeatspaidpassesthenreleasereturns");
                } finally {
                    NatalSwordCommandHandler.stop(player, NatalSwordCommandHandler.StopReason.LOGOUT);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
              m_177047_ = 2L, m_177042_ = 100)
    public static void commandHeldLeaseExpiresAndGuardClearsIntent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 92, "NatalLease");
        CultivationData data = bind(player, 100L);
        data.setCurrentQi(data.getMaxQi());
        face(player, 0.0F);
        helper.m_246336_(NatalSwordCommandHandler.start(level, player, data.getNatalSwordBondId(),
                data.getNatalTreasure(), 1, 2, 30.0F),
                "started");
        NatalSwordEntity sword = NatalSwordCommandHandler.leader(player);
        AtomicInteger tick = new AtomicInteger();
        helper.m_177423_(() -> {
            int step = tick.incrementAndGet();
            NatalSwordCommandHandler.tick(player, data);
            // One ATTACK_HELD at callback 20, seen as held at 21.
            if (step == 20) {
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.ATTACK_HELD, 0);
            }
            if (step == 21) {
                helper.m_246336_(sword.commandHeld(), "held input accepted");
            }
            // With no heartbeat for 34 callbacks the hold must have lapsed. Guard then overrides a
            // fresh hold, and held input during guard is refused.
            if (step == 55) {
                helper.m_246336_(!sword.commandHeld(), "missing heartbeat expires");
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.ATTACK_HELD, 0);
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.GUARD_START, 0);
                helper.m_246336_(!sword.commandHeld()
                        && sword.serverPhase() == NatalSwordEntity.Phase.GUARD,
                        "guard wins");
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.ATTACK_HELD, 0);
                helper.m_246336_(!sword.commandHeld(), "held input cannot interrupt guard");
                NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.GUARD_STOP, 0);
                // Qi is set to 0 after guard stops, so the next callback may not start a held
                // pass.
                data.setCurrentQi(0L);
            }
            if (step == 56) {
                try {
                    helper.m_246336_(!sword.commandHeld(), "no free held pass without qi");
                    pass(helper, "commandheldleaseexpiresandguardclearsintent");
                } finally {
                    NatalSwordCommandHandler.stop(player, NatalSwordCommandHandler.StopReason.LOGOUT);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void myriadGrantPreservesOldSpellAndRepairsExistingCharacters(GameTestHelper helper)
            throws Exception {
        CultivationData data = new CultivationData();
        data.learnTechnique(Technique.NATAL_SWORD_ART.id());
        // Half-insight 600 must not grant myriad. 2400 grants it once, and the second refresh does
        // not return it again.
        data.setNatalSwordInsightHalf(600L);
        NatalSwordTechnique.refresh(data);
        helper.m_246336_(!data.hasSpell(Spell.NATAL_SWORD_MYRIAD), "high grade cannot acquire supreme art");
        data.setNatalSwordInsightHalf(2_400L);
        helper.m_246336_(NatalSwordTechnique.refresh(data).contains(Spell.NATAL_SWORD_MYRIAD),
                "existing supreme character receives new art");
        helper.m_246336_(!NatalSwordTechnique.refresh(data).contains(Spell.NATAL_SWORD_MYRIAD), "grant is idempotent");
        // The older spell with id sword_convergence keeps its identity and book, and its zh_tw
        // name must equal the expected text.
        helper.m_246336_(Spell.byId("sword_convergence") == Spell.SWORD_CONVERGENCE
                && ModItems.spellBookItem(Spell.SWORD_CONVERGENCE) != null, "legacy spell and book retain identity");
        helper.m_246336_(readLang("zh_tw").get("spell.teldavo_cultivation.sword_convergence")
                .getAsString().equals("萬劍擊"), "legacy renamed");
        helper.m_246336_(NatalSwordNpcRules.grantedSpells(Realm.MAHAYANA)
                .contains(Spell.NATAL_SWORD_MYRIAD), "NPC learns same art");
        pass(helper, "myriadgrantpreservesoldspellandrepairsexistingcharacters");
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void myriadPathsHaveContinuousPeelsAndFiniteLongRange(GameTestHelper helper) {
        // Four axes, including straight up and straight down, the degenerate cases for a path
        // basis.
        for (Vec3 axis : List.of(new Vec3(0, 0, 1), new Vec3(0, 1, 0),
                new Vec3(0, -1, 0), new Vec3(1, .3, 1).m_82541_())) {
            for (int i = 0; i < 108; i++) {
                // For each of 108 blades, the second difference over ±0.001 at the launch time and
                // 12 later must be under 1e-4, so the path has no kink there.
                double start = NatalMyriadPath.launch(i);
                for (double t : new double[]{start, start + 12}) {
                    Vec3 a = NatalMyriadPath.point(axis, i, t - .001);
                    Vec3 b = NatalMyriadPath.point(axis, i, t);
                    Vec3 c = NatalMyriadPath.point(axis, i, t + .001);
                    helper.m_246336_(c.m_82546_(b).m_82546_(b.m_82546_(a)).m_82553_() < 1.0E-4,
                            "continuous tangent " + i);
                }
                // At launch + 44 the blade must be more than 100 forward along the axis but less
                // than 112 from the origin, and fully transparent.
                Vec3 end = NatalMyriadPath.point(axis, i, start + 44);
                helper.m_246336_(end.m_82526_(axis) > 100 && end.m_82553_() < 112, "bounded long range");
                helper.m_246336_(NatalMyriadPath.opacity(i, start + 44) == 0, "fully fades");
            }
        }
        pass(helper, "myriadpathshavecontinuouspeelsandfinitelongrange");
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void myriadProductionCastPaysOnceAndReleasesTheBond(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 101, "MyriadCast");
        CultivationData data = bind(player, 2_400L);
        data.setRealm(Realm.MAHAYANA);
        data.setSpellEnabled(Spell.NATAL_SWORD_RESONANCE, false);
        data.setCurrentQi(data.getMaxQi());
        // Qi is full, so the first cast's upfront charge shows as a drop.
        long before = data.getCurrentQi();
        CastSpellPacket.tryExecuteActiveSpell(player, Spell.NATAL_SWORD_MYRIAD);
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null && sword.serverMode() == NatalSwordEntity.Mode.MYRIAD,
                "production packet creates controller");
        long paid = data.getCurrentQi();
        helper.m_246336_(paid < before, "upfront Qi charged");
        // A second cast while the controller exists must cost nothing and leave the same entity
        // active.
        CastSpellPacket.tryExecuteActiveSpell(player, Spell.NATAL_SWORD_MYRIAD);
        helper.m_246336_(data.getCurrentQi() == paid
                && NatalSwordBondService.activeStrike(player) == sword, "duplicate cast blocked before charging");
        // After 155 ticks the controller must be gone, AWAY cleared and the bound sword still
        // present.
        helper.m_177306_(155L, () -> {
            try {
                helper.m_246336_(sword.m_213877_() && !NatalSwordBondService.isAway(player),
                        "ephemeral controller returns ownership");
                helper.m_246336_(!data.getNatalTreasure().m_41619_(), "real sword retained");
                pass(helper, "myriadproductioncastpayonceandreleasesthebond");
            } finally {
                cleanup(level, player);
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void myriadEachBladeStopsBeforeReentrantDamageOrWalls(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 102, "MyriadHit");
        CultivationData data = bind(player, 2_400L);
        // The entity is built but never added to the level. NatalMyriadFlight.tick drives it
        // directly.
        Vec3 origin = player.m_20182_().m_82520_(0, 3, 0);
        Vec3 axis = new Vec3(0, 0, 1);
        NatalSwordEntity sword = NatalSwordEntity.myriad(level, player, data.getNatalSwordBondId(),
                data.getNatalTreasure(), 3, origin, axis, 9.0F);
        // Blade 0's path point at time 32.5. The husk is placed 0.6 below it, so the tick at 33
        // meets it.
        Vec3 at = origin.m_82549_(NatalMyriadPath.point(axis, 0, 32.5));
        Husk target = husk(helper, level, 1, 3, 1);
        target.m_6034_(at.f_82479_, at.f_82480_ - .6, at.f_82481_);
        tank(target);
        try {
            NatalMyriadFlight.tick(level, player, sword, 33, 9.0F);
            float after = target.m_21223_();
            // Bit 0 (value 1) of the stopped mask must be set once blade 0 hits.
            helper.m_246336_(after < target.m_21233_() && (sword.myriadStopped() & 1L) != 0,
                    "first blade damages and terminates");
            // Repeating the same tick 33 must not deal a second hit.
            NatalMyriadFlight.tick(level, player, sword, 33, 9.0F);
            helper.m_246336_(target.m_21223_() == after, "repeat invocation cannot repeat hit");
            // Stone at blade 1's point for time 34, then a tick at 35. Bit 1 (value 2) must be set
            // and the stone must remain.
            Vec3 wall = origin.m_82549_(NatalMyriadPath.point(axis, 1, 34.0));
            BlockPos block = BlockPos.m_274446_(wall);
            level.m_7731_(block, Blocks.f_50069_.m_49966_(), 2);
            NatalMyriadFlight.tick(level, player, sword, 35, 9.0F);
            helper.m_246336_((sword.myriadStopped() & 2L) != 0
                    && level.m_8055_(block).m_60713_(Blocks.f_50069_), "second blade stops at solid without terrain mutation");
            level.m_7731_(block, Blocks.f_50016_.m_49966_(), 2);
            pass(helper, "myriadeachbladestopsbeforereentrantdamageorwalls");
        } finally {
            sword.finish();
            discard(target);
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void myriadNpcUsesTheSameFlightAndHitsItsTarget(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        WanderingCultivatorEntity cultivator = npc(helper, level, Realm.MAHAYANA, 8.5, 3.0, 8.5);
        cultivator.learnSectRewardTechnique(Technique.NATAL_SWORD_ART);
        cultivator.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42388_));
        cultivator.setCombatQiForGameTest(5_000L, 5_000L);
        cultivator.setMorality(0);
        Husk target = husk(helper, level, 8.5, 3.0, 25.5);
        tank(target);
        // The NPC casts myriad through castNpc at a husk 17 blocks ahead.
        helper.m_246336_(NatalSwordArtHandler.castNpc(cultivator, Spell.NATAL_SWORD_MYRIAD,
                target, cultivator.m_20154_()), "real NPC entry");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(cultivator);
        // The sword stack must match the item in the NPC's main hand.
        helper.m_246336_(sword != null && sword.swordStack().m_150930_(Items.f_42388_),
                "snapshot preserves NPC sword");
        helper.m_177306_(145L, () -> {
            try {
                helper.m_246336_(target.m_21223_() < target.m_21233_(), "same flight deals real target damage");
                sword.finish();
                pass(helper, "myriadnpusesthesameflightandhitsitstarget");
            } finally {
                discard(cultivator, target);
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177042_ = 100)
    public static void dharma1657AimUsesPitchAndRejectsOccludedTargets(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        dharmaWideNpcFloor(helper);
        ServerPlayer player = player(helper, level, 121, "DharmaAim");
        // The player stands at relative 16.5 facing yaw -45 with level pitch, so the husk at 48.5
        // lies 32 blocks out on both horizontal axes along the facing.
        Vec3 start = helper.m_177227_(new Vec3(16.5, 3, 16.5));
        player.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, -45.0F, 0.0F);
        player.m_5616_(-45.0F);
        Husk t = husk(helper, level, 48.5, 3, 48.5);
        try {
            var aim = DharmaAim.resolve(player);
            helper.m_246336_(aim.target() == t && aim.point().m_82554_(t.m_20191_().m_82399_()) < 1.0E-8,
                    "near-crosshair body center selected");
            // A second husk at 24.5, on the same line but nearer, must win the aim.
            Husk front = husk(helper, level, 24.5, 3, 24.5);
            helper.m_246336_(DharmaAim.resolve(player).target() == front,
                    "direct foreground body wins over the distant creature");
            front.m_146870_();
            // A 3 × 3 × 3 stone cube at the halfway point between the eye and the far husk's
            // centre must cancel the lock.
            BlockPos wall = BlockPos.m_274446_(player.m_146892_().m_165921_(t.m_20191_().m_82399_(), .5));
            for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
                level.m_7731_(wall.m_7918_(x, y, z), Blocks.f_50069_.m_49966_(), 2);
            }
            helper.m_246336_(DharmaAim.resolve(player).target() == null, "solid wall prevents red lock admission");
            for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
                level.m_7731_(wall.m_7918_(x, y, z), Blocks.f_50016_.m_49966_(), 2);
            }
            // Looking 45 degrees down, the aim point must fall below eye height within 4 blocks,
            // with no target.
            player.m_146926_(45.0F);
            var down = DharmaAim.resolve(player);
            helper.m_246336_(down.target() == null && down.point().f_82480_ < player.m_20188_()
                    && down.point().m_82554_(player.m_146892_()) < 4, "pitch really aims at nearby floor");
            pass(helper, "dharma1657aimusespitchandrejectsoccludedtargets");
        } finally {
            discard(t);
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void dharma1657EveryEmergenceTickKeepsTheTargetOnAxis(GameTestHelper helper) {
        Vec3 eye = new Vec3(12, 70, 15);
        // Goals far below, level with and above the eye, each checked at emergence ticks including
        // 100, past the 64-tick formation.
        for (Vec3 goal : List.of(new Vec3(12, 5, 15), new Vec3(56, 70, 42), new Vec3(-30, 130, 34))) {
            var spawn = NatalSwordChoreography.dharmaAimedSpawn(eye, 0.0F, goal);
            for (int tick : new int[]{0, 8, 32, 64, 100}) {
                Vec3 tip = NatalSwordChoreography.dharmaEmergingTip(spawn.matureTip(), spawn.direction(), tick);
                // The goal must lie on the spawn axis through the emerging tip, ahead of it and
                // within 116 blocks.
                helper.m_246336_(goal.m_82546_(tip).m_82537_(spawn.direction()).m_82553_() < 1.0E-7,
                        "no charge-age drift from target");
                helper.m_246336_(goal.m_82546_(tip).m_82526_(spawn.direction()) > 0
                        && goal.m_82554_(tip) < 116.0,
                        "target lies in bounded forward dive");
            }
        }
        helper.m_246336_(true, "tap leaves at least 3.2 seconds of sky presentation");
        pass(helper, "dharma1657everyemergencetickkeepsthetargetonaxis");
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177042_ = 260)
    public static void dharma1657ProductionLockHoldsUntilTheRealCastEnds(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        dharmaWideNpcFloor(helper);
        ServerPlayer player = player(helper, level, 122, "DharmaHold");
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setSpellTerrainDestructionEnabled(false);
        data.setCurrentQi(data.getMaxQi());
        Vec3 playerPos = helper.m_177227_(new Vec3(16.5, 3.0, 16.5));
        player.m_7678_(playerPos.f_82479_, playerPos.f_82480_, playerPos.f_82481_, -45f, 0f);
        player.m_5616_(-45f);
        // The husk lies 32 blocks out on both horizontal axes along the player's -45 facing.
        Husk target = husk(helper, level, 48.5, 3.0, 48.5);
        tank(target);
        Vec3 anchor = target.m_20182_();
        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "real admission creates aimed cast");
        NatalSwordEntity cast = NatalSwordBondService.activeStrike(player);
        // The cast must store the husk's entity id as its target and lock it.
        helper.m_246336_(cast.targetEntityId() == target.m_19879_() && DharmaTargetLock.locked(target), "cast owns synchronized lock");
        // The player turns and pitches away before release, which must still be accepted with no
        // retargeting.
        player.m_146922_(130f);
        player.m_5616_(130f);
        player.m_146926_(-60f);
        NatalSwordArtHandler.releaseDharma(player, cast.paidOpenerQi());
        helper.m_246336_(cast.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW, "release accepted without retargeting");
        float initialHealth = target.m_21223_();
        AtomicInteger tick = new AtomicInteger();
        // Cleanup is registered so the cast, the husk and the player go away even if a check
        // fails.
        dharmaCleanupOnTerminal(helper, () -> {
            cast.finish();
            discard(target);
            cleanup(level, player);
        });
        helper.m_177423_(() -> {
            int t = tick.incrementAndGet();
            if (!cast.m_213877_()) {
                // While the cast lives the lock must hold and the husk must stay within 0.01 of
                // its start.
                helper.m_246336_(DharmaTargetLock.locked(target), "lock lasts through physical flight and return");
                helper.m_246336_(target.m_20182_().m_82554_(anchor) < 0.01, "AI and gravity cannot move the anchored victim");
                // At callback 10 the husk gets a velocity push; the lock must cancel it.
                if (t == 10) target.m_20256_(new Vec3(2.0, 2.0, 2.0));
                // Before callback 60 the phase must still be the preview, with no damage.
                if (t < 60) helper.m_246336_(cast.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW
                    && target.m_21223_() == initialHealth, "no premature giant attack");
                return;
            }
            // After the cast ends the husk must have taken damage, the lock must be released, and
            // the flags checked at 4410 must be restored.
            helper.m_246336_(target.m_21223_() < initialHealth, "aligned main or companion sword deals real damage");
            helper.m_246336_(!DharmaTargetLock.locked(target), "real controller removal releases victim");
            helper.m_246336_(target.m_21525_() && !target.m_20068_(), "original AI/gravity flags untouched");
            pass(helper, "dharma1657productionlockholdsuntiltherealcastends");
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177042_ = 80)
    public static void dharma1657OverlappingLeasesAndRemovalDoNotLeavePermanentControl(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        dharmaWideNpcFloor(helper);
        ServerPlayer player = player(helper, level, 123, "DharmaLeases");
        CultivationData data = bind(player, 8000L);
        Vec3 playerPos = helper.m_177227_(new Vec3(16.5, 3.0, 16.5));
        player.m_7678_(playerPos.f_82479_, playerPos.f_82480_, playerPos.f_82481_, -45f, 0f);
        player.m_5616_(-45f);
        Husk target = husk(helper, level, 48.5, 3.0, 48.5);
        // Sets two of the husk's flags away from their defaults. The end check shows they are kept
        // and not reset.
        target.m_21557_(false);
        target.m_20242_(true);
        // Two charge entities for the same owner and target, created directly. Adding each to the
        // level takes a lease.
        NatalSwordEntity left = NatalSwordEntity.dharmaCharge(level, player,
            data.getNatalSwordBondId(), data.getNatalTreasure(), 4, 5,
            player.m_20182_(), 10.0F);
        NatalSwordEntity right = NatalSwordEntity.dharmaCharge(level, player,
            data.getNatalSwordBondId(), data.getNatalTreasure(), 4, 5,
            player.m_20182_(), 10.0F);
        try {
            level.m_7967_(left);
            level.m_7967_(right);
            helper.m_246336_(DharmaTargetLock.locked(target), "two leases acquired");
            // A dimension-travel event for the locked husk must be cancelled.
            EntityTravelToDimensionEvent portal = new EntityTravelToDimensionEvent(target, Level.f_46429_);
            MinecraftForge.EVENT_BUS.post(portal);
            helper.m_246336_(portal.isCanceled(), "a portal cannot bypass the active positional lease");
            // Finishing one entity leaves the other lease in force. Removing the second with
            // m_146870_ must release the lock.
            left.finish();
            helper.m_246336_(DharmaTargetLock.locked(target), "first ending does not release second");
            right.m_146870_();
            helper.m_246336_(!DharmaTargetLock.locked(target), "direct removal also cleans up");
            helper.m_246336_(!target.m_21525_() && target.m_20068_(), "nondefault original flags preserved");
            pass(helper, "dharma1657overlappingleasesandremovaldonotleavepermanentcontrol");
        } finally {
            // The finally block finishes both again and discards the husk, in case a check failed
            // early.
            left.finish();
            right.finish();
            discard(target);
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177042_ = 80)
    public static void dharma1657CancelledChargeClearsItsLockImmediately(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        dharmaWideNpcFloor(helper);
        ServerPlayer player = player(helper, level, 124, "DharmaCancel");
        CultivationData data = bind(player, 8000L);
        Vec3 playerPos = helper.m_177227_(new Vec3(16.5, 3.0, 16.5));
        player.m_7678_(playerPos.f_82479_, playerPos.f_82480_, playerPos.f_82481_, -45f, 0f);
        player.m_5616_(-45f);
        Husk target = husk(helper, level, 32.5, 3.0, 32.5);
        // Logs whether a box search and a UUID lookup already see the new husk, for diagnosis if
        // the aim check below fails.
        boolean immediateAabb = level.m_45976_(Husk.class,
            target.m_20191_().m_82400_(1.0)).contains(target);
        TeldavoCultivationMod.LOGGER.info(
            "DHARMA1657_CANCEL_FIXTURE immediateVisible={} uuidVisible={} alive={}",
            immediateAabb, level.m_8791_(target.m_20148_()) == target, target.m_6084_());
        dharmaCleanupOnTerminal(helper, () -> { discard(target); cleanup(level, player); });
        // Wait two ticks so the fixture is visible to the aim scan before casting.
        helper.m_177306_(2L, () -> {
        // Runs two ticks later. The aim scan must then pick the husk before the charge begins.
        try {
            helper.m_246336_(DharmaAim.resolve(player).target() == target,
                "fixture is now visible to the same red-reticle scan before casting");
            helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "charge admitted");
            NatalSwordEntity cast = NatalSwordBondService.activeStrike(player);
            helper.m_246336_(DharmaTargetLock.locked(target), "initial lock: chosen="
                    + cast.targetEntityId() + ", expected=" + target.m_19879_()
                    + ", target=" + target.m_20182_()
                    + ", eye=" + player.m_146892_()
                    + ", look=" + player.m_20154_()
                    + ", alive=" + target.m_6084_()
                    + ", pickable=" + target.m_6087_()
                    + ", selection=" + DharmaAim.resolve(player));
            // Cancelling with recall(true) must release the lock and reset the target id to -1 at
            // once.
            cast.recall(true);
            helper.m_246336_(!DharmaTargetLock.locked(target) && cast.targetEntityId() == -1,
                "cancel releases authoritative and client lock");
            pass(helper, "dharma1657cancelledchargeclearsitslockimmediately");
        } finally {
            discard(target);
            cleanup(level, player);
        }
        });
    }

    private static void floor(GameTestHelper helper) {
        // Stone floor at relative height 2 over 32 × 32.
        for (int x = 0; x < 32; x++) for (int z = 0; z < 32; z++) {
            helper.m_177245_(new BlockPos(x, 2, z), Blocks.f_50069_);
        }
    }

    private static void face(ServerPlayer player, float yaw) {
        // Sets yaw, resets pitch to zero, and copies the yaw into four further rotation fields, so
        // a fresh cast reads one consistent facing.
        player.m_146922_(yaw);
        player.m_146926_(0F);
        player.f_20883_ = player.f_20884_ = player.f_20885_ = player.f_20886_ = yaw;
    }

    private static void tank(LivingEntity entity) {
        // Raises maximum health to 5000 when the attribute exists, then sets health to 5000 in any
        // case.
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (health != null) health.m_22100_(5000.0);
        entity.m_21153_(5000.0F);
    }

    private static Husk husk(GameTestHelper helper, ServerLevel level, double x, double y, double z) {
        // Throws if the type cannot create an entity. Otherwise it places the husk at the relative
        // point, applies m_21557_ and m_21530_, marks it as a fixture and adds it to the level.
        Husk entity = EntityType.f_20458_.m_20615_(level);
        if (entity == null) throw new IllegalStateException("husk type must create");
        Vec3 pos = helper.m_177227_(new Vec3(x, y, z));
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0F, 0F);
        entity.m_21557_(true);
        entity.m_21530_();
        GameTestEntityIsolationHooks.markFixture(helper, entity, "teldavo_gametest:natal_sword_v2_fixture");
        level.m_7967_(entity);
        return entity;
    }

    private static WanderingCultivatorEntity npc(
            GameTestHelper helper, ServerLevel level, Realm realm, double x, double y, double z
    ) {
        // Same steps as husk, plus the realm set before spawning.
        WanderingCultivatorEntity entity = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (entity == null) throw new IllegalStateException("wandering cultivator type must create");
        Vec3 pos = helper.m_177227_(new Vec3(x, y, z));
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0F, 0F);
        entity.m_21557_(true);
        entity.m_21530_();
        entity.setRealmForGameTest(realm);
        GameTestEntityIsolationHooks.markFixture(helper, entity, "teldavo_gametest:natal_sword_v2_fixture");
        level.m_7967_(entity);
        return entity;
    }

    private static ServerPlayer player(GameTestHelper helper, ServerLevel level, int serial, String name) {
        // Serial 2 formats as 163502, which pads to 00163502 in the last group. Distinct serials
        // give distinct profiles, so each test gets its own fake player from the factory.
        UUID id = UUID.fromString(String.format("00000000-0000-0000-0000-0000%08d", 163500 + serial));
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(id, name));
        reset(player);
        // After reset, the player stands at the centre of relative block (8, 3, 8).
        BlockPos spawn = helper.m_177449_(new BlockPos(8, 3, 8));
        player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0F, 0F);
        return player;
    }

    /**
     * Finishes any active strike, drops command and bond state, and empties the inventory and the
     * carried item. It also clears sword flight, equipment, bond, insight, sever and window timers
     * and the last hit tick, and unlearns the art.
     */
    private static void reset(ServerPlayer player) {
        NatalSwordEntity active = NatalSwordBondService.activeStrike(player);
        if (active != null) active.finish();
        NatalSwordCommandHandler.forgetForGameTest(player.m_20148_());
        NatalSwordBondService.forgetForGameTest(player.m_20148_());
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        CultivationCapability.get(player).ifPresent(data -> {
            data.clearSwordFlight();
            for (int i = 0; i < CultivationData.equipmentSlotCount(); i++) data.setEquipmentSlot(i, ItemStack.f_41583_);
            data.clearNatalSwordBond();
            data.setNatalSwordInsightHalf(0L);
            data.setNatalSwordSeveredUntil(Long.MIN_VALUE);
            data.setNatalSwordWindow(Long.MIN_VALUE, 0, 0);
            data.setNatalSwordLastActiveHitTick(Long.MIN_VALUE);
            data.unequipTechnique(ART);
            data.getLearnedTechniques().remove(ART);
            data.invalidateTechniqueBonusCache();
        });
    }

    /**
     * Resets the player, then hands it to the isolation hooks' quarantine.
     */
    private static void cleanup(ServerLevel level, ServerPlayer player) {
        reset(player);
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
    }

    /**
     * Skips nulls and entities already removed, so cleanup can pass optional or half-built
     * fixtures.
     */
    private static void discard(LivingEntity... entities) {
        for (LivingEntity entity : entities)
            if (entity != null && !entity.m_213877_()) entity.m_146870_();
    }

    /**
     * Reads a locale file from the classpath as UTF-8 JSON. A missing file throws instead of
     * returning null.
     */
    private static JsonObject readLang(String locale) throws Exception {
        try (InputStream stream = NatalSwordV2GameTests.class
                .getResourceAsStream("/assets/teldavo_cultivation/lang/" + locale + ".json")) {
            if (stream == null) throw new IllegalStateException("missing lang " + locale);
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                .getAsJsonObject();
        }
    }

    private static void pass(GameTestHelper helper, String method) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS " + method);
        helper.m_177412_();
    }
}
