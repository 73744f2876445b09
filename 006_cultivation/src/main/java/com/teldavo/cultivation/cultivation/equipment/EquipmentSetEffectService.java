/*
 * Applies the server-side combat effects of equipment sets. These include cancelling attacks and
 * dodging before they land, scaling damage during the hurt step, saving the wearer from lethal
 * damage, dealing a deferred secondary hit after damage lands, and per-second upkeep. Event
 * handlers call tryPreAttackDefense, tryFullGuardAtHurt, applyHurtModifiers and
 * afterAdmittedDamage at the attack, hurt and damage stages. The lethal-save entry point tries
 * Moyuan, then Four Symbols, Linghu and Lingyun in that order, and Tianji and the Origin death
 * ward are separate public entry points. Timed state (full guard, bastion window, Origin ward
 * cooldown, visual throttles) is kept as absolute game-time deadlines in the entity's persistent
 * tag, read through durableData and written back through saveDurableData. Cooldown changes go to
 * players as one packet per cooldown set, and a static capture list lets GameTests record those
 * packets.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.LooseSpiritEffects;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.beast.JiangshiDrainDamage;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanArmorRules;
import com.teldavo.cultivation.cultivation.race.RaceBonusHelper;
import com.teldavo.cultivation.cultivation.refining.RefinementBonus;
import com.teldavo.cultivation.cultivation.refining.RefinementStats;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.BleedingHelper;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.DeferredServerTickQueue;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.LethalSaveDamageRules;
import com.teldavo.cultivation.event.PeachSwordStormImbueHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.TreasureMovementHelper;
import com.teldavo.cultivation.network.EquipmentProcVisualPacket;
import com.teldavo.cultivation.network.SetProcCooldownSyncPacket;
import com.teldavo.cultivation.network.TreasureAbilityVisualPacket;
import com.teldavo.cultivation.util.LightningRiderDamageHelper;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.joml.Vector3f;

/**
 * Static-only holder; the private constructor prevents instances. Every tick count here is
 * compared against sharedGameTime, so all deadlines share one clock.
 */
public final class EquipmentSetEffectService {

    /**
     * Fixed cooldown committed by the Moyuan and Lingyun saves. The Four Symbols, Linghu and
     * Tianji paths take their cooldowns from ArmorSetBonusScaling stats instead.
     */
    public static final int LETHAL_COOLDOWN_TICKS = 6000;
    public static final int FOUR_SYMBOLS_GUARD_TICKS = 100;
    /**
     * Length of the window opened by activateBastion, during which interceptable incoming damage
     * is halved in applyHurtModifiers.
     */
    public static final int BASTION_GUARD_TICKS = 80;
    /**
     * Minimum Four Symbols pieces for its lethal save. With fewer pieces, trySetLethalSave hands
     * over to the Linghu check rather than failing outright.
     */
    public static final int FOUR_SYMBOLS_LETHAL_PIECES = 3;
    public static final int LINGHU_PHANTOM_PIECES = 4;
    public static final int TIANJI_SHADOW_PIECES = 4;
    public static final int ORIGIN_RECOVERY_PIECES = 2;
    public static final int ORIGIN_PURGE_PIECES = 3;
    public static final int ORIGIN_WARD_PIECES = 4;
    public static final int ORIGIN_WARD_COOLDOWN_TICKS = 6000;
    public static final float ORIGIN_WARD_RESTORE_FRACTION = 0.30f;

    /**
     * Fixed id so that the NPC health modifier derived from set constitution is found, replaced or
     * removed on later calls instead of stacking a new modifier each second.
     */
    private static final UUID NPC_SET_CONSTITUTION_ID =
        UUID.fromString("70da0d8d-1d8a-44a2-9fc9-83390b6828b1");
    /**
     * Deadline, source set id and stored item tag of the full guard granted by the Four Symbols
     * lethal save. All three live in the durable tag.
     */
    private static final String FULL_GUARD_UNTIL = "TeldavoSetFullGuardUntil";
    private static final String FULL_GUARD_SET = "TeldavoSetFullGuardSet";
    private static final String FULL_GUARD_SOURCE = "TeldavoSetFullGuardSource";
    private static final String BASTION_UNTIL = "TeldavoUnbreakableBastionUntil";
    private static final String ORIGIN_WARD_UNTIL = "TeldavoOriginWardUntil";
    private static final String COMBAT_UNTIL = "TeldavoThreeTalentsCombatUntil";
    /**
     * Next allowed game times for the guard-block and bastion-hit visuals, which keep those
     * packets at least 8 ticks apart.
     */
    private static final String NEXT_GUARD_VISUAL = "TeldavoSetNextGuardVisual";
    private static final String NEXT_BASTION_HIT_VISUAL = "TeldavoBastionNextHitVisual";
    /**
     * These keys are only checked and removed in this file, through hasRetiredVisualThrottleState
     * and clearOwnerForGameTest.
     */
    private static final String[] RETIRED_VISUAL_THROTTLE_KEYS = {
            "TeldavoSetNextPassiveVisual",
            "TeldavoElementResonanceVisual_metal",
            "TeldavoElementResonanceVisual_wood",
            "TeldavoElementResonanceVisual_water",
            "TeldavoElementResonanceVisual_fire",
            "TeldavoElementResonanceVisual_earth"
    };
    /**
     * True on a thread only while the deferred Four Symbols secondary hit is being dealt. This
     * stops the damage event raised by that hit from scheduling yet another secondary.
     */
    private static final ThreadLocal<Boolean> FOUR_SYMBOLS_SECONDARY_GUARD =
        ThreadLocal.withInitial(() -> false);
    /**
     * Non-null only between beginProcCooldownCaptureForGameTest and
     * endProcCooldownCaptureForGameTest. While set, publishProcCooldowns appends every packet it
     * sends.
     */
    private static List<SetProcCooldownSyncPacket> PUBLISH_CAPTURE;

    private EquipmentSetEffectService() {}

