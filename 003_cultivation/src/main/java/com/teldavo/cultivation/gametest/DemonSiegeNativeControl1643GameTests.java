/*
 * Runs one game test that spawns two Qingqiu fox caster NPCs in a temporary siege scene and starts
 * a paid fire-rain cast from each toward a protection dome. Both casts are ticked through the same
 * windup. The Scene helper snapshots the area's blocks, builds flat ground, a dome core and a
 * WAVES-phase campaign, and registers each caster as a siege unit. Its close method undoes all of
 * that. The test stuns one caster just before the release tick, then compares that caster's
 * projectiles and Qi with the unstunned reference caster. Close runs at the end of the try block
 * and is also registered as cleanup, and the closed flag limits it to one pass.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.QingqiuDivineArts;
import com.teldavo.cultivation.entity.QingqiuFoxfireEntity;
import com.teldavo.cultivation.entity.QingqiuRainMotion;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that a control effect applied on the last windup frame cancels a paid
 * native Qingqiu fire-rain volley, while an unrestrained reference cast with the
 * same tick schedule releases its projectiles.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DemonSiegeNativeControl1643GameTests {
    /**
     * Marker passed to markFixture for every caster this test spawns.
     */
    private static final String TAG = "teldavo_gametest:demon_native_control1643";

    /**
     * Per-test fixture state, built by the constructor before caster, hit or shots are used.
     */
    private static final class Scene implements AutoCloseable {
        final GameTestHelper h;
        final ServerLevel level;
        final DemonSiegeData data;
        final DemonSiegeData.Campaign campaign;
        final FormationCorePlateBlockEntity core;
        final List<WanderingCultivatorEntity> npcs = new ArrayList<>();

        /**
         * Block states keyed by absolute position in insertion order, so close can write back
         * whatever the fixture setup overwrote.
         */
        final Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        /**
         * Set on the first close so the cleanup hook and try-with-resources do not tear the scene
         * down twice.
         */
        boolean closed;

        Scene(GameTestHelper h) {
            this.h = h;
            level = h.m_177100_();
            data = DemonSiegeData.get(level.m_7654_());
            // Local box x 0..24, y 2..8, z 1..15 gives 25 × 7 × 15 = 2625 positions. They are
            // captured before prepareFlatGround and prepareProtectionDome change them.
            for (BlockPos local : BlockPos.m_121976_(0, 2, 1, 24, 8, 15)) {
                BlockPos pos = h.m_177449_(local).m_7949_();
                previous.put(pos, level.m_8055_(pos));
            }
            FrostMirrorArmorGameTestFixtures.prepareFlatGround(h, level);
            core = FrostMirrorArmorGameTestFixtures.prepareProtectionDome(h, level,
                    new BlockPos(17, 3, 8), new BlockPos(17, 3, 10), 4);
            // A random leader id keys the campaign in data.campaigns, and close removes it by the
            // same id.
            campaign = new DemonSiegeData.Campaign(UUID.randomUUID(), false);
            campaign.phase = DemonSiegeData.Phase.WAVES;
            data.campaigns.put(campaign.leaderId, campaign);
        }

        /**
         * Places a caster at local x 7, y 3 and the given z. The test uses z 8 and 10, the same z
         * values as the two positions passed to prepareProtectionDome.
         */
        WanderingCultivatorEntity caster(int z) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            h.m_246336_(npc != null, "Registered humanoid fox exists");
            npc.makeEphemeralForGameTest();
            npc.m_21557_(true); // no AI
            npc.m_20242_(true); // no gravity
            npc.disableAutomaticCombatTargetingForGameTest();
            npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
            npc.setNpcRace(Race.DEMON, BeastLineage.QINGQIU_FOX, true);
            npc.setTechniqueLoadoutForGameTest(List.of(Technique.BASIC_BODY));
            npc.learnSectHallSpell(Spell.QINGQIU_FIRE_RAIN);
            // Sets both combat Qi values to 1,000,000 × 100 = 100,000,000, computed in long
            // arithmetic.
            npc.setCombatQiForGameTest(1_000_000L * 100L, 1_000_000L * 100L);
            npc.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(7, 3, z))));
            GameTestEntityIsolationHooks.markFixture(h, npc, TAG);
            TalismanFixtureLifecycle.track(h, npc);
            npcs.add(npc);
            // Only the first caster registers close as its cleanup, so a scene adds the hook once
            // no matter how many casters it has.
            if (npcs.size() == 1) {
                TalismanFixtureLifecycle.onCleanup(npc, this::close);
            }
            h.m_246336_(level.m_7967_(npc), "Real fox caster admitted");

            // Records the caster as a GUARD unit under this campaign's leader and battle ids, with
            // the level's dimension id and the caster's block position. Close removes the entry
            // again.
            data.units.put(npc.m_20148_(), new DemonSiegeData.Unit(npc.m_20148_(),
                    campaign.leaderId, campaign.battleId, DemonSiegeData.Role.GUARD,
                    level.m_46472_().m_135782_().toString(), npc.m_20183_()));
            // Fails the test at setup if the caster lacks human form, seven or more tails, or
            // knowledge of the fire-rain spell.
            h.m_246336_(npc.humanForm() && QingqiuFoxRules.tails(npc) >= 7
                    && NpcSpellCaster.knows(npc, Spell.QINGQIU_FIRE_RAIN),
                    "Native fire-rain knowledge and seven-plus tails");
            return npc;
        }

        /**
         * Asks findSpellBarrier for the barrier between the caster and the centre of the core
         * block, and asserts that the dome found is this scene's core.
         */
        SectProtectionDomeHandler.BarrierHit hit(WanderingCultivatorEntity npc) {
            SectProtectionDomeHandler.BarrierHit hit =
                    SectProtectionDomeHandler.findSpellBarrier(level, npc,
                            npc.m_146892_(), Vec3.m_82512_(core.m_58899_()));
            h.m_246336_(hit != null && hit.dome() == core,
                    "Selected point belongs to a real active shield");
            return hit;
        }

        /**
         * Collects foxfire entities in the caster's box grown by 96 blocks that are tied to this
         * caster through npc.equals and not excluded by m_213877_.
         */
        List<QingqiuFoxfireEntity> shots(WanderingCultivatorEntity npc) {
            return level.m_6443_(QingqiuFoxfireEntity.class, npc.m_20191_().m_82400_(96.0),
                    shot -> npc.equals(shot.m_19749_()) && !shot.m_213877_());
        }

        /**
         * For each caster it cancels the divine art, forgets caster state and discards its shots
         * before dropping locator, unit and leader entries. Then it removes the campaign, the core
         * block and the dome, and restores the snapshot.
         */
        @Override public void close() {
            if (closed) return;
            closed = true;
            for (WanderingCultivatorEntity npc : npcs) {
                QingqiuDivineArts.cancel(npc);
                BeastSpellCaster.forget(npc.m_20148_());
                for (QingqiuFoxfireEntity shot : shots(npc)) shot.m_146870_();
                com.teldavo.cultivation.cultivation.siege.DemonSiegeLocator.release(
                        level.m_7654_(), npc.m_20148_());
                data.units.remove(npc.m_20148_());
                data.leaders.remove(npc.m_20148_());
                // Reservation keys are read while the NPC still exists, because the release call
                // needs them after the NPC is removed.
                var names = com.teldavo.cultivation.cultivation.sect
                        .CultivatorNameSavedData.reservationKeysSnapshot(npc);
                npc.m_146870_();
                com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData
                        .get(level).releaseProvisionalReservations(level.m_7654_(), names);
            }
            data.campaigns.remove(campaign.leaderId);
            data.m_77762_();
            // The core's own removal hook runs before its block is taken out of the level.
            core.onBlockRemoved();
            level.m_7471_(core.m_58899_(), false);
            // Writes every snapshotted state back with flag value 2.
            previous.forEach((pos, state) -> level.m_7731_(pos, state, 2));
        }
    }

    /**
     * Uses the empty cleanup template with an 80-tick limit.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty",
            m_177043_ = "demonSiegeNativeControl1643", m_177042_ = 80)
    public static void demon1643NativeRainLastFrameControlCancelsPaidVolley(GameTestHelper h) {
        try (Scene s = new Scene(h)) {
            WanderingCultivatorEntity controlled = s.caster(8);
            WanderingCultivatorEntity reference = s.caster(10);
            // Baselines for caster Qi, shield Qi and spell cost are taken before either cast
            // starts.
            long qi = controlled.getCurrentQi();
            long shield = s.core.getCurrentQi();
            long cost = NpcSpellCaster.spellCost(controlled, Spell.QINGQIU_FIRE_RAIN);
            h.m_246336_(cost > 0L && BeastSpellCaster.castAtSiegeBarrier(controlled,
                            Spell.QINGQIU_FIRE_RAIN, s.hit(controlled)),
                    "Real paid directional fire-rain starts without a living target");
            // The Qi drop must equal the cost exactly, and the caster must still have no target,
            // because the cast aims at a barrier point and not at an entity.
            h.m_246336_(qi - controlled.getCurrentQi() == cost
                            && controlled.m_5448_() == null,
                    "Admission pays the ordinary humanoid cost exactly once");
            h.m_246336_(BeastSpellCaster.castAtSiegeBarrier(reference,
                            Spell.QINGQIU_FIRE_RAIN, s.hit(reference)),
                    "Unrestrained positive control starts the same native timeline");
            // Qi after paying admission, compared against at each later stage.
            long paid = controlled.getCurrentQi();

            int duration = QingqiuRainMotion.duration(QingqiuFoxRules.tails(controlled));
            // Release frame is round(duration × 6.18 / 15.5). For example, a duration of 31 gives
            // 12.36, which rounds to 12, so the loop ticks ages 1 to 11 and the next tick is the
            // release frame.
            int release = (int) Math.round(duration * 6.18 / 15.5);
            // With release of at least 2, the windup loop below runs at least once.
            h.m_246336_(release > 1, "Native authored windup has multiple frames");
            for (int age = 1; age < release; age++) {
                QingqiuDivineArts.tick(new LivingEvent.LivingTickEvent(controlled));
                QingqiuDivineArts.tick(new LivingEvent.LivingTickEvent(reference));
                h.m_246336_(s.shots(controlled).isEmpty() && s.shots(reference).isEmpty(),
                        "Neither native cast may release before its complete windup: frame " + age);
            }
            // After the full windup the controlled cast is still active and has cost nothing
            // beyond admission.
            h.m_246336_(QingqiuDivineArts.busy(controlled)
                            && controlled.getCurrentQi() == paid,
                    "Complete pre-release charge remains paid and active");

            // The stun is applied after the last windup tick and before the tick on which the
            // reference cast releases.
            controlled.m_7292_(new MobEffectInstance(
                    ModEffects.PALM_THUNDER_STUN.get(), 100));
            QingqiuDivineArts.tick(new LivingEvent.LivingTickEvent(controlled));
            QingqiuDivineArts.tick(new LivingEvent.LivingTickEvent(reference));
            h.m_246336_(!QingqiuDivineArts.busy(controlled)
                            && s.shots(controlled).isEmpty(),
                    "Last-frame control cancels before any native volley entity is admitted");
            // On that same tick, the unstunned reference must release exactly six projectiles.
            h.m_246336_(s.shots(reference).size() == 6,
                    "Positive control emits six real native projectile entities on the release frame");
            // The shield's Qi is compared with its value from before either cast started.
            h.m_246336_(controlled.getCurrentQi() == paid
                            && s.core.getCurrentQi() == shield,
                    "Cancelled charge retains its paid fee; admission never directly debits shield Qi");

            // With the stun removed, only the controlled caster is ticked from release + 1 through
            // duration + 1. With duration 31 and release 12, that is ages 13 to 32, or 20 ticks.
            controlled.m_21195_(ModEffects.PALM_THUNDER_STUN.get());
            for (int age = release + 1; age <= duration + 1; age++) {
                QingqiuDivineArts.tick(new LivingEvent.LivingTickEvent(controlled));
            }
            h.m_246336_(!QingqiuDivineArts.busy(controlled) && s.shots(controlled).isEmpty()
                            && controlled.getCurrentQi() == paid,
                    "Removing control cannot replay the interrupted volley or refund its fee");
        }
        // Logged after the try block, so the scene has already been torn down.
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS demon1643nativerainlastframecontrolcancelspaidvolley");
        h.m_177412_();
    }
}
