/*
 * Exercises rogue-cave hermits end to end in a shared batch: confinement to their cave's bounds,
 * returning home, meditating on a cushion, NBT round-tripping, staying out of the sect registry,
 * owner death, and ruined caves. Most tests build the same stone room inside an empty template
 * with buildRoom, then place a hermit bound to that room with hermit() or obtain one through the
 * spawn ticker. Tests that touch RogueCaveSavedData go through register and remove their key in a
 * finally block, because that saved data is level-wide and would otherwise leak into later tests.
 * Each test purges leftover fixtures first, and every hermit fixture carries FIXTURE_TAG so that
 * purge can find it.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.RogueCaveHermitDeathHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.RogueCaveHermitProfile;
import com.teldavo.cultivation.worldgen.RogueCaveHermitSpawnTicker;
import com.teldavo.cultivation.worldgen.RogueCaveSavedData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * 野修洞府散修的 gametest：驻洞边界、回家、坐垫打坐、存档往返、不立宗、
 * 归属人死亡与废洞。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RogueCaveHermitGameTests {
    /**
     * Empty template name shared by every test, so each test builds its own room.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * One batch name for all tests here, so they run together and share setup state.
     */
    private static final String BATCH = "rogueCaveBatch";
    /**
     * Tag put on every hermit fixture; purgeFixture at the start of each test clears anything left
     * under it by an earlier run.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:rogue_cave_fixture";
    /**
     * Cave structure id stored in each registered record and passed to
     * RogueCaveHermitProfile.forCave to derive the expected hermit profile.
     */
    private static final ResourceLocation CAVE_1 =
            new ResourceLocation("teldavo_cultivation",
                    "rogue_cave/rogue_cultivator_cave_1");
    /**
     * Relative room interior corners: x and z run 4..16, just inside the walls at 3 and 17, and y
     * runs 2..6, one above the top wall row at 5.
     */
    private static final BlockPos ROOM_MIN = new BlockPos(4, 2, 4);
    private static final BlockPos ROOM_MAX = new BlockPos(16, 6, 16);
    /**
     * Cushion at the middle of the 4..16 interior; every cushion claim and the loaded home centre
     * are compared against its absolute position.
     */
    private static final BlockPos CUSHION = new BlockPos(10, 2, 10);

    /**
     * Holds only static tests and helpers; never instantiated.
     */
    private RogueCaveHermitGameTests() {
    }

    /** 用石头铺地并围墙（可选东侧门洞），放置坐垫，返回房间 BB。 */
    private static BoundingBox buildRoom(GameTestHelper helper, boolean doorway) {
        // The floor at y=1 reaches east to x=26, past the wall at x=17, so a hermit placed outside
        // the doorway (x=23 in the return test) has ground to stand on.
        for (int x = 3; x <= 26; x++) {
            for (int z = 3; z <= 17; z++) {
                helper.m_177252_(new BlockPos(x, 1, z), Blocks.f_50069_.m_49966_());
            }
        }
        // Walls fill rows y=2..5, only on cells where x or z is 3 or 17; interior cells are
        // skipped, which leaves a 13×13 open floor.
        for (int y = 2; y <= 5; y++) {
            for (int x = 3; x <= 17; x++) {
                for (int z = 3; z <= 17; z++) {
                    boolean perimeter = x == 3 || x == 17 || z == 3 || z == 17;
                    if (perimeter) {
                        // Doorway cells: the east wall at x=17, z=9..11, y=2..3, a gap 3 wide and
                        // 2 tall centred on the cushion's z=10 row.
                        boolean door = doorway && x == 17 && z >= 9 && z <= 11 && y <= 3;
                        if (!door) {
                            helper.m_177252_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_());
                        }
                    }
                }
            }
        }
        // The cushion goes down after the walls; at (10,2,10) it is not in any wall cell, so
        // nothing overwrites it.
        helper.m_177252_(CUSHION, ModBlocks.CUSHION.get().m_49966_());
        // The returned bounds are the absolute interior (4,2,4)–(16,6,16), not the walls, so a
        // hermit standing in the doorway at x=17 already counts as outside.
        return BoundingBox.m_162375_(helper.m_177449_(ROOM_MIN), helper.m_177449_(ROOM_MAX));
    }

    /** 建一个绑定到给定洞府的散修 fixture（{@link #FIXTURE_TAG} 标记）。 */
    private static WanderingCultivatorEntity hermit(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos relative,
            Realm realm,
            long caveKey,
            BoundingBox bounds,
            @Nullable BlockPos cushion) {
        // The hermit is created directly rather than through the spawn ticker, so no
        // RogueCaveSavedData record exists for these fixtures unless a test registers one.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "hermit fixture must be creatable");
        if (npc == null) {
            throw new IllegalStateException("no hermit");
        }
        // Marked ephemeral and given a fixed realm before it is placed, so the test controls the
        // realm instead of any spawn-time roll.
        npc.makeEphemeralForGameTest();
        npc.setRealmForGameTest(realm);
        // Centres the entity on the block (x+0.5, z+0.5, feet at y) so its block position equals
        // the relative position passed in.
        Vec3 center = Vec3.m_82539_(helper.m_177449_(relative));
        npc.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0f, 0f);
        // Binds cave key, bounds and cushion before the entity joins the level; the assertions in
        // the tests rely on the hermit already being bound from the first tick.
        npc.configureRogueHermit(caveKey, bounds, cushion);
        // Tagged before entering the level so that purgeFixture in a later test can still find it
        // if this test aborts partway.
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), "hermit fixture must enter the level");
        return npc;
    }

    /** 先移除同 key 的旧登记，再注册一条新的洞府登记。 */
    private static RogueCaveSavedData.CaveRecord register(
            RogueCaveSavedData data,
            long caveKey,
            ServerLevel level,
            BoundingBox bounds,
            boolean ruined,
            @Nullable BlockPos cushion) {
        // Removing first means a record left by an aborted earlier run with the same key cannot
        // make registerIfAbsent keep stale state.
        data.removeForGameTest(caveKey);
        // Only the ruined flag and cushion vary between tests; the dimension id comes from the
        // level's key, and the remaining arguments are fixed as null and an empty list.
        RogueCaveSavedData.CaveRecord record = RogueCaveSavedData.CaveRecord.fresh(
                caveKey,
                level.m_46472_().m_135782_().toString(),
                bounds,
                CAVE_1,
                ruined,
                cushion,
                null,
                List.of());
        // The record object returned is the one the tests then compare by identity against ownerAt
        // and caveAt and inspect for ownerState changes.
        data.registerIfAbsent(record);
        return record;
    }

    /** 驻洞 400 ticks 不得离开自家洞府 BB（门洞敞开），也不得漂浮。 */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 480)
    public static void hermitStaysInsideItsCaveBoundsForFourHundredTicks(GameTestHelper helper) {
        // Clears tagged fixtures from earlier runs so that only this test's hermit is inside the
        // room.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The doorway is left open on purpose: the hermit has a way out, so staying inside must
        // come from its own bound behaviour and not from the walls.
        BoundingBox bounds = buildRoom(helper, true);
        // Starts at (7,2,7), inside the 4..16 interior but away from the cushion at (10,2,10).
        WanderingCultivatorEntity npc =
                hermit(helper, level, new BlockPos(7, 2, 7), Realm.GOLDEN_CORE, 353370135L,
                        bounds, helper.m_177449_(CUSHION));
        // Checks the starting state: bound as a rogue hermit, restricted, and inside its bounds
        // before any tick runs.
        helper.m_246336_(npc.isRogueHermit() && npc.m_21536_()
                        && npc.hermitBoundsContains(npc.m_20183_()),
                "hermit must start bound and inside");

        // Checked on each tick so that even a brief exit through the doorway fails the test; a
        // dead hermit is exempt.
        helper.m_177423_(() -> helper.m_246336_(
                !npc.m_6084_() || npc.hermitBoundsContains(npc.m_20183_()),
                "hermit left its cave at " + npc.m_20183_() + " on tick "
                        + helper.m_177436_()));
        // 400 ticks under a 480-tick limit leaves 80 ticks of slack for the final checks.
        helper.m_177127_(400L, () -> {
            helper.m_246336_(npc.m_6084_() && npc.hermitBoundsContains(npc.m_20183_()),
                    "hermit must still be inside after 400 ticks: " + npc.m_20183_());
            helper.m_246336_(!npc.m_20068_(),
                    "hermit must not float (D36)");
            // Disposed of before success so that no live hermit carries over into later tests of
            // the batch.
            npc.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * 洞外的散修应回到洞内；家在未驻留的远方区块时拒绝传送，也不得强载该区块。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 600)
    public static void displacedHermitReturnsHomeWithoutLoadingChunks(GameTestHelper helper) {
        // Removes leftover tagged fixtures before placing the two hermits used here.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The room has a doorway, so the displaced hermit can walk back in through the gap at
        // x=17.
        BoundingBox bounds = buildRoom(helper, true);

        // 散修生成在洞外，应被拉回洞内。
        WanderingCultivatorEntity displaced =
                hermit(helper, level, new BlockPos(23, 2, 10), Realm.GOLDEN_CORE, 353370136L,
                        bounds, helper.m_177449_(CUSHION));
        // (23,2,10) lies east of the wall at x=17 on the extended floor, in line with the doorway
        // row z=10, so the hermit starts 7 blocks outside the interior edge at x=16.
        helper.m_246336_(!displaced.hermitBoundsContains(displaced.m_20183_()),
                "fixture starts outside its cave");

        // 洞府在远方未驻留区块：拒绝传送且不得强载该区块。
        BlockPos farHome = helper.m_177449_(new BlockPos(0, 2, 0)).m_7918_(200_000, 0, 200_000);
        // Bounds span ±6 on x and z and -1..+4 on y around the far home.
        BoundingBox farBounds = BoundingBox.m_162375_(
                farHome.m_7918_(-6, -1, -6), farHome.m_7918_(6, 4, 6));
        WanderingCultivatorEntity remote =
                hermit(helper, level, new BlockPos(7, 2, 14), Realm.GOLDEN_CORE, 353370392L,
                        farBounds, farHome);
        // Precondition: had this chunk been resident already, the later check could not tell a
        // refusal apart from a load.
        helper.m_246336_(!ChunkResidency.isResident(level, farHome),
                "remote home must start non-resident");
        // Both home-seeking calls run in the same tick; the assertion after them checks that
        // neither one made the far chunk resident.
        remote.moveTowardHermitHome();
        // Its return value is false when the hermit is not moved; the assertion requires false
        // here.
        boolean teleported = remote.teleportHermitHome();
        helper.m_246336_(!teleported && !ChunkResidency.isResident(level, farHome),
                "moveTowardHermitHome/teleportHermitHome must refuse a non-resident home "
                        + "instead of loading it");
        // A tolerance of 2 around the start position (7,2,14) allows small settling but rules out
        // any jump toward the far home.
        helper.m_246336_(remote.m_20183_().m_123333_(helper.m_177449_(new BlockPos(7, 2, 14))) <= 2,
                "remote hermit must not have been moved");
        // The remote hermit is disposed of right away, leaving only the displaced one for the
        // delayed checks.
        remote.m_146870_();

        // These checks have to pass before the 600-tick limit runs out; the hermit must still be
        // alive and be back inside the interior bounds.
        helper.m_177361_(() -> {
            helper.m_246336_(displaced.m_6084_(), "displaced hermit vanished");
            helper.m_246336_(displaced.hermitBoundsContains(displaced.m_20183_()),
                    "hermit still outside at " + displaced.m_20183_());
            displaced.m_146870_();
        });
    }

    /**
     * 紧邻坐垫的散修应坐上坐垫打坐；坐垫被移除则放弃占用并交还 tick。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 200)
    public static void hermitMountsItsCushionForMeditation(GameTestHelper helper) {
        // Clears leftover tagged fixtures before the cushion test.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // 无门的房间；散修生成在坐垫旁。
        BoundingBox bounds = buildRoom(helper, false);
        // Absolute cushion position, compared later with the hermit's persisted cushion claim.
        BlockPos cushion = helper.m_177449_(CUSHION);
        // Spawns at (11,2,10), one block east of the cushion, so a few routine ticks are enough to
        // reach it.
        WanderingCultivatorEntity npc =
                hermit(helper, level, new BlockPos(11, 2, 10), Realm.NASCENT_SOUL,
                        353370137L, bounds, cushion);
        npc.m_21557_(true);

        // 最多跑 10 拍例程，直到坐上坐垫。
        boolean owned = false;
        // Up to 10 routine ticks, stopping as soon as the hermit is seated; owned records whether
        // any of those ticks reported taking over. If the hermit were seated before the first
        // tick, owned would stay false.
        for (int i = 0; i < 10 && !npc.isMeditatingOnCushion(); i++) {
            owned |= npc.tickRogueHermitRoutineForGameTest();
        }
        // The routine must report that it owns the tick while a reachable cushion is claimed; the
        // next assertions check that it actually seated the hermit.
        helper.m_246336_(owned, "the hermit routine must own the tick while it has a "
                + "cushion to reach");
        helper.m_246336_(npc.isMeditatingOnCushion(),
                "hermit next to its cushion must mount it");
        helper.m_246336_(cushion.equals(npc.hermitCushionPos()),
                "the persisted cushion claim must be the room cushion");
        // 坐下后例程仍接管 tick 并保持打坐。
        helper.m_246336_(npc.tickRogueHermitRoutineForGameTest()
                        && npc.isMeditatingOnCushion(),
                "a seated hermit keeps meditating on later routine ticks");

        // 下坐垫并移除坐垫：例程应放弃占用。
        npc.m_8127_();
        // The hermit is dismounted first and the cushion block then replaced with air (update
        // flags 3), so the next routine tick sees a missing cushion rather than an occupied one.
        level.m_7731_(cushion, Blocks.f_50016_.m_49966_(), 3);
        // With no cushion the routine must return false, handing the tick back, and clear the
        // claim to null in the same call.
        boolean stillOwned = npc.tickRogueHermitRoutineForGameTest();
        helper.m_246336_(!stillOwned && npc.hermitCushionPos() == null,
                "a removed cushion must drop the claim and release the tick");
        npc.m_146870_();
        helper.m_177412_();
    }

    /**
     * 散修字段（HermitHome、洞府边界 min/max、HermitCushion、HermitCaveKey）
     * 须经 NBT 存读档往返，读档后重新绑定移动限制。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 200)
    public static void hermitPersistenceAndRestrictionSurviveSaveLoad(GameTestHelper helper) {
        // Clears leftover tagged fixtures before the save/load test.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BoundingBox bounds = buildRoom(helper, false);
        BlockPos cushion = helper.m_177449_(CUSHION);
        // Realm SOUL_FORMATION and key 353370144 are arbitrary; the key is checked verbatim after
        // the round trip.
        WanderingCultivatorEntity original =
                hermit(helper, level, new BlockPos(8, 2, 8), Realm.SOUL_FORMATION,
                        353370144L, bounds, cushion);
        // The original hermit is written into a fresh tag; the assertion after it requires every
        // hermit key to be present and the cave key to match exactly.
        CompoundTag tag = new CompoundTag();
        original.m_20240_(tag);
        helper.m_246336_(tag.m_128441_("HermitHome") && tag.m_128441_("HermitBoundsMin")
                        && tag.m_128441_("HermitBoundsMax")
                        && tag.m_128441_("HermitCushion") && tag.m_128454_("HermitCaveKey")
                        == 353370144L,
                "all hermit fields must be persisted");

        // The copy is a new, unbound entity; every hermit state it has after loading must come
        // from the tag.
        WanderingCultivatorEntity copy = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(copy != null, "copy must be creatable");
        // The copy is loaded from the tag without being added to the level.
        copy.m_20258_(tag);
        // Bounds are probed from both sides: the cushion (centre) must be inside, and a point 40
        // blocks east must be outside, well past the 13-block-wide interior.
        helper.m_246336_(copy.isRogueHermit()
                        && copy.hermitCaveKey() == 353370144L
                        && copy.hermitBoundsContains(cushion)
                        && !copy.hermitBoundsContains(cushion.m_7918_(40, 0, 0))
                        && cushion.equals(copy.hermitCushionPos())
                        && cushion.equals(copy.hermitHomeCenter()),
                "hermit fields must round-trip through NBT");
        // 读档后限位以家（此处即坐垫）为中心重新绑定，半径大于 0。
        helper.m_246336_(copy.m_21536_() && copy.m_21534_().equals(cushion)
                        && copy.m_21535_() > 0f,
                "restriction must be re-bound on load: " + copy.m_21534_()
                        + " r=" + copy.m_21535_());
        // 读档后仍无宗门。
        helper.m_246336_(!copy.hasSectMembership() && copy.getSectId().isBlank(),
                "a loaded hermit stays sectless");
        // Both copy and original are disposed of; the copy never entered the level, so this only
        // matters for the original.
        copy.m_146870_();
        original.m_146870_();
        helper.m_177412_();
    }

    /**
     * 散修不得获得宗门身份，也不得产生 {@link SectSavedData} 记录。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 200)
    public static void hermitCreatesNoSectSavedDataRecord(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BoundingBox bounds = buildRoom(helper, false);
        BlockPos cushion = helper.m_177449_(CUSHION);
        // Sect ids are counted before any hermit exists; both paths below are compared against
        // this count.
        SectSavedData sects = SectSavedData.get(level);
        int sectsBefore = sects.allSectIdsForGameTest().size();

        // 直接实例化散修并跑其作息 tick 若干拍：宗门注册表不增。
        WanderingCultivatorEntity npc =
                hermit(helper, level, new BlockPos(11, 2, 10), Realm.VOID_REFINING,
                        353370145L, bounds, cushion);
        // Thirty routine ticks give the hermit time to reach and sit on the cushion at (10,2,10),
        // one block away.
        for (int i = 0; i < 30; i++) {
            npc.tickRogueHermitRoutineForGameTest();
        }
        helper.m_246336_(!npc.hasSectMembership() && npc.getSectId().isBlank()
                        && npc.getSectDailyActivity() == SectDailyScheduleRules.Activity.NONE,
                "hermit must never gain sect membership or a sect daily activity");
        // Checks both the total count and the absence of a generated sect at the cushion, so a
        // record that replaced another one without changing the count is still caught.
        helper.m_246336_(sects.allSectIdsForGameTest().size() == sectsBefore
                        && sects.findGeneratedSectByCore(level, cushion) == null,
                "hermit must not create any SectSavedData record");
        npc.m_146870_();

        // 经 ticker spawn 真实路径同样不触宗门注册表。
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        // A key distinct from the one used by the directly created hermit above.
        long spawnKey = 353370401L;
        RogueCaveSavedData.CaveRecord record =
                register(data, spawnKey, level, bounds, false, cushion);
        WanderingCultivatorEntity spawned = null;
        try {
            // This path spawns through RogueCaveHermitSpawnTicker, which sets record.ownerId; the
            // entity is then looked up by that uuid.
            helper.m_246336_(RogueCaveHermitSpawnTicker.trySpawnForGameTest(level, data, record),
                    "ticker spawn");
            Entity entity = level.m_8791_(record.ownerId);
            helper.m_246336_(entity instanceof WanderingCultivatorEntity,
                    "spawned hermit resolves");
            spawned = (WanderingCultivatorEntity) entity;
            // Tagged after spawning, since the ticker creates the entity itself; this lets later
            // purges remove it.
            GameTestEntityIsolationHooks.markFixture(helper, spawned, FIXTURE_TAG);
            for (int i = 0; i < 30; i++) {
                spawned.tickRogueHermitRoutineForGameTest();
            }
            helper.m_246336_(!spawned.hasSectMembership() && spawned.getSectId().isBlank()
                            && sects.allSectIdsForGameTest().size() == sectsBefore,
                    "a ticker-spawned hermit must be sectless and leave SectSavedData's "
                            + "sect set untouched");
            helper.m_177412_();
        } finally {
            // spawned stays null if an assertion fails before it is assigned; the record is still
            // removed either way.
            if (spawned != null) {
                spawned.m_146870_();
            }
            data.removeForGameTest(spawnKey);
        }
    }

    /**
     * 归属散修死亡后洞府标记为无主（OWNER_DEAD），且永不再生成散修。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 200)
    public static void hermitDeathMarksCaveOwnerlessAndNeverRespawns(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BoundingBox bounds = buildRoom(helper, false);
        BlockPos cushion = helper.m_177449_(CUSHION);
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        // Key used both for the record and for the deterministic profile lookup below.
        long caveKey = 353370146L;
        RogueCaveSavedData.CaveRecord record =
                register(data, caveKey, level, bounds, false, cushion);

        WanderingCultivatorEntity hermit = null;
        try {
            // A freshly registered, non-ruined cave starts in OWNER_PENDING; this is the state the
            // ticker spawns from.
            helper.m_246336_(record.ownerState == RogueCaveSavedData.OwnerState.OWNER_PENDING,
                    "intact cave starts pending");

            helper.m_246336_(RogueCaveHermitSpawnTicker.trySpawnForGameTest(level, data, record),
                    "ticker must spawn the hermit");
            // A successful spawn must move the same record object to OWNER_ALIVE and fill in
            // ownerId.
            helper.m_246336_(record.ownerState == RogueCaveSavedData.OwnerState.OWNER_ALIVE
                            && record.ownerId != null,
                    "record must move to OWNER_ALIVE");
            Entity spawned = level.m_8791_(record.ownerId);
            helper.m_246336_(spawned instanceof WanderingCultivatorEntity,
                    "owner uuid must resolve to a cultivator");
            hermit = (WanderingCultivatorEntity) spawned;
            GameTestEntityIsolationHooks.markFixture(helper, hermit, FIXTURE_TAG);

            // The profile is derived from the cave key and structure id alone, so calling it again
            // here must give the same realm and sub-stage the ticker gave the spawned hermit.
            RogueCaveHermitProfile.Profile profile =
                    RogueCaveHermitProfile.forCave(caveKey, CAVE_1);
            helper.m_246336_(hermit.isRogueHermit() && hermit.hermitCaveKey() == caveKey
                            && hermit.getRealm() == profile.realm()
                            && hermit.getSubStage() == profile.subStage()
                            && cushion.equals(hermit.hermitCushionPos()),
                    "spawned hermit must carry the deterministic profile and cave binding: "
                            + hermit.getRealm() + " vs " + profile);
            // Checks the derived profile itself, not only the hermit, against the Qi Refining
            // floor.
            helper.m_246336_(profile.realm().ordinal() >= Realm.QI_REFINING.ordinal(),
                    "natural hermit realm floor is Qi Refining");
            helper.m_246336_(!hermit.m_20068_() && !hermit.hasSectMembership(),
                    "spawned hermit walks and is sectless");
            helper.m_246336_(data.ownerAt(level, cushion) == record,
                    "ownerAt must resolve the living owner");
            // While the owner is alive, a second spawn attempt on the same record must return
            // false.
            helper.m_246336_(!RogueCaveHermitSpawnTicker.trySpawnForGameTest(level, data, record),
                    "one cave, one hermit (D38)");

            // 被取消且未转为魂态的死亡视为复活，洞府仍有主。
            LivingDeathEvent revived =
                    new LivingDeathEvent(
                            hermit, level.m_269111_().m_287172_());
            // Cancelled before the handler sees it and without soul state, which the handler must
            // treat as survival and leave OWNER_ALIVE.
            revived.setCanceled(true);
            RogueCaveHermitDeathHandler.onLivingDeath(revived);
            helper.m_246336_(record.ownerState == RogueCaveSavedData.OwnerState.OWNER_ALIVE,
                    "a cancelled death without soul conversion is a revive, not a death");

            // 同洞另一散修死亡不是归属人死亡，洞府仍有主。
            WanderingCultivatorEntity stray =
                    hermit(helper, level, new BlockPos(7, 2, 12), Realm.GOLDEN_CORE,
                            caveKey, bounds, cushion);
            // The stray is bound to the same cave key but is not record.ownerId, so its
            // uncancelled death must not change the record.
            LivingDeathEvent strayDeath =
                    new LivingDeathEvent(
                            stray, level.m_269111_().m_287172_());
            RogueCaveHermitDeathHandler.onLivingDeath(strayDeath);
            helper.m_246336_(record.ownerState == RogueCaveSavedData.OwnerState.OWNER_ALIVE,
                    "only the registered owner's death may mark the cave ownerless");
            stray.m_146870_();

            // 归属人进入魂态后的取消死亡视为真死：洞府无主，但登记保留。
            LivingDeathEvent death =
                    new LivingDeathEvent(
                            hermit, level.m_269111_().m_287172_());
            // Order matters here: the event is cancelled and the owner put into soul state before
            // the handler runs, so the handler sees a cancelled death together with a soul
            // conversion and treats it as a real death.
            death.setCanceled(true);
            hermit.enterNpcSoulState();
            RogueCaveHermitDeathHandler.onLivingDeath(death);
            helper.m_246336_(record.ownerState == RogueCaveSavedData.OwnerState.OWNER_DEAD,
                    "death must mark the cave ownerless");
            // Owner lookup and cave lookup are now separate: no owner resolves, but the record
            // stays registered under the same identity.
            helper.m_246336_(data.ownerAt(level, cushion) == null
                            && data.caveAt(level, cushion) == record,
                    "a dead owner never resolves as owner, but the cave stays registered");

            // The dead owner is disposed of before the respawn check, so the check cannot pass
            // just because a live entity is still present.
            hermit.m_146870_();
            // 无主洞府不再生成散修。
            helper.m_246336_(!RogueCaveHermitSpawnTicker.trySpawnForGameTest(level, data, record)
                            && record.ownerState == RogueCaveSavedData.OwnerState.OWNER_DEAD,
                    "a dead cave never respawns its hermit (D37)");
            // The finally block disposes of the hermit once more and removes the key, which also
            // covers early assertion failures.
            helper.m_177412_();
        } finally {
            if (hermit != null) {
                hermit.m_146870_();
            }
            data.removeForGameTest(caveKey);
        }
    }

    /**
     * 废洞登记为 NEVER_HAD_OWNER，从不生成散修，也没有归属人。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 200)
    public static void hermitSpawnIsSkippedForRuinedCaves(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BoundingBox bounds = buildRoom(helper, false);
        BlockPos cushion = helper.m_177449_(CUSHION);
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        // Distinct key; the record is registered with ruined set to true.
        long caveKey = 353370147L;
        RogueCaveSavedData.CaveRecord record =
                register(data, caveKey, level, bounds, true, cushion);
        try {
            // Registering as ruined puts the record straight into NEVER_HAD_OWNER, skipping
            // OWNER_PENDING.
            helper.m_246336_(record.ruined
                            && record.ownerState == RogueCaveSavedData.OwnerState.NEVER_HAD_OWNER,
                    "ruined caves register as NEVER_HAD_OWNER");
            // A refused spawn must leave ownerId null and the state unchanged at NEVER_HAD_OWNER.
            helper.m_246336_(!RogueCaveHermitSpawnTicker.trySpawnForGameTest(level, data, record)
                            && record.ownerId == null
                            && record.ownerState == RogueCaveSavedData.OwnerState.NEVER_HAD_OWNER,
                    "the ticker must never spawn a hermit for a ruined cave");
            // Searches a box reaching 16 blocks around the cushion for any rogue hermit, covering
            // the whole 4..16 interior.
            helper.m_246336_(level.m_6443_(WanderingCultivatorEntity.class,
                                    new AABB(cushion).m_82400_(16.0),
                                    WanderingCultivatorEntity::isRogueHermit)
                            .isEmpty(),
                    "no hermit entity may exist near a ruined cave");
            // 废洞没有归属人。
            helper.m_246336_(data.ownerAt(level, cushion) == null,
                    "ruined cave has no owner to offend");
            helper.m_177412_();
        } finally {
            // Removes the ruined record so that later tests registering near this spot start
            // clean.
            data.removeForGameTest(caveKey);
        }
    }

    /**
     * 可飞行境界的散修在洞内仍须留在地面，且不离开洞府。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 480)
    public static void flyingRealmHermitStaysOnTheGround(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BoundingBox bounds = buildRoom(helper, false);
        BlockPos cushion = helper.m_177449_(CUSHION);
        // Built by hand instead of through hermit(), because the realm here has to arrive through
        // the spawn-data tag rather than being set directly.
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "hermit fixture must be creatable");
        npc.makeEphemeralForGameTest();
        // Absolute standing block; the entity is centred on it, with its feet on the floor top at
        // y=2.
        BlockPos standing = helper.m_177449_(new BlockPos(7, 2, 7));
        // Position is set before the spawn call below, which is given the local difficulty at this
        // same block.
        npc.m_7678_(standing.m_123341_() + 0.5, standing.m_123342_(),
                standing.m_123343_() + 0.5, 0f, 0f);
        // 经生成数据强制为 TRUE_IMMORTAL 境界。
        npc.m_6518_(level, level.m_6436_(standing), MobSpawnType.COMMAND, null,
                new RogueCaveHermitProfile.Profile(Realm.TRUE_IMMORTAL, SubStage.PEAK,
                        0, Race.HUMAN, null).toSpawnDataTag());
        // The tag comes from a Profile with TRUE_IMMORTAL at PEAK; the realm assertion confirms
        // the spawn path read it.
        helper.m_246336_(npc.getRealm() == Realm.TRUE_IMMORTAL,
                "forcedRealmId must be honoured");
        // 前提：该境界的散修本身能飞。
        helper.m_246336_(npc.canFly(), "an Earth Immortal fixture must be a flying-capable "
                + "cultivator for this tripwire to bite");
        // Bound to the cave only after the realm has been applied, with the same bounds and
        // cushion as the other tests.
        npc.configureRogueHermit(353370148L, bounds, cushion);
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), "hermit must enter the level");

        // Floor reference for the height limit: a hermit counts as lifted off once its y reaches
        // floorY + 2.5.
        double floorY = standing.m_123342_();
        // Checked on each tick, so even a short climb fails the test; a dead hermit is exempt.
        helper.m_177423_(() -> helper.m_246336_(
                !npc.m_6084_() || npc.m_20186_() < floorY + 2.5,
                "flying-capable hermit lifted off to y=" + npc.m_20186_()));
        // At tick 400 of 480 the hermit must still be alive, affected by gravity, below the height
        // limit, and inside its bounds.
        helper.m_177127_(400L, () -> {
            helper.m_246336_(npc.m_6084_() && !npc.m_20068_() && npc.m_20186_() < floorY + 2.5,
                    "hermit must still be grounded after 400 ticks: noGravity="
                            + npc.m_20068_() + " y=" + npc.m_20186_());
            helper.m_246336_(npc.hermitBoundsContains(npc.m_20183_()),
                    "grounded hermit stays inside");
            npc.m_146870_();
            helper.m_177412_();
        });
    }
}
