/*
 * Game tests for the preferred-structure spawn scan in WanderingCultivatorEntity, using a
 * resident-chunk lookup function that the test supplies. One test builds a real small ruin
 * reference inside a single chunk next to the spawn and shows that the 25-point coarse grid misses
 * it while the production scan finds it. The other counts the lookups the scan makes when every
 * chunk is cold and checks that it covers the full 13-by-13 block of chunks around the spawn
 * chunk, with no repeats.
 */
package com.teldavo.cultivation.entity.npc;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * A coarse five-by-five sampling grid can miss a ruin that lies fully in an
 * adjacent chunk. The preferred spawn scan must therefore visit every chunk
 * within a radius of six chunks, each exactly once.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RuinSpawnSamplingGameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "rogueCaveBatch";

    private RuinSpawnSamplingGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH)
    public static void nearbySmallRuinBetweenOldCoarseSamplesStillBiasesSpawns(GameTestHelper helper) {
        Registry<Structure> structures = helper.m_177100_().m_9598_().m_175515_(Registries.f_256944_);
        ResourceLocation id = new ResourceLocation("teldavo_cultivation", "s_chisha_duanjie");
        StructureTemplate template = helper.m_177100_().m_215082_().m_230359_(id);
        // The bounding-box numbers below depend on this exact template size, so a reshaped ruin
        // template would break the chunk-placement argument.
        helper.m_246336_(template.m_163801_().m_123341_() == 15
                && template.m_163801_().m_123343_() == 13,
                "the regression must use the real 15 by 13 small ruin");

        // With this placement the whole template lies in adjacent chunk (1,1).
        BoundingBox bbox = template.m_74598_(new BlockPos(17, 0, 18), Rotation.NONE,
                new BlockPos(7, 0, 6), Mirror.NONE);
        // Placed at (17,0,18) without rotation, the 15-by-13 template spans x 17..31 and z 18..30,
        // entirely inside chunk (1,1), which covers blocks 16..31. Its nearest corner (17,18) is 2
        // and 3 blocks from (15,15), hence sqrt(13).
        helper.m_246336_(bbox.m_162395_() == 17 && bbox.m_162399_() == 31
                        && bbox.m_162398_() == 18 && bbox.m_162401_() == 30,
                "the entire ruin lies in adjacent chunk (1,1), only sqrt(13) blocks from (15,15)");

        LevelChunk empty = new LevelChunk(helper.m_177100_(), new ChunkPos(0, 0));
        LevelChunk ruinChunk = new LevelChunk(helper.m_177100_(), new ChunkPos(1, 1));
        // Only the ruin chunk holds a reference to the structure; every other coordinate maps to
        // the shared empty chunk.
        ruinChunk.m_213843_(structures.m_7745_(id), ChunkPos.m_45589_(1024, 1024));
        BiFunction<Integer, Integer, ChunkAccess> resident =
                (chunkX, chunkZ) -> chunkX == 1 && chunkZ == 1 ? ruinChunk : empty;
        BlockPos spawn = new BlockPos(15, 64, 15);

        // The old coarse grid: none of its 25 samples lands in the ruin chunk.
        for (int dx = -96; dx <= 96; dx += 48) {
            for (int dz = -96; dz <= 96; dz += 48) {
                helper.m_246336_(!WanderingCultivatorEntity.chunkReferencesPreferredStructure(structures,
                        resident.apply((spawn.m_123341_() + dx) >> 4, (spawn.m_123343_() + dz) >> 4)),
                        "all 25 old coarse samples miss the fully resident adjacent ruin");
            }
        }
        // The radius-six scan includes chunk (1,1) next to spawn chunk (0,0), so it sees the
        // reference.
        helper.m_246336_(WanderingCultivatorEntity.isNearPreferredSpawnStructure(
                structures, spawn, resident),
                "the production scan must visit adjacent chunk (1,1) and grant the structure bonus");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH)
    public static void preferredSpawnScanVisitsEveryChunkOnceAndSkipsColdChunks(GameTestHelper helper) {
        Registry<Structure> structures = helper.m_177100_().m_9598_().m_175515_(Registries.f_256944_);
        Set<ChunkPos> visited = new HashSet<>();
        // Returning null for every chunk makes all of them cold. The assertion inside the lambda
        // fails on any coordinate probed twice.
        boolean found = WanderingCultivatorEntity.isNearPreferredSpawnStructure(
                structures, new BlockPos(-1, 64, -17),
                (chunkX, chunkZ) -> {
                    helper.m_246336_(visited.add(new ChunkPos(chunkX, chunkZ)),
                            "each chunk is probed only once");
                    return null;
                });
        // Spawn (−1,−17) lies in chunk (−1,−2). Six chunks either way gives 13 by 13, which is 169
        // probes, and with no resident chunk nothing is found.
        helper.m_246336_(!found && visited.size() == 169,
                "all cold chunks are skipped in 169 lookups");
        // The ranges are −1 ± 6 in x and −2 ± 6 in z.
        for (int x = -7; x <= 5; ++x) {
            for (int z = -8; z <= 4; ++z) {
                helper.m_246336_(visited.contains(new ChunkPos(x, z)),
                        "no chunk in radius six may be omitted");
            }
        }
        helper.m_177412_();
    }
}
