/*
 * Decides what a sect journey may gather, mine or hunt, where a worker stands while gathering, and
 * which tool it uses, then pulls the resulting item drops out of the world. Gathering checks
 * isNaturalGatherTarget and then hasNaturalContext. Mining checks isNaturalMineTarget and then
 * hasNaturalMiningContext, with miningPriority ordering the candidates. Drop collection depends on
 * call order: matchingDropIds snapshots the matching item entities near the spot before the work,
 * and collectNewMatchingDrops afterwards claims only entities whose UUID is absent from that
 * snapshot, so items already lying there are left alone. The class keeps no mutable state.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * 宗门行程执行时的采集、采矿与狩猎判定。
 */
final class SectJourneyRules {

    /**
     * Immutable List.of holding the four items that isHuntTarget maps to entity types;
     * huntableItems hands out this same instance, which callers cannot modify.
     */
    private static final List<Item> HUNTABLE_ITEMS = List.of(
        Items.f_42583_,
        Items.f_42500_,
        Items.f_42401_,
        Items.f_42403_
    );

    private SectJourneyRules() {
    }

    static List<Item> huntableItems() {
        return HUNTABLE_ITEMS;
    }

    /**
     * Lists the same nine items that isNaturalGatherTarget has a branch for, so the two must be
     * changed together. An item accepted here but missing there would pass as a request yet never
     * match a block.
     */
    static boolean hasNaturalGatherSource(Item item) {
        return item == Items.f_41837_
            || item == Items.f_41838_
            || item == Items.f_41839_
            || item == Items.f_42413_
            || item == Items.f_151050_
            || item == Items.f_151051_
            || item == Items.f_151053_
            || item == Items.f_42404_
            || item == ModItems.HERB.get();
    }

    static boolean isHuntable(Item item) {
        return item != null && HUNTABLE_ITEMS.contains(item);
    }

    /**
     * Maps the requested item to one or two block types and returns false for null input, for
     * states where m_60795_ is true, and for any unlisted item. For example, requesting
     * Items.f_42413_ matches only Blocks.f_49997_ or Blocks.f_152469_.
     */
    static boolean isNaturalGatherTarget(BlockState state, Item requested) {
        if (state == null || requested == null || state.m_60795_()) return false;
        var block = state.m_60734_();
        if (requested == Items.f_41837_) return block == Blocks.f_49999_;
        if (requested == Items.f_41838_) return block == Blocks.f_50000_;
        if (requested == Items.f_41839_) return block == Blocks.f_50001_;
        if (requested == Items.f_42413_) return block == Blocks.f_49997_ || block == Blocks.f_152469_;
        if (requested == Items.f_151050_) return block == Blocks.f_49996_ || block == Blocks.f_152468_;
        if (requested == Items.f_151051_) return block == Blocks.f_152505_ || block == Blocks.f_152506_;
        if (requested == Items.f_151053_) return block == Blocks.f_49995_ || block == Blocks.f_152467_;
        if (requested == Items.f_42404_) return block == Blocks.f_50034_ || block == Blocks.f_50035_;
        if (requested == ModItems.HERB.get()) return block == ModBlocks.HERB.get();
        return false;
    }

    /**
     * Accepts the union of every block that isNaturalGatherTarget can match, whatever the
     * requested item.
     */
    static boolean isWhitelistedSource(BlockState state) {
        if (state == null || state.m_60795_()) return false;
        var block = state.m_60734_();
        return block == Blocks.f_49999_ || block == Blocks.f_50000_ || block == Blocks.f_50001_
            || block == Blocks.f_49997_ || block == Blocks.f_152469_
            || block == Blocks.f_49996_ || block == Blocks.f_152468_
            || block == Blocks.f_152505_ || block == Blocks.f_152506_
            || block == Blocks.f_49995_ || block == Blocks.f_152467_
            || block == Blocks.f_50034_ || block == Blocks.f_50035_
            || block == ModBlocks.HERB.get();
    }

