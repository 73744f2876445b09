/*
 * Sets up the mod's Forge register for world-generation features and declares each feature as an
 * id paired with a supplier that builds the feature instance. The suppliers run only when Forge
 * fills the feature registry, and that happens only after register(modBus) has attached FEATURES
 * to the mod event bus; until then the RegistryObject fields hold no value. Most entries take the
 * no-option configuration type; one takes a block-state configuration and one an ore
 * configuration. That type parameter fixes which configuration a configured feature built on the
 * entry has to supply.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.worldgen.BrokenThunderTreeFeature;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The mod's world-generation features: sect settlements, the lightning-struck trees, the cities and the realms' terrain pieces. */
public final class ModFeatures {
    /**
     * FEATURES must stay above the other fields, because their initialisers call FEATURES.register
     * and static fields run top to bottom. Ids are namespaced by the mod id, and DeferredRegister
     * rejects a second registration under an id it already holds.
     */
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(ForgeRegistries.FEATURES, TeldavoCultivationMod.MODID);

    /**
     * The constructor reference serves as the supplier, which needs a no-argument constructor on
     * SectSettlementFeature; the instance is built only when the registry event fires.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> SECT_SETTLEMENT =
            FEATURES.register("sect_settlement", SectSettlementFeature::new);
    /**
     * The generic type BlockStateConfiguration here has to agree with the configuration type the
     * feature class declares, or this assignment does not compile.
     */
    public static final RegistryObject<Feature<BlockStateConfiguration>> BROKEN_THUNDER_TREE =
            FEATURES.register("broken_thunder_tree", () -> new BrokenThunderTreeFeature(BlockStateConfiguration.f_67546_));
    // The parts' other features, under ids made from their class names (no part names their ids).
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> TRIBULATION_STONE =
            FEATURES.register("tribulation_stone", () -> new com.teldavo.cultivation.worldgen.TribulationStoneFeature(NoneFeatureConfiguration.f_67815_));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> DIFU_BONE =
            FEATURES.register("difu_bone", () -> new com.teldavo.cultivation.worldgen.DifuBoneFeature(NoneFeatureConfiguration.f_67815_));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> DIFU_CHAIN =
            FEATURES.register("difu_chain", () -> new com.teldavo.cultivation.worldgen.DifuChainFeature(NoneFeatureConfiguration.f_67815_));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> DIFU_NETHER_FLORA =
            FEATURES.register("difu_nether_flora", () -> new com.teldavo.cultivation.worldgen.DifuNetherFloraFeature(NoneFeatureConfiguration.f_67815_));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> MOJIE_VEGETATION =
            FEATURES.register("mojie_vegetation", com.teldavo.cultivation.worldgen.mojie.MojieVegetationFeature::new);
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> QINGQIU_CLIFF_SPRING =
            FEATURES.register("qingqiu_cliff_spring", () -> new com.teldavo.cultivation.worldgen.qingqiu.QingqiuCliffSpringFeature(NoneFeatureConfiguration.f_67815_));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> QINGQIU_PETALS =
            FEATURES.register("qingqiu_petals", () -> new com.teldavo.cultivation.worldgen.qingqiu.QingqiuPetalsFeature(NoneFeatureConfiguration.f_67815_));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> TAOTIE_BIOME =
            FEATURES.register("taotie_biome", com.teldavo.cultivation.worldgen.beast.TaotieBiomeFeature::new);
    public static final RegistryObject<Feature<net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration>> GREATER_WORLD_ORE =
            FEATURES.register("greater_world_ore", com.teldavo.cultivation.worldgen.GreaterWorldOreFeature::new);
    /**
     * One class backs both this id and mojie_fungus_tree; only the boolean passed to its
     * constructor differs between the two.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> MOJIE_TREE =
            FEATURES.register("mojie_tree", () -> new com.teldavo.cultivation.worldgen.mojie.MojieTreeFeature(false));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> MOJIE_FUNGUS_TREE =
            FEATURES.register("mojie_fungus_tree", () -> new com.teldavo.cultivation.worldgen.mojie.MojieTreeFeature(true));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> SKY_SECT_OUTSKIRTS =
            FEATURES.register("sky_sect_outskirts", () -> new com.teldavo.cultivation.worldgen.floating.SkySectOutskirtsFeature(NoneFeatureConfiguration.f_67815_));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> CITY =
            FEATURES.register("city", () -> new com.teldavo.cultivation.city.CityFeature(NoneFeatureConfiguration.f_67815_));

    private ModFeatures() {
    }

    /**
     * Call this once with the mod event bus while the mod is being constructed; without it, none
     * of the suppliers above ever runs.
     */
    public static void register(IEventBus modBus) {
        FEATURES.register(modBus);
    }
}
