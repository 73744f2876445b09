/*
 * Runs server-side game tests that drive the Dharma Body handlers through fake players and compare
 * Qi, shield value, control locks and counted sound cues against expected numbers. Each stateful
 * test snapshots the player's CultivationData as NBT before changing realm or Qi, then restores it
 * in a finally block after clearing the handlers' per-entity runtime state, so later tests start
 * clean. The toggle is exercised by equipping the spell in slot 0, selecting that slot and calling
 * CastSpellPacket.handleCastRequest; direct activate and deactivate calls set up known states. A
 * probe on the Forge event bus counts activation sounds, and a recursive walk counts tooltip
 * translation keys.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.DharmaBodyScaleRules;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.QiShieldHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModSounds;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Live proof that player Dharma Body is an explicit persistent toggle with no cooldown,
 * yet retains passive immunity to the existing control systems.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DharmaBodyToggleGameTests {
    /**
     * Persistent-data key of the retired Dharma cooldown; the toggle test writes it before a login
     * event and expects the login handler to remove it.
     */
    private static final String LEGACY_COOLDOWN_TAG = "teldavoCultivationDharmaBodyCooldownRemaining";

    /**
     * Holds only static test methods and is never instantiated.
     */
    private DharmaBodyToggleGameTests() {
    }

    /**
     * Pure arithmetic check of DharmaBodyScaleRules with no world state. The expectations encode
     * three cases: at or above the nominal 50% the full 50% is paid; between the 5% reserve and
     * 50% the cost is whatever brings Qi down to exactly the reserve; below the reserve activation
     * is refused and nothing is charged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void activationPaymentUsesFullFiftyPercentOrFivePercentFallback(GameTestHelper helper) {
        // With a maximum of 100 the nominal cost is 50 and the reserve is 5, so these inputs cover
        // each side of both boundaries: 75, 52 and 50 pay 50; 35 and 5 pay down to 5; 4 fails.
        DharmaBodyScaleRules.ActivationPayment seventyFive = DharmaBodyScaleRules.activationPayment(75L, 100L);
        DharmaBodyScaleRules.ActivationPayment thirtyFive = DharmaBodyScaleRules.activationPayment(35L, 100L);
        DharmaBodyScaleRules.ActivationPayment exactReserve = DharmaBodyScaleRules.activationPayment(5L, 100L);
        DharmaBodyScaleRules.ActivationPayment exactNominal = DharmaBodyScaleRules.activationPayment(50L, 100L);
        DharmaBodyScaleRules.ActivationPayment aboveNominal = DharmaBodyScaleRules.activationPayment(52L, 100L);
        DharmaBodyScaleRules.ActivationPayment belowReserve = DharmaBodyScaleRules.activationPayment(4L, 100L);
        // 75 pays the full 50 and keeps 25, while 35 cannot cover 50, so it pays 35 - 5 = 30 and
        // lands on the reserve.
        helper.m_246336_(seventyFive.allowed() && seventyFive.cost() == 50L && seventyFive.remainingQi() == 25L
                        && thirtyFive.allowed() && thirtyFive.cost() == 30L && thirtyFive.remainingQi() == 5L,
                "Dharma payment must map 75% to 25% and 35% to the exact 5% reserve");
        // Exactly 5 takes the fallback with cost 0, exactly 50 pays 50 and ends at 0, 52 pays 50
        // and keeps 2, and 4 is refused with cost 0 and its Qi untouched.
        helper.m_246336_(exactReserve.allowed() && exactReserve.cost() == 0L && exactReserve.remainingQi() == 5L
                        && exactNominal.allowed() && exactNominal.cost() == 50L && exactNominal.remainingQi() == 0L
                        && aboveNominal.allowed() && aboveNominal.cost() == 50L && aboveNominal.remainingQi() == 2L
                        && !belowReserve.allowed() && belowReserve.cost() == 0L && belowReserve.remainingQi() == 4L,
                "Exactly 5% uses the fallback, while 50% or more pays the full price and below 5% fails");
        // For an odd maximum of 101 both shares round up: 5% of 101 is 5.05, giving a reserve of
        // 6, and 50% is 50.5, giving a nominal cost of 51. A full 101 then pays 51 and keeps 50.
        helper.m_246336_(DharmaBodyScaleRules.activationReserve(101L) == 6L
                        && DharmaBodyScaleRules.activationNominalCost(101L) == 51L
                        && DharmaBodyScaleRules.activationPayment(101L, 101L).remainingQi() == 50L,
                "Odd maximum-Qi values must use one shared overflow-safe ceiling rule");
        helper.m_177412_();
    }

    /**
     * The tooltip is built without a live player, so only its component tree and the spell's
     * static cost metadata are checked.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void tooltipUsesOnlyTheDynamicActivationAndUpkeepCost(GameTestHelper helper) {
        // The false argument is passed as-is; both checks below count keys across every line
        // returned.
        List<Component> tooltip = Spell.DHARMA_BODY_MANIFESTATION.tooltipLines(false);
        String dynamicCostKey = "spell.teldavo_cultivation.dharma_body_manifestation.cost";
        // The dynamic cost key must appear exactly once anywhere in the tree, including nested
        // translation arguments and siblings.
        helper.m_246336_(countTranslationKey(tooltip, dynamicCostKey) == 1L,
                "Dharma tooltip must expose exactly one localized 50% activation / 10 Qi upkeep row");
        // The generic cost key must be absent, since it would show a second cost row next to the
        // dynamic one.
        helper.m_246336_(countTranslationKey(tooltip, "spell.teldavo_cultivation.cost") == 0L,
                "Dharma tooltip must never fall through to the contradictory damage 0 / Qi 0 row");
        // A static cost of 0 is the precondition for the dynamic row; the toggle test checks the
        // same value again together with the ACTIVE spell type.
        helper.m_246336_(Spell.DHARMA_BODY_MANIFESTATION.qiCost() == 0,
                "Dharma must retain zero static Qi metadata because activation and upkeep are computed dynamically");
        helper.m_177412_();
    }

    /**
     * Walks one fake player through four phases: an unfunded cast under Spirit Lock, a funded cast
     * under Spirit Lock, a cast under Time Stasis, and a toggle-off attempt while stopped. Between
     * phases it resets Qi and clears Time Stasis so each phase starts from a known state.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 80)
    public static void activationCleansesControlsOnlyAfterQiAndNeverBreaksTimeStasis(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A fixed UUID and name give this test its own fake player.
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-0000000d1460"), "DharmaCleanse"));
        BlockPos base = helper.m_177449_(new BlockPos(12, 3, 12));
        player.m_7678_(base.m_123341_() + 0.5D, base.m_123342_(), base.m_123343_() + 0.5D, 0.0F, 0.0F);
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        // Snapshot taken before any mutation; the finally block restores it even when a check
        // fails partway through.
        CompoundTag originalData = data.serializeNBT();
        try {
            // Clears Dharma, shield, lock and stasis runtime state first, so leftovers from an
            // earlier run on the same fake player cannot satisfy or break the checks.
            DharmaBodyManifestationHandler.clearForGameTest(player);
            PersonalSpiritShieldHandler.clearShieldForTest(player);
            SpiritLockHandler.clearEntityLock(player);
            TimeStasisHandler.clearEntityRuntime(player);
            // Body Integration is the realm where ensureSpellsForRealm grants Dharma, which the
            // toggle test confirms through hasSpell.
            data.setRealm(Realm.BODY_INTEGRATION);
            data.ensureSpellsForRealm();
            long maximumQi = data.getMaxQi();
            // Taken from the same rule as the arithmetic test, so the phases here follow whatever
            // maximum Qi this realm gives.
            long reserveQi = DharmaBodyScaleRules.activationReserve(maximumQi);

            // One below the reserve is the largest value that must be refused. For a maximum of
            // 1000 the reserve is 50, so Qi is set to 49.
            data.setCurrentQi(reserveQi - 1L);
            helper.m_246336_(SpiritLockHandler.lockEntity(player),
                    "The failed-payment fixture must begin under a real Spirit Lock");
            // The refusal must be complete: the lock stays, Qi is unchanged and no active state is
            // left behind, so a failed payment cannot double as a free cleanse.
            helper.m_246336_(!DharmaBodyManifestationHandler.activate(player)
                            && SpiritLockHandler.isEntityLocked(player) && data.getCurrentQi() == reserveQi - 1L
                            && !DharmaBodyManifestationHandler.hasActiveState(player),
                    "A sub-5% cast must fail atomically and must not grant a free control cleanse");

            // Integer 35% of the maximum sits between the reserve and the nominal cost. For a
            // maximum of 1000 that is 350, which pays 300 and lands on the reserve of 50.
            long thirtyFivePercent = maximumQi * 35L / 100L;
            data.setCurrentQi(thirtyFivePercent);
            // In one condition a funded cast must remove the existing lock, leave Qi at the
            // reserve, set the shield to twice the maximum Qi within 1e-6, report Spirit Lock
            // immunity, and make a fresh lockEntity call return false.
            helper.m_246336_(DharmaBodyManifestationHandler.activate(player)
                            && !SpiritLockHandler.isEntityLocked(player) && data.getCurrentQi() == reserveQi
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(player)
                            - (double) maximumQi * 2.0D) < 1.0E-6D
                            && DharmaBodyControlImmunityHandler.isImmune(player,
                            DharmaBodyControlImmunityHandler.ControlKind.SPIRIT_LOCK)
                            && !SpiritLockHandler.lockEntity(player),
                    "A funded controlled cast must cleanse Spirit Lock, land at 5%, fill 200% shield, and reject re-control");
            // Dismissing through deactivate with false gives the Time Stasis phase an inactive
            // starting state; its boolean result confirms there was something to dismiss.
            helper.m_246336_(DharmaBodyManifestationHandler.deactivate(player, false),
                    "The Time Stasis branch must begin from an inactive Dharma state");
            data.setCurrentQi(maximumQi);
            // Qi is refilled first, so a refusal below can only come from stasis, not from lack of
            // Qi.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(player, 40),
                    "The exception branch must install real Time Stasis authority");
            // Qi is read after stasis is installed, so the comparison covers only the activation
            // attempt.
            long stoppedQi = data.getCurrentQi();
            // Unlike Spirit Lock, stasis must block activation, keep the entity stopped, leave Qi
            // unchanged, and report no immunity to it.
            helper.m_246336_(!DharmaBodyManifestationHandler.activate(player)
                            && TimeStasisHandler.isEntityStopped(player) && data.getCurrentQi() == stoppedQi
                            && !DharmaBodyManifestationHandler.hasActiveState(player)
                            && !DharmaBodyControlImmunityHandler.isImmune(player,
                            DharmaBodyControlImmunityHandler.ControlKind.TIME_STASIS),
                    "Time Stasis must remain the sole control that blocks and survives Dharma activation");
            // Stasis is cleared so the next phase can activate Dharma normally before stasis is
            // reapplied on top of it.
            TimeStasisHandler.clearEntityRuntime(player);

            data.setCurrentQi(maximumQi);
            helper.m_246336_(DharmaBodyManifestationHandler.activate(player),
                    "The active-toggle Time Stasis branch must begin with manifested Dharma");
            // Equipping Dharma in slot 0 and selecting that slot makes handleCastRequest below
            // target the toggle.
            data.setEquippedSpellAt(0, Spell.DHARMA_BODY_MANIFESTATION.id());
            data.setSelectedSpellSlot(0);
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(player, 40),
                    "Active Dharma must still remain subject to Time Stasis");
            long activeStoppedQi = data.getCurrentQi();
            double activeStoppedShield = PersonalSpiritShieldHandler.shieldValueForTest(player);
            // The cast request under stasis must change nothing: Dharma stays active and both Qi
            // and shield keep the values read just before.
            CastSpellPacket.handleCastRequest(player);
            helper.m_246336_(DharmaBodyManifestationHandler.hasActiveState(player)
                            && TimeStasisHandler.isEntityStopped(player) && data.getCurrentQi() == activeStoppedQi
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(player)
                            - activeStoppedShield) < 1.0E-6D,
                    "A stopped player must not use the early toggle lane to dismiss Dharma");
            // Once stasis is cleared, the same cast request dismisses Dharma, which shows stasis
            // alone had blocked it.
            TimeStasisHandler.clearEntityRuntime(player);
            CastSpellPacket.handleCastRequest(player);
            helper.m_246336_(!DharmaBodyManifestationHandler.hasActiveState(player),
                    "Removing Time Stasis must restore the ordinary free dismissal path");
            helper.m_177412_();
        } finally {
            // Teardown runs in reverse dependency order: runtime controls and the shield are
            // cleared before the NBT snapshot is restored.
            TimeStasisHandler.clearEntityRuntime(player);
            SpiritLockHandler.clearEntityLock(player);
            DharmaBodyManifestationHandler.clearForGameTest(player);
            PersonalSpiritShieldHandler.clearShieldForTest(player);
            data.deserializeNBT(originalData);
        }
    }

    /**
     * Checks that a partially spent Dharma shield and its upkeep tick reach the other dimension
     * unchanged, whether the leave-level event or the changed-dimension event is handled first,
     * and that logout drops a staged transfer.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 200)
    public static void dharmaShieldDimensionTransferPreservesPartialValueAndClockInEitherOrder(GameTestHelper helper) {
        ServerLevel sourceLevel = helper.m_177100_();
        // Picks whichever of the two fixed dimension keys the source level is not, so source and
        // destination always differ.
        ServerLevel destinationLevel = sourceLevel.m_7654_().m_129880_(
                sourceLevel.m_46472_().equals(Level.f_46429_) ? Level.f_46428_ : Level.f_46429_);
        helper.m_246336_(destinationLevel != null,
                "Dharma dimension-transfer regression requires a second loaded dimension");
        // The failed check above reports the missing level; returning here keeps the rest of the
        // test from using a null level.
        if (destinationLevel == null) {
            return;
        }
        // Both fake players share one profile, so they share a UUID; the pending-transfer checks
        // look it up by that UUID on either side.
        GameProfile profile = new GameProfile(UUID.fromString("00000000-0000-0000-0000-0000000d1469"), "DharmaDimensionTransfer");
        ServerPlayer source = FakePlayerFactory.get(sourceLevel, profile);
        // One fake player per level stands for the same person before and after the move, each
        // with its own CultivationData, so both are snapshotted and restored.
        ServerPlayer destination = FakePlayerFactory.get(destinationLevel, profile);
        BlockPos sourceBase = helper.m_177449_(new BlockPos(20, 16, 20));
        BlockPos destinationBase = destinationLevel.m_220360_().m_6630_(64);
        source.m_7678_(sourceBase.m_123341_() + 0.5D, sourceBase.m_123342_(), sourceBase.m_123343_() + 0.5D, 0.0F, 0.0F);
        destination.m_7678_(destinationBase.m_123341_() + 0.5D, destinationBase.m_123342_(),
                destinationBase.m_123343_() + 0.5D, 0.0F, 0.0F);
        destinationLevel.m_46745_(destinationBase);
        CultivationData sourceData = CultivationCapability.get(source).orElseThrow();
        CultivationData destinationData = CultivationCapability.get(destination).orElseThrow();
        // Both snapshots are taken before either player is touched; the finally block restores
        // each one separately.
        CompoundTag sourceOriginal = sourceData.serializeNBT();
        CompoundTag destinationOriginal = destinationData.serializeNBT();
        try {
            DharmaBodyManifestationHandler.clearForGameTest(source);
            PersonalSpiritShieldHandler.clearShieldForTest(source);
            PersonalSpiritShieldHandler.clearShieldForTest(destination);
            // Activates Dharma with a full Qi bar, so each ordering starts from a full shield
            // before the hit.
            prepareDimensionTransferDharma(sourceData, source);
            // A 137-point hit must be absorbed, which leaves the shield partly spent; the values
            // read after it are what the destination must receive.
            helper.m_246336_(PersonalSpiritShieldHandler.interceptDirectSpellHit(source, source.m_20182_(), 137.0F),
                    "The leave-first fixture must debit a real partial Dharma shield");
            double leaveFirstValue = PersonalSpiritShieldHandler.shieldValueForTest(source);
            long leaveFirstClock = PersonalSpiritShieldHandler.shieldUpkeepTickForTest(source);
            // Copies the source data to the destination player, which stands in for the data
            // following the player into the new level.
            destinationData.deserializeNBT(sourceData.serializeNBT());

            // Leave first: a transfer must be staged under the UUID and the source shield must
            // read 0, so the old shell cannot keep absorbing hits.
            PersonalSpiritShieldHandler.onEntityLeave(new EntityLeaveLevelEvent(source, sourceLevel));
            helper.m_246336_(PersonalSpiritShieldHandler.hasPendingDharmaTransferForGameTest(source.m_20148_())
                            && PersonalSpiritShieldHandler.shieldValueForTest(source) == 0.0D,
                    "EntityLeaveLevel-first ordering must stage once and tear down the old shell");
            // The changed-dimension event on the destination player consumes the staged transfer.
            // Value and upkeep tick must match exactly, with no refill to full and no pending
            // entry left, and the last barrier update must list target blocks.
            PersonalSpiritShieldHandler.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                    destination, sourceLevel.m_46472_(), destinationLevel.m_46472_()));
            PersonalSpiritShieldHandler.BarrierUpdateResult leaveFirstShell =
                    PersonalSpiritShieldHandler.lastBarrierUpdateForTest(destination);
            helper.m_246336_(DharmaBodyManifestationHandler.hasActiveState(destination)
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(destination)
                            - leaveFirstValue) < 1.0E-6D
                            && PersonalSpiritShieldHandler.shieldUpkeepTickForTest(destination) == leaveFirstClock
                            && !PersonalSpiritShieldHandler.hasPendingDharmaTransferForGameTest(destination.m_20148_())
                            && leaveFirstShell != null && !leaveFirstShell.desiredBlocks().isEmpty(),
                    "Leave-first transfer must preserve partial value/clock without a free refill and rebuild the destination ellipsoid");

            // Clears both sides so the second ordering cannot reuse the first transfer's shield.
            DharmaBodyManifestationHandler.clearForGameTest(destination);
            PersonalSpiritShieldHandler.clearShieldForTest(source);
            PersonalSpiritShieldHandler.clearShieldForTest(destination);
            prepareDimensionTransferDharma(sourceData, source);
            // A different hit of 223 gives a second partial value, so a match below cannot come
            // from values left over by the first ordering.
            helper.m_246336_(PersonalSpiritShieldHandler.interceptDirectSpellHit(source, source.m_20182_(), 223.0F),
                    "The dimension-first fixture must debit a second real partial shield");
            double dimensionFirstValue = PersonalSpiritShieldHandler.shieldValueForTest(source);
            long dimensionFirstClock = PersonalSpiritShieldHandler.shieldUpkeepTickForTest(source);
            destinationData.deserializeNBT(sourceData.serializeNBT());

            // Dimension first, then a late leave event for the old entity; that leave must not
            // wipe the restored shield or leave a staged transfer behind.
            PersonalSpiritShieldHandler.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                    destination, sourceLevel.m_46472_(), destinationLevel.m_46472_()));
            PersonalSpiritShieldHandler.onEntityLeave(new EntityLeaveLevelEvent(source, sourceLevel));
            helper.m_246336_(DharmaBodyManifestationHandler.hasActiveState(destination)
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(destination)
                            - dimensionFirstValue) < 1.0E-6D
                            && PersonalSpiritShieldHandler.shieldUpkeepTickForTest(destination) == dimensionFirstClock
                            && !PersonalSpiritShieldHandler.hasPendingDharmaTransferForGameTest(destination.m_20148_()),
                    "A late EntityLeaveLevel callback must not erase the dimension-first restoration");

            DharmaBodyManifestationHandler.clearForGameTest(destination);
            PersonalSpiritShieldHandler.clearShieldForTest(source);
            PersonalSpiritShieldHandler.clearShieldForTest(destination);
            // Third ordering: no hit is taken, so any staged value would be the untouched full
            // shield.
            prepareDimensionTransferDharma(sourceData, source);
            destinationData.deserializeNBT(sourceData.serializeNBT());
            // The leave event stages a transfer and the logout right after it must cancel it
            // before the dimension change arrives.
            PersonalSpiritShieldHandler.onEntityLeave(new EntityLeaveLevelEvent(source, sourceLevel));
            PersonalSpiritShieldHandler.onPlayerLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(source));
            helper.m_246336_(!PersonalSpiritShieldHandler.hasPendingDharmaTransferForGameTest(source.m_20148_()),
                    "Logout must invalidate every staged Dharma shield transfer");
            // With nothing staged, the changed-dimension event must keep Dharma active while the
            // shield reads 0 and no barrier blocks exist.
            PersonalSpiritShieldHandler.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                    destination, sourceLevel.m_46472_(), destinationLevel.m_46472_()));
            helper.m_246336_(DharmaBodyManifestationHandler.hasActiveState(destination)
                            && PersonalSpiritShieldHandler.shieldValueForTest(destination) == 0.0D
                            && PersonalSpiritShieldHandler.activeBarrierBlocksForTest(destination).isEmpty(),
                    "An active body with no valid transferred shield must recover empty without refilling or dismissing Dharma");
            helper.m_177412_();
        } finally {
            // Only the destination player's Dharma is cleared here; each ordering above clears it
            // before the next, and the source data is reset by its snapshot.
            DharmaBodyManifestationHandler.clearForGameTest(destination);
            PersonalSpiritShieldHandler.clearShieldForTest(destination);
            PersonalSpiritShieldHandler.clearShieldForTest(source);
            sourceData.deserializeNBT(sourceOriginal);
            destinationData.deserializeNBT(destinationOriginal);
        }
    }

    /**
     * Shared setup for each transfer ordering: Body Integration realm, spells granted for it, and
     * a full Qi bar, which covers the nominal cost, so activation is expected to succeed.
     */
    private static void prepareDimensionTransferDharma(CultivationData data, ServerPlayer player) {
        data.setRealm(Realm.BODY_INTEGRATION);
        data.ensureSpellsForRealm();
        data.setCurrentQi(data.getMaxQi());
        // Throws instead of checking, so a fixture that cannot activate stops the test before any
        // transfer check sees a false state.
        if (!DharmaBodyManifestationHandler.activate(player)) {
            throw new IllegalStateException("Unable to activate Dharma transfer fixture");
        }
    }

    /**
     * A single long sequence on one fake player covering static metadata, cleanup of saved disable
     * and cooldown data, the cast toggle, the sound cue count, the multipliers, survival past the
     * old timers, rejection of new restraints, and ending by realm change. Each step depends on
     * the state left by the previous one.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void playerDharmaIsExplicitPersistentToggleWithoutPassiveResidue(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-0000000d1448"), "DharmaToggle"));
        player.m_7678_(base.m_123341_() + 0.5D, base.m_123342_(), base.m_123343_() + 0.5D, 0.0F, 0.0F);
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        CompoundTag originalData = data.serializeNBT();
        // Saved so every clock change below, and the finally block, can put the level back to the
        // starting time.
        long originalGameTime = level.m_46467_();
        IceShellEntity iceShell = null;
        Zombie soulHookCaster = null;
        // The probe only counts while registered; the finally block unregisters it so it cannot
        // count sounds from other tests.
        DharmaSoundProbe soundProbe = new DharmaSoundProbe(level);
        MinecraftForge.EVENT_BUS.register(soundProbe);
        try {
            DharmaBodyManifestationHandler.clearForGameTest(player);
            data.setRealm(Realm.BODY_INTEGRATION);
            data.ensureSpellsForRealm();
            long maximumQi = data.getMaxQi();
            // The expected Qi after a full-price cast from a full bar, for example 1000 - 500 =
            // 500 for a maximum of 1000.
            long firstRemaining = maximumQi - DharmaBodyScaleRules.activationNominalCost(maximumQi);
            data.setCurrentQi(maximumQi);
            helper.m_246336_(Spell.DHARMA_BODY_MANIFESTATION.type() == SpellType.ACTIVE
                            && Spell.DHARMA_BODY_MANIFESTATION.qiCost() == 0,
                    "Dharma must remain a dynamic-cost active spell with no static Spell cost");
            // The range query is made at inputs 0 and 1 and must return 96 for both, so the range
            // cannot depend on the argument.
            helper.m_246336_(Float.compare(
                            ModSounds.DHARMA_BODY_MANIFESTATION_CAST.get().m_215668_(0.0F), 96.0F) == 0
                            && Float.compare(
                            ModSounds.DHARMA_BODY_MANIFESTATION_CAST.get().m_215668_(1.0F), 96.0F) == 0,
                    "Dharma Body activation must use the original fixed-range 96 sound event");
            helper.m_246336_(data.hasSpell(Spell.DHARMA_BODY_MANIFESTATION),
                    "Body Integration must still grant Dharma Body automatically");

            // Passive-disable residue must not be able to disable an active spell.
            data.getDisabledSpells().add(Spell.DHARMA_BODY_MANIFESTATION.id());
            // The id is added straight into the disabled set and then disabled through the setter;
            // for an active spell both must end up enabled and out of the set.
            data.setSpellEnabled(Spell.DHARMA_BODY_MANIFESTATION, false);
            helper.m_246336_(data.isSpellEnabled(Spell.DHARMA_BODY_MANIFESTATION)
                            && !data.getDisabledSpells().contains(Spell.DHARMA_BODY_MANIFESTATION.id()),
                    "An active Dharma spell must ignore and erase passive-disable residue");

            // A Dharma entry in saved disabledSpells must be erased on load.
            CompoundTag legacy = data.serializeNBT();
            // Type 8 is the NBT string tag id, so this reads the saved list of disabled spell ids
            // as strings before appending the Dharma id.
            ListTag disabled = legacy.m_128437_("disabledSpells", 8);
            disabled.add(StringTag.m_129297_(Spell.DHARMA_BODY_MANIFESTATION.id()));
            legacy.m_128365_("disabledSpells", disabled);
            // A fresh CultivationData is loaded from the edited tag, so only the load path can
            // strip the Dharma entry.
            CultivationData migrated = new CultivationData();
            migrated.deserializeNBT(legacy);
            helper.m_246336_(migrated.isSpellEnabled(Spell.DHARMA_BODY_MANIFESTATION)
                            && !migrated.getDisabledSpells().contains(Spell.DHARMA_BODY_MANIFESTATION.id()),
                    "Loading v0.1.1447 data must remove Dharma from the passive-disable set");

            // 6_000 is stored under the retired key so the login handler has a cooldown value to
            // discard.
            player.getPersistentData().m_128405_(LEGACY_COOLDOWN_TAG, 6_000);
            DharmaBodyManifestationHandler.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(player));
            helper.m_246336_(!player.getPersistentData().m_128441_(LEGACY_COOLDOWN_TAG)
                            && soundProbe.count == 0,
                    "Login must discard the retired cooldown without playing an activation cue");

            // The first explicit cast pays half of the current maximum Qi exactly once.
            data.setEquippedSpellAt(0, Spell.DHARMA_BODY_MANIFESTATION.id());
            data.setSelectedSpellSlot(0);
            // The first toggle must pay the nominal cost, fill the shield to twice the maximum,
            // and play exactly one cue at volume 1 within 1e-6 squared distance of the player's
            // position.
            CastSpellPacket.handleCastRequest(player);
            helper.m_246336_(DharmaBodyManifestationHandler.isActive(player)
                            && data.getCurrentQi() == firstRemaining
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(player)
                            - (double) maximumQi * 2.0D) < 1.0E-6D && soundProbe.count == 1
                            && Float.compare(soundProbe.volume, 1.0F) == 0
                            && soundProbe.lastPosition.m_82557_(player.m_20182_()) < 1.0E-6D,
                    "The first cast must pay 50% max Qi, fill the doubled shield, and play one cue");

            // activate on an already-active body returns false and must not count another cue.
            helper.m_246336_(!DharmaBodyManifestationHandler.activate(player) && soundProbe.count == 1,
                    "Refreshing an already-active Dharma state must not replay its activation cue");
            // A login event clears runtime Dharma, so the next cast request is an activation, not
            // a dismissal.
            DharmaBodyManifestationHandler.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(player));
            helper.m_246336_(!DharmaBodyManifestationHandler.isActive(player) && soundProbe.count == 1,
                    "A login boundary must clear runtime Dharma state without replaying its cue");
            // Qi is refilled so the reactivation must charge the nominal cost again; landing on
            // firstRemaining proves no discount or free reuse.
            data.setCurrentQi(maximumQi);
            CastSpellPacket.handleCastRequest(player);
            helper.m_246336_(DharmaBodyManifestationHandler.isActive(player)
                            && data.getCurrentQi() == firstRemaining && soundProbe.count == 2,
                    "A cooldown-free reactivation must pay the full 50% price and play one fresh cue");
            // While active the damage, melee and defense multipliers must equal exactly 1.30, the
            // spell Qi cost multiplier 0.70, and the perfect Qi shield must be on.
            helper.m_246336_(DharmaBodyManifestationHandler.spellDamageMultiplier(player) == 1.30D
                            && DharmaBodyManifestationHandler.meleeDamageMultiplier(player) == 1.30D
                            && DharmaBodyManifestationHandler.defenseMultiplier(player) == 1.30D
                            && DharmaBodyManifestationHandler.spellQiCostMultiplier(player) == 0.70D
                            && DharmaBodyManifestationHandler.grantsPerfectQiShield(player),
                    "Only the explicitly active body may grant all five Dharma bonuses");

            // Advancing past the retired timers must not end the player state.
            ((ServerLevelData) level.m_6106_()).m_6253_(originalGameTime + 6_000L + 1L);
            helper.m_246336_(DharmaBodyManifestationHandler.isActive(player),
                    "Player Dharma must outlive the retired 30-second duration and 300-second cooldown");
            ((ServerLevelData) level.m_6106_()).m_6253_(originalGameTime);

            // The clock was put back just before, so this toggle-off runs at the original time; it
            // must refund nothing, restore the 1.0 spell multiplier, drop the perfect shield and
            // play no cue.
            CastSpellPacket.handleCastRequest(player);
            helper.m_246336_(!DharmaBodyManifestationHandler.isActive(player)
                            && data.getCurrentQi() == firstRemaining
                            && DharmaBodyManifestationHandler.spellDamageMultiplier(player) == 1.0D
                            && !DharmaBodyManifestationHandler.grantsPerfectQiShield(player)
                            && soundProbe.count == 2,
                    "The second explicit cast must dismiss Dharma silently and remove numeric authority now");
            data.setCurrentQi(maximumQi);
            CastSpellPacket.handleCastRequest(player);
            helper.m_246336_(DharmaBodyManifestationHandler.isActive(player) && soundProbe.count == 3,
                    "A dismissed player Dharma must reactivate immediately with one fresh cue");

            // Captured right after a paid activation; each dismissal below must leave Qi at
            // exactly this value.
            long restrainedQi = data.getCurrentQi();
            iceShell = new IceShellEntity(level, player);
            // The shell must be handed to level.m_7967_ successfully, and the active body must
            // still end up unrestrained.
            helper.m_246336_(level.m_7967_(iceShell)
                            && !IceShellRestraintHandler.isRestrained(player),
                    "Active Dharma must reject a newly attached ice shell before it can lock the body");
            // The rejected shell must not block toggling off, and that dismissal must keep Qi and
            // the cue count unchanged.
            CastSpellPacket.handleCastRequest(player);
            helper.m_246336_(!DharmaBodyManifestationHandler.isActive(player)
                            && data.getCurrentQi() == restrainedQi && soundProbe.count == 3,
                    "Rejecting a new ice shell must not obstruct the free, silent Dharma dismissal path");

            // The shell fixture is cleared and the local set to null so the finally block does not
            // remove it a second time.
            IceShellRestraintHandler.clearTargetForGameTest(level, player);
            iceShell = null;
            data.setCurrentQi(maximumQi);
            CastSpellPacket.handleCastRequest(player);
            helper.m_246336_(DharmaBodyManifestationHandler.isActive(player) && soundProbe.count == 4,
                    "Dharma must reactivate with one cue after the ice-shell teardown fixture");

            // Soul state is switched on for the hook fixture only and switched off again once the
            // hook caster is removed.
            data.setSoulState(true);
            // A zombie caster gives SoulHookHandler.start a live source; the null check guards the
            // position call below.
            soulHookCaster = EntityType.f_20501_.m_20615_(level);
            helper.m_246336_(soulHookCaster != null,
                    "The Soul Hook fixture must create a living caster");
            soulHookCaster.m_7678_(base.m_123341_() - 1.5D, base.m_123342_(), base.m_123343_() + 0.5D, 0.0F, 0.0F);
            // start must return false and the player must not be action-locked, so no hook control
            // is established on an active body.
            helper.m_246336_(level.m_7967_(soulHookCaster)
                            && !SoulHookHandler.start(soulHookCaster, player, false)
                            && !SoulHookHandler.isActionLocked(player),
                    "Active Dharma must reject a new Soul Hook before it can establish control");
            CastSpellPacket.handleCastRequest(player);
            helper.m_246336_(!DharmaBodyManifestationHandler.isActive(player)
                            && data.getCurrentQi() == restrainedQi && soundProbe.count == 4,
                    "Rejecting a new Soul Hook must leave the free, silent Dharma dismissal path usable");

            // Hook runtime is cleared and the caster removed before reactivating, so neither can
            // affect the cue count or Qi checks that follow.
            SoulHookHandler.clearEntityRuntime(player);
            soulHookCaster.m_146870_();
            soulHookCaster = null;
            data.setSoulState(false);
            ((ServerLevelData) level.m_6106_()).m_6253_(originalGameTime);
            // The fifth cue must come from this reactivation after the restraint fixtures are
            // gone.
            data.setCurrentQi(maximumQi);
            CastSpellPacket.handleCastRequest(player);
            helper.m_246336_(DharmaBodyManifestationHandler.isActive(player) && soundProbe.count == 5,
                    "A restraint dismissal must leave Dharma reactivatable with one fresh cue");
            helper.m_246336_(DharmaBodyManifestationHandler.deactivate(player, false)
                            && soundProbe.count == 5,
                    "The fixture must explicitly and silently dismiss its final reactivated Dharma Body");

            // Divine Sense is learned, funded with 500 Qi and equipped in slot 0, so the next cast
            // request targets it instead of Dharma.
            data.learnSpell(Spell.DIVINE_SENSE);
            data.setCurrentQi(500L);
            data.setEquippedSpellAt(0, Spell.DIVINE_SENSE.id());
            CastSpellPacket.handleCastRequest(player);
            helper.m_246336_(!DharmaBodyManifestationHandler.isActive(player),
                    "Casting an unrelated spell must never auto-activate player Dharma");
            // A 2-point attack event passed to the Qi shield handler must not count as a Dharma
            // trigger either.
            QiShieldHandler.onLivingAttack(new LivingAttackEvent(player,
                    level.m_269111_().m_269264_(), 2.0F));
            helper.m_246336_(!DharmaBodyManifestationHandler.isActive(player) && soundProbe.count == 5,
                    "Unrelated casting or incoming attacks must never activate Dharma or play its cue");
            helper.m_246336_(DharmaBodyManifestationHandler.activate(player) && soundProbe.count == 6,
                    "The demotion fixture must explicitly activate Dharma with one final cue");
            // The message calls moving to Nascent Soul a demotion: Dharma must end without a cue
            // while the learned spell stays.
            data.setRealm(Realm.NASCENT_SOUL);
            helper.m_246336_(!DharmaBodyManifestationHandler.isActive(player)
                            && data.hasSpell(Spell.DHARMA_BODY_MANIFESTATION)
                            && soundProbe.count == 6,
                    "Demotion must end Dharma silently while preserving learned knowledge");
        } finally {
            // Unregistering first stops the probe from counting anything triggered during cleanup.
            MinecraftForge.EVENT_BUS.unregister(soundProbe);
            ((ServerLevelData) level.m_6106_()).m_6253_(originalGameTime);
            IceShellRestraintHandler.clearTargetForGameTest(level, player);
            SoulHookHandler.clearEntityRuntime(player);
            if (iceShell != null && !iceShell.m_213877_()) {
                iceShell.m_146870_();
            }
            if (soulHookCaster != null && !soulHookCaster.m_213877_()) {
                soulHookCaster.m_146870_();
            }
            DharmaBodyManifestationHandler.clearForGameTest(player);
            // The NBT snapshot is restored last, after all runtime state tied to the player has
            // been cleared.
            data.deserializeNBT(originalData);
        }
        // Reached only after the finally block, so cleanup runs before this call whether or not
        // the checks above passed.
        helper.m_177412_();
    }

    /**
     * Counts Dharma cast sounds heard in one level and keeps the volume and position of the latest
     * one; the tests compare count against the number of activations expected so far.
     */
    private static final class DharmaSoundProbe {
        private final ServerLevel level;
        /**
         * Grows by one per matching sound and is never reset, so the expected values in the toggle
         * test form a running total from 0 to 6.
         */
        private int count;
        private float volume;
        private Vec3 lastPosition = Vec3.f_82478_;

        private DharmaSoundProbe(ServerLevel level) {
            this.level = level;
        }

        /**
         * Ignores sounds from other levels, events with no sound, and any sound event other than
         * the Dharma cast, so other tests running at the same time cannot change the count.
         */
        @SubscribeEvent
        public void onSound(PlayLevelSoundEvent.AtPosition event) {
            if (event.getLevel() != level || event.getSound() == null
                    || event.getSound().m_203334_() != ModSounds.DHARMA_BODY_MANIFESTATION_CAST.get()) {
                return;
            }
            count++;
            // The original volume is stored rather than any adjusted value, matching the test's
            // check for exactly 1.0.
            volume = event.getOriginalVolume();
            lastPosition = event.getPosition();
        }
    }

    /**
     * Sums matches over every tooltip line; an empty list yields 0.
     */
    private static long countTranslationKey(List<Component> components, String key) {
        return components.stream().mapToLong(component -> countTranslationKey(component, key)).sum();
    }

    /**
     * Counts a key once for this component when it is a TranslatableContents with that key, then
     * recurses into translation arguments that are themselves components and into each child
     * component from m_7360_.
     */
    private static long countTranslationKey(Component component, String key) {
        // Non-translatable contents, or a translatable one with another key, contribute 0 here but
        // are still searched below.
        long count = component.m_214077_() instanceof TranslatableContents translated
                && key.equals(translated.m_237508_()) ? 1L : 0L;
        // Arguments that are not components, such as plain strings or numbers, are skipped because
        // they cannot hold a key.
        if (component.m_214077_() instanceof TranslatableContents translated) {
            for (Object argument : translated.m_237523_()) {
                if (argument instanceof Component child) {
                    count += countTranslationKey(child, key);
                }
            }
        }
        // Children are searched whatever the contents type, so a key nested under plain text is
        // still counted.
        for (Component sibling : component.m_7360_()) {
            count += countTranslationKey(sibling, key);
        }
        return count;
    }
}
