/*
 * Generates and reads the saved description of a floating sky sect as a CompoundTag, called a
 * site. The seeded create method picks a size, island kinds, arrangement, core, cover radius, gate
 * and flags, then writes them under fixed keys; the static readers decode that tag. A site with
 * SkySchema of 1 or more is modern and is read from its own keys; any other non-empty site is
 * legacy and falls back to FloatingSectLayout positions and fixed values (radius 59, capacity 24).
 * translate shifts every stored position of a finished site by one offset.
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
        return site.m_128451_("SkySchema") >= 1;
    }

    /**
     * Reads the Islands list as compound entries (tag type 10), so changes made to a returned
     * island, as translate makes, land in the site's own list.
     */
    public static List<CompoundTag> islands(CompoundTag site) {
        return site.m_128437_("Islands", 10).stream().map(t -> (CompoundTag) t).toList();
    }

    /**
     * Legacy sites always count as original; a modern site reads its stored flag.
     */
    public static boolean original(CompoundTag site) {
        return !modern(site) || site.m_128471_("Original");
    }

    public static int capacity(CompoundTag site) {
        return modern(site) ? site.m_128451_("PopulationCap") : 24;
    }

    /**
     * False for an empty site, meaning no sect; a legacy site always shares, and a modern one
     * shares only when none of its islands is a warehouse.
     */
    public static boolean sharedInheritance(CompoundTag site) {
        return !site.m_128456_() && (!modern(site)
                || islands(site).stream().noneMatch(x -> SkyIslandKind.kind(x) == SkyIslandKind.WAREHOUSE));
    }

    /**
     * For a non-original site the first island is the master island, so the core offset is taken
     * relative to it.
     */
    public static BlockPos managementCore(CompoundTag site) {
        return original(site) ? FloatingSectLayout.world(site, new BlockPos(38, 52, 30))
                : SkyIslandKind.world(site.m_128437_("Islands", 10).m_128728_(0), new BlockPos(28, 36, 23));
    }

    public static BlockPos core(CompoundTag site) {
        return modern(site) ? BlockPos.m_122022_(site.m_128454_("Core"))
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
     * In a modern, non-original site the second flag is one of the two protection flags and its
     * radius is capped at 59; for example, a stored Radius of 80 gives 59 for that flag and 80 for
     * the first.
     */
    public static int flagRadius(CompoundTag site, BlockPos flag) {
        List<BlockPos> positions = flags(site);
        return modern(site) && !original(site) && positions.size() > 1 && positions.get(1).equals(flag)
                ? Math.min(59, radius(site)) : radius(site);
    }

    public static CompoundTag create(long seed) {
        return create(seed, 5);
    }

    static CompoundTag legacyLayout(long seed) {
        return create(seed, 1);
    }

    /**
     * Clamps the schema to 1..4, so 0 becomes 1 and 7 becomes 4; only create(seed) uses schema 5.
     */
    static CompoundTag savedLayout(long seed, int schema) {
        return create(seed, Math.max(1, Math.min(4, schema)));
    }

    /** Builds a site tag for the seed; an empty tag means there is no sky sect. */
    private static CompoundTag create(long seed, int schema) {
        // Every random draw comes from this one seeded source, so the same seed and schema always
        // rebuild the same site; adding, dropping or reordering any draw changes the sites rebuilt
        // from existing seeds.
        RandomSource r = RandomSource.m_216335_(seed);
        if (r.m_188503_(100) < 15) return new CompoundTag();
        int scale = r.m_188503_(3);
        // Larger sects are more often original: 25, 50 or 75 percent for scale 0, 1 or 2.
        boolean original = r.m_188503_(100) < 25 + 25 * scale;
        boolean created = original || r.m_188499_();
        boolean level = r.m_188499_();
        boolean useBridges = r.m_188499_();
        if (useBridges) level = true;
        // Gives 3 to 7 house slots; slot 0 always becomes a medium house.
        int smallHouses = 3 + r.m_188503_(3) + scale;
        // Draws keep advancing across attempts, so each retry tries a new plan; after 24 failures
        // the sect is dropped.
        for (int attempt = 0; attempt < 24; attempt++) {
            List<CompoundTag> plan = new ArrayList<>();
            plan.add((original ? SkyIslandKind.DANGONG : SkyIslandKind.MASTER).at(0, 0, 0, Rotation.m_221990_(r)));
            if (!original && created) plan.add(SkyIslandKind.PROTECTION.at(0, 0, 0, Rotation.NONE));
            SkyIslandKind[] variety = {SkyIslandKind.SMALL_HOUSE, SkyIslandKind.MEDIUM_HOUSE, SkyIslandKind.WAREHOUSE, SkyIslandKind.PAVILION, SkyIslandKind.REFINING, SkyIslandKind.ALCHEMY};
            for (int i = 0; i < smallHouses; i++) {
                SkyIslandKind t = i == 0 ? SkyIslandKind.MEDIUM_HOUSE : variety[r.m_188503_(variety.length)];
                if (t == SkyIslandKind.WAREHOUSE && plan.stream().anyMatch(x -> SkyIslandKind.kind(x) == SkyIslandKind.WAREHOUSE))
                    t = SkyIslandKind.SMALL_HOUSE;
                plan.add(t.at(0, 0, 0, Rotation.NONE));
            }
            if (schema >= 2 && plan.stream().noneMatch(x -> SkyIslandKind.kind(x) == SkyIslandKind.WAREHOUSE)) {
                // Index 0 is the main island and index 1 is the protection island when it exists,
                // so houses start at 1 or 2. The draw then skips the first house: with no
                // protection and 5 houses it picks index 2..5, never the medium house at 1.
                int protectedIndex = original || !created ? 1 : 2;
                plan.set(1 + protectedIndex + r.m_188503_(smallHouses - 1), SkyIslandKind.WAREHOUSE.at(0, 0, 0, Rotation.NONE));
            }
            if (schema >= 5) {
                // Starts at the second house slot and skips warehouses, so the garden and then the
                // mine replace houses without removing the warehouse, appending if the plan runs
                // out.
                int gardenCandidate = original || !created ? 2 : 3;
                for (SkyIslandKind extra : List.of(SkyIslandKind.GARDEN, SkyIslandKind.MINE)) {
                    while (gardenCandidate < plan.size() && SkyIslandKind.kind(plan.get(gardenCandidate)) == SkyIslandKind.WAREHOUSE) ++gardenCandidate;
                    CompoundTag island = extra.at(0, 0, 0, Rotation.NONE);
                    if (gardenCandidate == plan.size()) plan.add(island);
                    else plan.set(gardenCandidate, island);
                    ++gardenCandidate;
                }
            }
            // Bridged plans keep their islands at the origin and are placed by
            // SkyBridgePlan.arrange; a null plan means the layout failed and this attempt is
            // retried.
            plan = useBridges ? plan : SkySectLayout.arrange(plan, r, level, !original && created);
            if (plan == null) continue;
            ListTag bridges = useBridges ? SkyBridgePlan.arrange(plan, r, level) : new ListTag();
            // Also retries when a protected, non-original plan is not central.
            if (bridges == null || !(original || !created || SkySectLayout.central(plan))) continue;
            CompoundTag first = plan.get(0);
            BlockPos core = original ? SkyIslandKind.world(first, FloatingSectLayout.CORE) : created ? SkyIslandKind.world(plan.get(1), new BlockPos(21, 31, 22)) : SkyIslandKind.dock(first);
            // Original sects use a fixed 59 and unprotected ones get 0; protected ones cover every
            // island, widened for bridged plans to reach the bridges.
            int radius = original ? 59 : created ? coverRadius(core, plan) : 0;
            if (useBridges && created && !original) radius = Math.max(radius, SkyBridgePlan.coverRadius(core, bridges));
            // Radii above 255 are rejected and the attempt retried.
            if (radius > 255) continue;
            if (useBridges) {
                if (!SkyBridgePlan.gate(plan, bridges, r, level, core, radius, schema >= 3)) continue;
            } else {
                CompoundTag gate = SkySectLayout.gate(plan, r, level, core, radius, schema >= 3);
                if (gate == null) continue;
                plan.add(gate);
            }
            CompoundTag site = new CompoundTag();
            site.m_128405_("SkySchema", schema);
            site.m_128356_("Seed", seed);
            site.m_128405_("Scale", scale);
            site.m_128379_("Original", original);
            site.m_128379_("Protected", created);
            site.m_128379_("Level", level);
            site.m_128379_("Bridges", useBridges);
            site.m_128405_("Radius", radius);
            site.m_128356_("Core", core.m_121878_());
            // For example, an original sect with 5 house slots holds 24 + 5 * 4 = 44, and a
            // non-original one holds 12 + 20 = 32.
            site.m_128405_("PopulationCap", (original ? 24 : 12) + smallHouses * 4);
            site.m_128356_("Origin", first.m_128454_("Origin"));
            site.m_128359_("Rotation", first.m_128461_("Rotation"));
            ListTag list = new ListTag();
            plan.forEach(list::add);
            site.m_128365_("Islands", list);
            // Sites that are neither original nor protected store no Flags, so flags returns an
            // empty list for them.
            if (original) {
                site.m_128388_("Flags", FloatingSectLayout.FLAGS.stream()
                        .mapToLong(p -> SkyIslandKind.world(first, p).m_121878_()).toArray());
            } else if (created) {
                site.m_128388_("Flags", new long[]{
                        SkyIslandKind.world(plan.get(1), new BlockPos(20, 31, 22)).m_121878_(),
                        SkyIslandKind.world(plan.get(1), new BlockPos(22, 31, 22)).m_121878_()});
            }
            site.m_128365_("Links", bridges);
            return site;
        }
        return new CompoundTag();
    }

    /** Conservative cover of every non-gate island's box corners from the core. */
    public static int coverRadius(BlockPos c, List<CompoundTag> plan) {
        double max = 0.0;
        for (CompoundTag p : plan) {
            if (SkyIslandKind.kind(p) == SkyIslandKind.GATE) continue;
            BoundingBox b = SkyIslandKind.bounds(p);
            // The max values get one added so the far faces of the last blocks are measured: a box
            // spanning x 10..19 tests x 10 and 20. The farthest corner's distance is rounded up
            // and padded by 3, so 40.2 gives 44.
            for (int x : new int[]{b.m_162395_(), b.m_162399_() + 1})
                for (int y : new int[]{b.m_162396_(), b.m_162400_() + 1})
                    for (int z : new int[]{b.m_162398_(), b.m_162401_() + 1})
                        max = Math.max(max, Math.sqrt(c.m_123331_(new BlockPos(x, y, z))));
        }
        return (int) Math.ceil(max) + 3;
    }

    public static double minDistance(BlockPos c, BoundingBox b) {
        // Gap per axis from c to a box whose far edge is max + 1; for x 10..19, c at 5 or 25 gives
        // 5 and any c from 10 to 20 gives 0, so a point on the box gives 0.
        double x = Math.max(b.m_162395_() - c.m_123341_(), Math.max(0, c.m_123341_() - b.m_162399_() - 1));
        double y = Math.max(b.m_162396_() - c.m_123342_(), Math.max(0, c.m_123342_() - b.m_162400_() - 1));
        double z = Math.max(b.m_162398_() - c.m_123343_(), Math.max(0, c.m_123343_() - b.m_162401_() - 1));
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Writes Origin before reading core and flags, then moves each island origin and each link's
     * bridge origin by the same delta.
     */
    public static void translate(CompoundTag site, BlockPos delta) {
        site.m_128356_("Origin", BlockPos.m_122022_(site.m_128454_("Origin")).m_121955_(delta).m_121878_());
        site.m_128356_("Core", core(site).m_121955_(delta).m_121878_());
        site.m_128388_("Flags", flags(site).stream().mapToLong(p -> p.m_121955_(delta).m_121878_()).toArray());
        for (CompoundTag island : islands(site)) {
            island.m_128356_("Origin", BlockPos.m_122022_(island.m_128454_("Origin")).m_121955_(delta).m_121878_());
        }
        for (Tag t : site.m_128437_("Links", 10)) {
            CompoundTag link = (CompoundTag) t;
            // Path and Aprons entries move by the delta's X and Z but by twice its Y; a delta of
            // (4, 3, 0) moves them by (4, 6, 0).
            for (String key : new String[]{"Path", "Aprons"}) {
                link.m_128388_(key, Arrays.stream(link.m_128467_(key))
                        .map(p -> BlockPos.m_122022_(p)
                                .m_7918_(delta.m_123341_(), delta.m_123342_() * 2, delta.m_123343_()).m_121878_())
                        .toArray());
            }
            link.m_128356_("BridgeOrigin",
                    BlockPos.m_122022_(link.m_128454_("BridgeOrigin")).m_121955_(delta).m_121878_());
        }
    }

}
