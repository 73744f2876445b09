/*
 * Runs one NPC's multi-tick spell channel. begin or beginEmergencySelfDestruct checks the spell,
 * target and qi, pays the first charge and stores the channel state. tick is then called once per
 * game tick: it re-checks the caster and target, pays that tick's qi, advances the base charge and
 * progress, and fires the spell through complete once ticks reaches requiredTicks. Costs follow
 * PlayerChargeTimeline and are scaled by NpcSpellCaster.channelQiCost, except blood sea and void
 * escape, which pay the raw base drain. cancel and interruptByDamage end a channel early, and
 * every end path goes through clear, which makes isActive false.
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

public final class NpcCombatChannelController {
    /**
     * Spells that begin accepts as ordinary windups; chargeSemantics reports exactly these as
     * FULL_WINDUP.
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
            Spell.PALM_THUNDER
    );

    private Spell spell;
    private UUID targetUuid;
    /**
     * Number of ticks already paid; before the increment it doubles as the zero-based index used
     * for the next tick's cost and gain.
     */
    private int ticks;
    private int requiredTicks;
    /**
     * Accumulated charge before NPC modifiers; time stasis uses it to cap its drain, and glacier
     * burial adds each tick's cost to it.
     */
    private long baseChargedQi;
    private long projectedCost;
    private long spentQi;
    private UUID glacierDomainUuid;
    /**
     * Not reset by clear, so after a cancel callers can still read why the channel ended; the next
     * successful begin sets it back to NONE.
     */
    private Interruption lastInterruption = Interruption.NONE;

    public enum Interruption { NONE, DAMAGED, TARGET_LOST, RESTRAINED, INSUFFICIENT_QI, INSUFFICIENT_HEALTH }
    /**
     * begin accepts FULL_WINDUP spells, DEDICATED_FULL_WINDUP only through
     * beginEmergencySelfDestruct, and GLACIER_BURIAL alone among SUSTAINED_ACTIVE; all other
     * categories are rejected.
     */
    public enum ChargeSemantics { FULL_WINDUP, DEDICATED_FULL_WINDUP, SUSTAINED_ACTIVE, TAP_MODE_ONLY, UNSUPPORTED }

    public static boolean requiresWindup(Spell spell) { return spell != null && WINDUP_SPELLS.contains(spell); }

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

    /** Returns the same full-charge duration used by the player channel. */
    public static int fullChargeTicks(Spell spell) { return PlayerChargeTimeline.fullChargeTicks(spell); }

    /** Returns the same generic charge/sustain drain used by the player channel. */
    public static long playerBaseDrainAtTick(int zeroBasedTick) { return PlayerChargeTimeline.genericDrain(zeroBasedTick); }

    /**
     * Long.MAX_VALUE marks an unusable request, such as a null argument or a negative charge
     * duration. Glacier burial sums 100 per-tick costs with saturation, while other spells use
     * Math.addExact, which throws on overflow. Time stasis caps each drain at the headroom max -
     * charged; for example, with max 100 and charged 90, a drain of 20 counts as 10.
     */
    public static long projectedQiCost(WanderingCultivatorEntity npc, Spell spell) {
        if (npc == null || spell == null) { return Long.MAX_VALUE; }
        if (spell == Spell.GLACIER_BURIAL) {
            long total = 0L;
            for (int i = 0; i < 100; i++) {
                total = saturatingAdd(total, modifiedPlayerPayment(
                        npc, spell, PlayerChargeTimeline.glacierBurialQiCostAtTick(i)));
            }
            return total;
        }
        int ticks = fullChargeTicks(spell);
        if (ticks < 0) { return Long.MAX_VALUE; }
        long total = modifiedPlayerPayment(npc, spell, PlayerChargeTimeline.initialBaseCharge(spell));
        long charged = PlayerChargeTimeline.initialBaseCharge(spell);
        long max = PlayerChargeTimeline.fullStrengthBaseCharge(spell);
        for (int i = 0; i < ticks; i++) {
            long drain = PlayerChargeTimeline.baseQiCostAtTick(spell, i);
            if (spell == Spell.TIME_STASIS) { drain = Math.min(drain, Math.max(0L, max - charged)); }
            total = Math.addExact(total, modifiedPlayerPayment(npc, spell, drain));
            charged += PlayerChargeTimeline.baseChargeGainAtTick(spell, i);
        }
        return total;
    }

    /**
     * A zero or negative base returns 0 without calling the NPC modifier, so free ticks stay free.
     */
    private static long modifiedPlayerPayment(WanderingCultivatorEntity npc, Spell spell, long baseDrain) {
        if (baseDrain <= 0L) { return 0L; }
        if (spell == Spell.SEA_OF_OVERWHELMING_BLOOD || spell == Spell.VOID_ESCAPE) {
            return baseDrain;
        }
        return NpcSpellCaster.channelQiCost(npc, spell, baseDrain);
    }

    public boolean begin(WanderingCultivatorEntity npc, Spell requested, LivingEntity requestedTarget) {
        return beginShared(npc, requested, requestedTarget, false);
    }

    public boolean beginEmergencySelfDestruct(WanderingCultivatorEntity npc, LivingEntity requestedTarget) {
        return beginShared(npc, Spell.CORE_SELF_DESTRUCT, requestedTarget, true);
    }

    /**
     * Shared admission path. It returns false and leaves every field untouched on any rejection,
     * including when a channel is already running.
     */
    private boolean beginShared(WanderingCultivatorEntity npc, Spell requested,
                                LivingEntity requestedTarget, boolean dedicatedEmergency) {
        if (npc == null || requested == null || isActive()) { return false; }
        // Ties CORE_SELF_DESTRUCT to the emergency entry point in both directions: the emergency
        // path accepts no other spell, and begin cannot start self-destruct.
        if (dedicatedEmergency != (requested == Spell.CORE_SELF_DESTRUCT)) { return false; }
        boolean glacier = requested == Spell.GLACIER_BURIAL;
        if (!dedicatedEmergency && !requiresWindup(requested) && !glacier) { return false; }
        if (requested == Spell.VOID_ESCAPE && !npc.canStartNpcVoidEscape()) { return false; }
        // A target equal to the caster itself is replaced by the npc's m_5448_() result.
        LivingEntity target = requestedTarget == npc ? npc.m_5448_() : requestedTarget;
        if (requested != Spell.VOID_ESCAPE && (target == null || !target.m_6084_()
                || !npc.canUseCombatTarget(target))) { return false; }
        // Void escape needs no valid target; a missing or dead one falls back to m_5448_(), which
        // may still be null.
        if (requested == Spell.VOID_ESCAPE && (target == null || !target.m_6084_())) {
            target = npc.m_5448_();
        }
        long required = projectedQiCost(npc, requested);
        if (required < 0L) { return false; }
        // Glacier burial only needs some qi, because it pays per tick until it runs dry. Void
        // escape skips the upfront check and can still be cancelled later with INSUFFICIENT_QI.
        if (glacier) {
            if (npc.getCurrentQi() <= 0L || !GlacierBurialHandler.canNpcCastAtTarget(npc, target)) {
                return false;
            }
        } else if (requested != Spell.VOID_ESCAPE && npc.getCurrentQi() < required) {
            return false;
        }
        UUID admittedGlacier = null;
        // The glacier is spawned before any state is stored, so a failed castNpc leaves the
        // controller inactive.
        if (glacier) {
            GlacierBurialHandler.CastResult admitted = GlacierBurialHandler.castNpc(npc, target);
            if (!admitted.success() || admitted.glacier() == null) { return false; }
            admittedGlacier = admitted.glacier().m_20148_();
        }

        spell = requested;
        targetUuid = target == null ? null : target.m_20148_();
        ticks = 0;
        requiredTicks = glacier ? 100
                : fullChargeTicks(requested);
        baseChargedQi = glacier ? 0L : PlayerChargeTimeline.initialBaseCharge(requested);
        projectedCost = required;
        glacierDomainUuid = admittedGlacier;

        // The up-front payment is the spell's initial base charge after modifiers; glacier burial
        // pays nothing here.
        long firstTickCost = glacier
                ? 0L
                : modifiedPlayerPayment(npc, requested, baseChargedQi);
        if (firstTickCost > 0L) {
            npc.deductQi(firstTickCost);
            npc.syncCombatQiNow();
        }
        spentQi = firstTickCost;
        lastInterruption = Interruption.NONE;
        npc.syncNpcCombatChannel(spell, 0);
        // Self-destruct keeps its navigation because tick moves it toward the target.
        if (requested != Spell.CORE_SELF_DESTRUCT) {
            npc.m_21573_().m_26573_();
        }
        npc.m_5810_();
        return true;
    }

    /**
     * Returns true while the channel continues, and false when it is inactive, cancelled or just
     * completed.
     */
    public boolean tick(WanderingCultivatorEntity npc) {
        if (!isActive()) { return false; }
        // This check runs before any payment, so a stopped glacier caster neither pays nor
        // progresses.
        if (spell == Spell.GLACIER_BURIAL && TimeStasisHandler.isEntityStopped(npc)) {
            return true; // A stopped caster holds the glacier channel without advancing it.
        }
        if (spell == Spell.GLACIER_BURIAL && GlacierBurialHandler.activeNpcGlacier(npc) == null) {
            cancel(npc, Interruption.TARGET_LOST); return false;
        }
        LivingEntity target = resolveTarget(npc);
        if (!canContinue(npc, target)) {
            // Every failure with a living target is recorded as RESTRAINED; a dead or missing
            // target gives TARGET_LOST, even when the caster's own state caused the failure.
            cancel(npc, target != null && target.m_6084_() ? Interruption.RESTRAINED : Interruption.TARGET_LOST);
            return false;
        }
        if (spell == Spell.CORE_SELF_DESTRUCT) {
            npc.moveTowardEmergencySelfDestructTargetFromChannel(target);
        } else {
            npc.settleCombatChannelMovement();
        }
        if (target != null) { npc.m_21563_().m_24960_(target, 45f, 45f); }

        int currentTick = ticks;
        long tickCost = qiCostThisTick(npc, currentTick);
        if (tickCost > npc.getCurrentQi()) {
            // The glacier spends whatever qi is left before it collapses.
            if (spell == Spell.GLACIER_BURIAL) {
                long available = Math.max(0L, npc.getCurrentQi());
                npc.deductQi(available);
                spentQi = saturatingAdd(spentQi, available);
                npc.syncCombatQiNow();
            }
            cancel(npc, Interruption.INSUFFICIENT_QI); return false;
        }
        if (tickCost > 0L) {
            npc.deductQi(tickCost);
            spentQi = saturatingAdd(spentQi, tickCost);
            npc.syncCombatQiNow();
            // Glacier burial ends as soon as qi reaches zero, even when this tick's payment was
            // covered exactly.
            if (spell == Spell.GLACIER_BURIAL && npc.getCurrentQi() <= 0L) {
                cancel(npc, Interruption.INSUFFICIENT_QI);
                return false;
            }
        }
        advanceBaseCharge(currentTick);
        ticks++;
        // Blood sea costs health every 20 ticks, with loss = min(10, ticks/20): 1 at tick 20, 2 at
        // tick 40, and 10 from tick 200 on. It cancels instead of taking the last points.
        if (spell == Spell.SEA_OF_OVERWHELMING_BLOOD && ticks % 20 == 0) {
            int loss = Math.min(10, ticks / 20);
            if (npc.m_21223_() <= loss) { cancel(npc, Interruption.INSUFFICIENT_HEALTH); return false; }
            npc.m_21153_(npc.m_21223_() - loss);
        }
        int progress = progressPermille();
        npc.syncNpcCombatChannel(spell, progress);
        emitProgressFx(npc, progress);
        // Completion also returns false, because the channel is cleared inside complete.
        if (isComplete()) { complete(npc, target); return false; }
        return true;
    }

    /** Qi paid this tick: the player's base drain, capped for time stasis, after NPC modifiers. */
    private long qiCostThisTick(WanderingCultivatorEntity npc, int zeroBasedTick) {
        // baseChargedQi still excludes this tick's gain here, matching the charged value
        // projectedQiCost uses at the same index.
        long base = PlayerChargeTimeline.baseQiCostAtTick(spell, zeroBasedTick);
        if (spell == Spell.TIME_STASIS) {
            base = Math.min(base, Math.max(0L, PlayerChargeTimeline.fullStrengthBaseCharge(spell) - baseChargedQi));
        }
        return modifiedPlayerPayment(npc, spell, base);
    }

    /** Advances the accumulated base charge by one tick. */
    private void advanceBaseCharge(int zeroBasedTick) {
        if (spell == Spell.GLACIER_BURIAL) {
            baseChargedQi = saturatingAdd(baseChargedQi,
                    PlayerChargeTimeline.glacierBurialQiCostAtTick(zeroBasedTick));
            return;
        }
        // These two spells set the charge to index + 1, capped at full strength; after index 4 the
        // charge is 5.
        if (spell == Spell.PALM_THUNDER || spell == Spell.VOID_ESCAPE) {
            baseChargedQi = Math.min(PlayerChargeTimeline.fullStrengthBaseCharge(spell),
                    zeroBasedTick + 1L);
            return;
        }
        long nextGain = PlayerChargeTimeline.baseChargeGainAtTick(spell, zeroBasedTick);
        // Capping the gain keeps the charge of these two spells from going past full strength.
        if (spell == Spell.TIME_STASIS || spell == Spell.CORE_SELF_DESTRUCT) {
            nextGain = Math.min(nextGain, Math.max(0L, PlayerChargeTimeline.fullStrengthBaseCharge(spell) - baseChargedQi));
        }
        baseChargedQi += nextGain;
    }

    private boolean isComplete() { return ticks >= requiredTicks; }

    private int progressPermille() {
        // For example, 30 of 40 ticks gives 750. A non-positive requiredTicks gives 0 instead of
        // dividing by zero.
        return requiredTicks <= 0 ? 0 : Math.min(1000, ticks * 1000 / requiredTicks);
    }

    private void complete(WanderingCultivatorEntity npc, LivingEntity target) {
        Spell completed = spell;
        // The glacier is released as complete and counted as a success without checking the result
        // of finish.
        if (completed == Spell.GLACIER_BURIAL) {
            GlacierBurialHandler.finish(GlacierBurialHandler.activeNpcGlacier(npc),
                    GlacierBurialEntity.ReleaseReason.NPC_COMPLETE);
            npc.recordSuccessfulCombatSpell(completed);
            clear(npc);
            return;
        }
        // clear runs before the spell fires, so the channel is already inactive while the effect
        // is applied.
        clear(npc);
        boolean ok;
        // The CHARGEABLE_SUPPORTED check comes first, so a spell in that set takes the prepaid
        // mega cast even if a later branch names it.
        if (NpcSpellCaster.CHARGEABLE_SUPPORTED.contains(completed)) {
            ok = NpcSpellCaster.completeMegaCastPrepaid(npc, completed, target);
        } else if (completed == Spell.TIME_STASIS) {
            ok = target != null && TimeStasisHandler.stopEntity(target, 600);
        } else if (completed == Spell.SEA_OF_OVERWHELMING_BLOOD) {
            ok = target != null && Blood03DomainHandler.castSeaNpc(npc, target).success();
        } else if (completed == Spell.VOID_ESCAPE) {
            ok = npc.completeNpcVoidEscapeCharge(target);
        } else if (completed == Spell.PALM_THUNDER) {
            // The direction is the normalized difference of the two m_146892_() positions, or the
            // npc's m_20154_() when there is no target.
            Vec3 direction = target == null ? npc.m_20154_()
                    : target.m_146892_().m_82546_(npc.m_146892_()).m_82541_();
            PalmThunderHandler.spawnProjectile(npc, direction,
                    SpellScalingHelper.scaledDamageFloat(npc, completed, completed.damage()));
            ok = true;
        } else if (completed == Spell.CORE_SELF_DESTRUCT) {
            npc.endEmergencyRetreat();
            CoreSelfDestructHandler.cast(npc);
            ok = true;
        } else { ok = false; }
        if (ok) { npc.recordSuccessfulCombatSpell(completed); }
        // The two sound choices differ by success, and the pitch is 1.25 on success and 0.7 on
        // failure.
        if (npc.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, npc.m_20183_(),
                    ok ? SoundEvents.f_144243_ : SoundEvents.f_11937_,
                    SoundSource.HOSTILE, 0.9F, ok ? 1.25F : 0.7F);
        }
    }

    private boolean canContinue(WanderingCultivatorEntity npc, LivingEntity target) {
        // Glacier burial is exempt from the time-stasis check because tick already holds a stopped
        // glacier caster before this runs.
        if (npc.m_213877_() || !npc.m_6084_() || npc.isTradingFreeze()
                || WaterPrisonHandler.isImprisoned(npc) || SpiritLockHandler.isEntityLocked(npc)
                || SoulHookHandler.isActionLocked(npc) || IceShellRestraintHandler.isRestrained(npc)
                || npc.m_21023_(ModEffects.MERIDIAN_FROZEN.get()) || npc.isNpcSoulState()
                || (spell != Spell.GLACIER_BURIAL && TimeStasisHandler.isEntityStopped(npc))) {
            return false;
        }
        // Void escape depends only on the npc's own charge check, never on the target.
        if (spell == Spell.VOID_ESCAPE) { return npc.canContinueNpcVoidEscapeCharge(); }
        return target != null && target.m_6084_() && npc.canUseCombatTarget(target)
                && npc.canSenseCombatTarget(target);
    }

    private LivingEntity resolveTarget(WanderingCultivatorEntity npc) {
        // The target is looked up by UUID each tick, so an entity that can no longer be found ends
        // the channel through canContinue.
        if (targetUuid == null || !(npc.m_9236_() instanceof ServerLevel level)) { return null; }
        Entity entity = level.m_8791_(targetUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    private void emitProgressFx(WanderingCultivatorEntity npc, int progress) {
        if (spell == Spell.VOID_ESCAPE) { return; }
        // Particles appear only on ticks where f_19797_ is a multiple of 4.
        if (!(npc.m_9236_() instanceof ServerLevel level) || (ticksForFx(npc) & 3) != 0) { return; }
        // The radius grows from 0.45 at progress 0 to 1.0 at 1000, and the height from 0.35 to
        // 0.85 of m_20206_().
        double radius = 0.45D + progress * 0.55D / 1000.0D;
        // Adding m_19879_() puts NPCs with different values at different angles on the same tick.
        double angle = (npc.f_19797_ * 0.37D + npc.m_19879_()) % (Math.PI * 2.0D);
        level.m_8767_(ParticleTypes.f_123810_,
                npc.m_20185_() + Math.cos(angle) * radius,
                npc.m_20186_() + npc.m_20206_() * (0.35D + progress / 2000.0D),
                npc.m_20189_() + Math.sin(angle) * radius,
                1, 0.02D, 0.02D, 0.02D, 0.0D);
    }

    private static int ticksForFx(WanderingCultivatorEntity npc) { return npc.f_19797_; }

    public void interruptByDamage(WanderingCultivatorEntity npc) {
        // Damage never breaks void escape or glacier burial.
        if (isActive() && spell != Spell.VOID_ESCAPE && spell != Spell.GLACIER_BURIAL) {
            cancel(npc, Interruption.DAMAGED);
        }
    }

    public void cancel(WanderingCultivatorEntity npc, Interruption reason) {
        if (!isActive()) return;
        // A null reason is recorded as RESTRAINED. The glacier release is QI_EXHAUSTED only for
        // INSUFFICIENT_QI and RESTRAINED for every other reason.
        lastInterruption = reason == null ? Interruption.RESTRAINED : reason;
        if (spell == Spell.GLACIER_BURIAL) {
            GlacierBurialHandler.finish(
                    GlacierBurialHandler.activeNpcGlacier(npc),
                    lastInterruption == Interruption.INSUFFICIENT_QI
                            ? GlacierBurialEntity.ReleaseReason.QI_EXHAUSTED
                            : GlacierBurialEntity.ReleaseReason.RESTRAINED);
        }
        clear(npc);
    }

    private static long saturatingAdd(long left, long right) {
        // A non-positive right only clamps left at zero, so (-5, 0) gives 0; a sum that would
        // overflow gives Long.MAX_VALUE.
        if (right <= 0L) return Math.max(0L, left);
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Resets every channel field except lastInterruption and syncs an empty channel with progress
     * 0.
     */
    private void clear(WanderingCultivatorEntity npc) {
        spell = null; targetUuid = null; ticks = 0; requiredTicks = 0;
        baseChargedQi = 0L; projectedCost = 0L; spentQi = 0L;
        glacierDomainUuid = null;
        npc.syncNpcCombatChannel(null, 0);
    }

    /**
     * A non-null spell is the only thing that marks a channel as active.
     */
    public boolean isActive() { return spell != null; }
    public Spell spell() { return spell; }
    public int ticks() { return ticks; }
    public int requiredTicks() { return requiredTicks; }
    public long spentQi() { return spentQi; }
    public long baseChargedQi() { return baseChargedQi; }
    public UUID glacierDomainUuid() { return glacierDomainUuid; }
    public Interruption lastInterruption() { return lastInterruption; }
}
