/*
 * Game tests for natal sword command flight, along with fixtures for a Dharma sword swarm on a
 * live server. The hold test builds a wall in front of the player, starts a sword command, and
 * then drives NatalSwordCommandHandler.tick by hand from a per-tick callback. It checks the hold
 * point, the Sword Point dash, the qi cost and the return, with its state kept in atomics that the
 * callback shares. The fixture helpers build walled rooms and bind a cultivator, and each one
 * registers its undo work through dharmaCleanupOnTerminal. That helper finds the helper's
 * GameTestInfo by reflection and adds a listener to it. The follow test runs only
 * NatalSwordSteering math and uses no world state.
 */
package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.DharmaAim;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordSteering;
import com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatChannelController;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DharmaSwarmFlight;
import com.teldavo.cultivation.event.DharmaTerrainWork;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.event.NatalSwordCommandHandler;
import com.teldavo.cultivation.network.NatalSwordStagePacket;

import io.netty.buffer.Unpooled;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class NatalSwordV2GameTests {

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
            for (int y = 3; y <= 9; y++) {
                h.m_177245_(new BlockPos(x, y, 20), Blocks.f_50069_);
            }
        }
        // Stops the command with the LOGOUT reason, puts air back over the wall cells and removes
        // the owner. It runs from the finally block at tick 150, or from the terminal listener if
        // the test ends before that tick.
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
        // Makes sure the listener runs clearHold at most once. The tick-150 branch sets this flag
        // before its assertions, so the listener does not repeat the work that the finally block
        // already does.
        AtomicBoolean cleaned = new AtomicBoolean();
        dharmaCleanupOnTerminal(h, () -> {
            if (cleaned.compareAndSet(false, true)) {
                clearHold.run();
            }
        });

        // The test fails at once if start returns false.
        h.m_246336_(NatalSwordCommandHandler.start(
                        level,
                        owner,
                        data.getNatalSwordBondId(),
                        data.getNatalTreasure(),
                        1,
                        2,
                        30.0F),
                "command starts");
        // The tick callback keeps using this one leader entity for the whole test, and the
        // assertion on the next line guards its later dereferences.
        NatalSwordEntity sword = NatalSwordCommandHandler.leader(owner);
        h.m_246336_(sword != null, "leader");
        // The tick count, the dash flags and the qi baseline live in atomics because the per-tick
        // lambda can only capture effectively final locals.
        AtomicInteger tick = new AtomicInteger();
        AtomicBoolean sawDash = new AtomicBoolean();
        AtomicBoolean reachedDash = new AtomicBoolean();
        AtomicLong dashQiBefore = new AtomicLong();
        h.m_177423_(() -> {
            // The handler is ticked before any check, so each position and phase read below
            // already includes this tick's step.
            NatalSwordCommandHandler.tick(owner, data);
            int age = tick.incrementAndGet();
            // By tick 30 the sword must be in SEEK within 0.35 blocks of the hold point. The hold
            // point is computed from the same three owner values that are used again at tick 150.
            if (age == 30) {
                Vec3 hold = NatalSwordChoreography.commandHoldPoint(
                        owner.m_146892_(), owner.m_20154_(), owner.m_6080_());
                h.m_246336_(sword.serverPhase() == NatalSwordEntity.Phase.SEEK
                                && sword.m_20182_().m_82554_(hold) < 0.35D,
                        "after leaving the back the sword settles at the right-hand hold point (dist "
                                + sword.m_20182_().m_82554_(hold) + ")");
                // Qi is recorded just before the LOCK action, so the check at age 32 can measure
                // what the dash cost.
                dashQiBefore.set(data.getCurrentQi());
                // A target of -1 is what the assertion message calls clicking empty space. It has
                // to switch the sword straight into DASH on this same call.
                NatalSwordCommandHandler.handle(
                        owner, NatalSwordCommandHandler.Action.LOCK, -1);
                sawDash.set(sword.serverPhase() == NatalSwordEntity.Phase.DASH);
                h.m_246336_(sawDash.get(), "clicking empty space while ready = Sword Point dash ("
                        + sword.serverPhase() + ")");
            }
            // Once a dash has been seen, this latches on the first tick the sword comes within 3
            // blocks of dashPoint. The flag stays true after the sword turns back, so the check at
            // tick 150 still sees it.
            if (sawDash.get()
                    && !reachedDash.get()
                    && sword.m_20182_().m_82554_(sword.dashPoint()) < 3D) {
                reachedDash.set(true);
            }
            // Two ticks after the lock, qi must have fallen by at least 2. For example, 500
            // falling to 497 passes, while 500 falling to 499 fails.
            if (age == 32) {
                h.m_246336_(dashQiBefore.get() - data.getCurrentQi() >= 2L,
                        "the dash is charged as one pass (qi " + dashQiBefore.get()
                                + " → " + data.getCurrentQi() + ")");
            }
            // The final check allows 0.6 blocks, which is looser than the 0.35 at tick 30. The
            // message includes the position and the block state at the sword to help diagnose a
            // failure.
            if (age == 150) {
                try {
                    cleaned.set(true);
                    h.m_246336_(reachedDash.get(), "the dash reached the crosshair spot");
                    Vec3 hold = NatalSwordChoreography.commandHoldPoint(
                            owner.m_146892_(), owner.m_20154_(), owner.m_6080_());
                    h.m_246336_(sword.serverPhase() == NatalSwordEntity.Phase.SEEK
                                    && sword.m_20182_().m_82554_(hold) < 0.6D,
                            "returned phase=" + sword.serverPhase()
                                    + " dist=" + sword.m_20182_().m_82554_(hold)
                                    + " pos=" + sword.m_20182_()
                                    + " hold=" + hold
                                    + " block=" + level.m_8055_(sword.m_20183_()));
                    pass(h, "commandholdsattherightandswordpointdashesthenreturns");
                } finally {
                    // The finally block undoes the hold even when an assertion above throws.
                    clearHold.run();
                }
            }
        });
    }

    /**
     * Lays the wide room and then looks for the one non-static GameTestInfo field in
     * GameTestHelper, failing if it finds none or more than one. It returns a helper on that same
     * info that overrides only the BlockPos and Vec3 relative-to-absolute conversions. Both
     * overrides add (16, 0, 16) and delegate to the original helper, so relative (0, 3, 0)
     * resolves where the original would put (16, 3, 16).
     */
    private static GameTestHelper centeredDharmaFixture(GameTestHelper helper) {
        dharmaWideNpcFloor(helper);
        GameTestInfo owned = null;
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
     * The one-element array carries the running total of changed blocks from one call to the next.
     * The total must not fall, its growth must equal changedThisTick, and the tick's writes, scans
     * and rays must stay within 600, 4096 and 768. For example, a previous total of 1200, a new
     * total of 1500 and changedThisTick of 300 passes and stores 1500. Call this once per tick, or
     * the delta spans several ticks and no longer matches.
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


    private record SwarmFixture(
            ServerLevel level,
            ServerPlayer owner,
            NatalSwordEntity carrier,
            DharmaSwarmFlight swarm,
            DharmaTerrainWork terrain,
            Vec3 origin) {
    }


    /**
     * Binds the player with insight 8000, sets the realm to MAHAYANA and fills qi. It takes the
     * terrain destruction flag from the argument, then starts a real Dharma charge and requires
     * the active strike carrier to be published. The swarm starts at relative (32, 55, 32), which
     * is the centre of the 64-wide room, and points straight down. The cleanup it registers clears
     * the swarm and terrain, finishes the carrier and removes the owner, and it runs alongside the
     * room's own cleanup.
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
        dharmaCleanupOnTerminal(helper, () -> {
            fixture.swarm.clear();
            fixture.terrain.clear();
            carrier.finish();
            cleanup(level, owner);
        });
        return fixture;
    }


    /**
     * Converts the absolute point to helper-relative coordinates by subtracting the absolute
     * position of the relative origin. It spawns the husk there, 1.74 lower, then moves it so the
     * point sits m_20192_ above its feet. The attribute that m_21051_ returns is set to zero, and
     * the probe must not start inside a block.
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
     * Binds the sword using the level's time value and then sets the insight. The technique bonus
     * cache is invalidated before refresh so that refresh sees the new insight. Resonance is
     * switched on only when the data already holds that spell.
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
     * Uses the default ceiling of y 68.
     */
    private static void dharmaSkyFloor(GameTestHelper helper) {
        dharmaSkyFloor(helper, 68);
    }

    /**
     * Clears every cell of the 32 by 32 column from y 3 up to topY inclusive, and asserts that
     * each one reads as air before any test places roofs.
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
     * Puts a floor under the 64 by 64 area at y 2, clears y 3 to 94 and asserts each of those
     * cells is empty, then raises four walls. The registered cleanup removes only the walls and
     * swaps the floor for a different block. It does not restore any other cells it cleared.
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
     * Each horizontal component is 22/√2, so the horizontal length is 22 against a drop of 34.
     * After normalising by √(22²+34²) ≈ 40.50, the axis is about (0.384, -0.840, 0.384).
     */
    private static Vec3 dharmaFixtureAxis() {
        return new Vec3(22.0D / Math.sqrt(2.0D), -34.0D, 22.0D / Math.sqrt(2.0D)).m_82541_();
    }

    /**
     * Calls the private stagePacket method by reflection, then encodes the packet into a fresh
     * buffer and decodes it again. The result is therefore what a receiver would read, not the
     * in-memory object. The finally block releases the buffer on every path.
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
     * Sets the yaw to -45 in every place it is stored (position, head, body, and face for
     * players), so the aim looks along the diagonal of the room.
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
     * Works out the spawn line that the caster's aim selection gives, then walks from matureTip
     * along its direction to the point whose absolute y equals origin y plus snapshotY. It returns
     * that point relative to the origin. For example, with the tip at y 100, the origin at y 0,
     * snapshotY 60 and a direction y of -0.84, the scale is (60-100)/-0.84 ≈ 47.6. A direction
     * with a y of zero divides by zero.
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
        Vec3 ray = spawn.matureTip().m_82549_(spawn.direction().m_82490_(
                (origin.f_82480_ + snapshotY - spawn.matureTip().f_82480_)
                        / spawn.direction().f_82480_)).m_82546_(origin);
        return ray;
    }

    /**
     * Fills x and z from 6 to 31 at a single height, which leaves the 6-block strip near the
     * caster at (4.5, 4.5) uncovered.
     */
    private static void dharmaPlane(
            GameTestHelper helper, int relativeY, Block block) {
        for (int x = 6; x < 32; x++) {
            for (int z = 6; z < 32; z++) {
                helper.m_177245_(new BlockPos(x, relativeY, z), block);
            }
        }
    }

    /**
     * Registers a cleanup that clears the same plane back to air.
     */
    private static void dharmaPlaneCleanupOnTerminal(GameTestHelper helper, int y) {
        dharmaCleanupOnTerminal(helper, () -> dharmaPlane(helper, y, Blocks.f_50016_));
    }

    /**
     * Finishes the NPC's active strike if it has one, cancels any combat channel with the
     * TARGET_LOST reason, and then discards the NPC.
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
     * Uses the same single-field reflection lookup as centeredDharmaFixture and throws if the
     * field is missing or ambiguous. The listener's first callback does nothing, and the other two
     * each run remove, so the undo work hangs off more than one terminal callback. Callers that
     * must not run it twice guard it themselves, as the hold test does.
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
        // Runs only steering math on vectors, with no world. The anchor moves 0.28 per step for 80
        // steps, 22.4 blocks in all, and every step's speed must stay within the 1.5 cap, allowing
        // a small epsilon.
        Vec3 position = Vec3.f_82478_;
        Vec3 velocity = Vec3.f_82478_;
        Vec3 anchor = Vec3.f_82478_;
        for (int i = 0; i < 80; i++) {
            anchor = anchor.m_82520_(0.28D, 0D, 0D);
            NatalSwordSteering.Step step = NatalSwordSteering.follow(
                    position, velocity, anchor, 1.5D);
            h.m_246336_(step.velocity().m_82553_() <= 1.50001D,
                    "bounded following speed");
            position = step.position();
            velocity = step.velocity();
        }
        // While the anchor is moving, the sword must trail between 0.25 and 2 blocks behind it.
        h.m_246336_(position.m_82554_(anchor) > 0.25D
                        && position.m_82554_(anchor) < 2.0D,
                "moving anchor leaves natural follow distance");
        // After the anchor stops, 50 further steps must bring both the distance and the speed
        // below 0.005.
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
}
