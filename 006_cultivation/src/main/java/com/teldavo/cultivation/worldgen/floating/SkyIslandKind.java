/*
 * Defines the twelve sky island kinds and turns an island tag into world positions. Each constant
 * fixes a footprint (width, height, length), the local Y of its ground, an entry column and a
 * building name. at() packs a kind, a rotation and an origin into a tag. The static helpers read
 * that tag back and send local template points through world(), which rotates about the footprint
 * centre and then adds the origin. Because bounds, dock and port all go through world(), they line
 * up with each other.
 */
package com.teldavo.cultivation.worldgen.floating;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** 天宗灵岛的种类定义：尺寸、地面高度、入口坐标与对应建筑。 */
public enum SkyIslandKind {
    /**
     * Arguments are width, height, length, ground Y, entry X, entry Z and building; DANGONG spans
     * 105 by 89 blocks, is 72 tall, has its ground at local Y 48 and its entry at (12, 44).
     */
    DANGONG(105, 72, 89, 48, 12, 44, "sect_main_hall"),
    MASTER(51, 53, 47, 34, 25, 7, "sect_main_hall"),
    SMALL_HOUSE(27, 28, 25, 18, 13, 3, "servants_residence"),
    MEDIUM_HOUSE(33, 32, 29, 22, 18, 5, "disciple_residence"),
    WAREHOUSE(41, 42, 35, 27, 20, 6, "treasure_pavilion"),
    PAVILION(29, 39, 29, 23, 14, 4, "chinese_style_pavilion"),
    REFINING(35, 31, 31, 25, 17, 5, "brand_new_weapon_forging_furnace"),
    ALCHEMY(33, 29, 35, 23, 16, 7, "brand_new_alchemy_furnace"),
    GATE(33, 53, 49, 29, 5, 25, "sect_gate"),
    GARDEN(43, 39, 43, 29, 21, 5, "spirit_herb_garden"),
    MINE(43, 40, 43, 29, 21, 5, "mining_hall"),
    PROTECTION(43, 32, 43, 29, 21, 4, "sect_protection_array");

    public final int width;
    public final int height;
    public final int length;
    /**
     * Local Y of the walkable surface; docks and landing paths sit one block above it, at ground +
     * 1.
     */
    public final int ground;
    public final int entryX;
    public final int entryZ;
    public final String building;

    SkyIslandKind(int width, int height, int length, int ground, int entryX, int entryZ, String building) {
        this.width = width;
        this.height = height;
        this.length = length;
        this.ground = ground;
        this.entryX = entryX;
        this.entryZ = entryZ;
        this.building = building;
    }

    /**
     * DANGONG reuses FloatingSectPiece.TEMPLATE; any other kind resolves from its lower-cased
     * constant name, so SMALL_HOUSE loads teldavo_cultivation:sky_sect/small_house.
     */
    public ResourceLocation template() {
        return this == DANGONG
                ? FloatingSectPiece.TEMPLATE
                : new ResourceLocation("teldavo_cultivation", "sky_sect/" + name().toLowerCase(Locale.ROOT));
    }

    /**
     * Integer division rounds down, so DANGONG pivots at (52, 0, 44).
     */
    public BlockPos pivot() {
        // Rotation pivot at the center of the footprint.
        return new BlockPos(width / 2, 0, length / 2);
    }

    /**
     * Relies on the tag written by at(); valueOf throws IllegalArgumentException if "Kind" does
     * not name a constant.
     */
    public static SkyIslandKind kind(CompoundTag island) {
        return valueOf(island.m_128461_("Kind"));
    }

    /**
     * Rotates first and offsets second, so with no rotation local (0, 0, 0) lands exactly on
     * Origin; no mirror is ever applied.
     */
    public static BlockPos world(CompoundTag island, BlockPos local) {
        BlockPos transformed = StructureTemplate.m_74593_(local, Mirror.NONE,
                Rotation.valueOf(island.m_128461_("Rotation")), kind(island).pivot());
        return transformed.m_121955_(BlockPos.m_122022_(island.m_128454_("Origin")));
    }

    /**
     * Transforms the two opposite corners of the footprint, which a rotation can swap along X or
     * Z.
     */
    public static BoundingBox bounds(CompoundTag island) {
        SkyIslandKind kind = kind(island);
        return BoundingBox.m_162375_(world(island, BlockPos.f_121853_),
                world(island, new BlockPos(kind.width - 1, kind.height - 1, kind.length - 1)));
    }

    /**
     * The entry column one block above the ground.
     */
    public static BlockPos dock(CompoundTag island) {
        SkyIslandKind kind = kind(island);
        return world(island, new BlockPos(kind.entryX, kind.ground + 1, kind.entryZ));
    }

    /** 每块岛的固定停泊口（世界坐标）。 */
    public static BlockPos port(CompoundTag island) {
        // Every port lies seven blocks outside the footprint: GATE sits past the local x = 0 edge
        // on its entry row, other kinds sit past the z = 0 edge on their entry column, and DANGONG
        // uses a fixed point at Y 50.
        SkyIslandKind kind = kind(island);
        BlockPos local = kind == DANGONG
                ? new BlockPos(-7, 50, 44)
                : kind == GATE ? new BlockPos(-7, kind.ground + 1, kind.entryZ)
                : new BlockPos(kind.entryX, kind.ground + 1, -7);
        return world(island, local);
    }

    /**
     * Centres the island on (x, z) with its ground at top; SMALL_HOUSE at (100, 90, 200) gets
     * origin (87, 72, 188). Rotation turns about the pivot (13, 0, 12), so the centre stays at
     * (100, 200) whatever the rotation.
     */
    public CompoundTag at(int x, int top, int z, Rotation rotation) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Kind", name());
        tag.m_128359_("Rotation", rotation.name());
        tag.m_128356_("Origin", new BlockPos(x - width / 2, top - ground, z - length / 2).m_121878_());
        return tag;
    }
}
