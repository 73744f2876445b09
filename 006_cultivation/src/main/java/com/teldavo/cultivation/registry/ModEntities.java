/*
 * Declares the mod's entity types through one Forge DeferredRegister in the "teldavo_cultivation"
 * namespace. Loading the class creates each public static RegistryObject handle, but that step
 * only records a path and a supplier. The supplier that builds each EntityType runs later, once
 * register(IEventBus) has attached ENTITIES to the mod bus and Forge fires the entity-type
 * registry event. Until then the handles hold no value, so other code may read them only after
 * registration. The class keeps no other state and has a private constructor.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.entity.BaisheEntity;
import com.teldavo.cultivation.entity.BindingRopeEntity;
import com.teldavo.cultivation.entity.BloodDemonBladeArtEntity;
import com.teldavo.cultivation.entity.BloodFlameRaimentEntity;
import com.teldavo.cultivation.entity.BloodShadowDashEntity;
import com.teldavo.cultivation.entity.BloodSpikeEntity;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.FengRenShuBladeEntity;
import com.teldavo.cultivation.entity.FireFeatherEntity;
import com.teldavo.cultivation.entity.FireLotusShieldEntity;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.entity.FlameDashEntity;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.FrostMirrorShardEntity;
import com.teldavo.cultivation.entity.GlacialWallSegmentEntity;
import com.teldavo.cultivation.entity.GlacierBurialEntity;
import com.teldavo.cultivation.entity.GoldenCoreTrialBossEntity;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.HeavenRefiningBloodArtifactEntity;
import com.teldavo.cultivation.entity.HuangshulangEntity;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.InkSealEntity;
import com.teldavo.cultivation.entity.JadeLanceEntity;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.JiaoPearlEntity;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.LiFireOrbEntity;
import com.teldavo.cultivation.entity.MagneticReversalFieldEntity;
import com.teldavo.cultivation.entity.MaoyaoEntity;
import com.teldavo.cultivation.entity.MaoyaoGhostfireEntity;
import com.teldavo.cultivation.entity.MengPoPowerEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.entity.MossSeedEntity;
import com.teldavo.cultivation.entity.MowuAcidEntity;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.MoyuanCastEntity;
import com.teldavo.cultivation.entity.MushroomCloudEntity;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.NetherRiftEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderStrikeEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;
import com.teldavo.cultivation.entity.PermafrostDomainEntity;
import com.teldavo.cultivation.entity.QiOrbEntity;
import com.teldavo.cultivation.entity.QinglongEntity;
import com.teldavo.cultivation.entity.QingqiuFoxEntity;
import com.teldavo.cultivation.entity.QingqiuFoxfireEntity;
import com.teldavo.cultivation.entity.QingxiaoYulinEntity;
import com.teldavo.cultivation.entity.RuneThunderTrapEntity;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.ShiyuanArtEntity;
import com.teldavo.cultivation.entity.ShiyuanGuyanEntity;
import com.teldavo.cultivation.entity.ShockwaveEntity;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.SkyTrailEntity;
import com.teldavo.cultivation.entity.SpellReflectionFieldEntity;
import com.teldavo.cultivation.entity.SpiritAltarEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.entity.ThunderBlinkStrikeEntity;
import com.teldavo.cultivation.entity.TideOfRenewalEntity;
import com.teldavo.cultivation.entity.VerdantBindEntity;
import com.teldavo.cultivation.entity.VoidTrialControllerEntity;
import com.teldavo.cultivation.entity.VoidTrialShadowEntity;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.entity.YuJianSwordEntity;
import com.teldavo.cultivation.entity.ZhenYueJinZhangEntity;
import com.teldavo.cultivation.entity.npc.BaiSuzhenEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.entity.npc.MoyuanEntity;
import com.teldavo.cultivation.entity.npc.SoulReaperEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.maidspell.MaidArtControllerEntity;
import com.teldavo.cultivation.maidspell.MaidArtProjectileEntity;
import com.teldavo.cultivation.training.TrainingDummyEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Loading this class runs every ENTITIES.register call below in source order. Each call only
 * stores a path and a supplier, and DeferredRegister throws if a path is registered twice. Every
 * path string here must therefore be distinct, even where two fields build the same entity class.
 */
public final class ModEntities {
    /**
     * The namespace must match the mod id, because every path passed to ENTITIES.register below
     * becomes the id "teldavo_cultivation:<path>". Worlds save entities under that id, so
     * renaming a path orphans entities already saved under the old one. Paths must be lowercase
     * letters, digits, '_', '-', '.' or '/', or ResourceLocation rejects them.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "teldavo_cultivation");

    /**
     * Every entry has this shape. The path given to register becomes the id, here
     * teldavo_cultivation:training_dummy, and the lambda runs only when Forge registers entity
     * types. TrainingDummyEntity::new is handed to m_20704_, so the class needs a constructor that
     * fits the functional interface that method takes. Calling TRAINING_DUMMY.get() before that
     * registration has happened fails.
     */
    public static final RegistryObject<EntityType<TrainingDummyEntity>> TRAINING_DUMMY = ENTITIES.register(
            "training_dummy",
            () -> EntityType.Builder.<TrainingDummyEntity>m_20704_(TrainingDummyEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 1.68F)
                    .m_20702_(8)
                    .m_20717_(20)
                    .m_20712_("training_dummy"));

    /**
     * The final string on each builder repeats the registry path. Entries up to QINGQIU_FOXFIRE
     * pass the bare path, while later ones pass it with the "teldavo_cultivation:" prefix. Keep
     * whichever form neighbouring entries use when adding a new one.
     */
    public static final RegistryObject<EntityType<MaidArtProjectileEntity>> MAID_ART_PROJECTILE = ENTITIES.register(
            "maid_art_projectile",
            () -> EntityType.Builder.<MaidArtProjectileEntity>m_20704_(MaidArtProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.35F, 0.35F)
                    .m_20702_(16)
                    .m_20717_(2)
                    .m_20719_()
                    .m_20712_("maid_art_projectile"));

    /**
     * Passes the same 16 to m_20702_ as MAID_ART_PROJECTILE, but 20 to m_20717_ instead of 2. Its
     * 0.1F floats are the smallest in the maid and talisman group.
     */
    public static final RegistryObject<EntityType<MaidArtControllerEntity>> MAID_ART_CONTROLLER = ENTITIES.register(
            "maid_art_controller",
            () -> EntityType.Builder.<MaidArtControllerEntity>m_20704_(MaidArtControllerEntity::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F)
                    .m_20702_(16)
                    .m_20717_(20)
                    .m_20719_()
                    .m_20712_("maid_art_controller"));

    /**
     * Passes 1 to m_20717_, the lowest value in the maid and talisman group. It keeps the m_20719_
     * call that all four entries of that group carry.
     */
    public static final RegistryObject<EntityType<TalismanProjectileEntity>> TALISMAN_PROJECTILE = ENTITIES.register(
            "talisman_projectile",
            () -> EntityType.Builder.<TalismanProjectileEntity>m_20704_(TalismanProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 0.6F)
                    .m_20702_(16)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("talisman_projectile"));

