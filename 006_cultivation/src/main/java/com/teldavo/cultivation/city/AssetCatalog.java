/*
 * Static lookup tables of building pieces for city layout. ALL maps each asset id to its width,
 * height, depth and group. ALLEY_ANCHORS lists cell positions around some of those buildings. Both
 * maps are built with Map.ofEntries, so they cannot be changed, and building them fails on a
 * duplicate key.
 */
package com.teldavo.cultivation.city;

import java.util.List;
import java.util.Map;

public final class AssetCatalog {
    /**
     * Each key in ALL repeats its Asset id, so a rename must change both to keep them in step. The
     * groups in use are wall, palace, shop, house, decor and alley.
     */
    public record Asset(String id, int width, int height, int depth, String group) {}

    /**
     * The five low_ wall and gate pieces match wall_plain, wall_pier, wall_corner, gate_plain and
     * gate_tower in width and depth but are each 4 lower. For example, wall_corner is 22 by 17 by
     * 22 against 22 by 13 by 22 for low_wall_corner. Gate pieces are 52 wide, against 20 or 22 for
     * the wall segments. lamp and street_lamp have identical sizes (3, 11, 3). Each alley entry
     * has a 1 by 1 footprint and a height of 2 or 3. palace, at depth 134, is the largest piece.
     */
    public static final Map<String, Asset> ALL = Map.ofEntries(
            Map.entry("low_wall_plain", new Asset("low_wall_plain", 20, 7, 10, "wall")),
            Map.entry("low_wall_pier", new Asset("low_wall_pier", 20, 7, 13, "wall")),
            Map.entry("low_wall_corner", new Asset("low_wall_corner", 22, 13, 22, "wall")),
            Map.entry("low_gate_plain", new Asset("low_gate_plain", 52, 10, 10, "wall")),
            Map.entry("low_gate_tower", new Asset("low_gate_tower", 52, 22, 10, "wall")),
            Map.entry("palace", new Asset("palace", 62, 29, 134, "palace")),
            Map.entry("teahouse", new Asset("teahouse", 20, 22, 25, "shop")),
            Map.entry("house", new Asset("house", 25, 16, 18, "house")),
            Map.entry("brewery", new Asset("brewery", 23, 16, 18, "shop")),
            Map.entry("smithy", new Asset("smithy", 23, 15, 15, "shop")),
            Map.entry("wall_corner", new Asset("wall_corner", 22, 17, 22, "wall")),
            Map.entry("wall_pier", new Asset("wall_pier", 20, 11, 13, "wall")),
            Map.entry("wall_plain", new Asset("wall_plain", 20, 11, 10, "wall")),
            Map.entry("gate_tower", new Asset("gate_tower", 52, 26, 10, "wall")),
            Map.entry("gate_plain", new Asset("gate_plain", 52, 14, 10, "wall")),
            Map.entry("lamp", new Asset("lamp", 3, 11, 3, "decor")),
            Map.entry("flower_corner", new Asset("flower_corner", 5, 2, 7, "decor")),
            Map.entry("grass_pocket", new Asset("grass_pocket", 3, 2, 13, "decor")),
            Map.entry("street_lamp_double", new Asset("street_lamp_double", 5, 13, 3, "decor")),
            Map.entry("street_lamp_slim", new Asset("street_lamp_slim", 3, 12, 1, "decor")),
            Map.entry("flower_trough", new Asset("flower_trough", 5, 3, 3, "decor")),
            Map.entry("hedge_strip", new Asset("hedge_strip", 5, 4, 1, "decor")),
            Map.entry("street_tree", new Asset("street_tree", 5, 8, 5, "decor")),
            Map.entry("street_bench", new Asset("street_bench", 7, 4, 3, "decor")),
            Map.entry("street_lamp", new Asset("street_lamp", 3, 11, 3, "decor")),
            Map.entry("alley_chest", new Asset("alley_chest", 1, 2, 1, "alley")),
            Map.entry("alley_barrel", new Asset("alley_barrel", 1, 2, 1, "alley")),
            Map.entry("alley_hay", new Asset("alley_hay", 1, 2, 1, "alley")),
            Map.entry("alley_hay_stack", new Asset("alley_hay_stack", 1, 3, 1, "alley")),
            Map.entry("alley_barrel_fern", new Asset("alley_barrel_fern", 1, 3, 1, "alley")),
            Map.entry("alley_composter", new Asset("alley_composter", 1, 2, 1, "alley")),
            Map.entry("alley_cauldron", new Asset("alley_cauldron", 1, 2, 1, "alley")),
            Map.entry("alley_firewood", new Asset("alley_firewood", 1, 3, 1, "alley"))
    );

    /**
     * x and z are positions that lie inside the width and depth that ALL gives for the same asset.
     * side groups anchors into straight runs, and only the values 1, 2 and 3 appear.
     */
    public record WallAnchor(int x, int z, int side) {}

