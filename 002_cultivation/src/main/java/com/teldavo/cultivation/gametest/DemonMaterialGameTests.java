/*
 * Runs on a real server to check the beast-Qi threshold curve, the cleanup of retired elite
 * monster state, the demon-material drop rules and handler, the refining recipe ingredients, and
 * the Spirit-Seizing drop boost. Most tests build entities from their types, shape their state
 * through the cultivation capability, persistent data or attributes, and then call
 * DemonMaterialDropHandler or DemonMaterialDropRules directly with hand-built Forge events.
 * Randomness is pinned by seeding a RandomSource or the victim's own random source, so every
 * outcome is repeatable. Tests that change level-wide state, such as a game rule or added
 * entities, undo it in a finally block.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DemonMaterialDropHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Real-server contracts for the canonical beast-Qi curve, one-time demon-material death commits,
 * retired elite migration, formal recipe gates, and Spirit-Seizing's relative drop-rate boost.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DemonMaterialGameTests {
    /**
     * Every test annotation passes these two values, so all the tests share one structure template
     * and one batch.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "demonMaterialBatch";
    /**
     * Tolerance used by assertClose when comparing attribute and health doubles, which can pick up
     * rounding error from modifier arithmetic.
     */
    private static final double EPSILON = 1.0e-6D;
    /**
     * Persistent-data keys the tests plant on monsters to imitate retired elite state; the join
     * handler is expected to strip both, and the drop rules are expected to ignore them.
     */
    private static final String LEGACY_ELITE_KEY = "teldavo_cultivation:elite_monster";
    private static final String LEGACY_ELITE_ROLL_RESOLVED_KEY = "teldavo_cultivation:elite_roll_resolved";
    /**
     * Fixed ids for the four retired elite attribute modifiers; the tests attach modifiers under
     * these ids and later look them up by the same ids to prove they were removed.
     */
    private static final UUID LEGACY_HEALTH_MODIFIER_ID =
            UUID.fromString("3fc550e6-d21d-4d78-a803-c480ba0fed25");
    private static final UUID LEGACY_ATTACK_MODIFIER_ID =
            UUID.fromString("f44f0734-398c-44d2-940a-4eec677ee68e");
    private static final UUID LEGACY_ARMOR_MODIFIER_ID =
            UUID.fromString("38aab88b-96cf-4fc8-aa16-48e21d9997cc");
    private static final UUID LEGACY_KNOCKBACK_MODIFIER_ID =
            UUID.fromString("e4f5c77a-2bdf-4b66-a645-e32a23d80148");

    /**
     * Never instantiated; the class only holds static test methods and helpers.
     */
    private DemonMaterialGameTests() {
    }

    /**
     * Checks the cumulative Qi threshold table and the progression cap first, then drives
     * BeastCultivationData through plain thresholds, long saturation and NBT repair.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1, m_177042_ = 40)
    public static void beastQiThresholdsSaturateAndNormalizeLegacyNbt(GameTestHelper helper) {
        // From Qi Refining upward each threshold is ten times the one before it (500, 5,000,
        // 50,000 … 500,000,000,000). Loose Immortal is pinned to Long.MAX_VALUE, so no stored
        // total ever passes it.
        helper.m_246336_(BeastProgressionRules.advanceCost(Realm.MORTAL) == 0L
                        && BeastProgressionRules.advanceCost(Realm.QI_REFINING) == 500L
                        && BeastProgressionRules.advanceCost(Realm.FOUNDATION_BUILDING) == 5_000L
                        && BeastProgressionRules.advanceCost(Realm.GOLDEN_CORE) == 50_000L
                        && BeastProgressionRules.advanceCost(Realm.NASCENT_SOUL) == 500_000L
                        && BeastProgressionRules.advanceCost(Realm.SOUL_FORMATION) == 5_000_000L
                        && BeastProgressionRules.advanceCost(Realm.VOID_REFINING) == 50_000_000L
                        && BeastProgressionRules.advanceCost(Realm.BODY_INTEGRATION) == 500_000_000L
                        && BeastProgressionRules.advanceCost(Realm.MAHAYANA) == 5_000_000_000L
                        && BeastProgressionRules.advanceCost(Realm.TRIBULATION_TRANSCENDENCE) == 50_000_000_000L
                        && BeastProgressionRules.advanceCost(Realm.TRUE_IMMORTAL) == 500_000_000_000L
                        && BeastProgressionRules.advanceCost(Realm.LOOSE_IMMORTAL) == Long.MAX_VALUE,
                "The cumulative beast Qi threshold table must not drift from the migration curve");
        // Asking for the realm after True Immortal, or after Loose Immortal, must both give True
        // Immortal, so progression never reaches the last realm.
        helper.m_246336_(BeastProgressionRules.nextBeastRealm(Realm.TRUE_IMMORTAL) == Realm.TRUE_IMMORTAL
                        && BeastProgressionRules.nextBeastRealm(Realm.LOOSE_IMMORTAL) == Realm.TRUE_IMMORTAL,
                "Beast progression must cap at True Immortal and never enter Loose Immortal");

        // 499 is one below the 500 Qi Refining threshold, so advance() must leave the realm
        // unchanged. One more point makes exactly 500, and the total stays 500 after advancing,
        // which shows thresholds are compared against a running total and not paid out of it.
        // Adding 4,500 then lands exactly on the 5,000 Foundation Building threshold.
        BeastCultivationData thresholds = new BeastCultivationData();
        thresholds.addQi(499L);
        thresholds.advance();
        helper.m_246336_(thresholds.getRealm() == Realm.MORTAL,
                "499 accumulated Qi must remain mortal");
        thresholds.addQi(1L);
        thresholds.advance();
        helper.m_246336_(thresholds.getRealm() == Realm.QI_REFINING
                        && thresholds.getQiAccumulated() == 500L,
                "500 accumulated Qi must enter Qi Refining without consuming cumulative Qi");
        thresholds.addQi(4_500L);
        thresholds.advance();
        helper.m_246336_(thresholds.getRealm() == Realm.FOUNDATION_BUILDING
                        && thresholds.getQiAccumulated() == 5_000L,
                "5,000 accumulated Qi must enter Foundation Building");

        // Long.MAX_VALUE - 3 plus 10 would wrap to a negative number under plain long addition.
        // The test expects addQi to clamp at Long.MAX_VALUE, and the following +1 must leave it
        // there.
        BeastCultivationData saturated = new BeastCultivationData();
        saturated.addQi(Long.MAX_VALUE - 3L);
        saturated.addQi(10L);
        saturated.addQi(1L);
        helper.m_246336_(saturated.getQiAccumulated() == Long.MAX_VALUE,
                "Positive Qi addition must saturate instead of overflowing long");
        // A single advance() call from Mortal is expected to reach True Immortal, so advance must
        // keep stepping while the next threshold is met rather than moving one realm per call.
        saturated.advance();
        helper.m_246336_(saturated.getRealm() == Realm.TRUE_IMMORTAL && !saturated.canAdvance(),
                "A saturated cumulative total must normalize through every reachable beast realm"
                        + " and terminate at True Immortal without ever advancing again");

        // Old saves kept the realm as a legacy string id next to the Qi total. With 5,000 Qi,
        // loading must rebuild the realm from the total alone, landing on Foundation Building
        // because 5,000 is exactly its threshold.
        CompoundTag legacy = new CompoundTag();
        legacy.m_128359_("realm", "mortal_beast");
        legacy.m_128356_("qiAccumulated", 5_000L);
        BeastCultivationData normalized = new BeastCultivationData();
        normalized.deserializeNBT(legacy);
        helper.m_246336_(normalized.getRealm() == Realm.FOUNDATION_BUILDING
                        && normalized.getQiAccumulated() == 5_000L,
                "Legacy high-Qi NBT must repair a stale legacy-id realm deterministically on load");

        // The opposite repair case: a stored legacy realm above what the Qi supports. One Qi is
        // below the 500 Qi Refining threshold, so the realm must drop to Mortal while the total
        // stays at 1.
        CompoundTag overPromotedLegacy = new CompoundTag();
        overPromotedLegacy.m_128359_("realm", "spirit_soldier");
        overPromotedLegacy.m_128356_("qiAccumulated", 1L);
        BeastCultivationData repairedDownward = new BeastCultivationData();
        repairedDownward.deserializeNBT(overPromotedLegacy);
        helper.m_246336_(repairedDownward.getRealm() == Realm.MORTAL
                        && repairedDownward.getQiAccumulated() == 1L,
                "Legacy low-Qi NBT must demote an incorrectly promoted spirit_soldier to mortal");
        helper.m_177412_();
    }

    /**
     * Builds a zombie carrying every piece of retired elite state, runs the join handler, and
     * checks the cleanup, the effect of running it twice, and an NBT round trip.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1, m_177042_ = 40)
    public static void legacyEliteStateIsRetiredWithoutClearingPotionGlow(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie legacy = requireEntity(EntityType.f_20501_, level, "legacy elite zombie");
        // Base values chosen so each modifier shows a measurable change: health 20 × (1 + 0.5) =
        // 30 under MULTIPLY_TOTAL, attack 4 × 1.25 = 5, armor 2 + 3 = 5, knockback 0 + 0.1. After
        // removal the values must return to 20, 4, 2 and 0.
        setBaseValue(legacy, Attributes.f_22276_, 20.0D);
        setBaseValue(legacy, Attributes.f_22281_, 4.0D);
        setBaseValue(legacy, Attributes.f_22284_, 2.0D);
        setBaseValue(legacy, Attributes.f_22278_, 0.0D);
        addLegacyModifier(legacy, Attributes.f_22276_, LEGACY_HEALTH_MODIFIER_ID,
                0.5D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        addLegacyModifier(legacy, Attributes.f_22281_, LEGACY_ATTACK_MODIFIER_ID,
                0.25D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        addLegacyModifier(legacy, Attributes.f_22284_, LEGACY_ARMOR_MODIFIER_ID,
                3.0D, AttributeModifier.Operation.ADDITION);
        addLegacyModifier(legacy, Attributes.f_22278_, LEGACY_KNOCKBACK_MODIFIER_ID,
                0.1D, AttributeModifier.Operation.ADDITION);
        // Plants both legacy marker keys in the zombie's persistent data, the same keys the
        // handler is expected to remove.
        legacy.getPersistentData().m_128379_(LEGACY_ELITE_KEY, true);
        legacy.getPersistentData().m_128379_(LEGACY_ELITE_ROLL_RESOLVED_KEY, true);
        // Adds a real Glowing effect for 200 ticks alongside the retired glowing tag, so the test
        // can tell the tag apart from the effect. Health is then filled to the boosted maximum of
        // 30, which sits above the restored maximum of 20 once the health modifier is gone.
        legacy.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200, 0));
        legacy.m_146915_(true);
        legacy.m_21153_(legacy.m_21233_());

        // The event is built as an entity loaded from disk, the path an old saved monster takes
        // when it rejoins a level.
        DemonMaterialDropHandler.onEntityJoin(new EntityJoinLevelEvent(legacy, level, true));
        helper.m_246336_(!legacy.getPersistentData().m_128441_(LEGACY_ELITE_KEY)
                        && !legacy.getPersistentData().m_128441_(LEGACY_ELITE_ROLL_RESOLVED_KEY)
                        && !legacy.m_146886_(),
                "Legacy join migration must remove both elite markers and the retired Glowing tag");
        // The tag and the effect are separate sources of glow. Clearing the tag must not remove
        // the effect, so the entity must still report the effect and still appear glowing.
        helper.m_246336_(legacy.m_21023_(MobEffects.f_19619_) && legacy.m_142038_(),
                "Clearing the retired Glowing tag must preserve a real live Glowing effect");
        assertLegacyModifiersAbsent(helper, legacy);
        assertClose(helper, requireAttribute(legacy, Attributes.f_22276_).m_22135_(), 20.0D,
                "Legacy max-health modifier must be removed");
        assertClose(helper, requireAttribute(legacy, Attributes.f_22281_).m_22135_(), 4.0D,
                "Legacy attack modifier must be removed");
        assertClose(helper, requireAttribute(legacy, Attributes.f_22284_).m_22135_(), 2.0D,
                "Legacy armor modifier must be removed");
        assertClose(helper, requireAttribute(legacy, Attributes.f_22278_).m_22135_(), 0.0D,
                "Legacy knockback modifier must be removed");
        assertClose(helper, legacy.m_21223_(), legacy.m_21233_(),
                "Legacy over-max health must clamp to the restored maximum");

        // With the effect removed as well, neither glow source is left, so any remaining outline
        // would have to come from a leftover retired tag.
        legacy.m_21195_(MobEffects.f_19619_);
        helper.m_246336_(!legacy.m_146886_() && !legacy.m_142038_(),
                "After the independent potion expires, no retired elite outline may remain");

        // Running the migration a second time on an already cleaned entity must not bring back any
        // modifier, so the handler has to be safe to repeat on each join.
        DemonMaterialDropHandler.onEntityJoin(new EntityJoinLevelEvent(legacy, level, true));
        assertLegacyModifiersAbsent(helper, legacy);

        // Saves the cleaned zombie to NBT and loads it into a fresh zombie, checking that nothing
        // retired comes back from the saved data.
        CompoundTag saved = legacy.m_20240_(new CompoundTag());
        Zombie restored = requireEntity(EntityType.f_20501_, level, "retired legacy zombie");
        restored.m_20258_(saved);
        helper.m_246336_(!restored.getPersistentData().m_128441_(LEGACY_ELITE_KEY)
                        && !restored.getPersistentData().m_128441_(LEGACY_ELITE_ROLL_RESOLVED_KEY)
                        && !restored.m_146886_(),
                "Retired elite state must not return after entity NBT reload");
        assertLegacyModifiersAbsent(helper, restored);
        helper.m_177412_();
    }

    /**
     * Checks the classification rules for absent, mortal, retired-elite and cultivated victims,
     * damage without a living source, Looting clamping, and the legal shape of every roll.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1, m_177042_ = 60)
    public static void dropRulesFailClosedClassifyAndClampLooting(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A freshly built Xuan Gui has had no realm set, and the test treats it as mortal. A null
        // victim and a mortal one must both give empty rolls, even with Looting 3 and a valid
        // random source.
        XuanGuiEntity mortal = requireEntity(ModEntities.XUAN_GUI.get(), level, "mortal Xuan Gui");
        helper.m_246336_(!DemonMaterialDropRules.isPotentialMaterialSource(mortal)
                        && DemonMaterialDropRules.rollDrops(mortal, 3, RandomSource.m_216335_(1L)).isEmpty()
                        && DemonMaterialDropRules.rollDrops(null, 3, RandomSource.m_216335_(1L)).isEmpty(),
                "Mortal and absent victims must fail closed without demon materials");

        // The marker keys are planted but no join migration runs, so the classification rules
        // themselves must ignore the keys.
        Zombie retiredElite = requireEntity(EntityType.f_20501_, level, "retired elite source");
        retiredElite.getPersistentData().m_128379_(LEGACY_ELITE_KEY, true);
        retiredElite.getPersistentData().m_128379_(LEGACY_ELITE_ROLL_RESOLVED_KEY, true);
        helper.m_246336_(!DemonMaterialDropRules.isPotentialMaterialSource(retiredElite)
                        && !DemonMaterialDropRules.isHuntTarget(retiredElite, ModItems.DEMON_BONE.get()),
                "A retired elite marker must never classify an ordinary monster as a material source");

        // Raising the realm to Qi Refining is what makes this Xuan Gui a material source. Passing
        // a null random source with Looting 0 must still produce an empty result.
        XuanGuiEntity cultivated = requireEntity(ModEntities.XUAN_GUI.get(), level, "cultivated Xuan Gui");
        beastData(cultivated).setRealm(Realm.QI_REFINING);
        helper.m_246336_(DemonMaterialDropRules.rollDrops(cultivated, 0, null).isEmpty(),
                "A missing authoritative random source must fail closed");
        // Demon cores are keyed by realm, so a Qi Refining beast must count as a target for the Qi
        // Refining core only. The Foundation Building core must not match.
        helper.m_246336_(DemonMaterialDropRules.isCultivatedDemonBeast(cultivated)
                        && DemonMaterialDropRules.isPotentialMaterialSource(cultivated)
                        && DemonMaterialDropRules.isHuntTarget(cultivated, ModItems.DEMON_BONE.get())
                        && DemonMaterialDropRules.isHuntTarget(cultivated, ModItems.XUAN_ARMOR_SHARD.get())
                        && DemonMaterialDropRules.isHuntTarget(cultivated, ModItems.DEMON_CORES.get(Realm.QI_REFINING).get())
                        && !DemonMaterialDropRules.isHuntTarget(cultivated, ModItems.DEMON_CORES.get(Realm.FOUNDATION_BUILDING).get()),
                "A cultivated Xuan Gui must expose surviving materials and its exact-realm core");

        // The helper also checks that no commit marker is left, so a death without a usable source
        // does not use up the victim's one-time drop.
        assertNoSourceEventFailsClosed(helper, level, cultivated, level.m_269111_().m_269264_(),
                "Environmental damage must not commit demon-material loot");
        // An item entity stands in as the damage owner because it is an entity but not a
        // LivingEntity.
        ItemEntity fallingBlock = new ItemEntity(level, 0.0D, 0.0D, 0.0D, new ItemStack(Items.f_42594_));
        assertNoSourceEventFailsClosed(helper, level, cultivated, level.m_269111_().m_269564_(fallingBlock),
                "A non-living damage owner must not commit demon-material loot");

        // Each pair of rolls uses two random sources built from the same seed, so both draw
        // identical sequences. The lists can only match if Looting is clamped before it shapes the
        // roll: -100 must act like 0, and 100 must act like 3. 256 seeds cover many outcomes while
        // keeping the run short.
        for (long seed = 0L; seed < 256L; seed++) {
            helper.m_246336_(sameDrops(DemonMaterialDropRules.rollDrops(cultivated, -100, RandomSource.m_216335_(seed)),
                            DemonMaterialDropRules.rollDrops(cultivated, 0, RandomSource.m_216335_(seed))),
                    "Negative Looting must clamp to zero at seed " + seed);
            helper.m_246336_(sameDrops(DemonMaterialDropRules.rollDrops(cultivated, 3, RandomSource.m_216335_(seed)),
                            DemonMaterialDropRules.rollDrops(cultivated, 100, RandomSource.m_216335_(seed))),
                    "Looting above three must clamp to three at seed " + seed);
            assertLegalDrops(helper, DemonMaterialDropRules.rollDrops(cultivated, 3,
                    RandomSource.m_216335_(seed)), seed);
        }
        // everDrops draws 512 successive samples from one stream at Looting 3. No shard may appear
        // for the cultivated Xuan Gui, or for the zombie carrying only retired markers.
        helper.m_246336_(!everDrops(ModItems.XUAN_ARMOR_SHARD.get(), cultivated, 512),
                "Xuan Gui's guaranteed entity loot must not be duplicated by the shared shard roll");
        helper.m_246336_(!everDrops(ModItems.XUAN_ARMOR_SHARD.get(), retiredElite, 512),
                "A retired elite marker must never roll Xuan armor");
        helper.m_177412_();
    }

    /**
     * Core tier mapping is asserted by DemonCoreGameTestSupport; this test only registers it in
     * the shared batch.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1, m_177042_ = 60)
    public static void demonCoreTiersMapExactlyAndIgnoreLooting(GameTestHelper helper) {
        DemonCoreGameTestSupport.assertTierDropContract(helper);
    }

    /**
     * Resource and translation agreement is asserted by DemonCoreGameTestSupport, registered here
     * in the same batch.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1, m_177042_ = 60)
    public static void demonCoreResourcesAndTranslationsStaySynchronized(GameTestHelper helper) {
        DemonCoreGameTestSupport.assertResourceContract(helper);
    }

    /**
     * Looks up each recipe in the live level and checks one ingredient entry by item and count.
     * assertIngredient requires exactly one matching entry, so a duplicate entry fails just like a
     * missing one.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1, m_177042_ = 40)
    public static void formalRefiningRecipesConsumeDemonMaterials(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        RefiningRecipe rope = requireRecipe(level, "binding_demon_rope");
        assertIngredient(helper, rope, ModItems.DEMON_BONE.get(), 3,
                "Binding Demon Rope must consume three Demon Bone");
        RefiningRecipe orb = requireRecipe(level, "li_fire_orb");
        assertIngredient(helper, orb, ModItems.DEMON_CORES.get(Realm.QI_REFINING).get(), 2,
                "Li Fire Orb must accept two intact Qi-Refining demon cores");
        // The same orb entry must also accept the True Immortal core, so the core ingredient has
        // to cover the whole realm range rather than a single item.
        assertIngredient(helper, orb, ModItems.DEMON_CORES.get(Realm.TRUE_IMMORTAL).get(), 2,
                "Li Fire Orb's demon-core tag must also accept the highest supported core");
        RefiningRecipe mirror = requireRecipe(level, "black_tortoise_heart_mirror");
        assertIngredient(helper, mirror, ModItems.XUAN_ARMOR_SHARD.get(), 2,
                "Black Tortoise Heart Mirror must consume two Xuan Armor Shards");
        helper.m_177412_();
    }

    /**
     * Finds a seed where the Spirit-Seizing boost adds a drop, then replays that seed through the
     * real drop handler with a summon as the killer. The owner, not the summon, carries the
     * Spirit-Seizing equipment.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1, m_177042_ = 80)
    public static void spiritSeizingUsesOneRelativeSampleAndUltimateSummonOwner(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity owner = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        WoodenGuardianEntity summon = ModEntities.WOODEN_GUARDIAN.get().m_20615_(level);
        XuanGuiEntity victim = requireEntity(ModEntities.XUAN_GUI.get(), level, "summon-killed cultivated beast");
        helper.m_246336_(owner != null && summon != null,
                "Spirit-Seizing owner and true summon fixtures must be constructible");
        // The owner is placed in the tests' ephemeral mode, and the bell and pendant go into
        // cultivation equipment slots 4 and 5. The summon is then tied to this owner, so the
        // handler has to follow the summon back to its owner to find the equipment.
        owner.makeEphemeralForGameTest();
        owner.m_21557_(true);
        owner.trySetCultivationEquipmentSlot(4, new ItemStack(ModItems.SOUL_SEIZING_BELL.get()));
        owner.trySetCultivationEquipmentSlot(5, new ItemStack(ModItems.HEARTLINK_PENDANT.get()));
        summon.configure(owner, 1L, 41);
        beastData(victim).setRealm(Realm.FOUNDATION_BUILDING);
        // Both fixtures are added to the level before any damage source is built from the summon,
        // and the check expects both additions to succeed.
        helper.m_246336_(level.m_7967_(owner) && level.m_7967_(summon),
                "Spirit-Seizing owner and summon must enter the test level");
        // The finally block discards the summon, owner and victim whether the checks pass or
        // throw, so none of them outlive the test.
        try {
            // For each seed, the unboosted and boosted rolls start from identical random sources.
            // The boost may only add drops, and the returned flag must be true exactly when the
            // two lists differ. The search stops at the first seed where a drop was added; -1 and
            // null mean no such seed was found within 100,000 tries.
            long causalSeed = -1L;
            DemonMaterialDropRules.DropRollResult expected = null;
            for (long seed = 0L; seed < 100_000L; seed++) {
                DemonMaterialDropRules.DropRollResult baseline = DemonMaterialDropRules.rollDeathRewards(
                        victim, 0, RandomSource.m_216335_(seed), false);
                DemonMaterialDropRules.DropRollResult boosted = DemonMaterialDropRules.rollDeathRewards(
                        victim, 0, RandomSource.m_216335_(seed), true);
                helper.m_246336_(containsEveryDrop(boosted.drops(), baseline.drops()),
                        "A relative chance extension must never remove a baseline drop at seed " + seed);
                boolean actuallyAdded = !sameDrops(baseline.drops(), boosted.drops());
                helper.m_246336_(boosted.spiritSeizingCausedDrop() == actuallyAdded,
                        "The causal proc flag must exactly match a same-sample added drop at seed " + seed);
                if (actuallyAdded) {
                    causalSeed = seed;
                    expected = boosted;
                    break;
                }
            }
            helper.m_246336_(causalSeed >= 0L && expected != null,
                    "The deterministic search must find the relative 10% extension band");

            // Reseeds the victim's own random source with the found seed. The equality check below
            // expects the handler's single roll to draw from it and reproduce the expected boosted
            // drops.
            victim.m_217043_().m_188584_(causalSeed);
            List<ItemEntity> drops = new ArrayList<>();
            // The damage source comes from the summon, with Looting 0 and a recent hit. For the
            // drops to match the boosted result, the handler must resolve the owner's equipment
            // through the summon.
            DemonMaterialDropHandler.onLivingDrops(new LivingDropsEvent(victim,
                    level.m_269111_().m_269333_(summon), drops, 0, true));
            helper.m_246336_(DemonMaterialDropRules.areDropsCommitted(victim)
                            && sameEntityDrops(drops, expected.drops()),
                    "LivingDrops must resolve the ultimate summon owner and "
                            + "execute exactly the boosted single-sample reward transaction");
            // The same victim goes through the handler a second time with the same source. Its
            // commit marker is already set, so no further drops may be emitted.
            List<ItemEntity> repeatedDrops = new ArrayList<>();
            DemonMaterialDropHandler.onLivingDrops(new LivingDropsEvent(victim,
                    level.m_269111_().m_269333_(summon), repeatedDrops, 0, true));
            helper.m_246336_(repeatedDrops.isEmpty(),
                    "A summon-owned death transaction must remain exact-once on event re-entry");
            helper.m_177412_();
        } finally {
            summon.m_146870_();
            owner.m_146870_();
            victim.m_146870_();
        }
    }

    /**
     * Checks that the drop handler respects the mob-loot game rule, commits once per victim, and
     * keeps the commit marker through an NBT reload.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1, m_177042_ = 40)
    public static void dropHandlerHonorsMobLootAndCommitsOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        XuanGuiEntity victim = requireEntity(ModEntities.XUAN_GUI.get(), level, "cultivated drop victim");
        // A fake player with a fixed profile gives the handler a living, player-owned damage
        // source without a real connection.
        ServerPlayer attacker = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001604"), "DemonMatDrop"));
        beastData(victim).setRealm(Realm.FOUNDATION_BUILDING);

        // Game rules are shared by the whole level, so the original value is captured here and
        // written back in the finally block for the tests that run afterwards.
        GameRules.BooleanValue mobLoot = level.m_46469_().m_46170_(GameRules.f_46135_);
        boolean originalMobLoot = mobLoot.m_46223_();
        try {
            // With mob loot off, the handler must emit nothing and must leave the commit marker
            // unset, so the same victim still produces drops once the rule is back on.
            mobLoot.m_46246_(false, level.m_7654_());
            List<ItemEntity> disabledDrops = new ArrayList<>();
            DemonMaterialDropHandler.onLivingDrops(new LivingDropsEvent(victim,
                    level.m_269111_().m_269075_(attacker), disabledDrops, 3, true));
            helper.m_246336_(disabledDrops.isEmpty() && !DemonMaterialDropRules.areDropsCommitted(victim),
                    "doMobLoot=false must neither emit nor commit demon-material drops");

            mobLoot.m_46246_(true, level.m_7654_());
            // A fixed seed on the victim's random source makes the committed roll repeatable at
            // Looting 3.
            victim.m_217043_().m_188584_(3550527726L);
            List<ItemEntity> firstDrops = new ArrayList<>();
            DemonMaterialDropHandler.onLivingDrops(new LivingDropsEvent(victim,
                    level.m_269111_().m_269075_(attacker), firstDrops, 3, true));
            // A Foundation Building victim must drop exactly one stack of its own tier's core with
            // a count of 1, and no core of any other tier, so the two counts must both equal 1.
            Item expectedCore = ModItems.DEMON_CORES.get(Realm.FOUNDATION_BUILDING).get();
            long matchingCoreStacks = firstDrops.stream()
                    .filter(drop -> drop.m_32055_().m_150930_(expectedCore)
                            && drop.m_32055_().m_41613_() == 1)
                    .count();
            long allCoreStacks = firstDrops.stream()
                    .filter(drop -> DemonMaterialDropRules.isDemonCore(drop.m_32055_().m_41720_()))
                    .count();
            // The check also requires the list to be non-empty, and every stack to be either a
            // demon material or a high spirit stone.
            helper.m_246336_(DemonMaterialDropRules.areDropsCommitted(victim)
                            && !firstDrops.isEmpty()
                            && matchingCoreStacks == 1L
                            && allCoreStacks == 1L
                            && firstDrops.stream().allMatch(drop ->
                            DemonMaterialDropRules.isDemonMaterial(drop.m_32055_().m_41720_())
                                    || drop.m_32055_().m_150930_(ModItems.HIGH_SPIRIT_STONE.get())),
                    "The first accepted living-attacker transaction must commit only legal materials"
                            + " or its explicit high-spirit-stone rare reward");

            List<ItemEntity> repeatedDrops = new ArrayList<>();
            DemonMaterialDropHandler.onLivingDrops(new LivingDropsEvent(victim,
                    level.m_269111_().m_269075_(attacker), repeatedDrops, 3, true));
            helper.m_246336_(repeatedDrops.isEmpty(),
                    "A re-entered LivingDrops transaction must not duplicate committed materials");
            // Saves the committed victim and loads the NBT into a fresh Xuan Gui. The fresh entity
            // has never been through the handler, so an empty result can only come from the loaded
            // marker.
            CompoundTag committedNbt = victim.m_20240_(new CompoundTag());
            XuanGuiEntity restoredVictim = requireEntity(ModEntities.XUAN_GUI.get(), level,
                    "restored committed cultivated victim");
            restoredVictim.m_20258_(committedNbt);
            List<ItemEntity> restoredDrops = new ArrayList<>();
            DemonMaterialDropHandler.onLivingDrops(new LivingDropsEvent(restoredVictim,
                    level.m_269111_().m_269075_(attacker), restoredDrops, 3, true));
            helper.m_246336_(DemonMaterialDropRules.areDropsCommitted(restoredVictim)
                            && restoredDrops.isEmpty(),
                    "The one-time drop commit marker must survive entity NBT reload");
        } finally {
            mobLoot.m_46246_(originalMobLoot, level.m_7654_());
        }
        helper.m_177412_();
    }

    /**
     * Runs one LivingDrops pass with Looting 3 and a recent hit. It passes only when the handler
     * emits nothing and leaves the victim uncommitted.
     */
    private static void assertNoSourceEventFailsClosed(GameTestHelper helper, ServerLevel level,
                                                       LivingEntity victim,
                                                       DamageSource source, String message) {
        List<ItemEntity> drops = new ArrayList<>();
        DemonMaterialDropHandler.onLivingDrops(new LivingDropsEvent(victim,
                source, drops, 3, true));
        helper.m_246336_(drops.isEmpty() && !DemonMaterialDropRules.areDropsCommitted(victim), message);
    }

    /**
     * Order-sensitive comparison: the lists must be the same length, and stacks at the same index
     * must match in item and count. Stacks with the same contents in a different order count as
     * different.
     */
    private static boolean sameDrops(List<ItemStack> first, List<ItemStack> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            ItemStack left = first.get(index);
            ItemStack right = second.get(index);
            if (!left.m_150930_(right.m_41720_()) || left.m_41613_() != right.m_41613_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each subset stack needs some superset stack with the same item and count. Matches are not
     * used up, so two identical subset stacks can both be satisfied by one superset stack.
     */
    private static boolean containsEveryDrop(List<ItemStack> superset, List<ItemStack> subset) {
        for (ItemStack expected : subset) {
            boolean found = superset.stream().anyMatch(stack ->
                    stack.m_150930_(expected.m_41720_())
                            && stack.m_41613_() == expected.m_41613_());
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same index-by-index item and count rule as sameDrops, applied to the stacks held by emitted
     * item entities against expected stacks.
     */
    private static boolean sameEntityDrops(List<ItemEntity> actual, List<ItemStack> expected) {
        if (actual.size() != expected.size()) {
            return false;
        }
        for (int index = 0; index < actual.size(); index++) {
            ItemStack left = actual.get(index).m_32055_();
            ItemStack right = expected.get(index);
            if (!left.m_150930_(right.m_41720_()) || left.m_41613_() != right.m_41613_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each stack must be non-empty, a demon material, and have a count between 1 and its cap.
     * Adding to the set returns false for an item already seen, which catches a second stack of
     * the same material.
     */
    private static void assertLegalDrops(GameTestHelper helper, List<ItemStack> drops, long seed) {
        Set<Item> seen = new HashSet<>();
        for (ItemStack stack : drops) {
            int cap = dropCap(stack.m_41720_());
            helper.m_246336_(!stack.m_41619_()
                            && DemonMaterialDropRules.isDemonMaterial(stack.m_41720_())
                            && stack.m_41613_() >= 1
                            && stack.m_41613_() <= cap,
                    "Illegal demon-material stack at seed " + seed);
            helper.m_246336_(seen.add(stack.m_41720_()),
                    "A roll must not emit duplicate stacks of one demon material at seed " + seed);
        }
    }

    /**
     * Caps are 1 per core, 3 for bone and 2 for shard. Any other item gets 0, which can never pass
     * the count of at least 1, so unknown items always fail assertLegalDrops.
     */
    private static int dropCap(Item item) {
        if (DemonMaterialDropRules.isDemonCore(item)) {
            return 1;
        }
        if (item == ModItems.DEMON_BONE.get()) {
            return 3;
        }
        if (item == ModItems.XUAN_ARMOR_SHARD.get()) {
            return 2;
        }
        return 0;
    }

    /**
     * One random source is shared by every attempt, so each roll draws a fresh sample. The fixed
     * seed keeps the whole sequence repeatable, and Looting is held at the top value of 3.
     */
    private static boolean everDrops(Item item,
                                     LivingEntity source, int attempts) {
        RandomSource samples = RandomSource.m_216335_(1592639710L);
        for (int attempt = 0; attempt < attempts; attempt++) {
            if (DemonMaterialDropRules.rollDrops(source, 3, samples).stream()
                    .anyMatch(stack -> stack.m_150930_(item))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws AssertionError naming the entity type when the beast cultivation capability is
     * absent, rather than returning an empty value.
     */
    private static BeastCultivationData beastData(LivingEntity entity) {
        return BeastCapability.get(entity)
                .orElseThrow(() -> new AssertionError("Missing beast cultivation capability on "
                        + entity.m_6095_()));
    }

    /**
     * Resolves the recipe by id from the level and throws AssertionError naming the id when it is
     * missing.
     */
    private static RefiningRecipe requireRecipe(ServerLevel level, String id) {
        return RefiningRecipes.byId(level, id)
                .orElseThrow(() -> new AssertionError("Missing refining recipe " + id));
    }

    /**
     * Counts entries that have the exact count and whose ingredient accepts a one-item stack of
     * the expected item; exactly one such entry passes.
     */
    private static void assertIngredient(GameTestHelper helper, RefiningRecipe recipe,
                                         Item expected, int count, String message) {
        long matches = recipe.ingredientList().stream()
                .filter(entry -> entry.count() == count
                        && entry.ingredient().test(new ItemStack(expected)))
                .count();
        helper.m_246336_(matches == 1L, message);
    }

    /**
     * Builds an entity of the given type without adding it to the level, and throws AssertionError
     * with the label when creation yields null.
     */
    private static <T extends LivingEntity> T requireEntity(
            EntityType<T> type, ServerLevel level, String label) {
        T entity = type.m_20615_(level);
        if (entity == null) {
            throw new AssertionError("Could not create " + label);
        }
        return entity;
    }

    /**
     * Sets the attribute's base value, throwing through requireAttribute when the entity lacks
     * that attribute.
     */
    private static void setBaseValue(LivingEntity entity,
                                     Attribute attribute,
                                     double value) {
        requireAttribute(entity, attribute).m_22100_(value);
    }

    /**
     * Attaches a modifier under a fixed id and the name "retired_teldavo_elite", so the cleanup
     * can be checked later by id lookup.
     */
    private static void addLegacyModifier(LivingEntity entity,
                                          Attribute attribute,
                                          UUID id, double amount, AttributeModifier.Operation operation) {
        requireAttribute(entity, attribute).m_22125_(new AttributeModifier(
                id, "retired_teldavo_elite", amount, operation));
    }

    /**
     * Looks up each retired modifier by its id on the matching attribute; every lookup must come
     * back null.
     */
    private static void assertLegacyModifiersAbsent(GameTestHelper helper,
                                                    LivingEntity entity) {
        helper.m_246336_(requireAttribute(entity, Attributes.f_22276_).m_22111_(LEGACY_HEALTH_MODIFIER_ID) == null
                        && requireAttribute(entity, Attributes.f_22281_).m_22111_(LEGACY_ATTACK_MODIFIER_ID) == null
                        && requireAttribute(entity, Attributes.f_22284_).m_22111_(LEGACY_ARMOR_MODIFIER_ID) == null
                        && requireAttribute(entity, Attributes.f_22278_).m_22111_(LEGACY_KNOCKBACK_MODIFIER_ID) == null,
                "All four retired elite modifiers must be absent");
    }

    /**
     * Throws AssertionError naming the entity type and attribute when the entity has no instance
     * for that attribute.
     */
    private static AttributeInstance requireAttribute(LivingEntity entity,
                                                      Attribute attribute) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) {
            throw new AssertionError(entity.m_6095_() + " is missing attribute " + attribute);
        }
        return instance;
    }

    /**
     * Passes when the values differ by less than EPSILON, and adds both values to the failure
     * message.
     */
    private static void assertClose(GameTestHelper helper, double actual, double expected, String message) {
        helper.m_246336_(Math.abs(actual - expected) < EPSILON,
                message + " (expected " + expected + ", got " + actual + ")");
    }
}
