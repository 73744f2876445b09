/*
 * Runs one NPC spell channel from admission through per-tick Qi payment to completion or
 * cancellation. Static helpers classify spells and price a full charge from PlayerChargeTimeline.
 * The begin, beginSiege and beginEmergencySelfDestruct entry points check the request, pay the
 * initial cost and fill the instance fields. The owner then calls tick once per server tick: it
 * re-checks the channel, pays that tick's cost, advances the stored charge, syncs progress to the
 * NPC and finishes through complete. cancel and the interrupt methods end a channel early, and
 * clear resets all state; a non-null spell is the only marker of an active channel.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.GlacierBurialEntity;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.CoreSelfDestructHandler;
import com.teldavo.cultivation.event.FireLotusProtectionHandler;
import com.teldavo.cultivation.event.GlacierBurialHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.InkSealHandler;
import com.teldavo.cultivation.event.PalmThunderHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Holds at most one channel at a time; every begin path returns false while isActive() is true, so
 * a second request never overwrites a running channel.
 */
public final class NpcCombatChannelController {
    /**
     * Spells with FULL_WINDUP semantics; beginSiege admits only these, and beginShared admits them
     * alongside glacier burial, ink seal and core self-destruct.
     */
    private static final Set<Spell> WINDUP_SPELLS = EnumSet.of(
            Spell.GREAT_FIREBALL, Spell.SWORD_CONVERGENCE, Spell.SKY_SPLITTING_SWORD_AURA,
            Spell.STAR_FALL, Spell.HEAVEN_PIERCING_CONE, Spell.BUDDHA_FIRE_LOTUS, Spell.TIME_STASIS,
            Spell.SEA_OF_OVERWHELMING_BLOOD, Spell.VOID_ESCAPE, Spell.PALM_THUNDER, Spell.NATAL_SWORD_DHARMA);

    /**
     * Reason stored in lastInterruption by cancel; each successful begin resets it to NONE, and
     * clear leaves it untouched so callers can read it after the channel ends.
     */
    public enum Interruption { NONE, DAMAGED, TARGET_LOST, RESTRAINED, INSUFFICIENT_QI, INSUFFICIENT_HEALTH }
    /**
     * Only chargeSemantics returns these values; the admission checks in this class test spells
     * directly rather than consulting them.
     */
    public enum ChargeSemantics { FULL_WINDUP, DEDICATED_FULL_WINDUP, SUSTAINED_ACTIVE, TAP_MODE_ONLY, UNSUPPORTED }

    private Spell spell;
    private UUID targetUuid;
    private SectProtectionDomeHandler.BarrierHit siegeBarrier;
    private UUID siegeBattle;
    private int ticks;
    private int requiredTicks;
    private long baseChargedQi;
    private long projectedCost;
    private long spentQi;
    private UUID glacierDomainUuid;
    private Interruption lastInterruption = Interruption.NONE;

    public static boolean requiresWindup(Spell spell) {
        // A null spell is never a windup spell, so null callers get false rather than an
        // exception.
        return spell != null && WINDUP_SPELLS.contains(spell);
    }

    /**
     * The checks run in order and the first match wins; a null spell falls through every
     * comparison to UNSUPPORTED.
     */
    public static ChargeSemantics chargeSemantics(Spell spell) {
        if (requiresWindup(spell)) return ChargeSemantics.FULL_WINDUP;
        if (spell == Spell.CORE_SELF_DESTRUCT) return ChargeSemantics.DEDICATED_FULL_WINDUP;
        if (spell == Spell.SPELL_REFLECTION || spell == Spell.QI_TRANSFER
                || spell == Spell.REALM_PRESSURE || spell == Spell.INK_SEAL
                || spell == Spell.GLACIER_BURIAL) return ChargeSemantics.SUSTAINED_ACTIVE;
        if (spell == Spell.TAISHANG_LIFE_BALANCE) return ChargeSemantics.TAP_MODE_ONLY;
        return ChargeSemantics.UNSUPPORTED;
    }

