/*
 * Builds and reads the NBT site record of a sky sect. create draws a whole plan from a seed. It
 * picks flags such as original, protected, level and bridges, makes the island list, and lays it
 * out with SkySectLayout or SkyBridgePlan. It then adds a gate and derives the core, radius,
 * population cap and flag positions, retrying up to 24 times. The readers fall back to fixed
 * values and FloatingSectLayout positions for legacy sites without SkySchema. translate shifts
 * every stored coordinate of a site by one delta.
 */
package com.teldavo.cultivation.worldgen.floating;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class SkySectPlan {
    private SkySectPlan() {
    }

    public static boolean modern(CompoundTag site) {
        // A missing SkySchema reads as 0, so it is treated as legacy.
        return site.m_128451_("SkySchema") >= 1;
    }

    public static List<CompoundTag> islands(CompoundTag site) {
        // Type 10 selects compound entries of the Islands list.
        return site.m_128437_("Islands", 10).stream().map(t -> (CompoundTag) t).toList();
    }

    public static boolean original(CompoundTag site) {
        return !modern(site) || site.m_128471_("Original");
    }

    public static int capacity(CompoundTag site) {
        return modern(site) ? site.m_128451_("PopulationCap") : 24;
    }

    public static boolean sharedInheritance(CompoundTag site) {
        // An empty site, the no-sect result of create, never shares; a legacy site always does; a
        // modern one does only without a warehouse island.
        return !site.m_128456_() && (!modern(site) || islands(site).stream().noneMatch(i -> SkyIslandKind.kind(i) == SkyIslandKind.WAREHOUSE));
    }

    public static BlockPos core(CompoundTag site) {
        return modern(site)
                ? BlockPos.m_122022_(site.m_128454_("Core"))
                : FloatingSectLayout.world(site, FloatingSectLayout.CORE);
    }

    public static int radius(CompoundTag site) {
        return modern(site) ? site.m_128451_("Radius") : 59;
    }

    public static List<BlockPos> flags(CompoundTag site) {
        if (!modern(site)) {
            return FloatingSectLayout.FLAGS.stream().map(p -> FloatingSectLayout.world(site, p)).toList();
        }
        return Arrays.stream(site.m_128467_("Flags")).mapToObj(BlockPos::m_122022_).toList();
    }

    /**
     * On a modern non-original site with at least two flags, the second flag's radius is capped at
     * 59. Example: radius 80 gives 59 there and 80 for the first flag.
     */
    public static int flagRadius(CompoundTag site, BlockPos flag) {
        List<BlockPos> positions = flags(site);
        return modern(site) && !original(site) && positions.size() > 1 && positions.get(1).equals(flag)
                ? Math.min(59, radius(site))
                : radius(site);
    }

    public static CompoundTag create(long seed) {
        return create(seed, 4);
    }

    static CompoundTag legacyLayout(long seed) {
        return create(seed, 1);
    }

    static CompoundTag savedLayout(long seed, int schema) {
        // Clamps schema to 1..3: 0 becomes 1 and 7 becomes 3.
        return create(seed, Math.max(1, Math.min(3, schema)));
    }

    private static CompoundTag create(long seed, int schema) {
        // Every draw below comes from this seeded source, so savedLayout can regenerate a layout
        // from a site's saved seed.
        RandomSource random = RandomSource.m_216335_(seed);
        // 15% of seeds yield an empty tag, meaning no sect.
        if (random.m_188503_(100) < 15) {
            return new CompoundTag();
        }
        int scale = random.m_188503_(3);
        // Scale 0, 1 or 2 gives a 25%, 50% or 75% chance of an original site.
        boolean original = random.m_188503_(100) < 25 + 25 * scale;
        boolean protectedSite = original || random.m_188499_();
        boolean level = random.m_188499_();
        boolean bridges = random.m_188499_();
        // Bridged sites are always level.
        if (bridges) {
            level = true;
        }
        // Between 3 and 7 extra islands.
        int count = 3 + random.m_188503_(3) + scale;
        for (int attempt = 0; attempt < 24; attempt++) {
            List<CompoundTag> islands = initialIslands(original, protectedSite, count, random);
            if (schema >= 2 && islands.stream().noneMatch(
                    i -> SkyIslandKind.kind(i) == SkyIslandKind.WAREHOUSE)) {
                // Schema 2+ guarantees one warehouse by replacing a random filler after the first
                // medium house. Without protection the index is 2..count; with it, 3..count+1,
                // always within the list.
                int optionalStart = (!original && protectedSite ? 2 : 1) + 1;
                islands.set(optionalStart + random.m_188503_(count - 1),
                        SkyIslandKind.WAREHOUSE.at(0, 0, 0, Rotation.NONE));
            }
            // Bridged sites skip SkySectLayout; SkyBridgePlan.arrange positions them and returns
            // the links.
            if (!bridges) {
                islands = SkySectLayout.arrange(islands, random, level,
                        !original && protectedSite);
            }
            if (islands == null) continue;
            ListTag links = bridges
                    ? SkyBridgePlan.arrange(islands, random, level) : new ListTag();
            if (links == null) continue;
            // Repeats the centring check so bridged protected layouts must pass it too.
            if (!original && protectedSite && !SkySectLayout.central(islands)) continue;
            CompoundTag main = islands.get(0);
            // The core is the main island's CORE point for original sites, a fixed point on the
            // protection island for protected ones, and the main island's dock otherwise.
            BlockPos core = original ? SkyIslandKind.world(main, FloatingSectLayout.CORE)
                    : protectedSite ? SkyIslandKind.world(islands.get(1), new BlockPos(21, 31, 22))
                    : SkyIslandKind.dock(main);
            int radius = original ? 59
                    : protectedSite ? coverRadius(core, islands) : 0;
            if (bridges && protectedSite && !original) {
                radius = Math.max(radius, SkyBridgePlan.coverRadius(core, links));
            }
            // Layouts needing a radius over 255 are discarded.
            if (radius > 255) continue;
            if (bridges) {
                // Schema 3+ turns the gate to face the sect.
                if (!SkyBridgePlan.gate(islands, links, random, level, core, radius,
                        schema >= 3)) continue;
            } else {
                CompoundTag gate = SkySectLayout.gate(islands, random, level, core,
                        radius, schema >= 3);
                if (gate == null) continue;
                islands.add(gate);
            }
            CompoundTag site = new CompoundTag();
            site.m_128405_("SkySchema", schema);
            site.m_128356_("Seed", seed);
            site.m_128405_("Scale", scale);
            site.m_128379_("Original", original);
            site.m_128379_("Protected", protectedSite);
            site.m_128379_("Level", level);
            site.m_128379_("Bridges", bridges);
            site.m_128405_("Radius", radius);
            site.m_128356_("Core", core.m_121878_());
            // Example: an original site with count 5 gets 24 + 20 = 44; a non-original one with
            // count 3 gets 12 + 12 = 24.
            site.m_128405_("PopulationCap", (original ? 24 : 12) + count * 4);
            // Origin and Rotation copy the main island's, which remember relies on to find the
            // anchor.
            site.m_128356_("Origin", main.m_128454_("Origin"));
            site.m_128359_("Rotation", main.m_128461_("Rotation"));
            ListTag list = new ListTag();
            islands.forEach(list::add);
            site.m_128365_("Islands", list);
            // An unprotected site stores no Flags, so flags returns an empty list for it.
            if (original) {
                site.m_128388_("Flags", FloatingSectLayout.FLAGS.stream()
                        .mapToLong(p -> SkyIslandKind.world(main, p).m_121878_()).toArray());
            } else if (protectedSite) {
                site.m_128388_("Flags", new long[]{
                        SkyIslandKind.world(islands.get(1), new BlockPos(20, 31, 22)).m_121878_(),
                        SkyIslandKind.world(islands.get(1), new BlockPos(22, 31, 22)).m_121878_()
                });
            }
            site.m_128365_("Links", links);
            return site;
        }
        return new CompoundTag();
    }

    /**
     * The list is main island, optional protection island, then count fillers whose first is a
     * medium house. Repeat warehouses become small houses, so at most one is drawn. All are at the
     * origin until arranged.
     */
    private static List<CompoundTag> initialIslands(boolean original, boolean protectedSite,
                                                    int count, RandomSource random) {
        List<CompoundTag> islands = new ArrayList<>();
        islands.add((original ? SkyIslandKind.DANGONG : SkyIslandKind.MASTER)
                .at(0, 0, 0, Rotation.m_221990_(random)));
        if (!original && protectedSite) {
            islands.add(SkyIslandKind.PROTECTION.at(0, 0, 0, Rotation.NONE));
        }
        SkyIslandKind[] pool = {SkyIslandKind.SMALL_HOUSE, SkyIslandKind.MEDIUM_HOUSE,
                SkyIslandKind.WAREHOUSE, SkyIslandKind.PAVILION, SkyIslandKind.REFINING,
                SkyIslandKind.ALCHEMY};
        for (int i = 0; i < count; i++) {
            SkyIslandKind kind = i == 0 ? SkyIslandKind.MEDIUM_HOUSE
                    : pool[random.m_188503_(pool.length)];
            if (kind == SkyIslandKind.WAREHOUSE && islands.stream()
                    .anyMatch(t -> SkyIslandKind.kind(t) == SkyIslandKind.WAREHOUSE)) {
                kind = SkyIslandKind.SMALL_HOUSE;
            }
            islands.add(kind.at(0, 0, 0, Rotation.NONE));
        }
        return islands;
    }

    /**
     * Takes the farthest corner of any non-gate island box, using max + 1 as the far face, rounds
     * up and adds 3. Example: 40.2 gives 44.
     */
    public static int coverRadius(BlockPos core, List<CompoundTag> islands) {
        double max = 0;
        for (CompoundTag island : islands) {
            if (SkyIslandKind.kind(island) == SkyIslandKind.GATE) continue;
            BoundingBox bounds = SkyIslandKind.bounds(island);
            for (int x : new int[]{bounds.m_162395_(), bounds.m_162399_() + 1})
                for (int y : new int[]{bounds.m_162396_(), bounds.m_162400_() + 1})
                    for (int z : new int[]{bounds.m_162398_(), bounds.m_162401_() + 1})
                        max = Math.max(max, Math.sqrt(core.m_123331_(new BlockPos(x, y, z))));
        }
        return (int) Math.ceil(max) + 3;
    }

    /**
     * Distance from center to the nearest point of the box, with max + 1 as the far face per axis
     * and 0 on axes where center lies inside. Example: x=0 against X 10..20 gives 10; x=30 gives
     * 9.
     */
    public static double minDistance(BlockPos center, BoundingBox box) {
        double x = Math.max(box.m_162395_() - center.m_123341_(), Math.max(0, center.m_123341_() - box.m_162399_() - 1));
        double y = Math.max(box.m_162396_() - center.m_123342_(), Math.max(0, center.m_123342_() - box.m_162400_() - 1));
        double z = Math.max(box.m_162398_() - center.m_123343_(), Math.max(0, center.m_123343_() - box.m_162401_() - 1));
        return Math.sqrt(x * x + y * y + z * z);
    }

    public static void translate(CompoundTag site, BlockPos delta) {
        site.m_128356_("Origin", BlockPos.m_122022_(site.m_128454_("Origin")).m_121955_(delta).m_121878_());
        site.m_128356_("Core", core(site).m_121955_(delta).m_121878_());
        site.m_128388_("Flags", flags(site).stream().mapToLong(p -> p.m_121955_(delta).m_121878_()).toArray());
        // The island compounds are edited in place inside the site's Islands list.
        for (CompoundTag island : islands(site)) {
            island.m_128356_("Origin", BlockPos.m_122022_(island.m_128454_("Origin")).m_121955_(delta).m_121878_());
        }
        for (Tag t : site.m_128437_("Links", 10)) {
            CompoundTag link = (CompoundTag) t;
            for (String key : new String[]{"Path", "Aprons"}) {
                link.m_128388_(key, Arrays.stream(link.m_128467_(key)).map(p -> BlockPos.m_122022_(p)
                        .m_7918_(delta.m_123341_(), delta.m_123342_() * 2, delta.m_123343_()).m_121878_()).toArray());
            }
            link.m_128356_("BridgeOrigin", BlockPos.m_122022_(link.m_128454_("BridgeOrigin")).m_121955_(delta).m_121878_());
        }
    }
}
