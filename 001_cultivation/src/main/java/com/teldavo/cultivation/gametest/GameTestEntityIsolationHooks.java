/*
 * Keeps GameTest batches from seeing each other's leftovers by removing, retiring or parking
 * fixture entities and resetting handler registries around each batch, when the server starts and
 * when it stops. Fixtures are recognised by entity tags that share one prefix, by entity type, or
 * by owner UUIDs with fixed prefixes. Cell tags written by markFixture also bind an entity to its
 * test's origin, so the allowsGameTestFixture checks can confine interactions to one cell. Each
 * before and after batch hook runs the same purge for its batch name, and most purges snapshot the
 * loaded entities and then clear stasis and shields, drop NPCs from sect data, discard non-players
 * and park or remove fake players, leaving other players in place. purgeLoadedFixtures shares
 * INITIAL_PURGED_LEVELS with the server-start handler, so its whole-level sweep runs at most once
 * per dimension until that set is cleared, while a highest-priority join listener refuses fixtures
 * reloaded from disk.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldCellAllocator;
import com.teldavo.cultivation.cultivation.trial.InnerWorldCellSavedData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldSessionData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.entity.BloodDemonBladeArtEntity;
import com.teldavo.cultivation.entity.BloodFlameRaimentEntity;
import com.teldavo.cultivation.entity.BloodShadowDashEntity;
import com.teldavo.cultivation.entity.BloodSpikeEntity;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.entity.FlameDashEntity;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.FrostMirrorShardEntity;
import com.teldavo.cultivation.entity.GlacialWallSegmentEntity;
import com.teldavo.cultivation.entity.GoldenCoreTrialBossEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.MagneticReversalFieldEntity;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderStrikeEntity;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;
import com.teldavo.cultivation.entity.RuneThunderTrapEntity;
import com.teldavo.cultivation.entity.SpellReflectionFieldEntity;
import com.teldavo.cultivation.entity.SpiritAltarEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.ThunderBlinkStrikeEntity;
import com.teldavo.cultivation.entity.TideOfRenewalEntity;
import com.teldavo.cultivation.entity.VerdantBindEntity;
import com.teldavo.cultivation.entity.VoidTrialControllerEntity;
import com.teldavo.cultivation.entity.VoidTrialShadowEntity;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BloodFlameRaimentHandler;
import com.teldavo.cultivation.event.BloodShadowDashHandler;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.DivineSenseHandler;
import com.teldavo.cultivation.event.FivePeaksSealHandler;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.GlacialWallHandler;
import com.teldavo.cultivation.event.KunlunSacredTreeHandler;
import com.teldavo.cultivation.event.MagneticReversalHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler;
import com.teldavo.cultivation.event.NineHeavensThunderWeatherSavedData;
import com.teldavo.cultivation.event.ParasiteSpiritSeedHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.ProjectileCountermeasureRules;
import com.teldavo.cultivation.event.RuneThunderTrapHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.event.SpiritAltarHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.ThunderBlinkHandler;
import com.teldavo.cultivation.event.TideOfRenewalHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.gametest.GameTestHolder;
import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.beast.BeastLootPreview;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.FireFeatherEntity;
import com.teldavo.cultivation.entity.JadeLanceEntity;
import com.teldavo.cultivation.entity.JiaoPearlEntity;
import com.teldavo.cultivation.entity.JiaorenDivineArts;
import com.teldavo.cultivation.entity.JinyuDivineArts;
import com.teldavo.cultivation.entity.MossSeedEntangle;
import com.teldavo.cultivation.entity.QingxiaoYulinDivineArts;
import com.teldavo.cultivation.entity.XuanyuanDivineArts;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import com.teldavo.cultivation.event.DunGuangHandler;
import com.teldavo.cultivation.event.FrostHowlHandler;
import com.teldavo.cultivation.event.MoralityEventHandler;
import com.teldavo.cultivation.event.MossJadeGuardHandler;
import com.teldavo.cultivation.event.NaturalRespawnTicker;
import com.teldavo.cultivation.event.SpiritPlantAuraHandler;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;

/**
 * Event-driven isolation helpers for reusable GameTest fixtures, run before and after each batch.
 */
