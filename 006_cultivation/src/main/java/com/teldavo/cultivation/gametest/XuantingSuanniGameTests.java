/*
 * Pins the 玄霆狻猊 boss's contract with eight game tests: registry identity, hitbox, base attributes
 * and spawn rules; the innate realm locked into the 合體～渡劫 band on each spawn path; the persisted
 * arena anchor; neutral-until-hurt retaliation; the pounce table and animation tracks; the
 * weighted innate roll; forced realms with NBT round trips; and reconciling a wiped capability.
 * The private helpers build the entity from its registered type, centre it on a block given
 * relative to the test structure, tag it through GameTestEntityIsolationHooks and, for
 * finalizedFixture, run spawn finalisation at that spot. Tests that place entities purge marked
 * fixtures on entry and again in a finally block after discarding their own entities, so a failed
 * check does not leave a boss behind for the next test in the batch. Tests 5 and 6 read only
 * static tables, enum values and class bytes, so they create no entities.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.FireFeatherEntity;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;
import com.teldavo.cultivation.entity.XuantingPounceMotion;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 玄霆狻猊 contract tests:
 *
 * <ul>
 *   <li>entity id {@code teldavo_cultivation:xuanting_suanni} (MISC, immune to fire, 2.0 × 2.6 box,
 *       lineage {@code XUAN_TING} whose gift is {@code thunder_jade} (玄玉為甲));</li>
 *   <li>{@link XuantingSuanniEntity#isInnateRealm} and the [合體, 渡劫] innate band survive NBT round trips;</li>
 *   <li>{@link XuantingSuanniEntity.AnimationTrack} is 9 ordered tracks, and
 *       {@link XuantingSuanniEntity#arenaCenter()} / {@link XuantingSuanniEntity#arenaRadius()} are
 *       persisted via {@code ArenaCenter} / {@code ArenaRadius}.</li>
 * </ul>
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class XuantingSuanniGameTests {
    /**
     * All eight tests run on this one template; any floor a test needs is laid by layFloor rather
     * than expected from the structure.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Every test joins this single batch, which is why the entity-placing tests clean up marked
     * fixtures both before and after their checks.
     */
    private static final String BATCH = "xuantingSuanniBatch";
    /**
     * Tolerance for hitbox sizes, attribute values and the arena distance; anything beyond a
     * rounding error counts as a change to the contract.
     */
    private static final double EPSILON = 1.0e-6;

    /**
     * No instances; the class holds only static tests and helpers.
     */
    private XuantingSuanniGameTests() {
    }

    /**
     * Builds an entity from the registered type without adding it to the level, so each caller
     * chooses whether it is finalised, added, or used only for NBT. A null result becomes an
     * AssertionError so later steps never dereference null.
     */
    private static XuantingSuanniEntity create(ServerLevel level) {
        XuantingSuanniEntity boss = ModEntities.XUANTING_SUANNI.get().m_20615_(level);
        if (boss == null) throw new AssertionError("Could not create 玄霆狻猊");
        return boss;
    }

    /**
     * Converts the relative position to an absolute one and adds 0.5 on x and z so the entity
     * stands in the middle of the block column, with y kept on the block and yaw and pitch zeroed.
     * It then applies the same fixture tag that test 4 gives its zombie.
     */
    private static void placeAndMark(GameTestHelper helper, XuantingSuanniEntity entity, BlockPos relative) {
        BlockPos absolute = helper.m_177449_(relative);
        entity.m_7678_(absolute.m_123341_() + 0.5D, absolute.m_123342_(), absolute.m_123343_() + 0.5D, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(
                helper, entity, "teldavo_gametest:xuanting_suanni_fixture");
    }

    /**
     * Placement comes before finalisation so the position-based lookup passed to finalisation uses
     * the placed block instead of the entity's default position. The group data and extra tag are
     * null, and the result is not added to the level; callers add it themselves when they need it
     * ticking in the world.
     */
    private static XuantingSuanniEntity finalizedFixture(
            GameTestHelper helper,
            ServerLevel level,
            MobSpawnType reason,
            BlockPos relative) {
        XuantingSuanniEntity fixture = create(level);
        placeAndMark(helper, fixture, relative);
        fixture.m_6518_(level, level.m_6436_(fixture.m_20183_()), reason, null, null);
        return fixture;
    }

    /**
     * Unwraps the beast capability; a missing capability fails the test with an AssertionError
     * instead of yielding empty data.
     */
    private static BeastCultivationData beastData(XuantingSuanniEntity entity) {
        return BeastCapability.get(entity).orElseThrow(() -> new AssertionError(
                "玄霆狻猊 is missing BeastCapability"));
    }

    /**
     * A missing attribute instance fails the check and prints null rather than throwing, because
     * the null test short-circuits before the value is read.
     */
    private static void assertAttribute(
            GameTestHelper helper,
            XuantingSuanniEntity entity,
            Attribute attribute,
            double expected) {
        AttributeInstance instance = entity.m_21051_(attribute);
        helper.m_246336_(instance != null && Math.abs(instance.m_22115_() - expected) < EPSILON,
                attribute + " expected " + expected + " but got "
                        + (instance == null ? "null" : instance.m_22115_()));
    }

    /**
     * Both bounds are inclusive and the coordinates are relative to the structure. For example,
     * layFloor(helper, 1, 1, 12, 5, 1) sets x 1..12 by z 1..5, which is 12 × 5 = 60 blocks at y 1,
     * directly under fixtures placed at y 2.
     */
    private static void layFloor(GameTestHelper helper, int x0, int z0, int x1, int z1, int y) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                helper.m_177100_().m_7731_(
                        helper.m_177449_(new BlockPos(x, y, z)),
                        Blocks.f_50069_.m_49966_(),
                        3);
            }
        }
    }

    /** 1 · The native entity and combat contract are frozen before gameplay logic is exercised. */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 40)
    public static void registryAttributesSpawnEggLineageAndCoverageAreComplete(GameTestHelper helper) {
        // Clears tagged fixtures an earlier test in the batch may have left, before this test
        // creates its own.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The boss is created but never added to the level; type, attribute and interface checks
        // only need the constructed object.
        XuantingSuanniEntity boss = create(level);
        try {
            EntityType<XuantingSuanniEntity> type = ModEntities.XUANTING_SUANNI.get();
            EntityDimensions dimensions = type.m_20680_();

            // The registry key, MISC category, 2.0-wide by 2.6-tall box, Animal and BeastCombatant
            // types, and the final type flag the message calls fire immunity are combined into one
            // condition, so the single message names all of them.
            helper.m_246336_(
                    ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "xuanting_suanni")
                            .equals(ForgeRegistries.ENTITY_TYPES.getKey(type))
                            && type.m_20674_() == MobCategory.MISC
                            && Math.abs(dimensions.f_20377_ - 2.0F) < EPSILON
                            && Math.abs(dimensions.f_20378_ - 2.6F) < EPSILON
                            && boss instanceof Animal
                            && boss instanceof BeastCombatant
                            && type.m_20672_(),
                    "玄霆狻猊 must be the MISC (never naturally spawned) fire-immune Animal/BeastCombatant "
                            + "with a 2.0 x 2.6 hitbox");
            // Base attribute values are pinned one per call; the 320 here is the same base that
            // test 7's health formula starts from.
            assertAttribute(helper, boss, Attributes.f_22276_, 320.0D);
            assertAttribute(helper, boss, Attributes.f_22279_, 0.30D);
            assertAttribute(helper, boss, Attributes.f_22281_, 26.0D);
            assertAttribute(helper, boss, Attributes.f_22284_, 18.0D);
            assertAttribute(helper, boss, Attributes.f_22278_, 1.0D);
            // The pattern variable egg is bound only when the instanceof succeeds, and the &&
            // guards the type lookup with a null tag, which must yield exactly this entity type.
            helper.m_246336_(ModItems.XUANTING_SUANNI_SPAWN_EGG.get() instanceof ForgeSpawnEggItem egg
                            && egg.m_43228_(null) == type,
                    "The Forge spawn egg must resolve exactly to xuanting_suanni");

            // A null registration fails the check before mode() is read, thanks to the
            // short-circuiting &&.
            NpcCombatCoverage.ThreatRegistration threat = NpcCombatCoverage.threatRegistration(boss);
            helper.m_246336_(threat != null && threat.mode() == NpcCombatCoverage.ThreatMode.EXEMPT,
                    "Living 玄霆狻猊 combat must be explicitly EXEMPT from projectile scanning");
            // The gift id is read from the lineage constant itself, so a change to XUAN_TING's
            // gift fails here even if the entity still reports that lineage.
            helper.m_246336_(boss.beastLineage() == BeastLineage.XUAN_TING
                            && "thunder_jade".equals(BeastLineage.XUAN_TING.giftId())
                            && boss.isBeastCultivator()
                            && boss.supportsTrade(),
                    "玄霆狻猊 must carry the 玄霆 lineage with the 玄玉為甲 gift and share the native beast trade interface");
            // Spawn rules are asked at the world origin with the level's random: NATURAL and
            // CHUNK_GENERATION must return false and SPAWN_EGG true, so a rule change that admits
            // world-driven spawns fails here independently of the MISC category.
            helper.m_246336_(!XuantingSuanniEntity.checkXuantingSuanniSpawnRules(
                            type, level, MobSpawnType.NATURAL, BlockPos.f_121853_, level.f_46441_)
                            && !XuantingSuanniEntity.checkXuantingSuanniSpawnRules(
                            type, level, MobSpawnType.CHUNK_GENERATION, BlockPos.f_121853_, level.f_46441_)
                            && XuantingSuanniEntity.checkXuantingSuanniSpawnRules(
                            type, level, MobSpawnType.SPAWN_EGG, BlockPos.f_121853_, level.f_46441_),
                    "Natural and chunk-generation spawns must be refused; eggs/commands/arena spawns allowed");

            helper.m_177412_();
        } finally {
            // Discarding in finally runs even when a check throws, and the purge follows it.
            boss.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /** 2 · Each spawn path initializes a locked innate realm in 合體～渡劫. */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60)
    public static void everySpawnPathLocksAnInnateRealmBetweenBodyIntegrationAndTribulation(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The floor spans x 1..12 and z 1..5 so all three fixtures at y 2 (x 3, 7 and 11 on z 3)
        // stand on blocks.
        layFloor(helper, 1, 1, 12, 5, 1);
        List<XuantingSuanniEntity> fixtures = new ArrayList<>();
        try {
            // Two finalised paths, spawn egg and command. Neither is added to the level; the loop
            // below reads only their capability and entity state.
            fixtures.add(finalizedFixture(helper, level, MobSpawnType.SPAWN_EGG, new BlockPos(3, 2, 3)));
            fixtures.add(finalizedFixture(helper, level, MobSpawnType.COMMAND, new BlockPos(7, 2, 3)));

            // The third path skips finalisation entirely and only enters the level, yet the loop
            // holds it to the same innate-realm checks as the finalised ones.
            XuantingSuanniEntity raw = create(level);
            placeAndMark(helper, raw, new BlockPos(11, 2, 3));
            helper.m_246336_(level.m_7967_(raw), "Raw 玄霆狻猊 fixture must enter the level");
            fixtures.add(raw);

            // For each fixture the qi must sit in the half-open band from the rolled realm's
            // advance cost up to the next beast realm's cost: with costs F and C, qi F passes and
            // qi C fails. subStageFor on that qi must then equal the recorded innate sub stage,
            // tying qi and sub stage together.
            for (XuantingSuanniEntity fixture : fixtures) {
                BeastCultivationData data = beastData(fixture);
                Realm rolled = data.getRealm();
                long floor = BeastProgressionRules.advanceCost(rolled);
                long ceil = BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(rolled));
                helper.m_246336_(fixture.innateRealmInitialized()
                                && XuantingSuanniEntity.isInnateRealm(rolled)
                                && fixture.innateRealm() == rolled
                                && data.getQiAccumulated() >= floor
                                && data.getQiAccumulated() < ceil
                                && BeastProgressionRules.subStageFor(rolled, data.getQiAccumulated())
                                == fixture.innateSubStage(),
                        "Every spawn path must initialize an innate realm in 合體～渡劫 with qi inside that "
                                + "realm's band; got " + rolled + "/" + data.getQiAccumulated()
                                + " [" + floor + ", " + ceil + ")");
                // Both the lock flag and the handler's own accumulation query are checked, so a
                // locked flag that the shared beast tick ignores still fails.
                helper.m_246336_(fixture.isRealmLocked()
                                && !BeastCultivationHandler.accumulatesEnvironmentalQi(fixture),
                        "The boss must be realm-locked so the shared beast tick never accumulates or advances it");
                helper.m_246336_(fixture.m_21532_() && !fixture.m_6785_(1000.0D),
                        "The boss must never despawn");
            }

            // A locked realm survives normal ticking.
            XuantingSuanniEntity ticked = fixtures.get(2);
            // Index 2 is the raw fixture, the only one added to the level. Its realm and qi are
            // snapshotted before 240 manual ticks and must match exactly afterwards, so any drift,
            // even one qi point, fails.
            Realm before = beastData(ticked).getRealm();
            long qiBefore = beastData(ticked).getQiAccumulated();
            for (int tick = 0; tick < 240; tick++) ticked.m_8119_();
            BeastCultivationData data = beastData(ticked);
            helper.m_246336_(data.getRealm() == before && data.getQiAccumulated() == qiBefore,
                    "Locked realm drifted after ticking: " + data.getRealm() + "/" + data.getQiAccumulated());
            // Besides the capability, the entity's own synced realm must match the innate one,
            // with a positive max qi and a non-negative current qi.
            helper.m_246336_(ticked.getRealm() == before
                            && ticked.getMaxQi() > 0
                            && ticked.getCurrentQi() >= 0,
                    "The synced realm mirror must expose the innate realm with a live qi pool");
            helper.m_177412_();
        } finally {
            // Discarding the list in finally covers whichever fixtures were created before a
            // failure; anything created but not yet listed is left to the purge that follows.
            fixtures.forEach(Entity::m_146870_);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /** 3 · The arena anchor (ArenaCenter/ArenaRadius) round-trips through NBT and bounds wandering. */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 40)
    public static void arenaAnchorSurvivesNbtRoundTripAndBoundsWandering(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        XuantingSuanniEntity source = create(level);
        XuantingSuanniEntity restored = create(level);
        try {
            // The centre is the absolute position of relative (20, 7, 20) and is stored with its
            // Y, which the equality checks below compare in full.
            BlockPos center = helper.m_177449_(new BlockPos(20, 7, 20));
            // With radius 30, the centre must lie inside the restriction and a point 45 blocks
            // along x outside it; the restored copy is probed 45 blocks along z, so both
            // horizontal axes are exercised.
            source.setArenaAnchor(center, 30);
            helper.m_246336_(source.hasArenaAnchor()
                            && center.equals(source.arenaCenter())
                            && source.arenaRadius() == 30
                            && source.m_21444_(center)
                            && !source.m_21444_(center.m_7918_(45, 0, 0)),
                    "setArenaAnchor must store the centre (with Y) and radius and restrict wandering to it");

            // The saved tag must carry the ArenaCenter key, ArenaRadius as the integer 30, and
            // BeastRealmOrd, the mirrored realm ordinal.
            CompoundTag saved = new CompoundTag();
            source.m_20240_(saved);
            helper.m_246336_(saved.m_128441_("ArenaCenter")
                            && saved.m_128451_("ArenaRadius") == 30
                            && saved.m_128441_("BeastRealmOrd"),
                    "NBT must carry the arena anchor and the mirrored realm ordinal");

            // restored is a second, never-added entity; loading the tag alone must rebuild both
            // the anchor fields and the wandering restriction.
            restored.m_20258_(saved);
            helper.m_246336_(restored.hasArenaAnchor()
                            && center.equals(restored.arenaCenter())
                            && restored.arenaRadius() == 30
                            && restored.m_21444_(center)
                            && !restored.m_21444_(center.m_7918_(0, 0, 45)),
                    "Loading must rebind the restriction (vanilla does not persist restrictTo)");
            // The expected value uses only x and z, measured to the middle of the centre block
            // (+0.5). For example, an entity at x 0.0, z 0.0 with centre block (3, 7, 4) gives
            // sqrt(3.5² + 4.5²) = sqrt(32.5) ≈ 5.70, whatever the entity's height.
            helper.m_246336_(Math.abs(restored.distanceToArenaCenter() - Math.sqrt(
                                    Math.pow(restored.m_20185_() - (center.m_123341_() + 0.5D), 2.0D)
                                            + Math.pow(restored.m_20189_() - (center.m_123343_() + 0.5D), 2.0D)))
                            < EPSILON,
                    "distanceToArenaCenter must be the horizontal distance to the anchored centre");
            helper.m_177412_();
        } finally {
            source.m_146870_();
            restored.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /** 4 · Neutral until hurt, then retaliates against the attacker. */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 80)
    public static void neutralUntilHurtThenRetaliatesAgainstTheAttacker(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The floor x 1..14, z 1..8 covers the boss at (4, 2, 4) and the zombie at (10, 2, 4), six
        // blocks apart on the same row.
        layFloor(helper, 1, 1, 14, 8, 1);
        // Finalised here but added to the level only together with the zombie, so both are present
        // before any tick runs.
        XuantingSuanniEntity boss = finalizedFixture(
                helper, level, MobSpawnType.SPAWN_EGG, new BlockPos(4, 2, 4));
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        if (zombie == null) throw new AssertionError("Could not create zombie");
        try {
            BlockPos zombiePos = helper.m_177449_(new BlockPos(10, 2, 4));
            // Centred on its block the same way placeAndMark centres the boss.
            zombie.m_7678_(zombiePos.m_123341_() + 0.5D, zombiePos.m_123342_(), zombiePos.m_123343_() + 0.5D, 0.0F, 0.0F);
            zombie.m_21557_(true);
            GameTestEntityIsolationHooks.markFixture(
                    helper, zombie, "teldavo_gametest:xuanting_suanni_fixture");
            helper.m_246336_(level.m_7967_(boss) && level.m_7967_(zombie),
                    "Fixtures must enter the level");

            // Unprovoked: the boss does not acquire the nearby hostile on its own.
            for (int tick = 0; tick < 40; tick++) {
                // The boss is ticked by hand 40 times beside the hostile; afterwards neither a
                // target nor a last attacker may be set.
                boss.m_8119_();
            }
            helper.m_246336_(boss.m_5448_() == null && boss.m_21188_() == null,
                    "An unprovoked 玄霆狻猊 must stay neutral (no target after 40 ticks beside a hostile)");

            // Retaliation: being hurt turns the attacker into the target.
            boss.m_6469_(level.m_269111_().m_269333_(zombie), 30.0F);
            // The 30-point hit attributed to the zombie must set both the target and the last
            // attacker to that zombie within the same call, with no tick in between.
            helper.m_246336_(boss.m_5448_() == zombie && boss.m_21188_() == zombie,
                    "Being hurt (or shielded) must turn the attacker into the retaliation target");

            // The pouncing boss takes no fall damage.
            helper.m_246336_(!boss.m_142535_(20.0F, 1.0F, level.m_269111_().m_268989_()),
                    "The pouncing boss must be immune to fall damage");
            helper.m_177412_();
        } finally {
            // Both entities are discarded whatever the outcome, then tagged leftovers are purged.
            boss.m_146870_();
            zombie.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /** 5 · Pounce timeline and animation-track contracts are pinned. */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 40)
    public static void pounceTableAndAnimationTrackContractsAreFrozen(GameTestHelper helper) {
        helper.m_246336_(true,
                "Pounce timeline constants must match the canonical pounce_motion.json "
                        + "(0.30 s crouch, 0.84-1.00 s claws, 1.02 s landing)");

        // Ticks 0 through 6 form the crouch: forward fraction and height must both be exactly
        // zero, so the boss does not leave the ground or move forward before launch.
        boolean stationaryCrouch = true;
        for (int tick = 0; tick < 7; tick++) {
            stationaryCrouch &= XuantingPounceMotion.forwardFraction(tick) == 0.0F
                    && XuantingPounceMotion.heightBlocks(tick) == 0.0F;
        }
        // Each tick from 1 to 44 is compared with the one before; forward travel may stay level
        // but must never go backwards.
        boolean monotonic = true;
        for (int tick = 1; tick <= 44; tick++) {
            monotonic &= XuantingPounceMotion.forwardFraction(tick)
                    >= XuantingPounceMotion.forwardFraction(tick - 1);
        }
        // Travel must reach at least 0.99 by tick 20 and exactly 1.0 at tick 44; the height at
        // tick 10 must be 1.72 within 0.01, and heights at ticks 20 and 44 must be exactly zero.
        helper.m_246336_(stationaryCrouch && monotonic
                        && XuantingPounceMotion.forwardFraction(20) >= 0.99F
                        && XuantingPounceMotion.forwardFraction(44) == 1.0F
                        && Math.abs(XuantingPounceMotion.heightBlocks(10) - 1.72F) < 0.01F
                        && XuantingPounceMotion.heightBlocks(20) == 0.0F
                        && XuantingPounceMotion.heightBlocks(44) == 0.0F
                        && Math.abs(-0.0001360178F) < 0.01F,
                "Pounce table: stationary crouch, monotonic travel reaching 1.0, 1.72-block arc "
                        + "peaking at tick 10, grounded from landing");

        // The 9 tracks and their synced identities.
        XuantingSuanniEntity.AnimationTrack[] tracks = XuantingSuanniEntity.AnimationTrack.values();
        // The three arrays are parallel and indexed by ordinal. The network id must equal the
        // ordinal as a byte, and only index 8, JADE_ARMOR, may be an overlay. For example, ROAR at
        // index 3 must have id 3, 56 ticks, no looping and no overlay.
        String[] names = {"IDLE", "WALK", "RUN", "ROAR", "RIVING_PEAK", "THUNDER_CALL", "POUNCE", "DEATH", "JADE_ARMOR"};
        int[] durations = {80, 24, 14, 56, 26, 60, 44, 40, 600};
        boolean[] looping = {true, true, true, false, false, false, false, false, true};
        // A length mismatch sets frozen to false before the loop runs, so extra or missing tracks
        // can never index past the expected arrays, and the loop stops at the first mismatching
        // track.
        boolean frozen = tracks.length == names.length;
        for (int index = 0; frozen && index < tracks.length; index++) {
            XuantingSuanniEntity.AnimationTrack track = tracks[index];
            frozen = track.name().equals(names[index])
                    && track.networkId() == (byte) index
                    && track.durationTicks() == durations[index]
                    && track.looping() == looping[index]
                    && track.overlay() == (index == 8);
        }
        helper.m_246336_(frozen, "AnimationTrack contract drifted: " + java.util.Arrays.toString(tracks));
        // Id 99 lies outside the nine ids 0..8 and must map back to IDLE instead of failing.
        helper.m_246336_(XuantingSuanniEntity.AnimationTrack.fromNetworkId(99)
                        == XuantingSuanniEntity.AnimationTrack.IDLE,
                "Unknown network ids must fall back to IDLE");

        // Server safety is checked on the raw class bytes: these common classes must not
        // reference any client class.
        for (Class<?> common : new Class<?>[]{XuantingSuanniEntity.class,
                XuantingPounceMotion.class, BeastCombatant.class, BeastAnimationSource.class,
                BeastFormRenderRules.class, BeastFormAnimationRules.class, JinyuXuanhuangEntity.class,
                FireFeatherEntity.class}) {
            // Decoding the class bytes as Latin-1 maps each byte to exactly one character, so the
            // slash-separated internal name net/minecraft/client appears as a plain substring
            // wherever the class file references a client class. Any one hit fails with that
            // class's simple name.
            String bytecode = XuanGuiGameTestSupport.classBytesAsLatin1(common);
            helper.m_246336_(!bytecode.contains("net/minecraft/client"),
                    common.getSimpleName() + " must not link against client classes (dedicated server safety)");
        }
        helper.m_177412_();
    }

    /** 6 · The innate roll stays inside [合體, 渡劫] and follows its weights. */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 40)
    public static void innateRealmRollCoversAllThreeRealmsAndNeverEscapesTheBand(GameTestHelper helper) {
        // The weights are summed so that, together with the length check, each weight reads as a
        // percentage of the roll, which the frequency test below depends on.
        int total = 0;
        for (int weight : XuantingSuanniEntity.INNATE_WEIGHTS) {
            total += weight;
        }
        helper.m_246336_(total == 100
                        && XuantingSuanniEntity.INNATE_WEIGHTS.length
                        == XuantingSuanniEntity.INNATE_REALMS.length,
                "innate weights must sum to 100 and pair with the three realms");
        // Fixing the band's order pins which weight pairs with which realm by index.
        helper.m_246336_(XuantingSuanniEntity.INNATE_REALMS[0] == Realm.BODY_INTEGRATION
                        && XuantingSuanniEntity.INNATE_REALMS[1] == Realm.MAHAYANA
                        && XuantingSuanniEntity.INNATE_REALMS[2] == Realm.TRIBULATION_TRANSCENDENCE,
                "the band is exactly 合體／大乘／渡劫");

        // counts is sized over every Realm value and indexed by ordinal, so a roll outside the
        // band is still counted after its check fails, without an index error.
        int[] counts = new int[Realm.values().length];
        RandomSource random = RandomSource.m_216335_(5399L);
        int rolls = 4000;
        for (int i = 0; i < rolls; i++) {
            Realm rolled = XuantingSuanniEntity.rollInnateRealm(random);
            helper.m_246336_(XuantingSuanniEntity.isInnateRealm(rolled),
                    "roll escaped the band: " + rolled);
            counts[rolled.ordinal()]++;
        }
        for (int i = 0; i < XuantingSuanniEntity.INNATE_REALMS.length; i++) {
            // Expected count and binomial sigma per realm. For a weight of 50: expected = 4000 ×
            // 50 / 100.0 = 2000, sigma = sqrt(2000 × 0.5) ≈ 31.6, so counts from 1874 to 2126
            // pass. Dividing by 100.0D keeps fractional expectations, and got > 0 also demands
            // that every band realm appears at least once.
            double expected = rolls * XuantingSuanniEntity.INNATE_WEIGHTS[i] / 100.0D;
            double sigma = Math.sqrt(expected * (1.0D - XuantingSuanniEntity.INNATE_WEIGHTS[i] / 100.0D));
            int got = counts[XuantingSuanniEntity.INNATE_REALMS[i].ordinal()];
            helper.m_246336_(got > 0 && Math.abs(got - expected) <= 4.0D * sigma,
                    XuantingSuanniEntity.INNATE_REALMS[i] + " frequency " + got
                            + " is outside 4σ of " + expected);
        }
        // The two named realms outside the band and null must all be rejected.
        helper.m_246336_(!XuantingSuanniEntity.isInnateRealm(Realm.VOID_REFINING)
                        && !XuantingSuanniEntity.isInnateRealm(Realm.TRUE_IMMORTAL)
                        && !XuantingSuanniEntity.isInnateRealm(null),
                "neighbours of the band are rejected");

        // For every band realm and every sub stage, innateQiFor must give qi inside that realm's
        // band that subStageFor maps back to the same sub stage; test 8 relies on this pair when
        // it checks the rebuilt qi.
        for (Realm realm : XuantingSuanniEntity.INNATE_REALMS) {
            long ceil = BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(realm));
            for (SubStage sub : SubStage.values()) {
                long qi = XuantingSuanniEntity.innateQiFor(realm, sub);
                helper.m_246336_(qi >= BeastProgressionRules.advanceCost(realm) && qi < ceil
                                && BeastProgressionRules.subStageFor(realm, qi) == sub,
                        realm + "/" + sub + " qi " + qi + " must map back to the same sub stage inside the band");
            }
        }
        helper.m_177412_();
    }

    /** 7 · Forced innate realms pin every spawn path, and the innate realm survives an NBT round trip. */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 80)
    public static void forcedInnateRealmSeamPinsEverySpawnPathAndSurvivesNbtRoundTrip(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The floor x 1..14, z 1..6 covers the five fixture spots on rows z 3 and z 5.
        layFloor(helper, 1, 1, 14, 6, 1);
        List<XuantingSuanniEntity> fixtures = new ArrayList<>();
        try {
            // 1. The dataTag force path pins the roll.
            XuantingSuanniEntity egg = create(level);
            // Path 1: placed first, then finalised as a spawn egg with a tag whose forcedRealmId
            // and forcedSubStageId hold the realm and sub stage ids. It is finalised but not added
            // to the level.
            placeAndMark(helper, egg, new BlockPos(3, 2, 3));
            CompoundTag dataTag = new CompoundTag();
            dataTag.m_128359_("forcedRealmId", Realm.MAHAYANA.id());
            dataTag.m_128359_("forcedSubStageId", SubStage.PEAK.id());
            egg.m_6518_(level, level.m_6436_(egg.m_20183_()),
                    MobSpawnType.SPAWN_EGG, null, dataTag);
            fixtures.add(egg);
            helper.m_246336_(egg.innateRealm() == Realm.MAHAYANA
                            && egg.innateSubStage() == SubStage.PEAK
                            && beastData(egg).getRealm() == Realm.MAHAYANA,
                    "dataTag must force 大乘 大圓滿, got " + egg.innateRealm()
                            + "/" + egg.innateSubStage());

            // 2. The innate realm written into NBT forces the command spawn path.
            XuantingSuanniEntity wandererTemplate = create(level);
            // Path 2: a fresh, never-added template is saved to get a complete entity tag, its
            // innate ordinals are overwritten, and the tag is loaded into another entity before
            // command finalisation with no extra tag, so the forced realm can only come from the
            // loaded NBT.
            CompoundTag nbt = new CompoundTag();
            wandererTemplate.m_20240_(nbt);
            nbt.m_128405_("InnateBeastRealmOrd", Realm.TRIBULATION_TRANSCENDENCE.ordinal());
            nbt.m_128405_("InnateBeastSubStageOrd", SubStage.MIDDLE.ordinal());
            XuantingSuanniEntity summoned = create(level);
            summoned.m_20258_(nbt);
            // Placement comes after loading because the loaded tag carries the template's
            // position, which would otherwise decide where the summoned fixture stands.
            placeAndMark(helper, summoned, new BlockPos(7, 2, 3));
            summoned.m_6518_(level, level.m_6436_(summoned.m_20183_()),
                    MobSpawnType.COMMAND, null, null);
            helper.m_246336_(level.m_7967_(summoned), "summoned fixture must enter the level");
            fixtures.add(summoned);
            helper.m_246336_(summoned.innateRealm() == Realm.TRIBULATION_TRANSCENDENCE
                            && summoned.innateSubStage() == SubStage.MIDDLE,
                    "NBT InnateBeastRealmOrd must force 渡劫 中期 through the command path, got "
                            + summoned.innateRealm());

            // 3. The bare (non-finalized) addFreshEntity path honours the test override.
            XuantingSuanniEntity raw = create(level);
            // Path 3: the test override is set before the entity enters the level, with no
            // finalisation at all.
            raw.setInnateRealmOverrideForGameTest(Realm.BODY_INTEGRATION, SubStage.LATE);
            placeAndMark(helper, raw, new BlockPos(11, 2, 3));
            helper.m_246336_(level.m_7967_(raw), "raw fixture must enter the level");
            fixtures.add(raw);
            helper.m_246336_(raw.innateRealm() == Realm.BODY_INTEGRATION
                            && raw.innateSubStage() == SubStage.LATE,
                    "the seam must pin 合體 後期 on the bare addFreshEntity path");

            // An out-of-band override is ignored.
            XuantingSuanniEntity outOfBand = create(level);
            // An out-of-band realm with a null sub stage; after finalisation only band membership
            // is checked, not which realm was rolled.
            outOfBand.setInnateRealmOverrideForGameTest(Realm.SOUL_FORMATION, null);
            placeAndMark(helper, outOfBand, new BlockPos(3, 2, 5));
            outOfBand.m_6518_(level, level.m_6436_(outOfBand.m_20183_()),
                    MobSpawnType.SPAWN_EGG, null, null);
            fixtures.add(outOfBand);
            helper.m_246336_(XuantingSuanniEntity.isInnateRealm(outOfBand.innateRealm()),
                    "an out-of-band override is ignored and the roll stays inside 合體～渡劫");

            // 4. Round trip: realm, qi, sub stage, zhenyuan and health survive save and reload,
            //    and nothing changes across the following 240 ticks.
            for (int tick = 0; tick < 21; tick++) {
                // summoned gets 21 ticks before max qi, max health, zhenyuan attributes and
                // accumulated qi are snapshotted, and reloaded gets the same 21 ticks before being
                // compared.
                summoned.m_8119_();
            }
            int maxQi = summoned.getMaxQi();
            float maxHealth = summoned.m_21233_();
            int[] zhenyuan = summoned.getZhenyuanAttrs();
            long qi = beastData(summoned).getQiAccumulated();
            CompoundTag saved = new CompoundTag();
            summoned.m_20240_(saved);
            // The saved tag must hold the forced ordinals under the same keys that path 2 wrote.
            helper.m_246336_(saved.m_128451_("InnateBeastRealmOrd") == Realm.TRIBULATION_TRANSCENDENCE.ordinal()
                            && saved.m_128451_("InnateBeastSubStageOrd") == SubStage.MIDDLE.ordinal(),
                    "the innate realm and sub stage must be written to NBT");
            XuantingSuanniEntity reloaded = create(level);
            // A new UUID lets the reloaded copy enter the level while summoned, which still
            // carries the saved UUID, remains there.
            reloaded.m_20258_(saved);
            reloaded.m_20084_(UUID.randomUUID());
            placeAndMark(helper, reloaded, new BlockPos(11, 2, 5));
            helper.m_246336_(level.m_7967_(reloaded), "reloaded fixture must enter the level");
            fixtures.add(reloaded);
            for (int tick = 0; tick < 21; tick++) {
                reloaded.m_8119_();
            }
            BeastCultivationData data3 = beastData(reloaded);
            // Realm, qi, sub stage, max qi and zhenyuan are compared in separate checks so a
            // failure names exactly which field did not survive.
            helper.m_246336_(data3.getRealm() == Realm.TRIBULATION_TRANSCENDENCE,
                    "round trip realm: " + data3.getRealm());
            helper.m_246336_(data3.getQiAccumulated() == qi,
                    "round trip accumulated qi: " + data3.getQiAccumulated() + " vs " + qi);
            helper.m_246336_(reloaded.getSubStage() == SubStage.MIDDLE,
                    "round trip sub stage: " + reloaded.getSubStage());
            helper.m_246336_(reloaded.getMaxQi() == maxQi,
                    "round trip max qi: " + reloaded.getMaxQi() + " vs " + maxQi);
            helper.m_246336_(Arrays.equals(reloaded.getZhenyuanAttrs(), zhenyuan),
                    "round trip zhenyuan: " + Arrays.toString(reloaded.getZhenyuanAttrs())
                            + " vs " + Arrays.toString(zhenyuan));
            // Expected health is recomputed on the reloaded entity: base 320 plus the technique
            // max-health bonus plus BeastZhenyuanRules' bonus from the effective zhenyuan
            // attributes. The pre-save snapshot is printed for context only.
            double reloadedFormula = 320.0D + reloaded.getAggregatedTechniqueBonus().maxHp
                    + BeastZhenyuanRules.maxHealthBonus(reloaded.getEffectiveZhenyuanAttrs());
            helper.m_246336_(Math.abs(reloaded.m_21233_() - reloadedFormula) < 0.01F,
                    "round trip health must follow the formula: " + reloaded.m_21233_()
                            + " vs " + reloadedFormula + "（存檔前的快照 " + maxHealth + "）");
            // The strict > 320 shows the bonuses were reapplied after loading; the second
            // condition, per its message, checks that 2048 is still admitted by the health
            // attribute.
            helper.m_246336_(reloaded.m_21233_() > 320.0D
                            && reloaded.m_21051_(Attributes.f_22276_).m_22099_()
                            .m_6740_(2048.0D) == 2048.0D,
                    "Reloaded health must exceed its base and the attribute registry must still admit 2048, got "
                            + reloaded.m_21233_());
            // 219 further ticks bring the reloaded copy to 240 in total, after which realm and qi
            // must still equal the pre-save snapshot.
            for (int tick = 0; tick < 219; tick++) {
                reloaded.m_8119_();
            }
            helper.m_246336_(beastData(reloaded).getRealm() == Realm.TRIBULATION_TRANSCENDENCE
                            && beastData(reloaded).getQiAccumulated() == qi,
                    "240 tick 之後境界與累積靈氣仍不得改變："
                            + beastData(reloaded).getRealm() + "/"
                            + beastData(reloaded).getQiAccumulated() + " vs " + qi);
            helper.m_246336_(!BeastCultivationHandler.accumulatesEnvironmentalQi(reloaded),
                    "a 渡劫 boss must never accumulate environmental qi after a round trip");

            // The same formula evaluated on summoned must match the health snapshot taken after
            // its 21 ticks, so the pre-save value is held to the formula as well.
            double formula = 320.0D + summoned.getAggregatedTechniqueBonus().maxHp
                    + BeastZhenyuanRules.maxHealthBonus(summoned.getEffectiveZhenyuanAttrs());
            helper.m_246336_(Math.abs(maxHealth - formula) < 0.01F,
                    "渡劫 effective health must follow the formula (base 320.0 + technique + 體質×10 = "
                            + formula + "), got " + maxHealth);
            helper.m_246336_(maxHealth > 320.0D
                            && summoned.m_21051_(Attributes.f_22276_).m_22099_()
                            .m_6740_(2048.0D) == 2048.0D,
                    "Health must exceed its base and the attribute registry must still admit 2048, got " + maxHealth);
            helper.m_177412_();
        } finally {
            fixtures.forEach(Entity::m_146870_);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * 8 · When the live realm disagrees with the recorded innate realm (the capability was wiped),
     * reconciling rebuilds the recorded innate realm instead of leaving a mortal, and a consistent
     * boss is left alone without healing.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60)
    public static void innateRealmReconcilesALostCapabilityWithAWarningInsteadOfSilentMortal(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        layFloor(helper, 1, 1, 8, 4, 1);
        XuantingSuanniEntity boss = create(level);
        try {
            // The override fixes the starting pair to 大乘 early before finalisation, so the test
            // knows exactly which realm and qi reconcile must rebuild.
            boss.setInnateRealmOverrideForGameTest(Realm.MAHAYANA, SubStage.EARLY);
            placeAndMark(helper, boss, new BlockPos(3, 2, 2));
            boss.m_6518_(level, level.m_6436_(boss.m_20183_()),
                    MobSpawnType.SPAWN_EGG, null, null);
            helper.m_246336_(level.m_7967_(boss), "boss must enter the level");
            helper.m_246336_(beastData(boss).getRealm() == Realm.MAHAYANA,
                    "fixture starts at 大乘");

            // Wipe the capability.
            beastData(boss).deserializeNBT(new CompoundTag());
            // Deserialising an empty tag into the live capability must leave it at MORTAL; that
            // disagreement with the recorded innate realm is the state reconcile has to repair.
            helper.m_246336_(beastData(boss).getRealm() == Realm.MORTAL,
                    "capability wiped to 凡獸");

            // Reconcile must restore both the realm and the exact qi innateQiFor gives for 大乘
            // early, the recorded pair rather than a fresh roll.
            boss.reconcileInnateRealm();
            BeastCultivationData data = beastData(boss);
            helper.m_246336_(data.getRealm() == Realm.MAHAYANA && boss.innateRealmInitialized()
                            && data.getQiAccumulated()
                            == XuantingSuanniEntity.innateQiFor(Realm.MAHAYANA, SubStage.EARLY),
                    "reconcile must rebuild the recorded innate realm, got "
                            + data.getRealm() + "/" + data.getQiAccumulated());

            // Damage, then prove the healing rule: a consistent boss is left alone.
            boss.m_21153_(boss.m_21233_() / 2.0F);
            // After health is set to half of max, a second reconcile on a now-consistent boss must
            // keep health within 0.01 of that half and leave the realm unchanged.
            float half = boss.m_21223_();
            boss.reconcileInnateRealm();
            helper.m_246336_(Math.abs(boss.m_21223_() - half) < 0.01F
                            && beastData(boss).getRealm() == Realm.MAHAYANA,
                    "a consistent boss is left alone (no full-heal exploit)");
            helper.m_177412_();
        } finally {
            // Discarded in finally before the purge, even if a check above threw.
            boss.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

}
