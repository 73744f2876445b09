package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Production-path guard for the spirit vein's supply scan.
 *
 * <p>The core must pick the alchemy core with the <em>lowest</em> qi, never a full one,
 * resolve ties in scan order, and reach targets in neighbouring chunk columns while
 * staying inside its sphere.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpiritVeinSupplyGameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";

    private SpiritVeinSupplyGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void supplyPrefersLowestQiAndKeepsScanOrderOnTies(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos core = helper.m_177449_(new BlockPos(3, 2, 3));
        // Two targets around the core: the east/south tie below proves the scan-order tie break.
        BlockPos east = core.m_7918_(4, 0, -2);
        BlockPos south = core.m_7918_(-3, 0, 5);
        // A target above the core, kept full so it is never chosen.
        BlockPos above = core.m_7918_(0, 5, 0);

        List<BlockPos> placed = new ArrayList<>();
        List<long[]> forced = new ArrayList<>();
        // All four chunks must be loaded before any block is placed. The try/finally inside the
        // body cleans up and unforces even when an assertion throws.
        whenResident(helper, level, List.of(core, east, south, above), forced, () -> {
            try {
                place(level, placed, core, ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_());
                place(level, placed, east, ModBlocks.ALCHEMY_CORE.get().m_49966_());
                place(level, placed, south, ModBlocks.ALCHEMY_CORE.get().m_49966_());
                place(level, placed, above, ModBlocks.ALCHEMY_CORE.get().m_49966_());

                SpiritVeinCoreBlockEntity vein = vein(helper, level, core);
                // East holds 50 and south holds 10, so south is lowest. The assertion message
                // treats 100_000 as a full core.
                alchemy(helper, level, east).setCurrentQi(50L);
                alchemy(helper, level, south).setCurrentQi(10L);
                alchemy(helper, level, above).setCurrentQi(100_000L);
                helper.m_246336_(vein.lowestQiTargetPosForGameTest().equals(Optional.of(south)),
                        "the target with the lowest currentQi must be chosen; a full target never is");

                // Now east and south both hold 10, and the tie must go to east because its z is
                // lower.
                alchemy(helper, level, east).setCurrentQi(10L);
                helper.m_246336_(vein.lowestQiTargetPosForGameTest().equals(Optional.of(east)),
                        "a full tie must resolve to the first position of the old scan order"
                                + " (lowest z, then y, then x)");

                alchemy(helper, level, east).setCurrentQi(100_000L);
                alchemy(helper, level, south).setCurrentQi(100_000L);
                helper.m_246336_(vein.lowestQiTargetPosForGameTest().isEmpty(),
                        "when every target is full the supply pulse has nowhere to go");
                helper.m_177412_();
            } finally {
                cleanup(level, placed);
                unforce(level, forced);
            }
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void supplyScanCoversNeighbourChunksAndRespectsTheSphereEdge(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The core is moved to the start of the next chunk on x, so the probe offsets below
        // are exact relative to chunk borders.
        BlockPos base = helper.m_177449_(new BlockPos(2, 2, 2));
        // (x + 16) & ~15 rounds up to the next multiple of 16 strictly above x. For example, 37
        // gives 48, and 32 gives 48 as well. The core therefore sits at local x 0 of its chunk.
        BlockPos core = new BlockPos(
                (base.m_123341_() + 16) & ~15, base.m_123342_(), base.m_123343_());
        // The west edge sits in the neighbouring chunk column exactly 16 blocks out; the other
        // two lie just outside the sphere (17 blocks, and a 12/12 diagonal of about 16.97 blocks).
        BlockPos westEdge = core.m_7918_(-16, 0, 0);
        // At 48 + 17 = 65 this target lands two chunk columns east, at local x 1, and just past
        // the 16-block radius.
        BlockPos tooFar = core.m_7918_(17, 0, 0);
        BlockPos diagonal = core.m_7918_(12, 0, 12);

        List<BlockPos> placed = new ArrayList<>();
        List<long[]> forced = new ArrayList<>();
        whenResident(helper, level, List.of(core, westEdge, tooFar, diagonal), forced, () -> {
            try {
                place(level, placed, core, ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_());
                // Every target starts at 0 qi, so only reachability decides the result, and
                // westEdge is the single valid answer.
                for (BlockPos pos : List.of(westEdge, tooFar, diagonal)) {
                    place(level, placed, pos, ModBlocks.ALCHEMY_CORE.get().m_49966_());
                    alchemy(helper, level, pos).setCurrentQi(0L);
                }

                SpiritVeinCoreBlockEntity vein = vein(helper, level, core);
                helper.m_246336_(vein.lowestQiTargetPosForGameTest().equals(Optional.of(westEdge)),
                        "a target exactly 16 blocks away in the neighbouring chunk column must be"
                                + " found, and the two outside-the-sphere targets must be ignored;"
                                + " got " + vein.lowestQiTargetPosForGameTest());
                helper.m_177412_();
            } finally {
                cleanup(level, placed);
                unforce(level, forced);
            }
        });
    }

    /**
     * Forces every chunk holding one of the positions that is not loaded yet, then runs the
     * body once, on the first tick at which all of those chunks are present.
     */
    private static void whenResident(GameTestHelper helper, ServerLevel level,
                                     List<BlockPos> positions, List<long[]> forced, Runnable body) {
        // Force each missing chunk once and remember it so it can be unforced afterwards.
        for (BlockPos pos : positions) {
            // >> 4 is floor division by 16, so it also gives the right chunk for negative
            // coordinates.
            int chunkX = pos.m_123341_() >> 4;
            int chunkZ = pos.m_123343_() >> 4;
            // Only chunks that are not yet loaded get forced, and each one only once even when
            // several positions share it. unforce then releases just those chunks.
            if (level.m_7726_().m_7131_(chunkX, chunkZ) == null
                    && forced.stream().noneMatch(chunk -> chunk[0] == chunkX && chunk[1] == chunkZ)) {
                level.m_8602_(chunkX, chunkZ, true);
                forced.add(new long[]{chunkX, chunkZ});
            }
        }
        // The one-element array lets the lambda flip the flag. The guard makes the body run once
        // even though the callback keeps being invoked.
        boolean[] done = {false};
        helper.m_177423_(() -> {
            if (done[0]) {
                return;
            }
            for (BlockPos pos : positions) {
                // A forced chunk arrives a few ticks later; null here just means "not yet",
                // so poll again next tick.
                if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) {
                    return;
                }
            }
            done[0] = true;
            body.run();
        });
    }

    /**
     * The casts back to int are lossless because the values were stored from int chunk
     * coordinates.
     */
    private static void unforce(ServerLevel level, List<long[]> forced) {
        for (long[] chunk : forced) {
            level.m_8602_((int) chunk[0], (int) chunk[1], false);
        }
    }

    private static void place(ServerLevel level, List<BlockPos> placed, BlockPos pos, BlockState state) {
        // Stone support below each block; flag 2 places without neighbour updates.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        // The support is recorded before its block, so cleanup's reverse walk clears each block
        // before the stone under it.
        placed.add(pos.m_7495_());
        level.m_7731_(pos, state, 2);
        placed.add(pos);
    }

    private static SpiritVeinCoreBlockEntity vein(GameTestHelper helper, ServerLevel level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof SpiritVeinCoreBlockEntity vein) {
            return vein;
        }
        helper.m_177284_("expected a spirit vein core block entity at " + pos);
        // The helper call above is expected to throw. This throw only gives the method a path that
        // does not return.
        throw new IllegalStateException("unreachable");
    }

    private static AlchemyCoreBlockEntity alchemy(GameTestHelper helper, ServerLevel level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof AlchemyCoreBlockEntity core) {
            return core;
        }
        helper.m_177284_("expected an alchemy core block entity at " + pos);
        throw new IllegalStateException("unreachable");
    }

    private static void cleanup(ServerLevel level, List<BlockPos> placed) {
        for (int index = placed.size() - 1; index >= 0; index--) {
            level.m_46747_(placed.get(index));
            level.m_7731_(placed.get(index), Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
