/*
 * GameTests for wild-population respawn and for reopening defeated lair bosses. The first test
 * calls the pure rules in NaturalRespawnRules with a seeded random and needs no world state. The
 * next two drive NaturalRespawnTicker in the real level: one builds a temporary grass platform,
 * spawns on it and then restores every block and heightmap, and the other checks that a cold chunk
 * is never loaded. The last two move lair entries in XuantingArenaSavedData through spawn, defeat,
 * reopen and away-from-home replacement via XuantingArenaSpawnTicker. Each world test resets the
 * shared ticker or lair state first and removes its fixtures in finally blocks.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.entity.NaturalRespawnRules;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.NaturalRespawnTicker;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.XuantingArenaSavedData;
import com.teldavo.cultivation.worldgen.XuantingArenaSpawnTicker;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 自然補生規則、補生 ticker 與巢穴狻猊重開的 GameTest。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NaturalRespawnGameTests {

    /**
     * All four tests use the same empty structure and the same batch, so they share the batch's
     * world.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "naturalRespawnBatch";
    /**
     * Spawned entities are marked with this tag so that GameTestEntityIsolationHooks can find them
     * and purge them during cleanup.
     */
    private static final String TAG = "teldavo_gametest:natural_respawn_fixture";
    /**
     * This is the horizontal half-width of the box around a lair spawn point in which live bosses
     * are counted. The vertical half-height is fixed at 4.0 wherever the box is built.
     */
    private static final double NEAR_SCAN = 3.0;

    private NaturalRespawnGameTests() {}

    /**
     * Checks only pure rule functions with seeded randoms, so every assertion is reproducible and
     * nothing is added to the world.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void naturalRespawnRulesPinTheWildSetTheBandsAndTheCandidatePick(GameTestHelper helper) {
        // These eight types must each be wild, and the size check below must also pass. Adding a
        // wild type therefore means changing both this array and NaturalRespawnRules.WILD_TYPES.
        EntityType<?>[] wild = {
                ModEntities.WANDERING_CULTIVATOR.get(), ModEntities.XUAN_GUI.get(),
                ModEntities.SHUANGYA_XUELANG.get(), ModEntities.TAIBEI_LINGHE.get(),
                ModEntities.JINYU_XUANHUANG.get(), ModEntities.XUANYUAN_LONGGUI.get(),
                ModEntities.JIAOREN.get(), ModEntities.QINGXIAO_YULIN.get()
        };
        for (EntityType<?> type : wild) {
            helper.m_246336_(NaturalRespawnRules.isWild(type),
                    type + " 必須是野外族群");
        }
        helper.m_246336_(NaturalRespawnRules.WILD_TYPES.size() == wild.length,
                "野外族群恰好八種");
        helper.m_246336_(NaturalRespawnRules.WATER_TYPES.size() == 3
                        && NaturalRespawnRules.WATER_ONLY_TYPES.size() == 1,
                "D275 water candidates=3, water-only=1");
        // With true, allowedInColumn must admit exactly the three aquatic types. With false, it
        // must admit every wild type except JIAOREN, which matches the single entry in
        // WATER_ONLY_TYPES.
        for (EntityType<?> type : wild) {
            boolean aquatic = type == ModEntities.JIAOREN.get()
                    || type == ModEntities.XUAN_GUI.get()
                    || type == ModEntities.XUANYUAN_LONGGUI.get();
            helper.m_246336_(NaturalRespawnRules.allowedInColumn(type, true) == aquatic
                            && NaturalRespawnRules.allowedInColumn(type, false) == (type != ModEntities.JIAOREN.get()),
                    "D275 column membership mismatch type=" + type);
        }

        // A vanilla type and the lair boss type must both be rejected. The null case requires
        // isWild to accept null and return false instead of throwing.
        helper.m_246336_(!NaturalRespawnRules.isWild(EntityType.f_20501_)
                        && !NaturalRespawnRules.isWild(ModEntities.XUANTING_SUANNI.get())
                        && !NaturalRespawnRules.isWild(null),
                "殭屍、巢穴的狻猊（有自己的帳）與 null 都不是野外族群");

        // The check must hold in both directions: the cultivator type matches, and another wild
        // type does not.
        helper.m_246336_(NaturalRespawnRules.isWanderingCultivator(ModEntities.WANDERING_CULTIVATOR.get())
                        && !NaturalRespawnRules.isWanderingCultivator(ModEntities.XUAN_GUI.get()),
                "散修的判別只認 wandering_cultivator");

        // 機率閘：roll < chance 才過；chance 0 永不過。
        helper.m_246336_(NaturalRespawnRules.passesChance(0.0, 0.01)
                        && !NaturalRespawnRules.passesChance(0.01, 0.01)
                        && !NaturalRespawnRules.passesChance(0.5, 0.0),
                "機率閘：roll < chance 才過，chance 0 永不過");

        // 區塊冷卻：從未補生不冷卻；滿一天解除；冷卻 0 ＝關閉。
        long now = 100_000L;
        // Long.MIN_VALUE means the chunk has never respawned. Subtracting it directly, as in
        // 100_000 − Long.MIN_VALUE, would wrap to a negative value and report cooling, so this
        // case requires the sentinel to be handled before any subtraction. Worked boundary: last =
        // 76_000 gives exactly 24_000 elapsed, and that already counts as not cooling.
        helper.m_246336_(!NaturalRespawnRules.chunkCoolingDown(Long.MIN_VALUE, now, 24000)
                        && NaturalRespawnRules.chunkCoolingDown(now - 1, now, 24000)
                        && !NaturalRespawnRules.chunkCoolingDown(now - 24_000, now, 24000)
                        && !NaturalRespawnRules.chunkCoolingDown(now - 1, now, 0),
                "區塊冷卻：從未補生不冷卻、滿一天解除、冷卻 0 ＝關閉（GameTimeSentinel，不裸減）");

        // 距離帶：32～96 格（半徑 5 個區塊）。
        double min = 32.0;
        // For radius 5 the maximum distance must come out at exactly 96. The 32 minimum is a local
        // constant passed into withinPlayerBand.
        double max = NaturalRespawnRules.maxPlayerDistance(5);
        helper.m_246336_(max == 96.0 && min == 32.0, "距離帶 32～96（半徑 5 chunk）、節拍 100 tick");
        // The inputs are squared distances: 1600 = 40², which lies inside 32..96; 100 = 10², which
        // is below 32² = 1024; 40_000 = 200², which is above 96² = 9216. No players means no
        // spawn, any player too close vetoes the spawn, and players beyond the band are ignored as
        // long as one player is inside it.
        helper.m_246336_(!NaturalRespawnRules.withinPlayerBand(new double[] {}, min, max)
                        && NaturalRespawnRules.withinPlayerBand(new double[] {1600.0}, min, max)
                        && !NaturalRespawnRules.withinPlayerBand(new double[] {100.0}, min, max)
                        && !NaturalRespawnRules.withinPlayerBand(new double[] {40_000.0}, min, max)
                        && !NaturalRespawnRules.withinPlayerBand(new double[] {1600.0, 100.0}, min, max)
                        && NaturalRespawnRules.withinPlayerBand(new double[] {1600.0, 40_000.0}, min, max),
                "距離帶：沒有玩家不生、任何一位太近不生、全都太遠不生、一位在帶內其餘遠也可以");

        // 取樣格：不跑出半徑，每個偏移都抽得到。
        RandomSource random = RandomSource.m_216335_(1533);
        // These collect each distinct x and z offset drawn, so the check after the loop can prove
        // full coverage of the radius.
        Set<Integer> dxs = new HashSet<>();
        Set<Integer> dzs = new HashSet<>();
        // A negative z centre makes sure offsets are computed correctly on the negative side of
        // the axis as well.
        ChunkPos centre = new ChunkPos(10, -7);
        // Across 1000 seeded draws with radius 2, every sample must stay within ±2 chunks on each
        // axis.
        for (int i = 0; i < 1_000; i++) {
            ChunkPos sample = NaturalRespawnRules.sampleChunk(random, centre, 2);
            int dx = sample.f_45578_ - centre.f_45578_;
            int dz = sample.f_45579_ - centre.f_45579_;
            helper.m_246336_(Math.abs(dx) <= 2 && Math.abs(dz) <= 2,
                    "取樣不得跑出半徑，got " + dx + "," + dz);
            dxs.add(dx);
            dzs.add(dz);
        }
        // Seeing five distinct values, −2 through 2, on each axis shows that sampleChunk includes
        // both ends and the centre.
        helper.m_246336_(dxs.size() == 5 && dzs.size() == 5,
                "半徑 2 的五個偏移（含 0 與兩端）都抽得到");

        // 散修份額：只有一邊就是那一邊；兩邊都有才擲份額。
        helper.m_246336_(!NaturalRespawnRules.pickNpc(random, 1.0, false, true)
                        && NaturalRespawnRules.pickNpc(random, 0.0, true, false)
                        && NaturalRespawnRules.pickNpc(random, 1.0, true, true)
                        && !NaturalRespawnRules.pickNpc(random, 0.0, true, true),
                "散修份額：只有一邊就是那一邊；兩邊都有才擲份額");

        // An empty list yields null. A single candidate is returned even when its weight is 0, so
        // a zero weight must not exclude the only choice.
        helper.m_246336_(NaturalRespawnRules.pickWeighted(random, List.of(), x -> 1) == null
                        && "only".equals(NaturalRespawnRules.pickWeighted(random, List.of("only"), x -> 0)),
                "權重抽樣：空表 null、單項必中（權重 0 視為 1）");
        // At 99:1 the expected count of B over 400 draws is about 396. The threshold of 350 leaves
        // room for seeded variance while still catching a selection that ignores the weights.
        int heavy = 0;
        for (int i = 0; i < 400; i++) {
            if ("B".equals(NaturalRespawnRules.pickWeighted(random, List.of("A", "B"),
                    s -> "A".equals(s) ? 1 : 99))) {
                heavy++;
            }
        }
        helper.m_246336_(heavy > 350, "權重 99:1 在 400 次裡 B 必須佔絕大多數，got " + heavy);

        // densityAllows(count, cap) passes only when count < cap: 3 of 4 passes and 4 of 4 fails.
        // A cap of 0 refuses even at a count of 0, which is how the gate is switched off.
        helper.m_246336_(NaturalRespawnRules.densityAllows(3, 4)
                        && !NaturalRespawnRules.densityAllows(4, 4)
                        && !NaturalRespawnRules.densityAllows(0, 0),
                "密度閘：未達上限才准，上限 0 ＝關閉");

        helper.m_177412_();
    }

    /**
     * Runs the real spawn path once on an owned elevated surface. It then checks the cooldown,
     * density, player-band and zero-chance gates. Finally it restores the world and proves that no
     * game tick passed and the original ground population is unchanged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void naturalRespawnSpawnsOneWildEntityOnResidentGroundThenTheChunkCoolsDown(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        // The relative position (6, 2, 6) lies inside the floor() area. Its chunk must already be
        // loaded for the test to proceed.
        BlockPos column = helper.m_177449_(new BlockPos(6, 2, 6));
        ChunkPos chunkPos = new ChunkPos(column);
        LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
        helper.m_246336_(chunk != null && ChunkResidency.isResident(level, column),
                "夾具前提：測試格所在區塊已駐留");
        // The game time is recorded here so the end of the test can assert that setup, spawning
        // and cleanup all ran within this one tick.
        long fixtureTick = level.m_46467_();
        // Heightmaps are indexed by chunk-local coordinates, so the low four bits are used. For
        // example, world x = −3 gives −3 & 15 = 13.
        int originalSurface = chunk.m_5885_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column.m_123341_() & 15, column.m_123343_() & 15);
        BlockPos originalGround = new BlockPos(column.m_123341_(), originalSurface + 1, column.m_123343_());
        // The cultivator count and wild count around the original ground are recorded now and
        // compared after cleanup, to show that the fixture left the real surface population
        // untouched.
        int originalNpcCount = level.m_45976_(WanderingCultivatorEntity.class,
                new AABB(originalGround).m_82377_(96.0, 32.0, 96.0)).size();
        int originalWildCount = NaturalRespawnTicker.countWildNear(level, originalGround);

        // Build a temporary grass platform 96 blocks above the surface, inside this
        // fixture's own cell, spawn on it, then restore every original block.
        int platformY = originalSurface + 96;
        // The platform block and its three clearance blocks above it must all fit between the
        // level's minimum and maximum build heights.
        helper.m_246336_(platformY >= level.m_141937_() && platformY + 3 < level.m_151558_(),
                "The temporary surface and body clearance must fit inside build height");
        // These are the cell's two corners in world coordinates. The checks below take the min and
        // max of each axis, so they hold whichever way the relative-to-world mapping orders the
        // corners.
        BlockPos cellFirst = helper.m_177449_(BlockPos.f_121853_);
        BlockPos cellLast = helper.m_177449_(new BlockPos(31, 0, 31));
        // The platform spans dx 0..5 and dz 0..4, which is 6 × 5 = 30 columns. That is why the far
        // edge is tested at column + 5 on x and column + 4 on z.
        helper.m_246336_(
                column.m_123341_() >= Math.min(cellFirst.m_123341_(), cellLast.m_123341_())
                        && column.m_123341_() + 5 <= Math.max(cellFirst.m_123341_(), cellLast.m_123341_())
                        && column.m_123343_() >= Math.min(cellFirst.m_123343_(), cellLast.m_123343_())
                        && column.m_123343_() + 4 <= Math.max(cellFirst.m_123343_(), cellLast.m_123343_()),
                "All 30 platform columns must stay inside this fixture's own 32x32 cell");

        // All four heightmap types are recorded for each column and compared after the platform is
        // removed, so that any type left stale would be detected.
        Heightmap.Types[] heightmapTypes = new Heightmap.Types[] {
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Heightmap.Types.MOTION_BLOCKING,
                Heightmap.Types.WORLD_SURFACE,
                Heightmap.Types.OCEAN_FLOOR
        };
        // Insertion-ordered maps keyed by platform position hold the original block state, the
        // owning chunk and the original heights. The same order is used to install, restore and
        // verify the platform.
        Map<BlockPos, BlockState> platformStates = new LinkedHashMap<>();
        Map<BlockPos, LevelChunk> platformChunks = new LinkedHashMap<>();
        Map<BlockPos, int[]> originalHeights = new LinkedHashMap<>();
        for (int dx = 0; dx <= 5; dx++) {
            for (int dz = 0; dz <= 4; dz++) {
                BlockPos platformPos = new BlockPos(
                        column.m_123341_() + dx, platformY, column.m_123343_() + dz);
                // The platform's chunk is found from its block coordinates shifted right by four.
                // That chunk must already be resident, so building the platform never loads a
                // chunk or adds a ticket.
                LevelChunk resident = level.m_7726_().m_7131_(
                        platformPos.m_123341_() >> 4, platformPos.m_123343_() >> 4);
                helper.m_246336_(resident != null && ChunkResidency.isResident(level, platformPos),
                        "Every owned platform column must already be resident; no cold loads or extra tickets");
                // Each of the four blocks in a column, the platform block plus three above it,
                // must be air with no block entity. Overwriting and later restoring them then
                // cannot discard any real content.
                Set<BlockPos> blockEntityPositions = resident.m_5928_();
                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos clearance = platformPos.m_6630_(dy);
                    helper.m_246336_(resident.m_8055_(clearance).m_60795_()
                                    && !blockEntityPositions.contains(clearance),
                            "The owned temporary surface and clearance must be air without block entities: "
                                    + clearance);
                }
                // Every original height must be below platformY. That makes the platform the new
                // top block for every type, so the restore check can observe each heightmap
                // returning to its old value.
                int[] heights = new int[heightmapTypes.length];
                for (int i = 0; i < heightmapTypes.length; i++) {
                    heights[i] = resident.m_5885_(heightmapTypes[i],
                            platformPos.m_123341_() & 15, platformPos.m_123343_() & 15);
                    helper.m_246336_(heights[i] < platformY,
                            "The temporary platform must be above every original runtime heightmap");
                }
                platformStates.put(platformPos, resident.m_8055_(platformPos));
                platformChunks.put(platformPos, resident);
                originalHeights.put(platformPos, heights);
            }
        }

        // This outer try makes sure the original blocks are written back even if any assertion or
        // spawn inside it throws.
        try {
            for (BlockPos platformPos : platformStates.keySet()) {
                // Every platform column must be placed successfully. A failed placement would
                // leave the heightmap pointing at the old ground.
                helper.m_246336_(level.m_7731_(platformPos, Blocks.f_50440_.m_49966_(), 2),
                        "The test-owned elevated grass surface must be installed");
            }
            // The surface is re-read from the live heightmap, and it must now equal platformY. The
            // spawn ground is therefore one block above the platform.
            int surface = chunk.m_5885_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    column.m_123341_() & 15, column.m_123343_() & 15);
            BlockPos ground = new BlockPos(column.m_123341_(), surface + 1, column.m_123343_());
            helper.m_246336_(surface == platformY,
                    "The real heightmap must select the owned elevated platform");

            // The arguments are chance 1, radius 5, density cap 4 and a cooldown of 24_000 ticks.
            // The cap of 4 is what the later density fixture reaches: one spawned cultivator plus
            // three extras. The single player stands 40.5 blocks along x, and 40.5² ≈ 1640 lies
            // inside the 32..96 band.
            NaturalRespawnTicker.Settings settings =
                    new NaturalRespawnTicker.Settings(1.0, 5, 4, 24_000L, 1.0);
            // 一位玩家在 40 格外，落在距離帶內。
            List<Vec3> players = List.of(
                    new Vec3(column.m_123341_() + 40.5, ground.m_123342_(), column.m_123343_() + 0.5));
            // A fixed seed makes the column and candidate picks repeatable from one run to the
            // next.
            RandomSource random = RandomSource.m_216335_(15331);

            // 追蹤所有生出的實體，最後一併移除。
            List<Entity> spawned = new ArrayList<>();
            // clearForGameTest resets the ticker's state, including chunk cooldowns and the last
            // spawned entity, so earlier runs cannot block this attempt.
            NaturalRespawnTicker.clearForGameTest();
            try {
                // Both real density windows must be empty before the production spawn path runs.
                AABB around = new AABB(ground).m_82377_(4.0, 3.0, 4.0);
                // The 96 × 32 × 96 cultivator box, the cultivator density cap and the wild count
                // must all be clear. Otherwise a refusal later on could come from pre-existing
                // mobs rather than from the gate under test.
                helper.m_246336_(
                        level.m_45976_(WanderingCultivatorEntity.class,
                                new AABB(ground).m_82377_(96.0, 32.0, 96.0)).isEmpty()
                                && WanderingCultivatorEntity.underNaturalDensityCap(level, ground)
                                && NaturalRespawnTicker.countWildNear(level, ground) == 0,
                        "The owned elevated surface must start with both real density windows empty");

                // The result reports whether an entity was spawned. Here chance is 1, the ground
                // is bare and the player is inside the band, so it must be true.
                boolean attempted = NaturalRespawnTicker.attemptAtColumn(level, chunk,
                        column.m_123341_(), column.m_123343_(), random, settings, players);
                // ticker 記下最後補生的那一隻，供清理與比對。
                Entity last = NaturalRespawnTicker.lastSpawnedForGameTest();
                if (last != null) {
                    spawned.add(last);
                }
                // This diagnostic text records the spawned entity's type, position and lifecycle
                // flags, and it is appended to failure messages.
                String probe = last == null ? "spawned=null"
                        : "spawned=" + last.m_6095_() + "@" + last.m_20183_().m_123344_()
                                + " removed=" + last.m_213877_()
                                + " added=" + last.isAddedToWorld() + " alive=" + last.m_6084_();
                helper.m_246336_(attempted, "機率 1、地面、玩家 40 格外：必須補生一隻；" + probe);
                List<WanderingCultivatorEntity> npcs =
                        level.m_45976_(WanderingCultivatorEntity.class, around);
                // Exactly one cultivator must appear in the small box around the ground. That
                // proves one attempt spawns one entity.
                helper.m_246336_(npcs.size() == 1,
                        "恰好補生一名散修，got " + npcs.size() + "；" + probe
                                + " ground=" + ground.m_123344_());
                WanderingCultivatorEntity npc = npcs.get(0);
                // The spawned entity is marked as a fixture so that purgeOwnedFixtures removes it
                // at the end.
                GameTestEntityIsolationHooks.markFixture(helper, npc, TAG);
                helper.m_246336_(npc == last, "找到的那一名必須就是 ticker 生出來的那一名");
                // The spawned cultivator must be alive, must report true from the persistence
                // check, and must have a non-null realm.
                helper.m_246336_(npc.m_21532_() && npc.getRealm() != null && npc.m_6084_(),
                        "補生走 NATURAL 的 finalizeSpawn：常駐、境界已隨機化");
                // The entity's y coordinate must match the heightmap ground within 1e-6, so it
                // stands on the platform and not on the original surface.
                helper.m_246336_(Math.abs(npc.m_20186_() - ground.m_123342_()) < 1.0e-6,
                        "站在高度圖給的地面上（y=" + ground.m_123342_() + "），got " + npc.m_20186_());

                // After a successful spawn, the chunk must report cooling for 24_000 ticks. The
                // next two attempts, by column and by chunk, must both be refused by this
                // cooldown.
                helper.m_246336_(NaturalRespawnTicker.chunkCoolingDownForGameTest(level, chunkPos, 24_000L),
                        "補生之後那個區塊必須進冷卻");
                helper.m_246336_(!NaturalRespawnTicker.attemptAtColumn(level, chunk,
                                column.m_123341_(), column.m_123343_(), random, settings, players),
                        "冷卻中的區塊不得再補生");
                helper.m_246336_(!NaturalRespawnTicker.attemptInChunk(level, chunkPos, random, settings, players),
                        "從 chunk 進來也一樣被冷卻擋下");

                // 密度閘：在地面旁再放三名散修，讓附近的野外族群達到上限 4。
                NaturalRespawnTicker.clearForGameTest();
                // Clearing first lifts the cooldown, so only density can refuse here. The three
                // extras stand at x + 1.5, 2.5 and 3.5 and z + 2.5. Together with the first spawn
                // they make four, which equals the cap.
                for (int i = 0; i < 3; i++) {
                    // Each extra is added to the cleanup list before it joins the world, so it is
                    // removed even if adding it or a later check fails.
                    WanderingCultivatorEntity extra = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
                    helper.m_246336_(extra != null, "密度夾具必須建得出來");
                    extra.m_7678_(ground.m_123341_() + 1.5 + i, ground.m_123342_(),
                            ground.m_123343_() + 2.5, 0.0f, 0.0f);
                    extra.m_21530_();
                    spawned.add(extra);
                    helper.m_246336_(level.m_7967_(extra), "密度夾具必須進世界");
                    GameTestEntityIsolationHooks.markFixture(helper, extra, TAG);
                }
                // The wild count near the ground must reach the cap of 4 before the refusal below
                // can be blamed on density.
                helper.m_246336_(NaturalRespawnTicker.countWildNear(level, ground) >= 4,
                        "夾具前提：96 格內野外族群 ≥ 4，got " + NaturalRespawnTicker.countWildNear(level, ground));
                helper.m_246336_(!NaturalRespawnTicker.attemptAtColumn(level, chunk,
                                column.m_123341_(), column.m_123343_(), random, settings, players),
                        "密度已達上限：不得補生");
                // The count must still be four, which shows that the refused attempt created no
                // entity.
                helper.m_246336_(level.m_45976_(WanderingCultivatorEntity.class, around).size() == 4,
                        "被密度擋下的嘗試不得留下實體");

                // 距離帶：玩家太近、太遠或沒有玩家都不生。
                NaturalRespawnTicker.Settings loose =
                        new NaturalRespawnTicker.Settings(1.0, 5, 64, 24_000L, 1.0);
                // The density cap rises to 64, and the refused density attempt set no cooldown, so
                // player distance is the only gate left. The player is 5.5 blocks away here, below
                // 32, then 300.5 blocks away, beyond 96, and then there are no players at all.
                helper.m_246336_(!NaturalRespawnTicker.attemptAtColumn(level, chunk,
                                column.m_123341_(), column.m_123343_(), random, loose,
                                List.of(new Vec3(column.m_123341_() + 5.5, ground.m_123342_(),
                                        column.m_123343_() + 0.5))),
                        "玩家 5 格內不得在他眼前補生");
                helper.m_246336_(!NaturalRespawnTicker.attemptAtColumn(level, chunk,
                                column.m_123341_(), column.m_123343_(), random, loose,
                                List.of(new Vec3(column.m_123341_() + 300.5, ground.m_123342_(),
                                        column.m_123343_() + 0.5))),
                        "沒有玩家在 96 格內不得補生");
                helper.m_246336_(!NaturalRespawnTicker.attemptAtColumn(level, chunk,
                                column.m_123341_(), column.m_123343_(), random, loose, List.of()),
                        "沒有玩家不得補生");

                // 機率 0：永不生。
                NaturalRespawnTicker.clearForGameTest();
                // With chance 0 and cooldown 0, twenty attempts through the chunk path must all
                // fail. A single roll that passed would spawn an entity.
                for (int i = 0; i < 20; i++) {
                    helper.m_246336_(!NaturalRespawnTicker.attemptInChunk(level, chunkPos, random,
                                    new NaturalRespawnTicker.Settings(0.0, 5, 64, 0L, 1.0), players),
                            "機率 0 不得補生（第 " + i + " 次）");
                }
                // The box must still hold exactly the four cultivators from earlier, so no refused
                // attempt left anything behind.
                helper.m_246336_(level.m_45976_(WanderingCultivatorEntity.class, around).size() == 4,
                        "所有被擋下的嘗試都不得留下實體");
            } finally {
                // The nested finally makes sure the ticker state is cleared and the owned fixtures
                // are purged even if removing an entity throws.
                try {
                    for (Entity entity : spawned) {
                        entity.m_146870_();
                    }
                } finally {
                    NaturalRespawnTicker.clearForGameTest();
                    GameTestEntityIsolationHooks.purgeOwnedFixtures(helper);
                }
            }
        } finally {
            // The original states are written back in insertion order, even when the spawn block
            // above failed part way through.
            for (Map.Entry<BlockPos, BlockState> entry : platformStates.entrySet()) {
                level.m_7731_(entry.getKey(), entry.getValue(), 2);
            }
        }
        // The chunks captured during setup are checked directly: each platform block must equal
        // its original state, and every heightmap type must equal its recorded height.
        for (Map.Entry<BlockPos, BlockState> entry : platformStates.entrySet()) {
            BlockPos platformPos = entry.getKey();
            LevelChunk resident = platformChunks.get(platformPos);
            helper.m_246336_(resident.m_8055_(platformPos).equals(entry.getValue()),
                    "Each temporary platform block must restore its exact original state");
            for (int i = 0; i < heightmapTypes.length; i++) {
                helper.m_246336_(resident.m_5885_(heightmapTypes[i],
                                platformPos.m_123341_() & 15, platformPos.m_123343_() & 15)
                                == originalHeights.get(platformPos)[i],
                        "Each original runtime heightmap must be restored after removing the platform");
            }
        }
        // The level's game time must still equal the value recorded at the start. Nothing here
        // waits, so all the work ran synchronously within one server tick.
        helper.m_246336_(level.m_46467_() == fixtureTick,
                "Surface setup, real spawning, checks and cleanup must remain in one synchronous server tick");
        // The counts around the original ground must match those taken before the platform was
        // built, so the elevated fixture did not disturb the real surface population.
        helper.m_246336_(level.m_45976_(WanderingCultivatorEntity.class,
                                new AABB(originalGround).m_82377_(96.0, 32.0, 96.0)).size()
                        == originalNpcCount
                        && NaturalRespawnTicker.countWildNear(level, originalGround) == originalWildCount,
                "The original ground-level population must remain untouched by this fixture");
        helper.m_177412_();
    }

    /**
     * Shows that attempting to spawn in an unloaded chunk neither spawns anything nor loads the
     * chunk.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 100)
    public static void naturalRespawnNeverLoadsAColdChunk(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos here = helper.m_177449_(new BlockPos(6, 2, 6));
        // The target chunk is 512 chunks, or 8192 blocks, away on both axes. The precondition
        // below requires it to be neither loaded nor resident.
        ChunkPos cold = new ChunkPos((here.m_123341_() >> 4) + 512, (here.m_123343_() >> 4) + 512);
        helper.m_246336_(level.m_7726_().m_7131_(cold.f_45578_, cold.f_45579_) == null
                        && !ChunkResidency.isResident(level, cold.f_45578_, cold.f_45579_),
                "夾具前提：8192 格外的區塊必須是冷的");

        // Chance 1, density cap 64 and cooldown 0 remove every gate except residency, so any spawn
        // or load in this test would show the residency gate failing.
        NaturalRespawnTicker.Settings settings = new NaturalRespawnTicker.Settings(1.0, 5, 64, 0L, 1.0);
        // 玩家在它 40 格外，機率又是 1 — 能擋下補生的只剩「駐留」這一條。
        Vec3 nearCold = new Vec3(cold.m_45604_() + 40.5, here.m_123342_(), cold.m_45605_() + 8.5);
        RandomSource random = RandomSource.m_216335_(15332);
        NaturalRespawnTicker.clearForGameTest();
        // Twenty attempts are made, each one checked to return false.
        for (int i = 0; i < 20; i++) {
            helper.m_246336_(!NaturalRespawnTicker.attemptInChunk(level, cold, random, settings,
                            List.of(nearCold)),
                    "非駐留區塊一格都不得生");
        }
        // The same precondition is checked again afterwards, so the attempts must not have loaded
        // or ticketed the chunk even as a side effect.
        helper.m_246336_(level.m_7726_().m_7131_(cold.f_45578_, cold.f_45579_) == null
                        && !ChunkResidency.isResident(level, cold.f_45578_, cold.f_45579_),
                "二十次嘗試之後那個區塊仍然不得被載入（1495 判例）");
        helper.m_177412_();
    }

    /**
     * Takes one lair through the full cycle: spawn, defeat, the wait before it is due, a save
     * round trip, reopen, a new boss, the disabled policy, and a legacy entry that is defeated but
     * has no due time.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 300)
    public static void defeatedLairReopensAfterTheRespawnDelayAndSpawnsANewBoss(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        BlockPos anchor = helper.m_177449_(new BlockPos(8, 6, 8));
        BlockPos spawnPoint = helper.m_177449_(new BlockPos(8, 2, 10));
        XuantingArenaSavedData data = XuantingArenaSavedData.get(level);
        // The key is built from the anchor chunk's cave key XORed with a per-test constant.
        // Resetting it first clears any entry left over from an earlier run.
        long key = RogueCaveKeys.caveKey(level.m_46472_(), new ChunkPos(anchor)) ^ 0x1533AL;
        data.resetForGameTest(key);
        String dimension = level.m_46472_().m_135782_().toString();
        // The policy is enabled with a 1_000-tick delay, so due times are exactly now + 1_000.
        XuantingArenaSpawnTicker.RespawnPolicy policy = new XuantingArenaSpawnTicker.RespawnPolicy(true, 1_000L);

        List<Entity> bosses = new ArrayList<>();
        try {
            helper.m_246336_(data.registerLair(key, dimension, anchor, spawnPoint, 26, 180.0f),
                    "夾具前提：巢穴登記成功");
            XuantingArenaSavedData.Entry entry = data.peek(key);
            // A fresh entry must be undefeated, and both its due time and its away start must hold
            // the Long.MIN_VALUE sentinel.
            helper.m_246336_(entry != null && !entry.defeated
                            && entry.respawnDueGameTime == Long.MIN_VALUE
                            && entry.awaySinceGameTime == Long.MIN_VALUE,
                    "新登記的巢穴沒有任何重開排程");

            // The first trySpawn for the new entry must succeed, and exactly one live boss must
            // then be found near the spawn point.
            helper.m_246336_(XuantingArenaSpawnTicker.trySpawn(level, entry, policy),
                    "第一次接近生第一頭");
            XuantingSuanniEntity first = onlyBossNear(helper, level, spawnPoint);
            bosses.add(first);
            GameTestEntityIsolationHooks.markFixture(helper, first, TAG);

            // 擊敗記帳：到期時刻在 delay 之後，現在還沒到期。
            long now = level.m_46467_();
            // A defeat at now with a delay of 1_000 sets the due time to now + 1_000, and
            // respawnDue(due, now) must still be false.
            data.markDefeated(key, "tester", now, policy.delayTicks());
            helper.m_246336_(entry.defeated
                            && entry.respawnDueGameTime == now + policy.delayTicks()
                            && !XuantingArenaSpawnTicker.respawnDue(entry.respawnDueGameTime, now),
                    "擊敗記帳＝到期時刻在 delay 之後，現在還沒到期");

            // The first boss is removed, so the checks that follow do not depend on a live old
            // boss.
            first.m_146870_();
            // Before the due time, trySpawn refuses and reopenIfDue refuses too, and the entry
            // stays defeated.
            helper.m_246336_(!XuantingArenaSpawnTicker.trySpawn(level, entry, policy),
                    "到期之前：不重開、不生");
            helper.m_246336_(!XuantingArenaSpawnTicker.reopenIfDue(level, data, entry, now, policy)
                            && entry.defeated,
                    "到期之前：不重開、不生");
            // 到期時刻必須經 SavedData 往返保留。
            XuantingArenaSavedData.Entry back = XuantingArenaSavedData.load(data.m_7176_(new CompoundTag()))
                    .peek(key);
            // The data is saved into a new CompoundTag and loaded back, and the copy must keep the
            // due time, the away sentinel and the defeated flag.
            helper.m_246336_(back != null
                            && back.respawnDueGameTime == entry.respawnDueGameTime
                            && back.awaySinceGameTime == Long.MIN_VALUE
                            && back.defeated,
                    "RespawnDue 必須經 SavedData 往返保留");

            // 到期 → 重開：整格回到「已登記、未生成」。
            data.scheduleForGameTest(key, now - 1L, Long.MIN_VALUE);
            // With the due time forced to now − 1, respawnDue must be true, and reopenIfDue must
            // reset the entry.
            helper.m_246336_(XuantingArenaSpawnTicker.respawnDue(entry.respawnDueGameTime, now)
                            && XuantingArenaSpawnTicker.reopenIfDue(level, data, entry, now, policy),
                    "到期必須重開");
            // A reopened entry returns to registered but not spawned: no boss UUID, zero
            // reanchors, the due sentinel and an empty killer.
            helper.m_246336_(!entry.defeated && !entry.spawned
                            && entry.bossUuid == null && entry.reanchors == 0
                            && entry.respawnDueGameTime == Long.MIN_VALUE
                            && entry.killer.isEmpty(),
                    "重開＝整格回到「已登記、未生成」，錨點不動");
            // 錨點、生成點與半徑都不動。
            helper.m_246336_(entry.anchor.equals(anchor) && entry.spawn.equals(spawnPoint)
                            && entry.radius == 26,
                    "重開不得動錨點");

            // After the reopen, trySpawn must produce a new boss near the same spawn point.
            helper.m_246336_(XuantingArenaSpawnTicker.trySpawn(level, entry, policy),
                    "重開之後接近就生新頭");
            XuantingSuanniEntity second = onlyBossNear(helper, level, spawnPoint);
            bosses.add(second);
            GameTestEntityIsolationHooks.markFixture(helper, second, TAG);
            // The new boss must have a different UUID, carry this lair's key as its arena cell
            // seed, and be recorded as the entry's boss.
            helper.m_246336_(!second.m_20148_().equals(first.m_20148_())
                            && second.arenaCellSeed() == key && entry.spawned
                            && second.m_20148_().equals(entry.bossUuid),
                    "新頭是另一個實體、掛回同一座巢穴的帳");

            // 開關關閉：到期也不重開、不生。
            XuantingArenaSpawnTicker.RespawnPolicy off = new XuantingArenaSpawnTicker.RespawnPolicy(false, 1_000L);
            // The lair is defeated again and its due time moved into the past, so only the
            // disabled flag in the policy can stop both the reopen and the spawn.
            data.markDefeated(key, "tester", now, policy.delayTicks());
            second.m_146870_();
            data.scheduleForGameTest(key, now - 1L, Long.MIN_VALUE);
            helper.m_246336_(!XuantingArenaSpawnTicker.reopenIfDue(level, data, entry, now, off)
                            && entry.defeated
                            && !XuantingArenaSpawnTicker.trySpawn(level, entry, off),
                    "xuantingLairRespawnEnabled=false 就回到永不重生");
            // 舊存檔：已擊敗但沒有到期時刻，補排程而不是立刻重開。
            data.scheduleForGameTest(key, Long.MIN_VALUE, Long.MIN_VALUE);
            // A defeated entry whose due time is the sentinel is given now + delay instead of
            // reopening. With delay 1_000 its due time becomes now + 1_000.
            helper.m_246336_(!XuantingArenaSpawnTicker.reopenIfDue(level, data, entry, now, policy)
                            && entry.defeated
                            && entry.respawnDueGameTime == now + policy.delayTicks(),
                    "舊存檔的已擊敗巢穴：補排程而不是立刻重開");
        } finally {
            // The bosses are removed and the lair entry reset even if an assertion above failed.
            for (Entity boss : bosses) {
                boss.m_146870_();
            }
            data.resetForGameTest(key);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
        helper.m_177412_();
    }

    /**
     * Covers the away rule. A boss at home clears any stale away start. A boss past the away line
     * first records the tick it left, and once the delay has passed it is replaced by a new boss,
     * while the old one stays alive but no longer belongs to the lair.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 300)
    public static void aLairBossAwayForTheDelayVacatesTheLairAndANewOneSpawns(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        XuantingArenaSavedData data = XuantingArenaSavedData.get(level);
        String dimension = level.m_46472_().m_135782_().toString();
        XuantingArenaSpawnTicker.RespawnPolicy policy = new XuantingArenaSpawnTicker.RespawnPolicy(true, 1_000L);

        // 兩座穴：A 的 BOSS 留在家，B 的錨點離生成點 30 格，BOSS 一生成就在離家線外。
        BlockPos spawnA = helper.m_177449_(new BlockPos(2, 2, 2));
        // Lair A's anchor is two blocks above its spawn point, so its boss begins well inside the
        // away line.
        BlockPos anchorA = spawnA.m_6630_(2);
        BlockPos spawnB = helper.m_177449_(new BlockPos(10, 2, 10));
        BlockPos anchorB = spawnB.m_122030_(30).m_6630_(2);
        // Each lair uses its own XOR constant, so the two fixture keys differ from each other.
        long keyA = RogueCaveKeys.caveKey(level.m_46472_(), new ChunkPos(anchorA)) ^ 0x1533BL;
        long keyB = RogueCaveKeys.caveKey(level.m_46472_(), new ChunkPos(anchorB)) ^ 0x1533CL;
        data.resetForGameTest(keyA);
        data.resetForGameTest(keyB);

        List<Entity> bosses = new ArrayList<>();
        try {
            // The away radius is twice the tether radius plus 16: radius 4 gives 24 and radius 26
            // gives 68.
            helper.m_246336_(XuantingArenaSpawnTicker.awayRadius(4) == 24.0
                            && XuantingArenaSpawnTicker.awayRadius(26) == 68.0,
                    "離家線＝拴繩半徑兩倍再加 16");
            // Both lairs use radius 4, so the away line sits at 24 blocks from each anchor.
            helper.m_246336_(data.registerLair(keyA, dimension, anchorA, spawnA, 4, 0.0f)
                            && data.registerLair(keyB, dimension, anchorB, spawnB, 4, 0.0f),
                    "夾具前提：兩座巢穴登記成功");
            XuantingArenaSavedData.Entry a = data.peek(keyA);
            XuantingArenaSavedData.Entry b = data.peek(keyB);
            helper.m_246336_(XuantingArenaSpawnTicker.trySpawn(level, a, policy), "A 生第一頭");
            XuantingSuanniEntity homeBoss = onlyBossNear(helper, level, spawnA);
            bosses.add(homeBoss);
            GameTestEntityIsolationHooks.markFixture(helper, homeBoss, TAG);

            // A 的 BOSS 在家：舊的離家起點被清掉，帳不動、不生第二頭。
            long now = level.m_46467_();
            // A's away start is set 5_000 ticks in the past while its boss stays home. trySpawn
            // must reset the start to the sentinel instead of treating the boss as away.
            data.scheduleForGameTest(keyA, Long.MIN_VALUE, now - 5_000L);
            helper.m_246336_(!XuantingArenaSpawnTicker.trySpawn(level, a, policy)
                            && a.awaySinceGameTime == Long.MIN_VALUE && a.spawned
                            && !a.defeated && homeBoss.arenaCellSeed() == keyA && homeBoss.m_6084_(),
                    "在家的 BOSS：離家起點歸零、帳不動、不生第二頭");
            helper.m_246336_(XuantingArenaSpawnTicker.trySpawn(level, b, policy), "B 生第一頭");
            XuantingSuanniEntity awayBoss = onlyBossNear(helper, level, spawnB);
            bosses.add(awayBoss);
            GameTestEntityIsolationHooks.markFixture(helper, awayBoss, TAG);

            // The distance is measured from the centre of the anchor block, hence the +0.5. Since
            // the boss spawns about 30 blocks from anchor B, dx² + dz² is well above 24² = 576.
            double dx = awayBoss.m_20185_() - (anchorB.m_123341_() + 0.5);
            double dz = awayBoss.m_20189_() - (anchorB.m_123343_() + 0.5);
            helper.m_246336_(dx * dx + dz * dz > 24.0 * 24.0, "夾具前提：B 的 BOSS 真的在離家線外");
            // The first call after the boss crosses the line only records now as the away start
            // and spawns nothing.
            helper.m_246336_(!XuantingArenaSpawnTicker.trySpawn(level, b, policy)
                            && b.awaySinceGameTime == now && b.spawned
                            && awayBoss.arenaCellSeed() == keyB,
                    "剛越線：只記離家起點，帳與舊頭都不動");
            // A second call within the delay must keep the earlier start rather than resetting it
            // to the current tick.
            helper.m_246336_(!XuantingArenaSpawnTicker.trySpawn(level, b, policy)
                            && b.awaySinceGameTime == now,
                    "延遲未滿：起點不重算、不生");

            // 離家滿延遲：生新頭，舊頭解除帳號。
            data.scheduleForGameTest(keyB, Long.MIN_VALUE, now - policy.delayTicks());
            // With the away start set to now − 1_000, the full delay has passed, so trySpawn must
            // spawn a replacement.
            helper.m_246336_(XuantingArenaSpawnTicker.trySpawn(level, b, policy),
                    "離家滿延遲必須生新頭");
            // 舊頭與新頭都在生成點附近。
            List<XuantingSuanniEntity> nearB = level.m_6443_(
                    XuantingSuanniEntity.class,
                    new AABB(spawnB).m_82377_(NEAR_SCAN, 4.0, NEAR_SCAN),
                    em -> em.m_6084_());
            // Both bosses stand near spawn B, so the scan must find exactly two live ones.
            helper.m_246336_(nearB.size() == 2,
                    "生成點附近現在有舊頭與新頭兩隻，got " + nearB.size());
            // The replacement is whichever of the two has a UUID different from the old boss's.
            XuantingSuanniEntity replacement = nearB.get(0).m_20148_().equals(awayBoss.m_20148_())
                    ? nearB.get(1) : nearB.get(0);
            bosses.add(replacement);
            GameTestEntityIsolationHooks.markFixture(helper, replacement, TAG);
            // The old boss must still be alive, but its arena cell seed must now be 0, so its
            // later death is no longer linked to lair B.
            helper.m_246336_(awayBoss.m_6084_() && awayBoss.arenaCellSeed() == 0L,
                    "舊頭活著但被解除帳號（之後死掉不記到 B）");
            // After replacement, B is spawned and not defeated, is bound to the new boss's UUID,
            // and has both its away start and its reanchor count reset.
            helper.m_246336_(b.spawned && !b.defeated
                            && replacement.m_20148_().equals(b.bossUuid)
                            && replacement.arenaCellSeed() == keyB
                            && b.awaySinceGameTime == Long.MIN_VALUE && b.reanchors == 0,
                    "新頭掛回 B 的帳、離家起點歸零、重錨額度歸零");
            // Exactly one entry for keyB must be listed in this dimension, so replacement updates
            // the existing entry in place.
            helper.m_246336_(data.lairsIn(dimension).stream().filter(e -> e.key == keyB).count() == 1L,
                    "重開不得產生第二筆帳");
            // 只有現任的死亡能記成擊敗。
            helper.m_246336_(!data.markDefeatedIfCurrent(keyB, awayBoss.m_20148_(),
                            "tester", now, policy.delayTicks())
                            && !b.defeated && b.spawned && replacement.m_20148_().equals(b.bossUuid),
                    "非現任的狻猊死亡不得記成擊敗");
            // 現任死亡：照常記擊敗並排程重開。
            helper.m_246336_(data.markDefeatedIfCurrent(keyB, replacement.m_20148_(),
                            "tester", now, policy.delayTicks())
                            && b.defeated && b.respawnDueGameTime == now + policy.delayTicks(),
                    "現任的死亡照常記帳並排程重開（r2：四參數版讀的是 config 的 72,000，不是 policy 的 1,000），實得 due="
                            + b.respawnDueGameTime + " now=" + now);
        } finally {
            // The bosses are removed and both lair entries reset even if an assertion above
            // failed.
            for (Entity boss : bosses) {
                boss.m_146870_();
            }
            data.resetForGameTest(keyA);
            data.resetForGameTest(keyB);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
        helper.m_177412_();
    }

    /** 在測試格 x、z 1～11 鋪一層草地，上方清出三格空氣。 */
    private static void floor(GameTestHelper helper) {
        // The floor covers relative x and z from 1 to 11, which includes every position the tests
        // use: (6, 2, 6), (8, 2, 10), (2, 2, 2) and (10, 2, 10).
        for (int x = 1; x <= 11; x++) {
            for (int z = 1; z <= 11; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_50440_);
                helper.m_177245_(new BlockPos(x, 2, z), Blocks.f_50016_);
                helper.m_177245_(new BlockPos(x, 3, z), Blocks.f_50016_);
                helper.m_177245_(new BlockPos(x, 4, z), Blocks.f_50016_);
            }
        }
    }

    /**
     * 只認生成點鄰近（NEAR_SCAN）範圍內唯一活著的狻猊。
     */
    private static XuantingSuanniEntity onlyBossNear(GameTestHelper helper, ServerLevel level, BlockPos spawnPoint) {
        // Only live bosses within ±NEAR_SCAN horizontally and ±4 vertically of the spawn point are
        // counted. Exactly one is expected, and the failure message lists the positions of all
        // bosses found.
        List<XuantingSuanniEntity> bosses = level.m_6443_(
                XuantingSuanniEntity.class,
                new AABB(spawnPoint).m_82377_(NEAR_SCAN, 4.0, NEAR_SCAN),
                em -> em.m_6084_());
        helper.m_246336_(bosses.size() == 1,
                "生成點 " + spawnPoint + " 半徑 " + NEAR_SCAN + " 內恰好一頭狻猊，got "
                        + bosses.size() + " " + bosses.stream().map(b -> b.m_20183_().m_123344_()).toList());
        return bosses.get(0);
    }

    /**
     * Holds MobSpawnType.NATURAL, the spawn type that the message on the first spawn check expects
     * the ticker's finalizeSpawn call to use.
     */
    private static final MobSpawnType RESPAWN_SPAWN_TYPE = MobSpawnType.NATURAL;
}
