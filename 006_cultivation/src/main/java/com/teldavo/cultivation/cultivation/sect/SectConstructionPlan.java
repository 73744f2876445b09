/*
 * Loads each sect building blueprint once from a structure NBT resource, validates its size and
 * rows, and caches it per Kind. A blueprint is a flat cell array ordered x, then z, then y; index
 * and local convert between cell numbers and blueprint coordinates, while world, indexAt and
 * bounds place the grid relative to a core position turned by its facing. state yields the rotated
 * block for a cell, and matchesAt and matches decide whether a placed block satisfies a cell, with
 * per-kind leniency for treasury, garden and mining plans.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.HorizontalStructureRotation;
import com.teldavo.cultivation.block.SectTaskBoardBlock;
import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlock;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.worldgen.floating.SkyIslandKind;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

public final class SectConstructionPlan {
    /**
     * id names the resource file sect_construction/<id>.nbt and its sky_ prefix drives
     * buildingGroundOffset; building is a separate name that several kinds share.
     */
    public enum Kind {
        RESIDENCE("residence", "disciple_residence"),
        GARDEN("garden", "spirit_herb_garden"),
        MINING("mining", "mining_hall"),
        ALCHEMY("alchemy", "brand_new_alchemy_furnace"),
        REFINING("refining", "brand_new_weapon_forging_furnace"),
        TRADE("trade", "external_affairs_hall"),
        TREASURY("treasury", "treasure_pavilion"),
        TRAINING("training", "training_hall"),
        TOWER_GATE("tower_gate", "tower_gate_courtyard"),
        ARENA_GATE("arena_gate", "arena_gate_pavilion"),
        SERVANTS("servants", "servants_residence"),
        GATE("gate", "sect_gate"),
        MAIN_HALL("main_hall", "sect_main_hall"),
        ANCESTOR("ancestor", "ancestor_cave"),
        PROTECTION("protection", "sect_protection_array"),
        PAVILION("pavilion", "chinese_style_pavilion"),
        STREETLIGHT("streetlight", "chinese_style_streetlight"),
        GATEHOUSE("gatehouse", "pillared_gatehouse"),
        OLD_ALCHEMY("old_alchemy", "old_alchemy_furnace"),
        RUINED_ALCHEMY("ruined_alchemy", "abandoned_alchemy_furnace"),
        OLD_REFINING("old_refining", "old_weapon_forging_furnace"),
        RUINED_REFINING("ruined_refining", "abandoned_weapon_forging_furnace"),
        TRIAL_GATE("trial_gate", "sect_trial_gate"),
        /** 浮空岛宗门蓝图；复用地面同款建筑名。 */
        SKY_DANGONG("sky_dangong", "sect_main_hall"),
        SKY_MASTER("sky_master", "sect_main_hall"),
        SKY_SMALL_HOUSE("sky_small_house", "servants_residence"),
        SKY_MEDIUM_HOUSE("sky_medium_house", "disciple_residence"),
        SKY_WAREHOUSE("sky_warehouse", "treasure_pavilion"),
        SKY_PAVILION("sky_pavilion", "chinese_style_pavilion"),
        SKY_REFINING("sky_refining", "brand_new_weapon_forging_furnace"),
        SKY_ALCHEMY("sky_alchemy", "brand_new_alchemy_furnace"),
        SKY_GATE("sky_gate", "sect_gate"),
        SKY_GARDEN("sky_garden", "spirit_herb_garden"),
        SKY_MINE("sky_mine", "mining_hall"),
        SKY_PROTECTION("sky_protection", "sect_protection_array"),
        TASK_KIOSK("task_kiosk", "sect_task_kiosk");

        public final String id;
        public final String building;
        /** @deprecated 恒为 0，不再使用。 */
        @Deprecated
        public final int reputation = 0;

        Kind(String id, String building) {
            this.id = id;
            this.building = building;
        }

        public static Kind byId(String id) {
            // Linear search over all constants; an unknown id, including null, yields null.
            for (Kind k : values()) if (k.id.equals(id)) return k;
            return null;
        }
    }

    /**
     * Filled lazily by get, which is synchronized because EnumMap is not thread-safe.
     */
    private static final Map<Kind, SectConstructionPlan> CACHE = new EnumMap<>(Kind.class);
    public final Kind kind;
    public final int width;
    public final int height;
    public final int depth;
    /**
     * One state per cell at index(x, y, z); cells the NBT does not list keep the fill state set in
     * the constructor.
     */
    private final BlockState[] cells;

    /**
     * 天空岛蓝图（id 以 "sky_" 开头）返回对应岛类型的地面高度 ground；地面蓝图返回 0。
     */
    public int buildingGroundOffset() {
        // The id minus its sky_ prefix, upper-cased, must name a SkyIslandKind constant:
        // sky_small_house looks up SMALL_HOUSE, and a missing constant makes valueOf throw.
        return kind.id.startsWith("sky_")
                ? SkyIslandKind.valueOf(kind.id.substring(4).toUpperCase(Locale.ROOT)).ground : 0;
    }
    /**
     * Marks cells listed in the NBT blocks list; matchesAt accepts anything in all other cells.
     */
    private final BitSet authored = new BitSet();
    /**
     * Lazy cache for visibleCells, null until its first call.
     */
    private int[] visible;

    private SectConstructionPlan(Kind kind, CompoundTag nbt) {
        this.kind = kind;
        // size is read as a list of int tags (NBT type 3) holding width, height and depth.
        ListTag size = nbt.m_128437_("size", 3);
        if (size.size() != 3) throw new IllegalArgumentException("Missing plan size: " + kind);
        this.width = size.m_128763_(0);
        this.height = size.m_128763_(1);
        this.depth = size.m_128763_(2);
        // Each side must be 1 to 128 and the volume at most 1,000,000 cells, so a full 128 cube
        // (2,097,152) is rejected while 100x100x100 sits exactly at the cap.
        if (width < 1 || width > 128 || height < 1 || height > 128 || depth < 1 || depth > 128 || width * height * depth > 1_000_000) {
            throw new IllegalArgumentException("Unbounded plan: " + kind);
        }
        this.cells = new BlockState[width * height * depth];
        // Every cell starts as this one default state until a block row overwrites it.
        Arrays.fill(cells, Blocks.f_50016_.m_49966_());
        ListTag tags = nbt.m_128437_("palette", 10);
        ArrayList<BlockState> palette = new ArrayList<>();
        // Palette entries are parsed against the block registry; rows refer to them by list
        // position.
        for (int i = 0; i < tags.size(); i++) palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), tags.m_128728_(i)));
        for (Tag raw : nbt.m_128437_("blocks", 10)) {
            CompoundTag row = (CompoundTag) raw;
            ListTag pos = row.m_128437_("pos", 3);
            int stateId = row.m_128451_("state");
            // A row is refused if pos is not three ints, state falls outside the palette, or it
            // carries block entity nbt, so a plan holds plain block states only.
            if (pos.size() != 3 || stateId < 0 || stateId >= palette.size() || row.m_128441_("nbt")) {
                throw new IllegalArgumentException("Unsafe plan row: " + kind);
            }
            int cellIndex = index(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2));
            // index gives -1 for any coordinate outside the grid, refused here instead of wrapping
            // into another cell; a later row for the same cell replaces an earlier one.
            if (cellIndex < 0) throw new IllegalArgumentException("Outside plan");
            cells[cellIndex] = palette.get(stateId);
            authored.set(cellIndex);
        }
        if (!nbt.m_128437_("entities", 10).isEmpty()) throw new IllegalArgumentException("Entities in construction plan");
    }

    public static synchronized SectConstructionPlan get(Kind kind) {
        // If loading throws inside computeIfAbsent nothing is stored, so a later call retries; a
        // loaded plan is one instance shared by all callers.
        return CACHE.computeIfAbsent(kind, key -> {
            try (InputStream stream = SectConstructionPlan.class.getResourceAsStream(
                    "/data/teldavo_cultivation/structures/sect_construction/" + key.id + ".nbt")) {
                if (stream == null) throw new IllegalStateException("Missing construction plan " + key.id);
                return new SectConstructionPlan(key, NbtIo.m_128939_(stream));
            } catch (IOException e) {
                throw new IllegalStateException("Unreadable construction plan " + key.id, e);
            }
        });
    }

    /** 只返回自身不遮挡或任一相邻格不遮挡（含蓝图边界外）的非空气格子。 */
    public synchronized int[] visibleCells() {
        // The array is built once and the same instance is returned on every later call.
        if (visible != null) return visible;
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].m_60795_()) continue;
            BlockPos pos = local(i);
            // A cell that does not occlude counts as exposed at once; otherwise any neighbour
            // outside the grid or non-occluding exposes it, so a solid cell enclosed on all six
            // sides is left out.
            boolean exposed = !cells[i].m_60815_();
            for (Direction d : Direction.values()) {
                int n = index(pos.m_123341_() + d.m_122429_(), pos.m_123342_() + d.m_122430_(), pos.m_123343_() + d.m_122431_());
                if (n < 0 || !cells[n].m_60815_()) { exposed = true; break; }
            }
            if (exposed) list.add(i);
        }
        return visible = list.stream().mapToInt(Integer::intValue).toArray();
    }

    public int size() { return cells.length; }
    public boolean authoredCell(int i) { return authored.get(i); }

    /**
     * x varies fastest, then z, then y: with width 3 and depth 4, (1, 2, 1) maps to 1 + 1*3 + 2*12
     * = 28.
     */
    public int index(int x, int y, int z) {
        return x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= depth
                ? -1 : x + z * width + y * width * depth;
    }

    public BlockPos local(int i) {
        // Inverse of index: 28 with width 3 and depth 4 gives x 28 % 3 = 1, y 28 / 12 = 2, z (28 /
        // 3) % 4 = 1.
        return new BlockPos(i % width, i / (width * depth), (i / width) % depth);
    }

    public BlockState state(int i, Direction facing) {
        BlockState cell = cells[i];
        Rotation rot = rotation(facing);
        // Task board facing is set explicitly through the rotation; every other block uses the
        // state's own rotate.
        if (cell.m_60734_() instanceof SectTaskBoardBlock) {
            return cell.m_61124_(SectTaskBoardBlock.FACING,
                    rot.m_55954_(cell.m_61143_(SectTaskBoardBlock.FACING)));
        }
        return cell.m_60717_(rot);
    }

    /** 任务栏多格方块以 COLUMN=0、ROW=0 的格为锚点。 */
    public boolean taskBoardAnchor(int i) {
        BlockState cell = cells[i];
        return cell.m_60734_() instanceof SectTaskBoardBlock
                && cell.m_61143_(SectTaskBoardBlock.COLUMN) == 0
                && cell.m_61143_(SectTaskBoardBlock.ROW) == 0;
    }

    /** 任务栏中除锚点以外的其余格。 */
    public boolean taskBoardFollower(int i) {
        BlockState cell = cells[i];
        return cell.m_60734_() instanceof SectTaskBoardBlock && !taskBoardAnchor(i);
    }

    public BlockPos world(BlockPos core, Direction facing, int i) {
        // The local cell is shifted by (-width/2, -1, +2) before rotating and adding the core, so
        // for width 11 cell (0, 0, 0) becomes (-5, -1, 2) and x is centred on the core.
        return core.m_121955_(local(i).m_7918_(-width / 2, -1, 2).m_7954_(rotation(facing)));
    }

    public int indexAt(BlockPos core, Direction facing, BlockPos target) {
        // Undoes world: quarter turns swap direction while no turn and a half turn are their own
        // inverse, then the offset is reversed with the same integer width/2, so indexAt on
        // world(core, facing, i) gives back i.
        Rotation inverse = switch (rotation(facing)) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> rotation(facing);
        };
        BlockPos rel = target.m_121996_(core).m_7954_(inverse).m_7918_(width / 2, 1, -2);
        return index(rel.m_123341_(), rel.m_123342_(), rel.m_123343_());
    }

    public AABB bounds(BlockPos core, Direction facing) {
        // Cell 0 and the last cell are opposite grid corners and stay opposite under rotation, so
        // their min and max span the whole plan; +1 makes the maxima exclusive block edges.
        BlockPos first = world(core, facing, 0), last = world(core, facing, cells.length - 1);
        return new AABB(Math.min(first.m_123341_(), last.m_123341_()), Math.min(first.m_123342_(), last.m_123342_()),
                Math.min(first.m_123343_(), last.m_123343_()), Math.max(first.m_123341_(), last.m_123341_()) + 1,
                Math.max(first.m_123342_(), last.m_123342_()) + 1, Math.max(first.m_123343_(), last.m_123343_()) + 1);
    }

    public static Rotation rotation(Direction facing) {
        return HorizontalStructureRotation.rotationFromNorth(facing);
    }

    /** 判断某格的实际方块是否满足蓝图；蓝图未写明的格子总视为满足。 */
    public boolean matchesAt(int i, Direction facing, BlockState actual) {
        if (!authored.get(i)) return true;
        BlockState wanted = state(i, facing);
        // 藏宝阁：储物核心位置允许为空气；阵盘之间、同类型阵旗之间可互相替换。
        if (kind == Kind.TREASURY) {
            if (wanted.m_60713_(ModBlocks.STORAGE_CORE.get()) && actual.m_60795_()) return true;
            if (wanted.m_60734_() instanceof FormationCorePlateBlock && actual.m_60734_() instanceof FormationCorePlateBlock) return true;
            if (wanted.m_60734_() instanceof FormationFlagBlock expected
                    && actual.m_60734_() instanceof FormationFlagBlock replacement
                    && expected.formationType() == replacement.formationType()) return true;
        }
        // 灵药园：草方块或灵田位置可为灵田；其上方的空气格允许长着田间作物。
        if (kind == Kind.GARDEN) {
            if ((wanted.m_60713_(Blocks.f_50440_) || wanted.m_60734_() instanceof SpiritFieldBlock)
                    && actual.m_60734_() instanceof SpiritFieldBlock) return true;
            // An air cell accepts a field crop only when the blueprint cell directly below is
            // grass or spirit field; bottom-layer cells get below = -1 and are not relaxed.
            if (wanted.m_60795_() && SectHerbalLabor.fieldCrop(actual.m_60734_()) != null) {
                BlockPos pos = local(i);
                int below = index(pos.m_123341_(), pos.m_123342_() - 1, pos.m_123343_());
                if (below >= 0 && (cells[below].m_60713_(Blocks.f_50440_)
                        || cells[below].m_60734_() instanceof SpiritFieldBlock)) return true;
            }
        }
        // 矿场：内部底层的草方块或空气格允许为空气或几种特定方块。
        if (kind == Kind.MINING) {
            BlockPos pos = local(i);
            // The window is local x and z from 1 to 9 with y 0 or 1, taken before rotation, so it
            // follows the blueprint grid whatever the facing.
            if (pos.m_123341_() >= 1 && pos.m_123341_() <= 9 && pos.m_123343_() >= 1 && pos.m_123343_() <= 9 && pos.m_123342_() <= 1
                    && (wanted.m_60713_(Blocks.f_50440_) || wanted.m_60795_())
                    && (actual.m_60795_() || actual.m_60713_(Blocks.f_50086_) || actual.m_60713_(Blocks.f_50705_) || actual.m_60713_(Blocks.f_50132_))) return true;
        }
        // Whatever the kind-specific rules don't accept is judged by the general rule against the
        // state already rotated for facing.
        return matches(wanted, actual);
    }

    public static boolean matches(BlockState wanted, BlockState actual) {
        BuiltInRegistries.f_256975_.m_7981_(wanted.m_60734_());
        // A crop cell accepts air or any block SectHerbalLabor.fieldCrop maps to a non-null value;
        // no properties are compared.
        if (wanted.m_60734_() instanceof SpiritPlantCropBlock) return actual.m_60795_() || SectHerbalLabor.fieldCrop(actual.m_60734_()) != null;
        // A grass cell also accepts one further block, checked before the air and same-block
        // tests.
        if (wanted.m_60713_(Blocks.f_50440_) && (actual.m_60713_(Blocks.f_50493_) || actual.m_60713_(Blocks.f_50440_))) return true;
        // An air cell requires air; past this point the blocks must be identical.
        if (wanted.m_60795_()) return actual.m_60795_();
        if (wanted.m_60734_() != actual.m_60734_()) return false;
        // 只比较 half、type、axis、part，以及箱子和木桶以外方块的 facing 属性。
        for (Property<?> property : wanted.m_61147_()) {
            String key = property.m_61708_();
            if ((key.equals("half") || key.equals("type") || key.equals("axis") || key.equals("part")
                    || key.equals("facing") && !(wanted.m_60734_() instanceof ChestBlock)
                    && !(wanted.m_60734_() instanceof BarrelBlock))
                    && !Objects.equals(wanted.m_61143_(property), actual.m_61143_(property))) return false;
        }
        return true;
    }
}
