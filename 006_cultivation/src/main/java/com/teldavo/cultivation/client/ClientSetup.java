/*
 * Wires the mod's client-only rendering and interface pieces into Forge's mod event bus, where
 * each static handler answers one registration event by binding registry objects to the visuals
 * that draw them. Geometry flows in a fixed order: layer definitions registered first are baked
 * into the entity model set, and the renderers and layers set up afterwards read them back by
 * location. Reload listeners and onAddLayers refresh static caches held by other classes whenever
 * resources reload. onClientSetup defers menu-screen pairings, the sect token's model property and
 * block render layers to the main thread, and the last two handlers attach item decorations and
 * HUD overlays.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.dragonplayer.QinglongEffects;
import com.teldavo.cultivation.client.dragonplayer.QinglongHumanPose;
import com.teldavo.cultivation.client.model.BaisheGeometry;
import com.teldavo.cultivation.client.model.BaisheLamiaGeometry;
import com.teldavo.cultivation.client.model.BaisheLamiaModel;
import com.teldavo.cultivation.client.model.BaishePlayerModel;
import com.teldavo.cultivation.client.model.BeastFormModels;
import com.teldavo.cultivation.client.model.CanglanTorrentEffectModel;
import com.teldavo.cultivation.client.model.CultivatorModelLayers;
import com.teldavo.cultivation.client.model.FireFeatherModel;
import com.teldavo.cultivation.client.model.HuangshulangLayer;
import com.teldavo.cultivation.client.model.HuangshulangModel;
import com.teldavo.cultivation.client.model.JadeLanceModel;
import com.teldavo.cultivation.client.model.JiaoPearlModel;
import com.teldavo.cultivation.client.model.JiaorenFemaleModel;
import com.teldavo.cultivation.client.model.JiaorenMaleModel;
import com.teldavo.cultivation.client.model.JinyuXuanhuangModel;
import com.teldavo.cultivation.client.model.MengPoModel;
import com.teldavo.cultivation.client.model.MoontideVeilEffectModel;
import com.teldavo.cultivation.client.model.MossSeedModel;
import com.teldavo.cultivation.client.model.MountainSealEffectModel;
import com.teldavo.cultivation.client.model.QingxiaoYulinHaloEffectModel;
import com.teldavo.cultivation.client.model.QingxiaoYulinHowlEffectModel;
import com.teldavo.cultivation.client.model.QingxiaoYulinModel;
import com.teldavo.cultivation.client.model.QingxiaoYulinQuakeEffectModel;
import com.teldavo.cultivation.client.model.SetArmorModel;
import com.teldavo.cultivation.client.model.ShuangyaXuelangModel;
import com.teldavo.cultivation.client.model.TaibeiLingheModel;
import com.teldavo.cultivation.client.model.TaotieGreatWallLayer;
import com.teldavo.cultivation.client.model.TaotieModel;
import com.teldavo.cultivation.client.model.TaotieQueenLayer;
import com.teldavo.cultivation.client.model.TidalBurstEffectModel;
import com.teldavo.cultivation.client.model.WoodenGuardianModel;
import com.teldavo.cultivation.client.model.XuanGuiModel;
import com.teldavo.cultivation.client.model.XuanrongModel;
import com.teldavo.cultivation.client.model.XuantingSuanniModel;
import com.teldavo.cultivation.client.model.XuanyuanLongguiModel;
import com.teldavo.cultivation.client.model.bingyong.BingyongLayers;
import com.teldavo.cultivation.client.model.feature.BloodlineFeatureLayer;
import com.teldavo.cultivation.client.model.feature.BloodlineFeatureModels;
import com.teldavo.cultivation.client.model.feature.NatalSwordPortraitLayer;
import com.teldavo.cultivation.client.model.maoyao.LingyuMaoyaoBabyLayer;
import com.teldavo.cultivation.client.model.maoyao.LingyuMaoyaoLayer;
import com.teldavo.cultivation.client.model.maoyao.LingyuMaoyaoModel;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuLayers;
import com.teldavo.cultivation.client.model.shiyuan.ShiyuanLayer;
import com.teldavo.cultivation.client.model.shiyuan.ShiyuanModel;
import com.teldavo.cultivation.client.particle.AmbientQiParticle;
import com.teldavo.cultivation.client.particle.BloodDropParticle;
import com.teldavo.cultivation.client.particle.BreakthroughParticle;
import com.teldavo.cultivation.client.particle.QiAbsorbParticle;
import com.teldavo.cultivation.client.particle.SmallHeartParticle;
import com.teldavo.cultivation.client.particle.WaveFoamFleckParticle;
import com.teldavo.cultivation.client.particle.WaveMistParticle;
import com.teldavo.cultivation.client.renderer.BaisheHalfLayer;
import com.teldavo.cultivation.client.renderer.BaisheRenderer;
import com.teldavo.cultivation.client.renderer.BindingRopeRenderer;
import com.teldavo.cultivation.client.renderer.BingyongItemRenderer;
import com.teldavo.cultivation.client.renderer.BingyongRenderer;
import com.teldavo.cultivation.client.renderer.BloodDomainRenderer;
import com.teldavo.cultivation.client.renderer.BloodSpikeRenderer;
import com.teldavo.cultivation.client.renderer.BuddhaFireLotusRenderer;
import com.teldavo.cultivation.client.renderer.CanglanTorrentEffectRenderer;
import com.teldavo.cultivation.client.renderer.CorpseRenderer;
import com.teldavo.cultivation.client.renderer.FengRenShuBladeRenderer;
import com.teldavo.cultivation.client.renderer.FireFeatherRenderer;
import com.teldavo.cultivation.client.renderer.FireLotusShieldRenderer;
import com.teldavo.cultivation.client.renderer.FivePeaksSealRenderer;
import com.teldavo.cultivation.client.renderer.FrostMirrorArmorLayer;
import com.teldavo.cultivation.client.renderer.FrostMirrorShardRenderer;
import com.teldavo.cultivation.client.renderer.GlacialWallSegmentRenderer;
import com.teldavo.cultivation.client.renderer.GoldenCoreTrialBossRenderer;
import com.teldavo.cultivation.client.renderer.GreatFireballRenderer;
import com.teldavo.cultivation.client.renderer.HeavenPiercingConeRenderer;
import com.teldavo.cultivation.client.renderer.HeavenRefiningBloodArtifactRenderer;
import com.teldavo.cultivation.client.renderer.HeavenRefiningBloodFormationRenderer;
import com.teldavo.cultivation.client.renderer.HuangshulangRenderer;
import com.teldavo.cultivation.client.renderer.IceShellRenderer;
import com.teldavo.cultivation.client.renderer.IceSwordProjectileRenderer;
import com.teldavo.cultivation.client.renderer.ImmortalBoneRenderer;
import com.teldavo.cultivation.client.renderer.InkSealRenderer;
import com.teldavo.cultivation.client.renderer.JadeLanceRenderer;
import com.teldavo.cultivation.client.renderer.JiangshiCoffinRenderer;
import com.teldavo.cultivation.client.renderer.JiangshiRenderer;
import com.teldavo.cultivation.client.renderer.JiaoPearlRenderer;
import com.teldavo.cultivation.client.renderer.JiaorenRenderer;
import com.teldavo.cultivation.client.renderer.JinyuXuanhuangRenderer;
import com.teldavo.cultivation.client.renderer.LiFireOrbRenderer;
import com.teldavo.cultivation.client.renderer.MagneticReversalFieldRenderer;
import com.teldavo.cultivation.client.renderer.MaoyaoGhostfireRenderer;
import com.teldavo.cultivation.client.renderer.MaoyaoRenderer;
import com.teldavo.cultivation.client.renderer.MengPoPowerRenderer;
import com.teldavo.cultivation.client.renderer.MengPoRenderer;
import com.teldavo.cultivation.client.renderer.MeteorRenderer;
import com.teldavo.cultivation.client.renderer.MirrorWaterCloneRenderer;
import com.teldavo.cultivation.client.renderer.MoontideVeilEffectRenderer;
import com.teldavo.cultivation.client.renderer.MossSeedRenderer;
import com.teldavo.cultivation.client.renderer.MountainSealEffectRenderer;
import com.teldavo.cultivation.client.renderer.MowuAcidRenderer;
import com.teldavo.cultivation.client.renderer.MowuRenderer;
import com.teldavo.cultivation.client.renderer.MoyuanCastRenderer;
import com.teldavo.cultivation.client.renderer.MoyuanRenderer;
import com.teldavo.cultivation.client.renderer.MoyuanSkinHandsLayer;
import com.teldavo.cultivation.client.renderer.NatalSwordEntityRenderer;
import com.teldavo.cultivation.client.renderer.NetherRiftRenderer;
import com.teldavo.cultivation.client.renderer.NoopEntityRenderer;
import com.teldavo.cultivation.client.renderer.PalmThunderOrbRenderer;
import com.teldavo.cultivation.client.renderer.ParasiteSpiritSeedRenderer;
import com.teldavo.cultivation.client.renderer.PeachSwordImbueLayer;
import com.teldavo.cultivation.client.renderer.PermafrostDomainRenderer;
import com.teldavo.cultivation.client.renderer.QiOrbRenderer;
import com.teldavo.cultivation.client.renderer.QinglongRenderer;
import com.teldavo.cultivation.client.renderer.QingqiuBannerRenderer;
import com.teldavo.cultivation.client.renderer.QingqiuFoxRenderer;
import com.teldavo.cultivation.client.renderer.QingqiuFoxfireRenderer;
import com.teldavo.cultivation.client.renderer.QingqiuSpecialNpcModels;
import com.teldavo.cultivation.client.renderer.QingqiuTailItemRenderer;
import com.teldavo.cultivation.client.renderer.QingxiaoYulinArtEffectRenderer;
import com.teldavo.cultivation.client.renderer.QingxiaoYulinRenderer;
import com.teldavo.cultivation.client.renderer.RuneThunderTrapRenderer;
import com.teldavo.cultivation.client.renderer.SectMiningMarkerRenderer;
import com.teldavo.cultivation.client.renderer.SectTaskBoardRenderer;
import com.teldavo.cultivation.client.renderer.ShiyuanArtRenderer;
import com.teldavo.cultivation.client.renderer.ShiyuanRenderer;
import com.teldavo.cultivation.client.renderer.ShockwaveRenderer;
import com.teldavo.cultivation.client.renderer.ShuangyaXuelangRenderer;
import com.teldavo.cultivation.client.renderer.SkySplittingSwordAuraRenderer;
import com.teldavo.cultivation.client.renderer.SkyTrailRenderer;
import com.teldavo.cultivation.client.renderer.SoulReaperRenderer;
import com.teldavo.cultivation.client.renderer.SpellReflectionFieldRenderer;
import com.teldavo.cultivation.client.renderer.SpiritAltarRenderer;
import com.teldavo.cultivation.client.renderer.StoneBulletRenderer;
import com.teldavo.cultivation.client.renderer.StorageCoreRenderer;
import com.teldavo.cultivation.client.renderer.SurgingWaveProjectileRenderer;
import com.teldavo.cultivation.client.renderer.SwordAuraRenderer;
import com.teldavo.cultivation.client.renderer.SwordProjectileRenderer;
import com.teldavo.cultivation.client.renderer.TaibeiLingheRenderer;
import com.teldavo.cultivation.client.renderer.TalismanAttachmentRenderer;
import com.teldavo.cultivation.client.renderer.TalismanProjectileRenderer;
import com.teldavo.cultivation.client.renderer.TaotieRenderer;
import com.teldavo.cultivation.client.renderer.TidalBurstEffectRenderer;
import com.teldavo.cultivation.client.renderer.TradingStallRenderer;
import com.teldavo.cultivation.client.renderer.TransportPortalRenderer;
import com.teldavo.cultivation.client.renderer.VerdantBindRenderer;
import com.teldavo.cultivation.client.renderer.VoidTrialShadowRenderer;
import com.teldavo.cultivation.client.renderer.WanderingCultivatorRenderer;
import com.teldavo.cultivation.client.renderer.WoodenGuardianRenderer;
import com.teldavo.cultivation.client.renderer.XuanGuiRenderer;
import com.teldavo.cultivation.client.renderer.XuantingSuanniRenderer;
import com.teldavo.cultivation.client.renderer.XuanyuanLongguiRenderer;
import com.teldavo.cultivation.client.renderer.YuJianSwordRenderer;
import com.teldavo.cultivation.client.renderer.ZhenYueJinZhangRenderer;
import com.teldavo.cultivation.client.screen.AlchemyScreen;
import com.teldavo.cultivation.client.screen.CorpseLootScreen;
import com.teldavo.cultivation.client.screen.CultivationEquipScreen;
import com.teldavo.cultivation.client.screen.FormationScreen;
import com.teldavo.cultivation.client.screen.PalmAbodeInputScreen;
import com.teldavo.cultivation.client.screen.RefiningScreen;
import com.teldavo.cultivation.client.screen.SectShopScreen;
import com.teldavo.cultivation.client.screen.StorageBagScreen;
import com.teldavo.cultivation.client.screen.StorageNetworkScreen;
import com.teldavo.cultivation.client.screen.TalismanDrawingScreen;
import com.teldavo.cultivation.client.screen.TianjiSteleRenderer;
import com.teldavo.cultivation.client.screen.TradingStallScreen;
import com.teldavo.cultivation.client.screen.TreasuryScreen;
import com.teldavo.cultivation.client.screen.WanderingCultivatorScreen;
import com.teldavo.cultivation.cultivation.sect.SectOfficeToken275;
import com.teldavo.cultivation.inventory.AlchemyMenu;
import com.teldavo.cultivation.inventory.CorpseLootMenu;
import com.teldavo.cultivation.inventory.CultivationEquipMenu;
import com.teldavo.cultivation.inventory.FormationMenu;
import com.teldavo.cultivation.inventory.FortuneAstrolabeMenu;
import com.teldavo.cultivation.inventory.PalmAbodeMenu;
import com.teldavo.cultivation.inventory.RefiningMenu;
import com.teldavo.cultivation.inventory.SectShopMenu;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.inventory.TreasuryMenu;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.item.armor.SetArmorVisualSpec;
import com.teldavo.cultivation.item.armor.XuanrongArmorItem;
import com.teldavo.cultivation.item.weapon.StormImbuableSword;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.registry.ModMenuTypes;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.tianji.TianjiContent;
import com.teldavo.cultivation.tianku.BannerNatalLayer;
import com.teldavo.cultivation.trading.TradingStallMenu;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {
    /**
     * The constructor is private, so no instance can be created outside the class; every handler
     * is static and reached only through the event bus.
     */
    private ClientSetup() {
    }

    /**
     * Both listeners are run by the client resource manager on every resource reload, including
     * the first load at startup, so the static state refreshed inside them follows resource pack
     * changes without a restart.
     */
    @SubscribeEvent
    public static void onRegisterClientReloadListeners(final RegisterClientReloadListenersEvent event) {
        // The cast gives the lambda ResourceManagerReloadListener as its target type; its single
        // method receives the resource manager, which this lambda ignores, and its calls run top
        // to bottom within the one listener.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> {
            QinglongEffects.reload();
            QinglongHumanPose.reload();
        });
        // A second listener registered independently of the first; the resource manager calls each
        // on reload, and within this one the four refresh calls run in written order.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> {
            HeartDemonVisualResolver.clearCaches();
            ConstructionPreviewMesh.reload();
            BloodShadowDashScreenEffects.onResourceReload();
            MoyuanDomainScreen.reload();
        });
    }

    /**
     * Binds each effects key from ModDimensions to a special-effects instance; a dimension type
     * whose effects field names one of these keys gets that handling on the client, and a key left
     * unregistered falls back to the overworld effects.
     */
    @SubscribeEvent
    public static void onRegisterDimensionSpecialEffects(final RegisterDimensionSpecialEffectsEvent event) {
        // One instance is created per key here and kept for every level that uses that dimension
        // type, so these objects should not hold per-level state.
        event.register(ModDimensions.MOJIE_EFFECTS, new MojieSpecialEffects());
        event.register(ModDimensions.INNER_WORLD_EFFECTS, new InnerWorldSpecialEffects());
        event.register(ModDimensions.SMALL_DONGTIAN_EFFECTS, new DongtianSpecialEffects());
    }

    /**
     * Supplies geometry for each model layer location before models are baked; baking a location
     * that was never registered here fails at lookup, so every new model key needs an entry in
     * this method. Helper calls such as CultivatorModelLayers.register, BingyongLayers.register
     * and QingqiuLayers.register add their own groups of locations to the same event.
     */
    @SubscribeEvent
    public static void onRegisterLayerDefinitions(final EntityRenderersEvent.RegisterLayerDefinitions event) {
        CultivatorModelLayers.register(event);
        event.registerLayerDefinition(MengPoModel.LAYER_LOCATION, MengPoModel::createBodyLayer);
        BingyongLayers.register(event);
        QingqiuLayers.register(event);
        // For Huangshulang the location key is taken from the model class while the geometry
        // supplier comes from the separate HuangshulangLayer class; Shiyuan, Taotie and Maoyao
        // below follow the same split.
        event.registerLayerDefinition(HuangshulangModel.LAYER_LOCATION, HuangshulangLayer::create);
        // BaishePlayerModel and BaisheLamiaModel expose their key as LAYER rather than
        // LAYER_LOCATION, and their geometry comes from the Baishe geometry classes instead of the
        // model classes.
        event.registerLayerDefinition(BaishePlayerModel.LAYER, BaisheGeometry::createBodyLayer);
        event.registerLayerDefinition(BaisheLamiaModel.LAYER, BaisheLamiaGeometry::createBodyLayer);
        event.registerLayerDefinition(ShiyuanModel.LAYER_LOCATION, ShiyuanLayer::create);
        // Registers one location per armor piece. The enhanced-for variable is a fresh effectively
        // final value on each pass, so each supplier captures its own id: for
        // "xuanrong_chestplate" the key is XuanrongArmorItem.layer("xuanrong_chestplate") and
        // baking it calls XuanrongModel.create("xuanrong_chestplate"). Another piece is added by
        // adding its id to this array.
        for (String id : new String[]{"xuanrong_helmet", "xuanrong_chestplate", "xuanrong_leggings", "xuanrong_boots"}) {
            event.registerLayerDefinition(XuanrongArmorItem.layer(id), () -> XuanrongModel.create(id));
        }
        // TaotieModel carries two keys, LAYER and KING_LAYER, each paired with a different
        // geometry class, so the two variants bake from independent definitions.
        event.registerLayerDefinition(TaotieModel.LAYER, TaotieGreatWallLayer::create);
        event.registerLayerDefinition(TaotieModel.KING_LAYER, TaotieQueenLayer::create);
        // Adult and baby Maoyao use distinct locations on LingyuMaoyaoModel with their own
        // geometry, so changing one does not alter the other.
        event.registerLayerDefinition(LingyuMaoyaoModel.LAYER_LOCATION, LingyuMaoyaoLayer::create);
        event.registerLayerDefinition(LingyuMaoyaoModel.BABY_LAYER, LingyuMaoyaoBabyLayer::create);
        event.registerLayerDefinition(WoodenGuardianModel.LAYER_LOCATION, WoodenGuardianModel::createBodyLayer);
        event.registerLayerDefinition(XuanGuiModel.LAYER_LOCATION, XuanGuiModel::createBodyLayer);
        event.registerLayerDefinition(ShuangyaXuelangModel.LAYER_LOCATION, ShuangyaXuelangModel::createBodyLayer);
        event.registerLayerDefinition(TaibeiLingheModel.LAYER_LOCATION, TaibeiLingheModel::createBodyLayer);
        event.registerLayerDefinition(MossSeedModel.LAYER_LOCATION, MossSeedModel::createBodyLayer);
        event.registerLayerDefinition(JinyuXuanhuangModel.LAYER_LOCATION, JinyuXuanhuangModel::createBodyLayer);
        event.registerLayerDefinition(FireFeatherModel.LAYER_LOCATION, FireFeatherModel::createBodyLayer);
        event.registerLayerDefinition(XuanyuanLongguiModel.LAYER_LOCATION, XuanyuanLongguiModel::createBodyLayer);
        event.registerLayerDefinition(JadeLanceModel.LAYER_LOCATION, JadeLanceModel::createBodyLayer);
        event.registerLayerDefinition(TidalBurstEffectModel.LAYER_LOCATION, TidalBurstEffectModel::createBodyLayer);
        event.registerLayerDefinition(MountainSealEffectModel.LAYER_LOCATION, MountainSealEffectModel::createBodyLayer);
        // 蛟龙族
        event.registerLayerDefinition(JiaorenMaleModel.LAYER_LOCATION, JiaorenMaleModel::createBodyLayer);
        event.registerLayerDefinition(JiaorenFemaleModel.LAYER_LOCATION, JiaorenFemaleModel::createBodyLayer);
        event.registerLayerDefinition(JiaoPearlModel.LAYER_LOCATION, JiaoPearlModel::createBodyLayer);
        event.registerLayerDefinition(QingxiaoYulinModel.LAYER_LOCATION, QingxiaoYulinModel::createBodyLayer);
        // The effect models from here on follow the same key-and-factory pattern; their renderers,
        // along with the tidal burst and mountain seal effect renderers, also receive the baked
        // model set through static hooks called in onAddLayers.
        event.registerLayerDefinition(
                CanglanTorrentEffectModel.LAYER_LOCATION, CanglanTorrentEffectModel::createBodyLayer
        );
        event.registerLayerDefinition(
                MoontideVeilEffectModel.LAYER_LOCATION, MoontideVeilEffectModel::createBodyLayer
        );
        event.registerLayerDefinition(
                QingxiaoYulinHowlEffectModel.LAYER_LOCATION, QingxiaoYulinHowlEffectModel::createBodyLayer
        );
        event.registerLayerDefinition(
                QingxiaoYulinHaloEffectModel.LAYER_LOCATION, QingxiaoYulinHaloEffectModel::createBodyLayer
        );
        event.registerLayerDefinition(
                QingxiaoYulinQuakeEffectModel.LAYER_LOCATION, QingxiaoYulinQuakeEffectModel::createBodyLayer
        );
        event.registerLayerDefinition(XuantingSuanniModel.LAYER_LOCATION, XuantingSuanniModel::createBodyLayer);
        // BloodlineFeatureModels registers its own locations here, and the BloodlineFeatureLayer
        // attached to players and the wandering cultivator in onAddLayers is handed the same baked
        // model set.
        BloodlineFeatureModels.registerLayerDefinitions(event);
        // 套装盔甲：外部模型不注册层定义
        for (SetArmorVisualSpec spec : SetArmorVisualSpec.all()) {
            // The locations registered depend on what SetArmorVisualSpec.all() returns when this
            // event fires; any spec skipped here has no geometry supplied for
            // SetArmorModel.layerLocation(spec), so baking that location would fail lookup.
            if (spec.isExternalModel()) {
                continue;
            }
            // Each remaining spec gets one location and a supplier that captures that same spec,
            // so the geometry built by SetArmorModel.createBodyLayer always matches the key it is
            // stored under.
            event.registerLayerDefinition(
                    SetArmorModel.layerLocation(spec), () -> SetArmorModel.createBodyLayer(spec)
            );
        }
    }

    /**
     * Maps each entity type and block entity type to a renderer factory. The factories are called
     * with a context each time renderers are built, so constructors can bake the layer locations
     * registered in onRegisterLayerDefinitions. The client cannot render a spawned entity whose
     * type has no factory here.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        // Each .get() on a registry handle runs at event time, after registries are filled;
        // calling it before registration completes would throw instead of returning the type.
        event.registerBlockEntityRenderer(ModBlockEntities.FORTUNE_ASTROLABE.get(), FortuneAstrolabeRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.JIANGSHI_COFFIN.get(), JiangshiCoffinRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SECT_MINING_MARKER.get(), SectMiningMarkerRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SECT_TASK_BOARD.get(), SectTaskBoardRenderer::new);
        // The stele's block entity type comes from TianjiContent rather than ModBlockEntities, and
        // its renderer class sits in the screen package.
        event.registerBlockEntityRenderer(TianjiContent.STELE_ENTITY.get(), TianjiSteleRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.BONE_REMAINS.get(), ImmortalBoneRenderer::new);
        event.registerEntityRenderer(ModEntities.ZHEN_YUE_JIN_ZHANG.get(), ZhenYueJinZhangRenderer::new);
        event.registerEntityRenderer(ModEntities.FIRE_LOTUS_SHIELD.get(), FireLotusShieldRenderer::new);
        event.registerEntityRenderer(ModEntities.INK_SEAL.get(), InkSealRenderer::new);
        event.registerEntityRenderer(ModEntities.YU_JIAN_SWORD.get(), YuJianSwordRenderer::new);
        event.registerEntityRenderer(ModEntities.NATAL_SWORD.get(), NatalSwordEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.FENG_REN_SHU_BLADE.get(), FengRenShuBladeRenderer::new);
        event.registerEntityRenderer(ModEntities.QI_ORB.get(), QiOrbRenderer::new);
        // Many types below share NoopEntityRenderer::new; the factory is still called once per
        // type, so each type gets its own renderer instance even though the class is the same.
        event.registerEntityRenderer(ModEntities.SEAT.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.TALISMAN_PROJECTILE.get(), TalismanProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.TALISMAN_ATTACHMENT.get(), TalismanAttachmentRenderer::new);
        // Vanilla ThrownItemRenderer draws the item the entity supplies, so the entity class must
        // provide one; the fireball is drawn at scale 3.0 with the full-bright flag set, while
        // KUNLUN_SACRED_TREE_SEED below uses scale 1.0 with the same flag.
        event.registerEntityRenderer(ModEntities.TELDAVO_FIREBALL.get(), ctx -> new ThrownItemRenderer<>(ctx, 3.0F, true));
        event.registerEntityRenderer(ModEntities.GREAT_FIREBALL.get(), GreatFireballRenderer::new);
        event.registerEntityRenderer(ModEntities.SWORD_PROJECTILE.get(), SwordProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.STONE_BULLET.get(), StoneBulletRenderer::new);
        event.registerEntityRenderer(ModEntities.ICE_SWORD_PROJECTILE.get(), IceSwordProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.SURGING_WAVE_PROJECTILE.get(), SurgingWaveProjectileRenderer::new);
        event.registerEntityRenderer(ModEntities.VERDANT_BIND.get(), VerdantBindRenderer::new);
        event.registerEntityRenderer(ModEntities.BINDING_ROPE.get(), BindingRopeRenderer::new);
        event.registerEntityRenderer(ModEntities.LI_FIRE_ORB.get(), LiFireOrbRenderer::new);
        event.registerEntityRenderer(ModEntities.PARASITE_SPIRIT_SEED.get(), ParasiteSpiritSeedRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIRIT_ALTAR.get(), SpiritAltarRenderer::new);
        event.registerEntityRenderer(ModEntities.PERMAFROST_DOMAIN.get(), PermafrostDomainRenderer::new);
        event.registerEntityRenderer(ModEntities.NINE_HEAVENS_THUNDER_PRISON.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.NINE_HEAVENS_THUNDER_STRIKE.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.TIDE_OF_RENEWAL.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.FIVE_PEAKS_SEAL.get(), FivePeaksSealRenderer::new);
        event.registerEntityRenderer(ModEntities.KUNLUN_SACRED_TREE.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.KUNLUN_SACRED_TREE_SEED.get(), ctx -> new ThrownItemRenderer<>(ctx, 1.0F, true));
        event.registerEntityRenderer(ModEntities.GLACIER_BURIAL.get(), NoopEntityRenderer::new);
        // The blood-themed domain and formation entities map to renderers whose names differ from
        // their entity ids, so SEA_OF_OVERWHELMING_BLOOD is drawn by
        // HeavenRefiningBloodFormationRenderer and MYRIAD_BLOOD_REVERSION by BloodDomainRenderer.
        event.registerEntityRenderer(ModEntities.MYRIAD_BLOOD_REVERSION.get(), BloodDomainRenderer::new);
        event.registerEntityRenderer(ModEntities.SEA_OF_OVERWHELMING_BLOOD.get(), HeavenRefiningBloodFormationRenderer::new);
        event.registerEntityRenderer(ModEntities.HEAVEN_REFINING_BLOOD_ARTIFACT.get(), HeavenRefiningBloodArtifactRenderer::new);
        event.registerEntityRenderer(ModEntities.GOLDEN_CORE_TRIAL_BOSS.get(), GoldenCoreTrialBossRenderer::new);
        event.registerEntityRenderer(ModEntities.VOID_TRIAL_CONTROLLER.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.VOID_TRIAL_SHADOW.get(), VoidTrialShadowRenderer::new);
        event.registerEntityRenderer(ModEntities.RUNE_THUNDER_TRAP.get(), RuneThunderTrapRenderer::new);
        event.registerEntityRenderer(ModEntities.WOODEN_GUARDIAN.get(), WoodenGuardianRenderer::new);
        event.registerEntityRenderer(ModEntities.XUAN_GUI.get(), XuanGuiRenderer::new);
        event.registerEntityRenderer(ModEntities.SHUANGYA_XUELANG.get(), ShuangyaXuelangRenderer::new);
        event.registerEntityRenderer(ModEntities.TAIBEI_LINGHE.get(), TaibeiLingheRenderer::new);
        event.registerEntityRenderer(ModEntities.MOSS_SEED.get(), MossSeedRenderer::new);
        event.registerEntityRenderer(ModEntities.JINYU_XUANHUANG.get(), JinyuXuanhuangRenderer::new);
        event.registerEntityRenderer(ModEntities.FIRE_FEATHER.get(), FireFeatherRenderer::new);
        event.registerEntityRenderer(ModEntities.XUANYUAN_LONGGUI.get(), XuanyuanLongguiRenderer::new);
        event.registerEntityRenderer(ModEntities.JADE_LANCE.get(), JadeLanceRenderer::new);
        // 蛟龙族
        event.registerEntityRenderer(ModEntities.JIAOREN.get(), JiaorenRenderer::new);
        event.registerEntityRenderer(ModEntities.JIAO_PEARL.get(), JiaoPearlRenderer::new);
        // The plain and winged Bingyong types share one renderer class but each gets its own
        // instance; because the factory is identical, any visual difference between them must come
        // from the entity itself.
        event.registerEntityRenderer(ModEntities.XIANJIN_BINGYONG.get(), BingyongRenderer::new);
        event.registerEntityRenderer(ModEntities.XIANJIN_BINGYONG_WINGED.get(), BingyongRenderer::new);
        event.registerEntityRenderer(ModEntities.HUANGSHULANG.get(), HuangshulangRenderer::new);
        event.registerEntityRenderer(ModEntities.MAOYAO_GHOSTFIRE.get(), MaoyaoGhostfireRenderer::new);
        event.registerEntityRenderer(ModEntities.SHIYUAN_ART.get(), ShiyuanArtRenderer::new);
        event.registerEntityRenderer(ModEntities.SHIYUAN_GUYAN.get(), ShiyuanRenderer::new);
        event.registerEntityRenderer(ModEntities.MOWU_ACID.get(), MowuAcidRenderer::new);
        event.registerEntityRenderer(ModEntities.JIANGSHI.get(), JiangshiRenderer::new);
        event.registerEntityRenderer(ModEntities.MOWU.get(), MowuRenderer::new);
        event.registerEntityRenderer(ModEntities.TAOTIE.get(), TaotieRenderer::new);
        event.registerEntityRenderer(ModEntities.QINGLONG.get(), QinglongRenderer::new);
        event.registerEntityRenderer(ModEntities.BAISHE.get(), BaisheRenderer::new);
        // BAI_SUZHEN reuses WanderingCultivatorRenderer; onAddLayers looks this instance up by the
        // BAI_SUZHEN type and gives it only the Baishe half layer, unlike the larger set the
        // wandering cultivator receives.
        event.registerEntityRenderer(ModEntities.BAI_SUZHEN.get(), WanderingCultivatorRenderer::new);
        event.registerEntityRenderer(ModEntities.MAOYAO.get(), MaoyaoRenderer::new);
        event.registerEntityRenderer(ModEntities.QINGQIU_FOX.get(), QingqiuFoxRenderer::new);
        event.registerEntityRenderer(ModEntities.QINGQIU_FOXFIRE.get(), QingqiuFoxfireRenderer::new);
        event.registerEntityRenderer(ModEntities.QINGXIAO_YULIN.get(), QingxiaoYulinRenderer::new);
        event.registerEntityRenderer(ModEntities.XUANTING_SUANNI.get(), XuantingSuanniRenderer::new);
        event.registerEntityRenderer(ModEntities.WATER_PRISON.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.GLACIAL_WALL_SEGMENT.get(), GlacialWallSegmentRenderer::new);
        event.registerEntityRenderer(ModEntities.MAGNETIC_REVERSAL_FIELD.get(), MagneticReversalFieldRenderer::new);
        event.registerEntityRenderer(ModEntities.SPELL_REFLECTION_FIELD.get(), SpellReflectionFieldRenderer::new);
        event.registerEntityRenderer(ModEntities.FLAME_DASH.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.BLOOD_SPIKE.get(), BloodSpikeRenderer::new);
        event.registerEntityRenderer(ModEntities.BLOOD_SHADOW_DASH.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.BLOOD_DEMON_BLADE_ART.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.THUNDER_BLINK_STRIKE.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.BLOOD_FLAME_RAIMENT.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.FROST_MIRROR_ARMOR.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.FROST_MIRROR_SHARD.get(), FrostMirrorShardRenderer::new);
        event.registerEntityRenderer(ModEntities.MIRROR_WATER_CLONE.get(), MirrorWaterCloneRenderer::new);
        event.registerEntityRenderer(ModEntities.HEAVEN_PIERCING_CONE.get(), HeavenPiercingConeRenderer::new);
        event.registerEntityRenderer(ModEntities.BUDDHA_FIRE_LOTUS.get(), BuddhaFireLotusRenderer::new);
        event.registerEntityRenderer(ModEntities.PALM_THUNDER_ORB.get(), PalmThunderOrbRenderer::new);
        event.registerEntityRenderer(ModEntities.METEOR.get(), MeteorRenderer::new);
        event.registerEntityRenderer(ModEntities.MUSHROOM_CLOUD.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.SHOCKWAVE.get(), ShockwaveRenderer::new);
        event.registerEntityRenderer(ModEntities.SWORD_AURA.get(), SwordAuraRenderer::new);
        event.registerEntityRenderer(ModEntities.ICE_SHELL.get(), IceShellRenderer::new);
        event.registerEntityRenderer(ModEntities.SKY_SPLITTING_SWORD_AURA.get(), SkySplittingSwordAuraRenderer::new);
        event.registerEntityRenderer(ModEntities.SKY_TRAIL.get(), SkyTrailRenderer::new);
        // These block entity renderers are registered through the event in the same way as those
        // at the top of the method; their position after the entity entries does not change when
        // they apply.
        event.registerBlockEntityRenderer(ModBlockEntities.QINGQIU_BANNER.get(), QingqiuBannerRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TRADING_STALL.get(), TradingStallRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.STORAGE_CORE.get(), StorageCoreRenderer::new);
        BlockEntityRenderers.m_173590_(ModBlockEntities.TRANSPORT_PORTAL.get(), TransportPortalRenderer::new);
        // WANDERING_CULTIVATOR gets a WanderingCultivatorRenderer instance separate from
        // BAI_SUZHEN's, which is what lets onAddLayers attach different layer sets to the two.
        event.registerEntityRenderer(ModEntities.WANDERING_CULTIVATOR.get(), WanderingCultivatorRenderer::new);
        event.registerEntityRenderer(ModEntities.MOYUAN.get(), MoyuanRenderer::new);
        event.registerEntityRenderer(ModEntities.MOYUAN_CAST.get(), MoyuanCastRenderer::new);
        event.registerEntityRenderer(ModEntities.MENG_PO.get(), MengPoRenderer::new);
        event.registerEntityRenderer(ModEntities.NETHER_RIFT.get(), NetherRiftRenderer::new);
        event.registerEntityRenderer(ModEntities.MENGPO_POWER.get(), MengPoPowerRenderer::new);
        event.registerEntityRenderer(ModEntities.SOUL_REAPER.get(), SoulReaperRenderer::new);
        event.registerEntityRenderer(ModEntities.CORPSE.get(), CorpseRenderer::new);
    }

    /**
     * Runs after renderers are built and the model set is baked, and again each time renderers are
     * rebuilt on resource reload. The renderers are new on each rebuild, so the layers attached
     * below are not stacked twice, while caches and statically held models are refreshed here to
     * match the new model set.
     */
    @SubscribeEvent
    public static void onAddLayers(final EntityRenderersEvent.AddLayers event) {
        // BaisheHalfPose reads the baked model set before any BaisheHalfLayer is constructed below
        // with that same set.
        BaisheHalfPose.reload(event.getEntityModels());
        // 模型重新烘焙后清掉物品渲染器的缓存
        QingqiuTailItemRenderer.invalidate();
        BingyongItemRenderer.invalidate();
        // getSkins yields each player model variant key, such as the default and slim-armed
        // models; looping over all of them keeps every variant's renderer in step, so a layer is
        // never shown for only some players.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            // A key whose renderer is null is skipped rather than failing the whole event.
            if (renderer != null) {
                // Layers are drawn in the order they are attached, so BaisheHalfLayer renders
                // first and NatalSwordPortraitLayer last on each player. Layers that need geometry
                // take the baked model set; the rest take only the renderer.
                renderer.m_115326_(new BaisheHalfLayer<>(renderer, event.getEntityModels()));
                renderer.m_115326_(new BannerNatalLayer<>(renderer));
                renderer.m_115326_(new FrostMirrorArmorLayer<>(renderer));
                renderer.m_115326_(new MoyuanSkinHandsLayer<>(renderer));
                renderer.m_115326_(new PeachSwordImbueLayer<>(renderer));
                renderer.m_115326_(new BloodlineFeatureLayer<>(renderer, event.getEntityModels()));
                // NatalSwordPortraitLayer and BannerNatalLayer are attached only to player
                // renderers, never to the NPC renderers below.
                renderer.m_115326_(new NatalSwordPortraitLayer<>(renderer));
            }
        }
        // getRenderer returns the renderer built for that entity type, typed by this assignment;
        // it is null when no renderer exists for the type, hence the check before attaching
        // layers.
        WanderingCultivatorRenderer npcRenderer = event.getRenderer(ModEntities.WANDERING_CULTIVATOR.get());
        // The NPC receives five of the seven player layers, leaving out BannerNatalLayer and
        // NatalSwordPortraitLayer, in the same relative order as on players.
        if (npcRenderer != null) {
            npcRenderer.m_115326_(new BaisheHalfLayer<>(npcRenderer, event.getEntityModels()));
            npcRenderer.m_115326_(new FrostMirrorArmorLayer<>(npcRenderer));
            npcRenderer.m_115326_(new MoyuanSkinHandsLayer<>(npcRenderer));
            npcRenderer.m_115326_(new PeachSwordImbueLayer<>(npcRenderer));
            npcRenderer.m_115326_(new BloodlineFeatureLayer<>(npcRenderer, event.getEntityModels()));
        }
        WanderingCultivatorRenderer suzhenRenderer = event.getRenderer(ModEntities.BAI_SUZHEN.get());
        if (suzhenRenderer != null) {
            suzhenRenderer.m_115326_(new BaisheHalfLayer<>(suzhenRenderer, event.getEntityModels()));
        }
        // The demon beast form handler receives the model set before the beast-form models for
        // wandering cultivators are baked on the next line.
        DemonBeastFormRenderHandler.onAddLayers(event.getEntityModels());
        // The beast-form models are baked from the new model set and stored through a static
        // setter, so every WanderingCultivatorRenderer instance, Bai Suzhen's included, shares
        // them until the next reload replaces them.
        WanderingCultivatorRenderer.setBeastFormModels(BeastFormModels.bake(event.getEntityModels()));
        QingqiuSpecialNpcModels.reload(event.getEntityModels());
        // Female variants are baked by a separate BeastFormModels call and stored through their
        // own setter; if either setter were skipped on a reload, the renderer would keep models
        // baked from the previous model set.
        WanderingCultivatorRenderer.setBeastFormFemaleModels(BeastFormModels.bakeFemaleVariants(event.getEntityModels()));
        // Each effect renderer gets the fresh model set through a static hook, matching the effect
        // layer locations registered in onRegisterLayerDefinitions.
        TidalBurstEffectRenderer.onAddLayers(event.getEntityModels());
        MountainSealEffectRenderer.onAddLayers(event.getEntityModels());
        CanglanTorrentEffectRenderer.onAddLayers(event.getEntityModels());
        MoontideVeilEffectRenderer.onAddLayers(event.getEntityModels());
        QingxiaoYulinArtEffectRenderer.onAddLayers(event.getEntityModels());
    }

    @SubscribeEvent
    public static void onRegisterKeys(final RegisterKeyMappingsEvent event) {
        // Key mapping registration is delegated entirely to ClientKeybindings; that class's
        // verifyFocusSourceWiring is called later, at the end of onClientSetup.
        ClientKeybindings.onRegisterKeys(event);
    }

    /**
     * Binds each particle type to a provider built from the sprite set Forge loads for that type's
     * particle definition, so every type registered here needs a definition that lists its
     * textures.
     */
    @SubscribeEvent
    public static void onRegisterParticleProviders(final RegisterParticleProvidersEvent event) {
        // The ten qi variants, AMBIENT_QI through YIN_QI, share AmbientQiParticle.Provider and
        // differ only in its three float arguments, each between 0.20 and 1.00; for example, the
        // fire variant passes 1.00, 0.40, 0.30 while water passes 0.40, 0.70, 1.00. Another
        // element is added with one more registration carrying its own three values.
        event.registerSpriteSet(ModParticles.AMBIENT_QI.get(),
                set -> new AmbientQiParticle.Provider(set, 1.00f, 0.95f, 0.65f));
        event.registerSpriteSet(ModParticles.AMBIENT_QI_METAL.get(),
                set -> new AmbientQiParticle.Provider(set, 0.85f, 0.85f, 0.95f));
        event.registerSpriteSet(ModParticles.AMBIENT_QI_WOOD.get(),
                set -> new AmbientQiParticle.Provider(set, 0.40f, 0.85f, 0.40f));
        event.registerSpriteSet(ModParticles.AMBIENT_QI_WATER.get(),
                set -> new AmbientQiParticle.Provider(set, 0.40f, 0.70f, 1.00f));
        event.registerSpriteSet(ModParticles.AMBIENT_QI_FIRE.get(),
                set -> new AmbientQiParticle.Provider(set, 1.00f, 0.40f, 0.30f));
        event.registerSpriteSet(ModParticles.AMBIENT_QI_EARTH.get(),
                set -> new AmbientQiParticle.Provider(set, 0.85f, 0.70f, 0.40f));
        event.registerSpriteSet(ModParticles.AMBIENT_QI_ICE.get(),
                set -> new AmbientQiParticle.Provider(set, 0.72f, 0.88f, 1.00f));
        event.registerSpriteSet(ModParticles.AMBIENT_QI_LIGHTNING.get(),
                set -> new AmbientQiParticle.Provider(set, 0.88f, 0.90f, 1.00f));
        event.registerSpriteSet(ModParticles.AMBIENT_QI_LOTUS.get(),
                set -> new AmbientQiParticle.Provider(set, 0.95f, 0.20f, 0.95f));
        // YIN_QI is not an AMBIENT_QI_ type, yet it reuses the same provider with its own three
        // values.
        event.registerSpriteSet(ModParticles.YIN_QI.get(),
                set -> new AmbientQiParticle.Provider(set, 0.55f, 0.50f, 0.80f));
        // The remaining particle types each use their own Provider constructor, which takes only
        // the sprite set.
        event.registerSpriteSet(ModParticles.BREAKTHROUGH.get(),
                BreakthroughParticle.Provider::new);
        event.registerSpriteSet(ModParticles.QI_ABSORB.get(),
                QiAbsorbParticle.Provider::new);
        event.registerSpriteSet(ModParticles.WAVE_FOAM_FLECK.get(),
                WaveFoamFleckParticle.Provider::new);
        event.registerSpriteSet(ModParticles.WAVE_MIST.get(),
                WaveMistParticle.Provider::new);
        event.registerSpriteSet(ModParticles.BLEEDING_DROP.get(),
                BloodDropParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SMALL_HEART.get(),
                SmallHeartParticle.Provider::new);
    }

    /**
     * FMLClientSetupEvent handlers run in parallel with other mods' setup, so all work that writes
     * to vanilla's shared screen, item property and render layer tables goes into enqueueWork,
     * which runs it later on the main thread as one batch.
     */
    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // Each factory receives the menu as its menu type's own class, so a menu type must be
            // paired with the screen built for that class; a mismatch does not compile.
            MenuScreens.m_96206_(ModMenuTypes.PALM_ABODE.get(),
                    (menu, inventory, title) -> new PalmAbodeInputScreen(menu, inventory, title));
            // 宗门令牌按职位切换外观，无凭证时为 0
            ItemProperties.register(ModItems.SECT_TOKEN.get(),
                    new ResourceLocation("teldavo_cultivation", "office"),
                    (stack, level, entity, seed) -> {
                        // The credential test comes first, and the role is read only when it
                        // passes.
                        if (!SectOfficeToken275.credential(stack)) {
                            return 0.0F;
                        }
                        // Maps each role to a property value that an item model override can
                        // compare against: a credentialed MASTER token yields 4.0, while ELDER and
                        // GRAND_ELDER both yield 3.0 and so share one appearance. Any role not
                        // listed falls through to default and reads 0.0, the same as a token
                        // without a credential.
                        return switch (SectOfficeToken275.role(stack)) {
                            case INNER_DISCIPLE -> 1.0F;
                            case DIRECT_DISCIPLE -> 2.0F;
                            case ELDER, GRAND_ELDER -> 3.0F;
                            case MASTER -> 4.0F;
                            case ANCESTOR -> 5.0F;
                            default -> 0.0F;
                        };
                    });
            // Each pairing is made once per client start; opening a menu whose type has no pairing
            // here shows no screen, and the client only logs a warning.
            MenuScreens.m_96206_(ModMenuTypes.FORTUNE_ASTROLABE.get(),
                    (menu, inventory, title) -> new FortuneAstrolabeScreen(menu, inventory, title));
            MenuScreens.m_96206_(ModMenuTypes.TRADING_STALL.get(),
                    (menu, inventory, title) -> new TradingStallScreen(menu, inventory, title));
            MenuScreens.m_96206_(ModMenuTypes.WANDERING_CULTIVATOR.get(),
                    (menu, inventory, title) -> new WanderingCultivatorScreen(menu, inventory, title));
            MenuScreens.m_96206_(ModMenuTypes.ALCHEMY.get(),
                    (menu, inventory, title) -> new AlchemyScreen(menu, inventory, title));
            MenuScreens.m_96206_(ModMenuTypes.REFINING.get(),
                    (menu, inventory, title) -> new RefiningScreen(menu, inventory, title));
            MenuScreens.m_96206_(ModMenuTypes.FORMATION.get(),
                    (menu, inventory, title) -> new FormationScreen(menu, inventory, title));
            MenuScreens.m_96206_(ModMenuTypes.STORAGE_BAG.get(),
                    (menu, inventory, title) -> new StorageBagScreen(menu, inventory, title));
            MenuScreens.m_96206_(ModMenuTypes.TREASURY.get(),
                    (menu, inventory, title) -> new TreasuryScreen(menu, inventory, title));
            MenuScreens.m_96206_(ModMenuTypes.SECT_SHOP.get(),
                    (menu, inventory, title) -> new SectShopScreen(menu, inventory, title));
            MenuScreens.m_96206_(ModMenuTypes.STORAGE_NETWORK.get(),
                    (menu, inventory, title) -> new StorageNetworkScreen(menu, inventory, title));
            MenuScreens.m_96206_(ModMenuTypes.CULTIVATION_EQUIP.get(),
                    (menu, inventory, title) -> new CultivationEquipScreen(
                            menu, inventory, title));
            MenuScreens.m_96206_(ModMenuTypes.TALISMAN_DRAWING.get(),
                    (menu, inventory, title) -> new TalismanDrawingScreen(
                            menu, inventory, title));
            MenuScreens.m_96206_(ModMenuTypes.CORPSE_LOOT.get(),
                    (menu, inventory, title) -> new CorpseLootScreen(
                            menu, inventory, title));
            // The plant blocks below, along with FORMATION_RUNE and BONE_REMAINS, all get the
            // render type returned by RenderType.m_110463_, and PEACH_LEAVES alone gets
            // RenderType.m_110457_. A block left out of this list keeps the default solid layer.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.HERB.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PEACH_LEAVES.get(), RenderType.m_110457_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CULTIVATION_FRUIT.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PEACH_SAPLING.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SPIRIT_GATHERING_FLOWER.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CLEAR_HEART_ORCHID.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.FLAME_PEPPER.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SPRING_RETURN_HERB.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.WIND_FEATHER_GRASS.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.EARTH_MARROW_GINSENG.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BLOOD_GANODERMA.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.GOLDEN_CHRYSANTHEMUM.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.YOUTH_BLOOM.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.YINYANG_FLOWER.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SNOW_SOUL_LOTUS.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.NETHERWORLD_BLOOM.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.HERB_CROP.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.FORMATION_RUNE.get(), RenderType.m_110463_());
            // BONE_REMAINS receives a render layer for its block here and also has a block entity
            // renderer registered in onRegisterRenderers.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BONE_REMAINS.get(), RenderType.m_110463_());
            // Both verification calls run last in the queued task, after every screen pairing, the
            // token property and every render layer above are in place; what they check is defined
            // in their own classes.
            PlayerSkinSelfHealHandler.verifyWiring();
            ClientKeybindings.verifyFocusSourceWiring();
        });
    }

    /**
     * Runs after item registration is complete, so ForgeRegistries.ITEMS holds every registered
     * item at this point. One PeachSwordImbueDecorator instance serves every matching item, so any
     * state it keeps is shared among them.
     */
    @SubscribeEvent
    public static void onRegisterItemDecorations(final RegisterItemDecorationsEvent event) {
        PeachSwordImbueDecorator storm = new PeachSwordImbueDecorator();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // Items are selected by interface, not by id: any registered item whose class
            // implements StormImbuableSword, from this mod or another, gets the decorator, and no
            // other item does.
            if (item instanceof StormImbuableSword) {
                event.register(item, storm);
            }
        }
    }

    /**
     * Each overlay is added above all vanilla HUD elements under an id in the active mod's
     * namespace. Later registrations draw over earlier ones, so cultivation_hud is the lowest of
     * this group and parasite_spirit_seed_layers is drawn last, on top.
     */
    @SubscribeEvent
    public static void onRegisterOverlays(final RegisterGuiOverlaysEvent event) {
        // Each id becomes the path of the overlay's resource location; for example,
        // cultivation_hud becomes teldavo_cultivation:cultivation_hud when that is the active
        // namespace, so ids must stay unique within the mod.
        event.registerAboveAll("cultivation_hud", CultivationHud.OVERLAY);
        event.registerAboveAll("natal_sword_command", NatalSwordCommandHud.OVERLAY);
        event.registerAboveAll("qi_shield_hit_indicator", QiShieldHudOverlay.OVERLAY);
        event.registerAboveAll("star_fall_progress", StarFallProgressHud.OVERLAY);
        event.registerAboveAll("soul_hook_progress", SoulHookProgressHud.OVERLAY);
        event.registerAboveAll("time_stasis", TimeStasisClientEffects.OVERLAY);
        event.registerAboveAll("buddha_fire_lotus", BuddhaFireLotusClientEffects.OVERLAY);
        // VoidEscapeClientEffects and DivineSenseClientEffects expose their overlays under
        // STABILITY_OVERLAY and COUNTDOWN_OVERLAY instead of the OVERLAY constant the other
        // classes use.
        event.registerAboveAll("void_escape_stability", VoidEscapeClientEffects.STABILITY_OVERLAY);
        event.registerAboveAll("divine_sense_countdown", DivineSenseClientEffects.COUNTDOWN_OVERLAY);
        event.registerAboveAll("divine_sense_inspection", DivineSenseInspectionHud.OVERLAY);
        event.registerAboveAll("void_trial", VoidTrialHudOverlay.OVERLAY);
        event.registerAboveAll("dharma_body_manifestation", DharmaBodyClientEffects.OVERLAY);
        event.registerAboveAll("origin_random_start", OriginRandomStartAnimation.OVERLAY);
        event.registerAboveAll("sun_flare_flash", SunFlareVisualHandler.OVERLAY);
        event.registerAboveAll("thunder_blink_flash", ThunderBlinkVisualHandler.OVERLAY);
        event.registerAboveAll("blood_flame_raiment_flash", BloodFlameRaimentVisualHandler.OVERLAY);
        event.registerAboveAll("blood_demon_blade_art_flash", BloodDemonBladeArtVisualHandler.OVERLAY);
        event.registerAboveAll("bleeding_vignette", BleedingHudOverlay.OVERLAY);
        event.registerAboveAll("sea_of_overwhelming_blood_vignette", BloodSeaHudOverlay.OVERLAY);
        event.registerAboveAll("bloodthirst_blade_feedback", BloodthirstBladeClientFeedback.OVERLAY);
        event.registerAboveAll("mirror_water_clone_swap", MirrorWaterCloneVisualHandler.OVERLAY);
        event.registerAboveAll("frost_mirror_armor", FrostMirrorArmorVisualHandler.OVERLAY);
        event.registerAboveAll("parasite_spirit_seed_layers", ParasiteSpiritSeedHudOverlay.OVERLAY);
    }
}