    public static int fullChargeTicks(Spell spell) {
        return PlayerChargeTimeline.fullChargeTicks(spell);
    }


    public static long playerBaseDrainAtTick(int tick) {
        return PlayerChargeTimeline.genericDrain(tick);
    }

    /**
     * Prices the whole charge in NPC-modified Qi; a null npc or spell, or a spell whose timeline
     * reports a negative length, yields Long.MAX_VALUE so any comparison against current Qi fails.
     */
    public static long projectedQiCost(WanderingCultivatorEntity npc, Spell spell) {
        if (npc == null || spell == null) return Long.MAX_VALUE;
        // Glacier burial is priced over a fixed 100 ticks of its own cost curve, summed with
        // saturatingAdd so the total caps at Long.MAX_VALUE instead of overflowing.
        if (spell == Spell.GLACIER_BURIAL) {
            long total = 0L;
            for (int elapsedTick = 0; elapsedTick < 100; elapsedTick++) {
                long payment = modifiedPlayerPayment(npc, spell,
                        PlayerChargeTimeline.glacierBurialQiCostAtTick(elapsedTick));
                total = saturatingAdd(total, payment);
            }
            return total;
        }
        int fullTicks = PlayerChargeTimeline.fullChargeTicks(spell);
        if (fullTicks < 0) return Long.MAX_VALUE;
        // The other spells pay the initial cost up front, then one payment per tick; Math.addExact
        // throws ArithmeticException on overflow here instead of saturating.
        long total = modifiedPlayerPayment(npc, spell,
                PlayerChargeTimeline.initialBaseQiCost(spell));
        long charged = PlayerChargeTimeline.initialBaseCharge(spell);
        long target = PlayerChargeTimeline.fullStrengthBaseCharge(spell);
        for (int tick = 0; tick < fullTicks; tick++) {
            long base = PlayerChargeTimeline.baseQiCostAtTick(spell, tick);
            // Time stasis pays no more than the charge still missing, matching qiCostThisTick:
            // with a target of 100, 90 charged and a base of 20, this tick costs min(20, 10) = 10.
            if (spell == Spell.TIME_STASIS) base = Math.min(base, Math.max(0L, target - charged));
            total = Math.addExact(total, modifiedPlayerPayment(npc, spell, base));
            charged += PlayerChargeTimeline.baseChargeGainAtTick(spell, tick);
        }
        return total;
    }

    /**
     * A base cost of zero or less costs nothing; ink seal, sea of overwhelming blood and void
     * escape pay the raw base, and all other spells go through NpcSpellCaster.channelQiCost.
     */
    private static long modifiedPlayerPayment(WanderingCultivatorEntity npc, Spell spell, long baseCost) {
        if (baseCost <= 0L) return 0L;
        if (spell == Spell.INK_SEAL || spell == Spell.SEA_OF_OVERWHELMING_BLOOD
                || spell == Spell.VOID_ESCAPE) return baseCost;
        return NpcSpellCaster.channelQiCost(npc, spell, baseCost);
    }

    public boolean begin(WanderingCultivatorEntity npc, Spell requested, LivingEntity requestedTarget) {
        // Ordinary combat entry; the false flag makes beginShared reject CORE_SELF_DESTRUCT here.
        return beginShared(npc, requested, requestedTarget, false);
    }

