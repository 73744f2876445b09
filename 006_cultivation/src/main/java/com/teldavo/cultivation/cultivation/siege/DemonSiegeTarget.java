/*
 * Describes a place demons can besiege, either a sect site or a village, as a key, a name stored
 * as component JSON, a dimension id, a centre, a radius, an outer bounding box and optional
 * building boxes. `contains` decides membership. `isDefender` and `defenderState` use it to check
 * whether living defenders remain. `find` picks the target a player stands in, trying sect sites
 * before villages. `save` and `load` round-trip the record through NBT, and `load` rejects
 * malformed data by returning null.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.google.gson.JsonParseException;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.LiteralContents;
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

public record DemonSiegeTarget(
        String key, String nameJson, String dimension,
        BlockPos center, int radius, AABB bounds, List<AABB> buildings) {
    public enum DefenderState {UNKNOWN, PRESENT, EMPTY}

    /**
     * Stores an immutable centre and an unmodifiable copy of the building list, so callers' later
     * changes to their objects cannot alter the record.
     */
    public DemonSiegeTarget {center = center.m_7949_(); buildings = List.copyOf(buildings);}

    public DemonSiegeTarget(String key, String nameJson, String dimension,
                            BlockPos center, int radius, AABB bounds) {
        this(key, nameJson, dimension, center, radius, bounds, List.of());
    }

    public ResourceKey<Level> dimensionKey() {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimension));
    }

    /**
     * A name that parses to null falls back to the generic village text. A literal name that is a
     * sect-name token is replaced by its display form, keeping the original style and copies of
     * any siblings. `load` rejects names that fail to parse.
     */
    public Component name() {
        Component value = Component.Serializer.m_130701_(nameJson);
        if (value == null) {
            return Component.m_237115_("siege.teldavo_cultivation.village");
        }
        if (value.m_214077_() instanceof LiteralContents literal
                && SectNameGenerator.isLocalizedToken(literal.f_237368_())) {
            MutableComponent localized = SectNameGenerator.display(literal.f_237368_());
            localized.m_6270_(value.m_7383_());
            value.m_7360_().forEach(sibling -> localized.m_7220_(sibling.m_6881_()));
            return localized;
        }
        return value;
    }

    /**
     * Outside the bounds nothing counts. For sect targets, a point counts if it is inside any
     * building, or its block is within the horizontal radius and 96 blocks vertically of the
     * centre. With centre (0,64,0) and radius 30, block (20,70,20) gives 400 + 400 = 800 <= 900
     * and a height difference of 6, so it is inside.
     */
    public boolean contains(Vec3 position) {
        if (!bounds.m_82390_(position)) return false;
        // Village targets carry no building boxes; any position inside the bounds counts.
        if (key.startsWith("village:")) return true;
        for (AABB building : buildings)
            if (building.m_82390_(position)) return true;
        BlockPos block = BlockPos.m_274446_(position);
        double dx = block.m_123341_() - center.m_123341_();
        double dz = block.m_123343_() - center.m_123343_();
        return dx * dx + dz * dz <= (double) radius * radius
                && Math.abs(block.m_123342_() - center.m_123342_()) <= 96;
    }

    /**
     * Alive villagers count, and so do alive human wandering cultivators not in soul state; `&&`
     * binds tighter than `||`, so `npc` is only used on the cultivator branch.
     */
    public static boolean isDefender(LivingEntity entity) {
        return entity.m_6084_() && (entity instanceof Villager || entity instanceof WanderingCultivatorEntity npc
                && npc.race() == Race.HUMAN && !npc.isNpcSoulState());
    }

    public DefenderState defenderState(ServerLevel level) {
        // A level in another dimension cannot answer, so the result is unknown rather than empty.
        if (!dimension.equals(level.m_46472_().m_135782_().toString())) return DefenderState.UNKNOWN;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, bounds, DemonSiegeTarget::isDefender))
            if (contains(entity.m_20182_())) return DefenderState.PRESENT;
        // Chunk coordinates are block coordinates shifted right by 4, which floors negatives too.
        // `nextDown` keeps an exclusive upper edge on a chunk border in the lower chunk: a max X
        // of 32.0 gives 31 >> 4 = 1, not chunk 2.
        int minX = Mth.m_14107_(bounds.f_82288_) >> 4;
        int maxX = Mth.m_14107_(Math.nextDown(bounds.f_82291_)) >> 4;
        int minZ = Mth.m_14107_(bounds.f_82290_) >> 4;
        int maxZ = Mth.m_14107_(Math.nextDown(bounds.f_82293_)) >> 4;
        // An empty verdict needs every chunk over the bounds resident with its entities loaded;
        // otherwise the state is unknown.
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
            if (!ChunkResidency.isResident(level, x, z) || !level.m_143319_(ChunkPos.m_45589_(x, z)))
                return DefenderState.UNKNOWN;
        return DefenderState.EMPTY;
    }

    /**
     * Spectators never get a target. A site only counts if a defender entity inside it is
     * currently loaded, so an abandoned or unloaded site yields null.
     */
    public static @Nullable DemonSiegeTarget find(ServerPlayer player) {
        if (player.m_5833_()) return null;
        ServerLevel level = player.m_284548_();
        // Sect siege sites are checked before villages.
        for (SectSavedData.SiegeSite site : SectSavedData.get(level).siegeSites(level, player.m_20183_())) {
            // Sect names are stored as serialized literal text, which `name` may later turn into a
            // localized display.
            DemonSiegeTarget target = new DemonSiegeTarget("sect:" + site.id(),
                    Component.Serializer.m_130703_(Component.m_237113_(site.name())),
                    level.m_46472_().m_135782_().toString(), site.center(), site.radius(),
                    site.bounds(), site.buildings());
            if (target.hasLoadedDefender(level)) return target;
        }
        DemonSiegeTarget village = DemonSiegeVillages.find(level, player.m_20183_());
        return village != null && village.hasLoadedDefender(level) ? village : null;
    }

    /**
     * Unlike `defenderState`, this only sees loaded entities and cannot tell "none" from "not
     * loaded".
     */
    private boolean hasLoadedDefender(ServerLevel level) {
        return !level.m_6443_(LivingEntity.class, bounds,
                e -> isDefender(e) && contains(e.m_20182_())).isEmpty();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Key", key); tag.m_128359_("Name", nameJson);
        // The centre is stored as one packed long, which `load` unpacks with the matching
        // `BlockPos` call.
        tag.m_128359_("Dimension", dimension); tag.m_128356_("Center", center.m_121878_());
        tag.m_128405_("Radius", radius); tag.m_128365_("Bounds", saveBox(bounds));
        ListTag rows = new ListTag();
        for (AABB building : buildings) rows.add(saveBox(building));
        tag.m_128365_("Buildings", rows);
        return tag;
    }

    public static @Nullable DemonSiegeTarget load(CompoundTag tag) {
        // Requires a non-blank key, a parseable dimension id, a long-typed centre (tag type 4) and
        // a compound bounds (type 10). Missing string keys read as blank and fail here.
        if (tag == null || tag.m_128461_("Key").isBlank()
                || ResourceLocation.m_135820_(tag.m_128461_("Dimension")) == null
                || !tag.m_128425_("Center", 4) || !tag.m_128425_("Bounds", 10)) return null;
        AABB bounds = loadBox(tag.m_128469_("Bounds"));
        if (bounds == null) return null;
        List<AABB> buildings = new ArrayList<>();
        // Only compound entries are read, and a single invalid building box rejects the whole
        // target rather than being skipped.
        for (Tag value : tag.m_128437_("Buildings", 10)) {
            AABB box = loadBox((CompoundTag) value);
            if (box == null) return null;
            buildings.add(box);
        }
        String nameJson = tag.m_128461_("Name");
        // An unnamed target gets the generic village name, so `name` and chat messages always have
        // something to show.
        if (nameJson.isBlank()) nameJson = Component.Serializer.m_130703_(
                Component.m_237115_("siege.teldavo_cultivation.village"));
        try {
            if (Component.Serializer.m_130701_(nameJson) == null) return null;
        } catch (JsonParseException invalidName) { return null; }
        return new DemonSiegeTarget(tag.m_128461_("Key"), nameJson, tag.m_128461_("Dimension"),
                BlockPos.m_122022_(tag.m_128454_("Center")),
                Math.max(1, tag.m_128451_("Radius")), bounds, buildings);
    }

    private static CompoundTag saveBox(AABB box) {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("MinX", box.f_82288_); tag.m_128347_("MinY", box.f_82289_);
        tag.m_128347_("MinZ", box.f_82290_); tag.m_128347_("MaxX", box.f_82291_);
        tag.m_128347_("MaxY", box.f_82292_); tag.m_128347_("MaxZ", box.f_82293_);
        return tag;
    }

    /**
     * Missing keys read as 0, giving an empty box that is rejected. Any NaN or infinite coordinate
     * makes the sum non-finite. A box must also have strictly positive size on every axis.
     */
    private static @Nullable AABB loadBox(CompoundTag tag) {
        double x = tag.m_128459_("MinX"), y = tag.m_128459_("MinY"), z = tag.m_128459_("MinZ");
        double maxX = tag.m_128459_("MaxX"), maxY = tag.m_128459_("MaxY"), maxZ = tag.m_128459_("MaxZ");
        if (!Double.isFinite(x + y + z + maxX + maxY + maxZ) || x >= maxX || y >= maxY || z >= maxZ) return null;
        return new AABB(x, y, z, maxX, maxY, maxZ);
    }
}
