/*
 * Walks the live registries for the mod's namespace. Each structure type must be used by some
 * registered structure, each feature must be wrapped by some configured feature, and each
 * placement type must place some structure set. Named entries must exist too: the two demon tower
 * structures, the sapling's tree, the city placed feature and four chest loot tables.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.worldgen.tower.DemonTowerStructure;
import host.Launcher;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import org.junit.jupiter.api.Test;

/** The world-gen data the mod's features and structures need: each registered one has its entries, and the chests their tables. */
class WorldgenDataTest {
    @Test
    void everyRegisteredStructureTypeAndFeatureHasItsDataAndTheChestsTheirTables() {
        Launcher host = TestHost.get();
        ForgeRegistry<?> structures = ForgeRegistry.of(Registries.f_256944_);
        for (ResourceLocation type : ForgeRegistry.of(Registries.f_256938_).getKeys()) {
            // Only the mod's namespace is checked; types from every other namespace are skipped.
            if (type.m_135827_().equals("teldavo_cultivation")) {
                // A type passes when at least one registered structure maps back to its key
                // through the structure's type.
                assertTrue(structures.getValues().stream().anyMatch(s -> ForgeRegistry.of(Registries.f_256938_).getKey(
                        ((net.minecraft.world.level.levelgen.structure.Structure) s).m_213658_()).equals(type)), "a structure of type " + type);
            }
        }
        assertTrue(structures.containsKey(DemonTowerStructure.ID) && structures.containsKey(DemonTowerStructure.LINGJIE_ID));
        ForgeRegistry<?> configured = ForgeRegistry.of(Registries.f_256911_);
        ForgeRegistry<?> placed = ForgeRegistry.of(Registries.f_256988_);
        for (ResourceLocation feature : ForgeRegistries.FEATURES.getKeys()) {
            if (feature.m_135827_().equals("teldavo_cultivation")) {
                // The same check for features: some configured feature must wrap a feature whose
                // registry key matches.
                assertTrue(configured.getValues().stream().anyMatch(c -> ForgeRegistries.FEATURES.getKey(
                        ((net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>) c).f_65377_()).equals(feature)), "configured " + feature);
            }
        }
        assertTrue(configured.containsKey(new ResourceLocation("teldavo_cultivation", "mojie_twisted_tree")), "the sapling's tree");
        assertTrue(placed.containsKey(new ResourceLocation("teldavo_cultivation", "city")));
        for (String chest : new String[] {"mojie_ruin", "realm_gate_ruin", "lingjie_wayfarer", "secret_human"}) {
            // A table id with no data resolves to the shared empty table, so assertNotSame fails
            // for a missing chest table.
            assertNotSame(LootTable.f_79105_, host.server.m_278653_().m_278676_(new ResourceLocation("teldavo_cultivation", "chests/" + chest)), chest);
        }
    }

    @Test
    void everyPlacementTypeOfTheModPlacesAStructureSet() {
        TestHost.get();
        ForgeRegistry<net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType<?>> types = ForgeRegistry.of(Registries.f_256888_);
        ForgeRegistry<?> sets = ForgeRegistry.of(Registries.f_256998_);
        for (ResourceLocation type : types.getKeys()) {
            if (type.m_135827_().equals("teldavo_cultivation")) {
                // The identity comparison works because each placement type is one registered
                // instance.
                assertTrue(sets.getValues().stream().anyMatch(set -> ((net.minecraft.world.level.levelgen.structure.StructureSet) set)
                        .f_210004_().m_203443_() == types.getValue(type)), "a structure set placed by " + type);
            }
        }
    }
}