    /** Siege variant does not resolve or poll a combat target. */
    public boolean beginSiege(WanderingCultivatorEntity npc, Spell requested,
                              SectProtectionDomeHandler.BarrierHit barrier) {
        // Only windup spells the caster accepts against this barrier may start, and only while no
        // channel is running.
        if (isActive() || !requiresWindup(requested)
                || !NpcSpellCaster.canCastAtSiegeBarrier(npc, requested, barrier)) return false;
        SectProtectionDomeHandler.BarrierHit current =
                NpcSpellCaster.refreshSiegeBarrier(npc, barrier);
        // The barrier is refreshed first; the channel needs a live barrier and a server level to
        // look up the siege unit.
        if (current == null || !(npc.m_9236_() instanceof ServerLevel level)) return false;
        // The NPC must be a registered siege unit, and its battleId is stored so canContinue can
        // end the channel if the unit moves to another battle.
        DemonSiegeData.Unit unit = DemonSiegeData.get(level.m_7654_()).units.get(npc.m_20148_());
        if (unit == null) return false;
        // targetUuid stays null, so resolveTarget returns null for siege channels; a non-null
        // siegeBarrier is what isSiegeChannel tests.
        spell = requested; targetUuid = null; siegeBarrier = current;
        siegeBattle = unit.battleId; ticks = 0;
        requiredTicks = fullChargeTicks(requested);
        baseChargedQi = PlayerChargeTimeline.initialBaseCharge(requested);
        projectedCost = projectedQiCost(npc, requested);
        long initialCost = modifiedPlayerPayment(npc, requested,
                PlayerChargeTimeline.initialBaseQiCost(requested));
        // The initial timeline cost is taken at once and becomes the first amount in spentQi; a
        // zero cost skips the deduction and the sync.
        if (initialCost > 0L) {
            npc.deductQi(initialCost);
            npc.syncCombatQiNow();
        }
        spentQi = initialCost;
        lastInterruption = Interruption.NONE;
        npc.syncNpcCombatChannel(spell, 0);
        npc.m_21573_().m_26573_();
        npc.m_5810_();
        return true;
    }

    public boolean isSiegeChannel() {
        // True only while a channel is running and it was started by beginSiege.
        return isActive() && siegeBarrier != null;
    }

    /**
     * Starts the dedicated core self-destruct charge; this is the only spell
     * admitted through this entry point.
     */
    public boolean beginEmergencySelfDestruct(WanderingCultivatorEntity npc,
                                              LivingEntity requestedTarget) {
        return beginShared(npc, Spell.CORE_SELF_DESTRUCT, requestedTarget, true);
    }

