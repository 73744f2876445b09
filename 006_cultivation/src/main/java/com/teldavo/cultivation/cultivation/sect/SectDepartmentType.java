/*
 * Lists sect departments with their hall, how their foundation is established, an optional parent
 * and production numbers, and answers structure questions per type. These are which block is the
 * core, which offsets must be filled and whether the structure is built. Alchemy and refining are
 * the only producers; they turn HERB or the f_151050_ item into pills or swords tiered by realm.
 * Lookups by id or hall id return null for null, blank or unknown input.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import com.teldavo.cultivation.block.mining.SectMiningMarkerBlock;
import com.teldavo.cultivation.block.refining.RefiningFurnaceStructure;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public enum SectDepartmentType {
    /**
     * Arguments are id, hall, foundation mode, parent, work points per output, daily output cap
     * and input buffer target; zeros go with types that have no production.
     */
    ENFORCEMENT("enforcement", SectHall.ENFORCEMENT, FoundationMode.ALWAYS, null, 0, 0, 0),
    /**
     * Alchemy needs 120 work points per output with at most 24 outputs a day, against refining's
     * 180 and 12.
     */
    ALCHEMY("alchemy", SectHall.ALCHEMY, FoundationMode.STRUCTURE, null, 120, 24, 4),
    REFINING("refining", SectHall.REFINING, FoundationMode.STRUCTURE, null, 180, 12, 4),
    /**
     * HERBAL is the only type with a parent and the only DERIVED one.
     */
    HERBAL("herbal", SectHall.HERBAL, FoundationMode.DERIVED, ALCHEMY, 0, 0, 0),
    MINING("mining", SectHall.MINING, FoundationMode.STRUCTURE, null, 0, 0, 0),
    CONSTRUCTION("construction", SectHall.CONSTRUCTION, FoundationMode.STRUCTURE, null, 0, 0, 0),
    TREASURY("treasury", SectHall.TREASURY, FoundationMode.BUILDING, null, 0, 0, 0),
    EXTERNAL_AFFAIRS("external_affairs", SectHall.EXTERNAL_AFFAIRS, FoundationMode.ALWAYS, null, 0, 0, 0);

    public static final int WORK_CREDIT_INTERVAL_TICKS = 20;
    public static final double ROLE_ASSIGNMENT_RATIO = 0.25;

    /**
     * Within this enum only STRUCTURE changes behaviour, through isStructureDriven.
     */
    public enum FoundationMode { ALWAYS, STRUCTURE, DERIVED, BUILDING }

    private final String id; private final SectHall hall; private final FoundationMode foundationMode;
    private final SectDepartmentType parent; private final int workPointsPerOutput;
    private final int dailyOutputCap; private final int inputBufferTarget;

    SectDepartmentType(String id, SectHall hall, FoundationMode foundationMode, SectDepartmentType parent,
                       int workPointsPerOutput, int dailyOutputCap, int inputBufferTarget) {
        this.id = id; this.hall = hall; this.foundationMode = foundationMode; this.parent = parent;
        this.workPointsPerOutput = workPointsPerOutput; this.dailyOutputCap = dailyOutputCap;
        this.inputBufferTarget = inputBufferTarget;
    }
    public String id() { return id; }
    public SectHall hall() { return hall; }
    public FoundationMode foundationMode() { return foundationMode; }
    public SectDepartmentType parent() { return parent; }
    public boolean isStructureDriven() { return foundationMode == FoundationMode.STRUCTURE; }
    /**
     * Matches the two types with nonzero production numbers.
     */
    public boolean hasProduction() { return this == ALCHEMY || this == REFINING; }
    public int workPointsPerOutput() { return workPointsPerOutput; }
    public int dailyOutputCap() { return dailyOutputCap; }
    public int inputBufferTarget() { return inputBufferTarget; }
    public int footprintRadius() { return this == ALCHEMY ? 3 : this == REFINING ? 2 : 0; }

    public List<BlockPos> requiredOffsets() { return requiredOffsets(null); }
    /**
     * Offsets are relative to the core. MINING needs f_121853_ and the position above it, and the
     * furnace types ask their structure classes with the given state, which is null through the
     * no-argument overload; every other type needs none.
     */
    public List<BlockPos> requiredOffsets(BlockState coreState) {
        if (this == MINING) return List.of(BlockPos.f_121853_, BlockPos.f_121853_.m_7494_());
        if (this == ALCHEMY) return AlchemyFurnaceStructure
                .requiredBlocks(coreState).stream().map(AlchemyFurnaceStructure.RequiredBlock::offset).toList();
        if (this == REFINING) return RefiningFurnaceStructure
                .requiredBlocks(coreState).stream().map(RefiningFurnaceStructure.RequiredBlock::offset).toList();
        return List.of();
    }

    /**
     * Only four types have a core block; the others return false, as does a null state, and MINING
     * accepts only the lower marker half.
     */
    public boolean coreMatches(BlockState state) {
        if (state == null) return false;
        if (this == CONSTRUCTION) return state.m_60713_(ModBlocks.SECT_STRUCTURE_CORE.get());
        if (this == MINING) return state.m_60713_(ModBlocks.SECT_MINING_MARKER.get()) && !state.m_61143_(SectMiningMarkerBlock.UPPER);
        if (this == ALCHEMY) return state.m_60713_(ModBlocks.ALCHEMY_CORE.get());
        if (this == REFINING) return state.m_60713_(ModBlocks.REFINING_CORE.get());
        return false;
    }

    /**
     * CONSTRUCTION needs just its core, MINING needs the lower marker with an upper half above it,
     * and the furnaces defer to their structure checks.
     */
    public boolean structureComplete(LevelReader level, BlockPos corePos) {
        if (this == CONSTRUCTION) return coreMatches(level.m_8055_(corePos));
        if (this == MINING) return coreMatches(level.m_8055_(corePos))
                && level.m_8055_(corePos.m_7494_()).m_60713_(ModBlocks.SECT_MINING_MARKER.get())
                && level.m_8055_(corePos.m_7494_()).m_61143_(SectMiningMarkerBlock.UPPER);
        if (this == ALCHEMY) return AlchemyFurnaceStructure.isComplete(level, corePos);
        if (this == REFINING) return RefiningFurnaceStructure.isComplete(level, corePos);
        return false;
    }

    /**
     * Non-producing types get the f_41852_ item.
     */
    public Item inputItem() {
        return this == ALCHEMY ? ModItems.HERB.get()
                : this == REFINING ? Items.f_151050_
                : Items.f_41852_;
    }
    /**
     * The tier comes from productionTier, so a realm at or above NASCENT_SOUL but below
     * VOID_REFINING gives tier 2: the HIGH pill for alchemy or the HIGH sword for refining.
     */
    public Item outputForRealm(Realm realm) {
        int tier = productionTier(realm);
        return this == ALCHEMY ? (switch (tier) {
            case 4 -> ModItems.PILL_CULTIVATION_IMMORTAL.get();
            case 3 -> ModItems.PILL_CULTIVATION_SUPREME.get();
            case 2 -> ModItems.PILL_CULTIVATION_HIGH.get();
            case 1 -> ModItems.PILL_CULTIVATION_MID.get();
            default -> ModItems.PILL_CULTIVATION_LOW.get();
        }) : this == REFINING ? (switch (tier) {
            case 4 -> ModItems.XUAN_IRON_SWORD_IMMORTAL.get();
            case 3 -> ModItems.XUAN_IRON_SWORD_SUPREME.get();
            case 2 -> ModItems.XUAN_IRON_SWORD_HIGH.get();
            case 1 -> ModItems.XUAN_IRON_SWORD_MID.get();
            default -> ModItems.XUAN_IRON_SWORD_LOW.get();
        }) : Items.f_41852_;
    }
    /**
     * 1 + ordinal/2 kept between 1 and 6, with null counted as ordinal 0: ordinal 0 gives 1,
     * ordinal 5 gives 3, and ordinal 10 or more gives 6.
     */
    public static int workerPoints(Realm realm) {
        int ordinal = realm == null ? 0 : realm.ordinal();
        return Math.max(1, Math.min(6, 1 + ordinal / 2));
    }
    /**
     * Thresholds compare ordinals from highest to lowest, so the first one reached wins; null and
     * realms below FOUNDATION_BUILDING give 0.
     */
    private static int productionTier(Realm realm) {
        int ordinal = realm == null ? 0 : realm.ordinal();
        if (ordinal >= Realm.TRIBULATION_TRANSCENDENCE.ordinal()) return 4;
        if (ordinal >= Realm.VOID_REFINING.ordinal()) return 3;
        if (ordinal >= Realm.NASCENT_SOUL.ordinal()) return 2;
        if (ordinal >= Realm.FOUNDATION_BUILDING.ordinal()) return 1;
        return 0;
    }

    /**
     * Linear scan of values() by exact, case-sensitive id.
     */
    public static SectDepartmentType byId(String id) {
        if (id == null || id.isBlank()) return null;
        for (SectDepartmentType value : values()) if (value.id.equals(id)) return value;
        return null;
    }
    /**
     * Matches on the hall's id, not the department's own id, so "alchemy" here is looked up
     * through SectHall.ALCHEMY.id().
     */
    public static SectDepartmentType byHallId(String hallId) {
        if (hallId == null || hallId.isBlank()) return null;
        for (SectDepartmentType value : values()) if (value.hall.id().equals(hallId)) return value;
        return null;
    }
}
