/*
 * Game tests, all in one batch, that build either a fresh server player with cultivation data or a
 * bare CultivationData. Each test drives the data through pill use, failed rolls, route selection,
 * breakthroughs, serialization round trips and item tooltips, then checks the resulting numbers
 * and flags. The player helper gives every call its own random UUID and packet listener, so no
 * state carries between loop iterations. pass logs a PASS line naming the test before its final
 * helper call, and each test reaches it only after all of its checks.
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

import java.util.ArrayList;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Progression1570GameTests {
    /**
     * Builds a new player on the test level with a random UUID and a serverbound Connection, so
     * calling it inside a loop yields independent capability data each time.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "Progression1570"));
        player.f_8906_ = new ServerGamePacketListenerImpl(level.m_7654_(), new Connection(PacketFlow.SERVERBOUND), player);
        return player;
    }

    /**
     * The logged name is the test method's name, which makes a passing test easy to find in the
     * server log.
     */
    private static void pass(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("Progression1570 PASS {}", name);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1570Batch")
    public static void fixedPillsAndPityAcrossRaces(GameTestHelper helper) {
        // Runs every Race at four layers (1, 13, 14, 1000), with a new player for each pair. The
        // checks assume pill and failure counters start at zero, which only holds because the
        // player is new each time.
        for (Race race : Race.values()) for (long layer : new long[]{1,13,14,1000}) {
            ServerPlayer player = player(helper);
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            data.setRace(race); data.setRealm(Realm.QI_REFINING); data.setQiLayer(layer);
            // Each round builds a stack of two pills and runs the item call on it. The check
            // expects one pill left and a bonus of 5, 10 and then 15 over the three rounds.
            for (int i=1;i<=3;i++) {
                ItemStack stack = new ItemStack(ModItems.QI_GATHERING_PILL.get(),2);
                stack.m_41720_().m_5922_(stack, helper.m_177100_(), player);
                helper.m_246336_(stack.m_41613_()==1 && BreakthroughChance.pillBonus(data)==5.0*i,"Each actual consumed pill adds five for every race/layer");
            }
            // Twenty-four failed rolls must give 5, 10, … 120 with no ceiling. Pills (15) plus
            // pity (120) then overshoot, so the next check expects both route totals clamped at
            // 95.
            for (int i=1;i<=24;i++) { data.progression().failedRoll(); helper.m_246336_(BreakthroughChance.failureBonus(data)==5.0*i,"Fixed +5 pity without old ten-point cap"); }
            helper.m_246336_(BreakthroughChance.total(data,true)==95.0&&BreakthroughChance.total(data,false)==95.0,"Both selected routes cap at95");
            // The round trip goes through a new CultivationData, so the counts 3 and 24 must come
            // from the NBT rather than from the old object.
            CultivationData loaded=new CultivationData(); loaded.deserializeNBT(data.serializeNBT());
            helper.m_246336_(loaded.progression().pills()==3&&loaded.progression().failures()==24,"Counters survive actual capability roundtrip");
        }
        pass(helper,"fixedPillsAndPityAcrossRaces");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1570Batch")
    public static void routeSurvivesReloadAndKeyboardUsesIt(GameTestHelper helper) {
        ServerPlayer player=player(helper); CultivationData data=CultivationCapability.get(player).orElseThrow();
        // Layer 25 with ETERNAL_QI_REFINING both learned and equipped. This is the state the
        // "endless_qi" selection is made from.
        data.setRealm(Realm.QI_REFINING); data.setQiLayer(25); data.learnTechnique(Technique.ETERNAL_QI_REFINING.id()); data.setEquippedTechniqueId(Technique.ETERNAL_QI_REFINING.id());
        helper.m_246336_(SelectBreakthroughRoutePacket.select(player,"endless_qi","human"),"Choice packet stores without advancing");
        // Serializes into the same object, so the check shows the layer stays 25 and the choice
        // survives a reload with no roll taken.
        CompoundTag saved=data.serializeNBT(); data.deserializeNBT(saved);
        helper.m_246336_(data.getQiLayer()==25&&data.progression().selectedFoundation().equals("endless_qi"),"Reload keeps selection without a roll");
        // An unknown route id must be refused (false) and must leave the earlier "endless_qi"
        // choice in place.
        helper.m_246336_(!SelectBreakthroughRoutePacket.select(player,"forged_route","human")&&data.progression().selectedFoundation().equals("endless_qi"),"Invalid route cannot erase selection");
        // Twenty pills at five each would give 100, over the 95 cap, and full progress makes the
        // player ready to break through.
        for (int i=0;i<20;i++) data.progression().addPill(); data.setCultivationProgress(data.getMaxCultivation()); player.m_217043_().m_188584_(1L);
        // The packet carries no route, so the server-side handler must read the route saved
        // earlier. The check then expects layer 26 with no tribulation started.
        RequestBreakthroughPacket.handleServerForGameTest(player,new RequestBreakthroughPacket());
        helper.m_246336_(data.getRealm()==Realm.QI_REFINING&&data.getQiLayer()==26&&!data.isInTribulation(),"Empty K packet executes saved Qi route");
        // The check expects the no-route total to match the total for the true route argument,
        // i.e. the saved Qi route.
        helper.m_246336_(BreakthroughChance.total(data)==BreakthroughChance.total(data,true),"Pill feedback uses same saved route");
        pass(helper,"routeSurvivesReloadAndKeyboardUsesIt");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1570Batch")
    public static void masteryGradesUnlocksAndFoundationInheritance(GameTestHelper helper) {
        // Every FoundationDao except NONE runs on its own bare CultivationData, so no player or
        // capability is involved.
        for (FoundationDao route:FoundationDao.values()) if(route!=FoundationDao.NONE){
            CultivationData data=new CultivationData(); data.setRealm(Realm.QI_REFINING); data.setQiLayer(13);
            data.learnTechnique(Technique.ETERNAL_QI_REFINING.id()); data.setEquippedTechniqueId(Technique.ETERNAL_QI_REFINING.id());
            // Layers 13, 14, 50, 100 and 1000 must map to tier ordinals 0 to 4 in order. Each step
            // must strictly raise qiAbsorbMult, starting from above 1.0, which also shows the
            // aggregate is recomputed after each layer change.
            double previous=1.0; long[] layers={13,14,50,100,1000};
            for(int i=0;i<layers.length;i++){data.setQiLayer(layers[i]); helper.m_246336_(Technique.ETERNAL_QI_REFINING.tier(data).ordinal()==i,"Exact five personal grade thresholds"); double bonus=data.getAggregatedTechniqueBonus().qiAbsorbMult; helper.m_246336_(bonus>previous,"Each grade changes effective aggregate, including cache invalidation"); previous=bonus;}
            // These five spells are expected to be learned only through the layer changes above,
            // with no explicit learn call.
            for(Spell spell:new Spell[]{Spell.SWORD_FLIGHT,Spell.PERSONAL_SPIRIT_SHIELD,Spell.VOID_STEP,Spell.QI_FLIGHT,Spell.DHARMA_BODY_MANIFESTATION}) helper.m_246336_(data.getLearnedSpells().contains(spell.id()),"Milestone learns "+spell.id());
            // before records total zhenyuan earned so the Foundation gain can be measured. The
            // check expects exactly 30 more, which the message splits as five free points plus
            // five per stat.
            data.setAttrConstitution(400); data.setAttrPhysique(500); data.addUnallocatedZhenyuan(77); int before=data.getTotalZhenyuanEarned();
            data.setPendingFoundationDao(route); data.advanceOnSuccess();
            helper.m_246336_(data.getRealm()==Realm.FOUNDATION_BUILDING&&data.getTotalZhenyuanEarned()==before+30,"Foundation adds five free and five to each stat, never erases Qi work");
            // Constitution was set to 400, so the copy needs at least 405. The copy must also keep
            // the IMMORTAL tier earned at layer 1000 and still pass canEquip.
            CultivationData copy=new CultivationData(); copy.deserializeNBT(data.serializeNBT());
            helper.m_246336_(Technique.ETERNAL_QI_REFINING.tier(copy)==ItemTier.IMMORTAL&&copy.getAttrConstitution()>=405&&TechniquePrerequisites.canEquip(copy,Technique.ETERNAL_QI_REFINING),"Earned immortal technique and allocations survive Foundation/reload");
        }
        // The data-free tier() is a fixed book value, expected LOW no matter what per-player tier
        // the loop reached.
        helper.m_246336_(Technique.ETERNAL_QI_REFINING.tier()==ItemTier.LOW,"Natural book metadata is always LOW");
        pass(helper,"masteryGradesUnlocksAndFoundationInheritance");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1570Batch")
    public static void pillTooltipsResolveRealRecipesAndBookIcons(GameTestHelper helper) {
        // Fourteen pill ids. Each must be registered and differ from the compared Items constant
        // before its tooltip is built.
        for(String id:new String[]{"qi_gathering_pill","zhuji_dan","jiedan_pill","blood_spirit_pill","blood_jiedan_pill","nascent_transformation_pill","soul_transformation_pill","void_return_pill","body_integration_pill","mahayana_pill","tribulation_guiding_pill","ascension_pill","nascent_breakthrough_pill","question_heart_pill"}){
            var item=ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",id)); helper.m_246336_(item!=null&&item!=Items.f_41852_,"Registered pill fixture: "+id);
            // Tooltip lines are collected into a list and matched only by the suffix of their
            // translation key, not by text.
            ArrayList<Component> lines=new ArrayList<>(); item.m_7373_(new ItemStack(item),helper.m_177100_(),lines,TooltipFlag.Default.f_256752_);
            helper.m_246336_(lines.stream().anyMatch(c->c.m_214077_() instanceof TranslatableContents t&&t.m_237508_().endsWith("pill.ingredient")),"Tooltip reads actual recipe ingredients for "+item);
            // Four ids count as material-only and must show "pill.material_only". The other ten
            // must show "pill.chance".
            var material=id.equals("blood_spirit_pill")||id.equals("blood_jiedan_pill")||id.equals("nascent_breakthrough_pill")||id.equals("question_heart_pill");
            helper.m_246336_(lines.stream().anyMatch(c->c.m_214077_() instanceof TranslatableContents t&&t.m_237508_().endsWith(material?"pill.material_only":"pill.chance")),"Chance and material-only pills are clearly distinguished: "+id);
        }
        // Builds /assets/<namespace>/<path> from the icon location and looks it up on the
        // classpath; a null resource fails the check for that technique.
        for(Technique t:Technique.values()){var icon=t.iconTexture(); helper.m_246336_(Progression1570GameTests.class.getResource("/assets/"+icon.m_135827_()+"/"+icon.m_135815_())!=null,"Every technique GUI icon exists: "+t.id());}
        pass(helper,"pillTooltipsResolveRealRecipesAndBookIcons");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1570Batch")
    public static void ordinaryThunderIncreasedWithLooseImmortalException(GameTestHelper helper) {
        // Fixed thunder damage values: 45 at QI_REFINING, 900 at TRIBULATION_TRANSCENDENCE, 75 for
        // every Golden Core route except NONE, and 0 for TRUE_IMMORTAL and LOOSE_IMMORTAL.
        helper.m_246336_(Realm.QI_REFINING.tribulationStrikeDamage()==45&&Realm.TRIBULATION_TRANSCENDENCE.tribulationStrikeDamage()==900,"Current ordinary lower/upper boundaries");
        for(GoldenCoreDao dao:GoldenCoreDao.values()) if(dao!=GoldenCoreDao.NONE) helper.m_246336_(dao.tribulationDamage()==75,"Golden Core routes use the current Foundation curve");
        helper.m_246336_(Realm.TRUE_IMMORTAL.tribulationStrikeDamage()==0&&Realm.LOOSE_IMMORTAL.tribulationStrikeDamage()==0,"Excluded realms still use separate system");
        pass(helper,"ordinaryThunderIncreasedWithLooseImmortalException");
    }
}