    /**
     * Shared admission for combat and emergency channels; the checks are ordered so that every
     * rejection happens before any Qi is spent or any glacier or ink seal is created.
     */
    private boolean beginShared(WanderingCultivatorEntity npc, Spell requested,
                                LivingEntity requestedTarget, boolean dedicatedEmergency) {
        if (npc == null || requested == null || isActive()
                || npc.blocksRealResourceSpendForSectAmbientPresentation()
                || !Spell.canCastAtRealm(requested, npc.getRealm())) return false;
        if (requested == Spell.TIME_STASIS && TimeStasisHandler.cooldownRemainingTicks(npc) > 0) {
            return false;
        }
        // The flag must match the spell both ways: the emergency entry admits only
        // CORE_SELF_DESTRUCT, and begin can never start it.
        if (dedicatedEmergency != (requested == Spell.CORE_SELF_DESTRUCT)) return false;
        boolean glacierChannel = requested == Spell.GLACIER_BURIAL;
        // Apart from the emergency path, only windup spells, glacier burial and ink seal can be
        // channelled.
        if (!dedicatedEmergency && !requiresWindup(requested) && !glacierChannel
                && requested != Spell.INK_SEAL) return false;
        if (requested == Spell.VOID_ESCAPE && !npc.canStartNpcVoidEscape()) return false;

        // A request aimed at the NPC itself is redirected to the target returned by npc.m_5448_().
        LivingEntity target = requestedTarget == npc ? npc.m_5448_() : requestedTarget;
        // Every spell except void escape needs a living, attackable target at admission.
        if (requested != Spell.VOID_ESCAPE
                && (target == null || !target.m_6084_()
                || !npc.canAttackCombatTarget(target))) return false;
        // Void escape may start without a valid target; it falls back to npc.m_5448_(), which may
        // still be null.
        if (requested == Spell.VOID_ESCAPE && (target == null || !target.m_6084_())) {
            target = npc.m_5448_();
        }
        long required = projectedQiCost(npc, requested);
        if (required < 0L) return false;
        // Glacier burial pays as it goes, so it needs only positive Qi and the handler's approval;
        // void escape skips the Qi check; every other spell must be able to afford the whole
        // projected charge at the start.
        if (glacierChannel) {
            if (npc.getCurrentQi() <= 0L
                    || !GlacierBurialHandler.canNpcCastAtTarget(npc, target)) return false;
        } else if (requested != Spell.VOID_ESCAPE && npc.getCurrentQi() < required) {
            return false;
        }
        UUID admittedGlacier = null;
        // The glacier is created before any state is set, and its UUID is kept so callers can read
        // it through glacierDomainUuid.
        if (glacierChannel) {
            GlacierBurialHandler.CastResult result = GlacierBurialHandler.castNpc(npc, target);
            if (!result.success() || result.glacier() == null) return false;
            admittedGlacier = result.glacier().m_20148_();
        }
        // Ink seal is applied to the target at admission, with the full charge length plus one
        // passed to the cast; if the cast fails, nothing has been charged yet.
        if (requested == Spell.INK_SEAL && !InkSealHandler.cast(npc, target,
                PlayerChargeTimeline.fullChargeTicks(requested) + 1)) return false;
        spell = requested;
        targetUuid = target == null ? null : target.m_20148_();
        ticks = 0;
        // Glacier burial runs for a fixed NPC channel length and starts from zero charge, because
        // advanceBaseCharge adds its per-tick cost as charge.
        requiredTicks = glacierChannel ? PlayerChargeTimeline.GLACIER_BURIAL_NPC_CHANNEL_TICKS : fullChargeTicks(requested);
        baseChargedQi = glacierChannel ? 0L : PlayerChargeTimeline.initialBaseCharge(requested);
        projectedCost = required;
        glacierDomainUuid = admittedGlacier;
        // Glacier burial has no up-front cost; its Qi is taken tick by tick in tick().
        long initialCost = glacierChannel ? 0L : modifiedPlayerPayment(npc, requested,
                PlayerChargeTimeline.initialBaseQiCost(requested));
        if (initialCost > 0L) { npc.deductQi(initialCost); npc.syncCombatQiNow(); }
        spentQi = initialCost;
        lastInterruption = Interruption.NONE;
        npc.syncNpcCombatChannel(spell, 0);
        // Core self-destruct keeps its navigation; every other channel stops moving.
        if (requested != Spell.CORE_SELF_DESTRUCT) npc.m_21573_().m_26573_();
        npc.m_5810_();
        return true;
    }

