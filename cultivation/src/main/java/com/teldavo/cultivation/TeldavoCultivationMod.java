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
        com.teldavo.cultivation.registry.ModLootModifiers.register(modBus);
        com.teldavo.cultivation.registry.ModFeatures.register(modBus);
        com.teldavo.cultivation.registry.QingqiuItems.register(modBus);
        com.teldavo.cultivation.registry.ModEntities.register(modBus);
        com.teldavo.cultivation.registry.ModBlockEntities.register(modBus);
        com.teldavo.cultivation.registry.ModCreativeTabs.register(modBus);
        com.teldavo.cultivation.registry.ModStructures.register(modBus);
        com.teldavo.cultivation.registry.ModStructurePieces.register(modBus);
        com.teldavo.cultivation.registry.ModSectOreWorldgen.register(modBus);
        com.teldavo.cultivation.registry.TowerContent.register(modBus);
        com.teldavo.cultivation.cultivation.refining.RefinementEnchantments.register(modBus);
        com.teldavo.cultivation.worldgen.lingjie.LingjieContent.register(modBus);
        com.teldavo.cultivation.worldgen.lingjie.LingjieHerbEffects.REG.register(modBus);
        com.teldavo.cultivation.worldgen.mojie.MojieContent.register(modBus);
        com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource.REGISTER.register(modBus);
        com.teldavo.cultivation.manifestation.SecretBiomeSource.REGISTER.register(modBus);
        com.teldavo.cultivation.manifestation.SecretChunkGenerator.REGISTER.register(modBus);
        com.teldavo.cultivation.network.ModNetwork.register();
        // Max health, attack damage and follow range may grow past the vanilla ceilings.
        com.teldavo.cultivation.util.AttributeLimitLifter.lift();
        // The mod's persistent chunk tickets are dropped as each level loads; live controllers take them again.
        net.minecraftforge.common.world.ForgeChunkManager.setForcedChunkLoadingValidationCallback(MODID,
                com.teldavo.cultivation.util.PersistentChunkTicketBootPolicy::dropAll);
        // The maid cultivation hooks that the Touhou Little Maid bridge calls (idle while no maid provider is installed).
        com.teldavo.cultivation.compat.maid.MaidCultivationService.install();
        // The talisman runtime makes its flying and stuck talismans through these factories.
        com.teldavo.cultivation.talisman.TalismanRuntimeHooks.installProjectileFactory(
                level -> com.teldavo.cultivation.registry.ModEntities.TALISMAN_PROJECTILE.get().m_20615_(level));
        com.teldavo.cultivation.talisman.TalismanRuntimeHooks.installAttachmentFactory(
                level -> com.teldavo.cultivation.registry.ModEntities.TALISMAN_ATTACHMENT.get().m_20615_(level));
        // Handler classes of the parts that carry no @Mod.EventBusSubscriber: their static handlers join the game bus here.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(com.teldavo.cultivation.tianji.TianjiEvents.class);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(com.teldavo.cultivation.worldgen.lingjie.LingjieHerbEffects.class);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(com.teldavo.cultivation.worldgen.lingjie.LingjiePopulation.class);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(com.teldavo.cultivation.worldgen.lingjie.LingjieVolcanicRules.class);
        modBus.addListener(TeldavoCultivationMod::onEntityAttributes);
        modBus.addListener(TeldavoCultivationMod::onCommonSetup);
        LOGGER.info("{} constructed", MODID);
    }

    /** Each living entity type of the mod gets the attribute set its class builds. */
    private static void onEntityAttributes(net.minecraftforge.event.entity.EntityAttributeCreationEvent event) {
        event.put(com.teldavo.cultivation.registry.ModEntities.GOLDEN_CORE_TRIAL_BOSS.get(), com.teldavo.cultivation.entity.GoldenCoreTrialBossEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.VOID_TRIAL_SHADOW.get(), com.teldavo.cultivation.entity.VoidTrialShadowEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.WOODEN_GUARDIAN.get(), com.teldavo.cultivation.entity.WoodenGuardianEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.BAISHE.get(), com.teldavo.cultivation.entity.BaisheEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.HUANGSHULANG.get(), com.teldavo.cultivation.entity.HuangshulangEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.JIANGSHI.get(), com.teldavo.cultivation.entity.JiangshiEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.JIAOREN.get(), com.teldavo.cultivation.entity.JiaorenEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.JINYU_XUANHUANG.get(), com.teldavo.cultivation.entity.JinyuXuanhuangEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.MAOYAO.get(), com.teldavo.cultivation.entity.MaoyaoEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.MOWU.get(), com.teldavo.cultivation.entity.MowuEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.QINGLONG.get(), com.teldavo.cultivation.entity.QinglongEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.QINGQIU_FOX.get(), com.teldavo.cultivation.entity.QingqiuFoxEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.QINGXIAO_YULIN.get(), com.teldavo.cultivation.entity.QingxiaoYulinEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.SHIYUAN_GUYAN.get(), com.teldavo.cultivation.entity.ShiyuanGuyanEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.SHUANGYA_XUELANG.get(), com.teldavo.cultivation.entity.ShuangyaXuelangEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.TAIBEI_LINGHE.get(), com.teldavo.cultivation.entity.TaibeiLingheEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.TAOTIE.get(), com.teldavo.cultivation.entity.TaotieEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.XUAN_GUI.get(), com.teldavo.cultivation.entity.XuanGuiEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.XUANTING_SUANNI.get(), com.teldavo.cultivation.entity.XuantingSuanniEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.XUANYUAN_LONGGUI.get(), com.teldavo.cultivation.entity.XuanyuanLongguiEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.XIANJIN_BINGYONG.get(), com.teldavo.cultivation.entity.summon.BingyongEntity.attributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.XIANJIN_BINGYONG_WINGED.get(), com.teldavo.cultivation.entity.summon.BingyongEntity.attributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.TRAINING_DUMMY.get(), com.teldavo.cultivation.training.TrainingDummyEntity.attributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.WANDERING_CULTIVATOR.get(), com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity.createAttributes().m_22265_());
        // Meng Po, Moyuan and Bai Suzhen are wandering cultivators with a role and build no set of their own; the
        // retired soul reaper (kept so old saves load) has a plain mob's set.
        event.put(com.teldavo.cultivation.registry.ModEntities.MENG_PO.get(), com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.MOYUAN.get(), com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.BAI_SUZHEN.get(), com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity.createAttributes().m_22265_());
        event.put(com.teldavo.cultivation.registry.ModEntities.SOUL_REAPER.get(), net.minecraft.world.entity.Mob.m_21552_().m_22265_());
    }

    /** The death drops the game is about to spawn, each with its dead body (weakly held: a drop never spawned is let go). */
    private static final java.util.Map<net.minecraft.world.entity.item.ItemEntity, net.minecraft.world.entity.LivingEntity> DEATH_DROPS =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** Each drop a death leaves is remembered with its body until the game spawns it. */
    private static void onDeathDrops(net.minecraftforge.event.entity.living.LivingDropsEvent event) {
        for (net.minecraft.world.entity.item.ItemEntity drop : event.getDrops()) DEATH_DROPS.put(drop, event.getEntity());
    }

    /** A corpse-leaving beast's death drop is kept on its body for its corpse instead of joining the level. */
    private static void onDeathDropSpawn(net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.world.entity.item.ItemEntity drop)) return;
        net.minecraft.world.entity.LivingEntity body = DEATH_DROPS.remove(drop);
        if (body == null) return;
        java.util.function.Consumer<net.minecraft.world.entity.item.ItemEntity> ground = item -> { };
        java.util.function.Consumer<net.minecraft.world.entity.item.ItemEntity> destination =
                com.teldavo.cultivation.event.BeastCorpseHandler.deathDropDestination(body, ground);
        if (destination == ground) return;
        destination.accept(drop);
        event.setCanceled(true);
    }

    /**
     * The beasts' natural spawn rules join the spawn placements once their types exist. Xuan Gui's
     * placement is the one its game test names; the rest are chosen: in water for the Jiaoren (its rule
     * needs a water column), on the ground for the others, each read from the surface without leaves.
     */
    private static void onCommonSetup(net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent event) {
        // The death drops are read once every drop listener subscribed at construction has added its own (this one joins
        // the game bus last), and each goes where BeastCorpseHandler sends it as the game spawns it.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.LOWEST, false,
                net.minecraftforge.event.entity.living.LivingDropsEvent.class, TeldavoCultivationMod::onDeathDrops);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.LOWEST, false,
                net.minecraftforge.event.entity.EntityJoinLevelEvent.class, TeldavoCultivationMod::onDeathDropSpawn);
        event.enqueueWork(() -> {
            net.minecraft.world.entity.SpawnPlacements.Type ground = net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND;
            net.minecraft.world.level.levelgen.Heightmap.Types surface = net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
            net.minecraft.world.entity.SpawnPlacements.m_21754_(com.teldavo.cultivation.registry.ModEntities.XUAN_GUI.get(), ground, surface, com.teldavo.cultivation.entity.XuanGuiEntity::checkXuanGuiSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(com.teldavo.cultivation.registry.ModEntities.SHUANGYA_XUELANG.get(), ground, surface, com.teldavo.cultivation.entity.ShuangyaXuelangEntity::checkShuangyaXuelangSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(com.teldavo.cultivation.registry.ModEntities.TAIBEI_LINGHE.get(), ground, surface, com.teldavo.cultivation.entity.TaibeiLingheEntity::checkTaibeiLingheSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(com.teldavo.cultivation.registry.ModEntities.XUANTING_SUANNI.get(), ground, surface, com.teldavo.cultivation.entity.XuantingSuanniEntity::checkXuantingSuanniSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(com.teldavo.cultivation.registry.ModEntities.JINYU_XUANHUANG.get(), ground, surface, com.teldavo.cultivation.entity.JinyuXuanhuangSpawnRules::check);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(com.teldavo.cultivation.registry.ModEntities.QINGXIAO_YULIN.get(), ground, surface, com.teldavo.cultivation.entity.QingxiaoYulinSpawnRules::check);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(com.teldavo.cultivation.registry.ModEntities.XUANYUAN_LONGGUI.get(), ground, surface, com.teldavo.cultivation.entity.XuanyuanLongguiSpawnRules::check);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(com.teldavo.cultivation.registry.ModEntities.BAISHE.get(), ground, surface, com.teldavo.cultivation.entity.BaisheEcology::placement);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(com.teldavo.cultivation.registry.ModEntities.JIAOREN.get(), net.minecraft.world.entity.SpawnPlacements.Type.IN_WATER, surface, com.teldavo.cultivation.entity.JiaorenSpawnRules::check);
        });
    }
}
