/*
 * Applies equipment-set combat effects on the server at each damage stage: the attack stage (full
 * guard block and Peerless dodge), the hurt stage (damage multipliers, guard and bastion), the
 * after-damage stage (Four Symbols follow-up hit) and the death-prevention hooks (Four Symbols
 * lethal save and Origin Returning death ward). Each timed state is stored as an absolute
 * game-time deadline in entity NBT, read from the overworld clock so that deadlines compare across
 * dimensions. A hook writes a deadline, and a later hook reads it in a strict greater-than test.
 * Cooldown changes are pushed to players through publishProcCooldowns, which GameTests can capture
 * between the begin and end capture calls. A second-by-second tick drives set regeneration and
 * keeps the derived zhenyuan bonus in step with the owner's gear.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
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

/** Server-only runtime rules for the gear-derived equipment-set combat effects. */
public final class EquipmentSetEffectService {

    /**
     * Lethal-save cooldown in ticks; at twenty ticks per second, 6000 ticks is five minutes.
     */
    public static final int LETHAL_COOLDOWN_TICKS = 6000;

    /**
     * Four Symbols guard length in ticks; 100 ticks is five seconds.
     */
    public static final int FOUR_SYMBOLS_GUARD_TICKS = 100;

    /**
     * Duration activateBastion adds to the current game time to get the bastion deadline.
     */
    public static final int BASTION_GUARD_TICKS = 80;

    /**
     * Minimum Four Symbols piece count for trySetLethalSave to act.
     */
    public static final int FOUR_SYMBOLS_LETHAL_PIECES = 3;

    /**
     * Minimum Origin Returning piece count for per-second health and qi recovery, and the default
     * piece count for originHealthRecoveryAmount.
     */
    public static final int ORIGIN_RECOVERY_PIECES = 2;

    /**
     * With at least this many Origin Returning pieces, tickSecond also strips poison and wither.
     */
    public static final int ORIGIN_PURGE_PIECES = 3;

    /**
     * Minimum Origin Returning piece count for tryOriginDeathWard.
     */
    public static final int ORIGIN_WARD_PIECES = 4;

    /**
     * Ward cooldown in ticks; 1200 ticks is one minute.
     */
    public static final int ORIGIN_WARD_COOLDOWN_TICKS = 1200;

    /**
     * Fraction of maximum health and qi restored by the ward, written as a constant.
     */
    public static final float ORIGIN_WARD_RESTORE_FRACTION = 0.30F;

    /** Modifier id for the NPC constitution bonus. */
    private static final UUID NPC_SET_CONSTITUTION_ID = UUID.fromString("70da0d8d-1d8a-44a2-9fc9-83390b6828b1");

    /**
     * Durable-data key holding the game time until which the full guard blocks interceptable
     * damage. A missing key reads as 0, so the guard is inactive.
     */
    private static final String FULL_GUARD_UNTIL = "TeldavoSetFullGuardUntil";

    /**
     * Set id of the guard's origin; showActiveGuardBlock draws visuals only when this resolves to
     * FOUR_SYMBOLS.
     */
    private static final String FULL_GUARD_SET = "TeldavoSetFullGuardSet";

    /**
     * Saved copy of a single item of the set piece that triggered the guard, used by the block
     * visual even if the gear has since changed.
     */
    private static final String FULL_GUARD_SOURCE = "TeldavoSetFullGuardSource";

    /**
     * Game time until which applyHurtModifiers halves interceptable incoming damage.
     */
    private static final String BASTION_UNTIL = "TeldavoUnbreakableBastionUntil";

    /**
     * Game time at which the Origin ward becomes ready again; procCooldownReadyAt also reports it
     * to clients.
     */
    private static final String ORIGIN_WARD_UNTIL = "TeldavoOriginWardUntil";

    /**
     * Read from the direct persistent tag, not the durable sub-tag; in this class only
     * clearOwnerForGameTest touches it.
     */
    private static final String COMBAT_UNTIL = "TeldavoThreeTalentsCombatUntil";

    /**
     * Throttle deadline for the full-guard block visual, pushed 8 ticks ahead on each display.
     */
    private static final String NEXT_GUARD_VISUAL = "TeldavoSetNextGuardVisual";

    /**
     * Throttle deadline for the bastion hit visual, also spaced 8 ticks apart.
     */
    private static final String NEXT_BASTION_HIT_VISUAL = "TeldavoBastionNextHitVisual";

    /**
     * Keys that hasRetiredVisualThrottleState looks for and clearOwnerForGameTest removes, both on
     * the direct persistent tag.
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
     * True only while the deferred Four Symbols secondary hit runs on this thread, so
     * afterAdmittedDamage ignores damage that hit raises and cannot schedule another secondary
     * from it.
     */
    private static final ThreadLocal<Boolean> FOUR_SYMBOLS_SECONDARY_GUARD = ThreadLocal.withInitial(() -> false);

    /**
     * Null unless a GameTest capture is open; while non-null, publishProcCooldowns appends every
     * packet it sends.
     */
    private static List<SetProcCooldownSyncPacket> PUBLISH_CAPTURE;

    private EquipmentSetEffectService() {
    }