    /**
     * Returns true while the channel should keep running, and false when none is active or when
     * this call cancelled or completed it.
     */
    public boolean tick(WanderingCultivatorEntity npc) {
        if (!isActive()) return false;
        // If the ink seal has ended on its own, the channel cancels as TARGET_LOST, and cancel's
        // release call runs as well.
        if (spell == Spell.INK_SEAL && InkSealHandler.active(npc) == null) {
            cancel(npc, Interruption.TARGET_LOST);
            return false;
        }
        // A stopped glacier channel stays parked without charging or being interrupted.
        if (spell == Spell.GLACIER_BURIAL && TimeStasisHandler.isEntityStopped(npc)) {
            return true;
        }
        // If the NPC's glacier no longer exists, the glacier channel ends.
        if (spell == Spell.GLACIER_BURIAL && GlacierBurialHandler.activeNpcGlacier(npc) == null) {
            cancel(npc, Interruption.TARGET_LOST);
            return false;
        }
        // The target is looked up again each tick by UUID, so a target that unloads or dies is
        // caught here.
        LivingEntity target = resolveTarget(npc);
        if (!canContinue(npc, target)) {
            // A failed check caused while the target is still alive counts as RESTRAINED; a dead
            // or missing target counts as TARGET_LOST, and so does every failed siege check,
            // because the siege target is always null.
            cancel(npc, target != null && target.m_6084_() ? Interruption.RESTRAINED : Interruption.TARGET_LOST);
            return false;
        }
        // Core self-destruct keeps moving toward its target while charging.
        if (spell == Spell.CORE_SELF_DESTRUCT) npc.moveTowardEmergencySelfDestructTargetFromChannel(target);
        else npc.settleCombatChannelMovement();
        if (isSiegeChannel()) {
            SectProtectionDomeHandler.BarrierHit current =
                    NpcSpellCaster.refreshSiegeBarrier(npc, siegeBarrier);
            if (current == null) { cancel(npc, Interruption.TARGET_LOST); return false; }
            siegeBarrier = current;
            // Face the exact barrier impact point.
            npc.m_21563_().m_24950_(current.hitPos().f_82479_, current.hitPos().f_82480_,
                    current.hitPos().f_82481_, 45.0F, 45.0F);
        } else if (target != null) npc.m_21563_().m_24960_(target, 45.0F, 45.0F);
        // The tick index is read before the increment, so the first tick prices and charges index
        // 0, the same index projectedQiCost starts from.
        int zeroBasedTick = ticks;
        long costThisTick = qiCostThisTick(npc, zeroBasedTick);
        // A regular spell that cannot pay this tick's cost is cancelled without paying. Glacier
        // burial instead spends whatever Qi is left, adds it to spentQi, then cancels, which
        // releases the glacier as QI_EXHAUSTED.
        if (costThisTick > npc.getCurrentQi()) {
            if (spell == Spell.GLACIER_BURIAL) {
                long remainder = Math.max(0L, npc.getCurrentQi());
                npc.deductQi(remainder);
                spentQi = saturatingAdd(spentQi, remainder);
                npc.syncCombatQiNow();
                cancel(npc, Interruption.INSUFFICIENT_QI);
                return false;
            }
            cancel(npc, Interruption.INSUFFICIENT_QI);
            return false;
        }
        if (costThisTick > 0L) {
            npc.deductQi(costThisTick); spentQi = saturatingAdd(spentQi, costThisTick);
            npc.syncCombatQiNow();
            // A glacier channel that pays exactly down to zero also ends here, so it never carries
            // on with an empty pool.
            if (spell == Spell.GLACIER_BURIAL && npc.getCurrentQi() <= 0L) {
                cancel(npc, Interruption.INSUFFICIENT_QI);
                return false;
            }
        }
        advanceBaseCharge(zeroBasedTick);
        ticks++;
        // Every 20 ticks sea of overwhelming blood costs health equal to the elapsed seconds, up
        // to 10: tick 60 costs 3, and tick 240 costs min(10, 12) = 10. If health is at or below
        // the cost, the channel cancels and no health is taken.
        if (spell == Spell.SEA_OF_OVERWHELMING_BLOOD && ticks % 20 == 0) {
            int second = Math.min(10, ticks / 20);
            if (npc.m_21223_() <= second) { cancel(npc, Interruption.INSUFFICIENT_HEALTH); return false; }
            npc.m_21153_(npc.m_21223_() - second);
        }
        int progress = progressPermille();
        npc.syncNpcCombatChannel(spell, progress);
        emitProgressFx(npc, progress);
        // Completion is checked after progress is synced, so the final 1000 permille update is
        // sent before complete clears the channel.
        if (isComplete()) { complete(npc, target); return false; }
        return true;
    }

    /**
     * Per-tick price with the same time stasis cap as projectedQiCost, so the actual spend tracks
     * the projection.
     */
    private long qiCostThisTick(WanderingCultivatorEntity npc, int zeroBasedTick) {
        long base = PlayerChargeTimeline.baseQiCostAtTick(spell, zeroBasedTick);
        if (spell == Spell.TIME_STASIS)
            base = Math.min(base, Math.max(0L,
                    PlayerChargeTimeline.fullStrengthBaseCharge(spell) - baseChargedQi));
        return modifiedPlayerPayment(npc, spell, base);
    }

