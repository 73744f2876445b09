/*
 * Describes one place demons can besiege, either a sect site or a village, and answers two
 * questions: whether a position lies inside it, and whether living defenders remain. find builds
 * sect candidates at the player's position first and asks DemonSiegeVillages only after that,
 * returning the first candidate with a loaded defender. defenderState returns PRESENT, EMPTY or
 * UNKNOWN, and gives EMPTY only when every chunk under the bounds is resident with its entities
 * loaded. save and load turn the record into NBT and back, and load drops the whole record if the
 * key, dimension, name or any box is malformed.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.google.gson.JsonParseException;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public record DemonSiegeTarget(String key, String nameJson, String dimension, BlockPos center, int radius, AABB bounds,
                               List<AABB> buildings) {
    /**
     * UNKNOWN means absence could not be proven, either because the level is another dimension or
     * because a chunk under the bounds is not fully loaded.
     */
    public enum DefenderState { UNKNOWN, PRESENT, EMPTY }

    /**
     * Keeps an immutable center and an unmodifiable copy of the building list, so record equality
     * and hash stay stable after construction; List.copyOf also throws on a null building.
     */
    public DemonSiegeTarget {
        center = center.m_7949_();
        buildings = List.copyOf(buildings);
    }

    /**
     * Used for villages, which have no separate building boxes.
     */
    public DemonSiegeTarget(String key, String nameJson, String dimension, BlockPos center, int radius, AABB bounds) {
        this(key, nameJson, dimension, center, radius, bounds, List.of());
    }

    public ResourceKey<Level> dimensionKey() {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimension));
    }

    public Component name() {
        // Falls back to the generic village translation when the stored JSON parses to null; a
        // malformed string can still throw from the parser, which load checks for in advance.
        Component parsed;
        return (parsed = Component.Serializer.m_130701_(nameJson)) == null ? Component.m_237115_("siege.teldavo_cultivation.village") : parsed;
    }

    public boolean contains(Vec3 position) {
        if (!bounds.m_82390_(position)) return false;
        // Village targets cover their whole bounds; sect targets only their buildings and the radius around the center.
        if (key.startsWith("village:")) return true;
        // A sect position is inside if it lies in any building box. Otherwise it must be within a
        // horizontal circle of radius blocks around the center, and no more than 96 blocks above
        // or below it. Example: center (0,64,0), radius 10 and block (6,70,8) give 36 + 64 = 100
        // <= 100 with a height gap of 6, so the block is inside.
        for (AABB building : buildings) {
            if (building.m_82390_(position)) return true;
        }
        BlockPos block = BlockPos.m_274446_(position);
        double dx = block.m_123341_() - center.m_123341_();
        double dz = block.m_123343_() - center.m_123343_();
        return dx * dx + dz * dz <= (double) radius * radius
                && Math.abs(block.m_123342_() - center.m_123342_()) <= 96;
    }

    /**
     * Counts living villagers, and living human wandering cultivators that are not in soul state;
     * dead entities never defend.
     */
    public static boolean isDefender(LivingEntity entity) {
        return entity.m_6084_() && (entity instanceof Villager
                || entity instanceof WanderingCultivatorEntity npc && npc.race() == Race.HUMAN && !npc.isNpcSoulState());
    }

    public DefenderState defenderState(ServerLevel level) {
        if (!dimension.equals(level.m_46472_().m_135782_().toString())) return DefenderState.UNKNOWN;
        // Any defender inside the shape, not merely inside the bounds, settles the answer at once.
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, bounds, DemonSiegeTarget::isDefender)) {
            if (contains(entity.m_20182_())) return DefenderState.PRESENT;
        }
        // Chunk range covered by the bounds; nextDown keeps an exactly aligned max edge out, so a
        // maxX of 160.0 gives chunk 9 rather than 10.
        int minX = Mth.m_14107_(bounds.f_82288_) >> 4;
        int maxX = Mth.m_14107_(Math.nextDown(bounds.f_82291_)) >> 4;
        int minZ = Mth.m_14107_(bounds.f_82290_) >> 4;
        int maxZ = Mth.m_14107_(Math.nextDown(bounds.f_82293_)) >> 4;
        // An empty entity scan is trusted only when every covered chunk is resident and has its
        // entities loaded; otherwise the defenders may simply be unloaded.
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
            if (!ChunkResidency.isResident(level, x, z) || !level.m_143319_(ChunkPos.m_45589_(x, z)))
                return DefenderState.UNKNOWN;
        return DefenderState.EMPTY;
    }

    @Nullable
    public static DemonSiegeTarget find(ServerPlayer player) {
        // Spectators never get a siege target.
        if (player.m_5833_()) return null;
        ServerLevel level = player.m_284548_();
        // Sect sites are tried before villages, and the first site with a loaded defender wins;
        // its name is stored as literal text JSON under a "sect:" key.
        for (SectSavedData.SiegeSite site : SectSavedData.get(level).siegeSites(level, player.m_20183_())) {
            DemonSiegeTarget target = new DemonSiegeTarget("sect:" + site.id(),
                    Component.Serializer.m_130703_(Component.m_237113_(site.name())),
                    level.m_46472_().m_135782_().toString(), site.center(), site.radius(), site.bounds(),
                    site.buildings());
            if (target.hasLoadedDefender(level)) return target;
        }
        DemonSiegeTarget village = DemonSiegeVillages.find(level, player.m_20183_());
        return village != null && village.hasLoadedDefender(level) ? village : null;
    }

    /**
     * Unlike defenderState, this checks no chunk residency, so it only shows that a defender is
     * loaded now, not that none exist elsewhere.
     */
    private boolean hasLoadedDefender(ServerLevel level) {
        return !level.m_6443_(LivingEntity.class, bounds,
                entity -> isDefender(entity) && contains(entity.m_20182_())).isEmpty();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Key", key);
        tag.m_128359_("Name", nameJson);
        tag.m_128359_("Dimension", dimension);
        // The center is stored as a packed long, matching the long tag that load requires.
        tag.m_128356_("Center", center.m_121878_());
        tag.m_128405_("Radius", radius);
        tag.m_128365_("Bounds", saveBox(bounds));
        ListTag rows = new ListTag();
        for (AABB building : buildings) rows.add(saveBox(building));
        tag.m_128365_("Buildings", rows);
        return tag;
    }

    @Nullable
    public static DemonSiegeTarget load(CompoundTag tag) {
        // Requires a non-blank key, a parsable dimension, Center as a long tag (type 4) and Bounds
        // as a compound (type 10); any failure returns null rather than a partial target.
        if (tag == null || tag.m_128461_("Key").isBlank() || ResourceLocation.m_135820_(tag.m_128461_("Dimension")) == null
                || !tag.m_128425_("Center", 4) || !tag.m_128425_("Bounds", 10)) return null;
        AABB bounds = loadBox(tag.m_128469_("Bounds"));
        if (bounds == null) return null;
        List<AABB> buildings = new ArrayList<>();
        for (Tag value : tag.m_128437_("Buildings", 10)) {
            AABB building = loadBox((CompoundTag) value);
            // One invalid building box discards the whole target.
            if (building == null) return null;
            buildings.add(building);
        }
        String name = tag.m_128461_("Name");
        // A blank name is replaced by the village translation JSON.
        if (name.isBlank()) name = Component.Serializer.m_130703_(Component.m_237115_("siege.teldavo_cultivation.village"));
        try {
            // A name that parses to null or throws is rejected here, so loaded targets carry a
            // name the parser accepted.
            if (Component.Serializer.m_130701_(name) == null) return null;
        } catch (JsonParseException ignored) { return null; }
        return new DemonSiegeTarget(tag.m_128461_("Key"), name, tag.m_128461_("Dimension"),
                BlockPos.m_122022_(tag.m_128454_("Center")), Math.max(1, tag.m_128451_("Radius")), bounds, buildings);
    }

    private static CompoundTag saveBox(AABB box) {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("MinX", box.f_82288_); tag.m_128347_("MinY", box.f_82289_); tag.m_128347_("MinZ", box.f_82290_);
        tag.m_128347_("MaxX", box.f_82291_); tag.m_128347_("MaxY", box.f_82292_); tag.m_128347_("MaxZ", box.f_82293_);
        return tag;
    }

    @Nullable
    private static AABB loadBox(CompoundTag tag) {
        double x0 = tag.m_128459_("MinX"), y0 = tag.m_128459_("MinY"), z0 = tag.m_128459_("MinZ");
        double x1 = tag.m_128459_("MaxX"), y1 = tag.m_128459_("MaxY"), z1 = tag.m_128459_("MaxZ");
        // Missing keys read as 0 and fail the strict min < max test, as do zero-thickness boxes;
        // the finite check on the sum rejects any NaN or infinite coordinate.
        if (!Double.isFinite(x0 + y0 + z0 + x1 + y1 + z1) || x0 >= x1 || y0 >= y1 || z0 >= z1) return null;
        return new AABB(x0, y0, z0, x1, y1, z1);
    }
}
