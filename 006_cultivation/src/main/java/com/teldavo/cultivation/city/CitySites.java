/*
 * Turns a site's plan pieces into world positions for buildings, wall posts, pier posts, palace
 * posts and gates. Each finder walks the plan's pieces in order, picks them by role or asset name
 * and names results after the piece index. It places local asset coordinates through transform,
 * which rotates them by the piece's quarter turns, while facing converts those turns into a
 * direction. Returned lists are immutable copies, and wallPosts and gates only map posts and exits
 * to positions.
 */
package com.teldavo.cultivation.city;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class CitySites {
    public record Building(String id, int index, String asset, BlockPos home, BlockPos entrance,
                           Direction facing, CityPlan.Rect bounds, boolean palace) {}
    public record Post(String id, BlockPos pos, Direction facing, String role) {}
    public record Exit(String id, BlockPos gate, BlockPos outside, Direction facing) {}

    private CitySites() {}

    public static BlockPos transform(CityFeature.Site site, CityPlan.Piece piece,
                                     int x, int y, int z) {
        AssetCatalog.Asset a = AssetCatalog.ALL.get(piece.asset());
        // Rotates within the asset's width-by-depth footprint; for example, turns 1 on a depth-10
        // asset maps local (3, 2) to (7, 3). Turns values other than 1, 2 and 3 keep the local
        // coordinates.
        int lx = switch (piece.turns()) {
            case 1 -> a.depth() - 1 - z;
            case 2 -> a.width() - 1 - x;
            case 3 -> z;
            default -> x;
        };
        int lz = switch (piece.turns()) {
            case 1 -> x;
            case 2 -> a.depth() - 1 - z;
            case 3 -> a.width() - 1 - x;
            default -> z;
        };
        return new BlockPos(site.x() + piece.x() + lx, site.ground() + y, site.z() + piece.z() + lz);
    }

    private static Direction facing(int turn) {
        // Masking with 3 keeps any sum in range, so turns 3 plus 2 gives 5 & 3 = 1, which is EAST.
        return switch (turn & 3) {
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            case 3 -> Direction.WEST;
            default -> Direction.NORTH;
        };
    }

    public static List<Building> buildings(CityFeature.Site site) {
        List<Building> result = new ArrayList<>();
        for (int i = 0; i < site.plan().pieces.size(); i++) {
            CityPlan.Piece p = site.plan().pieces.get(i);
            boolean palace = p.role().equals("palace");
            if (!palace && !p.role().equals("building")) continue;
            // Home offsets are chosen per asset; any other asset, including the palace, uses the
            // default entry.
            int[] home = switch (p.asset()) {
                case "house" -> new int[]{13, 1, 8};
                case "brewery" -> new int[]{11, 1, 8};
                case "smithy" -> new int[]{11, 2, 8};
                case "teahouse" -> new int[]{12, 1, 12};
                default -> new int[]{31, 1, 101};
            };
            AssetCatalog.Asset a = AssetCatalog.ALL.get(p.asset());
            // The entrance sits at mid width just past the front (z -1) for ordinary buildings and
            // just past the back (z equal to depth) for the palace, whose facing is turned by 2 to
            // match.
            BlockPos entrance = transform(site, p, a.width() / 2, 1, palace ? a.depth() : -1);
            Direction face = facing(p.turns() + (palace ? 2 : 0));
            CityPlan.Rect b = p.bounds();
            result.add(new Building("building_" + i, i, p.asset(),
                transform(site, p, home[0], home[1], home[2]), entrance, face,
                new CityPlan.Rect(site.x() + b.x0(), site.z() + b.z0(), site.x() + b.x1(), site.z() + b.z1()), palace));
        }
        return List.copyOf(result);
    }

    public static List<Post> posts(CityFeature.Site site) {
        List<Post> result = new ArrayList<>();
        int serial = 0;
        for (int i = 0; i < site.plan().pieces.size(); i++) {
            CityPlan.Piece p = site.plan().pieces.get(i);
            // Only wall pieces get posts, and serial counts just those, so roles cycle cannon,
            // guard, ballista, patrol over the walls in plan order.
            if (!p.asset().endsWith("wall_plain") && !p.asset().endsWith("wall_pier")) continue;
            // Posts stand at local height 5 on low-wall sizes and 9 otherwise.
            int y = site.plan().kind.lowWalls() ? 5 : 9;
            String role = switch (serial++ % 4) {
                case 0 -> "cannon"; case 1 -> "guard"; case 2 -> "ballista"; default -> "patrol";
            };
            result.add(new Post("wall_" + i, transform(site, p, 10, y, 5), facing(p.turns() + 2), role));
        }
        return List.copyOf(result);
    }

    public static List<Post> pierPosts(CityFeature.Site site) {
        List<Post> result = new ArrayList<>();
        for (int i = 0; i < site.plan().pieces.size(); i++) {
            CityPlan.Piece p = site.plan().pieces.get(i);
            // A wall_pier piece also gets a regular post from posts, so pier ids use the pier_
            // prefix to stay distinct from wall_ ids.
            if (!p.asset().endsWith("wall_pier")) continue;
            int y = site.plan().kind.lowWalls() ? 5 : 9;
            result.add(new Post("pier_" + i, transform(site, p, 9, y, 11), facing(p.turns() + 2), "archer"));
        }
        return List.copyOf(result);
    }

    public static List<BlockPos> wallPosts(CityFeature.Site site) {
        return posts(site).stream().map(Post::pos).toList();
    }

    public static List<Post> palacePosts(CityFeature.Site site) {
        List<Post> result = new ArrayList<>();
        // Local palace anchors: x, z and a turn offset added to the piece's facing.
        int[][] anchors = {{18, 34, 1}, {43, 34, 3}, {18, 82, 1}, {43, 82, 3}, {18, 110, 2}, {43, 110, 2}};
        for (int i = 0; i < site.plan().pieces.size(); i++) {
            CityPlan.Piece p = site.plan().pieces.get(i);
            if (!p.role().equals("palace")) continue;
            // Every palace piece gets all six anchors, with ids of the form
            // palace_<piece>_post_<anchor>.
            for (int j = 0; j < anchors.length; j++) {
                int[] a = anchors[j];
                result.add(new Post("palace_" + i + "_post_" + j,
                    transform(site, p, a[0], 1, a[1]), facing(p.turns() + a[2]), "guard"));
            }
        }
        return List.copyOf(result);
    }

    public static List<Exit> exits(CityFeature.Site site) {
        List<Exit> result = new ArrayList<>();
        for (int i = 0; i < site.plan().pieces.size(); i++) {
            CityPlan.Piece p = site.plan().pieces.get(i);
            if (!p.role().equals("gate")) continue;
            Direction out = facing(p.turns() + 2);
            BlockPos gate = transform(site, p, 26, 1, 5);
            // The outside point is 44 blocks beyond the gate along the outward facing, which is
            // the piece's turns plus 2.
            result.add(new Exit("gate_" + i, gate, gate.m_5484_(out, 44), out));
        }
        return List.copyOf(result);
    }

    public static List<BlockPos> gates(CityFeature.Site site) {
        return exits(site).stream().map(Exit::gate).toList();
    }
}
