/*
 * Game tests that drive the demon siege lifecycle on a real server level and check phases, unit
 * membership and persistence. Each test builds a Scene, which spawns a demon cultivator leader,
 * registers a campaign for it against a small box around a fixture center, and enrols the leader
 * as commander. The tests then push that campaign through the controller, census, revenge
 * promotion and the private wave scheduler. Between steps they assert on the shared
 * DemonSiegeData, sometimes after a save and load round trip through a CompoundTag. Scene.close
 * undoes every registration it made and removes its spawned entities.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeArmy;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeBattle;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeCensus;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeController;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeLocator;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTarget;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTickets;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DemonSiegeLifecycle1643GameTests {
    /**
     * Every test uses this batch name so they all run in the same batch.
     */
    private static final String BATCH = "demonSiege1643";

    /**
     * Writes a marker line before declaring success, so a log scan can confirm each test by the
     * lowercase name it passes in.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        h.m_177412_();
    }

    /**
     * Holds the fixture for one test: the helper, the shared siege data, the leader and its
     * campaign and target, and every body it spawns. The entities list is what close discards, so
     * anything created through npc or defender is removed with the scene.
     */
    private static final class Scene implements AutoCloseable {
        final GameTestHelper h;
        final DemonSiegeData data;
        final WanderingCultivatorEntity leader;
        final DemonSiegeData.Campaign campaign;
        final DemonSiegeTarget target;
        final List<Entity> entities = new ArrayList<>();

        /**
         * max is passed straight to the campaign; the later tests treat a max campaign as the
         * ten-wave revenge form. The campaign starts in WAVES with its target, camp and commander
         * already set, so controller and scheduler calls see an active siege at once.
         */
        Scene(GameTestHelper h, boolean max) {
            this.h = h;
            data = DemonSiegeData.get(h.m_177100_().m_7654_());
            leader = npc(4);
            campaign = new DemonSiegeData.Campaign(leader.m_20148_(), max);
            BlockPos center = h.m_177449_(new BlockPos(8, 5, 8));
            // A random UUID in the key gives each scene its own target, so captured-target checks
            // cannot match a site left by another test. The box is the center block grown by 5 on
            // every axis, the same radius passed before it.
            target = new DemonSiegeTarget("sect:" + UUID.randomUUID(), "\"Fixture\"",
                    h.m_177100_().m_46472_().m_135782_().toString(), center, 5,
                    new AABB(center).m_82377_(5.0D, 5.0D, 5.0D));
            // The target is stored in saved form on the campaign, so it travels with the campaign
            // through save and load.
            campaign.target = target.save();
            // The camp is the leader's spawn block; the wave test checks the 3x3 chunk area around
            // it.
            campaign.camp = leader.m_20183_();
            campaign.phase = DemonSiegeData.Phase.WAVES;
            // Campaigns are keyed by the leader UUID, and close removes them by that same key.
            data.campaigns.put(campaign.leaderId, campaign);
            DemonSiegeLocator.observe(leader);
            // Ties close to the leader's cleanup, so shared data is cleared even for the timed
            // test, which returns before its scheduled checks run and never uses
            // try-with-resources.
            TalismanFixtureLifecycle.onCleanup(leader, this::close);
            // The commander is enrolled only after the campaign is in data.campaigns, so
            // registration finds the campaign it belongs to.
            member(leader, DemonSiegeData.Role.COMMANDER);
        }

        /**
         * Spawns a demon NPC with a fox lineage at (x, 5, 5) relative to the test structure. It is
         * tracked for cleanup and marked as a fixture before it is added to the level, and the
         * last assertion fails the test if the level refuses it.
         */
        WanderingCultivatorEntity npc(int x) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(h.m_177100_());
            h.m_246336_(npc != null, "Registered NPC");
            npc.makeEphemeralForGameTest();
            npc.m_21557_(true); npc.m_20242_(true);
            npc.setNpcRace(Race.DEMON, BeastLineage.QINGQIU_FOX, true);
            npc.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(x, 5, 5))));
            entities.add(npc); TalismanFixtureLifecycle.track(h, npc);
            GameTestEntityIsolationHooks.markFixture(h, npc, "teldavo_gametest:demon_lifecycle_1643");
            h.m_246336_(h.m_177100_().m_7967_(npc), "Actual admission");
            return npc;
        }

        /**
         * Delegates to the battle registry. The tests then expect a unit in data.units under the
         * NPC's UUID that carries the campaign's battleId and this role.
         */
        void member(WanderingCultivatorEntity npc, DemonSiegeData.Role role) {
            DemonSiegeBattle.register(data, campaign, npc, role);
        }

        /**
         * Places a villager at the target center, inside the target box, so the census counts it
         * as a local defender and the site cannot be conquered while it stays.
         */
        Villager defender() {
            Villager villager = EntityType.f_20492_.m_20615_(h.m_177100_());
            h.m_246336_(villager != null, "Villager exists");
            villager.m_21557_(true); villager.m_20242_(true);
            villager.m_146884_(Vec3.m_82539_(target.center()));
            entities.add(villager); TalismanFixtureLifecycle.track(h, villager);
            GameTestEntityIsolationHooks.markFixture(h, villager, "teldavo_gametest:demon_lifecycle_1643");
            h.m_246336_(h.m_177100_().m_7967_(villager), "Defender admitted");
            return villager;
        }

        // Calls the private wave scheduler directly.
        void waves() {
            // The scheduler is static, which is why invoke gets a null receiver. A missing or
            // changed signature becomes an AssertionError, so the test fails instead of skipping
            // the scheduler.
            try {
                Method method = DemonSiegeBattle.class.getDeclaredMethod(
                        "waves", ServerLevel.class, DemonSiegeData.class, DemonSiegeData.Campaign.class, DemonSiegeTarget.class);
                method.setAccessible(true);
                method.invoke(null, h.m_177100_(), data, campaign, target);
            } catch (ReflectiveOperationException failure) {
                throw new AssertionError("Real wave scheduler", failure);
            }
        }

        /**
         * Clears runtime state first: census memory, the camp ticket keyed by battleId, and the
         * locator entry. Then it removes units and grudges whose leaderId matches, then the
         * campaign and leader records, and last the spawned bodies. Marking the data changed at
         * the end makes the removals part of what gets saved.
         */
        @Override public void close() {
            DemonSiegeCensus.forget(campaign);
            DemonSiegeTickets.release(h.m_177100_().m_7654_(), "camp:" + campaign.battleId);
            DemonSiegeLocator.release(h.m_177100_().m_7654_(), campaign.leaderId);
            data.units.entrySet().removeIf(e -> e.getValue().leaderId.equals(campaign.leaderId));
            data.grudges.entrySet().removeIf(e -> e.getValue().leaderId.equals(campaign.leaderId));
            data.campaigns.remove(campaign.leaderId); data.leaders.remove(campaign.leaderId);
            for (Entity entity : entities) entity.m_146870_(); data.m_77762_();
        }
    }

    /**
     * Gets a 160-tick timeout because its checks run at ticks 60 and 110. The Scene is not closed
     * here; the leader cleanup hook disposes of it.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5L, m_177042_ = 160)
    public static void demon1643ArmyWaitPreservesCultivationPillsAndWandererResumes(GameTestHelper h) {
        Scene s = new Scene(h, false);
        // A negative waveAge keeps the scheduler in its inter-wave delay for the whole check
        // window, and a guard quota of 0 means no guards are recruited. Together they keep the
        // army down to the commander alone.
        s.campaign.waveAge = -200; s.campaign.guardQuota = 0;
        // Automatic targeting is switched off so the commander does not engage the defender. The
        // defender keeps the settlement occupied, so the siege neither resolves nor gets
        // conquered.
        s.leader.disableAutomaticCombatTargetingForGameTest(); Villager defender = s.defender(); defender.m_20331_(true);
        // A fake player is the audience. hasAudience must be true for the controller to keep
        // driving the campaign, as the tick-60 check shows.
        ServerPlayer audience = FrostMirrorArmorGameTestFixtures.fakePlayer(
                h, h.m_177100_(), UUID.randomUUID().toString(), "SiegePillWait",
                new BlockPos(8, 8, 8), 0.0F);
        TalismanFixtureLifecycle.track(h, audience);
        GameTestEntityIsolationHooks.markFixture(h, audience, "teldavo_gametest:demon_lifecycle_1643");
        // Players are not in Scene.entities, so the audience gets its own cleanup. It is removed
        // through the level if still listed there, and discarded directly otherwise.
        TalismanFixtureLifecycle.onCleanup(s.leader, () -> {
            if (h.m_177100_().m_6907_().contains(audience)) h.m_177100_().m_143261_(audience, Entity.RemovalReason.DISCARDED);
            else if (!audience.m_213877_()) audience.m_146870_();
        });
        FrostMirrorArmorGameTestFixtures.preparePlayer(h, audience, 0L);
        audience.m_150110_().f_35937_ = true; audience.m_150110_().f_35934_ = true; audience.m_20242_(true);
        h.m_177100_().m_8834_(audience);
        h.m_246336_(h.m_177100_().m_8791_(audience.m_20148_()) == audience
                        && h.m_177100_().m_6907_().contains(audience)
                        && DemonSiegeBattle.hasAudience(h.m_177100_(), s.target),
                "Own audience is physically admitted");
        // Kept so later checks can show that the very same unit object is still registered, not a
        // rebuilt one.
        DemonSiegeData.Unit commander = s.data.units.get(s.leader.m_20148_());
        h.m_246336_(commander != null
                        && commander.id.equals(s.leader.m_20148_())
                        && commander.leaderId.equals(s.campaign.leaderId)
                        && commander.battleId.equals(s.campaign.battleId)
                        && commander.role == DemonSiegeData.Role.COMMANDER,
                "Original commander has exact campaign membership");
        // Baseline for the pill check: golden core realm, an emptied inventory with 8 low
        // cultivation pills in slot 0, and zero progress. Any pill use shows up as a smaller stack
        // or as progress above zero.
        s.leader.setRealmForGameTest(Realm.GOLDEN_CORE);
        s.leader.m_35311_().m_6211_();
        s.leader.m_35311_().m_6836_(0, new ItemStack(ModItems.PILL_CULTIVATION_LOW.get(), 8));
        // The starting tick count lets the tick-60 check prove the NPC really ticked.
        s.leader.setCultivationProgress(0L); int initialTicks = s.leader.f_19797_;
        // The state string is appended to most messages so a failure shows the campaign and entity
        // positions at that moment.
        h.m_177306_(60L, () -> {
            String state = "; phase=" + s.campaign.phase + " member="
                    + DemonSiegeArmy.isParticipant(s.leader) + " target="
                    + (s.leader.m_5448_() == null ? "null" : s.leader.m_5448_().m_20148_())
                    + " age=" + s.campaign.age + " wave=" + s.campaign.wave
                    + " waveAge=" + s.campaign.waveAge + " captured="
                    + s.campaign.capturedTargets + " leader=" + s.leader.m_20183_()
                    + " defender=" + defender.m_20183_() + " defenderAlive="
                    + defender.m_6084_() + " audience=" + audience.m_20183_()
                    + " audienceAlive=" + audience.m_6084_();
            // At least 50 of the 60 elapsed ticks must have run on the NPC; otherwise unused pills
            // would prove nothing.
            h.m_246336_(s.leader.f_19797_ - initialTicks >= 50,
                    "Actual loaded NPC ticks exercise the normal idle inventory lane" + state);
            h.m_246336_(DemonSiegeArmy.isParticipant(s.leader) && s.leader.m_5448_() == null,
                    "Commander is still waiting in the active siege without a living target" + state);
            h.m_246336_(s.data.campaigns.get(s.campaign.leaderId) == s.campaign
                            && s.campaign.phase == DemonSiegeData.Phase.WAVES
                            && s.campaign.age > 0 && s.data.units.get(s.leader.m_20148_()) == commander
                            && commander.id.equals(s.leader.m_20148_())
                            && commander.battleId.equals(s.campaign.battleId),
                    "Real controller progressed the same active campaign" + state);
            // Exactly one unit carries this battleId, the commander, so the preparation stage has
            // enrolled no extra troops.
            h.m_246336_(s.campaign.wave == 0 && s.campaign.waveAge < 0
                            && s.campaign.guardsSpawned == 0 && s.campaign.spawnedInWave == 0
                            && s.data.units.values().stream().filter(unit ->
                            unit.battleId.equals(s.campaign.battleId)).count() == 1L,
                    "Bounded preparation has not recruited unowned troops" + state);
            h.m_246336_(defender.m_6084_() && !defender.m_213877_()
                            && h.m_177100_().m_8791_(defender.m_20148_()) == defender
                            && s.target.contains(defender.m_20182_())
                            && DemonSiegeCensus.isDefender(defender)
                            && DemonSiegeCensus.knownDefenders(h.m_177100_().m_7654_(), s.campaign) > 0,
                    "A real local defender keeps the observed settlement occupied" + state);
            h.m_246336_(audience.m_6084_() && !audience.m_5833_()
                            && h.m_177100_().m_8791_(audience.m_20148_()) == audience
                            && h.m_177100_().m_6907_().contains(audience)
                            && DemonSiegeBattle.hasAudience(h.m_177100_(), s.target),
                    "Own living audience still drives the controller" + state);
            // A stack still at 8 and progress still at 0 after at least 50 ticks show that siege
            // membership blocked pill use.
            h.m_246336_(s.leader.m_35311_().m_8020_(0).m_150930_(ModItems.PILL_CULTIVATION_LOW.get())
                            && s.leader.m_35311_().m_8020_(0).m_41613_() == 8
                            && s.leader.getCultivationProgress() == 0L,
                    "Waiting siege troops cannot consume cultivation pills or change progress");
            // Ends the campaign and drops the commander unit, which releases the leader from the
            // siege. Clearing its target lets the later check observe it as an ordinary wanderer.
            s.campaign.phase = DemonSiegeData.Phase.ENDED;
            s.data.units.remove(s.leader.m_20148_()); s.data.m_77762_(); s.leader.m_21561_(false); s.leader.m_6710_(null);
        });
        // Fifty ticks after release, the same body must still be the one the level returns for its
        // UUID, and it must have used pills and gained progress.
        h.m_177306_(110L, () -> {
            h.m_246336_(s.leader.m_6084_() && !s.leader.m_213877_()
                            && h.m_177100_().m_8791_(s.leader.m_20148_()) == s.leader,
                    "The original commander body survives release");
            h.m_246336_(!DemonSiegeArmy.isParticipant(s.leader)
                            && s.leader.m_35311_().m_8020_(0).m_41613_() < 8
                            && s.leader.getCultivationProgress() > 0L,
                    "The same surviving wanderer resumes native pill consumption after the siege");
            // Passing is declared only here, after the post-release checks. Cleanup still comes
            // from the hook registered in the Scene constructor.
            pass(h, "demon1643armywaitpreservescultivationpillsandwandererresumes");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5L)
    public static void demon1643OrdinaryFinalAssaultUpgradesToTenWaveRevenge(GameTestHelper h) {
        // Sets up an ordinary campaign in its final assault at wave 5 with nothing left to spawn.
        // A GUARD enrolled beforehand lets the test check that existing troops survive promotion.
        try (Scene s = new Scene(h, false)) {
            WanderingCultivatorEntity guard = s.npc(10);
            s.member(guard, DemonSiegeData.Role.GUARD);
            s.campaign.phase = DemonSiegeData.Phase.FINAL_ASSAULT;
            s.campaign.wave = 5; s.campaign.waveQuota = 0; s.campaign.spawnedInWave = 0;
            UUID battle = s.campaign.battleId; UUID killer = UUID.randomUUID();
            // revenge is expected to change the existing campaign object in place, not create a
            // new one. That is why promoted is compared to s.campaign by identity and must keep
            // the same battleId.
            DemonSiegeData.Campaign promoted = s.data.revenge(s.leader.m_20148_(), killer);
            h.m_246336_(promoted == s.campaign && promoted.max && promoted.battleId.equals(battle),
                    "Promotion retains actual battle and commander");
            h.m_246336_(promoted.phase == DemonSiegeData.Phase.WAVES && promoted.guardQuota >= 4,
                    "MAX resumes its remaining waves and guard quota");
            h.m_246336_(s.data.units.get(guard.m_20148_()).battleId.equals(battle)
                            && promoted.killers.contains(killer),
                    "Existing troops and permanent killer receipt retained");
            // Setting guardsSpawned to the quota means guard recruitment cannot hold the scheduler
            // back. Starting from wave 5, one scheduler call must then move on to wave 6 and stay
            // in WAVES, because a max campaign has ten waves.
            promoted.guardsSpawned = promoted.guardQuota; s.waves();
            h.m_246336_(promoted.wave == 6 && promoted.phase == DemonSiegeData.Phase.WAVES,
                    "Fifth ordinary wave cannot prematurely end a ten-wave revenge");
        }
        pass(h, "demon1643ordinaryfinalassaultupgradestotenwaverevenge");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5L)
    public static void demon1643OrdinaryVictoryKeepsBodiesAtCapturedTown(GameTestHelper h) {
        // An ordinary campaign with one RAIDER. The leader's position, health and qi are taken
        // before conquest so the test can show conquest left the leader's body untouched.
        try (Scene s = new Scene(h, false)) {
            WanderingCultivatorEntity raider = s.npc(9);
            s.member(raider, DemonSiegeData.Role.RAIDER);
            Vec3 at = s.leader.m_20182_(); float hp = s.leader.m_21223_(); long qi = s.leader.getCurrentQi();
            // Conquest of a non-max campaign should end it. The test then expects the target key
            // recorded as captured and both units deregistered.
            DemonSiegeController.conquered(h.m_177100_().m_7654_(), s.campaign);
            h.m_246336_(s.campaign.phase == DemonSiegeData.Phase.ENDED
                            && s.campaign.capturedTargets.contains(s.target.key()),
                    "Ordinary victory has one terminal site");
            h.m_246336_(s.leader.m_6084_() && s.leader.m_20182_().equals(at)
                            && s.leader.m_21223_() == hp && s.leader.getCurrentQi() == qi,
                    "Original leader remains unchanged locally");
            h.m_246336_(!s.data.units.containsKey(s.leader.m_20148_())
                            && !s.data.units.containsKey(raider.m_20148_()),
                    "Both become ordinary wanderers");
            // The raider stays alive and gets a persistent flag instead of being discarded, so
            // troops settle at the captured town.
            h.m_246336_(raider.m_6084_() && raider.getPersistentData().m_128471_("DemonSiegeSettledWanderer"),
                    "Troops are not discarded after winning");
            h.m_246336_(DemonSiegeArmy.suppressesHomeRoutine(h.m_177100_().m_7654_(), s.leader.m_20148_()),
                    "Original home journey cannot reclaim winner");
        }
        pass(h, "demon1643ordinaryvictorykeepsbodiesatcapturedtown");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5L)
    public static void demon1643MaxVictoryRetainsSameCommanderForNextCity(GameTestHelper h) {
        // A max campaign with a GUARD and one recorded killer. Conquest should park it in WAITING
        // with the commander still enrolled and the guard released.
        try (Scene s = new Scene(h, true)) {
            WanderingCultivatorEntity guard = s.npc(10); s.member(guard, DemonSiegeData.Role.GUARD);
            UUID killer = UUID.randomUUID(); s.campaign.killers.add(killer);
            DemonSiegeController.conquered(h.m_177100_().m_7654_(), s.campaign);
            h.m_246336_(s.campaign.phase == DemonSiegeData.Phase.WAITING
                            && s.data.units.containsKey(s.leader.m_20148_()),
                    "MAX waits with original commander still owned");
            h.m_246336_(!s.data.units.containsKey(guard.m_20148_()) && guard.m_6084_(),
                    "Remaining recruits stay in conquered place");
            // Saves into a fresh tag and loads it into a separate data instance to stand in for a
            // server restart. The test reads only the loaded copy.
            DemonSiegeData loaded = DemonSiegeData.load(s.data.m_7176_(new CompoundTag()));
            DemonSiegeData.Campaign c = loaded.campaigns.get(s.leader.m_20148_());
            h.m_246336_(c.max && c.killers.contains(killer)
                            && c.capturedTargets.contains(s.target.key())
                            && loaded.units.get(s.leader.m_20148_()).role == DemonSiegeData.Role.COMMANDER,
                    "Restart keeps revenge, captured site and exact commander reference");
        }
        pass(h, "demon1643maxvictoryretainssamecommanderfornextcity");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5L)
    public static void demon1643CommanderDeathOrdersRetreatWithoutDeletingArmy(GameTestHelper h) {
        // A grudge linked to this leader is added first so the test can show commanderDied clears
        // grudges tied to the dead commander.
        try (Scene s = new Scene(h, true)) {
            WanderingCultivatorEntity raider = s.npc(10); s.member(raider, DemonSiegeData.Role.RAIDER);
            UUID player = UUID.randomUUID();
            s.data.grudges.put(player, new DemonSiegeData.Grudge(player, s.leader.m_20148_(), 0L));
            DemonSiegeController.commanderDied(h.m_177100_().m_7654_(), s.leader.m_20148_());
            h.m_246336_(s.campaign.phase == DemonSiegeData.Phase.ENDED
                            && s.data.leaders.get(s.leader.m_20148_()).dead,
                    "Committed commander death terminates revenge");
            // Surviving troops get a retreat flag on their unit and keep their bodies; only the
            // commander's unit is removed.
            h.m_246336_(s.data.units.get(raider.m_20148_()).retreat && raider.m_6084_()
                            && !raider.m_213877_(), "Retreat order preserves physical surviving troops");
            h.m_246336_(!s.data.units.containsKey(s.leader.m_20148_()) && !s.data.grudges.containsKey(player),
                    "Dead body is not a fleeing soldier and ordinary grudges clear");
            DemonSiegeData loaded = DemonSiegeData.load(s.data.m_7176_(new CompoundTag()));
            h.m_246336_(loaded.units.get(raider.m_20148_()).retreat
                            && loaded.leaders.get(s.leader.m_20148_()).dead,
                    "Retreat and true death survive restart");
            // Calling the death handler a second time on a campaign that has already ended must
            // leave the surviving raider alive.
            DemonSiegeController.commanderDied(h.m_177100_().m_7654_(), s.leader.m_20148_());
            h.m_246336_(raider.m_6084_(), "Duplicate terminal callback never discards survivors");
        }
        pass(h, "demon1643commanderdeathordersretreatwithoutdeletingarmy");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5L)
    public static void demon1643CensusUsesPhysicalDefenderAndRevalidatesAfterLoad(GameTestHelper h) {
        // Checks that the census relies on a body actually present, not on remembered results.
        // Each loop runs eight census ticks for this campaign and target.
        try (Scene s = new Scene(h, false)) {
            Villager defender = s.defender();
            for (int i = 0; i < 8; i++) DemonSiegeCensus.tick(h.m_177100_(), s.campaign, s.target);
            h.m_246336_(!DemonSiegeCensus.conquered(h.m_177100_().m_7654_(), s.campaign),
                    "Physical villager prevents conquest");
            h.m_246336_(DemonSiegeCensus.closestPosition(h.m_177100_().m_7654_(), s.campaign, s.leader.m_20182_()) != null,
                    "Hidden defenders provide route receipts");
            // Forgetting the census stands in for a fresh runtime. conquered must then be false
            // even though no defender has been seen in this memory.
            DemonSiegeCensus.forget(s.campaign);
            h.m_246336_(!DemonSiegeCensus.conquered(h.m_177100_().m_7654_(), s.campaign),
                    "A fresh runtime does not inherit completed scan trust");
            for (int i = 0; i < 8; i++) DemonSiegeCensus.tick(h.m_177100_(), s.campaign, s.target);
            // The defender is discarded after the second scan. The completed census must then
            // notice that it is gone and report the site conquered.
            defender.m_146870_();
            h.m_246336_(DemonSiegeCensus.conquered(h.m_177100_().m_7654_(), s.campaign),
                    "Completed census releases actual departed defender");
        }
        pass(h, "demon1643censususesphysicaldefenderandrevalidatesafterload");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5L)
    public static void demon1643WaveDelayNeverSpawnsEarlyAndClearanceReleasesCommander(GameTestHelper h) {
        try (Scene s = new Scene(h, false)) {
            // The 3x3 chunk area around the camp must be loaded before the scheduler runs, so
            // spawning is not blocked by unloaded chunks.
            h.m_246336_(DemonSiegeTickets.ready3x3(h.m_177100_(), new ChunkPos(s.campaign.camp)),
                    "Owned fixture columns fully resident");
            // Wave 2 with waveAge -100 is still in delay. One call takes it to -90, 10 ticks
            // closer, and spawns nothing.
            s.campaign.guardQuota = 0; s.campaign.wave = 2; s.campaign.waveAge = -100; s.campaign.waveQuota = 4;
            s.waves(); h.m_246336_(s.campaign.spawnedInWave == 0 && s.campaign.waveAge == -90,
                    "Inter-wave delay cannot spawn early");
            // Wave 5 with its quota of 7 fully spawned and waveAge far past any delay. The
            // registered straggler is a living troop, so the commander must not be deployed.
            s.campaign.wave = 5; s.campaign.waveAge = 2400; s.campaign.waveQuota = 7; s.campaign.spawnedInWave = 7;
            WanderingCultivatorEntity straggler = s.npc(10); s.member(straggler, DemonSiegeData.Role.RAIDER);
            s.waves(); h.m_246336_(s.campaign.phase == DemonSiegeData.Phase.WAVES && straggler.m_6084_(),
                    "Ordinary timeout never deploys commander over living troops");
            // Only the unit entry is removed; the straggler's body is still alive. This shows the
            // scheduler judges clearance by registered units, so the next call deploys the
            // commander.
            s.data.units.remove(straggler.m_20148_()); s.waves();
            h.m_246336_(s.campaign.phase == DemonSiegeData.Phase.FINAL_ASSAULT,
                    "Cleared ordinary final wave deploys commander");
            // Reused as a max campaign at wave 9 with its quota of 14 fully spawned. With only the
            // commander enrolled, one call must advance to wave 10 and stay in WAVES.
            s.campaign.max = true; s.campaign.phase = DemonSiegeData.Phase.WAVES;
            s.campaign.wave = 9; s.campaign.waveAge = 0; s.campaign.spawnedInWave = 14; s.campaign.waveQuota = 14;
            s.waves(); h.m_246336_(s.campaign.wave == 10 && s.campaign.phase == DemonSiegeData.Phase.WAVES,
                    "MAX has a real tenth wave");
            // Marking the tenth wave fully spawned and resetting its age lets the next call treat
            // the final wave as cleared and move to FINAL_ASSAULT.
            s.campaign.spawnedInWave = s.campaign.waveQuota; s.campaign.waveAge = 0; s.waves();
            h.m_246336_(s.campaign.phase == DemonSiegeData.Phase.FINAL_ASSAULT,
                    "MAX cleared tenth wave deploys commander");
        }
        pass(h, "demon1643wavedelayneverspawnsearlyandclearancereleasescommander");
    }
}
