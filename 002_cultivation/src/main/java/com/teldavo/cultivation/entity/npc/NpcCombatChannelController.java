/*
 * Runs one server-side windup or channel of a combat spell for an NPC. begin or
 * beginEmergencySelfDestruct admits the cast, creates any glacier, and prepays the initial charge.
 * The NPC then calls tick once per game tick: each call deducts that tick's qi, advances the
 * charge, syncs progress and finally releases the spell. cancel, interruptByDamage and
 * interruptForTargetReplacement abort the channel early. Qi costs follow the player charge
 * timeline from PlayerChargeTimeline, scaled per NPC through NpcSpellCaster.channelQiCost. The
 * instance holds mutable state for one channel at a time: the state-changing entry points check
 * isActive first, and every ending runs through clear, which resets the fields and syncs a null
 * spell to the NPC.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.GlacierBurialEntity;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.CoreSelfDestructHandler;
import com.teldavo.cultivation.event.GlacierBurialHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.PalmThunderHandler;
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

/** Server-side NPC combat windup/channel state; progress and spell are synced to the NPC. */
public final class NpcCombatChannelController {
    /**
     * Spells that begin admits on the ordinary windup path; membership is also what makes
     * chargeSemantics report FULL_WINDUP.
     */
    private static final Set<Spell> WINDUP_SPELLS = EnumSet.of(
            Spell.GREAT_FIREBALL,
            Spell.SWORD_CONVERGENCE,
            Spell.SKY_SPLITTING_SWORD_AURA,
            Spell.STAR_FALL,
            Spell.HEAVEN_PIERCING_CONE,
            Spell.BUDDHA_FIRE_LOTUS,
            Spell.TIME_STASIS,
            Spell.SEA_OF_OVERWHELMING_BLOOD,
            Spell.VOID_ESCAPE,
            Spell.PALM_THUNDER);

    /**
     * Reason stored by cancel in lastInterruption; begin resets it to NONE, but clear leaves it,
     * so it stays readable after a channel ends.
     */
    public enum Interruption { NONE, DAMAGED, TARGET_LOST, RESTRAINED, INSUFFICIENT_QI, INSUFFICIENT_HEALTH }

    /**
     * 法术施法期语义：
     * <ul>
     * <li>{@link #FULL_WINDUP} — 需要完整蓄力的法术。</li>
     * <li>{@link #DEDICATED_FULL_WINDUP} — 元丹自爆的专用蓄力路径。</li>
     * <li>{@link #SUSTAINED_ACTIVE} — 持续维持类法术。</li>
     * <li>{@link #TAP_MODE_ONLY} — 太上衡灵：仅点按模式。</li>
     * </ul>
     */
    public enum ChargeSemantics { FULL_WINDUP, DEDICATED_FULL_WINDUP, SUSTAINED_ACTIVE, TAP_MODE_ONLY, UNSUPPORTED }

    /**
     * Null-safe: a null spell simply reports false.
     */
    public static boolean requiresWindup(Spell spell) {
        return spell != null && WINDUP_SPELLS.contains(spell);
    }