    /**
     * Cancels an attack before it lands: an active full guard absorbs it outright, otherwise the
     * Peerless set may dodge sideways away from the attacker.
     */
    public static boolean tryPreAttackDefense(LivingAttackEvent event) {
        // Cancelled, missing or non-positive attacks are left alone and report false, so other
        // handlers still see them.
        if (event == null || event.isCanceled() || event.getAmount() <= 0f) return false;
        var target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel serverLevel)
                || !EquipmentOwnerRules.canUseOrdinaryEquipment(target)
                || !isInterceptable(event.getSource())) return false;
        // Can be Long.MIN_VALUE when no clock is readable; hasFullGuard then reports no guard.
        long now = sharedGameTime(target);
        // The full guard is checked before any attacker lookup, so it also absorbs hits that have
        // no resolvable actor.
        if (hasFullGuard(target, now)) {
            event.setCanceled(true);
            LooseSpiritEffects.markAbsorbed(event);
            SectCombatHandler.notifyEquipmentInterception(target, event.getSource());
            discardProjectile(event.getSource());
            showActiveGuardBlock(target, event.getSource(), now);
            return true;
        }
        // The dodge needs a ruling actor other than the target that may be targeted offensively,
        // so environmental damage and self-damage are never dodged.
        var attacker = rulingActor(event.getSource(), serverLevel);
        if (attacker == null || attacker == target
                || !offensiveEffectAllowed(serverLevel, attacker, target)
                || !EquipmentSetService.hasSet(target, EquipmentSet.PEERLESS, 2) || !canDodge(target)) return false;
        // The percent scales with the set's tier multiplier and is turned into a fraction: 20
        // becomes 0.20, and the dodge fails when the random float is 0.20 or higher.
        float chance = (float) (EquipmentTierScaling.peerlessDodgePercent(
                EquipmentSetService.tierEffectMultiplier(target, EquipmentSet.PEERLESS)) / 100.0);
        if (target.m_217043_().m_188501_() >= chance) return false;
        // Horizontal direction from attacker to target. When the attacker is almost straight above
        // or below, its squared length is under 1e-6 and the m_20154_ vector is used instead.
        Vec3 away = target.m_20182_().m_82546_(attacker.m_20182_());
        Vec3 horizontal = new Vec3(away.f_82479_, 0, away.f_82481_);
        if (horizontal.m_82556_() < 1.0e-6) horizontal = target.m_20154_();
        // Rotates the horizontal vector a quarter turn, (x, 0, z) to (-z, 0, x). For example away
        // (3, 0, 4) gives a sideways vector of (-4, 0, 3), and a coin flip picks it or its
        // opposite.
        Vec3 right = new Vec3(-horizontal.f_82481_, 0, horizontal.f_82479_);
        Vec3 first = target.m_217043_().m_188499_() ? right : right.m_82490_(-1);
        Vec3 destination = TreasureMovementHelper.resolveVoidStepDestination(
            serverLevel, target, first, 2.5);
        // When the chosen side has no valid 2.5 destination the other side is tried; if neither
        // works the attack proceeds untouched.
        if (destination == null) {
            destination = TreasureMovementHelper.resolveVoidStepDestination(
                serverLevel, target, first.m_82490_(-1), 2.5);
        }
        if (destination == null) return false;
        TreasureMovementHelper.moveToResolvedDestination(target, destination);
        // The event is cancelled only after the move has succeeded, so a failed dodge never also
        // voids the hit.
        event.setCanceled(true);
        SectCombatHandler.notifyEquipmentInterception(target, event.getSource());
        discardProjectile(event.getSource());
        ItemStack source = EquipmentSetService.firstSetSource(target, EquipmentSet.PEERLESS);
        EquipmentProcVisualPacket.send(target, attacker, source,
            EquipmentProcVisualPacket.VisualStyle.PEERLESS, 24);
        serverLevel.m_8767_(ParticleTypes.f_123796_, target.m_20185_(),
            target.m_20186_() + 0.5, target.m_20189_(), 14, 0.35, 0.25, 0.35, 0.05);
        serverLevel.m_5594_(null, target.m_20183_(), SoundEvents.f_11893_,
            SoundSource.PLAYERS, 0.55f, 1.65f);
        return true;
    }

    /** Cancels hurt events while the full guard is active. */
    public static boolean tryFullGuardAtHurt(LivingHurtEvent event) {
        // Repeats the guard test of tryPreAttackDefense, so a hurt event that reaches this stage
        // while the guard is active is still stopped.
        if (event == null || event.isCanceled() || event.getAmount() <= 0f) return false;
        var target = event.getEntity();
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(target)
                || !isInterceptable(event.getSource())
                || !hasFullGuard(target, sharedGameTime(target))) return false;
        // The amount is zeroed as well as the event cancelled, so no damage is carried whether a
        // reader checks the cancel flag or the amount.
        event.setAmount(0f);
        event.setCanceled(true);
        SectCombatHandler.notifyEquipmentInterception(target, event.getSource());
        discardProjectile(event.getSource());
        showActiveGuardBlock(target, event.getSource(), sharedGameTime(target));
        return true;
    }

    /** Applies the outgoing set bonuses of the attacker, then the incoming reductions of the target. */
    public static void applyHurtModifiers(LivingHurtEvent event) {
        if (event == null || event.isCanceled() || event.getAmount() <= 0f) return;
        if (!(event.getEntity().m_9236_() instanceof ServerLevel serverLevel)) return;
        var target = event.getEntity();
        LivingEntity attacker = rulingActor(event.getSource(), serverLevel);
        // Offensive bonuses need a distinct ruling attacker that passes offensiveEffectAllowed;
        // body-art damage gets none of them.
        boolean offense = attacker != null && attacker != target
            && !SpellDamageSourceHelper.isBodyArt(event.getSource())
            && offensiveEffectAllowed(serverLevel, attacker, target);
        // Worked order for a 10-damage melee hit from an attacker with metal and fire resonance
        // and a 150% crit: 10, 11, 12.1, 18.15. A target with earth resonance and an active
        // bastion then takes 18.15 × 0.90 × 0.50 ≈ 8.17, leaving out the lightning rider and
        // advanced set steps.
        float damage = event.getAmount();
        if (offense) {
            if (EquipmentOwnerRules.canUseOrdinaryEquipment(attacker)) {
                // Metal resonance boosts only the three melee damage types, while fire resonance
                // boosts any offensive damage.
                if (isMelee(event.getSource())
                        && EquipmentSetService.hasElementalResonance(attacker, QiElement.METAL)) {
                    float before = damage;
                    damage *= 1.10f;
                    onElementalResonanceApplied(attacker, target, QiElement.METAL, before, damage);
                }
                if (EquipmentSetService.hasElementalResonance(attacker, QiElement.FIRE)) {
                    float before = damage;
                    damage *= 1.10f;
                    onElementalResonanceApplied(attacker, target, QiElement.FIRE, before, damage);
                }
                var fourSymbols = fourSymbolsStats(attacker);
                // criticalAlreadyArbitrated skips this roll for the attacker's own direct hits of
                // three types. Damage from its summons, or of other types, is rolled here with no
                // inner chance.
                if (!criticalAlreadyArbitrated(event.getSource(), attacker)
                        && rollsCritical(attacker, 0)) {
                    damage *= criticalDamageMultiplier(attacker);
                    // The Four Symbols visual appears only when that set adds crit chance; a crit
                    // that comes from refinement alone shows nothing.
                    if (fourSymbols.criticalChancePercent() > 0) {
                        showSetProc(attacker, target, EquipmentSet.FOUR_SYMBOLS,
                            EquipmentProcVisualPacket.VisualStyle.FOUR_SYMBOLS);
                    }
                }
            }
            // Runs for every permitted offensive hit, even when the attacker cannot use ordinary
            // equipment.
            damage = LightningRiderDamageHelper.applyAdvancedOutgoing(
                event, attacker, target, event.getSource(), damage);
        }
        // No incoming reduction applies to sources that JiangshiDrainDamage reports as bypassing.
        // The earth and bastion cuts also need an interceptable source.
        if (EquipmentOwnerRules.canUseOrdinaryEquipment(target)
                && !JiangshiDrainDamage.bypasses(event.getSource())) {
            if (EquipmentSetService.hasElementalResonance(target, QiElement.EARTH)
                    && isInterceptable(event.getSource())) {
                float before = damage;
                damage *= 0.90f;
                onElementalResonanceApplied(target, attacker, QiElement.EARTH, before, damage);
            }
            if (isBastionActive(target, sharedGameTime(target))
                && isInterceptable(event.getSource())) {
                float before = damage;
                damage *= 0.50f;
                showBastionHit(target, event.getSource(), before, damage);
            }
            damage = AdvancedArmorSetEffectService.modifyIncomingDamage(
                target, event.getSource(), damage);
        }
        // The clamp keeps a negative result from a helper step from being passed on as a negative
        // amount.
        event.setAmount(Math.max(0f, damage));
    }

    /** Hook called when an elemental resonance changes damage; currently has no effect. */
    public static boolean onElementalResonanceApplied(LivingEntity equipped,
                                                      LivingEntity affected,
                                                      QiElement element,
                                                      double before,
                                                      double after) {
        return false;
    }

    /**
     * Returns the game time at which the set's proc cooldown ends, or 0 when no cooldown is
     * tracked here. Origin Returning reads its ward deadline from the durable tag, and Four
     * Symbols, Lingyun and Moyuan ask EquipmentProcCooldowns about their first set source item.
     */
    public static long procCooldownReadyAt(LivingEntity owner, EquipmentSet set) {
        if (owner == null || set == null) return 0L;
        if (set == EquipmentSet.ORIGIN_RETURNING) {
            return durableData(owner).m_128454_(ORIGIN_WARD_UNTIL);
        }
        if (set != EquipmentSet.FOUR_SYMBOLS && set != EquipmentSet.LINGYUN
                && set != EquipmentSet.MOYUAN) return 0L;
        return EquipmentProcCooldowns.setLethalSaveReadyAt(owner,
            EquipmentSetService.firstSetSource(owner, set));
    }

    /**
     * Builds one packet per set from SetProcCooldownRules.cooldownSets(), in that order, and
     * returns an immutable copy. A null owner gives an empty list.
     */
    public static List<SetProcCooldownSyncPacket> procCooldownPayload(LivingEntity owner) {
        if (owner == null) return List.of();
        List<SetProcCooldownSyncPacket> packets = new ArrayList<>(
            SetProcCooldownRules.cooldownSets().size());
        for (EquipmentSet set : SetProcCooldownRules.cooldownSets()) {
            packets.add(new SetProcCooldownSyncPacket(
                set, procCooldownReadyAt(owner, set)));
        }
        return List.copyOf(packets);
    }

    /**
     * Only server players receive packets. Other entities trigger neither a send nor a capture,
     * and packets are recorded before they are sent.
     */
    public static void publishProcCooldowns(LivingEntity owner) {
        if (!(owner instanceof ServerPlayer player)) return;
        List<SetProcCooldownSyncPacket> packets = procCooldownPayload(owner);
        List<SetProcCooldownSyncPacket> capture = PUBLISH_CAPTURE;
        if (capture != null) capture.addAll(packets);
        for (SetProcCooldownSyncPacket packet : packets) {
            SetProcCooldownSyncPacket.sendTo(
                player, packet.set(), packet.readyAtGameTime());
        }
    }

    /**
     * Starting a capture replaces the list, dropping anything recorded by an earlier capture that
     * was never ended.
     */
    public static void beginProcCooldownCaptureForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Proc cooldown publish capture is GameTest-only");
        }
        PUBLISH_CAPTURE = new ArrayList<>();
    }

    /**
     * Returns the recorded packets as an immutable copy and switches capture off. The result is
     * empty when no capture was running.
     */
    public static List<SetProcCooldownSyncPacket>
            endProcCooldownCaptureForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Proc cooldown publish capture is GameTest-only");
        }
        List<SetProcCooldownSyncPacket> captured = PUBLISH_CAPTURE == null
            ? List.of() : List.copyOf(PUBLISH_CAPTURE);
        PUBLISH_CAPTURE = null;
        return captured;
    }

    /**
     * The chance is a percent: inner clamped to 0..100, plus Four Symbols and refinement crit. For
     * example inner 0, 15 and 5 give 20, so a roll of 0.19 (19) crits and 0.21 (21) misses. A
     * total above 100 always crits, and 0 or less never does.
     */
    public static boolean rollsCritical(LivingEntity attacker, int inner) {
        double chance = Math.max(0, Math.min(100, inner))
            + fourSymbolsStats(attacker).criticalChancePercent()
            + RefinementStats.total(attacker, RefinementBonus.CRITICAL);
        return chance > 0 && attacker.m_217043_().m_188500_() * 100.0 < Math.min(100, chance);
    }

    /**
     * Without Four Symbols crit chance the multiplier is a flat 1.5. With it, the set's crit
     * damage percent is used directly, so 175 gives ×1.75.
     */
    public static float criticalDamageMultiplier(LivingEntity attacker) {
        var stats = fourSymbolsStats(attacker);
        return stats.criticalChancePercent() <= 0
            ? 1.5f : (float) (stats.criticalDamagePercent() / 100.0);
    }

    public static boolean trySetLethalSave(LivingEntity target, DamageSource source) {
        return trySetLethalSave(target, source, false);
    }

    public static boolean trySetLethalSaveFromDeath(
            LivingEntity target, DamageSource source) {
        return trySetLethalSave(target, source, true);
    }

    /**
     * The plain entry requires canUseOrdinaryEquipment. The death-boundary entry instead needs a
     * non-null target in a server level that is not a soul-realm entity, and both require an
     * interceptable source.
     */
    private static boolean trySetLethalSave(
            LivingEntity target, DamageSource source, boolean deathBoundary) {
        if ((deathBoundary
                ? (target == null || !(target.m_9236_() instanceof ServerLevel)
                        || SoulStateHandler.isSoulRealmEntity(target))
                : !EquipmentOwnerRules.canUseOrdinaryEquipment(target))
                || !isInterceptable(source)) return false;
        // A full Moyuan set takes precedence over the other set saves; its cooldown is keyed to the helmet.
        if (MoyuanArmorRules.fullSetTier(target) != null) {
            ItemStack moyuan = target.m_6844_(EquipmentSlot.HEAD);
            // The Moyuan cooldown is keyed to the helmet stack. When it is not ready the call
            // fails and the other sets are not tried.
            if (!EquipmentProcCooldowns.isSetLethalSaveReady(target, moyuan)) return false;
            EquipmentProcCooldowns.commitSetLethalSave(target, moyuan, LETHAL_COOLDOWN_TICKS);
            // The restored amount is a percent of the maximum with a floor of 1: for example 40 ×
            // 25 / 100 = 10.
            int percent = MoyuanArmorRules.wieldsDuanchen(target) ? MoyuanArmorRules.DUANCHEN_SAVE_HEALTH_PERCENT : MoyuanArmorRules.SAVE_HEALTH_PERCENT;
            target.m_21153_(Math.max(1f, target.m_21233_() * percent / 100f));
            // Only raises the field to 10 and never shortens a longer value already there; every
            // save in this file does the same.
            target.f_19802_ = Math.max(target.f_19802_, 10);
            ServerLevel death = (ServerLevel) target.m_9236_();
            death.m_8767_(ParticleTypes.f_123789_, target.m_20185_(),
                target.m_20186_() + 0.8, target.m_20189_(), 32, 0.5, 0.6, 0.5, 0.05);
            death.m_5594_(null, target.m_20183_(), SoundEvents.f_12513_,
                SoundSource.PLAYERS, 0.75f, 0.80f);
            // Runs after the commit so clients receive the new deadline.
            publishProcCooldowns(target);
            syncOwner(target);
            return true;
        }

        // Four Symbols needs at least 3 pieces. Below that, control passes to Linghu, which in
        // turn falls back to Lingyun.
        EquipmentSetService.SetLoadout pieces = EquipmentSetService.setLoadout(target, EquipmentSet.FOUR_SYMBOLS);
        if (pieces.pieceCount() < FOUR_SYMBOLS_LETHAL_PIECES) {
            return tryLinghuPhantomSave(target, source);
        }
        EquipmentSet lethalSet = EquipmentSet.FOUR_SYMBOLS;
        var stats = ArmorSetBonusScaling.fourSymbols(pieces);
        int guard = stats.guardTicks();
        // The cooldown is stored against the first set source item. With no such item, or while it
        // is cooling down, the save fails without trying Linghu or Lingyun.
        ItemStack storage = EquipmentSetService.firstSetSource(target, lethalSet);
        if (storage.m_41619_()
                || !EquipmentProcCooldowns.isSetLethalSaveReady(target, storage)) {
            return false;
        }
        long now = sharedGameTime(target);
        CompoundTag persistent = durableData(target);
        // For example now 1000 and 100 guard ticks store 1100. hasFullGuard then absorbs
        // interceptable hits through tick 1099.
        persistent.m_128356_(FULL_GUARD_UNTIL, safeAdd(now, guard));
        persistent.m_128359_(FULL_GUARD_SET, lethalSet.id());
        // Keeps a one-count copy of the source item, so showActiveGuardBlock can send that item
        // even after the armour is no longer worn.
        persistent.m_128365_(FULL_GUARD_SOURCE,
            storage.m_255036_(1).m_41739_(new CompoundTag()));
        // Required for players, whose durable data is a sub-tag that has to be written back.
        saveDurableData(target, persistent);
        EquipmentProcCooldowns.commitSetLethalSave(target, storage,
            stats.lethalCooldownTicks());
        publishProcCooldowns(target);
        target.m_21153_(1f);
        target.f_19802_ = Math.max(target.f_19802_, 10);
        EquipmentProcVisualPacket.send(target, source != null
                && source.m_7639_() instanceof LivingEntity living ? living : null,
            storage, EquipmentProcVisualPacket.VisualStyle.FOUR_SYMBOLS, 36);
        if (target.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123767_, target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                48, 0.55, 0.7, 0.55, 0.1);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_12513_,
                SoundSource.PLAYERS, 0.95f, 0.75f);
        }
        syncOwner(target);
        return true;
    }

    /**
     * Last link of the chain, called only from tryLinghuPhantomSave when Linghu has too few
     * pieces. It needs all four Lingyun pieces plus a natal sword, and commits the fixed
     * LETHAL_COOLDOWN_TICKS.
     */
    private static boolean tryLingyunSave(LivingEntity target, DamageSource source) {
        if (!EquipmentSetService.hasSet(target, EquipmentSet.LINGYUN, 4)
                || !LingyunSetEffects.hasNatalSword(target)) return false;
        ItemStack storage = EquipmentSetService.firstSetSource(target, EquipmentSet.LINGYUN);
        if (storage.m_41619_() || !EquipmentProcCooldowns.isSetLethalSaveReady(target, storage)) return false;
        EquipmentProcCooldowns.commitSetLethalSave(target, storage, LETHAL_COOLDOWN_TICKS);
        publishProcCooldowns(target);
        target.m_21153_(1f);
        target.f_19802_ = Math.max(target.f_19802_, 10);
        if (target.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123796_, target.m_20185_(),
                target.m_20186_() + 1.0, target.m_20189_(), 32, 0.5, 0.5, 0.5, 0.04);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_12513_,
                SoundSource.PLAYERS, 0.7f, 1.3f);
        }
        syncOwner(target);
        return true;
    }

    private static boolean tryLinghuPhantomSave(
            LivingEntity target, DamageSource source) {
        EquipmentSetService.SetLoadout pieces =
            EquipmentSetService.setLoadout(target, EquipmentSet.LINGHU);
        // Linghu needs all 4 pieces; with fewer, the Lingyun save is tried instead.
        if (pieces.pieceCount() < LINGHU_PHANTOM_PIECES) {
            return tryLingyunSave(target, source);
        }
        var stats =
            ArmorSetBonusScaling.linghu(pieces);
        int invisible = stats.phantomTicks();
        // A loadout that scales to zero phantom ticks fails here without falling back to Lingyun.
        if (invisible <= 0) return false;
        ItemStack storage = EquipmentSetService.firstSetSource(target, EquipmentSet.LINGHU);
        if (storage.m_41619_() || !EquipmentProcCooldowns.isSetLethalSaveReady(target, storage)) return false;
        // Demon-blooded wearers get a separate phantom cooldown from everyone else.
        boolean bloodline = AdvancedArmorSetEffectService.demonBlooded(target);
        EquipmentProcCooldowns.commitSetLethalSave(target, storage,
            bloodline ? stats.phantomCooldownTicksDemon() : stats.phantomCooldownTicksOther());
        publishProcCooldowns(target);
        target.m_21153_(Math.max(1f, target.m_21223_()));
        target.f_19802_ = Math.max(target.f_19802_, 10);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19596_, invisible, 1, false, false, true));
        if (target.m_9236_() instanceof ServerLevel level) {
            // Hunter concealment lasts the same number of ticks as the effect applied just above.
            AdvancedArmorSetEffectService.concealFromHunters(level, target, invisible);
            level.m_8767_(ParticleTypes.f_123744_, target.m_20185_(), target.m_20186_()
                + target.m_20206_() * 0.5, target.m_20189_(), 40, 0.5, 0.6, 0.5, 0.05);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_11949_,
                SoundSource.PLAYERS, 0.9f, 1.2f);
        }
        EquipmentProcVisualPacket.send(target, source != null
                && source.m_7639_() instanceof LivingEntity living ? living : null,
            storage, EquipmentProcVisualPacket.VisualStyle.SPIRIT, 30);
        syncOwner(target);
        return true;
    }

    /**
     * The caller supplies the stats. Unlike the lethal saves, this changes no health and only
     * conceals the target and starts the Tianji cooldown on its first set source item.
     */
    public static boolean tryTianjiShadow(
            LivingEntity target, DamageSource source,
            ArmorSetBonusScaling.TianjiStats stats) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(target) || stats == null
                || stats.shadowInvisibleTicks() <= 0
                || !isInterceptable(source)) return false;
        ItemStack storage = EquipmentSetService.firstSetSource(target, EquipmentSet.TIANJI);
        if (storage.m_41619_() || !EquipmentProcCooldowns.isSetLethalSaveReady(target, storage)) return false;
        EquipmentProcCooldowns.commitSetLethalSave(target, storage, stats.shadowCooldownTicks());
        publishProcCooldowns(target);
        if (target.m_9236_() instanceof ServerLevel level) {
            AdvancedArmorSetEffectService.concealFromHunters(
                level, target, stats.shadowInvisibleTicks());
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 0.6f, 1.4f);
        }
        EquipmentProcVisualPacket.send(target, source != null
                && source.m_7639_() instanceof LivingEntity living ? living : null,
            storage, EquipmentProcVisualPacket.VisualStyle.GUARD, 24);
        syncOwner(target);
        return true;
    }

    public static void activateBastion(LivingEntity target, ItemStack source) {
        // The item must be present and non-empty. Any later call restarts the 80-tick window from
        // now instead of adding to the time left.
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(target) || source == null
                || source.m_41619_()) return;
        CompoundTag persistent = durableData(target);
        persistent.m_128356_(BASTION_UNTIL, safeAdd(sharedGameTime(target), BASTION_GUARD_TICKS));
        saveDurableData(target, persistent);
    }

    public static void afterAdmittedDamage(LivingDamageEvent event) {
        // The thread-local flag and the secondary damage type each stop a Four Symbols secondary
        // hit from triggering another one.
        if (event == null || event.isCanceled() || event.getAmount() <= 0.0f
                || FOUR_SYMBOLS_SECONDARY_GUARD.get()
                || event.getSource().m_276093_(TreasureDamageSourceHelper.FOUR_SYMBOLS_SECONDARY)
                || !(event.getEntity().m_9236_() instanceof ServerLevel serverLevel)) return;
        LivingEntity target = event.getEntity();
        LivingEntity attacker = rulingActor(event.getSource(), serverLevel);
        if (attacker != null && attacker != target
            && offensiveEffectAllowed(serverLevel, attacker, target)) {
            // The loss reported onward is capped at the target's current value: 8 damage against 5
            // counts as 5.
            float healthLoss = Math.min(event.getAmount(), Math.max(0, target.m_21223_()));
            AdvancedArmorSetEffectService.afterAdmittedDamage(
                serverLevel, attacker, target, event.getSource(), healthLoss);
        }
        if (attacker != null && attacker != target
            && offensiveEffectAllowed(serverLevel, attacker, target)
            && EquipmentOwnerRules.canUseOrdinaryEquipment(attacker)
            && EquipmentSetService.hasSet(attacker, EquipmentSet.FOUR_SYMBOLS, 4)) {
            EquipmentSetService.SetLoadout pieces = EquipmentSetService.setLoadout(
                attacker, EquipmentSet.FOUR_SYMBOLS);
            var stats = ArmorSetBonusScaling.fourSymbols(pieces);
            // Stats and damage are fixed from the loadout at hit time; the deferred task only
            // rechecks that the set is still worn.
            float damage = ArmorSetBonusScaling
                .fourSymbolsSecondaryDamage(attacker, pieces.lowestTier());
            // Only the UUIDs are captured. The task looks both entities up again, so an entity
            // that has gone, died or changed level is simply skipped.
            UUID attackerId = attacker.m_20148_();
            UUID targetId = target.m_20148_();
            DeferredServerTickQueue.schedule(() ->
                applyDeferredFourSymbolsSecondary(
                    serverLevel, attackerId, targetId, stats, damage));
        }
    }

    /** Runs from the deferred tick queue, after the initiating hit has resolved. */
    private static void applyDeferredFourSymbolsSecondary(
            ServerLevel level, UUID attackerId, UUID targetId,
            ArmorSetBonusScaling.FourSymbolsStats stats,
            float damage) {
        Entity attackerEntity = level.m_8791_(attackerId);
        Entity targetEntity = level.m_8791_(targetId);
        // Every condition from scheduling time is checked again, since equipment, life, level and
        // allegiance can all change before the queue runs.
        if (!(attackerEntity instanceof LivingEntity attacker) || !attacker.m_6084_()
                || !(targetEntity instanceof LivingEntity target) || !target.m_6084_()
                || attacker == target || attacker.m_9236_() != level || target.m_9236_() != level
                || !EquipmentOwnerRules.canUseOrdinaryEquipment(attacker)
                || !EquipmentSetService.hasSet(attacker, EquipmentSet.FOUR_SYMBOLS, 4)
                || !offensiveEffectAllowed(level, attacker, target)) return;
        // Set before the hit and cleared in finally, so an exception cannot leave this thread
        // unable to trigger later secondaries.
        FOUR_SYMBOLS_SECONDARY_GUARD.set(true);
        boolean dealt;
        // While this is open, the Peach sword storm rider is suppressed for the secondary hit;
        // try-with-resources closes it even if the hit throws.
        try (PeachSwordStormImbueHandler.Suppression ignored =
                 PeachSwordStormImbueHandler.suppressRider()) {
            dealt = target.m_6469_(
                TreasureDamageSourceHelper.fourSymbolsSecondary(level, attacker), damage);
        } finally {
            FOUR_SYMBOLS_SECONDARY_GUARD.set(false);
        }
        // Knockback and afflictions apply only when the hit was accepted.
        if (!dealt) return;
        Vec3 knockback = target.m_20182_().m_82546_(attacker.m_20182_());
        knockback = new Vec3(knockback.f_82479_, 0.0, knockback.f_82481_);
        // A near-zero horizontal gap has no usable direction, so no push is applied;
        // forced-movement immunity also blocks it.
        if (knockback.m_82556_() > 1.0e-6
                && !DharmaBodyControlImmunityHandler.isImmune(
                    target, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, attacker)) {
            // Normalised, then scaled: a gap of (3, 0, 4) with strength 0.5 becomes (0.3, 0.4),
            // applied with a fixed 0.1 upward component.
            knockback = knockback.m_82541_()
                .m_82490_(stats.knockbackStrength());
            target.m_5997_(knockback.f_82479_, 0.1, knockback.f_82481_);
            target.f_19864_ = true;
        }
        ImmortalBodyEffects.add(target, new MobEffectInstance(MobEffects.f_19597_,
            stats.slowTicks(), 0, false, true, true), attacker);
        BleedingHelper.apply(target, attacker, null, 1, stats.bleedTicks());
        // Takes the larger of the current m_20094_ value and burnTicks, so a longer existing burn
        // is kept.
        target.m_7311_(Math.max(target.m_20094_(), stats.burnTicks()));
        showSetProc(attacker, target, EquipmentSet.FOUR_SYMBOLS,
            EquipmentProcVisualPacket.VisualStyle.FOUR_SYMBOLS);
        level.m_8767_(ParticleTypes.f_123744_, target.m_20185_(),
            target.m_20186_() + target.m_20206_() * 0.55, target.m_20189_(),
            8, 0.35, 0.35, 0.35, 0.03);
    }

    public static void tickSecond(LivingEntity target) {
        if (!(target.m_9236_() instanceof ServerLevel)) return;
        if (!target.m_6084_()) return;
        // The bonus is synced even for entities that cannot use ordinary equipment, then as 0, so
        // a bonus left from earlier is cleared.
        int lifeBonus = EquipmentOwnerRules.canUseOrdinaryEquipment(target)
            ? EquipmentSetService.zhenyuanBonus(target) : 0;
        syncDerivedZhenyuan(target, lifeBonus);
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(target)) return;
        EquipmentSetService.SetLoadout origin = EquipmentSetService.setLoadout(
            target, EquipmentSet.ORIGIN_RETURNING);
        int pieces = origin.pieceCount();
        // Recovery starts at 2 pieces and the purge at 3, scaled by the lowest tier among the worn
        // pieces.
        if (pieces >= ORIGIN_RECOVERY_PIECES) {
            var stats = ArmorSetBonusScaling.origin(
                origin.lowestTier(), pieces);
            // Heals a percent of the maximum each second, for example 40 at 2.5% gives 1.
            target.m_5634_(Math.max(0.0f, target.m_21233_())
                * (float) (stats.recoveryPercent() / 100.0));
            // Qi recovery rounds up with a floor of 1: maximum 250 at 2% gives 5, and maximum 10
            // at 2% gives ceil(0.2) = 1.
            long qiRecovery = Math.max(1L, (long) Math.ceil(
                EquipmentQiRestorationHelper.maxQi(target)
                    * stats.recoveryPercent() / 100.0));
            EquipmentQiRestorationHelper.restore(target, qiRecovery);
            if (pieces >= ORIGIN_PURGE_PIECES) {
                purgeOriginAfflictions(target);
            }
        }
        // Advanced set upkeep runs every second whatever Origin pieces are worn.
        AdvancedArmorSetEffectService.tickSecond(
                (ServerLevel) target.m_9236_(), target);
    }

    /** Recovery for the minimum Origin loadout. */
    public static float originHealthRecoveryAmount(float maxHealth) {
        return originHealthRecoveryAmount(
            maxHealth, ORIGIN_RECOVERY_PIECES);
    }

    public static float originHealthRecoveryAmount(
            float maxHealth, int pieces) {
        // A negative maximum is treated as 0, so the result is never negative.
        return Math.max(0f, maxHealth) * originRecoveryRatio(pieces);
    }

    /**
     * Always scales at ItemTier.MID, so the ratio depends only on the piece count and not on the
     * tiers worn.
     */
    public static float originRecoveryRatio(int pieces) {
        return (float) (ArmorSetBonusScaling.origin(
            ItemTier.MID, pieces).recoveryPercent() / 100.0);
    }

    /**
     * Removes two specific effects and reports whether either was removed; the callers shown
     * ignore that result.
     */
    private static boolean purgeOriginAfflictions(
            LivingEntity target) {
        boolean cleansed = false;
        if (target.m_21023_(MobEffects.f_19614_)) {
            cleansed |= target.m_21195_(MobEffects.f_19614_);
        }
        if (target.m_21023_(MobEffects.f_19615_)) {
            cleansed |= target.m_21195_(MobEffects.f_19615_);
        }
        return cleansed;
    }

    /**
     * Four-piece Origin death ward. The durable cooldown is stored before health, effects or Qi
     * are changed.
     */
    public static boolean tryOriginDeathWard(
            LivingEntity target, DamageSource source) {
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)
                || SoulStateHandler.isSoulRealmEntity(target)
                || !isInterceptable(source)) return false;
        EquipmentSetService.SetLoadout pieces =
            EquipmentSetService.setLoadout(target, EquipmentSet.ORIGIN_RETURNING);
        // Only a full four-piece Origin loadout can fire the ward.
        if (pieces.pieceCount() < ORIGIN_WARD_PIECES) return false;
        var stats = ArmorSetBonusScaling.origin(pieces);
        long now = sharedGameTime(target);
        // Without a clock, neither a deadline nor a cooldown could be stored, so the ward does not
        // fire.
        if (now == Long.MIN_VALUE) return false;
        CompoundTag durable = durableData(target);
        // Ready once the stored deadline is at or before now; a later deadline blocks the ward.
        if (durable.m_128454_(ORIGIN_WARD_UNTIL) > now) return false;
        durable.m_128356_(ORIGIN_WARD_UNTIL, safeAdd(now, stats.wardCooldownTicks()));
        saveDurableData(target, durable);
        publishProcCooldowns(target);
        float healthFraction = (float) (stats.wardRestorePercent() / 100.0);
        // The restored amount is the ward percent of the maximum with a floor of 1: maximum 40 at
        // 30% gives 12.
        target.m_21153_(Math.max(
            1.0f, target.m_21233_() * healthFraction));
        // Raised to at least 20 here, against 10 in the set saves.
        target.f_19802_ = Math.max(target.f_19802_, 20);
        target.m_20095_();
        purgeOriginAfflictions(target);
        long maxQi = EquipmentQiRestorationHelper.maxQi(target);
        // Qi is restored only when the maximum is positive, so holders with no Qi pool are
        // skipped.
        if (maxQi > 0L) {
            EquipmentQiRestorationHelper.restoreExact(target,
                ArmorSetBonusScaling.originWardQiRestoreAmount(maxQi));
        }
        showOriginWard(level, target, source);
        syncOwner(target);
        return true;
    }

    private static void showOriginWard(
            ServerLevel level, LivingEntity target,
            DamageSource source) {
        // Only players receive the localized message; the sound and particles play for any holder.
        if (target instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.set.origin_returning.deathward"),
                true);
        }
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12513_,
            SoundSource.PLAYERS, 1.0f, 1.15f);
        double y = target.m_20186_() + target.m_20206_() * 0.5;
        level.m_8767_(ParticleTypes.f_123748_, target.m_20185_(), y,
            target.m_20189_(), 64, 0.75, 0.9, 0.75, 0.12);
        level.m_8767_(ParticleTypes.f_123767_, target.m_20185_(), y,
            target.m_20189_(), 40, 0.6, 0.8, 0.6, 0.16);
        // Unpacks a 0xRRGGBB colour into 0..1 channels: 0x40C0FF gives 0.25, 0.75 and 1.0.
        int colour = EquipmentProcVisualPacket.VisualStyle.ORIGIN_RETURNING.color();
        DustParticleOptions ring = new DustParticleOptions(new Vector3f(
            ((colour >> 16) & 0xff) / 255.0f, ((colour >> 8) & 0xff) / 255.0f,
            (colour & 0xff) / 255.0f), 1.4f);
        // 24 dust points at 15-degree steps on a circle of radius 1.6 blocks, just above foot
        // height.
        for (int i = 0; i < 24; i++) {
            double angle = Math.PI * 2.0 * i / 24.0;
            level.m_8767_(ring, target.m_20185_() + Math.cos(angle) * 1.6,
                target.m_20186_() + 0.15, target.m_20189_() + Math.sin(angle) * 1.6,
                1, 0.0, 0.35, 0.0, 0.0);
        }
        // The proc packet is sent only when a set item can be found to show.
        ItemStack stored = EquipmentSetService.firstSetSource(target, EquipmentSet.ORIGIN_RETURNING);
        if (!stored.m_41619_()) {
            EquipmentProcVisualPacket.send(target, source != null
                    && source.m_7639_() instanceof LivingEntity living ? living : null,
                stored, EquipmentProcVisualPacket.VisualStyle.ORIGIN_RETURNING, 40);
        }
    }

    /** Resolve both actors to their ruling master so summon allegiance is inherited immediately. */
    public static boolean isFormationAlly(
            ServerLevel level, LivingEntity formationHolder,
            LivingEntity candidate) {
        // Any null argument, or an actor without a ruling master, counts as not allied.
        if (level == null || formationHolder == null || candidate == null) return false;
        LivingEntity ownerMaster =
            SummonOwnerRules.rulingActor(formationHolder, level);
        LivingEntity targetMaster =
            SummonOwnerRules.rulingActor(candidate, level);
        if (ownerMaster == null || targetMaster == null) return false;
        // A shared ruling master UUID, such as a summon and its owner, makes the two allies
        // outright.
        if (ownerMaster.m_20148_().equals(targetMaster.m_20148_())) return true;
        // Otherwise they need the same faction, and the sect rules must forbid offensive effects
        // between the two masters.
        return SummonOwnerRules.sameFaction(level, ownerMaster, targetMaster)
            && !SectCombatHandler.canTargetOffensiveEffect(ownerMaster, targetMaster);
    }

    /** Reports whether any retired visual throttle keys remain on the entity. */
    public static boolean hasRetiredVisualThrottleState(LivingEntity target) {
        if (target == null) return false;
        // Checks the direct persistent tag, not the player sub-tag used by durableData.
        CompoundTag direct = target.getPersistentData();
        for (String key : RETIRED_VISUAL_THROTTLE_KEYS) {
            if (direct.m_128441_(key)) return true;
        }
        return false;
    }

    /** GameTest cleanup of all set effect state on the entity. */
    public static void clearOwnerForGameTest(LivingEntity target) {
        if (target == null) return;
        // The combat key and retired keys live on the direct tag; every other key is removed from
        // the durable tag and written back.
        CompoundTag direct = target.getPersistentData();
        direct.m_128473_(COMBAT_UNTIL);
        for (String key : RETIRED_VISUAL_THROTTLE_KEYS) direct.m_128473_(key);
        CompoundTag durable = durableData(target);
        durable.m_128473_(FULL_GUARD_UNTIL);
        durable.m_128473_(FULL_GUARD_SET);
        durable.m_128473_(FULL_GUARD_SOURCE);
        durable.m_128473_(BASTION_UNTIL);
        durable.m_128473_(ORIGIN_WARD_UNTIL);
        durable.m_128473_(NEXT_GUARD_VISUAL);
        durable.m_128473_(NEXT_BASTION_HIT_VISUAL);
        saveDurableData(target, durable);
        // Syncing a zero bonus clears the player bonus or removes the NPC health modifier.
        syncDerivedZhenyuan(target, 0);
        // Resets the flag only for the calling thread.
        FOUR_SYMBOLS_SECONDARY_GUARD.remove();
    }

    private static void syncDerivedZhenyuan(LivingEntity target, int bonus) {
        if (target instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            // Players sync to the client only when the setter reports that the bonus changed.
            if (data != null && data.setEquipmentZhenyuanBonus(bonus)) {
                CapabilityEvents.syncToClient(player);
            }
            return;
        }
        if (target instanceof WanderingCultivatorEntity npc) {
            npc.syncEquipmentZhenyuanBonus(bonus);
            AttributeInstance health = npc.m_21051_(Attributes.f_22276_);
            // When m_21051_ returns null, only the bonus sync above takes place.
            if (health == null) return;
            AttributeModifier existing = health.m_22111_(NPC_SET_CONSTITUTION_ID);
            int naturalConstitution = npc.bloodlineAdjustedAttrs(npc.getZhenyuanAttrs())[0];
            int effectiveConstitution = npc.getEffectiveZhenyuanAttrs()[0];
            // The modifier is the extra health from set constitution: for example a bonus of 30 at
            // effective constitution minus 20 at natural gives 10.
            double amount = RaceBonusHelper.constitutionHpBonus(npc.raceForm(), effectiveConstitution)
                - RaceBonusHelper.constitutionHpBonus(npc.raceForm(), naturalConstitution);
            // Removing the modifier also clamps the current value to the new maximum.
            if (bonus <= 0) {
                if (existing != null) {
                    health.m_22120_(NPC_SET_CONSTITUTION_ID);
                    npc.m_21153_(Math.min(npc.m_21223_(), npc.m_21233_()));
                }
            } else if (existing == null || existing.m_22218_() != amount) {
                if (existing != null) health.m_22120_(NPC_SET_CONSTITUTION_ID);
                health.m_22118_(new AttributeModifier(NPC_SET_CONSTITUTION_ID,
                    "teldavo.three_talents.constitution", amount,
                    AttributeModifier.Operation.ADDITION));
            }
        }
    }

    private static boolean offensiveEffectAllowed(
            ServerLevel level, LivingEntity attacker, LivingEntity target) {
        // Both actors are resolved to their ruling masters first, so a summon is judged by its
        // owner.
        var attackerRule = SummonOwnerRules.rulingActor(attacker, level);
        var targetRule = SummonOwnerRules.rulingActor(target, level);
        // All of the following must hold: both masters resolve and pass m_6084_, both are in this
        // level, their UUIDs differ, m_7307_ is false, m_6779_ is true, and the soul-state and
        // sect rules allow it.
        return attackerRule != null && targetRule != null && attackerRule.m_6084_()
                && targetRule.m_6084_()
                && attackerRule.m_9236_() == level && targetRule.m_9236_() == level
            && !attackerRule.m_20148_().equals(targetRule.m_20148_())
            && !attackerRule.m_7307_(targetRule)
            && attackerRule.m_6779_(targetRule)
                && (!(attackerRule instanceof ServerPlayer pvpAttacker)
                    || !(targetRule instanceof Player pvpTarget)
                    || pvpAttacker.m_7099_(pvpTarget))
                && SoulStateHandler.canOrdinaryAffect(attackerRule, targetRule)
                && SectCombatHandler.canTargetOffensiveEffect(attackerRule, targetRule);
    }

    /** Resolves the damage source's actor to its ruling owner. */
    private static LivingEntity rulingActor(DamageSource source, ServerLevel level) {
        if (source == null) return null;
        // Resolves the damage actor through soul state first, then maps it to its ruling master;
        // either step may yield null.
        var resolved = SoulStateHandler.resolveDamageActor(source);
        return SummonOwnerRules.rulingActor(resolved, level);
    }

    /** Direct hits of these types from the actor are not rolled for a critical here. */
    private static boolean criticalAlreadyArbitrated(
            DamageSource source, LivingEntity attacker) {
        return source != null && attacker != null && source.m_7639_() == attacker
            && (source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_));
    }

    private static boolean isMelee(DamageSource source) {
        return source != null && (source.m_276093_(DamageTypes.f_268464_)
            || source.m_276093_(DamageTypes.f_268566_)
            || source.m_276093_(DamageTypes.f_268511_));
    }

    private static ArmorSetBonusScaling.FourSymbolsStats fourSymbolsStats(LivingEntity target) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(target)) {
            // Non-users get the stats for an empty (null, 0) loadout instead of their worn pieces.
            return ArmorSetBonusScaling.fourSymbols(null, 0);
        }
        EquipmentSetService.SetLoadout pieces =
            EquipmentSetService.setLoadout(target, EquipmentSet.FOUR_SYMBOLS);
        return ArmorSetBonusScaling.fourSymbols(pieces);
    }

    private static boolean canDodge(LivingEntity target) {
        // The dodge is blocked when a treasure activation cannot begin, while time-stopped, or
        // when m_20159_ or m_20160_ is true.
        return TreasureAbilityService.canBeginActivation(target)
            && !TimeStasisHandler.isEntityStopped(target)
            && !target.m_20159_() && !target.m_20160_();
    }

    private static boolean isInterceptable(DamageSource source) {
        // One rule decides interceptability for the guards, the saves and the earth and bastion
        // reductions.
        return LethalSaveDamageRules.canPrevent(source);
    }

    private static boolean hasFullGuard(LivingEntity target, long now) {
        // A deadline is exclusive: the guard holds while the stored time is greater than now.
        return now != Long.MIN_VALUE && durableData(target).m_128454_(FULL_GUARD_UNTIL) > now;
    }

    private static boolean isBastionActive(LivingEntity target, long now) {
        return now != Long.MIN_VALUE && durableData(target).m_128454_(BASTION_UNTIL) > now;
    }

    private static void showBastionHit(
            LivingEntity target, DamageSource source, float before, float after) {
        // A visual is shown only when the damage was actually reduced to a non-negative amount.
        if (!(target.m_9236_() instanceof ServerLevel)
                || before <= after || after < 0.0f) return;
        long now = sharedGameTime(target);
        if (now == Long.MIN_VALUE) return;
        CompoundTag persistent = durableData(target);
        // Throttled to one visual per 8 ticks, with the next time stored before anything is sent.
        if (persistent.m_128454_(NEXT_BASTION_HIT_VISUAL) > now) return;
        persistent.m_128356_(NEXT_BASTION_HIT_VISUAL, safeAdd(now, 8L));
        saveDurableData(target, persistent);
        Vec3 center = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        LivingEntity attacker = source != null && target.m_9236_() instanceof ServerLevel damageLevel
            ? rulingActor(source, damageLevel) : null;
        // The endpoint is the attacker's centre, or else the source position, or else one unit
        // along the target's m_20154_ vector.
        Vec3 end = attacker != null
            ? attacker.m_20182_().m_82520_(0.0, attacker.m_20206_() * 0.5, 0.0)
            : source != null && source.m_7270_() != null ? source.m_7270_()
            : center.m_82549_(target.m_20154_());
        // Fall back to the facing direction when the endpoint is invalid or farther than 64 blocks.
        if (!Double.isFinite(end.f_82479_) || !Double.isFinite(end.f_82480_)
                || !Double.isFinite(end.f_82481_) || center.m_82557_(end) > 64.0 * 64.0) {
            end = center.m_82549_(target.m_20154_());
        }
        TreasureAbilityVisualPacket.send(target, attacker,
            TreasureAbility.UNBREAKABLE_SHIELD_BASTION,
            TreasureAbilityVisualPacket.Outcome.GUARD_HIT,
            center, end);
    }

    private static void showActiveGuardBlock(
            LivingEntity target, DamageSource source, long now) {
        CompoundTag persistent = durableData(target);
        // The 8-tick throttle is consumed before the set is checked, so guards from other sets
        // still advance it.
        if (persistent.m_128454_(NEXT_GUARD_VISUAL) > now) return;
        persistent.m_128356_(NEXT_GUARD_VISUAL, safeAdd(now, 8L));
        saveDurableData(target, persistent);
        EquipmentSet guardSet = EquipmentSet.byId(persistent.m_128461_(FULL_GUARD_SET));
        // Only a Four Symbols guard has a block visual.
        if (guardSet != EquipmentSet.FOUR_SYMBOLS) return;
        // 10 is the compound tag type id
        ItemStack item = persistent.m_128425_(FULL_GUARD_SOURCE, 10)
            ? ItemStack.m_41712_(persistent.m_128469_(FULL_GUARD_SOURCE)) : ItemStack.f_41583_;
        if (item.m_41619_()) {
            item = EquipmentSetService.firstSetSource(target, guardSet);
        }
        if (item.m_41619_()) return;
        EquipmentProcVisualPacket.send(target,
            source != null && source.m_7639_() instanceof LivingEntity actor ? actor : null,
            item, EquipmentProcVisualPacket.VisualStyle.FOUR_SYMBOLS, 20);
    }

    /**
     * Generic set procs all use a visual duration of 28.
     */
    private static void showSetProc(
            LivingEntity wearer, LivingEntity hunter,
            EquipmentSet set, EquipmentProcVisualPacket.VisualStyle style) {
        ItemStack item = EquipmentSetService.firstSetSource(wearer, set);
        EquipmentProcVisualPacket.send(wearer, hunter, item, style, 28);
    }

    private static void discardProjectile(DamageSource source) {
        // Removes the direct projectile so a blocked or dodged shot does not carry on.
        if (source != null && source.m_7640_() instanceof Projectile projectile) {
            projectile.m_146870_();
        }
    }

    private static CompoundTag durableData(LivingEntity target) {
        // Players keep this state in a "PlayerPersisted" sub-tag, while other entities use the
        // persistent tag itself.
        return target instanceof Player
            ? target.getPersistentData().m_128469_("PlayerPersisted")
            : target.getPersistentData();
    }

    private static void saveDurableData(
            LivingEntity target, CompoundTag data) {
        // For players the sub-tag is put back under its key, so edits reach the persistent data
        // even when the read returned a new tag. Others need nothing, because their tag is already
        // the persistent data.
        if (target instanceof Player) target.getPersistentData().m_128365_(
            "PlayerPersisted", data);
    }

    private static long sharedGameTime(LivingEntity target) {
        // Returns Long.MIN_VALUE when m_20194_ is null. Otherwise time is always read from the
        // same m_129783_ level, so deadlines written in one level compare correctly in another.
        return target == null || target.m_20194_() == null ? Long.MIN_VALUE
            : target.m_20194_().m_129783_().m_46467_();
    }

    private static long safeAdd(long now, long amount) {
        // Long.MIN_VALUE passes through unchanged. Otherwise the sum saturates: 1000 + 6000 gives
        // 7000, and Long.MAX_VALUE - 10 + 6000 gives Long.MAX_VALUE instead of wrapping negative.
        if (now == Long.MIN_VALUE) return now;
        return amount > 0 && now > Long.MAX_VALUE - amount
            ? Long.MAX_VALUE : now + amount;
    }

    private static void syncOwner(LivingEntity target) {
        // Players get a capability sync plus m_38946_ on f_36095_; wandering cultivators sync
        // their combat Qi; any other entity gets no sync.
        if (target instanceof ServerPlayer player) {
            CapabilityEvents.syncToClient(player);
            player.f_36095_.m_38946_();
        } else if (target instanceof WanderingCultivatorEntity npc) {
            npc.syncCombatQiNow();
        }
    }
}
