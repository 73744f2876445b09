/*
 * Game tests for Meng Po combat, force, terrain and travel. Each test builds a Scene, which
 * creates a fake owner player and records every block it overwrites and every entity it spawns, so
 * a cleanup hook can cancel pending map, travel, stasis and force state and then restore the
 * original blocks. Tests drive the handlers directly instead of waiting for world ticks: they call
 * tick methods in loops, read the handler state stored in persistent-data tags, and assert on
 * entity position, velocity, block states and counters. Most tests end by logging a
 * VERIFIED_TEST_PASS marker through pass.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.cultivation.mengpo.MengPoPose;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.MengPoPowerEntity;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.event.MengPoCombatHooks;
import com.teldavo.cultivation.event.MengPoForceHandler;
import com.teldavo.cultivation.event.MengPoMapHandler;
import com.teldavo.cultivation.event.MengPoTerrainHandler;
import com.teldavo.cultivation.event.MengPoTravelHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MengPoCombat1642GameTests {
    /**
     * Batch name shared by every test here, so they are scheduled together.
     */
    private static final String BATCH = "mengpo1642";

    /**
     * Writes the pass marker with the given lowercase test name before handing completion to the
     * helper, so log scrapers see one line per passing test.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        h.m_177412_();
    }

    /**
     * Float comparison with an absolute tolerance of 0.0001; the failure message shows actual and
     * expected side by side.
     */
    private static void near(GameTestHelper h, double actual, double expected, String label) {
        h.m_246336_(Math.abs(actual - expected) < 0.0001, label + ": " + actual + " / " + expected);
    }

    /**
     * Vector version of near: fails when the distance between the two points reaches 0.0001 or
     * more.
     */
    private static void vector(GameTestHelper h, Vec3 actual, Vec3 expected, String label) {
        h.m_246336_(actual.m_82554_(expected) < 0.0001, label + ": " + actual + " / " + expected);
    }

    /**
     * Fails immediately if the player carries no cultivation capability, rather than returning an
     * empty result.
     */
    private static CultivationData data(ServerPlayer player) {
        return CultivationCapability.get(player).orElseThrow();
    }

    /**
     * Per-test fixture that owns the fake player, the blocks it replaced and the entities it
     * spawned, so one cleanup callback can undo all of them.
     */
    private static final class Scene {
        final GameTestHelper h;
        final ServerPlayer owner;
        /**
         * Maps each touched position to the state it had before the first write; insertion order
         * is kept.
         */
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        /**
         * Entities spawned by this scene; the cleanup hook clears their runtime state and then
         * calls m_146870_ on each.
         */
        final List<Entity> children = new ArrayList<>();

        /**
         * The id makes the UUID and name unique per test; for example, id 102 gives UUID suffix
         * 000000000102 and the name MengCombat102.
         */
        Scene(GameTestHelper h, int id) {
            this.h = h;
            owner = FrostMirrorArmorGameTestFixtures.fakePlayer(h, h.m_177100_(),
                "16420000-0100-0000-0000-" + String.format(Locale.ROOT, "%012d", id),
                "MengCombat" + id, new BlockPos(3, 7, 3), 0F);
            // Difficulty, race and enabled terrain destruction are set explicitly so the force and
            // terrain tests never depend on fixture defaults.
            CultivationData d = FrostMirrorArmorGameTestFixtures.preparePlayer(h, owner, 0L);
            d.setRace(Race.HUMAN);
            d.setCultivationDifficulty(CultivationDifficulty.HARD);
            d.setSpellTerrainDestructionEnabled(true);
            owner.m_20242_(true);
            TalismanFixtureLifecycle.track(h, owner);
            // Cleanup order matters: the owner's map session, pending trip, stasis and force lease
            // are released before the child entities are processed and the saved blocks are
            // written back.
            TalismanFixtureLifecycle.onCleanup(owner, () -> {
                UUID nonce = MengPoMapHandler.nonceForGameTest(owner);
                // nonceForGameTest gives null when no map session is open, and cancel is only
                // called with a real nonce.
                if (nonce != null) MengPoMapHandler.cancel(owner, nonce);
                MengPoTravelHandler.cancelForGameTest(owner);
                TimeStasisHandler.clearEntityRuntime(owner);
                MengPoForceHandler.clear(owner);
                // Each child also has its travel and force state cleared when it is a
                // LivingEntity, so no handler keeps a lease on an entity after the test.
                for (Entity e : children) {
                    TimeStasisHandler.clearEntityRuntime(e);
                    if (e instanceof LivingEntity l) { MengPoTravelHandler.cancelForGameTest(l); MengPoForceHandler.clear(l); }
                    e.m_146870_();
                }
                // Restores every recorded original state, undoing all writes made through set.
                for (var entry : blocks.entrySet()) h.m_177100_().m_7731_(entry.getKey(), entry.getValue(), 2);
            });
        }

        /**
         * Some tests need the owner to be resolvable through the level by UUID, so the player is
         * added to the level and the lookup is checked to return the same instance.
         */
        void admitOwner() {
            h.m_177100_().m_8834_(owner);
            h.m_246336_(h.m_177100_().m_8791_(owner.m_20148_()) == owner,
                "Real owner must resolve by UUID");
        }

        /**
         * Both helpers convert test-relative coordinates into the level's positions; pos returns
         * the block's centre-bottom point as a Vec3.
         */
        Vec3 pos(int x, int y, int z) { return Vec3.m_82539_(h.m_177449_(new BlockPos(x, y, z))); }
        BlockPos block(int x, int y, int z) { return h.m_177449_(new BlockPos(x, y, z)); }

        /**
         * putIfAbsent keeps the state from the first write, so writing the same position several
         * times still restores the true original.
         */
        void set(BlockPos p, BlockState state) {
            blocks.putIfAbsent(p.m_7949_(), h.m_177100_().m_8055_(p));
            h.m_177100_().m_7731_(p, state, 2);
        }

        void set(int x, int y, int z, BlockState state) { set(block(x, y, z), state); }

        <T extends Entity> T track(T entity) {
            // Tagging the entity as a fixture plus tracking it means it is removed at cleanup and,
            // through the children list, has its handler state cleared too.
            GameTestEntityIsolationHooks.markFixture(h, entity, "teldavo_gametest:mengpo1642_combat");
            TalismanFixtureLifecycle.track(h, entity);
            children.add(entity);
            return entity;
        }

        /**
         * Creates a power entity owned by the scene's owner; the assertion fails the test if the
         * entity type could not create an instance.
         */
        MengPoPowerEntity power(MengPoPowerEntity.Kind kind, Vec3 anchor, Vec3 axis, float damage) {
            MengPoPowerEntity p = track(ModEntities.MENGPO_POWER.get().m_20615_(h.m_177100_()));
            h.m_246336_(p != null, "Power registry available");
            p.configure(owner, kind, anchor, axis, damage);
            return p;
        }

        /**
         * Spawns the fixture through spawnHusk, tracks it like other children, then calls m_21530_
         * and m_20242_(true) on it before returning.
         */
        Zombie target(int x, int y, int z) {
            Zombie e = FrostMirrorArmorGameTestFixtures.spawnHusk(
                h, h.m_177100_(), new BlockPos(x, y, z), "Meng Po force target");
            TalismanFixtureLifecycle.track(h, e);
            children.add(e);
            e.m_21530_();
            e.m_20242_(true);
            return e;
        }

        /**
         * Builds a 3×3 column around (x, z): a floor at y−1 and a ceiling at y+3 of one block
         * state, with three layers of f_50016_ between them, giving the enclosed landing space the
         * travel tests use.
         */
        void cave(int x, int y, int z) {
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                set(x + dx, y - 1, z + dz, Blocks.f_50069_.m_49966_());
                for (int dy = 0; dy < 3; dy++) set(x + dx, y + dy, z + dz, Blocks.f_50016_.m_49966_());
                set(x + dx, y + 3, z + dz, Blocks.f_50069_.m_49966_());
            }
        }
    }

    /**
     * Pure geometry check; no scene or entities are created.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642StaffSocketsMatchAuthoredGolden(GameTestHelper h) {
        // Golden offsets from the feet for four yaws 90 degrees apart; each row is the previous
        // one rotated a quarter turn about the vertical axis, that is (x, z) becomes (−z, x),
        // while the height stays the same.
        double[][] tip = {
            {0.22268157590926518, 0.961562531911187, 1.803988445232073},
            {-1.803988445232073, 0.961562531911187, 0.2226815759092653},
            {-0.2226815759092654, 0.961562531911187, -1.803988445232073},
            {1.803988445232073, 0.961562531911187, -0.22268157590926552}
        };
        // Floor-contact offsets follow the same quarter-turn rotation and all have zero height, so
        // the ground tip lies level with the feet.
        double[][] floor = {
            {0.5125000029001582, 0.0, 0.41874999312068534},
            {-0.41874999312068534, 0.0, 0.5125000029001582},
            {-0.5125000029001584, 0.0, -0.4187499931206853},
            {0.4187499931206852, 0.0, -0.5125000029001585}
        };
        // An arbitrary non-origin feet position shows the offsets are added relative to the feet
        // and not to the world origin.
        Vec3 feet = new Vec3(42.5, 73.0, -19.25);
        for (int i = 0; i < 4; i++) {
            vector(h, MengPoPose.staffTip(4, 37.0, i * 90, feet),
                feet.m_82520_(tip[i][0], tip[i][1], tip[i][2]), "Authored thrust yaw " + i);
            vector(h, MengPoPose.staffGroundTip(3, 24.4, i * 90, feet),
                feet.m_82520_(floor[i][0], floor[i][1], floor[i][2]), "Authored floor contact yaw " + i);
        }
        pass(h, "mengpo1642staffsocketsmatchauthoredgolden");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642StaffCommitsOnceAfterThaw(GameTestHelper h) {
        // Checks that a melee windup commits its effect exactly once at a fixed age, and that time
        // stasis pauses the windup instead of skipping it.
        Scene s = new Scene(h, 102);
        MengPoEntity npc = s.track(ModEntities.MENG_PO.get().m_20615_(h.m_177100_()));
        npc.m_146884_(s.pos(7, 7, 7));
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        // beginMelee must accept the swing with a null target; every later step reads the
        // MengPoCommittedCast tag it creates.
        h.m_246336_(MengPoCombatHooks.beginMelee(npc, null), "Melee windup admitted");
        for (int i = 0; i < 36; i++) MengPoCombatHooks.tick(npc);
        // The tag object is read once and later assertions reuse it, so the same instance must
        // keep receiving updates from tick.
        CompoundTag cast = npc.getPersistentData().m_128469_("MengPoCommittedCast");
        h.m_246336_(cast.m_128451_("Age") == 36 && !cast.m_128471_("Committed"), "No early pressure front");
        // With the entity time-stopped, nine more ticks must leave Age at 36, proving tick checks
        // stasis before advancing the cast.
        TimeStasisHandler.stopEntityForGameTest(npc, 80);
        for (int i = 0; i < 9; i++) MengPoCombatHooks.tick(npc);
        h.m_246336_(cast.m_128451_("Age") == 36 && !cast.m_128471_("Committed"),
            "Stopped windup cannot commit");
        // After the stasis is cleared, a single tick moves Age to 37, which the assertion below
        // treats as the commit tick.
        TimeStasisHandler.clearEntityRuntime(npc);
        MengPoCombatHooks.tick(npc);
        // Power entities are found by anchor distance under 5 from the NPC inside an 8-block
        // inflated box, so leftovers elsewhere in the level are not counted.
        AABB area = npc.m_20191_().m_82400_(8.0);
        List<MengPoPowerEntity> shots = h.m_177100_().m_6443_(MengPoPowerEntity.class,
            area, shot -> shot.anchor().m_82554_(npc.m_20182_()) < 5.0);
        // Every found shot is tracked so it is removed at cleanup even if an assertion fails.
        for (MengPoPowerEntity p : shots) s.track(p);
        h.m_246336_(cast.m_128471_("Committed") && shots.size() == 1, "Exactly one front on authored tick 37");
        vector(h, shots.get(0).anchor(), MengPoPose.staffTip(4, 37.0, npc.m_146908_(), npc.m_20182_()),
            "World front emitted at staff tip");
        // 34 more ticks cover the recovery period; the count of nearby fronts must stay at one.
        for (int i = 37; i < 71; i++) MengPoCombatHooks.tick(npc);
        h.m_246336_(h.m_177100_().m_6443_(MengPoPowerEntity.class, area,
            shot -> shot.anchor().m_82554_(npc.m_20182_()) < 5.0).size() == 1,
            "Recovery cannot emit a second front");
        // One extra tick after recovery must clear busy, which frees the NPC for another cast.
        MengPoCombatHooks.tick(npc);
        h.m_246336_(!MengPoCombatHooks.busy(npc), "Recovery releases cast lease");
        pass(h, "mengpo1642staffcommitsonceafterthaw");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642PhysicalForceUsesMeleeAndMuscle(GameTestHelper h) {
        // The expected values fit two damage per physique point and 2.5 per point of the melee
        // attribute: 11×2 + 8×2.5 = 42.
        Scene s = new Scene(h, 103);
        CultivationData d = data(s.owner);
        d.setAttrPhysique(11);
        s.owner.m_21051_(Attributes.f_22281_).m_22100_(8.0);
        float initial = MengPoCombatHooks.physicalDamage(s.owner);
        near(h, initial, 42.0, "Measured melee and muscle");
        // A huge spell-power value is set to show physicalDamage ignores it entirely.
        d.setAttrSpellPower(1_000_000);
        near(h, MengPoCombatHooks.physicalDamage(s.owner), initial,
            "Spell power cannot amplify physical law");
        // Raising physique from 11 to 18 adds 7 points, and the expected rise of 14 matches 2 per
        // point.
        d.setAttrPhysique(18);
        near(h, MengPoCombatHooks.physicalDamage(s.owner), initial + 14F,
            "Muscle contributes linearly");
        // Raising the attribute from 8 to 12 adds 10 on top of the earlier 14, giving 24 in total,
        // so the two inputs add independently.
        s.owner.m_21051_(Attributes.f_22281_).m_22100_(12.0);
        near(h, MengPoCombatHooks.physicalDamage(s.owner), initial + 24F,
            "Melee contributes independently");
        pass(h, "mengpo1642physicalforceusesmeleeandmuscle");
    }

    @GameTest(m_177046_ = "natal_dharma_wide_empty", m_177043_ = BATCH)
    public static void mengpo1642CapsuleCarvesThreeAxesWithoutDrops(GameTestHelper h) {
        Scene s = new Scene(h, 104);
        // One six-block row of stone is laid along each axis, every row starting 10 blocks further
        // along x so the carvings cannot overlap.
        Vec3[] axes = {new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)};
        List<BlockPos> stone = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Vec3 start = s.pos(14 + i * 10, 8, 17);
            for (int j = 0; j < 6; j++) {
                BlockPos p = BlockPos.m_274446_(start.m_82549_(axes[i].m_82490_(j)));
                s.set(p, Blocks.f_50069_.m_49966_());
                stone.add(p);
            }
        }
        // The carving runs in a callback given a delay of 5, after the placed stone has been
        // written to the level.
        h.m_177127_(5L, () -> {
            AABB bounds = new AABB(s.pos(12, 6, 15), s.pos(42, 18, 30));
            // Item entities already in the area are counted first, so only drops created by the
            // carving would change the total.
            int drops = h.m_177100_().m_45976_(ItemEntity.class, bounds).size();
            for (int i = 0; i < 3; i++) {
                Vec3 a = s.pos(14 + i * 10, 8, 17);
                MengPoPowerEntity power = s.power(MengPoPowerEntity.Kind.PUNCH, a, axes[i], 1F);
                // A 0.1 radius capsule from offset 0 to offset 5 reaches just the centreline, so
                // all six blocks of each row must become air.
                MengPoTerrainHandler.capsule(h.m_177100_(), s.owner, power, a,
                    a.m_82549_(axes[i].m_82490_(5.0)), 0.1);
            }
            for (BlockPos p : stone) h.m_246336_(h.m_177100_().m_8055_(p).m_60795_(),
                "Centreline excavation for every world axis " + p);
            h.m_246336_(h.m_177100_().m_45976_(ItemEntity.class, bounds).size() == drops,
                "Successful fracture creates no item drops");
            pass(h, "mengpo1642capsulecarvesthreeaxeswithoutdrops");
        });
    }

    @GameTest(m_177046_ = "natal_dharma_wide_empty", m_177043_ = BATCH)
    public static void mengpo1642CapsuleHonoursSharedWriteBudget(GameTestHelper h) {
        Scene s = new Scene(h, 105);
        List<BlockPos> stone = new ArrayList<>();
        // Fills a 28 × 12 × 14 block of stone, 4,704 blocks, which is more than the 1,200 writes
        // the assertions allow, so a full excavation would break them.
        for (int x = 12; x <= 39; x++) for (int y = 7; y <= 18; y++) for (int z = 12; z <= 25; z++) {
            BlockPos p = s.block(x, y, z);
            s.set(p, Blocks.f_50069_.m_49966_());
            stone.add(p);
        }
        h.m_177127_(10L, () -> {
            Vec3 a = s.pos(13, 12, 18), b = s.pos(38, 12, 18);
            MengPoPowerEntity p1 = s.power(MengPoPowerEntity.Kind.PUNCH, a, new Vec3(1, 0, 0), 1F);
            // The write counter is per level per tick and may already be above zero, so each call
            // is measured as a difference from before.
            int before = MengPoTerrainHandler.writesThisTick(h.m_177100_());
            MengPoTerrainHandler.capsule(h.m_177100_(), s.owner, p1, a, b, 9.0);
            int first = MengPoTerrainHandler.writesThisTick(h.m_177100_());
            h.m_246336_(first > before && first - before <= 600,
                "Real first call writes bounded and nonempty");
            // A second capsule in the opposite direction in the same tick shares the counter: its
            // own writes must stay at most 600 and the running total at most 1,200.
            MengPoTerrainHandler.capsule(h.m_177100_(), s.owner, p1, b, a, 9.0);
            int second = MengPoTerrainHandler.writesThisTick(h.m_177100_());
            h.m_246336_(second - first <= 600 && second <= 1200,
                "Shared tick cap across opposite fronts");
            // Counting positions that are now air and comparing with the counter delta shows the
            // budget counts only writes that actually changed a block.
            long removed = stone.stream().filter(pos -> h.m_177100_().m_8055_(pos).m_60795_()).count();
            h.m_246336_(removed == second - before && removed < stone.size(),
                "Budget measures actual successful world writes");
            pass(h, "mengpo1642capsulehonourssharedwritebudget");
        });
    }

    @GameTest(m_177046_ = "natal_dharma_wide_empty", m_177043_ = BATCH)
    public static void mengpo1642BedrockStopsPressureBeforeExcavation(GameTestHelper h) {
        Scene s = new Scene(h, 106);
        s.admitOwner();
        Vec3 a = s.pos(16, 8, 16);
        // A barrier block at x = 18 with stone behind it at x = 19; the power starts at x = 16
        // moving along +x, so it meets the barrier two blocks out.
        s.set(18, 8, 16, Blocks.f_50752_.m_49966_());
        s.set(19, 8, 16, Blocks.f_50069_.m_49966_());
        MengPoPowerEntity p = s.power(MengPoPowerEntity.Kind.PUNCH, a, new Vec3(1, 0, 0), 8F);
        // A single tick must register an impact while leaving the entity present, so the contact
        // remains visible.
        p.m_8119_();
        h.m_246336_(p.impacted() && !p.m_213877_(),
            "Pressure stops at the collider with a brief visible contact");
        // Eight more ticks must see the entity removed; the block checks below then show that
        // neither the barrier nor the stone behind it changed.
        for (int i = 0; i < 8; i++) p.m_8119_();
        h.m_246336_(p.m_213877_(), "Contact expires without travelling through the barrier");
        h.m_246336_(h.m_177100_().m_8055_(s.block(18, 8, 16)).m_60713_(Blocks.f_50752_)
            && h.m_177100_().m_8055_(s.block(19, 8, 16)).m_60713_(Blocks.f_50069_),
            "Barrier and downstream terrain preserved");
        pass(h, "mengpo1642bedrockstopspressurebeforeexcavation");
    }

    @GameTest(m_177046_ = "natal_dharma_wide_empty", m_177043_ = BATCH)
    public static void mengpo1642ThrownBodyBreaksConsecutiveWalls(GameTestHelper h) {
        Scene s = new Scene(h, 107);
        s.admitOwner();
        Zombie victim = s.target(14, 8, 16);
        // Two 3×3 stone walls across the path at x = 17 and x = 20, each covering y 8 to 10 and z
        // 15 to 17 around the victim's line of travel.
        for (int x : new int[]{17, 20}) for (int y = 8; y <= 10; y++) for (int z = 15; z <= 17; z++) {
            s.set(x, y, z, Blocks.f_50069_.m_49966_());
        }
        h.m_177127_(15L, () -> {
            // Throws the victim along +x at 3.5 per tick with 60 as the lease length and zero
            // damage; the checks run after a delay of 15.
            MengPoForceHandler.throwTarget(s.owner, victim, new Vec3(3.5, 0, 0), 60, 0F);
            // The force tick runs before the victim moves with its own velocity, so wall breaking
            // must happen in the handler, ahead of the move that would otherwise collide.
            MengPoForceHandler.tick(new LivingEvent.LivingTickEvent(victim));
            victim.m_6478_(MoverType.SELF, victim.m_20184_());
            h.m_246336_(h.m_177100_().m_8055_(s.block(17, 9, 16)).m_60795_()
                && victim.m_20185_() > s.pos(17, 8, 16).f_82479_ - 0.2,
                "First wall breaks before body movement");
            MengPoForceHandler.tick(new LivingEvent.LivingTickEvent(victim));
            victim.m_6478_(MoverType.SELF, victim.m_20184_());
            h.m_246336_(h.m_177100_().m_8055_(s.block(20, 9, 16)).m_60795_()
                && victim.m_20185_() > s.pos(20, 8, 16).f_82479_ - 0.3,
                "Motion survives and breaks second wall");
            // The lease must still be active after two impacts, so hitting terrain does not end a
            // throw early.
            h.m_246336_(MengPoForceHandler.isControlled(victim),
                "Finite momentum lease persists across both impacts");
            pass(h, "mengpo1642thrownbodybreaksconsecutivewalls");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642SuppressionPinsCancelsFlightAndExpires(GameTestHelper h) {
        Scene s = new Scene(h, 108);
        s.admitOwner();
        Zombie victim = s.target(8, 7, 8);
        victim.m_6853_(true);
        Vec3 anchor = victim.m_20182_();
        // Zero damage keeps the victim alive, so only pinning is tested.
        MengPoForceHandler.suppress(s.owner, victim, 0F);
        MengPoForceHandler.tick(new LivingEvent.LivingTickEvent(victim));
        // After the first tick records the anchor, the victim is moved and given velocity; the
        // next tick must put it back on the anchor with zero velocity.
        victim.m_146884_(anchor.m_82520_(1, 0, 1));
        victim.m_20334_(1, 1, 1);
        victim.m_6853_(true);
        MengPoForceHandler.tick(new LivingEvent.LivingTickEvent(victim));
        vector(h, victim.m_20182_(), anchor, "Ground target pinned to admitted landing point");
        vector(h, victim.m_20184_(), Vec3.f_82478_, "Pinned velocity zero");
        // The force tag is copied and written back under the same key to mimic reloading it from
        // saved data; the lease must then expire from the stored values alone.
        CompoundTag saved = victim.getPersistentData().m_128469_("TeldavoMengPoForce").m_6426_();
        victim.getPersistentData().m_128365_("TeldavoMengPoForce", saved);
        // 140 ticks are enough for the zero-damage lease to end, after which isControlled must be
        // false.
        for (int i = 0; i < 140; i++) MengPoForceHandler.tick(new LivingEvent.LivingTickEvent(victim));
        h.m_246336_(!MengPoForceHandler.isControlled(victim),
            "Reloaded finite lease expires without changing entity flags");
        // Source and target are swapped so the owner player is suppressed while airborne with both
        // ability flags set, to check that suppression clears the first flag and pushes the player
        // downward.
        s.owner.m_150110_().f_35935_ = true;
        s.owner.m_150110_().f_35936_ = true;
        s.owner.m_6853_(false);
        MengPoForceHandler.suppress(victim, s.owner, 0F);
        MengPoForceHandler.tick(new LivingEvent.LivingTickEvent(s.owner));
        h.m_246336_(!s.owner.m_150110_().f_35935_ && s.owner.m_20184_().f_82480_ < 0.0,
            "Airborne player loses active flight and descends");
        pass(h, "mengpo1642suppressionpinscancelsflightandexpires");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642UpheavalPausesThenFalls(GameTestHelper h) {
        Scene s = new Scene(h, 109);
        s.admitOwner();
        Zombie victim = s.target(8, 7, 8);
        victim.m_6853_(false);
        // The victim is marked off the ground so the upward phase is not cut short at once.
        MengPoForceHandler.upheave(s.owner, victim, 0F);
        MengPoForceHandler.tick(new LivingEvent.LivingTickEvent(victim));
        h.m_246336_(victim.m_20184_().f_82480_ > 2.0, "Real ascent velocity");
        // Left is the remaining lease duration in the force tag; it is recorded before stasis so
        // the freeze can be compared exactly.
        int remaining = victim.getPersistentData().m_128469_("TeldavoMengPoForce").m_128451_("Left");
        // While stopped, eight force ticks must leave Left unchanged, so a stopped entity's force
        // lease does not run down.
        TimeStasisHandler.stopEntityForGameTest(victim, 60);
        for (int i = 0; i < 8; i++) MengPoForceHandler.tick(new LivingEvent.LivingTickEvent(victim));
        h.m_246336_(victim.getPersistentData().m_128469_("TeldavoMengPoForce")
            .m_128451_("Left") == remaining, "Time stasis freezes force duration");
        TimeStasisHandler.clearEntityRuntime(victim);
        // 19 ticks after release must bring the victim from its upward push to a downward speed
        // below −3.
        for (int i = 0; i < 19; i++) MengPoForceHandler.tick(new LivingEvent.LivingTickEvent(victim));
        h.m_246336_(victim.m_20184_().f_82480_ < -3.0, "Ascent transitions to forced descent");
        pass(h, "mengpo1642upheavalpausesthenfalls");
    }

    @GameTest(m_177046_ = "natal_dharma_wide_empty", m_177043_ = BATCH, m_177042_ = 250)
    public static void mengpo1642ExactTravelStaysInsideCave(GameTestHelper h) {
        Scene s = new Scene(h, 110);
        Zombie actor = s.target(8, 7, 8);
        s.cave(28, 7, 28);
        Vec3 destination = s.pos(28, 7, 28);
        // safeExact accepts the enclosed cave as a landing, while safeSurface must offer a point
        // above it, which shows the cave is covered.
        h.m_246336_(MengPoTravelHandler.safeExact(h.m_177100_(), actor, destination, true),
            "Authored cave landing safe");
        Vec3 roof = MengPoTravelHandler.safeSurface(h.m_177100_(), actor, destination);
        h.m_246336_(roof != null && roof.f_82480_ > destination.f_82480_,
            "Surface alternative really is above the cave");
        // The counters record how often each settlement callback runs, so the test can prove each
        // runs exactly once.
        AtomicInteger payments = new AtomicInteger();
        AtomicInteger success = new AtomicInteger();
        h.m_246336_(MengPoTravelHandler.requestExact(actor, h.m_177100_(), destination, false),
            "Exact trip admitted");
        // The payment callback succeeds; the refund callback fails the test outright if ever
        // called.
        MengPoTravelHandler.settlePending(actor, () -> { payments.incrementAndGet(); return true; },
            () -> h.m_177284_("Successful trip cannot refund"), success::incrementAndGet);
        // The checks run later through the helper; they require the trip to be settled, the
        // landing to keep the cave's height, and payment and success to have happened once each.
        h.m_177361_(() -> {
            h.m_246336_(!MengPoTravelHandler.isPending(actor), "Wait for destination residency");
            vector(h, actor.m_20182_(), destination, "Exact landing retains cave elevation");
            h.m_246336_(payments.get() == 1 && success.get() == 1,
                "Settlement and success occur once");
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS mengpo1642exacttravelstaysinsidecave");
        });
    }

    @GameTest(m_177046_ = "natal_dharma_wide_empty", m_177043_ = BATCH, m_177042_ = 250)
    public static void mengpo1642FailedPaymentNeverMoves(GameTestHelper h) {
        Scene s = new Scene(h, 111);
        Zombie actor = s.target(8, 7, 8);
        s.cave(28, 7, 28);
        Vec3 start = actor.m_20182_();
        AtomicInteger payments = new AtomicInteger();
        AtomicInteger refunds = new AtomicInteger();
        AtomicInteger success = new AtomicInteger();
        // The final argument is true here and false in the successful trip; in both, admission
        // comes before any payment.
        h.m_246336_(MengPoTravelHandler.requestExact(actor, h.m_177100_(), s.pos(28, 7, 28), true),
            "Trip admitted before payment");
        // The payment callback returns false; settlePending must still return true, because the
        // trip was admitted.
        h.m_246336_(MengPoTravelHandler.settlePending(actor,
            () -> { payments.incrementAndGet(); return false; }, refunds::incrementAndGet,
            success::incrementAndGet),
            "Admitted trip must accept settlement callbacks");
        // The fixture must still be alive and not removed, so a failure can be told apart from the
        // actor simply being gone; the message includes the removal reason.
        h.m_177361_(() -> {
            h.m_246336_(actor.m_6084_() && !actor.m_213877_(),
                "Payment fixture must survive until settlement: alive=" + actor.m_6084_()
                    + ", removed=" + actor.m_213877_() + ", reason=" + actor.m_146911_());
            h.m_246336_(!MengPoTravelHandler.isPending(actor), "Wait for actual settlement");
            // A refused payment must leave the actor where it started and run neither the refund
            // nor the success callback.
            vector(h, actor.m_20182_(), start, "Failed payment preserves source position");
            h.m_246336_(payments.get() == 1 && refunds.get() == 0 && success.get() == 0,
                "No unearned refund or successful cast hook: payments=" + payments.get()
                    + ", refunds=" + refunds.get() + ", success=" + success.get()
                    + ", safeExact=" + MengPoTravelHandler.safeExact(
                        h.m_177100_(), actor, s.pos(28, 7, 28), true)
                    + ", controlled=" + MengPoForceHandler.isControlled(actor));
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS mengpo1642failedpaymentnevermoves");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642TravelRejectsControlAndDuplicate(GameTestHelper h) {
        Scene s = new Scene(h, 112);
        Zombie actor = s.target(8, 7, 8);
        Vec3 dest = s.pos(9, 7, 9);
        // Each rejection has one cause: first an active suppression lease, then time stasis, each
        // cleared before the next check.
        MengPoForceHandler.suppress(s.owner, actor, 0F);
        h.m_246336_(!MengPoTravelHandler.requestExact(actor, h.m_177100_(), dest, false),
            "Suppressed actor cannot teleport");
        MengPoForceHandler.clear(actor);
        TimeStasisHandler.stopEntityForGameTest(actor, 50);
        h.m_246336_(!MengPoTravelHandler.requestExact(actor, h.m_177100_(), dest, false),
            "Time-stopped actor cannot teleport");
        TimeStasisHandler.clearEntityRuntime(actor);
        h.m_246336_(MengPoTravelHandler.requestExact(actor, h.m_177100_(), dest, false),
            "Released actor admitted");
        // A second request while one is pending returns false and keeps the first destination.
        h.m_246336_(!MengPoTravelHandler.requestExact(actor, h.m_177100_(),
            dest.m_82520_(1, 0, 0), false), "Duplicate cannot replace in-flight destination");
        MengPoTravelHandler.cancelForGameTest(actor);
        h.m_246336_(!MengPoTravelHandler.isPending(actor), "Exact cancellation releases pending trip");
        pass(h, "mengpo1642travelrejectscontrolandduplicate");
    }

    /**
     * Adds SHATTER_VOID by round-tripping the serialized data, because the spell list is only
     * edited through its NBT form; list type 8 is the string tag type.
     */
    private static void authorizeMap(ServerPlayer player) {
        CultivationData d = data(player);
        d.setRealm(Realm.QUASI_SAINT);
        CompoundTag raw = d.serializeNBT();
        ListTag spells = raw.m_128437_("spells", 8);
        spells.add(StringTag.m_129297_(Spell.SHATTER_VOID.id()));
        raw.m_128365_("spells", spells);
        d.deserializeNBT(raw);
        // Full Qi so that map selection is never refused for cost unless a test lowers Qi on
        // purpose.
        d.setCurrentQi(d.getMaxQi());
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642MapNonceBoundsAndDeferredCost(GameTestHelper h) {
        Scene s = new Scene(h, 113);
        authorizeMap(s.owner);
        CultivationData d = data(s.owner);
        h.m_246336_(MengPoMapHandler.open(s.owner), "Admin-authorized map opens");
        // The first nonce is kept so the stale-session check below can reuse it after a second
        // open replaces it.
        UUID first = MengPoMapHandler.nonceForGameTest(s.owner);
        h.m_246336_(MengPoMapHandler.open(s.owner), "New map supersedes old nonce");
        UUID current = MengPoMapHandler.nonceForGameTest(s.owner);
        long qi = d.getCurrentQi();
        int x = s.owner.m_146903_(), z = s.owner.m_146907_();
        // Using the superseded nonce must not create a trip.
        MengPoMapHandler.choose(s.owner, first, x, z, false);
        h.m_246336_(!MengPoTravelHandler.isPending(s.owner), "Stale map nonce rejected");
        // An offset of exactly 1,024 on x must be refused, which treats that value as outside the
        // map.
        MengPoMapHandler.choose(s.owner, current, x + 1024, z, false);
        h.m_246336_(!MengPoTravelHandler.isPending(s.owner), "Exclusive upper map bound rejected");
        // The Qi cost is computed with the same multiplier helper the handler is expected to use,
        // so one Qi below it is just not enough.
        long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(
            s.owner, Spell.SHATTER_VOID, Spell.SHATTER_VOID.qiCost());
        h.m_246336_(cost > 0, "Nonzero spell settlement");
        d.setCurrentQi(cost - 1);
        MengPoMapHandler.choose(s.owner, current, x, z, false);
        h.m_246336_(!MengPoTravelHandler.isPending(s.owner), "Insufficient Qi cannot reserve a trip");
        d.setCurrentQi(qi);
        // With Qi restored, a valid choice creates a pending trip and uses up the session, so
        // nonceForGameTest then returns null.
        MengPoMapHandler.choose(s.owner, current, x, z, false);
        h.m_246336_(MengPoTravelHandler.isPending(s.owner)
            && MengPoMapHandler.nonceForGameTest(s.owner) == null,
            "Valid map selection consumes one session");
        h.m_246336_(d.getCurrentQi() == qi, "Preparation does not pre-charge a failed or cold trip");
        // Replaying the used nonce must neither charge Qi nor start another trip; Qi is only due
        // at settlement.
        MengPoMapHandler.choose(s.owner, current, x, z, false);
        h.m_246336_(d.getCurrentQi() == qi, "Replay cannot charge twice");
        // Cancelling an unpaid trip must leave Qi unchanged, with no refund of money that was
        // never taken.
        MengPoTravelHandler.cancelForGameTest(s.owner);
        h.m_246336_(d.getCurrentQi() == qi, "Unpaid cancellation cannot refund extra Qi");
        pass(h, "mengpo1642mapnonceboundsanddeferredcost");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642MapRejectsChangedDimension(GameTestHelper h) {
        Scene s = new Scene(h, 114);
        authorizeMap(s.owner);
        h.m_246336_(MengPoMapHandler.open(s.owner), "Map opens in original dimension");
        UUID nonce = MengPoMapHandler.nonceForGameTest(s.owner);
        ServerLevel original = s.owner.m_284548_();
        // Another dimension's level is looked up from the server; the test fails if it is missing.
        ServerLevel other = original.m_7654_().m_129880_(Level.f_46429_);
        h.m_246336_(other != null, "Nether exists for dimension-bound map proof");
        try {
            // The owner is moved into the other level while keeping the same nonce, so only the
            // dimension differs when choose is called.
            s.owner.m_284127_(other);
            MengPoMapHandler.choose(s.owner, nonce, s.owner.m_146903_(),
                s.owner.m_146907_(), false);
            h.m_246336_(!MengPoTravelHandler.isPending(s.owner),
                "Same player and nonce cannot use a previous dimension's map");
        } finally {
            // The finally block returns the owner to its original level even if an assertion
            // fails, so cleanup restores blocks in the right level.
            s.owner.m_284127_(original);
        }
        pass(h, "mengpo1642maprejectschangeddimension");
    }
}
