/*
 * Plans how a ruined cave decays, working from its template block list. It decides which solid
 * blocks to delete, which to swap for weathered variants, and which template air cells get small
 * decorations. plan sorts the entries into a fixed order, packs them into a position-keyed grid,
 * and pins shell blocks, protected blocks and whatever holds up attachable blocks. It then rolls
 * RogueCaveKeys.positionHash(pieceSeed, pos, salt) to pick removals. A flood fill from the bottom
 * layer and the template edges finds islands the removals cut loose, and removed blocks next to
 * them are restored for a bounded number of rounds. Conversions and decorations are rolled last,
 * against the final removal set.
 */
package com.teldavo.cultivation.worldgen.rogue;

import com.teldavo.cultivation.block.HerbCropBlock;
import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlock;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlock;
import com.teldavo.cultivation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * 残损洞府的程序化风化。它吃模板的 3D 方块网格，也只改方块状态和一张删除表。
 *
 * <p>必须保持纯函数：同样的输入给出同样的 DecayPlan。</p>
 */
public final class RogueCaveDecay {

    /**
     * Removal chance for blocks in the tag that removalRateFor matches second; it replaces the
     * profile's general rate, and lanterns are matched before it.
     */
    static final double LEAVES_REMOVAL_RATE = 0.25;
    /** 方块风化转换（如砖块变成裂砖、苔砖）的概率。 */
    static final double CONVERSION_RATE = 0.55;
    /**
     * Chance that a qualifying air cell gets a cobweb; cobwebs are tried first among the
     * decorations.
     */
    static final double COBWEB_RATE = 0.08;
    /**
     * Vine chance, applied only to unroofed cells that have a wall beside them.
     */
    static final double VINE_RATE = 0.12;
    /** 有顶的实心地面上铺苔藓地毯的概率。 */
    static final double MOSS_CARPET_RATE = 0.10;
    /**
     * Glow lichen chance, tried last, for any roofed cell that still has a face to attach to.
     */
    static final double GLOW_LICHEN_RATE = 0.04;
    /**
     * Upper bound on orphan-repair rounds; each round regrows support by at most one block step.
     */
    static final int MAX_REPAIR_ROUNDS = 8;

    /**
     * Per-template removal tuning: the general removal rate, the lantern removal rate, and whether
     * the boundary between outside terrain and the interior must stay closed.
     */
    public record RuinProfile(double removalRate, double lanternRemovalRate, boolean sealedEnvelope) {
        public static RuinProfile forTemplate(ResourceLocation template) {
            // A template whose name ends with rogue_cultivator_cave_6 gets the 0.30 general rate
            // and a sealed envelope. Any other template gets 0.20 and is sealed only if its name
            // ends with xuanyuan_cavern_v2. The lantern rate is 0.35 for every template.
            boolean hillside = template.m_135815_().endsWith("rogue_cultivator_cave_6");
            return new RuinProfile(
                    hillside ? 0.30 : 0.20,
                    0.35,
                    hillside || template.m_135815_().endsWith("xuanyuan_cavern_v2"));
        }
    }

    /**
     * 风化计划：要删除的位置、要替换的方块状态，以及只放在模板空气格里的装饰
     * （蛛网/藤蔓/苔藓地毯/发光地衣）。
     */
    public record DecayPlan(Set<BlockPos> removed, Map<BlockPos, BlockState> converted,
            Map<BlockPos, BlockState> decorations) {
        /**
         * Backed by immutable empty collections, matching the immutable copies that a full plan
         * returns.
         */
        public static DecayPlan empty() {
            return new DecayPlan(Set.of(), Map.of(), Map.of());
        }
    }

    private RogueCaveDecay() {
    }