    /**
     * Glacier burial counts the glacier cost curve as charge, saturating at Long.MAX_VALUE.
     */
    private void advanceBaseCharge(int zeroBasedTick) {
        if (spell == Spell.GLACIER_BURIAL) {
            baseChargedQi = saturatingAdd(baseChargedQi,
                    PlayerChargeTimeline.glacierBurialQiCostAtTick(zeroBasedTick));
            return;
        }
        // For palm thunder and void escape, charge equals ticks elapsed up to full strength: index
        // 4 gives min(full, 5).
        if (spell == Spell.PALM_THUNDER || spell == Spell.VOID_ESCAPE) {
            baseChargedQi = Math.min(PlayerChargeTimeline.fullStrengthBaseCharge(spell),
                    zeroBasedTick + 1L);
            return;
        }
        long gain = PlayerChargeTimeline.baseChargeGainAtTick(spell, zeroBasedTick);
        // Time stasis and core self-destruct never charge past full strength; other spells add the
        // timeline gain as it is.
        if (spell == Spell.TIME_STASIS || spell == Spell.CORE_SELF_DESTRUCT)
            gain = Math.min(gain, Math.max(0L,
                    PlayerChargeTimeline.fullStrengthBaseCharge(spell) - baseChargedQi));
        baseChargedQi += gain;
    }

    private boolean isComplete() { return ticks >= requiredTicks; }
    private int progressPermille() {
        // Integer permille, capped at 1000: 30 of 40 ticks gives 750. A required length of zero or
        // less reports 0, but isComplete is then true on the first tick.
        return requiredTicks <= 0 ? 0 : Math.min(1000, ticks * 1000 / requiredTicks);
    }

