/*
 * Static rules that sect journeys use to decide what may be gathered, mined or hunted and how to
 * collect the results. Item checks (huntableItems, hasNaturalGatherSource, isHuntable) pick a
 * task. Block and entity checks accept targets: isNaturalGatherTarget, isNaturalMineTarget and
 * isHuntTarget, then the world-context checks hasNaturalContext and hasNaturalMiningContext.
 * gatherWorkPos finds a standing spot beside a resource, and toolFor and miningPick choose the
 * held tool. Drop pickup is a two-step protocol: matchingDropIds records the matching item
 * entities already near a spot, and collectNewMatchingDrops later takes only drops missing from
 * that record. All state is the one immutable huntable list, so calls share nothing else.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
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

final class SectJourneyRules {
    /**
     * Built once at class load from fixed vanilla items, two mod items and every entry of
     * ModItems.DEMON_CORE_ITEMS, then frozen with List.copyOf.
     */
    private static final List<Item> HUNTABLE_ITEMS = createHuntableItems();

    private SectJourneyRules() {
    }

    /**
     * The mutable ArrayList is needed only so the demon core items can be appended. The final
     * List.copyOf makes the returned list unmodifiable.
     */
    private static List<Item> createHuntableItems() {
        List<Item> items = new ArrayList<>(List.of(
                Items.f_42583_,
                Items.f_42500_,
                Items.f_42401_,
                Items.f_42403_,
                ModItems.DEMON_BONE.get(),
                ModItems.XUAN_ARMOR_SHARD.get()
        ));
        ModItems.DEMON_CORE_ITEMS.forEach(item -> items.add(item.get()));
        return List.copyOf(items);
    }

    static List<Item> huntableItems() {
        return HUNTABLE_ITEMS;
    }

    /**
     * Each item accepted here has a matching branch in isNaturalGatherTarget. An item added here
     * without a branch there would be offered as a task but never match any block.
     */
    static boolean hasNaturalGatherSource(Item item) {
        return item == Items.f_41837_
                || item == Items.f_41838_
                || item == Items.f_41839_
                || item == Items.f_42413_
                || item == Items.f_151050_
                || item == Items.f_151051_
                || item == Items.f_151053_
                || item == ModItems.XUAN_IRON_ORE.get()
                || item == ModItems.COLD_IRON_ORE.get()
                || item == ModItems.RED_COPPER_ORE.get()
                || item == Items.f_42404_
                || item == ModItems.HERB.get();
    }

    /**
     * The null guard matters because the list built by List.copyOf throws on contains(null)
     * instead of returning false.
     */
    static boolean isHuntable(Item item) {
        return item != null && HUNTABLE_ITEMS.contains(item);
    }

    /**
     * Maps a requested item to the one or two blocks that yield it, tested in a fixed order. Any
     * item without a branch falls through to the last line, which is true only for the herb item
     * on the herb block. A null state, a null item or a state that passes m_60795_ gives false.
     */
    static boolean isNaturalGatherTarget(BlockState state, Item requested) {
        if (state == null || requested == null || state.m_60795_()) {
            return false;
        }
        Block block = state.m_60734_();
        if (requested == Items.f_41837_) {
            return block == Blocks.f_49999_;
        }
        if (requested == Items.f_41838_) {
            return block == Blocks.f_50000_;
        }
        if (requested == Items.f_41839_) {
            return block == Blocks.f_50001_;
        }
        if (requested == Items.f_42413_) {
            return block == Blocks.f_49997_ || block == Blocks.f_152469_;
        }
        if (requested == Items.f_151050_) {
            return block == Blocks.f_49996_ || block == Blocks.f_152468_;
        }
        if (requested == Items.f_151051_) {
            return block == Blocks.f_152505_ || block == Blocks.f_152506_;
        }
        if (requested == Items.f_151053_) {
            return block == Blocks.f_49995_ || block == Blocks.f_152467_;
        }
        if (requested == ModItems.XUAN_IRON_ORE.get()) {
            return block == ModBlocks.XUAN_IRON_ORE.get() || block == ModBlocks.DEEPSLATE_XUAN_IRON_ORE.get();
        }
        if (requested == ModItems.COLD_IRON_ORE.get()) {
            return block == ModBlocks.COLD_IRON_ORE.get() || block == ModBlocks.DEEPSLATE_COLD_IRON_ORE.get();
        }
        if (requested == ModItems.RED_COPPER_ORE.get()) {
            return block == ModBlocks.RED_COPPER_ORE.get() || block == ModBlocks.DEEPSLATE_RED_COPPER_ORE.get();
        }
        if (requested == Items.f_42404_) {
            return block == Blocks.f_50034_ || block == Blocks.f_50035_;
        }
        return requested == ModItems.HERB.get() && block == ModBlocks.HERB.get();
    }

    /**
     * Accepts every block named in isNaturalGatherTarget plus the refined iron and refined gold
     * ore blocks, which have no requested-item branch there. It does not consult the requested
     * item.
     */
    static boolean isWhitelistedSource(BlockState state) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        Block block = state.m_60734_();
        return block == Blocks.f_49999_
                || block == Blocks.f_50000_
                || block == Blocks.f_50001_
                || block == Blocks.f_49997_
                || block == Blocks.f_152469_
                || block == Blocks.f_49996_
                || block == Blocks.f_152468_
                || block == Blocks.f_152505_
                || block == Blocks.f_152506_
                || block == Blocks.f_49995_
                || block == Blocks.f_152467_
                || block == ModBlocks.REFINED_IRON_ORE.get()
                || block == ModBlocks.DEEPSLATE_REFINED_IRON_ORE.get()
                || block == ModBlocks.XUAN_IRON_ORE.get()
                || block == ModBlocks.DEEPSLATE_XUAN_IRON_ORE.get()
                || block == ModBlocks.COLD_IRON_ORE.get()
                || block == ModBlocks.DEEPSLATE_COLD_IRON_ORE.get()
                || block == ModBlocks.RED_COPPER_ORE.get()
                || block == ModBlocks.DEEPSLATE_RED_COPPER_ORE.get()
                || block == ModBlocks.REFINED_GOLD_ORE.get()
                || block == ModBlocks.DEEPSLATE_REFINED_GOLD_ORE.get()
                || block == Blocks.f_50034_
                || block == Blocks.f_50035_
                || block == ModBlocks.HERB.get();
    }

    /**
     * Splits into three context rules by what is requested, and only after isNaturalGatherTarget
     * has accepted the block.
     */
    static boolean hasNaturalContext(ServerLevel level, BlockPos pos, BlockState state, Item requested) {
        if (level == null || pos == null || !isNaturalGatherTarget(state, requested)) {
            return false;
        }
        // Logs only count as natural when non-persistent leaves are close by.
        if (state.m_204336_(BlockTags.f_13106_)) {
            // Scans 5 by 5 columns from the log's level up to 5 above, which is 150 positions. Any
            // one leaf state qualifies: its boolean property must exist and be false, and its
            // integer property, when present, must be below 7.
            for (BlockPos scan : BlockPos.m_121940_(pos.m_7918_(-2, 0, -2), pos.m_7918_(2, 5, 2))) {
                BlockState leaves = level.m_8055_(scan);
                if (leaves.m_204336_(BlockTags.f_13035_)
                        && leaves.m_61138_(LeavesBlock.f_54419_)
                        && !leaves.m_61143_(LeavesBlock.f_54419_)
                        && (!leaves.m_61138_(LeavesBlock.f_54418_)
                        || leaves.m_61143_(LeavesBlock.f_54418_) < 7)) {
                    return true;
                }
            }
            return false;
        }
        // Ores need at least two neighbouring host-stone blocks.
        if (requested == Items.f_42413_
                || requested == Items.f_151050_
                || requested == Items.f_151051_
                || requested == Items.f_151053_
                || requested == ModItems.XUAN_IRON_ORE.get()
                || requested == ModItems.COLD_IRON_ORE.get()
                || requested == ModItems.RED_COPPER_ORE.get()) {
            // Counts matching blocks among all six faces. For example, an ore touching three host
            // blocks and three others passes, while one touching a single host block fails.
            int hostNeighbors = 0;
            // The red copper ore is checked against a different host tag from every other ore.
            boolean netherHost = requested == ModItems.RED_COPPER_ORE.get();
            for (Direction direction : Direction.values()) {
                BlockState neighbor = level.m_8055_(pos.m_121945_(direction));
                if (neighbor.m_204336_(netherHost ? BlockTags.f_13062_ : BlockTags.f_13061_)) {
                    hostNeighbors++;
                }
            }
            return hostNeighbors >= 2;
        }
        // Reached only for the remaining gather items, the two-block pair and the herb, which pass
        // when the block beneath carries the tag.
        BlockState below = level.m_8055_(pos.m_7495_());
        return below.m_204336_(BlockTags.f_144274_);
    }

    /**
     * Tries the four horizontal neighbours in Direction.Plane.HORIZONTAL order and returns the
     * first that fits. Returns null when none does or when an argument is null.
     */
    @Nullable
    static BlockPos gatherWorkPos(ServerLevel level, BlockPos resourcePos) {
        if (level == null || resourcePos == null) {
            return null;
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos feet = resourcePos.m_121945_(direction);
            BlockPos floor = feet.m_7495_();
            BlockState floorState = level.m_8055_(floor);
            BlockState feetState = level.m_8055_(feet);
            BlockState headState = level.m_8055_(feet.m_7494_());
            // A side is rejected unless the floor's upward face passes m_60783_ and the fluid
            // states at both feet and head pass m_76178_. It is also rejected if floor, feet or
            // head is a hazard.
            if (!floorState.m_60783_(level, floor, Direction.UP)
                    || !feetState.m_60819_().m_76178_()
                    || !headState.m_60819_().m_76178_()
                    || isHazard(floorState)
                    || isHazard(feetState)
                    || isHazard(headState)) {
                continue;
            }
            // The box is 0.6 wide and 1.95 tall, centred in the feet block. For feet at x=10 it
            // spans x 10.2 to 10.8, and the level must report it free through m_45772_.
            AABB body = new AABB(
                    feet.m_123341_() + 0.2,
                    feet.m_123342_(),
                    feet.m_123343_() + 0.2,
                    feet.m_123341_() + 0.8,
                    feet.m_123342_() + 1.95,
                    feet.m_123343_() + 0.8
            );
            if (level.m_45772_(body)) {
                return feet.m_7949_();
            }
        }
        return null;
    }

    /**
     * A null state counts as a hazard, so callers that pass an unknown state treat it as unsafe.
     */
    static boolean isHazard(BlockState state) {
        if (state == null) {
            return true;
        }
        return state.m_204336_(BlockTags.f_13076_)
                || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_50683_)
                || state.m_60713_(Blocks.f_50684_)
                || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_50070_)
                || state.m_60713_(Blocks.f_152499_);
    }

    /**
     * The first tag test wins. A state carrying that tag gets one tool, a state carrying any of
     * the next five tags gets a second tool, and everything else, including null, gets the default
     * tool.
     */
    static ItemStack toolFor(BlockState state) {
        if (state != null && state.m_204336_(BlockTags.f_13106_)) {
            return new ItemStack(Items.f_42386_);
        }
        if (state != null && (state.m_204336_(BlockTags.f_144282_)
                || state.m_204336_(BlockTags.f_144262_)
                || state.m_204336_(BlockTags.f_144258_)
                || state.m_204336_(BlockTags.f_144264_)
                || state.m_204336_(BlockTags.f_13043_))) {
            return new ItemStack(Items.f_42385_);
        }
        return new ItemStack(Items.f_42387_);
    }

    /**
     * The tier is clamped to 0..3 before the switch. For example, tier 7 yields the case 3 tool
     * and tier -2 falls to the default tool.
     */
    static ItemStack miningPick(int tier) {
        return switch (Math.max(0, Math.min(3, tier))) {
            case 3 -> new ItemStack(Items.f_42390_);
            case 2 -> new ItemStack(Items.f_42385_);
            case 1 -> new ItemStack(Items.f_42427_);
            default -> new ItemStack(Items.f_42422_);
        };
    }

    /**
     * Checks run in a fixed order. Spirit and material ore tiers are compared to pickTier first,
     * then tag groups requiring tier 0, 1 or 2, and finally the two plain tags that need no tier.
     * For example, a material ore of tier 2 with pickTier 1 is refused before any tag is looked
     * at.
     */
    static boolean isNaturalMineTarget(BlockState state, int pickTier) {
        if (state == null || state.m_60795_()) {
            return false;
        }
        Block block = state.m_60734_();
        int spiritTier = spiritOreTier(block);
        if (spiritTier >= 0) {
            return pickTier >= spiritTier;
        }
        int materialTier = materialOreTier(block);
        if (materialTier >= 0) {
            return pickTier >= materialTier;
        }
        if (state.m_204336_(BlockTags.f_144262_)) {
            return true;
        }
        if (state.m_204336_(BlockTags.f_144264_) || state.m_204336_(BlockTags.f_144258_)) {
            return pickTier >= 1;
        }
        if (state.m_204336_(BlockTags.f_13043_)
                || state.m_204336_(BlockTags.f_144260_)
                || state.m_204336_(BlockTags.f_144261_)) {
            return pickTier >= 2;
        }
        if (state.m_204336_(BlockTags.f_144259_) || state.m_204336_(BlockTags.f_144263_)) {
            return pickTier >= 2;
        }
        if (state.m_204336_(BlockTags.f_13061_)) {
            return true;
        }
        return state.m_204336_(BlockTags.f_13106_);
    }

    /**
     * Higher values are preferred. Spirit ores map to 1000 plus 100 per tier, so tier 0 gives 1000
     * and tier 3 gives 1300; every spirit ore therefore outranks any other block. Material ores
     * give 750 for tier 1 and 850 for tier 2. Tag groups then give 900 down to 100. Blocks
     * matching none of these, and null or early-rejected states, return Integer.MIN_VALUE.
     */
    static int miningPriority(BlockState state) {
        if (state == null || state.m_60795_()) {
            return Integer.MIN_VALUE;
        }
        int spiritTier = spiritOreTier(state.m_60734_());
        if (spiritTier >= 0) {
            return 1000 + spiritTier * 100;
        }
        int materialTier = materialOreTier(state.m_60734_());
        if (materialTier >= 0) {
            return materialTier == 1 ? 750 : 850;
        }
        if (state.m_204336_(BlockTags.f_144259_) || state.m_204336_(BlockTags.f_144263_)) {
            return 900;
        }
        if (state.m_204336_(BlockTags.f_13043_)
                || state.m_204336_(BlockTags.f_144260_)
                || state.m_204336_(BlockTags.f_144261_)) {
            return 800;
        }
        if (state.m_204336_(BlockTags.f_144258_) || state.m_204336_(BlockTags.f_144264_)) {
            return 700;
        }
        if (state.m_204336_(BlockTags.f_144262_)) {
            return 600;
        }
        if (state.m_204336_(BlockTags.f_13106_)) {
            return 200;
        }
        return state.m_204336_(BlockTags.f_13061_) ? 100 : Integer.MIN_VALUE;
    }

    /**
     * Leaf scanning uses the same 150-position box as hasNaturalContext but omits the
     * integer-property limit, so it accepts more leaves than the gather rule does.
     */
    static boolean hasNaturalMiningContext(ServerLevel level, BlockPos pos, BlockState state, int pickTier) {
        if (level == null || pos == null || !isNaturalMineTarget(state, pickTier)) {
            return false;
        }
        if (state.m_204336_(BlockTags.f_13106_)) {
            for (BlockPos scan : BlockPos.m_121940_(pos.m_7918_(-2, 0, -2), pos.m_7918_(2, 5, 2))) {
                BlockState leaves = level.m_8055_(scan);
                if (leaves.m_204336_(BlockTags.f_13035_)
                        && leaves.m_61138_(LeavesBlock.f_54419_)
                        && !leaves.m_61143_(LeavesBlock.f_54419_)) {
                    return true;
                }
            }
            return false;
        }
        // Blocks carrying this tag count as natural without any neighbour check.
        if (state.m_204336_(BlockTags.f_13061_)) {
            return true;
        }
        // All other mine targets, including spirit ores, need at least two of six neighbours
        // carrying the host tag. Both red copper ore variants switch to the alternate host tag.
        int hostNeighbors = 0;
        boolean netherHost = state.m_60713_(ModBlocks.RED_COPPER_ORE.get())
                || state.m_60713_(ModBlocks.DEEPSLATE_RED_COPPER_ORE.get());
        for (Direction direction : Direction.values()) {
            if (level.m_8055_(pos.m_121945_(direction)).m_204336_(
                    netherHost ? BlockTags.f_13062_ : BlockTags.f_13061_
            )) {
                hostNeighbors++;
            }
        }
        return hostNeighbors >= 2;
    }

    /**
     * Returns -1 for blocks outside the eight spirit ore blocks; callers treat any negative value
     * as not a spirit ore.
     */
    private static int spiritOreTier(Block block) {
        if (block == ModBlocks.LOW_SPIRIT_STONE_ORE.get()
                || block == ModBlocks.DEEPSLATE_LOW_SPIRIT_STONE_ORE.get()) {
            return 0;
        }
        if (block == ModBlocks.MID_SPIRIT_STONE_ORE.get()
                || block == ModBlocks.DEEPSLATE_MID_SPIRIT_STONE_ORE.get()) {
            return 1;
        }
        if (block == ModBlocks.HIGH_SPIRIT_STONE_ORE.get()
                || block == ModBlocks.DEEPSLATE_HIGH_SPIRIT_STONE_ORE.get()) {
            return 2;
        }
        if (block == ModBlocks.SUPREME_SPIRIT_STONE_ORE.get()
                || block == ModBlocks.DEEPSLATE_SUPREME_SPIRIT_STONE_ORE.get()) {
            return 3;
        }
        return -1;
    }

    /**
     * Only six of the ten material ore blocks are tier 2; the refined iron and red copper blocks
     * are tier 1. Everything else gives -1.
     */
    private static int materialOreTier(Block block) {
        if (block == ModBlocks.REFINED_IRON_ORE.get()
                || block == ModBlocks.DEEPSLATE_REFINED_IRON_ORE.get()
                || block == ModBlocks.RED_COPPER_ORE.get()
                || block == ModBlocks.DEEPSLATE_RED_COPPER_ORE.get()) {
            return 1;
        }
        if (block == ModBlocks.XUAN_IRON_ORE.get()
                || block == ModBlocks.DEEPSLATE_XUAN_IRON_ORE.get()
                || block == ModBlocks.COLD_IRON_ORE.get()
                || block == ModBlocks.DEEPSLATE_COLD_IRON_ORE.get()
                || block == ModBlocks.REFINED_GOLD_ORE.get()
                || block == ModBlocks.DEEPSLATE_REFINED_GOLD_ORE.get()) {
            return 2;
        }
        return -1;
    }

    /**
     * Demon materials are delegated entirely to DemonMaterialDropRules before any vanilla mapping
     * is tried. The remaining four items each map to one or two mob classes. Any other item, or an
     * entity failing m_6084_, gives false.
     */
    static boolean isHuntTarget(LivingEntity entity, Item requested) {
        if (entity == null || !entity.m_6084_() || requested == null) {
            return false;
        }
        if (DemonMaterialDropRules.isDemonMaterial(requested)) {
            return DemonMaterialDropRules.isHuntTarget(entity, requested);
        }
        if (requested == Items.f_42583_) {
            return entity instanceof Zombie;
        }
        if (requested == Items.f_42500_) {
            return entity instanceof Skeleton || entity instanceof Stray;
        }
        if (requested == Items.f_42401_) {
            return entity instanceof Spider || entity instanceof CaveSpider;
        }
        if (requested == Items.f_42403_) {
            return entity instanceof Creeper;
        }
        return false;
    }

    /**
     * Call this before the action that produces drops and pass the result to
     * collectNewMatchingDrops, so that items already lying nearby are not claimed. The box is the
     * centre block grown by 5 on every side, an 11 by 11 by 11 volume. Null arguments give an
     * empty mutable set.
     */
    static Set<UUID> matchingDropIds(ServerLevel level, BlockPos center, Item requested) {
        Set<UUID> ids = new LinkedHashSet<>();
        if (level == null || center == null || requested == null) {
            return ids;
        }
        AABB area = new AABB(center).m_82400_(5.0);
        for (ItemEntity entity : level.m_6443_(
                ItemEntity.class,
                area,
                candidate -> candidate.m_6084_() && candidate.m_32055_().m_150930_(requested)
        )) {
            ids.add(entity.m_20148_());
        }
        return ids;
    }

    /**
     * Takes at most remaining items in total from live matching entities in the same 11-block box
     * whose UUID is not in the baseline; a null baseline means every match is new. Returned stacks
     * are copies, and the world stacks are reduced by the same amounts.
     */
    static List<ItemStack> collectNewMatchingDrops(
            ServerLevel level,
            BlockPos center,
            Item requested,
            int remaining,
            Set<UUID> baselineIds
    ) {
        List<ItemStack> collected = new ArrayList<>();
        if (level == null || center == null || requested == null || remaining <= 0) {
            return collected;
        }
        Set<UUID> baseline = baselineIds == null ? Set.of() : baselineIds;
        AABB area = new AABB(center).m_82400_(5.0);
        for (ItemEntity itemEntity : level.m_6443_(
                ItemEntity.class,
                area,
                entity -> entity.m_6084_()
                        && entity.m_32055_().m_150930_(requested)
                        && !baseline.contains(entity.m_20148_())
        )) {
            ItemStack worldStack = itemEntity.m_32055_();
            // For example, with remaining 5 and two new entities holding 3 and 4 items, the first
            // gives 3 and is removed, the second gives 2 and keeps 2.
            int take = Math.min(remaining, worldStack.m_41613_());
            // Skips entities whose stack count is zero so they add no empty copies.
            if (take <= 0) {
                continue;
            }
            ItemStack copy = worldStack.m_41777_();
            copy.m_41764_(take);
            collected.add(copy);
            remaining -= take;
            worldStack.m_41774_(take);
            // An emptied entity is removed with m_146870_; otherwise the reduced stack is written
            // back with m_32045_.
            if (worldStack.m_41619_()) {
                itemEntity.m_146870_();
            } else {
                itemEntity.m_32045_(worldStack);
            }
            if (remaining <= 0) {
                break;
            }
        }
        return collected;
    }
}
