/*
 * Runs active treasure abilities on the server. Each request is validated, then its targets and
 * geometry are prepared without side effects, then Qi is charged once, and only after that is the
 * effect applied, the cooldown committed and Qi synced. The spirit nurturing gourd takes its own
 * branch, which restores Qi instead of charging it. Paid effects run inside
 * SpellDamageSourceHelper.callTreasureActivation, and the storm imbue rider is suppressed for
 * every ability except the two peach sword volley and rift abilities. canUseAtTarget and
 * canAffordActivation give callers read-only previews. The Qi helpers read and write player
 * capability data, wandering cultivator NPCs or maid state, depending on the owner's type.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.dongtian.DongtianService;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.yuling.BeastCare;
import com.teldavo.cultivation.entity.BindingRopeEntity;
import com.teldavo.cultivation.entity.LiFireOrbEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.AzureFanGustHandler;
import com.teldavo.cultivation.event.BleedingHelper;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.FivePeaksSealHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.LightningArcHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.PeachSwordStormImbueHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.TreasureMovementHelper;
import com.teldavo.cultivation.event.UnbreakableShieldOrbitHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.item.weapon.ExorcismWeapon;
import com.teldavo.cultivation.item.weapon.StormImbuableSword;
import com.teldavo.cultivation.item.weapon.StormImbueState;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.network.EquipmentProcVisualPacket;
import com.teldavo.cultivation.network.LightningArcVisualPacket;
import com.teldavo.cultivation.network.TreasureAbilityVisualPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static methods and constants; the private constructor prevents instances.
 */
public final class TreasureAbilityService {
    /**
     * Maximum distance for the rope; it is passed to the rope launch and compared as a squared
     * distance (24 * 24 = 576) in the previews.
     */
    private static final double BINDING_ROPE_RANGE = 24.0D;
    /**
     * Compared against squared distance in canUseAtTarget only; the orb itself is launched without
     * a range argument.
     */
    private static final double LI_FIRE_ORB_RANGE = 24.0D;
    /**
     * Ray length for the volley's single aimed hit and radius for aim-assist target acquisition.
     */
    private static final double PEACH_SWORD_THUNDER_RANGE = 10.0D;
    /**
     * Cap on aim-assist targets, and therefore on bolts per volley; an aimed hint yields at most
     * one bolt.
     */
    private static final int PEACH_SWORD_THUNDER_MAX_BOLTS = 3;
    /**
     * Height the bolt apex is raised above the contact point when no ceiling blocks the way.
     */
    private static final double PEACH_SWORD_THUNDER_APEX_HEIGHT = 3.0D;
    /**
     * If a ceiling leaves less than this much room, peachSwordApex returns null and the bolt is
     * drawn straight to its endpoint.
     */
    private static final double PEACH_SWORD_THUNDER_MIN_APEX_HEIGHT = 1.0D;
    /**
     * Reach shared by the azure dragon rend and the shield bash, both for preparation ray casts
     * and for the preview.
     */
    private static final double SET_MELEE_RANGE = 4.75D;
    /**
     * Serves both as the inflation of the dash bounding box and as the maximum distance from the
     * dash segment; it is also the fan's particle spread.
     */
    private static final double GALE_LINE_RADIUS = 1.4D;
    /**
     * Tolerance used by clearSegment, so a block hit landing at the segment end still counts as
     * clear.
     */
    private static final double CONTACT_EPSILON = 1.0E-7D;
    /**
     * Radius of the fan's entity search and cone, compared as the squared value 256.
     */
    private static final double FAN_SWEEP_RANGE = 16.0D;
    /**
     * Minimum dot product between the unit aim direction and the unit direction to a candidate.
     * Its arccosine is about 62 degrees, so the cone spans roughly 124 degrees in total.
     */
    private static final double FAN_CONE_DOT = 0.47D;
    /**
     * Upper bound on fire blocks placed per fan cast, counted across all rows of the cone.
     */
    private static final int FAN_FIRE_MAX_BLOCKS = 56;
    /**
     * placeGaleFire checks the starting cell and up to this many cells below it, five positions in
     * all.
     */
    private static final int FAN_FIRE_DROP = 4;
    /**
     * Rope launch speed passed straight to BindingRopeEntity.launch.
     */
    private static final double BINDING_ROPE_SPEED = 1.35D;
    /** Target lock and terrain aim range of the mountain-suppressing seal. */
    public static final double SEAL_LOCK_RANGE = 48.0D;
    /**
     * Horizontal offset applied along the look direction before the fire orb spawns; the vertical
     * offset is a fixed 0.35.
     */
    private static final double LI_FIRE_ORB_SPAWN_AHEAD = 2.4D;

    /**
     * Not instantiable.
     */
    private TreasureAbilityService() {
    }

    /**
     * Without a preferred target, each ability falls back to ray casts along the look direction or
     * to aim-assist search.
     */
    public static ActivationResult activate(LivingEntity owner, TreasureAbility ability, ItemStack source) {
        return activate(owner, ability, source, null);
    }

    /**
     * Entry point for every activation. A request is rejected without cost if it fails validation,
     * or if preparation finds no target or a no-op refresh. The owner pays only when the ability
     * is certain to proceed.
     */
    public static ActivationResult activate(
            LivingEntity owner,
            TreasureAbility ability,
            ItemStack source,
            @Nullable LivingEntity preferredTarget) {
        // A null result means every gate passed.
        ActivationResult rejected = validateActivationRequest(owner, ability, source);
        if (rejected != null) {
            return rejected;
        }
        // The cast cannot fail here because validation already rejected owners whose level is not
        // a ServerLevel.
        ServerLevel level = (ServerLevel) owner.m_9236_();

        if (ability == TreasureAbility.SPIRIT_NURTURING_GOURD) {
            // A full gourd must not restore, cost, or start cooldown.
            return activateSpiritNurturingGourd(level, owner, source, ability);
        }
        // Complete every read-only check before charging Qi.
        PreparedActivation prepared = prepareActivation(level, owner, ability, source, preferredTarget);
        // Nothing has been charged or shown yet, so failing here leaves Qi and cooldowns
        // untouched.
        if (prepared == null) {
            return preparationFailure(owner, ability);
        }

        // No earlier effect or display is allowed to precede this payment.
        if (!tryPayQi(owner, ability)) {
            // Prepared targets are discarded and no cooldown starts when payment fails.
            return ActivationResult.fail("message.teldavo_cultivation.treasure.not_enough_qi");
        }
        // From here on the activation always reports success, because cooldown and sync follow the
        // effect even when the effect itself ends early.
        return resolvePaidActivation(level, owner, ability, source, preferredTarget, prepared);
    }

    /**
     * Returns null when the request may proceed, otherwise a failure. The checks run in order:
     * structural validity, owner state, immortal force, per-ability cooldown, spectator mode, then
     * the shared item cooldown. The first gate that fails picks the message.
     */
    @Nullable
    private static ActivationResult validateActivationRequest(
            LivingEntity owner, TreasureAbility ability, ItemStack source) {
        // Because && binds tighter than ||, the final pair rejects weapon abilities only when the
        // item is not a TieredWeapon. Since the whole condition must be false to continue, the
        // pattern variable treasure stays bound for the rest of the method.
        if (!(owner.m_9236_() instanceof ServerLevel) || !owner.m_6084_()
                || ability == null || source == null || source.m_41619_()
                || !(source.m_41720_() instanceof ActiveTreasureEquipment treasure)
                || !treasure.ownsAbility(ability)
                || isActiveWeaponAbility(ability)
                && !(source.m_41720_() instanceof TieredWeapon)) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.invalid_state");
        }