    /**
     * Checks run in order, so a windup spell is FULL_WINDUP before anything else is tested; null
     * falls through to UNSUPPORTED. GLACIER_BURIAL is classed SUSTAINED_ACTIVE here, yet begin
     * still runs it as a 100-tick channel.
     */
    public static ChargeSemantics chargeSemantics(Spell spell) {
        if (requiresWindup(spell)) return ChargeSemantics.FULL_WINDUP;
        if (spell == Spell.CORE_SELF_DESTRUCT) return ChargeSemantics.DEDICATED_FULL_WINDUP;
        if (spell == Spell.SPELL_REFLECTION || spell == Spell.QI_TRANSFER
                || spell == Spell.REALM_PRESSURE || spell == Spell.GLACIER_BURIAL) {
            return ChargeSemantics.SUSTAINED_ACTIVE;
        }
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
     * Total qi the NPC would pay for a whole channel. Long.MAX_VALUE means not castable, so
     * begin's qi check fails for every spell except VOID_ESCAPE, which skips that check. Glacier
     * burial sums 100 ticks with saturating addition; other spells add the prepaid initial charge
     * and then each tick's payment.
     */
    public static long projectedQiCost(WanderingCultivatorEntity npc, Spell spell) {
        if (npc == null || spell == null) return Long.MAX_VALUE;
        if (spell == Spell.GLACIER_BURIAL) {
            long total = 0L;
            for (int tick = 0; tick < 100; tick++) {
                long payment = modifiedPlayerPayment(npc, spell,
                        PlayerChargeTimeline.glacierBurialQiCostAtTick(tick));
                total = saturatingAdd(total, payment);
            }
            return total;
        }
        int fullTicks = PlayerChargeTimeline.fullChargeTicks(spell);
        if (fullTicks < 0) return Long.MAX_VALUE;
        long total = modifiedPlayerPayment(npc, spell, PlayerChargeTimeline.initialBaseCharge(spell));
        long charged = PlayerChargeTimeline.initialBaseCharge(spell);
        long target = PlayerChargeTimeline.fullStrengthBaseCharge(spell);
        for (int tick = 0; tick < fullTicks; tick++) {
            long base = PlayerChargeTimeline.baseQiCostAtTick(spell, tick);
            // Time stasis never pays past full strength. For example, with a full-strength charge
            // of 100, 90 already charged and a tick cost of 20, only 10 is paid.
            if (spell == Spell.TIME_STASIS) base = Math.min(base, Math.max(0L, target - charged));
            total = Math.addExact(total, modifiedPlayerPayment(npc, spell, base));
            // This running total only feeds the time-stasis cap above; it does not cap its own
            // gain.
            charged += PlayerChargeTimeline.baseChargeGainAtTick(spell, tick);
        }
        return total;
    }

    /**
     * A zero or negative base cost is free. Blood sea and void escape pay the raw base cost; every
     * other spell is rescaled for the NPC.
     */
    private static long modifiedPlayerPayment(WanderingCultivatorEntity npc, Spell spell, long baseCost) {
        if (baseCost <= 0L) return 0L;
        if (spell == Spell.SEA_OF_OVERWHELMING_BLOOD || spell == Spell.VOID_ESCAPE) return baseCost;
        return NpcSpellCaster.channelQiCost(npc, spell, baseCost);
    }

    /**
     * Null means idle, and isActive is derived from it.
     */
    private Spell spell;
    /**
     * Kept as a UUID and re-resolved each tick, so a target that leaves the level ends the
     * channel.
     */
    private UUID targetUuid;
    private int ticks;
    private int requiredTicks;
    /**
     * Base-timeline charge accumulated so far. It drives the time-stasis and self-destruct caps
     * and is exposed through baseChargedQi().
     */
    private long baseChargedQi;
    private long projectedCost;
    /**
     * Qi actually taken from the NPC, including the initial prepayment. It saturates instead of
     * overflowing.
     */
    private long spentQi;
    private UUID glacierDomainUuid;
    private Interruption lastInterruption = Interruption.NONE;

    /**
     * Ordinary entry point. It returns false without changing state if a channel is running or the
     * spell is not admissible; core self-destruct is always rejected here.
     */
    public boolean begin(WanderingCultivatorEntity npc, Spell requested, LivingEntity requestedTarget) {
        return beginShared(npc, requested, requestedTarget, false);
    }

    /** Dedicated core self-destruct path, separate from the regular windup spells. */
    public boolean beginEmergencySelfDestruct(WanderingCultivatorEntity npc, LivingEntity requestedTarget) {
        return beginShared(npc, Spell.CORE_SELF_DESTRUCT, requestedTarget, true);
    }

    /**
     * All admission checks run before any field is written, so a false return leaves the
     * controller idle and the NPC's qi untouched.
     */
    private boolean beginShared(WanderingCultivatorEntity npc, Spell requested, LivingEntity requestedTarget,
                                boolean dedicatedEmergency) {
        if (npc == null || requested == null || isActive() || npc.blocksRealResourceSpendForSectAmbientPresentation()
                || !Spell.canCastAtRealm(requested, npc.getRealm())) return false;
        // Pairs the dedicated flag with CORE_SELF_DESTRUCT in both directions.
        if (dedicatedEmergency != (requested == Spell.CORE_SELF_DESTRUCT)) return false;
        boolean glacierChannel = requested == Spell.GLACIER_BURIAL;
        if (!dedicatedEmergency && !requiresWindup(requested) && !glacierChannel) return false;
        if (requested == Spell.VOID_ESCAPE && !npc.canStartNpcVoidEscape()) return false;
        // Naming the NPC itself as the target substitutes npc.m_5448_().
        LivingEntity target = requestedTarget == npc ? npc.m_5448_() : requestedTarget;
        // Every spell except void escape needs a live, attackable target. Void escape may fall
        // back to npc.m_5448_(), which can still be null.
        if (requested != Spell.VOID_ESCAPE && (target == null || !target.m_6084_()
                || !npc.canAttackCombatTarget(target))) return false;
        if (requested == Spell.VOID_ESCAPE && (target == null || !target.m_6084_())) target = npc.m_5448_();
        long required = projectedQiCost(npc, requested);
        if (required < 0L) return false;

        // Glacier burial needs only positive qi, because it drains until exhaustion, plus the
        // handler's approval of the target. Other spells, apart from void escape, must hold the
        // full projected cost up front.
        if (glacierChannel) {
            if (npc.getCurrentQi() <= 0L || !GlacierBurialHandler.canNpcCastAtTarget(npc, target)) return false;
        } else if (requested != Spell.VOID_ESCAPE && npc.getCurrentQi() < required) return false;

        UUID admittedGlacier = null;
        // The glacier is spawned before commit. If castNpc fails, begin returns false with no
        // state set.
        if (glacierChannel) {
            GlacierBurialHandler.CastResult result = GlacierBurialHandler.castNpc(npc, target);
            if (!result.success() || result.glacier() == null) return false;
            admittedGlacier = result.glacier().m_20148_();
        }

        spell = requested;
        targetUuid = target == null ? null : target.m_20148_();
        ticks = 0;
        // 100 ticks matches the length of the glacier loop in projectedQiCost.
        requiredTicks = glacierChannel ? 100 : fullChargeTicks(requested);
        baseChargedQi = glacierChannel ? 0L : PlayerChargeTimeline.initialBaseCharge(requested);
        projectedCost = required;
        glacierDomainUuid = admittedGlacier;
        // The initial base charge is paid at once, at the NPC's scaled rate. Glacier burial starts
        // from zero.
        long initialCost = glacierChannel ? 0L : modifiedPlayerPayment(npc, requested, baseChargedQi);
        if (initialCost > 0L) { npc.deductQi(initialCost); npc.syncCombatQiNow(); }
        spentQi = initialCost;
        lastInterruption = Interruption.NONE;
        npc.syncNpcCombatChannel(spell, 0);
        // Navigation stops for every spell except self-destruct, which keeps moving toward its
        // target during tick.
        if (requested != Spell.CORE_SELF_DESTRUCT) npc.m_21573_().m_26573_();
        npc.m_5810_();
        return true;
    }

    /**
     * Returns true while the channel continues, and false when idle or when the channel ended
     * during this call, whether completed or cancelled.
     */
    public boolean tick(WanderingCultivatorEntity npc) {
        if (!isActive()) return false;
        // A time-stopped glacier channel is frozen: it pays nothing and makes no progress, yet it
        // stays active.
        if (spell == Spell.GLACIER_BURIAL && TimeStasisHandler.isEntityStopped(npc)) return true;
        // If the handler no longer holds a glacier for this NPC, the channel ends as TARGET_LOST.
        if (spell == Spell.GLACIER_BURIAL && GlacierBurialHandler.activeNpcGlacier(npc) == null) {
            cancel(npc, Interruption.TARGET_LOST);
            return false;
        }
        LivingEntity target = resolveTarget(npc);
        if (!canContinue(npc, target)) {
            // A target that is still alive means the NPC itself is blocked, so the reason is
            // RESTRAINED; otherwise it is TARGET_LOST.
            cancel(npc, target != null && target.m_6084_() ? Interruption.RESTRAINED : Interruption.TARGET_LOST);
            return false;
        }
        if (spell == Spell.CORE_SELF_DESTRUCT) npc.moveTowardEmergencySelfDestructTargetFromChannel(target);
        else npc.settleCombatChannelMovement();
        if (target != null) npc.m_21563_().m_24960_(target, 45.0f, 45.0f);

        // The cost and charge gain for the tick about to pass use the index before it is
        // incremented, so the first tick uses index 0.
        int zeroBasedTick = ticks;
        long costThisTick = qiCostThisTick(npc, zeroBasedTick);
        // When short of qi, glacier burial drains the NPC to zero and records that payment before
        // cancelling. Other spells cancel without paying.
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
            npc.deductQi(costThisTick);
            spentQi = saturatingAdd(spentQi, costThisTick);
            npc.syncCombatQiNow();
            // Glacier burial also ends once a payment leaves exactly zero qi.
            if (spell == Spell.GLACIER_BURIAL && npc.getCurrentQi() <= 0L) {
                cancel(npc, Interruption.INSUFFICIENT_QI);
                return false;
            }
        }
        advanceBaseCharge(zeroBasedTick);
        ticks++;

        // Every 20 ticks the blood sea costs health equal to the elapsed seconds, capped at 10:
        // tick 20 costs 1, tick 40 costs 2, and tick 200 onward costs 10. If health is at or below
        // that amount, the channel cancels instead.
        if (spell == Spell.SEA_OF_OVERWHELMING_BLOOD && ticks % 20 == 0) {
            int second = Math.min(10, ticks / 20);
            if (npc.m_21223_() <= second) {
                cancel(npc, Interruption.INSUFFICIENT_HEALTH);
                return false;
            }
            npc.m_21153_(npc.m_21223_() - second);
        }

        // Progress is synced before the completion check, so the final tick sends 1000 before
        // complete clears the channel.
        int progress = progressPermille();
        npc.syncNpcCombatChannel(spell, progress);
        emitProgressFx(npc, progress);
        if (isComplete()) {
            complete(npc, target);
            return false;
        }
        return true;
    }