    /**
     * Its m_20702_ argument of 2 is the smallest in this file. Its second float, 0.08F, is less
     * than a sixth of its first, 0.5F.
     */
    public static final RegistryObject<EntityType<TalismanAttachmentEntity>> TALISMAN_ATTACHMENT = ENTITIES.register(
            "talisman_attachment",
            () -> EntityType.Builder.<TalismanAttachmentEntity>m_20704_(TalismanAttachmentEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.08F)
                    .m_20702_(2)
                    .m_20717_(2)
                    .m_20719_()
                    .m_20712_("talisman_attachment"));

    /**
     * The first entry since TRAINING_DUMMY without m_20719_. Its 16 and 2 match
     * MAID_ART_PROJECTILE, but its floats are smaller (0.25F against 0.35F) and that call is
     * missing.
     */
    public static final RegistryObject<EntityType<QiOrbEntity>> QI_ORB = ENTITIES.register(
            "qi_orb",
            () -> EntityType.Builder.<QiOrbEntity>m_20704_(QiOrbEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(16)
                    .m_20717_(2)
                    .m_20712_("qi_orb"));

    /**
     * The path already carries the mod's own prefix, yet the namespace is still added on top,
     * giving teldavo_cultivation:teldavo_fireball. Passing 10 to m_20717_ sets it apart from
     * GREAT_FIREBALL, which has the same 1.0F floats but passes 1.
     */
    public static final RegistryObject<EntityType<TeldavoFireballEntity>> TELDAVO_FIREBALL = ENTITIES.register(
            "teldavo_fireball",
            () -> EntityType.Builder.<TeldavoFireballEntity>m_20704_(TeldavoFireballEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20702_(64)
                    .m_20717_(10)
                    .m_20712_("teldavo_fireball"));

    /**
     * From here on most entries pass 1 to m_20717_. This one pairs that with 96 for m_20702_, the
     * value used by more entries than any other.
     */
    public static final RegistryObject<EntityType<SwordProjectileEntity>> SWORD_PROJECTILE = ENTITIES.register(
            "sword_projectile",
            () -> EntityType.Builder.<SwordProjectileEntity>m_20704_(SwordProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("sword_projectile"));

    /**
     * Matches SWORD_PROJECTILE except for its 0.35F floats. The two types differ only in those
     * numbers, in their classes and in their ids, teldavo_cultivation:stone_bullet and
     * teldavo_cultivation:sword_projectile.
     */
    public static final RegistryObject<EntityType<StoneBulletEntity>> STONE_BULLET = ENTITIES.register(
            "stone_bullet",
            () -> EntityType.Builder.<StoneBulletEntity>m_20704_(StoneBulletEntity::new, MobCategory.MISC)
                    .m_20699_(0.35F, 0.35F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("stone_bullet"));

    /**
     * Adds m_20719_ and passes 160 to m_20702_. METEOR, MUSHROOM_CLOUD, SKY_SPLITTING_SWORD_AURA
     * and SHOCKWAVE use 160 as well.
     */
    public static final RegistryObject<EntityType<HeavenPiercingConeEntity>> HEAVEN_PIERCING_CONE = ENTITIES.register(
            "heaven_piercing_cone",
            () -> EntityType.Builder.<HeavenPiercingConeEntity>m_20704_(HeavenPiercingConeEntity::new, MobCategory.MISC)
                    .m_20699_(0.7F, 0.7F)
                    .m_20702_(160)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("heaven_piercing_cone"));

    /**
     * Passes 192 to m_20702_, a value only MOYUAN_CAST and MENGPO_POWER share. All three also pass
     * 1 to m_20717_ and call m_20719_.
     */
    public static final RegistryObject<EntityType<BuddhaFireLotusEntity>> BUDDHA_FIRE_LOTUS = ENTITIES.register(
            "buddha_fire_lotus",
            () -> EntityType.Builder.<BuddhaFireLotusEntity>m_20704_(BuddhaFireLotusEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 0.8F)
                    .m_20702_(192)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("buddha_fire_lotus"));

    /**
     * Uses the same 96 and 1 as SWORD_PROJECTILE but keeps m_20719_. It is the only entry with
     * 0.55F floats.
     */
    public static final RegistryObject<EntityType<PalmThunderOrbEntity>> PALM_THUNDER_ORB = ENTITIES.register(
            "palm_thunder_orb",
            () -> EntityType.Builder.<PalmThunderOrbEntity>m_20704_(PalmThunderOrbEntity::new, MobCategory.MISC)
                    .m_20699_(0.55F, 0.55F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("palm_thunder_orb"));

    /**
     * Shares its 1.0F floats with TELDAVO_FIREBALL, but passes 96 and 1 rather than 64 and 10 and
     * has no m_20719_. Editing one of the two fireball entries leaves the other unchanged.
     */
    public static final RegistryObject<EntityType<GreatFireballEntity>> GREAT_FIREBALL = ENTITIES.register(
            "great_fireball",
            () -> EntityType.Builder.<GreatFireballEntity>m_20704_(GreatFireballEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("great_fireball"));

    /**
     * Its 2.0F floats equal those of SKY_SPLITTING_SWORD_AURA and SHOCKWAVE, and all three pass
     * 160. METEOR is the only one of them without m_20719_.
     */
    public static final RegistryObject<EntityType<MeteorEntity>> METEOR = ENTITIES.register(
            "meteor",
            () -> EntityType.Builder.<MeteorEntity>m_20704_(MeteorEntity::new, MobCategory.MISC)
                    .m_20699_(2.0F, 2.0F)
                    .m_20702_(160)
                    .m_20717_(1)
                    .m_20712_("meteor"));

    /**
     * Pairs 160 with 20 for m_20717_. 20 is the highest m_20717_ value in the file, shared with
     * TRAINING_DUMMY, MAID_ART_CONTROLLER, SKY_TRAIL and SEAT.
     */
    public static final RegistryObject<EntityType<MushroomCloudEntity>> MUSHROOM_CLOUD = ENTITIES.register(
            "mushroom_cloud",
            () -> EntityType.Builder.<MushroomCloudEntity>m_20704_(MushroomCloudEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20702_(160)
                    .m_20717_(20)
                    .m_20719_()
                    .m_20712_("mushroom_cloud"));

    /**
     * Passes 64, as TELDAVO_FIREBALL, ICE_SHELL, SOUL_REAPER and BLOOD_SPIKE do. Apart from the 1
     * for m_20717_, it shares no number with SKY_SPLITTING_SWORD_AURA.
     */
    public static final RegistryObject<EntityType<SwordAuraEntity>> SWORD_AURA = ENTITIES.register(
            "sword_aura",
            () -> EntityType.Builder.<SwordAuraEntity>m_20704_(SwordAuraEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 0.6F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("sword_aura"));

    /**
     * One of the entries whose two floats differ, 1.5F then 2.5F. It is also one of the m_20719_
     * entries that pass 64.
     */
    public static final RegistryObject<EntityType<IceShellEntity>> ICE_SHELL = ENTITIES.register(
            "ice_shell",
            () -> EntityType.Builder.<IceShellEntity>m_20704_(IceShellEntity::new, MobCategory.MISC)
                    .m_20699_(1.5F, 2.5F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("ice_shell"));

    /**
     * Its builder arguments (2.0F, 160, 1 and m_20719_) are identical to SHOCKWAVE's. The two
     * types differ only by path and class.
     */
    public static final RegistryObject<EntityType<SkySplittingSwordAuraEntity>> SKY_SPLITTING_SWORD_AURA = ENTITIES.register(
            "sky_splitting_sword_aura",
            () -> EntityType.Builder.<SkySplittingSwordAuraEntity>m_20704_(SkySplittingSwordAuraEntity::new, MobCategory.MISC)
                    .m_20699_(2.0F, 2.0F)
                    .m_20702_(160)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("sky_splitting_sword_aura"));

    /**
     * Passes 256 to m_20702_, the largest value in the file, together with 20 for m_20717_. No
     * other entry has that pairing.
     */
    public static final RegistryObject<EntityType<SkyTrailEntity>> SKY_TRAIL = ENTITIES.register(
            "sky_trail",
            () -> EntityType.Builder.<SkyTrailEntity>m_20704_(SkyTrailEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20702_(256)
                    .m_20717_(20)
                    .m_20719_()
                    .m_20712_("sky_trail"));

    /**
     * Matches SKY_SPLITTING_SWORD_AURA in every builder argument. Nothing links the two, so a
     * change to one has to be copied by hand if both should change.
     */
    public static final RegistryObject<EntityType<ShockwaveEntity>> SHOCKWAVE = ENTITIES.register(
            "shockwave",
            () -> EntityType.Builder.<ShockwaveEntity>m_20704_(ShockwaveEntity::new, MobCategory.MISC)
                    .m_20699_(2.0F, 2.0F)
                    .m_20702_(160)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("shockwave"));

    /**
     * The first entry not under MISC: MobCategory.CREATURE puts it under the creature
     * natural-spawn cap. It is one of four entries with no m_20717_ call, so that setting keeps
     * the builder's default.
     */
    public static final RegistryObject<EntityType<WanderingCultivatorEntity>> WANDERING_CULTIVATOR = ENTITIES.register(
            "wandering_cultivator",
            () -> EntityType.Builder.<WanderingCultivatorEntity>m_20704_(WanderingCultivatorEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20712_("wandering_cultivator"));

    /**
     * MobCategory.MONSTER, shared only with JIANGSHI, MOWU and TAOTIE. Unlike those three, it
     * calls m_20717_ and m_20719_ and passes 128.
     */
    public static final RegistryObject<EntityType<MoyuanEntity>> MOYUAN = ENTITIES.register(
            "moyuan",
            () -> EntityType.Builder.<MoyuanEntity>m_20704_(MoyuanEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.15F)
                    .m_20702_(128)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("moyuan"));

    /**
     * Has the same numbers and calls as MENGPO_POWER. Its own path keeps saved instances under
     * teldavo_cultivation:moyuan_cast, separate from MOYUAN's id.
     */
    public static final RegistryObject<EntityType<MoyuanCastEntity>> MOYUAN_CAST = ENTITIES.register(
            "moyuan_cast",
            () -> EntityType.Builder.<MoyuanCastEntity>m_20704_(MoyuanCastEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20702_(192)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("moyuan_cast"));

    /**
     * The path meng_po has an underscore between the words, while MENGPO_POWER's path has none.
     * The ids are teldavo_cultivation:meng_po and teldavo_cultivation:mengpo_power, so spell them
     * exactly when looking them up by string. Only MOYUAN shares its 128.
     */
    public static final RegistryObject<EntityType<MengPoEntity>> MENG_PO = ENTITIES.register(
            "meng_po",
            () -> EntityType.Builder.<MengPoEntity>m_20704_(MengPoEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.7F, 1.95F)
                    .m_20702_(128)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("meng_po"));

    /**
     * Its 1.0F floats, 192, 1 and m_20719_ copy MOYUAN_CAST exactly.
     */
    public static final RegistryObject<EntityType<MengPoPowerEntity>> MENGPO_POWER = ENTITIES.register(
            "mengpo_power",
            () -> EntityType.Builder.<MengPoPowerEntity>m_20704_(MengPoPowerEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20702_(192)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("mengpo_power"));

    /**
     * The only entry that calls m_20716_. Its m_20717_ value of 5 appears nowhere else, and
     * neither does its float pair of 2.4F and 3.8F.
     */
    public static final RegistryObject<EntityType<NetherRiftEntity>> NETHER_RIFT = ENTITIES.register(
            "nether_rift",
            () -> EntityType.Builder.<NetherRiftEntity>m_20704_(NetherRiftEntity::new, MobCategory.MISC)
                    .m_20699_(2.4F, 3.8F)
                    .m_20702_(96)
                    .m_20717_(5)
                    .m_20719_()
                    .m_20716_()
                    .m_20712_("nether_rift"));

    /**
     * The class lives in the npc package but is registered as MobCategory.MISC, which natural
     * spawning skips. Its floats, 0.6F and 1.95F, match WANDERING_CULTIVATOR's.
     */
    public static final RegistryObject<EntityType<SoulReaperEntity>> SOUL_REAPER = ENTITIES.register(
            "soul_reaper",
            () -> EntityType.Builder.<SoulReaperEntity>m_20704_(SoulReaperEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(64)
                    .m_20717_(2)
                    .m_20719_()
                    .m_20712_("soul_reaper"));

    /**
     * Another npc-package class under MISC. Its first float, 1.8F, is larger than its second,
     * 0.5F. It is one of two entries that call m_20698_; SEAT is the other.
     */
    public static final RegistryObject<EntityType<CorpseEntity>> CORPSE = ENTITIES.register(
            "corpse",
            () -> EntityType.Builder.<CorpseEntity>m_20704_(CorpseEntity::new, MobCategory.MISC)
                    .m_20699_(1.8F, 0.5F)
                    .m_20702_(48)
                    .m_20717_(2)
                    .m_20698_()
                    .m_20712_("corpse"));

    /**
     * Its 0.001F floats are the smallest in the file. Like CORPSE it calls m_20698_, and like
     * TRAINING_DUMMY it pairs 8 with 20.
     */
    public static final RegistryObject<EntityType<SeatEntity>> SEAT = ENTITIES.register(
            "seat",
            () -> EntityType.Builder.<SeatEntity>m_20704_(SeatEntity::new, MobCategory.MISC)
                    .m_20699_(0.001F, 0.001F)
                    .m_20702_(8)
                    .m_20717_(20)
                    .m_20698_()
                    .m_20712_("seat"));

    /**
     * Shares 0.45F with BLOOD_SPIKE but passes 96 and calls m_20719_. BLOOD_SPIKE passes 64 and
     * has no m_20719_.
     */
    public static final RegistryObject<EntityType<IceSwordProjectileEntity>> ICE_SWORD_PROJECTILE = ENTITIES.register(
            "ice_sword_projectile",
            () -> EntityType.Builder.<IceSwordProjectileEntity>m_20704_(IceSwordProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.45F, 0.45F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("ice_sword_projectile"));

    /**
     * Its first float, 1.65F, is larger than its second, 1.2F, and it has no m_20719_. It passes
     * 96 and 1 like most entries in this part of the file.
     */
    public static final RegistryObject<EntityType<SurgingWaveProjectileEntity>> SURGING_WAVE_PROJECTILE = ENTITIES.register(
            "surging_wave_projectile",
            () -> EntityType.Builder.<SurgingWaveProjectileEntity>m_20704_(SurgingWaveProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(1.65F, 1.2F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("surging_wave_projectile"));

    /**
     * From here through THUNDER_BLINK_STRIKE every entry passes 1 to m_20717_, and all but
     * BLOOD_SPIKE pass 96. BLOOD_FLAME_RAIMENT is the only entry in that run with m_20719_.
     */
    public static final RegistryObject<EntityType<VerdantBindEntity>> VERDANT_BIND = ENTITIES.register(
            "verdant_bind",
            () -> EntityType.Builder.<VerdantBindEntity>m_20704_(VerdantBindEntity::new, MobCategory.MISC)
                    .m_20699_(1.2F, 1.2F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("verdant_bind"));

    /**
     * Among entries whose two floats are equal, only GOLDEN_CORE_TRIAL_BOSS, at 4.6F, has a larger
     * value than this 3.6F.
     */
    public static final RegistryObject<EntityType<WaterPrisonEntity>> WATER_PRISON = ENTITIES.register(
            "water_prison",
            () -> EntityType.Builder.<WaterPrisonEntity>m_20704_(WaterPrisonEntity::new, MobCategory.MISC)
                    .m_20699_(3.6F, 3.6F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("water_prison"));

    /**
     * The second float, 3.0F, is the larger one here. The reverse holds for
     * MAGNETIC_REVERSAL_FIELD just below, where 6.0F comes before 0.25F.
     */
    public static final RegistryObject<EntityType<GlacialWallSegmentEntity>> GLACIAL_WALL_SEGMENT = ENTITIES.register(
            "glacial_wall_segment",
            () -> EntityType.Builder.<GlacialWallSegmentEntity>m_20704_(GlacialWallSegmentEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 3.0F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("glacial_wall_segment"));

    /**
     * 6.0F divided by 0.25F is 24, the largest ratio between the two floats of any entry.
     * TALISMAN_ATTACHMENT comes next with 0.5 / 0.08 = 6.25.
     */
    public static final RegistryObject<EntityType<MagneticReversalFieldEntity>> MAGNETIC_REVERSAL_FIELD = ENTITIES.register(
            "magnetic_reversal_field",
            () -> EntityType.Builder.<MagneticReversalFieldEntity>m_20704_(MagneticReversalFieldEntity::new, MobCategory.MISC)
                    .m_20699_(6.0F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("magnetic_reversal_field"));

    /**
     * Passes 0.25F, 96 and 1 with no further call. FLAME_DASH, BLOOD_SHADOW_DASH,
     * BLOOD_DEMON_BLADE_ART, THUNDER_BLINK_STRIKE and PARASITE_SPIRIT_SEED use exactly these
     * arguments too.
     */
    public static final RegistryObject<EntityType<SpellReflectionFieldEntity>> SPELL_REFLECTION_FIELD = ENTITIES.register(
            "spell_reflection_field",
            () -> EntityType.Builder.<SpellReflectionFieldEntity>m_20704_(SpellReflectionFieldEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("spell_reflection_field"));

    /**
     * Only the path flame_dash and the class tell it apart from SPELL_REFLECTION_FIELD. Every
     * builder argument is the same.
     */
    public static final RegistryObject<EntityType<FlameDashEntity>> FLAME_DASH = ENTITIES.register(
            "flame_dash",
            () -> EntityType.Builder.<FlameDashEntity>m_20704_(FlameDashEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("flame_dash"));

    /**
     * Breaks the run of 96 with 64, the value SWORD_AURA and ICE_SHELL also use.
     */
    public static final RegistryObject<EntityType<BloodSpikeEntity>> BLOOD_SPIKE = ENTITIES.register(
            "blood_spike",
            () -> EntityType.Builder.<BloodSpikeEntity>m_20704_(BloodSpikeEntity::new, MobCategory.MISC)
                    .m_20699_(0.45F, 0.45F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("blood_spike"));

    /**
     * Has the same argument set as FLAME_DASH. Its path gives the id
     * teldavo_cultivation:blood_shadow_dash.
     */
    public static final RegistryObject<EntityType<BloodShadowDashEntity>> BLOOD_SHADOW_DASH = ENTITIES.register(
            "blood_shadow_dash",
            () -> EntityType.Builder.<BloodShadowDashEntity>m_20704_(BloodShadowDashEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("blood_shadow_dash"));

    /**
     * Has the same argument set as BLOOD_SHADOW_DASH directly above.
     */
    public static final RegistryObject<EntityType<BloodDemonBladeArtEntity>> BLOOD_DEMON_BLADE_ART = ENTITIES.register(
            "blood_demon_blade_art",
            () -> EntityType.Builder.<BloodDemonBladeArtEntity>m_20704_(BloodDemonBladeArtEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("blood_demon_blade_art"));

    /**
     * Differs from the two blood entries above only by its m_20719_ call. Without that call it
     * would match them in every builder argument.
     */
    public static final RegistryObject<EntityType<BloodFlameRaimentEntity>> BLOOD_FLAME_RAIMENT = ENTITIES.register(
            "blood_flame_raiment",
            () -> EntityType.Builder.<BloodFlameRaimentEntity>m_20704_(BloodFlameRaimentEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("blood_flame_raiment"));

    /**
     * The last entry of this 0.25F/96/1 run. Despite the similar path, it shares no setting with
     * NINE_HEAVENS_THUNDER_STRIKE beyond 0.25F and 1, since that entry passes 40.
     */
    public static final RegistryObject<EntityType<ThunderBlinkStrikeEntity>> THUNDER_BLINK_STRIKE = ENTITIES.register(
            "thunder_blink_strike",
            () -> EntityType.Builder.<ThunderBlinkStrikeEntity>m_20704_(ThunderBlinkStrikeEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("thunder_blink_strike"));

    /**
     * Registered as MISC. Its floats, 0.6F and 1.8F, match VOID_TRIAL_SHADOW's exactly. Both pass
     * 1 to m_20717_, but this entry passes 96 where the shadow passes 12.
     */
    public static final RegistryObject<EntityType<MirrorWaterCloneEntity>> MIRROR_WATER_CLONE = ENTITIES.register(
            "mirror_water_clone",
            () -> EntityType.Builder.<MirrorWaterCloneEntity>m_20704_(MirrorWaterCloneEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("mirror_water_clone"));

    /**
     * Passes 0.25F, 96 and 1 and calls m_20719_, the same set as BLOOD_FLAME_RAIMENT.
     */
    public static final RegistryObject<EntityType<FrostMirrorArmorEntity>> FROST_MIRROR_ARMOR = ENTITIES.register(
            "frost_mirror_armor",
            () -> EntityType.Builder.<FrostMirrorArmorEntity>m_20704_(FrostMirrorArmorEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("frost_mirror_armor"));

    /**
     * No other entry uses 0.22F. Otherwise its arguments match FROST_MIRROR_ARMOR just above.
     */
    public static final RegistryObject<EntityType<FrostMirrorShardEntity>> FROST_MIRROR_SHARD = ENTITIES.register(
            "frost_mirror_shard",
            () -> EntityType.Builder.<FrostMirrorShardEntity>m_20704_(FrostMirrorShardEntity::new, MobCategory.MISC)
                    .m_20699_(0.22F, 0.22F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("frost_mirror_shard"));

    /**
     * The last 0.25F/96/1 entry. After it, the m_20702_ values in the following entries fall to
     * single or low double digits.
     */
    public static final RegistryObject<EntityType<ParasiteSpiritSeedEntity>> PARASITE_SPIRIT_SEED = ENTITIES.register(
            "parasite_spirit_seed",
            () -> EntityType.Builder.<ParasiteSpiritSeedEntity>m_20704_(ParasiteSpiritSeedEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("parasite_spirit_seed"));

    /**
     * Passes 6 to m_20702_, a value shared only with RUNE_THUNDER_TRAP. Only TALISMAN_ATTACHMENT
     * passes less.
     */
    public static final RegistryObject<EntityType<SpiritAltarEntity>> SPIRIT_ALTAR = ENTITIES.register(
            "spirit_altar",
            () -> EntityType.Builder.<SpiritAltarEntity>m_20704_(SpiritAltarEntity::new, MobCategory.MISC)
                    .m_20699_(1.75F, 2.8F)
                    .m_20702_(6)
                    .m_20717_(1)
                    .m_20712_("spirit_altar"));

    /**
     * Its first float, 1.2F, is more than four times its second, 0.25F. Its 6 matches
     * SPIRIT_ALTAR's.
     */
    public static final RegistryObject<EntityType<RuneThunderTrapEntity>> RUNE_THUNDER_TRAP = ENTITIES.register(
            "rune_thunder_trap",
            () -> EntityType.Builder.<RuneThunderTrapEntity>m_20704_(RuneThunderTrapEntity::new, MobCategory.MISC)
                    .m_20699_(1.2F, 0.25F)
                    .m_20702_(6)
                    .m_20717_(1)
                    .m_20712_("rune_thunder_trap"));

    /**
     * A CREATURE entry passing 8 and 1. Its second float, 3.6F, is the number WATER_PRISON uses
     * for both of its floats.
     */
    public static final RegistryObject<EntityType<WoodenGuardianEntity>> WOODEN_GUARDIAN = ENTITIES.register(
            "wooden_guardian",
            () -> EntityType.Builder.<WoodenGuardianEntity>m_20704_(WoodenGuardianEntity::new, MobCategory.CREATURE)
                    .m_20699_(1.9F, 3.6F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("wooden_guardian"));

    /**
     * A CREATURE entry whose first float, 1.6F, is larger than its second, 1.0F. It passes 8 and
     * 1, as WOODEN_GUARDIAN does.
     */
    public static final RegistryObject<EntityType<XuanGuiEntity>> XUAN_GUI = ENTITIES.register(
            "xuan_gui",
            () -> EntityType.Builder.<XuanGuiEntity>m_20704_(XuanGuiEntity::new, MobCategory.CREATURE)
                    .m_20699_(1.6F, 1.0F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("xuan_gui"));

    /**
     * From here to VOID_TRIAL_CONTROLLER most entries use 0.25F floats with small m_20702_ values.
     * This one, TIDE_OF_RENEWAL and MYRIAD_BLOOD_REVERSION pass 8; the others pass 40, 10 or 12.
     */
    public static final RegistryObject<EntityType<PermafrostDomainEntity>> PERMAFROST_DOMAIN = ENTITIES.register(
            "permafrost_domain",
            () -> EntityType.Builder.<PermafrostDomainEntity>m_20704_(PermafrostDomainEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("permafrost_domain"));

    /**
     * Only this entry, NINE_HEAVENS_THUNDER_STRIKE and FIVE_PEAKS_SEAL pass 40.
     */
    public static final RegistryObject<EntityType<NineHeavensThunderPrisonEntity>> NINE_HEAVENS_THUNDER_PRISON = ENTITIES.register(
            "nine_heavens_thunder_prison",
            () -> EntityType.Builder.<NineHeavensThunderPrisonEntity>m_20704_(NineHeavensThunderPrisonEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(40)
                    .m_20717_(1)
                    .m_20712_("nine_heavens_thunder_prison"));

    /**
     * Copies the prison entry's arguments exactly. The two paths differ only in their last word,
     * prison versus strike.
     */
    public static final RegistryObject<EntityType<NineHeavensThunderStrikeEntity>> NINE_HEAVENS_THUNDER_STRIKE = ENTITIES.register(
            "nine_heavens_thunder_strike",
            () -> EntityType.Builder.<NineHeavensThunderStrikeEntity>m_20704_(NineHeavensThunderStrikeEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(40)
                    .m_20717_(1)
                    .m_20712_("nine_heavens_thunder_strike"));

    /**
     * Passes 0.25F, 8 and 1, the same set as PERMAFROST_DOMAIN and MYRIAD_BLOOD_REVERSION.
     */
    public static final RegistryObject<EntityType<TideOfRenewalEntity>> TIDE_OF_RENEWAL = ENTITIES.register(
            "tide_of_renewal",
            () -> EntityType.Builder.<TideOfRenewalEntity>m_20704_(TideOfRenewalEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("tide_of_renewal"));

    /**
     * The third and last entry that passes 40.
     */
    public static final RegistryObject<EntityType<FivePeaksSealEntity>> FIVE_PEAKS_SEAL = ENTITIES.register(
            "five_peaks_seal",
            () -> EntityType.Builder.<FivePeaksSealEntity>m_20704_(FivePeaksSealEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(40)
                    .m_20717_(1)
                    .m_20712_("five_peaks_seal"));

    /**
     * The tree, its seed, GLACIER_BURIAL, SEA_OF_OVERWHELMING_BLOOD and several CREATURE entries
     * such as JINYU_XUANHUANG all pass 10.
     */
    public static final RegistryObject<EntityType<KunlunSacredTreeEntity>> KUNLUN_SACRED_TREE = ENTITIES.register(
            "kunlun_sacred_tree",
            () -> EntityType.Builder.<KunlunSacredTreeEntity>m_20704_(KunlunSacredTreeEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("kunlun_sacred_tree"));

    /**
     * Has the same arguments as KUNLUN_SACRED_TREE. The seed path only adds _seed, giving
     * teldavo_cultivation:kunlun_sacred_tree_seed next to teldavo_cultivation:kunlun_sacred_tree.
     */
    public static final RegistryObject<EntityType<KunlunSacredTreeSeedEntity>> KUNLUN_SACRED_TREE_SEED = ENTITIES.register(
            "kunlun_sacred_tree_seed",
            () -> EntityType.Builder.<KunlunSacredTreeSeedEntity>m_20704_(KunlunSacredTreeSeedEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("kunlun_sacred_tree_seed"));

    /**
     * The third consecutive entry using 0.25F, 10 and 1.
     */
    public static final RegistryObject<EntityType<GlacierBurialEntity>> GLACIER_BURIAL = ENTITIES.register(
            "glacier_burial",
            () -> EntityType.Builder.<GlacierBurialEntity>m_20704_(GlacierBurialEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("glacier_burial"));

    /**
     * Goes back to 8 with 0.25F and 1, matching TIDE_OF_RENEWAL.
     */
    public static final RegistryObject<EntityType<MyriadBloodReversionEntity>> MYRIAD_BLOOD_REVERSION = ENTITIES.register(
            "myriad_blood_reversion",
            () -> EntityType.Builder.<MyriadBloodReversionEntity>m_20704_(MyriadBloodReversionEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("myriad_blood_reversion"));

    /**
     * Its floats, 5.0F and 6.0F, are the largest pair before SHIYUAN_GUYAN. It passes 10 and 1.
     */
    public static final RegistryObject<EntityType<SeaOfOverwhelmingBloodEntity>> SEA_OF_OVERWHELMING_BLOOD = ENTITIES.register(
            "sea_of_overwhelming_blood",
            () -> EntityType.Builder.<SeaOfOverwhelmingBloodEntity>m_20704_(SeaOfOverwhelmingBloodEntity::new, MobCategory.MISC)
                    .m_20699_(5.0F, 6.0F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("sea_of_overwhelming_blood"));

    /**
     * Passes 12, the most common m_20702_ value from here to the end. Its 0.8F floats match
     * BUDDHA_FIRE_LOTUS's, but its other numbers differ.
     */
    public static final RegistryObject<EntityType<HeavenRefiningBloodArtifactEntity>> HEAVEN_REFINING_BLOOD_ARTIFACT = ENTITIES.register(
            "heaven_refining_blood_artifact",
            () -> EntityType.Builder.<HeavenRefiningBloodArtifactEntity>m_20704_(HeavenRefiningBloodArtifactEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 0.8F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("heaven_refining_blood_artifact"));

    /**
     * Registered as MobCategory.MISC, so natural spawning never places it. Its 4.6F floats are the
     * largest equal pair in the file.
     */
    public static final RegistryObject<EntityType<GoldenCoreTrialBossEntity>> GOLDEN_CORE_TRIAL_BOSS = ENTITIES.register(
            "golden_core_trial_boss",
            () -> EntityType.Builder.<GoldenCoreTrialBossEntity>m_20704_(GoldenCoreTrialBossEntity::new, MobCategory.MISC)
                    .m_20699_(4.6F, 4.6F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("golden_core_trial_boss"));

    /**
     * Passes 0.25F, 12 and 1. It shares 12 with GOLDEN_CORE_TRIAL_BOSS and VOID_TRIAL_SHADOW.
     */
    public static final RegistryObject<EntityType<VoidTrialControllerEntity>> VOID_TRIAL_CONTROLLER = ENTITIES.register(
            "void_trial_controller",
            () -> EntityType.Builder.<VoidTrialControllerEntity>m_20704_(VoidTrialControllerEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("void_trial_controller"));

    /**
     * Its floats match MIRROR_WATER_CLONE's. Like the controller above it, it is registered as
     * MISC.
     */
    public static final RegistryObject<EntityType<VoidTrialShadowEntity>> VOID_TRIAL_SHADOW = ENTITIES.register(
            "void_trial_shadow",
            () -> EntityType.Builder.<VoidTrialShadowEntity>m_20704_(VoidTrialShadowEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("void_trial_shadow"));

    /**
     * Passes 0.35F with 8 and 1. The same 0.35F floats appear in MAID_ART_PROJECTILE, STONE_BULLET
     * and FIRE_FEATHER, each with other numbers.
     */
    public static final RegistryObject<EntityType<BindingRopeEntity>> BINDING_ROPE = ENTITIES.register(
            "binding_rope",
            () -> EntityType.Builder.<BindingRopeEntity>m_20704_(BindingRopeEntity::new, MobCategory.MISC)
                    .m_20699_(0.35F, 0.35F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("binding_rope"));

    /**
     * The only entry with equal floats of 1.6F. It adds m_20719_, which XUANTING_SUANNI also
     * calls.
     */
    public static final RegistryObject<EntityType<LiFireOrbEntity>> LI_FIRE_ORB = ENTITIES.register(
            "li_fire_orb",
            () -> EntityType.Builder.<LiFireOrbEntity>m_20704_(LiFireOrbEntity::new, MobCategory.MISC)
                    .m_20699_(1.6F, 1.6F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("li_fire_orb"));

    /**
     * Registered as MISC rather than CREATURE, so it takes no part in natural spawning. It passes
     * 12 and 1 and calls m_20719_.
     */
    public static final RegistryObject<EntityType<XuantingSuanniEntity>> XUANTING_SUANNI = ENTITIES.register(
            "xuanting_suanni",
            () -> EntityType.Builder.<XuantingSuanniEntity>m_20704_(XuantingSuanniEntity::new, MobCategory.MISC)
                    .m_20699_(2.0F, 2.6F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("xuanting_suanni"));

    /**
     * A CREATURE entry passing 8 and 1. Together with TAIBEI_LINGHE it forms a pair of consecutive
     * CREATURE entries with these values.
     */
    public static final RegistryObject<EntityType<ShuangyaXuelangEntity>> SHUANGYA_XUELANG = ENTITIES.register(
            "shuangya_xuelang",
            () -> EntityType.Builder.<ShuangyaXuelangEntity>m_20704_(ShuangyaXuelangEntity::new, MobCategory.CREATURE)
                    .m_20699_(1.1F, 1.35F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("shuangya_xuelang"));

    /**
     * Floats of 0.65F and 0.75F. HUANGSHULANG and MAOYAO also use 0.65F as their first float.
     */
    public static final RegistryObject<EntityType<TaibeiLingheEntity>> TAIBEI_LINGHE = ENTITIES.register(
            "taibei_linghe",
            () -> EntityType.Builder.<TaibeiLingheEntity>m_20704_(TaibeiLingheEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.65F, 0.75F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("taibei_linghe"));

    /**
     * Goes back to 96 after a long run of small values. It shares its 0.3F floats with
     * MAOYAO_GHOSTFIRE, which passes 10.
     */
    public static final RegistryObject<EntityType<MossSeedEntity>> MOSS_SEED = ENTITIES.register(
            "moss_seed",
            () -> EntityType.Builder.<MossSeedEntity>m_20704_(MossSeedEntity::new, MobCategory.MISC)
                    .m_20699_(0.3F, 0.3F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("moss_seed"));

    /**
     * One of three CREATURE entries that call m_20719_, the others being MENG_PO and
     * SHIYUAN_GUYAN.
     */
    public static final RegistryObject<EntityType<JinyuXuanhuangEntity>> JINYU_XUANHUANG = ENTITIES.register(
            "jinyu_xuanhuang",
            () -> EntityType.Builder.<JinyuXuanhuangEntity>m_20704_(JinyuXuanhuangEntity::new, MobCategory.CREATURE)
                    .m_20699_(2.4F, 3.9F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("jinyu_xuanhuang"));

    /**
     * Passes 0.35F, 96 and 1 and calls m_20719_. Of the 0.35F entries, only MAID_ART_PROJECTILE
     * also calls m_20719_.
     */
    public static final RegistryObject<EntityType<FireFeatherEntity>> FIRE_FEATHER = ENTITIES.register(
            "fire_feather",
            () -> EntityType.Builder.<FireFeatherEntity>m_20704_(FireFeatherEntity::new, MobCategory.MISC)
                    .m_20699_(0.35F, 0.35F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("fire_feather"));

    /**
     * A CREATURE entry whose first float, 2.6F, is larger than its second, 2.2F. It passes 10 and
     * 1 like JINYU_XUANHUANG, but has no m_20719_.
     */
    public static final RegistryObject<EntityType<XuanyuanLongguiEntity>> XUANYUAN_LONGGUI = ENTITIES.register(
            "xuanyuan_longgui",
            () -> EntityType.Builder.<XuanyuanLongguiEntity>m_20704_(XuanyuanLongguiEntity::new, MobCategory.CREATURE)
                    .m_20699_(2.6F, 2.2F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("xuanyuan_longgui"));

    /**
     * Passes 0.5F, 96 and 1, the same set as SWORD_PROJECTILE.
     */
    public static final RegistryObject<EntityType<JadeLanceEntity>> JADE_LANCE = ENTITIES.register(
            "jade_lance",
            () -> EntityType.Builder.<JadeLanceEntity>m_20704_(JadeLanceEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("jade_lance"));

    /**
     * The only entry under MobCategory.WATER_CREATURE, so its natural spawning counts against that
     * category's cap rather than the creature cap. It passes 0.9F, 3.2F, 8 and 1.
     */
    public static final RegistryObject<EntityType<JiaorenEntity>> JIAOREN = ENTITIES.register(
            "jiaoren",
            () -> EntityType.Builder.<JiaorenEntity>m_20704_(JiaorenEntity::new, MobCategory.WATER_CREATURE)
                    .m_20699_(0.9F, 3.2F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("jiaoren"));

    /**
     * The last entry that passes 96. YU_JIAN_SWORD, NATAL_SWORD and QINGQIU_FOXFIRE also use its
     * 0.4F floats.
     */
    public static final RegistryObject<EntityType<JiaoPearlEntity>> JIAO_PEARL = ENTITIES.register(
            "jiao_pearl",
            () -> EntityType.Builder.<JiaoPearlEntity>m_20704_(JiaoPearlEntity::new, MobCategory.MISC)
                    .m_20699_(0.4F, 0.4F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("jiao_pearl"));

    /**
     * A CREATURE entry passing 2.0F, 2.7F, 10 and 1. It is the last entry before QINGQIU_FOXFIRE,
     * where the form of the final string changes.
     */
    public static final RegistryObject<EntityType<QingxiaoYulinEntity>> QINGXIAO_YULIN = ENTITIES.register(
            "qingxiao_yulin",
            () -> EntityType.Builder.<QingxiaoYulinEntity>m_20704_(QingxiaoYulinEntity::new, MobCategory.CREATURE)
                    .m_20699_(2.0F, 2.7F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("qingxiao_yulin"));

    /**
     * From this entry on, the final string carries the full "teldavo_cultivation:" prefix, while
     * the registry path passed above it stays bare. ENTITIES adds the namespace to the path, so
     * writing the prefix there as well would produce an invalid id.
     */
    public static final RegistryObject<EntityType<QingqiuFoxfireEntity>> QINGQIU_FOXFIRE = ENTITIES.register(
            "qingqiu_foxfire",
            () -> EntityType.Builder.<QingqiuFoxfireEntity>m_20704_(QingqiuFoxfireEntity::new, MobCategory.MISC)
                    .m_20699_(0.4F, 0.4F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:qingqiu_foxfire"));

    /**
     * XIANJIN_BINGYONG_WINGED also builds from BingyongEntity::new, with identical numbers and
     * category. The two types therefore differ only in id, and any code that tells them apart has
     * to compare an entity's type with these two fields.
     */
    public static final RegistryObject<EntityType<BingyongEntity>> XIANJIN_BINGYONG = ENTITIES.register(
            "xianjin_bingyong",
            () -> EntityType.Builder.<BingyongEntity>m_20704_(BingyongEntity::new, MobCategory.CREATURE)
                    .m_20699_(1.0F, 2.8F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:xianjin_bingyong"));

    /**
     * The winged variant has the path xianjin_bingyong_winged, giving
     * teldavo_cultivation:xianjin_bingyong_winged. Its final string is that same id with the
     * prefix.
     */
    public static final RegistryObject<EntityType<BingyongEntity>> XIANJIN_BINGYONG_WINGED = ENTITIES.register(
            "xianjin_bingyong_winged",
            () -> EntityType.Builder.<BingyongEntity>m_20704_(BingyongEntity::new, MobCategory.CREATURE)
                    .m_20699_(1.0F, 2.8F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:xianjin_bingyong_winged"));

    /**
     * A CREATURE entry with 0.65F and 0.85F. It passes 10 and 1, like MAOYAO and QINGQIU_FOX
     * further down.
     */
    public static final RegistryObject<EntityType<HuangshulangEntity>> HUANGSHULANG = ENTITIES.register(
            "huangshulang",
            () -> EntityType.Builder.<HuangshulangEntity>m_20704_(HuangshulangEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.65F, 0.85F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:huangshulang"));

    /**
     * Passes 0.3F, 10 and 1, with the prefixed final string used by the entries around it.
     */
    public static final RegistryObject<EntityType<MaoyaoGhostfireEntity>> MAOYAO_GHOSTFIRE = ENTITIES.register(
            "maoyao_ghostfire",
            () -> EntityType.Builder.<MaoyaoGhostfireEntity>m_20704_(MaoyaoGhostfireEntity::new, MobCategory.MISC)
                    .m_20699_(0.3F, 0.3F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:maoyao_ghostfire"));

    /**
     * Passes 24 to m_20702_, a value shared only with SHIYUAN_GUYAN.
     */
    public static final RegistryObject<EntityType<ShiyuanArtEntity>> SHIYUAN_ART = ENTITIES.register(
            "shiyuan_art",
            () -> EntityType.Builder.<ShiyuanArtEntity>m_20704_(ShiyuanArtEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(24)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:shiyuan_art"));

    /**
     * Its 20.0F and 18.0F floats are by far the largest in the file; 20.0F is four times
     * SEA_OF_OVERWHELMING_BLOOD's 5.0F. Here m_20719_ comes before m_20702_, and since each call
     * in the chain returns the same builder, that order changes nothing.
     */
    public static final RegistryObject<EntityType<ShiyuanGuyanEntity>> SHIYUAN_GUYAN = ENTITIES.register(
            "shiyuan_guyan",
            () -> EntityType.Builder.<ShiyuanGuyanEntity>m_20704_(ShiyuanGuyanEntity::new, MobCategory.CREATURE)
                    .m_20699_(20.0F, 18.0F)
                    .m_20719_()
                    .m_20702_(24)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:shiyuan_guyan"));

    /**
     * The final string is the bare mowu_acid, as entries before QINGQIU_FOXFIRE use. JIANGSHI,
     * MOWU and TAOTIE keep the bare form too, and BAISHE returns to the prefixed one.
     */
    public static final RegistryObject<EntityType<MowuAcidEntity>> MOWU_ACID = ENTITIES.register(
            "mowu_acid",
            () -> EntityType.Builder.<MowuAcidEntity>m_20704_(MowuAcidEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("mowu_acid"));

    /**
     * A MONSTER entry with no m_20717_ call, like MOWU and TAOTIE. Its floats are 0.72F and 2.48F,
     * and it passes 12.
     */
    public static final RegistryObject<EntityType<JiangshiEntity>> JIANGSHI = ENTITIES.register(
            "jiangshi",
            () -> EntityType.Builder.<JiangshiEntity>m_20704_(JiangshiEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.72F, 2.48F)
                    .m_20702_(12)
                    .m_20712_("jiangshi"));

    /**
     * A MONSTER entry with 1.14F and 1.21F. It passes 16 and has no m_20717_ call.
     */
    public static final RegistryObject<EntityType<MowuEntity>> MOWU = ENTITIES.register(
            "mowu",
            () -> EntityType.Builder.<MowuEntity>m_20704_(MowuEntity::new, MobCategory.MONSTER)
                    .m_20699_(1.14F, 1.21F)
                    .m_20702_(16)
                    .m_20712_("mowu"));

    /**
     * The last of the three bare-string MONSTER entries, with 2.4F, 2.9F and 12.
     */
    public static final RegistryObject<EntityType<TaotieEntity>> TAOTIE = ENTITIES.register(
            "taotie",
            () -> EntityType.Builder.<TaotieEntity>m_20704_(TaotieEntity::new, MobCategory.MONSTER)
                    .m_20699_(2.4F, 2.9F)
                    .m_20702_(12)
                    .m_20712_("taotie"));

    /**
     * The final string carries the prefix again, teldavo_cultivation:baishe, after the four bare
     * entries above. It is a CREATURE entry passing 16 and 1.
     */
    public static final RegistryObject<EntityType<BaisheEntity>> BAISHE = ENTITIES.register(
            "baishe",
            () -> EntityType.Builder.<BaisheEntity>m_20704_(BaisheEntity::new, MobCategory.CREATURE)
                    .m_20699_(1.0F, 1.9F)
                    .m_20702_(16)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:baishe"));

    /**
     * Floats of 1.85F and 3.95F. It passes 16 and 1, like BAISHE and BAI_SUZHEN.
     */
    public static final RegistryObject<EntityType<QinglongEntity>> QINGLONG = ENTITIES.register(
            "qinglong",
            () -> EntityType.Builder.<QinglongEntity>m_20704_(QinglongEntity::new, MobCategory.CREATURE)
                    .m_20699_(1.85F, 3.95F)
                    .m_20702_(16)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:qinglong"));

    /**
     * A class from the npc package registered as CREATURE. SOUL_REAPER and CORPSE, from the same
     * package, are registered as MISC.
     */
    public static final RegistryObject<EntityType<BaiSuzhenEntity>> BAI_SUZHEN = ENTITIES.register(
            "bai_suzhen",
            () -> EntityType.Builder.<BaiSuzhenEntity>m_20704_(BaiSuzhenEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.8F, 2.1F)
                    .m_20702_(16)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:bai_suzhen"));

    /**
     * Passes 0.65F, 0.95F, 10 and 1. MAOYAO_GHOSTFIRE was registered earlier under its own path,
     * teldavo_cultivation:maoyao_ghostfire.
     */
    public static final RegistryObject<EntityType<MaoyaoEntity>> MAOYAO = ENTITIES.register(
            "maoyao",
            () -> EntityType.Builder.<MaoyaoEntity>m_20704_(MaoyaoEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.65F, 0.95F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:maoyao"));

    /**
     * A CREATURE entry with 0.85F and 1.1F, passing 10 and 1. QINGQIU_FOXFIRE was registered
     * before it under a separate path.
     */
    public static final RegistryObject<EntityType<QingqiuFoxEntity>> QINGQIU_FOX = ENTITIES.register(
            "qingqiu_fox",
            () -> EntityType.Builder.<QingqiuFoxEntity>m_20704_(QingqiuFoxEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.85F, 1.1F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:qingqiu_fox"));

    /**
     * Passes 0.6F, 12 and 1, with the prefixed final string.
     */
    public static final RegistryObject<EntityType<FengRenShuBladeEntity>> FENG_REN_SHU_BLADE = ENTITIES.register(
            "feng_ren_shu_blade",
            () -> EntityType.Builder.<FengRenShuBladeEntity>m_20704_(FengRenShuBladeEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 0.6F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:feng_ren_shu_blade"));

    /**
     * Passes 0.4F, 12 and 1, identical to NATAL_SWORD in every argument.
     */
    public static final RegistryObject<EntityType<YuJianSwordEntity>> YU_JIAN_SWORD = ENTITIES.register(
            "yu_jian_sword",
            () -> EntityType.Builder.<YuJianSwordEntity>m_20704_(YuJianSwordEntity::new, MobCategory.MISC)
                    .m_20699_(0.4F, 0.4F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:yu_jian_sword"));

    /**
     * Has the same arguments as YU_JIAN_SWORD; only the path and class differ.
     */
    public static final RegistryObject<EntityType<NatalSwordEntity>> NATAL_SWORD = ENTITIES.register(
            "natal_sword",
            () -> EntityType.Builder.<NatalSwordEntity>m_20704_(NatalSwordEntity::new, MobCategory.MISC)
                    .m_20699_(0.4F, 0.4F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:natal_sword"));

    /**
     * Passes 2.0F, 12 and 1. METEOR uses the same 2.0F pair but passes 160.
     */
    public static final RegistryObject<EntityType<InkSealEntity>> INK_SEAL = ENTITIES.register(
            "ink_seal",
            () -> EntityType.Builder.<InkSealEntity>m_20704_(InkSealEntity::new, MobCategory.MISC)
                    .m_20699_(2.0F, 2.0F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:ink_seal"));

    /**
     * Passes 1.0F, 12 and 1, matching ZHEN_YUE_JIN_ZHANG below.
     */
    public static final RegistryObject<EntityType<FireLotusShieldEntity>> FIRE_LOTUS_SHIELD = ENTITIES.register(
            "fire_lotus_shield",
            () -> EntityType.Builder.<FireLotusShieldEntity>m_20704_(FireLotusShieldEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:fire_lotus_shield"));

    /**
     * The last registration in the class. Its arguments copy FIRE_LOTUS_SHIELD's.
     */
    public static final RegistryObject<EntityType<ZhenYueJinZhangEntity>> ZHEN_YUE_JIN_ZHANG = ENTITIES.register(
            "zhen_yue_jin_zhang",
            () -> EntityType.Builder.<ZhenYueJinZhangEntity>m_20704_(ZhenYueJinZhangEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("teldavo_cultivation:zhen_yue_jin_zhang"));

    /**
     * Everything in the class is static. The fields are set up when the class loads, not through
     * any instance.
     */
    private ModEntities() {
    }

    /**
     * Calling this static method first initialises the class, so every field above has already
     * stored its entry in ENTITIES before the register is attached. Pass the mod event bus, which
     * fires the registry event. If the bus never fires that event, every field stays empty.
     */
    public static void register(IEventBus bus) {
        // From here ENTITIES listens for the registry event. When the event fires, it runs each
        // stored supplier and fills the matching RegistryObject.
        ENTITIES.register(bus);
    }
}
