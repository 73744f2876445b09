/*
 * Checks a set of pills made up of seven families times every PillTier: registry ids and
 * subclasses, permanent attribute and Zhenyuan pills with their per-family, per-tier dose caps,
 * timed Qi Spring recovery, Qi Spring stock on wandering-cultivator NPCs, alchemy recipe outputs,
 * and tooltip keys in three locale files. The tests build on shared helpers. freshPlayer resets a
 * fake player's cultivation data, consume runs an item's finish-use path directly, and
 * pillForFamily maps a family string and a tier to its registered item. Because p1PillsForTier
 * keeps the order of FAMILIES, the tests can address pills by position. Every spawned entity and
 * fake player is tagged as a fixture and cleaned up in a finally block.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.QiSpringPillHandler;
import com.teldavo.cultivation.item.AttributePillItem;
import com.teldavo.cultivation.item.PillItem;
import com.teldavo.cultivation.item.QiSpringPillItem;
import com.teldavo.cultivation.item.ZhenyuanPillItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * GameTests for a set of 35 pills: registry identity, consumption and
 * tolerance caps, Qi Spring settlement, NPC stock, alchemy recipes and
 * tooltip/locale coverage.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class PillBatchP1GameTests {

    /**
     * Every test in this class runs in this one batch and in the TEMPLATE structure.
     */
    private static final String BATCH = "pillBatchP1Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag that markFixture puts on every fake player, NPC and target spawned here, so the
     * isolation hooks can find and purge or quarantine them.
     */
    private static final String FIXTURE_TAG =
            "teldavo_gametest:pill_batch_p1_fixture";
    /**
     * The order of this list matters. p1PillsForTier returns pills in this order, and the tests
     * treat positions 0..4 as attribute families whose ordinal must equal the position, 5 as
     * Zhenyuan and 6 as Qi Spring. Each string is also used as an alchemy recipe id and as the
     * middle part of the registry path "pill_<family>_<tier id>".
     */
    private static final List<String> FAMILIES = List.of(
            "body_forging", "sinew", "lightness", "spell_nurture",
            "sea_expansion", "zhenyuan", "qi_spring");

    /**
     * Only holds static test methods and is never instantiated.
     */
    private PillBatchP1GameTests() {}

    /**
     * For each tier, checks each pill's subclass, tier, membership in the live random pool and
     * registry path, and checks the family-specific numeric values against the tier ordinal.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 40)
    public static void allThirtyFivePillsExposeCanonicalFamiliesTiersAndValues(
            GameTestHelper helper) {
        // Counts the pills that passed through the per-family loop, so the final check proves the
        // audit covered every family at every tier.
        int audited = 0;
        for (PillTier tier : PillTier.values()) {
            List<Item> tierItems = p1PillsForTier(tier);
            helper.m_246336_(tierItems.size() == FAMILIES.size(),
                    "P1 must expose seven pills at tier " + tier.id());
            // The pool is built from the live registry, so every pill of the set must be registered under
            // its tier.
            List<Item> dynamicPool = CultivationRandomPools.pillsForTier(tier);
            for (int familyIndex = 0; familyIndex < FAMILIES.size();
                 familyIndex++) {
                Item item = tierItems.get(familyIndex);
                helper.m_246336_(item instanceof PillItem pill
                                && pill.tier() == tier,
                        "Every P1 item must inherit PillItem and preserve its tier");
                helper.m_246336_(dynamicPool.contains(item),
                        "The live registry pill pool must include " + item);
                // For example, the sinew family gives "pill_sinew_" followed by the tier's id. The
                // registry key path must match this string exactly.
                String expectedId = "pill_" + FAMILIES.get(familyIndex) + "_"
                        + tier.id();
                // getKey is checked for null before its path is read, so an unregistered item
                // fails the check instead of throwing.
                helper.m_246336_(ForgeRegistries.ITEMS.getKey(item) != null
                                && expectedId.equals(
                                ForgeRegistries.ITEMS.getKey(item).m_135815_()),
                        "P1 registry id drifted from " + expectedId);
                audited++;
            }
            // Only the first five families are attribute pills. A pill's family ordinal must equal
            // its position, and its effect amount must equal the tier ordinal plus one: ordinal 0
            // gives 1, ordinal 2 gives 3.
            for (int index = 0; index < 5; index++) {
                Item item = tierItems.get(index);
                helper.m_246336_(item instanceof AttributePillItem pill
                                && pill.family().ordinal() == index
                                && pill.effectAmount() == tier.ordinal() + 1,
                        "Attribute-pill family/value drifted at tier "
                                + tier.id());
            }
            // Position 5 is the Zhenyuan pill. Its effect amount follows the same ordinal-plus-one
            // rule as the attribute pills.
            helper.m_246336_(tierItems.get(5) instanceof ZhenyuanPillItem pill
                            && pill.effectAmount() == tier.ordinal() + 1,
                    "Zhenyuan pill value must be tier ordinal + 1");
            // Position 6 is the Qi Spring pill. Its percent per second is the ordinal plus one,
            // and its flat rate must agree with the static per-tier value. Its class must not be
            // exactly PillItem, so code matching that exact class for instant-Qi auto-eating never
            // picks it up.
            helper.m_246336_(tierItems.get(6) instanceof QiSpringPillItem pill
                            && pill.percentPerSecond() == tier.ordinal() + 1
                            && pill.flatPerSecond()
                            == QiSpringPillItem.flatPerSecond(tier)
                            && tierItems.get(6).getClass()
                            != PillItem.class,
                    "Qi Spring values/subclass identity must exclude instant-Qi auto-eat matching");
        }
        // The count must equal families times tiers. Any pill missed by the loop makes this fail.
        helper.m_246336_(audited == FAMILIES.size() * PillTier.values().length,
                "P1 registry audit must cover exactly 35 pills");
        helper.m_177412_();
    }

    /**
     * Eats every low-tier attribute pill once, then drives body forging to its cap. It then checks
     * that another tier has its own cap and that a realm token rebuild keeps the pill-only points
     * out of the freely earned Zhenyuan figure.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void attributePillsRespectResistanceAndSurviveRealmTokenBaseline(
            GameTestHelper helper) {
        // Clears fixtures left from earlier runs before this test creates its own player.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // Each test uses its own fixed UUID and name, so no two tests share a fake player.
        // freshPlayer resets whatever state a reused instance carries.
        ServerPlayer player = freshPlayer(helper,
                UUID.fromString("00000000-0000-0000-0000-00000000a101"),
                "P1Attributes");
        try {
            CultivationData data = cultivationData(player);

            // Family index f is read through pillLedger(data, f). This only works if the pill list
            // and pillLedger use the same family order, which the first test checks through the
            // family ordinals.
            for (int family = 0; family < 5; family++) {
                AttributePillItem pill = (AttributePillItem)
                        p1PillsForTier(PillTier.LOW).get(family);
                int before = pillLedger(data, family);
                ItemStack result = consume(player, pill, 1);
                helper.m_246336_(result.m_41619_()
                                && data.getAttributePillDoses(
                                        pill.family().attribute(), PillTier.LOW) == 1
                                && pillLedger(data, family) == before + 1,
                        "Each low-tier attribute pill must apply through finishUsingItem");
            }

            // The first loop already gave body forging one low dose. Four more bring it to five,
            // the cap for one family at one tier.
            AttributePillItem bodyLow = (AttributePillItem)
                    ModItems.PILL_BODY_FORGING_LOW.get();
            for (int dose = 1; dose < 5; dose++) {
                helper.m_246336_(consume(player, bodyLow, 1).m_41619_(),
                        "Effective body-forging doses 2..5 must consume one item");
            }
            // Records the pill constitution at the cap, so a blocked dose can be shown to leave it
            // unchanged.
            int bodyAtCap = data.getPillAttrConstitution();
            // A stack of two is offered at the cap. The check expects both items to remain, five
            // doses to be recorded and no ledger change.
            ItemStack capped = consume(player, bodyLow, 2);
            helper.m_246336_(capped.m_41613_() == 2
                            && data.getAttributePillDoses(
                                    CultivationData.ZhenyuanAttr.CONSTITUTION,
                                    PillTier.LOW) == 5
                            && data.getPillAttrConstitution() == bodyAtCap,
                    "A capped family/tier must not consume the stack or change its ledger");

            // The MID tier of the same family starts at zero doses even though LOW is capped,
            // which shows that caps are kept per family and per tier.
            AttributePillItem bodyMid = (AttributePillItem)
                    ModItems.PILL_BODY_FORGING_MID.get();
            helper.m_246336_(consume(player, bodyMid, 1).m_41619_()
                            && data.getAttributePillDoses(
                                    CultivationData.ZhenyuanAttr.CONSTITUTION,
                                    PillTier.MID) == 1,
                    "Resistance must be independent per family and tier");

            // The expected freely earned value comes from a pill-free CultivationData at the same
            // realm. It is computed before the token is used, so it cannot pick up the player's
            // state.
            int permanentBodyBonus = data.getPillAttrConstitution();
            int cleanProgressionFree = cleanRealmBaseline(
                    data, Realm.QI_REFINING).getFreelyEarnedZhenyuanApprox();
            // After the token is used, the checks expect the realm to be QI_REFINING, the pill
            // constitution ledger untouched, and effective constitution to be allocation plus pill
            // points.
            useRealmToken(player, Realm.QI_REFINING);
            helper.m_246336_(data.getRealm() == Realm.QI_REFINING
                            && data.getPillAttrConstitution()
                            == permanentBodyBonus
                            && data.getEffectiveAttrConstitution()
                            == data.getAttrConstitution()
                            + permanentBodyBonus,
                    "Eat pill -> realm token must preserve pill-only attribute points");
            helper.m_246336_(data.getFreelyEarnedZhenyuanApprox()
                            == cleanProgressionFree,
                    "Attribute-pill points must not be misclassified as freely earned Zhenyuan");
            helper.m_177412_();
        } finally {
            // Runs even when a check throws, so the fake player is always quarantined and never
            // leaks into later tests.
            GameTestEntityIsolationHooks.quarantineFakePlayer(helper.m_177100_(),
                    player);
        }
    }

    /**
     * Eats one low sea-expansion pill, checks that only the pill ledger and the effective Qi sea
     * move, then round-trips the data through NBT as a client copy.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void seaExpansionPillMovesEffectiveQiSeaAndSurvivesClientSyncNbt(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerPlayer player = freshPlayer(helper,
                UUID.fromString("00000000-0000-0000-0000-00000000a108"),
                "P1SeaSync");
        try {
            CultivationData data = cultivationData(player);
            // The pill must leave the raw allocation getter untouched while
            // raising the effective Qi-sea; equipment Zhenyuan stays zero and
            // must not appear in the serialized NBT.
            AttributePillItem pill = (AttributePillItem)
                    ModItems.PILL_SEA_EXPANSION_LOW.get();
            // Ties this pill to the QI_SEA attribute, so the Qi-sea getters below are the right
            // ones to compare.
            helper.m_246336_(pill.family().attribute()
                            == CultivationData.ZhenyuanAttr.QI_SEA,
                    "Sea-expansion pill must belong to the Qi-sea family");
            // Snapshots the raw allocation, the pill ledger and the effective value, so each can
            // be compared by its own delta after eating.
            int allocatedBefore = data.getAttrQiSea();
            int pillBefore = data.getPillAttrQiSea();
            int effectiveBefore = data.getEffectiveAttrQiSea();
            // freshPlayer sets the equipment bonus to zero. The effective-sum check below relies
            // on that zero.
            helper.m_246336_(data.getEquipmentZhenyuanBonus() == 0,
                    "Fixture must start with no derived equipment Zhenyuan");
            helper.m_246336_(consume(player, pill, 1).m_41619_(),
                    "Sea-expansion pill must be consumed through finishUsingItem");
            // effectAmount is a fixed property of the item, so reading it after consumption gives
            // the same amount that was applied.
            int amount = pill.effectAmount();
            helper.m_246336_(data.getAttrQiSea() == allocatedBefore,
                    "Eating an attribute pill must never move the raw allocation getter");
            helper.m_246336_(data.getPillAttrQiSea()
                            == pillBefore + amount,
                    "Pill-only Qi-sea ledger must record exactly the pill's effect amount");
            helper.m_246336_(data.getEffectiveAttrQiSea()
                            == effectiveBefore + amount
                            && data.getEffectiveAttrQiSea()
                            == data.getAttrQiSea() + data.getPillAttrQiSea()
                            + data.getEquipmentZhenyuanBonus(),
                    "Effective Qi-sea must rise by the pill amount and stay allocation+pill+equipment");

            // Round-trip through NBT into a fresh instance, as a client would
            // receive it.
            CompoundTag synced = data.serializeNBT();
            // The literal key must match the one CultivationData writes for the pill Qi-sea
            // ledger.
            helper.m_246336_(synced.m_128451_("pillAttrQiSea")
                            == data.getPillAttrQiSea(),
                    "Sync NBT must carry the pill-only Qi-sea ledger to the client");
            // A new instance filled only from the NBT stands in for the state a client would
            // receive.
            CultivationData clientSide = new CultivationData();
            clientSide.deserializeNBT(synced);
            helper.m_246336_(clientSide.getPillAttrQiSea()
                            == data.getPillAttrQiSea()
                            && clientSide.getAttrQiSea() == data.getAttrQiSea()
                            && clientSide.getEffectiveAttrQiSea()
                            == data.getEffectiveAttrQiSea(),
                    "Client-side deserialize must reproduce the server's effective Qi-sea exactly");
            // The equipment bonus must be left out of the NBT, so the deserialized copy falls back
            // to zero.
            helper.m_246336_(!synced.m_128441_("equipmentZhenyuanBonus")
                            && clientSide.getEquipmentZhenyuanBonus() == 0,
                    "Equipment Zhenyuan must stay transient and out of the synced NBT");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.quarantineFakePlayer(helper.m_177100_(),
                    player);
        }
    }

    /**
     * Eats supreme Zhenyuan pills up to the cap, spends two of the granted points, then checks
     * that a realm baseline rebuild returns the whole pill grant once and does not count it as
     * earned progress.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void zhenyuanPillsGrantFreePointsWithoutPollutingBaselineAccounting(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerPlayer player = freshPlayer(helper,
                UUID.fromString("00000000-0000-0000-0000-00000000a102"),
                "P1Zhenyuan");
        try {
            CultivationData data = cultivationData(player);
            ZhenyuanPillItem pill = (ZhenyuanPillItem)
                    ModItems.PILL_ZHENYUAN_SUPREME.get();
            // Five doses reach the cap. Each must still consume its single item.
            for (int dose = 0; dose < 5; dose++) {
                helper.m_246336_(consume(player, pill, 1).m_41619_(),
                        "Five effective Zhenyuan pills must each consume one item");
            }
            // With an effect amount of 4, for example, granted is 5 * 4 = 20 free points. The
            // ledger and the unallocated pool must both show exactly that.
            int granted = 5 * pill.effectAmount();
            // A stack of three offered at the cap must come back with all three items.
            ItemStack capped = consume(player, pill, 3);
            helper.m_246336_(capped.m_41613_() == 3
                            && data.getPillGrantedZhenyuan() == granted
                            && data.getUnallocatedZhenyuan() == granted,
                    "Zhenyuan pills must grant tracked free points and stop consuming at cap");

            // spendZhenyuanOn reports success. Two pill points are moved into attributes, so the
            // rebuild has to recover them as well.
            helper.m_246336_(data.spendZhenyuanOn(
                            CultivationData.ZhenyuanAttr.PHYSIQUE)
                            && data.spendZhenyuanOn(
                                    CultivationData.ZhenyuanAttr.AGILITY),
                    "Fixture must allocate two pill-granted points before baseline rebuild");
            // The pill-free baseline is built before the token use, so its unallocated and earned
            // values contain no pill points.
            CultivationData clean = cleanRealmBaseline(
                    data, Realm.GOLDEN_CORE);
            useRealmToken(player, Realm.GOLDEN_CORE);
            // Although two points were spent, the rebuilt unallocated pool equals the clean
            // baseline plus the full grant. The spent points are neither lost nor counted twice.
            helper.m_246336_(data.getPillGrantedZhenyuan() == granted
                            && data.getUnallocatedZhenyuan()
                            == clean.getUnallocatedZhenyuan() + granted,
                    "Realm baseline rebuild must return the complete pill ledger exactly once");
            helper.m_246336_(data.getFreelyEarnedZhenyuanApprox()
                            == clean.getFreelyEarnedZhenyuanApprox(),
                    "Pill-granted free points must not inflate progression-earned approximation");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.quarantineFakePlayer(helper.m_177100_(),
                    player);
        }
    }

    /**
     * Stacks two low Qi Springs and one mid Qi Spring, ticks the handler until the first
     * settlement, then checks the Qi restored, the duration left and persistence through NBT.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void qiSpringTiersStackDurationAndSettleCombinedFormula(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerPlayer player = freshPlayer(helper,
                UUID.fromString("00000000-0000-0000-0000-00000000a103"),
                "P1QiSpring");
        try {
            CultivationData data = cultivationData(player);
            // Realm, sub-stage and a large Qi sea set the maximum Qi. Current Qi starts at zero,
            // so whatever a settlement restores can be read directly.
            data.setRealm(Realm.QI_REFINING);
            data.setSubStage(SubStage.EARLY);
            data.setAttrQiSea(20000);
            data.setCurrentQi(0L);

            QiSpringPillItem low = (QiSpringPillItem)
                    ModItems.PILL_QI_SPRING_LOW.get();
            QiSpringPillItem mid = (QiSpringPillItem)
                    ModItems.PILL_QI_SPRING_MID.get();
            // Each pill adds 1200 ticks to its own tier's timer. Two low pills stack to 2400, and
            // the one mid pill gives 1200 that runs alongside the low timer.
            consume(player, low, 1);
            consume(player, low, 1);
            consume(player, mid, 1);
            helper.m_246336_(data.getQiSpringRemainingTicks(PillTier.LOW) == 2400L
                            && data.getQiSpringRemainingTicks(PillTier.MID)
                            == 1200L,
                    "Same-tier duration must stack while different tiers remain concurrent");
            // The expected amount comes from the same static formula, with a predicate that marks
            // only the LOW and MID ordinals as active.
            long expected = QiSpringPillItem.recoveryForTierActivity(
                    ordinal -> ordinal == PillTier.LOW.ordinal()
                            || ordinal == PillTier.MID.ordinal(),
                    data.getMaxQi());
            // Ticks 1 to 19 must restore nothing, because both tiers share one settlement counter
            // that pays out on the twentieth tick.
            for (int tick = 1; tick < 20; tick++) {
                helper.m_246336_(QiSpringPillHandler.tickPlayer(player) == 0L,
                        "Qi Spring must not settle before the shared twentieth tick");
            }
            // The twentieth call settles once for both active tiers together.
            long restored = QiSpringPillHandler.tickPlayer(player);
            // Both the returned amount and the current Qi are compared with the expected amount
            // clamped to max Qi, so a settlement larger than max Qi still passes.
            helper.m_246336_(restored == Math.min(expected, data.getMaxQi())
                            && data.getCurrentQi()
                            == Math.min(expected, data.getMaxQi()),
                    "One production settlement must apply floor(maxQi * 3%) + 11 exactly once");
            // 2400 - 20 = 2380 and 1200 - 20 = 1180. Each handler tick removes one tick from every
            // active tier.
            helper.m_246336_(data.getQiSpringRemainingTicks(PillTier.LOW)
                                    == 2380L
                            && data.getQiSpringRemainingTicks(PillTier.MID)
                            == 1180L,
                    "Twenty production ticks must remove exactly twenty duration ticks");
            // The round trip must keep both tier timers and the position within the 20-tick
            // settlement cycle.
            CultivationData restoredData = new CultivationData();
            restoredData.deserializeNBT(data.serializeNBT());
            helper.m_246336_(restoredData.getQiSpringRemainingTicks(PillTier.LOW)
                            == 2380L
                            && restoredData.getQiSpringRemainingTicks(PillTier.MID)
                            == 1180L
                            && restoredData.getQiSpringTicksUntilSettlement()
                            == data.getQiSpringTicksUntilSettlement(),
                    "Qi Spring tier durations and settlement phase must survive NBT");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.quarantineFakePlayer(helper.m_177100_(),
                    player);
        }
    }

    /**
     * Gives an NPC two high Qi Springs and checks three things: idling does not eat one, gaining a
     * target pulses one before combat, and an expired buff is renewed by the periodic step.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void npcCombatEdgePulsesBeforeOpenerAndExpiredBuffRenews(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The NPC is a TRUE_IMMORTAL with automatic targeting turned off, so it only gets the
        // target this test assigns.
        WanderingCultivatorEntity npc = basicNpc(helper, new BlockPos(5, 2, 5));
        Zombie target = EntityType.f_20501_.m_20615_(level);
        // Fails the check first and then throws, so a missing zombie reports the message instead
        // of a later NullPointerException.
        helper.m_246336_(target != null,
                "P1 combat fixture needs a live hostile target");
        if (target == null) {
            throw new IllegalStateException("Missing P1 zombie fixture");
        }
        target.m_21557_(true);
        // The target is placed three blocks along x from the NPC, at the same height.
        target.m_7678_(npc.m_20185_() + 3.0D, npc.m_20186_(),
                npc.m_20189_(), 0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(target), "P1 target must enter the level");
        GameTestEntityIsolationHooks.markFixture(helper, target,
                FIXTURE_TAG);
        WanderingCultivatorEntity restored = null;
        try {
            // Gives the NPC the Nine Heavens spell, a test Qi setup and exactly two high springs,
            // so consumption can be counted down from two.
            npc.forceLearnSpellForGameTest(
                    Spell.NINE_HEAVENS_THUNDER_PRISON);
            npc.setCombatQiForGameTest(0L, 100000L);
            npc.m_35311_().m_19173_(new ItemStack(
                    ModItems.PILL_QI_SPRING_HIGH.get(), 2));

            // Tick value 10 is the same step named by the later %40==10 message. With no target,
            // the NPC must keep its stock and have no high buff.
            npc.f_19797_ = 10;
            npc.m_8107_();
            helper.m_246336_(countInventory(npc,
                                    ModItems.PILL_QI_SPRING_HIGH.get()) == 2
                            && npc.getQiSpringRemainingTicks(PillTier.HIGH) == 0L,
                    "An idle NPC must not consume its guaranteed combat Qi Spring stock");

            // Once the target is set, tick 11 falls outside the %40==10 step, so any consumption
            // here comes from the combat edge and not from the periodic chain.
            npc.m_6710_(target);
            npc.f_19797_ = 11;
            npc.m_8107_();
            // Qi must be positive but no more than one high-tier settlement, which shows a single
            // pulse ran before the spell could spend Qi.
            long immediate = QiSpringPillItem.recoveryForTierActivity(
                    ordinal -> ordinal == PillTier.HIGH.ordinal(),
                    npc.getMaxQi());
            helper.m_246336_(countInventory(npc,
                                    ModItems.PILL_QI_SPRING_HIGH.get()) == 1
                            && npc.getQiSpringRemainingTicks(PillTier.HIGH)
                            == 1200L
                            && npc.getCurrentQi() > 0L
                            && npc.getCurrentQi() <= immediate,
                    "Combat edge must pulse Qi Spring before Nine Heavens may spend that Qi");

            // Clone the NPC through NBT to check the High-tier timer persists.
            restored =
                    ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(restored != null,
                    "P1 NPC NBT fixture must be constructible");
            if (restored == null) {
                throw new IllegalStateException("Missing P1 restore NPC");
            }
            restored.m_20258_(npc.m_20240_(new CompoundTag()));
            helper.m_246336_(restored.getQiSpringRemainingTicks(PillTier.HIGH)
                            == 1200L,
                    "NPC per-tier Qi Spring duration must survive NBT");

            // The high timer is forced to zero to simulate expiry. Tick 10 then has to eat the
            // last spring, reset the timer to 1200 and raise Qi.
            npc.setQiSpringRemainingTicksForGameTest(PillTier.HIGH, 0L);
            long beforeRenewal = npc.getCurrentQi();
            npc.f_19797_ = 10;
            npc.m_8107_();
            helper.m_246336_(countInventory(npc,
                                    ModItems.PILL_QI_SPRING_HIGH.get()) == 0
                            && npc.getQiSpringRemainingTicks(PillTier.HIGH)
                            == 1200L
                            && npc.getCurrentQi() > beforeRenewal,
                    "The %40==10 production chain must renew an expired Qi Spring buff");
            helper.m_177412_();
        } finally {
            // All three entities are discarded even after a failed check. restored is null if
            // construction failed.
            if (restored != null) {
                restored.m_146870_();
            }
            target.m_146870_();
            npc.m_146870_();
        }
    }

    /**
     * Finalizes one natural-spawn NPC per listed realm and checks that each holds 32 to 64 Qi
     * Springs of the paired tier and none of any other tier.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 160)
    public static void naturalNpcStockAlwaysIncludesThirtyTwoToSixtyFourHighestTierSprings(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // realms[i] is paired with expected[i]: the Qi Spring tier stocked for that realm.
        Realm[] realms = {Realm.QI_REFINING, Realm.FOUNDATION_BUILDING,
                Realm.NASCENT_SOUL, Realm.MAHAYANA, Realm.TRUE_IMMORTAL};
        PillTier[] expected = {PillTier.LOW, PillTier.MID, PillTier.HIGH,
                PillTier.SUPREME, PillTier.IMMORTAL};
        for (int index = 0; index < realms.length; index++) {
            // NPCs are placed two blocks apart along x, so the five spawns do not overlap.
            WanderingCultivatorEntity npc = finalizedNaturalNpc(helper,
                    realms[index], new BlockPos(3 + index * 2, 2, 8));
            try {
                // Position 6 in FAMILIES is the Qi Spring family.
                Item expectedPill =
                        p1PillsForTier(expected[index]).get(6);
                int count = countInventory(npc, expectedPill);
                helper.m_246336_(count >= 32 && count <= 64,
                        "Realm " + realms[index].id()
                                + " must receive 32..64 highest-tier springs");
                // Every other tier's spring must be absent, so a generic pool scan cannot add a
                // second Qi Spring tier.
                for (PillTier tier : PillTier.values()) {
                    if (tier != expected[index]) {
                        helper.m_246336_(countInventory(npc,
                                        p1PillsForTier(tier).get(6)) == 0,
                                "Generic registry scans must not double-stock other Qi Spring tiers");
                    }
                }
            } finally {
                // Each NPC is discarded inside the loop, so a failure for one realm does not leave
                // it behind for the next.
                npc.m_146870_();
            }
        }
        helper.m_177412_();
    }

    /**
     * Each family name is looked up as an alchemy recipe id in the level. The recipe must have at
     * least three ingredients, a positive Qi cost and one output per tier, each being the exact
     * registered pill.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void sevenAlchemyRecipesResolveAllFiveExactOutputs(
            GameTestHelper helper) {
        for (String family : FAMILIES) {
            AlchemyRecipe recipe = AlchemyRecipes.byId(
                            helper.m_177100_(), family).orElse(null);
            helper.m_246336_(recipe != null,
                    "Missing P1 alchemy recipe " + family);
            // After a failed missing-recipe check the loop moves on, so the remaining families are
            // still checked.
            if (recipe == null) {
                continue;
            }
            helper.m_246336_(recipe.ingredientList().size() >= 3
                            && recipe.qiCostPerPill() > 0
                            && recipe.outputs().size()
                            == PillTier.values().length,
                    "P1 recipe must have material cost, Qi cost, and five outputs: "
                            + family);
            for (PillTier tier : PillTier.values()) {
                // Reference equality: the output must be the same registered Item instance that
                // pillForFamily returns.
                helper.m_246336_(recipe.outputs().get(tier)
                                == pillForFamily(family, tier),
                        "Recipe " + family + " output drifted at "
                                + tier.id());
            }
        }
        helper.m_177412_();
    }

    /**
     * Loads the three lang files from the classpath, then for every pill checks its item key and
     * every mod tooltip key used by its built tooltip in all three.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void everyP1TooltipTranslationExistsInAllThreeLocales(
            GameTestHelper helper) {
        JsonObject traditional = locale("zh_tw");
        JsonObject simplified = locale("zh_cn");
        JsonObject english = locale("en_us");
        helper.m_246336_(traditional != null && simplified != null
                        && english != null,
                "All three runtime locale JSON files must be readable");
        // The failed check above already marks the test as failed. Returning here avoids
        // dereferencing a null locale.
        if (traditional == null || simplified == null || english == null) {
            return;
        }
        // Checks the whole serialized JSON, so a "??" anywhere in the file fails the test, not
        // just in this set's keys.
        helper.m_246336_(!traditional.toString().contains("??")
                        && !simplified.toString().contains("??")
                        && !english.toString().contains("??"),
                "P1 localization delivery must not contain replacement ?? text");

        // Counts the pills inspected, so the final check proves the tooltip pass covered families
        // times tiers.
        int audited = 0;
        for (Item item : allP1Pills()) {
            // The item's own translation key must exist in every locale, not only its tooltip
            // keys.
            String itemKey = item.m_5524_();
            assertLocaleKey(helper, traditional, simplified, english, itemKey);
            List<Component> tooltip = new ArrayList<>();
            // The tooltip is built for a fresh one-item stack, and the translation keys nested in
            // each line are collected recursively.
            item.m_7373_(new ItemStack(item), helper.m_177100_(), tooltip,
                    TooltipFlag.Default.f_256752_);
            Set<String> keys = new LinkedHashSet<>();
            for (Component line : tooltip) {
                collectTranslationKeys(line, keys);
            }
            helper.m_246336_(keys.contains(
                            "tooltip.teldavo_cultivation.section.effect")
                            && keys.contains(
                                    "tooltip.teldavo_cultivation.pill.hint"),
                    "Every P1 tooltip must retain effect section and right-click hint");
            // Qi Spring pills are timed, so they show effect and stacking rows. Every other family
            // is permanent and must show the tolerance row.
            if (item instanceof QiSpringPillItem) {
                helper.m_246336_(keys.contains(
                                "tooltip.teldavo_cultivation.pill.qi_spring.effect")
                                && keys.contains(
                                        "tooltip.teldavo_cultivation.pill.qi_spring.stack"),
                        "Qi Spring tooltip must disclose exact recovery and stacking");
            } else {
                helper.m_246336_(keys.contains(
                                "tooltip.teldavo_cultivation.pill.tolerance"),
                        "Permanent pills must expose the live X/5 tolerance row");
            }
            // Only keys with the mod's tier or tooltip prefixes are checked against the lang
            // files. Keys from elsewhere are skipped.
            for (String key : keys) {
                if (key.startsWith("pill_tier.teldavo_cultivation.")
                        || key.startsWith("tooltip.teldavo_cultivation.")) {
                    assertLocaleKey(helper, traditional, simplified, english, key);
                }
            }
            audited++;
        }
        helper.m_246336_(audited == FAMILIES.size()
                        * PillTier.values().length,
                "Tooltip/lang gate must inspect all 35 P1 pills");
        helper.m_177412_();
    }

    /**
     * FakePlayerFactory can return the same player for the same profile, so every call resets the
     * player before the test uses it. The player is then tagged as a fixture for quarantine.
     */
    private static ServerPlayer freshPlayer(GameTestHelper helper, UUID id,
                                            String name) {
        ServerPlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(id, name));
        if (player.m_213877_()) player.revive();
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_150110_().f_35937_ = false;
        player.m_20331_(true);
        GameTestEntityIsolationHooks.markFixture(helper, player,
                FIXTURE_TAG);
        CultivationData data = cultivationData(player);
        // Loading the NBT of a brand-new CultivationData resets every serialized field at once.
        // The setters that follow pin the mortal starting point. The equipment bonus is set
        // separately because it is not stored in that NBT.
        data.deserializeNBT(new CultivationData().serializeNBT());
        data.setRealm(Realm.MORTAL);
        data.setSubStage(SubStage.EARLY);
        data.setSpiritRoot(SpiritRoot.NONE);
        data.setPhysique(Physique.MORTAL_BODY);
        data.setEquipmentZhenyuanBonus(0);
        return player;
    }

    /**
     * Throws at once if the player has no cultivation capability, so tests never run on missing
     * data.
     */
    private static CultivationData cultivationData(ServerPlayer player) {
        return CultivationCapability.get(player).orElseThrow();
    }

    /**
     * Builds a fresh stack of count items and passes it straight into the item's finish-use path,
     * then returns whatever stack that path gives back. A count above one lets a capped dose show
     * that the stack was left unchanged.
     */
    private static ItemStack consume(ServerPlayer player, Item item,
                                     int count) {
        ItemStack stack = new ItemStack(item, count);
        return item.m_5922_(stack, player.m_9236_(), player);
    }

    /**
     * The token stack is put in the main hand first, because the use call is only given the hand
     * and the player.
     */
    private static void useRealmToken(ServerPlayer player, Realm realm) {
        // Uses the registered token item's own use path from the main hand.
        Item token = ModItems.REALM_TOKENS.get(realm).get();
        player.m_21008_(InteractionHand.MAIN_HAND,
                new ItemStack(token));
        token.m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
    }

    /**
     * Builds a separate data object with the same spirit root and physique, at the EARLY sub-stage
     * of the given realm, synced to that realm's Zhenyuan baseline. It has no pill ledgers, so its
     * values are the pill-free reference.
     */
    private static CultivationData cleanRealmBaseline(CultivationData source,
                                                      Realm realm) {
        CultivationData clean = new CultivationData();
        clean.setSpiritRoot(source.getSpiritRoot());
        clean.setPhysique(source.getPhysique());
        clean.setRealm(realm);
        clean.setSubStage(SubStage.EARLY);
        clean.syncZhenyuanToRealmBaseline(realm, SubStage.EARLY);
        return clean;
    }

    /**
     * The index mapping must follow the first five entries of FAMILIES. An index outside 0..4
     * throws.
     */
    private static int pillLedger(CultivationData data, int family) {
        return switch (family) {
            case 0 -> data.getPillAttrConstitution();
            case 1 -> data.getPillAttrPhysique();
            case 2 -> data.getPillAttrAgility();
            case 3 -> data.getPillAttrSpellPower();
            case 4 -> data.getPillAttrQiSea();
            default -> throw new IllegalArgumentException(
                    "Unknown attribute family " + family);
        };
    }

    /**
     * Spawns a TRUE_IMMORTAL NPC at a position relative to the test structure, with automatic
     * combat targeting turned off, and tags it as a fixture.
     */
    private static WanderingCultivatorEntity basicNpc(GameTestHelper helper,
                                                      BlockPos relativePos) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR
                .get().m_20615_(level);
        helper.m_246336_(npc != null,
                "P1 NPC fixture must be constructible");
        // Fails the check first and then throws, so a failed construction stops the test with its
        // message.
        if (npc == null) {
            throw new IllegalStateException("Missing P1 NPC fixture");
        }
        npc.makeEphemeralForGameTest();
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        npc.m_21557_(true);
        // The relative position is turned into world coordinates, and 0.5 is added on x and z to
        // centre the NPC on the block.
        BlockPos pos = helper.m_177449_(relativePos);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(),
                pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(npc),
                "P1 NPC fixture must enter the level");
        GameTestEntityIsolationHooks.markFixture(helper, npc,
                FIXTURE_TAG);
        return npc;
    }

    /**
     * Unlike basicNpc, this NPC goes through natural-spawn finalization, so its normal inventory
     * stocking runs. The realm is forced through the spawn data under the key forcedRealmId.
     */
    private static WanderingCultivatorEntity finalizedNaturalNpc(
            GameTestHelper helper, Realm realm, BlockPos relativePos) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR
                .get().m_20615_(level);
        helper.m_246336_(npc != null,
                "Natural P1 NPC fixture must be constructible");
        if (npc == null) {
            throw new IllegalStateException("Missing natural P1 NPC fixture");
        }
        // The NPC is placed before finalization, because the difficulty passed to finalization is
        // read at this position.
        BlockPos pos = helper.m_177449_(relativePos);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(),
                pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Finalize as a natural spawn with the realm forced through spawn data.
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRealmId", realm.id());
        DifficultyInstance difficulty =
                level.m_6436_(pos);
        npc.m_6518_(level, difficulty,
                MobSpawnType.NATURAL, null, forced);
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        helper.m_246336_(level.m_7967_(npc),
                "Natural P1 NPC fixture must enter the level for " + realm.id());
        GameTestEntityIsolationHooks.markFixture(helper, npc,
                FIXTURE_TAG);
        return npc;
    }

    /**
     * Adds up the counts of every matching stack across all inventory slots, so split stacks of
     * one item are counted together. An absent item gives zero.
     */
    private static int countInventory(WanderingCultivatorEntity npc,
                                      Item item) {
        int count = 0;
        for (int slot = 0; slot < npc.m_35311_().m_6643_(); slot++) {
            ItemStack stack = npc.m_35311_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Pills are listed tier by tier, in FAMILIES order within each tier. The returned list is an
     * unmodifiable copy.
     */
    private static List<Item> allP1Pills() {
        List<Item> result = new ArrayList<>(35);
        for (PillTier tier : PillTier.values()) {
            result.addAll(p1PillsForTier(tier));
        }
        return List.copyOf(result);
    }

    /**
     * The result has one pill per family, in FAMILIES order. Positional checks elsewhere depend on
     * that order.
     */
    private static List<Item> p1PillsForTier(PillTier tier) {
        return FAMILIES.stream()
                .map(family -> pillForFamily(family, tier))
                .toList();
    }

    /**
     * Each inner switch covers every tier. A family string outside FAMILIES throws
     * IllegalArgumentException.
     */
    private static Item pillForFamily(String family, PillTier tier) {
        return switch (family) {
            case "body_forging" -> switch (tier) {
                case LOW -> ModItems.PILL_BODY_FORGING_LOW.get();
                case MID -> ModItems.PILL_BODY_FORGING_MID.get();
                case HIGH -> ModItems.PILL_BODY_FORGING_HIGH.get();
                case SUPREME -> ModItems.PILL_BODY_FORGING_SUPREME.get();
                case IMMORTAL -> ModItems.PILL_BODY_FORGING_IMMORTAL.get();
            };
            case "sinew" -> switch (tier) {
                case LOW -> ModItems.PILL_SINEW_LOW.get();
                case MID -> ModItems.PILL_SINEW_MID.get();
                case HIGH -> ModItems.PILL_SINEW_HIGH.get();
                case SUPREME -> ModItems.PILL_SINEW_SUPREME.get();
                case IMMORTAL -> ModItems.PILL_SINEW_IMMORTAL.get();
            };
            case "lightness" -> switch (tier) {
                case LOW -> ModItems.PILL_LIGHTNESS_LOW.get();
                case MID -> ModItems.PILL_LIGHTNESS_MID.get();
                case HIGH -> ModItems.PILL_LIGHTNESS_HIGH.get();
                case SUPREME -> ModItems.PILL_LIGHTNESS_SUPREME.get();
                case IMMORTAL -> ModItems.PILL_LIGHTNESS_IMMORTAL.get();
            };
            case "spell_nurture" -> switch (tier) {
                case LOW -> ModItems.PILL_SPELL_NURTURE_LOW.get();
                case MID -> ModItems.PILL_SPELL_NURTURE_MID.get();
                case HIGH -> ModItems.PILL_SPELL_NURTURE_HIGH.get();
                case SUPREME -> ModItems.PILL_SPELL_NURTURE_SUPREME.get();
                case IMMORTAL -> ModItems.PILL_SPELL_NURTURE_IMMORTAL.get();
            };
            case "sea_expansion" -> switch (tier) {
                case LOW -> ModItems.PILL_SEA_EXPANSION_LOW.get();
                case MID -> ModItems.PILL_SEA_EXPANSION_MID.get();
                case HIGH -> ModItems.PILL_SEA_EXPANSION_HIGH.get();
                case SUPREME -> ModItems.PILL_SEA_EXPANSION_SUPREME.get();
                case IMMORTAL ->
                        ModItems.PILL_SEA_EXPANSION_IMMORTAL.get();
            };
            case "zhenyuan" -> switch (tier) {
                case LOW -> ModItems.PILL_ZHENYUAN_LOW.get();
                case MID -> ModItems.PILL_ZHENYUAN_MID.get();
                case HIGH -> ModItems.PILL_ZHENYUAN_HIGH.get();
                case SUPREME -> ModItems.PILL_ZHENYUAN_SUPREME.get();
                case IMMORTAL -> ModItems.PILL_ZHENYUAN_IMMORTAL.get();
            };
            case "qi_spring" -> switch (tier) {
                case LOW -> ModItems.PILL_QI_SPRING_LOW.get();
                case MID -> ModItems.PILL_QI_SPRING_MID.get();
                case HIGH -> ModItems.PILL_QI_SPRING_HIGH.get();
                case SUPREME -> ModItems.PILL_QI_SPRING_SUPREME.get();
                case IMMORTAL -> ModItems.PILL_QI_SPRING_IMMORTAL.get();
            };
            default -> throw new IllegalArgumentException(
                    "Unknown P1 pill family " + family);
        };
    }

    /**
     * Reads a lang file from the classpath as UTF-8. It returns null if the resource is missing or
     * fails to parse, and callers check for that null.
     */
    private static JsonObject locale(String locale) {
        String resource = "assets/teldavo_cultivation/lang/" + locale
                + ".json";
        try (InputStream stream = PillBatchP1GameTests.class
                .getClassLoader().getResourceAsStream(resource)) {
            if (stream == null) return null;
            return JsonParser.parseReader(new InputStreamReader(stream,
                            StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * One check covers all three locales, so the message does not say which locale lacks the key.
     */
    private static void assertLocaleKey(GameTestHelper helper,
                                        JsonObject traditional,
                                        JsonObject simplified,
                                        JsonObject english, String key) {
        helper.m_246336_(traditional.has(key) && simplified.has(key)
                        && english.has(key),
                "Missing three-locale P1 key " + key);
    }

    /**
     * Walks the component tree depth first. A translatable component adds its key, and any
     * arguments that are components are walked too. Siblings are always walked, even when a
     * component is not translatable. The set keeps insertion order and drops duplicates.
     */
    private static void collectTranslationKeys(Component component,
                                               Set<String> keys) {
        if (component == null) return;
        if (component.m_214077_()
                instanceof TranslatableContents translated) {
            keys.add(translated.m_237508_());
            for (Object argument : translated.m_237523_()) {
                if (argument instanceof Component nested) {
                    collectTranslationKeys(nested, keys);
                }
            }
        }
        for (Component sibling : component.m_7360_()) {
            collectTranslationKeys(sibling, keys);
        }
    }
}
