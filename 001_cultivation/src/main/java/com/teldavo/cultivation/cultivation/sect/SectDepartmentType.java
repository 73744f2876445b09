/*
 * Describes each sect department: its hall, how its foundation is established, an optional parent
 * department and its production figures. Only ALCHEMY and REFINING are structure-driven, and only
 * they have production numbers, a footprint, structure offsets, a core block check, an input item
 * and tiered outputs. HERBAL and MINING name them as parents. Realm ordinals feed both the worker
 * points and the output tier, so the order of the Realm constants matters here.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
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
     * The three numbers after the parent are work points per output, daily output cap and input
     * buffer target: 120, 24 and 4 for ALCHEMY, 180, 12 and 4 for REFINING, and 0 for every other
     * type.
     */
    ENFORCEMENT("enforcement", SectHall.ENFORCEMENT, FoundationMode.ALWAYS,
            null, 0, 0, 0),
    ALCHEMY("alchemy", SectHall.ALCHEMY, FoundationMode.STRUCTURE,
            null, 120, 24, 4),
    REFINING("refining", SectHall.REFINING, FoundationMode.STRUCTURE,
            null, 180, 12, 4),
    HERBAL("herbal", SectHall.HERBAL, FoundationMode.DERIVED,
            ALCHEMY, 0, 0, 0),
    MINING("mining", SectHall.MINING, FoundationMode.DERIVED,
            REFINING, 0, 0, 0),
    TREASURY("treasury", SectHall.TREASURY, FoundationMode.BUILDING,
            null, 0, 0, 0);

    public static final int WORK_CREDIT_INTERVAL_TICKS = 20;
    public static final double ROLE_ASSIGNMENT_RATIO = 0.25D;

    public enum FoundationMode {
        ALWAYS,
        STRUCTURE,
        DERIVED,
        BUILDING
    }

    private final String id;
    private final SectHall hall;
    private final FoundationMode foundationMode;
    /**
     * Non-null only for DERIVED types: HERBAL's parent is ALCHEMY and MINING's is REFINING.
     */
    private final SectDepartmentType parent;
    private final int workPointsPerOutput;
    private final int dailyOutputCap;
    private final int inputBufferTarget;

    SectDepartmentType(
            String id,
            SectHall hall,
            FoundationMode foundationMode,
            SectDepartmentType parent,
            int workPointsPerOutput,
            int dailyOutputCap,
            int inputBufferTarget
    ) {
        this.id = id;
        this.hall = hall;
        this.foundationMode = foundationMode;
        this.parent = parent;
        this.workPointsPerOutput = workPointsPerOutput;
        this.dailyOutputCap = dailyOutputCap;
        this.inputBufferTarget = inputBufferTarget;
    }

    public String id() {
        return id;
    }

    public SectHall hall() {
        return hall;
    }

    public FoundationMode foundationMode() {
        return foundationMode;
    }

    public SectDepartmentType parent() {
        return parent;
    }

    public boolean isStructureDriven() {
        return foundationMode == FoundationMode.STRUCTURE;
    }

    /**
     * Production follows the foundation mode, so giving another type STRUCTURE mode would also
     * switch on production for it.
     */
    public boolean hasProduction() {
        return isStructureDriven();
    }

    public int workPointsPerOutput() {
        return workPointsPerOutput;
    }

    public int dailyOutputCap() {
        return dailyOutputCap;
    }

    public int inputBufferTarget() {
        return inputBufferTarget;
    }

    public int footprintRadius() {
        // The radius is 3 for alchemy, 2 for refining and 0 for types with no furnace structure.
        return this == ALCHEMY ? 3
                : this == REFINING ? 2 : 0;
    }

    public List<BlockPos> requiredOffsets() {
        // Offsets come from the furnace structure's required-block list; other types get an empty
        // list.
        if (this == ALCHEMY) {
            return AlchemyFurnaceStructure.requiredBlocks().stream().map(AlchemyFurnaceStructure.RequiredBlock::offset).toList();
        }
        if (this == REFINING) {
            return RefiningFurnaceStructure.requiredBlocks().stream().map(RefiningFurnaceStructure.RequiredBlock::offset).toList();
        }
        return List.of();
    }

    public boolean coreMatches(BlockState state) {
        // A null state never matches, and types other than ALCHEMY and REFINING match no block.
        if (state == null) return false;
        if (this == ALCHEMY) return state.m_60713_(ModBlocks.ALCHEMY_CORE.get());
        return this == REFINING && state.m_60713_(ModBlocks.REFINING_CORE.get());
    }

    public boolean structureComplete(LevelReader level, BlockPos corePos) {
        // Completeness is decided by the structure class; every other type reports false.
        if (this == ALCHEMY) return AlchemyFurnaceStructure.isComplete(level, corePos);
        return this == REFINING && RefiningFurnaceStructure.isComplete(level, corePos);
    }

    public Item inputItem() {
        if (this == ALCHEMY) {
            return ModItems.HERB.get();
        }
        if (this == REFINING) {
            return Items.f_151050_;
        }
        return Items.f_41852_;
    }

    public Item outputForRealm(Realm realm) {
        // The tier picks the grade: 0 gives LOW, 1 MID, 2 HIGH, 3 SUPREME and 4 IMMORTAL, for
        // pills and swords alike.
        int tier = productionTier(realm);
        if (this == ALCHEMY) {
            return switch (tier) {
                case 1 -> ModItems.PILL_CULTIVATION_MID.get();
                case 2 -> ModItems.PILL_CULTIVATION_HIGH.get();
                case 3 -> ModItems.PILL_CULTIVATION_SUPREME.get();
                case 4 -> ModItems.PILL_CULTIVATION_IMMORTAL.get();
                default -> ModItems.PILL_CULTIVATION_LOW.get();
            };
        }
        if (this == REFINING) {
            return switch (tier) {
                case 1 -> ModItems.XUAN_IRON_SWORD_MID.get();
                case 2 -> ModItems.XUAN_IRON_SWORD_HIGH.get();
                case 3 -> ModItems.XUAN_IRON_SWORD_SUPREME.get();
                case 4 -> ModItems.XUAN_IRON_SWORD_IMMORTAL.get();
                default -> ModItems.XUAN_IRON_SWORD_LOW.get();
            };
        }
        return Items.f_41852_;
    }

    public static int workerPoints(Realm realm) {
        int ordinal = realm == null ? 0 : realm.ordinal();
        // Gives one extra point per two realm steps, starting at 1 and capped at 6: ordinal 0 or 1
        // gives 1, ordinal 5 gives 3, and ordinal 12 would give 7 but is clamped to 6. A null
        // realm counts as ordinal 0.
        return Math.max(1, Math.min(6, 1 + ordinal / 2));
    }

    private static int productionTier(Realm realm) {
        // Thresholds are tested from highest to lowest, so a realm at or beyond
        // TRIBULATION_TRANSCENDENCE returns 4 first; anything below FOUNDATION_BUILDING, or null,
        // is tier 0.
        int ordinal = realm == null ? 0 : realm.ordinal();
        if (ordinal >= Realm.TRIBULATION_TRANSCENDENCE.ordinal()) return 4;
        if (ordinal >= Realm.VOID_REFINING.ordinal()) return 3;
        if (ordinal >= Realm.NASCENT_SOUL.ordinal()) return 2;
        if (ordinal >= Realm.FOUNDATION_BUILDING.ordinal()) return 1;
        return 0;
    }

    public static SectDepartmentType byId(String id) {
        // Null, blank or unknown ids all give null, so callers must handle a missing department.
        if (id == null || id.isBlank()) {
            return null;
        }
        for (SectDepartmentType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }

    public static SectDepartmentType byHallId(String hallId) {
        if (hallId == null || hallId.isBlank()) return null;
        for (SectDepartmentType type : values()) {
            // This matches the hall's id rather than the department id; each department has a
            // distinct hall, so at most one type matches, and halls without a department give
            // null.
            if (type.hall.id().equals(hallId)) return type;
        }
        return null;
    }
}