    /** Handles an active full guard and the Peerless dodge before damage is applied. */
    public static boolean tryPreAttackDefense(LivingAttackEvent event) {
        // Returns true only when the attack was cancelled here. Client-side events, non-positive
        // amounts and events another handler has cancelled pass through.
        if (event == null || event.isCanceled() || event.getAmount() <= 0.0F
                || !(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        LivingEntity target = event.getEntity();
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(target) || !isInterceptable(event.getSource())) {
            return false;
        }
        // A value of Long.MIN_VALUE means no server is reachable; hasFullGuard then reports no
        // guard.
        long now = sharedGameTime(target);

        // An active full guard blocks the attack outright.
        if (hasFullGuard(target, now)) {
            event.setCanceled(true);
            discardProjectile(event.getSource());
            showActiveGuardBlock(target, event.getSource(), now);
            return true;
        }
        LivingEntity attacker = rulingActor(event.getSource(), level);
        if (attacker == null || attacker == target || !offensiveEffectAllowed(level, attacker, target)) {
            return false;
        }
        // The dodge needs at least two Peerless pieces and an owner able to start a treasure move
        // (not time-stopped, riding or carrying a rider).
        if (!EquipmentSetService.hasSet(target, EquipmentSet.PEERLESS, 2) || !canDodge(target)) {
            return false;
        }

        // The percent from tier scaling becomes a 0..1 chance: for example, 15 becomes 0.15, and
        // the dodge happens when the random float in [0, 1) is below it.
        float dodgeChance = (float) (EquipmentTierScaling.peerlessDodgePercent(
                EquipmentSetService.tierEffectMultiplier(target, EquipmentSet.PEERLESS)) / 100.0);
        if (target.m_217043_().m_188501_() >= dodgeChance) {
            return false;
        }
        // The horizontal direction away from the attacker. If the target is almost straight above
        // or below the attacker, this length is near zero, so the look vector is used instead.
        Vec3 away = target.m_20182_().m_82546_(attacker.m_20182_());
        Vec3 base = new Vec3(away.f_82479_, 0.0, away.f_82481_);
        if (base.m_82556_() < 1.0e-6) {
            base = target.m_20154_();
        }
        // Rotates the horizontal vector a quarter turn: away (1, 0, 0) gives left (0, 0, 1). A
        // coin flip picks left or right as the first side to try.
        Vec3 left = new Vec3(-base.f_82481_, 0.0, base.f_82479_);
        Vec3 first = target.m_217043_().m_188499_() ? left : left.m_82490_(-1.0);
        Vec3 destination = TreasureMovementHelper.resolveVoidStepDestination(level, target, first, 2.5D);
        // If no 2.5-block destination exists on the first side, the opposite side is tried. If
        // neither works, the attack goes through unchanged.
        if (destination == null) {
            destination = TreasureMovementHelper.resolveVoidStepDestination(level, target, first.m_82490_(-1.0), 2.5D);
        }
        if (destination == null) {
            return false;
        }
        TreasureMovementHelper.moveToResolvedDestination(target, destination);
        event.setCanceled(true);
        discardProjectile(event.getSource());

        ItemStack source = EquipmentSetService.firstSetSource(target, EquipmentSet.PEERLESS);
        EquipmentProcVisualPacket.send(target, attacker, source,
                EquipmentProcVisualPacket.VisualStyle.PEERLESS, 24);
        level.m_8767_(ParticleTypes.f_123796_, target.m_20185_(), target.m_20186_() + 0.5D, target.m_20189_(),
                14, 0.35D, 0.25D, 0.35D, 0.05D);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 0.55F, 1.65F);
        return true;
    }