        // Owner state gate.
        if (!canBeginActivation(owner)) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.invalid_state");
        }

        // The gourd is exempt from the immortal force requirement.
        if (ability != TreasureAbility.SPIRIT_NURTURING_GOURD && !ImmortalForce.canUse(owner, source)) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.immortal_force_required");
        }

        // Per-ability lockout.
        if (!EquipmentProcCooldowns.isReady(owner, source, ability)) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.cooldown");
        }

        // Spectators cannot activate treasures.
        if (owner instanceof ServerPlayer evaluator && evaluator.m_5833_()) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.invalid_state");
        }

        // The shared item cooldown only applies to treasures without a left-click ability.
        if (TreasureTierScaling.cooldownTicks(ability, source) > 0
                && owner instanceof ServerPlayer cooldownPlayer
                && treasure.leftClickAbility() == null
                && cooldownPlayer.m_36335_().m_41519_(source.m_41720_())) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.cooldown");
        }
        return null;
    }

    /**
     * The gourd skips Qi payment entirely. It restores a tier-dependent percentage of maximum Qi
     * and succeeds only if at least one point was actually restored.
     */
    private static ActivationResult activateSpiritNurturingGourd(
            ServerLevel level,
            LivingEntity owner,
            ItemStack source,
            TreasureAbility ability) {
        int restorePercent = TreasureTierScaling.gourdRestorePercent(source);
        long max = maxQi(owner);
        // The percentage is split into the hundreds part and the remainder so that max * percent
        // cannot overflow a long. Example: max 250 at 30 percent gives 2 * 30 = 60 plus 50 * 30 /
        // 100 = 15, so 75. The Math.max guarantees at least 1 is requested, even for a maximum of
        // zero.
        long amount = Math.max(1L, max / 100L * restorePercent
                + (max % 100L) * restorePercent / 100L);
        long restored = restoreQi(owner, amount);
        // A full owner gets qi_full, and no cooldown is committed.
        if (restored <= 0L) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.qi_full");
        }
        // The cooldown starts only after a real restoration.
        commitCooldown(owner, source, ability);
        syncQi(owner);
        level.m_8767_(ParticleTypes.f_123809_, owner.m_20185_(),
                owner.m_20186_() + owner.m_20206_() * 0.62D, owner.m_20189_(),
                24, 0.45D, 0.65D, 0.45D, 0.1D);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11871_,
                SoundSource.PLAYERS, 0.8F, 1.25F);
        EquipmentProcVisualPacket.send(owner, null, source,
                EquipmentProcVisualPacket.VisualStyle.SPIRIT, 28);
        return ActivationResult.ok();
    }

    /**
     * Maps a null preparation to a message key. Volley, rift and seal report no_target. Storm
     * imbue reports already_active only when the handler asks for an announcement, and an empty
     * key otherwise. Bastion always returns an empty key, and every other ability returns
     * invalid_state.
     */
    private static ActivationResult preparationFailure(LivingEntity owner, TreasureAbility ability) {
        return ability == TreasureAbility.PEACH_SWORD_THUNDER
                || ability == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT
        ? ActivationResult.fail("message.teldavo_cultivation.treasure.no_target")
        : ability == TreasureAbility.PEACH_SWORD_STORM_IMBUE
                  || ability == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE
          ? ActivationResult.fail(PeachSwordStormImbueHandler.shouldAnnounceNoOp(owner)
                    ? "message.teldavo_cultivation.treasure.already_active" : "")
                  : ability == TreasureAbility.UNBREAKABLE_SHIELD_BASTION
          ? ActivationResult.fail("")
        : ability == TreasureAbility.MOUNTAIN_SUPPRESSING_SEAL
        ? ActivationResult.fail("message.teldavo_cultivation.treasure.no_target")
                  : ActivationResult.fail("message.teldavo_cultivation.treasure.invalid_state");
    }

    /**
     * Both branches wrap the paid effect in callTreasureActivation. The try-with-resources
     * Suppression closes when the call returns or throws, so rider suppression cannot leak past
     * this activation.
     */
    private static ActivationResult resolvePaidActivation(
            ServerLevel level,
            LivingEntity owner,
            TreasureAbility ability,
            ItemStack source,
            @Nullable LivingEntity preferredTarget,
            PreparedActivation prepared) {
        // The thunder volley and the storm rift run without suppression so the imbue rider can
        // apply to their hits.
        if (isStormSwordImbueEligibleLeftClick(ability)) {
            return SpellDamageSourceHelper.callTreasureActivation(() -> finishPaidActivation(
                    level, owner, ability, source, preferredTarget, prepared));
        }
        try (PeachSwordStormImbueHandler.Suppression ignored =
                PeachSwordStormImbueHandler.suppressRider()) {
            return SpellDamageSourceHelper.callTreasureActivation(() -> finishPaidActivation(
                    level, owner, ability, source, preferredTarget, prepared));
        }
    }
    /**
     * Qi is already paid at this point. The cooldown is committed and Qi is synced regardless of
     * whether the effect method ended early, and the boolean from the fifth-batch path is ignored.
     */
    private static ActivationResult finishPaidActivation(
            ServerLevel level,
            LivingEntity owner,
            TreasureAbility ability,
            ItemStack source,
            @Nullable LivingEntity preferredTarget,
            PreparedActivation prepared) {
        if (isFifthBatchAbility(ability)) {
            activateFifthBatchAbility(level, owner, ability, source, prepared);
        } else {
            dispatchPreparedActivation(
                    level, owner, ability, source, preferredTarget, prepared);
        }
        commitCooldown(owner, source, ability);
        syncQi(owner);
        return ActivationResult.ok();
    }

    /**
     * Consulted only by resolvePaidActivation to choose the unsuppressed branch.
     */
    private static boolean isStormSwordImbueEligibleLeftClick(TreasureAbility ability) {
        // These abilities run without suppressing the storm imbue rider.
        return ability == TreasureAbility.PEACH_SWORD_THUNDER
                || ability == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT;
    }

    /**
     * Applies the effect for every ability outside the fifth batch. The gourd and fifth-batch
     * cases throw because activate and finishPaidActivation route them elsewhere, so reaching them
     * here means the routing changed. The default branch does nothing. The switch expressions in
     * canUseAtTarget and prepareActivation have no default, so a new enum constant must be handled
     * there before the code compiles.
     */
    private static void dispatchPreparedActivation(
            ServerLevel level,
            LivingEntity owner,
            TreasureAbility ability,
            ItemStack source,
            @Nullable LivingEntity preferredTarget,
            PreparedActivation prepared) {
        switch (ability) {
            case MOUNTAIN_SUPPRESSING_SEAL -> activateSeal(
                    level, owner, source, prepared.target(), prepared.destination());
            // The fan is prepared as empty, so it aims with the raw preferred target rather than a
            // prepared one.
            case AZURE_WIND_FAN -> activateFan(level, owner, source, preferredTarget);
            // Each pet list entry comes from the preparation, which rejects an empty list.
            case SPIRIT_PACT_ORB -> prepared.targets().forEach(pet -> BeastCare.shield((Mob) pet));
            case SPIRIT_NURTURING_GOURD -> throw new IllegalStateException("Gourd activation must use its restoration branch");
            case BINDING_DEMON_ROPE -> activateBindingRope(level, owner, source, prepared.target());
            case LI_FIRE_ORB -> activateLiFireOrb(level, owner, source, prepared.target());
            case PEACH_SWORD_THUNDER -> activatePeachSwordThunderVolley(
                    level, owner, source, prepared.hits());
            case PEACH_SWORD_STORM_IMBUE,
                    THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE -> activateStormImbue(
                    level, owner, source);
            case THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT -> StormRiftAbilityService.activate(
                    level, owner, source, prepared.stormRiftPlan());
            case AZURE_DRAGON_GALE_DASH,
                    AZURE_DRAGON_REND,
                    UNBREAKABLE_SHIELD_BASTION,
                    UNBREAKABLE_SHIELD_BASH -> throw new IllegalStateException(
                    "Fifth-batch ability bypassed dispatcher");
            default -> {
            }
        }
    }

    /** Shared owner-state gate for treasure activation. */
    public static boolean canBeginActivation(LivingEntity owner) {
        return (!(owner instanceof ServerPlayer actor) || DongtianService.canBuild(actor, actor.m_20183_()))
                && (!(owner instanceof ServerPlayer spirit) || !NascentSoulOutOfBodyHandler.blocksCombat(spirit))
                && EquipmentOwnerRules.canUseOrdinaryEquipment(owner) && !owner.m_6117_()
                && !TimeStasisHandler.isEntityStopped(owner)
                && !WaterPrisonHandler.isImprisoned(owner)
                && !SoulHookHandler.isActionLocked(owner)
                && !IceShellRestraintHandler.isRestrained(owner)
                && !SpiritLockHandler.isEntityLocked(owner)
                && !owner.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                && (!(owner instanceof WanderingCultivatorEntity npc) || !npc.isNpcSoulState()
                && !npc.isTradingFreeze() && !npc.isEmergencyCombatStateActive()
                && !npc.isNpcCombatChanneling());
    }

    /** Side-effect-free check whether the ability could be used at the given target. */
    public static boolean canUseAtTarget(LivingEntity owner, TreasureAbility ability, @Nullable LivingEntity target) {
        // Unlike activate, this preview ignores Qi, cooldowns and immortal force, and for most
        // abilities it uses a distance and sight check on the given target instead of
        // preparation's ray casts.
        if (owner == null || ability == null || !canBeginActivation(owner)) return false;
        return switch (ability) {
            case MOUNTAIN_SUPPRESSING_SEAL -> target != null
                    && targetWithinVisibleRange(owner, target, SEAL_LOCK_RANGE);
            case AZURE_WIND_FAN -> target != null && targetWithinVisibleRange(owner, target, FAN_SWEEP_RANGE);
            case SPIRIT_PACT_ORB -> !BeastCare.shieldTargets(owner).isEmpty();
            // The gourd preview requires at least a quarter of maximum Qi to be missing. Example:
            // with max 400 it is allowed at 300 or below. activate itself accepts any use that
            // restores at least one point.
            case SPIRIT_NURTURING_GOURD -> maxQi(owner) > 0L
                    && currentQi(owner) <= maxQi(owner) - maxQi(owner) / 4L;
            case BINDING_DEMON_ROPE -> target != null
                    && targetWithinVisibleRange(owner, target, BINDING_ROPE_RANGE);
            // This is the only ranged preview that checks no line of sight.
            case LI_FIRE_ORB -> target != null && target.m_6084_() && canHit(owner, target)
                    && owner.m_146892_().m_82557_(target.m_146892_()) <= LI_FIRE_ORB_RANGE * LI_FIRE_ORB_RANGE;
            case PEACH_SWORD_THUNDER -> target != null
                    && targetWithinVisibleRange(owner, target, PEACH_SWORD_THUNDER_RANGE);
            // 400 is 20 squared, so the target must be within 20 blocks. The preview checks the
            // main-hand item, while activation validates the source stack.
            case PEACH_SWORD_STORM_IMBUE, THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE -> target != null && target.m_6084_()
                    && owner.m_21205_().m_41720_() instanceof StormImbuableSword
                    && !PeachSwordStormImbueHandler.refreshWouldBeNoOp(owner)
                    && owner.m_20280_(target) <= 400.0D;
            case THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT -> StormRiftAbilityService.canUseAtTarget(owner, target);
            // The dash preview derives its distance from the main-hand stack through
            // canPrepareGaleDash.
            case AZURE_DRAGON_GALE_DASH -> target != null && target.m_6084_() && canPrepareGaleDash(owner, target);
            case AZURE_DRAGON_REND, UNBREAKABLE_SHIELD_BASH -> target != null
                    && targetWithinVisibleRange(owner, target, SET_MELEE_RANGE);
            case UNBREAKABLE_SHIELD_BASTION -> owner.m_21223_() > 0.0F
                    && !UnbreakableShieldOrbitHandler.refreshWouldBeNoOp(owner);
        };
    }

    /** Best-effort check only; activate() always performs the authoritative payment. */
    public static boolean canAffordActivation(LivingEntity owner, TreasureAbility ability) {
        // Uses the same effectiveQiCost as tryPayQi, so water cost reduction is reflected in the
        // estimate.
        return owner != null && ability != null
                && currentQi(owner) >= effectiveQiCost(owner, ability);
    }

    /**
     * Returns null to reject before payment; otherwise the record carries whatever the matching
     * effect method reads later. This path only queries the world.
     */
    @Nullable
    private static PreparedActivation prepareActivation(
            ServerLevel level,
            LivingEntity owner,
            TreasureAbility ability,
            ItemStack source,
            @Nullable LivingEntity preferredTarget) {
        return switch (ability) {
            case MOUNTAIN_SUPPRESSING_SEAL -> prepareSealActivation(
                    level, owner, preferredTarget);
            case AZURE_WIND_FAN -> PreparedActivation.empty();
            // An empty pet list rejects the activation, so the orb is never charged for shielding
            // nothing.
            case SPIRIT_PACT_ORB -> {
                List<LivingEntity> pets = BeastCare.shieldTargets(owner);
                yield pets.isEmpty() ? null
                        : new PreparedActivation(null, null, pets);
            }
            case SPIRIT_NURTURING_GOURD -> throw new IllegalStateException(
                    "Gourd preparation belongs to its restoration branch");
            // The preferred target is passed through unchecked and may be null; both effect
            // methods fall back to the look direction.
            case BINDING_DEMON_ROPE, LI_FIRE_ORB -> new PreparedActivation(
                    preferredTarget, null, List.of());
            case PEACH_SWORD_THUNDER -> preparePeachSwordThunderActivation(
                    level, owner, preferredTarget);
            // A refresh that would change nothing is rejected before Qi is spent.
            case PEACH_SWORD_STORM_IMBUE, THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE ->
                    PeachSwordStormImbueHandler.refreshWouldBeNoOp(owner)
                            ? null : PreparedActivation.empty();
            case THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT -> prepareStormRiftActivation(
                    level, owner, preferredTarget);
            case AZURE_DRAGON_GALE_DASH -> prepareGaleDashActivation(
                    level, owner, source, preferredTarget);
            case AZURE_DRAGON_REND, UNBREAKABLE_SHIELD_BASH -> prepareFirstVisibleActivation(
                    level, owner, preferredTarget, SET_MELEE_RANGE);
            // This uses the two-argument no-op check with the source stack, whereas the preview
            // uses the one-argument form.
            case UNBREAKABLE_SHIELD_BASTION ->
                    UnbreakableShieldOrbitHandler.refreshWouldBeNoOp(owner, source)
                            ? null : PreparedActivation.empty();
        };
    }

    /**
     * A visible entity in range wins, and its bounding box center becomes the fallback point.
     * Otherwise a block hit along the look direction within 48 blocks becomes the seal center. A
     * miss or a non-finite hit yields null, which surfaces as no_target.
     */
    @Nullable
    private static PreparedActivation prepareSealActivation(
            ServerLevel level,
            LivingEntity owner,
            @Nullable LivingEntity preferredTarget) {
        LivingEntity entityTarget = resolveVisibleTarget(
                level, owner, preferredTarget, SEAL_LOCK_RANGE);
        if (entityTarget != null) {
            return new PreparedActivation(entityTarget,
                    entityTarget.m_20191_().m_82399_(), List.of(entityTarget));
        }

        Vec3 start = owner.m_146892_();
        Vec3 end = start.m_82549_(owner.m_20154_().m_82541_().m_82490_(SEAL_LOCK_RANGE));
        HitResult terrain = ChunkResidency.residentClip(level,
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner);
        return terrain.m_6662_() == HitResult.Type.BLOCK && isFinite(terrain.m_82450_())
                ? new PreparedActivation(null, terrain.m_82450_(), List.of()) : null;
    }

    /**
     * A null hunt plan rejects the activation; otherwise the plan is carried intact to
     * StormRiftAbilityService.activate.
     */
    @Nullable
    private static PreparedActivation prepareStormRiftActivation(
            ServerLevel level,
            LivingEntity owner,
            @Nullable LivingEntity preferredTarget) {
        StormRiftAbilityService.HuntPlan plan = StormRiftAbilityService
                .prepare(level, owner, preferredTarget);
        return plan == null ? null : PreparedActivation.huntingChain(plan);
    }

    /**
     * Keeps the preferred target whenever it passes range and sight checks, unlike the
     * first-visible variant below.
     */
    @Nullable
    private static PreparedActivation prepareVisibleActivation(
            ServerLevel level,
            LivingEntity owner,
            @Nullable LivingEntity preferredTarget,
            double range) {
        LivingEntity target = resolveVisibleTarget(level, owner, preferredTarget, range);
        return target == null ? null : PreparedActivation.target(target);
    }

    /**
     * Takes whichever valid entity the ray toward the preferred target hits first, which may be an
     * entity standing in front of it.
     */
    @Nullable
    private static PreparedActivation prepareFirstVisibleActivation(
            ServerLevel level,
            LivingEntity owner,
            @Nullable LivingEntity preferredTarget,
            double range) {
        LivingEntity target = resolveFirstVisibleTarget(level, owner, preferredTarget, range);
        return target == null ? null : PreparedActivation.target(target);
    }

    /**
     * An empty hit list rejects the volley, so PreparedActivation.volley never receives an empty
     * list.
     */
    @Nullable
    private static PreparedActivation preparePeachSwordThunderActivation(
            ServerLevel level,
            LivingEntity owner,
            @Nullable LivingEntity preferredTarget) {
        List<VisibleTargetHit> hits = resolvePeachSwordVolleyHits(level, owner, preferredTarget);
        return hits.isEmpty() ? null : PreparedActivation.volley(hits);
    }

    /**
     * Aims at the preferred target's m_146892_ point when it is alive, otherwise along the look
     * direction. The destination comes from the movement helper using the source's dash distance.
     * Targets are collected along the segment from the current position before any movement
     * happens.
     */
    @Nullable
    private static PreparedActivation prepareGaleDashActivation(
            ServerLevel level,
            LivingEntity owner,
            ItemStack source,
            @Nullable LivingEntity preferredTarget) {
        Vec3 direction = preferredTarget != null && preferredTarget.m_6084_()
                ? preferredTarget.m_146892_().m_82546_(owner.m_146892_())
                : owner.m_20154_();
        Vec3 destination = TreasureMovementHelper.resolveTreasureDashDestination(
                level, owner, direction,
                TreasureTierScaling.dashDistance(source));
        return destination == null ? null : new PreparedActivation(preferredTarget, destination,
                prepareGaleTargets(level, owner, owner.m_20182_(), destination));
    }

    /**
     * Applies realm scaling to a flat base value; every direct-damage ability except the volley
     * uses this.
     */
    private static float realmScaledAbilityDamage(LivingEntity owner, float base) {
        return SpellBalanceTable.realmScaledFlatDamage(owner, base);
    }

    /**
     * Returns the upgrade multiplier times the refinement power. Example: 1.2 * 1.5 gives 1.8. An
     * empty stack, a non-finite product or a non-positive product yields 1.0 instead.
     */
    private static double artifactEffectMultiplier(ItemStack source) {
        if (source == null || source.m_41619_()) {
            return 1.0D;
        }
        double multiplier = ArtifactUpgradeRegistry.effectMultiplier(source.m_41720_())
                * RefinementData.power(source);
        return Double.isFinite(multiplier) && multiplier > 0.0D ? multiplier : 1.0D;
    }

    /**
     * Clamped so a negative base can never produce negative damage.
     */
    private static float scaledArtifactBase(ItemStack source, float base) {
        return Math.max(0.0F, (float) (base * artifactEffectMultiplier(source)));
    }
    /**
     * Volley damage scales with the lightning arc spell instead of by realm.
     */
    private static float lightningSpellScaledAbilityDamage(LivingEntity owner, float base) {
        return SpellScalingHelper.scaledDamageFloat(owner, Spell.LIGHTNING_ARC, base);
    }

    /**
     * Requires a finite fallback point even when a target is locked, because preparation always
     * supplies one. A locked target that is still alive moves the center to its position at cast
     * time.
     */
    private static void activateSeal(
            ServerLevel level,
            LivingEntity owner,
            ItemStack source,
            @Nullable LivingEntity lockedTarget,
            @Nullable Vec3 fallbackCenter) {
        if (fallbackCenter == null || !isFinite(fallbackCenter)) return;
        TreasureTierScaling.tierOf(source);
        Vec3 center = lockedTarget != null && lockedTarget.m_6084_()
                ? lockedTarget.m_20182_() : fallbackCenter;
        FivePeaksSealHandler.CastResult seal = FivePeaksSealHandler.deployTreasureSeal(
                level, owner, center,
                TreasureTierScaling.sealSizePermille(source),
                realmScaledAbilityDamage(owner, TreasureTierScaling.sealContactDamage(source)),
                realmScaledAbilityDamage(owner, TreasureTierScaling.sealFusionDamage(source)));
        // A failed deployment plays a quieter, lower sound and sends no proc visual. The cooldown
        // is still committed by the caller.
        if (!seal.success()) {
            level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11668_,
                    SoundSource.PLAYERS, 0.55F, 0.55F);
            return;
        }
        level.m_8767_(new BlockParticleOption(
                        ParticleTypes.f_123794_, Blocks.f_152550_.m_49966_()),
                center.f_82479_, center.f_82480_ + 0.15D, center.f_82481_, 48, 2.4D, 0.22D, 2.4D, 0.08D);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11668_,
                SoundSource.PLAYERS, 0.75F, 0.72F);
        EquipmentProcVisualPacket.send(owner, lockedTarget, source,
                EquipmentProcVisualPacket.VisualStyle.EARTH, 26);
    }

    /**
     * Damages every hittable, visible entity inside a forward cone, launches and ignites those
     * that accepted the hit, then spreads fire on the ground and plays effects.
     */
    private static void activateFan(
            ServerLevel level,
            LivingEntity owner,
            ItemStack source,
            @Nullable LivingEntity aimTarget) {
        TreasureTierScaling.tierOf(source);
        float baseDamage = TreasureTierScaling.fanDamage(source);
        int launchBlocks = TreasureTierScaling.fanLaunchBlocks(source);
        double reach = TreasureTierScaling.fanFireReachBlocks(source);
        // Aims at the target only if canHit still accepts it, otherwise along the look direction;
        // both vectors are normalized for the cone test.
        Vec3 forward = aimTarget != null && canHit(owner, aimTarget)
                ? aimTarget.m_146892_().m_82546_(owner.m_146892_()).m_82541_()
                : owner.m_20154_().m_82541_();
        double range = FAN_SWEEP_RANGE;
        // The box is only a coarse filter. Candidates must also lie within the true sphere, inside
        // the cone and in sight. Example: a candidate straight ahead gives a dot of 1, while one
        // 70 degrees off gives about 0.34 and is excluded.
        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class, owner.m_20191_().m_82400_(range),
                candidate -> {
                    if (!canHit(owner, candidate)) return false;
                    Vec3 toward = candidate.m_146892_().m_82546_(owner.m_146892_());
                    return toward.m_82556_() <= range * range
                            && toward.m_82541_().m_82526_(forward) >= FAN_CONE_DOT
                            && owner.m_142582_(candidate);
                });
        int burnSeconds = TreasureTierScaling.fanBurnSeconds(source);
        for (LivingEntity target : targets) {
            // canApplyHit adds the apply-time sect check. Launch and fire happen only when the
            // damage was accepted.
            if (canApplyHit(owner, target) && target.m_6469_(treasureDamageSource(owner),
                    realmScaledAbilityDamage(owner, baseDamage))) {
                Vec3 push = target.m_20182_().m_82546_(owner.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                // A target directly above or below the owner has no horizontal offset, so it is
                // pushed along the flattened aim instead.
                if (push.m_82556_() < 1.0E-6D) push = forward.m_82542_(1.0D, 0.0D, 1.0D);
                AzureFanGustHandler.launch(level, owner, target, push, launchBlocks);
                // Targets for which m_5825_ is true are not set on fire.
                if (!target.m_5825_()) {
                    target.m_20254_(burnSeconds);
                }
            }
        }

        // Fire follows the horizontal aim; the particle trail below follows the full aim vector.
        spreadGaleFire(level, owner, forward, reach);
        Vec3 center = owner.m_146892_().m_82549_(forward.m_82490_(1.2D));
        level.m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_, center.f_82481_,
                48, GALE_LINE_RADIUS, 0.7D, GALE_LINE_RADIUS, 0.26D);
        // Places a particle burst every two blocks up to the rounded-up reach. The spread grows
        // with distance, for example 0.75 at step 4 and 1.5 at step 8.
        for (int step = 2; step <= Mth.m_14165_(reach); step += 2) {
            Vec3 point = owner.m_146892_().m_82549_(forward.m_82490_(step));
            level.m_8767_(ParticleTypes.f_123744_, point.f_82479_, point.f_82480_ - 0.6D, point.f_82481_,
                    6, 0.75D * step / 4.0D, 0.25D, 0.75D * step / 4.0D, 0.02D);
        }
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11893_,
                SoundSource.PLAYERS, 0.85F, 1.35F);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11874_,
                SoundSource.PLAYERS, 0.55F, 1.42F);
        EquipmentProcVisualPacket.send(owner, targets.isEmpty() ? null : targets.get(0), source,
                EquipmentProcVisualPacket.VisualStyle.WIND, 22);
    }

    /**
     * Lays fire in a widening fan of rows in front of the owner, skipped entirely when terrain
     * modification is not allowed.
     */
    private static void spreadGaleFire(ServerLevel level, LivingEntity owner, Vec3 forward, double reach) {
        if (!SpellTerrainDestructionHelper.canModifyBlocks(level, owner)) {
            return;
        }
        Vec3 horizontal = new Vec3(forward.f_82479_, 0.0D, forward.f_82481_);
        // A look straight up or down has no horizontal direction, so no fire is placed.
        if (horizontal.m_82556_() < 1.0E-6D) {
            return;
        }
        Vec3 direction = horizontal.m_82541_();
        // Perpendicular to the aim in the horizontal plane; it steps across each row.
        Vec3 lateral = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        Vec3 origin = owner.m_20182_();
        int placed = 0;
        // Rows begin 1.5 blocks out and advance one block at a time. Both loops stop once 56
        // blocks have been placed, so far rows can be cut short on open ground.
        for (double distance = 1.5D; distance <= reach
                && placed < FAN_FIRE_MAX_BLOCKS; distance += 1.0D) {
            double halfWidth = 0.45D * distance;
            // Half width grows as 0.45 times the distance, floored, with a minimum of 1. Example:
            // 1.5 gives 0.675, so 1 and 3 cells; 5.5 gives 2.475, so 2 and 5 cells; 9.5 gives
            // 4.275, so 4 and 9 cells.
            int component = Math.max(1, Mth.m_14107_(halfWidth));
            for (int cell = -component; cell <= component
                    && placed < FAN_FIRE_MAX_BLOCKS; cell++) {
                Vec3 candidate = origin.m_82549_(direction.m_82490_(distance))
                        .m_82549_(lateral.m_82490_(cell));
                if (placeGaleFire(level, owner, candidate)) {
                    placed++;
                }
            }
        }
    }

    /**
     * Walks down from the point, at most FAN_FIRE_DROP extra cells, looking for an empty or fire
     * cell above a block whose top face is sturdy. Returns true only when a new fire block was
     * set, so existing fire does not count toward the cap. Any blocked, solid or non-resident cell
     * ends the search.
     */
    private static boolean placeGaleFire(ServerLevel level, LivingEntity owner, Vec3 point) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                Mth.m_14107_(point.f_82479_), Mth.m_14107_(point.f_82480_), Mth.m_14107_(point.f_82481_));
        for (int shortDrop = 0; shortDrop <= FAN_FIRE_DROP; shortDrop++) {
            if (!GameTestEntityIsolationHooks.allowsGameTestFixtureBlockInteraction(owner, cursor)) {
                return false;
            }
            if (!ChunkResidency.isResident(level, cursor)) {
                return false;
            }
            BlockState current = level.m_8055_(cursor);
            BlockPos support = cursor.m_7495_();
            // A cell that is neither satisfying m_60795_ nor fire stops the descent, so fire never
            // reaches through solid ground.
            if (!current.m_60795_() && !(current.m_60734_() instanceof BaseFireBlock)) {
                return false;
            }
            if (!ChunkResidency.isResident(level, support)) {
                return false;
            }
            if (level.m_8055_(support).m_60783_(level, support, Direction.UP)) {
                // Supported existing fire is left alone and not counted.
                if (current.m_60734_() instanceof BaseFireBlock) {
                    return false;
                }
                // Flag 3 is passed through to the destruction helper along with the owner.
                return SpellTerrainDestructionHelper.setBlock(
                        level, cursor.m_7949_(),
                        BaseFireBlock.m_49245_(level, cursor), 3,
                        owner);
            }
            // Unsupported empty or fire cells continue the search one block lower.
            cursor.m_122184_(0, -1, 0);
        }
        return false;
    }

    /**
     * Fires the rope toward the live target's bounding box center, or along the look direction. If
     * launch returns null, no sound or visual plays, but Qi and cooldown are already spent.
     */
    private static void activateBindingRope(
            ServerLevel level,
            LivingEntity owner,
            ItemStack source,
            @Nullable LivingEntity aimTarget) {
        TreasureTierScaling.tierOf(source);
        Vec3 direction = aimTarget != null && aimTarget.m_6084_() && canHit(owner, aimTarget)
                ? aimTarget.m_20191_().m_82399_().m_82546_(owner.m_146892_())
                : owner.m_20154_();
        BindingRopeEntity projectile = BindingRopeEntity.launch(
                level, owner, direction, BINDING_ROPE_SPEED, BINDING_ROPE_RANGE,
                TreasureTierScaling.ropeBindTicks(source),
                realmScaledAbilityDamage(owner, TreasureTierScaling.ropeContactDamage(source)));
        if (projectile == null) return;
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11745_,
                SoundSource.PLAYERS, 0.82F, 1.18F);
        EquipmentProcVisualPacket.send(owner, aimTarget, source,
                EquipmentProcVisualPacket.VisualStyle.BIND, 26);
    }

    /**
     * The orb always spawns along the look direction. The aim target only feeds the proc visual.
     */
    private static void activateLiFireOrb(
            ServerLevel level,
            LivingEntity owner,
            ItemStack source,
            @Nullable LivingEntity aimTarget) {
        TreasureTierScaling.tierOf(source);
        Vec3 direction = owner.m_20154_().m_82541_();
        Vec3 origin = owner.m_146892_().m_82520_(
                direction.f_82479_ * LI_FIRE_ORB_SPAWN_AHEAD,
                0.35D,
                direction.f_82481_ * LI_FIRE_ORB_SPAWN_AHEAD);
        LiFireOrbEntity orb = LiFireOrbEntity.launch(
                level, owner, origin,
                TreasureTierScaling.fireOrbBoltCount(source),
                TreasureTierScaling.fireOrbDamageMultiplier(source),
                TreasureTierScaling.fireOrbDestructionMultiplier(source));
        if (orb == null) {
            return;
        }
        level.m_8767_(ParticleTypes.f_123744_,
                origin.f_82479_, origin.f_82480_, origin.f_82481_, 42, 0.55D, 0.55D, 0.55D, 0.03D);
        level.m_8767_(ParticleTypes.f_123756_,
                origin.f_82479_, origin.f_82480_, origin.f_82481_, 8, 0.35D, 0.35D, 0.35D, 0.02D);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_11874_, SoundSource.PLAYERS, 0.92F, 0.72F);
        EquipmentProcVisualPacket.send(owner, aimTarget, source,
                EquipmentProcVisualPacket.VisualStyle.FIRE, 28);
    }

    /**
     * With a hittable hint, a single ray toward it supplies at most one hit, possibly a nearer
     * entity in the way. Without a usable hint, aim assist gathers up to three lightning-valid
     * targets. Each candidate must then pass canResolveSingleLightningHit, and the result is an
     * immutable list.
     */
    private static List<VisibleTargetHit> resolvePeachSwordVolleyHits(
            ServerLevel level,
            LivingEntity owner,
            @Nullable LivingEntity aimHint) {
        List<VisibleTargetHit> candidates = new ArrayList<>(PEACH_SWORD_THUNDER_MAX_BOLTS);
        if (aimHint != null && canHit(owner, aimHint)) {
            VisibleTargetHit first = resolveFirstVisibleTargetHit(
                    level, owner, aimHint, PEACH_SWORD_THUNDER_RANGE);
            if (first != null) {
                candidates.add(first);
            }
        } else {
            for (LightningArcHandler.AimAssistTarget target :
                    LightningArcHandler.acquireAimAssistTargets(
                            level,
                            owner,
                            PEACH_SWORD_THUNDER_RANGE,
                            candidate -> canHit(owner, candidate)
                                    && LightningArcHandler.isValidLightningTarget(
                                            owner, candidate),
                            PEACH_SWORD_THUNDER_MAX_BOLTS)) {
                candidates.add(new VisibleTargetHit(target.target(), target.contact()));
            }
        }
        List<VisibleTargetHit> eligible = new ArrayList<>(candidates.size());
        for (VisibleTargetHit candidate : candidates) {
            if (LightningArcHandler.canResolveSingleLightningHit(
                    level, owner, owner.m_146892_(),
                    candidate.target(), candidate.contact())) {
                eligible.add(candidate);
            }
        }
        return List.copyOf(eligible);
    }

    /**
     * Resolves one bolt per prepared hit, draws each arc, and sends one proc visual naming the
     * first target that accepted a bolt.
     */
    private static void activatePeachSwordThunderVolley(
            ServerLevel level,
            LivingEntity owner,
            ItemStack source,
            List<VisibleTargetHit> hits) {
        // Validation already required a TieredWeapon for this ability; this repeats that check on
        // the stack that is actually used.
        if (hits.isEmpty() || !(source.m_41720_() instanceof TieredWeapon)) {
            return;
        }
        Vec3 origin = owner.m_146892_();
        LivingEntity firstAccepted = null;
        // Damage is scaled once and shared by every bolt.
        float scaledBaseDamage = lightningSpellScaledAbilityDamage(
                owner, TreasureTierScaling.peachVolleyDamage(source));
        // The rider snapshot is taken once before the loop, so each bolt sees the imbue state as
        // it was before the volley.
        PeachSwordStormImbueHandler.OwnLeftClickImbueSnapshot riderSnapshot =
                PeachSwordStormImbueHandler.snapshotOwnLeftClickImbue(owner, source);
        for (VisibleTargetHit hit : hits) {
            LivingEntity target = hit.target();
            // A non-finite contact falls back to the target's center.
            Vec3 contact = isFinite(hit.contact()) ? hit.contact() : centerOf(target);
            // Each bolt deals at least 1 damage before the rider snapshot adjusts it.
            float hostDamage = Math.max(1.0F, scaledBaseDamage);
            ExorcismWeapon weapon = ExorcismWeapon.of(source);
            PeachSwordStormImbueHandler.OwnLeftClickDamageSnapshot damageSnapshot =
                    PeachSwordStormImbueHandler.snapshotOwnLeftClickDamage(
                            owner, target, weapon, hostDamage);
            LightningArcHandler.ResolvedLightningHit result;
            // The rider scope wraps only this bolt's resolution, so the next target gets a fresh
            // damage snapshot.
            try (PeachSwordStormImbueHandler.Suppression ignored = PeachSwordStormImbueHandler.ownLeftClickRider(
                    owner, target, riderSnapshot, damageSnapshot)) {
                result = LightningArcHandler.resolveSingleLightningHit(
                        level, owner, owner, origin, target,
                        damageSnapshot.totalDamage(), null, contact);
            }
            // A bolt that struck nothing has no endpoint. It draws toward the planned contact and
            // plays the empty-cast sound.
            Vec3 endpoint = result.struckSomething() ? result.contact() : null;
            boolean reachedTarget = endpoint != null && result.validTarget();
            // The apex is computed only for a valid target, so arcs that hit terrain stay
            // straight.
            Vec3 apex = reachedTarget ? peachSwordApex(level, owner, target, endpoint) : null;
            List<Vec3> nodes = endpoint == null ? List.of()
                    : apex == null ? List.of(endpoint) : List.of(apex, endpoint);
            Vec3 visualTargetPoint = apex != null ? apex : endpoint != null ? endpoint : contact;
            LightningArcVisualPacket.send(level, owner, visualTargetPoint.m_82546_(origin),
                    nodes, LightningArcHandler.nextArcVisualSeed(owner));
            if (endpoint != null) {
                LightningArcHandler.playArcContactSounds(level, owner, endpoint);
                // Only the first accepted target is recorded for the proc visual.
                if (firstAccepted == null && result.validTarget()) {
                    firstAccepted = target;
                }
            } else {
                LightningArcHandler.playArcEmptyCastSound(level, owner);
            }
        }
        EquipmentProcVisualPacket.send(owner, firstAccepted, source,
                EquipmentProcVisualPacket.VisualStyle.THUNDER, 20);
    }

    /**
     * Finds a point above the strike for the arc to bend through. It starts at the higher of the
     * contact height and f_82292_ of the target's box, and rises up to 3 blocks, stopping 0.15
     * below any ceiling. Example: a ceiling 2.15 above gives an apex 2.0 up; a ceiling 1.0 above
     * leaves 0.85, below the minimum, so it returns null.
     */
    @Nullable
    private static Vec3 peachSwordApex(
            ServerLevel level, LivingEntity owner, LivingEntity target, Vec3 contact) {
        double base = Math.max(contact.f_82480_, target.m_20191_().f_82292_);
        Vec3 from = new Vec3(contact.f_82479_, base, contact.f_82481_);
        Vec3 to = from.m_82520_(0.0D, PEACH_SWORD_THUNDER_APEX_HEIGHT, 0.0D);
        HitResult ceiling = level.m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        double height = ceiling.m_6662_() == HitResult.Type.MISS
                ? PEACH_SWORD_THUNDER_APEX_HEIGHT
                : ceiling.m_82450_().f_82480_ - from.f_82480_ - 0.15D;
        return Double.isFinite(height) && height >= PEACH_SWORD_THUNDER_MIN_APEX_HEIGHT
                ? from.m_82520_(0.0D, height, 0.0D) : null;
    }
    /**
     * Sets a new imbue expiry on the sword, preferring the main-hand stack and falling back to the
     * source stack. It returns without effect when neither is a storm-imbuable sword.
     */
    private static void activateStormImbue(ServerLevel level, LivingEntity owner, ItemStack source) {
        if (!(source.m_41720_() instanceof StormImbuableSword)) {
            return;
        }
        // Prefer the main-hand sword; fall back to the source stack.
        ItemStack weaponStack = owner.m_21205_();
        StormImbuableSword weapon = StormImbueState.swordOf(weaponStack);
        if (weapon == null) {
            weaponStack = source;
            weapon = StormImbueState.swordOf(weaponStack);
        }
        if (weapon == null) {
            return;
        }
        // The expiry is current game time plus the sword's duration, saturating at Long.MAX_VALUE.
        StormImbueState.setImbueExpiry(weaponStack, saturatingAdd(
                sharedGameTime(owner), weapon.imbueDurationTicks()));
        if (owner instanceof ServerPlayer player) {
            // Players get the same m_38946_ call on f_36095_ that commitCooldown makes after stack
            // changes.
            player.f_36095_.m_38946_();
        }
        Vec3 center = centerOf(owner);
        level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_ + 0.25D, center.f_82481_,
                22, 0.42D, 0.55D, 0.42D, 0.06D);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_12521_,
                SoundSource.PLAYERS, 0.58F, 1.62F);
        EquipmentProcVisualPacket.send(owner, null, source,
                EquipmentProcVisualPacket.VisualStyle.THUNDER, 26);
    }

    /**
     * Returns whether the effect happened; finishPaidActivation ignores the result.
     */
    private static boolean activateFifthBatchAbility(
            ServerLevel level,
            LivingEntity owner,
            TreasureAbility ability,
            ItemStack source,
            PreparedActivation prepared) {
        return switch (ability) {
            case AZURE_DRAGON_GALE_DASH -> activateAzureDragonGaleDash(
                    level, owner, source, prepared.destination(), prepared.targets());
            case AZURE_DRAGON_REND -> activateFixedSetMelee(level, owner, source, ability,
                    prepared.target(), TreasureDamageSourceHelper.fifthBatchAbility(level, owner));
            case UNBREAKABLE_SHIELD_BASTION -> {
                // The set effect and sound follow only a successful orbit activation.
                if (!UnbreakableShieldOrbitHandler.activate(level, owner, source)) {
                    yield false;
                }
                EquipmentSetEffectService.activateBastion(owner, source);
                level.m_5594_(null, owner.m_20183_(), SoundEvents.f_12346_,
                        SoundSource.PLAYERS, 0.82F, 0.68F);
                yield true;
            }
            case UNBREAKABLE_SHIELD_BASH -> activateFixedSetMelee(
                    level, owner, source, ability, prepared.target(),
                    SpellDamageSourceHelper.markBlunt(
                            TreasureDamageSourceHelper.fifthBatchAbility(level, owner)));
            default -> false;
        };
    }
    /**
     * Moves the owner first. Damage applies only if the owner really moved at least 0.7 blocks
     * (0.49 squared), so a blocked dash hits nothing. Targets were chosen from the pre-move
     * segment, and pushes point away from the start position.
     */
    private static boolean activateAzureDragonGaleDash(
            ServerLevel level,
            LivingEntity owner,
            ItemStack source,
            @Nullable Vec3 rawDestination,
            List<LivingEntity> targets) {
        if (rawDestination == null) {
            return false;
        }

        Vec3 start = owner.m_20182_();
        TreasureMovementHelper.moveToResolvedDestination(owner, rawDestination);
        boolean moved = owner.m_20182_().m_82557_(start) >= 0.7D * 0.7D;
        if (!moved) return false;

        DamageSource damageSource = TreasureDamageSourceHelper.fifthBatchAbility(level, owner);
        LivingEntity firstPreparedTarget = targets.isEmpty() ? null : targets.get(0);
        LivingEntity firstAcceptedTarget = null;
        float baseDamage = TreasureTierScaling.dashDamage(source);

        for (LivingEntity target : targets) {
            if (!canApplyHit(owner, target)) {
                continue;
            }
            boolean accepted = target.m_6469_(damageSource,
                    realmScaledAbilityDamage(owner, baseDamage));
            if (!accepted) {
                continue;
            }
            if (firstAcceptedTarget == null) {
                firstAcceptedTarget = target;
            }
            Vec3 push = target.m_20182_().m_82546_(start).m_82542_(1.0D, 0.0D, 1.0D);
            // A target standing on the start's vertical line, or one immune to forced movement,
            // keeps the damage but gets no push.
            if (push.m_82556_() <= 1.0E-6D || DharmaBodyControlImmunityHandler.isImmune(
                    target, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, owner)) {
                continue;
            }
            // Horizontal push of 0.45 with a 0.10 upward component.
            push = push.m_82541_().m_82490_(0.45D);
            target.m_5997_(push.f_82479_, 0.10D, push.f_82481_);
            target.f_19864_ = true;
        }

        Vec3 actualEnd = owner.m_20182_();
        // ACCEPTED if any target took damage, ACTIVATED when the path held no targets, DEFLECTED
        // when every prepared target refused.
        TreasureAbilityVisualPacket.Outcome outcome =
                firstAcceptedTarget != null ? TreasureAbilityVisualPacket.Outcome.ACCEPTED
                        : targets.isEmpty() ? TreasureAbilityVisualPacket.Outcome.ACTIVATED
                        : TreasureAbilityVisualPacket.Outcome.DEFLECTED;
        LivingEntity visualTarget = firstAcceptedTarget != null
                ? firstAcceptedTarget : firstPreparedTarget;
        TreasureAbilityVisualPacket.send(
                owner,
                visualTarget,
                TreasureAbility.AZURE_DRAGON_GALE_DASH,
                outcome,
                start,
                actualEnd);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11893_,
                SoundSource.PLAYERS, 0.72F, 1.48F);
        EquipmentProcVisualPacket.send(owner, firstAcceptedTarget, source,
                EquipmentProcVisualPacket.VisualStyle.FOUR_SYMBOLS, 26);
        return true;
    }
    /**
     * One fixed-damage hit on the prepared target. The visual is sent even on a deflection.
     * Bleeding or a push and effect follow only an accepted hit.
     */
    private static boolean activateFixedSetMelee(
            ServerLevel level,
            LivingEntity owner,
            ItemStack source,
            TreasureAbility ability,
            @Nullable LivingEntity target,
            DamageSource damageSource) {
        if (target == null || damageSource == null) {
            return false;
        }
        // Rend uses tier scaling, while the bash uses 6 times the artifact multiplier. Example: a
        // multiplier of 1.5 gives 9 before realm scaling. Any other ability yields 0 and is
        // rejected.
        float baseDamage = switch (ability) {
            case AZURE_DRAGON_REND -> TreasureTierScaling.azureRendDamage(source);
            case UNBREAKABLE_SHIELD_BASH -> scaledArtifactBase(source, 6.0F);
            default -> 0.0F;
        };
        if (baseDamage <= 0.0F) {
            return false;
        }
        boolean accepted = canApplyHit(owner, target) && target.m_6469_(damageSource,
                realmScaledAbilityDamage(owner, baseDamage));
        TreasureAbilityVisualPacket.send(
                owner,
                target,
                ability,
                accepted
                        ? TreasureAbilityVisualPacket.Outcome.ACCEPTED
                        : TreasureAbilityVisualPacket.Outcome.DEFLECTED,
                owner.m_20182_(),
                target.m_20182_());
        if (!accepted) {
            return false;
        }
        if (ability == TreasureAbility.AZURE_DRAGON_REND) {
            // Bleeding is applied with arguments 1 and 100.
            BleedingHelper.apply(target, owner, null, 1, 100);
        } else if (ability == TreasureAbility.UNBREAKABLE_SHIELD_BASH) {
            // The bash push is horizontal away from the owner at 0.85 with 0.18 upward, skipped
            // for a zero offset or forced-movement immunity. The effect below applies either way.
            Vec3 push = target.m_20182_().m_82546_(owner.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            if (push.m_82556_() > 1.0E-6D && !DharmaBodyControlImmunityHandler.isImmune(
                    target, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, owner)) {
                push = push.m_82541_().m_82490_(0.85D);
                target.m_5997_(push.f_82479_, 0.18D, push.f_82481_);
                target.f_19864_ = true;
            }
            // A 30-tick f_19597_ effect at amplifier 1.
            target.m_147207_(new MobEffectInstance(
                    MobEffects.f_19597_, 30, 1, false, true, true), owner);
        }
        EquipmentProcVisualPacket.VisualStyle visualStyle = ability == TreasureAbility.AZURE_DRAGON_REND
                ? EquipmentProcVisualPacket.VisualStyle.FOUR_SYMBOLS
                : EquipmentProcVisualPacket.VisualStyle.BASTION;
        EquipmentProcVisualPacket.send(owner, target, source, visualStyle, 24);
        level.m_5594_(null, target.m_20183_(),
                ability == TreasureAbility.UNBREAKABLE_SHIELD_BASH
                ? SoundEvents.f_12346_ : SoundEvents.f_12317_,
                SoundSource.PLAYERS,
                0.75F, ability == TreasureAbility.UNBREAKABLE_SHIELD_BASH ? 0.65F : 0.92F);
        return true;
    }

    /**
     * Keeps the preferred target if it is hittable, in range and in sight. Otherwise it casts
     * along the look direction and returns the first hittable entity before the first block.
     * maxDistance is a squared distance in both branches.
     */
    @Nullable
    private static LivingEntity resolveVisibleTarget(
            ServerLevel level,
            LivingEntity owner,
            @Nullable LivingEntity preferredTarget,
            double range) {
        if (preferredTarget != null && canHit(owner, preferredTarget)
                && owner.m_146892_().m_82557_(preferredTarget.m_146892_()) <= range * range
                && owner.m_142582_(preferredTarget)) {
            return preferredTarget;
        }
        Vec3 start = owner.m_146892_();
        Vec3 movement = owner.m_20154_().m_82541_().m_82490_(range);
        Vec3 end = start.m_82549_(movement);
        HitResult terrain = ChunkResidency.residentClip(level,
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner);
        double maxDistance = terrain.m_6662_() == HitResult.Type.MISS
                ? range * range : start.m_82557_(terrain.m_82450_());
        EntityHitResult hit = ProjectileUtil.m_37287_(
                owner, start, end, owner.m_20191_().m_82369_(movement).m_82400_(1.0D),
                candidate -> candidate instanceof LivingEntity living && canHit(owner, living), maxDistance);
        return hit != null && hit.m_82443_() instanceof LivingEntity living ? living : null;
    }

    @Nullable
    private static LivingEntity resolveFirstVisibleTarget(
            ServerLevel level,
            LivingEntity owner,
            @Nullable LivingEntity preferredTarget,
            double range) {
        // Drops the contact point from resolveFirstVisibleTargetHit.
        VisibleTargetHit hit = resolveFirstVisibleTargetHit(
                level, owner, preferredTarget, range);
        return hit == null ? null : hit.target();
    }

    @Nullable
    private static VisibleTargetHit resolveFirstVisibleTargetHit(
            ServerLevel level,
            LivingEntity owner,
            @Nullable LivingEntity preferredTarget,
            double range) {
        // Casts toward the preferred target when it is hittable, otherwise along the look
        // direction, and returns the first hittable entity before terrain with its contact point.
        // Unlike resolveVisibleTarget, a preferred target standing behind another entity is not
        // returned.
        Vec3 start = owner.m_146892_();
        Vec3 preferredDirection = preferredTarget != null && canHit(owner, preferredTarget)
                ? preferredTarget.m_146892_().m_82546_(start) : owner.m_20154_();
        // A zero-length direction cannot be normalized, so no target is returned.
        if (preferredDirection.m_82556_() < 1.0E-12D) return null;
        Vec3 movement = preferredDirection.m_82541_().m_82490_(range);
        Vec3 end = start.m_82549_(movement);
        HitResult terrain = ChunkResidency.residentClip(level,
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner);
        double maxDistance = terrain.m_6662_() == HitResult.Type.MISS
                ? range * range : start.m_82557_(terrain.m_82450_());
        EntityHitResult hit = ProjectileUtil.m_37287_(
                owner, start, end,
                owner.m_20191_().m_82369_(movement).m_82400_(1.0D),
                candidate -> candidate instanceof LivingEntity living && canHit(owner, living),
                maxDistance);
        if (hit != null && hit.m_82443_() instanceof LivingEntity living) {
            Vec3 contact = hit.m_82450_();
            // A missing or non-finite contact falls back to the entity's center.
            return new VisibleTargetHit(living,
                    contact != null && isFinite(contact) ? contact : centerOf(living));
        }
        return null;
    }

    /**
     * Null counts as not finite.
     */
    private static boolean isFinite(Vec3 point) {
        return point != null && Double.isFinite(point.f_82479_)
                && Double.isFinite(point.f_82480_) && Double.isFinite(point.f_82481_);
    }

    /**
     * Weapon abilities also require the source to be a TieredWeapon in validation.
     */
    private static boolean isActiveWeaponAbility(TreasureAbility ability) {
        return ability == TreasureAbility.PEACH_SWORD_THUNDER
                || ability == TreasureAbility.PEACH_SWORD_STORM_IMBUE
                || ability == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE
                || ability == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT
                || isFifthBatchAbility(ability);
    }

    /**
     * These abilities skip dispatchPreparedActivation and run through activateFifthBatchAbility.
     */
    private static boolean isFifthBatchAbility(TreasureAbility ability) {
        return ability == TreasureAbility.AZURE_DRAGON_GALE_DASH
                || ability == TreasureAbility.AZURE_DRAGON_REND
                || ability == TreasureAbility.UNBREAKABLE_SHIELD_BASTION
                || ability == TreasureAbility.UNBREAKABLE_SHIELD_BASH;
    }
    /**
     * Preview-only check that a dash toward the target has a destination. It uses the main-hand
     * stack's dash distance rather than the source stack's.
     */
    private static boolean canPrepareGaleDash(LivingEntity owner, LivingEntity target) {
        if (!(owner.m_9236_() instanceof ServerLevel level) || target == null) {
            return false;
        }
        return TreasureMovementHelper.resolveTreasureDashDestination(
                level, owner, target.m_146892_().m_82546_(owner.m_146892_()),
                TreasureTierScaling.dashDistance(owner.m_21205_())) != null;
    }

    /**
     * The box between start and end, inflated by GALE_LINE_RADIUS, is only a coarse filter. Each
     * target's box center must also lie within 1.4 blocks of the segment. Results are sorted by
     * squared distance from the start, so the first entry is the nearest.
     */
    private static List<LivingEntity> prepareGaleTargets(
            ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end) {
        AABB hitbox = new AABB(start, end).m_82400_(GALE_LINE_RADIUS);
        return level.m_6443_(LivingEntity.class, hitbox,
                        target -> canHit(owner, target)
                                && pointSegmentDistanceSqr(
                                target.m_20191_().m_82399_(), start, end)
                                <= GALE_LINE_RADIUS * GALE_LINE_RADIUS)
                .stream()
                .sorted(Comparator.comparingDouble(target ->
                        target.m_20182_().m_82557_(start)))
                .toList();
    }
    /**
     * Projects the point onto the segment and clamps the projection to its ends. Example: from
     * (0,0,0) to (10,0,0), point (4,1,0) projects at 0.4 onto (4,0,0), giving 1; point (-3,0,0)
     * clamps to 0 and gives 9. A near-zero segment degrades to the distance from start.
     */
    private static double pointSegmentDistanceSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double denominator = segment.m_82556_();
        if (denominator <= 1.0E-9D) {
            return point.m_82557_(start);
        }
        double progress = Math.max(0.0D, Math.min(1.0D,
                point.m_82546_(start).m_82526_(segment) / denominator));
        return point.m_82557_(start.m_82549_(segment.m_82490_(progress)));
    }

    /**
     * Range is compared as a squared distance between the two m_146892_ points, plus the owner's
     * m_142582_ sight check.
     */
    private static boolean targetWithinVisibleRange(LivingEntity owner, LivingEntity target, double range) {
        return canHit(owner, target)
                && owner.m_146892_().m_82557_(target.m_146892_()) <= range * range
                && owner.m_142582_(target);
    }

    /**
     * True when no block is hit, or when the hit lies at or beyond the end within CONTACT_EPSILON.
     */
    private static boolean clearSegment(ServerLevel level, LivingEntity context, Vec3 start, Vec3 end) {
        HitResult hit = level.m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, context));
        return hit.m_6662_() == HitResult.Type.MISS
                || start.m_82557_(hit.m_82450_()) >= start.m_82557_(end) - CONTACT_EPSILON;
    }

    /**
     * Rejects the owner itself, targets in another level, and targets failing the m_6084_,
     * m_213877_, m_5833_ or m_6087_ checks. Owners off a server level and friendly summons are
     * also rejected. Last come the soul state and sect targeting rules.
     */
    private static boolean canHit(LivingEntity owner, LivingEntity target) {
        if (target == owner || target.m_9236_() != owner.m_9236_() || !target.m_6084_()
                || target.m_213877_() || target.m_5833_() || !target.m_6087_()) return false;
        if (!(owner.m_9236_() instanceof ServerLevel)) return false;
        if (SummonOwnerRules.isFriendlyTo(owner, target)) return false;
        return SoulStateHandler.canOrdinaryAffect(owner, target)
               && SectCombatHandler.canTargetOffensiveEffect(owner, target);
    }

    /** Adds the apply-time sect check on top of canHit. */
    private static boolean canApplyHit(LivingEntity owner, LivingEntity target) {
        return canHit(owner, target) && SectCombatHandler.canApplyOffensiveEffect(owner, target);
    }

    /**
     * The entity's position raised by half its height.
     */
    private static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
    }

    /**
     * The per-ability lockout is always committed. Players also get the shared item cooldown when
     * the tier gives a positive duration and the item has no left-click ability or is not an
     * ActiveTreasureEquipment, matching the check in validateActivationRequest.
     */
    private static void commitCooldown(LivingEntity owner, ItemStack source, TreasureAbility ability) {
        EquipmentProcCooldowns.commit(owner, source, ability);
        if (owner instanceof ServerPlayer player) {
            int ticks = TreasureTierScaling.cooldownTicks(ability, source);
            // Treasures with a left-click ability rely only on the per-ability lockout.
            if (ticks > 0 && (!(source.m_41720_() instanceof ActiveTreasureEquipment treasure)
                    || treasure.leftClickAbility() == null)) {
                player.m_36335_().m_41524_(source.m_41720_(), ticks);
            }
            player.f_36095_.m_38946_();
        }
    }

    /**
     * Direct spell damage from the owner, marked as treasure damage.
     */
    private static DamageSource treasureDamageSource(LivingEntity owner) {
        return SpellDamageSourceHelper.markTreasure(
                SpellDamageSourceHelper.directSpell(owner));
    }

    /**
     * Charges the effective cost from whichever Qi store the owner has: the player capability, an
     * NPC's own pool after an explicit balance check, or maid data. A player without the
     * capability and any other owner type fail to pay. A zero or negative cost passes without
     * charging and without the resonance callback.
     */
    private static boolean tryPayQi(LivingEntity owner, TreasureAbility ability) {
        long cost = effectiveQiCost(owner, ability);
        if (cost <= 0L) return true;

        boolean paid = false;
        if (owner instanceof ServerPlayer player) {
            paid = CultivationCapability.get(player)
                    .map(data -> data.consumeQi(cost)).orElse(false);
        } else if (owner instanceof WanderingCultivatorEntity npc && npc.getCurrentQi() >= cost) {
            npc.deductQi(cost);
            paid = true;
        } else {
            MaidCultivationState maid = MaidCultivationAccess.find(owner);
            if (maid != null) {
                paid = maid.data().consumeQi(cost);
            }
        }
        if (paid) {
            // Report the base cost together with the effective amount paid.
            EquipmentSetEffectService.onElementalResonanceApplied(
                    owner, null, QiElement.WATER, ability.qiCost(), cost);
        }
        return paid;
    }

    /**
     * A null ability costs nothing; otherwise the water reduction helper adjusts the base cost.
     */
    public static long effectiveQiCost(LivingEntity owner, TreasureAbility ability) {
        return ability == null ? 0L
                : EquipmentQiRestorationHelper.applyWaterCostReduction(owner, ability.qiCost());
    }
    /**
     * Returns 0 for owners with no Qi store, which makes the gourd preview false and the gourd
     * request 1 point.
     */
    private static long maxQi(LivingEntity owner) {
        if (owner instanceof ServerPlayer player) {
            return CultivationCapability.get(player)
                    .map(CultivationData::getMaxQi).orElse(0L);
        }
        if (owner instanceof WanderingCultivatorEntity npc) {
            return npc.getMaxQi();
        }
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        return maid == null ? 0L : maid.data().getMaxQi();
    }

    /**
     * Reads from the same store tryPayQi charges; 0 when none exists.
     */
    private static long currentQi(LivingEntity owner) {
        if (owner instanceof ServerPlayer player) {
            return CultivationCapability.get(player)
                    .map(CultivationData::getCurrentQi).orElse(0L);
        }
        if (owner instanceof WanderingCultivatorEntity npc) {
            return npc.getCurrentQi();
        }
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        return maid == null ? 0L : maid.data().getCurrentQi();
    }

    /**
     * Returns the amount actually restored, which the gourd treats as failure when it is not
     * positive.
     */
    private static long restoreQi(LivingEntity owner, long requested) {
        return EquipmentQiRestorationHelper.restore(owner, requested);
    }

    /**
     * A non-positive increment returns the value unchanged. Example: Long.MAX_VALUE - 5 plus 10
     * yields Long.MAX_VALUE instead of wrapping.
     */
    private static long saturatingAdd(long value, long increment) {
        if (increment <= 0L) return value;
        return value > Long.MAX_VALUE - increment ? Long.MAX_VALUE : value + increment;
    }

    /**
     * Reads the time from the level returned by m_129783_, not from the owner's own level.
     * Long.MIN_VALUE stands in when there is no server.
     */
    private static long sharedGameTime(LivingEntity owner) {
        return owner.m_20194_() == null ? Long.MIN_VALUE
                : owner.m_20194_().m_129783_().m_46467_();
    }
    /**
     * Only players and wandering cultivators are pushed; maid state is not synced here.
     */
    private static void syncQi(LivingEntity owner) {
        if (owner instanceof ServerPlayer player) {
            CapabilityEvents.syncToClient(player);
        } else if (owner instanceof WanderingCultivatorEntity npc) {
            npc.syncCombatQiNow();
        }
    }

    /**
     * A success always carries an empty key. A failure may also carry an empty key, as
     * preparationFailure produces for bastion and silent imbue refreshes.
     */
    public record ActivationResult(boolean success, String messageKey) {
        public static ActivationResult ok() {
            return new ActivationResult(true, "");
        }

        public static ActivationResult fail(String messageKey) {
            return new ActivationResult(false, messageKey);
        }
    }

    /**
     * A target paired with the point where a ray or aim assist met it.
     */
    private record VisibleTargetHit(LivingEntity target, Vec3 contact) {
    }

    /**
     * Targets and geometry produced before the one-shot Qi payment.
     */
    private record PreparedActivation(
            @Nullable LivingEntity target,
            @Nullable Vec3 destination,
            List<LivingEntity> targets,
            @Nullable Vec3 contact,
            List<VisibleTargetHit> hits,
            @Nullable StormRiftAbilityService.HuntPlan stormRiftPlan) {
        /**
         * Null lists become empty, and both lists are copied so the prepared state cannot change
         * between payment and effect.
         */
        private PreparedActivation {
            targets = targets == null ? List.of() : List.copyOf(targets);
            hits = hits == null ? List.of() : List.copyOf(hits);
        }

        /**
         * Convenience form without hits or hunt plan.
         */
        private PreparedActivation(
                @Nullable LivingEntity target,
                @Nullable Vec3 destination,
                List<LivingEntity> targets,
                @Nullable Vec3 contact) {
            this(target, destination, targets, contact, List.of(), null);
        }

        /**
         * Form used when only a target, destination and target list are known.
         */
        private PreparedActivation(
                @Nullable LivingEntity target,
                @Nullable Vec3 destination,
                List<LivingEntity> targets) {
            this(target, destination, targets, null, List.of(), null);
        }

        /**
         * For abilities that need no targets or geometry.
         */
        private static PreparedActivation empty() {
            return new PreparedActivation(null, null, List.of());
        }

        /**
         * The single target also fills the target list.
         */
        private static PreparedActivation target(LivingEntity target) {
            return new PreparedActivation(target, null, List.of(target));
        }

        /**
         * Requires a non-empty list because it reads the first hit;
         * preparePeachSwordThunderActivation rejects empty lists before calling.
         */
        private static PreparedActivation volley(List<VisibleTargetHit> hits) {
            VisibleTargetHit first = hits.get(0);
            return new PreparedActivation(first.target(), null,
                    hits.stream().map(VisibleTargetHit::target).toList(), first.contact(), hits, null);
        }

        /**
         * Keeps the primary target and contact for reference; the rift reads only the plan.
         */
        private static PreparedActivation huntingChain(StormRiftAbilityService.HuntPlan plan) {
            return new PreparedActivation(plan.primaryTarget(), null, List.of(),
                    plan.primaryContact(), List.of(), plan);
        }

        @Nullable
        public LivingEntity target() {
            return target;
        }

        @Nullable
        public Vec3 destination() {
            return destination;
        }

        @Nullable
        public Vec3 contact() {
            return contact;
        }

        @Nullable
        public StormRiftAbilityService.HuntPlan stormRiftPlan() {
            return stormRiftPlan;
        }
    }
}
