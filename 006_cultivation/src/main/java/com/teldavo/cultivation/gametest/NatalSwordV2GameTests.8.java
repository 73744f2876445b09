package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.event.ChargeableSpellHandler;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.util.ChunkResidency;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NatalSwordV2GameTests {
    private static final String ART = Technique.NATAL_SWORD_ART.id();

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 320)
    public static void dharmaOwnerMovementAndTurningCannotRedirectAnyActivePhase(GameTestHelper raw) {
        GameTestHelper helper = centeredDharmaFixture(raw);
        ServerLevel level = helper.m_177100_();
        dharmaSkyFloor(helper);
        ServerPlayer player = player(helper, level, 40, "NatalV2FixedAxis");
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        data.setSpellTerrainDestructionEnabled(false);
        dharmaCaster(helper, player);
        dharmaPlane(helper, 14, Blocks.f_50069_);
        Vec3 target = dharmaRayAtY(helper, player, 0.0D, 16.0D);
        Husk husk = husk(helper, level, target.f_82479_, 15.0D, target.f_82481_);
        husk.m_20242_(true);
        tank(husk);
        float healthBefore = husk.m_21223_();

        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "begin with the original diagonal yaw");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "controller exists");
        Vec3 fixedBase = sword.cloudBaseTip();
        Vec3 fixedAxis = dharmaFixtureAxis();
        Vec3[] releasedTip = new Vec3[1];
        EnumSet<NatalSwordEntity.Phase> phases = EnumSet.of(NatalSwordEntity.Phase.DHARMA_CHARGE);
        AtomicInteger ticks = new AtomicInteger();
        helper.m_177423_(() -> {
            int tick = ticks.incrementAndGet();
            // Tick 2 turns and moves the owner during the charge, and tick 68 does it again after
            // the tick-66 release. Both times the yaw (80 then -165) and pitch (-70 then 65)
            // differ sharply from the starting pose, so both the pre-release and post-release
            // phases run under a changed owner pose.
            if (tick == 2 || tick == 68) {
                Vec3 moved = helper.m_177227_(new Vec3(tick == 2 ? 7.5D : 4.5D, 3.0D,
                        tick == 2 ? 4.5D : 7.5D));
                player.m_7678_(moved.f_82479_, moved.f_82480_, moved.f_82481_, tick == 2 ? 80.0F : -165.0F, 0.0F);
                face(player, tick == 2 ? 80.0F : -165.0F);
                player.m_146926_(tick == 2 ? -70.0F : 65.0F);
            }
            if (tick == 66) {
                // The tip is captured before release, so the later phases are measured against
                // where the blade stood when released, not against the base.
                releasedTip[0] = sword.cloudTipForRelease();
                NatalSwordArtHandler.releaseDharma(player, sword.paidOpenerQi());
                helper.m_246336_(sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW,
                        "moving and looking away cannot reject the resident impact on the original ray");
            }
            NatalSwordEntity.Phase phase = sword.serverPhase();
            if (phase == NatalSwordEntity.Phase.DHARMA_CHARGE
                    || phase == NatalSwordEntity.Phase.DHARMA_PREVIEW
                    || phase == NatalSwordEntity.Phase.DHARMA_FALL
                    || phase == NatalSwordEntity.Phase.DHARMA_HOLD) {
                phases.add(phase);
                // The 1e-8 tolerance requires the anchor and inclination to stay effectively
                // unchanged, not merely close, for every active phase.
                helper.m_246336_(sword.cloudBaseTip().m_82554_(fixedBase) < 1.0e-8
                                && sword.chargeDirection().m_82554_(fixedAxis) < 1.0e-8,
                        "owner movement/turning cannot alter cloud anchor or inclination in " + phase);
                // The blade tip is taken as the entity position plus half the rendered blade
                // length along the frozen axis. The same formula is used for every phase checked
                // below.
                Vec3 physicalTip = sword.m_20182_().m_82549_(fixedAxis.m_82490_(
                        NatalSwordChoreography.dharmaLength(sword.renderScale()) * 0.5D));
                if (phase == NatalSwordEntity.Phase.DHARMA_CHARGE) {
                    // A near-zero cross product means the tip's offset from the frozen base is
                    // parallel to the frozen axis. This checks only that the tip lies on that
                    // line, not which side of the base it is on.
                    helper.m_246336_(physicalTip.m_82546_(fixedBase).m_82537_(fixedAxis).m_82553_() < 1.0e-6,
                            "emergence follows the frozen inclined ray despite the owner's new eye position");
                } else {
                    // After release the check loosens to 1e-5 because travel moves the tip each
                    // tick. The rush direction must still equal the original axis.
                    helper.m_246336_(sword.rushDirection().m_82554_(fixedAxis) < 1.0e-8
                                    && physicalTip.m_82546_(releasedTip[0]).m_82537_(fixedAxis).m_82553_() < 1.0e-5,
                            "both the visible pose and real travel stay on the original ray in " + phase);
                }
            }
            // The final checks and cleanup run only once the sword has been removed. The finally
            // block restores the y-14 plane and discards the husk and player even when an
            // assertion throws.
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(phases.containsAll(EnumSet.of(
                                    NatalSwordEntity.Phase.DHARMA_CHARGE,
                                    NatalSwordEntity.Phase.DHARMA_PREVIEW,
                                    NatalSwordEntity.Phase.DHARMA_FALL,
                                    NatalSwordEntity.Phase.DHARMA_HOLD)),
                            "all four active phases were observed under changed owner pose");
                    helper.m_246336_(husk.m_21223_() < healthBefore
                                    && sword.endReason() == NatalSwordEntity.EndReason.DOCKED,
                            "the original ray still hurts its real target and docks normally");
                    pass(helper, "dharmaownermovementandturningcannotredirectanyactivephase");
                } finally {
                    dharmaPlane(helper, 14, Blocks.f_50016_);
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void dharmaCentralSwordKeepsItsBoundStackSnapshot(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, 41, "NatalV2StackCopy");
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        ItemStack bound = data.getNatalTreasure();
        // The item is mutated before the charge, so the expected tag holds the damage, enchantment
        // and custom NBT that the snapshot must copy.
        bound.m_41721_(13);
        bound.m_41663_(Enchantments.f_44977_, 3);
        bound.m_41784_().m_128359_("DharmaSnapshotFixture", "before-spawn");
        CompoundTag expected = bound.m_41739_(new CompoundTag());
        try {
            helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data),
                    "spawn from the equipped, genuinely bound sword");
            NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
            // The stack must be a different object from the bound stack while having an equal
            // saved tag.
            helper.m_246336_(sword != null && sword.swordStack() != bound
                            && sword.swordStack().m_41739_(new CompoundTag()).equals(expected),
                    "central render stack preserves the actual item, damage, enchantment, bond and custom NBT "
                            + "in a separate snapshot");

            // These changes are made after spawn and the held item is replaced. The snapshot must
            // still match the pre-spawn tag.
            bound.m_41721_(99);
            bound.m_41784_().m_128359_("DharmaSnapshotFixture", "after-spawn");
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42420_));
            helper.m_246336_(sword.swordStack().m_150930_(Items.f_42383_)
                            && sword.swordStack().m_41739_(new CompoundTag()).equals(expected),
                    "subsequent equipped-stack mutation or a different held sword cannot replace the active core snapshot");
            pass(helper, "dharmacentralswordkeepsitsboundstacksnapshot");
        } finally {
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void dharmaRushCarvesThroughStoneAndStopsAtBedrock(GameTestHelper raw) {
        GameTestHelper helper = centeredDharmaFixture(raw);
        dharmaWallFixture(helper, 22, "NatalV2Carve", true);
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void dharmaRushNeverTouchesTerrainWhenDestructionIsOff(GameTestHelper raw) {
        GameTestHelper helper = centeredDharmaFixture(raw);
        dharmaWallFixture(helper, 23, "NatalV2NoCarve", false);
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 320)
    public static void dharmaSkyBladeStopsOnTheRoofAndNeverHitsBelow(GameTestHelper raw) {
        GameTestHelper helper = centeredDharmaFixture(raw);
        dharmaRoofFixture(helper, 25, "NatalV2Roof", 22, 14.0D);
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 320)
    public static void dharmaWideTipCannotHitAHeadTouchingAThinRoof(GameTestHelper raw) {
        GameTestHelper helper = centeredDharmaFixture(raw);
        dharmaRoofFixture(helper, 36, "NatalV2ThinRoof", 18, 16.0D);
    }

    private static void dharmaRoofFixture(
            GameTestHelper helper,
            int index,
            String name,
            int roofY,
            double targetY
    ) {
        ServerLevel level = helper.m_177100_();
        dharmaSkyFloor(helper);
        ServerPlayer player = player(helper, level, index, name);
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        data.setSpellTerrainDestructionEnabled(false);
        dharmaCaster(helper, player);
        dharmaPlane(helper, roofY, Blocks.f_50069_);
        // The ray is aimed at the husk's head height, feet plus 1.95. With a roof at 22 and feet
        // at 14 the head is at 15.95, well below the roof. With a roof at 18 and feet at 16 the
        // head reaches 17.95, just under the roof block.
        Vec3 target = dharmaRayAtY(helper, player, 0.0D, targetY + 1.95D);
        Husk husk = husk(helper, level, target.f_82479_, targetY, target.f_82481_);
        husk.m_20242_(true);
        tank(husk);

        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "charge begins indoors");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "charge entity");
        float before = husk.m_21223_();
        AtomicInteger ticks = new AtomicInteger();
        AtomicBoolean held = new AtomicBoolean();
        double[] visualTravel = {0.0D};
        // This is the same cleanup as the removal branch, and it also finishes the sword.
        dharmaCleanupOnTerminal(helper, () -> {
            sword.finish();
            discard(husk);
            dharmaPlane(helper, roofY, Blocks.f_50016_);
            cleanup(level, player);
        });
        helper.m_177423_(() -> {
            // This is asserted every tick, including the charge before release, so any early hit
            // through the roof fails the test.
            helper.m_246336_(husk.m_21223_() == before,
                    "the wide tip cannot hit through the roof even before its axis reaches it");
            if (ticks.incrementAndGet() == 66) {
                NatalSwordArtHandler.releaseDharma(player, sword.paidOpenerQi());
                helper.m_246336_(sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW,
                        "release forms above the roof");
            }
            // The held flag limits these detailed HOLD checks to the first HOLD tick.
            if (!held.get() && sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                held.set(true);
                helper.m_246336_(sword.rushBlockedForGameTest(),
                        "the roof blocks the actual tip: " + "age=" + sword.phaseAgeForGameTest()
                        + ", anchor=" + dharmaSnapshot(sword).anchor()
                        + ", tip=" + sword.dharmaTipForGameTest()
                        + ", metadata=" + sword.stagePoints().get(14)
                        + ", kind=" + sword.stagePoints().get(15).f_82479_);
                // The anchor height is converted to test-local Y by subtracting the absolute Y of
                // the test origin. First contact must be the roof's top face at roofY + 1, for
                // example 23 for a roof at 22.
                double tipY = dharmaSnapshot(sword).anchor().f_82480_
                        - helper.m_177227_(Vec3.f_82478_).f_82480_;
                helper.m_246336_(Math.abs(tipY - roofY - 1.0D) < 1.0e-5,
                        "first contact remains on the true roof face (" + tipY + ")");
                // Index 12 is a surface offset relative to the anchor, 13 is its normal, 14 holds
                // the combat frontier, and the x of 15 is the kind, which must be exactly 2.0.
                helper.m_246336_(sword.stagePoints().size() == 16,
                        "HOLD includes relative surface, motion and combat frontiers");
                Vec3 surface = dharmaSnapshot(sword).anchor().m_82549_(sword.stagePoints().get(12));
                helper.m_246336_(Math.abs(surface.f_82480_ - helper.m_177227_(Vec3.f_82478_).f_82480_ - roofY - 1.0D) < 1.0e-6
                                && sword.stagePoints().get(13).equals(new Vec3(0.0D, 1.0D, 0.0D)),
                        "roof impact remains on the top face with an upward normal: "
                                + "surface=" + surface
                                + ", relative=" + sword.stagePoints().get(12)
                                + ", normal=" + sword.stagePoints().get(13)
                                + ", expectedLocalY=" + (roofY + 1)
                                + ", localY=" + (surface.f_82480_ - helper.m_177227_(Vec3.f_82478_).f_82480_));
                helper.m_246336_(surface.m_82554_(dharmaSnapshot(sword).anchor()) < 1.0e-5
                                && Math.abs(sword.stagePoints().get(14).f_82480_) < 1.0e-5
                                && sword.stagePoints().get(15).f_82479_ == 2.0D,
                        "solid first contact immediately seals combat at its true surface "
                                + "while visible movement is independent");
                helper.m_246336_(husk.m_21223_() == before, "roof prevents damage to the target below");
                helper.m_246336_(sword.carvedBlocksForGameTest() == 0, "terrain off: roof intact");
            }
            // On every HOLD tick the visible tip's distance past the anchor along the rush
            // direction is recorded, and the maximum is kept. The final check needs more than 1.2
            // of travel while the combat frontier stays at 0, so visible motion and combat reach
            // are shown to be independent.
            if (sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_HOLD) {
                Vec3 tip = sword.m_20182_().m_82549_(sword.rushDirection().m_82490_(
                        NatalSwordChoreography.dharmaLength(sword.renderScale()) * 0.5D));
                visualTravel[0] = Math.max(visualTravel[0], tip.m_82546_(dharmaSnapshot(sword).anchor())
                        .m_82526_(sword.rushDirection()));
                helper.m_246336_(sword.stagePoints().get(14).f_82480_ == 0.0D,
                        "the closed roof combat frontier never follows the visual tip inside");
            }
            if (sword.m_213877_()) {
                try {
                    helper.m_246336_(held.get() && visualTravel[0] > 1.2D
                                    && sword.endReason() == NatalSwordEntity.EndReason.DOCKED,
                            "finishes through roof hold and normal return: " + sword.endReason());
                    helper.m_246336_(husk.m_21223_() == before, "return cannot damage the sheltered target");
                    // The pass name is chosen from the roof height. A roof at 18 reports as the
                    // thin-roof test, and any other height reports as the sky-blade test.
                    pass(helper, roofY == 18 ? "dharmawidetipcannothitaheadtouchingathinroof"
                            : "dharmaskybladestopsontheroofandneverhitsbelow");
                } finally {
                    discard(husk);
                    dharmaPlane(helper, roofY, Blocks.f_50016_);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void dharmaCancelledRemovedOrInvalidatedChannelsCannotDrainQi(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, 37, "NatalV2Channel");
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        try {
            // There are three exit branches: an explicit recall, a finish, and losing the equipped
            // technique followed by an art-handler tick.
            for (int branch = 0; branch < 3; branch++) {
                data.equipTechnique(ART);
                helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data),
                        "real charge controller for exit " + branch);
                NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
                helper.m_246336_(sword != null, "controller exists");
                // A channel in progress is simulated with 130 charged qi and five ticks, so
                // clearing it is observable.
                data.setChargingSpellId(Spell.NATAL_SWORD_DHARMA.id());
                data.setChargedQi(130L);
                for (int tick = 0; tick < 5; tick++) {
                    data.incrementChargingTicks();
                }
                if (branch == 0) {
                    sword.recall(true);
                } else if (branch == 1) {
                    sword.finish();
                } else {
                    data.unequipTechnique(ART);
                    NatalSwordArtHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                            TickEvent.Phase.END, player));
                    helper.m_246336_(sword.isReturning(), "losing the active technique recalls its controller");
                }
                // Qi is read after the exit, so any drain by the generic charge tick would change
                // it.
                long qi = data.getCurrentQi();
                helper.m_246336_(!data.isCharging() && data.getChargedQi() == 0L
                                && data.getChargingTicks() == 0,
                        "exit clears the complete channel immediately, branch " + branch);
                ChargeableSpellHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                        TickEvent.Phase.END, player));
                helper.m_246336_(data.getCurrentQi() == qi,
                        "generic charge tick cannot drain after exit " + branch);
                // Each branch's controller is ended before the next charge begins, even one that
                // was already recalled.
                sword.finish();
            }

            // A channel left without a live controller is discarded and cannot keep draining.
            data.setChargingSpellId(Spell.NATAL_SWORD_DHARMA.id());
            data.setChargedQi(130L);
            long qi = data.getCurrentQi();
            // The art handler ticks before the generic charge handler, and the unchanged qi covers
            // both.
            NatalSwordArtHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            ChargeableSpellHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            helper.m_246336_(!data.isCharging() && data.getCurrentQi() == qi,
                    "orphaned channel cannot keep charging");

            data.equipTechnique(ART);
            helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "final controller");
            NatalSwordEntity old = NatalSwordBondService.activeStrike(player);
            // A newer channel for a different spell is set while the old controller is still
            // alive. Finishing the old controller must leave that channel intact.
            data.setChargingSpellId(Spell.GREAT_FIREBALL.id());
            data.setChargedQi(17L);
            old.finish();
            helper.m_246336_(Spell.GREAT_FIREBALL.id().equals(data.getChargingSpellId())
                            && data.getChargedQi() == 17L,
                    "old sword cleanup must not clear a different spell's newer channel");
            pass(helper, "dharmacancelledremovedorinvalidatedchannelscannotdrainqi");
        } finally {
            // The channel is cleared here because an assertion may throw in the middle of a
            // branch.
            data.clearCharging();
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void dharmaColdOwnerGuardClosesTheChannelImmediately(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, 38, "NatalV2ColdCloud");
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "charge in resident fixture");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(sword != null, "charge controller");
        data.setChargingSpellId(Spell.NATAL_SWORD_DHARMA.id());
        data.setChargedQi(125L);
        // The destination is offset by one million blocks on x and z so that its chunk is not
        // resident. Residency is checked before teleporting, and that check must not load it.
        Vec3 cold = player.m_20182_().m_82520_(1E06, 0.0D, 1E06);
        helper.m_246336_(!ChunkResidency.isResident(level, BlockPos.m_274446_(cold)),
                "cold destination does not request loading");
        player.m_7678_(cold.f_82479_, cold.f_82480_, cold.f_82481_, 0.0F, 0.0F);
        helper.m_177423_(() -> {
            // The test waits until the sword leaves the charge phase or is removed. In that same
            // tick the channel must already be cleared.
            if (sword.serverPhase() != NatalSwordEntity.Phase.DHARMA_CHARGE || sword.m_213877_()) {
                try {
                    helper.m_246336_(!data.isCharging() && data.getChargedQi() == 0L,
                            "automatic cold-owner recall clears charging in the same tick");
                    long qi = data.getCurrentQi();
                    ChargeableSpellHandler.onPlayerTick(new TickEvent.PlayerTickEvent(
                            TickEvent.Phase.END, player));
                    helper.m_246336_(data.getCurrentQi() == qi, "no drain after automatic recall");
                    pass(helper, "dharmacoldownerguardclosesthechannelimmediately");
                } finally {
                    data.clearCharging();
                    cleanup(level, player);
                }
            }
        });
    }
}
