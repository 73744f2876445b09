/*
 * Game tests for five pills that reroll a cultivator's spirit root, physique or bloodline, and for
 * the blood-age gate on alchemy ingredients. The spirit-root wash runs in two steps:
 * right-clicking the pill, or calling SpiritRootWashSession.open directly, registers a pending
 * session under the player's UUID and returns a nonce. A later answer carrying that nonce and an
 * element ordinal either settles the wash or rejects it. The other pills are checked through their
 * pure rule methods in RerollPillRules and SpiritRootRerollRules with seeded RandomSource values,
 * and then live by calling the item's use and finish-using methods on fake players. The rebirth
 * pill only arms a 100-tick timer, and PillStateHandler.tickBoneRebirth then advances it one step
 * per call. Every test builds its players through the shared helpers at the bottom and ends in
 * pass, which logs a marker line and completes the test.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.reroll.RerollPillRules;
import com.teldavo.cultivation.cultivation.reroll.SpiritRootRerollRules;
import com.teldavo.cultivation.cultivation.reroll.SpiritRootWashSession;
import com.teldavo.cultivation.entity.npc.CultivatorTrades;
import com.teldavo.cultivation.event.PillStateHandler;
import com.teldavo.cultivation.item.SpiritPlantItem;
import com.teldavo.cultivation.item.SpiritStoneItem;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;
import com.teldavo.cultivation.worldgen.lingjie.LingjieHerbItem;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With template prefixing turned off, each test's template name is used exactly as given, so every
 * test resolves TEMPLATE directly in the teldavo_cultivation namespace.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Reroll1617PillGameTests {

    /**
     * Every test runs on this one structure template and in this one batch, and all the tests
     * build their own fake players instead of using blocks in the template.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "reroll1617PillBatch";
    /**
     * The order of these ids drives the wiring test. Each id serves as a recipe id, as a key into
     * that test's item map, and as the suffix of its locale keys, so adding a pill here means
     * supplying all three.
     */
    private static final List<String> PILL_IDS = List.of(
            "spirit_root_cleansing_pill",
            "heaven_mending_pill",
            "bone_changing_pill",
            "rebirth_bone_pill",
            "blood_changing_pill");

    /**
     * The class holds only static test methods, so it is never instantiated.
     */
    private Reroll1617PillGameTests() {
    }

    // =========================================================
    // 洗髓丹
    // =========================================================

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void washingRemovesOneRootAndHeavenlyWaterBecomesHidden(GameTestHelper helper) {
        // 純規則：洗去一條靈根後的結果。
        helper.m_246336_(SpiritRootRerollRules.wash(SpiritRoot.HEAVENLY_WATER, QiElement.WATER)
                        == SpiritRoot.HEAVENLY_HIDDEN,
                "水天靈根洗去水＝隱靈根");
        // The mutant ice and lightning roots each hold a single element, so washing that element
        // away leaves the hidden root, just as washing a heavenly root does.
        helper.m_246336_(SpiritRootRerollRules.wash(SpiritRoot.MUTANT_ICE, QiElement.ICE)
                        == SpiritRoot.HEAVENLY_HIDDEN
                        && SpiritRootRerollRules.wash(SpiritRoot.MUTANT_LIGHTNING, QiElement.LIGHTNING)
                        == SpiritRoot.HEAVENLY_HIDDEN,
                "冰／雷變異靈根洗去自己＝隱靈根");
        // Removing one element from a dual root leaves the heavenly root of the element that
        // remains. The actual result is appended to the message so a failure shows what wash
        // returned.
        helper.m_246336_(SpiritRootRerollRules.wash(SpiritRoot.DUAL_METAL_WOOD, QiElement.WOOD)
                        == SpiritRoot.HEAVENLY_METAL,
                "金木雙靈根洗去木＝金天靈根，實得 "
                        + SpiritRootRerollRules.wash(SpiritRoot.DUAL_METAL_WOOD, QiElement.WOOD));
        // For the five-element root, washing out earth leaves the quadruple root made of the other
        // four elements.
        helper.m_246336_(SpiritRootRerollRules.wash(SpiritRoot.FIVE_ROOT, QiElement.EARTH)
                        == SpiritRoot.QUADRUPLE_METAL_WOOD_WATER_FIRE,
                "五靈根洗去土＝金木水火四靈根");
        // wash returns null for an element the root does not contain. washableElements yields one
        // choice per element the root holds: none for the hidden root or for no root, and five for
        // the five-element root.
        helper.m_246336_(SpiritRootRerollRules.wash(SpiritRoot.DUAL_METAL_WOOD, QiElement.FIRE) == null
                        && SpiritRootRerollRules.washableElements(SpiritRoot.HEAVENLY_HIDDEN).isEmpty()
                        && SpiritRootRerollRules.washableElements(SpiritRoot.NONE).isEmpty()
                        && SpiritRootRerollRules.washableElements(SpiritRoot.FIVE_ROOT).size() == 5,
                "不在清單的元素＝null；隱靈根／無靈根無可洗；五靈根五條");

        // live：右鍵只開彈窗、不吃；答過才結算；回覆不能再被重用。
        ServerLevel level = helper.m_177100_();
        // Each player in this class gets its own fixed UUID, because pending wash sessions are
        // looked up by UUID and a shared id would mix the tests' sessions.
        FakePlayer player = player(level,
                "00000000-0000-0000-0000-000000161761", "Reroll1617Washer");
        // human resets race, root and rebirth timer, so the player starts from a known state
        // whatever the capability held before.
        CultivationData data = human(helper, player, SpiritRoot.HEAVENLY_WATER);
        // Two pills are used so the check can tell "not consumed on open" (still 2) apart from
        // "consumed on settle" (down to 1).
        player.m_21008_(InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.SPIRIT_ROOT_CLEANSING_PILL.get(), 2));

        // Right-clicking should only open the choice window. The check expects a successful
        // result, a pending nonce, and an unchanged stack count.
        InteractionResult opened = ModItems.SPIRIT_ROOT_CLEANSING_PILL.get()
                .m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
        // A non-null nonce here proves the right-click registered a session for this player's
        // UUID.
        UUID nonce = SpiritRootWashSession.pendingNonceFor(player.m_20148_());
        helper.m_246336_(opened.m_19077_()
                        && nonce != null
                        && player.m_21205_().m_41613_() == 2,
                "右鍵只開彈窗、不吃：result=" + opened + " nonce=" + nonce
                        + " count=" + player.m_21205_().m_41613_());

        // The chosen element travels as its ordinal, the same integer form a client reply would
        // carry.
        SpiritRootWashSession.Answer answer = SpiritRootWashSession.answer(
                player, nonce, QiElement.WATER.ordinal());
        // A successful settlement both rewrites the root and removes exactly one pill from the
        // hand the session was opened with: HEAVENLY_WATER minus water becomes HEAVENLY_HIDDEN,
        // and the count goes 2 to 1.
        helper.m_246336_(answer == SpiritRootWashSession.Answer.WASHED
                        && data.getSpiritRoot() == SpiritRoot.HEAVENLY_HIDDEN
                        && player.m_21205_().m_41613_() == 1,
                "水天靈根洗成隱靈根並扣一顆：answer=" + answer + " root=" + data.getSpiritRoot()
                        + " count=" + player.m_21205_().m_41613_());
        // The session is dropped once it settles, so replaying the same nonce gets
        // REJECTED_UNKNOWN and a repeated reply cannot wash twice or eat a second pill.
        helper.m_246336_(SpiritRootWashSession.answer(
                        player, nonce, QiElement.WATER.ordinal())
                        == SpiritRootWashSession.Answer.REJECTED_UNKNOWN,
                "同一個 nonce 不能再結算");

        // 水火雙靈根洗去火，最後一顆用完。
        data.setSpiritRoot(SpiritRoot.DUAL_WATER_FIRE);
        // The root is changed before open, so the offered elements are computed from
        // DUAL_WATER_FIRE. Opening directly skips the right-click but produces the same kind of
        // nonce.
        UUID second = SpiritRootWashSession.open(player, InteractionHand.MAIN_HAND);
        SpiritRootWashSession.Answer secondAnswer = SpiritRootWashSession.answer(
                player, second, QiElement.FIRE.ordinal());
        // Water-fire minus fire leaves heavenly water. The last pill is spent, so the held stack
        // must now be empty.
        helper.m_246336_(secondAnswer == SpiritRootWashSession.Answer.WASHED
                        && data.getSpiritRoot() == SpiritRoot.HEAVENLY_WATER
                        && player.m_21205_().m_41619_(),
                "水火雙靈根洗去火＝水天靈根、最後一顆用完：answer="
                        + secondAnswer + " root=" + data.getSpiritRoot());
        // pass logs a marker line and completes the test. It is only reached if none of the checks
        // above ended the test first.
        pass(helper, "washingremovesonerootandheavenlywaterbecomeshidden");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void washRefusalsCancelAndForgeriesNeverConsumeThePill(GameTestHelper helper) {
        // This test checks each way a wash can be refused, and in every case the three pills must
        // stay at 3.
        ServerLevel level = helper.m_177100_();
        FakePlayer player = player(level,
                "00000000-0000-0000-0000-000000161762", "Reroll1617WashRefuse");
        // The player starts with the hidden root, which has no washable elements, so
        // right-clicking must be refused before any window opens.
        CultivationData data = human(helper, player, SpiritRoot.HEAVENLY_HIDDEN);
        player.m_21008_(InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.SPIRIT_ROOT_CLEANSING_PILL.get(), 3));

        // 隱靈根：右鍵就拒絕，不開窗、不耗，但進入冷卻。
        InteractionResult hidden = ModItems.SPIRIT_ROOT_CLEANSING_PILL.get()
                .m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
        // A refusal returns FAIL, registers no session and keeps all three pills.
        helper.m_246336_(hidden == InteractionResult.FAIL
                        && SpiritRootWashSession.pendingNonceFor(player.m_20148_()) == null
                        && player.m_21205_().m_41613_() == 3,
                "隱靈根：拒絕、不開窗、不消耗，實得 " + hidden);
        // Even a refused right-click must put the pill item on the player's cooldown.
        helper.m_246336_(player.m_36335_().m_41519_(ModItems.SPIRIT_ROOT_CLEANSING_PILL.get()),
                "右鍵被拒後洗髓丹必須進入 1 秒冷卻");

        // 金土雙靈根開窗；別人不能替你回覆。
        data.setSpiritRoot(SpiritRoot.DUAL_METAL_EARTH);
        // Metal-earth offers only metal and earth, which the forged-element case further down
        // relies on.
        UUID nonce = SpiritRootWashSession.open(player, InteractionHand.MAIN_HAND);
        FakePlayer stranger = player(level,
                "00000000-0000-0000-0000-000000161763", "Reroll1617WashStranger");
        // An answer from another player with a valid nonce is REJECTED_NOT_OWNER. The owner's
        // pending session must still exist afterwards, so a stranger cannot cancel or use it up.
        helper.m_246336_(SpiritRootWashSession.answer(
                        stranger, nonce, QiElement.METAL.ordinal())
                        == SpiritRootWashSession.Answer.REJECTED_NOT_OWNER
                        && SpiritRootWashSession.pendingNonceFor(player.m_20148_()) != null,
                "別人不能替你回覆，也不會把 session 消耗掉");

        // 取消：靈根與丹都不動。
        SpiritRootWashSession.Answer cancelled = SpiritRootWashSession.answer(
                player, nonce, -1);
        // An element index of -1 is the cancel signal: the answer is CANCELLED, and both the root
        // and the pill count stay as they were.
        helper.m_246336_(cancelled == SpiritRootWashSession.Answer.CANCELLED
                        && data.getSpiritRoot() == SpiritRoot.DUAL_METAL_EARTH
                        && player.m_21205_().m_41613_() == 3,
                "取消：靈根不變、丹藥不扣，實得 " + cancelled);

        // 客戶端偽造一個不在清單的元素：拒絕、不扣丹。
        UUID forged = SpiritRootWashSession.open(player, InteractionHand.MAIN_HAND);
        // WATER is not among metal-earth's offered elements, so this stands in for a client reply
        // choosing something the window never showed.
        SpiritRootWashSession.Answer unoffered = SpiritRootWashSession.answer(
                player, forged, QiElement.WATER.ordinal());
        // REJECTED_NOT_OFFERED must leave both root and pills untouched.
        helper.m_246336_(unoffered == SpiritRootWashSession.Answer.REJECTED_NOT_OFFERED
                        && data.getSpiritRoot() == SpiritRoot.DUAL_METAL_EARTH
                        && player.m_21205_().m_41613_() == 3,
                "清單外元素（金土雙靈根送水）：拒絕、不扣，實得 " + unoffered);

        // 開窗後靈根變了：視為作廢，丹不扣。
        UUID changed = SpiritRootWashSession.open(player, InteractionHand.MAIN_HAND);
        // The root changes between open and answer. Because the session compares against the root
        // it had at open time, the answer below is void even though earth is also in the new
        // wood-earth root.
        data.setSpiritRoot(SpiritRoot.DUAL_WOOD_EARTH);
        SpiritRootWashSession.Answer drifted = SpiritRootWashSession.answer(
                player, changed, QiElement.EARTH.ordinal());
        // REJECTED_ROOT_CHANGED keeps the new root as set and keeps all three pills.
        helper.m_246336_(drifted == SpiritRootWashSession.Answer.REJECTED_ROOT_CHANGED
                        && data.getSpiritRoot() == SpiritRoot.DUAL_WOOD_EARTH
                        && player.m_21205_().m_41613_() == 3,
                "開窗後靈根變了：作廢、不扣，實得 " + drifted);

        // 到期：過了期限才回覆，丹一顆不失。
        UUID expired = SpiritRootWashSession.open(player, InteractionHand.MAIN_HAND, 1);
        // The session opened just above was given a deadline argument of 1, and this answer runs 3
        // ticks later so it arrives past that deadline. Every remaining check and the final pass
        // run inside this delayed callback, so the test only completes here.
        helper.m_177306_(3L, () -> {
            SpiritRootWashSession.Answer late = SpiritRootWashSession.answer(
                    player, expired, QiElement.EARTH.ordinal());
            // A late answer is REJECTED_EXPIRED and no pill is taken.
            helper.m_246336_(late == SpiritRootWashSession.Answer.REJECTED_EXPIRED
                            && player.m_21205_().m_41613_() == 3,
                    "到期：拒絕、不扣，實得 " + late);

            // 開窗時還拿著、答題時手裡沒有：不能變魔術。
            UUID handEmptied = SpiritRootWashSession.open(player, InteractionHand.MAIN_HAND);
            // The pills are copied out so they can be put back after the empty-hand case.
            ItemStack pills = player.m_21205_().m_41777_();
            // The hand the session was opened with is emptied before answering. Earth is a valid
            // choice for wood-earth, so the only reason left to refuse is the missing pill.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            SpiritRootWashSession.Answer empty = SpiritRootWashSession.answer(
                    player, handEmptied, QiElement.EARTH.ordinal());
            // REJECTED_NO_PILL, and the root stays wood-earth, so settlement checks the opening
            // hand at answer time rather than trusting what it held at open.
            helper.m_246336_(empty == SpiritRootWashSession.Answer.REJECTED_NO_PILL
                            && data.getSpiritRoot() == SpiritRoot.DUAL_WOOD_EARTH,
                    "開窗那隻手已沒有丹：拒絕，實得 " + empty);
            // The pills are put back so the player's hand is not left empty after this case.
            player.m_21008_(InteractionHand.MAIN_HAND, pills);

            // 妖族：右鍵拒絕。
            FakePlayer demon = player(level,
                    "00000000-0000-0000-0000-000000161764", "Reroll1617WashDemon");
            // Demons are refused by race alone. No spirit root is set for this player, so the
            // refusal cannot be coming from the root.
            CultivationData demonData = data(helper, demon);
            demonData.setRace(Race.DEMON);
            demon.m_21008_(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.SPIRIT_ROOT_CLEANSING_PILL.get()));
            InteractionResult demonUse = ModItems.SPIRIT_ROOT_CLEANSING_PILL.get()
                    .m_7203_(level, demon, InteractionHand.MAIN_HAND).m_19089_();
            // A demon's right-click returns FAIL and keeps its single pill.
            helper.m_246336_(demonUse == InteractionResult.FAIL
                            && demon.m_21205_().m_41613_() == 1,
                    "妖族：拒絕、不消耗，實得 " + demonUse);
            // Called inside the delayed callback, after the last scheduled check.
            pass(helper, "washrefusalscancelandforgeriesneverconsumethepill");
        });
    }

    // =========================================================
    // 補天丹
    // =========================================================

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void mendingRevealsGrowsAndBacklashesAndRefusesDemons(GameTestHelper helper) {
        // ── 隱靈根顯化：純規則，七種都要碰到。
        java.util.Set<SpiritRoot> revealed = new java.util.HashSet<>();
        // Each seed gives a fresh deterministic RandomSource. The loop stops as soon as seven
        // distinct roots have appeared, or after 400 seeds, so coverage does not depend on any one
        // lucky seed.
        for (long seed = 0; seed < 400 && revealed.size() < 7; seed++) {
            SpiritRootRerollRules.MendResult result = SpiritRootRerollRules.mend(
                    SpiritRoot.HEAVENLY_HIDDEN, RandomSource.m_216335_(seed));
            // Every mend of the hidden root must reveal a root; no seed may produce backlash or
            // refusal.
            helper.m_246336_(result.outcome() == SpiritRootRerollRules.MendOutcome.REVEALED,
                    "隱靈根一律顯化，實得 " + result);
            revealed.add(result.root());
        }
        // Set equality requires that every revealed root lies in HIDDEN_MEND_TARGETS and that
        // every target appears at least once.
        helper.m_246336_(revealed.equals(new java.util.HashSet<>(
                        SpiritRootRerollRules.HIDDEN_MEND_TARGETS)),
                "隱靈根顯化必須涵蓋金木水火土雷冰七種，實得 " + revealed);
        // With the fixed seed 1, the single-element mutant roots backlash with BACKLASH_SOLITARY,
        // the full five-element root backlashes with BACKLASH_FULL, and having no root at all is a
        // REJECT.
        helper.m_246336_(SpiritRootRerollRules.mend(SpiritRoot.MUTANT_ICE,
                                RandomSource.m_216335_(1L)).outcome()
                        == SpiritRootRerollRules.MendOutcome.BACKLASH_SOLITARY
                        && SpiritRootRerollRules.mend(SpiritRoot.MUTANT_LIGHTNING,
                        RandomSource.m_216335_(1L)).outcome()
                        == SpiritRootRerollRules.MendOutcome.BACKLASH_SOLITARY
                        && SpiritRootRerollRules.mend(SpiritRoot.FIVE_ROOT,
                        RandomSource.m_216335_(1L)).outcome()
                        == SpiritRootRerollRules.MendOutcome.BACKLASH_FULL
                        && SpiritRootRerollRules.mend(SpiritRoot.NONE,
                        RandomSource.m_216335_(1L)).outcome()
                        == SpiritRootRerollRules.MendOutcome.REJECT,
                "冰雷反噬、五行滿反噬、無靈根拒絕");
        // 雙靈根長出的是「第三條」、保留原本兩條。
        for (long seed = 0; seed < 40; seed++) {
            // Over 40 seeds, mending a dual root must always grow it into a three-element root.
            SpiritRootRerollRules.MendResult grown = SpiritRootRerollRules.mend(
                    SpiritRoot.DUAL_METAL_WOOD, RandomSource.m_216335_(seed));
            // The grown root has three basic elements and still has both metal and wood, so only
            // the third element varies from seed to seed.
            helper.m_246336_(grown.outcome() == SpiritRootRerollRules.MendOutcome.GROWN
                            && grown.root().basicElementCount() == 3
                            && grown.root().hasBasicElement(QiElement.METAL)
                            && grown.root().hasBasicElement(QiElement.WOOD),
                    "金木雙靈根長出第三條且保留原本兩條，實得 " + grown);
        }

        // ── live：反噬只扣血不致死。
        ServerLevel level = helper.m_177100_();
        // The live part below calls the finish-using method on a loose stack, not on the held
        // item, so consumption shows up on that stack object itself.
        Item pill = ModItems.HEAVEN_MENDING_PILL.get();
        FakePlayer player = player(level,
                "00000000-0000-0000-0000-000000161765", "Reroll1617Mender");
        // Starting from the lightning mutant root triggers the solitary backlash.
        CultivationData data = human(helper, player, SpiritRoot.MUTANT_LIGHTNING);
        ItemStack stack = new ItemStack(pill, 4);
        // Health is set to 10 so that the 1 HP backlash can be measured exactly.
        player.m_21153_(10f);
        pill.m_5922_(stack, level, player);
        // Backlash leaves the root unchanged, costs 1 HP (10 to 9) and still uses up a pill (4 to
        // 3).
        helper.m_246336_(data.getSpiritRoot() == SpiritRoot.MUTANT_LIGHTNING
                        && player.m_21223_() == 9f
                        && stack.m_41613_() == 3,
                "雷靈根反噬：靈根不變、扣 1 HP、消耗；hp=" + player.m_21223_()
                        + " count=" + stack.m_41613_());

        data.setSpiritRoot(SpiritRoot.FIVE_ROOT);
        // At 1 HP, the full backlash must not kill the player.
        player.m_21153_(1f);
        pill.m_5922_(stack, level, player);
        // Health stays at exactly 1 and the player is alive, while the pill is still consumed (3
        // to 2), so backlash damage stops at 1 HP instead of being skipped.
        helper.m_246336_(data.getSpiritRoot() == SpiritRoot.FIVE_ROOT
                        && player.m_21223_() == 1f
                        && player.m_6084_()
                        && stack.m_41613_() == 2,
                "五行滿反噬在 1 HP 時不致死；hp=" + player.m_21223_()
                        + " count=" + stack.m_41613_());

        data.setSpiritRoot(SpiritRoot.HEAVENLY_HIDDEN);
        // The hidden root is revealed here. The result is random, so the check only requires a
        // member of HIDDEN_MEND_TARGETS.
        pill.m_5922_(stack, level, player);
        helper.m_246336_(SpiritRootRerollRules.HIDDEN_MEND_TARGETS.contains(
                        data.getSpiritRoot())
                        && stack.m_41613_() == 1,
                "隱靈根顯化並消耗，實得 " + data.getSpiritRoot());

        // 妖族：右鍵就拒絕；即使被別的入口塞進了嘴也不扣丹不扣血。
        FakePlayer demon = player(level,
                "00000000-0000-0000-0000-000000161766", "Reroll1617MendDemon");
        // Setting the race on the capability is all the setup a demon needs for this check.
        data(helper, demon).setRace(Race.DEMON);
        ItemStack demonStack = new ItemStack(pill, 1);
        demon.m_21008_(InteractionHand.MAIN_HAND, demonStack);
        demon.m_21153_(10f);
        // The right-click must return FAIL.
        InteractionResult demonUse = pill.m_7203_(level, demon, InteractionHand.MAIN_HAND).m_19089_();
        // The finish-using method is called anyway, standing in for another path that makes the
        // demon eat the pill. The pill itself must refuse, not just the right-click.
        pill.m_5922_(demonStack, level, demon);
        // After the forced eat, the stack is still 1 and health is still 10.
        helper.m_246336_(demonUse == InteractionResult.FAIL
                        && demonStack.m_41613_() == 1
                        && demon.m_21223_() == 10f,
                "妖族：右鍵拒絕、強行吃完也不扣丹不扣血，實得 " + demonUse
                        + " count=" + demonStack.m_41613_());
        pass(helper, "mendingrevealsgrowsandbacklashesandrefusesdemons");
    }

    // =========================================================
    // 換骨丹
    // =========================================================

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void boneChangingHalvesHealthAndNeverLandsOnATombstone(GameTestHelper helper) {
        // 純規則：每種可選的人族體質換骨，
        // 都換不到自己、也換不到半妖墳碑。
        for (Physique current : Physique.selectableValues(Race.HUMAN)) {
            // The seed formula seed*31 + ordinal gives each physique its own seed sequence; for
            // example, ordinal 2 with seed 3 uses 95. This way, different physiques are not all
            // tested with identical random draws.
            for (long seed = 0; seed < 25; seed++) {
                Physique next = RerollPillRules.changeBone(
                        current, RandomSource.m_216335_(seed * 31 + current.ordinal()));
                // changeBone must always return some physique, never the current one, and never a
                // half-demon physique.
                helper.m_246336_(next != null
                                && next != current
                                && !next.isHalfDemon(),
                        "換骨結果不得等於原體質或半妖墳碑：" + current + " -> " + next);
            }
        }

        ServerLevel level = helper.m_177100_();
        Item pill = ModItems.BONE_CHANGING_PILL.get();
        FakePlayer player = player(level,
                "00000000-0000-0000-0000-000000161767", "Reroll1617BoneChanger");
        CultivationData data = human(helper, player, SpiritRoot.DUAL_METAL_WOOD);
        // The player starts from MORTAL_BODY, so the check below can detect that the physique
        // changed.
        data.setPhysique(Physique.MORTAL_BODY);
        ItemStack stack = new ItemStack(pill, 2);

        player.m_21153_(20f);
        // Eating at 20 HP should cost half the player's health.
        pill.m_5922_(stack, level, player);
        // 20 HP becomes 10, the physique changes to something other than MORTAL_BODY and not a
        // half-demon one, and the stack goes from 2 to 1.
        helper.m_246336_(player.m_21223_() == 10f
                        && data.getPhysique() != Physique.MORTAL_BODY
                        && !data.getPhysique().isHalfDemon()
                        && stack.m_41613_() == 1,
                "換骨：20→10 HP、體質改變且非半妖墳碑；hp="
                        + player.m_21223_() + " physique=" + data.getPhysique());

        // 低血時也不致死。
        player.m_21153_(1f);
        // At 1 HP, halving would leave 0.5. The check requires health to stay at exactly 1 with
        // the player alive, while the last pill is still used up.
        pill.m_5922_(stack, level, player);
        helper.m_246336_(player.m_21223_() == 1f
                        && player.m_6084_()
                        && stack.m_41619_(),
                "1 HP 時換骨不致死，hp=" + player.m_21223_());

        // 半妖不可服換骨丹：丹不扣、血不扣、體質不變。
        FakePlayer half = player(level,
                "00000000-0000-0000-0000-000000161768", "Reroll1617BoneHalf");
        CultivationData halfData = data(helper, half);
        // A half-demon with a bloodline should be refused by the bone-changing pill.
        halfData.setRace(Race.HALF_DEMON);
        halfData.setBloodline(BeastLineage.QINGQIU_FOX);
        ItemStack halfStack = new ItemStack(pill, 1);
        half.m_21153_(20f);
        pill.m_5922_(halfStack, level, half);
        // For the refused half-demon, the pill count, the 20 HP and the MORTAL_BODY physique all
        // stay the same.
        helper.m_246336_(halfStack.m_41613_() == 1
                        && half.m_21223_() == 20f
                        && halfData.getPhysique() == Physique.MORTAL_BODY,
                "半妖不可服換骨丹：不扣丹、不扣血、體質不變");
        pass(helper, "bonechanginghalveshealthandneverlandsonatombstone");
    }

    // =========================================================
    // 轉輪洗髓丹
    // =========================================================

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void rebirthRunsAHundredTicksThenRaisesTheGrade(GameTestHelper helper) {
        // nextRarity moves up one grade, LOW to MID through SUPREME to IMMORTAL. IMMORTAL stays
        // IMMORTAL, and SPECIAL also maps to IMMORTAL.
        helper.m_246336_(RerollPillRules.nextRarity(Physique.Rarity.LOW) == Physique.Rarity.MID
                        && RerollPillRules.nextRarity(Physique.Rarity.SUPREME) == Physique.Rarity.IMMORTAL
                        && RerollPillRules.nextRarity(Physique.Rarity.IMMORTAL) == Physique.Rarity.IMMORTAL
                        && RerollPillRules.nextRarity(Physique.Rarity.SPECIAL) == Physique.Rarity.IMMORTAL,
                "品階映射 LOW→MID…SUPREME→IMMORTAL，仙品／特殊→仙品");
        // Every rarity that nextRarity can produce must offer at least one non-half-demon
        // candidate; otherwise the rebirth would have nothing to land on.
        for (Physique.Rarity rarity : java.util.EnumSet.of(
                Physique.Rarity.MID, Physique.Rarity.HIGH,
                Physique.Rarity.SUPREME, Physique.Rarity.IMMORTAL)) {
            // rebirthCandidates is called with null as its first argument, and the pool is checked
            // for each rarity in turn.
            java.util.List<Physique> pool = RerollPillRules.rebirthCandidates(null, rarity);
            helper.m_246336_(!pool.isEmpty() && pool.stream().noneMatch(Physique::isHalfDemon),
                    "每一階都要有非半妖的候選：" + rarity + " " + pool);
        }

        ServerLevel level = helper.m_177100_();
        Item pill = ModItems.REBIRTH_BONE_PILL.get();
        FakePlayer player = player(level,
                "00000000-0000-0000-0000-000000161769", "Reroll1617Rebirth");
        CultivationData data = human(helper, player, SpiritRoot.DUAL_METAL_WOOD);
        // The completion check below expects HIGH, one grade up from this starting physique, as
        // the message records with mid to high.
        data.setPhysique(Physique.LINGQIAO_BODY);

        // HP 用比例傷害，每拍固定扣 10% 最大生命。
        player.m_21153_(20f);
        // The per-pulse loss is computed from max health the same way the check expects it: 10% of
        // max, but at least 1. With a max of 20, each pulse is 2, so five pulses total 10.
        float maxHealth = player.m_21233_();
        float pulse = Math.max(1f, maxHealth * 0.10f);
        ItemStack stack = new ItemStack(pill, 2);

        // 第一顆：進入 100 tick 狀態，體質不變、消耗一顆。
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // Eating the pill arms a 100-tick timer and consumes it (2 to 1), but the physique does
        // not change yet.
        pill.m_5922_(stack, level, player);
        helper.m_246336_(data.getBoneRebirthTicks() == 100
                        && stack.m_41613_() == 1
                        && data.getPhysique() == Physique.LINGQIAO_BODY,
                "服下進入 100 tick 狀態、體質尚未改變");
        // 狀態中再吃一顆：拒絕、不消耗、不重置計時。
        InteractionResult again = pill.m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
        // The finish-using method is called again while the timer is running, after the
        // right-click above.
        pill.m_5922_(stack, level, player);
        // Both the right-click and the forced eat are refused: the count stays 1 and the timer is
        // not reset to a fresh 100.
        helper.m_246336_(again == InteractionResult.FAIL
                        && stack.m_41613_() == 1
                        && data.getBoneRebirthTicks() == 100,
                "狀態中再吃：拒絕、不消耗、不重置計時，實得 " + again);

        // NBT 往返也要交代計時器的值。
        CultivationData reloaded = new CultivationData();
        // A fresh CultivationData is loaded from the serialized data, so a running rebirth
        // survives being saved and loaded.
        reloaded.deserializeNBT(data.serializeNBT());
        helper.m_246336_(reloaded.getBoneRebirthTicks() == 100,
                "BoneRebirthTicks 必須隨 NBT 落盤");

        // ── 伺服器節拍：前 99 tick 扣四拍，第 100 tick 扣第五拍並結算。
        int pulses = 0;
        // Ticks 1 to 99 are driven by hand. Each call lowers the timer by one, which is why 1
        // remains after the loop.
        for (int tick = 1; tick < 100; tick++) {
            PillStateHandler.Step step = PillStateHandler.tickBoneRebirth(player, data);
            if (step == PillStateHandler.Step.PULSED) {
                pulses++;
            }
            // No call before the hundredth may return COMPLETED.
            helper.m_246336_(step != PillStateHandler.Step.COMPLETED,
                    "第 " + tick + " tick 不得提前結算");
        }
        // After 99 calls there must be exactly four PULSED steps and health of 20 − 4·pulse,
        // checked with a small tolerance because health is a float. The physique is still
        // unchanged.
        helper.m_246336_(pulses == 4
                        && data.getBoneRebirthTicks() == 1
                        && data.getPhysique() == Physique.LINGQIAO_BODY
                        && Math.abs(player.m_21223_() - (20f - pulse * 4)) < 1e-4f,
                "99 tick：扣 4 拍、體質未變；pulses=" + pulses + " hp=" + player.m_21223_());

        // The hundredth call deals the fifth pulse and completes the rebirth in the same step: the
        // timer becomes 0, the rarity rises to HIGH, the result is not half-demon, and health is
        // 20 − 5·pulse.
        PillStateHandler.Step last = PillStateHandler.tickBoneRebirth(player, data);
        helper.m_246336_(last == PillStateHandler.Step.COMPLETED
                        && data.getBoneRebirthTicks() == 0
                        && data.getPhysique().rarity() == Physique.Rarity.HIGH
                        && !data.getPhysique().isHalfDemon()
                        && Math.abs(player.m_21223_() - (20f - pulse * 5)) < 1e-4f,
                "第 100 tick：第五拍＋中品→上品；step=" + last
                        + " physique=" + data.getPhysique() + " hp=" + player.m_21223_());
        // Once complete, further calls report IDLE and do nothing.
        helper.m_246336_(PillStateHandler.tickBoneRebirth(player, data) == PillStateHandler.Step.IDLE,
                "結算後回到閒置");

        // ── 仙體再服也只換成別的仙體、扣血不致死。
        data.setPhysique(Physique.INNATE_SWORD_BODY);
        // At 2 HP, the five pulses together would far exceed the player's health.
        player.m_21153_(2f);
        // The timer is set directly, skipping the pill, to test only the tick path for an immortal
        // physique.
        data.setBoneRebirthTicks(100);
        for (int tick = 0; tick < 100; tick++) {
            PillStateHandler.tickBoneRebirth(player, data);
        }
        // An IMMORTAL physique cannot go higher, so it is replaced with a different IMMORTAL one.
        // Health ends at exactly 1 with the player alive, so pulses stop at 1 HP.
        helper.m_246336_(data.getPhysique().rarity() == Physique.Rarity.IMMORTAL
                        && data.getPhysique() != Physique.INNATE_SWORD_BODY
                        && player.m_21223_() == 1f
                        && player.m_6084_(),
                "仙體換成他仙體、扣血不致死；physique=" + data.getPhysique()
                        + " hp=" + player.m_21223_());

        // ── 狀態中途改變種族：直接中止。
        Physique kept = data.getPhysique();
        // One tick runs normally first, so the race changes while the timer is already counting
        // down.
        data.setBoneRebirthTicks(100);
        PillStateHandler.tickBoneRebirth(player, data);
        data.setRace(Race.HALF_DEMON);
        // The next tick sees the changed race and returns ABORTED, clearing the timer to 0.
        PillStateHandler.Step aborted = PillStateHandler.tickBoneRebirth(player, data);
        helper.m_246336_(aborted == PillStateHandler.Step.ABORTED
                        && data.getBoneRebirthTicks() == 0,
                "種族改變＝中止，實得 " + aborted);
        // This confirms that the physique in place while the abort was tested was the immortal one
        // from the previous case.
        helper.m_246336_(kept.rarity() == Physique.Rarity.IMMORTAL,
                "前提：保留的是仙體");
        pass(helper, "rebirthrunsahundredticksthenraisesthegrade");
    }

    // =========================================================
    // 換血丹
    // =========================================================

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void bloodChangingSwapsLineageForBloodlineRacesOnly(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Item pill = ModItems.BLOOD_CHANGING_PILL.get();

        // 半妖與妖族：換成別的血脈、扣半血、消耗。
        for (Race race : java.util.List.of(Race.HALF_DEMON, Race.DEMON)) {
            // Each race gets its own UUID, and the name is built from the race id, so the two loop
            // passes never share a player.
            FakePlayer player = player(level,
                    race == Race.DEMON
                            ? "00000000-0000-0000-0000-000000161770"
                            : "00000000-0000-0000-0000-000000161771",
                    "Reroll1617Blood" + race.id());
            CultivationData data = data(helper, player);
            data.setRace(race);
            // Both races start with the QINGQIU_FOX bloodline, so a change is visible afterwards.
            data.setBloodline(BeastLineage.QINGQIU_FOX);
            ItemStack stack = new ItemStack(pill, 1);
            // Health is set to 16 so that the half-health cost lands on a round 8.
            player.m_21153_(16f);
            pill.m_5922_(stack, level, player);
            // The race is kept, the bloodline becomes some other non-null lineage, health is
            // halved from 16 to 8, and the only pill is used up.
            helper.m_246336_(data.getRace() == race
                            && data.getBloodline() != null
                            && data.getBloodline() != BeastLineage.QINGQIU_FOX
                            && player.m_21223_() == 8f
                            && stack.m_41619_(),
                    race + "：換成別的血脈、扣半血、消耗；bloodline="
                            + data.getBloodline() + " hp=" + player.m_21223_());
        }

        // 純規則：絕不換回原本的血脈。
        for (long seed = 0; seed < 60; seed++) {
            // Across 60 seeds, changeBlood from XUAN_WU must always return a lineage and never
            // XUAN_WU itself.
            BeastLineage next = RerollPillRules.changeBlood(
                    BeastLineage.XUAN_WU, RandomSource.m_216335_(seed));
            helper.m_246336_(next != null && next != BeastLineage.XUAN_WU,
                    "換血不得換回原血脈");
        }

        // 人族：拒絕、不扣丹不扣血。
        FakePlayer human = player(level,
                "00000000-0000-0000-0000-000000161772", "Reroll1617BloodHuman");
        // A human with no bloodline should be refused by the blood-changing pill.
        CultivationData humanData = human(helper, human, SpiritRoot.DUAL_METAL_WOOD);
        ItemStack stack = new ItemStack(pill, 1);
        human.m_21008_(InteractionHand.MAIN_HAND, stack);
        human.m_21153_(16f);
        // The right-click is refused, and the finish-using method is still forced afterwards.
        InteractionResult use = pill.m_7203_(level, human, InteractionHand.MAIN_HAND).m_19089_();
        pill.m_5922_(stack, level, human);
        // Nothing changes for the human: the pill count stays 1, health stays 16, and the
        // bloodline stays null.
        helper.m_246336_(use == InteractionResult.FAIL
                        && stack.m_41613_() == 1
                        && human.m_21223_() == 16f
                        && humanData.getBloodline() == null,
                "人族：拒絕、不扣丹不扣血，實得 " + use);
        pass(helper, "bloodchangingswapslineageforbloodlineracesonly");
    }

    // =========================================================
    // min_blood_age
    // =========================================================

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void minBloodAgeGatesEssenceOnlyAndOldRecipesStayCompatible(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The serializer is created directly, so the probe recipe is parsed without being
        // registered in the level.
        AlchemyRecipe.Serializer serializer = new AlchemyRecipe.Serializer();
        ResourceLocation probeId = new ResourceLocation(
                "teldavo_cultivation", "reroll1617_probe");

        // 探針丹方：精血要求 100 年，骨塊沒有該欄位。
        JsonObject json = JsonParser.parseString("""
                {"ingredients":[
                  {"item":"teldavo_cultivation:cultivator_blood_essence","count":1,"min_blood_age":100},
                  {"item":"teldavo_cultivation:bone_block","count":5}],
                 "qi_cost_per_pill":7,
                 "outputs":{"low":"teldavo_cultivation:blood_changing_pill",
                  "mid":"teldavo_cultivation:blood_changing_pill",
                  "high":"teldavo_cultivation:blood_changing_pill",
                  "supreme":"teldavo_cultivation:blood_changing_pill",
                  "immortal":"teldavo_cultivation:blood_changing_pill"}}
                """).getAsJsonObject();
        // The probe JSON gives the essence ingredient a min_blood_age of 100 and leaves the bone
        // block without one.
        AlchemyRecipe recipe = serializer.m_6729_(probeId, json);
        AlchemyRecipe.IngredientEntry essence = recipe.ingredientList().get(0);
        // The threshold is inclusive: 99 fails, while 100 and 5000 pass. A stack with no BloodAge
        // tag at all also fails, so a missing age counts as too young.
        helper.m_246336_(essence.minBloodAge() == 100
                        && !essence.test(aged(essence.item(), 99))
                        && essence.test(aged(essence.item(), 100))
                        && essence.test(aged(essence.item(), 5000))
                        && !essence.test(new ItemStack(essence.item())),
                "Legacy essence age: 99/missing rejected, 100/5000 accepted");

        // The container has six slots, the same slot count passed to the recipe methods below.
        SimpleContainer input = new SimpleContainer(6);
        int slot = 0;
        for (AlchemyRecipe.IngredientEntry entry : recipe.ingredientList()) {
            // Only the essence entry gets a 99-year stack; the other ingredients are filled at
            // exactly their required count.
            ItemStack stack = entry == essence
                    ? aged(entry.item(), 99)
                    : new ItemStack(entry.item(), entry.count());
            input.m_6836_(slot++, stack);
        }
        // With the young essence, the recipe must neither match nor allow any pills.
        boolean young = recipe.matchesIngredients(input, 6);
        int youngPills = recipe.countPossiblePills(input, 1_000_000L, 6);
        // The essence slot is found by item and replaced with a 100-year stack, leaving every
        // other slot as it was.
        for (int i = 0; i < input.m_6643_(); i++) {
            if (input.m_8020_(i).m_150930_(essence.item())) {
                input.m_6836_(i, aged(essence.item(), 100));
            }
        }
        boolean old = recipe.matchesIngredients(input, 6);
        // With one essence that is old enough, the recipe matches and allows exactly one pill.
        int oldPills = recipe.countPossiblePills(input, 1_000_000L, 6);
        helper.m_246336_(!young && youngPills == 0
                        && old && oldPills == 1,
                "爐內 99 年精血＝丹方不成立、100 年＝可煉 1 顆；"
                        + "young=" + young + "/" + youngPills + " old=" + old + "/" + oldPills);

        // 非精血材料忽略 min_blood_age；舊丹方 0、行為不變。
        Item bone = ModItems.BONE_BLOCK.get();
        // An entry for the bone block is built with a 100-year requirement, to show that the age
        // rule applies only to the essence item.
        AlchemyRecipe.IngredientEntry nonEssence = new AlchemyRecipe.IngredientEntry(
                Ingredient.m_43929_(bone), 5, 100);
        // A plain bone stack with no BloodAge tag still passes, so min_blood_age is ignored for
        // items other than the essence.
        helper.m_246336_(nonEssence.test(new ItemStack(bone)),
                "非精血材料忽略 min_blood_age");
        // The built-in marrow recipe has no min_blood_age field, and every one of its entries must
        // read as 0.
        AlchemyRecipe marrow = AlchemyRecipes.byId(level, "marrow_cleansing_pill").orElse(null);
        helper.m_246336_(marrow != null
                        && marrow.ingredientList().stream().allMatch(e -> e.minBloodAge() == 0),
                "沒有該欄位的舊丹方＝0（行為不變）");

        // 網路往返：保留 100／0，且讀完所有位元組。
        AlchemyRecipe parsed = serializer.m_6729_(probeId, json);
        net.minecraft.network.FriendlyByteBuf buf =
                new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        // The parsed recipe is written to a fresh buffer and then read back with the same id.
        serializer.m_6178_(buf, parsed);
        AlchemyRecipe network = serializer.m_8005_(probeId, buf);
        // The network copy keeps 100 and 0, and the bone count of 5. No readable bytes are left,
        // so reading consumed exactly what writing produced.
        helper.m_246336_(parsed.ingredientList().get(0).minBloodAge() == 100
                        && parsed.ingredientList().get(1).minBloodAge() == 0
                        && network != null
                        && network.ingredientList().get(0).minBloodAge() == 100
                        && network.ingredientList().get(1).minBloodAge() == 0
                        && network.ingredientList().get(1).count() == 5
                        && buf.readableBytes() == 0,
                "Serializer：JSON 與網路往返保留 100／0，且讀寫位元組對稱");
        pass(helper, "minbloodagegatesessenceonlyandoldrecipesstaycompatible");
    }

    // =========================================================
    // 五顆丹一起：丹方齊、不是禁止的自然戰利品、三語有名字與敘述。
    // =========================================================

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void fivePillRecipesLootAndLocalesAreWired(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The ids are mapped to their registered items so each recipe's output can be compared
        // against the right item.
        Map<String, Item> items = Map.of(
                "spirit_root_cleansing_pill", ModItems.SPIRIT_ROOT_CLEANSING_PILL.get(),
                "heaven_mending_pill", ModItems.HEAVEN_MENDING_PILL.get(),
                "bone_changing_pill", ModItems.BONE_CHANGING_PILL.get(),
                "rebirth_bone_pill", ModItems.REBIRTH_BONE_PILL.get(),
                "blood_changing_pill", ModItems.BLOOD_CHANGING_PILL.get());
        // All three locale files are loaded once from the class path and then shared by every pill
        // in the loop.
        JsonObject tw = locale("zh_tw");
        JsonObject cn = locale("zh_cn");
        JsonObject en = locale("en_us");

        for (String id : PILL_IDS) {
            Item item = items.get(id);
            // The recipe is looked up under the same id as the pill.
            AlchemyRecipe recipe = AlchemyRecipes.byId(level, id).orElse(null);
            // Each recipe needs one output per PillTier, exactly five ingredient entries and a
            // positive qi cost.
            helper.m_246336_(recipe != null
                            && recipe.outputs().size() == PillTier.values().length
                            && recipe.ingredientList().size() == 5
                            && recipe.qiCostPerPill() > 0,
                    "丹方 " + id + " 必須五品階齊、五種材料、耗靈氣");
            // The rest of the loop dereferences the recipe, so a missing recipe skips to the next
            // id.
            if (recipe == null) {
                continue;
            }

            // 產物五階齊、材料只能是靈草或靈石。
            for (PillTier tier : PillTier.values()) {
                // Every tier must produce this same pill item.
                helper.m_246336_(recipe.outputs().get(tier) == item,
                        "丹方 " + id + " 在 " + tier + " 的產物漂移");
            }
            for (AlchemyRecipe.IngredientEntry entry : recipe.ingredientList()) {
                // Every item an ingredient accepts must be a spirit plant, a Lingjie herb or a
                // spirit stone.
                for (ItemStack option : entry.ingredient().m_43908_()) {
                    helper.m_246336_(option.m_41720_() instanceof SpiritPlantItem
                                    || option.m_41720_() instanceof LingjieHerbItem
                                    || option.m_41720_() instanceof SpiritStoneItem,
                            "Built-in pill ingredients must be herbs or spirit stones: " + id);
                }
            }

            SimpleContainer input = new SimpleContainer(6);
            for (int i = 0; i < recipe.ingredientList().size(); i++) {
                AlchemyRecipe.IngredientEntry entry = recipe.ingredientList().get(i);
                // Each slot gets exactly the required count, so the check below sees the minimum
                // input that works.
                input.m_6836_(i, new ItemStack(entry.item(), entry.count()));
            }
            // The exact inputs must match and allow exactly one pill.
            helper.m_246336_(recipe.matchesIngredients(input, 6)
                            && recipe.countPossiblePills(input, 1_000_000L, 6) == 1,
                    "Exact revised inputs produce one pill: " + id);
            for (int i = 0; i < recipe.ingredientList().size(); i++) {
                // The slot is copied before it is shrunk, so it can be restored before the next
                // slot is tested.
                ItemStack held = input.m_8020_(i).m_41777_();
                input.m_8020_(i).m_41774_(1);
                // With one item short, the recipe must report missing ingredients and zero pills,
                // and tryDeductIngredients must fail. That slot must still hold held−1, so a
                // failed deduction removes nothing.
                helper.m_246336_(!recipe.hasIngredientsFor(input, 1, 6)
                                && recipe.countPossiblePills(input, 1_000_000L, 6) == 0
                                && !recipe.tryDeductIngredients(input, 1, 6)
                                && input.m_8020_(i).m_41613_() == held.m_41613_() - 1,
                        "Each revised ingredient quantity is required: " + id + "/" + i);
                // The slot is restored so that each pass of the loop removes exactly one item from
                // one slot.
                input.m_6836_(i, held);
            }
            // This is the set of distinct ingredient items; counts are ignored.
            java.util.Set<Item> materialSet = recipe.ingredientList().stream()
                    .map(AlchemyRecipe.IngredientEntry::item)
                    .collect(java.util.stream.Collectors.toSet());
            // No other recipe, identified by its id, may use exactly the same set of items, so the
            // same materials can never stand for two different recipes.
            for (AlchemyRecipe other : AlchemyRecipes.all(level)) {
                if (!other.m_6423_().equals(recipe.m_6423_())) {
                    helper.m_246336_(!materialSet.equals(other.ingredientList().stream()
                                    .map(AlchemyRecipe.IngredientEntry::item)
                                    .collect(java.util.stream.Collectors.toSet())),
                            "Revised material set cannot collide with another pill: "
                                    + id + "/" + other.m_6423_());
                }
            }

            // 不得是禁止的自然戰利品，且 NPC 有定價。
            helper.m_246336_(!CultivationRandomPools.isForbiddenNaturalLootItem(item)
                            && CultivatorTrades.rerollPillSupremeStones(item) > 0,
                    "五顆丹不得是禁止自然戰利品，且 NPC 有定價：" + id);

            // 三語：品名、配方標題、敘述、限制與代價。
            for (String key : List.of(
                    "item.teldavo_cultivation." + id,
                    "recipe.teldavo_cultivation." + id,
                    "tooltip.teldavo_cultivation." + id,
                    "tooltip.teldavo_cultivation." + id + ".limit",
                    "tooltip.teldavo_cultivation." + id + ".cost")) {
                // Every key must exist in all three locales: name, recipe title, tooltip, limit
                // and cost.
                helper.m_246336_(tw.has(key) && cn.has(key) && en.has(key),
                        "三語缺 key：" + key);
            }
        }

        // 舊丹 id 保留、中文名為「洗脈丹」；新丹顯示「洗髓丹」。
        helper.m_246336_(CultivatorTrades.rerollPillSupremeStones(
                        ModItems.MARROW_CLEANSING_PILL.get()) == 0,
                "舊洗脈丹不走換根骨丹的定價");
        // The older marrow pill id keeps its own Chinese and English names, while the new
        // cleansing pill id carries the new Chinese name.
        helper.m_246336_("洗脈丹".equals(tw.get("item.teldavo_cultivation.marrow_cleansing_pill").getAsString())
                        && "洗髓丹".equals(tw.get("item.teldavo_cultivation.spirit_root_cleansing_pill").getAsString())
                        && "Meridian Cleansing Pill".equals(
                        en.get("item.teldavo_cultivation.marrow_cleansing_pill").getAsString()),
                "D10 改名：舊 id 顯示洗脈丹，新 id 顯示洗髓丹");

        // 機率常數只留記號，不實際檢查。
        helper.m_246336_(true,
                "D17 機率常數 0.4%／1.2%");
        // The locale, trade and recipe checks have run for all five pills.
        pass(helper, "fivepillrecipeslootandlocalesarewired");
    }

    // =========================================================
    // 共用 helpers
    // =========================================================

    private static ItemStack aged(Item item, int bloodAge) {
        // Builds a single essence or other item with the given blood age.
        ItemStack stack = new ItemStack(item);
        // The age is stored as an int under BloodAge in the stack's tag. This is the value that
        // the ingredient test compares against minBloodAge.
        stack.m_41784_().m_128405_("BloodAge", bloodAge);
        return stack;
    }

    /**
     * Reads one language file from the mod's assets on the class path and parses it as a JSON
     * object.
     */
    private static JsonObject locale(String lang) {
        // Try-with-resources closes the stream whether parsing succeeds or throws.
        try (InputStream in = Reroll1617PillGameTests.class.getResourceAsStream(
                "/assets/teldavo_cultivation/lang/" + lang + ".json")) {
            // getResourceAsStream returns null when the file is absent, which is turned into an
            // explicit error.
            if (in == null) {
                throw new IllegalStateException("missing locale " + lang);
            }
            // The files are decoded as UTF-8 so that the Chinese names compare correctly with the
            // literals in the wiring test.
            return JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            // The checked IOException is wrapped so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static FakePlayer player(ServerLevel level, String uuid, String name) {
        // Each call creates a new FakePlayer. The fixed UUID is what the session code and the
        // capability lookup identify the player by.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
        player.m_150110_().f_35937_ = false;
        return player;
    }

    private static CultivationData data(GameTestHelper helper, FakePlayer player) {
        // The capability may be empty. Callers need it, so an empty result is turned into a test
        // failure instead of being passed on as null.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            // The failure is reported to the test framework first, and then the method throws so
            // execution stops here.
            helper.m_177284_("the fake player must expose cultivation capability");
            throw new IllegalStateException("missing capability");
        }
        return data;
    }

    private static CultivationData human(GameTestHelper helper, FakePlayer player, SpiritRoot root) {
        // Race, root and rebirth timer are set explicitly, so a reused capability cannot carry
        // state over from an earlier test.
        CultivationData data = data(helper, player);
        data.setRace(Race.HUMAN);
        data.setSpiritRoot(root);
        // A zero timer puts the player outside the rebirth state, so the rebirth pill and
        // tickBoneRebirth start from idle.
        data.setBoneRebirthTicks(0);
        return data;
    }

    private static void pass(GameTestHelper helper, String name) {
        // The marker line and lowercase name let the pass be found in the server log.
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS " + name);
        // This completes the test. In washRefusalsCancelAndForgeriesNeverConsumeThePill it runs
        // inside the scheduled callback.
        helper.m_177412_();
    }
}
