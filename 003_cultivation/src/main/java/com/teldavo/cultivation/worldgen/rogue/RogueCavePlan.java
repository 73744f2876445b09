/*
 * Builds an unmodifiable, world-space snapshot of one placed structure template and indexes it for
 * later lookups. The static factory reads the template's transformed block entries and its placed
 * bounding box from the same settings and origin. The constructor first fills a position-to-state
 * map, then sorts each entry into at most one of six position lists. Each list is sorted with one
 * comparator and copied, so callers get stable indices and cannot change the lists.
 */
package com.teldavo.cultivation.worldgen.rogue;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlock;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlock;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * A rogue-cave template snapshot expressed in absolute world coordinates: the
 * template blocks plus the positions of the interactable ones — loot
 * containers, cushions, leaves with air below, and the formation plates,
 * flags and spirit vein cores. Immutable: callers read, never mutate.
 *
 * <p>All position lists sort canonically (by Y, then X, then Z) so every
 * entry's index is a pure function of the template and placement.
 */
public final class RogueCavePlan {
    /**
     * Two positions compare equal only when all three coordinates match, so sorting gives one
     * fixed order whatever order the template lists its blocks in. For example, (5, 10, 2) sorts
     * before (0, 11, 0) because its Y is lower, even though its X is higher.
     */
    private static final Comparator<BlockPos> CANONICAL = Comparator
            .<BlockPos>comparingInt(Vec3i::m_123342_)
            .thenComparingInt(Vec3i::m_123341_)
            .thenComparingInt(Vec3i::m_123343_);

    private final ResourceLocation template;
    private final Rotation rotation;
    private final long pieceSeed;
    private final boolean ruined;
    private final BlockPos origin;
    /**
     * Holds the entries exactly as the factory passed them, including any duplicate positions;
     * only stateByPos collapses duplicates.
     */
    private final List<RogueCaveTemplateBlocks.Entry> blocks;
    private final Map<BlockPos, BlockState> stateByPos;
    private final List<BlockPos> containers;
    private final List<BlockPos> cushions;
    private final List<BlockPos> leavesWithAirBelow;
    private final List<BlockPos> plates;
    private final List<BlockPos> flags;
    private final List<BlockPos> spiritVeinCores;
    private final BoundingBox aabb;

