/*
 * Decides whether a small structure must give way to a nearby city. yieldingSet matches
 * structure-set ids: listed vanilla sets and the mod's grave_collection. reject takes a structure
 * start's type id and bounding box. It checks that box against canyon cities and size-grid cities.
 */
package com.teldavo.cultivation.city;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class CanyonStructurePriority {
    private static final Set<String> SETS = Set.of("villages", "desert_pyramids", "jungle_temples",
            "swamp_huts", "pillager_outposts", "igloos", "trail_ruins", "ruined_portals");
    private static final Set<String> TYPES = Set.of("desert_pyramid", "jungle_pyramid", "swamp_hut",
            "pillager_outpost", "igloo", "trail_ruins");

    private CanyonStructurePriority() {}

    public static boolean yieldingSet(ResourceLocation id) {
        return id.m_135827_().equals("minecraft") && SETS.contains(id.m_135815_())
                || id.m_135827_().equals("teldavo_cultivation") && id.m_135815_().equals("grave_collection");
    }

    /** Whether a small structure start lies within reach of a city and must give way to it. */
    public static boolean reject(ServerLevel level, StructureStart start) {
        // A start that fails its validity check is never rejected.
        if (!start.m_73603_()) return false;
        ResourceLocation id = level.m_9598_().m_175515_(Registries.f_256944_).m_7981_(start.m_226861_());
        if (id == null) return false;
        // Small means a listed vanilla type, any vanilla id starting with village_ or
        // ruined_portal, or a mod id starting with grave_.
        boolean small = id.m_135827_().equals("minecraft") && (TYPES.contains(id.m_135815_())
                || id.m_135815_().startsWith("village_") || id.m_135815_().startsWith("ruined_portal"))
                || id.m_135827_().equals("teldavo_cultivation") && id.m_135815_().startsWith("grave_");
        if (!small) return false;
        BoundingBox box = start.m_73601_();
        // Candidates come from a 144-block query; the test below then needs overlap on both axes
        // with the city plus terrain width plus 16. Example: x=100, size=64, terrainWidth=8 gives
        // the zone 76 to 188, end exclusive.
        for (CityFeature.Site city : CanyonCities.intersecting(level, box.m_162395_(), box.m_162398_(), box.m_162399_(),
                box.m_162401_(), 144)) {
            if (box.m_162399_() >= city.x() - city.terrainWidth() - 16 && box.m_162395_() < city.x() + city.size() + city.terrainWidth() + 16
                    && box.m_162401_() >= city.z() - city.terrainWidth() - 16 && box.m_162398_() < city.z() + city.size() + city.terrainWidth() + 16) {
                return true;
            }
        }
        // The same overlap test is applied to cities from the size grid.
        for (CityFeature.Site city : CityFeature.sizeGridIntersecting(level, box.m_162395_(), box.m_162398_(),
                box.m_162399_(), box.m_162401_(), 144)) {
            if (box.m_162399_() >= city.x() - city.terrainWidth() - 16 && box.m_162395_() < city.x() + city.size() + city.terrainWidth() + 16
                    && box.m_162401_() >= city.z() - city.terrainWidth() - 16 && box.m_162398_() < city.z() + city.size() + city.terrainWidth() + 16) {
                return true;
            }
        }
        return false;
    }
}