    static boolean hasNaturalContext(ServerLevel level, BlockPos pos, BlockState state, Item requested) {
        if (level == null || pos == null || !isNaturalGatherTarget(state, requested)) return false;
        // Scans x and z within ±2 and y from 0 to +5 around the block, 150 positions in all. A
        // leaf counts only if it is tagged f_13035_ and has its Boolean property f_54419_ present
        // and false. It is then accepted when it lacks f_54418_ or that value is below 7, so a
        // value of 7 or more is skipped.
        if (state.m_204336_(BlockTags.f_13106_)) {
            for (BlockPos cursor : BlockPos.m_121940_(pos.m_7918_(-2, 0, -2), pos.m_7918_(2, 5, 2))) {
                BlockState leaves = level.m_8055_(cursor);
                if (!leaves.m_204336_(BlockTags.f_13035_)
                    || !leaves.m_61138_(LeavesBlock.f_54419_)
                    || ((Boolean) leaves.m_61143_(LeavesBlock.f_54419_))) continue;
                if (!leaves.m_61138_(LeavesBlock.f_54418_)
                    || ((Integer) leaves.m_61143_(LeavesBlock.f_54418_)) < 7) return true;
            }
            return false;
        }
        // These four requests need at least two of the six face neighbours tagged f_13061_; a
        // block with only one such neighbour fails.
        if (requested == Items.f_42413_
            || requested == Items.f_151050_
            || requested == Items.f_151051_
            || requested == Items.f_151053_) {
            int hostNeighbors = 0;
            for (Direction direction : Direction.values()) {
                BlockState neighbor = level.m_8055_(pos.m_121945_(direction));
                if (neighbor.m_204336_(BlockTags.f_13061_)) hostNeighbors++;
            }
            return hostNeighbors >= 2;
        }
        // Every other gather target only needs the block directly below to be tagged f_144274_.
        BlockState below = level.m_8055_(pos.m_7495_());
        return below.m_204336_(BlockTags.f_144274_);
    }

