/*
 * Removes leftover entities and handler state from server levels around GameTest batches and
 * individual tests. Batch hooks route either to purgeTideOfRenewalFixtures or to
 * purgeLoadedFixtures, which sweeps a whole level at most once per dimension. Per-test calls go
 * through purgeFixture or purgeOwnedFixtures, which filter a reflective snapshot of loaded
 * entities by position and tags. Every path ends by handing each chosen entity to
 * purgeFixtureEntity. The snapshot reads the level's entity manager and section storage through
 * two fields that are found once by type.
 */
package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.beast.BeastLootPreview;
import com.teldavo.cultivation.entity.FireFeatherEntity;
import com.teldavo.cultivation.entity.JadeLanceEntity;
import com.teldavo.cultivation.entity.JiaoPearlEntity;
import com.teldavo.cultivation.event.BloodFlameRaimentHandler;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import com.teldavo.cultivation.event.FivePeaksSealHandler;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.KunlunSacredTreeHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler;
import com.teldavo.cultivation.event.ParasiteSpiritSeedHandler;
import com.teldavo.cultivation.event.RuneThunderTrapHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritAltarHandler;
import com.teldavo.cultivation.event.TideOfRenewalHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * The Forge bus subscription and GameTest holder let the framework discover the static
 * before/after batch methods below by their batch names.
 */