    /**
     * Every random choice comes from positionHash keyed by the piece seed, the position and a salt
     * fixed per kind of decision. A block's outcome therefore does not depend on iteration order
     * or on other positions' rolls, except through the repair, lantern and decoration rules below.
     */
    public static DecayPlan plan(List<RogueCaveTemplateBlocks.Entry> blocks, Rotation rotation,
            long pieceSeed, RuinProfile profile) {
        // Empty input returns the shared empty plan; without this, minY would stay at
        // Integer.MAX_VALUE.
        if (blocks.isEmpty()) {
            return DecayPlan.empty();
        }

        // Sorting a copy by y, then x, then z fixes the iteration order whatever order the caller
        // used. The first-lantern rescue and the first-wins decoration check both rely on this
        // order, and the caller's list is left unmodified.
        List<RogueCaveTemplateBlocks.Entry> ordered = new ArrayList<>(blocks);
        ordered.sort(CANONICAL);

        // Maps each packed position key to its template state, air included. A key missing from
        // the grid marks a cell outside the recorded template, which touchesUnrecorded and orphans
        // treat as external support. Capacity is pre-sized to twice the entry count.
        Long2ObjectOpenHashMap<BlockState> grid = new Long2ObjectOpenHashMap<>(ordered.size() * 2);
        LongOpenHashSet solids = new LongOpenHashSet();
        // minY is taken over every entry, air included, and orphans treats that layer as ground.
        int minY = Integer.MAX_VALUE;
        for (RogueCaveTemplateBlocks.Entry entry : ordered) {
            long key = entry.pos().m_121878_();
            grid.put(key, entry.state());
            minY = Math.min(minY, entry.pos().m_123342_());
            if (isSolid(entry.state())) {
                solids.add(key);
            }
        }

        // 固定集在删除之前按原模板算好：受保护方块及其支撑方块都不参与删除。
        LongOpenHashSet pinned = new LongOpenHashSet();
        for (RogueCaveTemplateBlocks.Entry entry : ordered) {
            BlockState state = entry.state();
            BlockPos pos = entry.pos();
            // Only solid entries pin anything; air and liquid cells pin neither themselves nor
            // their neighbours.
            if (!isSolid(state)) {
                continue;
            }
            if (isNaturalShell(state) || isProtected(state)) {
                pinned.add(pos.m_121878_());
            }
            // Supports are pinned for every solid block, protected or not, so a lantern hanging
            // from a removable block keeps that block. Pinned keys may name air or cells outside
            // the grid, because later code only tests membership.
            pinSupports(state, pos, pinned);
        }

        LongOpenHashSet removed = new LongOpenHashSet();
        for (RogueCaveTemplateBlocks.Entry entry : ordered) {
            BlockState state = entry.state();
            BlockPos pos = entry.pos();
            long key = pos.m_121878_();
            if (!solids.contains(key)) {
                continue;
            }

            // Formation flags and herb crops are removed outright, with no roll. This check comes
            // before the pinned and isRemovable checks, even though isProtected lists both
            // classes.
            if (state.m_60734_() instanceof FormationFlagBlock || state.m_60734_() instanceof HerbCropBlock) {
                removed.add(key);
                continue;
            }
            if (pinned.contains(key) || !isRemovable(state)) {
                continue;
            }
            // With a sealed envelope, a block bordering both an unrecorded cell and a recorded air
            // cell separates outside terrain from the interior. It is kept so that removal does
            // not open a hole through the shell.
            if (profile.sealedEnvelope() && touchesUnrecorded(grid, pos) && touchesRecordedAir(grid, pos)) {
                continue;
            }

            // Each position rolls its own hash with a fixed salt. For example, with a general rate
            // of 0.20, a roll of 0.13 removes the block and a roll of 0.27 keeps it.
            double rate = removalRateFor(state, profile);
            if (RogueCaveKeys.positionHash(pieceSeed, pos, 4928454637526143537L) < rate) {
                removed.add(key);
            }
        }

        // Runs before the orphan repair, so a rescued lantern already counts as present when
        // connectivity is checked.
        keepAtLeastOneLantern(ordered, removed);

        // 如果模板本身就有割裂的岛，不把它当成"悬空"——它们在任何风化前就已如此，
        // 不该害别人也一并被救回来。
        LongOpenHashSet orphansBefore = orphans(grid, solids, new LongOpenHashSet(), minY);

        // Each round restores only removed blocks directly adjacent to a newly orphaned block, so
        // support grows back one step per round. The loop stops early when no new orphans remain
        // or when none of them touches a removed block. After MAX_REPAIR_ROUNDS rounds, any
        // remaining new orphans are left as they are.
        for (int round = 0; round < MAX_REPAIR_ROUNDS; round++) {
            LongOpenHashSet orphansNow = orphans(grid, solids, removed, minY);
            // Subtracting the islands that were already detached in the untouched template leaves
            // only the ones the removals created.
            orphansNow.removeAll(orphansBefore);
            if (orphansNow.isEmpty()) {
                break;
            }

            // 把新孤岛紧邻的已删方块救回来，重新连上支撑。
            LongOpenHashSet restore = new LongOpenHashSet();
            for (long orphan : orphansNow) {
                BlockPos pos = BlockPos.m_122022_(orphan);
                for (Direction direction : Direction.values()) {
                    long neighbour = pos.m_121945_(direction).m_121878_();
                    if (removed.contains(neighbour)) {
                        restore.add(neighbour);
                    }
                }
            }
            if (restore.isEmpty()) {
                break;
            }
            // Restored blocks rejoin the solid graph, and the next round's flood fill checks
            // whether that reconnected the island to ground.
            removed.removeAll(restore);
        }

        // Only solids that survived removal are considered here, including blocks the repair loop
        // restored.
        Map<BlockPos, BlockState> converted = new HashMap<>();
        for (RogueCaveTemplateBlocks.Entry entry : ordered) {
            BlockState state = entry.state();
            BlockPos pos = entry.pos();
            long key = pos.m_121878_();
            if (removed.contains(key) || !solids.contains(key)) {
                continue;
            }

            // Spirit fields are always replaced by one fixed block's default state, with no roll
            // and no property copy. This comes before the pinned check, so pinning does not stop
            // the swap.
            if (state.m_60734_() instanceof SpiritFieldBlock) {
                converted.put(pos, Blocks.f_50546_.m_49966_());
                continue;
            }
            // Spirit plant crops are aged down instead of converted. They share the conversion
            // salt without clashing, because they leave this iteration before the conversion roll.
            if (state.m_60734_() instanceof SpiritPlantCropBlock) {
                BlockState aged = ageDown(state,
                        RogueCaveKeys.positionHash(pieceSeed, pos, 4928454637526139698L));
                // Recorded only when ageDown returns a different instance, so a crop already at or
                // below its rolled age adds nothing.
                if (aged != state) {
                    converted.put(pos, aged);
                }
                continue;
            }
            // All other pinned blocks (shell, protected and supports) keep their exact template
            // state.
            if (pinned.contains(key)) {
                continue;
            }

            // A roll below CONVERSION_RATE is rescaled into the range pick expects. For example, a
            // roll of 0.11 becomes 0.11 / 0.55 = 0.2; in a 40/30/20/10 table the scaled value is
            // 20, which is below 40, so it lands in the first bucket.
            double roll = RogueCaveKeys.positionHash(pieceSeed, pos, 4928454637526139698L);
            if (roll >= CONVERSION_RATE) {
                continue;
            }
            BlockState target = convert(state, roll / CONVERSION_RATE);
            // convert returns null for unmapped blocks, so a block that passes the roll but has no
            // mapping stays as it is.
            if (target != null && target != state) {
                converted.put(pos, target);
            }
        }

        Map<BlockPos, BlockState> decorations = new HashMap<>();
        // 装饰只看保留下来的模板实心方块，不看已放下的装饰，避免装饰互相叠加蔓延。
        LongOpenHashSet kept = new LongOpenHashSet(solids);
        kept.removeAll(removed);
        // For each (x, z) column, holds the highest y of any kept solid; an air cell below that
        // height counts as roofed.
        Map<Long, Integer> columnTop = new HashMap<>();
        for (long key : kept) {
            BlockPos pos = BlockPos.m_122022_(key);
            columnTop.merge(columnKey(pos.m_123341_(), pos.m_123343_()), pos.m_123342_(), Math::max);
        }
        for (RogueCaveTemplateBlocks.Entry entry : ordered) {
            BlockState state = entry.state();
            BlockPos pos = entry.pos();
            // Decorations go only into template air cells; every other entry is skipped here.
            if (!state.m_60795_()) {
                continue;
            }
            long key = pos.m_121878_();
            // The containsKey check keeps the first decoration if the input lists a position
            // twice. Cells next to template fluid get nothing.
            if (removed.contains(key) || decorations.containsKey(pos) || touchesTemplateFluid(grid, pos)) {
                continue;
            }

            // 同一列更高处还有保留的实心方块，就视为有顶（在洞内）。
            Integer top = columnTop.get(columnKey(pos.m_123341_(), pos.m_123343_()));
            boolean roofed = top != null && top > pos.m_123342_();
            // The floor, ceiling and wall tests accept only kept full cubes. A removed block, or a
            // kept block whose shape is not a full cube, does not count as a surface to attach to.
            boolean aboveSolid = isKeptFullCube(grid, kept, pos.m_7494_());
            boolean belowSolid = isKeptFullCube(grid, kept, pos.m_7495_());
            Direction sideSolid = null;
            // sideSolid is the first horizontal direction, in the platform's fixed horizontal
            // order, whose neighbour is a kept full cube.
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (isKeptFullCube(grid, kept, pos.m_121945_(direction))) {
                    sideSolid = direction;
                    break;
                }
            }

            // The four decoration kinds are tried in priority order, each with its own salt, and
            // the first one that rolls under its rate takes the cell. Cobwebs need a roof, a full
            // cube directly above and a wall beside.
            if (roofed && aboveSolid && sideSolid != null
                    && RogueCaveKeys.positionHash(pieceSeed, pos, 4928454637526144820L) < COBWEB_RATE) {
                decorations.put(pos, Blocks.f_50033_.m_49966_());
                continue;
            }

            // The vine's face property for sideSolid is set to true, so the vine attaches to that
            // wall.
            if (!roofed && sideSolid != null
                    && RogueCaveKeys.positionHash(pieceSeed, pos, 4928454637526144565L) < VINE_RATE) {
                decorations.put(pos, Blocks.f_50191_.m_49966_()
                        .m_61124_(VineBlock.m_57883_(sideSolid), true));
                continue;
            }

            // Moss carpet needs a roof overhead and a full cube directly below to rest on.
            if (roofed && belowSolid
                    && RogueCaveKeys.positionHash(pieceSeed, pos, 4928454637526142262L) < MOSS_CARPET_RATE) {
                decorations.put(pos, Blocks.f_152543_.m_49966_());
                continue;
            }

            if (roofed && RogueCaveKeys.positionHash(pieceSeed, pos, 4928454637526142007L) < GLOW_LICHEN_RATE) {
                // Glow lichen attaches to the ceiling first, then the floor, then the wall. A
                // roofed cell with none of the three gets nothing even if the roll passed.
                Direction face = aboveSolid ? Direction.UP : belowSolid ? Direction.DOWN : sideSolid;
                if (face != null) {
                    decorations.put(pos, Blocks.f_152475_.m_49966_()
                            .m_61124_(MultifaceBlock.m_153933_(face), true));
                }
            }
        }

