/*
 * Collects the string constants the mod's game tests share, together with two static tracking sets
 * and one Forge event handler. The constants are batch names and fixture tags. Batch names are
 * independent literals, while each fixture and owner tag is built from one private prefix.
 * @GameTestHolder ties the class to the mod id for Forge's game test support.
 * @Mod.EventBusSubscriber on the FORGE bus has Forge register the static handler, so
 * forgetDepartedFixture runs for each EntityLeaveLevelEvent and, on a game test server, can pass
 * the entity on to forgetFixture. forgetFixture removes entries from CURRENT_RUN_FIXTURES by
 * object identity.
 */
package com.teldavo.cultivation.gametest;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * Manages game test entity isolation: shared batch and fixture tag constants, the tracking
 * collections, and the handler that forgets fixture entities when they leave a level.
 */
@GameTestHolder("teldavo_cultivation")
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GameTestEntityIsolationHooks {
    /**
     * Every fixture tag in this class is built from this prefix, so changing it renames all of
     * them at once. For example, the Jiaoren tag becomes "teldavo_gametest:jiaoren_fixture".
     */
    private static final String FIXTURE_TAG_PREFIX = "teldavo_gametest:";
    /**
     * Built on the fixture prefix, so owner tags also start with it, as
     * "teldavo_gametest:cell:...". A prefix test for fixture tags therefore matches owner tags
     * as well.
     */
    private static final String FIXTURE_OWNER_TAG_PREFIX = FIXTURE_TAG_PREFIX + "cell:";
    /**
     * The namespace matches the mod id in the class annotations, giving the id
     * "teldavo_cultivation:realms/nascent_soul".
     */
    private static final ResourceLocation BREAK02_NASCENT_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "realms/nascent_soul"
    );
    /**
     * Same namespace as the other realm ids: "teldavo_cultivation:realms/soul_formation".
     */
    private static final ResourceLocation BREAK03_SOUL_FORMATION_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "realms/soul_formation"
    );
    /**
     * Same namespace as the other realm ids: "teldavo_cultivation:realms/void_refining".
     */
    private static final ResourceLocation BREAK04_VOID_REFINING_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "realms/void_refining"
    );
    /**
     * A concurrent key set taken from ConcurrentHashMap, so adds and lookups from different
     * threads need no outside lock; like its backing map it rejects null elements. Entries name a
     * level by its ResourceKey, not by a Level object.
     */
    private static final Set<ResourceKey<Level>> INITIAL_PURGED_LEVELS = ConcurrentHashMap.newKeySet();
    /**
     * Backed by an IdentityHashMap, so membership uses == rather than Entity.equals or hashCode.
     * Two distinct entity objects are always separate entries, and removal needs the exact
     * instance that was stored. Unlike INITIAL_PURGED_LEVELS this set is unsynchronized, so it
     * must be used from one thread or under outside coordination. Holding the Entity objects keeps
     * them reachable until they are removed.
     */
    private static final Set<Entity> CURRENT_RUN_FIXTURES = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Batch names are plain strings compared by value, so the literal text decides grouping, not
     * the constant's name. Two constants with equal text would put their tests into one batch, and
     * editing a literal moves its tests to a new batch. These are compile-time constants, so code
     * that reads them has the text inlined and must be recompiled after a change.
     */
    public static final String SURGING_WAVE_PATH_BATCH = "surgingWaveProjectilePathBatch";
    public static final String SURGING_WAVE_FENCE_BATCH = "surgingWaveFenceCrossSectionBatch";
    public static final String SURGING_WAVE_DOME_SELECTION_BATCH = "surgingWaveDomeSelectionBatch";
    public static final String SPIRIT_FARMING_LIVING_BATCH = "spiritFarmingLivingEntityBatch";
    public static final String SNOW_SOUL_LOTUS_FREEZE_BATCH = "snowSoulLotusFreezeBatch";
    public static final String SNOW_SOUL_LOTUS_IMMUNITY_BATCH = "snowSoulLotusImmunityBatch";
    public static final String FLAME_DASH_MOVEMENT_BATCH = "flameDashMovementBatch";
    public static final String FLAME_DASH_COMBAT_BATCH = "flameDashCombatBatch";
    public static final String FLAME_DASH_TRAIL_BATCH = "flameDashTrailBatch";
    public static final String FLAME_DASH_DOME_BATCH = "flameDashDomeBatch";
    public static final String VERDANT_BIND_CORE_BATCH = "verdantBindCoreBatch";
    public static final String VERDANT_BIND_MOVEMENT_BATCH = "verdantBindMovementBatch";
    public static final String VERDANT_BIND_RULING_BATCH = "verdantBindRulingBatch";
    public static final String VERDANT_BIND_DOME_BATCH = "verdantBindDomeBatch";
    public static final String WATER_PRISON_CORE_BATCH = "waterPrisonCoreBatch";
    public static final String WATER_PRISON_MOVEMENT_BATCH = "waterPrisonMovementBatch";
    public static final String WATER_PRISON_PROJECTILE_BATCH = "waterPrisonProjectileBatch";
    public static final String WATER_PRISON_RULING_BATCH = "waterPrisonRulingBatch";
    public static final String WATER_PRISON_DOME_BATCH = "waterPrisonDomeBatch";
    public static final String GLACIAL_WALL_CORE_BATCH = "glacialWallCoreBatch";
    public static final String GLACIAL_WALL_MOVEMENT_BATCH = "glacialWallMovementBatch";
    public static final String GLACIAL_WALL_PROJECTILE_BATCH = "glacialWallProjectileBatch";
    public static final String GLACIAL_WALL_RULING_BATCH = "glacialWallRulingBatch";
    public static final String GLACIAL_WALL_DOME_BATCH = "glacialWallDomeBatch";
    public static final String MAGNETIC_REVERSAL_CORE_BATCH = "magneticReversalCoreBatch";
    public static final String MAGNETIC_REVERSAL_PROJECTILE_BATCH = "magneticReversalProjectileBatch";
    public static final String MAGNETIC_REVERSAL_RULING_BATCH = "magneticReversalRulingBatch";
    public static final String MAGNETIC_REVERSAL_NPC_BATCH = "magneticReversalNpcBatch";
    /**
     * The spell reflection group is the largest single-feature group here, with nine batch names
     * and no fixture tag.
     */
    public static final String SPELL_REFLECTION_CORE_BATCH = "spellReflectionCoreBatch";
    public static final String SPELL_REFLECTION_LOCK_BATCH = "spellReflectionLockBatch";
    public static final String SPELL_REFLECTION_DEATH_BATCH = "spellReflectionDeathBatch";
    public static final String SPELL_REFLECTION_STASIS_BATCH = "spellReflectionStasisBatch";
    public static final String SPELL_REFLECTION_PROJECTILE_BATCH = "spellReflectionProjectileBatch";
    public static final String SPELL_REFLECTION_RULING_BATCH = "spellReflectionRulingBatch";
    public static final String SPELL_REFLECTION_MAGNETIC_BATCH = "spellReflectionMagneticBatch";
    public static final String SPELL_REFLECTION_DOME_BATCH = "spellReflectionDomeBatch";
    public static final String SPELL_REFLECTION_NPC_BATCH = "spellReflectionNpcBatch";
    public static final String DUN_GUANG_BATCH = "dunGuangBatch";
    public static final String THUNDER_BLINK_CORE_BATCH = "thunderBlinkCoreBatch";
    public static final String THUNDER_BLINK_MOVEMENT_BATCH = "thunderBlinkMovementBatch";
    public static final String THUNDER_BLINK_RULING_BATCH = "thunderBlinkRulingBatch";
    public static final String THUNDER_BLINK_DOME_BATCH = "thunderBlinkDomeBatch";
    public static final String THUNDER_BLINK_NPC_BATCH = "thunderBlinkNpcBatch";
    public static final String BLOOD_FLAME_RAIMENT_CORE_BATCH = "bloodFlameRaimentCoreBatch";
    public static final String BLOOD_FLAME_RAIMENT_LIFECYCLE_BATCH = "bloodFlameRaimentLifecycleBatch";
    public static final String BLOOD_FLAME_RAIMENT_RULING_BATCH = "bloodFlameRaimentRulingBatch";
    public static final String BLOOD_FLAME_RAIMENT_NPC_BATCH = "bloodFlameRaimentNpcBatch";
    public static final String BLOOD02_CORE_BATCH = "blood02CoreBatch";
    public static final String BLOOD02_LIFECYCLE_BATCH = "blood02LifecycleBatch";
    public static final String BLOOD02_RULING_BATCH = "blood02RulingBatch";
    public static final String MIRROR_WATER_CLONE_CORE_BATCH = "mirrorWaterCloneCoreBatch";
    public static final String MIRROR_WATER_CLONE_RULING_BATCH = "mirrorWaterCloneRulingBatch";
    public static final String MIRROR_WATER_CLONE_LIFECYCLE_BATCH = "mirrorWaterCloneLifecycleBatch";
    public static final String MIRROR_WATER_CLONE_DOME_BATCH = "mirrorWaterCloneDomeBatch";
    public static final String MIRROR_WATER_CLONE_NPC_BATCH = "mirrorWaterCloneNpcBatch";
    public static final String FROST_MIRROR_ARMOR_CORE_BATCH = "frostMirrorArmorCoreBatch";
    public static final String FROST_MIRROR_ARMOR_RULING_BATCH = "frostMirrorArmorRulingBatch";
    public static final String FROST_MIRROR_ARMOR_LIFECYCLE_BATCH = "frostMirrorArmorLifecycleBatch";
    /**
     * Among the frost mirror armor batches, only the unload batch has its own fixture tag and
     * chunk coordinates declared beside it.
     */
    public static final String FROST_MIRROR_ARMOR_UNLOAD_BATCH = "frostMirrorArmorUnloadBatch";
    /**
     * Resolves to "teldavo_gametest:frost_mirror_armor_unload_fixture".
     */
    public static final String FROST_MIRROR_ARMOR_UNLOAD_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "frost_mirror_armor_unload_fixture";
    /**
     * These are chunk coordinates, not block coordinates. A chunk spans 16 blocks per axis, so
     * chunk X -62_482 covers block x from -999,712 to -999,697. The underscores are digit
     * separators only.
     */
    public static final int FROST_MIRROR_ARMOR_UNLOAD_CHUNK_X = -62_482;
    /**
     * Z is 18 chunks away from X (-62_464 minus -62_482), so the chunk is not on the diagonal. Its
     * block z runs from -999,424 to -999,409.
     */
    public static final int FROST_MIRROR_ARMOR_UNLOAD_CHUNK_Z = -62_464;
    public static final String FROST_MIRROR_ARMOR_PROJECTILE_BATCH = "frostMirrorArmorProjectileBatch";
    public static final String FROST_MIRROR_ARMOR_DOME_BATCH = "frostMirrorArmorDomeBatch";
    public static final String FROST_MIRROR_ARMOR_NPC_BATCH = "frostMirrorArmorNpcBatch";
    public static final String PARASITE_SPIRIT_SEED_CORE_BATCH = "parasiteSpiritSeedCoreBatch";
    public static final String PARASITE_SPIRIT_SEED_LIFECYCLE_BATCH = "parasiteSpiritSeedLifecycleBatch";
    public static final String PARASITE_SPIRIT_SEED_RULING_BATCH = "parasiteSpiritSeedRulingBatch";
    public static final String PARASITE_SPIRIT_SEED_DOME_BATCH = "parasiteSpiritSeedDomeBatch";
    public static final String PARASITE_SPIRIT_SEED_NPC_BATCH = "parasiteSpiritSeedNpcBatch";
    public static final String SPIRIT_ALTAR_CORE_BATCH = "spiritAltarCoreBatch";
    public static final String SPIRIT_ALTAR_LIFECYCLE_BATCH = "spiritAltarLifecycleBatch";
    public static final String SPIRIT_ALTAR_RULING_BATCH = "spiritAltarRulingBatch";
    public static final String SPIRIT_ALTAR_DOME_BATCH = "spiritAltarDomeBatch";
    public static final String SPIRIT_ALTAR_NPC_BATCH = "spiritAltarNpcBatch";
    public static final String RUNE_THUNDER_TRAP_CORE_BATCH = "runeThunderTrapCoreBatch";
    public static final String RUNE_THUNDER_TRAP_CHAIN_BATCH = "runeThunderTrapChainBatch";
    public static final String RUNE_THUNDER_TRAP_LIFECYCLE_BATCH = "runeThunderTrapLifecycleBatch";
    public static final String RUNE_THUNDER_TRAP_RULING_BATCH = "runeThunderTrapRulingBatch";
    public static final String RUNE_THUNDER_TRAP_DOME_BATCH = "runeThunderTrapDomeBatch";
    public static final String RUNE_THUNDER_TRAP_NPC_BATCH = "runeThunderTrapNpcBatch";
    /**
     * Eight batch names for one feature, none of them with a matching fixture tag in this class.
     */
    public static final String NINE_HEAVENS_THUNDER_PRISON_BATCH = "nineHeavensThunderPrisonBatch";
    public static final String NINE_HEAVENS_THUNDER_PRISON_CAP_BATCH = "nineHeavensThunderPrisonCapBatch";
    public static final String NINE_HEAVENS_THUNDER_PRISON_CADENCE_BATCH = "nineHeavensThunderPrisonCadenceBatch";
    public static final String NINE_HEAVENS_THUNDER_PRISON_AIM_BATCH = "nineHeavensThunderPrisonAimBatch";
    public static final String NINE_HEAVENS_THUNDER_PRISON_AMBIENT_CAP_BATCH = "nineHeavensThunderPrisonAmbientCapBatch";
    public static final String NINE_HEAVENS_THUNDER_PRISON_AMBIENT_FAIRNESS_BATCH = "nineHeavensThunderPrisonAmbientFairnessBatch";
    public static final String NINE_HEAVENS_THUNDER_PRISON_WEATHER_BATCH = "nineHeavensThunderPrisonWeatherBatch";
    public static final String NINE_HEAVENS_THUNDER_PRISON_DEFERRED_NPC_BATCH = "nineHeavensThunderPrisonDeferredNpcBatch";
    public static final String FIVE_PEAKS_CORE_BATCH = "fivePeaksCoreBatch";
    public static final String FIVE_PEAKS_MOVEMENT_BATCH = "fivePeaksMovementBatch";
    public static final String FIVE_PEAKS_PROJECTILE_BATCH = "fivePeaksProjectileBatch";
    public static final String FIVE_PEAKS_RULING_BATCH = "fivePeaksRulingBatch";
    public static final String FIVE_PEAKS_LIFECYCLE_BATCH = "fivePeaksLifecycleBatch";
    public static final String FIVE_PEAKS_DOME_BATCH = "fivePeaksDomeBatch";
    public static final String FIVE_PEAKS_NPC_BATCH = "fivePeaksNpcBatch";
    public static final String KUNLUN_SACRED_TREE_CORE_BATCH = "kunlunSacredTreeCoreBatch";
    public static final String KUNLUN_SACRED_TREE_LIFECYCLE_BATCH = "kunlunSacredTreeLifecycleBatch";
    public static final String KUNLUN_SACRED_TREE_PROJECTILE_BATCH = "kunlunSacredTreeProjectileBatch";
    public static final String KUNLUN_SACRED_TREE_PROJECTILE_DOME_BATCH = "kunlunSacredTreeProjectileDomeBatch";
    public static final String KUNLUN_SACRED_TREE_MOVEMENT_BATCH = "kunlunSacredTreeMovementBatch";
    public static final String KUNLUN_SACRED_TREE_EYE_RAY_BATCH = "kunlunSacredTreeEyeRayBatch";
    public static final String KUNLUN_SACRED_TREE_PLAYER_BATCH = "kunlunSacredTreePlayerBatch";
    public static final String KUNLUN_SACRED_TREE_DOME_BATCH = "kunlunSacredTreeDomeBatch";
    public static final String KUNLUN_SACRED_TREE_NPC_BATCH = "kunlunSacredTreeNpcBatch";
    public static final String WOODEN_GUARDIAN_CORE_BATCH = "woodenGuardianCoreBatch";
    public static final String WOODEN_GUARDIAN_AI_BATCH = "woodenGuardianAiBatch";
    public static final String WOODEN_GUARDIAN_PROJECTILE_BATCH = "woodenGuardianProjectileBatch";
    public static final String WOODEN_GUARDIAN_LIFECYCLE_BATCH = "woodenGuardianLifecycleBatch";
    public static final String WOODEN_GUARDIAN_RULING_BATCH = "woodenGuardianRulingBatch";
    public static final String WOODEN_GUARDIAN_DOME_BATCH = "woodenGuardianDomeBatch";
    public static final String WOODEN_GUARDIAN_NPC_BATCH = "woodenGuardianNpcBatch";
    /**
     * XUAN_GUI_BATCH's fixture tag is declared much further down, beside the beast blood essence
     * constants. Both are compile-time constants, so that distance changes nothing about
     * initialization.
     */
    public static final String XUAN_GUI_BATCH = "xuanGuiBatch";
    public static final String SHUANGYA_XUELANG_BATCH = "shuangyaXuelangBatch";
    /**
     * Every FIXTURE_TAG constant follows this pattern, as
     * "teldavo_gametest:shuangya_xuelang_fixture".
     */
    public static final String SHUANGYA_XUELANG_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "shuangya_xuelang_fixture";
    /**
     * Paired tags differ only in the suffix after the shared prefix. A prefix test therefore
     * matches all of them, and telling two apart needs a comparison on the whole tag.
     */
    public static final String TAIBEI_LINGHE_BATCH = "taibeiLingheBatch";
    public static final String TAIBEI_LINGHE_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "taibei_linghe_fixture";
    public static final String JINYU_XUANHUANG_BATCH = "jinyuXuanhuangBatch";
    public static final String JINYU_XUANHUANG_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "jinyu_xuanhuang_fixture";
    public static final String QINGXIAO_YULIN_BATCH = "qingxiaoYulinBatch";
    public static final String QINGXIAO_YULIN_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "qingxiao_yulin_fixture";
    /**
     * NATURAL_RESPAWN's tag comes three lines below, after the polish pair. Declaration order does
     * not matter, because each tag is a constant expression of two constants and is folded at
     * compile time.
     */
    public static final String NATURAL_RESPAWN_BATCH = "naturalRespawnBatch";
    public static final String POLISH_1534_BATCH = "polish1534Batch";
    public static final String POLISH_1534_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "polish_1534_fixture";
    public static final String NATURAL_RESPAWN_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "natural_respawn_fixture";
    /**
     * The dome batch has no tag of its own; only the base qingxiao batch above has one.
     */
    public static final String QINGXIAO_YULIN_DOME_BATCH = "qingxiaoYulinDomeBatch";
    public static final String JIAOREN_BATCH = "jiaorenBatch";
    public static final String JIAOREN_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "jiaoren_fixture";
    public static final String JIAOREN_DOME_BATCH = "jiaorenDomeBatch";
    public static final String NASCENT_SOUL_COMBAT_BATCH = "nascentSoulCombatBatch";
    public static final String NASCENT_SOUL_COMBAT_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "nascent_soul_combat_fixture";
    public static final String XUANYUAN_LONGGUI_BATCH = "xuanyuanLongguiBatch";
    public static final String XUANYUAN_LONGGUI_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "xuanyuan_longgui_fixture";
    public static final String RACE_BLOODLINE_BATCH = "raceBloodlineBatch";
    public static final String RACE_BLOODLINE_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "race_bloodline_fixture";
    public static final String BLOODLINE_TRAIT_BATCH = "bloodlineTraitBatch";
    public static final String BLOODLINE_TRAIT_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "bloodline_trait_fixture";
    /**
     * One of the batch names with no fixture tag paired beside it.
     */
    public static final String BLOODLINE_FEATURE_BATCH = "bloodlineFeatureBatch";
    public static final String BEAST_FORM_RENDER_BATCH = "beastFormRenderBatch";
    public static final String BEAST_FORM_RENDER_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "beast_form_render_fixture";
    public static final String BEAST_PLAYER_COMBAT_BATCH = "beastPlayerCombatBatch";
    public static final String BEAST_PLAYER_COMBAT_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "beast_player_combat_fixture";
    public static final String BLOODLINE_PARITY_BATCH = "bloodlineParityBatch";
    public static final String BLOODLINE_PARITY_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "bloodline_parity_fixture";
    public static final String BEAST_ART_FAMILY_BATCH = "beastArtFamilyBatch";
    public static final String BEAST_ART_FAMILY_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "beast_art_family_fixture";
    public static final String DEMON_FORM_BATCH = "demonFormBatch";
    public static final String DEMON_FORM_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "demon_form_fixture";
    public static final String BEAST_BLOOD_ESSENCE_BATCH = "beastBloodEssenceBatch";
    public static final String BEAST_BLOOD_ESSENCE_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "beast_blood_essence_fixture";
    /**
     * Resolves to "teldavo_gametest:xuan_gui_fixture" and pairs with XUAN_GUI_BATCH, declared near
     * the shuangya constants.
     */
    public static final String XUAN_GUI_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "xuan_gui_fixture";
    public static final String ROGUE_CAVE_BATCH = "rogueCaveBatch";
    public static final String ROGUE_CAVE_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "rogue_cave_fixture";
    public static final String XUANTING_SUANNI_BATCH = "xuantingSuanniBatch";
    public static final String XUANTING_SUANNI_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "xuanting_suanni_fixture";
    /**
     * The four tide of renewal batches have no fixture tags in this class.
     */
    public static final String TIDE_OF_RENEWAL_CORE_BATCH = "tideOfRenewalCoreBatch";
    public static final String TIDE_OF_RENEWAL_LIFECYCLE_BATCH = "tideOfRenewalLifecycleBatch";
    public static final String TIDE_OF_RENEWAL_RULING_BATCH = "tideOfRenewalRulingBatch";
    public static final String TIDE_OF_RENEWAL_NPC_BATCH = "tideOfRenewalNpcBatch";
    public static final String PERSONAL_SPIRIT_SHIELD_BATCH = "personalSpiritShieldBatch";
    /**
     * The last fixture tag. Like every fixture tag here, it starts with FIXTURE_TAG_PREFIX but not
     * with FIXTURE_OWNER_TAG_PREFIX, since no suffix begins with "cell:". An owner-prefix test
     * therefore never matches a fixture tag, even though the reverse test does match owner tags.
     */
    public static final String PERSONAL_SPIRIT_SHIELD_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "personal_spirit_shield_fixture";

    /**
     * Private and empty, so the class cannot be instantiated. Everything it offers is static,
     * including the handler that Forge's annotation-based registration calls.
     */
    private GameTestEntityIsolationHooks() {
    }

    /**
     * On a game test server, stops tracking an entity as a current-run fixture once it has
     * been removed from its level.
     */
    @SubscribeEvent
    public static void forgetDepartedFixture(EntityLeaveLevelEvent event) {
        // isGametestServer is checked first, and && short-circuits, so on any other server the
        // entity is never queried and CURRENT_RUN_FIXTURES is left as it is. Only a true result
        // from m_213877_ on the event's entity leads to removal. An entity that leaves a level
        // while that call returns false stays in the set.
        if (ForgeGameTestHooks.isGametestServer()
                && event.getEntity().m_213877_()) {
            // The event's entity is fetched again rather than stored; the event returns the same
            // entity that was tested above. Entities that were never added do no harm here,
            // because removing an absent element changes nothing.
            forgetFixture(event.getEntity());
        }
    }

    /**
     * Package-private, so other game test code in this package can drop an entity directly without
     * an event. Removal compares by reference, so a different Entity object that is equal by
     * equals() is not removed. A null argument is accepted by the IdentityHashMap-backed set and
     * finds nothing unless null was stored.
     */
    static void forgetFixture(Entity entity) {
        // The boolean from remove is discarded, so callers cannot tell whether the entity was
        // tracked. Calling this twice for the same entity is harmless: the second call finds
        // nothing.
        CURRENT_RUN_FIXTURES.remove(entity);
    }

}