@GameTestHolder("teldavo_cultivation")
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GameTestEntityIsolationHooks {
    /**
     * Every fixture-kind tag and every cell tag starts with this prefix, and the join listener,
     * forgetFixture, markFixture and hasFixtureTag all test for it. hasFixtureTag and most purge
     * methods spell the same text as string literals instead of reading this field, so changing
     * the prefix means changing those literals as well, or the purges stop finding anything.
     */
    private static final String FIXTURE_TAG_PREFIX = "teldavo_gametest:";
    /**
     * Prefix of the cell tag that ties a fixture to one test origin; fixtureOwnerTag appends x:y:z
     * to it and both interaction checks only look at tags that start with it. Because it extends
     * FIXTURE_TAG_PREFIX, forgetFixture strips cell tags too and the join listener also cancels
     * entities that carry only a cell tag.
     */
    private static final String FIXTURE_OWNER_TAG_PREFIX = FIXTURE_TAG_PREFIX + "cell:";
    /**
     * Advancement ids whose completed criteria the inner-world purges revoke: the break02 purge
     * uses this one and the break03 and break04 purges use the next two. When the server has no
     * advancement under an id, the matching revoke method returns without touching the player.
     */
    private static final ResourceLocation BREAK02_NASCENT_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "realms/nascent_soul");
    private static final ResourceLocation BREAK03_SOUL_FORMATION_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "realms/soul_formation");
    private static final ResourceLocation BREAK04_VOID_REFINING_ADVANCEMENT = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "realms/void_refining");
    /**
     * Dimension keys whose whole-level sweep has already run in this launch. purgeLoadedFixtures
     * uses the result of add as test-and-mark, so only the first call per dimension sweeps; the
     * server-start handler empties the set, which makes every dimension eligible once more.
     */
    private static final Set<ResourceKey<Level>> INITIAL_PURGED_LEVELS = ConcurrentHashMap.newKeySet();
    /**
     * Batch names shared by the hook annotations below and, being public, by the tests that
     * declare these batches. A hook runs for a batch only when both strings match exactly, so
     * renaming either side detaches the cleanup without any error.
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
    public static final String SPELL_REFLECTION_CORE_BATCH = "spellReflectionCoreBatch";
    public static final String SPELL_REFLECTION_LOCK_BATCH = "spellReflectionLockBatch";
    public static final String SPELL_REFLECTION_DEATH_BATCH = "spellReflectionDeathBatch";
    public static final String SPELL_REFLECTION_STASIS_BATCH = "spellReflectionStasisBatch";
    public static final String SPELL_REFLECTION_PROJECTILE_BATCH = "spellReflectionProjectileBatch";
    public static final String SPELL_REFLECTION_RULING_BATCH = "spellReflectionRulingBatch";
    public static final String SPELL_REFLECTION_MAGNETIC_BATCH = "spellReflectionMagneticBatch";
    public static final String SPELL_REFLECTION_DOME_BATCH = "spellReflectionDomeBatch";
    public static final String SPELL_REFLECTION_NPC_BATCH = "spellReflectionNpcBatch";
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
    public static final String FROST_MIRROR_ARMOR_UNLOAD_BATCH = "frostMirrorArmorUnloadBatch";
    /**
     * The exact tag that purgeFrostMirrorArmorUnloadFixtures matches; entities carrying only the
     * general frost mirror armor fixture tag are not touched by that purge.
     */
    public static final String FROST_MIRROR_ARMOR_UNLOAD_FIXTURE_TAG =
            FIXTURE_TAG_PREFIX + "frost_mirror_armor_unload_fixture";
    /**
     * Chunk coordinates, not block coordinates, of the chunk the unload batch may leave forced.
     * releaseFrostMirrorArmorUnloadTicket packs this pair into the long key it looks up in the
     * level's forced-chunk set and passes it to the unforce call as given.
     */
    public static final int FROST_MIRROR_ARMOR_UNLOAD_CHUNK_X = -62_482;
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
    public static final String NINE_HEAVENS_THUNDER_PRISON_BATCH = "nineHeavensThunderPrisonBatch";
    public static final String NINE_HEAVENS_THUNDER_PRISON_CAP_BATCH = "nineHeavensThunderPrisonCapBatch";
    public static final String NINE_HEAVENS_THUNDER_PRISON_CADENCE_BATCH = "nineHeavensThunderPrisonCadenceBatch";
    public static final String NINE_HEAVENS_THUNDER_PRISON_AIM_BATCH = "nineHeavensThunderPrisonAimBatch";
    public static final String NINE_HEAVENS_THUNDER_PRISON_AMBIENT_CAP_BATCH =
            "nineHeavensThunderPrisonAmbientCapBatch";
    public static final String NINE_HEAVENS_THUNDER_PRISON_AMBIENT_FAIRNESS_BATCH =
            "nineHeavensThunderPrisonAmbientFairnessBatch";
    public static final String NINE_HEAVENS_THUNDER_PRISON_WEATHER_BATCH =
            "nineHeavensThunderPrisonWeatherBatch";
    public static final String NINE_HEAVENS_THUNDER_PRISON_DEFERRED_NPC_BATCH =
            "nineHeavensThunderPrisonDeferredNpcBatch";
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
    public static final String KUNLUN_SACRED_TREE_PROJECTILE_DOME_BATCH =
            "kunlunSacredTreeProjectileDomeBatch";
    public static final String KUNLUN_SACRED_TREE_MOVEMENT_BATCH = "kunlunSacredTreeMovementBatch";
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
    public static final String TIDE_OF_RENEWAL_CORE_BATCH = "tideOfRenewalCoreBatch";
    public static final String TIDE_OF_RENEWAL_LIFECYCLE_BATCH = "tideOfRenewalLifecycleBatch";
    public static final String TIDE_OF_RENEWAL_RULING_BATCH = "tideOfRenewalRulingBatch";
    public static final String TIDE_OF_RENEWAL_NPC_BATCH = "tideOfRenewalNpcBatch";
    public static final String PERSONAL_SPIRIT_SHIELD_BATCH = "personalSpiritShieldBatch";
    /**
     * Same text as the literal matched by purgePersonalSpiritShieldFixtures, so entities tagged
     * with this constant are the ones that purge removes.
     */
    public static final String PERSONAL_SPIRIT_SHIELD_FIXTURE_TAG =
            FIXTURE_TAG_PREFIX + "personal_spirit_shield_fixture";

    /**
     * Holds only static hooks and helpers, so no instance is created.
     */
    private GameTestEntityIsolationHooks() {}

    /**
     * Highest priority makes this listener run before lower-priority ones, so a cancelled join is
     * settled before they handle the event. Only entities reloaded from disk into a server level
     * of a GameTest server are judged, newly spawned ones pass through, and the first rule below
     * that matches decides and returns.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void rejectLateLoadedPersistedFixture(EntityJoinLevelEvent event) {
        if (!ForgeGameTestHooks.isGametestServer() || !event.loadedFromDisk()
                || !(event.getLevel() instanceof ServerLevel)) {
            return;
        }
        // A reloaded sacred tree is not cancelled but handed to retirePersistedFixtureOnJoin, and
        // the early return means the tag rule at the end never cancels a tree, even a tree that
        // carries a fixture tag.
        if (event.getEntity() instanceof KunlunSacredTreeEntity tree) {
            KunlunSacredTreeHandler.retirePersistedFixtureOnJoin(tree);
            return;
        }
        // Sacred tree seeds and five peaks seals that come from disk are refused whatever tags or
        // owner they carry, so a reloaded one of either type never joins the level.
        if (event.getEntity() instanceof KunlunSacredTreeSeedEntity) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof FivePeaksSealEntity) {
            event.setCanceled(true);
            return;
        }
        // Trial bosses, heart demons, void controllers and void shadows are refused here only when
        // their owner UUID has the fixed prefix of the matching breakthrough fixture. A null owner
        // never matches, so an ownerless one goes on to the tag rule at the end.
        if (event.getEntity() instanceof GoldenCoreTrialBossEntity boss
                && isInnerWorldBreak02Uuid(boss.ownerUuid())) {
            event.setCanceled(true);
            return;
        }
        // A wandering cultivator is judged by this rule only while it is a heart demon trial; any
        // other cultivator falls through to the general tag rule.
        if (event.getEntity() instanceof WanderingCultivatorEntity demon
                && demon.isHeartDemonTrial() && isInnerWorldBreak03Uuid(demon.heartDemonOwnerUuid())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof VoidTrialControllerEntity controller
                && isInnerWorldBreak04Uuid(controller.ownerUuid())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof VoidTrialShadowEntity shadow
                && isInnerWorldBreak04Uuid(shadow.ownerUuid())) {
            event.setCanceled(true);
            return;
        }
        // Fallback for every other entity: a single tag starting with the fixture prefix, whether
        // a kind tag or a cell tag, is enough to cancel the join.
        boolean fixture = event.getEntity().m_19880_().stream()
                .anyMatch(tag -> tag.startsWith(FIXTURE_TAG_PREFIX));
        if (fixture) {
            event.setCanceled(true);
        }
    }

    /**
     * Purges the fixtures of every level, releases all forced chunks and saves each level's data
     * storage before the GameTest server stops.
     */
    @SubscribeEvent
    public static void cleanupReusableWorldOnServerStopping(ServerStoppingEvent event) {
        // Outside a GameTest server the shutdown leaves all levels as they are.
        if (!ForgeGameTestHooks.isGametestServer()) {
            return;
        }
        // The break04 purge reaches every level and the player list through the server, so this
        // level only serves as the route to that server; reading it assumes the server holds at
        // least one level.
        ServerLevel firstLevel = event.getServer().m_129785_().iterator().next();
        // The break04 purge runs once, before the per-level loop, so its player removal and
        // inner-world cell cleanup are done before any level is swept or saved.
        purgeInnerWorldBreak04Fixtures(firstLevel);
        int removedForcedChunks = 0;
        for (ServerLevel level : event.getServer().m_129785_()) {
            // purgeWholeLevel is called directly instead of through purgeLoadedFixtures, so the
            // sweep runs even for dimensions already marked in INITIAL_PURGED_LEVELS during this
            // launch.
            purgeWholeLevel(level);
            // toLongArray copies the forced set, which the unforce call below shrinks while the
            // loop runs; each packed long is split back into its chunk x and z for that call.
            for (long chunk : level.m_8902_().toLongArray()) {
                // The counter rises only when the unforce call reports a change, so the logged
                // number counts chunks that were actually released.
                if (level.m_8602_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk), false)) {
                    ++removedForcedChunks;
                }
            }
            // Saves the level's data storage after the purge and the unforcing, so what is written
            // at shutdown reflects the state after cleanup.
            level.m_8895_().m_78151_();
        }
        TeldavoCultivationMod.LOGGER.info(
                "[{}] GameTest reusable-world cleanup removed {} vanilla forced chunks",
                "teldavo_cultivation", removedForcedChunks);
    }

    /**
     * Both default hooks use purgeLoadedFixtures, so only the first of them to run for a dimension
     * in a launch sweeps it; every later call there returns at once.
     */
    @BeforeBatch(m_177037_ = "defaultBatch")
    public static void beforeDefaultBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "defaultBatch")
    public static void afterDefaultBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    /**
     * The break02, break03 and break04 hooks run the same purge before and after their batch.
     * Those purges reach every level and the player list through the server, not only the level
     * passed in.
     */
    @BeforeBatch(m_177037_ = "innerWorldBreak02Batch")
    public static void beforeInnerWorldBreak02Batch(ServerLevel level) {
        purgeInnerWorldBreak02Fixtures(level);
    }

    @AfterBatch(m_177036_ = "innerWorldBreak02Batch")
    public static void afterInnerWorldBreak02Batch(ServerLevel level) {
        purgeInnerWorldBreak02Fixtures(level);
    }

    @BeforeBatch(m_177037_ = "innerWorldBreak03Batch")
    public static void beforeInnerWorldBreak03Batch(ServerLevel level) {
        purgeInnerWorldBreak03Fixtures(level);
    }

    @AfterBatch(m_177036_ = "innerWorldBreak03Batch")
    public static void afterInnerWorldBreak03Batch(ServerLevel level) {
        purgeInnerWorldBreak03Fixtures(level);
    }

    @BeforeBatch(m_177037_ = "innerWorldBreak04Batch")
    public static void beforeInnerWorldBreak04Batch(ServerLevel level) {
        purgeInnerWorldBreak04Fixtures(level);
    }

    @AfterBatch(m_177036_ = "innerWorldBreak04Batch")
    public static void afterInnerWorldBreak04Batch(ServerLevel level) {
        purgeInnerWorldBreak04Fixtures(level);
    }

    /**
     * Uses the tag-specific shield purge, which does its full work on each call, unlike the
     * once-only sweep used by the default and most surging wave batches.
     */
    @BeforeBatch(m_177037_ = PERSONAL_SPIRIT_SHIELD_BATCH)
    public static void beforePersonalSpiritShieldBatch(ServerLevel level) {
        purgePersonalSpiritShieldFixtures(level);
    }

    @AfterBatch(m_177036_ = PERSONAL_SPIRIT_SHIELD_BATCH)
    public static void afterPersonalSpiritShieldBatch(ServerLevel level) {
        purgePersonalSpiritShieldFixtures(level);
    }

    /**
     * The path, fence, dome selection, damage, grounding damage, sub-block wall, diagonal step and
     * dissipate batches all share purgeLoadedFixtures, so once a dimension has been swept these
     * hooks do nothing more in this launch.
     */
    @BeforeBatch(m_177037_ = SURGING_WAVE_PATH_BATCH)
    public static void beforeSurgingWavePathBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = SURGING_WAVE_PATH_BATCH)
    public static void afterSurgingWavePathBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = SURGING_WAVE_FENCE_BATCH)
    public static void beforeSurgingWaveFenceBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = SURGING_WAVE_FENCE_BATCH)
    public static void afterSurgingWaveFenceBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = SURGING_WAVE_DOME_SELECTION_BATCH)
    public static void beforeSurgingWaveDomeSelectionBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = SURGING_WAVE_DOME_SELECTION_BATCH)
    public static void afterSurgingWaveDomeSelectionBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveDamageBatch")
    public static void beforeSurgingWaveDamageBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveDamageBatch")
    public static void afterSurgingWaveDamageBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveGroundingDamageBatch")
    public static void beforeSurgingWaveGroundingDamageBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveGroundingDamageBatch")
    public static void afterSurgingWaveGroundingDamageBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveSubBlockWallBatch")
    public static void beforeSurgingWaveSubBlockWallBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveSubBlockWallBatch")
    public static void afterSurgingWaveSubBlockWallBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveDiagonalStepBatch")
    public static void beforeSurgingWaveDiagonalStepBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveDiagonalStepBatch")
    public static void afterSurgingWaveDiagonalStepBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    /**
     * The barrier batch clears the dome registry on every call, even after the sweep is used up;
     * on entry the dome clear comes before the sweep and on exit after it.
     */
    @BeforeBatch(m_177037_ = "surgingWaveBarrierBatch")
    public static void beforeSurgingWaveBarrierBatch(ServerLevel level) {
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveBarrierBatch")
    public static void afterSurgingWaveBarrierBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
    }

    /**
     * The timeout batch uses purgeSurgingWaveShieldFixtures instead of the once-only sweep, so its
     * shield registry clear, projectile removal and tag purge repeat on both sides of the batch.
     */
    @BeforeBatch(m_177037_ = "surgingWaveTimeoutBatch")
    public static void beforeSurgingWaveTimeoutBatch(ServerLevel level) {
        purgeSurgingWaveShieldFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveTimeoutBatch")
    public static void afterSurgingWaveTimeoutBatch(ServerLevel level) {
        purgeSurgingWaveShieldFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveDissipateBatch")
    public static void beforeSurgingWaveDissipateBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveDissipateBatch")
    public static void afterSurgingWaveDissipateBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    /**
     * Dome and shield registries are cleared on every call; the after hook runs the same three
     * steps as the before hook in reverse order, so the sweep sits between the two clears only on
     * entry.
     */
    @BeforeBatch(m_177037_ = "lightningArcV1130Batch")
    public static void beforeLightningArcBatch(ServerLevel level) {
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "lightningArcV1130Batch")
    public static void afterLightningArcBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
    }

    /**
     * Flame dash hooks pass false for the movement, combat and trail batches and true only for the
     * dome batch, so only that batch also clears the dome registry.
     */
    @BeforeBatch(m_177037_ = FLAME_DASH_MOVEMENT_BATCH)
    public static void beforeFlameDashMovementBatch(ServerLevel level) {
        purgeFlameDashFixtures(level, false);
    }

    @AfterBatch(m_177036_ = FLAME_DASH_MOVEMENT_BATCH)
    public static void afterFlameDashMovementBatch(ServerLevel level) {
        purgeFlameDashFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = FLAME_DASH_COMBAT_BATCH)
    public static void beforeFlameDashCombatBatch(ServerLevel level) {
        purgeFlameDashFixtures(level, false);
    }

    @AfterBatch(m_177036_ = FLAME_DASH_COMBAT_BATCH)
    public static void afterFlameDashCombatBatch(ServerLevel level) {
        purgeFlameDashFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = FLAME_DASH_TRAIL_BATCH)
    public static void beforeFlameDashTrailBatch(ServerLevel level) {
        purgeFlameDashFixtures(level, false);
    }

    @AfterBatch(m_177036_ = FLAME_DASH_TRAIL_BATCH)
    public static void afterFlameDashTrailBatch(ServerLevel level) {
        purgeFlameDashFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = FLAME_DASH_DOME_BATCH)
    public static void beforeFlameDashDomeBatch(ServerLevel level) {
        purgeFlameDashFixtures(level, true);
    }

    @AfterBatch(m_177036_ = FLAME_DASH_DOME_BATCH)
    public static void afterFlameDashDomeBatch(ServerLevel level) {
        purgeFlameDashFixtures(level, true);
    }

    /**
     * Verdant bind hooks follow the same flag rule: only the dome batch passes true and clears the
     * dome registry as well.
     */
    @BeforeBatch(m_177037_ = VERDANT_BIND_CORE_BATCH)
    public static void beforeVerdantBindCoreBatch(ServerLevel level) {
        purgeVerdantBindFixtures(level, false);
    }

    @AfterBatch(m_177036_ = VERDANT_BIND_CORE_BATCH)
    public static void afterVerdantBindCoreBatch(ServerLevel level) {
        purgeVerdantBindFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = VERDANT_BIND_MOVEMENT_BATCH)
    public static void beforeVerdantBindMovementBatch(ServerLevel level) {
        purgeVerdantBindFixtures(level, false);
    }

    @AfterBatch(m_177036_ = VERDANT_BIND_MOVEMENT_BATCH)
    public static void afterVerdantBindMovementBatch(ServerLevel level) {
        purgeVerdantBindFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = VERDANT_BIND_RULING_BATCH)
    public static void beforeVerdantBindRulingBatch(ServerLevel level) {
        purgeVerdantBindFixtures(level, false);
    }

    @AfterBatch(m_177036_ = VERDANT_BIND_RULING_BATCH)
    public static void afterVerdantBindRulingBatch(ServerLevel level) {
        purgeVerdantBindFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = VERDANT_BIND_DOME_BATCH)
    public static void beforeVerdantBindDomeBatch(ServerLevel level) {
        purgeVerdantBindFixtures(level, true);
    }

    @AfterBatch(m_177036_ = VERDANT_BIND_DOME_BATCH)
    public static void afterVerdantBindDomeBatch(ServerLevel level) {
        purgeVerdantBindFixtures(level, true);
    }

    /**
     * Water prison hooks pass true only for their dome batch; the core, movement, projectile and
     * ruling batches keep the dome registry.
     */
    @BeforeBatch(m_177037_ = WATER_PRISON_CORE_BATCH)
    public static void beforeWaterPrisonCoreBatch(ServerLevel level) {
        purgeWaterPrisonFixtures(level, false);
    }

    @AfterBatch(m_177036_ = WATER_PRISON_CORE_BATCH)
    public static void afterWaterPrisonCoreBatch(ServerLevel level) {
        purgeWaterPrisonFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = WATER_PRISON_MOVEMENT_BATCH)
    public static void beforeWaterPrisonMovementBatch(ServerLevel level) {
        purgeWaterPrisonFixtures(level, false);
    }

    @AfterBatch(m_177036_ = WATER_PRISON_MOVEMENT_BATCH)
    public static void afterWaterPrisonMovementBatch(ServerLevel level) {
        purgeWaterPrisonFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = WATER_PRISON_PROJECTILE_BATCH)
    public static void beforeWaterPrisonProjectileBatch(ServerLevel level) {
        purgeWaterPrisonFixtures(level, false);
    }

    @AfterBatch(m_177036_ = WATER_PRISON_PROJECTILE_BATCH)
    public static void afterWaterPrisonProjectileBatch(ServerLevel level) {
        purgeWaterPrisonFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = WATER_PRISON_RULING_BATCH)
    public static void beforeWaterPrisonRulingBatch(ServerLevel level) {
        purgeWaterPrisonFixtures(level, false);
    }

    @AfterBatch(m_177036_ = WATER_PRISON_RULING_BATCH)
    public static void afterWaterPrisonRulingBatch(ServerLevel level) {
        purgeWaterPrisonFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = WATER_PRISON_DOME_BATCH)
    public static void beforeWaterPrisonDomeBatch(ServerLevel level) {
        purgeWaterPrisonFixtures(level, true);
    }

    @AfterBatch(m_177036_ = WATER_PRISON_DOME_BATCH)
    public static void afterWaterPrisonDomeBatch(ServerLevel level) {
        purgeWaterPrisonFixtures(level, true);
    }

    /**
     * Glacial wall hooks follow the same rule, with true passed only by the dome batch.
     */
    @BeforeBatch(m_177037_ = GLACIAL_WALL_CORE_BATCH)
    public static void beforeGlacialWallCoreBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, false);
    }

    @AfterBatch(m_177036_ = GLACIAL_WALL_CORE_BATCH)
    public static void afterGlacialWallCoreBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = GLACIAL_WALL_MOVEMENT_BATCH)
    public static void beforeGlacialWallMovementBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, false);
    }

    @AfterBatch(m_177036_ = GLACIAL_WALL_MOVEMENT_BATCH)
    public static void afterGlacialWallMovementBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = GLACIAL_WALL_PROJECTILE_BATCH)
    public static void beforeGlacialWallProjectileBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, false);
    }

    @AfterBatch(m_177036_ = GLACIAL_WALL_PROJECTILE_BATCH)
    public static void afterGlacialWallProjectileBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = GLACIAL_WALL_RULING_BATCH)
    public static void beforeGlacialWallRulingBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, false);
    }

    @AfterBatch(m_177036_ = GLACIAL_WALL_RULING_BATCH)
    public static void afterGlacialWallRulingBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = GLACIAL_WALL_DOME_BATCH)
    public static void beforeGlacialWallDomeBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, true);
    }

    @AfterBatch(m_177036_ = GLACIAL_WALL_DOME_BATCH)
    public static void afterGlacialWallDomeBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, true);
    }

    /**
     * Magnetic reversal hooks take no flag, so all four batches run the identical purge on both
     * sides.
     */
    @BeforeBatch(m_177037_ = MAGNETIC_REVERSAL_CORE_BATCH)
    public static void beforeMagneticReversalCoreBatch(ServerLevel level) {
        purgeMagneticReversalFixtures(level);
    }

    @AfterBatch(m_177036_ = MAGNETIC_REVERSAL_CORE_BATCH)
    public static void afterMagneticReversalCoreBatch(ServerLevel level) {
        purgeMagneticReversalFixtures(level);
    }

    @BeforeBatch(m_177037_ = MAGNETIC_REVERSAL_PROJECTILE_BATCH)
    public static void beforeMagneticReversalProjectileBatch(ServerLevel level) {
        purgeMagneticReversalFixtures(level);
    }

    @AfterBatch(m_177036_ = MAGNETIC_REVERSAL_PROJECTILE_BATCH)
    public static void afterMagneticReversalProjectileBatch(ServerLevel level) {
        purgeMagneticReversalFixtures(level);
    }

    @BeforeBatch(m_177037_ = MAGNETIC_REVERSAL_RULING_BATCH)
    public static void beforeMagneticReversalRulingBatch(ServerLevel level) {
        purgeMagneticReversalFixtures(level);
    }

    @AfterBatch(m_177036_ = MAGNETIC_REVERSAL_RULING_BATCH)
    public static void afterMagneticReversalRulingBatch(ServerLevel level) {
        purgeMagneticReversalFixtures(level);
    }

    @BeforeBatch(m_177037_ = MAGNETIC_REVERSAL_NPC_BATCH)
    public static void beforeMagneticReversalNpcBatch(ServerLevel level) {
        purgeMagneticReversalFixtures(level);
    }

    @AfterBatch(m_177036_ = MAGNETIC_REVERSAL_NPC_BATCH)
    public static void afterMagneticReversalNpcBatch(ServerLevel level) {
        purgeMagneticReversalFixtures(level);
    }

    /**
     * Spell reflection hooks pass true only for the dome batch; the ruling and magnetic batches
     * add their own registry clears after the purge.
     */
    @BeforeBatch(m_177037_ = SPELL_REFLECTION_CORE_BATCH)
    public static void beforeSpellReflectionCoreBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @AfterBatch(m_177036_ = SPELL_REFLECTION_CORE_BATCH)
    public static void afterSpellReflectionCoreBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = SPELL_REFLECTION_LOCK_BATCH)
    public static void beforeSpellReflectionLockBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @AfterBatch(m_177036_ = SPELL_REFLECTION_LOCK_BATCH)
    public static void afterSpellReflectionLockBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = SPELL_REFLECTION_DEATH_BATCH)
    public static void beforeSpellReflectionDeathBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @AfterBatch(m_177036_ = SPELL_REFLECTION_DEATH_BATCH)
    public static void afterSpellReflectionDeathBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = SPELL_REFLECTION_STASIS_BATCH)
    public static void beforeSpellReflectionStasisBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @AfterBatch(m_177036_ = SPELL_REFLECTION_STASIS_BATCH)
    public static void afterSpellReflectionStasisBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = SPELL_REFLECTION_PROJECTILE_BATCH)
    public static void beforeSpellReflectionProjectileBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @AfterBatch(m_177036_ = SPELL_REFLECTION_PROJECTILE_BATCH)
    public static void afterSpellReflectionProjectileBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    /**
     * After the purge the ruling batch also clears the magnetic reversal and personal shield
     * registries, in the same order before and after the batch.
     */
    @BeforeBatch(m_177037_ = SPELL_REFLECTION_RULING_BATCH)
    public static void beforeSpellReflectionRulingBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
        MagneticReversalHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
    }

    @AfterBatch(m_177036_ = SPELL_REFLECTION_RULING_BATCH)
    public static void afterSpellReflectionRulingBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
        MagneticReversalHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
    }

    /**
     * The magnetic batch adds only the magnetic reversal clear, without the shield clear that the
     * ruling batch adds.
     */
    @BeforeBatch(m_177037_ = SPELL_REFLECTION_MAGNETIC_BATCH)
    public static void beforeSpellReflectionMagneticBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
        MagneticReversalHandler.clearForGameTest(level);
    }

    @AfterBatch(m_177036_ = SPELL_REFLECTION_MAGNETIC_BATCH)
    public static void afterSpellReflectionMagneticBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
        MagneticReversalHandler.clearForGameTest(level);
    }

    @BeforeBatch(m_177037_ = SPELL_REFLECTION_DOME_BATCH)
    public static void beforeSpellReflectionDomeBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, true);
    }

    @AfterBatch(m_177036_ = SPELL_REFLECTION_DOME_BATCH)
    public static void afterSpellReflectionDomeBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = SPELL_REFLECTION_NPC_BATCH)
    public static void beforeSpellReflectionNpcBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @AfterBatch(m_177036_ = SPELL_REFLECTION_NPC_BATCH)
    public static void afterSpellReflectionNpcBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    /**
     * Thunder blink hooks pass true only for the dome batch; the other four keep the dome
     * registry.
     */
    @BeforeBatch(m_177037_ = THUNDER_BLINK_CORE_BATCH)
    public static void beforeThunderBlinkCoreBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, false);
    }

    @AfterBatch(m_177036_ = THUNDER_BLINK_CORE_BATCH)
    public static void afterThunderBlinkCoreBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = THUNDER_BLINK_MOVEMENT_BATCH)
    public static void beforeThunderBlinkMovementBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, false);
    }

    @AfterBatch(m_177036_ = THUNDER_BLINK_MOVEMENT_BATCH)
    public static void afterThunderBlinkMovementBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = THUNDER_BLINK_RULING_BATCH)
    public static void beforeThunderBlinkRulingBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, false);
    }

    @AfterBatch(m_177036_ = THUNDER_BLINK_RULING_BATCH)
    public static void afterThunderBlinkRulingBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = THUNDER_BLINK_DOME_BATCH)
    public static void beforeThunderBlinkDomeBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, true);
    }

    @AfterBatch(m_177036_ = THUNDER_BLINK_DOME_BATCH)
    public static void afterThunderBlinkDomeBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = THUNDER_BLINK_NPC_BATCH)
    public static void beforeThunderBlinkNpcBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, false);
    }

    @AfterBatch(m_177036_ = THUNDER_BLINK_NPC_BATCH)
    public static void afterThunderBlinkNpcBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, false);
    }

    /**
     * The blood flame raiment purge takes no flag, and all four batches share it unchanged.
     */
    @BeforeBatch(m_177037_ = BLOOD_FLAME_RAIMENT_CORE_BATCH)
    public static void beforeBloodFlameRaimentCoreBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    @AfterBatch(m_177036_ = BLOOD_FLAME_RAIMENT_CORE_BATCH)
    public static void afterBloodFlameRaimentCoreBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    @BeforeBatch(m_177037_ = BLOOD_FLAME_RAIMENT_LIFECYCLE_BATCH)
    public static void beforeBloodFlameRaimentLifecycleBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    @AfterBatch(m_177036_ = BLOOD_FLAME_RAIMENT_LIFECYCLE_BATCH)
    public static void afterBloodFlameRaimentLifecycleBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    @BeforeBatch(m_177037_ = BLOOD_FLAME_RAIMENT_RULING_BATCH)
    public static void beforeBloodFlameRaimentRulingBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    @AfterBatch(m_177036_ = BLOOD_FLAME_RAIMENT_RULING_BATCH)
    public static void afterBloodFlameRaimentRulingBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    @BeforeBatch(m_177037_ = BLOOD_FLAME_RAIMENT_NPC_BATCH)
    public static void beforeBloodFlameRaimentNpcBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    @AfterBatch(m_177036_ = BLOOD_FLAME_RAIMENT_NPC_BATCH)
    public static void afterBloodFlameRaimentNpcBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    /**
     * The three blood02 batches share one purge, which clears the dash, shield and dome registries
     * each time.
     */
    @BeforeBatch(m_177037_ = BLOOD02_CORE_BATCH)
    public static void beforeBlood02CoreBatch(ServerLevel level) {
        purgeBlood02Fixtures(level);
    }

    @AfterBatch(m_177036_ = BLOOD02_CORE_BATCH)
    public static void afterBlood02CoreBatch(ServerLevel level) {
        purgeBlood02Fixtures(level);
    }

    @BeforeBatch(m_177037_ = BLOOD02_LIFECYCLE_BATCH)
    public static void beforeBlood02LifecycleBatch(ServerLevel level) {
        purgeBlood02Fixtures(level);
    }

    @AfterBatch(m_177036_ = BLOOD02_LIFECYCLE_BATCH)
    public static void afterBlood02LifecycleBatch(ServerLevel level) {
        purgeBlood02Fixtures(level);
    }

    @BeforeBatch(m_177037_ = BLOOD02_RULING_BATCH)
    public static void beforeBlood02RulingBatch(ServerLevel level) {
        purgeBlood02Fixtures(level);
    }

    @AfterBatch(m_177036_ = BLOOD02_RULING_BATCH)
    public static void afterBlood02RulingBatch(ServerLevel level) {
        purgeBlood02Fixtures(level);
    }

    /**
     * Mirror water clone hooks pass true only for the dome batch.
     */
    @BeforeBatch(m_177037_ = MIRROR_WATER_CLONE_CORE_BATCH)
    public static void beforeMirrorWaterCloneCoreBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, false);
    }

    @AfterBatch(m_177036_ = MIRROR_WATER_CLONE_CORE_BATCH)
    public static void afterMirrorWaterCloneCoreBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = MIRROR_WATER_CLONE_RULING_BATCH)
    public static void beforeMirrorWaterCloneRulingBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, false);
    }

    @AfterBatch(m_177036_ = MIRROR_WATER_CLONE_RULING_BATCH)
    public static void afterMirrorWaterCloneRulingBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = MIRROR_WATER_CLONE_LIFECYCLE_BATCH)
    public static void beforeMirrorWaterCloneLifecycleBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, false);
    }

    @AfterBatch(m_177036_ = MIRROR_WATER_CLONE_LIFECYCLE_BATCH)
    public static void afterMirrorWaterCloneLifecycleBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = MIRROR_WATER_CLONE_DOME_BATCH)
    public static void beforeMirrorWaterCloneDomeBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, true);
    }

    @AfterBatch(m_177036_ = MIRROR_WATER_CLONE_DOME_BATCH)
    public static void afterMirrorWaterCloneDomeBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = MIRROR_WATER_CLONE_NPC_BATCH)
    public static void beforeMirrorWaterCloneNpcBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, false);
    }

    @AfterBatch(m_177036_ = MIRROR_WATER_CLONE_NPC_BATCH)
    public static void afterMirrorWaterCloneNpcBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, false);
    }

    /**
     * Frost mirror armor hooks pass a dome flag and a magnetic flag: core, ruling, lifecycle and
     * npc pass false and false, projectile passes false and true, and dome passes true and false.
     */
    @BeforeBatch(m_177037_ = FROST_MIRROR_ARMOR_CORE_BATCH)
    public static void beforeFrostMirrorArmorCoreBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, false, false);
    }

    @AfterBatch(m_177036_ = FROST_MIRROR_ARMOR_CORE_BATCH)
    public static void afterFrostMirrorArmorCoreBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, false, false);
    }

    @BeforeBatch(m_177037_ = FROST_MIRROR_ARMOR_RULING_BATCH)
    public static void beforeFrostMirrorArmorRulingBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, false, false);
    }

    @AfterBatch(m_177036_ = FROST_MIRROR_ARMOR_RULING_BATCH)
    public static void afterFrostMirrorArmorRulingBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, false, false);
    }

    @BeforeBatch(m_177037_ = FROST_MIRROR_ARMOR_LIFECYCLE_BATCH)
    public static void beforeFrostMirrorArmorLifecycleBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, false, false);
    }

    @AfterBatch(m_177036_ = FROST_MIRROR_ARMOR_LIFECYCLE_BATCH)
    public static void afterFrostMirrorArmorLifecycleBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, false, false);
    }

    /**
     * The unload batch releases its forced chunk before purging the unload-tagged entities, on
     * both sides, and never calls the general frost mirror armor purge.
     */
    @BeforeBatch(m_177037_ = FROST_MIRROR_ARMOR_UNLOAD_BATCH)
    public static void beforeFrostMirrorArmorUnloadBatch(ServerLevel level) {
        releaseFrostMirrorArmorUnloadTicket(level);
        purgeFrostMirrorArmorUnloadFixtures(level);
    }

    @AfterBatch(m_177036_ = FROST_MIRROR_ARMOR_UNLOAD_BATCH)
    public static void afterFrostMirrorArmorUnloadBatch(ServerLevel level) {
        releaseFrostMirrorArmorUnloadTicket(level);
        purgeFrostMirrorArmorUnloadFixtures(level);
    }

    @BeforeBatch(m_177037_ = FROST_MIRROR_ARMOR_PROJECTILE_BATCH)
    public static void beforeFrostMirrorArmorProjectileBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, false, true);
    }

    @AfterBatch(m_177036_ = FROST_MIRROR_ARMOR_PROJECTILE_BATCH)
    public static void afterFrostMirrorArmorProjectileBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, false, true);
    }

    @BeforeBatch(m_177037_ = FROST_MIRROR_ARMOR_DOME_BATCH)
    public static void beforeFrostMirrorArmorDomeBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, true, false);
    }

    @AfterBatch(m_177036_ = FROST_MIRROR_ARMOR_DOME_BATCH)
    public static void afterFrostMirrorArmorDomeBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, true, false);
    }

    @BeforeBatch(m_177037_ = FROST_MIRROR_ARMOR_NPC_BATCH)
    public static void beforeFrostMirrorArmorNpcBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, false, false);
    }

    @AfterBatch(m_177036_ = FROST_MIRROR_ARMOR_NPC_BATCH)
    public static void afterFrostMirrorArmorNpcBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, false, false);
    }

    /**
     * Every parasite spirit seed batch passes true for the dome flag; only the ruling batch also
     * passes true for the damage chain, which adds the frost mirror armor and mirror water clone
     * clears.
     */
    @BeforeBatch(m_177037_ = PARASITE_SPIRIT_SEED_CORE_BATCH)
    public static void beforeParasiteSpiritSeedCoreBatch(ServerLevel level) {
        purgeParasiteSpiritSeedFixtures(level, true, false);
    }

    @AfterBatch(m_177036_ = PARASITE_SPIRIT_SEED_CORE_BATCH)
    public static void afterParasiteSpiritSeedCoreBatch(ServerLevel level) {
        purgeParasiteSpiritSeedFixtures(level, true, false);
    }

    @BeforeBatch(m_177037_ = PARASITE_SPIRIT_SEED_LIFECYCLE_BATCH)
    public static void beforeParasiteSpiritSeedLifecycleBatch(ServerLevel level) {
        purgeParasiteSpiritSeedFixtures(level, true, false);
    }

    @AfterBatch(m_177036_ = PARASITE_SPIRIT_SEED_LIFECYCLE_BATCH)
    public static void afterParasiteSpiritSeedLifecycleBatch(ServerLevel level) {
        purgeParasiteSpiritSeedFixtures(level, true, false);
    }

    @BeforeBatch(m_177037_ = PARASITE_SPIRIT_SEED_RULING_BATCH)
    public static void beforeParasiteSpiritSeedRulingBatch(ServerLevel level) {
        purgeParasiteSpiritSeedFixtures(level, true, true);
    }

    @AfterBatch(m_177036_ = PARASITE_SPIRIT_SEED_RULING_BATCH)
    public static void afterParasiteSpiritSeedRulingBatch(ServerLevel level) {
        purgeParasiteSpiritSeedFixtures(level, true, true);
    }

    @BeforeBatch(m_177037_ = PARASITE_SPIRIT_SEED_DOME_BATCH)
    public static void beforeParasiteSpiritSeedDomeBatch(ServerLevel level) {
        purgeParasiteSpiritSeedFixtures(level, true, false);
    }

    @AfterBatch(m_177036_ = PARASITE_SPIRIT_SEED_DOME_BATCH)
    public static void afterParasiteSpiritSeedDomeBatch(ServerLevel level) {
        purgeParasiteSpiritSeedFixtures(level, true, false);
    }

    @BeforeBatch(m_177037_ = PARASITE_SPIRIT_SEED_NPC_BATCH)
    public static void beforeParasiteSpiritSeedNpcBatch(ServerLevel level) {
        purgeParasiteSpiritSeedFixtures(level, true, false);
    }

    @AfterBatch(m_177036_ = PARASITE_SPIRIT_SEED_NPC_BATCH)
    public static void afterParasiteSpiritSeedNpcBatch(ServerLevel level) {
        purgeParasiteSpiritSeedFixtures(level, true, false);
    }

    /**
     * Spirit altar hooks pass true only for the dome batch.
     */
    @BeforeBatch(m_177037_ = SPIRIT_ALTAR_CORE_BATCH)
    public static void beforeSpiritAltarCoreBatch(ServerLevel level) {
        purgeSpiritAltarFixtures(level, false);
    }

    @AfterBatch(m_177036_ = SPIRIT_ALTAR_CORE_BATCH)
    public static void afterSpiritAltarCoreBatch(ServerLevel level) {
        purgeSpiritAltarFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = SPIRIT_ALTAR_LIFECYCLE_BATCH)
    public static void beforeSpiritAltarLifecycleBatch(ServerLevel level) {
        purgeSpiritAltarFixtures(level, false);
    }

    @AfterBatch(m_177036_ = SPIRIT_ALTAR_LIFECYCLE_BATCH)
    public static void afterSpiritAltarLifecycleBatch(ServerLevel level) {
        purgeSpiritAltarFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = SPIRIT_ALTAR_RULING_BATCH)
    public static void beforeSpiritAltarRulingBatch(ServerLevel level) {
        purgeSpiritAltarFixtures(level, false);
    }

    @AfterBatch(m_177036_ = SPIRIT_ALTAR_RULING_BATCH)
    public static void afterSpiritAltarRulingBatch(ServerLevel level) {
        purgeSpiritAltarFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = SPIRIT_ALTAR_DOME_BATCH)
    public static void beforeSpiritAltarDomeBatch(ServerLevel level) {
        purgeSpiritAltarFixtures(level, true);
    }

    @AfterBatch(m_177036_ = SPIRIT_ALTAR_DOME_BATCH)
    public static void afterSpiritAltarDomeBatch(ServerLevel level) {
        purgeSpiritAltarFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = SPIRIT_ALTAR_NPC_BATCH)
    public static void beforeSpiritAltarNpcBatch(ServerLevel level) {
        purgeSpiritAltarFixtures(level, false);
    }

    @AfterBatch(m_177036_ = SPIRIT_ALTAR_NPC_BATCH)
    public static void afterSpiritAltarNpcBatch(ServerLevel level) {
        purgeSpiritAltarFixtures(level, false);
    }

    /**
     * All six rune thunder trap batches share one purge, which begins with the once-only sweep and
     * then does its own trap cleanup on every call.
     */
    @BeforeBatch(m_177037_ = RUNE_THUNDER_TRAP_CORE_BATCH)
    public static void beforeRuneThunderTrapCoreBatch(ServerLevel level) {
        purgeRuneThunderTrapFixtures(level);
    }

    @AfterBatch(m_177036_ = RUNE_THUNDER_TRAP_CORE_BATCH)
    public static void afterRuneThunderTrapCoreBatch(ServerLevel level) {
        purgeRuneThunderTrapFixtures(level);
    }

    @BeforeBatch(m_177037_ = RUNE_THUNDER_TRAP_CHAIN_BATCH)
    public static void beforeRuneThunderTrapChainBatch(ServerLevel level) {
        purgeRuneThunderTrapFixtures(level);
    }

    @AfterBatch(m_177036_ = RUNE_THUNDER_TRAP_CHAIN_BATCH)
    public static void afterRuneThunderTrapChainBatch(ServerLevel level) {
        purgeRuneThunderTrapFixtures(level);
    }

    @BeforeBatch(m_177037_ = RUNE_THUNDER_TRAP_LIFECYCLE_BATCH)
    public static void beforeRuneThunderTrapLifecycleBatch(ServerLevel level) {
        purgeRuneThunderTrapFixtures(level);
    }

    @AfterBatch(m_177036_ = RUNE_THUNDER_TRAP_LIFECYCLE_BATCH)
    public static void afterRuneThunderTrapLifecycleBatch(ServerLevel level) {
        purgeRuneThunderTrapFixtures(level);
    }

    @BeforeBatch(m_177037_ = RUNE_THUNDER_TRAP_RULING_BATCH)
    public static void beforeRuneThunderTrapRulingBatch(ServerLevel level) {
        purgeRuneThunderTrapFixtures(level);
    }

    @AfterBatch(m_177036_ = RUNE_THUNDER_TRAP_RULING_BATCH)
    public static void afterRuneThunderTrapRulingBatch(ServerLevel level) {
        purgeRuneThunderTrapFixtures(level);
    }

    @BeforeBatch(m_177037_ = RUNE_THUNDER_TRAP_DOME_BATCH)
    public static void beforeRuneThunderTrapDomeBatch(ServerLevel level) {
        purgeRuneThunderTrapFixtures(level);
    }

    @AfterBatch(m_177036_ = RUNE_THUNDER_TRAP_DOME_BATCH)
    public static void afterRuneThunderTrapDomeBatch(ServerLevel level) {
        purgeRuneThunderTrapFixtures(level);
    }

    @BeforeBatch(m_177037_ = RUNE_THUNDER_TRAP_NPC_BATCH)
    public static void beforeRuneThunderTrapNpcBatch(ServerLevel level) {
        purgeRuneThunderTrapFixtures(level);
    }

    @AfterBatch(m_177036_ = RUNE_THUNDER_TRAP_NPC_BATCH)
    public static void afterRuneThunderTrapNpcBatch(ServerLevel level) {
        purgeRuneThunderTrapFixtures(level);
    }

    /**
     * Every nine heavens thunder prison batch runs the same purge; the aim and weather batches add
     * one extra step each after it.
     */
    @BeforeBatch(m_177037_ = NINE_HEAVENS_THUNDER_PRISON_BATCH)
    public static void beforeNineHeavensThunderPrisonBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
    }

    @AfterBatch(m_177036_ = NINE_HEAVENS_THUNDER_PRISON_BATCH)
    public static void afterNineHeavensThunderPrisonBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
    }

    @BeforeBatch(m_177037_ = NINE_HEAVENS_THUNDER_PRISON_CAP_BATCH)
    public static void beforeNineHeavensThunderPrisonCapBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
    }

    @AfterBatch(m_177036_ = NINE_HEAVENS_THUNDER_PRISON_CAP_BATCH)
    public static void afterNineHeavensThunderPrisonCapBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
    }

    @BeforeBatch(m_177037_ = NINE_HEAVENS_THUNDER_PRISON_CADENCE_BATCH)
    public static void beforeNineHeavensThunderPrisonCadenceBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
    }

    @AfterBatch(m_177036_ = NINE_HEAVENS_THUNDER_PRISON_CADENCE_BATCH)
    public static void afterNineHeavensThunderPrisonCadenceBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
    }

    /**
     * The aim batch clears the dome registry after the purge, on both sides of the batch.
     */
    @BeforeBatch(m_177037_ = NINE_HEAVENS_THUNDER_PRISON_AIM_BATCH)
    public static void beforeNineHeavensThunderPrisonAimBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
    }

    @AfterBatch(m_177036_ = NINE_HEAVENS_THUNDER_PRISON_AIM_BATCH)
    public static void afterNineHeavensThunderPrisonAimBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
    }

    @BeforeBatch(m_177037_ = NINE_HEAVENS_THUNDER_PRISON_AMBIENT_CAP_BATCH)
    public static void beforeNineHeavensThunderPrisonAmbientCapBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
    }

    @AfterBatch(m_177036_ = NINE_HEAVENS_THUNDER_PRISON_AMBIENT_CAP_BATCH)
    public static void afterNineHeavensThunderPrisonAmbientCapBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
    }

    @BeforeBatch(m_177037_ = NINE_HEAVENS_THUNDER_PRISON_AMBIENT_FAIRNESS_BATCH)
    public static void beforeNineHeavensThunderPrisonAmbientFairnessBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
    }

    @AfterBatch(m_177036_ = NINE_HEAVENS_THUNDER_PRISON_AMBIENT_FAIRNESS_BATCH)
    public static void afterNineHeavensThunderPrisonAmbientFairnessBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
    }

    /**
     * The weather batch also resets the thunder weather saved data, which is reached through the
     * server and not the level.
     */
    @BeforeBatch(m_177037_ = NINE_HEAVENS_THUNDER_PRISON_WEATHER_BATCH)
    public static void beforeNineHeavensThunderPrisonWeatherBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
        NineHeavensThunderWeatherSavedData.resetForGameTest(level.m_7654_());
    }

    @AfterBatch(m_177036_ = NINE_HEAVENS_THUNDER_PRISON_WEATHER_BATCH)
    public static void afterNineHeavensThunderPrisonWeatherBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
        NineHeavensThunderWeatherSavedData.resetForGameTest(level.m_7654_());
    }

    @BeforeBatch(m_177037_ = NINE_HEAVENS_THUNDER_PRISON_DEFERRED_NPC_BATCH)
    public static void beforeNineHeavensThunderPrisonDeferredNpcBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
    }

    @AfterBatch(m_177036_ = NINE_HEAVENS_THUNDER_PRISON_DEFERRED_NPC_BATCH)
    public static void afterNineHeavensThunderPrisonDeferredNpcBatch(ServerLevel level) {
        purgeNineHeavensThunderPrisonFixtures(level);
    }

    /**
     * Five peaks hooks pass true only for the dome batch.
     */
    @BeforeBatch(m_177037_ = FIVE_PEAKS_CORE_BATCH)
    public static void beforeFivePeaksCoreBatch(ServerLevel level) {
        purgeFivePeaksFixtures(level, false);
    }

    @AfterBatch(m_177036_ = FIVE_PEAKS_CORE_BATCH)
    public static void afterFivePeaksCoreBatch(ServerLevel level) {
        purgeFivePeaksFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = FIVE_PEAKS_MOVEMENT_BATCH)
    public static void beforeFivePeaksMovementBatch(ServerLevel level) {
        purgeFivePeaksFixtures(level, false);
    }

    @AfterBatch(m_177036_ = FIVE_PEAKS_MOVEMENT_BATCH)
    public static void afterFivePeaksMovementBatch(ServerLevel level) {
        purgeFivePeaksFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = FIVE_PEAKS_PROJECTILE_BATCH)
    public static void beforeFivePeaksProjectileBatch(ServerLevel level) {
        purgeFivePeaksFixtures(level, false);
    }

    @AfterBatch(m_177036_ = FIVE_PEAKS_PROJECTILE_BATCH)
    public static void afterFivePeaksProjectileBatch(ServerLevel level) {
        purgeFivePeaksFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = FIVE_PEAKS_RULING_BATCH)
    public static void beforeFivePeaksRulingBatch(ServerLevel level) {
        purgeFivePeaksFixtures(level, false);
    }

    @AfterBatch(m_177036_ = FIVE_PEAKS_RULING_BATCH)
    public static void afterFivePeaksRulingBatch(ServerLevel level) {
        purgeFivePeaksFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = FIVE_PEAKS_LIFECYCLE_BATCH)
    public static void beforeFivePeaksLifecycleBatch(ServerLevel level) {
        purgeFivePeaksFixtures(level, false);
    }

    @AfterBatch(m_177036_ = FIVE_PEAKS_LIFECYCLE_BATCH)
    public static void afterFivePeaksLifecycleBatch(ServerLevel level) {
        purgeFivePeaksFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = FIVE_PEAKS_DOME_BATCH)
    public static void beforeFivePeaksDomeBatch(ServerLevel level) {
        purgeFivePeaksFixtures(level, true);
    }

    @AfterBatch(m_177036_ = FIVE_PEAKS_DOME_BATCH)
    public static void afterFivePeaksDomeBatch(ServerLevel level) {
        purgeFivePeaksFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = FIVE_PEAKS_NPC_BATCH)
    public static void beforeFivePeaksNpcBatch(ServerLevel level) {
        purgeFivePeaksFixtures(level, false);
    }

    @AfterBatch(m_177036_ = FIVE_PEAKS_NPC_BATCH)
    public static void afterFivePeaksNpcBatch(ServerLevel level) {
        purgeFivePeaksFixtures(level, false);
    }

    /**
     * Kunlun sacred tree hooks pass true for the core, projectile dome and dome batches and false
     * for the lifecycle, projectile, movement, player and npc batches.
     */
    @BeforeBatch(m_177037_ = KUNLUN_SACRED_TREE_CORE_BATCH)
    public static void beforeKunlunSacredTreeCoreBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, true);
    }

    @AfterBatch(m_177036_ = KUNLUN_SACRED_TREE_CORE_BATCH)
    public static void afterKunlunSacredTreeCoreBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = KUNLUN_SACRED_TREE_LIFECYCLE_BATCH)
    public static void beforeKunlunSacredTreeLifecycleBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, false);
    }

    @AfterBatch(m_177036_ = KUNLUN_SACRED_TREE_LIFECYCLE_BATCH)
    public static void afterKunlunSacredTreeLifecycleBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = KUNLUN_SACRED_TREE_PROJECTILE_BATCH)
    public static void beforeKunlunSacredTreeProjectileBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, false);
    }

    @AfterBatch(m_177036_ = KUNLUN_SACRED_TREE_PROJECTILE_BATCH)
    public static void afterKunlunSacredTreeProjectileBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = KUNLUN_SACRED_TREE_PROJECTILE_DOME_BATCH)
    public static void beforeKunlunSacredTreeProjectileDomeBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, true);
    }

    @AfterBatch(m_177036_ = KUNLUN_SACRED_TREE_PROJECTILE_DOME_BATCH)
    public static void afterKunlunSacredTreeProjectileDomeBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = KUNLUN_SACRED_TREE_MOVEMENT_BATCH)
    public static void beforeKunlunSacredTreeMovementBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, false);
    }

    @AfterBatch(m_177036_ = KUNLUN_SACRED_TREE_MOVEMENT_BATCH)
    public static void afterKunlunSacredTreeMovementBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = KUNLUN_SACRED_TREE_PLAYER_BATCH)
    public static void beforeKunlunSacredTreePlayerBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, false);
    }

    @AfterBatch(m_177036_ = KUNLUN_SACRED_TREE_PLAYER_BATCH)
    public static void afterKunlunSacredTreePlayerBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = KUNLUN_SACRED_TREE_DOME_BATCH)
    public static void beforeKunlunSacredTreeDomeBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, true);
    }

    @AfterBatch(m_177036_ = KUNLUN_SACRED_TREE_DOME_BATCH)
    public static void afterKunlunSacredTreeDomeBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = KUNLUN_SACRED_TREE_NPC_BATCH)
    public static void beforeKunlunSacredTreeNpcBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, false);
    }

    @AfterBatch(m_177036_ = KUNLUN_SACRED_TREE_NPC_BATCH)
    public static void afterKunlunSacredTreeNpcBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, false);
    }

    /**
     * Wooden guardian hooks pass true only for the dome batch, which is the purge's only registry
     * clear.
     */
    @BeforeBatch(m_177037_ = WOODEN_GUARDIAN_CORE_BATCH)
    public static void beforeWoodenGuardianCoreBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @AfterBatch(m_177036_ = WOODEN_GUARDIAN_CORE_BATCH)
    public static void afterWoodenGuardianCoreBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = WOODEN_GUARDIAN_AI_BATCH)
    public static void beforeWoodenGuardianAiBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @AfterBatch(m_177036_ = WOODEN_GUARDIAN_AI_BATCH)
    public static void afterWoodenGuardianAiBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = WOODEN_GUARDIAN_PROJECTILE_BATCH)
    public static void beforeWoodenGuardianProjectileBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @AfterBatch(m_177036_ = WOODEN_GUARDIAN_PROJECTILE_BATCH)
    public static void afterWoodenGuardianProjectileBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = WOODEN_GUARDIAN_LIFECYCLE_BATCH)
    public static void beforeWoodenGuardianLifecycleBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @AfterBatch(m_177036_ = WOODEN_GUARDIAN_LIFECYCLE_BATCH)
    public static void afterWoodenGuardianLifecycleBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = WOODEN_GUARDIAN_RULING_BATCH)
    public static void beforeWoodenGuardianRulingBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @AfterBatch(m_177036_ = WOODEN_GUARDIAN_RULING_BATCH)
    public static void afterWoodenGuardianRulingBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = WOODEN_GUARDIAN_DOME_BATCH)
    public static void beforeWoodenGuardianDomeBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, true);
    }

    @AfterBatch(m_177036_ = WOODEN_GUARDIAN_DOME_BATCH)
    public static void afterWoodenGuardianDomeBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = WOODEN_GUARDIAN_NPC_BATCH)
    public static void beforeWoodenGuardianNpcBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @AfterBatch(m_177036_ = WOODEN_GUARDIAN_NPC_BATCH)
    public static void afterWoodenGuardianNpcBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    /**
     * Tide of renewal hooks pass true only for the ruling batch, which adds the shield and dome
     * registry clears.
     */
    @BeforeBatch(m_177037_ = TIDE_OF_RENEWAL_CORE_BATCH)
    public static void beforeTideOfRenewalCoreBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, false);
    }

    @AfterBatch(m_177036_ = TIDE_OF_RENEWAL_CORE_BATCH)
    public static void afterTideOfRenewalCoreBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = TIDE_OF_RENEWAL_LIFECYCLE_BATCH)
    public static void beforeTideOfRenewalLifecycleBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, false);
    }

    @AfterBatch(m_177036_ = TIDE_OF_RENEWAL_LIFECYCLE_BATCH)
    public static void afterTideOfRenewalLifecycleBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = TIDE_OF_RENEWAL_RULING_BATCH)
    public static void beforeTideOfRenewalRulingBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, true);
    }

    @AfterBatch(m_177036_ = TIDE_OF_RENEWAL_RULING_BATCH)
    public static void afterTideOfRenewalRulingBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = TIDE_OF_RENEWAL_NPC_BATCH)
    public static void beforeTideOfRenewalNpcBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, false);
    }

    @AfterBatch(m_177036_ = TIDE_OF_RENEWAL_NPC_BATCH)
    public static void afterTideOfRenewalNpcBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, false);
    }

    /**
     * Spirit farming and snow soul lotus batches rely only on the once-only sweep, so after the
     * first sweep of a dimension they leave its entities alone.
     */
    @BeforeBatch(m_177037_ = SPIRIT_FARMING_LIVING_BATCH)
    public static void beforeSpiritFarmingLivingBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = SPIRIT_FARMING_LIVING_BATCH)
    public static void afterSpiritFarmingLivingBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = SNOW_SOUL_LOTUS_FREEZE_BATCH)
    public static void beforeSnowSoulLotusFreezeBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = SNOW_SOUL_LOTUS_FREEZE_BATCH)
    public static void afterSnowSoulLotusFreezeBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = SNOW_SOUL_LOTUS_IMMUNITY_BATCH)
    public static void beforeSnowSoulLotusImmunityBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = SNOW_SOUL_LOTUS_IMMUNITY_BATCH)
    public static void afterSnowSoulLotusImmunityBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    /**
     * Sweeps a whole level at most once per dimension per launch. For example, if
     * beforeDefaultBatch runs first for the overworld, a later afterDefaultBatch or rune thunder
     * trap purge there skips the sweep until the server-start handler empties the set.
     */
    static void purgeLoadedFixtures(ServerLevel level) {
        // The dimension is marked before the sweep starts, so a sweep that throws part way still
        // leaves it marked and it is not retried.
        if (!INITIAL_PURGED_LEVELS.add(level.m_46472_())) {
            return;
        }
        purgeWholeLevel(level);
    }

    /**
     * Clears each listed handler registry for the level, then hands every loaded entity, tagged or
     * not, to purgeFixtureEntity. As a result every non-player entity is discarded or retired,
     * fake players are parked or removed, and only players that are not fake stay untouched.
     */
    private static void purgeWholeLevel(ServerLevel level) {
        FlameDashHandler.clearTrailsForGameTest(level);
        BloodFlameRaimentHandler.clearForGameTest(level);
        MirrorWaterCloneHandler.clearForGameTest(level);
        FrostMirrorArmorHandler.clearForGameTest(level);
        ParasiteSpiritSeedHandler.clearForGameTest(level);
        SpiritAltarHandler.clearForGameTest(level);
        RuneThunderTrapHandler.clearForGameTest(level);
        NineHeavensThunderPrisonHandler.clearForGameTest(level);
        FivePeaksSealHandler.clearForGameTest(level);
        KunlunSacredTreeHandler.clearForGameTest(level);
        WoodenGuardianHandler.clearForGameTest(level);
        TideOfRenewalHandler.clearForGameTest(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        // Copies the entities first because the discards inside the loop change the level's entity
        // storage while it would be iterated.
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            purgeFixtureEntity(level, entity);
        }
    }

    /**
     * Purges by position instead of by tag: everything in the test footprint, stretched from the
     * bottom to the top of the build height, goes through purgeFixtureEntity.
     */
    public static void purgeFixture(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Corners -2, 0, -3 and 34, 0, 34 relative to the test origin, the same offsets the block
        // check uses; with origin (100, -60, 200) and no rotation they become (98, -60, 197) and
        // (134, -60, 234).
        BlockPos min = helper.m_177449_(new BlockPos(-2, 0, -3));
        BlockPos max = helper.m_177449_(new BlockPos(34, 0, 34));
        // Min and max are taken per axis because the test's rotation can swap which corner is
        // lower; the y range is replaced by the level's whole build height so entities above or
        // below the structure are caught.
        AABB fixture = new AABB(
                Math.min(min.m_123341_(), max.m_123341_()), level.m_141937_(), Math.min(min.m_123343_(), max.m_123343_()),
                Math.max(min.m_123341_(), max.m_123341_()), level.m_151558_(), Math.max(min.m_123343_(), max.m_123343_()));
        // Keeps only entities not yet removed and drops every player except fake ones, which go on
        // to be parked or removed.
        List<Entity> stale = level.m_6443_(Entity.class, fixture,
                entity -> !entity.m_213877_()
                        && (!(entity instanceof Player) || entity instanceof FakePlayer));
        // Each match goes through purgeFixtureEntity, so trees are retired, seeds discarded and
        // NPCs dropped from the sect data as in the other purges.
        stale.forEach(entity -> purgeFixtureEntity(level, entity));
    }

    /** Purges only the loaded entities bound to this helper's test cell, wherever they now stand. */
    public static void purgeOwnedFixtures(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Matches by this helper's exact cell tag, so entities that wandered outside the footprint
        // are still found and entities of other cells are left alone.
        String owner = fixtureOwnerTag(helper);
        for (Entity entity : loadedEntitySnapshot(level)) {
            // Skips entities already removed, so each entity is purged at most once by this pass.
            if (!entity.m_213877_() && entity.m_19880_().contains(owner)) {
                purgeFixtureEntity(level, entity);
            }
        }
    }

    /** A copy of the level's loaded entities, safe to walk while entities are removed. */
    public static List<Entity> loadedEntitySnapshot(ServerLevel level) {
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        return loaded;
    }

    /** The entity is no fixture any more: its fixture kind and cell tags are dropped. */
    static void forgetFixture(Entity entity) {
        // Walks a copy because removing a tag changes the set being iterated. Cell tags are
        // removed as well since they share the prefix, while tags without the prefix stay.
        for (String tag : List.copyOf(entity.m_19880_())) {
            if (tag.startsWith(FIXTURE_TAG_PREFIX)) {
                entity.m_20137_(tag);
            }
        }
    }

    /**
     * Tags an entity as a fixture and binds it to the helper's test cell, replacing any cell tag it
     * carried before.
     */
    public static void markFixture(GameTestHelper helper, Entity entity, String fixtureTag) {
        // A null helper or entity makes the call a no-op, so nothing is written.
        if (helper == null || entity == null) {
            return;
        }
        // Strips every earlier cell tag first so the entity ends with exactly one: re-marking an
        // entity tagged for cell 0:-60:0 with a helper at origin 32:-60:0 leaves only the 32:-60:0
        // tag.
        for (String tag : List.copyOf(entity.m_19880_())) {
            if (tag.startsWith(FIXTURE_OWNER_TAG_PREFIX)) {
                entity.m_20137_(tag);
            }
        }
        // The kind tag is added only when it is non-null and starts with the fixture prefix; any
        // other value is ignored without an error, and the cell tag below is written in both
        // cases.
        if (fixtureTag != null && fixtureTag.startsWith(FIXTURE_TAG_PREFIX)) {
            entity.m_20049_(fixtureTag);
        }
        entity.m_20049_(fixtureOwnerTag(helper));
    }

    /**
     * On a GameTest server, a source bound to a test cell may only interact with candidates of the
     * same cell. Sources without a cell tag are unrestricted.
     */
    public static boolean allowsGameTestFixtureInteraction(Entity source, Entity candidate) {
        // Outside a GameTest server, or with no source, every interaction is allowed; once a
        // source exists, a null candidate is refused even if the source has no cell tag.
        if (!ForgeGameTestHooks.isGametestServer() || source == null) {
            return true;
        }
        if (candidate == null) {
            return false;
        }
        // The first cell tag the source shares with the candidate grants the interaction, so a
        // source with several cell tags may reach candidates of any of those cells.
        boolean sourceOwned = false;
        for (String tag : source.m_19880_()) {
            if (!tag.startsWith(FIXTURE_OWNER_TAG_PREFIX)) {
                continue;
            }
            sourceOwned = true;
            if (candidate.m_19880_().contains(tag)) {
                return true;
            }
        }
        // Reached only when no tag was shared: a source owning at least one cell tag is refused
        // and an untagged source is allowed. A tagged source therefore cannot affect an untagged
        // candidate, while an untagged source affects anything.
        return !sourceOwned;
    }

    /**
     * Replaces the child's cell tags with those of its source so it belongs to the same test cell.
     */
    public static void inheritGameTestFixtureOwnership(Entity source, Entity child) {
        // Outside a GameTest server, or with either entity missing, the child keeps its tags
        // unchanged.
        if (!ForgeGameTestHooks.isGametestServer() || source == null || child == null) {
            return;
        }
        // The child's own cell tags go first so it ends with exactly the source's set; a source
        // without cell tags leaves the child with none, which makes the child unrestricted for
        // both interaction checks.
        for (String tag : List.copyOf(child.m_19880_())) {
            if (tag.startsWith(FIXTURE_OWNER_TAG_PREFIX)) {
                child.m_20137_(tag);
            }
        }
        // Only cell tags are copied; kind tags of the source are not passed on to the child.
        for (String tag : source.m_19880_()) {
            if (tag.startsWith(FIXTURE_OWNER_TAG_PREFIX)) {
                child.m_20049_(tag);
            }
        }
    }

    /**
     * On a GameTest server, a source bound to a test cell may only touch blocks inside that cell's
     * footprint. Sources without a cell tag are unrestricted.
     */
    public static boolean allowsGameTestFixtureBlockInteraction(Entity source, BlockPos candidate) {
        // Outside a GameTest server, or with no source, every block is allowed; a null position
        // with a source is refused.
        if (!ForgeGameTestHooks.isGametestServer() || source == null) {
            return true;
        }
        if (candidate == null) {
            return false;
        }
        // Unlike the entity check, the first well-formed cell tag decides the answer alone; later
        // tags are consulted only while earlier ones have the wrong number of parts or fail to
        // parse.
        boolean sourceOwned = false;
        for (String tag : source.m_19880_()) {
            if (!tag.startsWith(FIXTURE_OWNER_TAG_PREFIX)) {
                continue;
            }
            sourceOwned = true;
            // The tag is expected in the form written by fixtureOwnerTag: the prefix, then x:y:z.
            // For example, "teldavo_gametest:cell:100:-60:200" yields ["100", "-60", "200"]. The
            // limit -1 keeps trailing empty parts, so "cell:1:2:" gives three parts with an empty
            // z. That z then fails to parse, so the tag grants nothing.
            String[] coordinates = tag.substring(FIXTURE_OWNER_TAG_PREFIX.length()).split(":", -1);
            // A tag with other than three parts is skipped, but the source still counts as owned,
            // so if no tag parses the method ends up refusing.
            if (coordinates.length != 3) {
                continue;
            }
            try {
                // Only x and z are parsed; the y part is never read, so block height never changes
                // the answer.
                int originX = Integer.parseInt(coordinates[0]);
                int originZ = Integer.parseInt(coordinates[2]);
                // Half-open bounds using the same offsets as purgeFixture: with origin (100, -60,
                // 200), x may run from 98 to 133 and z from 197 to 233, so a block at x 134 is
                // refused even though purgeFixture's box reaches it.
                return candidate.m_123341_() >= originX - 2 && candidate.m_123341_() < originX + 34
                        && candidate.m_123343_() >= originZ - 3 && candidate.m_123343_() < originZ + 34;
            } catch (NumberFormatException ignored) {
                // A malformed tag grants no permission.
            }
        }
        // Same rule as the entity check: owning any cell tag without a match means refusal, owning
        // none means permission.
        return !sourceOwned;
    }

    private static String fixtureOwnerTag(GameTestHelper helper) {
        // Origin (100, -60, 200) gives "teldavo_gametest:cell:100:-60:200".
        // allowsGameTestFixtureBlockInteraction splits on ':' and expects exactly these three
        // parts in x:y:z order. So the separator and the order must stay as they are.
        BlockPos origin = helper.m_177449_(BlockPos.f_121853_);
        return FIXTURE_OWNER_TAG_PREFIX + origin.m_123341_() + ":" + origin.m_123342_() + ":"
                + origin.m_123343_();
    }

    /**
     * Final step shared by most purges: time stasis runtime is cleared for every entity first,
     * then the entity is retired, discarded, parked or left in place according to its type.
     */
    private static void purgeFixtureEntity(ServerLevel level, Entity entity) {
        TimeStasisHandler.clearEntityRuntime(entity);
        // Sacred trees are retired through retirePersistedFixtureOnJoin instead of being
        // discarded, and seeds are discarded directly; neither gets the shield or sect steps
        // below.
        if (entity instanceof KunlunSacredTreeEntity tree) {
            KunlunSacredTreeHandler.retirePersistedFixtureOnJoin(tree);
        } else if (entity instanceof KunlunSacredTreeSeedEntity seed) {
            seed.m_146870_();
        } else {
            // The shield is cleared before any removal decision, so players that stay loaded also
            // lose it.
            clearPersonalShieldIfLiving(entity);
            if (entity instanceof FakePlayer fakePlayer) {
                // Only fake players carrying the five peaks seal tag are removed outright when
                // their level lists them; every other fake player is parked and stays in the
                // level.
                if (entity.m_19880_().contains("teldavo_gametest:five_peaks_seal_fixture")) {
                    removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
                } else {
                    quarantineFakePlayer(level, fakePlayer);
                }
            } else if (!(entity instanceof Player)) {
                // Real players fall through both branches and stay put with only their shield and
                // stasis cleared. NPC cultivators are dropped from the sect saved data before the
                // discard, so the sect data loses the member together with the entity.
                if (entity instanceof WanderingCultivatorEntity npc) {
                    SectSavedData.get(level).removeNpcMember(npc);
                }
                entity.m_146870_();
            }
        }
    }

    /**
     * Parks a player at block centre x 0.5, z 0.5, 64 blocks above the top of the build height,
     * with yaw and pitch zeroed; with a maximum build height of 320 it lands at y 384.
     */
    static void quarantineFakePlayer(ServerLevel level, Player player) {
        player.m_7678_(0.5, level.m_151558_() + 64.0, 0.5, 0.0F, 0.0F);
    }

    static void removeRegisteredOrQuarantineFakePlayer(ServerLevel level, FakePlayer fakePlayer) {
        // Removes the fake player immediately with reason DISCARDED only when the level's player
        // list holds it; a fake player missing from that list is parked instead of removed.
        if (level.m_6907_().contains(fakePlayer)) {
            level.m_143261_(fakePlayer, Entity.RemovalReason.DISCARDED);
        } else {
            quarantineFakePlayer(level, fakePlayer);
        }
    }

    /**
     * Clears flame dash handler state on every call, then expires each flame dash entity with
     * reason MANUAL instead of discarding it; only entities tagged as flame dash fixtures get the
     * stasis, shield and removal steps.
     */
    private static void purgeFlameDashFixtures(ServerLevel level, boolean clearDomeRegistry) {
        FlameDashHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof FlameDashEntity dash) {
                dash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            } else if (entity.m_19880_().contains("teldavo_gametest:flame_dash_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                clearPersonalShieldIfLiving(entity);
                // Tagged fake players are parked here, never removed, whatever other tags they
                // carry.
                if (entity instanceof FakePlayer fakePlayer) {
                    quarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Has no handler registry clear of its own. Every verdant bind entity is discarded whether
     * tagged or not, and tagged fixtures lose their shield before removal without the time stasis
     * reset that the flame dash purge does.
     */
    private static void purgeVerdantBindFixtures(ServerLevel level, boolean clearDomeRegistry) {
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof VerdantBindEntity) {
                entity.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:verdant_bind_fixture")) {
                clearPersonalShieldIfLiving(entity);
                if (entity instanceof FakePlayer fakePlayer) {
                    quarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Same shape as the verdant bind purge: every water prison entity is discarded, and tagged
     * fixtures lose their shield but keep their time stasis runtime.
     */
    private static void purgeWaterPrisonFixtures(ServerLevel level, boolean clearDomeRegistry) {
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof WaterPrisonEntity) {
                entity.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:water_prison_fixture")) {
                clearPersonalShieldIfLiving(entity);
                if (entity instanceof FakePlayer fakePlayer) {
                    quarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Clears glacial wall handler state before the optional dome clear; every glacial wall segment
     * is discarded regardless of tags, and tagged fixtures get only the shield step before
     * removal.
     */
    private static void purgeGlacialWallFixtures(ServerLevel level, boolean clearDomeRegistry) {
        GlacialWallHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof GlacialWallSegmentEntity) {
                entity.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:glacial_wall_fixture")) {
                clearPersonalShieldIfLiving(entity);
                if (entity instanceof FakePlayer fakePlayer) {
                    quarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Takes no dome flag: the magnetic reversal registry is cleared, each field entity is
     * discarded, and tagged fixtures also have their time stasis runtime cleared.
     */
    private static void purgeMagneticReversalFixtures(ServerLevel level) {
        MagneticReversalHandler.clearForGameTest(level);
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof MagneticReversalFieldEntity) {
                entity.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:magnetic_reversal_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                clearPersonalShieldIfLiving(entity);
                if (entity instanceof FakePlayer fakePlayer) {
                    quarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Clears spell reflection handler state first; each reflection field is discarded whatever its
     * tags, and tagged fixtures get the stasis and shield steps before removal.
     */
    private static void purgeSpellReflectionFixtures(ServerLevel level, boolean clearDomeRegistry) {
        SpellReflectionHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof SpellReflectionFieldEntity) {
                entity.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:spell_reflection_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                clearPersonalShieldIfLiving(entity);
                if (entity instanceof FakePlayer fakePlayer) {
                    quarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Thunder blink strikes are ended through their own expire method instead of being discarded
     * directly; tagged fixtures get the usual stasis, shield and removal steps.
     */
    private static void purgeThunderBlinkFixtures(ServerLevel level, boolean clearDomeRegistry) {
        ThunderBlinkHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof ThunderBlinkStrikeEntity effect) {
                effect.expire();
            } else if (entity.m_19880_().contains("teldavo_gametest:thunder_blink_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                clearPersonalShieldIfLiving(entity);
                if (entity instanceof FakePlayer fakePlayer) {
                    quarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Raiment entities in their active phase are finished with TEST_CLEANUP before the discard, so
     * their release path runs; raiments outside that phase are discarded directly.
     */
    private static void purgeBloodFlameRaimentFixtures(ServerLevel level) {
        BloodFlameRaimentHandler.clearForGameTest(level);
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof BloodFlameRaimentEntity effect) {
                if (effect.isActivePhase()) {
                    BloodFlameRaimentHandler.finish(effect, BloodFlameRaimentEntity.ReleaseReason.TEST_CLEANUP);
                }
                effect.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:blood_flame_raiment_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                // Living fixtures get their raiment owner state reset and their shield cleared;
                // tagged entities that are not living skip both.
                if (entity instanceof LivingEntity living) {
                    BloodFlameRaimentHandler.resetOwnerForGameTest(living);
                    PersonalSpiritShieldHandler.clearShieldForTest(living);
                }
                if (entity instanceof FakePlayer fakePlayer) {
                    quarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Clears the blood-shadow dash, shield and dome registries, then removes every blood spike,
     * shadow dash and demon blade carrier together with the blood02 fixtures.
     */
    private static void purgeBlood02Fixtures(ServerLevel level) {
        BloodShadowDashHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            // An entity is handled when it is one of the three carrier types or carries the
            // blood02 tag; untagged carriers still receive the stasis and shield steps and are
            // discarded like fixtures.
            boolean blood02Carrier = entity instanceof BloodSpikeEntity
                    || entity instanceof BloodShadowDashEntity
                    || entity instanceof BloodDemonBladeArtEntity;
            boolean fixture = entity.m_19880_().contains("teldavo_gametest:blood02_fixture");
            if (!blood02Carrier && !fixture) {
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            clearPersonalShieldIfLiving(entity);
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
            } else if (!(entity instanceof Player)) {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    SectSavedData.get(level).removeNpcMember(npc);
                }
                entity.m_146870_();
            }
        }
    }

    private static void purgeMirrorWaterCloneFixtures(ServerLevel level, boolean clearDomeRegistry) {
        // Clears mirror water clone handler state, then finishes each active clone with
        // TEST_CLEANUP before its forced chunk is released and the clone discarded.
        MirrorWaterCloneHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof MirrorWaterCloneEntity clone) {
                if (clone.isActivePhase()) {
                    MirrorWaterCloneHandler.finish(clone, MirrorWaterCloneEntity.ReleaseReason.TEST_CLEANUP);
                }
                // Release the clone's forced chunk before the clone is discarded.
                MirrorWaterCloneHandler.releaseForcedChunk(clone);
                clone.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:mirror_water_clone_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                // Living fixtures get their clone owner state reset and shield cleared before the
                // removal decision below.
                if (entity instanceof LivingEntity living) {
                    MirrorWaterCloneHandler.resetOwnerForGameTest(living);
                    PersonalSpiritShieldHandler.clearShieldForTest(living);
                }
                if (entity instanceof FakePlayer fakePlayer) {
                    quarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Clears the frost mirror armor, mirror water clone and shield registries (optionally also the
     * dome and magnetic reversal ones), then removes armor carriers, shards and tagged fixtures.
     */
    private static void purgeFrostMirrorArmorFixtures(ServerLevel level, boolean clearDomeRegistry,
                                                      boolean clearMagneticRegistry) {
        // The mirror water clone and shield registries are cleared on every call alongside the
        // frost mirror armor one; the dome and magnetic clears depend on the two flags.
        FrostMirrorArmorHandler.clearForGameTest(level);
        MirrorWaterCloneHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        if (clearMagneticRegistry) {
            MagneticReversalHandler.clearForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            // Active armor is finished with TEST_CLEANUP and a null third argument before the
            // discard, while shards are discarded directly whatever their tags.
            if (entity instanceof FrostMirrorArmorEntity effect) {
                if (effect.isActivePhase()) {
                    FrostMirrorArmorHandler.finish(effect, FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP, null);
                }
                effect.m_146870_();
            } else if (entity instanceof FrostMirrorShardEntity) {
                entity.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:frost_mirror_armor_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                // Living fixtures lose both armor and clone owner state and their shield, matching
                // the two registries cleared at the top.
                if (entity instanceof LivingEntity living) {
                    FrostMirrorArmorHandler.resetOwnerForGameTest(living);
                    MirrorWaterCloneHandler.resetOwnerForGameTest(living);
                    PersonalSpiritShieldHandler.clearShieldForTest(living);
                }
                if (entity instanceof FakePlayer fakePlayer) {
                    quarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Unforces the chunk used by the unload batch if it is still forced.
     */
    private static void releaseFrostMirrorArmorUnloadTicket(ServerLevel level) {
        // A null level makes the call a no-op.
        if (level == null) {
            return;
        }
        // Packs the chunk pair into the long key used by the level's forced-chunk set.
        long chunkKey = ChunkPos.m_45589_(
                FROST_MIRROR_ARMOR_UNLOAD_CHUNK_X, FROST_MIRROR_ARMOR_UNLOAD_CHUNK_Z);
        // Unforces only while the chunk is still forced, so a call with nothing forced changes
        // nothing.
        if (level.m_8902_().contains(chunkKey)) {
            level.m_8602_(FROST_MIRROR_ARMOR_UNLOAD_CHUNK_X,
                    FROST_MIRROR_ARMOR_UNLOAD_CHUNK_Z, false);
        }
    }

    private static void purgeFrostMirrorArmorUnloadFixtures(ServerLevel level) {
        // A null level makes the call a no-op.
        if (level == null) {
            return;
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            // Only entities with the unload fixture tag are handled; all other entities, including
            // other frost mirror armor fixtures, are skipped.
            if (!entity.m_19880_().contains(FROST_MIRROR_ARMOR_UNLOAD_FIXTURE_TAG)) {
                continue;
            }
            // Active armor is finished, living entities have their armor owner state reset and
            // NPCs leave the sect data before removal.
            if (entity instanceof FrostMirrorArmorEntity armor && armor.isActivePhase()) {
                FrostMirrorArmorHandler.finish(armor, FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP, null);
            }
            if (entity instanceof LivingEntity living) {
                FrostMirrorArmorHandler.resetOwnerForGameTest(living);
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            // Every non-player with the tag is discarded; players, fake ones included, stay in
            // place and are not parked by this purge.
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Every parasite seed entity, active or not, goes through finishWithoutBloom with TEST_CLEANUP
     * before discard, unlike the purges that finish only effects in their active phase.
     */
    private static void purgeParasiteSpiritSeedFixtures(ServerLevel level, boolean clearDomeRegistry,
                                                        boolean clearDamageChain) {
        ParasiteSpiritSeedHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        // With the damage chain flag set, the frost mirror armor and mirror water clone registries
        // are cleared, and living fixtures below also get their owner state in both reset.
        if (clearDamageChain) {
            FrostMirrorArmorHandler.clearForGameTest(level);
            MirrorWaterCloneHandler.clearForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof ParasiteSpiritSeedEntity pool) {
                ParasiteSpiritSeedHandler.finishWithoutBloom(
                        pool, ParasiteSpiritSeedEntity.ReleaseReason.TEST_CLEANUP);
                pool.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:parasite_spirit_seed_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                if (entity instanceof LivingEntity living) {
                    PersonalSpiritShieldHandler.clearShieldForTest(living);
                    if (clearDamageChain) {
                        FrostMirrorArmorHandler.resetOwnerForGameTest(living);
                        MirrorWaterCloneHandler.resetOwnerForGameTest(living);
                    }
                }
                if (entity instanceof FakePlayer fakePlayer) {
                    quarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    private static void purgeSpiritAltarFixtures(ServerLevel level, boolean clearDomeRegistry) {
        // Clears altar handler state and the shield registry on every call before the optional
        // dome clear.
        SpiritAltarHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof SpiritAltarEntity altar) {
                // Every altar is finished with TEST_CLEANUP whatever its phase, then removed with
                // discardImmediately instead of a plain discard.
                SpiritAltarHandler.finish(altar, SpiritAltarEntity.ReleaseReason.TEST_CLEANUP);
                altar.discardImmediately();
            } else if (entity.m_19880_().contains("teldavo_gametest:spirit_altar_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                if (entity instanceof LivingEntity living) {
                    // Living altar fixtures lose their spirit lock, shield and altar owner state
                    // before the removal decision.
                    SpiritLockHandler.clearEntityLock(living);
                    PersonalSpiritShieldHandler.clearShieldForTest(living);
                    SpiritAltarHandler.clearOwnerForGameTest(living);
                }
                if (entity instanceof FakePlayer fakePlayer) {
                    quarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    private static void purgeRuneThunderTrapFixtures(ServerLevel level) {
        // Starts with the once-only whole-level sweep, then clears the trap handler state and
        // takes a fresh snapshot, since the sweep may already have discarded entities.
        purgeLoadedFixtures(level);
        RuneThunderTrapHandler.clearForGameTest(level);
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof RuneThunderTrapEntity trap) {
                // Active traps are finished with TEST_CLEANUP, and every trap, active or not, is
                // then removed with discardImmediately.
                if (trap.isActivePhase()) {
                    RuneThunderTrapHandler.finish(trap, RuneThunderTrapEntity.ReleaseReason.TEST_CLEANUP);
                }
                trap.discardImmediately();
            } else if (entity.m_19880_().contains("teldavo_gametest:rune_thunder_trap_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                if (entity instanceof LivingEntity living) {
                    // Living trap fixtures lose their spirit lock and shield; unlike the altar
                    // purge there is no owner reset.
                    SpiritLockHandler.clearEntityLock(living);
                    PersonalSpiritShieldHandler.clearShieldForTest(living);
                }
                if (entity instanceof FakePlayer fakePlayer) {
                    quarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Clears the thunder prison and frost mirror armor registries, then removes prison domains,
     * strike carriers and tagged fixtures, resetting dharma body, spirit lock and shield state.
     */
    private static void purgeNineHeavensThunderPrisonFixtures(ServerLevel level) {
        // Starts with the once-only sweep, then clears the prison and frost mirror armor
        // registries and takes a fresh snapshot for the type and tag checks.
        purgeLoadedFixtures(level);
        NineHeavensThunderPrisonHandler.clearForGameTest(level);
        FrostMirrorArmorHandler.clearForGameTest(level);
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof NineHeavensThunderPrisonEntity domain) {
                // Active prison domains are finished with TEST_CLEANUP before discardImmediately,
                // and strike entities are discarded whatever their tags.
                if (domain.isActivePhase()) {
                    NineHeavensThunderPrisonHandler.finish(domain,
                            NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP);
                }
                domain.discardImmediately();
            } else if (entity instanceof NineHeavensThunderStrikeEntity strike) {
                strike.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:nine_heavens_thunder_prison_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                if (entity instanceof LivingEntity living) {
                    // Living fixtures have dharma body state, spirit lock and shield cleared
                    // before removal.
                    DharmaBodyManifestationHandler.clearForGameTest(living);
                    SpiritLockHandler.clearEntityLock(living);
                    PersonalSpiritShieldHandler.clearShieldForTest(living);
                }
                if (entity instanceof FakePlayer fakePlayer) {
                    quarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Finishes and removes every five peaks seal and its tagged fixtures, lifting the suppression
     * effect from affected living entities.
     */
    private static void purgeFivePeaksFixtures(ServerLevel level, boolean clearDomeRegistry) {
        // Starts with the once-only sweep, then clears the seal handler state before the optional
        // dome clear and walks a fresh snapshot.
        purgeLoadedFixtures(level);
        FivePeaksSealHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof FivePeaksSealEntity seal) {
                // Active seals are finished with TEST_CLEANUP, and every seal is removed with
                // discardImmediately whatever its tags.
                if (seal.isActivePhase()) {
                    FivePeaksSealHandler.finish(seal, FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP);
                }
                seal.discardImmediately();
            } else if (entity.m_19880_().contains("teldavo_gametest:five_peaks_seal_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                if (entity instanceof LivingEntity living) {
                    DharmaBodyManifestationHandler.clearForGameTest(living);
                    SpiritLockHandler.clearEntityLock(living);
                    PersonalSpiritShieldHandler.clearShieldForTest(living);
                    // The suppression effect is lifted from living fixtures so a player left in
                    // place or parked does not keep it into the next batch.
                    living.m_21195_(ModEffects.FIVE_PEAKS_SUPPRESSION.get());
                }
                if (entity instanceof FakePlayer fakePlayer) {
                    // Tagged fake players are removed when their level lists them and parked
                    // otherwise, matching the five peaks rule in purgeFixtureEntity.
                    removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
                } else if (!(entity instanceof Player)) {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Retires tagged sacred trees, removes their seeds and clears projectile claims, dharma body,
     * spirit lock and shield state of every other tagged fixture before removing it.
     */
    private static void purgeKunlunSacredTreeFixtures(ServerLevel level, boolean clearDomeRegistry) {
        // Starts with the once-only sweep and then handles only entities with the kunlun tag;
        // untagged trees and seeds are left here, unlike the join listener, which judges them by
        // type.
        purgeLoadedFixtures(level);
        KunlunSacredTreeHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (!entity.m_19880_().contains("teldavo_gametest:kunlun_sacred_tree_fixture")) {
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            // The projectile claim is cleared before the type checks, so tagged trees and seeds
            // lose it as well.
            ProjectileCountermeasureRules.clearClaimForGameTest(entity);
            if (entity instanceof KunlunSacredTreeEntity tree) {
                // Tagged trees are retired and skip the removal steps, so this purge never
                // discards them; tagged seeds are discarded directly.
                KunlunSacredTreeHandler.retirePersistedFixtureOnJoin(tree);
                continue;
            }
            if (entity instanceof KunlunSacredTreeSeedEntity seed) {
                seed.m_146870_();
                continue;
            }
            if (entity instanceof LivingEntity living) {
                DharmaBodyManifestationHandler.clearForGameTest(living);
                SpiritLockHandler.clearEntityLock(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
            }
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
            } else if (!(entity instanceof Player)) {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    SectSavedData.get(level).removeNpcMember(npc);
                }
                entity.m_146870_();
            }
        }
    }

    /**
     * Finishes and removes tagged wooden guardians and resets the owner state of every other tagged
     * fixture before removing it.
     */
    private static void purgeWoodenGuardianFixtures(ServerLevel level, boolean clearDomeRegistry) {
        // Its only registry clear is the optional dome one; guardians still ACTIVE are finished
        // with TEST_CLEANUP, and every tagged guardian is then discarded without the owner reset
        // steps.
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (!entity.m_19880_().contains("teldavo_gametest:wooden_guardian_fixture")) {
                continue;
            }
            if (entity instanceof WoodenGuardianEntity guardian) {
                if (guardian.releaseReason() == WoodenGuardianEntity.ReleaseReason.ACTIVE) {
                    WoodenGuardianHandler.finish(guardian,
                            WoodenGuardianEntity.ReleaseReason.TEST_CLEANUP);
                }
                guardian.m_146870_();
                continue;
            }
            // Other tagged fixtures lose stasis runtime, spirit lock, shield and both clone and
            // guardian owner state before the removal decision.
            TimeStasisHandler.clearEntityRuntime(entity);
            if (entity instanceof LivingEntity living) {
                SpiritLockHandler.clearEntityLock(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
                MirrorWaterCloneHandler.resetOwnerForGameTest(living);
                WoodenGuardianHandler.resetOwnerForGameTest(living);
            }
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
            } else if (!(entity instanceof Player)) {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    SectSavedData.get(level).removeNpcMember(npc);
                }
                entity.m_146870_();
            }
        }
    }

    /**
     * Finishes and removes every tide of renewal, then resets and removes its tagged fixtures,
     * including any wooden guardians among them.
     */
    private static void purgeTideOfRenewalFixtures(ServerLevel level, boolean clearRulingRegistries) {
        // Starts with the once-only sweep, then clears the tide handler state; the ruling flag
        // adds the shield and dome registry clears.
        purgeLoadedFixtures(level);
        TideOfRenewalHandler.clearForGameTest(level);
        if (clearRulingRegistries) {
            PersonalSpiritShieldHandler.clearForGameTest(level);
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            // Every tide is handled before the tag check, so untagged tides are also finished when
            // active and removed with discardImmediately.
            if (entity instanceof TideOfRenewalEntity tide) {
                if (tide.isActivePhase()) {
                    TideOfRenewalHandler.finish(tide, TideOfRenewalEntity.ReleaseReason.TEST_CLEANUP);
                }
                tide.discardImmediately();
                continue;
            }
            if (!entity.m_19880_().contains("teldavo_gametest:tide_of_renewal_fixture")) {
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            if (entity instanceof LivingEntity living) {
                SpiritLockHandler.clearEntityLock(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
                MirrorWaterCloneHandler.resetOwnerForGameTest(living);
                WoodenGuardianHandler.resetOwnerForGameTest(living);
                TideOfRenewalHandler.clearOwnerForGameTest(living);
            }
            // Tagged guardians first get the living resets above, then are finished while ACTIVE
            // and discarded; they skip the sect membership step that NPCs get.
            if (entity instanceof WoodenGuardianEntity guardian) {
                if (guardian.releaseReason() == WoodenGuardianEntity.ReleaseReason.ACTIVE) {
                    WoodenGuardianHandler.finish(guardian,
                            WoodenGuardianEntity.ReleaseReason.TEST_CLEANUP);
                }
                guardian.m_146870_();
            } else if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
            } else if (!(entity instanceof Player)) {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    SectSavedData.get(level).removeNpcMember(npc);
                }
                entity.m_146870_();
            }
        }
    }

    /**
     * Clears the shield registry and removes every entity tagged as a personal spirit shield fixture.
     */
    private static void purgePersonalSpiritShieldFixtures(ServerLevel level) {
        PersonalSpiritShieldHandler.clearForGameTest(level);
        // Clears the shield registry, then walks the snapshot and handles only entities with the
        // shield fixture tag.
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (!entity.m_19880_().contains("teldavo_gametest:personal_spirit_shield_fixture")) {
                continue;
            }
            // Tagged fixtures have stasis runtime and shield cleared; fake players are parked,
            // NPCs leave the sect data and other non-players are discarded.
            TimeStasisHandler.clearEntityRuntime(entity);
            clearPersonalShieldIfLiving(entity);
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
            } else if (!(entity instanceof Player)) {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    SectSavedData.get(level).removeNpcMember(npc);
                }
                entity.m_146870_();
            }
        }
    }

    /**
     * Fails and clears the inner-world trials of the break02 fixture players, resets and removes
     * those players, and removes their golden core trial bosses from every level.
     */
    private static void purgeInnerWorldBreak02Fixtures(ServerLevel invocationLevel) {
        // Collects fixture players from the server's player list and from each level's own player
        // list, which can hold fake players absent from the server list; the LinkedHashSet drops
        // duplicates and keeps first-seen order.
        Set<ServerPlayer> players = new LinkedHashSet<>();
        for (ServerPlayer player : invocationLevel.m_7654_().m_6846_().m_11314_()) {
            if (isInnerWorldBreak02Fixture(player)) {
                players.add(player);
            }
        }
        for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
            // Each level's player list is copied before it is read, so the later removals cannot
            // change a list while it is iterated.
            for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
                if (isInnerWorldBreak02Fixture(player)) {
                    players.add(player);
                }
            }
        }
        for (ServerPlayer player : players) {
            // The trial is failed only when a session record exists; the session is cleared in
            // either case.
            if (InnerWorldSessionData.read(player).isPresent()) {
                InnerWorldTrialManager.failTrial(player);
            }
            // Drop any remaining session record so the next fixture starts without one.
            InnerWorldSessionData.clear(player);
            // Resets stasis runtime, the break02 advancement criteria, the dao heart wound effect,
            // the whole inventory and the motion vector before the player is removed.
            TimeStasisHandler.clearEntityRuntime(player);
            revokeBreak02Advancement(player);
            // The effect is taken straight out of the active effects map instead of going through
            // the effect-removal method.
            player.m_21221_().remove(ModEffects.DAO_HEART_WOUND.get());
            player.m_150109_().m_6211_();
            player.m_20256_(Vec3.f_82478_);
            // A player the server list maps to this very object is removed through the player
            // list; otherwise it is removed with DISCARDED from every level whose player list
            // holds it, and a player held by no list stays where it is.
            if (invocationLevel.m_7654_().m_6846_().m_11259_(player.m_20148_()) == player) {
                invocationLevel.m_7654_().m_6846_().m_11286_(player);
            } else {
                for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
                    if (level.m_6907_().contains(player)) {
                        level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                    }
                }
            }
        }
        // Trial bosses are discarded from every level when they carry the break02 tag or their
        // owner UUID has the break02 prefix.
        for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
            List<Entity> loaded = new ArrayList<>();
            level.m_8583_().forEach(loaded::add);
            for (Entity entity : loaded) {
                if (entity instanceof GoldenCoreTrialBossEntity boss
                        && (entity.m_19880_().contains("teldavo_gametest:inner_world_break02_fixture")
                        || isInnerWorldBreak02Uuid(boss.ownerUuid()))) {
                    TimeStasisHandler.clearEntityRuntime(boss);
                    boss.m_146870_();
                }
            }
        }
    }

    private static boolean isInnerWorldBreak02Fixture(ServerPlayer player) {
        // A player counts as a break02 fixture either by its tag or by its own UUID having the
        // fixed break02 prefix.
        return player.m_19880_().contains("teldavo_gametest:inner_world_break02_fixture")
                || isInnerWorldBreak02Uuid(player.m_20148_());
    }

    private static boolean isInnerWorldBreak02Uuid(UUID uuid) {
        // Compares the UUID's text form with a fixed prefix; a null UUID never matches.
        return uuid != null && uuid.toString().startsWith("00000000-0000-0000-0000-0000000b02");
    }

    private static void revokeBreak02Advancement(ServerPlayer player) {
        // Collects the completed criterion names into a list before revoking, because each revoke
        // changes the progress those names came from; an unknown advancement id ends the method
        // early.
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(BREAK02_NASCENT_ADVANCEMENT);
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        List<String> completed = new ArrayList<>();
        progress.m_8220_().forEach(completed::add);
        for (String criterion : completed) {
            player.m_8960_().m_135998_(advancement, criterion);
        }
    }

    /**
     * Fails and clears the inner-world trials of the break03 fixture players, removes them and their
     * heart demons, then empties their inner-world cells and unforces the chunks around each centre.
     */
    private static void purgeInnerWorldBreak03Fixtures(ServerLevel invocationLevel) {
        Set<ServerPlayer> players = new LinkedHashSet<>();
        // Owner UUIDs gathered from fixture players and from heart demon owners; each one names an
        // inner-world cell that is emptied and unforced at the end.
        Set<UUID> ownerIds = new LinkedHashSet<>();
        for (ServerPlayer player : invocationLevel.m_7654_().m_6846_().m_11314_()) {
            if (isInnerWorldBreak03Fixture(player)) {
                players.add(player);
            }
        }
        for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
            for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
                if (isInnerWorldBreak03Fixture(player)) {
                    players.add(player);
                }
            }
        }
        for (ServerPlayer player : players) {
            ownerIds.add(player.m_20148_());
            // The trial is failed only when a session exists; the session is cleared in either
            // case.
            if (InnerWorldSessionData.read(player).isPresent()) {
                InnerWorldTrialManager.failTrial(player);
            }
            // Drop any remaining session record so the next fixture starts without one.
            InnerWorldSessionData.clear(player);
            TimeStasisHandler.clearEntityRuntime(player);
            revokeBreak03Advancement(player);
            player.m_21221_().remove(ModEffects.DAO_HEART_WOUND.get());
            player.m_150109_().m_6211_();
            player.m_20256_(Vec3.f_82478_);
            // Removal follows the break02 rule: through the player list when it maps this UUID to
            // this object, otherwise from each level that lists the player.
            if (invocationLevel.m_7654_().m_6846_().m_11259_(player.m_20148_()) == player) {
                invocationLevel.m_7654_().m_6846_().m_11286_(player);
            } else {
                for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
                    if (level.m_6907_().contains(player)) {
                        level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                    }
                }
            }
        }
        for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
            List<Entity> loaded = new ArrayList<>();
            level.m_8583_().forEach(loaded::add);
            for (Entity entity : loaded) {
                // Only heart demon trials count, matched by the break03 tag or by an owner UUID
                // with the break03 prefix.
                if (entity instanceof WanderingCultivatorEntity demon
                        && demon.isHeartDemonTrial()
                        && (entity.m_19880_().contains("teldavo_gametest:inner_world_break03_fixture")
                        || isInnerWorldBreak03Uuid(demon.heartDemonOwnerUuid()))) {
                    // A demon without an owner is still discarded, but adds no cell to empty.
                    if (demon.heartDemonOwnerUuid() != null) {
                        ownerIds.add(demon.heartDemonOwnerUuid());
                    }
                    TimeStasisHandler.clearEntityRuntime(demon);
                    demon.m_146870_();
                }
            }
        }
        // When the server has no inner-world level, or no owner was found, cell cleanup and
        // unforcing are skipped.
        ServerLevel innerWorld = invocationLevel.m_7654_().m_129880_(ModDimensions.INNER_WORLD);
        if (innerWorld != null && !ownerIds.isEmpty()) {
            // One cell centre per owner id, looked up in the cell saved data; duplicate ids were
            // already dropped by the set.
            List<InnerWorldCellAllocator.CellCenter> centers = ownerIds.stream()
                    .map(uuid -> InnerWorldCellSavedData.get(invocationLevel.m_7654_()).centerOf(uuid))
                    .toList();
            // An entity lies in a cell when both its x and z are strictly less than 50000 blocks
            // from the centre; for a centre at (100000, 0) that is x between 50000 and 150000 and
            // z between -50000 and 50000, both exclusive, with y ignored.
            double halfSpacing = 50000.0;
            List<Entity> loaded = new ArrayList<>();
            innerWorld.m_8583_().forEach(loaded::add);
            for (Entity entity : loaded) {
                // Players in the inner world, real or fake, are never discarded by this pass.
                if (entity instanceof Player) {
                    continue;
                }
                boolean insideFixtureCell = centers.stream()
                        .anyMatch(center -> Math.abs(entity.m_20185_() - center.x()) < halfSpacing
                                && Math.abs(entity.m_20189_() - center.z()) < halfSpacing);
                if (insideFixtureCell) {
                    TimeStasisHandler.clearEntityRuntime(entity);
                    entity.m_146870_();
                }
            }
            for (InnerWorldCellAllocator.CellCenter center : centers) {
                // Shifting right by 4 turns block coordinates into chunk coordinates, rounding
                // toward negative infinity: block 100000 gives chunk 6250 and block -1 gives chunk
                // -1.
                int centerChunkX = center.x() >> 4;
                int centerChunkZ = center.z() >> 4;
                // Unforce the 5x5 chunk area around the cell centre.
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        // Each of the 25 chunks is unforced whether or not it was forced.
                        innerWorld.m_8602_(centerChunkX + dx, centerChunkZ + dz, false);
                    }
                }
            }
        }
    }

    private static boolean isInnerWorldBreak03Fixture(ServerPlayer player) {
        // A player counts as a break03 fixture either by its tag or by its own UUID having the
        // fixed break03 prefix.
        return player.m_19880_().contains("teldavo_gametest:inner_world_break03_fixture")
                || isInnerWorldBreak03Uuid(player.m_20148_());
    }

    private static boolean isInnerWorldBreak03Uuid(UUID uuid) {
        // Same prefix test as the break02 check with its own prefix; a null UUID never matches.
        return uuid != null && uuid.toString().startsWith("00000000-0000-0000-0000-0000000b03");
    }

    private static void revokeBreak03Advancement(ServerPlayer player) {
        // Same revoke steps as for break02, applied to the soul formation advancement.
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(BREAK03_SOUL_FORMATION_ADVANCEMENT);
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        List<String> completed = new ArrayList<>();
        progress.m_8220_().forEach(completed::add);
        for (String criterion : completed) {
            player.m_8960_().m_135998_(advancement, criterion);
        }
    }

    /**
     * Aborts the void trials of the break04 fixture players, removes them together with their void
     * controllers and shadows, then empties their inner-world cells and unforces the chunks around
     * each centre.
     */
    private static void purgeInnerWorldBreak04Fixtures(ServerLevel invocationLevel) {
        Set<ServerPlayer> players = new LinkedHashSet<>();
        Set<UUID> ownerIds = new LinkedHashSet<>();
        for (ServerPlayer player : invocationLevel.m_7654_().m_6846_().m_11314_()) {
            if (isInnerWorldBreak04Fixture(player)) {
                players.add(player);
            }
        }
        for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
            for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
                if (isInnerWorldBreak04Fixture(player)) {
                    players.add(player);
                }
            }
        }
        for (ServerPlayer player : players) {
            // Each fixture player's own UUID is added to the owner set so its inner-world cell is
            // emptied below.
            ownerIds.add(player.m_20148_());
            // Stops any active nascent soul projection and clears the trial scan before the
            // session is examined.
            NascentSoulOutOfBodyHandler.stopIfActive(player, false);
            DivineSenseHandler.clearTrialScan(player);
            // The void trial is aborted only when a session exists and the player is currently in
            // the inner world dimension; anywhere else the session is cleared without an abort.
            if (InnerWorldSessionData.read(player).isPresent()
                    && player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
                InnerWorldTrialManager.abortVoidTrial(player);
            }
            InnerWorldSessionData.clear(player);
            TimeStasisHandler.clearEntityRuntime(player);
            revokeBreak04Advancement(player);
            player.m_21221_().remove(ModEffects.DAO_HEART_WOUND.get());
            player.m_150109_().m_6211_();
            player.m_20256_(Vec3.f_82478_);
            if (invocationLevel.m_7654_().m_6846_().m_11259_(player.m_20148_()) == player) {
                invocationLevel.m_7654_().m_6846_().m_11286_(player);
            } else {
                for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
                    if (level.m_6907_().contains(player)) {
                        level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                    }
                }
            }
        }
        for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
            List<Entity> loaded = new ArrayList<>();
            level.m_8583_().forEach(loaded::add);
            for (Entity entity : loaded) {
                // Only void trial controllers and shadows get an owner id; every other entity
                // keeps null and is skipped.
                UUID ownerId = null;
                if (entity instanceof VoidTrialControllerEntity controller) {
                    ownerId = controller.ownerUuid();
                } else if (entity instanceof VoidTrialShadowEntity shadow) {
                    ownerId = shadow.ownerUuid();
                }
                // A match by the break04 tag or owner prefix adds its owner to the set, so that
                // owner's cell is emptied below, before the entity is discarded.
                if (ownerId != null && (entity.m_19880_().contains("teldavo_gametest:inner_world_break04_fixture")
                        || isInnerWorldBreak04Uuid(ownerId))) {
                    ownerIds.add(ownerId);
                    TimeStasisHandler.clearEntityRuntime(entity);
                    entity.m_146870_();
                }
            }
        }
        // Same cell cleanup as the break03 purge: a 50000-block half-width around each centre and
        // a 5 by 5 chunk unforce.
        ServerLevel innerWorld = invocationLevel.m_7654_().m_129880_(ModDimensions.INNER_WORLD);
        if (innerWorld != null && !ownerIds.isEmpty()) {
            List<InnerWorldCellAllocator.CellCenter> centers = ownerIds.stream()
                    .map(uuid -> InnerWorldCellSavedData.get(invocationLevel.m_7654_()).centerOf(uuid))
                    .toList();
            double halfSpacing = 50000.0;
            List<Entity> loaded = new ArrayList<>();
            innerWorld.m_8583_().forEach(loaded::add);
            for (Entity entity : loaded) {
                if (entity instanceof Player) {
                    continue;
                }
                boolean insideFixtureCell = centers.stream()
                        .anyMatch(center -> Math.abs(entity.m_20185_() - center.x()) < halfSpacing
                                && Math.abs(entity.m_20189_() - center.z()) < halfSpacing);
                if (insideFixtureCell) {
                    TimeStasisHandler.clearEntityRuntime(entity);
                    entity.m_146870_();
                }
            }
            for (InnerWorldCellAllocator.CellCenter center : centers) {
                int centerChunkX = center.x() >> 4;
                int centerChunkZ = center.z() >> 4;
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        innerWorld.m_8602_(centerChunkX + dx, centerChunkZ + dz, false);
                    }
                }
            }
        }
    }

    private static boolean isInnerWorldBreak04Fixture(ServerPlayer player) {
        // A player counts as a break04 fixture either by its tag or by its own UUID having the
        // fixed break04 prefix.
        return player.m_19880_().contains("teldavo_gametest:inner_world_break04_fixture")
                || isInnerWorldBreak04Uuid(player.m_20148_());
    }

    private static boolean isInnerWorldBreak04Uuid(UUID uuid) {
        // Same prefix test with the break04 prefix; a null UUID never matches.
        return uuid != null && uuid.toString().startsWith("00000000-0000-0000-0000-0000000b04");
    }

    private static void revokeBreak04Advancement(ServerPlayer player) {
        // Same revoke steps as for break02, applied to the void refining advancement.
        Advancement advancement = player.m_20194_().m_129889_()
                .m_136041_(BREAK04_VOID_REFINING_ADVANCEMENT);
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        List<String> completed = new ArrayList<>();
        progress.m_8220_().forEach(completed::add);
        for (String criterion : completed) {
            player.m_8960_().m_135998_(advancement, criterion);
        }
    }

    /**
     * Clears the shield registry, removes every surging wave projectile and the surging wave
     * fixtures.
     */
    private static void purgeSurgingWaveShieldFixtures(ServerLevel level) {
        PersonalSpiritShieldHandler.clearForGameTest(level);
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            // Every surging wave projectile is discarded whatever its tags.
            if (entity instanceof SurgingWaveProjectileEntity) {
                entity.m_146870_();
                continue;
            }
            if (!entity.m_19880_().contains("teldavo_gametest:surging_wave_fixture")) {
                continue;
            }
            // Tagged surging wave fixtures lose only their shield before removal; their time
            // stasis runtime is not cleared by this purge.
            clearPersonalShieldIfLiving(entity);
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
            } else if (!(entity instanceof Player)) {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    SectSavedData.get(level).removeNpcMember(npc);
                }
                entity.m_146870_();
            }
        }
    }

    private static void clearPersonalShieldIfLiving(Entity entity) {
        // Entities that are not living are skipped, so the shield clear is only called with living
        // ones.
        if (entity instanceof LivingEntity living) {
            PersonalSpiritShieldHandler.clearShieldForTest(living);
        }
    }

    // ---- members of the 006 copy and its pieces ----
    private static final Set<Entity> CURRENT_RUN_FIXTURES = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Batch names and fixture tags for the beast, bloodline and related batches; each tag constant
     * holds the same text as the literal its purge matches.
     */
    public static final String DUN_GUANG_BATCH = "dunGuangBatch";
    public static final String KUNLUN_SACRED_TREE_EYE_RAY_BATCH = "kunlunSacredTreeEyeRayBatch";
    public static final String XUAN_GUI_BATCH = "xuanGuiBatch";
    public static final String SHUANGYA_XUELANG_BATCH = "shuangyaXuelangBatch";
    /**
     * Every FIXTURE_TAG constant follows this pattern, as
     * "teldavo_gametest:shuangya_xuelang_fixture".
     */
    public static final String SHUANGYA_XUELANG_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "shuangya_xuelang_fixture";
    public static final String TAIBEI_LINGHE_BATCH = "taibeiLingheBatch";
    public static final String TAIBEI_LINGHE_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "taibei_linghe_fixture";
    public static final String JINYU_XUANHUANG_BATCH = "jinyuXuanhuangBatch";
    public static final String JINYU_XUANHUANG_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "jinyu_xuanhuang_fixture";
    public static final String QINGXIAO_YULIN_BATCH = "qingxiaoYulinBatch";
    public static final String QINGXIAO_YULIN_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "qingxiao_yulin_fixture";
    public static final String NATURAL_RESPAWN_BATCH = "naturalRespawnBatch";
    public static final String POLISH_1534_BATCH = "polish1534Batch";
    public static final String POLISH_1534_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "polish_1534_fixture";
    public static final String NATURAL_RESPAWN_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "natural_respawn_fixture";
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
    public static final String XUAN_GUI_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "xuan_gui_fixture";
    public static final String ROGUE_CAVE_BATCH = "rogueCaveBatch";
    public static final String ROGUE_CAVE_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "rogue_cave_fixture";
    public static final String XUANTING_SUANNI_BATCH = "xuantingSuanniBatch";
    public static final String XUANTING_SUANNI_FIXTURE_TAG = FIXTURE_TAG_PREFIX + "xuanting_suanni_fixture";

    /**
     * On a game test server, stops tracking an entity as a current-run fixture once it has
     * been removed from its level.
     */
    @SubscribeEvent
    public static void forgetDepartedFixture(EntityLeaveLevelEvent event) {
        // Acts only on a GameTest server and only once the leaving entity is marked removed; an
        // entity that leaves without a removal mark keeps its tags.
        if (ForgeGameTestHooks.isGametestServer()
                && event.getEntity().m_213877_()) {
            // Strips every prefixed tag, kind and cell alike, so the entity no longer counts as a
            // fixture for any tag-based check.
            forgetFixture(event.getEntity());
        }
    }

    /**
     * Resets run state, config overrides and persisted fixtures when the
     * GameTest server has started.
     */
    @SubscribeEvent
    public static void sanitizePersistentEnforcementStateOnServerStarted(net.minecraftforge.event.server.ServerStartedEvent event) {
        // Outside a GameTest server the start-up state is left as it is.
        if (!ForgeGameTestHooks.isGametestServer()) return;
        // Emptying the purged-level set lets purgeLoadedFixtures sweep each dimension once again
        // during this launch.
        INITIAL_PURGED_LEVELS.clear();
        CURRENT_RUN_FIXTURES.clear();
        // Pin the config values the GameTests run with.
        ModCommonConfig.overrideForGameTest(
                ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED,
                false);
        ModCommonConfig.overrideForGameTest(
                ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_ENABLED, true);
        ModCommonConfig.overrideForGameTest(ModCommonConfig.FORCE_RANDOM_ORIGIN, false);
        ModCommonConfig.overrideForGameTest(ModCommonConfig.REALM_LEARNING_RESTRICTIONS_FORCE_ENABLED, false);
        ModCommonConfig.overrideForGameTest((ForgeConfigSpec.ConfigValue<Boolean>)
                ModCommonConfig.ENABLE_SECT_JOURNEYS, true);
        // Sets the physical journeys global cap to Integer.MAX_VALUE.
        SectSavedData.setPhysicalJourneysGlobalCapForGameTest(Integer.MAX_VALUE);
        // Sets one boolean game rule to true, passing the server to the rule's setter.
        event.getServer().m_129900_().m_46170_(GameRules.f_46132_).m_46246_(true, event.getServer());
        for (ServerLevel level : event.getServer().m_129785_()) {
            // Retires only loaded entities that carry a fixture tag, and the count is logged per
            // dimension.
            int retired = purgeLoadedTaggedFixtures(level);
            TeldavoCultivationMod.LOGGER.info(
                    "[GameTest sanitizer] retired {} loaded persisted fixtures in {}",
                    retired, level.m_46472_().m_135782_());
            // Copies the forced set first, because unforcing shrinks it while the loop runs; the
            // copy's size is the number logged.
            LongOpenHashSet forced = new LongOpenHashSet(level.m_8902_());
            // Release every vanilla forced chunk left over from an earlier launch.
            for (long chunk : forced) {
                level.m_8602_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk), false);
            }
            // Logs only when at least one chunk was forced, and through a different logger from
            // the retirement count.
            if (!forced.isEmpty()) {
                LogUtils.getLogger().info(
                        "[GameTest sanitizer] cleared {} stale vanilla forced chunks in {}",
                        forced.size(), level.m_46472_().m_135782_());
            }
        }
    }

    /**
     * Both sides clear only the projectile interceptor registries and purge no entities.
     */
    @BeforeBatch(m_177037_ = "talismanLongRangeProjectileLifetimeBatch")
    public static void beforeTalismanLongRangeProjectileLifetimeBatch(ServerLevel level) {
        clearTalismanLongRangeProjectileInterceptors(level);
    }

    @AfterBatch(m_177036_ = "talismanLongRangeProjectileLifetimeBatch")
    public static void afterTalismanLongRangeProjectileLifetimeBatch(ServerLevel level) {
        clearTalismanLongRangeProjectileInterceptors(level);
    }

    @BeforeBatch(m_177037_ = "residencyGuardBatch")
    public static void beforeResidencyGuardBatch(ServerLevel level) {
        // Aura position maps are cleared on every call, while the sweep that follows is once-only.
        SpiritPlantAuraHandler.clearAuraPositionMapsForGameTest();
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "residencyGuardBatch")
    public static void afterResidencyGuardBatch(ServerLevel level) {
        // Release the chunks forced by the residency guard tests.
        for (int x : new int[] { -62560, -62600 }) {
            level.m_8602_(x, -62400, false);
        }
        SpiritPlantAuraHandler.clearAuraPositionMapsForGameTest();
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "surgingWaveStaleBatch")
    public static void beforeSurgingWaveStaleBatch(ServerLevel level) {
        // Time stasis and spell reflection registries are cleared only before the batch; the after
        // hook just runs the once-only sweep.
        TimeStasisHandler.clearForGameTest(level);
        SpellReflectionHandler.clearForGameTest(level);
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "surgingWaveStaleBatch")
    public static void afterSurgingWaveStaleBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    // Dun guang batch: clear the handler state and purge the tagged fixture entities before and
    // after the batch.
    @BeforeBatch(m_177037_ = "dunGuangBatch")
    public static void beforeDunGuangBatch(ServerLevel level) {
        purgeDunGuangFixtures(level);
    }

    @AfterBatch(m_177036_ = "dunGuangBatch")
    public static void afterDunGuangBatch(ServerLevel level) {
        purgeDunGuangFixtures(level);
    }

    private static void purgeDunGuangFixtures(ServerLevel level) {
        // Clears dun guang handler state, then purges only entities with the dun guang tag.
        DunGuangHandler.clearForGameTest(level);
        // Copy the loaded entities first, since purging removes entities from the level.
        List<Entity> loadedEntities = new ArrayList<>();
        level.m_8583_().forEach(loadedEntities::add);
        for (Entity entity : loadedEntities) {
            if (!entity.m_19880_().contains("teldavo_gametest:dun_guang_fixture")) {
                continue;
            }
            // Tagged fake players are removed when their level lists them, where
            // purgeFixtureEntity would only park them; every other tagged entity goes through
            // purgeFixtureEntity.
            if (entity instanceof FakePlayer fakePlayer) {
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            } else {
                purgeFixtureEntity(level, entity);
            }
        }
    }

	/**
	 * The eye ray batch passes false, so it keeps the dome registry.
	 */
	@BeforeBatch(m_177037_ = "kunlunSacredTreeEyeRayBatch")
	public static void beforeKunlunSacredTreeEyeRayBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "kunlunSacredTreeEyeRayBatch")
	public static void afterKunlunSacredTreeEyeRayBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, false);
	}

    /**
     * The xuan gui hooks, the after one further down, run only the tag purge, with no handler
     * clear.
     */
    @BeforeBatch(m_177037_ = "xuanGuiBatch")
    public static void beforeXuanGuiBatch(ServerLevel level) {
        purgeXuanGuiFixtures(level);
    }

    @BeforeBatch(m_177037_ = "shuangyaXuelangBatch")
    public static void beforeShuangyaXuelangBatch(ServerLevel level) {
        purgeShuangyaXuelangFixtures(level);
        // The frost howl, spell caster and loot preview clears take no level argument and run on
        // both sides after the tag purge.
        FrostHowlHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
    }

    @AfterBatch(m_177036_ = "shuangyaXuelangBatch")
    public static void afterShuangyaXuelangBatch(ServerLevel level) {
        purgeShuangyaXuelangFixtures(level);
        FrostHowlHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
    }

    @BeforeBatch(m_177037_ = "taibeiLingheBatch")
    public static void beforeTaibeiLingheBatch(ServerLevel level) {
        // Adds the moss jade guard and moss seed clears to the spell caster and loot preview
        // clears.
        purgeTaibeiLingheFixtures(level);
        MossJadeGuardHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        MossSeedEntangle.clearForGameTest();
    }

    @AfterBatch(m_177036_ = "taibeiLingheBatch")
    public static void afterTaibeiLingheBatch(ServerLevel level) {
        purgeTaibeiLingheFixtures(level);
        MossJadeGuardHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        MossSeedEntangle.clearForGameTest();
    }

    @BeforeBatch(m_177037_ = "jinyuXuanhuangBatch")
    public static void beforeJinyuXuanhuangBatch(ServerLevel level) {
        // Adds the jinyu divine arts clear and the vfx sink reset to the spell caster and loot
        // preview clears.
        purgeJinyuXuanhuangFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        JinyuDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @AfterBatch(m_177036_ = "jinyuXuanhuangBatch")
    public static void afterJinyuXuanhuangBatch(ServerLevel level) {
        purgeJinyuXuanhuangFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        JinyuDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @BeforeBatch(m_177037_ = "qingxiaoYulinBatch")
    public static void beforeQingxiaoYulinBatch(ServerLevel level) {
        // Adds the qingxiao yulin divine arts clear and the vfx sink reset to the spell caster and
        // loot preview clears.
        purgeQingxiaoYulinFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        QingxiaoYulinDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @AfterBatch(m_177036_ = "qingxiaoYulinBatch")
    public static void afterQingxiaoYulinBatch(ServerLevel level) {
        purgeQingxiaoYulinFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        QingxiaoYulinDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @BeforeBatch(m_177037_ = "naturalRespawnBatch")
    public static void beforeNaturalRespawnBatch(ServerLevel level) {
        // The purge runs before the respawn ticker clear on both sides of the batch.
        purgeNaturalRespawnFixtures(level);
        NaturalRespawnTicker.clearForGameTest();
    }

    @AfterBatch(m_177036_ = "naturalRespawnBatch")
    public static void afterNaturalRespawnBatch(ServerLevel level) {
        purgeNaturalRespawnFixtures(level);
        NaturalRespawnTicker.clearForGameTest();
    }

    private static void purgeNaturalRespawnFixtures(ServerLevel level) {
        // Tagged fake players get stasis and shield cleared and are removed or parked first; the
        // tagged pass then handles the rest and visits a parked fake player again.
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:natural_respawn_fixture")) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:natural_respawn_fixture");
    }

    @BeforeBatch(m_177037_ = "polish1534Batch")
    public static void beforePolish1534Batch(ServerLevel level) {
        // Both sides run the same tagged player and fixture purge for the polish batch.
        purgeTaggedPlayersAndFixtures(level, "teldavo_gametest:polish_1534_fixture");
    }

    @AfterBatch(m_177036_ = "polish1534Batch")
    public static void afterPolish1534Batch(ServerLevel level) {
        purgeTaggedPlayersAndFixtures(level, "teldavo_gametest:polish_1534_fixture");
    }

    // Removes tagged fake players first, then every other fixture carrying the tag.
    private static void purgeTaggedPlayersAndFixtures(ServerLevel level, String tag) {
        // Real players with the tag are skipped by this loop and left in place by the tagged pass
        // as well.
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer && player.m_19880_().contains(tag)) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, tag);
    }

    @BeforeBatch(m_177037_ = "qingxiaoYulinDomeBatch")
    public static void beforeQingxiaoYulinDomeBatch(ServerLevel level) {
        purgeQingxiaoYulinFixtures(level);
        BeastSpellCaster.clearForGameTest();
        QingxiaoYulinDivineArts.clearForGameTest();
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        BeastSpellVfx.resetSinkForGameTest();
    }

    @AfterBatch(m_177036_ = "qingxiaoYulinDomeBatch")
    public static void afterQingxiaoYulinDomeBatch(ServerLevel level) {
        purgeQingxiaoYulinFixtures(level);
        BeastSpellCaster.clearForGameTest();
        QingxiaoYulinDivineArts.clearForGameTest();
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        BeastSpellVfx.resetSinkForGameTest();
    }

    @BeforeBatch(m_177037_ = "jiaorenBatch")
    public static void beforeJiaorenBatch(ServerLevel level) {
        purgeJiaorenFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        JiaorenDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @AfterBatch(m_177036_ = "jiaorenBatch")
    public static void afterJiaorenBatch(ServerLevel level) {
        purgeJiaorenFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        JiaorenDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @BeforeBatch(m_177037_ = "jiaorenDomeBatch")
    public static void beforeJiaorenDomeBatch(ServerLevel level) {
        purgeJiaorenFixtures(level);
        BeastSpellCaster.clearForGameTest();
        JiaorenDivineArts.clearForGameTest();
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        BeastSpellVfx.resetSinkForGameTest();
    }

    @AfterBatch(m_177036_ = "jiaorenDomeBatch")
    public static void afterJiaorenDomeBatch(ServerLevel level) {
        purgeJiaorenFixtures(level);
        BeastSpellCaster.clearForGameTest();
        JiaorenDivineArts.clearForGameTest();
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        BeastSpellVfx.resetSinkForGameTest();
    }

    @BeforeBatch(m_177037_ = "nascentSoulCombatBatch")
    public static void beforeNascentSoulCombatBatch(ServerLevel level) {
        // Releases projections for the whole server and clears divine sense scans after the tag
        // purge.
        purgeNascentSoulCombatFixtures(level);
        NascentSoulOutOfBodyHandler.releaseAllProjectionsForGameTest(level.m_7654_());
        DivineSenseHandler.clearScansForGameTest();
    }

    @AfterBatch(m_177036_ = "nascentSoulCombatBatch")
    public static void afterNascentSoulCombatBatch(ServerLevel level) {
        purgeNascentSoulCombatFixtures(level);
        NascentSoulOutOfBodyHandler.releaseAllProjectionsForGameTest(level.m_7654_());
        DivineSenseHandler.clearScansForGameTest();
    }

    @BeforeBatch(m_177037_ = "xuanyuanLongguiBatch")
    public static void beforeXuanyuanLongguiBatch(ServerLevel level) {
        purgeXuanyuanLongguiFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        XuanyuanDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @AfterBatch(m_177036_ = "xuanyuanLongguiBatch")
    public static void afterXuanyuanLongguiBatch(ServerLevel level) {
        purgeXuanyuanLongguiFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        XuanyuanDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @BeforeBatch(m_177037_ = "bloodlineParityBatch")
    public static void beforeBloodlineParityBatch(ServerLevel level) {
        purgeBloodlineParityFixtures(level);
        BloodlineTraitHandler.clearForGameTest();
        BeastPlayerCombatHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @AfterBatch(m_177036_ = "bloodlineParityBatch")
    public static void afterBloodlineParityBatch(ServerLevel level) {
        purgeBloodlineParityFixtures(level);
        BloodlineTraitHandler.clearForGameTest();
        BeastPlayerCombatHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    private static void purgeBloodlineParityFixtures(ServerLevel level) {
        // Same shape as the other tagged purges: fake players first, with stasis and shield
        // cleared, then the tagged pass.
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:bloodline_parity_fixture")) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:bloodline_parity_fixture");
    }

    @BeforeBatch(m_177037_ = "raceBloodlineBatch")
    public static void beforeRaceBloodlineBatch(ServerLevel level) {
        // The race bloodline, bloodline trait, beast art family, demon form and beast blood
        // essence hooks each call only their purge, so any extra clears live inside those purge
        // methods.
        purgeRaceBloodlineFixtures(level);
    }

    @AfterBatch(m_177036_ = "raceBloodlineBatch")
    public static void afterRaceBloodlineBatch(ServerLevel level) {
        purgeRaceBloodlineFixtures(level);
    }

    @BeforeBatch(m_177037_ = "bloodlineTraitBatch")
    public static void beforeBloodlineTraitBatch(ServerLevel level) {
        purgeBloodlineTraitFixtures(level);
    }

    @AfterBatch(m_177036_ = "bloodlineTraitBatch")
    public static void afterBloodlineTraitBatch(ServerLevel level) {
        purgeBloodlineTraitFixtures(level);
    }

    @BeforeBatch(m_177037_ = "beastArtFamilyBatch")
    public static void beforeBeastArtFamilyBatch(ServerLevel level) {
        purgeBeastArtFamilyFixtures(level);
    }

    @AfterBatch(m_177036_ = "beastArtFamilyBatch")
    public static void afterBeastArtFamilyBatch(ServerLevel level) {
        purgeBeastArtFamilyFixtures(level);
    }

    @BeforeBatch(m_177037_ = "demonFormBatch")
    public static void beforeDemonFormBatch(ServerLevel level) {
        purgeDemonFormFixtures(level);
    }

    @AfterBatch(m_177036_ = "demonFormBatch")
    public static void afterDemonFormBatch(ServerLevel level) {
        purgeDemonFormFixtures(level);
    }

    @BeforeBatch(m_177037_ = "beastBloodEssenceBatch")
    public static void beforeBeastBloodEssenceBatch(ServerLevel level) {
        purgeBeastBloodEssenceFixtures(level);
    }

    @AfterBatch(m_177036_ = "beastBloodEssenceBatch")
    public static void afterBeastBloodEssenceBatch(ServerLevel level) {
        purgeBeastBloodEssenceFixtures(level);
    }

    @BeforeBatch(m_177037_ = "rogueCaveBatch")
    public static void beforeRogueCaveBatch(ServerLevel level) {
        // Purges rogue cave fixtures by tag and clears the morality handler runtime state on both
        // sides.
        purgeTaggedFixtures(level, "teldavo_gametest:rogue_cave_fixture");
        MoralityEventHandler.clearRuntimeStateForGameTest();
    }

    @AfterBatch(m_177036_ = "rogueCaveBatch")
    public static void afterRogueCaveBatch(ServerLevel level) {
        purgeTaggedFixtures(level, "teldavo_gametest:rogue_cave_fixture");
        MoralityEventHandler.clearRuntimeStateForGameTest();
    }

    @BeforeBatch(m_177037_ = "xuantingSuanniBatch")
    public static void beforeXuantingSuanniBatch(ServerLevel level) {
        // Purges xuanting suanni fixtures by tag and clears the spell caster state on both sides.
        purgeTaggedFixtures(level, "teldavo_gametest:xuanting_suanni_fixture");
        BeastSpellCaster.clearForGameTest();
    }

    @AfterBatch(m_177036_ = "xuantingSuanniBatch")
    public static void afterXuantingSuanniBatch(ServerLevel level) {
        purgeTaggedFixtures(level, "teldavo_gametest:xuanting_suanni_fixture");
        BeastSpellCaster.clearForGameTest();
    }

    @AfterBatch(m_177036_ = "xuanGuiBatch")
    public static void afterXuanGuiBatch(ServerLevel level) {
        purgeXuanGuiFixtures(level);
    }

    private static final class LoadedSectionFields {
        private static final Field ENTITY_MANAGER = uniqueFieldByType(
                ServerLevel.class, PersistentEntitySectionManager.class);
        private static final Field SECTION_STORAGE = uniqueFieldByType(
                PersistentEntitySectionManager.class, EntitySectionStorage.class);
    }

    // Retire only loaded entities that carry a GameTest fixture tag.
    static int purgeLoadedTaggedFixtures(ServerLevel level) {
        // Collects first and purges afterwards, so the returned count equals the entities handed
        // to purgeFixtureEntity; removed entities, untagged ones and players that fail the
        // retirable check are left out.
        List<Entity> stale = new ArrayList<>();
        loadedEntitySnapshot(level).forEach(entity -> {
            if (!entity.m_213877_() && hasFixtureTag(entity) && isRetirableFixture(entity)) {
                stale.add(entity);
            }
        });
        stale.forEach(entity ->
                purgeFixtureEntity(level, entity));
        return stale.size();
    }

    private static Field uniqueFieldByType(Class<?> ownerType, Class<?> fieldType) {
        List<Field> matches = Arrays.stream(ownerType.getDeclaredFields())
                .filter(candidate -> !Modifier.isStatic(candidate.getModifiers())
                        && fieldType.isAssignableFrom(candidate.getType()))
                .toList();
        if (matches.size() != 1) {
            throw new IllegalStateException("Expected one GameTest loaded-section field: "
                    + ownerType.getName() + " / " + fieldType.getName());
        }
        Field field = matches.get(0);
        field.setAccessible(true);
        return field;
    }

    private static boolean hasFixtureTag(Entity entity) {
        // Same literal as FIXTURE_TAG_PREFIX, so cell tags also count as fixture tags here.
        return entity.m_19880_().stream().anyMatch(tag -> tag.startsWith("teldavo_gametest:"));
    }

    private static boolean isRetirableFixture(Entity entity) {
        // Non-players, fake players and the talisman runtime players pass this check; any other
        // player is left untouched by the start-up retirement.
        return !(entity instanceof Player)
                || entity instanceof FakePlayer
                || entity instanceof TalismanExpandedRuntimeGameTestSupport.RuntimePlayer;
    }

    // A tracked fixture carrying another cell's tag belongs to a different test.
    private static boolean isOtherCurrentFixture(Entity entity, String ownerTag) {
        return CURRENT_RUN_FIXTURES.contains(entity)
                && !entity.m_19880_().contains(ownerTag)
                && entity.m_19880_().stream().anyMatch(tag -> tag.startsWith("teldavo_gametest:cell:"));
    }

    private static void purgeQingxiaoYulinFixtures(ServerLevel level) {
        // Tagged fake players get stasis and shield cleared and are removed or parked before the
        // tagged pass handles every other tagged entity.
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:qingxiao_yulin_fixture")) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:qingxiao_yulin_fixture");
    }

    private static void purgeJiaorenFixtures(ServerLevel level) {
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:jiaoren_fixture")) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:jiaoren_fixture");
        // Searches a box spanning 30000000 blocks each way in x and z over the full build height,
        // so every loaded pearl is discarded whether tagged or not.
        for (JiaoPearlEntity pearl : level.m_45976_(
                JiaoPearlEntity.class, new AABB(
                        -30_000_000, level.m_141937_(), -30_000_000,
                        30_000_000, level.m_151558_(), 30_000_000))) {
            pearl.m_146870_();
        }
    }

    private static void purgeNascentSoulCombatFixtures(ServerLevel level) {
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:nascent_soul_combat_fixture")) {
                NascentSoulOutOfBodyHandler.stopIfActive(player, false);
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:nascent_soul_combat_fixture");
    }

    private static void purgeXuanyuanLongguiFixtures(ServerLevel level) {
        // Tagged fake players are removed or parked first, then the tagged pass runs.
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:xuanyuan_longgui_fixture")) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:xuanyuan_longgui_fixture");
        // Same whole-world box as the pearl sweep: every loaded jade lance is discarded regardless
        // of tags.
        for (JadeLanceEntity lance : level.m_45976_(
                JadeLanceEntity.class, new AABB(
                        -30_000_000, level.m_141937_(), -30_000_000,
                        30_000_000, level.m_151558_(), 30_000_000))) {
            lance.m_146870_();
        }
    }

    private static void purgeJinyuXuanhuangFixtures(ServerLevel level) {
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:jinyu_xuanhuang_fixture")) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:jinyu_xuanhuang_fixture");
        // Same whole-world box: every loaded fire feather is discarded regardless of tags.
        for (FireFeatherEntity feather : level.m_45976_(
                FireFeatherEntity.class, new AABB(
                        -30_000_000, level.m_141937_(), -30_000_000,
                        30_000_000, level.m_151558_(), 30_000_000))) {
            feather.m_146870_();
        }
    }

    private static void purgeTaibeiLingheFixtures(ServerLevel level) {
        // Tagged fake players get stasis and shield cleared and are removed or parked before the
        // tagged pass.
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:taibei_linghe_fixture")) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:taibei_linghe_fixture");
    }

    private static void purgeRaceBloodlineFixtures(ServerLevel level) {
        // Same two-step shape for the race bloodline tag: tagged fake players first, then the
        // tagged pass.
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:race_bloodline_fixture")) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:race_bloodline_fixture");
    }

    private static void purgeBeastArtFamilyFixtures(ServerLevel level) {
        // These three purges remove or park tagged fake players without first clearing their
        // stasis or shield state.
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:beast_art_family_fixture")) {
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:beast_art_family_fixture");
    }

    private static void purgeDemonFormFixtures(ServerLevel level) {
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:demon_form_fixture")) {
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:demon_form_fixture");
    }

    private static void purgeBeastBloodEssenceFixtures(ServerLevel level) {
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:beast_blood_essence_fixture")) {
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:beast_blood_essence_fixture");
        // The loot preview cache is cleared after the tagged pass on each call.
        BeastLootPreview.clearCacheForGameTest();
    }

    private static void purgeBloodlineTraitFixtures(ServerLevel level) {
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:bloodline_trait_fixture")) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:bloodline_trait_fixture");
        // The bloodline trait handler is cleared after the tagged pass, so both of its hooks clear
        // it through this method.
        BloodlineTraitHandler.clearForGameTest();
    }

    private static void purgeShuangyaXuelangFixtures(ServerLevel level) {
        // Same two-step shape: tagged fake players have stasis and shield cleared before removal
        // or parking, then the tagged pass runs.
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fake
                    && player.m_19880_().contains("teldavo_gametest:shuangya_xuelang_fixture")) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fake);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:shuangya_xuelang_fixture");
    }

    private static void purgeXuanGuiFixtures(ServerLevel level) {
        // Runs only the tag purge, so xuan gui fixtures get no handler clear from either hook.
        purgeTaggedFixtures(
                level,
                "teldavo_gametest:xuan_gui_fixture"
        );
    }

    /**
     * Exact tag match, not a prefix test: only entities carrying this full tag reach
     * purgeFixtureEntity, and a snapshot is taken first because that call discards entities.
     */
    private static void purgeTaggedFixtures(ServerLevel level, String fixtureTag) {
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity.m_19880_().contains(fixtureTag)) {
                purgeFixtureEntity(level, entity);
            }
        }
    }

    private static void clearTalismanLongRangeProjectileInterceptors(ServerLevel level) {
        // Clears the spell reflection, magnetic reversal, time stasis, shield and dome registries
        // for the level without touching any entity.
        SpellReflectionHandler.clearForGameTest(level);
        MagneticReversalHandler.clearForGameTest(level);
        TimeStasisHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
    }
}
