/*
 * Game tests checking that non-player cultivators (wandering cultivator entities and wild beasts)
 * move up layers and realms without admission materials, pills or random rolls, while player
 * admission and pill rules stay in force. Most tests build an entity through npc(), which fills
 * its cultivation bar, then run its private tick methods by reflection and check the layer, realm,
 * breakthrough flag and inventory. Beast tests go through BeastCultivationHandler and the beast
 * capability data. The player test builds a ServerPlayer with its own packet listener. Every test
 * runs in the same batch on the shared sect_cleanup_empty template and calls m_146870_ on the
 * entities it spawned before pass.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.BreakthroughAdmission;
import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.NpcCultivationRules;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.DemonBeastCombatGoal;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the teldavo_cultivation namespace, and template names are not prefixed with
 * the class name, so each test uses the sect_cleanup_empty structure directly.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NonPlayerProgression1545GameTests {
    /**
     * HUMAN gets a null lineage and every other race gets XUAN_WU. The third argument is false
     * only for DEMON. Progress is set to the maximum so the bar is already full. For example,
     * npc(h, DEMON, QI_REFINING, 1) starts at layer 1 with a full bar, so one autonomy tick is
     * expected to reach layer 2.
     */
    private static WanderingCultivatorEntity npc(GameTestHelper h, Race race, Realm realm, int layer) {
        WanderingCultivatorEntity n = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(h.m_177100_());
        n.setNpcRace(race, race == Race.HUMAN ? null : BeastLineage.XUAN_WU, race != Race.DEMON);
        n.setRealmForGameTest(realm);
        n.setQiLayer(layer);
        n.setCultivationProgress(n.getMaxCultivation());
        return n;
    }
    /**
     * getDeclaredMethod looks only at the runtime class and only finds no-argument methods, so the
     * target must be declared on WanderingCultivatorEntity itself. Anything the invoked method
     * throws comes back wrapped in InvocationTargetException and fails the test.
     */
    private static void invoke(WanderingCultivatorEntity n, String method) throws Exception {
        Method m = n.getClass().getDeclaredMethod(method); m.setAccessible(true); m.invoke(n);
    }
    /**
     * Logs the test name before finishing through the helper, so passing tests can be found in the
     * server log.
     */
    private static void pass(GameTestHelper h, String name) { TeldavoCultivationMod.LOGGER.info("NonPlayer1545 PASS {}", name); h.m_177412_(); }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "nonPlayer1545Batch")
    public static void allNpcRacesAdvanceWithoutAdmission(GameTestHelper h) throws Exception {
        // Each race is checked twice: once for a minor step inside QI_REFINING, and once for the
        // MORTAL-to-QI_REFINING entry.
        for (Race race : Race.values()) {
            WanderingCultivatorEntity n = npc(h, race, Realm.QI_REFINING, 1);
            invoke(n, "tickNpcCultivationAutonomy");
            // The breakthrough flag must stay false, because a minor step is committed in the same
            // tick rather than through a windup.
            h.m_246336_(n.qiLayer() == 2L && !n.isNpcBreakingThrough(), "Full minor stage advances immediately: " + race);
            h.m_246336_(n.m_35311_().m_7983_(), "No material or pill required: " + race);
            n.m_146870_();
            // A full MORTAL at layer 1 must land on QI_REFINING layer 1 after a single tick.
            n = npc(h, race, Realm.MORTAL, 1);
            invoke(n, "tickNpcCultivationAutonomy");
            h.m_246336_(n.getRealm() == Realm.QI_REFINING && n.qiLayer() == 1L, "Mortal admission is also automatic: " + race);
            n.m_146870_();
        }
        pass(h, "allNpcRacesAdvanceWithoutAdmission");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "nonPlayer1545Batch")
    public static void revealedNpcActuallyTicksCultivation(GameTestHelper h) {
        WanderingCultivatorEntity n = npc(h, Race.DEMON, Realm.QI_REFINING, 1);
        // Goes through m_8107_ instead of the reflective call, to prove that the entity's normal
        // per-tick path reaches the cultivation logic.
        n.m_8107_();
        h.m_246336_(n.qiLayer() == 2L, "Beast form must reach cultivation authority from aiStep");
        n.m_146870_(); pass(h, "revealedNpcActuallyTicksCultivation");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "nonPlayer1545Batch")
    public static void npcMajorSurvivalHasNoRandomRoll(GameTestHelper h) throws Exception {
        for (Race race : Race.values()) {
            // With layer 13 and a full bar in QI_REFINING, the tick is expected to start a major
            // breakthrough rather than a minor step.
            WanderingCultivatorEntity n = npc(h, race, Realm.QI_REFINING, 13);
            n.m_20331_(true); invoke(n, "tickNpcCultivationAutonomy");
            h.m_246336_(n.isNpcBreakingThrough(), "Major tribulation starts without materials or cushion");
            // Runs the windup at most 100 times and stops once the flag clears. If the trial is
            // still running after 100 calls, the realm check below fails.
            for (int i = 0; i < 100 && n.isNpcBreakingThrough(); i++) invoke(n, "tickNpcBreakthroughWindup");
            h.m_246336_(n.getRealm() == Realm.FOUNDATION_BUILDING, "Survivor advances without a probability roll: " + race);
            h.m_246336_(n.m_35311_().m_7983_(), "No payment created or consumed");
            n.m_146870_();
        }
        pass(h, "npcMajorSurvivalHasNoRandomRoll");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "nonPlayer1545Batch")
    public static void npcLightningHurtsWithoutCancellingTrial(GameTestHelper h) throws Exception {
        WanderingCultivatorEntity n = npc(h, Race.HUMAN, Realm.QI_REFINING, 13);
        // The first tick starts the trial, since layer 13 is full. The combat qi setter then runs
        // before the lightning strike is measured.
        invoke(n, "tickNpcCultivationAutonomy"); n.setCombatQiForGameTest(0L, 1L);
        // The reading from m_21223_ is taken before the strike and must be lower afterwards, while
        // the breakthrough flag must survive the entity's own lightning.
        float before = n.m_21223_(); invoke(n, "spawnNpcBreakthroughLightning");
        h.m_246336_(n.m_21223_() < before, "Lightning must cause real health damage");
        h.m_246336_(n.isNpcBreakingThrough(), "Own lightning must not cancel the trial");
        n.m_146870_(); pass(h, "npcLightningHurtsWithoutCancellingTrial");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "nonPlayer1545Batch")
    public static void npcCombatDefersButDoesNotLoseProgress(GameTestHelper h) throws Exception {
        WanderingCultivatorEntity n = npc(h, Race.DEMON, Realm.QI_REFINING, 1);
        // Giving the entity a freshly created zombie as its target makes the first tick defer.
        Zombie target = EntityType.f_20501_.m_20615_(h.m_177100_()); n.m_6710_(target);
        invoke(n, "tickNpcCultivationAutonomy");
        // Both the layer and the full bar must be unchanged, so deferring neither advances nor
        // spends progress.
        h.m_246336_(n.qiLayer() == 1L && n.getCultivationProgress() == n.getMaxCultivation(),
                "Combat defers without charging cultivation");
        // Clearing the target with null lets the very next tick take the step that was deferred.
        n.m_6710_(null); invoke(n, "tickNpcCultivationAutonomy");
        h.m_246336_(n.qiLayer() == 2L, "Advance when combat ends"); n.m_146870_(); target.m_146870_();
        pass(h, "npcCombatDefersButDoesNotLoseProgress");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "nonPlayer1545Batch")
    public static void wildBeastPillsAndSaveRemainDeterministic(GameTestHelper h) {
        XuanGuiEntity b = ModEntities.XUAN_GUI.get().m_20615_(h.m_177100_());
        BeastCultivationData data = BeastCapability.get(b).orElseThrow();
        ItemStack breakthrough = new ItemStack(ModItems.ZHUJI_DAN.get());
        // A ZHUJI_DAN must be refused, and its stack count must stay at 1.
        h.m_246336_(!BeastCultivationHandler.feedCultivationPill(b, breakthrough, false) && breakthrough.m_41613_() == 1,
                "Player breakthrough pills are not beast cultivation food");
        // A stack of two is used, so consuming exactly one leaves a count of 1. The beast must
        // also be in QI_REFINING afterwards.
        ItemStack pill = new ItemStack(ModItems.PILL_CULTIVATION_IMMORTAL.get(), 2);
        h.m_246336_(BeastCultivationHandler.feedCultivationPill(b, pill, false), "A real wild beast accepts a cultivation pill");
        h.m_246336_(pill.m_41613_() == 1 && data.getRealm() == Realm.QI_REFINING, "One full pill advances one major threshold");
        // Round-trips through serializeNBT into a fresh BeastCultivationData, so the realm and
        // accumulated qi come only from the saved tag.
        BeastCultivationData loaded = new BeastCultivationData(); loaded.deserializeNBT(data.serializeNBT());
        h.m_246336_(loaded.getRealm() == data.getRealm() && loaded.getQiAccumulated() == data.getQiAccumulated(),
                "Save does not reroll or lose cultivation");
        b.m_146870_(); pass(h, "wildBeastPillsAndSaveRemainDeterministic");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "nonPlayer1545Batch")
    public static void playerAdmissionAndPillsRemainForEveryRace(GameTestHelper h) {
        for (Race race : Race.values()) {
            // Each race gets a new player with a random UUID, so the cultivation data from earlier
            // iterations is never reused.
            ServerPlayer player = new ServerPlayer(h.m_177100_().m_7654_(), h.m_177100_(), new GameProfile(UUID.randomUUID(), "PlayerGate1545"));
            // The packet listener is attached with a serverbound Connection before any item is
            // used on the player.
            player.f_8906_ = new ServerGamePacketListenerImpl(h.m_177100_().m_7654_(), new Connection(PacketFlow.SERVERBOUND), player);
            CultivationData d = CultivationCapability.get(player).orElseThrow(); d.setRace(race); d.setRealm(Realm.QI_REFINING); d.setQiLayer(1);
            // Uses the pill item's own handler with this player and level. Afterwards the pill
            // count must be 1 and pillBonus must be 4, within a tolerance of 0.001.
            ItemStack pill = new ItemStack(ModItems.QI_GATHERING_PILL.get()); pill.m_41720_().m_5922_(pill, h.m_177100_(), player);
            h.m_246336_(d.progression().pills() == 1 && Math.abs(BreakthroughChance.pillBonus(d) - 4D) < 0.001,
                    "Player pill probability retained: " + race);
            // At SOUL_FORMATION PEAK, admission must fail with an empty inventory. It must pass
            // once a VOID_CRYSTAL is placed in slot 0 of the inventory list.
            d.setRealm(Realm.SOUL_FORMATION); d.setSubStage(SubStage.PEAK);
            h.m_246336_(!BreakthroughAdmission.ready(player, d), "Player still requires material: " + race);
            player.m_150109_().f_35974_.set(0, new ItemStack(ModItems.VOID_CRYSTAL.get()));
            h.m_246336_(BreakthroughAdmission.ready(player, d), "Material admits player: " + race);
        }
        pass(h, "playerAdmissionAndPillsRemainForEveryRace");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "nonPlayer1545Batch")
    public static void npcMinorThunderAndReloadAreIndependent(GameTestHelper h) throws Exception {
        // For every race, the NPC rules at TRIBULATION_TRANSCENDENCE EARLY layer 1 must not
        // require a tribulation. The player profile for the same realm and stage still must.
        for (Race race : Race.values()) h.m_246336_(!NpcCultivationRules.tribulation(
                Realm.TRIBULATION_TRANSCENDENCE, SubStage.EARLY, 1, race, FoundationDao.HUMAN, GoldenCoreDao.HUMAN)
                .requiresTribulation(), "Non-player minor stage has no tribulation");
        h.m_246336_(CultivationProgressionRules.tribulationProfile(Realm.TRIBULATION_TRANSCENDENCE, SubStage.EARLY,
                FoundationDao.HUMAN, GoldenCoreDao.HUMAN).requiresTribulation(), "Player minor tribulation remains unchanged");
        // A full layer-12 entity is written to a tag and then dropped. A freshly created entity
        // reads that tag, so layer 13 after one tick can only come from saved state.
        WanderingCultivatorEntity old = npc(h, Race.DEMON, Realm.QI_REFINING, 12);
        CompoundTag tag = new CompoundTag(); old.m_20240_(tag); old.m_146870_();
        WanderingCultivatorEntity loaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(h.m_177100_());
        loaded.m_20258_(tag); invoke(loaded, "tickNpcCultivationAutonomy");
        h.m_246336_(loaded.qiLayer() == 13L, "Full saved NPC advances without old pill credits");
        loaded.m_146870_(); pass(h, "npcMinorThunderAndReloadAreIndependent");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "nonPlayer1545Batch")
    public static void accelerationCannotSkipNpcLightning(GameTestHelper h) throws Exception {
        // The first tick at layer 13 starts the trial, so a breakthrough countdown is in progress.
        WanderingCultivatorEntity n = npc(h, Race.DEMON, Realm.QI_REFINING, 13); invoke(n, "tickNpcCultivationAutonomy");
        // npcBreakthroughTicks is private, so it is read by reflection before and after 999
        // accelerated ticks. It must not move, and the realm must still be QI_REFINING.
        Field ticks = n.getClass().getDeclaredField("npcBreakthroughTicks");
        ticks.setAccessible(true); int before = ticks.getInt(n); n.advanceAcceleratedTicks(999);
        h.m_246336_(ticks.getInt(n) == before && n.getRealm() == Realm.QI_REFINING,
                "Accelerated counters cannot skip real lightning or commit the realm");
        // The state set through m_20242_ must be cleared by one tick of the combat goal while the
        // trial runs.
        var goal = new DemonBeastCombatGoal(n); n.m_20242_(true); goal.m_8037_();
        h.m_246336_(!n.m_20068_(), "Beast combat yields its flight state to the trial");
        n.m_146870_(); pass(h, "accelerationCannotSkipNpcLightning");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "nonPlayer1545Batch")
    public static void beastFoodRejectsCombatWithoutSpending(GameTestHelper h) {
        XuanGuiEntity b = ModEntities.XUAN_GUI.get().m_20615_(h.m_177100_());
        // A beast with a live zombie target must refuse the pill and keep the stack count at 1.
        Zombie target = EntityType.f_20501_.m_20615_(h.m_177100_()); b.m_6710_(target);
        ItemStack pill = new ItemStack(ModItems.PILL_CULTIVATION_IMMORTAL.get());
        h.m_246336_(!BeastCultivationHandler.feedCultivationPill(b, pill, false) && pill.m_41613_() == 1, "Combat does not eat the pill");
        // With the target cleared and the third argument true, the feed must succeed and still
        // leave the count at 1.
        b.m_6710_(null); h.m_246336_(BeastCultivationHandler.feedCultivationPill(b, pill, true) && pill.m_41613_() == 1,
                "Creative feeding advances without deleting inventory");
        b.m_146870_(); target.m_146870_(); pass(h, "beastFoodRejectsCombatWithoutSpending");
    }
}