    /**
     * Keys are asset ids from ALL, but only house, brewery, teahouse and smithy have anchors, and
     * palace and the wall pieces have none. Side 1 anchors share one large x and vary z. Side 3
     * anchors share a small x (0 or 3) over the same z range. Side 2 anchors sit at one or two
     * large z values and vary x. For smithy (23 wide, 15 deep), side 1 is x=22 over z 6..11, side
     * 2 is z=14 over x 3..19, and side 3 is x=0 over z 6..11, 29 anchors in all. Teahouse has only
     * four side 2 anchors, and brewery has just two side 2 anchors.
     */
    public static final Map<String, List<WallAnchor>> ALLEY_ANCHORS = Map.ofEntries(
            Map.entry("house", List.of(new WallAnchor(23, 8, 1), new WallAnchor(23, 9, 1), new WallAnchor(23, 10, 1),
                    new WallAnchor(23, 11, 1), new WallAnchor(23, 12, 1), new WallAnchor(23, 13, 1),
                    new WallAnchor(23, 14, 1), new WallAnchor(4, 15, 2), new WallAnchor(5, 15, 2),
                    new WallAnchor(6, 15, 2), new WallAnchor(7, 15, 2), new WallAnchor(8, 15, 2),
                    new WallAnchor(9, 15, 2), new WallAnchor(10, 15, 2), new WallAnchor(11, 15, 2),
                    new WallAnchor(12, 15, 2), new WallAnchor(13, 15, 2), new WallAnchor(14, 15, 2),
                    new WallAnchor(15, 15, 2), new WallAnchor(16, 15, 2), new WallAnchor(17, 15, 2),
                    new WallAnchor(18, 15, 2), new WallAnchor(19, 15, 2), new WallAnchor(20, 15, 2),
                    new WallAnchor(21, 15, 2), new WallAnchor(3, 8, 3), new WallAnchor(3, 9, 3),
                    new WallAnchor(3, 10, 3), new WallAnchor(3, 11, 3), new WallAnchor(3, 12, 3),
                    new WallAnchor(3, 13, 3), new WallAnchor(3, 14, 3))),
            Map.entry("brewery", List.of(new WallAnchor(8, 16, 2), new WallAnchor(14, 16, 2))),
            Map.entry("teahouse", List.of(new WallAnchor(19, 10, 1), new WallAnchor(19, 11, 1),
                    new WallAnchor(19, 12, 1), new WallAnchor(19, 13, 1), new WallAnchor(19, 14, 1),
                    new WallAnchor(19, 15, 1), new WallAnchor(19, 16, 1), new WallAnchor(19, 17, 1),
                    new WallAnchor(19, 18, 1), new WallAnchor(19, 19, 1), new WallAnchor(19, 20, 1),
                    new WallAnchor(19, 21, 1), new WallAnchor(3, 21, 2), new WallAnchor(7, 20, 2),
                    new WallAnchor(12, 20, 2), new WallAnchor(16, 21, 2), new WallAnchor(0, 10, 3),
                    new WallAnchor(0, 11, 3), new WallAnchor(0, 12, 3), new WallAnchor(0, 13, 3),
                    new WallAnchor(0, 14, 3), new WallAnchor(0, 15, 3), new WallAnchor(0, 16, 3),
                    new WallAnchor(0, 17, 3), new WallAnchor(0, 18, 3), new WallAnchor(0, 19, 3),
                    new WallAnchor(0, 20, 3), new WallAnchor(0, 21, 3))),
            Map.entry("smithy", List.of(new WallAnchor(22, 6, 1), new WallAnchor(22, 7, 1),
                    new WallAnchor(22, 8, 1), new WallAnchor(22, 9, 1), new WallAnchor(22, 10, 1),
                    new WallAnchor(22, 11, 1), new WallAnchor(3, 14, 2), new WallAnchor(4, 14, 2),
                    new WallAnchor(5, 14, 2), new WallAnchor(6, 14, 2), new WallAnchor(7, 14, 2),
                    new WallAnchor(8, 14, 2), new WallAnchor(9, 14, 2), new WallAnchor(10, 14, 2),
                    new WallAnchor(11, 14, 2), new WallAnchor(12, 14, 2), new WallAnchor(13, 14, 2),
                    new WallAnchor(14, 14, 2), new WallAnchor(15, 14, 2), new WallAnchor(16, 14, 2),
                    new WallAnchor(17, 14, 2), new WallAnchor(18, 14, 2), new WallAnchor(19, 14, 2),
                    new WallAnchor(0, 6, 3), new WallAnchor(0, 7, 3), new WallAnchor(0, 8, 3),
                    new WallAnchor(0, 9, 3), new WallAnchor(0, 10, 3), new WallAnchor(0, 11, 3))));
}