@GameTestHolder("teldavo_cultivation")
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GameTestEntityIsolationHooks {
    /**
     * Concurrent set of level keys already swept in full. Because entries are only ever added,
     * each dimension is purged wholesale at most once for the life of the class.
     */
    private static final Set<ResourceKey<Level>> INITIAL_PURGED_LEVELS =
            ConcurrentHashMap.newKeySet();
    /**
     * Identity-based, so entities are matched by reference and not by any equals override. Entries
     * for entities whose m_213877_ is true are pruned at the start of purgeFixture.
     */
    private static final Set<Entity> CURRENT_RUN_FIXTURES = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * A holder class, so the reflective lookups run only when loadedEntitySnapshot first touches
     * it. If either lookup throws, that first use fails with ExceptionInInitializerError.
     */
    private static final class LoadedSectionFields {
        /**
         * Each field is located by its declared type, not by its name, so the lookup does not
         * depend on what the field is called.
         */
        private static final Field ENTITY_MANAGER = uniqueFieldByType(
                ServerLevel.class, PersistentEntitySectionManager.class);
        private static final Field SECTION_STORAGE = uniqueFieldByType(
                PersistentEntitySectionManager.class, EntitySectionStorage.class);
    }

    /**
     * The lifecycle and NPC batches pass false and the ruling batch passes true, each on both
     * sides of the batch.
     */
    @BeforeBatch(m_177037_ = "tideOfRenewalLifecycleBatch")
    public static void beforeTideOfRenewalLifecycleBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "tideOfRenewalLifecycleBatch")
    public static void afterTideOfRenewalLifecycleBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "tideOfRenewalRulingBatch")
    public static void beforeTideOfRenewalRulingBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, true);
    }

    @AfterBatch(m_177036_ = "tideOfRenewalRulingBatch")
    public static void afterTideOfRenewalRulingBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = "tideOfRenewalNpcBatch")
    public static void beforeTideOfRenewalNpcBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "tideOfRenewalNpcBatch")
    public static void afterTideOfRenewalNpcBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, false);
    }

    /**
     * Before and after hooks both call purgeLoadedFixtures. Because that call returns early for a
     * dimension it has already seen, only the first hook to run in a dimension does any work;
     * later ones return at the add check.
     */
    @BeforeBatch(m_177037_ = "spiritFarmingLivingEntityBatch")
    public static void beforeSpiritFarmingLivingBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "spiritFarmingLivingEntityBatch")
    public static void afterSpiritFarmingLivingBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "snowSoulLotusFreezeBatch")
    public static void beforeSnowSoulLotusFreezeBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    /**
     * The after-hooks for the two snow soul lotus batches first run batch-specific cleanup,
     * passing the batch name, and only then attempt the once-per-dimension sweep.
     */
    @AfterBatch(m_177036_ = "snowSoulLotusFreezeBatch")
    public static void afterSnowSoulLotusFreezeBatch(ServerLevel level) {
        SpiritFarmingGameTests.cleanupSnowSoulLotusFixtures(level, "snowSoulLotusFreezeBatch");
        purgeLoadedFixtures(level);
    }

    @BeforeBatch(m_177037_ = "snowSoulLotusImmunityBatch")
    public static void beforeSnowSoulLotusImmunityBatch(ServerLevel level) {
        purgeLoadedFixtures(level);
    }

    @AfterBatch(m_177036_ = "snowSoulLotusImmunityBatch")
    public static void afterSnowSoulLotusImmunityBatch(ServerLevel level) {
        SpiritFarmingGameTests.cleanupSnowSoulLotusFixtures(level, "snowSoulLotusImmunityBatch");
        purgeLoadedFixtures(level);
    }

    // Empties the whole level only the first time each dimension is seen.
    static void purgeLoadedFixtures(ServerLevel level) {
        // Set.add returns false when the key is already present, so the same call both tests and
        // records the dimension. Two levels with the same key share one entry.
        if (!INITIAL_PURGED_LEVELS.add(level.m_46472_())) {
            return;
        }
        purgeWholeLevel(level);
    }

    // Retire only loaded entities that carry a GameTest fixture tag.
    static int purgeLoadedTaggedFixtures(ServerLevel level) {
        // Targets are collected first and purged afterwards, so removal never happens while the
        // snapshot is still being walked.
        List<Entity> stale = new ArrayList<>();
        loadedEntitySnapshot(level).forEach(entity -> {
            // All three conditions must hold. An entity with a fixture tag that is a non-fake
            // player is kept.
            if (!entity.m_213877_() && hasFixtureTag(entity) && isRetirableFixture(entity)) {
                stale.add(entity);
            }
        });
        stale.forEach(entity ->
                purgeFixtureEntity(level, entity));
        // This is the number of entities passed to purgeFixtureEntity, and it is 0 when nothing
        // matched.
        return stale.size();
    }

    /**
     * Builds a fresh list of every entity in every section known to the level's section storage.
     * Callers can therefore retire entities while iterating the result without touching the
     * storage's own collections.
     */
    static List<Entity> loadedEntitySnapshot(ServerLevel level) {
        final EntitySectionStorage<Entity> sections;
        // Both fields were made accessible in uniqueFieldByType. An IllegalAccessException here is
        // rethrown as an unchecked IllegalStateException with the cause kept.
        try {
            Object manager = LoadedSectionFields.ENTITY_MANAGER.get(level);
            @SuppressWarnings("unchecked")
            EntitySectionStorage<Entity> entitySections =
                    (EntitySectionStorage<Entity>) LoadedSectionFields.SECTION_STORAGE.get(manager);
            sections = entitySections;
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot inspect loaded GameTest entity sections", exception);
        }
        List<Entity> loaded = new ArrayList<>();
        // For each long key from m_156857_, every section returned by m_156888_ adds all entities
        // from its m_156845_, in storage order.
        for (long chunk : sections.m_156857_()) {
            sections.m_156888_(chunk).forEach(
                    section -> section.m_156845_().forEach(loaded::add));
        }
        return loaded;
    }

    /**
     * Scans only fields declared directly on ownerType, not inherited ones. It skips static fields
     * and keeps those whose type is fieldType or a subtype.
     */
    private static Field uniqueFieldByType(Class<?> ownerType, Class<?> fieldType) {
        List<Field> matches = Arrays.stream(ownerType.getDeclaredFields())
                .filter(candidate -> !Modifier.isStatic(candidate.getModifiers())
                        && fieldType.isAssignableFrom(candidate.getType()))
                .toList();
        // Zero matches and two or more matches are both rejected, so an ambiguous match never
        // silently picks the first field.
        if (matches.size() != 1) {
            throw new IllegalStateException("Expected one GameTest loaded-section field: "
                    + ownerType.getName() + " / " + fieldType.getName());
        }
        Field field = matches.get(0);
        // Needed so the later Field.get calls can read the non-public fields.
        field.setAccessible(true);
        return field;
    }

    /**
     * Clears state in thirteen handlers for this level before sweeping the loaded entities.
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
        // The snapshot is taken after the handler clears, so entities those clears remove are
        // already gone from it. Unlike purgeFixture, this sweep does not consult
        // isRetirableFixture or tags.
        for (Entity entity : loadedEntitySnapshot(level)) {
            // Entities for which SparRuntime.durable is true are the only ones left in place by
            // the whole-level sweep.
            if (SparRuntime.durable(entity)) {
                continue;
            }
            purgeFixtureEntity(level, entity);
        }
    }

    // Retires retirable loaded entities intersecting the reserved strip, except
    // fixtures of other cells in the current run; tagged fixtures go first.
    public static void purgeFixture(GameTestHelper helper) {
        // Drops tracked entities whose m_213877_ is true, so the identity set does not keep
        // removed entities alive.
        CURRENT_RUN_FIXTURES.removeIf(Entity::m_213877_);
        ServerLevel level = helper.m_177100_();
        // The corners are relative offsets (-2,0,-3) and (34,0,34), which gives a 36-block span in
        // x and a 37-block span in z, mapped through m_177449_.
        BlockPos min = helper.m_177449_(new BlockPos(-2, 0, -3));
        BlockPos max = helper.m_177449_(new BlockPos(34, 0, 34));
        // Taking the min and max per axis keeps the box valid even when the mapped corners come
        // back swapped. For example, x values 98 and 62 become 62..98. The y range is replaced by
        // level.m_141937_() to level.m_151558_(), so the mapped y values are ignored.
        AABB fixture = new AABB(
                Math.min(min.m_123341_(), max.m_123341_()), level.m_141937_(),
                Math.min(min.m_123343_(), max.m_123343_()), Math.max(min.m_123341_(), max.m_123341_()),
                level.m_151558_(), Math.max(min.m_123343_(), max.m_123343_()));
        String ownerTag = fixtureOwnerTag(helper);
        // An entity is kept if its bounding box intersects the strip, its m_213877_ is false, it
        // is retirable, and it is not claimed by another tracked cell.
        List<Entity> stale = loadedEntitySnapshot(level).stream()
                .filter(entity -> !entity.m_213877_() && entity.m_20191_().m_82381_(fixture)
                        && isRetirableFixture(entity)
                        && !isOtherCurrentFixture(entity, ownerTag))
                .toList();
        // Tagged entities are purged in a first pass and untagged ones in a second. Both passes
        // work on the same pre-filtered list.
        stale.stream().filter(GameTestEntityIsolationHooks::hasFixtureTag)
                .forEach(entity -> purgeFixtureEntity(level, entity));
        stale.stream().filter(entity -> !hasFixtureTag(entity))
                .forEach(entity -> purgeFixtureEntity(level, entity));
    }

    /**
     * Matches any tag starting with the fixture prefix, including the more specific cell tags
     * checked in isOtherCurrentFixture.
     */
    private static boolean hasFixtureTag(Entity entity) {
        return entity.m_19880_().stream().anyMatch(tag -> tag.startsWith("teldavo_gametest:"));
    }

    /**
     * Non-players always qualify. Players qualify only as FakePlayer or
     * TalismanExpandedRuntimeGameTestSupport.RuntimePlayer instances.
     */
    private static boolean isRetirableFixture(Entity entity) {
        return !(entity instanceof Player)
                || entity instanceof FakePlayer
                || entity instanceof TalismanExpandedRuntimeGameTestSupport.RuntimePlayer;
    }

    // A tracked fixture carrying another cell's tag belongs to a different test.
    private static boolean isOtherCurrentFixture(Entity entity, String ownerTag) {
        // All three conditions are required. A tracked entity with a cell tag but without ownerTag
        // is spared. An untracked entity with the same tags is not spared, and neither is a
        // tracked entity that also carries ownerTag.
        return CURRENT_RUN_FIXTURES.contains(entity)
                && !entity.m_19880_().contains(ownerTag)
                && entity.m_19880_().stream().anyMatch(tag -> tag.startsWith("teldavo_gametest:cell:"));
    }

    // Retires every loaded entity carrying this helper's owner tag.
    public static void purgeOwnedFixtures(GameTestHelper helper) {
        // Unlike purgeFixture, this applies no area limit, no m_213877_ check and no
        // isRetirableFixture filter. Any loaded entity carrying ownerTag is purged.
        ServerLevel level = helper.m_177100_();
        String ownerTag = fixtureOwnerTag(helper);
        List<Entity> owned = new ArrayList<>();
        loadedEntitySnapshot(level).forEach(entity -> {
            if (entity.m_19880_().contains(ownerTag)) {
                owned.add(entity);
            }
        });
        // Collection finishes before any purge, which keeps removal out of the snapshot walk.
        owned.forEach(entity -> purgeFixtureEntity(level, entity));
    }

    /**
     * The per-family helpers share one shape. Fake players with the family tag get their runtime
     * state cleared and are then handed to removeRegisteredOrQuarantineFakePlayer, after which
     * purgeTaggedFixtures runs for the same tag.
     */
    private static void purgeQingxiaoYulinFixtures(ServerLevel level) {
        // Iterates a copy of the level's player list, so removing fake players cannot alter the
        // list being walked.
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:qingxiao_yulin_fixture")) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                // Runtime and shield state are cleared before removal, while the player is still
                // attached to the level.
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        // Runs after the player loop with the same tag, so fixtures of that tag that are not
        // FakePlayer instances are still covered.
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
        // Every JiaoPearlEntity inside a box spanning plus or minus 30,000,000 horizontally is
        // passed to m_146870_, whether or not it carries a fixture tag.
        for (JiaoPearlEntity pearl : level.m_45976_(
                JiaoPearlEntity.class, new AABB(
                        -30_000_000, level.m_141937_(), -30_000_000,
                        30_000_000, level.m_151558_(), 30_000_000))) {
            pearl.m_146870_();
        }
    }

    /**
     * Only this helper calls NascentSoulOutOfBodyHandler.stopIfActive, and it does so before the
     * time stasis and shield clears.
     */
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
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:xuanyuan_longgui_fixture")) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:xuanyuan_longgui_fixture");
        // Same level-wide sweep as the pearls, applied to every JadeLanceEntity regardless of
        // tags.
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
        // Same level-wide sweep, applied to every FireFeatherEntity regardless of tags.
        for (FireFeatherEntity feather : level.m_45976_(
                FireFeatherEntity.class, new AABB(
                        -30_000_000, level.m_141937_(), -30_000_000,
                        30_000_000, level.m_151558_(), 30_000_000))) {
            feather.m_146870_();
        }
    }

    private static void purgeTaibeiLingheFixtures(ServerLevel level) {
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

    /**
     * The beast art, demon form and beast blood essence helpers skip the time stasis and shield
     * clears and go straight to removal.
     */
    private static void purgeBeastArtFamilyFixtures(ServerLevel level) {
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
        // After the entity purge, a cache in BeastLootPreview is cleared; that call takes no level
        // argument.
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
        // BloodlineTraitHandler.clearForGameTest takes no level argument and runs only after the
        // tagged entities are purged.
        BloodlineTraitHandler.clearForGameTest();
    }

}
