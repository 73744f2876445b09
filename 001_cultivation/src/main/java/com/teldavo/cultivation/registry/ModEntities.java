/*
 * Declares the mod's entity types through one Forge DeferredRegister: each public static field
 * queues a name plus a lazy supplier that builds the EntityType, and register(bus) attaches the
 * whole queue to an event bus so Forge runs those suppliers during its registry event. Static
 * initializers run top to bottom when the class is first touched, so every entry is queued before
 * the subscribe call in register(bus) can happen. Each RegistryObject field is a handle that has
 * no value until that registry event has run. Every builder chain starts at m_20704_ with a
 * constructor reference and a MobCategory and ends at m_20712_ with the same string that was
 * passed to ENTITIES.register.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.entity.BloodDemonBladeArtEntity;
import com.teldavo.cultivation.entity.BloodFlameRaimentEntity;
import com.teldavo.cultivation.entity.BloodShadowDashEntity;
import com.teldavo.cultivation.entity.BloodSpikeEntity;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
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
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.MagneticReversalFieldEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.entity.MushroomCloudEntity;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderStrikeEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;
import com.teldavo.cultivation.entity.PermafrostDomainEntity;
import com.teldavo.cultivation.entity.QiOrbEntity;
import com.teldavo.cultivation.entity.RuneThunderTrapEntity;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.ShockwaveEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.SkyTrailEntity;
import com.teldavo.cultivation.entity.SpellReflectionFieldEntity;
import com.teldavo.cultivation.entity.SpiritAltarEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.ThunderBlinkStrikeEntity;
import com.teldavo.cultivation.entity.TideOfRenewalEntity;
import com.teldavo.cultivation.entity.VerdantBindEntity;
import com.teldavo.cultivation.entity.VoidTrialControllerEntity;
import com.teldavo.cultivation.entity.VoidTrialShadowEntity;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.SoulReaperEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static registry handles; final with a private constructor so it is neither subclassed
 * nor instantiated. The fields are public so other code can reach the handles, but reading a
 * handle's value is only meaningful after the registry event has filled it.
 */
public final class ModEntities {

    /**
     * Empty and private because the class keeps no instance state; everything lives in the static
     * fields below.
     */
    private ModEntities() {
    }

