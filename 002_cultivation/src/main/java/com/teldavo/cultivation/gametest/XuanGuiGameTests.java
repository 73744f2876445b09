/*
 * Headless GameTests that pin down the xuan_gui entity: registration, attributes, spawn rules,
 * realm initialization, retaliation and attack timelines, shell defense across NBT, and loot.
 * Every test runs on the same template and in the same batch. Tests that build fixtures follow one
 * order: purge the fixture area, create Xuan Gui or zombie entities through
 * XuanGuiGameTestSupport, check conditions directly or through XuanGuiGameTestAssertions, call
 * m_177412_ last inside try, and in finally call m_146870_ on each fixture and purge again. The
 * only shared state is the static constants.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Headless Forge GameTests for the living xuan_gui entity contract.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class XuanGuiGameTests {

    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "xuanGuiBatch";
    /**
     * The hitbox fields are floats, so they are compared to 1.6F and 1.0F within this tolerance
     * rather than with ==.
     */
    private static final double EPSILON = 1.0E-6;
    /**
     * Resolves to teldavo_cultivation:entities/xuan_gui and is passed only to the runtime
     * looting-scaling check.
     */
    private static final ResourceLocation LOOT_TABLE_ID =
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "entities/xuan_gui");

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private XuanGuiGameTests() {
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 40)
    public static void registryAttributesSpawnEggAndNpcCoverageAreComplete(GameTestHelper helper) {
        // The purge here and the one in finally bracket the test, so entities left in the fixture
        // area by other tests in the batch are cleared before checks run.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // This fixture is only inspected for its class, attribute values and threat registration;
        // it is never passed to placeAndMark.
        var xuanGui = XuanGuiGameTestSupport.requireXuanGui(level);
        try {
            EntityType<XuanGuiEntity> type = ModEntities.XUAN_GUI.get();
            EntityDimensions dimensions = type.m_20680_();
            // One combined condition covers the registry key, MobCategory.CREATURE, both hitbox
            // dimensions and the Animal superclass, so a failure in any part reports the same
            // message.
            helper.m_246336_(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "xuan_gui")
                            .equals(ForgeRegistries.ENTITY_TYPES.getKey(type))
                    && type.m_20674_() == MobCategory.CREATURE
                    && Math.abs(dimensions.f_20377_ - 1.6F) < EPSILON
                    && Math.abs(dimensions.f_20378_ - 1.0F) < EPSILON
                    && xuanGui instanceof Animal,
                    "Xuan Gui must be the xuan_gui Animal/CREATURE with a 1.6 x 1.0 hitbox");
            // The five attribute checks expect 60.0, 0.13, 8.0, 12.0 and 0.8 for the listed
            // attributes, each compared by assertAttribute.
            XuanGuiGameTestSupport.assertAttribute(helper, xuanGui, Attributes.f_22276_, 60.0D);
            XuanGuiGameTestSupport.assertAttribute(helper, xuanGui, Attributes.f_22279_, 0.13D);
            XuanGuiGameTestSupport.assertAttribute(helper, xuanGui, Attributes.f_22281_, 8.0D);
            XuanGuiGameTestSupport.assertAttribute(helper, xuanGui, Attributes.f_22284_, 12.0D);
            XuanGuiGameTestSupport.assertAttribute(helper, xuanGui, Attributes.f_22278_, 0.8D);
            // The placement type and the heightmap must both match; ON_GROUND with any other
            // heightmap fails.
            helper.m_246336_(SpawnPlacements.m_21752_(type) == SpawnPlacements.Type.ON_GROUND
                            && SpawnPlacements.m_21765_(type)
                            == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    "Xuan Gui must use the explicit ON_GROUND spawn placement");
            // The pattern variable egg exists only when the item is a ForgeSpawnEggItem, and
            // m_43228_(null) must return the very same EntityType object, since it is compared
            // with ==.
            helper.m_246336_(ModItems.XUAN_GUI_SPAWN_EGG.get() instanceof ForgeSpawnEggItem egg
                            && egg.m_43228_(null) == type,
                    "The standard Forge spawn egg must resolve exactly to xuan_gui");
            // Testing for null before mode() makes a missing registration fail the condition
            // instead of throwing.
            NpcCombatCoverage.ThreatRegistration threat = NpcCombatCoverage.threatRegistration(xuanGui);
            helper.m_246336_(threat != null && threat.mode() == NpcCombatCoverage.ThreatMode.EXEMPT,
                    "Living Xuan Gui combat must be explicitly EXEMPT from projectile scanning");
            helper.m_177412_();
        } finally {
            // finally runs whether or not the try block completes, so the fixture is released and
            // the area purged even after a failed check.
            xuanGui.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Natural spawn data and the static spawn predicate, then the registered
     * SpawnPlacements predicate on the built bank.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 40)
    public static void naturalSpawnDataAndExactRadiusContractsAreStable(GameTestHelper helper) {
        // No purge or fixture is created here; the static spawn predicate is checked before the
        // registered SpawnPlacements predicate on the built bank.
        XuanGuiGameTestAssertions.assertNaturalSpawnDataAndStaticPredicate(helper);
        XuanGuiGameTestSupport.assertRegisteredSpawnPredicateOnBuiltBank(helper);
    }

    /** Every non-load creation path must initialize Qi Refining exactly once without downgrading. */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 40)
    public static void everySpawnPathInitializesSpiritSoldierExactlyOnce(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Each fixture is added here so the finally block can release all of them, whichever path
        // created it.
        List<XuanGuiEntity> fixtures = new ArrayList<>();
        try {
            // Fixtures sit at x = 2, 5 and 8, so centres 3 blocks apart leave room between
            // 1.6-wide hitboxes.
            var natural = XuanGuiGameTestSupport.finalizedFixture(helper, level,
                    MobSpawnType.NATURAL, new BlockPos(2, 2, 2));
            var spawnEgg = XuanGuiGameTestSupport.finalizedFixture(helper, level,
                    MobSpawnType.SPAWN_EGG, new BlockPos(5, 2, 2));
            fixtures.add(natural);
            fixtures.add(spawnEgg);
            // The command-style path skips finalizedFixture: the raw entity is placed with
            // placeAndMark and added with m_7967_. It joins the list before placement, so finally
            // still releases it if placement fails.
            XuanGuiEntity command = XuanGuiGameTestSupport.requireXuanGui(level);
            fixtures.add(command);
            XuanGuiGameTestSupport.placeAndMark(helper, command, new BlockPos(8, 2, 2));
            helper.m_246336_(level.m_7967_(command),
                    "Raw command-style Xuan Gui fixture must enter the level");
            // Exact equality with advanceCost(QI_REFINING) means an initializer that ran twice and
            // added qi twice would fail this check for that path.
            for (XuanGuiEntity fixture : fixtures) {
                BeastCultivationData data = XuanGuiGameTestSupport.beastData(fixture);
                helper.m_246336_(fixture.innateRealmInitialized()
                                && data.getRealm() == Realm.QI_REFINING
                                && data.getQiAccumulated() == BeastProgressionRules.advanceCost(Realm.QI_REFINING),
                        "Natural, spawn-egg and command paths must all initialize Qi Refining");
            }
            // A later breakthrough must survive another tick of the innate initializer.
            var commandData = XuanGuiGameTestSupport.beastData(command);
            // Adding the Foundation Building cost minus the current qi leaves qi exactly at that
            // cost, so advance() has what it needs to move up one realm.
            commandData.addQi(BeastProgressionRules.advanceCost(Realm.FOUNDATION_BUILDING)
                    - commandData.getQiAccumulated());
            commandData.advance();
            // One more m_8119_ call runs the innate initializer again after the breakthrough. Qi
            // is checked with >= so a later gain passes, but a reset to Qi Refining or lower qi
            // does not.
            command.m_8119_();
            helper.m_246336_(command.innateRealmInitialized()
                            && commandData.getRealm() == Realm.FOUNDATION_BUILDING
                            && commandData.getQiAccumulated()
                            >= BeastProgressionRules.advanceCost(Realm.FOUNDATION_BUILDING),
                    "The exactly-once innate initializer must never downgrade later progression"
                            + " [realm=" + commandData.getRealm()
                            + ", qi=" + commandData.getQiAccumulated() + "]");
            helper.m_177412_();
        } finally {
            fixtures.forEach(Entity::m_146870_);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Retaliation targeting, NO_ANGER damage, the three attack timelines and
     * solid-obstacle charge stops are asserted on the server level.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 80)
    public static void retaliationAndThreeAttackTimelinesAreServerAuthoritative(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Held as Entity so both Xuan Gui fixtures and zombies go through the same cleanup.
        List<Entity> fixtures = new ArrayList<>();
        try {
            var neutral = XuanGuiGameTestSupport.addXuanGui(helper, level, new BlockPos(2, 2, 2));
            Zombie aggressor = XuanGuiGameTestSupport.addZombie(helper, level, new BlockPos(3, 2, 2));
            fixtures.add(neutral);
            fixtures.add(aggressor);
            // The target is checked before any damage, so retaliation can only come from the later
            // hit.
            helper.m_246336_(neutral.m_5448_() == null,
                    "An untouched Xuan Gui must have no proactive combat target");
            // The m_6469_ call comes first in the && chain, so the target, retraction and RETRACT
            // track are read after the damage; if it returns false the later checks are skipped.
            helper.m_246336_(neutral.m_6469_(level.m_269111_().m_269333_(aggressor), 2.0F)
                            && neutral.m_5448_() == aggressor
                            && neutral.isRetracted()
                            && neutral.primaryAnimationTrack() == XuanGuiEntity.AnimationTrack.RETRACT,
                    "A real attacker must trigger shell defense and retaliation targeting");

            // A separate entity at z = 6 keeps the first fixture's target and shell state out of
            // this check. The source comes from m_269364_ rather than m_269333_, and both m_5448_
            // and m_21188_ must stay null.
            var noAnger = XuanGuiGameTestSupport.addXuanGui(helper, level, new BlockPos(2, 2, 6));
            fixtures.add(noAnger);
            helper.m_246336_(noAnger.m_6469_(level.m_269111_().m_269364_(aggressor), 2.0F)
                            && noAnger.isRetracted()
                            && noAnger.m_5448_() == null
                            && noAnger.m_21188_() == null,
                    "NO_ANGER damage may trigger shell defense but must never trigger retaliation");

            var attacker = XuanGuiGameTestSupport.addXuanGui(helper, level, new BlockPos(6, 2, 2));
            var victim = XuanGuiGameTestSupport.addZombie(helper, level, new BlockPos(7, 2, 2));
            fixtures.add(attacker);
            fixtures.add(victim);
            // m_21557_(true) is called on both attacker and victim before the timeline checks run.
            attacker.m_21557_(true);
            victim.m_21557_(true);
            XuanGuiGameTestAssertions.assertThreeAttackTimelines(helper, attacker, victim);
            // The charge-stop check receives only the helper, so it builds its own fixtures
            // instead of reusing attacker or victim.
            XuanGuiGameTestSupport.assertChargeStopsAtSolidObstacle(helper);
            // f_46443_ must be false on this level for the timeline results to count.
            helper.m_246336_(!level.f_46443_,
                    "Attack-timeline settlement must execute on the dedicated server level");
            helper.m_177412_();
        } finally {
            fixtures.forEach(Entity::m_146870_);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Shell rejection and opening, absorption-only damage, NBT resume of the shell
     * timeline and death behavior are asserted on server-placed fixtures.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 80)
    public static void shellDefenseAndAnimationTrackSurviveNbt(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // original and restored are two separate entities placed 3 blocks apart; both must pass
        // the manual-tick fixture check before any shell assertion uses them.
        XuanGuiEntity original = XuanGuiGameTestSupport.requireXuanGui(level);
        var restored = XuanGuiGameTestSupport.requireXuanGui(level);
        try {
            XuanGuiGameTestSupport.placeAndMark(helper, original, new BlockPos(2, 2, 2));
            XuanGuiGameTestSupport.placeAndMark(helper, restored, new BlockPos(5, 2, 2));
            XuanGuiGameTestSupport.assertSafeManualTickFixture(helper, level, original, "Original shell fixture");
            XuanGuiGameTestSupport.assertSafeManualTickFixture(helper, level, restored, "Restored shell fixture");
            XuanGuiGameTestAssertions.assertRejectedAndOpeningShell(helper, level, original);
            XuanGuiGameTestAssertions.assertAbsorptionOnlyDamageCommitsShell(helper, level);
            // The shell-timeline check uses both entities, after the rejection, opening and
            // absorption checks have run on original.
            XuanGuiGameTestAssertions.assertLoadedShellTimeline(helper, level, original, restored);
            // A third fresh entity is used for the death check, so death handling does not touch
            // the pair used for the NBT timeline.
            var dying = XuanGuiGameTestSupport.requireXuanGui(level);
            XuanGuiGameTestAssertions.assertDeathExcludesShell(helper, level, dying);
            helper.m_177412_();
        } finally {
            original.m_146870_();
            restored.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * The dedicated loot schema, generic drops and looting scaling never add a second
     * Xuan armor shard; an actual death drops exactly one.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 80)
    public static void lootTableLootingAndGenericDropsNeverDuplicateXuanArmor(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        XuanGuiEntity xuanGui = XuanGuiGameTestSupport.finalizedFixture(helper, level,
                MobSpawnType.NATURAL, new BlockPos(2, 2, 2));
        try {
            XuanGuiGameTestAssertions.assertDedicatedLootSchema(helper);
            // The entity type must carry the CARAPACE_SOURCES tag and also count as a hunt target
            // for XUAN_ARMOR_SHARD; either alone fails.
            helper.m_246336_(xuanGui.m_6095_().m_204039_(DemonMaterialDropRules.CARAPACE_SOURCES)
                            && DemonMaterialDropRules.isHuntTarget(xuanGui,
                            ModItems.XUAN_ARMOR_SHARD.get()),
                    "Xuan Gui must remain a tagged Xuan-armor HUNT target");
            // The generic-drop and looting checks run on the same entity before the real-death
            // check, which comes last.
            XuanGuiGameTestAssertions.assertGenericDropsRemainExceptDedicatedShard(helper, xuanGui);
            XuanGuiGameTestAssertions.assertRuntimeLootingScaling(helper, level, xuanGui, LOOT_TABLE_ID);
            XuanGuiGameTestSupport.assertActualDeathDropsExactlyOneShard(helper, xuanGui);
            helper.m_177412_();
        } finally {
            xuanGui.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
