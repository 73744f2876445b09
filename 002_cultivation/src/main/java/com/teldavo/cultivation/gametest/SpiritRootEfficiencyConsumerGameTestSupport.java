/*
 * Checks that spirit-root aptitude reaches Qi absorption unchanged, both for a fake player alone
 * and for a wandering cultivator NPC compared against a player built with the same loadout. For
 * each tier from SpiritRootEfficiencyDataGameTestSupport, the fixtures are reset to neutral
 * factors and the per-particle rate is checked against the root's multiplier. Then 100 single PURE
 * orbs are fed through the production consumers and compared with the tier's expected total. One
 * player's CultivationData and one NPC are reused across tiers, so every tier resets them before
 * use. The persistence test splits 40 orbs into 19 and 21 around an entity NBT save and load, and
 * requires the fractional remainder to survive it.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.qi.consumer.PlayerQiConsumer;
import com.teldavo.cultivation.cultivation.qi.consumer.WanderingCultivatorConsumer;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

final class SpiritRootEfficiencyConsumerGameTestSupport {
    /**
     * Batch names exposed to the package; nothing in this class reads them.
     */
    static final String PLAYER_BATCH = "spiritRootEfficiencyPlayerBatch";
    static final String NPC_BATCH = "spiritRootEfficiencyNpcBatch";
    /**
     * Tag given to every fake player built here through markFixture, so both player builders share
     * one marker.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:spirit_root_efficiency_fixture";
    /**
     * Technique equipped on both sides of every NPC/player parity run. The fixtures assert that
     * its absorption multiplier is 1.0, both in the player breakdown and in the NPC's aggregated
     * bonus, so it is present without scaling the rate.
     */
    private static final Technique NEUTRAL_PARITY_TECHNIQUE = Technique.SHARP_METAL_INTRO;

    /**
     * No instances; every member is static.
     */
    private SpiritRootEfficiencyConsumerGameTestSupport() {
    }

    /**
     * Runs every tier against one reused fake player: each tier resets the root and counters,
     * checks the rate breakdown, then feeds 100 orbs and compares the result with the tier's
     * expected total. The finally block quarantines the player even when a check throws part way
     * through the loop.
     */
    static void assertPlayerConsumerTotals(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = efficiencyPlayer(helper, level);
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            PlayerQiConsumer consumer = PlayerQiConsumer.wrap(player);
            helper.m_246336_(consumer != null, "The prepared player must be a production Qi consumer");
            // The explicit throw stops the method before a null consumer is used, whatever the
            // preceding helper call does with a false condition.
            if (consumer == null) throw new IllegalStateException("Missing player Qi consumer");
            // The index drives both the root and its expected total, so tierRoot and
            // tierExpectedTotal in the data support class must agree index for index.
            for (int index = 0; index < SpiritRootEfficiencyDataGameTestSupport.tierCount(); index++) {
                assertPlayerTier(helper, player, data, consumer, neutralTierRoot(index),
                        SpiritRootEfficiencyDataGameTestSupport.tierExpectedTotal(index));
            }
            // Reached only after all tiers complete without throwing.
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
    }

    /**
     * Precondition: data already holds the realm, physique and technique set by efficiencyPlayer,
     * because resetPlayerTier changes only the root and counters. The breakdown is checked before
     * any orb, so a wrong 100-orb total can be told apart from a non-neutral factor.
     */
    private static void assertPlayerTier(GameTestHelper helper, ServerPlayer player, CultivationData data,
                                         PlayerQiConsumer consumer, SpiritRoot root,
                                         int expected) {
        resetPlayerTier(data, root);
        // Read before any orb is received, while progress and remainder are both zero.
        PlayerQiConsumer.CultivationEfficiencyBreakdown breakdown =
                PlayerQiConsumer.cultivationEfficiencyBreakdown(player, data, QiElement.PURE);
        assertNeutralPlayerBreakdown(helper, root, breakdown);
        // With every other multiplier at 1.0 and both flat bonuses at 0.0, the average must equal
        // the root multiplier alone; for example, a root multiplier of 1.5 must give an average of
        // 1.5.
        double average = breakdown.averagePerParticle();
        SpiritRootEfficiencyDataGameTestSupport.assertNear(helper, average, root.cultivationEfficiencyMultiplier(),
                root.id() + " player average must equal its base aptitude in the neutral fixture");
        // Each orb is a separate receiveQi call of amount 1, so the fixed-point carry has to
        // accumulate across 100 calls rather than inside one call.
        int returned = receivePlayerOrbs(consumer, 100);
        helper.m_246336_(returned == expected,
                root.id() + " player consumer must return exactly " + expected + " after 100 orbs; got " + returned);
        // Progress and lifetime absorption both start at zero from resetPlayerTier, so each must
        // equal the returned sum exactly.
        helper.m_246336_(data.getCultivationProgress() == expected && data.getTotalQiAbsorbed() == expected,
                root.id() + " must apply the same total to cultivation and lifetime absorption");
        // A zero remainder after exactly 100 orbs shows that every fractional carry has been
        // turned into the whole points counted above.
        helper.m_246336_(data.getCultivationEfficiencyRemainderUnits() == 0L,
                root.id() + " must end its exact 100-orb cycle with no hidden remainder");
    }

    /**
     * Maps the data class's tier root to the root used here. MUTANT_ICE is swapped for
     * MUTANT_LIGHTNING at the same index, so that index's expected total is applied to
     * MUTANT_LIGHTNING instead. Every other root passes through unchanged.
     */
    private static SpiritRoot neutralTierRoot(int index) {
        SpiritRoot root = SpiritRootEfficiencyDataGameTestSupport.tierRoot(index);
        return root == SpiritRoot.MUTANT_ICE ? SpiritRoot.MUTANT_LIGHTNING : root;
    }

    /**
     * Pins every factor except the root base to a neutral value, within assertNear's tolerance:
     * multipliers to 1.0 and flat bonuses to 0.0. This leaves the root base as the only factor
     * that differs between tiers.
     */
    private static void assertNeutralPlayerBreakdown(GameTestHelper helper, SpiritRoot root,
                                                     PlayerQiConsumer.CultivationEfficiencyBreakdown breakdown) {
        helper.m_246336_(breakdown.bonusesEnabled() && breakdown.spiritRoot() == root,
                root.id() + " fixture must enable bonuses and expose the selected root");
        assertNeutralFactor(helper, breakdown.realmBase(), root.id() + " realm base");
        SpiritRootEfficiencyDataGameTestSupport.assertNear(helper, breakdown.rootBaseMultiplier(),
                root.cultivationEfficiencyMultiplier(), root.id() + " root base must equal the approved aptitude");
        assertNeutralFactor(helper, breakdown.rootEnvironmentMultiplier(), root.id() + " environment multiplier");
        assertNeutralFactor(helper, breakdown.techniqueMultiplier(), root.id() + " technique multiplier");
        assertNeutralFactor(helper, breakdown.physiqueGeneralMultiplier(), root.id() + " physique general multiplier");
        assertNeutralFactor(helper, breakdown.physiqueElementMultiplier(), root.id() + " physique element multiplier");
        assertZeroFactor(helper, breakdown.routeFlatBonus(), root.id() + " route flat bonus");
        assertZeroFactor(helper, breakdown.meditationFlatBonus(), root.id() + " meditation flat bonus");
    }

    /**
     * Multiplicative factors must be 1.0 so that they do not scale the result.
     */
    private static void assertNeutralFactor(GameTestHelper helper, double actual, String label) {
        SpiritRootEfficiencyDataGameTestSupport.assertNear(helper, actual, 1.0, label + " must be neutral");
    }

    /**
     * Additive bonuses must be 0.0 so that they add nothing per orb.
     */
    private static void assertZeroFactor(GameTestHelper helper, double actual, String label) {
        SpiritRootEfficiencyDataGameTestSupport.assertNear(helper, actual, 0.0, label + " must be zero");
    }

    /**
     * Sums what each single-orb receiveQi call returns; a count of zero returns zero.
     */
    private static int receivePlayerOrbs(PlayerQiConsumer consumer, int count) {
        int returned = 0;
        for (int orb = 0; orb < count; orb++) returned += consumer.receiveQi(QiElement.PURE, 1);
        return returned;
    }

    /**
     * Uses one NPC and one parity player for all tiers. resetNpcParityTier rebuilds both before
     * each tier, so earlier tiers leave no counters behind. The finally block cleans up both even
     * when a check throws.
     */
    static void assertNpcConsumerTotals(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = npcParityPlayer(helper, level,
                UUID.fromString("00000000-0000-0000-0000-000000143002"), "RootEfficiencyNpcParity");
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        // Detached NPC at relative (6, 2, 6); the persistence test uses (5, 2, 5).
        WanderingCultivatorEntity npc = detachedNpc(helper, level, new BlockPos(6, 2, 6));
        try {
            for (int index = 0; index < SpiritRootEfficiencyDataGameTestSupport.tierCount(); index++) {
                assertNpcTierMatchesPlayer(helper, player, data, npc, neutralTierRoot(index),
                        SpiritRootEfficiencyDataGameTestSupport.tierExpectedTotal(index));
            }
            helper.m_177412_();
        } finally {
            npc.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
    }

    /**
     * Compares the two production consumers under matching setups. First the per-particle averages
     * are compared. Then, after 100 single orbs each, the returned sums, current Qi, progress and
     * fixed-point remainder are compared. The player is fed all of its orbs before the NPC gets
     * any.
     */
    private static void assertNpcTierMatchesPlayer(GameTestHelper helper, ServerPlayer player,
                                                   CultivationData data, WanderingCultivatorEntity npc,
                                                   SpiritRoot root, int expected) {
        resetNpcParityTier(helper, player, data, npc, root);
        // Both consumers are wrapped after the reset, so they see the rebuilt NPC and player
        // state.
        PlayerQiConsumer playerConsumer = PlayerQiConsumer.wrap(player);
        WanderingCultivatorConsumer npcConsumer = WanderingCultivatorConsumer.wrap(npc);
        helper.m_246336_(playerConsumer != null && npcConsumer != null,
                root.id() + " NPC fixture must be a production Qi consumer");
        if (playerConsumer == null || npcConsumer == null) {
            throw new IllegalStateException("Missing player-parity Qi consumer");
        }
        double playerAverage = PlayerQiConsumer.cultivationEfficiencyPerParticleAverage(player, data, QiElement.PURE);
        double npcAverage = WanderingCultivatorConsumer.cultivationEfficiencyPerParticleAverage(npc, QiElement.PURE);
        // Two chained checks: the NPC average must equal the player average, and the player
        // average must equal the root multiplier. The first catches a difference found only on the
        // NPC side; the second catches a non-neutral factor that both sides share.
        SpiritRootEfficiencyDataGameTestSupport.assertNear(helper, npcAverage, playerAverage,
                root.id() + " NPC average must equal the same-loadout player average");
        SpiritRootEfficiencyDataGameTestSupport.assertNear(helper, playerAverage, root.cultivationEfficiencyMultiplier(),
                root.id() + " parity fixture must isolate the approved root aptitude");
        int playerReturned = receivePlayerOrbs(playerConsumer, 100);
        int npcReturned = receiveNpcOrbs(npcConsumer, 100);
        helper.m_246336_(playerReturned == expected && npcReturned == expected,
                root.id() + " NPC/player consumers must both pay the approved exact 100-orb total "
                        + expected + "; got " + npcReturned + "/" + playerReturned);
        // Current Qi is compared too, so a difference in how the consumers split an orb between
        // combat Qi and progress shows up even when the returned sums agree.
        helper.m_246336_(npcReturned == playerReturned
                        && npc.getCurrentQi() == data.getCurrentQi()
                        && npc.getCultivationProgress() == data.getCultivationProgress(),
                root.id() + " NPC/player consumers must apply identical exact 100-orb totals; returned="
                        + npcReturned + "/" + playerReturned + ", qi=" + npc.getCurrentQi() + "/"
                        + data.getCurrentQi() + ", progress=" + npc.getCultivationProgress() + "/"
                        + data.getCultivationProgress());
        // The remainder units must match as well, so both consumers carry the same fraction into
        // the next orb, not only the same whole points.
        helper.m_246336_(npc.getQiAbsorptionRemainderUnits() == data.getCultivationEfficiencyRemainderUnits(),
                root.id() + " NPC/player consumers must retain the same fixed-point remainder; "
                        + npc.getQiAbsorptionRemainderUnits() + "/" + data.getCultivationEfficiencyRemainderUnits());
    }

    /**
     * Splits 40 heavenly-metal orbs around an NBT round trip: 19 orbs on the source NPC, then a
     * save and load into a new entity, then 21 orbs on the restored one. Before the second leg,
     * the player is mirrored from the restored NPC. If the restore step throws, restored stays
     * null, which the finally block checks before discarding it.
     */
    static void assertNpcPersistence(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = npcParityPlayer(helper, level,
                UUID.fromString("00000000-0000-0000-0000-000000143003"), "RootEfficiencyNpcNbtParity");
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        WanderingCultivatorEntity source = detachedNpc(helper, level, new BlockPos(5, 2, 5));
        WanderingCultivatorEntity restored = null;
        try {
            // The order is fixed: the fractional checkpoint must be banked before the save, and
            // the restored entity exists only after the second step.
            prepareNpcFractionCheckpoint(helper, player, data, source);
            restored = restoreNpcFractionCheckpoint(helper, level, source);
            completeRestoredNpcFractionCheckpoint(helper, player, data, restored);
            helper.m_177412_();
        } finally {
            source.m_146870_();
            if (restored != null) {
                restored.m_146870_();
            }
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
    }

    /**
     * First leg: 19 orbs leave a fractional carry, which is the state the save and load must
     * preserve.
     */
    private static void prepareNpcFractionCheckpoint(GameTestHelper helper, ServerPlayer player,
                                                     CultivationData data,
                                                     WanderingCultivatorEntity source) {
        resetNpcParityTier(helper, player, data, source, SpiritRoot.HEAVENLY_METAL);
        PlayerQiConsumer playerConsumer = PlayerQiConsumer.wrap(player);
        WanderingCultivatorConsumer npcConsumer = WanderingCultivatorConsumer.wrap(source);
        helper.m_246336_(playerConsumer != null && npcConsumer != null,
                "The source NPC/player fixtures must be production Qi consumers");
        if (playerConsumer == null || npcConsumer == null) {
            throw new IllegalStateException("Missing source parity consumer");
        }
        int playerReturned = receivePlayerOrbs(playerConsumer, 19);
        int npcReturned = receiveNpcOrbs(npcConsumer, 19);
        // The label only appears in the failure message.
        assertNpcMatchesPlayerCheckpoint(helper, source, data, playerReturned, npcReturned,
                "Nineteen heavenly-root orbs");
        // Worked numbers: after 19 orbs, combat Qi sits at its cap of 20, progress is 25 whole
        // points and the remainder is 650_000 units. The message reads these units as 0.650 of a
        // point, so one point is 1_000_000 units.
        helper.m_246336_(source.getMaxQi() == 20L
                        && source.getMaxQi() == data.getMaxQi()
                        && source.getCurrentQi() == source.getMaxQi()
                        && source.getCultivationProgress() == 25L
                        && source.getQiAbsorptionRemainderUnits() == 650_000L,
                "Nineteen technique-neutral heavenly-root orbs must cap combat Qi while banking exactly "
                        + "25 + 0.650 cultivation points");
    }

    /**
     * Writes the source into a CompoundTag via m_20240_, creates a new entity of the same
     * registered type via m_20615_ and passes the tag to its m_20258_. It then checks that realm,
     * route, root, physique, Qi, progress, remainder and the parity technique id all match the
     * source, including the literal 25-point, 650_000-unit checkpoint.
     */
    private static WanderingCultivatorEntity restoreNpcFractionCheckpoint(
            GameTestHelper helper,
            ServerLevel level,
            WanderingCultivatorEntity source) {
        CompoundTag saved = source.m_20240_(new CompoundTag());
        WanderingCultivatorEntity restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(restored != null, "The restored wandering-cultivator fixture must be constructible");
        // The throw keeps a null entity from reaching m_20258_, whatever the preceding helper call
        // does.
        if (restored == null) {
            throw new IllegalStateException("Missing restored NPC fixture");
        }
        restored.m_20258_(saved);
        helper.m_246336_(restored.getRealm() == source.getRealm()
                        && restored.getSubStage() == source.getSubStage()
                        && restored.getSpiritRoot() == SpiritRoot.HEAVENLY_METAL
                        && restored.getPhysique() == source.getPhysique()
                        && restored.getFoundationDao() == source.getFoundationDao()
                        && restored.getGoldenCoreDao() == source.getGoldenCoreDao()
                        && restored.getMaxQi() == source.getMaxQi()
                        && restored.getCurrentQi() == source.getCurrentQi()
                        && restored.getCultivationProgress() == source.getCultivationProgress()
                        && restored.getQiAbsorptionRemainderUnits() == source.getQiAbsorptionRemainderUnits()
                        && restored.getCurrentQi() == restored.getMaxQi()
                        && restored.getCultivationProgress() == 25L
                        && restored.getQiAbsorptionRemainderUnits() == 650_000L
                        && restored.getTechniqueIds().contains(NEUTRAL_PARITY_TECHNIQUE.id()),
                "Entity NBT must preserve NPC realm, route, root, whole gains, remainder, and loadout together");
        // Once the load has been checked, the loadout is cleared so that the continuation starts
        // from a technique-free control; completeRestoredNpcFractionCheckpoint reinstalls the
        // parity technique itself.
        restored.setTechniqueLoadoutForGameTest(List.of());
        assertTechniqueFreeNpcControl(helper, restored, "The fractional continuation control");
        return restored;
    }

    /**
     * Rebuilds the player from the restored NPC rather than continuing the first-leg player. The
     * parity checks then cover the two consumers, while the literal 54-point, zero-remainder end
     * state covers the round trip.
     */
    private static void completeRestoredNpcFractionCheckpoint(GameTestHelper helper, ServerPlayer player,
                                                              CultivationData data,
                                                              WanderingCultivatorEntity restored) {
        assertTechniqueFreeNpcControl(helper, restored, "The restored fractional control before continuation");
        // Installed before mirroring, because mirrorNpcStateToPlayer copies the NPC's equipped
        // technique ids onto the player.
        installNeutralParityTechnique(helper, restored, "The restored fractional parity fixture");
        mirrorNpcStateToPlayer(helper, player, data, restored);
        // Checked after mirroring, once both sides hold the reinstalled technique.
        assertNeutralParityTechnique(helper, player, data, restored, "The restored fractional parity fixture");
        PlayerQiConsumer playerConsumer = PlayerQiConsumer.wrap(player);
        WanderingCultivatorConsumer npcConsumer = WanderingCultivatorConsumer.wrap(restored);
        helper.m_246336_(playerConsumer != null && npcConsumer != null,
                "The restored NPC/player fixtures must remain production Qi consumers");
        if (playerConsumer == null || npcConsumer == null) {
            throw new IllegalStateException("Missing restored parity consumer");
        }
        // Rates are compared before any orb, so a mismatch points at the setup rather than at
        // accumulation.
        SpiritRootEfficiencyDataGameTestSupport.assertNear(helper,
                WanderingCultivatorConsumer.cultivationEfficiencyPerParticleAverage(restored, QiElement.PURE),
                PlayerQiConsumer.cultivationEfficiencyPerParticleAverage(player, data, QiElement.PURE),
                "The restored NPC must keep the same production rate as its mirrored player");
        int playerReturned = receivePlayerOrbs(playerConsumer, 21);
        int npcReturned = receiveNpcOrbs(npcConsumer, 21);
        assertNpcMatchesPlayerCheckpoint(helper, restored, data, playerReturned, npcReturned,
                "The 19+21 split across entity save/load");
        // Worked numbers: starting from 25 points plus a 0.650 carry, 21 more orbs end at exactly
        // 54 whole points with zero remainder, so the second leg added 28.350 points. Combat Qi is
        // still at its cap.
        helper.m_246336_(restored.getCurrentQi() == restored.getMaxQi()
                        && restored.getCultivationProgress() == 54L
                        && restored.getQiAbsorptionRemainderUnits() == 0L,
                "The technique-neutral 19+21 split must leave combat Qi capped while banking exactly "
                        + "54 whole cultivation points");
    }

    /**
     * Rebuilds both sides for one root. The NPC gets its realm, then an NBT reload with the root,
     * a mortal physique and no techniques, then the parity technique and zeroed progress and
     * remainder. The player's data is reset to a fresh CultivationData's serialized state, then
     * given the same realm, root, physique and technique, with every counter zeroed.
     */
    private static void resetNpcParityTier(GameTestHelper helper, ServerPlayer player, CultivationData data,
                                           WanderingCultivatorEntity npc, SpiritRoot root) {
        // Set before the NBT reload, so the realm is part of the state that is written and read
        // back.
        npc.setRealmForGameTest(Realm.QI_REFINING);
        setTechniqueFreeNpcIdentityViaNbt(npc, root);
        // Confirms that the NPC holds no technique id, equipped id or main technique before the
        // parity technique goes on.
        assertTechniqueFreeNpcControl(helper, npc, root.id() + " NPC aptitude control");
        installNeutralParityTechnique(helper, npc, root.id() + " NPC parity fixture");
        npc.setCultivationProgress(0L);
        npc.setQiAbsorptionRemainderUnits(0L);
        // Deserializing a new instance's NBT returns the capability object to defaults in place,
        // so the data reference held by callers stays the one being tested.
        data.deserializeNBT(new CultivationData().serializeNBT());
        data.setRealm(Realm.QI_REFINING);
        data.setSpiritRoot(root);
        data.setPhysique(Physique.MORTAL_BODY);
        data.learnTechnique(NEUTRAL_PARITY_TECHNIQUE.id());
        // The technique is learned before it is equipped; any result other than EQUIPPED fails the
        // check.
        helper.m_246336_(data.equipTechnique(NEUTRAL_PARITY_TECHNIQUE.id()) == CultivationData.TechniqueEquipResult.EQUIPPED,
                root.id() + " player parity fixture must equip its neutral enabling technique");
        data.setMeditating(false);
        data.setCurrentQi(0L);
        data.setCultivationProgress(0L);
        data.setTotalQiAbsorbed(0L);
        data.setCultivationEfficiencyRemainderUnits(0L);
        // NPC combat Qi is set to 0, with the player's max Qi read after the player's realm and
        // root are set, so both sides start from an empty pool with the same cap.
        npc.setCombatQiForGameTest(0L, data.getMaxQi());
        // Passes the NPC's m_20185_, m_20186_ and m_20189_ values into the player's m_7678_, so
        // any part of the rate that reads them sees the same values on both sides.
        player.m_7678_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), 0F, 0F);
        // Checked last, after both loadouts are final.
        assertNeutralParityTechnique(helper, player, data, npc, root.id() + " NPC/player parity fixture");
    }

    /**
     * The check fails if the NPC has any technique id, any equipped id or a main technique.
     */
    private static void assertTechniqueFreeNpcControl(GameTestHelper helper, WanderingCultivatorEntity npc,
                                                      String label) {
        helper.m_246336_(npc.getTechniqueIds().isEmpty()
                        && npc.getEquippedTechniqueIds().isEmpty()
                        && npc.getMainTechnique() == null,
                label + " must be explicitly technique-free after the production NBT path");
    }

    /**
     * Equips exactly one technique, then checks that the equipped list holds that single id and
     * that it is also the main technique.
     */
    private static void installNeutralParityTechnique(GameTestHelper helper,
                                                      WanderingCultivatorEntity npc,
                                                      String label) {
        npc.setTechniqueLoadoutForGameTest(List.of(NEUTRAL_PARITY_TECHNIQUE));
        helper.m_246336_(npc.getEquippedTechniqueIds().equals(List.of(NEUTRAL_PARITY_TECHNIQUE.id()))
                        && npc.getMainTechnique() == NEUTRAL_PARITY_TECHNIQUE,
                label + " must use only the non-absorption parity technique");
    }

    /**
     * Reads the technique multiplier from two separate sources, the player's breakdown and the
     * NPC's aggregated qiAbsorbMult, and requires both to be 1.0.
     */
    private static void assertNeutralParityTechnique(GameTestHelper helper, ServerPlayer player,
                                                     CultivationData data,
                                                     WanderingCultivatorEntity npc,
                                                     String label) {
        PlayerQiConsumer.CultivationEfficiencyBreakdown playerBreakdown =
                PlayerQiConsumer.cultivationEfficiencyBreakdown(player, data, QiElement.PURE);
        SpiritRootEfficiencyDataGameTestSupport.assertNear(helper, playerBreakdown.techniqueMultiplier(), 1.0,
                label + " player technique multiplier must remain neutral");
        SpiritRootEfficiencyDataGameTestSupport.assertNear(helper, npc.getAggregatedTechniqueBonus().qiAbsorbMult, 1.0,
                label + " NPC technique multiplier must remain neutral");
    }

    /**
     * Copies realm, sub-stage, root, physique, both dao fields, the equipped techniques, current
     * Qi, progress and remainder from the NPC onto freshly reset player data, with meditation
     * turned off.
     */
    private static void mirrorNpcStateToPlayer(GameTestHelper helper, ServerPlayer player,
                                               CultivationData data,
                                               WanderingCultivatorEntity npc) {
        data.deserializeNBT(new CultivationData().serializeNBT());
        data.setRealm(npc.getRealm());
        data.setSubStage(npc.getSubStage());
        data.setSpiritRoot(npc.getSpiritRoot());
        data.setPhysique(npc.getPhysique());
        data.setFoundationDao(npc.getFoundationDao());
        data.setGoldenCoreDao(npc.getGoldenCoreDao());
        // Each NPC id is resolved with Technique.byId; an unknown id fails the check and is
        // skipped rather than passed to learnTechnique.
        for (String techniqueId : npc.getEquippedTechniqueIds()) {
            Technique technique = Technique.byId(techniqueId);
            helper.m_246336_(technique != null,
                    "The restored NPC parity loadout must contain only known techniques");
            if (technique == null) {
                continue;
            }
            data.learnTechnique(technique.id());
            helper.m_246336_(data.equipTechnique(technique.id()) == CultivationData.TechniqueEquipResult.EQUIPPED,
                    "The mirrored player must equip every restored NPC technique");
        }
        data.setMeditating(false);
        data.setCurrentQi(npc.getCurrentQi());
        data.setCultivationProgress(npc.getCultivationProgress());
        // Lifetime absorption is seeded with the NPC's progress, the only NPC counter this method
        // copies.
        data.setTotalQiAbsorbed(npc.getCultivationProgress());
        // Remainder units carry over one to one, so the player resumes from the same 0.650
        // fraction the restored NPC holds.
        data.setCultivationEfficiencyRemainderUnits(npc.getQiAbsorptionRemainderUnits());
        player.m_7678_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), 0F, 0F);
    }

    /**
     * Checkpoint comparison: the returned sums, current Qi, progress and remainder units must all
     * agree; the label only prefixes the failure text.
     */
    private static void assertNpcMatchesPlayerCheckpoint(GameTestHelper helper,
                                                         WanderingCultivatorEntity npc,
                                                         CultivationData data,
                                                         int playerReturned,
                                                         int npcReturned,
                                                         String label) {
        helper.m_246336_(npcReturned == playerReturned
                        && npc.getCurrentQi() == data.getCurrentQi()
                        && npc.getCultivationProgress() == data.getCultivationProgress()
                        && npc.getQiAbsorptionRemainderUnits()
                        == data.getCultivationEfficiencyRemainderUnits(),
                label + " must leave NPC/player whole gains and fixed-point carry identical; returned="
                        + npcReturned + "/" + playerReturned + ", qi=" + npc.getCurrentQi() + "/"
                        + data.getCurrentQi() + ", progress=" + npc.getCultivationProgress() + "/"
                        + data.getCultivationProgress() + ", remainder="
                        + npc.getQiAbsorptionRemainderUnits() + "/"
                        + data.getCultivationEfficiencyRemainderUnits());
    }

    /**
     * Same summing loop as receivePlayerOrbs, written for the NPC consumer type.
     */
    private static int receiveNpcOrbs(WanderingCultivatorConsumer consumer, int count) {
        int returned = 0;
        for (int orb = 0; orb < count; orb++) returned += consumer.receiveQi(QiElement.PURE, 1);
        return returned;
    }

    /**
     * Builds the player-only fixture: a fixed profile, the same four reset calls as
     * npcParityPlayer, and a position at relative (4, 2, 4) with 0.5 added on two axes. It is then
     * marked as a fixture and given fresh cultivation data in the Qi Refining realm, with a mortal
     * physique, FRAGMENT equipped and meditation off.
     */
    private static ServerPlayer efficiencyPlayer(GameTestHelper helper, ServerLevel level) {
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000143001"), "RootEfficiency"));
        // FakePlayerFactory hands back the same player object for a profile it has already seen,
        // so a player that m_213877_ flags from an earlier run is revived before it is reused.
        if (player.m_213877_()) player.revive();
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20331_(true);
        player.m_20242_(true);
        BlockPos pos = helper.m_177449_(new BlockPos(4, 2, 4));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0F, 0F);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.deserializeNBT(new CultivationData().serializeNBT());
        data.setRealm(Realm.QI_REFINING);
        data.setPhysique(Physique.MORTAL_BODY);
        // FRAGMENT is equipped directly by id, without being learned first as in the parity
        // fixtures; the later breakdown checks require its technique multiplier to stay 1.0.
        data.setEquippedTechniqueId(Technique.FRAGMENT.id());
        data.setMeditating(false);
        // Starts on HEAVENLY_HIDDEN with zeroed counters; the tier loop replaces the root before
        // any check.
        resetPlayerTier(data, SpiritRoot.HEAVENLY_HIDDEN);
        return player;
    }

    /**
     * Same resets as efficiencyPlayer, but with a caller-supplied identity, no positioning and no
     * cultivation setup; resetNpcParityTier and mirrorNpcStateToPlayer fill in the data and
     * position later.
     */
    private static ServerPlayer npcParityPlayer(GameTestHelper helper, ServerLevel level, UUID playerId,
                                                String playerName) {
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(playerId, playerName));
        if (player.m_213877_()) player.revive();
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20331_(true);
        player.m_20242_(true);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        return player;
    }

    /**
     * Changes only the root and the four counters; realm, physique and technique stay as the
     * caller set them.
     */
    private static void resetPlayerTier(CultivationData data, SpiritRoot root) {
        data.setSpiritRoot(root);
        data.setCurrentQi(0L);
        data.setCultivationProgress(0L);
        data.setTotalQiAbsorbed(0L);
        data.setCultivationEfficiencyRemainderUnits(0L);
    }

    /**
     * Creates an NPC of the registered type, positions it at the helper-converted spot, and
     * applies m_21557_(true) and makeEphemeralForGameTest. No call here adds it to the level;
     * callers call m_146870_ on it in their finally blocks.
     */
    private static WanderingCultivatorEntity detachedNpc(GameTestHelper helper, ServerLevel level, BlockPos relativePos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "The wandering-cultivator efficiency fixture must be constructible");
        // The throw keeps a null entity from being positioned, whatever the preceding helper call
        // does.
        if (npc == null) throw new IllegalStateException("Missing wandering cultivator fixture");
        BlockPos pos = helper.m_177449_(relativePos);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0F, 0F);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        return npc;
    }

    // Reloads the NPC through its own NBT path with the given root, a mortal physique and no techniques.
    private static void setTechniqueFreeNpcIdentityViaNbt(WanderingCultivatorEntity npc, SpiritRoot root) {
        CompoundTag tag = npc.m_20240_(new CompoundTag());
        tag.m_128359_("spiritRoot", root.id());
        tag.m_128359_("physique", Physique.MORTAL_BODY.id());
        tag.m_128359_("techniqueId", "");
        tag.m_128473_("techniques");
        tag.m_128473_("spells");
        npc.m_20258_(tag);
        // The loadout is also cleared through the test setter, so the technique-free result does
        // not depend only on how the load treats the blanked keys.
        npc.setTechniqueLoadoutForGameTest(List.of());
    }

}
