/*
 * Runs server-side game tests over cultivation progression: pill use around the thirteenth and
 * fourteenth Qi layers, NBT save and migration, breakthrough chance and admission, the endless Qi
 * entry, race and beast routes, blood essence, world generation, NPC trades and ageing, and
 * metamorphosis damage protection. Each test builds its own state, either a bare CultivationData
 * or BeastCultivationData or one reached through CultivationCapability on a newly constructed
 * ServerPlayer. It then drives the mod's public or game-test entry points and compares the results
 * with fixed numbers, each check carrying a message. Every test ends by calling pass, and all of
 * them share one template and one batch name. The endless admission test is the exception in
 * timing: it defers its last checks and pass to scheduled ticks that run after the breakthrough
 * animation.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.BeastDaoRules;
import com.teldavo.cultivation.cultivation.BreakthroughAdmission;
import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.entity.npc.CultivatorTrades;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BeastMetamorphosisHandler;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.TribulationStoneFeature;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) makes each test use sect_cleanup_empty as written, without a
 * class-name prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Progression1542GameTests {

    /**
     * The ServerLevel overload lets a test build a player in another dimension, as the Lingjie
     * check does. The helper overload uses the test's own level.
     */
    private static ServerPlayer player(GameTestHelper h) { return player(h.m_177100_()); }
    private static ServerPlayer player(ServerLevel level) {
        // Each call makes a profile with a random UUID, so the two players built in one test never
        // share an identity. The player is only constructed here.
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "ProgressionTest"));
        // Gives the player a ServerGamePacketListenerImpl on a new serverbound Connection, for
        // code under test that reaches the player's listener.
        player.f_8906_ = new ServerGamePacketListenerImpl(level.m_7654_(), new Connection(PacketFlow.SERVERBOUND), player);
        return player;
    }

    /**
     * Logs the test name before finishing, so the log shows which tests got past all of their
     * checks.
     */
    private static void pass(GameTestHelper h, String name) { TeldavoCultivationMod.LOGGER.info("Progression1542 PASS {}", name); h.m_177412_(); }

    /**
     * Uses the real pill items through their use method rather than setting counters on
     * CultivationData, so both the stack counts and the progression counters are checked. Four Qi
     * gathering pills and three foundation pills cover the two uses of each below.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1542Batch")
    public static void actualPillUseAcrossThirteenFourteenBoundary(GameTestHelper h) {
        ServerPlayer p = player(h);
        CultivationData d = CultivationCapability.get(p).orElseThrow();
        // A Mortal starts with no pill bonus, so one use must give pills()==1 and shrink the stack
        // from 4 to 3.
        d.setRealm(Realm.MORTAL);
        ItemStack qi = new ItemStack(ModItems.QI_GATHERING_PILL.get(), 4);
        qi.m_41720_().m_5922_(qi, h.m_177100_(), p);
        h.m_246336_(d.progression().pills()==1 && qi.m_41613_()==3, "Mortal can consume gathering pill");
        d.setRealm(Realm.QI_REFINING); d.setQiLayer(13);
        ItemStack foundation = new ItemStack(ModItems.ZHUJI_DAN.get(), 3);
        foundation.m_41720_().m_5922_(foundation, h.m_177100_(), p);
        h.m_246336_(d.progression().pills()==1 && d.getZhujiDanEaten()==1, "Layer 13 pill has both effects");
        // After moving to layer 14, the foundation pill use must leave pills() at 0. It only
        // raises the eaten count from 1 to 2 and shrinks the stack from 2 to 1.
        d.advanceQiLayer();
        foundation.m_41720_().m_5922_(foundation, h.m_177100_(), p);
        h.m_246336_(d.progression().pills()==0 && d.getZhujiDanEaten()==2 && foundation.m_41613_()==1,
                "Layer 14 foundation pill only records route credit");
        // At layer 14 the gathering pill raises pills() from 0 to 1 and also adds 1 to the
        // qi_gathering_pill credit. canEndless reads that same credit in the endless admission
        // test.
        qi.m_41720_().m_5922_(qi, h.m_177100_(), p);
        h.m_246336_(d.progression().pills()==1
                && d.progression().credit("qi_gathering_pill")==1L,
                "Layer 14 gathering pill raises chance and records admission credit");
        // pillBonus is a double and is compared within 0.001. One pill gives 5.0, and the next
        // test expects 10.0 for two. A progress of 0 shows the pill gave no cultivation.
        h.m_246336_(d.getCultivationProgress()==0L && Math.abs(BreakthroughChance.pillBonus(d)-5.0)<0.001,
                "No cultivation reward; first endless pill adds five points");
        pass(h, "actualPillUseAcrossThirteenFourteenBoundary");
    }

    /**
     * Works on a bare CultivationData with no player, covering the layer 12 threshold, the step to
     * 13, an NBT round trip, failure demotion and the allocation reset.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1542Batch")
    public static void layersSaveFailureAndBaselines(GameTestHelper h) {
        CultivationData d = new CultivationData(); d.setRealm(Realm.QI_REFINING); d.setQiLayer(12);
        h.m_246336_(d.getMaxCultivation()==1200L, "Layer 12 threshold");
        // From layer 12, advanceOnSuccess must land on 13 with canChooseFoundation true. It must
        // not enter Foundation directly.
        d.advanceOnSuccess();
        h.m_246336_(d.getQiLayer()==13 && d.canChooseFoundation(), "Twelfth layer advances to 13, never Foundation");
        // Gives each progression counter a non-default value (pills 1, failures 1, credit 14), so
        // the round trip shows that each one is written and read back.
        d.progression().addPill(); d.progression().failedRoll(); d.progression().addCredit("qi_gathering_pill", 14);
        // Later steps work on the reloaded copy n, so what they see comes from the saved tag
        // alone.
        CultivationData n = new CultivationData(); n.deserializeNBT(d.serializeNBT());
        h.m_246336_(n.getQiLayer()==13 && n.progression().pills()==1 && n.progression().failures()==1
                && n.progression().credit("qi_gathering_pill")==14L, "State persists");
        // Demotion takes layer 13 back to 12 and clears pills and failures, while the credit of 14
        // stays. A failed breakthrough therefore does not cost the stored admission material.
        n.demoteOnFailure();
        h.m_246336_(n.getQiLayer()==12 && n.progression().pills()==0 && n.progression().failures()==0
                && n.progression().credit("qi_gathering_pill")==14L, "Thunder failure demotes one layer and retains admission material");
        // Setting layer 24 and then resetting allocations must leave 28 in the Qi sea attribute.
        // That is 23 minor rewards for the layers after the first, plus five entry points.
        n.setQiLayer(24); n.marrowResetZhenyuanAllocations();
        h.m_246336_(n.getAttrQiSea()==28, "Reset preserves all 23 Qi minor rewards plus five entry points");
        // Equal results for PEAK and EARLY of TRUE_IMMORTAL show that sub-stage adds no automatic
        // points in that realm.
        h.m_246336_(CultivationData.computeAutomaticZhenyuanAttrPerStat(Realm.TRUE_IMMORTAL, SubStage.PEAK)
                == CultivationData.computeAutomaticZhenyuanAttrPerStat(Realm.TRUE_IMMORTAL, SubStage.EARLY),
                "Earth immortal has no minor rewards");
        pass(h, "layersSaveFailureAndBaselines");
    }

    /**
     * Checks the pill bonus scale, the caps on pity and total chance, and the void crystal
     * admission, which depends on the dimension the player is in.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1542Batch")
    public static void diminishingPillsPityAndMaterialSettlement(GameTestHelper h) {
        ServerPlayer p = player(h); CultivationData d = CultivationCapability.get(p).orElseThrow();
        d.setRealm(Realm.QI_REFINING); d.setQiLayer(1); d.progression().addPill(); d.progression().addPill();
        h.m_246336_(Math.abs(BreakthroughChance.pillBonus(d)-10.0)<0.001, "Two applicable pills add ten percentage points");
        // Two hundred failures and pills push both inputs far past any cap, so total(d,false) must
        // come out at or below 95.0 however large the raw sum is.
        for (int i=0;i<200;i++){ d.progression().failedRoll(); d.progression().addPill(); }
        h.m_246336_(d.progression().failures()==200 && BreakthroughChance.total(d,false)<=95.0, "Pity and total caps");
        // In the test's own level, a Soul Formation peak holding two void crystals at index 0 must
        // get false from both ready and settleSuccess, and the stack must stay at 2.
        d.setRealm(Realm.SOUL_FORMATION); d.setSubStage(SubStage.PEAK);
        p.m_150109_().f_35974_.set(0, new ItemStack(ModItems.VOID_CRYSTAL.get(), 2));
        h.m_246336_(!BreakthroughAdmission.ready(p,d) && !BreakthroughAdmission.settleSuccess(p,d)
                && p.m_150109_().f_35974_.get(0).m_41613_()==2,
                "Human-world ceiling rejects a high-realm attempt and preserves both crystals");
        // Admission depends on the world the player is in, so the second player is built in the
        // Lingjie level looked up here.
        ServerLevel lingjie = h.m_177100_().m_7654_().m_129880_(ModDimensions.LINGJIE);
        h.m_246336_(lingjie != null, "Lingjie must be available for advancement past Soul Formation");
        p = player(lingjie); d = CultivationCapability.get(p).orElseThrow();
        d.setRealm(Realm.SOUL_FORMATION); d.setSubStage(SubStage.PEAK);
        // With no crystal yet, ready is false. Placing two crystals makes it true, and the count
        // stays at 2.
        h.m_246336_(!BreakthroughAdmission.ready(p,d), "Crystal admission mandatory in Lingjie");
        p.m_150109_().f_35974_.set(0, new ItemStack(ModItems.VOID_CRYSTAL.get(), 2));
        h.m_246336_(BreakthroughAdmission.ready(p,d), "Crystal held in a world that permits the breakthrough");
        h.m_246336_(p.m_150109_().f_35974_.get(0).m_41613_()==2, "Admission never spends it");
        // settleSuccess returns true and spends exactly one crystal, taking the stack from 2 to 1.
        h.m_246336_(BreakthroughAdmission.settleSuccess(p,d)
                && p.m_150109_().f_35974_.get(0).m_41613_()==1, "Successful trial consumes exactly one");
        // questionHeart must be true at Nascent Soul peak and false at Golden Core peak, so the
        // two realms take different breakthrough kinds.
        d.setRealm(Realm.NASCENT_SOUL); d.setSubStage(SubStage.PEAK);
        h.m_246336_(BreakthroughChance.questionHeart(d), "Only Nascent peak questions heart");
        d.setRealm(Realm.GOLDEN_CORE); d.setSubStage(SubStage.PEAK);
        h.m_246336_(!BreakthroughChance.questionHeart(d), "Golden core is a thunder breakthrough");
        pass(h, "diminishingPillsPityAndMaterialSettlement");
    }

    /**
     * Checks the Loose Immortal Qi anchors and that an NBT migration of reward points applies only
     * once.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1542Batch")
    public static void looseImmortalAnchorsAndOneTimeMigration(GameTestHelper h) {
        // EARLY max Qi plus the level bonus must be 2090 at level 18 and 3090 at level 36, so the
        // bonus grows by 1000 between those levels.
        h.m_246336_(Realm.LOOSE_IMMORTAL.maxQi(SubStage.EARLY)+
                LooseImmortalBonusHelper.maxQiBonusForLevel(18)==2090L, "Eighteenth calamity Qi anchor");
        h.m_246336_(Realm.LOOSE_IMMORTAL.maxQi(SubStage.EARLY)+
                LooseImmortalBonusHelper.maxQiBonusForLevel(36)==3090L,
                "Thirty-sixth calamity matches the earth immortal pool");
        CultivationData d = new CultivationData(); d.setRealm(Realm.LOOSE_IMMORTAL); d.setLooseImmortalTribulations(9);
        // Removes the Progression1542Rewards key and writes older-style reward level and attribute
        // values, so loading this tag takes the migration path.
        CompoundTag tag = d.serializeNBT(); tag.m_128473_("Progression1542Rewards"); tag.m_128405_("looseImmortalRewardLevel", 9);
        tag.m_128405_("attrQiSea", 300); tag.m_128405_("unallocatedZhenyuan", 500);
        CultivationData n = new CultivationData(); n.deserializeNBT(tag);
        // Starting from 300 Qi sea and 500 unallocated points, the migration removes 87 and 212:
        // 300 − 87 = 213 and 500 − 212 = 288.
        h.m_246336_(n.getAttrQiSea()==213 && n.getUnallocatedZhenyuan()==288, "Remove only old excess 87 auto and 212 free");
        // A second load from n's own saved tag must leave both values unchanged, which shows that
        // the saved form records that the migration has already run.
        CultivationData again = new CultivationData(); again.deserializeNBT(n.serializeNBT());
        h.m_246336_(again.getAttrQiSea()==n.getAttrQiSea() && again.getUnallocatedZhenyuan()==n.getUnallocatedZhenyuan(),
                "Reward migration cannot repeat");
        pass(h, "looseImmortalAnchorsAndOneTimeMigration");
    }

    /**
     * Sends a real endless_qi request through the packet handler, then plays out the animation on
     * scheduled ticks and checks what gets charged once it commits.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1542Batch")
    public static void endlessAdmissionOnlyOnceAndEveryLaterLayer(GameTestHelper h) {
        ServerPlayer p = player(h); CultivationData d = CultivationCapability.get(p).orElseThrow();
        // The learned and equipped ETERNAL_QI_REFINING technique plus 14 gathering pill credits
        // are what canEndless needs before admission.
        d.setRealm(Realm.QI_REFINING); d.setQiLayer(13); d.learnTechnique(Technique.ETERNAL_QI_REFINING.id());
        d.setEquippedTechniqueId(Technique.ETERNAL_QI_REFINING.id()); d.progression().addCredit("qi_gathering_pill", 14);
        h.m_246336_(BreakthroughAdmission.canEndless(d), "Fourteen pills plus equipped technique admits endless path");
        // Two hundred pills and progress at its maximum are the roll's inputs. The later checks
        // expect layer 14, so the attempt must succeed.
        for (int i=0;i<200;i++) d.progression().addPill();
        p.m_217043_().m_188584_(1L); d.setCultivationProgress(d.getMaxCultivation());
        // Right after the request the animation is pending, the layer is still 13 and the 14
        // credits are unspent. Nothing is paid before the commit.
        RequestBreakthroughPacket.handleServerForGameTest(p, new RequestBreakthroughPacket("endless_qi", ""));
        h.m_246336_(BreakthroughAnimationHandler.pending(d) && d.getQiLayer()==13
                && d.progression().credit("qi_gathering_pill")==14L,
                "Admission remains unpaid until animation commits");
        // Reads the animation length from the Remaining entry of the ascension tag and schedules
        // one END-phase player tick for each tick. The block at ticks+1 runs after all of them.
        int ticks=d.progression().ascension().m_128451_("Remaining");
        for (int i=1;i<=ticks;i++) h.m_177306_(i, () -> BreakthroughAnimationHandler.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END,p)));
        // After the commit the layer is 14, the gathering credit has dropped from 14 to 0 and
        // eternal_qi_admitted is 1. canEndless then holds with no pills, and demoting to 13 keeps
        // it true without a second charge.
        h.m_177306_(ticks+1, () -> {
            h.m_246336_(d.getQiLayer()==14 && d.progression().credit("qi_gathering_pill")==0L
                    && d.progression().credit("eternal_qi_admitted")==1L,
                    "Successful entry consumes fourteen exactly once");
            h.m_246336_(BreakthroughAdmission.canEndless(d), "No pills required after admission");
            d.demoteOnFailure();
            h.m_246336_(d.getQiLayer()==13 && BreakthroughAdmission.canEndless(d),
                    "Returning to layer 13 does not charge admission again");
            pass(h, "endlessAdmissionOnlyOnceAndEveryLaterLayer");
        });
    }

    /**
     * Checks race, spirit root and innate origin as separate axes, then the beast heaven
     * foundation route and how its credit is settled.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1542Batch")
    public static void raceAxesAndBeastRoutesRemainDistinct(GameTestHelper h) {
        // A half-demon keeps its MUTANT_ICE root, and column returns 0.
        CultivationData d = new CultivationData(); d.setRace(Race.HALF_DEMON); d.setSpiritRoot(SpiritRoot.MUTANT_ICE);
        h.m_246336_(d.getSpiritRoot()==SpiritRoot.MUTANT_ICE && BreakthroughChance.column(d)==0, "Half-demon retains root aptitude");
        // DEMON with the BODHI_TREE origin has root NONE but still gets column 0, the same as the
        // mutant root above.
        d.setRace(Race.DEMON); d.setInnateOrigin(InnateOrigin.BODHI_TREE);
        h.m_246336_(d.getSpiritRoot()==SpiritRoot.NONE && BreakthroughChance.column(d)==0,
                "Sacred origin maps to mutant aptitude without a root");
        d.setRealm(Realm.QI_REFINING); d.setQiLayer(13);
        // Credits every cost listed by BeastDaoRules.costs(4,false), so ready(d,4,false) is met by
        // exactly those items.
        for (BeastDaoRules.Cost c : BeastDaoRules.costs(4,false)) d.progression().addCredit(c.id(), c.count());
        h.m_246336_(BeastDaoRules.ready(d,4,false), "Beast heaven costs use human essence");
        // With HEAVEN pending at layer 13, advanceOnSuccess must set the HEAVEN foundation and
        // spend the human_blood_essence credit down to 0.
        d.setPendingFoundationDao(FoundationDao.HEAVEN); d.advanceOnSuccess();
        h.m_246336_(d.getFoundationDao()==FoundationDao.HEAVEN && d.progression().credit("human_blood_essence")==0L,
                "Promotion settles beast credit");
        // A HUMAN foundation may not take a HEAVEN golden core, while a HEAVEN foundation may take
        // EARTH.
        h.m_246336_(!BeastDaoRules.allowed(FoundationDao.HUMAN,GoldenCoreDao.HEAVEN)
                && BeastDaoRules.allowed(FoundationDao.HEAVEN,GoldenCoreDao.EARTH), "Beast core lineage requirements");
        h.m_246336_(TechniquePrerequisites.canEquip(d, Technique.ETERNAL_QI_REFINING),
                "Beast-form demon can equip the neutral endless Qi art");
        pass(h, "raceAxesAndBeastRoutesRemainDistinct");
    }

    /**
     * Feeds twenty blood essences to a demon player, then resets allocations to see which points
     * remain.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1542Batch")
    public static void essenceLifetimeToleranceAndAgeSurviveReset(GameTestHelper h) {
        ServerPlayer p = player(h); CultivationData d = CultivationCapability.get(p).orElseThrow(); d.setRace(Race.DEMON);
        // BloodAge is set once on the stack, so every use in the loop reads the same age of 50.
        // The stack of 20 covers the twenty uses.
        ItemStack blood = new ItemStack(ModItems.HUMAN_BLOOD_ESSENCE.get(), 20); blood.m_41784_().m_128405_("BloodAge", 50);
        for(int i=0;i<20;i++) ModItems.HUMAN_BLOOD_ESSENCE.get().m_5922_(blood,h.m_177100_(),p);
        // 1000 cultivation over twenty uses is 50 per use, equal to the BloodAge set above. The
        // lifetime credit counts all 20 uses, while the dose credit stops at 15.
        h.m_246336_(d.getCultivationProgress()==1000L && d.progression().credit("dose_human_blood_essence")==15L
                && d.progression().credit("human_blood_essence")==20L,
                "Age grants cultivation; tolerance limits only free points");
        // After the reset 15 points stay unallocated, the same number as the dose credit.
        d.marrowResetZhenyuanAllocations();
        h.m_246336_(d.getUnallocatedZhenyuan()==15,
                "Permanent blood points survive allocation reset exactly once");
        pass(h, "essenceLifetimeToleranceAndAgeSurviveReset");
    }

    /**
     * Checks that tribulation stone placement succeeds once at a prepared spot and refuses a
     * second stone there, and that the heart pill recipe has a yield chance of 1.0.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1542Batch")
    public static void stonePlacementAndAlchemyYieldBoundaries(GameTestHelper h) {
        BlockPos pos = h.m_177449_(new BlockPos(3,3,3));
        // Sets the block beneath pos and the block at pos to fixed states before placing, so the
        // first placeStone call starts from a known spot. The second call at the same spot must
        // return false.
        h.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        h.m_177100_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        h.m_246336_(TribulationStoneFeature.placeStone(h.m_177100_(), pos), "One stone on solid ground");
        h.m_246336_(!TribulationStoneFeature.placeStone(h.m_177100_(), pos), "Never overwrite an existing stone");
        // Looks up the recipe by its id; orElseThrow ends the test if it is absent. The instanceof
        // pattern binds it as AlchemyRecipe so yieldChance can be read.
        Recipe<?> r = h.m_177100_().m_7465_()
                .m_44043_(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation","alchemy_question_heart_pill")).orElseThrow();
        h.m_246336_(r instanceof AlchemyRecipe a && a.yieldChance()==1.0,
                "Heart Inquiry brews without a second yield gate");
        pass(h, "stonePlacementAndAlchemyYieldBoundaries");
    }

    /**
     * Saves one NPC's layer and progress into a snapshot, restores them onto a second NPC, then
     * checks how a tribulation stone offer is priced.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1542Batch")
    public static void npcLayerSnapshotAndTwoStackPrices(GameTestHelper h) {
        EntityType<WanderingCultivatorEntity> type=
                ModEntities.WANDERING_CULTIVATOR.get();
        WanderingCultivatorEntity n=type.m_20615_(h.m_177100_());
        // At layer 11 the restored NPC must report a maximum of 1100, so a progress of 1050 sits
        // just below the threshold.
        n.setRealmForGameTest(Realm.QI_REFINING); n.setQiLayer(11); n.setCultivationProgress(1050L);
        CompoundTag tag=n.progressionSnapshot(); WanderingCultivatorEntity c=type.m_20615_(h.m_177100_());
        // applyProgressionSnapshot takes the same 1050 as a separate argument next to the tag.
        c.setRealmForGameTest(Realm.QI_REFINING); c.applyProgressionSnapshot(tag,1050L);
        h.m_246336_(c.qiLayer()==11 && c.getCultivationProgress()==1050L && c.getMaxCultivation()==1100L,
                "Roster restoration preserves exact Qi layer and progress");
        // Puts one tribulation stone into the NPC's container before generateOffers. The search
        // then takes the first offer involving a tribulation stone and fails if there is none.
        c.m_35311_().m_6211_(); c.m_35311_().m_19173_(new ItemStack(ModItems.TRIBULATION_STONE.get()));
        MerchantOffers offers=CultivatorTrades.generateOffers(c);
        MerchantOffer stone=offers.stream().filter(o->o.m_45368_().m_150930_(ModItems.TRIBULATION_STONE.get())).findFirst().orElseThrow();
        // The price of 128 is split into two cost stacks of 64 supreme spirit stones, since 64 is
        // the most one stack may hold.
        h.m_246336_(stone.m_45352_().m_41613_()==64 && stone.m_45364_().m_41613_()==64
                && stone.m_45352_().m_150930_(ModItems.SUPREME_SPIRIT_STONE.get())
                && stone.m_45364_().m_150930_(ModItems.SUPREME_SPIRIT_STONE.get()),
                "128-stone sale uses two legal 64-item cost stacks");
        pass(h, "npcLayerSnapshotAndTwoStackPrices");
    }

    /**
     * Checks that a sect NPC's recorded age stays at 18 days through both the sect life tick and
     * the interaction catch-up.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1542Batch")
    public static void unloadedNpcDoesNotAgeOnDailyOrCatchupTick(GameTestHelper h) {
        ServerLevel level=h.m_177100_();
        SectSavedData data=SectSavedData.get(level);
        BlockPos center=h.m_177449_(new BlockPos(3,3,3));
        // Uses a fixed seed and centre, so the sect record is built the same way on each run.
        SectSavedData.SectRecord sect=data.getOrCreateGeneratedSect(level,15421234L,center,true,24);
        EntityType<WanderingCultivatorEntity> type=
                ModEntities.WANDERING_CULTIVATOR.get();
        WanderingCultivatorEntity npc=type.m_20615_(level);
        npc.assignSectMembershipForGameTest(sect.id,sect.name,SectRole.OUTER_DISCIPLE,center);
        // Registers the member in the saved data, so the setters and reads below that key on sect
        // id and UUID find this NPC.
        data.registerNpcMember(npc,sect.id,SectRole.OUTER_DISCIPLE,center,null,null,null);
        UUID id=npc.m_20148_();
        // Sets age 18.0 and lifespan 100, then ticks 120.0 days. Ageing would reach 138 and pass
        // the lifespan, yet the age must stay at 18.0.
        data.setMemberLifeForGameTest(sect.id,id,18.0,0.0);
        data.setMemberLifespanForGameTest(sect.id,id,100);
        data.tickSectLifeForGameTest(level,sect.id,120.0,null);
        h.m_246336_(data.memberAgeDaysForGameTest(sect.id,id)==18.0,
                "Unloaded NPC remains 18 after 120 unseen days");
        // Sets the creation time to now, marks the sect as not interacted, then marks an
        // interaction at a much later game time. This catch-up must leave the age at 18.0.
        data.setSectCreatedGameTimeForGameTest(sect.id,level.m_46467_());
        data.setSectInteractedForGameTest(sect.id,false);
        data.markSectInteractedForGameTest(level,sect.id,level.m_46467_()+2_880_000L);
        h.m_246336_(data.memberAgeDaysForGameTest(sect.id,id)==18.0,
                "Interaction catch-up cannot retroactively age the NPC");
        // Removes the member from the sect data before the last call on the entity, so the record
        // does not outlive the test.
        data.removeNpcMember(npc);
        npc.m_146870_();
        pass(h,"unloadedNpcDoesNotAgeOnDailyOrCatchupTick");
    }

    /**
     * Starts a tribulation and a metamorphosis on a demon Golden Core peak player, then checks
     * protect against a tribulation damage source while the metamorphosis is active and once it
     * has ended.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1542Batch")
    public static void metamorphosisGuardIsExactlyNinetyNinePercent(GameTestHelper h) {
        ServerPlayer p = player(h); CultivationData d=CultivationCapability.get(p).orElseThrow();
        d.setRealm(Realm.GOLDEN_CORE); d.setSubStage(SubStage.PEAK); d.setRace(Race.DEMON);
        TribulationHandler.beginTribulation(p,d,18,6,50);
        d.progression().startMetamorphosis(h.m_177100_().m_46467_());
        // 100 damage cut by 99 percent leaves 1.0. Applying the cut twice would give 0.01, which
        // falls outside the 0.001 tolerance, so the check also proves it is applied once.
        LivingHurtEvent event=new LivingHurtEvent(p,TribulationHandler.createTribulationSource(h.m_177100_()),100.0F);
        BeastMetamorphosisHandler.protect(event);
        h.m_246336_(Math.abs(event.getAmount()-1.0F)<0.001F, "Animation has 99 percent reduction, applied once");
        // Backdating the start by 120 game ticks puts the metamorphosis at its end, and 100 damage
        // must then pass unchanged.
        d.progression().startMetamorphosis(h.m_177100_().m_46467_()-120L);
        event.setAmount(100.0F); BeastMetamorphosisHandler.protect(event);
        h.m_246336_(event.getAmount()==100.0F, "Protection ends exactly at animation completion");
        // clearTribulation ends the tribulation started above before the test finishes.
        d.clearTribulation(); pass(h, "metamorphosisGuardIsExactlyNinetyNinePercent");
    }

    /**
     * Gives a full layer-13 NPC a foundation pill, runs its cultivation step once with a forced
     * success, and checks that the pill is left alone and no bonus is recorded.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1542Batch")
    public static void npcNoLongerConsumesPlayerBreakthroughPills(GameTestHelper h) throws Exception {
        EntityType<WanderingCultivatorEntity> type=
                ModEntities.WANDERING_CULTIVATOR.get();
        WanderingCultivatorEntity npc=type.m_20615_(h.m_177100_());
        npc.setRealmForGameTest(Realm.QI_REFINING); npc.setQiLayer(13); npc.setCultivationProgress(npc.getMaxCultivation());
        npc.m_35311_().m_19173_(new ItemStack(ModItems.ZHUJI_DAN.get()));
        // Force a successful roll and run the private autonomy tick directly
        Field force=npc.getClass().getDeclaredField("forcedBreakthroughSuccessForGameTest");
        force.setAccessible(true); force.set(npc,true);
        Method tick=npc.getClass().getDeclaredMethod("tickNpcCultivationAutonomy");
        tick.setAccessible(true); tick.invoke(npc);
        // One autonomy tick at full progress must start the breakthrough, while the ZHUJI_DAN
        // count stays at 1 and the snapshot's Pills entry stays at 0.
        h.m_246336_(npc.isNpcBreakingThrough(),"Full NPC starts without cushion or materials");
        h.m_246336_(npc.m_35311_().m_18947_(ModItems.ZHUJI_DAN.get())==1,
                "Player breakthrough pill stays untouched");
        h.m_246336_(npc.progressionSnapshot().m_128451_("Pills")==0,"No NPC probability bonus is created");
        npc.m_146870_(); pass(h,"npcNoLongerConsumesPlayerBreakthroughPills");
    }

    /**
     * Builds an old-format save and checks that loading adds nine constitution points once, and
     * that neither reload nor the major migration adds them again.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1542Batch")
    public static void oldFourStageRewardsMigrateExactlyOnce(GameTestHelper h) {
        CultivationData old=new CultivationData();
        old.setRealm(Realm.FOUNDATION_BUILDING); old.setSubStage(SubStage.EARLY); old.setAttrConstitution(13);
        CompoundTag tag=old.serializeNBT();
        // Drops the ProgressionV2 key and marks the major rebalance as applied, so loading takes
        // the Qi-layer compensation path: constitution goes from 13 to 22.
        tag.m_128473_("ProgressionV2");
        tag.m_128379_("zhenyuanMajorAutoRebalanceApplied",true);
        CultivationData n=new CultivationData(); n.deserializeNBT(tag);
        h.m_246336_(n.getAttrConstitution()==22,"Old foundation receives the nine added Qi-layer automatic points");
        CompoundTag saved=n.serializeNBT(); CultivationData again=new CultivationData();
        again.deserializeNBT(saved);
        // A second load from n's saved tag keeps 22, and calling the major rebalance migration
        // directly returns 0, so neither path pays the nine points twice.
        h.m_246336_(again.getAttrConstitution()==22
                && again.applyZhenyuanMajorAutoRebalanceMigration()==0,
                "Reload and historical major migration cannot pay the Qi compensation twice");
        pass(h,"oldFourStageRewardsMigrateExactlyOnce");
    }

    /**
     * Separates earned beast progression, which still needs metamorphosis, from innate high realms
     * set directly or by a boss spawn.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "progression1542Batch")
    public static void innateHighRealmDoesNotReplayEarnedMetamorphosis(GameTestHelper h) {
        BeastCultivationData earned=new BeastCultivationData();
        // Adding exactly the cost that advanceCost gives for BODY_INTEGRATION and advancing once
        // must leave GOLDEN_CORE with needsMetamorphosis true.
        earned.addQi(BeastProgressionRules.advanceCost(Realm.BODY_INTEGRATION));
        earned.advance();
        h.m_246336_(earned.getRealm()==Realm.GOLDEN_CORE && earned.needsMetamorphosis(),
                "Earned progression still requires metamorphosis");

        BeastCultivationData innate=new BeastCultivationData();
        // promoteInnateRealm sets BODY_INTEGRATION with no metamorphosis pending, and the NBT
        // round trip must keep both the realm and the flag.
        innate.promoteInnateRealm(Realm.BODY_INTEGRATION);
        BeastCultivationData reloaded=new BeastCultivationData();
        reloaded.deserializeNBT(innate.serializeNBT());
        h.m_246336_(reloaded.getRealm()==Realm.BODY_INTEGRATION && !reloaded.needsMetamorphosis(),
                "Innate assignment and reload preserve high realm");

        XuantingSuanniEntity boss=ModEntities.XUANTING_SUANNI.get()
                .m_20615_(h.m_177100_());
        // Runs the boss's spawn call with MobSpawnType.COMMAND at the test origin. The checks that
        // follow read the realm and health it leaves behind.
        boss.m_6518_(h.m_177100_(),
                h.m_177100_().m_6436_(h.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.COMMAND,null,null);
        BeastCultivationData beast=BeastCapability.get(boss).orElseThrow();
        // The comparison uses ordinal, so any Realm declared after BODY_INTEGRATION also passes.
        h.m_246336_(beast.getRealm().ordinal()>=Realm.BODY_INTEGRATION.ordinal(),
                "Actual innate boss spawn retains Body Integration or higher");
        // Both health values must match 320 plus the technique max HP bonus plus 800·x/(200+x),
        // where x is the first effective zhenyuan attribute. For example, x=200 adds 400 and x=600
        // adds 600, so that term stays below 800. The tolerance is 0.01.
        h.m_246336_(boss.m_21223_()==boss.m_21233_()
                && Math.abs(boss.m_21233_()-(320.0+boss.getAggregatedTechniqueBonus().maxHp
                +800.0*boss.getEffectiveZhenyuanAttrs()[0]/(200.0+boss.getEffectiveZhenyuanAttrs()[0])))<0.01,
                "Boss retains full innate effective health");
        boss.m_146870_();
        pass(h,"innateHighRealmDoesNotReplayEarnedMetamorphosis");
    }
}
