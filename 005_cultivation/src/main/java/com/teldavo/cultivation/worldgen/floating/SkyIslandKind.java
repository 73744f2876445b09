/*
 * Defines the fixed sky-island kinds, each with its footprint size, walking ground level, entry
 * cell and building template, and maps island tags (Kind, Rotation, Origin) from local template
 * coordinates to world positions. world rotates a local cell about the footprint centre and then
 * adds Origin, and bounds, dock and port all go through it. at builds a fresh tag whose Origin
 * puts the footprint centre at the given x/z and the ground level at groundY.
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

/** Fixed sky-island footprints and the building each one carries. */
public enum SkyIslandKind {
    // Width, height, length, ground level, entry X/Z, building.
    DANGONG(105, 72, 89, 48, 12, 44, "sect_main_hall"),
    MASTER(51, 53, 47, 34, 25, 7, "sect_main_hall"),
    SMALL_HOUSE(27, 28, 25, 18, 13, 3, "servants_residence"),
    MEDIUM_HOUSE(33, 32, 29, 22, 18, 5, "disciple_residence"),
    WAREHOUSE(41, 42, 35, 27, 20, 6, "treasure_pavilion"),
    PAVILION(29, 39, 29, 23, 14, 4, "chinese_style_pavilion"),
    REFINING(35, 31, 31, 25, 17, 5, "brand_new_weapon_forging_furnace"),
    ALCHEMY(33, 29, 35, 23, 16, 7, "brand_new_alchemy_furnace"),
    // Gate faces local west; its port is on the west edge.
    GATE(33, 53, 49, 29, 5, 25, "sect_gate"),
    PROTECTION(43, 32, 43, 29, 21, 4, "sect_protection_array");

    public final int width;
    public final int height;
    public final int length;
    /**
     * Local y of the walking surface. Entry and port cells sit one block above it.
     */
    public final int ground;
    public final int entryX;
    public final int entryZ;
    public final String building;

    SkyIslandKind(int w, int h, int l, int g, int x, int z, String building) {
        width = w; height = h; length = l; ground = g; entryX = x; entryZ = z; this.building = building;
    }

    public ResourceLocation template() {
        // Kinds other than DANGONG map to a path from their lowercase name, so WAREHOUSE gives
        // teldavo_cultivation:sky_sect/warehouse.
        return this == DANGONG ? FloatingSectPiece.TEMPLATE : new ResourceLocation("teldavo_cultivation", "sky_sect/" + name().toLowerCase(Locale.ROOT));
    }

    /** Rotation pivot at the footprint's horizontal centre. */
    public BlockPos pivot() { return new BlockPos(width / 2, 0, length / 2); }

    /**
     * valueOf throws IllegalArgumentException when Kind is not a constant name.
     */
    public static SkyIslandKind kind(CompoundTag island) { return valueOf(island.m_128461_("Kind")); }

    public static BlockPos world(CompoundTag island, BlockPos local) {
        return StructureTemplate.m_74593_(local, Mirror.NONE, Rotation.valueOf(island.m_128461_("Rotation")), kind(island).pivot())
                .m_121955_(BlockPos.m_122022_(island.m_128454_("Origin")));
    }

    public static BoundingBox bounds(CompoundTag island) {
        SkyIslandKind k = kind(island);
        // The corners are taken after rotation, so their min and max can swap. fromCorners orders
        // them, which keeps the box valid for any rotation.
        return BoundingBox.m_162375_(world(island, BlockPos.f_121853_), world(island, new BlockPos(k.width - 1, k.height - 1, k.length - 1)));
    }

    /** World position of the island's entry cell, one block above ground. */
    public static BlockPos dock(CompoundTag island) {
        SkyIslandKind k = kind(island);
        return world(island, new BlockPos(k.entryX, k.ground + 1, k.entryZ));
    }

    public static BlockPos port(CompoundTag island) {
        SkyIslandKind k = kind(island);
        // DANGONG uses a fixed cell, GATE a cell 7 blocks west of its entry, and the other kinds a
        // cell 7 blocks north of their entry.
        return world(island, k == DANGONG ? new BlockPos(-7, 50, 44) : k == GATE ? new BlockPos(-7, k.ground + 1, k.entryZ)
                : new BlockPos(k.entryX, k.ground + 1, -7));
    }

    public CompoundTag at(int x, int groundY, int z, Rotation rotation) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Kind", name()); tag.m_128359_("Rotation", rotation.name());
        // Because the pivot is (width/2, 0, length/2), the centre stays at (x, z) under any
        // rotation. SMALL_HOUSE.at(0, 0, 0, …) gives Origin (-13, -18, -12), so the pivot lands at
        // (0, -18, 0) and ground y 18 lands at world y 0.
        tag.m_128356_("Origin", new BlockPos(x - width / 2, groundY - ground, z - length / 2).m_121878_());
        return tag;
    }
}