    /**
     * Must stay the first static field. Static initializers run in textual order, so if this moved
     * below the entries, every ENTITIES.register call would run against null and the class would
     * fail to load. The namespace string has to equal the mod id. Every id below becomes
     * "teldavo_cultivation:<name>".
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "teldavo_cultivation");

    /**
     * Pattern shared by every entry: ENTITIES.register returns the RegistryObject at once, but the
     * lambda body (the builder chain and the QiOrbEntity::new reference) runs only when Forge
     * fires the entity-type registry event. The explicit <QiOrbEntity> on m_20704_ fixes the
     * builder's type argument so the built type matches EntityType<QiOrbEntity> in the
     * declaration. The name is turned into a resource location immediately, so an invalid
     * character such as an uppercase letter throws during class initialization, and a name
     * registered twice in this DeferredRegister throws IllegalArgumentException.
     */
    public static final RegistryObject<EntityType<QiOrbEntity>> QI_ORB =
            ENTITIES.register("qi_orb", () -> EntityType.Builder
                    .<QiOrbEntity>m_20704_(QiOrbEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(16)
                    .m_20717_(2)
                    .m_20712_("qi_orb"));

    /**
     * Passes 10 to m_20717_, higher than the 1 most entries use, and 64 to m_20702_. Unlike
     * GREAT_FIREBALL, which also passes 1.0F twice, the two fireball entries differ in both ints:
     * 64 and 10 here, 96 and 1 there.
     */
    public static final RegistryObject<EntityType<TeldavoFireballEntity>> TELDAVO_FIREBALL =
            ENTITIES.register("teldavo_fireball", () -> EntityType.Builder
                    .<TeldavoFireballEntity>m_20704_(TeldavoFireballEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20702_(64)
                    .m_20717_(10)
                    .m_20712_("teldavo_fireball"));

    /**
     * Same chain shape as STONE_BULLET below; only the m_20699_ floats differ (0.5F here, 0.35F
     * there), both passing 96 and 1. The name string appears twice, in register and in m_20712_,
     * and every entry keeps the two equal, so a rename has to touch both.
     */
    public static final RegistryObject<EntityType<SwordProjectileEntity>> SWORD_PROJECTILE =
            ENTITIES.register("sword_projectile", () -> EntityType.Builder
                    .<SwordProjectileEntity>m_20704_(SwordProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("sword_projectile"));

    /**
     * Identical to SWORD_PROJECTILE apart from the class, name and the 0.35F pair; neither calls
     * m_20719_, unlike ICE_SWORD_PROJECTILE further down.
     */
    public static final RegistryObject<EntityType<StoneBulletEntity>> STONE_BULLET =
            ENTITIES.register("stone_bullet", () -> EntityType.Builder
                    .<StoneBulletEntity>m_20704_(StoneBulletEntity::new, MobCategory.MISC)
                    .m_20699_(0.35F, 0.35F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("stone_bullet"));

    /**
     * First entry in the file to call m_20719_. It must come before m_20712_: the supplier has to
     * return what m_20712_ yields, an EntityType, so further builder calls cannot follow it. Each
     * earlier call returns the builder, so their order among themselves can vary.
     */
    public static final RegistryObject<EntityType<HeavenPiercingConeEntity>> HEAVEN_PIERCING_CONE =
            ENTITIES.register("heaven_piercing_cone", () -> EntityType.Builder
                    .<HeavenPiercingConeEntity>m_20704_(HeavenPiercingConeEntity::new, MobCategory.MISC)
                    .m_20699_(0.7F, 0.7F)
                    .m_20702_(160)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("heaven_piercing_cone"));

    /**
     * Its 192 for m_20702_ is the second-largest value in the file, below only SKY_TRAIL's 256;
     * the chain otherwise follows HEAVEN_PIERCING_CONE, including m_20719_.
     */
    public static final RegistryObject<EntityType<BuddhaFireLotusEntity>> BUDDHA_FIRE_LOTUS =
            ENTITIES.register("buddha_fire_lotus", () -> EntityType.Builder
                    .<BuddhaFireLotusEntity>m_20704_(BuddhaFireLotusEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 0.8F)
                    .m_20702_(192)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("buddha_fire_lotus"));

    /**
     * Uses the 96 and 1 pair common to most entries, plus m_20719_; the 0.55F pair sits between
     * SWORD_PROJECTILE's 0.5F and HEAVEN_PIERCING_CONE's 0.7F.
     */
    public static final RegistryObject<EntityType<PalmThunderOrbEntity>> PALM_THUNDER_ORB =
            ENTITIES.register("palm_thunder_orb", () -> EntityType.Builder
                    .<PalmThunderOrbEntity>m_20704_(PalmThunderOrbEntity::new, MobCategory.MISC)
                    .m_20699_(0.55F, 0.55F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("palm_thunder_orb"));

    /**
     * Shares the 1.0F pair with TELDAVO_FIREBALL but passes 96 and 1 rather than 64 and 10. Like
     * METEOR below, it has no m_20719_ call.
     */
    public static final RegistryObject<EntityType<GreatFireballEntity>> GREAT_FIREBALL =
            ENTITIES.register("great_fireball", () -> EntityType.Builder
                    .<GreatFireballEntity>m_20704_(GreatFireballEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("great_fireball"));

    /**
     * The 2.0F pair is used only here, by SKY_SPLITTING_SWORD_AURA and by SHOCKWAVE, and all three
     * pass 160 to m_20702_; of the three, only this one omits m_20719_.
     */
    public static final RegistryObject<EntityType<MeteorEntity>> METEOR =
            ENTITIES.register("meteor", () -> EntityType.Builder
                    .<MeteorEntity>m_20704_(MeteorEntity::new, MobCategory.MISC)
                    .m_20699_(2.0F, 2.0F)
                    .m_20702_(160)
                    .m_20717_(1)
                    .m_20712_("meteor"));

    /**
     * One of three entries passing 20 to m_20717_, the others being SKY_TRAIL and SEAT; it also
     * calls m_20719_ and uses 160 for m_20702_.
     */
    public static final RegistryObject<EntityType<MushroomCloudEntity>> MUSHROOM_CLOUD =
            ENTITIES.register("mushroom_cloud", () -> EntityType.Builder
                    .<MushroomCloudEntity>m_20704_(MushroomCloudEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20702_(160)
                    .m_20717_(20)
                    .m_20719_()
                    .m_20712_("mushroom_cloud"));

    /**
     * A separate registered type from SKY_SPLITTING_SWORD_AURA, with its own class and id, so
     * comparing the two EntityType values never finds them equal even though the names overlap.
     */
    public static final RegistryObject<EntityType<SwordAuraEntity>> SWORD_AURA =
            ENTITIES.register("sword_aura", () -> EntityType.Builder
                    .<SwordAuraEntity>m_20704_(SwordAuraEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 0.6F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("sword_aura"));

    /**
     * First entry whose two m_20699_ floats differ, 1.5F then 2.5F; the arguments are independent,
     * so the second may exceed the first. It also calls m_20719_.
     */
    public static final RegistryObject<EntityType<IceShellEntity>> ICE_SHELL =
            ENTITIES.register("ice_shell", () -> EntityType.Builder
                    .<IceShellEntity>m_20704_(IceShellEntity::new, MobCategory.MISC)
                    .m_20699_(1.5F, 2.5F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("ice_shell"));

    /**
     * Same arguments as SHOCKWAVE (2.0F, 160, 1 and m_20719_); only the class and the name
     * distinguish the two.
     */
    public static final RegistryObject<EntityType<SkySplittingSwordAuraEntity>> SKY_SPLITTING_SWORD_AURA =
            ENTITIES.register("sky_splitting_sword_aura", () -> EntityType.Builder
                    .<SkySplittingSwordAuraEntity>m_20704_(SkySplittingSwordAuraEntity::new, MobCategory.MISC)
                    .m_20699_(2.0F, 2.0F)
                    .m_20702_(160)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("sky_splitting_sword_aura"));

    /**
     * Its 256 for m_20702_ is the largest value in the file. Paired with 20 for m_20717_, matching
     * MUSHROOM_CLOUD and SEAT, and it calls m_20719_.
     */
    public static final RegistryObject<EntityType<SkyTrailEntity>> SKY_TRAIL =
            ENTITIES.register("sky_trail", () -> EntityType.Builder
                    .<SkyTrailEntity>m_20704_(SkyTrailEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20702_(256)
                    .m_20717_(20)
                    .m_20719_()
                    .m_20712_("sky_trail"));

    /**
     * Same arguments as SKY_SPLITTING_SWORD_AURA; if one pair of numbers is tuned, the other stays
     * as it is unless edited separately.
     */
    public static final RegistryObject<EntityType<ShockwaveEntity>> SHOCKWAVE =
            ENTITIES.register("shockwave", () -> EntityType.Builder
                    .<ShockwaveEntity>m_20704_(ShockwaveEntity::new, MobCategory.MISC)
                    .m_20699_(2.0F, 2.0F)
                    .m_20702_(160)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("shockwave"));

    /**
     * One of only two entries using MobCategory.CREATURE, the other being WOODEN_GUARDIAN. It is
     * the only chain with no m_20717_ call, so whatever the builder holds by default is kept. Its
     * m_20702_ value is 10.
     */
    public static final RegistryObject<EntityType<WanderingCultivatorEntity>> WANDERING_CULTIVATOR =
            ENTITIES.register("wandering_cultivator", () -> EntityType.Builder
                    .<WanderingCultivatorEntity>m_20704_(WanderingCultivatorEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20712_("wandering_cultivator"));

    /**
     * Shares the (0.6F, 1.95F) pair with WANDERING_CULTIVATOR but is registered as
     * MobCategory.MISC and calls m_20719_; both classes come from the npc package.
     */
    public static final RegistryObject<EntityType<SoulReaperEntity>> SOUL_REAPER =
            ENTITIES.register("soul_reaper", () -> EntityType.Builder
                    .<SoulReaperEntity>m_20704_(SoulReaperEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(64)
                    .m_20717_(2)
                    .m_20719_()
                    .m_20712_("soul_reaper"));

    /**
     * One of two entries calling m_20698_, the other being SEAT. Its floats run the other way from
     * the upright-style pairs: 1.8F first, 0.5F second, where WANDERING_CULTIVATOR passes 0.6F
     * then 1.95F. It also calls m_20719_.
     */
    public static final RegistryObject<EntityType<CorpseEntity>> CORPSE =
            ENTITIES.register("corpse", () -> EntityType.Builder
                    .<CorpseEntity>m_20704_(CorpseEntity::new, MobCategory.MISC)
                    .m_20699_(1.8F, 0.5F)
                    .m_20702_(48)
                    .m_20717_(2)
                    .m_20698_()
                    .m_20719_()
                    .m_20712_("corpse"));

    /**
     * The only entry that calls m_20716_, and its 0.001F pair is the smallest in the file. It
     * calls m_20698_ like CORPSE but not m_20719_, and pairs 8 for m_20702_ with 20 for m_20717_.
     */
    public static final RegistryObject<EntityType<SeatEntity>> SEAT =
            ENTITIES.register("seat", () -> EntityType.Builder
                    .<SeatEntity>m_20704_(SeatEntity::new, MobCategory.MISC)
                    .m_20699_(0.001F, 0.001F)
                    .m_20702_(8)
                    .m_20717_(20)
                    .m_20698_()
                    .m_20716_()
                    .m_20712_("seat"));

    /**
     * Differs from SWORD_PROJECTILE in the 0.45F pair against 0.5F and in calling m_20719_; both
     * pass 96 and 1.
     */
    public static final RegistryObject<EntityType<IceSwordProjectileEntity>> ICE_SWORD_PROJECTILE =
            ENTITIES.register("ice_sword_projectile", () -> EntityType.Builder
                    .<IceSwordProjectileEntity>m_20704_(IceSwordProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(0.45F, 0.45F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("ice_sword_projectile"));

    /**
     * The (1.65F, 1.2F) pair is unequal, with the first float larger; no m_20719_ call, and the
     * usual 96 and 1.
     */
    public static final RegistryObject<EntityType<SurgingWaveProjectileEntity>> SURGING_WAVE_PROJECTILE =
            ENTITIES.register("surging_wave_projectile", () -> EntityType.Builder
                    .<SurgingWaveProjectileEntity>m_20704_(SurgingWaveProjectileEntity::new, MobCategory.MISC)
                    .m_20699_(1.65F, 1.2F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("surging_wave_projectile"));

    /**
     * Equal 1.2F pair with 96 and 1; the same first float as RUNE_THUNDER_TRAP, whose second float
     * is only 0.25F.
     */
    public static final RegistryObject<EntityType<VerdantBindEntity>> VERDANT_BIND =
            ENTITIES.register("verdant_bind", () -> EntityType.Builder
                    .<VerdantBindEntity>m_20704_(VerdantBindEntity::new, MobCategory.MISC)
                    .m_20699_(1.2F, 1.2F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("verdant_bind"));

    /**
     * Passes 3.6F for both floats, the same number WOODEN_GUARDIAN uses as its second float; the
     * ints stay at 96 and 1.
     */
    public static final RegistryObject<EntityType<WaterPrisonEntity>> WATER_PRISON =
            ENTITIES.register("water_prison", () -> EntityType.Builder
                    .<WaterPrisonEntity>m_20704_(WaterPrisonEntity::new, MobCategory.MISC)
                    .m_20699_(3.6F, 3.6F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("water_prison"));

    /**
     * The (1.0F, 3.0F) pair has the second float three times the first; otherwise the standard 96
     * and 1 without m_20719_.
     */
    public static final RegistryObject<EntityType<GlacialWallSegmentEntity>> GLACIAL_WALL_SEGMENT =
            ENTITIES.register("glacial_wall_segment", () -> EntityType.Builder
                    .<GlacialWallSegmentEntity>m_20704_(GlacialWallSegmentEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 3.0F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("glacial_wall_segment"));

    /**
     * The most lopsided pair in the file: 6.0F against 0.25F, a ratio of 6.0 / 0.25 = 24, compared
     * with 1.2 / 0.25 = 4.8 for RUNE_THUNDER_TRAP and 1.8 / 0.5 = 3.6 for CORPSE.
     */
    public static final RegistryObject<EntityType<MagneticReversalFieldEntity>> MAGNETIC_REVERSAL_FIELD =
            ENTITIES.register("magnetic_reversal_field", () -> EntityType.Builder
                    .<MagneticReversalFieldEntity>m_20704_(MagneticReversalFieldEntity::new, MobCategory.MISC)
                    .m_20699_(6.0F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("magnetic_reversal_field"));

    /**
     * Starts a run of entries that use 0.25F, 96 and 1 and differ only by class and name:
     * FLAME_DASH, BLOOD_SHADOW_DASH, BLOOD_DEMON_BLADE_ART and THUNDER_BLINK_STRIKE also follow
     * it, as does PARASITE_SPIRIT_SEED.
     */
    public static final RegistryObject<EntityType<SpellReflectionFieldEntity>> SPELL_REFLECTION_FIELD =
            ENTITIES.register("spell_reflection_field", () -> EntityType.Builder
                    .<SpellReflectionFieldEntity>m_20704_(SpellReflectionFieldEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("spell_reflection_field"));

    /**
     * Same arguments as SPELL_REFLECTION_FIELD; no m_20719_ call.
     */
    public static final RegistryObject<EntityType<FlameDashEntity>> FLAME_DASH =
            ENTITIES.register("flame_dash", () -> EntityType.Builder
                    .<FlameDashEntity>m_20704_(FlameDashEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("flame_dash"));

    /**
     * Passes 64 for m_20702_ where its blood-named neighbours pass 96, with a 0.45F pair like
     * ICE_SWORD_PROJECTILE but without m_20719_.
     */
    public static final RegistryObject<EntityType<BloodSpikeEntity>> BLOOD_SPIKE =
            ENTITIES.register("blood_spike", () -> EntityType.Builder
                    .<BloodSpikeEntity>m_20704_(BloodSpikeEntity::new, MobCategory.MISC)
                    .m_20699_(0.45F, 0.45F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_("blood_spike"));

    /**
     * Same 0.25F, 96 and 1 as FLAME_DASH; its name and class alone separate it.
     */
    public static final RegistryObject<EntityType<BloodShadowDashEntity>> BLOOD_SHADOW_DASH =
            ENTITIES.register("blood_shadow_dash", () -> EntityType.Builder
                    .<BloodShadowDashEntity>m_20704_(BloodShadowDashEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("blood_shadow_dash"));

    /**
     * Another copy of the 0.25F, 96 and 1 chain; changing these numbers here leaves the similar
     * entries untouched.
     */
    public static final RegistryObject<EntityType<BloodDemonBladeArtEntity>> BLOOD_DEMON_BLADE_ART =
            ENTITIES.register("blood_demon_blade_art", () -> EntityType.Builder
                    .<BloodDemonBladeArtEntity>m_20704_(BloodDemonBladeArtEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("blood_demon_blade_art"));

    /**
     * Among the entries whose names contain blood, this is the only one that calls m_20719_;
     * otherwise it matches BLOOD_DEMON_BLADE_ART.
     */
    public static final RegistryObject<EntityType<BloodFlameRaimentEntity>> BLOOD_FLAME_RAIMENT =
            ENTITIES.register("blood_flame_raiment", () -> EntityType.Builder
                    .<BloodFlameRaimentEntity>m_20704_(BloodFlameRaimentEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("blood_flame_raiment"));

    /**
     * Same arguments as FLAME_DASH and BLOOD_SHADOW_DASH, with no m_20719_ call.
     */
    public static final RegistryObject<EntityType<ThunderBlinkStrikeEntity>> THUNDER_BLINK_STRIKE =
            ENTITIES.register("thunder_blink_strike", () -> EntityType.Builder
                    .<ThunderBlinkStrikeEntity>m_20704_(ThunderBlinkStrikeEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("thunder_blink_strike"));

    /**
     * Uses (0.6F, 1.8F), the same pair as VOID_TRIAL_SHADOW, though the two pass different ints:
     * 96 and 1 here, 12 and 1 there.
     */
    public static final RegistryObject<EntityType<MirrorWaterCloneEntity>> MIRROR_WATER_CLONE =
            ENTITIES.register("mirror_water_clone", () -> EntityType.Builder
                    .<MirrorWaterCloneEntity>m_20704_(MirrorWaterCloneEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("mirror_water_clone"));

    /**
     * Mirrors BLOOD_FLAME_RAIMENT, with 0.25F, 96, 1 and m_20719_; its partner FROST_MIRROR_SHARD
     * below differs only in a 0.22F pair.
     */
    public static final RegistryObject<EntityType<FrostMirrorArmorEntity>> FROST_MIRROR_ARMOR =
            ENTITIES.register("frost_mirror_armor", () -> EntityType.Builder
                    .<FrostMirrorArmorEntity>m_20704_(FrostMirrorArmorEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("frost_mirror_armor"));

    /**
     * The 0.22F pair is slightly smaller than the 0.25F used by FROST_MIRROR_ARMOR; both call
     * m_20719_.
     */
    public static final RegistryObject<EntityType<FrostMirrorShardEntity>> FROST_MIRROR_SHARD =
            ENTITIES.register("frost_mirror_shard", () -> EntityType.Builder
                    .<FrostMirrorShardEntity>m_20704_(FrostMirrorShardEntity::new, MobCategory.MISC)
                    .m_20699_(0.22F, 0.22F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("frost_mirror_shard"));

    /**
     * The last entry in the file to use the 0.25F, 96 and 1 combination without m_20719_.
     */
    public static final RegistryObject<EntityType<ParasiteSpiritSeedEntity>> PARASITE_SPIRIT_SEED =
            ENTITIES.register("parasite_spirit_seed", () -> EntityType.Builder
                    .<ParasiteSpiritSeedEntity>m_20704_(ParasiteSpiritSeedEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(96)
                    .m_20717_(1)
                    .m_20712_("parasite_spirit_seed"));

    /**
     * Passes 6 to m_20702_, the smallest value in the file, shared only with RUNE_THUNDER_TRAP;
     * the (1.75F, 2.8F) pair is unequal.
     */
    public static final RegistryObject<EntityType<SpiritAltarEntity>> SPIRIT_ALTAR =
            ENTITIES.register("spirit_altar", () -> EntityType.Builder
                    .<SpiritAltarEntity>m_20704_(SpiritAltarEntity::new, MobCategory.MISC)
                    .m_20699_(1.75F, 2.8F)
                    .m_20702_(6)
                    .m_20717_(1)
                    .m_20712_("spirit_altar"));

    /**
     * Also passes 6 to m_20702_; its (1.2F, 0.25F) pair puts the larger float first, like
     * MAGNETIC_REVERSAL_FIELD and CORPSE.
     */
    public static final RegistryObject<EntityType<RuneThunderTrapEntity>> RUNE_THUNDER_TRAP =
            ENTITIES.register("rune_thunder_trap", () -> EntityType.Builder
                    .<RuneThunderTrapEntity>m_20704_(RuneThunderTrapEntity::new, MobCategory.MISC)
                    .m_20699_(1.2F, 0.25F)
                    .m_20702_(6)
                    .m_20717_(1)
                    .m_20712_("rune_thunder_trap"));

    /**
     * The second MobCategory.CREATURE entry; unlike WANDERING_CULTIVATOR it does call m_20717_,
     * with 1, and passes 8 to m_20702_.
     */
    public static final RegistryObject<EntityType<WoodenGuardianEntity>> WOODEN_GUARDIAN =
            ENTITIES.register("wooden_guardian", () -> EntityType.Builder
                    .<WoodenGuardianEntity>m_20704_(WoodenGuardianEntity::new, MobCategory.CREATURE)
                    .m_20699_(1.9F, 3.6F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("wooden_guardian"));

    /**
     * One of the entries passing 8 to m_20702_, together with SEAT, WOODEN_GUARDIAN,
     * TIDE_OF_RENEWAL and MYRIAD_BLOOD_REVERSION; the floats are the common 0.25F pair.
     */
    public static final RegistryObject<EntityType<PermafrostDomainEntity>> PERMAFROST_DOMAIN =
            ENTITIES.register("permafrost_domain", () -> EntityType.Builder
                    .<PermafrostDomainEntity>m_20704_(PermafrostDomainEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("permafrost_domain"));

    /**
     * Same arguments as NINE_HEAVENS_THUNDER_STRIKE below (0.25F, 40, 1); the value 40 for
     * m_20702_ appears only in these two entries and FIVE_PEAKS_SEAL.
     */
    public static final RegistryObject<EntityType<NineHeavensThunderPrisonEntity>> NINE_HEAVENS_THUNDER_PRISON =
            ENTITIES.register("nine_heavens_thunder_prison", () -> EntityType.Builder
                    .<NineHeavensThunderPrisonEntity>m_20704_(NineHeavensThunderPrisonEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(40)
                    .m_20717_(1)
                    .m_20712_("nine_heavens_thunder_prison"));

    /**
     * Registered as its own type even though its numbers equal those of
     * NINE_HEAVENS_THUNDER_PRISON, so each keeps a separate class and id.
     */
    public static final RegistryObject<EntityType<NineHeavensThunderStrikeEntity>> NINE_HEAVENS_THUNDER_STRIKE =
            ENTITIES.register("nine_heavens_thunder_strike", () -> EntityType.Builder
                    .<NineHeavensThunderStrikeEntity>m_20704_(NineHeavensThunderStrikeEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(40)
                    .m_20717_(1)
                    .m_20712_("nine_heavens_thunder_strike"));

    /**
     * Same 0.25F pair and 8 for m_20702_ as PERMAFROST_DOMAIN; no m_20719_ call.
     */
    public static final RegistryObject<EntityType<TideOfRenewalEntity>> TIDE_OF_RENEWAL =
            ENTITIES.register("tide_of_renewal", () -> EntityType.Builder
                    .<TideOfRenewalEntity>m_20704_(TideOfRenewalEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("tide_of_renewal"));

    // 法相 · 五岳镇封
    public static final RegistryObject<EntityType<FivePeaksSealEntity>> FIVE_PEAKS_SEAL =
            ENTITIES.register("five_peaks_seal", () -> EntityType.Builder
                    .<FivePeaksSealEntity>m_20704_(FivePeaksSealEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(40)
                    .m_20717_(1)
                    .m_20712_("five_peaks_seal"));

    // 法相 · 昆仑神树 - 神树实体与种子
    public static final RegistryObject<EntityType<KunlunSacredTreeEntity>> KUNLUN_SACRED_TREE =
            ENTITIES.register("kunlun_sacred_tree", () -> EntityType.Builder
                    .<KunlunSacredTreeEntity>m_20704_(KunlunSacredTreeEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("kunlun_sacred_tree"));

    /**
     * Same arguments as KUNLUN_SACRED_TREE above (0.25F, 10, 1), registered as a distinct type
     * with its own class and id.
     */
    public static final RegistryObject<EntityType<KunlunSacredTreeSeedEntity>> KUNLUN_SACRED_TREE_SEED =
            ENTITIES.register("kunlun_sacred_tree_seed", () -> EntityType.Builder
                    .<KunlunSacredTreeSeedEntity>m_20704_(KunlunSacredTreeSeedEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("kunlun_sacred_tree_seed"));

    // 禁术 · 冰封葬影境
    public static final RegistryObject<EntityType<GlacierBurialEntity>> GLACIER_BURIAL =
            ENTITIES.register("glacier_burial", () -> EntityType.Builder
                    .<GlacierBurialEntity>m_20704_(GlacierBurialEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("glacier_burial"));

    // 禁术 · 万血归元
    public static final RegistryObject<EntityType<MyriadBloodReversionEntity>> MYRIAD_BLOOD_REVERSION =
            ENTITIES.register("myriad_blood_reversion", () -> EntityType.Builder
                    .<MyriadBloodReversionEntity>m_20704_(MyriadBloodReversionEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(8)
                    .m_20717_(1)
                    .m_20712_("myriad_blood_reversion"));

    // 禁术 · 无尽血海
    public static final RegistryObject<EntityType<SeaOfOverwhelmingBloodEntity>> SEA_OF_OVERWHELMING_BLOOD =
            ENTITIES.register("sea_of_overwhelming_blood", () -> EntityType.Builder
                    .<SeaOfOverwhelmingBloodEntity>m_20704_(SeaOfOverwhelmingBloodEntity::new, MobCategory.MISC)
                    .m_20699_(5.0F, 6.0F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("sea_of_overwhelming_blood"));

    // 血锻本源 - 法宝实体
    public static final RegistryObject<EntityType<HeavenRefiningBloodArtifactEntity>> HEAVEN_REFINING_BLOOD_ARTIFACT =
            ENTITIES.register("heaven_refining_blood_artifact", () -> EntityType.Builder
                    .<HeavenRefiningBloodArtifactEntity>m_20704_(HeavenRefiningBloodArtifactEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 0.8F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("heaven_refining_blood_artifact"));

    // 金丹渡劫 - BOSS
    public static final RegistryObject<EntityType<GoldenCoreTrialBossEntity>> GOLDEN_CORE_TRIAL_BOSS =
            ENTITIES.register("golden_core_trial_boss", () -> EntityType.Builder
                    .<GoldenCoreTrialBossEntity>m_20704_(GoldenCoreTrialBossEntity::new, MobCategory.MISC)
                    .m_20699_(4.6F, 4.6F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("golden_core_trial_boss"));

    // 虚空试炼 - 控制器
    public static final RegistryObject<EntityType<VoidTrialControllerEntity>> VOID_TRIAL_CONTROLLER =
            ENTITIES.register("void_trial_controller", () -> EntityType.Builder
                    .<VoidTrialControllerEntity>m_20704_(VoidTrialControllerEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("void_trial_controller"));

    // 虚空试炼 - 影子
    public static final RegistryObject<EntityType<VoidTrialShadowEntity>> VOID_TRIAL_SHADOW =
            ENTITIES.register("void_trial_shadow", () -> EntityType.Builder
                    .<VoidTrialShadowEntity>m_20704_(VoidTrialShadowEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("void_trial_shadow"));

    /**
     * Callers must run this once during mod construction with the bus Forge posts registry events
     * on. Referencing the class to call it triggers class initialization first, so every static
     * field above has already queued its entry by the time the body runs.
     */
    public static void register(IEventBus bus) {
        // Subscribes the queue so Forge builds each entry when the registry event fires. Forge's
        // DeferredRegister throws IllegalStateException if this is called for a second bus, and
        // any ENTITIES.register call after that event has fired also throws, so all entries must
        // be declared as fields here.
        ENTITIES.register(bus);
    }
}
