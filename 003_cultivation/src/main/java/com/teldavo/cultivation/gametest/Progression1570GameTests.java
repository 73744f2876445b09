/*
 * Game tests for cultivation progression: pill and failure bonuses to breakthrough chance, saved
 * breakthrough routes, technique grades and Foundation advancement, pill tooltips and technique
 * icons, and tribulation strike damage. Each test builds its own player or CultivationData,
 * changes it through the mod's public methods and checks the expected values. Many checks also
 * push the state through serializeNBT and deserializeNBT, so that counters and choices must
 * survive a reload. Every test ends through pass, which logs the test name before finishing.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.network.SelectBreakthroughRoutePacket;
import com.teldavo.cultivation.registry.ModItems;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Progression1570GameTests {
    /**
     * Each call creates a new ServerPlayer with a random UUID, so every call gets its own
     * capability data. The packet listener field is filled before returning, so handlers that
     * reach through it find a listener backed by a serverbound Connection.
     */
    private static ServerPlayer player(GameTestHelper h) {
        ServerLevel l = h.m_177100_();
        ServerPlayer p = new ServerPlayer(l.m_7654_(), l, new GameProfile(UUID.randomUUID(), "Progression1570"));
        p.f_8906_ = new ServerGamePacketListenerImpl(l.m_7654_(), new Connection(PacketFlow.SERVERBOUND), p);
        return p;
    }

    /**
     * Logs first, then finishes the test, so the PASS line is only written when every earlier
     * check in the test has been reached.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("Progression1570 PASS {}", name);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1570Batch")
    public static void fixedPillsAndPityAcrossRaces(GameTestHelper h) {
        // Every race is combined with layers 1, 13, 14 and 1000, and each combination gets a new
        // player so pill and failure counts start from zero.
        for (Race race : Race.values()) {
            for (long layer : new long[]{1, 13, 14, 1000}) {
                ServerPlayer p = player(h);
                CultivationData d = CultivationCapability.get(p).orElseThrow();
                d.setRace(race); d.setRealm(Realm.QI_REFINING); d.setQiLayer(layer);
                // Each round uses a new stack of two pills and calls m_5922_ on it. The check
                // expects one pill left and a bonus of 5 per pill so far, e.g. 15.0 after the
                // third.
                for (int i = 1; i <= 3; i++) {
                    ItemStack stack = new ItemStack(ModItems.QI_GATHERING_PILL.get(), 2);
                    stack.m_41720_().m_5922_(stack, h.m_177100_(), p);
                    h.m_246336_(stack.m_41613_() == 1 && BreakthroughChance.pillBonus(d) == 5.0 * i, "Each actual consumed pill adds five for every race/layer");
                }
                // Twenty-four failed rolls must give exactly 5 per failure, reaching 120.0 at the
                // end.
                for (int i = 1; i <= 24; i++) {
                    d.progression().failedRoll();
                    h.m_246336_(BreakthroughChance.failureBonus(d) == 5.0 * i, "Fixed +5 pity without old ten-point cap");
                }
                // With 15 from pills and 120 from failures, the expected total is 95.0 whichever
                // boolean is passed.
                h.m_246336_(BreakthroughChance.total(d, true) == 95.0 && BreakthroughChance.total(d, false) == 95.0, "Both selected routes cap at95");
                // Loads a fresh CultivationData from the serialized tag, so only what serializeNBT
                // writes can satisfy the counter check.
                CultivationData loaded = new CultivationData(); loaded.deserializeNBT(d.serializeNBT());
                h.m_246336_(loaded.progression().pills() == 3 && loaded.progression().failures() == 24, "Counters survive actual capability roundtrip");
            }
        }
        pass(h, "fixedPillsAndPityAcrossRaces");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1570Batch")
    public static void routeSurvivesReloadAndKeyboardUsesIt(GameTestHelper h) {
        // Layer 25 is set and the technique is learned and equipped before a route is chosen; the
        // selection must then report success while the layer stays at 25.
        ServerPlayer p = player(h); CultivationData d = CultivationCapability.get(p).orElseThrow();
        d.setRealm(Realm.QI_REFINING); d.setQiLayer(25);
        d.learnTechnique(Technique.ETERNAL_QI_REFINING.id()); d.setEquippedTechniqueId(Technique.ETERNAL_QI_REFINING.id());
        h.m_246336_(SelectBreakthroughRoutePacket.select(p, "endless_qi", "human"), "Choice packet stores without advancing");
        // Serializes and deserializes into the same object to act as a reload with no roll in
        // between.
        CompoundTag saved = d.serializeNBT(); d.deserializeNBT(saved);
        h.m_246336_(d.getQiLayer() == 25 && d.progression().selectedFoundation().equals("endless_qi"), "Reload keeps selection without a roll");
        // An unknown route name must make select return false and leave "endless_qi" stored.
        h.m_246336_(!SelectBreakthroughRoutePacket.select(p, "forged_route", "human") && d.progression().selectedFoundation().equals("endless_qi"), "Invalid route cannot erase selection");
        // Twenty pills at 5 each give 100, above the 95 cap from the first test, and progress is
        // set to its maximum before the request.
        for (int i = 0; i < 20; i++) d.progression().addPill();
        d.setCultivationProgress(d.getMaxCultivation()); p.m_217043_().m_188584_(1L);
        // The packet carries no route, so the handler must take the saved Qi route; the expected
        // result is layer 26 in the same realm with no tribulation.
        RequestBreakthroughPacket.handleServerForGameTest(p, new RequestBreakthroughPacket());
        h.m_246336_(d.getRealm() == Realm.QI_REFINING && d.getQiLayer() == 26 && !d.isInTribulation(), "Empty K packet executes saved Qi route");
        // The one-argument total must match the call that passes true once the Qi route is saved.
        h.m_246336_(BreakthroughChance.total(d) == BreakthroughChance.total(d, true), "Pill feedback uses same saved route");
        pass(h, "routeSurvivesReloadAndKeyboardUsesIt");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1570Batch")
    public static void masteryGradesUnlocksAndFoundationInheritance(GameTestHelper h) {
        // Runs once per Foundation route, skipping NONE, on a CultivationData that has no player.
        for (FoundationDao route : FoundationDao.values()) {
            if (route == FoundationDao.NONE) continue;
            CultivationData d = new CultivationData(); d.setRealm(Realm.QI_REFINING); d.setQiLayer(13);
            d.learnTechnique(Technique.ETERNAL_QI_REFINING.id()); d.setEquippedTechniqueId(Technique.ETERNAL_QI_REFINING.id());
            // Layers 13, 14, 50, 100 and 1000 must map to grade ordinals 0 to 4. The absorb
            // multiplier must rise strictly at each step, starting above 1.0.
            double previous = 1.0; long[] layers = {13, 14, 50, 100, 1000};
            for (int i = 0; i < layers.length; i++) {
                d.setQiLayer(layers[i]);
                h.m_246336_(Technique.ETERNAL_QI_REFINING.tier(d).ordinal() == i, "Exact five personal grade thresholds");
                double bonus = d.getAggregatedTechniqueBonus().qiAbsorbMult;
                h.m_246336_(bonus > previous, "Each grade changes effective aggregate, including cache invalidation");
                previous = bonus;
            }
            // After the climb to layer 1000, each of these five spells must already be learned.
            for (Spell spell : new Spell[]{Spell.SWORD_FLIGHT, Spell.PERSONAL_SPIRIT_SHIELD, Spell.VOID_STEP, Spell.QI_FLIGHT, Spell.DHARMA_BODY_MANIFESTATION})
                h.m_246336_(d.getLearnedSpells().contains(spell.id()), "Milestone learns " + spell.id());
            // The earned-total snapshot is taken after the 77 points are added, so the expected
            // +30 counts only what advanceOnSuccess grants.
            d.setAttrConstitution(400); d.setAttrPhysique(500); d.addUnallocatedZhenyuan(77); int before = d.getTotalZhenyuanEarned();
            d.setPendingFoundationDao(route); d.advanceOnSuccess();
            h.m_246336_(d.getRealm() == Realm.FOUNDATION_BUILDING && d.getTotalZhenyuanEarned() == before + 30,
                    "Foundation adds five free and five to each stat, never erases Qi work");
            // The copy expects the technique still at IMMORTAL, constitution of at least 405 (400
            // plus 5), and the technique still equippable.
            CultivationData copy = new CultivationData(); copy.deserializeNBT(d.serializeNBT());
            h.m_246336_(Technique.ETERNAL_QI_REFINING.tier(copy) == ItemTier.IMMORTAL && copy.getAttrConstitution() >= 405
                            && TechniquePrerequisites.canEquip(copy, Technique.ETERNAL_QI_REFINING),
                    "Earned immortal technique and allocations survive Foundation/reload");
        }
        // The tier call without data must stay LOW, whatever grade the data-based call gave.
        h.m_246336_(Technique.ETERNAL_QI_REFINING.tier() == ItemTier.LOW, "Natural book metadata is always LOW");
        pass(h, "masteryGradesUnlocksAndFoundationInheritance");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1570Batch")
    public static void pillTooltipsResolveRealRecipesAndBookIcons(GameTestHelper h) {
        // Every id must resolve in the item registry under the mod namespace, and the result must
        // not be Items.f_41852_.
        for (String id : new String[]{"qi_gathering_pill", "zhuji_dan", "jiedan_pill", "blood_spirit_pill",
                "blood_jiedan_pill", "nascent_transformation_pill", "soul_transformation_pill", "void_return_pill",
                "body_integration_pill", "mahayana_pill", "tribulation_guiding_pill", "ascension_pill",
                "nascent_breakthrough_pill", "question_heart_pill"}) {
            Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", id));
            h.m_246336_(item != null && item != net.minecraft.world.item.Items.f_41852_, "Registered pill fixture: " + id);
            java.util.ArrayList<Component> lines = new java.util.ArrayList<>();
            // Collects the tooltip lines of a fresh stack; one line must use a translation key
            // ending in "pill.ingredient".
            item.m_7373_(new ItemStack(item), h.m_177100_(), lines, TooltipFlag.Default.f_256752_);
            h.m_246336_(lines.stream().anyMatch(c -> c.m_214077_() instanceof TranslatableContents t1
                            && t1.m_237508_().endsWith("pill.ingredient")),
                    "Tooltip reads actual recipe ingredients for " + item);
            // These four ids must show the "pill.material_only" key; every other id must show
            // "pill.chance".
            boolean material = id.equals("blood_spirit_pill") || id.equals("blood_jiedan_pill")
                    || id.equals("nascent_breakthrough_pill") || id.equals("question_heart_pill");
            h.m_246336_(lines.stream().anyMatch(c -> c.m_214077_() instanceof TranslatableContents t1
                            && t1.m_237508_().endsWith(material ? "pill.material_only" : "pill.chance")),
                    "Chance and material-only pills are clearly distinguished: " + id);
        }
        for (Technique t : Technique.values()) {
            // Builds the classpath path "/assets/<first part>/<second part>" from the icon
            // location and requires the resource to exist for every technique.
            ResourceLocation icon = t.iconTexture();
            h.m_246336_(Progression1570GameTests.class.getResource("/assets/" + icon.m_135827_() + "/" + icon.m_135815_()) != null,
                    "Every technique GUI icon exists: " + t.id());
        }
        pass(h, "pillTooltipsResolveRealRecipesAndBookIcons");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1570Batch")
    public static void ordinaryThunderIncreasedWithLooseImmortalException(GameTestHelper h) {
        // The expected values are 45 for QI_REFINING and 225 for TRIBULATION_TRANSCENDENCE.
        h.m_246336_(Realm.QI_REFINING.tribulationStrikeDamage() == 45
                && Realm.TRIBULATION_TRANSCENDENCE.tribulationStrikeDamage() == 225, "Ordinary lower/upper boundaries tripled");
        // Every Golden Core route except NONE must deal 60.
        for (GoldenCoreDao d : GoldenCoreDao.values())
            if (d != GoldenCoreDao.NONE) h.m_246336_(d.tribulationDamage() == 60, "All Golden Core routes tripled");
        // TRUE_IMMORTAL and LOOSE_IMMORTAL must both report 0 here.
        h.m_246336_(Realm.TRUE_IMMORTAL.tribulationStrikeDamage() == 0 && Realm.LOOSE_IMMORTAL.tribulationStrikeDamage() == 0,
                "Excluded realms still use separate system");
        pass(h, "ordinaryThunderIncreasedWithLooseImmortalException");
    }
}
