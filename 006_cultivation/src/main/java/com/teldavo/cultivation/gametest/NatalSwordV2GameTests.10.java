package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ImmortalBody;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatChannelController;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.event.NatalSwordHitBeams;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NatalSwordV2GameTests {
    private static final String ART = Technique.NATAL_SWORD_ART.id();

    /**
     * Casts the celestial form through the real NPC handler against an elevated target and checks
     * that the released cloud, axis and endpoint stay frozen while the NPC turns.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 320)
    public static void npcDharmaUsesTheRealHandlerAndFrozenAxis(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        dharmaWideNpcFloor(helper);
        WanderingCultivatorEntity npc = npc(helper, level, Realm.TRIBULATION_TRANSCENDENCE,
                28.5, 3.0, 28.5);
        // Cleanup is registered right after spawning, so a failure at any later step still removes
        // the NPC.
        dharmaNpcCleanupOnTerminal(helper, npc);
        helper.m_246336_(npc.learnSectRewardTechnique(Technique.NATAL_SWORD_ART),
                "fresh NPC learns and equips the natal sword art through the production loadout path");
        npc.trySetCultivationEquipmentSlot(12, new ItemStack(Items.f_42383_));
        npc.setCombatQiForGameTest(5000, 5000);
        npc.setMorality(0);
        npc.m_5616_(135.0F);
        npc.m_146922_(135.0F);
        npc.f_20883_ = 135.0F;

        // Raised 2x2 platform at y=40 for the elevated target.
        dharmaPlaneCleanupOnTerminal(helper, 40);
        // y 41 is the top face of the y=40 platform blocks, with the target centred on block (8,
        // 40, 8).
        final Vec3 target = new Vec3(8.5, 41.0, 8.5);
        for (int x = 7; x <= 8; x++) {
            for (int z = 7; z <= 8; z++) {
                helper.m_177245_(new BlockPos(x, 40, z), Blocks.f_50752_);
            }
        }
        Husk husk = husk(helper, level, target.f_82479_, 41.0, target.f_82481_);
        dharmaCleanupOnTerminal(helper, () -> discard(husk));
        husk.m_20242_(true);
        tank(husk);
        // Covers failures before the callback takes over. It finishes any live sword, clears the
        // platform and entities, then rethrows so the test still fails.
        try {
            helper.m_246336_(NatalSwordNpcRules.canCast(npc, Spell.NATAL_SWORD_DHARMA),
                    "real NPC technique, sword, grade and realm admission passes");
            helper.m_246336_(npc.canAttackCombatTarget(husk) && NatalSwordHitBeams.canHarm(level, npc, husk),
                    "elevated fixture has real NPC line of sight and passes the ordinary protection contract");
            // Computed from the caster's pose before the cast, so the published cloud and axis can
            // be compared with a value the NPC's later turning cannot affect.
            NatalSwordChoreography.DharmaSpawn spawn = NatalSwordChoreography.dharmaNpcSpawn(
                    npc.m_146892_(), npc.m_6080_(), husk.m_20191_().m_82399_());
            helper.m_246336_(NatalSwordArtHandler.castNpc(
                    npc, Spell.NATAL_SWORD_DHARMA, husk, npc.m_20154_()),
                    "NPC chooses its initial cloud pose before entering the same real release handler");
            NatalSwordEntity sword = NatalSwordBondService.activeStrike(npc);
            helper.m_246336_(sword != null && sword.serverMode() == NatalSwordEntity.Mode.DHARMA
                            && sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW,
                    "NPC starts the celestial preview");
            // Captured immediately after the cast and before the turn below, as the reference the
            // endpoint must keep.
            final Vec3 fixedEnd = sword.stagePoints().get(5);
            // The spent charge is the span from initial to full-strength charge. The NPC must
            // receive all of it.
            long charged = PlayerChargeTimeline.fullStrengthBaseCharge(Spell.NATAL_SWORD_DHARMA)
                    - PlayerChargeTimeline.initialBaseCharge(Spell.NATAL_SWORD_DHARMA);
            final double scale = NatalSwordArtRules.dharmaScale(charged, NatalSwordArtHandler.rankOf(npc));
            helper.m_246336_(sword.chargedQi() == charged && sword.stagePoints().size() == 12
                            && sword.stagePoints().get(9).f_82479_ == 0.0,
                    "NPC receives full-strength economics and a zero-age formation clock");
            helper.m_246336_(sword.stagePoints().get(11).m_82554_(NatalSwordChoreography
                            .dharmaEmergingTip(spawn.matureTip(), spawn.direction(), 0.0)) < 1.0e-6,
                    "NPC tip starts at the actual pre-spawn cloud point above both caster and elevated target");
            // At zero age, points 8 and 11 coincide, so the tip has not moved during preview.
            helper.m_246336_(sword.stagePoints().get(8).m_82554_(sword.stagePoints().get(11)) < 1.0e-8,
                    "zero-age release does not relocate the emerged tip during preview");

            // Prove the release axis is fixed, not recalculated from whichever way the NPC turns.
            npc.m_5616_(125.0F);
            npc.m_146922_(125.0F);
            npc.m_146926_(-30.0F);
            // Health is captured after the turn and before the callback, so any drop seen there
            // comes from the released sword.
            float before = husk.m_21223_();
            float[] afterHit = new float[] { before };
            // Atomics and one-element arrays hold state that the callback lambda must update,
            // because captured locals must be effectively final.
            AtomicInteger previewTicks = new AtomicInteger();
            AtomicBoolean fell = new AtomicBoolean();
            AtomicBoolean held = new AtomicBoolean();
        helper.m_177423_(() -> {
            // Turning after publication must not move the cloud or rotate the axis.
            helper.m_246336_(sword.chargeDirection().m_82554_(spawn.direction()) < 1.0e-8
                            && sword.rushDirection().m_82554_(spawn.direction()) < 1.0e-8
                            && sword.cloudBaseTip().m_82554_(spawn.matureTip()) < 1.0e-8,
                    "NPC owner turning after publication cannot move the cloud or rotate the initial axis");
            // The endpoint is only required to stay frozen during preview and fall. Later phases
            // are not checked.
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW
                    || sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_FALL) {
                helper.m_246336_(sword.stagePoints().get(5).m_82554_(fixedEnd) < 1.0e-8,
                        "NPC release endpoint remains frozen after publication");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW) {
                previewTicks.incrementAndGet();
                helper.m_246336_(husk.m_21223_() == before, "NPC preview cannot cause hidden ground damage");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_FALL && !fell.getAndSet(true)) {
                helper.m_246336_(previewTicks.get() >= 63,
                        "NPC forms for sixteen ticks before descending");
                helper.m_246336_(Math.abs(sword.renderScale() - scale) < 1.0e-5
                                && sword.rushDirection().m_82554_(spawn.direction()) < 1.0e-8,
                        "NPC dive has the full common scale and a real downward axis");
            }
            // The first observed drop is stored. Later observations must equal it, so a second
            // pass of the tip fails the check.
            if (husk.m_21223_() < before) {
                if (afterHit[0] == before) {
                    afterHit[0] = husk.m_21223_();
                }
                helper.m_246336_(Math.abs(husk.m_21223_() - afterHit[0]) < 0.01F,
                        "one NPC tip pass damages its target only once");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                held.set(true);
            }
            // Final checks run once the sword is removed. The finally block clears the platform
            // and discards the entities even if a check throws.
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(fell.get() && held.get() && afterHit[0] < before,
                            "NPC truly descends, hits, holds and returns: fell=" + fell.get()
                                    + ", held=" + held.get() + ", health=" + afterHit[0]
                                    + "/" + before + ", reason=" + sword.endReason()
                                    + ", anchor=" + dharmaSnapshot(sword).anchor()
                                    + ", target=" + husk.m_20182_()
                                    + ", points=" + sword.stagePoints());
                    helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.DOCKED,
                            "NPC celestial sword docks normally");
                    pass(helper, "npcdharmausestherealhandlerandfrozenaxis");
                } finally {
                    dharmaPlane(helper, 40, Blocks.f_50016_);
                    discard(husk, npc);
                }
            }
        });
        } catch (RuntimeException ex) {
            NatalSwordEntity live = NatalSwordBondService.activeStrike(npc);
            if (live != null) {
                live.finish();
            }
            dharmaPlane(helper, 40, Blocks.f_50016_);
            discard(husk, npc);
            throw ex;
        }
    }

    /**
     * Counts the 20-tick settlement boundaries crossed since fromBodyTick, using integer division.
     * For example, from body tick 1 to tick 51 gives 51/20 - 1/20 = 2 settlements. Each settlement
     * is worth one recovery amount for the NPC's max Qi, and that is added back when comparing Qi
     * loss with channel spending.
     */
    private static long looseBodyRecoverySince(
            WanderingCultivatorEntity npc, int fromBodyTick) {
        long settlements = npc.f_19797_ / 20L - fromBodyTick / 20L;
        return settlements * ImmortalBody.of(npc).recoveryFor(npc.getMaxQi());
    }

    /**
     * Pays the real fifty-tick NPC channel against a same-height ground target and checks that the
     * released pose never retargets, while the ground target and one ring probe are each hit once.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 360)
    public static void npcDharmaPaidChannelHitsAnOrdinaryGroundTargetWithoutRetargeting(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        dharmaWideNpcFloor(helper);
        WanderingCultivatorEntity npc = npc(helper, level, Realm.LOOSE_IMMORTAL, 16.5, 3.0, 16.5);
        dharmaNpcCleanupOnTerminal(helper, npc);
        // Starting the body clock at 1 makes completion land on tick 51, which the completion
        // check requires. It also fixes how many recovery settlements fall inside the channel.
        npc.f_19797_ = 1;
        npc.setMorality(0);
        // Automatic targeting is off so the target stays the one set here and cleared after
        // publication, and the AI cannot pick another one.
        npc.disableAutomaticCombatTargetingForGameTest();
        helper.m_246336_(npc.learnSectRewardTechnique(Technique.NATAL_SWORD_ART),
                "NPC learns the real natal sword art");
        // Admits only this technique, plus spells that are either automatic for the realm or natal
        // sword arts, so no other spell can cause the damage being measured.
        helper.m_246336_(npc.getTechniqueIds().equals(List.of(ART)) && npc.getSpellIds()
                        .stream()
                        .allMatch(id -> {
                            Spell spell = Spell.byId(id);
                            return spell != null && (Spell.isRealmAutomaticSpellForRealm(spell, npc.getRealm())
                                    || spell.isNatalSwordArt());
                        }),
                "fixture has only the natal sword technique and its realm/natal knowledge: techniques="
                        + npc.getTechniqueIds() + ", spells=" + npc.getSpellIds());
        npc.trySetCultivationEquipmentSlot(12, new ItemStack(Items.f_42383_));
        npc.setCombatQiForGameTest(5000, 5000);
        // Same y as the NPC. The horizontal distance is sqrt(12^2 + 12^2), about 16.97, which is
        // inside the 18-block bound checked below.
        Husk husk = husk(helper, level, 4.5, 3.0, 4.5);
        dharmaCleanupOnTerminal(helper, () -> discard(husk));
        husk.m_20242_(true);
        tank(husk);
        npc.m_6710_(husk);
        helper.m_246336_(npc.m_20270_(husk) < 18.0
                        && Math.abs(npc.m_20186_() - husk.m_20186_()) < 1.0e-8
                        && npc.canAttackCombatTarget(husk)
                        && NpcSpellCaster.canCastAtTarget(npc, Spell.NATAL_SWORD_DHARMA, husk),
                "ordinary same-height target is visible and inside the real AI's 40-block range but below its 18-block pursuit gate");

        int windup = PlayerChargeTimeline.fullChargeTicks(Spell.NATAL_SWORD_DHARMA);
    // Captured before the cast so the completion check compares against the quote as it stood
    // before any payment.
    long quote = NpcCombatChannelController.projectedQiCost(
                npc, Spell.NATAL_SWORD_DHARMA);
        // The opener cost at the initial charge is the only deduction expected right after the
        // cast.
        long initial = NpcSpellCaster.channelQiCost(npc,
                Spell.NATAL_SWORD_DHARMA,
                PlayerChargeTimeline.initialBaseCharge(Spell.NATAL_SWORD_DHARMA));
        long beforeQi = npc.getCurrentQi();
        int beganBodyTick = npc.f_19797_;
        long began = level.m_46467_();
        float beforeHealth = husk.m_21223_();
        // The windup length is asserted first, so the later tick arithmetic based on 50 holds.
        helper.m_246336_(windup == 50
                        && NpcSpellCaster.castMega(npc, Spell.NATAL_SWORD_DHARMA, husk)
                        && npc.isNpcCombatChanneling()
                        && npc.combatChannelForGameTest().requiredTicks() == windup,
                "real castMega starts the full fifty-tick prepaid channel");
        // The opener must already be paid while no sword exists yet.
        helper.m_246336_(npc.getCurrentQi() == beforeQi - initial
                        && NatalSwordBondService.activeStrike(npc) == null,
                "real opener is deducted before any celestial sword exists");

        NatalSwordEntity[] active = { null };
        Husk[] ringProbe = { null };
        AtomicBoolean ringHit = new AtomicBoolean();
        dharmaCleanupOnTerminal(helper, () -> discard(ringProbe[0]));
        Vec3[] frozen = new Vec3[3];
        float[] afterHit = { beforeHealth };
        AtomicInteger previewTicks = new AtomicInteger();
        AtomicInteger lastChannelTick = new AtomicInteger();
        long[] lastChannelSpent = { initial };
        long[] lastChannelQi = { npc.getCurrentQi() };
        AtomicBoolean fell = new AtomicBoolean();
        AtomicBoolean held = new AtomicBoolean();
        helper.m_177423_(() -> {
            if (active[0] == null) {
                NatalSwordEntity found = NatalSwordBondService.activeStrike(npc);
                if (found == null) {
                    // Still channeling: each observed payment must match the Qi actually lost.
                    helper.m_246336_(npc.isNpcCombatChanneling() && husk.m_21223_() == beforeHealth,
                            "windup remains active and cannot deal hidden damage");
                    // Keeps the highest channel tick seen, so a later lower reading cannot reduce
                    // it.
                    lastChannelTick.set(Math.max(lastChannelTick.get(),
                            npc.combatChannelForGameTest().ticks()));
                    lastChannelSpent[0] = npc.combatChannelForGameTest().spentQi();
                    lastChannelQi[0] = npc.getCurrentQi();
                    // Qi lost plus any recovery credited since the cast must equal what the
                    // channel reports as spent. Otherwise recovery would hide or inflate a
                    // payment.
                    helper.m_246336_(beforeQi - npc.getCurrentQi()
                                    + looseBodyRecoverySince(npc, beganBodyTick)
                                    == npc.combatChannelForGameTest().spentQi(),
                            "every observed channel payment equals the real Qi loss: before="
                                    + beforeQi + ", current=" + npc.getCurrentQi()
                                    + ", spent=" + lastChannelSpent[0]
                                    + ", channelTick=" + lastChannelTick.get()
                                    + ", bodyTick=" + npc.f_19797_);
                    return;
                }
                String paymentState = "before=" + beforeQi + ", current=" + npc.getCurrentQi()
                        + ", quote=" + quote
                        + ", currentQuote=" + NpcCombatChannelController.projectedQiCost(
                                npc, Spell.NATAL_SWORD_DHARMA)
                        + ", active=" + npc.isNpcCombatChanneling()
                        + ", channelSpell=" + npc.combatChannelForGameTest().spell()
                        + ", channelTick=" + npc.combatChannelForGameTest().ticks()
                        + ", spent=" + npc.combatChannelForGameTest().spentQi()
                        + ", lastTick=" + lastChannelTick.get()
                        + ", lastSpent=" + lastChannelSpent[0]
                        + ", lastQi=" + lastChannelQi[0]
                        + ", bodyTick=" + npc.f_19797_
                        + ", beganBodyTick=" + beganBodyTick
                        + ", elapsed=" + (level.m_46467_() - began)
                        + ", canFly=" + npc.canFly()
                        + ", noGravity=" + npc.m_20068_()
                        + ", phase=" + found.serverPhase()
                        + ", npcPos=" + npc.m_20182_()
                        + ", targetPos=" + husk.m_20182_()
                        + ", techniques=" + npc.getTechniqueIds()
                        + ", spells=" + npc.getSpellIds();
                // The last tick observed while channeling may be one short of the windup, because
                // the tick that completes the channel is also the one where the sword appears.
                helper.m_246336_(lastChannelTick.get() >= windup - 1
                                && level.m_46467_() - began >= windup,
                        "the actual entity appears only after all fifty production channel ticks: " + paymentState);
                // 51 is the starting body tick 1 plus the 50-tick windup.
                helper.m_246336_(npc.f_19797_ - beganBodyTick == windup
                                && npc.f_19797_ == 51,
                        "completion is observed on the fiftieth real body tick, away from unrelated upkeep: " + paymentState);
                // The quote was taken before the cast. Total Qi paid, after recovery, must match
                // it exactly.
                helper.m_246336_(!npc.isNpcCombatChanneling() && npc.getCurrentQi()
                                == beforeQi - quote + looseBodyRecoverySince(npc, beganBodyTick),
                        "completion has paid exactly the existing modifier-aware full-channel quote: " + paymentState);
                TeldavoCultivationMod.LOGGER.info("DHARMA_NPC_CHANNEL_COMPLETE {}", paymentState);
                helper.m_246336_(found.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW
                                && found.stagePoints().get(9).f_82479_ == 0.0,
                        "completed channel creates a zero-age celestial preview");
                active[0] = found;
                // The tip, the axis and endpoint 5 are frozen here. Every later observation must
                // match them.
                frozen[0] = found.cloudBaseTip();
                frozen[1] = found.chargeDirection();
                frozen[2] = found.stagePoints().get(5);
                // The expected axis has a horizontal length of 22, split evenly between -x and -z,
                // and a drop of 34. The NPC at 16.5 and the target at 4.5 differ by the same 12 on
                // both x and z, so the dive runs along that diagonal at the fixed inclination.
                Vec3 expectedAxis = new Vec3(-22.0 / Math.sqrt(2.0), -34.0,
                        -22.0 / Math.sqrt(2.0)).m_82541_();
                // The cross product of (target centre minus tip) with the unit axis is near zero
                // only when the target centre lies on the axis line through the tip.
                helper.m_246336_(frozen[1].m_82554_(expectedAxis) < 1.0e-8
                                && husk.m_20191_().m_82399_().m_82546_(found.stagePoints().get(11))
                                        .m_82537_(frozen[1]).m_82553_() < 1.0e-6,
                        "pre-spawn placement makes the unchanged inclination pass through the admitted ground target");
                // Place a probe on the canopy ring to check that the ring hits it independently.
                Vec3 ringOrigin = found.cloudBaseTip().m_82546_(frozen[1].m_82490_(5.0));
                Vec3 ringPoint = NatalSwordChoreography.dharmaCanopyTip(
                                ringOrigin, frozen[1], 64.0, 36)
                        .m_82549_(frozen[1].m_82490_(10.0));
                // Local coordinates relative to the structure origin. The bounds keep the probe
                // inside this test's cleared area.
                Vec3 ringLocal = ringPoint.m_82546_(helper.m_177227_(Vec3.f_82478_));
                helper.m_246336_(ringLocal.f_82479_ > 2.0 && ringLocal.f_82479_ < 61.0
                                && ringLocal.f_82481_ > 2.0 && ringLocal.f_82481_ < 61.0
                                && ringLocal.f_82480_ > 8.0 && ringLocal.f_82480_ < 90.0,
                        "ordinary NPC's true ring probe belongs to this owned clear cell: " + ringLocal);
                ringProbe[0] = swarmProbe(helper, ringPoint);
                // Dropping the target and turning only after publication shows that the pose was
                // fixed when the sword appeared.
                npc.m_6710_(null);
                npc.m_5616_(125.0F);
                npc.m_146922_(125.0F);
                npc.m_146926_(-30.0F);
            }
            NatalSwordEntity sword = active[0];
            helper.m_246336_(sword.cloudBaseTip().m_82554_(frozen[0]) < 1.0e-8
                            && sword.chargeDirection().m_82554_(frozen[1]) < 1.0e-8
                            && sword.rushDirection().m_82554_(frozen[1]) < 1.0e-8,
                    "owner turning and dropping its combat target after publication cannot change the celestial pose");
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW
                    || sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_FALL) {
                helper.m_246336_(sword.stagePoints().get(5).m_82554_(frozen[2]) < 1.0e-8,
                        "NPC cannot retarget its frozen endpoint");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW) {
                previewTicks.incrementAndGet();
                helper.m_246336_(husk.m_21223_() == beforeHealth, "celestial preview deals no damage");
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_FALL) {
                fell.set(true);
            }
            // The first drop is recorded together with its source. Every later observation must
            // show the same health, so any second hit fails.
            if (husk.m_21223_() < beforeHealth) {
                if (afterHit[0] == beforeHealth) {
                    DamageSource hit = husk.m_21225_();
                    helper.m_246336_(hit != null
                                    && hit.m_276093_(SpellDamageSourceHelper.NATAL_SWORD_DAMAGE)
                                    && hit.m_7640_() == sword && hit.m_7639_() == npc,
                            "ordinary ground damage comes from this real NPC celestial tip, not another attack");
                    afterHit[0] = husk.m_21223_();
                }
                helper.m_246336_(Math.abs(husk.m_21223_() - afterHit[0]) < 0.01F,
                        "this ground target is damaged exactly once");
            }
            // Health below 5000 is treated as the probe having been hit. Once the first hit is
            // recorded, attribution is not rechecked, but the total loss must still equal one hit
            // of 0.08 of strike damage, so a second hit fails.
            if (ringProbe[0] != null && ringProbe[0].m_21223_() < 5000.0F) {
                DamageSource ringSource = ringProbe[0].m_21225_();
                helper.m_246336_((ringHit.get() || ringSource != null
                                && ringSource.m_276093_(SpellDamageSourceHelper.NATAL_SWORD_DAMAGE)
                                && ringSource.m_7639_() == npc && ringSource.m_7640_() == sword)
                                && Math.abs(5000.0F - ringProbe[0].m_21223_()
                                        - sword.strikeDamageForGameTest() * 0.08F) < 0.01F,
                        "the fully paid ordinary NPC channel also gives its ring one independent correctly attributed hit");
                ringHit.set(true);
            }
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                held.set(true);
            }
            // The finally block discards the entities even when a final check throws.
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(previewTicks.get() >= 63 && fell.get() && held.get()
                                    && afterHit[0] < beforeHealth && ringHit.get(),
                            "paid ordinary NPC channel forms, hits its ground target and one ring probe independently, holds and returns");
                    helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.DOCKED
                                    && !npc.isNpcCombatChanneling(),
                            "NPC docks cleanly after its real channel without leaving charging active");
                    pass(helper, "npcdharmapaidchannelhitsanordinarygroundtargetwithoutretargeting");
                } finally {
                    discard(husk, npc);
                }
            }
        });
    }

}