    private RogueCavePlan(ResourceLocation template, Rotation rotation, long pieceSeed, boolean ruined, BlockPos origin,
            List<RogueCaveTemplateBlocks.Entry> blocks, BoundingBox aabb) {
        this.template = template;
        this.rotation = rotation;
        this.pieceSeed = pieceSeed;
        this.ruined = ruined;
        this.origin = origin;
        this.blocks = blocks;
        this.aabb = aabb;
        // A capacity of twice the entry count keeps the map under the default 0.75 load factor, so
        // it never rehashes while being filled. If two entries share a position, the later one
        // overwrites the earlier.
        Map<BlockPos, BlockState> states = new HashMap<>(blocks.size() * 2);
        for (RogueCaveTemplateBlocks.Entry entry : blocks) {
            states.put(entry.pos(), entry.state());
        }
        this.stateByPos = states;
        List<BlockPos> containerList = new ArrayList<>();
        List<BlockPos> cushionList = new ArrayList<>();
        List<BlockPos> leavesList = new ArrayList<>();
        List<BlockPos> plateList = new ArrayList<>();
        List<BlockPos> flagList = new ArrayList<>();
        List<BlockPos> coreList = new ArrayList<>();
        // This second pass runs only after the map is complete, so the neighbour lookup below sees
        // every template block whatever order the entries arrive in.
        for (RogueCaveTemplateBlocks.Entry entry : blocks) {
            BlockState state = entry.state();
            // The else-if chain puts each entry in the first list it matches, so no position
            // appears in two lists. Three specific vanilla blocks count as containers.
            if (state.m_60713_(Blocks.f_50618_) || state.m_60713_(Blocks.f_50087_)
                    || state.m_60713_(Blocks.f_50325_)) {
                containerList.add(entry.pos());
            } else if (state.m_60713_(ModBlocks.CUSHION.get())) {
                cushionList.add(entry.pos());
            } else if (state.m_204336_(BlockTags.f_13035_)) {
                // The neighbour is looked up in the template map, not the world. A leaf whose
                // neighbouring position has no template block gets null and is left out, as is one
                // whose neighbour fails the state check.
                BlockState below = states.get(entry.pos().m_7495_());
                if (below != null && below.m_60795_()) {
                    leavesList.add(entry.pos());
                }
            } else if (state.m_60734_() instanceof FormationCorePlateBlock) {
                plateList.add(entry.pos());
            } else if (state.m_60734_() instanceof FormationFlagBlock) {
                flagList.add(entry.pos());
            } else if (state.m_60734_() instanceof SpiritVeinCoreBlock) {
                coreList.add(entry.pos());
            }
        }
        // Sorting before copying is what makes an index such as plates().get(0) point at the same
        // block every time the same template, origin and settings are used.
        containerList.sort(CANONICAL);
        cushionList.sort(CANONICAL);
        leavesList.sort(CANONICAL);
        plateList.sort(CANONICAL);
        flagList.sort(CANONICAL);
        coreList.sort(CANONICAL);
        // List.copyOf gives unmodifiable lists, so the getters can hand out the fields directly
        // without exposing mutable state.
        this.containers = List.copyOf(containerList);
        this.cushions = List.copyOf(cushionList);
        this.leavesWithAirBelow = List.copyOf(leavesList);
        this.plates = List.copyOf(plateList);
        this.flags = List.copyOf(flagList);
        this.spiritVeinCores = List.copyOf(coreList);
    }

    /**
     * The entries and the bounding box are both computed from the same settings and origin, so
     * every entry position should fall inside the returned box.
     */
    public static RogueCavePlan of(ResourceLocation template, Rotation rotation, long pieceSeed, boolean ruined,
            BlockPos origin, StructureTemplate loaded, StructurePlaceSettings settings) {
        List<RogueCaveTemplateBlocks.Entry> entries = RogueCaveTemplateBlocks.worldEntries(loaded, settings, origin);
        BoundingBox box = loaded.m_74633_(settings, origin);
        return new RogueCavePlan(template, rotation, pieceSeed, ruined, origin, entries, box);
    }

    public ResourceLocation template() {
        return this.template;
    }

    public Rotation rotation() {
        return this.rotation;
    }

    public long pieceSeed() {
        return this.pieceSeed;
    }

    public boolean ruined() {
        return this.ruined;
    }

    public BlockPos origin() {
        return this.origin;
    }

    /**
     * This is the list built by worldEntries with List.copyOf, so callers cannot modify it.
     */
    public List<RogueCaveTemplateBlocks.Entry> templateBlocks() {
        return this.blocks;
    }

    /** The template block at a world position, or null when the template has no block there. */
    public BlockState templateStateAt(BlockPos pos) {
        return this.stateByPos.get(pos);
    }

    public List<BlockPos> containers() {
        return this.containers;
    }

    public List<BlockPos> cushions() {
        return this.cushions;
    }

    /** The canonical (first in canonical order) cushion. */
    public Optional<BlockPos> canonicalCushion() {
        // Returns empty when the template holds no cushion. Otherwise it returns the position
        // sorted first by Y, then X, then Z.
        return this.cushions.isEmpty() ? Optional.empty() : Optional.of(this.cushions.get(0));
    }

    public List<BlockPos> leavesWithAirBelow() {
        return this.leavesWithAirBelow;
    }

    public List<BlockPos> plates() {
        return this.plates;
    }

    public List<BlockPos> flags() {
        return this.flags;
    }

    public List<BlockPos> spiritVeinCores() {
        return this.spiritVeinCores;
    }

    public BoundingBox aabb() {
        return this.aabb;
    }
}