    /**
     * Qi is already spent when this runs, so each branch either casts through a prepaid path or
     * finishes a handler effect; the channel is cleared before any cast so the NPC is idle while
     * the spell resolves.
     */
    private void complete(WanderingCultivatorEntity npc, LivingEntity target) {
        Spell completed = spell;
        if (isSiegeChannel()) {
            SectProtectionDomeHandler.BarrierHit completedBarrier = siegeBarrier;
            // Siege completion re-checks the battle and barrier with no target before clearing and
            // casting at the barrier stored on the last tick.
            if (!canContinue(npc, null)) {
                cancel(npc, Interruption.TARGET_LOST);
                return;
            }
            clear(npc);
            boolean success = NpcSpellCaster.completeSiegeCastPrepaid(
                    npc, completed, completedBarrier);
            if (success) {
                FireLotusProtectionHandler.onCast(npc, completed);
                npc.recordSuccessfulCombatSpell(completed);
            }
            if (npc.m_9236_() instanceof ServerLevel level) {
                // Success plays one sound at pitch 1.25 and failure another at 0.7, both from the
                // NPC's position.
                level.m_5594_(null, npc.m_20183_(),
                        success ? SoundEvents.f_144243_
                                : SoundEvents.f_11937_,
                        SoundSource.HOSTILE,
                        0.9F, success ? 1.25F : 0.7F);
            }
            return;
        }
        // Ink seal completes by releasing the seal already on the target and always counts as a
        // success.
        if (completed == Spell.INK_SEAL) {
            InkSealHandler.release(npc);
            npc.recordSuccessfulCombatSpell(completed);
            clear(npc);
            return;
        }
        // Every remaining spell except void escape needs the target to be attackable at the moment
        // of release.
        if (completed != Spell.VOID_ESCAPE && !npc.canAttackCombatTarget(target)) {
            cancel(npc, Interruption.TARGET_LOST);
            return;
        }
        // Glacier burial completes by finishing the NPC's active glacier with NPC_COMPLETE rather
        // than casting anything new.
        if (completed == Spell.GLACIER_BURIAL) {
            GlacierBurialHandler.finish(GlacierBurialHandler.activeNpcGlacier(npc),
                    GlacierBurialEntity.ReleaseReason.NPC_COMPLETE);
            npc.recordSuccessfulCombatSpell(completed);
            clear(npc);
            return;
        }
        clear(npc);
        boolean success;
        // Membership in CHARGEABLE_SUPPORTED is checked first, so a spell in that set never
        // reaches the special cases below it.
        if (NpcSpellCaster.CHARGEABLE_SUPPORTED.contains(completed)) {
            success = NpcSpellCaster.completeMegaCastPrepaid(npc, completed, target);
        } else if (completed == Spell.TIME_STASIS) {
            success = target != null && TimeStasisHandler.castDomain(npc);
        } else if (completed == Spell.SEA_OF_OVERWHELMING_BLOOD) {
            success = target != null && Blood03DomainHandler.castSeaNpc(npc, target).success();
        } else if (completed == Spell.VOID_ESCAPE) {
            success = npc.completeNpcVoidEscapeCharge(target);
        } else if (completed == Spell.PALM_THUNDER) {
            // Aims along the normalised vector from the NPC's m_146892_ position to the target's,
            // and falls back to npc.m_20154_() when there is no target.
            Vec3 direction = target == null ? npc.m_20154_()
                    : target.m_146892_().m_82546_(npc.m_146892_()).m_82541_();
            PalmThunderHandler.spawnProjectile(npc, direction,
                    SpellScalingHelper.scaledDamageFloat(
                            npc, completed, completed.damage()));
            success = true;
        } else if (completed == Spell.CORE_SELF_DESTRUCT) {
            // The emergency retreat is ended before the self-destruct cast; both branches always
            // report success.
            npc.endEmergencyRetreat();
            CoreSelfDestructHandler.cast(npc);
            success = true;
        } else success = false;
        if (success) {
            FireLotusProtectionHandler.onCast(npc, completed);
            npc.recordSuccessfulCombatSpell(completed);
        }
        if (npc.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, npc.m_20183_(),
                    success ? SoundEvents.f_144243_
                            : SoundEvents.f_11937_,
                    SoundSource.HOSTILE, 0.9F, success ? 1.25F : 0.7F);
        }
    }

    private boolean canContinue(WanderingCultivatorEntity npc, LivingEntity target) {
        // A siege channel continues only while its unit still exists, is in the same battle it
        // started in, and the caster accepts the stored barrier.
        if (isSiegeChannel()) {
            if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
            DemonSiegeData.Unit unit = DemonSiegeData.get(level.m_7654_()).units.get(npc.m_20148_());
            return unit != null && unit.battleId.equals(siegeBattle)
                    && NpcSpellCaster.canContinueSiegeChannel(npc, spell, siegeBarrier);
        }
        // A removed or dead NPC, a trading freeze, a realm now too low, or any listed restraint or
        // frozen or soul state stops the channel.
        if (npc.m_213877_() || !npc.m_6084_() || npc.isTradingFreeze()
                || !Spell.canCastAtRealm(spell, npc.getRealm()) || WaterPrisonHandler.isImprisoned(npc)
                || SpiritLockHandler.isEntityLocked(npc) || SoulHookHandler.isActionLocked(npc)
                || IceShellRestraintHandler.isRestrained(npc)
                || npc.m_21023_(ModEffects.MERIDIAN_FROZEN.get()) || npc.isNpcSoulState())
            return false;
        // Time stasis interrupts every channel except glacier burial.
        if (spell != Spell.GLACIER_BURIAL && TimeStasisHandler.isEntityStopped(npc)) {
            return false;
        }
        // Void escape keeps its own continuation rule and ignores the target; all other spells
        // need a living, attackable target.
        if (spell == Spell.VOID_ESCAPE) return npc.canContinueNpcVoidEscapeCharge();
        return target != null && target.m_6084_() && npc.canAttackCombatTarget(target);
    }

    private LivingEntity resolveTarget(WanderingCultivatorEntity npc) {
        // Returns null when no UUID is stored or the level is not a server level; a found entity
        // that is not living also gives null.
        if (targetUuid == null || !(npc.m_9236_() instanceof ServerLevel level)) return null;
        Entity entity = level.m_8791_(targetUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    private void emitProgressFx(WanderingCultivatorEntity npc, int progress) {
        if (spell == Spell.VOID_ESCAPE) return;
        // Particles appear only every fourth entity tick, on a ring that widens from 0.45 to 1.0
        // and rises from 0.35 to 0.85 of m_20206_ as progress goes from 0 to 1000; at 500 the
        // radius is 0.725 and the height factor 0.6.
        if (!(npc.m_9236_() instanceof ServerLevel level) || (ticksForFx(npc) & 3) != 0) return;
        double radius = 0.45 + 0.55 * progress / 1000.0;
        // Adding m_19879_ to the angle gives each NPC a different starting angle even when their
        // tick counts match.
        double angle = (npc.f_19797_ * 0.37 + npc.m_19879_()) % (Math.PI * 2.0);
        level.m_8767_(ParticleTypes.f_123810_,
                npc.m_20185_() + Math.cos(angle) * radius,
                npc.m_20186_() + npc.m_20206_() * (0.35 + progress / 2000.0),
                npc.m_20189_() + Math.sin(angle) * radius, 1, 0.02, 0.02, 0.02, 0.0);
    }

    private static int ticksForFx(WanderingCultivatorEntity npc) { return npc.f_19797_; }

    public void interruptByDamage(WanderingCultivatorEntity npc) {
        // Damage never breaks void escape or glacier burial channels.
        if (!isActive() || spell == Spell.VOID_ESCAPE || spell == Spell.GLACIER_BURIAL) return;
        cancel(npc, Interruption.DAMAGED);
    }

    public void interruptForTargetReplacement(WanderingCultivatorEntity npc, LivingEntity replacement) {
        // Switching to the same UUID or passing null keeps the channel; any other replacement
        // cancels it as TARGET_LOST.
        if (!isActive() || replacement == null || replacement.m_20148_().equals(targetUuid)) return;
        cancel(npc, Interruption.TARGET_LOST);
    }

    /**
     * Does nothing when idle. A null reason is recorded as RESTRAINED, and the reason must be
     * stored before the glacier is finished because it chooses between QI_EXHAUSTED and
     * RESTRAINED.
     */
    public void cancel(WanderingCultivatorEntity npc, Interruption reason) {
        if (!isActive()) return;
        lastInterruption = reason == null ? Interruption.RESTRAINED : reason;
        if (spell == Spell.INK_SEAL) InkSealHandler.release(npc);
        if (spell == Spell.GLACIER_BURIAL) {
            GlacierBurialHandler.finish(GlacierBurialHandler.activeNpcGlacier(npc),
                    lastInterruption == Interruption.INSUFFICIENT_QI
                            ? GlacierBurialEntity.ReleaseReason.QI_EXHAUSTED
                            : GlacierBurialEntity.ReleaseReason.RESTRAINED);
        }
        clear(npc);
    }

    /**
     * Resets every channel field except lastInterruption and syncs an empty channel to the NPC; it
     * spends or refunds no Qi.
     */
    private void clear(WanderingCultivatorEntity npc) {
        spell = null; targetUuid = null; siegeBarrier = null; siegeBattle = null;
        ticks = 0; requiredTicks = 0; baseChargedQi = 0L; projectedCost = 0L;
        spentQi = 0L; glacierDomainUuid = null;
        npc.syncNpcCombatChannel(null, 0);
    }

    public boolean isActive() { return spell != null; }
    public Spell spell() { return spell; }
    public int ticks() { return ticks; }
    public int requiredTicks() { return requiredTicks; }
    public long spentQi() { return spentQi; }
    public long baseChargedQi() { return baseChargedQi; }
    public UUID glacierDomainUuid() { return glacierDomainUuid; }
    public Interruption lastInterruption() { return lastInterruption; }
    /**
     * Adding zero or a negative number returns left clamped at zero; otherwise the sum caps at
     * Long.MAX_VALUE, so MAX_VALUE - 5 plus 10 gives MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        if (right <= 0L) return Math.max(0L, left);
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }
}
