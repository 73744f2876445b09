/*
 * Integration checks for the void inner-world breakthrough trial, driven through the same server
 * entry points normal play uses, with server players that have no client attached. Each case
 * builds a player with testPlayer, raises it to Soul Formation peak with preparePeak, enters the
 * trial through the breakthrough packet handler or InnerWorldTrialManager.begin, and then looks up
 * the owner's controller with requireController, which also fixes level registration and forces
 * the cell's chunks. Controller state is rewritten through a save, edit and load of its NBT in
 * setControllerState, and shadows are spawned directly with createShadow so each scenario starts
 * from known counts. Cases end by calling cleanupPlayer, either in a finally block or inside the
 * last scheduled callback, which discards owned entities, releases forced chunks and clears the
 * persisted session.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.trial.InnerWorldCellAllocator;
import com.teldavo.cultivation.cultivation.trial.InnerWorldCellSavedData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldSessionData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialType;
import com.teldavo.cultivation.entity.VoidTrialControllerEntity;
import com.teldavo.cultivation.entity.VoidTrialShadowEntity;
import com.teldavo.cultivation.event.DivineSenseHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.VoidEscapeHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * BREAK-04 production-path integration coverage.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class InnerWorldBreak04GameTests {
    /**
     * Batch name passed in every test annotation of this class, so all seven cases share one
     * batch.
     */
    public static final String BATCH = "innerWorldBreak04Batch";
    /**
     * Attached to every test player, to each controller returned by requireController and to each
     * shadow made by createShadow. It is public, so code outside this class can use the same
     * value.
     */
    public static final String FIXTURE_TAG = "teldavo_gametest:inner_world_break04_fixture";

    /**
     * Chunk radius forced around a cell's center chunk. With 2 the loops in
     * setCellChunksForcedForTest cover offsets -2..2 on each axis, which is a 5 by 5 block of 25
     * chunks.
     */
    static final int CELL_TICKING_CHUNK_RADIUS = 2;

    /**
     * Structure template named in every test annotation here.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tolerance for float comparisons such as flight speed. For example, 0.0500 against an
     * expected 0.05 differs by 0 and passes, while 0.0502 differs by 0.0002 and fails.
     */
    private static final float EPSILON = 0.0001F;
    /**
     * Tolerance for double comparisons of coordinates, tighter than the float one, so body,
     * controller and restored origin positions must match almost exactly.
     */
    private static final double POSITION_EPSILON = 0.00001D;
    /**
     * Total number of schedule entries, 5+3 + 5+3 + 5+4 = 25. disableScheduledSpawns writes this
     * as the spawn cursor, so the cursor starts at the end of the schedule.
     */
    private static final int COMPLETE_SCHEDULE_SIZE = 25;
    /**
     * Advancement that the winner case expects to be granted on success and that
     * revokeVoidAdvancement strips before and after the two-owner case.
     */
    private static final ResourceLocation VOID_REFINING_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath(
        "teldavo_cultivation", "realms/void_refining");

    private InnerWorldBreak04GameTests() {
    }

    /**
     * Exercises RequestBreakthroughPacket.handleServerForGameTest on a real Forge
     * ServerPlayer.  The result must be a trial projection: full inventory and
     * combat capability preserved, automatic Qi stopped, normal spells unsealed,
     * Void Escape still sealed, and the manifest path intact.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
        m_177047_ = 2L, m_177042_ = 240)
    public static void productionRouteStartsCombatReadyQiFreeProjection(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        TestRealPlayer player = testPlayer(helper, origin,
            "00000000-0000-0000-0000-0000000b0401", "Break04Projection");
        // Puts the player at Soul Formation peak with full cultivation, so the breakthrough
        // request below has a qualifying player.
        CultivationData data = preparePeak(helper, player);
        // Learns a healing spell so the cast later in this case has a spell the player knows.
        data.learnSpell(Spell.HEALING_TOUCH);
        data.setCurrentQi(data.getMaxQi());
        // Seven items in slot 0 give a concrete inventory whose item and count are compared after
        // entry.
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 7));
        // These two flags and the 0.031 speed are the pre-trial flight state. The checks after
        // entry expect both flags true and a speed of 0.05, so any change made by entry is
        // visible.
        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
        player.m_150110_().m_35943_(0.031F);
        // Qi baseline taken after setup. The 40 projection ticks below must leave it unchanged.
        long qiBeforeProjectionTicks = data.getCurrentQi();

        try {
            // Enters through the packet handler rather than InnerWorldTrialManager.begin, so realm
            // routing is part of what is checked.
            RequestBreakthroughPacket.handleServerForGameTest(player,
                new RequestBreakthroughPacket());
            // orElse(false) makes an absent session fail the check in the same way as a session of
            // the wrong trial type.
            helper.m_246336_(InnerWorldSessionData.read(player)
                    .map(session -> session.trial() == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM)
                    .orElse(false),
                "The production request must route Soul Formation PEAK into BREAK-04");
            VoidTrialControllerEntity controller = requireController(helper, player);
            // Moves the spawn cursor to the end of the schedule while keeping the remaining count,
            // so no scheduled figure appears while the case runs.
            disableScheduledSpawns(controller);
            InnerWorldCellAllocator.CellCenter center =
                InnerWorldTrialManager.cellCenter(player);
            Optional<Vec3> body = NascentSoulOutOfBodyHandler.bodyPosition(player);
            // The body must sit at the cell center x and z at height 80.0. The controller is
            // compared on x and z only, so its height is not constrained.
            helper.m_246336_(body.isPresent()
                    && close(body.get().f_82479_, center.x()) && close(body.get().f_82480_, 80.0D)
                    && close(body.get().f_82481_, center.z())
                    && close(controller.m_20185_(), center.x())
                    && close(controller.m_20189_(), center.z()),
                "The physical body and controller must share the exact platform center");
            // Besides the projection flag, this requires spell casting to stay open, a
            // non-spectator game mode, both flight flags raised and the 0.05 trial speed, which
            // replaces the 0.031 set above.
            helper.m_246336_(NascentSoulOutOfBodyHandler.isTrialProjection(player)
                    && !NascentSoulOutOfBodyHandler.blocksSpellCasting(player)
                    && player.f_8941_.m_9290_() != GameType.SPECTATOR
                    && player.m_150110_().f_35936_ && player.m_150110_().f_35935_
                    && close(player.m_150110_().m_35942_(), 0.05F),
                "BREAK-04 must retain a combat-ready non-spectator creative-flight soul");
            helper.m_246336_(player.m_150109_().m_8020_(0).m_150930_(Items.f_42415_)
                    && player.m_150109_().m_8020_(0).m_41613_() == 7,
                "Trial projection must preserve the complete inventory");

            // Calls the end-phase player tick handler directly 40 times instead of waiting for
            // server ticks, so the Qi comparison covers exactly those 40 handler calls.
            for (int tick = 0; tick < 40; tick++) {
                NascentSoulOutOfBodyHandler.onPlayerTick(
                    new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
            helper.m_246336_(data.getCurrentQi() == qiBeforeProjectionTicks,
                "Forty projection ticks must consume no automatic Qi");

            // Health 20 is below the maximum of 80 set in testPlayer, so the healing cast has room
            // to raise it.
            player.m_21153_(20.0F);
            float healthBeforeCast = player.m_21223_();
            long qiBeforeCast = data.getCurrentQi();
            // The cast must succeed, raise health above the value just read and lower Qi below the
            // pre-cast value, so free casting and refused casting both fail.
            helper.m_246336_(
                CastSpellPacket.tryExecuteActiveSpell(player, Spell.HEALING_TOUCH)
                    && player.m_21223_() > healthBeforeCast
                    && data.getCurrentQi() < qiBeforeCast,
                "A normal active spell must execute and pay only its normal Qi cost in projection");

            // Entering Void Escape during the trial must be refused. The check also requires leave
            // to return false and the projection to stay in place.
            VoidEscapeHandler.enter(player, data);
            helper.m_246336_(!data.isVoidEscapeActive()
                    && NascentSoulOutOfBodyHandler.isTrialProjection(player)
                    && !InnerWorldTrialManager.leave(player),
                "Void Escape and the center return formation must remain sealed in BREAK-04");

            // The controller starts with 15 remaining, and disableScheduledSpawns kept that value,
            // so removing this one manifest by the player's call below must leave 15 - 1 = 14.
            VoidTrialShadowEntity manifest = createShadow(helper, controller, true, 901,
                player.m_20182_().m_82520_(1.0D, 0.0D, 0.0D));
            player.m_5706_(manifest);
            helper.m_246336_(manifest.m_213877_() && controller.remainingManifest() == 14,
                "The projected soul must retain the real melee path against a manifest figure");
        } finally {
            // Runs even when a check throws, so the trial session and entities never outlive this
            // case.
            cleanupPlayer(player, origin);
        }
        helper.m_177412_();
    }

    /**
     * Exercises DivineSenseHandler's production periodic sweep.  The first scan
     * must reveal only the manifest role; after the trial scan is explicitly cleared,
     * only a new sweep at tick 60 may reveal the later manifest.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
        m_177047_ = 2L, m_177042_ = 180)
    public static void bodyAnchoredScanRevealsOnlyManifestFigures(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        TestRealPlayer player = testPlayer(helper, origin,
            "00000000-0000-0000-0000-0000000b0402", "Break04Scan");
        CultivationData data = preparePeak(helper, player);
        // A one-element array lets the scheduled lambdas assign the new shadow, because a local
        // captured by a lambda must be effectively final.
        VoidTrialShadowEntity[] secondManifest = {null};
        // Declared outside the try so the lambdas can read them. Because the catch rethrows, Java
        // treats all three as definitely assigned after the try.
        VoidTrialControllerEntity controller;
        VoidTrialShadowEntity manifest;
        VoidTrialShadowEntity formless;
        try {
            helper.m_246336_(InnerWorldTrialManager.begin(player, data,
                    InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM),
                "The scan fixture must enter BREAK-04");
            controller = requireController(helper, player);
            disableScheduledSpawns(controller);
            // The body center is 0.9 above the controller's position. Both figures are placed 3
            // blocks east and 3 blocks west of it, so both are in the same reach from the body.
            Vec3 bodyCenter = controller.m_20182_().m_82520_(0.0D, 0.9D, 0.0D);
            manifest = createShadow(helper, controller, true, 910,
                bodyCenter.m_82520_(3.0D, 0.0D, 0.0D));
            formless = createShadow(helper, controller, false, 911,
                bodyCenter.m_82520_(-3.0D, 0.0D, 0.0D));
            // Both roles must share one entity type and start unrevealed, so only Divine Sense can
            // tell them apart.
            helper.m_246336_(manifest.m_6095_() == formless.m_6095_()
                    && !manifest.isRevealed() && !formless.isRevealed(),
                "Before Divine Sense both roles must be one unrevealed player-shaped entity type");
        } catch (RuntimeException exception) {
            cleanupPlayer(player, origin);
            throw exception;
        }

        // By the callback given 6 the body-anchored sweep has already run once. It must have
        // revealed the manifest and not the formless figure, and only the manifest may answer true
        // to onDivineSenseReached.
        helper.m_177306_(6L, () -> {
            helper.m_246336_(DivineSenseHandler.hasTrialScan(player)
                    && manifest.isRevealed() && !formless.isRevealed()
                    && manifest.onDivineSenseReached(player)
                    && !formless.onDivineSenseReached(player),
                "The body-anchored production sweep must reveal/glow-qualify only manifest figures");
            // Clears the first scan, then moves both original figures 18 blocks east and 2 blocks
            // up, so the later checks concern only the new figure.
            DivineSenseHandler.clearTrialScan(player);
            Vec3 far = controller.m_20182_().m_82520_(18.0D, 2.0D, 0.0D);
            manifest.m_7678_(far.f_82479_, far.f_82480_, far.f_82481_, 0.0F, 0.0F);
            formless.m_7678_(far.f_82479_, far.f_82480_, far.f_82481_ + 3.0D, 0.0F, 0.0F);
        });
        // A fresh manifest placed 3 blocks from the body center must stay hidden, and no scan may
        // be present. This shows that clearing a scan does not start a new sweep on its own.
        helper.m_177306_(45L, () -> {
            Vec3 bodyCenter = controller.m_20182_().m_82520_(0.0D, 0.9D, 0.0D);
            secondManifest[0] = createShadow(helper, controller, true, 912,
                bodyCenter.m_82520_(3.0D, 0.0D, 0.0D));
            helper.m_246336_(!DivineSenseHandler.hasTrialScan(player)
                    && !secondManifest[0].isRevealed(),
                "Clearing the first shell must leave a later figure hidden before tick 60");
        });
        // By this callback the controller must be at least 60 ticks into its active age, three
        // seconds at 20 ticks a second. A new scan must exist and must have revealed the later
        // manifest.
        helper.m_177306_(69L, () -> {
            try {
                helper.m_246336_(controller.activeAge() >= 60
                        && DivineSenseHandler.hasTrialScan(player)
                        && secondManifest[0] != null && secondManifest[0].isRevealed(),
                    "Exactly the next three-second cadence must launch a fresh body scan");
            } finally {
                cleanupPlayer(player, origin);
            }
            helper.m_177412_();
        });
    }

    /**
     * A pure manifest can be dispersed, and a same-tick hit on a formless figure
     * fails the trial with exact return and wound.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
        m_177047_ = 2L, m_177042_ = 180)
    public static void manifestDispersalAndSameTickFormlessMistakeFails(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        TestRealPlayer player = testPlayer(helper, origin,
            "00000000-0000-0000-0000-0000000b0403", "Break04Mistake");
        CultivationData data = preparePeak(helper, player);
        try {
            helper.m_246336_(InnerWorldTrialManager.begin(player, data,
                    InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM),
                "The adjudication fixture must enter BREAK-04");
            VoidTrialControllerEntity controller = requireController(helper, player);
            // Active age 20, cursor 25 so no scheduled spawns, 2 manifests remaining, wave 1,
            // phase ACTIVE, phase age 0 and no commit yet. The first hit should then leave 1
            // remaining and the second should leave 0.
            setControllerState(controller, 20, 25, 2, 1,
                VoidTrialControllerEntity.Phase.ACTIVE, 0, false);
            VoidTrialShadowEntity first = createShadow(helper, controller, true, 920,
                player.m_20182_().m_82520_(1.0D, 0.0D, 0.0D));
            // A 1.0 hit from the player must remove the first manifest and lower the count from 2
            // to 1 while the phase stays ACTIVE.
            helper.m_246336_(first.m_6469_(player.m_284548_().m_269111_().m_269075_(player), 1.0F)
                    && first.m_213877_() && controller.remainingManifest() == 1
                    && controller.phase() == VoidTrialControllerEntity.Phase.ACTIVE,
                "Dispersing a manifest must reduce authoritative progress without ending early");

            VoidTrialShadowEntity last = createShadow(helper, controller, true, 921,
                player.m_20182_().m_82520_(-1.0D, 0.0D, 0.0D));
            VoidTrialShadowEntity formless = createShadow(helper, controller, false, 922,
                player.m_20182_().m_82520_(0.0D, 0.0D, 1.0D));
            // The last manifest brings the count to 0 and must only set VICTORY_PENDING in the
            // same call, not finish the trial.
            helper.m_246336_(last.m_6469_(player.m_284548_().m_269111_().m_269075_(player), 1.0F)
                    && controller.remainingManifest() == 0
                    && controller.phase() == VoidTrialControllerEntity.Phase.VICTORY_PENDING,
                "The last manifest must enter a persisted one-tick victory-pending state");
            // The formless figure is hit in the same tick as the pending victory. The checks below
            // show the mistake takes priority: the player is back in the origin level, still Soul
            // Formation, with no session.
            helper.m_246336_(formless.m_6469_(player.m_284548_().m_269111_().m_269075_(player), 1.0F),
                "A same-tick hit on the formless figure must still be adjudicated");
            MobEffectInstance wound = player.m_21124_(ModEffects.DAO_HEART_WOUND.get());
            // The wound effect must be present and report 1200. The realm must still be Soul
            // Formation and the projection handler must be inactive.
            helper.m_246336_(player.m_284548_() == origin
                    && data.getRealm() == Realm.SOUL_FORMATION
                    && InnerWorldTrialManager.session(player).isEmpty()
                    && !NascentSoulOutOfBodyHandler.isActive(player)
                    && wound != null && wound.m_19557_() == 1200,
                "Wrong-hit priority must cancel pending victory and return with exact soul wound");
        } finally {
            cleanupPlayer(player, origin);
        }
        helper.m_177412_();
    }

    /**
     * A formless contact creates an exact 0.008 speed/flight lock from tick 0 through
     * tick 59.  Leaving afterwards restores the pre-trial flight ability snapshot.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
        m_177047_ = 2L, m_177042_ = 160)
    public static void formlessContactSnareLastsExactlySixtyTicksAndRestoresFlight(
        GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        TestRealPlayer player = testPlayer(helper, origin,
            "00000000-0000-0000-0000-0000000b0404", "Break04Snare");
        CultivationData data = preparePeak(helper, player);
        // Pre-entry snapshot: both flight flags false and speed 0.031. The abort at the end must
        // give back exactly these values.
        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
        player.m_150110_().m_35943_(0.031F);
        try {
            helper.m_246336_(InnerWorldTrialManager.begin(player, data,
                    InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM),
                "The snare fixture must enter BREAK-04");
            VoidTrialControllerEntity controller = requireController(helper, player);
            disableScheduledSpawns(controller);
            // The formless figure is spawned on the player's exact position so that a single tick
            // of the figure makes contact.
            VoidTrialShadowEntity formless = createShadow(helper, controller, false, 930,
                player.m_20182_());
            // Gives the player a (1, 1, 1) vector before contact, so the later under-0.2 check
            // shows that the snare cut the player's motion.
            player.m_20334_(1.0D, 1.0D, 1.0D);
            // One tick of the figure must snare the player: 60 snare ticks, a flight speed of
            // 0.008, and the figure reporting that it has snared.
            formless.m_8119_();
            helper.m_246336_(formless.soulSnared()
                    && NascentSoulOutOfBodyHandler.trialSnareTicks(player) == 60
                    && close(player.m_150110_().m_35942_(), 0.008F)
                    && player.m_20184_().m_82556_() < 0.2D,
                "First contact must apply one severe spiderweb-like sixty-tick snare");
            // 59 handler ticks take the snare counter from 60 down to 1, and the speed must still
            // be 0.008.
            for (int tick = 0; tick < 59; tick++) {
                NascentSoulOutOfBodyHandler.onPlayerTick(
                    new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
            helper.m_246336_(NascentSoulOutOfBodyHandler.trialSnareTicks(player) == 1
                    && close(player.m_150110_().m_35942_(), 0.008F),
                "The snare must remain active through tick 59");
            // The 60th tick brings the counter to 0 and must bring back the 0.05 trial speed in
            // that same call.
            NascentSoulOutOfBodyHandler.onPlayerTick(
                new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            helper.m_246336_(NascentSoulOutOfBodyHandler.trialSnareTicks(player) == 0
                    && close(player.m_150110_().m_35942_(), 0.05F),
                "Tick 60 must restore full trial flight without an off-by-one tick");
            // Abort must succeed, return the player to the origin level and bring back the
            // snapshot taken before entry: both flags false and speed 0.031, not the 0.05 trial
            // value.
            helper.m_246336_(InnerWorldTrialManager.abortVoidTrial(player)
                    && player.m_284548_() == origin
                    && !player.m_150110_().f_35936_ && !player.m_150110_().f_35935_
                    && close(player.m_150110_().m_35942_(), 0.031F),
                "Leaving the trial must restore the exact pre-entry ability snapshot");
        } finally {
            cleanupPlayer(player, origin);
        }
        helper.m_177412_();
    }

    /**
     * A formless figure reaching the body merges harmlessly: the remaining count is
     * unchanged and no failure wound is applied.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
        m_177047_ = 2L, m_177042_ = 140)
    public static void formlessBodyEntryIsHarmlessAndPreservesRemainingCount(
        GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        TestRealPlayer player = testPlayer(helper, origin,
            "00000000-0000-0000-0000-0000000b0405", "Break04FormlessBody");
        CultivationData data = preparePeak(helper, player);
        try {
            helper.m_246336_(InnerWorldTrialManager.begin(player, data,
                    InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM),
                "The formless-body fixture must enter BREAK-04");
            VoidTrialControllerEntity controller = requireController(helper, player);
            disableScheduledSpawns(controller);
            // Baseline count. The formless merge must leave this exact value.
            int remaining = controller.remainingManifest();
            // Placed at the body center, 0.9 above the controller, so the figure's first tick
            // reaches the body.
            VoidTrialShadowEntity formless = createShadow(helper, controller, false, 940,
                controller.m_20182_().m_82520_(0.0D, 0.9D, 0.0D));

            // A single tick of the figure must remove it. The count, the ACTIVE phase, the session
            // and the projection must all stay as they were, with no wound applied.
            formless.m_8119_();

            helper.m_246336_(formless.m_213877_()
                    && controller.remainingManifest() == remaining
                    && controller.phase() == VoidTrialControllerEntity.Phase.ACTIVE
                    && InnerWorldTrialManager.session(player).isPresent()
                    && NascentSoulOutOfBodyHandler.isTrialProjection(player)
                    && !player.m_21023_(ModEffects.DAO_HEART_WOUND.get()),
                "A formless figure entering the body must be a harmless ripple-only merge");
        } finally {
            cleanupPlayer(player, origin);
        }
        helper.m_177412_();
    }

    /**
     * A manifest figure reaching the body disappears, spawns two replacements and
     * yields one net remaining.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
        m_177047_ = 2L, m_177042_ = 160)
    public static void manifestBodyEntrySpawnsTwoAndAddsOneRemaining(
        GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        TestRealPlayer player = testPlayer(helper, origin,
            "00000000-0000-0000-0000-0000000b0406", "Break04ManifestBody");
        CultivationData data = preparePeak(helper, player);
        VoidTrialControllerEntity controller;
        try {
            helper.m_246336_(InnerWorldTrialManager.begin(player, data,
                    InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM),
                "The manifest-body fixture must enter BREAK-04");
            controller = requireController(helper, player);
            // Seven manifests remaining and the cursor at 25, so any manifest that appears later
            // comes from the breach penalty and not from the schedule.
            setControllerState(controller, 20, 25, 7, 1,
                VoidTrialControllerEntity.Phase.ACTIVE, 0, false);
            VoidTrialShadowEntity manifest = createShadow(helper, controller, true, 950,
                controller.m_20182_().m_82520_(0.0D, 0.9D, 0.0D));

            // A single tick at the body: the figure is removed (-1) and two replacements are added
            // (+2), so the count goes from 7 to 8.
            manifest.m_8119_();

            helper.m_246336_(manifest.m_213877_() && controller.remainingManifest() == 8
                    && controller.phase() == VoidTrialControllerEntity.Phase.ACTIVE,
                "One missed manifest must disappear, spawn two and add exactly one net remaining");
        } catch (RuntimeException exception) {
            cleanupPlayer(player, origin);
            throw exception;
        }

        // This callback checks the level rather than the counter. The controller must own exactly
        // two manifest shadows within 32 blocks.
        helper.m_177306_(2L, () -> {
            try {
                helper.m_246336_(ownedShadows(controller).stream()
                        .filter(VoidTrialShadowEntity::isManifest).count() == 2L,
                    "The breach penalty must materialize exactly two authoritative manifests");
            } finally {
                cleanupPlayer(player, origin);
            }
            helper.m_177412_();
        });
    }

    /**
     * The main waves are 5+3, 5+3 and 5+4 with the last arrival at 168s, and
     * controller and shadow state survive an NBT round trip.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
        m_177047_ = 2L, m_177042_ = 140)
    public static void waveScheduleHudAuthorityAndNbtRoundTripAreExact(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        TestRealPlayer player = testPlayer(helper, origin,
            "00000000-0000-0000-0000-0000000b0407", "Break04Waves");
        CultivationData data = preparePeak(helper, player);
        try {
            helper.m_246336_(InnerWorldTrialManager.begin(player, data,
                    InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM),
                "The wave fixture must enter BREAK-04");
            VoidTrialControllerEntity controller = requireController(helper, player);

            // Fifteen is the manifest total of the three waves, 5 + 5 + 5. The formless counts 3,
            // 3 and 4 are not included.
            helper.m_246336_(controller.remainingManifest() == 15
                    && controller.remainingManifest() == 15,
                "The synchronized HUD authority must begin with all fifteen future manifests");
            // Per-wave counts for manifest (true) and formless (false) roles. Together they sum to
            // COMPLETE_SCHEDULE_SIZE, 25.
            helper.m_246336_(
                VoidTrialControllerEntity.scheduledCount(1, true) == 5
                    && VoidTrialControllerEntity.scheduledCount(1, false) == 3
                    && VoidTrialControllerEntity.scheduledCount(2, true) == 5
                    && VoidTrialControllerEntity.scheduledCount(2, false) == 3
                    && VoidTrialControllerEntity.scheduledCount(3, true) == 5
                    && VoidTrialControllerEntity.scheduledCount(3, false) == 4,
                "The production schedule must be exactly 5+3, 5+3, and 5+4");
            // Tick 3360 divided by 20 ticks a second gives 168 seconds.
            helper.m_246336_(VoidTrialControllerEntity.finalScheduledTick() == 3360,
                "The final scheduled arrival must land at 168 seconds of the three-minute trial");

            // Distinctive values (age 2041, cursor 16, count 9, wave 2) make any field lost in the
            // round trip show up as a mismatch.
            setControllerState(controller, 2041, 16, 9, 2,
                VoidTrialControllerEntity.Phase.ACTIVE, 0, false);
            CompoundTag controllerTag = new CompoundTag();
            // Saves the live controller, creates a fresh instance of the registered type and loads
            // the tag into it. The fields that come back are then compared one by one.
            controller.m_20240_(controllerTag);
            VoidTrialControllerEntity loadedController = ModEntities.VOID_TRIAL_CONTROLLER.get()
                .m_20615_(player.m_284548_());
            if (loadedController == null) {
                helper.m_177284_("The registered BREAK-04 controller must create for NBT testing");
                throw new IllegalStateException("Missing void controller type");
            }
            loadedController.m_20258_(controllerTag);
            helper.m_246336_(player.m_20148_().equals(loadedController.ownerUuid())
                    && loadedController.activeAge() == 2041
                    && loadedController.nextSpawnIndex() == 16
                    && loadedController.remainingManifest() == 9
                    && loadedController.wave() == 2
                    && loadedController.phase() == VoidTrialControllerEntity.Phase.ACTIVE,
                "Controller NBT must preserve owner, clock, schedule cursor, HUD count and wave");

            // The shadow is revealed through onDivineSenseReached before saving, so the reveal
            // latch is true in the tag. The loaded copy must keep it along with the owner,
            // controller and visual seed.
            VoidTrialShadowEntity source = createShadow(helper, controller, true, 960,
                player.m_20182_().m_82520_(2.0D, 0.0D, 0.0D));
            helper.m_246336_(source.onDivineSenseReached(player) && source.isRevealed(),
                "The shadow NBT fixture must first reveal through production Divine Sense");
            CompoundTag shadowTag = new CompoundTag();
            source.m_20240_(shadowTag);
            VoidTrialShadowEntity loadedShadow = ModEntities.VOID_TRIAL_SHADOW.get()
                .m_20615_(player.m_284548_());
            if (loadedShadow == null) {
                helper.m_177284_("The registered BREAK-04 shadow must create for NBT testing");
                throw new IllegalStateException("Missing void shadow type");
            }
            loadedShadow.m_20258_(shadowTag);
            helper.m_246336_(loadedShadow.isManifest() && loadedShadow.isRevealed()
                    && player.m_20148_().equals(loadedShadow.ownerUuid())
                    && controller.m_20148_().equals(loadedShadow.controllerUuid())
                    && loadedShadow.visualSeed() == source.visualSeed(),
                "Shadow NBT must preserve role, reveal latch, owner, controller and visual seed");
            // Discards both loaded copies before cleanupPlayer runs.
            loadedShadow.m_146870_();
            loadedController.m_146870_();
        } finally {
            cleanupPlayer(player, origin);
        }
        helper.m_177412_();
    }

    /**
     * A zero-mistake last-manifest hit commits Void Refining once for one owner,
     * while a second owner's trial stays isolated and rolls back through logout
     * and login.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
        m_177047_ = 2L, m_177042_ = 220)
    public static void zeroMistakeVictoryCommitsOnceReturnsAndLeavesOtherOwnerIsolated(
        GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        TestRealPlayer winner = testPlayer(helper, origin,
            "00000000-0000-0000-0000-0000000b0408", "Break04Winner");
        TestRealPlayer other = testPlayer(helper, origin,
            "00000000-0000-0000-0000-0000000b0409", "Break04Other");
        // The winner's starting position is recorded for the return check. The other owner is
        // moved 3 blocks east with rotation 19, -5, so each owner's restored position can be told
        // apart.
        Vec3 winnerOrigin = winner.m_20182_();
        Vec3 otherOrigin = other.m_20182_().m_82520_(3.0D, 0.0D, 0.0D);
        other.m_7678_(otherOrigin.f_82479_, otherOrigin.f_82480_, otherOrigin.f_82481_, 19.0F, -5.0F);
        // Thirteen items in slot 0 are compared after the winner returns.
        winner.m_150109_().m_6836_(0, new ItemStack(Items.f_42616_, 13));
        CultivationData winnerData = preparePeak(helper, winner);
        CultivationData otherData = preparePeak(helper, other);
        // Both owners start with the advancement revoked, so voidAdvancementDone can only become
        // true through the winner's commit.
        revokeVoidAdvancement(winner);
        revokeVoidAdvancement(other);

        // Carries the winner's cultivation progress from the callback given 32 to the one given
        // 75, where it must be unchanged.
        long[] committedCultivation = {-1L};
        VoidTrialControllerEntity winnerController;
        VoidTrialControllerEntity otherController;
        try {
            helper.m_246336_(InnerWorldTrialManager.begin(winner, winnerData,
                    InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM)
                    && InnerWorldTrialManager.begin(other, otherData,
                    InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM),
                "Two owners must enter independent BREAK-04 cells");
            winnerController = requireController(helper, winner);
            otherController = requireController(helper, other);
            // Leave exactly one manifest remaining and no further scheduled spawns.
            setControllerState(winnerController, 100, 25, 1, 1,
                VoidTrialControllerEntity.Phase.ACTIVE, 0, false);
            disableScheduledSpawns(otherController);
            // The second owner's escape attempt must also be refused, which shows the seal applies
            // to each owner's trial on its own.
            VoidEscapeHandler.enter(other, otherData);
            helper.m_246336_(!otherData.isVoidEscapeActive()
                    && NascentSoulOutOfBodyHandler.isTrialProjection(other),
                "The isolated second owner must also keep the escape-spell seal");
            VoidTrialShadowEntity last = createShadow(helper, winnerController, true, 970,
                winner.m_20182_().m_82520_(1.0D, 0.0D, 0.0D));
            // Hitting the last manifest only sets VICTORY_PENDING. The commit, realm change and
            // return are checked in later callbacks.
            helper.m_246336_(last.m_6469_(winner.m_284548_().m_269111_().m_269075_(winner), 1.0F)
                    && winnerController.phase() == VoidTrialControllerEntity.Phase.VICTORY_PENDING,
                "Zero-mistake last-manifest damage must earn, but not synchronously commit, victory");
        } catch (RuntimeException exception) {
            revokeVoidAdvancement(winner);
            revokeVoidAdvancement(other);
            cleanupPlayer(winner, origin);
            cleanupPlayer(other, origin);
            throw exception;
        }

        // By this callback the success path must have committed once, set Void Refining EARLY,
        // granted the advancement and ended the projection. The other owner must still be Soul
        // Formation, in session and projected.
        helper.m_177306_(32L, () -> {
            helper.m_246336_(winnerController.successCommitted()
                    && winnerData.getRealm() == Realm.VOID_REFINING
                    && winnerData.getSubStage() == SubStage.EARLY
                    && voidAdvancementDone(helper, winner)
                    && !NascentSoulOutOfBodyHandler.isTrialProjection(winner),
                "The success authority must return the soul and commit Void Refining exactly once");
            committedCultivation[0] = winnerData.getCultivationProgress();
            helper.m_246336_(otherData.getRealm() == Realm.SOUL_FORMATION
                    && InnerWorldTrialManager.session(other).isPresent()
                    && !otherController.m_213877_()
                    && NascentSoulOutOfBodyHandler.isTrialProjection(other)
                    && !voidAdvancementDone(helper, other),
                "One owner's success must not mutate the other cell, controller or realm");
        });

        // The winner must be back at the recorded origin with 13 items and the same progress. A
        // second call to commitVoidTrialSuccess must return false, so the promotion is applied
        // only once.
        helper.m_177306_(75L, () -> {
            try {
                helper.m_246336_(winner.m_284548_() == origin
                        && close(winner.m_20185_(), winnerOrigin.f_82479_)
                        && close(winner.m_20186_(), winnerOrigin.f_82480_)
                        && close(winner.m_20189_(), winnerOrigin.f_82481_)
                        && InnerWorldTrialManager.session(winner).isEmpty()
                        && winnerController.m_213877_()
                        && winnerData.getRealm() == Realm.VOID_REFINING
                        && winnerData.getCultivationProgress() == committedCultivation[0]
                        && !InnerWorldTrialManager.commitVoidTrialSuccess(
                            winner, winnerController)
                        && winner.m_150109_().m_8020_(0).m_41613_() == 13,
                    "Return must preserve the one committed promotion, origin and inventory");

                // Logout must leave a PENDING_RESTORE session, remove the second controller and
                // end the projection and scan, with no wound.
                InnerWorldTrialManager.onPlayerLogout(
                    new PlayerEvent.PlayerLoggedOutEvent(other));
                Optional<InnerWorldSessionData.Session> pending =
                    InnerWorldSessionData.read(other);
                helper.m_246336_(pending.isPresent()
                        && pending.get().state() == InnerWorldSessionData.State.PENDING_RESTORE
                        && otherController.m_213877_()
                        && !NascentSoulOutOfBodyHandler.isActive(other)
                        && !DivineSenseHandler.hasTrialScan(other)
                        && !other.m_21023_(ModEffects.DAO_HEART_WOUND.get()),
                    "Logout must abort only the second controller without failure semantics");
                // The following login must return the second owner to the position recorded before
                // entry and clear the session, with no promotion and no advancement.
                InnerWorldTrialManager.onPlayerLogin(
                    new PlayerEvent.PlayerLoggedInEvent(other));
                helper.m_246336_(other.m_284548_() == origin
                        && close(other.m_20185_(), otherOrigin.f_82479_)
                        && close(other.m_20186_(), otherOrigin.f_82480_)
                        && close(other.m_20189_(), otherOrigin.f_82481_)
                        && InnerWorldTrialManager.session(other).isEmpty()
                        && otherData.getRealm() == Realm.SOUL_FORMATION
                        && !voidAdvancementDone(helper, other),
                    "Login must restore the isolated owner exactly with no advancement or wound");
            } finally {
                revokeVoidAdvancement(winner);
                revokeVoidAdvancement(other);
                cleanupPlayer(winner, origin);
                cleanupPlayer(other, origin);
            }
            helper.m_177412_();
        });
    }

    private static ServerLevel requireInnerWorld(GameTestHelper helper, ServerLevel origin) {
        ServerLevel inner = origin.m_7654_().m_129880_(ModDimensions.INNER_WORLD);
        if (inner == null) {
            helper.m_177284_("The static inner-world dimension must be loaded");
            throw new IllegalStateException("Missing inner world");
        }
        return inner;
    }

    /**
     * Builds a fresh player for a fixed UUID and resets it to a neutral state. The session is
     * cleared and any projection and scan for that UUID are stopped first, so state saved by an
     * earlier run cannot carry over.
     */
    private static TestRealPlayer testPlayer(GameTestHelper helper, ServerLevel level,
                                             String uuid, String name) {
        TestRealPlayer player = new TestRealPlayer(level.m_7654_(), level,
            new GameProfile(UUID.fromString(uuid), name));
        player.m_20049_(FIXTURE_TAG);
        InnerWorldSessionData.clear(player);
        NascentSoulOutOfBodyHandler.stopIfActive(player, false);
        DivineSenseHandler.clearTrialScan(player);
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_7911_(0.0F);
        player.m_20331_(false);
        player.m_150110_().f_35934_ = false;
        player.m_143403_(GameType.SURVIVAL);
        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
        player.m_150110_().m_35943_(0.031F);
        // Maximum health is set to 80 only if the attribute instance exists, then health is filled
        // to the maximum. The healing case depends on 20 being below it.
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(80.0D);
        }
        player.m_21153_(player.m_21233_());
        player.f_19802_ = 0;
        player.m_20256_(Vec3.f_82478_);
        // Block (1, 3, 1) relative to the test structure. Adding 0.5 on x and z centers the player
        // on that block.
        BlockPos start = helper.m_177449_(new BlockPos(1, 3, 1));
        player.m_7678_(start.m_123341_() + 0.5D, start.m_123342_(), start.m_123343_() + 0.5D, 0.0F, 0.0F);
        return player;
    }

    /**
     * Fails the test if the player has no cultivation capability. Otherwise it sets peak realm,
     * the identity, full cultivation and full Qi, and requires canBreakthrough to agree.
     */
    private static CultivationData preparePeak(GameTestHelper helper, ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("BREAK-04 test player must expose cultivation capability");
            throw new IllegalStateException("Missing cultivation capability");
        }
        data.setRealm(Realm.SOUL_FORMATION);
        data.setSubStage(SubStage.PEAK);
        data.setIdentityId(Identity.LONE_CULTIVATOR.id());
        data.setCultivationProgress(data.getMaxCultivation());
        data.setCurrentQi(data.getMaxQi());
        helper.m_246336_(data.canBreakthrough(),
            "The fixture must be at Soul Formation Great Completion with full cultivation");
        return data;
    }

    /**
     * Must be called after the trial has begun. It re-registers the player and forces the cell
     * chunks before the lookup, and it fails the test unless the session has a controller.
     */
    private static VoidTrialControllerEntity requireController(GameTestHelper helper,
                                                               ServerPlayer player) {
        // Make sure the player is registered only in its current level before
        // touching its cell.
        ensureCurrentLevelRegistration(player);
        setCellChunksForcedForTest(player, true);
        Optional<VoidTrialControllerEntity> controller =
            InnerWorldTrialManager.voidTrialController(player);
        if (controller.isEmpty()) {
            helper.m_177284_("A formal BREAK-04 session must have one void-trial controller");
            throw new IllegalStateException("Missing void controller");
        }
        controller.get().m_20049_(FIXTURE_TAG);
        return controller.get();
    }

    /**
     * Creates, configures, positions and tags a shadow before adding it to the controller's level.
     * The test fails if the level is not a server level, if the type cannot create an entity or if
     * the level refuses the add.
     */
    private static VoidTrialShadowEntity createShadow(GameTestHelper helper,
                                                      VoidTrialControllerEntity controller,
                                                      boolean manifest, int rank, Vec3 position) {
        if (controller.m_9236_() instanceof ServerLevel level) {
            VoidTrialShadowEntity shadow = ModEntities.VOID_TRIAL_SHADOW.get().m_20615_(level);
            if (shadow == null) {
                helper.m_177284_("The registered BREAK-04 shadow type must create");
                throw new IllegalStateException("Missing void shadow type");
            }
            shadow.configure(controller, manifest, rank);
            shadow.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 0.0F, 0.0F);
            shadow.m_20049_(FIXTURE_TAG);
            if (!level.m_7967_(shadow)) {
                helper.m_177284_("The BREAK-04 shadow fixture must enter the level");
                throw new IllegalStateException("Rejected void shadow fixture");
            }
            return shadow;
        }
        helper.m_177284_("BREAK-04 shadow fixture requires a server level");
        throw new IllegalStateException("Missing server level");
    }

    /**
     * Searches the controller's bounding box grown by 32 blocks and keeps only the shadows that
     * the controller's ownsShadow accepts.
     */
    private static List<VoidTrialShadowEntity> ownedShadows(VoidTrialControllerEntity controller) {
        AABB bounds = controller.m_20191_().m_82400_(32.0D);
        return controller.m_9236_().m_6443_(VoidTrialShadowEntity.class, bounds,
            controller::ownsShadow);
    }

    /**
     * Keeps the current age, count and wave but moves the cursor to 25, and resets the phase to
     * ACTIVE with phase age 0 and no commit.
     */
    private static void disableScheduledSpawns(VoidTrialControllerEntity controller) {
        setControllerState(controller, controller.activeAge(), COMPLETE_SCHEDULE_SIZE,
            controller.remainingManifest(), controller.wave(),
            VoidTrialControllerEntity.Phase.ACTIVE, 0, false);
    }

    /**
     * Writes the controller's full tag first and then overwrites only these keys, so fields not
     * listed here, such as the owner, come back unchanged when the tag is loaded. VictoryPendingAt
     * is always set to the level's current game time.
     */
    private static void setControllerState(VoidTrialControllerEntity controller, int activeAge,
                                           int nextSpawn, int remaining, int wave,
                                           VoidTrialControllerEntity.Phase phase, int phaseAge,
                                           boolean successCommitted) {
        CompoundTag tag = new CompoundTag();
        controller.m_20240_(tag);
        tag.m_128405_("ActiveAge", activeAge);
        tag.m_128405_("NextSpawn", nextSpawn);
        tag.m_128405_("RemainingManifest", remaining);
        tag.m_128405_("Wave", wave);
        // The switch covers all four phases, so every Phase value maps to a stored string.
        tag.m_128359_("Phase", switch (phase) {
            case ACTIVE -> "active";
            case VICTORY_PENDING -> "victory_pending";
            case SUCCESS -> "success";
            case FAILED -> "failed";
        });
        tag.m_128405_("PhaseAge", phaseAge);
        tag.m_128356_("VictoryPendingAt", controller.m_9236_().m_46467_());
        tag.m_128379_("SuccessCommitted", successCommitted);
        controller.m_20258_(tag);
    }

    // Forces or releases the inner-world chunks around the player's cell.
    static void setCellChunksForcedForTest(ServerPlayer player, boolean forced) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        ServerLevel inner = player.m_20194_().m_129880_(ModDimensions.INNER_WORLD);
        if (inner == null) {
            return;
        }
        InnerWorldCellAllocator.CellCenter center =
            InnerWorldCellSavedData.get(player.m_20194_()).centerOf(player.m_20148_());
        int centerChunkX = center.x() >> 4;
        int centerChunkZ = center.z() >> 4;
        for (int dx = -CELL_TICKING_CHUNK_RADIUS; dx <= CELL_TICKING_CHUNK_RADIUS; dx++) {
            for (int dz = -CELL_TICKING_CHUNK_RADIUS; dz <= CELL_TICKING_CHUNK_RADIUS; dz++) {
                inner.m_8602_(centerChunkX + dx, centerChunkZ + dz, forced);
            }
        }
    }

    /**
     * Removes the player from any level other than its current one, revives it after each removal,
     * then adds it to the current level if it is not already listed there.
     */
    private static void ensureCurrentLevelRegistration(ServerPlayer player) {
        ServerLevel current = player.m_284548_();
        MinecraftServer server = player.m_20194_();
        if (server != null) {
            for (ServerLevel level : server.m_129785_()) {
                if (level != current && level.m_6907_().contains(player)) {
                    level.m_143261_(player, Entity.RemovalReason.CHANGED_DIMENSION);
                    player.revive();
                }
            }
        }
        // Revives the player in case it was already marked removed before this method ran.
        if (player.m_213877_()) {
            player.revive();
        }
        if (!current.m_6907_().contains(player)) {
            current.m_8834_(player);
        }
    }

    private static Advancement requireVoidAdvancement(GameTestHelper helper, ServerPlayer player) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(VOID_REFINING_ADVANCEMENT);
        if (advancement == null) {
            helper.m_177284_("The existing Void Refining advancement must be loaded");
            throw new IllegalStateException("Missing Void Refining advancement");
        }
        return advancement;
    }

    /**
     * Does nothing without a player, server or loaded advancement. The completed criteria are
     * first copied into a list, so each is revoked outside the progress object's own iteration.
     */
    static void revokeVoidAdvancement(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(VOID_REFINING_ADVANCEMENT);
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        List<String> completed = new ArrayList<>();
        progress.m_8220_().forEach(completed::add);
        for (String criterion : completed) {
            player.m_8960_().m_135998_(advancement, criterion);
        }
    }

    /**
     * Unlike revokeVoidAdvancement, this fails the test when the advancement is not loaded. It
     * returns whether the player's progress reports the advancement as done.
     */
    private static boolean voidAdvancementDone(GameTestHelper helper, ServerPlayer player) {
        Advancement advancement = requireVoidAdvancement(helper, player);
        return player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * Stops the projection and scan, and aborts the trial only while the player is still in the
     * inner world. It then discards every controller and shadow owned by this UUID in every level,
     * releases the forced chunks, clears the wound and inventory, and removes the player from the
     * server.
     */
    private static void cleanupPlayer(ServerPlayer player, ServerLevel origin) {
        if (player == null) {
            return;
        }
        try {
            NascentSoulOutOfBodyHandler.stopIfActive(player, false);
            DivineSenseHandler.clearTrialScan(player);
            if (InnerWorldTrialManager.session(player).isPresent()
                    && player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
                InnerWorldTrialManager.abortVoidTrial(player);
            }
            if (player.m_20194_() != null) {
                for (ServerLevel level : player.m_20194_().m_129785_()) {
                    // Matching entities are first collected and only then discarded, so the
                    // level's entity iteration is not changed while it is running.
                    List<Entity> fixtures = new ArrayList<>();
                    level.m_8583_().forEach(entity -> {
                        if (entity instanceof VoidTrialControllerEntity controller
                                && player.m_20148_().equals(controller.ownerUuid())) {
                            fixtures.add(entity);
                        } else if (entity instanceof VoidTrialShadowEntity shadow
                                && player.m_20148_().equals(shadow.ownerUuid())) {
                            fixtures.add(entity);
                        }
                    });
                    fixtures.forEach(entity -> {
                        TimeStasisHandler.clearEntityRuntime(entity);
                        entity.m_146870_();
                    });
                }
            }
            setCellChunksForcedForTest(player, false);
            InnerWorldSessionData.clear(player);
            TimeStasisHandler.clearEntityRuntime(player);
            player.m_21221_().remove(ModEffects.DAO_HEART_WOUND.get());
            player.m_150109_().m_6211_();
            player.m_20256_(Vec3.f_82478_);
            // Removes the player through the player list only if the list holds this exact object
            // for the UUID. Otherwise it is removed directly from whichever levels still list it.
            if (player.m_20194_() != null
                    && player.m_20194_().m_6846_().m_11259_(player.m_20148_()) == player) {
                player.m_20194_().m_6846_().m_11286_(player);
            } else if (player.m_20194_() != null) {
                for (ServerLevel level : player.m_20194_().m_129785_()) {
                    if (level.m_6907_().contains(player)) {
                        level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                    }
                }
            } else if (origin.m_6907_().contains(player)) {
                origin.m_143261_(player, Entity.RemovalReason.DISCARDED);
            }
        } finally {
            // Always clear the persisted session, even if an earlier cleanup step throws.
            InnerWorldSessionData.clear(player);
        }
    }

    /**
     * Float comparison within EPSILON, used for flight speed.
     */
    private static boolean close(float actual, float expected) {
        return Math.abs(actual - expected) <= EPSILON;
    }

    /**
     * Double comparison within POSITION_EPSILON, used for coordinates.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= POSITION_EPSILON;
    }

    /** Real server player that never reports creative or spectator mode and may harm any player. */
    public static final class TestRealPlayer extends ServerPlayer {
        /**
         * Installs the client-less network handler so the server can send to this player without a
         * real connection.
         */
        private TestRealPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
            super(server, level, profile);
            this.f_8906_ = new RealTestPlayerNetHandler(server, this);
        }

        /**
         * Returns false unconditionally, overriding the inherited check as the class comment
         * states.
         */
        @Override
        public boolean m_7500_() {
            return false;
        }

        /**
         * Also returns false unconditionally. The test flow relies on a game mode other than
         * spectator, which the projection check in the first case confirms.
         */
        @Override
        public boolean m_5833_() {
            return false;
        }

        /**
         * Always returns true for any other player.
         */
        public boolean m_7099_(Player other) {
            return true;
        }
    }

    /** Network handler without a client: outgoing packets, teleport sync and disconnects are dropped. */
    private static final class RealTestPlayerNetHandler extends ServerGamePacketListenerImpl {
        /**
         * One clientbound connection object shared by every handler of this kind. The handler
         * overrides below discard outgoing traffic, so the connection carries none of it.
         */
        private static final Connection DUMMY_CONNECTION =
            new Connection(PacketFlow.CLIENTBOUND);

        private RealTestPlayerNetHandler(MinecraftServer server, ServerPlayer player) {
            super(server, DUMMY_CONNECTION, player);
        }

        /**
         * Discards the packet.
         */
        @Override
        public void m_9829_(Packet<?> packet) {
        }

        /**
         * Discards the packet, and the listener is never called.
         */
        public void m_243119_(Packet<?> packet, @Nullable PacketSendListener listener) {
        }

        /**
         * Ignores the teleport, so there is no client confirmation to wait for.
         */
        @Override
        public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        }

        /**
         * Ignores disconnect requests, so the test player stays attached until cleanupPlayer
         * removes it.
         */
        @Override
        public void m_9942_(Component reason) {
        }
    }
}