    /**
     * Cost for a single tick. The time-stasis cap uses the live baseChargedQi rather than a
     * projection.
     */
    private long qiCostThisTick(WanderingCultivatorEntity npc, int zeroBasedTick) {
        long base = PlayerChargeTimeline.baseQiCostAtTick(spell, zeroBasedTick);
        if (spell == Spell.TIME_STASIS) {
            base = Math.min(base, Math.max(0L, PlayerChargeTimeline.fullStrengthBaseCharge(spell) - baseChargedQi));
        }
        return modifiedPlayerPayment(npc, spell, base);
    }

    /**
     * For glacier burial, the charge accumulates the glacier's per-tick cost.
     */
    private void advanceBaseCharge(int zeroBasedTick) {
        if (spell == Spell.GLACIER_BURIAL) {
            baseChargedQi = saturatingAdd(baseChargedQi,
                    PlayerChargeTimeline.glacierBurialQiCostAtTick(zeroBasedTick));
            return;
        }
        if (spell == Spell.PALM_THUNDER || spell == Spell.VOID_ESCAPE) {
            // Linear charge of one per tick, capped at full strength: after index 4 the charge is
            // min(full, 5).
            baseChargedQi = Math.min(PlayerChargeTimeline.fullStrengthBaseCharge(spell), zeroBasedTick + 1L);
            return;
        }
        long gain = PlayerChargeTimeline.baseChargeGainAtTick(spell, zeroBasedTick);
        if (spell == Spell.TIME_STASIS || spell == Spell.CORE_SELF_DESTRUCT) {
            // Keeps the charge from passing full strength. For example, with a full strength of
            // 100, 95 charged and a gain of 10, only 5 is added.
            gain = Math.min(gain, Math.max(0L, PlayerChargeTimeline.fullStrengthBaseCharge(spell) - baseChargedQi));
        }
        baseChargedQi += gain;
    }