        // Packed keys are unpacked back into positions, and all three collections are returned as
        // immutable copies.
        Set<BlockPos> removedPositions = new HashSet<>(removed.size() * 2);
        for (long key : removed) {
            removedPositions.add(BlockPos.m_122022_(key));
        }
        return new DecayPlan(Set.copyOf(removedPositions), Map.copyOf(converted), Map.copyOf(decorations));
    }

    /**
     * 返回删除后不再与地基连通的实心方块。地基是最低一层，或挨着模板未记录格子的方块。
     */
    static LongOpenHashSet orphans(Long2ObjectOpenHashMap<BlockState> grid,
            LongOpenHashSet solids, LongOpenHashSet removed, int minY) {
        // Seeds are kept solids on the lowest layer or next to an unrecorded cell. A breadth-first
        // flood over the six solid neighbours then marks everything reachable from them.
        LongOpenHashSet grounded = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        for (long key : solids) {
            if (removed.contains(key)) {
                continue;
            }
            BlockPos pos = BlockPos.m_122022_(key);
            if (pos.m_123342_() == minY || touchesUnrecorded(grid, pos)) {
                grounded.add(key);
                queue.enqueue(key);
            }
        }
        while (!queue.isEmpty()) {
            BlockPos pos = BlockPos.m_122022_(queue.dequeueLong());
            for (Direction direction : Direction.values()) {
                long neighbour = pos.m_121945_(direction).m_121878_();
                // Only solid, not-removed cells pass the flood on, so air and liquid cells break
                // connectivity.
                if (solids.contains(neighbour) && !removed.contains(neighbour) && !grounded.contains(neighbour)) {
                    grounded.add(neighbour);
                    queue.enqueue(neighbour);
                }
            }
        }
        // Every kept solid the flood never reached is returned. For example, a block three layers
        // above minY, surrounded by recorded cells, whose only solid neighbour was removed,
        // becomes an orphan.
        LongOpenHashSet result = new LongOpenHashSet();
        for (long key : solids) {
            if (!removed.contains(key) && !grounded.contains(key)) {
                result.add(key);
            }
        }
        return result;
    }

    /** 紧挨着一个模板未记录的格子——视为由模板外的地形支撑。 */
    private static boolean touchesUnrecorded(Long2ObjectOpenHashMap<BlockState> grid, BlockPos pos) {
        // Returns at the first of the six neighbours missing from the grid. A block on the
        // template's outer edge therefore counts as externally supported.
        for (Direction direction : Direction.values()) {
            if (!grid.containsKey(pos.m_121945_(direction).m_121878_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把方块挂在墙上或地上的支撑方向记进固定集。
     */
    static void pinSupports(BlockState state, BlockPos pos, LongOpenHashSet pinned) {
        // Floor and ceiling pins apply independently of the face handling that follows.
        if (needsBelow(state)) {
            pinned.add(pos.m_7495_().m_121878_());
        }
        if (needsAbove(state)) {
            pinned.add(pos.m_7494_().m_121878_());
        }
        if (!needsAnyFace(state)) {
            return;
        }
        // A lantern carrying this boolean property pins exactly one side: the block above when the
        // value is true, the block below when it is false. The wall and six-neighbour fallbacks
        // are skipped for it.
        if (state.m_60734_() instanceof LanternBlock && state.m_61138_(LanternBlock.f_153459_)) {
            pinned.add((state.m_61143_(LanternBlock.f_153459_) ? pos.m_7494_() : pos.m_7495_()).m_121878_());
            return;
        }
        // An attachable block with a known wall orientation pins only the side or sides that
        // wallSupportDirections names.
        List<Direction> wall = wallSupportDirections(state);
        if (wall != null) {
            for (Direction direction : wall) {
                pinned.add(pos.m_121945_(direction).m_121878_());
            }
            return;
        }
        // 不知道贴在哪一面，就把六个邻居都固定住。
        for (Direction direction : Direction.values()) {
            pinned.add(pos.m_121945_(direction).m_121878_());
        }
    }

    /**
     * 方块靠它倚着的那面墙活着。{@code null} 表示不是贴墙的。
     *
     * <p>墙上挂牌由左右两侧支撑，其余贴墙方块由背后那面支撑。</p>
     */
    @Nullable
    static List<Direction> wallSupportDirections(BlockState state) {
        // A block without this directional property is never treated as wall-mounted.
        if (!state.m_61138_(BlockStateProperties.f_61374_)) {
            return null;
        }
        Direction facing = state.m_61143_(BlockStateProperties.f_61374_);
        // Wall hanging signs are supported from the two sides perpendicular to their facing, and
        // are checked before the general case.
        if (state.m_60734_() instanceof WallHangingSignBlock) {
            return List.of(facing.m_122427_(), facing.m_122428_());
        }
        // These three blocks and any WallSignBlock resolve to the single side opposite their
        // facing. Any other block carrying the property returns null.
        if (state.m_60713_(Blocks.f_50082_) || state.m_60713_(Blocks.f_50140_) || state.m_60713_(Blocks.f_50155_)
                || state.m_60734_() instanceof WallSignBlock) {
            return List.of(facing.m_122424_());
        }
        return null;
    }

    /**
     * 按给定的实心判定，方块眼下的支撑是否仍在。与 {@link #pinSupports} 用同一套支撑方向。
     */
    static boolean supportSurvives(BlockState state, BlockPos pos, Predicate<BlockPos> solidSurvives) {
        // A lantern with the hanging property is decided by that one side alone, ahead of the
        // other rules, mirroring pinSupports.
        if (state.m_60734_() instanceof LanternBlock && state.m_61138_(LanternBlock.f_153459_)) {
            return solidSurvives.test(state.m_61143_(LanternBlock.f_153459_) ? pos.m_7494_() : pos.m_7495_());
        }
        // Floor and ceiling requirements fail fast, so a block that needs both must keep both.
        if (needsBelow(state) && !solidSurvives.test(pos.m_7495_())) {
            return false;
        }
        if (needsAbove(state) && !solidSurvives.test(pos.m_7494_())) {
            return false;
        }
        List<Direction> wall = wallSupportDirections(state);
        if (wall != null) {
            // For wall-mounted blocks one surviving direction is enough, so a wall hanging sign
            // stays up while either side remains.
            for (Direction direction : wall) {
                if (solidSurvives.test(pos.m_121945_(direction))) {
                    return true;
                }
            }
            return false;
        }
        // 没有可判定的支撑方向时，视为能存活。
        return true;
    }

    /**
     * True only when some neighbour is recorded in the grid as air; an unrecorded neighbour does
     * not count. This keeps it distinct from touchesUnrecorded in the sealed-envelope test.
     */
    private static boolean touchesRecordedAir(Long2ObjectOpenHashMap<BlockState> grid, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockState state = grid.get(pos.m_121945_(direction).m_121878_());
            if (state != null && state.m_60795_()) {
                return true;
            }
        }
        return false;
    }

    /** 挨着模板里的流体时不放装饰。 */
    private static boolean touchesTemplateFluid(Long2ObjectOpenHashMap<BlockState> grid, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockState state = grid.get(pos.m_121945_(direction).m_121878_());
            // A neighbour counts when its fluid state is not empty, not only when it is a liquid
            // block. Unrecorded neighbours count as having no fluid.
            if (state != null && !state.m_60819_().m_76178_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A position qualifies only if it is still kept after removal and its template state is a full
     * cube. Decorations are never in kept, so they cannot anchor each other.
     */
    private static boolean isKeptFullCube(Long2ObjectOpenHashMap<BlockState> grid, LongOpenHashSet kept, BlockPos pos) {
        long key = pos.m_121878_();
        if (!kept.contains(key)) {
            return false;
        }
        BlockState state = grid.get(key);
        return state != null && isFullCube(state);
    }

    /**
     * 方块是否为完整立方体形状。
     */
    static boolean isFullCube(BlockState state) {
        // Evaluated against an empty level at a fixed position, so the answer depends only on the
        // state, not on any neighbours.
        return state.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
    }

    /**
     * x fills the high 32 bits and z the low 32; masking z stops a negative z from sign-extending
     * over x. For example, x = 1, z = -1 gives 0x00000001FFFFFFFF, which differs from x = 0, z =
     * -1, which gives 0x00000000FFFFFFFF.
     */
    private static long columnKey(int x, int z) {
        return (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** 模板里有灯笼却全被删掉时，救回第一盏。 */
    private static void keepAtLeastOneLantern(List<RogueCaveTemplateBlocks.Entry> ordered, LongOpenHashSet removed) {
        // Long.MIN_VALUE marks that no removed lantern has been seen yet.
        long survivor = Long.MIN_VALUE;
        boolean anyLantern = false;
        for (RogueCaveTemplateBlocks.Entry entry : ordered) {
            if (!(entry.state().m_60734_() instanceof LanternBlock)) {
                continue;
            }
            anyLantern = true;
            long key = entry.pos().m_121878_();
            if (!removed.contains(key)) {
                // Any surviving lantern ends the method at once and leaves removed untouched.
                return;
            }
            // Because ordered is sorted by y, x and z, the rescued lantern is the lowest one, with
            // ties broken by smaller x, then smaller z.
            if (survivor == Long.MIN_VALUE) {
                survivor = key;
            }
        }
        if (anyLantern && survivor != Long.MIN_VALUE) {
            removed.remove(survivor);
        }
    }

    /**
     * Anything that is neither air nor a liquid block counts, so non-full blocks such as crops and
     * lanterns take part in removal and connectivity.
     */
    static boolean isSolid(BlockState state) {
        return !state.m_60795_() && !(state.m_60734_() instanceof LiquidBlock);
    }

    /**
     * Shell blocks are pinned in plan and rejected first by isRemovable.
     */
    static boolean isNaturalShell(BlockState state) {
        return state.m_60713_(Blocks.f_50069_) || state.m_60713_(Blocks.f_152496_)
                || state.m_60713_(Blocks.f_152550_) || state.m_60713_(Blocks.f_50334_)
                || state.m_60713_(Blocks.f_152497_) || state.m_60713_(Blocks.f_152537_)
                || state.m_60713_(Blocks.f_152544_) || state.m_60713_(Blocks.f_50129_)
                || state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_)
                || state.m_60713_(Blocks.f_50546_) || state.m_60713_(Blocks.f_50599_)
                || state.m_60713_(Blocks.f_152549_) || state.m_60713_(Blocks.f_50122_)
                || state.m_60713_(Blocks.f_50228_) || state.m_60713_(Blocks.f_49994_)
                || state.m_60713_(Blocks.f_49992_) || state.m_60713_(Blocks.f_49990_)
                || state.m_60713_(Blocks.f_49991_) || state.m_60713_(Blocks.f_50752_)
                || state.m_204336_(BlockTags.f_13061_);
    }

    /**
     * Checks run in order: explicit blocks and a tag, the mod's own block classes, vanilla block
     * groups and classes, then the registry namespace. Any match keeps the block out of
     * isRemovable and, through pinning in plan, out of the ordinary conversion roll.
     */
    static boolean isProtected(BlockState state) {
        Block block = state.m_60734_();
        if (state.m_60713_(Blocks.f_50618_) || state.m_60713_(Blocks.f_50087_)
                || state.m_60713_(Blocks.f_50325_) || state.m_60713_(Blocks.f_50265_)
                || state.m_60713_(Blocks.f_271197_) || state.m_60713_(Blocks.f_244299_)
                || state.m_204336_(BlockTags.f_13083_)
                || state.m_60713_(ModBlocks.CUSHION.get()) || state.m_60713_(ModBlocks.SPELL_TABLE.get())
                || state.m_60713_(ModBlocks.TALISMAN_TABLE.get())) {
            return true;
        }
        if (block instanceof FormationCorePlateBlock || block instanceof FormationFlagBlock
                || block instanceof SpiritVeinCoreBlock || block instanceof SpiritFieldBlock
                || block instanceof HerbCropBlock || block instanceof SpiritPlantCropBlock) {
            return true;
        }
        if (state.m_60713_(Blocks.f_50091_) || state.m_60713_(Blocks.f_50625_)
                || state.m_60713_(Blocks.f_50623_) || block instanceof AnvilBlock
                || block instanceof AbstractFurnaceBlock || state.m_60713_(Blocks.f_50255_)
                || block instanceof CampfireBlock || state.m_60713_(Blocks.f_50716_)
                || state.m_60713_(Blocks.f_50201_) || state.m_60713_(Blocks.f_50624_)
                || state.m_60713_(Blocks.f_50256_)) {
            return true;
        }
        // 床、牌子、门、花盆都不删。
        if (block instanceof BedBlock || block instanceof SignBlock || block instanceof DoorBlock
                || block instanceof FlowerPotBlock) {
            return true;
        }

        // A block with no registry key is not protected by this last check.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        // 本模组自己的方块一律视为受保护。
        return id != null && id.m_135827_().equals("teldavo_cultivation");
    }

    /**
     * Only the listed tags, blocks and shape classes can ever be removed; anything unlisted
     * survives every roll. Shell and protected blocks are rejected before these checks, so a
     * protected block in a removable tag still stays.
     */
    static boolean isRemovable(BlockState state) {
        Block block = state.m_60734_();
        if (isNaturalShell(state) || isProtected(state)) {
            return false;
        }
        if (state.m_204336_(BlockTags.f_13035_) || block instanceof LanternBlock) {
            return true;
        }
        if (state.m_204336_(BlockTags.f_13091_)
                || state.m_60713_(Blocks.f_50652_) || state.m_60713_(Blocks.f_50079_)
                || state.m_60713_(Blocks.f_50076_) || state.m_60713_(Blocks.f_50470_)
                || state.m_60713_(Blocks.f_152589_) || state.m_60713_(Blocks.f_152594_)
                || state.m_60713_(Blocks.f_152559_) || state.m_60713_(Blocks.f_152595_)
                || state.m_60713_(Blocks.f_152593_) || state.m_60713_(Blocks.f_152555_)
                || state.m_60713_(Blocks.f_152551_) || state.m_60713_(Blocks.f_50387_)
                || state.m_60713_(Blocks.f_50734_) || state.m_60713_(Blocks.f_50737_)
                || state.m_60713_(Blocks.f_50706_) || state.m_60713_(Blocks.f_50078_)
                || state.m_60713_(Blocks.f_152504_) || state.m_60713_(Blocks.f_152503_)
                || state.m_60713_(Blocks.f_152502_) || state.m_60713_(Blocks.f_152501_)
                || state.m_60713_(Blocks.f_152510_)) {
            return true;
        }
        if (state.m_204336_(BlockTags.f_13090_) || state.m_204336_(BlockTags.f_13106_)
                || state.m_204336_(BlockTags.f_13096_) || state.m_204336_(BlockTags.f_13097_)
                || state.m_204336_(BlockTags.f_13098_) || state.m_204336_(BlockTags.f_13102_)
                || state.m_204336_(BlockTags.f_13055_)) {
            return true;
        }
        return block instanceof StairBlock || block instanceof SlabBlock || block instanceof WallBlock
                || block instanceof FenceBlock || block instanceof TrapDoorBlock;
    }

    /**
     * Lanterns use the profile's lantern rate, blocks in this tag use LEAVES_REMOVAL_RATE, and
     * every other removable block uses the profile's general rate. For example, on a hillside
     * template a stair rolls against 0.30 and a lantern against 0.35.
     */
    private static double removalRateFor(BlockState state, RuinProfile profile) {
        if (state.m_60734_() instanceof LanternBlock) {
            return profile.lanternRemovalRate();
        }
        if (state.m_204336_(BlockTags.f_13035_)) {
            return LEAVES_REMOVAL_RATE;
        }
        return profile.removalRate();
    }

    /** 需要下方方块支撑的方块。 */
    static boolean needsBelow(BlockState state) {
        // Feeds both pinSupports and supportSurvives. Adding a block here pins the block beneath
        // it in every template and makes its survival depend on that block.
        Block block = state.m_60734_();
        return block instanceof DoorBlock || block instanceof BedBlock
                || state.m_204336_(BlockTags.f_215838_)
                || state.m_60713_(Blocks.f_152543_)
                || state.m_204336_(BlockTags.f_144265_) || block instanceof FlowerPotBlock
                || state.m_204336_(BlockTags.f_13073_)
                || block instanceof HerbCropBlock || block instanceof SpiritPlantCropBlock
                || block instanceof SpiritFieldBlock
                || state.m_204336_(BlockTags.f_13104_) || state.m_204336_(BlockTags.f_13041_)
                || state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50035_)
                || state.m_60713_(Blocks.f_50359_) || state.m_60713_(Blocks.f_50360_)
                || state.m_60713_(Blocks.f_50072_) || state.m_60713_(Blocks.f_50073_)
                || state.m_60713_(Blocks.f_50081_) || state.m_60713_(Blocks.f_50139_)
                || state.m_60713_(Blocks.f_50255_) || state.m_60713_(Blocks.f_271197_)
                || block instanceof CampfireBlock
                || block instanceof FormationFlagBlock || block instanceof FormationCorePlateBlock
                || state.m_60713_(Blocks.f_50618_) || state.m_60713_(Blocks.f_50087_)
                || state.m_60713_(Blocks.f_50325_) || state.m_60713_(Blocks.f_50265_)
                || state.m_60713_(ModBlocks.CUSHION.get()) || state.m_60713_(ModBlocks.SPELL_TABLE.get())
                || state.m_60713_(ModBlocks.TALISMAN_TABLE.get())
                || state.m_60713_(Blocks.f_50567_) || state.m_60713_(Blocks.f_50196_)
                || state.m_60713_(Blocks.f_271445_) || state.m_60713_(Blocks.f_50571_)
                || state.m_60713_(Blocks.f_50130_) || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_152545_) || state.m_60713_(Blocks.f_152546_)
                || block instanceof StandingSignBlock;
    }

    /** 需要上方方块支撑的方块。 */
    static boolean needsAbove(BlockState state) {
        // Like needsBelow, this drives both pinning and survival, but for the block directly
        // above.
        return state.m_60713_(Blocks.f_152540_) || state.m_60713_(Blocks.f_152538_)
                || state.m_60713_(Blocks.f_152539_) || state.m_60713_(Blocks.f_152588_)
                || state.m_60713_(Blocks.f_50184_) || state.m_60713_(Blocks.f_50701_)
                || state.m_60713_(Blocks.f_50702_) || state.m_60713_(Blocks.f_50703_)
                || state.m_60713_(Blocks.f_152548_)
                // 天花板挂牌，根在天花板上。
                || state.m_60734_() instanceof CeilingHangingSignBlock;
    }

    /** 可贴在某一面上的方块，具体支撑方向另行判定。 */
    static boolean needsAnyFace(BlockState state) {
        // Only gates the face handling in pinSupports; supportSurvives does not call it. A match
        // with no lantern property and no wall direction pins all six neighbours.
        Block block = state.m_60734_();
        return block instanceof LanternBlock
                || state.m_60713_(Blocks.f_152492_) || state.m_60713_(Blocks.f_152493_)
                || state.m_60713_(Blocks.f_152494_) || state.m_60713_(Blocks.f_152495_)
                || state.m_60713_(Blocks.f_152475_) || state.m_60713_(Blocks.f_50191_)
                || state.m_60713_(Blocks.f_50155_) || state.m_60713_(Blocks.f_50082_)
                || state.m_60713_(Blocks.f_50140_) || state.m_204336_(BlockTags.f_13067_)
                || state.m_204336_(BlockTags.f_244544_)
                || state.m_60713_(Blocks.f_50680_)
                || state.m_60713_(Blocks.f_50616_);
    }

    /**
     * Maps a source block to one weathered target, either a fixed one or one that pick chooses
     * from the rescaled roll. The roll matters only in branches that call pick.
     */
    static BlockState convert(BlockState state, double roll) {
        Block block = state.m_60734_();
        Block target = null;

        if (state.m_60713_(Blocks.f_50222_)) {
            target = pick(roll, new Block[]{Blocks.f_50224_, Blocks.f_50223_,
                    Blocks.f_50652_, Blocks.f_50079_}, new int[]{40, 30, 20, 10});
        } else if (state.m_60713_(Blocks.f_50225_)) {
            target = pick(roll, new Block[]{Blocks.f_50224_, Blocks.f_50223_}, new int[]{60, 40});
        } else if (state.m_60713_(Blocks.f_50194_)) {
            target = pick(roll, new Block[]{Blocks.f_50631_, Blocks.f_50157_, Blocks.f_50633_}, new int[]{45, 35, 20});
        } else if (state.m_60713_(Blocks.f_50411_)) {
            target = pick(roll, new Block[]{Blocks.f_50645_, Blocks.f_50409_, Blocks.f_50647_}, new int[]{45, 35, 20});
        } else if (state.m_60713_(Blocks.f_50609_)) {
            target = pick(roll, new Block[]{Blocks.f_50607_, Blocks.f_50274_, Blocks.f_50275_}, new int[]{50, 30, 20});
        } else if (state.m_60713_(Blocks.f_152589_)) {
            target = pick(roll, new Block[]{Blocks.f_152594_, Blocks.f_152551_}, new int[]{55, 45});
        } else if (state.m_60713_(Blocks.f_152590_)) {
            target = Blocks.f_152552_;
        } else if (state.m_60713_(Blocks.f_152591_)) {
            target = Blocks.f_152553_;
        } else if (state.m_60713_(Blocks.f_152592_)) {
            target = Blocks.f_152554_;
        } else if (state.m_60713_(Blocks.f_152559_)) {
            target = Blocks.f_152595_;
        } else if (state.m_60713_(Blocks.f_152593_) || state.m_60713_(Blocks.f_152555_)) {
            target = Blocks.f_152551_;
        } else if (state.m_60713_(Blocks.f_50387_)) {
            target = pick(roll, new Block[]{Blocks.f_50334_, Blocks.f_50652_}, new int[]{60, 40});
        } else if (state.m_60713_(Blocks.f_50641_)) {
            target = pick(roll, new Block[]{Blocks.f_50639_, Blocks.f_50157_}, new int[]{60, 40});
        } else if (state.m_60713_(Blocks.f_50602_)) {
            target = pick(roll, new Block[]{Blocks.f_50600_, Blocks.f_50409_}, new int[]{60, 40});
        } else if (state.m_60713_(Blocks.f_50639_) || state.m_60713_(Blocks.f_50635_)) {
            target = Blocks.f_50157_;
        } else if (state.m_60713_(Blocks.f_50600_) || state.m_60713_(Blocks.f_50404_)) {
            target = Blocks.f_50409_;
        } else if (state.m_60713_(Blocks.f_50470_)) {
            target = Blocks.f_50652_;
        } else if (state.m_60713_(Blocks.f_50076_)) {
            target = pick(roll, new Block[]{Blocks.f_50652_, Blocks.f_50079_}, new int[]{60, 40});
        } else if (state.m_60713_(Blocks.f_152504_)) {
            target = pick(roll, new Block[]{Blocks.f_152501_, Blocks.f_152502_}, new int[]{60, 40});
        } else if (state.m_60713_(Blocks.f_152503_) || state.m_60713_(Blocks.f_152502_)) {
            target = Blocks.f_152501_;
        } else if (state.m_60713_(Blocks.f_152566_)) {
            target = Blocks.f_152564_;
        } else if (state.m_60713_(Blocks.f_152570_)) {
            target = Blocks.f_152568_;
        } else if (state.m_60713_(Blocks.f_50000_)) {
            target = Blocks.f_50005_;
        } else if (state.m_60713_(Blocks.f_49999_)) {
            target = Blocks.f_50010_;
        } else if (state.m_60713_(Blocks.f_50004_)) {
            target = Blocks.f_50009_;
        } else if (state.m_60713_(Blocks.f_50001_)) {
            target = Blocks.f_50006_;
        } else if (state.m_60713_(Blocks.f_50012_)) {
            target = Blocks.f_50045_;
        }

        // No mapping, or a mapping back to the same block, returns null, so the caller records
        // nothing.
        if (target == null || target == block) {
            return null;
        }
        // The target starts from its default state and takes every property it shares with the
        // source, such as orientation.
        return copyProperties(state, target.m_49966_());
    }

    /**
     * Walks the cumulative weights. With weights 60/40 and a roll of 0.7, the scaled value is 70,
     * which is not below 60 but is below 100, so the second target is chosen.
     */
    private static Block pick(double roll, Block[] targets, int[] weights) {
        int total = 0;
        for (int weight : weights) {
            total += weight;
        }
        double scaled = roll * total;
        int acc = 0;
        for (int i = 0; i < targets.length; i++) {
            acc += weights[i];
            if (scaled < acc) {
                return targets[i];
            }
        }
        // Reached only when the scaled value is at least the weight total, that is, for a roll of
        // 1 or more; it returns the last target.
        return targets[targets.length - 1];
    }

    /** 把源状态上目标也有的属性（朝向、半砖类型等）逐一复制过去。 */
    static BlockState copyProperties(BlockState from, BlockState to) {
        // Properties the target lacks are dropped, and properties the target has but the source
        // lacks keep the target's defaults.
        BlockState result = to;
        for (Property<?> property : from.m_61147_()) {
            if (result.m_61138_(property)) {
                result = copyProperty(from, result, property);
            }
        }
        return result;
    }

    /**
     * The type parameter ties the property's value type to both the get and the set, so a wildcard
     * Property<?> can be copied without casts.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState from, BlockState to,
            Property<T> property) {
        return to.m_61124_(property, from.m_61143_(property));
    }

    /**
     * Uses the first integer property named age; a state without one is returned unchanged.
     */
    static BlockState ageDown(BlockState state, double roll) {
        for (Property<?> property : state.m_61147_()) {
            if (property instanceof IntegerProperty ageProperty
                    && property.m_61708_().equals("age")) {
                int current = state.m_61143_(ageProperty);
                // A roll in [0, 1) yields 0, 1 or 2, and min stops the age from ever rising. For
                // example, current 5 with roll 0.5 gives floor(1.5) = 1, while current 0 stays 0.
                int target = Math.min(current, (int) Math.floor(roll * 3.0));
                return state.m_61124_(ageProperty, Math.max(0, target));
            }
        }
        return state;
    }

    /**
     * Orders by y, then x, then z, so the entry order no longer depends on the caller's list.
     */
    private static final Comparator<RogueCaveTemplateBlocks.Entry> CANONICAL =
            Comparator.comparingInt((RogueCaveTemplateBlocks.Entry e) -> e.pos().m_123342_())
                    .thenComparingInt(e -> e.pos().m_123341_())
                    .thenComparingInt(e -> e.pos().m_123343_());
}
