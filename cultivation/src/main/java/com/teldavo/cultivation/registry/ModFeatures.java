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

/** The mod's world-generation features: sect settlements and the lightning-struck trees. */
public final class ModFeatures {
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(ForgeRegistries.FEATURES, TeldavoCultivationMod.MODID);

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> SECT_SETTLEMENT =
            FEATURES.register("sect_settlement", SectSettlementFeature::new);
    public static final RegistryObject<Feature<BlockStateConfiguration>> BROKEN_THUNDER_TREE =
            FEATURES.register("broken_thunder_tree", () -> new BrokenThunderTreeFeature(BlockStateConfiguration.f_67546_));

    private ModFeatures() {
    }

    public static void register(IEventBus modBus) {
        FEATURES.register(modBus);
    }
}
