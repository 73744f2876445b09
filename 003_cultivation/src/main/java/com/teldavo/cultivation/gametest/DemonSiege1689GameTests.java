/*
 * Game tests for the demon siege rules: wave sizes, how waves advance, quota clamping, save and
 * load, terrain suppression, failure handling and defender routing. Each test builds a Scene,
 * which spawns a demon NPC leader and registers it as commander of a WAVES-phase campaign against
 * a synthetic sect target. The test then changes campaign fields, drives controller steps and
 * asserts on the results. The campaign lives in the server-wide DemonSiegeData, so each Scene is
 * opened in try-with-resources and its close() strips every trace before the test passes.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeBattle;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeCensus;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeController;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeDefense;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTarget;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTerrainPolicy;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTickets;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for demon siege census residue, the tenth-wave economy, timeout
 * persistence, terrain policy and defensive routing.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DemonSiege1689GameTests {
    /**
     * Batch name shared by every test here; it is also part of the fixture tag applied to each
     * spawned NPC.
     */
    private static final String BATCH = "siege1689";

    /**
     * Logs a pass marker, then completes the test through the helper; every test calls it only
     * after its try block has closed, so cleanup runs first.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        h.m_177412_();
    }

    /**
     * Per-test fixture owning one campaign, its target and every NPC it spawned; close() undoes
     * all of it, so a failed assertion still leaves the shared siege data clean.
     */
    private static final class Scene implements AutoCloseable {
        final GameTestHelper h;
        final DemonSiegeData data;
        final DemonSiegeData.Campaign row;
        final WanderingCultivatorEntity leader;
        final DemonSiegeTarget site;
        /**
         * Each NPC spawned through npc() is recorded here so close() can remove it.
         */
        final List<Entity> actors = new ArrayList<>();
        /**
         * Stays null unless shield() runs; close() checks this before deactivating.
         */
        FormationCorePlateBlockEntity core;
        /**
         * The leader is spawned before the campaign is built because the campaign is keyed by the
         * leader's UUID. The max flag selects the MAX campaign variant. The target centre is
         * relative (17,3,10) with a bounding box inflated by 20 blocks. The campaign is put into
         * data before the leader is registered as commander.
         */
        Scene(GameTestHelper h, boolean max) {
            this.h = h;
            this.data = DemonSiegeData.get(h.m_177100_().m_7654_());
            this.leader = npc(7);
            this.row = new DemonSiegeData.Campaign(leader.m_20148_(), max);
            this.row.phase = DemonSiegeData.Phase.WAVES;
            this.row.camp = leader.m_20183_();
            BlockPos center = h.m_177449_(new BlockPos(17, 3, 10));
            this.site = new DemonSiegeTarget("sect:" + UUID.randomUUID(), "\"Fixture\"",
                h.m_177100_().m_46472_().m_135782_().toString(), center, 10,
                new AABB(center).m_82400_(20.0D));
            // row.target holds the saved tag, while site stays the live object passed to waves()
            // and the defense calls.
            this.row.target = site.save();
            data.campaigns.put(row.leaderId, row);
            DemonSiegeBattle.register(data, row, leader, DemonSiegeData.Role.COMMANDER);
        }
        /**
         * Spawns a demon fox-lineage NPC at relative (x,3,10). It is marked as a batch fixture and
         * tracked before it is added to the level. Spawning fails the test through the assertion
         * if the level refuses the entity.
         */
        WanderingCultivatorEntity npc(int x) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(h.m_177100_());
            npc.makeEphemeralForGameTest();
            npc.m_21557_(true);
            npc.m_20242_(true);
            npc.setNpcRace(Race.DEMON, BeastLineage.QINGQIU_FOX, true);
            npc.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(x, 3, 10))));
            GameTestEntityIsolationHooks.markFixture(h, npc, "teldavo_gametest:" + BATCH);
            TalismanFixtureLifecycle.track(h, npc);
            h.m_246336_(h.m_177100_().m_7967_(npc), "Real NPC admitted");
            actors.add(npc);
            return npc;
        }
        /**
         * Builds flat ground and a protection dome whose core sits at relative (17,3,8). It then
         * records the core's packed position under "Active" in a "Breach" sub-tag of the campaign
         * target, which is the tag the shield-aware tests rely on.
         */
        void shield() {
            FrostMirrorArmorGameTestFixtures.prepareFlatGround(h, h.m_177100_());
            core = FrostMirrorArmorGameTestFixtures.prepareProtectionDome(h, h.m_177100_(),
                new BlockPos(17, 3, 8), new BlockPos(17, 3, 10), 4);
            CompoundTag p = new CompoundTag();
            p.m_128356_("Active", core.m_58899_().m_121878_());
            row.target.m_128365_("Breach", p);
        }
        // Runs one private wave step of the battle controller.
        void waves() {
            try {
                Method m = DemonSiegeBattle.class.getDeclaredMethod("waves",
                    ServerLevel.class, DemonSiegeData.class, DemonSiegeData.Campaign.class,
                    DemonSiegeTarget.class);
                // The method is private, so access must be forced; the null receiver in invoke
                // means it is called as a static method.
                m.setAccessible(true);
                m.invoke(null, h.m_177100_(), data, row, site);
            } catch (ReflectiveOperationException e) {
                // Any reflective failure, such as a renamed signature, fails the test instead of
                // silently skipping the step.
                throw new AssertionError(e);
            }
        }
        /**
         * Order matters: census and camp tickets are released first, then every unit row of this
         * battle, then the campaign and leader entries, and only after that the entities and the
         * dome core.
         */
        @Override public void close() {
            DemonSiegeCensus.forget(row);
            DemonSiegeTickets.release(h.m_177100_().m_7654_(), "camp:" + row.battleId);
            data.units.entrySet().removeIf(e -> e.getValue().battleId.equals(row.battleId));
            data.campaigns.remove(row.leaderId);
            data.leaders.remove(row.leaderId);
            for (Entity actor : actors) actor.m_146870_();
            if (core != null) core.deactivate();
            // Marks the saved data dirty so the removals are persisted.
            data.m_77762_();
        }
    }

    /**
     * Ordinary waves 1 to 5 must be i+2, giving 3+4+5+6+7 = 25. MAX waves 1 to 10 must never
     * shrink, start at 5, end at 15, stay at or below 15 and total exactly 100.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5)
    public static void siege1689_wave_counts(GameTestHelper h) {
        int normal = 0, max = 0, prior = 0;
        for (int i = 1; i <= 5; i++) {
            h.m_246336_(DemonSiegeBattle.waveSize(false, i) == i + 2, "Ordinary gradual quota");
            normal += DemonSiegeBattle.waveSize(false, i);
        }
        for (int i = 1; i <= 10; i++) {
            int n = DemonSiegeBattle.waveSize(true, i);
            h.m_246336_(n >= prior && n <= 15, "MAX monotonic bounded");
            prior = n; max += n;
        }
        h.m_246336_(normal == 25 && max == 100 && DemonSiegeBattle.waveSize(true, 1) == 5
            && prior == 15, "Exact cumulative bounded population");
        pass(h, "siege1689_wave_counts");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5)
    public static void siege1689_living_unloaded_blocks_next_wave(GameTestHelper h) {
        try (Scene s = new Scene(h, false)) {
            s.row.wave = 5; s.row.waveQuota = 7; s.row.spawnedInWave = 7;
            s.row.waveAge = 99999;
            UUID missing = UUID.randomUUID();
            DemonSiegeData.Unit unit = new DemonSiegeData.Unit(missing, s.row.leaderId,
                s.row.battleId, DemonSiegeData.Role.RAIDER, s.site.dimension(), s.row.camp);
            unit.wave = 1; s.data.units.put(missing, unit);
            s.waves();
            h.m_246336_(s.row.phase == DemonSiegeData.Phase.WAVES && s.row.wave == 5,
                "Even old unloaded survivor prevents timeout and final assault");
            s.data.units.remove(missing);
            s.waves();
            h.m_246336_(s.row.phase == DemonSiegeData.Phase.FINAL_ASSAULT,
                "Only true cleared ledger admits final assault");
        }
        pass(h, "siege1689_living_unloaded_blocks_next_wave");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5)
    public static void siege1689_max_tenth_and_delay(GameTestHelper h) {
        try (Scene s = new Scene(h, true)) {
            s.row.wave = 9; s.row.spawnedInWave = 14; s.row.waveQuota = 14;
            s.row.waveAge = 90000;
            s.waves();
            h.m_246336_(s.row.wave == 10 && s.row.waveAge == -100
                && s.row.waveQuota == 15 && s.row.spawnedInWave == 0,
                "Tenth wave reserved only after clearance");
            // One more step moves waveAge from -100 to -90 without spawning anything.
            s.waves();
            h.m_246336_(s.row.spawnedInWave == 0 && s.row.waveAge == -90,
                "Intermission never spawns early");
            // Setting age 0 and spawned 15 marks the tenth wave as fully deployed. Even with the
            // commander unit still registered, the step must release FINAL_ASSAULT.
            s.row.waveAge = 0; s.row.spawnedInWave = 15;
            s.waves();
            h.m_246336_(s.row.phase == DemonSiegeData.Phase.FINAL_ASSAULT,
                "Cleared tenth wave releases command group");
        }
        pass(h, "siege1689_max_tenth_and_delay");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5)
    public static void siege1689_legacy_quota_preserves_bodies(GameTestHelper h) {
        try (Scene s = new Scene(h, true)) {
            s.row.wave = 1; s.row.waveQuota = 36; s.row.spawnedInWave = 22;
            s.row.waveAge = 90000;
            WanderingCultivatorEntity npc = s.npc(9);
            DemonSiegeBattle.register(s.data, s.row, npc, DemonSiegeData.Role.RAIDER);
            s.waves();
            h.m_246336_(s.row.waveQuota == 22 && s.row.spawnedInWave == 22
                && npc.m_6084_() && !npc.m_213877_() && s.row.wave == 1,
                "Stop future surplus without deleting legacy bodies");
        }
        pass(h, "siege1689_legacy_quota_preserves_bodies");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5)
    public static void siege1689_breach_clock_round_trip(GameTestHelper h) {
        try (Scene s = new Scene(h, false)) {
            s.row.breachTicks = 3500; s.row.wave = 3; s.row.spawnedInWave = 5;
            DemonSiegeData loaded = DemonSiegeData.load(s.data.m_7176_(new CompoundTag()));
            DemonSiegeData.Campaign c = loaded.campaigns.get(s.row.leaderId);
            h.m_246336_(c.breachTicks == 3500 && c.battleId.equals(s.row.battleId)
                && c.spawnedInWave == 5, "Reload retains original army and timeout progress");
        }
        pass(h, "siege1689_breach_clock_round_trip");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5)
    public static void siege1689_terrain_policy_and_restore(GameTestHelper h) {
        try (Scene s = new Scene(h, false)) {
            // Captured before the shield exists so the final check can prove that breaking the
            // shield restores this exact value.
            boolean original = SpellTerrainDestructionHelper.canModifyBlocks(h.m_177100_(), s.leader);
            s.shield();
            Arrow arrow = new Arrow(h.m_177100_(), s.leader);
            h.m_246336_(DemonSiegeTerrainPolicy.suppresses(h.m_177100_(), arrow)
                && !SpellTerrainDestructionHelper.canModifyBlocks(h.m_177100_(), s.leader),
                "Owner and projectile both lose spell terrain permission at active shield");
            WanderingCultivatorEntity outsider = s.npc(9);
            h.m_246336_(!DemonSiegeTerrainPolicy.suppresses(h.m_177100_(), outsider),
                "Unrelated caster policy unchanged");
            // Snapshotted with protectCast while the shield is still active. Afterwards it must
            // stay suppressed even once the core is deactivated, unlike the first arrow, which was
            // never snapshotted.
            Arrow oldShot = new Arrow(h.m_177100_(), s.leader);
            DemonSiegeTerrainPolicy.protectCast(oldShot);
            s.core.deactivate();
            h.m_246336_(DemonSiegeTerrainPolicy.suppresses(h.m_177100_(), oldShot),
                "Bombardment snapshot survives the shield-breaking hit");
            h.m_246336_(!DemonSiegeTerrainPolicy.suppresses(h.m_177100_(), arrow)
                && SpellTerrainDestructionHelper.canModifyBlocks(h.m_177100_(), s.leader) == original,
                "Shield break restores existing setting without overriding global policy");
        }
        pass(h, "siege1689_terrain_policy_and_restore");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5)
    public static void siege1689_failed_ordinary_preserves_army(GameTestHelper h) {
        try (Scene s = new Scene(h, false)) {
            WanderingCultivatorEntity troop = s.npc(9);
            DemonSiegeBattle.register(s.data, s.row, troop, DemonSiegeData.Role.RAIDER);
            DemonSiegeController.breachFailed(h.m_177100_().m_7654_(), s.row);
            h.m_246336_(s.row.phase == DemonSiegeData.Phase.ENDED
                && s.data.units.get(troop.m_20148_()).retreat
                && s.data.units.get(s.leader.m_20148_()).retreat,
                "Entire surviving ordinary army receives retreat");
            h.m_246336_(troop.m_6084_() && !troop.m_213877_() && s.leader.m_6084_(),
                "Failure never discards or kills survivors");
        }
        pass(h, "siege1689_failed_ordinary_preserves_army");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5)
    public static void siege1689_max_not_failed_by_ordinary_clock(GameTestHelper h) {
        try (Scene s = new Scene(h, true)) {
            DemonSiegeController.breachFailed(h.m_177100_().m_7654_(), s.row);
            h.m_246336_(s.row.active()
                && !s.data.units.get(s.leader.m_20148_()).retreat,
                "MAX retains perpetual mother campaign");
        }
        pass(h, "siege1689_max_not_failed_by_ordinary_clock");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 5)
    public static void siege1689_defenders_shelter_then_mobilize(GameTestHelper h) {
        try (Scene s = new Scene(h, false)) {
            s.shield();
            WanderingCultivatorEntity defender = s.npc(19);
            defender.setNpcRace(Race.HUMAN, null, true);
            defender.assignSectMembership(s.site.key().substring(5), "Fixture", SectRole.GUARD_DISCIPLE,
                defender.m_20183_(), null, null, s.core.m_58899_(), false);
            h.m_246336_(DemonSiegeDefense.campaign(defender) == s.row
                && defender.isSiegeHomeRoutineSuppressed(), "Sentry's home routine yields to real battlefield");
            DemonSiegeDefense.mobilize(h.m_177100_(), s.row, s.site);
            h.m_246336_(defender.m_5448_() == null && new DemonSiegeDefense(defender).m_8036_(),
                "Live shield keeps sentry in shelter mode");
            // After the core is deactivated, a second mobilize call must aim the defender at the
            // siege leader and allow pursuit.
            s.core.deactivate();
            DemonSiegeDefense.mobilize(h.m_177100_(), s.row, s.site);
            h.m_246336_(defender.m_5448_() == s.leader && defender.canPursueCombatTarget(s.leader),
                "Broken shield assigns actual enemy and permits native pursuit");
        }
        pass(h, "siege1689_defenders_shelter_then_mobilize");
    }
}
