package com.teldavo.cultivation;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.config.ModClientConfig;
import com.teldavo.cultivation.registry.ModSounds;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.slf4j.Logger;

/**
 * The mod's entry point: creates and registers the deferred registers, the network channel, the
 * configs and the event handlers that are not found by their @Mod.EventBusSubscriber.
 */
@Mod(TeldavoCultivationMod.MODID)
public final class TeldavoCultivationMod {
    public static final String MODID = "teldavo_cultivation";
    public static final Logger LOGGER = LogUtils.getLogger();

    public TeldavoCultivationMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModSounds.register(modBus);
        com.teldavo.cultivation.registry.ModBlocks.register(modBus);
        com.teldavo.cultivation.registry.ModItems.register(modBus);
        com.teldavo.cultivation.registry.ModEffects.register(modBus);
        com.teldavo.cultivation.registry.ModParticles.register(modBus);
        com.teldavo.cultivation.registry.ModMenuTypes.register(modBus);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ModClientConfig.SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, com.teldavo.cultivation.config.ModCommonConfig.SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, com.teldavo.cultivation.cultivation.world.WorldRealmConfig.SPEC, MODID + "-world.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, com.teldavo.cultivation.technology.TechConfig.SPEC);
        com.teldavo.cultivation.tianji.TianjiContent.bootstrap();
        com.teldavo.cultivation.manifestation.ManifestationContent.init();
        com.teldavo.cultivation.qingyuan.QingyuanContent.init();
        com.teldavo.cultivation.siege.SiegeContent.init();
        com.teldavo.cultivation.technology.TechContent.init();
        com.teldavo.cultivation.tianku.TiankuContent.init();
        com.teldavo.cultivation.realmgate.RealmGateContent.init();
        com.teldavo.cultivation.item.armor.XuanrongArmorItem.init();
        com.teldavo.cultivation.registry.ModRecipes.register(modBus);
        com.teldavo.cultivation.registry.ModFeatures.register(modBus);
        com.teldavo.cultivation.registry.QingqiuItems.register(modBus);
        com.teldavo.cultivation.registry.ModEntities.register(modBus);
        com.teldavo.cultivation.registry.ModBlockEntities.register(modBus);
        com.teldavo.cultivation.registry.ModCreativeTabs.register(modBus);
        com.teldavo.cultivation.registry.ModStructures.register(modBus);
        com.teldavo.cultivation.registry.ModStructurePieces.register(modBus);
        com.teldavo.cultivation.registry.TowerContent.register(modBus);
        com.teldavo.cultivation.cultivation.refining.RefinementEnchantments.register(modBus);
        com.teldavo.cultivation.worldgen.lingjie.LingjieContent.register(modBus);
        com.teldavo.cultivation.worldgen.lingjie.LingjieHerbEffects.REG.register(modBus);
        com.teldavo.cultivation.worldgen.mojie.MojieContent.register(modBus);
        com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource.REGISTER.register(modBus);
        com.teldavo.cultivation.manifestation.SecretBiomeSource.REGISTER.register(modBus);
        com.teldavo.cultivation.manifestation.SecretChunkGenerator.REGISTER.register(modBus);
        com.teldavo.cultivation.network.ModNetwork.register();
        LOGGER.info("{} constructed", MODID);
    }
}
