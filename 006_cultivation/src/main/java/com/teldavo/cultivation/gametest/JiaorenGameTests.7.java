/*
 * Runs two in-world game tests for the jiaoren spawn rules. The first builds a water column two
 * blocks below sea level and rewrites the one biome cell that the level's biome lookup picks for
 * that block. It then drives JiaorenSpawnRules through the depth band, water column, seeded roll
 * and biome gates, counting how often the structure probe supplier is called. The changed biome
 * cell and every placed block are put back in a finally block. The second feeds
 * nearPreferredStructure lambda chunk lookups to check that each chunk is asked once, that null
 * chunks are skipped and that a shipwreck reference is found.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.entity.JiaorenAquaticRules;
import com.teldavo.cultivation.entity.JiaorenSpawnRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class JiaorenGameTests {

    /**
     * 海平面下兩格的水柱：把被 biome zoom 選中的唯一 biome quart 改成海洋後，驗證深度帶、水柱判定與
     * {@code check} 的三段擲點；再換成河流與平原驗證 biome 閘。結束前還原 biome quart 與放下的方塊。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void jiaorenSpawnAcceptsASeaLevelWaterColumnAndProbesOnlyInTheNarrowBand(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // For example, with sea at 63 the column sits at y 61, its head at 62 and outOfBand at 63.
        // This puts the first two inside the band [sea−24, sea−1] and the third just above it.
        int sea = level.m_5736_();
        BlockPos column = helper.m_177449_(new BlockPos(7, 2, 7)).m_175288_(sea - 2);
        BlockPos head = column.m_7494_();
        BlockPos outOfBand = column.m_175288_(sea);

        // ocean 用於正向覆蓋；plains 用於非海河的負向檢查。
        Registry<Biome> biomeRegistry = level.m_9598_().m_175515_(Registries.f_256952_);
        Holder<Biome> ocean = biomeRegistry.m_246971_(Biomes.f_48174_);
        Holder<Biome> plains = biomeRegistry.m_246971_(Biomes.f_48202_);
        // 記下 biome zoom 對這一格實際選中的 quart 與被查詢次數
        int[] selectedQuart = new int[4];
        // The lambda records the quart coordinates it is asked for and counts calls, answering
        // ocean each time. Querying the column through it shows which single cell the real lookup
        // would read, so only that cell needs rewriting.
        level.m_7062_().m_186687_(
                        (qx, qy, qz) -> {
                            selectedQuart[0] = qx;
                            selectedQuart[1] = qy;
                            selectedQuart[2] = qz;
                            selectedQuart[3]++;
                            return ocean;
                        })
                .m_204214_(column);
        // More than one call would mean the column's biome blends several cells, and rewriting
        // just one could not control the result.
        helper.m_246336_(selectedQuart[3] == 1,
                "\u593e\u5177\u524d\u63d0\uff1a\u539f\u7248 biome zoom \u5fc5\u9808\u7cbe\u78ba\u9078\u4e2d\u4e00\u500b quart");
        // A quart covers four blocks per axis, which is why the bounds check below adds 3 to the
        // origin.
        BlockPos quartOrigin = new BlockPos(
                QuartPos.m_175402_(selectedQuart[0]),
                QuartPos.m_175402_(selectedQuart[1]),
                QuartPos.m_175402_(selectedQuart[2]));
        BlockPos cellFirst = helper.m_177449_(BlockPos.f_121853_);
        BlockPos cellLast = helper.m_177449_(new BlockPos(31, 0, 31));
        // Min and max keep the check independent of which test-cell corner maps to the smaller
        // absolute coordinate. This ensures the whole 4×4 footprint stays inside this test's own
        // 32×32 area and does not touch neighbours.
        helper.m_246336_(quartOrigin.m_123341_() >= Math.min(cellFirst.m_123341_(), cellLast.m_123341_())
                        && quartOrigin.m_123341_() + 3 <= Math.max(cellFirst.m_123341_(), cellLast.m_123341_())
                        && quartOrigin.m_123343_() >= Math.min(cellFirst.m_123343_(), cellLast.m_123343_())
                        && quartOrigin.m_123343_() + 3 <= Math.max(cellFirst.m_123343_(), cellLast.m_123343_()),
                "\u593e\u5177\u524d\u63d0\uff1a\u552f\u4e00 biome quart \u7684\u5168\u90e8 x/z \u5fc5\u9808\u7559\u5728\u81ea\u6709 32\u00d732 \u683c\u5167\uff0cquart="
                        + quartOrigin);
        // Shifting by 4 turns block coordinates into chunk coordinates; for example, x 35 gives
        // chunk 2 and x −1 gives chunk −1.
        LevelChunk biomeChunk = level.m_7726_().m_7131_(
                quartOrigin.m_123341_() >> 4, quartOrigin.m_123343_() >> 4);
        // The null check means the chunk must already be resident, and the height check keeps the
        // section lookup below valid.
        helper.m_246336_(biomeChunk != null && !level.m_151570_(quartOrigin),
                "\u593e\u5177\u524d\u63d0\uff1abiome quart \u5fc5\u9808\u5df2\u99d0\u7559\u4e14\u5728\u4e16\u754c\u9ad8\u5ea6\u5167\uff0c\u4e0d\u53ef\u52a0\u7968\u6216\u8f09\u5165\u51b7\u5340\u584a");

        // 只改被選中的那一個 biome quart，結束時以同一入口還原
        PalettedContainer<Holder<Biome>> biomes = (PalettedContainer<Holder<Biome>>)
                biomeChunk.m_183278_(biomeChunk.m_151564_(quartOrigin.m_123342_())).m_187996_();
        // Local indices inside the section's container, reused for the write, every later rewrite
        // and the final restore.
        int bx = QuartPos.m_198376_(selectedQuart[0]);
        int by = QuartPos.m_198376_(selectedQuart[1]);
        int bz = QuartPos.m_198376_(selectedQuart[2]);
        Holder<Biome> originalBiome = biomes.m_63087_(bx, by, bz);
        // The finally block restores the biome cell and blocks even when an assertion throws
        // partway through.
        try {
            biomes.m_156470_(bx, by, bz, ocean);

            // Confirms that the level's own biome lookup, not just the recording lambda, now sees
            // the ocean tag at the column.
            helper.m_246336_(level.m_204166_(column).m_203656_(BiomeTags.f_207603_),
                    "\u593e\u5177\u524d\u63d0\uff1a\u771f getBiome \u5fc5\u9808\u8b80\u5230\u6d77\u6d0b\uff1b\u539f quart="
                            + originalBiome + " column=" + column + " quart=" + quartOrigin);
            level.m_7731_(column, Blocks.f_49990_.m_49966_(), 3);
            level.m_7731_(head, Blocks.f_49990_.m_49966_(), 3);

            helper.m_246336_(JiaorenAquaticRules.isInDepthBand(column.m_123342_(), sea)
                            && JiaorenSpawnRules.resident(level, column),
                    "\u593e\u5177\u524d\u63d0\uff1a\u9019\u4e00\u683c\u5fc5\u9808\u843d\u5728\u6df1\u5ea6\u5e36\u5167\u800c\u4e14\u662f\u99d0\u7559\u7684\uff0cy="
                            + column.m_123342_() + " sea=" + sea);
            helper.m_246336_(JiaorenSpawnRules.isInWaterColumn(level, column),
                    "\u8173\u982d\u7686\u6c34\u7684\u6d77\u5e73\u9762\u6c34\u67f1\u5fc5\u9808\u662f\u5408\u6cd5\u751f\u6210\u9ede\uff08\u672c\u6279\u552f\u4e00\u7684\u6b63\u5411\u8986\u84cb\uff09");
            // With the head no longer water the column must fail. Water is put back at once so the
            // later check calls see a full column again.
            level.m_7731_(head, Blocks.f_50016_.m_49966_(), 3);
            helper.m_246336_(!JiaorenSpawnRules.isInWaterColumn(level, column),
                    "\u982d\u9802\u4e0d\u662f\u6c34\u5c31\u4e0d\u7b97\u6c34\u67f1\uff08\u534a\u8eab\u9732\u51fa\u6c34\u9762\uff1d\u4e00\u51fa\u751f\u5c31\u64f1\u6dfa\uff09");
            level.m_7731_(head, Blocks.f_49990_.m_49966_(), 3);

            level.m_7731_(outOfBand, Blocks.f_49990_.m_49966_(), 3);
            level.m_7731_(outOfBand.m_7494_(), Blocks.f_49990_.m_49966_(), 3);
            // outOfBand has water at feet and head, so only its height can make it fail.
            helper.m_246336_(!JiaorenSpawnRules.isInWaterColumn(level, outOfBand),
                    "\u6d77\u5e73\u9762\u90a3\u4e00\u683c\u5df2\u7d93\u51fa\u5e36\uff08\u5e36\u662f [sea\u221224, sea\u22121]\uff09\uff0c\u6c34\u518d\u6eff\u4e5f\u4e0d\u7b97");

            // 掃出首次擲點落在 [0, 0.12)、[0.12, 0.35)、[0.35, 1) 三段的種子各一顆
            Long low = null;
            Long inBand = null;
            Long high = null;
            // Scans at most 4096 candidates and stops as soon as each of the three ranges has a
            // seed. Candidate 0 gives seed 0, and each later candidate is scaled by a fixed
            // multiplier to spread the seeds.
            for (long candidate = 0L; candidate < 4096L && (low == null || inBand == null || high == null); candidate++) {
                long seed = candidate * 0x9E3779B97F4A7C15L;
                // Each check call below gets a fresh generator built from one of these seeds, so
                // the first value the scan saw is replayed instead of a shared generator drifting
                // between calls.
                double roll = RandomSource.m_216335_(seed).m_188500_();
                if (roll < 0.12) {
                    if (low == null) {
                        low = seed;
                    }
                } else if (roll < 0.35) {
                    if (inBand == null) {
                        inBand = seed;
                    }
                } else if (high == null) {
                    high = seed;
                }
            }
            helper.m_246336_(low != null && inBand != null && high != null,
                    "\u593e\u5177\u524d\u63d0\uff1a\u4e09\u6bb5\u64f2\u9ede\u5404\u8981\u6383\u5f97\u5230\u4e00\u9846\u7a2e\u5b50");

            // 結構探針替身：計數被呼叫的次數，分別回報沒有／有廢墟
            java.util.concurrent.atomic.AtomicInteger probes = new java.util.concurrent.atomic.AtomicInteger();
            BooleanSupplier noRuin = () -> {
                probes.incrementAndGet();
                return false;
            };
            BooleanSupplier ruin = () -> {
                probes.incrementAndGet();
                return true;
            };

            // A roll below 0.12 on a resident water column must pass without the structure probe
            // ever running. This proves the cheap gates come before the probe.
            helper.m_246336_(JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(low), noRuin),
                    "\u64f2\u9ede\u5728\u57fa\u790e\u6a5f\u7387\u5167\uff0b\u99d0\u7559\uff0b\u8173\u982d\u7686\u6c34\uff1d\u5fc5\u9808\u653e\u884c\uff08check \u7684\u6b63\u5411\u8def\u5f91\uff09");
            helper.m_246336_(probes.get() == 0,
                    "\u57fa\u790e\u6a5f\u7387\u5167\u9023\u67e5\u90fd\u4e0d\u8a72\u67e5\u7d50\u69cb\uff08\u4fbf\u5b9c\u7684\u9598\u5728\u524d\uff0c1495\uff09\uff0c\u5be6\u5f97 "
                            + probes.get());

            probes.set(0);
            // A roll in [0.12, 0.35) with no ruin must be rejected after exactly one probe.
            helper.m_246336_(!JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(inBand), noRuin),
                    "[12%,35%) \u7684\u7a84\u5e36\u88e1\u6c92\u6709\u5ee2\u589f\uff1d\u4e0d\u653e\u884c");
            helper.m_246336_(probes.get() == 1,
                    "\u7a84\u5e36\u88e1\u5fc5\u9808\u6070\u597d\u67e5\u4e00\u6b21\u7d50\u69cb\uff0c\u5be6\u5f97 "
                            + probes.get());

            probes.set(0);
            // The same roll with a ruin passes, showing a nearby ruin can only raise the chance.
            // The probe count is reset but not checked here.
            helper.m_246336_(JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(inBand), ruin),
                    "\u7a84\u5e36\u88e1\u547d\u4e2d\u5ee2\u589f\uff1d\u653e\u884c\uff08\u5ee2\u589f\u53ea\u80fd\u628a\u6a5f\u7387\u5f80\u4e0a\u63d0\uff09");
            probes.set(0);
            // A roll of 0.35 or more is rejected even with a ruin, and the probe must not be
            // called at all.
            helper.m_246336_(!JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(high), ruin),
                    "\u7a84\u5e36\u4e4b\u4e0a\uff1d\u9023\u5ee2\u589f\u90fd\u6551\u4e0d\u4e86");
            helper.m_246336_(probes.get() == 0,
                    "\u7a84\u5e36\u4e4b\u4e0a\u9023\u67e5\u90fd\u4e0d\u8a72\u67e5\uff08\u67e5\u4e86\u4e5f\u4e0d\u653e\u884c\uff09\uff0c\u5be6\u5f97 "
                            + probes.get());

            // 不帶探針的正式簽章在同一顆種子上必須給出相同答案
            helper.m_246336_(JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(low)),
                    "\u6b63\u5f0f\u7c3d\u7ae0\u5728\u540c\u4e00\u9846\u7a2e\u5b50\u4e0a\u5fc5\u9808\u540c\u7b54\u6848");

            // Rewrites the same cell to river; the same wet column and winning roll must still be
            // accepted as native water.
            biomes.m_156470_(bx, by, bz, biomeRegistry.m_246971_(Biomes.f_48208_));
            helper.m_246336_(JiaorenSpawnRules.isNativeWater(level, column)
                            && JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(low)),
                    "D275 same wet column and winning roll must accept river");

            // 只把群系換成平原，駐留與水柱仍成立，check 必須在結構探針之前拒絕
            biomes.m_156470_(bx, by, bz, plains);
            // Guards the negative case: residency and the water column must still hold, or a
            // rejection would prove nothing about the biome gate.
            helper.m_246336_(!level.m_204166_(column).m_203656_(BiomeTags.f_207603_)
                            && JiaorenSpawnRules.resident(level, column) && JiaorenSpawnRules.isInWaterColumn(level, column),
                    "\u8ca0\u5411\u593e\u5177\u524d\u63d0\uff1a\u50c5\u7fa4\u7cfb\u8b8a\u70ba\u5e73\u539f\uff0c\u99d0\u7559\u8207\u5408\u6cd5\u6c34\u67f1\u5fc5\u9808\u4ecd\u6210\u7acb");
            probes.set(0);
            helper.m_246336_(!JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(low), ruin),
                    "\u975e\u6d77\u6cb3\u5373\u4f7f\u6c34\u67f1\u3001\u57fa\u790e\u64f2\u9ede\u8207\u5ee2\u589f\u90fd\u6210\u7acb\u4ecd\u5fc5\u9808\u62d2\u7d55");
            // Zero probes shows the biome gate rejects before any structure lookup.
            helper.m_246336_(probes.get() == 0,
                    "\u975e\u6d77\u6cb3\u5fc5\u9808\u5728\u7d50\u69cb\u63a2\u91dd\u4e4b\u524d\u62d2\u7d55\uff0c\u5be6\u5f97 "
                            + probes.get());
            helper.m_246336_(!JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level, MobSpawnType.NATURAL,
                            column, RandomSource.m_216335_(low)),
                    "\u6b63\u5f0f\u7c3d\u7ae0\u540c\u6a23\u62d2\u7d55\u975e\u6d77\u6cb3\u6c34\u67f1");
        } finally {
            // Writes back the exact holder read before the try, then resets the four touched
            // positions to the non-water state.
            biomes.m_156470_(bx, by, bz, originalBiome);
            level.m_7731_(column, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(head, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(outOfBand, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(outOfBand.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        }
        // Checks both the raw container value and the level's biome lookup against the saved
        // holder. This makes sure no other cell or cached answer was left changed.
        helper.m_246336_(biomes.m_63087_(bx, by, bz) == originalBiome
                        && level.m_204166_(column).equals(originalBiome),
                "\u7d50\u675f\u524d\u552f\u4e00 biome quart \u8207\u771f getBiome \u5fc5\u9808\u7cbe\u78ba\u9084\u539f\u539f\u503c");

        // Reached only if every assertion above passed.
        helper.m_177412_();
    }

    /**
     * 廢墟探針：查表回傳 null 的冷區塊一律跳過，每個區塊只查一次；駐留區塊上的沉船引用必須命中。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177042_ = 200)
    public static void jiaorenRuinProbeVisitsResidentChunksOnceAndNeverLoadsOne(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The structure registry is passed through so the probe and the shared reference check
        // resolve the same entries.
        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);

        int radius = 6;
        // The count assumes a square scan of radius 6 chunks around the origin chunk: 13 × 13 =
        // 169 lookups.
        int expectedLookups = (2 * radius + 1) * (2 * radius + 1);
        Set<ChunkPos> visited = new HashSet<>();
        // The origin uses negative coordinates, so in block terms −1 and −17 fall in chunks −1 and
        // −2. The callback fails the test if any chunk position is asked twice.
        boolean found = JiaorenSpawnRules.nearPreferredStructure(registry, new BlockPos(-1, 64, -17), (x, z) -> {
            helper.m_246336_(visited.add(new ChunkPos(x, z)),
                    "\u6bcf\u500b\u5340\u584a\u53ea\u80fd\u554f\u4e00\u6b21");
            // Returning null for every chunk means none can be read, so the probe must finish
            // without a hit after visiting all 169.
            return null; // 冷區塊
        });
        // Both conditions matter: no hit from null chunks, and the exact count proves no chunk was
        // skipped or repeated.
        helper.m_246336_(!found && visited.size() == expectedLookups,
                "\u51b7\u5340\u584a\u4e00\u5f8b\u8df3\u904e\uff0c\u5171 " + expectedLookups
                        + " \u6b21\u96dc\u6e4a\u67e5\u8868\uff0c\u5be6\u5f97 " + visited.size());

        // 兩個乾淨區塊：只有其中一個帶沉船引用
        ResourceLocation shipwreck = new ResourceLocation("minecraft", "shipwreck");
        Structure structure = registry.m_7745_(shipwreck);
        helper.m_246336_(structure != null,
                "\u593e\u5177\u524d\u63d0\uff1a\u539f\u7248\u6c89\u8239\u5fc5\u9808\u5728 registry \u88e1");
        // Both chunks are built directly and never placed in the world, so they exist only for
        // these lookups.
        LevelChunk empty = new LevelChunk(level, new ChunkPos(0, 0));
        LevelChunk ruinChunk = new LevelChunk(level, new ChunkPos(1, 1));
        // Only ruinChunk gets a shipwreck reference, keyed by a packed chunk position, so any hit
        // must come from it.
        ruinChunk.m_213843_(structure, ChunkPos.m_45589_(1024, 1024));
        // The lambda answers ruinChunk only at (1, 1) and the empty chunk everywhere else.
        BiFunction<Integer, Integer, ChunkAccess> resident =
                (x, z) -> (x == 1 && z == 1) ? ruinChunk : empty;
        // The origin block 15, 15 lies in chunk (0, 0), so chunk (1, 1) is inside the radius and
        // must be found.
        helper.m_246336_(JiaorenSpawnRules.nearPreferredStructure(registry, new BlockPos(15, 64, 15), resident),
                "\u99d0\u7559\u5340\u584a\u4e0a\u7684\u6c89\u8239\u5fc5\u9808\u7b97\u6578\uff08\u5ee2\u589f\u52a0\u6210\uff09");
        // Calls the shared check directly on the empty chunk, which has no references and must not
        // match.
        helper.m_246336_(!WanderingCultivatorEntity.chunkReferencesPreferredStructure(
                        registry, empty, JiaorenSpawnRules.PREFERRED_STRUCTURES),
                "\u7a7a\u7684 reference map \u4e0d\u5f97\u547d\u4e2d");
        // The shared helper on WanderingCultivatorEntity must recognise the jiaoren preferred
        // structure set when given ruinChunk.
        helper.m_246336_(WanderingCultivatorEntity.chunkReferencesPreferredStructure(
                        registry, ruinChunk, JiaorenSpawnRules.PREFERRED_STRUCTURES),
                "\u5171\u7528\u7684\u67e5\u8868\u591a\u8f09\u5fc5\u9808\u8a8d\u5f97\u672c\u6279\u7684 tag");

        // Marks the test passed once both the null-skipping and the hit cases hold.
        helper.m_177412_();
    }

}