    @Nullable
    static BlockPos gatherWorkPos(ServerLevel level, BlockPos resourcePos) {
        // Tries the horizontal neighbours in Direction.Plane.HORIZONTAL order and returns the
        // first that passes. A candidate needs a floor sturdy on its UP face, feet and head whose
        // fluid states pass m_76178_, no hazard among the three blocks, and a free body box. It
        // returns null when all four fail.
        if (level == null || resourcePos == null) return null;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos feet = resourcePos.m_121945_(direction);
            BlockPos floor = feet.m_7495_();
            BlockState floorState = level.m_8055_(floor);
            BlockState feetState = level.m_8055_(feet);
            BlockState headState = level.m_8055_(feet.m_7494_());
            if (!floorState.m_60783_(level, floor, Direction.UP)) continue;
            if (!feetState.m_60819_().m_76178_() || !headState.m_60819_().m_76178_()) continue;
            if (isHazard(floorState) || isHazard(feetState) || isHazard(headState)) continue;
            // Body box is 0.6 wide, centred in the feet block from +0.2 to +0.8 on x and z, and
            // 1.95 tall.
            AABB body = new AABB(
                feet.m_123341_() + 0.2D,
                feet.m_123342_(),
                feet.m_123343_() + 0.2D,
                feet.m_123341_() + 0.8D,
                feet.m_123342_() + 1.95D,
                feet.m_123343_() + 0.8D);
            if (level.m_45772_(body)) return feet.m_7949_();
        }
        return null;
    }

    static boolean isHazard(BlockState state) {
        // A null state counts as a hazard, so gatherWorkPos rejects a spot it cannot read.
        if (state == null) return true;
        return state.m_204336_(BlockTags.f_13076_)
            || state.m_60713_(Blocks.f_50450_)
            || state.m_60713_(Blocks.f_50683_)
            || state.m_60713_(Blocks.f_50684_)
            || state.m_60713_(Blocks.f_50128_)
            || state.m_60713_(Blocks.f_50685_)
            || state.m_60713_(Blocks.f_50070_)
            || state.m_60713_(Blocks.f_152499_);
    }

    static ItemStack toolFor(BlockState state) {
        // The f_13106_ tag is checked first, so a state in that tag and one of the five later tags
        // still gets f_42386_. Null and unmatched states fall through to f_42387_, and every call
        // returns a new stack.
        if (state != null && state.m_204336_(BlockTags.f_13106_)) return new ItemStack(Items.f_42386_);
        if (state != null && (
            state.m_204336_(BlockTags.f_144282_)
                || state.m_204336_(BlockTags.f_144262_)
                || state.m_204336_(BlockTags.f_144258_)
                || state.m_204336_(BlockTags.f_144264_)
                || state.m_204336_(BlockTags.f_13043_))) {
            return new ItemStack(Items.f_42385_);
        }
        return new ItemStack(Items.f_42387_);
    }

    /** 按阶位（限定在 0 到 3）取对应的镐。 */
    static ItemStack miningPick(int tier) {
        // The tier is clamped first: -1 becomes 0 and takes the default f_42422_, while 7 becomes
        // 3 and gives f_42390_.
        return switch (Math.max(0, Math.min(3, tier))) {
            case 1 -> new ItemStack(Items.f_42427_);
            case 2 -> new ItemStack(Items.f_42385_);
            case 3 -> new ItemStack(Items.f_42390_);
            default -> new ItemStack(Items.f_42422_);
        };
    }

    static boolean isNaturalMineTarget(BlockState state, int pickTier) {
        if (state == null || state.m_60795_()) return false;
        Block block = state.m_60734_();
        int spiritTier = spiritOreTier(block);
        // Spirit ores are checked before any tag and need pickTier at or above the ore's tier, so
        // a mid ore (tier 1) fails at pickTier 0. Among tags the first match decides, so a state
        // tagged f_144262_ passes at any tier even if it also carries a higher-tier tag.
        if (spiritTier >= 0) return pickTier >= spiritTier;
        if (state.m_204336_(BlockTags.f_144262_)) return true;
        if (state.m_204336_(BlockTags.f_144264_) || state.m_204336_(BlockTags.f_144258_)) return pickTier >= 1;
        if (state.m_204336_(BlockTags.f_13043_) || state.m_204336_(BlockTags.f_144260_) || state.m_204336_(BlockTags.f_144261_)) {
            return pickTier >= 2;
        }
        if (state.m_204336_(BlockTags.f_144259_) || state.m_204336_(BlockTags.f_144263_)) return pickTier >= 2;
        if (state.m_204336_(BlockTags.f_13061_)) return true;
        return state.m_204336_(BlockTags.f_13106_);
    }

    /** 数值越大越先采；不可采者返回 Integer.MIN_VALUE。 */
    static int miningPriority(BlockState state) {
        // Spirit ores score 1000 + tier × 100, giving 1000 to 1300, which keeps them above every
        // tag score of 900 or less. The score ignores pick tier, so candidates still need
        // isNaturalMineTarget.
        if (state == null || state.m_60795_()) return Integer.MIN_VALUE;
        int spiritTier = spiritOreTier(state.m_60734_());
        if (spiritTier >= 0) return 1000 + spiritTier * 100;
        if (state.m_204336_(BlockTags.f_144259_) || state.m_204336_(BlockTags.f_144263_)) return 900;
        if (state.m_204336_(BlockTags.f_13043_) || state.m_204336_(BlockTags.f_144260_) || state.m_204336_(BlockTags.f_144261_)) {
            return 800;
        }
        if (state.m_204336_(BlockTags.f_144258_) || state.m_204336_(BlockTags.f_144264_)) return 700;
        if (state.m_204336_(BlockTags.f_144262_)) return 600;
        if (state.m_204336_(BlockTags.f_13106_)) return 200;
        return state.m_204336_(BlockTags.f_13061_) ? 100 : Integer.MIN_VALUE;
    }

    /** 原木须附近有非人工放置的树叶；其余矿块须至少两面紧邻石头。 */
    static boolean hasNaturalMiningContext(ServerLevel level, BlockPos pos, BlockState state, int pickTier) {
        if (level == null || pos == null || !isNaturalMineTarget(state, pickTier)) return false;
        // Unlike hasNaturalContext, any tagged leaf with f_54419_ false is enough here; f_54418_
        // is never read.
        if (state.m_204336_(BlockTags.f_13106_)) {
            for (BlockPos cursor : BlockPos.m_121940_(pos.m_7918_(-2, 0, -2), pos.m_7918_(2, 5, 2))) {
                BlockState leaves = level.m_8055_(cursor);
                if (leaves.m_204336_(BlockTags.f_13035_)
                    && leaves.m_61138_(LeavesBlock.f_54419_)
                    && !((Boolean) leaves.m_61143_(LeavesBlock.f_54419_))) return true;
            }
            return false;
        }
        // Blocks tagged f_13061_ pass with no neighbour check; the face count below applies to the
        // remaining targets.
        if (state.m_204336_(BlockTags.f_13061_)) return true;
        int neighbors = 0;
        for (Direction direction : Direction.values()) {
            if (level.m_8055_(pos.m_121945_(direction)).m_204336_(BlockTags.f_13061_)) neighbors++;
        }
        return neighbors >= 2;
    }

    /** 灵石矿的阶位；非灵石矿返回 -1。 */
    private static int spiritOreTier(Block block) {
        if (block == ModBlocks.LOW_SPIRIT_STONE_ORE.get()) return 0;
        if (block == ModBlocks.MID_SPIRIT_STONE_ORE.get()) return 1;
        if (block == ModBlocks.HIGH_SPIRIT_STONE_ORE.get()) return 2;
        if (block == ModBlocks.SUPREME_SPIRIT_STONE_ORE.get()) return 3;
        return -1;
    }

    static boolean isHuntTarget(LivingEntity entity, Item requested) {
        // Targets must pass m_6084_. The checks use instanceof, so subclasses of the listed entity
        // types match too, and any item outside HUNTABLE_ITEMS gives false.
        if (entity == null || !entity.m_6084_() || requested == null) return false;
        if (requested == Items.f_42583_) return entity instanceof Zombie;
        if (requested == Items.f_42500_) return entity instanceof Skeleton || entity instanceof Stray;
        if (requested == Items.f_42401_) return entity instanceof Spider || entity instanceof CaveSpider;
        if (requested == Items.f_42403_) return entity instanceof Creeper;
        return false;
    }

    static Set<UUID> matchingDropIds(ServerLevel level, BlockPos center, Item requested) {
        // Insertion-ordered set that is returned empty rather than null on null input. The search
        // box is the centre block inflated by 5, an 11-block cube.
        Set<UUID> ids = new LinkedHashSet<>();
        if (level == null || center == null || requested == null) return ids;
        AABB area = new AABB(center).m_82400_(5.0D);
        for (ItemEntity entity : level.m_6443_(ItemEntity.class, area,
            candidate -> candidate.m_6084_() && candidate.m_32055_().m_150930_(requested))) {
            ids.add(entity.m_20148_());
        }
        return ids;
    }

    static List<ItemStack> collectNewMatchingDrops(
        ServerLevel level,
        BlockPos center,
        Item requested,
        int remaining,
        Set<UUID> baselineIds) {
        List<ItemStack> collected = new ArrayList<>();
        // Changes the world: the taken counts leave the item entities. Tracing remaining 10 with
        // new stacks of 6 and 8: all 6 are taken and that entity removed, then 4 are taken and 4
        // stay behind, giving two copies of 6 and 4. A null baseline is treated as empty, so every
        // matching drop qualifies.
        if (level == null || center == null || requested == null || remaining <= 0) return collected;
        Set<UUID> baseline = baselineIds == null ? Set.of() : baselineIds;
        AABB area = new AABB(center).m_82400_(5.0D);
        for (ItemEntity itemEntity : level.m_6443_(ItemEntity.class, area,
            entity -> entity.m_6084_()
                && entity.m_32055_().m_150930_(requested)
                && !baseline.contains(entity.m_20148_()))) {
            ItemStack worldStack = itemEntity.m_32055_();
            int take = Math.min(remaining, worldStack.m_41613_());
            if (take <= 0) continue;
            // The copy is made before shrinking so the returned stack keeps the source's data with
            // count set to take.
            ItemStack copy = worldStack.m_41777_();
            copy.m_41764_(take);
            collected.add(copy);
            remaining -= take;
            worldStack.m_41774_(take);
            // When the shrunk stack reports m_41619_ the entity is removed via m_146870_;
            // otherwise the reduced stack is written back with m_32045_.
            if (worldStack.m_41619_()) itemEntity.m_146870_();
            else itemEntity.m_32045_(worldStack);
            if (remaining <= 0) break;
        }
        return collected;
    }
}