    private boolean isComplete() {
        return ticks >= requiredTicks;
    }

    /**
     * Integer permille. For example, 30 of 80 ticks gives 30000 / 80 = 375. A requiredTicks of
     * zero or less reports 0.
     */
    private int progressPermille() {
        return requiredTicks <= 0 ? 0 : Math.min(1000, ticks * 1000 / requiredTicks);
    }

    /**
     * Rechecks attackability at release, except for void escape. Glacier burial finishes its
     * glacier as NPC_COMPLETE and counts as a success.
     */
    private void complete(WanderingCultivatorEntity npc, LivingEntity target) {
        Spell completed = spell;
        if (completed != Spell.VOID_ESCAPE && !npc.canAttackCombatTarget(target)) {
            cancel(npc, Interruption.TARGET_LOST);
            return;
        }
        if (completed == Spell.GLACIER_BURIAL) {
            GlacierBurialHandler.finish(GlacierBurialHandler.activeNpcGlacier(npc),
                    GlacierBurialEntity.ReleaseReason.NPC_COMPLETE);
            npc.recordSuccessfulCombatSpell(completed);
            clear(npc);
            return;
        }
        // Cleared before the release, so the controller is already idle while the spell handlers
        // run.
        clear(npc);
        boolean success;
        // Spells on this list have paid their qi through the channel and use the prepaid release.
        if (NpcSpellCaster.CHARGEABLE_SUPPORTED.contains(completed)) {
            success = NpcSpellCaster.completeMegaCastPrepaid(npc, completed, target);
        } else if (completed == Spell.TIME_STASIS) {
            success = target != null && TimeStasisHandler.stopEntity(target, 600);
        } else if (completed == Spell.SEA_OF_OVERWHELMING_BLOOD) {
            success = target != null && Blood03DomainHandler.castSeaNpc(npc, target).success();
        } else if (completed == Spell.VOID_ESCAPE) {
            success = npc.completeNpcVoidEscapeCharge(target);
        } else if (completed == Spell.PALM_THUNDER) {
            // Aims from the NPC's eye position to the target's, normalized, and falls back to the
            // NPC's look vector when there is no target.
            Vec3 direction = target == null ? npc.m_20154_() :
                    target.m_146892_().m_82546_(npc.m_146892_()).m_82541_();
            PalmThunderHandler.spawnProjectile(npc, direction,
                    SpellScalingHelper.scaledDamageFloat(npc, completed, completed.damage()));
            success = true;
        } else if (completed == Spell.CORE_SELF_DESTRUCT) {
            npc.endEmergencyRetreat();
            CoreSelfDestructHandler.cast(npc);
            success = true;
        } else {
            success = false;
        }
        if (success) npc.recordSuccessfulCombatSpell(completed);
        // The higher-pitched success sound or the lower failure sound plays even when the release
        // failed.
        if (npc.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, npc.m_20183_(), success ? SoundEvents.f_144243_ : SoundEvents.f_11937_,
                    SoundSource.HOSTILE, 0.9f, success ? 1.25f : 0.7f);
        }
    }

    /**
     * Because && binds tighter than ||, the last clause is (spell != GLACIER_BURIAL && stopped).
     * Time stop therefore cancels every spell except glacier burial, which tick pauses instead.
     */
    private boolean canContinue(WanderingCultivatorEntity npc, LivingEntity target) {
        if (npc.m_213877_() || !npc.m_6084_() || npc.isTradingFreeze()
                || !Spell.canCastAtRealm(spell, npc.getRealm()) || WaterPrisonHandler.isImprisoned(npc)
                || SpiritLockHandler.isEntityLocked(npc) || SoulHookHandler.isActionLocked(npc)
                || IceShellRestraintHandler.isRestrained(npc)
                || npc.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                || npc.isNpcSoulState() || spell != Spell.GLACIER_BURIAL
                && TimeStasisHandler.isEntityStopped(npc)) return false;
        // Void escape ignores the target and defers to the NPC's own charge check.
        if (spell == Spell.VOID_ESCAPE) return npc.canContinueNpcVoidEscapeCharge();
        return target != null && target.m_6084_() && npc.canAttackCombatTarget(target);
    }

    /**
     * Returns null off the server, when the UUID is not loaded, or when the entity is not living.
     */
    private LivingEntity resolveTarget(WanderingCultivatorEntity npc) {
        if (targetUuid == null || !(npc.m_9236_() instanceof ServerLevel level)) return null;
        Entity entity = level.m_8791_(targetUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    private void emitProgressFx(WanderingCultivatorEntity npc, int progress) {
        if (spell == Spell.VOID_ESCAPE) return; // void escape has no windup FX
        // Emits one particle on every fourth tick. As progress runs from 0 to 1000, the orbit
        // radius grows from 0.45 to 1.0 and the height rises from 35% to 85% of the NPC's height.
        if (npc.m_9236_() instanceof ServerLevel level && (ticksForFx(npc) & 3) == 0) {
            double radius = 0.45 + 0.55 * progress / 1000.0;
            // The angle is offset by the entity id, so NPCs channelling together are out of phase.
            double angle = (npc.f_19797_ * 0.37 + npc.m_19879_()) % (Math.PI * 2);
            level.m_8767_(ParticleTypes.f_123810_, npc.m_20185_() + Math.cos(angle) * radius,
                    npc.m_20186_() + npc.m_20206_() * (0.35 + progress / 2000.0),
                    npc.m_20189_() + Math.sin(angle) * radius, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    private static int ticksForFx(WanderingCultivatorEntity npc) {
        return npc.f_19797_;
    }

    /**
     * Damage cancels every channel except void escape and glacier burial.
     */
    public void interruptByDamage(WanderingCultivatorEntity npc) {
        if (!isActive() || spell == Spell.VOID_ESCAPE) return;
        // Glacier burial is not interrupted by damage.
        if (spell != Spell.GLACIER_BURIAL) cancel(npc, Interruption.DAMAGED);
    }

    /**
     * A null replacement, or one with the same UUID as the current target, leaves the channel
     * running.
     */
    public void interruptForTargetReplacement(WanderingCultivatorEntity npc, LivingEntity replacement) {
        if (!isActive() || replacement == null || replacement.m_20148_().equals(targetUuid)) return;
        cancel(npc, Interruption.TARGET_LOST);
    }

    /**
     * A null reason is recorded as RESTRAINED. The glacier is released as QI_EXHAUSTED only for
     * INSUFFICIENT_QI, and as RESTRAINED for every other reason.
     */
    public void cancel(WanderingCultivatorEntity npc, Interruption reason) {
        if (!isActive()) return;
        lastInterruption = reason == null ? Interruption.RESTRAINED : reason;
        if (spell == Spell.GLACIER_BURIAL) {
            GlacierBurialHandler.finish(GlacierBurialHandler.activeNpcGlacier(npc),
                    lastInterruption == Interruption.INSUFFICIENT_QI
                            ? GlacierBurialEntity.ReleaseReason.QI_EXHAUSTED
                            : GlacierBurialEntity.ReleaseReason.RESTRAINED);
        }
        clear(npc);
    }

    /**
     * Resets every channel field except lastInterruption, and tells the NPC that no spell is
     * channelling.
     */
    private void clear(WanderingCultivatorEntity npc) {
        spell = null;
        targetUuid = null;
        ticks = 0;
        requiredTicks = 0;
        baseChargedQi = 0L;
        projectedCost = 0L;
        spentQi = 0L;
        glacierDomainUuid = null;
        npc.syncNpcCombatChannel(null, 0);
    }

    public boolean isActive() { return spell != null; }
    public Spell spell() { return spell; }
    public int ticks() { return ticks; }
    public int requiredTicks() { return requiredTicks; }
    public long spentQi() { return spentQi; }
    public long baseChargedQi() { return baseChargedQi; }
    public java.util.UUID glacierDomainUuid() { return glacierDomainUuid; }
    public Interruption lastInterruption() { return lastInterruption; }

    /**
     * A non-positive right side adds nothing and clamps left at zero or above. Otherwise the sum
     * caps at Long.MAX_VALUE: 7 plus -3 gives 7, and Long.MAX_VALUE - 5 plus 10 gives
     * Long.MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        if (right <= 0L) return Math.max(0L, left);
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }
}