    /** Cancels hurt damage while the full guard is active. */
    public static boolean tryFullGuardAtHurt(LivingHurtEvent event) {
        // Second layer for hurt events that reach this stage: zeroes the amount and cancels, in
        // addition to the attack-stage check.
        if (event == null || event.isCanceled() || event.getAmount() <= 0.0F) return false;
        LivingEntity target = event.getEntity();
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(target) || !isInterceptable(event.getSource())) return false;
        if (!hasFullGuard(target, sharedGameTime(target))) return false;
        event.setAmount(0.0F);
        event.setCanceled(true);
        discardProjectile(event.getSource());
        showActiveGuardBlock(target, event.getSource(), sharedGameTime(target));
        return true;
    }

    /**
     * Scales hurt damage in a fixed order. Attacker bonuses apply first, and only when the
     * attacker may affect the target: Metal (melee only) ×1.10, Fire ×1.10, then the Four Symbols
     * critical roll, then the lightning rider. Defender reductions follow: Earth ×0.90, bastion
     * ×0.50, then the advanced armor service. Example: a 10 melee hit with both resonances becomes
     * 12.1; a critical at 150% makes 18.15; Earth takes it to 16.335 and bastion to about 8.17.
     */
    public static void applyHurtModifiers(LivingHurtEvent event) {
        if (event == null || event.isCanceled() || event.getAmount() <= 0.0F
                || !(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity target = event.getEntity();
        LivingEntity actor = rulingActor(event.getSource(), level);
        // Self-damage, unowned damage and damage between entities that offensiveEffectAllowed
        // rejects all skip the attacker bonuses. Defender reductions still apply.
        boolean offensive = actor != null && actor != target && offensiveEffectAllowed(level, actor, target);

        float amount = event.getAmount();
        if (offensive) {
            if (EquipmentOwnerRules.canUseOrdinaryEquipment(actor)) {
                if (isMelee(event.getSource()) && EquipmentSetService.hasElementalResonance(actor, QiElement.METAL)) {
                    float before = amount;
                    amount *= 1.10F;
                    onElementalResonanceApplied(actor, target, QiElement.METAL, before, amount);
                }
                if (EquipmentSetService.hasElementalResonance(actor, QiElement.FIRE)) {
                    float before = amount;
                    amount *= 1.10F;
                    onElementalResonanceApplied(actor, target, QiElement.FIRE, before, amount);
                }
                ArmorSetBonusScaling.FourSymbolsStats fourSymbols = fourSymbolsStats(actor);
                // The roll is skipped when the damage is a direct hit from the actor of one of the
                // isMelee types; rollsCritical and criticalDamageMultiplier cover those elsewhere.
                if (!criticalAlreadyArbitrated(event.getSource(), actor)
                        && fourSymbols.criticalChancePercent() > 0.0D
                        && actor.m_217043_().m_188500_() * 100.0D < fourSymbols.criticalChancePercent()) {
                    // The critical multiplier replaces nothing; it multiplies the damage already
                    // scaled by resonance.
                    amount *= (float) (fourSymbols.criticalDamagePercent() / 100.0D);
                    showSetProc(actor, target, EquipmentSet.FOUR_SYMBOLS,
                            EquipmentProcVisualPacket.VisualStyle.FOUR_SYMBOLS);
                }
            }
            amount = LightningRiderDamageHelper.applyAdvancedOutgoing(event, actor, target, event.getSource(), amount);
        }
        if (EquipmentOwnerRules.canUseOrdinaryEquipment(target)) {
            // Earth and bastion reduce only damage that LethalSaveDamageRules lets be prevented.
            if (EquipmentSetService.hasElementalResonance(target, QiElement.EARTH)
                    && isInterceptable(event.getSource())) {
                float before = amount;
                amount *= 0.90F;
                onElementalResonanceApplied(target, actor, QiElement.EARTH, before, amount);
            }
            if (isBastionActive(target, sharedGameTime(target)) && isInterceptable(event.getSource())) {
                float before = amount;
                amount *= 0.50F;
                showBastionHit(target, event.getSource(), before, amount);
            }
            amount = AdvancedArmorSetEffectService.modifyIncomingDamage(target, event.getSource(), amount);
        }
        // Clamped so that the chained multipliers and the advanced service can never produce
        // negative damage.
        event.setAmount(Math.max(0.0F, amount));
    }

    /** Hook called after an elemental resonance changes damage; currently has no effect. */
    public static boolean onElementalResonanceApplied(
            LivingEntity owner, LivingEntity target, QiElement element, double originalDamage, double modifiedDamage) {
        // Callers ignore the return value.
        return false;
    }

    /**
     * Returns the game time at which the set's proc is ready, or 0 for a null owner, a null set or
     * a set without a tracked cooldown. Four Symbols looks up the cooldown through its first set
     * item.
     */
    public static long procCooldownReadyAt(LivingEntity owner, EquipmentSet set) {
        if (owner == null || set == null) {
            return 0L;
        }
        if (set == EquipmentSet.ORIGIN_RETURNING) {
            return durableData(owner).m_128454_(ORIGIN_WARD_UNTIL);
        }
        if (set == EquipmentSet.FOUR_SYMBOLS) {
            return EquipmentProcCooldowns.setLethalSaveReadyAt(owner,
                    EquipmentSetService.firstSetSource(owner, set));
        }
        return 0L;
    }

    /**
     * Builds one packet per set in SetProcCooldownRules.cooldownSets(), in that order, and returns
     * an unmodifiable list.
     */
    public static List<SetProcCooldownSyncPacket> procCooldownPayload(LivingEntity owner) {
        if (owner == null) {
            return List.of();
        }
        List<SetProcCooldownSyncPacket> payload = new ArrayList<>(
                SetProcCooldownRules.cooldownSets().size());
        for (EquipmentSet set : SetProcCooldownRules.cooldownSets()) {
            payload.add(new SetProcCooldownSyncPacket(
                    set, procCooldownReadyAt(owner, set)));
        }
        return List.copyOf(payload);
    }

    /**
     * Players only; other entities have no client to update. The capture list gets the same
     * packets before they are sent.
     */
    public static void publishProcCooldowns(LivingEntity owner) {
        if (!(owner instanceof ServerPlayer player)) {
            return;
        }
        List<SetProcCooldownSyncPacket> payload = procCooldownPayload(owner);
        List<SetProcCooldownSyncPacket> capture = PUBLISH_CAPTURE;
        if (capture != null) {
            capture.addAll(payload);
        }
        for (SetProcCooldownSyncPacket packet : payload) {
            SetProcCooldownSyncPacket.sendTo(player, packet.set(), packet.readyAtGameTime());
        }
    }

    /**
     * Starts a fresh capture list, discarding any earlier list. It throws outside a GameTest
     * server.
     */
    public static void beginProcCooldownCaptureForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Proc cooldown publish capture is GameTest-only");
        }
        PUBLISH_CAPTURE = new ArrayList<>();
    }

    public static List<SetProcCooldownSyncPacket> endProcCooldownCaptureForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Proc cooldown publish capture is GameTest-only");
        }
        // Returns a copy and then resets the list to null, so later publishes stop being
        // collected.
        List<SetProcCooldownSyncPacket> captured = PUBLISH_CAPTURE == null
                ? List.of()
                : List.copyOf(PUBLISH_CAPTURE);
        PUBLISH_CAPTURE = null;
        return captured;
    }

    /** Rolls a critical hit without showing a visual. */
    public static boolean rollsCritical(LivingEntity actor, int ordinaryChance) {
        // The caller's chance is clamped to 0..100 before the Four Symbols bonus is added, and the
        // total is capped at 100. For example, 30 + 12 gives 42, and 95 + 12 gives 100, which
        // always succeeds because the roll lies in [0, 100). A total of 0 never succeeds.
        double chance = Math.max(0, Math.min(100, ordinaryChance));
        chance = Math.min(100.0D, chance + fourSymbolsStats(actor).criticalChancePercent());
        return chance > 0.0D && actor.m_217043_().m_188500_() * 100.0D < chance;
    }

    /**
     * Falls back to ×1.5 when the owner has no Four Symbols critical chance. Otherwise a
     * criticalDamagePercent of 175 gives ×1.75.
     */
    public static float criticalDamageMultiplier(LivingEntity actor) {
        ArmorSetBonusScaling.FourSymbolsStats stats = fourSymbolsStats(actor);
        return stats.criticalChancePercent() <= 0.0D
                ? 1.5F
                : (float) (stats.criticalDamagePercent() / 100.0D);
    }

    public static boolean trySetLethalSave(LivingEntity target, DamageSource source) {
        return trySetLethalSave(target, source, false);
    }

    public static boolean trySetLethalSaveFromDeath(LivingEntity target, DamageSource source) {
        return trySetLethalSave(target, source, true);
    }

    private static boolean trySetLethalSave(
            LivingEntity target, DamageSource source, boolean deathFallback) {
        // The death-event path accepts any living body on a server level outside the soul realm,
        // instead of the stricter ordinary-equipment rule used on the normal path.
        boolean legalBody = deathFallback
                ? target != null && target.m_9236_() instanceof ServerLevel
                && !SoulStateHandler.isSoulRealmEntity(target)
                : EquipmentOwnerRules.canUseOrdinaryEquipment(target);
        if (!legalBody || !isInterceptable(source)) {
            return false;
        }
        EquipmentSetService.SetLoadout loadout = EquipmentSetService.setLoadout(target, EquipmentSet.FOUR_SYMBOLS);
        if (loadout.pieceCount() < FOUR_SYMBOLS_LETHAL_PIECES) {
            return false;
        }
        EquipmentSet set = EquipmentSet.FOUR_SYMBOLS;
        // Stats are scaled by the lowest tier among the worn pieces and by the piece count, so one
        // low-tier piece lowers the whole bonus.
        ArmorSetBonusScaling.FourSymbolsStats stats = ArmorSetBonusScaling.fourSymbols(
                loadout.lowestTier(), loadout.pieceCount());
        int guardTicks = stats.guardTicks();
        ItemStack item = EquipmentSetService.firstSetSource(target, set);
        // Fails when no set item is found or its lethal-save cooldown is still running; nothing
        // has been written yet at this point.
        if (item.m_41619_() || !EquipmentProcCooldowns.isSetLethalSaveReady(target, item)) {
            return false;
        }
        long now = sharedGameTime(target);
        CompoundTag data = durableData(target);
        data.m_128356_(FULL_GUARD_UNTIL, safeAdd(now, guardTicks));
        data.m_128359_(FULL_GUARD_SET, set.id());
        // Stores a single-item NBT copy, so the block visual still has an item after the gear is
        // removed.
        data.m_128365_(FULL_GUARD_SOURCE, item.m_255036_(1).m_41739_(new CompoundTag()));
        saveDurableData(target, data);
        // The cooldown is committed before publishing, so the packet carries the new ready time.
        EquipmentProcCooldowns.commitSetLethalSave(
                target, item, stats.lethalCooldownTicks());
        publishProcCooldowns(target);
        // The owner survives at 1 health with at least 10 ticks of hurt invulnerability. The full
        // guard then blocks follow-up interceptable hits until the deadline.
        target.m_21153_(1.0F);
        target.f_19802_ = Math.max(target.f_19802_, 10);
        EquipmentProcVisualPacket.send(target,
                source != null && source.m_7639_() instanceof LivingEntity living ? living : null,
                item, EquipmentProcVisualPacket.VisualStyle.FOUR_SYMBOLS, 36);
        if (target.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123767_, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(), 48, 0.55D, 0.70D, 0.55D, 0.10D);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.95F, 0.75F);
        }
        syncOwner(target);
        return true;
    }

    /** Activates the bastion guard for four seconds. */
    public static void activateBastion(LivingEntity owner, ItemStack source) {
        // Does nothing for an ineligible owner or an empty source item. A repeat call restarts the
        // window from the current time and does not extend it.
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner) || source == null || source.m_41619_()) return;
        CompoundTag data = durableData(owner);
        data.m_128356_(BASTION_UNTIL, safeAdd(sharedGameTime(owner), BASTION_GUARD_TICKS));
        saveDurableData(owner, data);
        EquipmentProcVisualPacket.send(owner, null, source,
                EquipmentProcVisualPacket.VisualStyle.BASTION, 32);
    }

    public static void afterAdmittedDamage(LivingDamageEvent event) {
        // Damage from the Four Symbols secondary, or raised while it runs, is ignored here.
        // Otherwise every secondary hit would schedule another one.
        if (event == null || event.isCanceled() || event.getAmount() <= 0.0F
                || FOUR_SYMBOLS_SECONDARY_GUARD.get()
                || event.getSource().m_276093_(TreasureDamageSourceHelper.FOUR_SYMBOLS_SECONDARY)
                || !(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity target = event.getEntity();
        LivingEntity actor = rulingActor(event.getSource(), level);
        if (actor != null && actor != target && offensiveEffectAllowed(level, actor, target)) {
            // Pass only the health the target can actually lose.
            AdvancedArmorSetEffectService.afterAdmittedDamage(
                    level, actor, target, event.getSource(), Math.min(event.getAmount(), Math.max(0.0F, target.m_21223_())));
        }
        if (actor == null || actor == target || !offensiveEffectAllowed(level, actor, target)
                || !EquipmentOwnerRules.canUseOrdinaryEquipment(actor)
                || !EquipmentSetService.hasSet(actor, EquipmentSet.FOUR_SYMBOLS, 4)) {
            return;
        }
        // Stats and secondary damage are computed now, from the gear at hit time. Entity ids, not
        // references, are captured, because the task runs on a later tick.
        EquipmentSetService.SetLoadout loadout = EquipmentSetService.setLoadout(actor, EquipmentSet.FOUR_SYMBOLS);
        ArmorSetBonusScaling.FourSymbolsStats stats =
                ArmorSetBonusScaling.fourSymbols(loadout.lowestTier(), loadout.pieceCount());
        float secondaryDamage = ArmorSetBonusScaling.fourSymbolsSecondaryDamage(
                actor, loadout.lowestTier());
        UUID actorId = actor.m_20148_();
        UUID targetId = target.m_20148_();
        // Deferred so the secondary hit does not re-enter the damage pipeline of the original hit.
        DeferredServerTickQueue.schedule(() -> applyDeferredFourSymbolsSecondary(
                level, actorId, targetId, stats, secondaryDamage));
    }

    /** Runs from the deferred server tick queue after the original damage has finished. */
    private static void applyDeferredFourSymbolsSecondary(
            ServerLevel level, UUID actorId, UUID targetId,
            ArmorSetBonusScaling.FourSymbolsStats stats, float secondaryDamage) {
        Entity actorEntity = level.m_8791_(actorId);
        Entity targetEntity = level.m_8791_(targetId);
        // Every condition is checked again, because either entity may have died, changed
        // dimension, unequipped the set or become allied since scheduling.
        if (!(actorEntity instanceof LivingEntity actor) || !actor.m_6084_()
                || !(targetEntity instanceof LivingEntity target) || !target.m_6084_()
                || actor == target || actor.m_9236_() != level || target.m_9236_() != level
                || !EquipmentOwnerRules.canUseOrdinaryEquipment(actor)
                || !EquipmentSetService.hasSet(actor, EquipmentSet.FOUR_SYMBOLS, 4)
                || !offensiveEffectAllowed(level, actor, target)) {
            return;
        }
        FOUR_SYMBOLS_SECONDARY_GUARD.set(true);
        boolean secondaryAccepted;
        // The guard flag is cleared in finally, so an exception from the hurt call cannot leave
        // afterAdmittedDamage disabled on this thread. The rider suppression closes with the try
        // block.
        try (PeachSwordStormImbueHandler.Suppression ignored =
                     PeachSwordStormImbueHandler.suppressRider()) {
            secondaryAccepted = target.m_6469_(
                    TreasureDamageSourceHelper.fourSymbolsSecondary(level, actor),
                    secondaryDamage);
        } finally {
            FOUR_SYMBOLS_SECONDARY_GUARD.set(false);
        }
        // The hurt call can reject the hit (for example, during invulnerability frames). In that
        // case no knockback or status riders are applied.
        if (!secondaryAccepted) {
            return;
        }
        Vec3 push = target.m_20182_().m_82546_(actor.m_20182_());
        Vec3 horizontal = new Vec3(push.f_82479_, 0.0D, push.f_82481_);
        // Knockback is horizontal, at knockbackStrength, plus a fixed 0.10 upward. It is skipped
        // when the two entities are stacked vertically or the target is immune to forced movement.
        if (horizontal.m_82556_() > 1.0e-6D
                && !DharmaBodyControlImmunityHandler.isImmune(
                target, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
            horizontal = horizontal.m_82541_().m_82490_(stats.knockbackStrength());
            target.m_5997_(horizontal.f_82479_, 0.10D, horizontal.f_82481_);
            // Marks the target as hurt, so the new velocity is sent to clients.
            target.f_19864_ = true;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                stats.slowTicks(), 0, false, true, true));
        BleedingHelper.apply(target, actor, null, 1, stats.bleedTicks());
        // Takes the larger value, so an existing longer burn is not shortened.
        target.m_7311_(Math.max(target.m_20094_(), stats.burnTicks()));
        showSetProc(actor, target, EquipmentSet.FOUR_SYMBOLS,
                EquipmentProcVisualPacket.VisualStyle.FOUR_SYMBOLS);
        level.m_8767_(ParticleTypes.f_123744_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D,
                target.m_20189_(), 8, 0.35D, 0.35D, 0.35D, 0.03D);
    }

    /**
     * Syncs the zhenyuan bonus before the eligibility check, so an owner who loses eligibility
     * gets a bonus of 0 and loses the derived max-health modifier.
     */
    public static void tickSecond(LivingEntity owner) {
        if (!(owner.m_9236_() instanceof ServerLevel level) || !owner.m_6084_()) {
            return;
        }
        int zhenyuanBonus = EquipmentOwnerRules.canUseOrdinaryEquipment(owner)
                ? EquipmentSetService.zhenyuanBonus(owner)
                : 0;
        syncDerivedZhenyuan(owner, zhenyuanBonus);
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) {
            return;
        }
        EquipmentSetService.SetLoadout origin = EquipmentSetService.setLoadout(owner, EquipmentSet.ORIGIN_RETURNING);
        int originPieces = origin.pieceCount();
        if (originPieces >= ORIGIN_RECOVERY_PIECES) {
            ArmorSetBonusScaling.OriginStats stats =
                    ArmorSetBonusScaling.origin(origin.lowestTier(), originPieces);
            // Heals recoveryPercent of max health: with 40 max health and 2%, that is 0.8.
            owner.m_5634_(Math.max(0.0F, owner.m_21233_())
                    * (float) (stats.recoveryPercent() / 100.0D));
            // Restores qi by the same percent, rounded up, with a minimum of 1: 2% of 250 gives 5,
            // and 2% of 10 gives 0.2, raised to 1.
            long qi = Math.max(1L, (long) Math.ceil(
                    EquipmentQiRestorationHelper.maxQi(owner)
                            * stats.recoveryPercent() / 100.0D));
            EquipmentQiRestorationHelper.restore(owner, qi);
            if (originPieces >= ORIGIN_PURGE_PIECES) {
                purgeOriginAfflictions(owner);
            }
        }
        AdvancedArmorSetEffectService.tickSecond(level, owner);
    }

    public static float originHealthRecoveryAmount(float maximumHealth) {
        return originHealthRecoveryAmount(maximumHealth, ORIGIN_RECOVERY_PIECES);
    }

    /**
     * A negative maximum is treated as 0. The ratio comes from originRecoveryRatio for the given
     * piece count.
     */
    public static float originHealthRecoveryAmount(float maximumHealth, int pieceCount) {
        return Math.max(0.0F, maximumHealth) * originRecoveryRatio(pieceCount);
    }

    public static float originRecoveryRatio(int pieceCount) {
        // Always uses the MID tier, independent of the owner's gear.
        return (float) (ArmorSetBonusScaling.origin(ItemTier.MID, pieceCount)
                .recoveryPercent() / 100.0D);
    }

    /** Removes poison and wither. */
    private static boolean purgeOriginAfflictions(LivingEntity owner) {
        boolean purged = false;
        // Returns whether either effect was actually removed; current callers ignore it.
        if (owner.m_21023_(MobEffects.f_19614_)) purged |= owner.m_21195_(MobEffects.f_19614_);
        if (owner.m_21023_(MobEffects.f_19615_)) purged |= owner.m_21195_(MobEffects.f_19615_);
        return purged;
    }

    /** Four-piece Origin Returning death ward: restores health and qi instead of dying. */
    public static boolean tryOriginDeathWard(LivingEntity target, DamageSource source) {
        // Uses only the server-level and soul-realm checks, not the ordinary-equipment rule, so it
        // works from death handling as well.
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)
                || SoulStateHandler.isSoulRealmEntity(target) || !isInterceptable(source)) {
            return false;
        }
        EquipmentSetService.SetLoadout loadout = EquipmentSetService.setLoadout(target, EquipmentSet.ORIGIN_RETURNING);
        if (loadout.pieceCount() < ORIGIN_WARD_PIECES) return false;
        ArmorSetBonusScaling.OriginStats stats =
                ArmorSetBonusScaling.origin(loadout.lowestTier(), loadout.pieceCount());
        long now = sharedGameTime(target);
        // Without a server clock, no cooldown can be recorded, so the ward refuses to fire.
        if (now == Long.MIN_VALUE) return false;
        CompoundTag data = durableData(target);
        // The ward is ready only when the stored ready time is at or before now; a missing key
        // reads as 0.
        if (data.m_128454_(ORIGIN_WARD_UNTIL) > now) return false;

        // The cooldown is written and published before healing, so a second lethal hit in the same
        // tick finds the ward spent.
        data.m_128356_(ORIGIN_WARD_UNTIL,
                safeAdd(now, stats.wardCooldownTicks()));
        saveDurableData(target, data);
        publishProcCooldowns(target);
        float restoreFraction = (float) (stats.wardRestorePercent() / 100.0D);
        // Sets health to the restore fraction of max health, with a minimum of 1: 30% of 40 gives
        // 12, and 30% of 2 gives 0.6, raised to 1.
        target.m_21153_(Math.max(1.0F, target.m_21233_() * restoreFraction));
        // Twenty ticks of hurt invulnerability, plus extinguishing fire and purging poison and
        // wither, so lingering damage does not kill at once.
        target.f_19802_ = Math.max(target.f_19802_, 20);
        target.m_20095_();
        purgeOriginAfflictions(target);
        // Qi is restored by the same fraction of its maximum.
        long maximumQi = EquipmentQiRestorationHelper.maxQi(target);
        if (maximumQi > 0L) {
            EquipmentQiRestorationHelper.restore(target,
                    Math.max(1L, (long) Math.ceil(maximumQi * restoreFraction)));
        }
        showOriginWard(level, target, source);
        syncOwner(target);
        return true;
    }

    private static void showOriginWard(ServerLevel level, LivingEntity target, DamageSource source) {
        if (target instanceof ServerPlayer player) {
            // Shown on the action bar.
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.set.origin_returning.deathward"), true);
        }
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12513_,
                SoundSource.PLAYERS, 1.0F, 1.15F);
        double centerY = target.m_20186_() + target.m_20206_() * 0.5D;
        level.m_8767_(ParticleTypes.f_123748_, target.m_20185_(), centerY, target.m_20189_(),
                64, 0.75D, 0.90D, 0.75D, 0.12D);
        level.m_8767_(ParticleTypes.f_123767_, target.m_20185_(), centerY, target.m_20189_(),
                40, 0.60D, 0.80D, 0.60D, 0.16D);
        int color = EquipmentProcVisualPacket.VisualStyle.ORIGIN_RETURNING.color();
        // Splits the packed 0xRRGGBB style colour into channels from 0 to 1: bits 16–23 give red,
        // 8–15 green and 0–7 blue.
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(
                ((color >> 16) & 0xff) / 255.0F,
                ((color >> 8) & 0xff) / 255.0F,
                (color & 0xff) / 255.0F), 1.4F);
        // Draws 24 dust points at 15-degree steps on a 1.6-block ring near the owner's feet.
        for (int index = 0; index < 24; index++) {
            double angle = Math.PI * 2.0D * index / 24.0D;
            level.m_8767_(dust, target.m_20185_() + Math.cos(angle) * 1.6D,
                    target.m_20186_() + 0.15D, target.m_20189_() + Math.sin(angle) * 1.6D,
                    1, 0.0D, 0.35D, 0.0D, 0.0D);
        }
        ItemStack item = EquipmentSetService.firstSetSource(target, EquipmentSet.ORIGIN_RETURNING);
        if (!item.m_41619_()) {
            EquipmentProcVisualPacket.send(target,
                    source != null && source.m_7639_() instanceof LivingEntity living ? living : null,
                    item, EquipmentProcVisualPacket.VisualStyle.ORIGIN_RETURNING, 40);
        }
    }

    /**
     * Both entities are reduced to their ruling actors first, so a summon and its owner count as
     * the same actor and are allies. Other actors are allies only if they share a faction and sect
     * rules forbid offensive effects between them.
     */
    public static boolean isFormationAlly(
            ServerLevel level, LivingEntity owner, LivingEntity candidate) {
        if (level == null || owner == null || candidate == null) {
            return false;
        }
        LivingEntity ownerActor = SummonOwnerRules.rulingActor(owner, level);
        LivingEntity candidateActor = SummonOwnerRules.rulingActor(candidate, level);
        if (ownerActor == null || candidateActor == null) {
            return false;
        }
        if (ownerActor.m_20148_().equals(candidateActor.m_20148_())) {
            return true;
        }
        return SummonOwnerRules.sameFaction(level, ownerActor, candidateActor)
                && !SectCombatHandler.canTargetOffensiveEffect(ownerActor, candidateActor);
    }

    /** Detects stale visual-throttle keys for GameTest. */
    public static boolean hasRetiredVisualThrottleState(LivingEntity owner) {
        // Checks only the direct persistent tag, not the player durable sub-tag.
        if (owner == null) {
            return false;
        }
        CompoundTag data = owner.getPersistentData();
        for (String key : RETIRED_VISUAL_THROTTLE_KEYS) {
            if (data.m_128441_(key)) {
                return true;
            }
        }
        return false;
    }

    /** GameTest-only owner reset that leaves inventory and gear intact. */
    public static void clearOwnerForGameTest(LivingEntity owner) {
        // Clears both storage layers, resets the zhenyuan bonus, and drops this thread's
        // secondary-guard flag; other threads keep theirs.
        if (owner == null) {
            return;
        }
        CompoundTag direct = owner.getPersistentData();
        direct.m_128473_(COMBAT_UNTIL);
        for (String key : RETIRED_VISUAL_THROTTLE_KEYS) {
            direct.m_128473_(key);
        }
        CompoundTag durable = durableData(owner);
        durable.m_128473_(FULL_GUARD_UNTIL);
        durable.m_128473_(FULL_GUARD_SET);
        durable.m_128473_(FULL_GUARD_SOURCE);
        durable.m_128473_(BASTION_UNTIL);
        durable.m_128473_(ORIGIN_WARD_UNTIL);
        // Remove the visual throttle keys.
        durable.m_128473_(NEXT_GUARD_VISUAL);
        durable.m_128473_(NEXT_BASTION_HIT_VISUAL);
        saveDurableData(owner, durable);
        syncDerivedZhenyuan(owner, 0);
        FOUR_SYMBOLS_SECONDARY_GUARD.remove();
    }

    /**
     * Players store the bonus in cultivation data and sync only when the setter reports a change.
     * Wandering cultivator NPCs also get the bonus as an additive max-health modifier; other
     * entities are left alone.
     */
    private static void syncDerivedZhenyuan(LivingEntity owner, int bonus) {
        if (owner instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data != null && data.setEquipmentZhenyuanBonus(bonus)) {
                CapabilityEvents.syncToClient(player);
            }
            return;
        }
        if (!(owner instanceof WanderingCultivatorEntity npc)) {
            return;
        }
        npc.syncEquipmentZhenyuanBonus(bonus);
        AttributeInstance maxHealth = npc.m_21051_(Attributes.f_22276_);
        if (maxHealth == null) {
            return;
        }
        AttributeModifier current = maxHealth.m_22111_(NPC_SET_CONSTITUTION_ID);
        // Removing the modifier can lower max health, so current health is clamped down to the new
        // maximum.
        if (bonus <= 0) {
            if (current != null) {
                maxHealth.m_22120_(NPC_SET_CONSTITUTION_ID);
                npc.m_21153_(Math.min(npc.m_21223_(), npc.m_21233_()));
            }
        } else if (current == null || current.m_22218_() != bonus) {
            if (current != null) maxHealth.m_22120_(NPC_SET_CONSTITUTION_ID);
            maxHealth.m_22118_(new AttributeModifier(NPC_SET_CONSTITUTION_ID,
                    "teldavo.three_talents.constitution",
                    bonus, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Both sides are resolved to ruling actors. The actors must be alive, in this level, distinct
     * by UUID and not allied, and the attacker must be able to attack the victim.
     * Player-versus-player also needs the PvP check. Soul-state and sect rules apply last.
     */
    private static boolean offensiveEffectAllowed(
            ServerLevel level, LivingEntity attacker, LivingEntity target) {
        LivingEntity actor = SummonOwnerRules.rulingActor(attacker, level);
        LivingEntity victim = SummonOwnerRules.rulingActor(target, level);
        return actor != null && victim != null && actor.m_6084_() && victim.m_6084_()
                && actor.m_9236_() == level && victim.m_9236_() == level
                && !actor.m_20148_().equals(victim.m_20148_())
                && !actor.m_7307_(victim)
                && actor.m_6779_(victim)
                && (!(actor instanceof ServerPlayer player)
                || !(victim instanceof Player other) || player.m_7099_(other))
                && SoulStateHandler.canOrdinaryAffect(actor, victim)
                && SectCombatHandler.canTargetOffensiveEffect(actor, victim);
    }

    /**
     * Resolves the actor through soul-state handling first, then to whoever rules that entity,
     * such as a summon's owner.
     */
    private static LivingEntity rulingActor(DamageSource source, ServerLevel level) {
        if (source == null) return null;
        Entity resolved = SoulStateHandler.resolveDamageActor(source);
        return SummonOwnerRules.rulingActor(resolved, level);
    }

    /**
     * Uses the same three damage types as isMelee, and additionally requires the actor to be the
     * damage's causing entity.
     */
    private static boolean criticalAlreadyArbitrated(DamageSource source, LivingEntity actor) {
        return source != null && actor != null && source.m_7639_() == actor
                && (source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_));
    }

    private static boolean isMelee(DamageSource source) {
        return source != null && (source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_));
    }

    private static ArmorSetBonusScaling.FourSymbolsStats fourSymbolsStats(LivingEntity owner) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) {
            // Ineligible owners get the stats for no tier and zero pieces, which callers treat as
            // no critical chance.
            return ArmorSetBonusScaling.fourSymbols(null, 0);
        }
        EquipmentSetService.SetLoadout loadout = EquipmentSetService.setLoadout(owner, EquipmentSet.FOUR_SYMBOLS);
        return ArmorSetBonusScaling.fourSymbols(loadout.lowestTier(), loadout.pieceCount());
    }

    private static boolean canDodge(LivingEntity target) {
        return TreasureAbilityService.canBeginActivation(target)
                && !TimeStasisHandler.isEntityStopped(target)
                && !target.m_20159_() && !target.m_20160_();
    }

    private static boolean isInterceptable(DamageSource source) {
        return LethalSaveDamageRules.canPrevent(source);
    }

    private static boolean hasFullGuard(LivingEntity owner, long now) {
        // Strictly greater than: the guard ends on the tick that equals the deadline.
        return now != Long.MIN_VALUE && durableData(owner).m_128454_(FULL_GUARD_UNTIL) > now;
    }

    private static boolean isBastionActive(LivingEntity owner, long now) {
        return now != Long.MIN_VALUE && durableData(owner).m_128454_(BASTION_UNTIL) > now;
    }

    private static void showBastionHit(LivingEntity owner, DamageSource source, float before, float after) {
        // Shown only when the bastion actually reduced the damage, and at most once every 8 ticks.
        if (!(owner.m_9236_() instanceof ServerLevel) || before <= after || after < 0.0F) return;
        long now = sharedGameTime(owner);
        if (now == Long.MIN_VALUE) return;
        CompoundTag data = durableData(owner);
        if (data.m_128454_(NEXT_BASTION_HIT_VISUAL) > now) return;
        data.m_128356_(NEXT_BASTION_HIT_VISUAL, safeAdd(now, 8L));
        saveDurableData(owner, data);

        Vec3 start = owner.m_20182_().m_82520_(0.0D, owner.m_20206_() * 0.5D, 0.0D);
        LivingEntity attacker = source != null && owner.m_9236_() instanceof ServerLevel level
                ? rulingActor(source, level) : null;
        // The beam ends at the attacker's mid-height, or else at the source position, or else one
        // block along the owner's look.
        Vec3 end = attacker != null
                ? attacker.m_20182_().m_82520_(0.0D, attacker.m_20206_() * 0.5D, 0.0D)
                : source != null && source.m_7270_() != null
                ? source.m_7270_() : start.m_82549_(owner.m_20154_());
        // Fall back to the look direction for a non-finite or distant endpoint.
        if (!Double.isFinite(end.f_82479_) || !Double.isFinite(end.f_82480_)
                || !Double.isFinite(end.f_82481_)
                || start.m_82557_(end) > 4096.0D) {
            // The value 4096 is the squared distance, so any endpoint more than 64 blocks away is
            // replaced.
            end = start.m_82549_(owner.m_20154_());
        }
        TreasureAbilityVisualPacket.send(owner, attacker,
                TreasureAbility.UNBREAKABLE_SHIELD_BASTION,
                TreasureAbilityVisualPacket.Outcome.GUARD_HIT,
                start, end);
    }

    private static void showActiveGuardBlock(LivingEntity owner, DamageSource source, long now) {
        CompoundTag data = durableData(owner);
        // Throttled to one visual every 8 ticks. The throttle is updated even when no visual
        // follows.
        if (data.m_128454_(NEXT_GUARD_VISUAL) > now) return;
        data.m_128356_(NEXT_GUARD_VISUAL, safeAdd(now, 8L));
        saveDurableData(owner, data);
        EquipmentSet set = EquipmentSet.byId(data.m_128461_(FULL_GUARD_SET));
        if (set != EquipmentSet.FOUR_SYMBOLS) return;
        // Type 10 is the NBT compound tag id. If the stored item is missing, the currently worn
        // set piece is used.
        ItemStack item = data.m_128425_(FULL_GUARD_SOURCE, 10)
                ? ItemStack.m_41712_(data.m_128469_(FULL_GUARD_SOURCE)) : ItemStack.f_41583_;
        if (item.m_41619_()) item = EquipmentSetService.firstSetSource(owner, set);
        if (item.m_41619_()) return;
        EquipmentProcVisualPacket.send(owner,
                source != null && source.m_7639_() instanceof LivingEntity living ? living : null,
                item, EquipmentProcVisualPacket.VisualStyle.FOUR_SYMBOLS, 20);
    }

    private static void showSetProc(LivingEntity owner, LivingEntity target,
                                    EquipmentSet set, EquipmentProcVisualPacket.VisualStyle style) {
        ItemStack item = EquipmentSetService.firstSetSource(owner, set);
        EquipmentProcVisualPacket.send(owner, target, item, style, 28);
    }

    private static void discardProjectile(DamageSource source) {
        // Removes the projectile, so a blocked or dodged arrow does not drop or hit again.
        if (source != null && source.m_7640_() instanceof Projectile projectile) {
            projectile.m_146870_();
        }
    }

    /**
     * Players keep this state in the Forge PlayerPersisted sub-tag, which Forge carries across
     * respawn. Reading a missing sub-tag returns a detached empty tag, so every write must be
     * followed by saveDurableData. For other entities, this is the live persistent tag.
     */
    private static CompoundTag durableData(LivingEntity owner) {
        return owner instanceof Player ? owner.getPersistentData().m_128469_("PlayerPersisted")
                : owner.getPersistentData();
    }

    /**
     * Does nothing for non-players, whose tag is already live.
     */
    private static void saveDurableData(LivingEntity owner, CompoundTag data) {
        if (owner instanceof Player) {
            owner.getPersistentData().m_128365_("PlayerPersisted", data);
        }
    }

    /**
     * Uses the overworld clock, so deadlines stay comparable as the owner moves between
     * dimensions. Long.MIN_VALUE means no server.
     */
    private static long sharedGameTime(LivingEntity owner) {
        return owner != null && owner.m_20194_() != null
                ? owner.m_20194_().m_129783_().m_46467_()
                : Long.MIN_VALUE;
    }

    /**
     * Caps at Long.MAX_VALUE instead of wrapping: MAX - 5 plus 8 gives MAX. The MIN_VALUE marker
     * passes through unchanged.
     */
    private static long safeAdd(long left, long right) {
        if (left == Long.MIN_VALUE) return left;
        return right > 0L && left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    private static void syncOwner(LivingEntity owner) {
        // Syncs the capability and broadcasts inventory-menu changes, so health and item state
        // reach the client.
        if (owner instanceof ServerPlayer player) {
            CapabilityEvents.syncToClient(player);
            player.f_36095_.m_38946_();
        } else if (owner instanceof WanderingCultivatorEntity npc) {
            npc.syncCombatQiNow();
        }
    }
}
