/*
 * Runs treasure abilities on the server: a request is validated, its targets or destination are
 * resolved, Qi is paid, and then the effect is applied, the cooldown committed and Qi synced to
 * the client. activate drives this order. Preparation yields a PreparedActivation snapshot before
 * any Qi is spent, so a request that finds no target fails without cost. The gourd leaves this
 * path early and only restores Qi. canBeginActivation, canUseAtTarget and canAffordActivation give
 * read-only previews for the same rules. The class keeps no state of its own; cooldowns, Qi and
 * imbue data live in the collaborating services, capabilities and item stacks.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.spell.Spell;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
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
 * Static-only service; the private constructor blocks instances, and every entry point takes the
 * owner and the source stack explicitly.
 */
public final class TreasureAbilityService {
    /**
     * Ranges are in blocks. They are compared as squared distances, mostly eye to eye, so 24.0
     * becomes a limit of 576.
     */
    private static final double BINDING_ROPE_RANGE = 24.0D;
    private static final double LI_FIRE_ORB_RANGE = 24.0D;
    private static final double PEACH_SWORD_THUNDER_RANGE = 10.0D;
    /**
     * Upper bound on lightning bolts per volley. It sizes the candidate list and caps the
     * aim-assist acquisition.
     */
    private static final int PEACH_SWORD_THUNDER_MAX_BOLTS = 3;
    /**
     * Height of the bolt apex above the strike point. An apex is drawn only if at least the
     * minimum height below fits under a ceiling.
     */
    private static final double PEACH_SWORD_THUNDER_APEX_HEIGHT = 3.0D;
    private static final double PEACH_SWORD_THUNDER_MIN_APEX_HEIGHT = 1.0D;
    /**
     * Range for the rend and bash melee abilities, and the half-width used when preparing their
     * first visible target.
     */
    private static final double SET_MELEE_RANGE = 4.75D;
    /**
     * Radius of the capsule around the gale dash path; a target whose box centre lies within it is
     * hit.
     */
    private static final double GALE_LINE_RADIUS = 1.4D;
    /**
     * Slack used by clearSegment when it compares a block hit distance with the full segment
     * length.
     */
    private static final double CONTACT_EPSILON = 1.0E-7D;
    private static final double FAN_SWEEP_RANGE = 16.0D;
    /**
     * Minimum dot product between the fan aim and the unit direction to a target, which is
     * cos(about 62 degrees). A target straight ahead scores 1.0, one at 90 degrees scores 0.
     */
    private static final double FAN_CONE_DOT = 0.47D;
    /**
     * Cap on fire blocks placed by one fan sweep across all distances and lanes.
     */
    private static final int FAN_FIRE_MAX_BLOCKS = 56;
    /**
     * How far placeGaleFire may probe downward for a floor. The loop runs from 0 to this value
     * inclusive, so it checks five positions.
     */
    private static final int FAN_FIRE_DROP = 4;
    private static final double BINDING_ROPE_SPEED = 1.35D;
    /**
     * Public, so callers can show or check the seal lock distance with the same value used in
     * preparation.
     */
    public static final double SEAL_LOCK_RANGE = 48.0D;
    /**
     * Horizontal offset of the fire orb spawn along the look direction. See activateLiFireOrb for
     * how pitch shrinks it.
     */
    private static final double LI_FIRE_ORB_SPAWN_AHEAD = 2.4D;

    private TreasureAbilityService() {
    }

    /**
     * Outcome returned to callers. An empty message key marks success, and also a failure that
     * should stay silent (bastion, and storm imbue when no notice is wanted).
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
     * Activation snapshot resolved before Qi is paid, so the apply phase does not resolve
     * targets a second time.
     */
    private record PreparedActivation(@Nullable LivingEntity target, @Nullable Vec3 destination,
                                      List<LivingEntity> targets, @Nullable Vec3 contact,
                                      List<VisibleTargetHit> hits,
                                      @Nullable StormRiftAbilityService.HuntPlan stormRiftPlan) {
        /**
         * Null lists become empty, and both lists are copied into immutable lists, so the snapshot
         * cannot change after it is built. List.copyOf also rejects null elements.
         */
        private PreparedActivation {
            targets = targets == null ? List.of() : List.copyOf(targets);
            hits = hits == null ? List.of() : List.copyOf(hits);
        }

        /**
         * Shorthand for snapshots without volley hits or a storm-rift plan.
         */
        private PreparedActivation(@Nullable LivingEntity target, @Nullable Vec3 destination,
                                   List<LivingEntity> targets, @Nullable Vec3 contact) {
            this(target, destination, targets, contact, List.of(), null);
        }

        /**
         * Shorthand for snapshots with only a target, a destination and a target list.
         */
        private PreparedActivation(@Nullable LivingEntity target, @Nullable Vec3 destination,
                                   List<LivingEntity> targets) {
            this(target, destination, targets, null, List.of(), null);
        }

        /**
         * Used for abilities that need no target or destination, such as the fan, storm imbue and
         * bastion.
         */
        private static PreparedActivation empty() {
            return new PreparedActivation(null, null, List.of());
        }

        /**
         * A single resolved target that is both the primary target and the only member of the
         * list.
         */
        private static PreparedActivation target(LivingEntity target) {
            return new PreparedActivation(target, null, List.of(target));
        }

        /**
         * Needs a non-empty list, because element 0 becomes the primary target and contact.
         * preparePeachSwordThunderActivation only calls this after checking isEmpty.
         */
        private static PreparedActivation volley(List<VisibleTargetHit> hits) {
            VisibleTargetHit primary = hits.get(0);
            return new PreparedActivation(primary.target(), null,
                    hits.stream().map(VisibleTargetHit::target).toList(), primary.contact(), hits, null);
        }

        /**
         * The storm-rift plan carries its own targets, so the generic target list stays empty and
         * only the primary target and contact are lifted out.
         */
        private static PreparedActivation huntingChain(StormRiftAbilityService.HuntPlan plan) {
            return new PreparedActivation(plan.primaryTarget(), null, List.of(), plan.primaryContact(),
                    List.of(), plan);
        }

        /**
         * These explicit accessors return the record components unchanged; they exist to carry the
         * nullability annotation.
         */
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

    /**
     * Pairs a target with the world point where the aiming ray or aim assist met it; that point
     * becomes the bolt contact.
     */
    private record VisibleTargetHit(LivingEntity target, Vec3 contact) {
    }

    /**
     * Convenience overload with no preferred target, so every targeted ability falls back to the
     * owner's look direction.
     */
    public static ActivationResult activate(LivingEntity owner, TreasureAbility ability, ItemStack source) {
        return activate(owner, ability, source, null);
    }

    /**
     * Order matters. Validation and preparation run before tryPayQi, so rejected or targetless
     * requests cost no Qi and start no cooldown. The gourd returns before preparation and before
     * tryPayQi, so it never pays Qi through this method.
     */
    public static ActivationResult activate(LivingEntity owner, TreasureAbility ability, ItemStack source,
                                            @Nullable LivingEntity preferredTarget) {
        ActivationResult rejection = validateActivationRequest(owner, ability, source);
        if (rejection != null) {
            return rejection;
        }
        // The cast relies on validateActivationRequest having already rejected owners whose level
        // is not a ServerLevel.
        ServerLevel level = (ServerLevel) owner.m_9236_();
        if (ability == TreasureAbility.SPIRIT_NURTURING_GOURD) {
            return activateSpiritNurturingGourd(level, owner, source, ability);
        }
        PreparedActivation prepared = prepareActivation(level, owner, ability, source, preferredTarget);
        if (prepared == null) {
            return preparationFailure(owner, ability);
        }
        // If payment fails, nothing further runs: no effect, no cooldown commit and no Qi sync.
        if (!tryPayQi(owner, ability)) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.not_enough_qi");
        }
        return resolvePaidActivation(level, owner, ability, source, preferredTarget, prepared);
    }

    @Nullable
    private static ActivationResult validateActivationRequest(LivingEntity owner, TreasureAbility ability,
                                                              ItemStack source) {
        // Checks run in order and the first failure wins. Most failures map to invalid_state, and
        // only the two cooldown checks report cooldown.
        if (!(owner.m_9236_() instanceof ServerLevel) || !owner.m_6084_() || ability == null
                || source == null || source.m_41619_()) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.invalid_state");
        }
        // The item must be an ActiveTreasureEquipment that owns this ability. Weapon-bound
        // abilities, including the fifth-batch set, also need the item to be a TieredWeapon.
        if (!(source.m_41720_() instanceof ActiveTreasureEquipment treasure)
                || !treasure.ownsAbility(ability) || (isActiveWeaponAbility(ability) && !(source.m_41720_() instanceof TieredWeapon))) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.invalid_state");
        }
        if (!canBeginActivation(owner)) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.invalid_state");
        }
        // The per-ability proc cooldown applies to every owner, players and NPCs alike.
        if (!EquipmentProcCooldowns.isReady(owner, source, ability)) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.cooldown");
        }
        if (owner instanceof ServerPlayer player && player.m_5833_()) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.invalid_state");
        }
        // The vanilla item cooldown is checked only for players, only when the ability's tier
        // cooldown is positive, and only for items without a left-click ability. This mirrors
        // commitCooldown, which sets the item cooldown under the same conditions.
        if (TreasureTierScaling.cooldownTicks(ability, source) > 0
                && owner instanceof ServerPlayer player
                && (((ActiveTreasureEquipment) source.m_41720_()).leftClickAbility() == null
                && player.m_36335_().m_41519_(source.m_41720_()))) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.cooldown");
        }
        return null;
    }

    /**
     * Worked example: a ceiling of 1234 Qi at 25 percent gives (1234/100)*25 = 300 plus
     * (34*25)/100 = 8, so 308 is requested. Splitting the ceiling into hundreds and remainder
     * avoids overflow from ceiling*percent on large ceilings. Even with a ceiling of 0 the request
     * is at least 1.
     */
    private static ActivationResult activateSpiritNurturingGourd(ServerLevel level, LivingEntity owner,
                                                                 ItemStack source, TreasureAbility ability) {
        // The gourd never targets; it only restores a tier-based share of maximum Qi.
        int percent = TreasureTierScaling.gourdRestorePercent(TreasureTierScaling.tierOf(source));
        long ceiling = maxQi(owner);
        long restored = restoreQi(owner, Math.max(1L, (ceiling / 100L) * percent
                + (ceiling % 100L) * percent / 100L));
        // restoreQi returns the amount actually added. Zero means nothing could be restored, and
        // the gourd then fails without starting its cooldown.
        if (restored <= 0L) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.qi_full");
        }
        // Cooldown and sync happen only after a successful restore, so a full-Qi attempt can be
        // retried at once.
        commitCooldown(owner, source, ability);
        syncQi(owner);
        level.m_8767_(ParticleTypes.f_123809_, owner.m_20185_(),
                owner.m_20186_() + owner.m_20206_() * 0.62D, owner.m_20189_(), 24,
                0.45D, 0.65D, 0.45D, 0.1D);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11871_,
                SoundSource.PLAYERS, 0.8F, 1.25F);
        EquipmentProcVisualPacket.send(owner, null, source,
                EquipmentProcVisualPacket.VisualStyle.SPIRIT, 28);
        return ActivationResult.ok();
    }

    /**
     * Reached only when prepareActivation returns null. The fan, rope and fire orb never prepare
     * null, so they never reach this method. Gale dash, rend and bash fall through to
     * invalid_state.
     */
    private static ActivationResult preparationFailure(LivingEntity owner, TreasureAbility ability) {
        if (ability == TreasureAbility.PEACH_SWORD_THUNDER
                || ability == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.no_target");
        }
        if (ability == TreasureAbility.PEACH_SWORD_STORM_IMBUE
                || ability == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE) {
            // An empty key keeps the failure silent when the imbue handler says the no-op should
            // not be announced.
            return ActivationResult.fail(PeachSwordStormImbueHandler.shouldAnnounceNoOp(owner)
                    ? "message.teldavo_cultivation.treasure.already_active" : "");
        }
        if (ability == TreasureAbility.UNBREAKABLE_SHIELD_BASTION) {
            return ActivationResult.fail("");
        }
        if (ability == TreasureAbility.MOUNTAIN_SUPPRESSING_SEAL) {
            return ActivationResult.fail("message.teldavo_cultivation.treasure.no_target");
        }
        return ActivationResult.fail("message.teldavo_cultivation.treasure.invalid_state");
    }

    /**
     * The try-with-resources closes the suppression even if the activation throws, so the rider is
     * not left suppressed.
     */
    private static ActivationResult resolvePaidActivation(ServerLevel level, LivingEntity owner,
                                                          TreasureAbility ability, ItemStack source,
                                                          @Nullable LivingEntity preferredTarget,
                                                          PreparedActivation prepared) {
        // Only the sword left-click abilities may carry the storm-imbue rider; every other
        // activation runs with the rider suppressed.
        if (isStormSwordImbueEligibleLeftClick(ability)) {
            return finishPaidActivation(level, owner, ability, source, preferredTarget, prepared);
        }
        try (PeachSwordStormImbueHandler.Suppression ignored = PeachSwordStormImbueHandler.suppressRider()) {
            return finishPaidActivation(level, owner, ability, source, preferredTarget, prepared);
        }
    }

    /**
     * Both branches then commit the cooldown and sync Qi, and the method always reports success.
     * The boolean from activateFifthBatchAbility is not read here, so a fifth-batch effect that
     * did nothing still spends its cooldown.
     */
    private static ActivationResult finishPaidActivation(ServerLevel level, LivingEntity owner,
                                                         TreasureAbility ability, ItemStack source,
                                                         @Nullable LivingEntity preferredTarget,
                                                         PreparedActivation prepared) {
        if (isFifthBatchAbility(ability)) {
            activateFifthBatchAbility(level, owner, ability, source, prepared);
        } else {
            dispatchPreparedActivation(level, owner, ability, source, preferredTarget, prepared);
        }
        commitCooldown(owner, source, ability);
        syncQi(owner);
        return ActivationResult.ok();
    }

    /**
     * These are the left-click sword abilities that resolvePaidActivation runs without rider
     * suppression.
     */
    private static boolean isStormSwordImbueEligibleLeftClick(TreasureAbility ability) {
        return ability == TreasureAbility.PEACH_SWORD_THUNDER
                || ability == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT;
    }

    /**
     * The fifth-batch abilities and the gourd are routed away before this point, so their cases
     * throw to flag a dispatch that bypassed those branches.
     */
    private static void dispatchPreparedActivation(ServerLevel level, LivingEntity owner,
                                                   TreasureAbility ability, ItemStack source,
                                                   @Nullable LivingEntity preferredTarget,
                                                   PreparedActivation prepared) {
        switch (ability) {
            // The fan aims at the preferred target directly instead of a prepared one.
            case MOUNTAIN_SUPPRESSING_SEAL -> activateSeal(level, owner, source, prepared.target(),
                    prepared.destination());
            // The fan uses the raw preferred target, because its preparation is always empty.
            case AZURE_WIND_FAN -> activateFan(level, owner, source, preferredTarget);
            // Unreachable through activate, which returns from the gourd branch before
            // preparation.
            case SPIRIT_NURTURING_GOURD -> throw new IllegalStateException(
                    "Gourd activation must use its restoration branch");
            case BINDING_DEMON_ROPE -> activateBindingRope(level, owner, source, prepared.target());
            case LI_FIRE_ORB -> activateLiFireOrb(level, owner, source, prepared.target());
            case PEACH_SWORD_THUNDER -> activatePeachSwordThunderVolley(level, owner, source, prepared.hits());
            case PEACH_SWORD_STORM_IMBUE, THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE ->
                    activateStormImbue(level, owner, source);
            // The storm-rift plan was built during preparation, so the rift does not search for
            // targets again after Qi is paid.
            case THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT -> StormRiftAbilityService.activate(
                    level, owner, source, prepared.stormRiftPlan());
            case AZURE_DRAGON_GALE_DASH, AZURE_DRAGON_REND, UNBREAKABLE_SHIELD_BASTION,
                 UNBREAKABLE_SHIELD_BASH -> throw new IllegalStateException(
                    "Fifth-batch ability bypassed dispatcher");
        }
    }

    /**
     * Non-mutating check whether the owner is currently free to activate any treasure.
     * Target-specific legality is checked by {@link #canUseAtTarget}.
     */
    public static boolean canBeginActivation(LivingEntity owner) {
        // Every condition must hold: ordinary equipment use allowed, no item in use, no stasis,
        // prison, soul hook, ice shell, spirit lock or meridian-frozen effect. Wandering
        // cultivator NPCs must also not be in soul state, a trading freeze, emergency combat or
        // channelling.
        return EquipmentOwnerRules.canUseOrdinaryEquipment(owner)
                && !owner.m_6117_()
                && !TimeStasisHandler.isEntityStopped(owner)
                && !WaterPrisonHandler.isImprisoned(owner)
                && !SoulHookHandler.isActionLocked(owner)
                && !IceShellRestraintHandler.isRestrained(owner)
                && !SpiritLockHandler.isEntityLocked(owner)
                && !owner.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                && (!(owner instanceof WanderingCultivatorEntity npc)
                || (!npc.isNpcSoulState() && !npc.isTradingFreeze()
                && !npc.isEmergencyCombatStateActive()
                && !npc.isNpcCombatChanneling()));
    }

    /**
     * Read-only counterpart to preparation, meant to tell whether a target would be accepted.
     * Because this switch expression has no default, it must list every TreasureAbility constant,
     * and adding a constant requires a case here.
     */
    public static boolean canUseAtTarget(LivingEntity owner,
                                         TreasureAbility ability,
                                         @Nullable LivingEntity target) {
        if (owner == null || ability == null || !canBeginActivation(owner)) {
            return false;
        }
        return switch (ability) {
            case MOUNTAIN_SUPPRESSING_SEAL -> target != null
                    && targetWithinVisibleRange(owner, target, SEAL_LOCK_RANGE);
            case AZURE_WIND_FAN -> target != null
                    && targetWithinVisibleRange(owner, target, FAN_SWEEP_RANGE);
            // The gourd needs at least a quarter of maximum Qi missing. With a maximum of 1000,
            // current Qi must be 750 or less. Owners with a maximum of 0 are always refused.
            case SPIRIT_NURTURING_GOURD -> maxQi(owner) > 0L
                    && currentQi(owner) <= maxQi(owner) - maxQi(owner) / 4L;
            case BINDING_DEMON_ROPE -> target != null
                    && targetWithinVisibleRange(owner, target, BINDING_ROPE_RANGE);
            // Unlike most cases, the fire orb checks only eye-to-eye distance, within 24 blocks or
            // 576 squared, and needs no line of sight.
            case LI_FIRE_ORB -> target != null && target.m_6084_()
                    && canHit(owner, target)
                    && owner.m_146892_().m_82557_(target.m_146892_()) <= 24.0D * 24.0D;
            case PEACH_SWORD_THUNDER -> target != null
                    && targetWithinVisibleRange(owner, target, PEACH_SWORD_THUNDER_RANGE);
            // Storm imbue needs a live target within 20 blocks (400 squared, measured from entity
            // positions), a storm-imbuable sword in the main hand, and a refresh that would change
            // something.
            case PEACH_SWORD_STORM_IMBUE, THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE -> target != null
                    && target.m_6084_()
                    && owner.m_21205_().m_41720_() instanceof StormImbuableSword
                    && !PeachSwordStormImbueHandler.refreshWouldBeNoOp(owner)
                    && owner.m_20280_(target) <= 20.0D * 20.0D;
            case THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT ->
                    StormRiftAbilityService.canUseAtTarget(owner, target);
            case AZURE_DRAGON_GALE_DASH -> target != null && target.m_6084_()
                    && canPrepareGaleDash(owner, target);
            case AZURE_DRAGON_REND, UNBREAKABLE_SHIELD_BASH ->
                    target != null && targetWithinVisibleRange(owner, target, SET_MELEE_RANGE);
            // Bastion ignores the target. It needs the owner alive by health and an orbit refresh
            // that would not be a no-op.
            case UNBREAKABLE_SHIELD_BASTION ->
                    owner.m_21223_() > 0.0F && !UnbreakableShieldOrbitHandler.refreshWouldBeNoOp(owner);
        };
    }

    /**
     * Qi-only preview; cooldowns and targeting are not checked here.
     */
    public static boolean canAffordActivation(LivingEntity owner, TreasureAbility ability) {
        // Uses the same water-reduced cost that tryPayQi charges, so the preview and the payment
        // agree.
        return owner != null && ability != null
                && currentQi(owner) >= effectiveQiCost(owner, ability);
    }

    /**
     * A null result means the request cannot proceed, and activate maps it to a message through
     * preparationFailure. This switch expression is exhaustive over TreasureAbility just like the
     * one in canUseAtTarget.
     */
    @Nullable
    private static PreparedActivation prepareActivation(ServerLevel level, LivingEntity owner,
                                                        TreasureAbility ability, ItemStack source,
                                                        @Nullable LivingEntity preferredTarget) {
        return switch (ability) {
            case MOUNTAIN_SUPPRESSING_SEAL -> prepareSealActivation(level, owner, preferredTarget);
            case AZURE_WIND_FAN -> PreparedActivation.empty();
            case SPIRIT_NURTURING_GOURD -> throw new IllegalStateException(
                    "Gourd preparation belongs to its restoration branch");
            // The rope and orb keep the preferred target only as an aim hint, without checking it.
            // They always prepare, even with no target.
            case BINDING_DEMON_ROPE, LI_FIRE_ORB ->
                    new PreparedActivation(preferredTarget, null, List.of());
            case PEACH_SWORD_THUNDER ->
                    preparePeachSwordThunderActivation(level, owner, preferredTarget);
            // Storm imbue and bastion prepare nothing, but they refuse up front when refreshing
            // would change nothing, so no Qi is spent on a no-op.
            case PEACH_SWORD_STORM_IMBUE, THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE ->
                    PeachSwordStormImbueHandler.refreshWouldBeNoOp(owner)
                            ? null : PreparedActivation.empty();
            case THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT ->
                    prepareStormRiftActivation(level, owner, preferredTarget);
            case AZURE_DRAGON_GALE_DASH ->
                    prepareGaleDashActivation(level, owner, source, preferredTarget);
            case AZURE_DRAGON_REND, UNBREAKABLE_SHIELD_BASH ->
                    prepareFirstVisibleActivation(level, owner, preferredTarget, SET_MELEE_RANGE);
            case UNBREAKABLE_SHIELD_BASTION ->
                    UnbreakableShieldOrbitHandler.refreshWouldBeNoOp(owner, source)
                            ? null : PreparedActivation.empty();
        };
    }

    @Nullable
    private static PreparedActivation prepareSealActivation(ServerLevel level, LivingEntity owner,
                                                            @Nullable LivingEntity preferredTarget) {
        // Sealing accepts either a locked entity or the block hit by the look ray.
        LivingEntity locked = resolveVisibleTarget(level, owner, preferredTarget, SEAL_LOCK_RANGE);
        // An entity lock anchors the seal at the centre of the entity's bounding box.
        if (locked != null) {
            return new PreparedActivation(locked, locked.m_20191_().m_82399_(), List.of(locked));
        }
        Vec3 start = owner.m_146892_();
        Vec3 end = start.m_82549_(owner.m_20154_().m_82541_().m_82490_(SEAL_LOCK_RANGE));
        HitResult block = level.m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // A miss, or a non-finite hit location, leaves nothing to seal, and the caller reports
        // no_target.
        if (block.m_6662_() != HitResult.Type.BLOCK || !isFinite(block.m_82450_())) {
            return null;
        }
        return new PreparedActivation(null, block.m_82450_(), List.of());
    }

    @Nullable
    private static PreparedActivation prepareStormRiftActivation(
            ServerLevel level, LivingEntity owner, @Nullable LivingEntity preferredTarget) {
        StormRiftAbilityService.HuntPlan plan = StormRiftAbilityService.prepare(level, owner, preferredTarget);
        // A null plan from the rift service means no huntable target, which becomes a no_target
        // failure.
        return plan == null ? null : PreparedActivation.huntingChain(plan);
    }

    /**
     * Accepts the preferred target only when it is visible and in range; otherwise it takes
     * whatever the look ray hits first.
     */
    @Nullable
    private static PreparedActivation prepareVisibleActivation(ServerLevel level, LivingEntity owner,
                                                               @Nullable LivingEntity preferredTarget,
                                                               double range) {
        LivingEntity target = resolveVisibleTarget(level, owner, preferredTarget, range);
        return target == null ? null : PreparedActivation.target(target);
    }

    /**
     * Aims the ray at the preferred target when that target is hittable, so an entity standing in
     * front of it is chosen instead.
     */
    @Nullable
    private static PreparedActivation prepareFirstVisibleActivation(ServerLevel level, LivingEntity owner,
                                                                    @Nullable LivingEntity preferredTarget,
                                                                    double range) {
        LivingEntity target = resolveFirstVisibleTarget(level, owner, preferredTarget, range);
        return target == null ? null : PreparedActivation.target(target);
    }

    @Nullable
    private static PreparedActivation preparePeachSwordThunderActivation(
            ServerLevel level, LivingEntity owner, @Nullable LivingEntity preferredTarget) {
        // An empty list means no bolt could land, so preparation fails before Qi is paid.
        List<VisibleTargetHit> hits = resolvePeachSwordVolleyHits(level, owner, preferredTarget);
        return hits.isEmpty() ? null : PreparedActivation.volley(hits);
    }

    @Nullable
    private static PreparedActivation prepareGaleDashActivation(ServerLevel level, LivingEntity owner,
                                                                ItemStack source,
                                                                @Nullable LivingEntity preferredTarget) {
        // Aims toward a live preferred target's eyes, otherwise along the look vector. The
        // preferred target is not checked with canHit here.
        Vec3 direction = preferredTarget != null && preferredTarget.m_6084_()
                ? preferredTarget.m_146892_().m_82546_(owner.m_146892_()) : owner.m_20154_();
        // The movement helper turns direction and tier dash distance into a reachable destination.
        // Null means no usable path, and the dash fails to prepare.
        Vec3 destination = TreasureMovementHelper.resolveTreasureDashDestination(level, owner, direction,
                TreasureTierScaling.dashDistance(TreasureTierScaling.tierOf(source)));
        // Targets are collected along the segment from the owner's feet position to the
        // destination, before the owner moves.
        return destination == null ? null
                : new PreparedActivation(preferredTarget, destination,
                prepareGaleTargets(level, owner, owner.m_20182_(), destination));
    }

    private static float realmScaledAbilityDamage(LivingEntity owner, float base) {
        // Fixed treasure damage scales with the owner's realm only.
        return SpellBalanceTable.realmScaledFlatDamage(owner, base);
    }

    /**
     * Falls back to 1.0 for an empty stack or a non-finite or non-positive multiplier, so a bad
     * registry value cannot zero out or flip the effect.
     */
    private static double artifactEffectMultiplier(ItemStack source) {
        if (source == null || source.m_41619_()) return 1.0D;
        double multiplier = ArtifactUpgradeRegistry.effectMultiplier(source.m_41720_());
        return Double.isFinite(multiplier) && multiplier > 0.0D ? multiplier : 1.0D;
    }

    /**
     * Example: base 6.0 with a multiplier of 1.5 gives 9.0. The result is clamped at 0, although
     * the multiplier is already forced positive.
     */
    private static float scaledArtifactBase(ItemStack source, float base) {
        return Math.max(0.0F, (float) (base * artifactEffectMultiplier(source)));
    }

    private static float lightningSpellScaledAbilityDamage(LivingEntity owner, float base) {
        // The lightning volley scales like the lightning arc spell.
        return SpellScalingHelper.scaledDamageFloat(owner, Spell.LIGHTNING_ARC, base);
    }

    /**
     * Uses the prepared anchor and does not search for targets again. A non-finite anchor returns
     * quietly, after Qi has already been paid by the caller.
     */
    private static void activateSeal(ServerLevel level, LivingEntity owner, ItemStack source,
                                     @Nullable LivingEntity locked, @Nullable Vec3 anchor) {
        if (anchor == null || !isFinite(anchor)) {
            return;
        }
        ItemTier tier = TreasureTierScaling.tierOf(source);
        // If the locked entity is still alive, the seal follows its current feet position.
        // Otherwise it falls back to the box centre captured during preparation.
        Vec3 center = locked != null && locked.m_6084_() ? locked.m_20182_() : anchor;
        FivePeaksSealHandler.CastResult result = FivePeaksSealHandler.deployTreasureSeal(level, owner, center,
                TreasureTierScaling.sealSizePermille(tier),
                realmScaledAbilityDamage(owner, TreasureTierScaling.sealContactDamage(tier)),
                realmScaledAbilityDamage(owner, TreasureTierScaling.sealFusionDamage(tier)));
        // The failure path plays only a lower, quieter version of the same sound and sends no
        // visual packet. The caller still commits the cooldown.
        if (!result.success()) {
            level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11668_,
                    SoundSource.PLAYERS, 0.55F, 0.55F);
            return;
        }
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152550_.m_49966_()),
                center.f_82479_, center.f_82480_ + 0.15D, center.f_82481_, 48, 2.4D, 0.22D, 2.4D, 0.08D);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11668_,
                SoundSource.PLAYERS, 0.75F, 0.72F);
        EquipmentProcVisualPacket.send(owner, locked, source,
                EquipmentProcVisualPacket.VisualStyle.EARTH, 26);
    }

    private static void activateFan(ServerLevel level, LivingEntity owner, ItemStack source,
                                    @Nullable LivingEntity preferredTarget) {
        ItemTier tier = TreasureTierScaling.tierOf(source);
        float baseDamage = TreasureTierScaling.fanDamage(tier);
        int launchBlocks = TreasureTierScaling.fanLaunchBlocks(tier);
        double reach = TreasureTierScaling.fanFireReachBlocks(tier);
        // Aims at the preferred target's eyes only if it is still hittable, otherwise along the
        // look vector. Both are normalised so the cone dot product below is a cosine.
        Vec3 look = preferredTarget != null && canHit(owner, preferredTarget)
                ? preferredTarget.m_146892_().m_82546_(owner.m_146892_()).m_82541_()
                : owner.m_20154_().m_82541_();
        double sweep = FAN_SWEEP_RANGE;
        // The box query is only a coarse filter. The lambda then keeps targets within a 16-block
        // sphere eye to eye, inside the cone and in line of sight.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(sweep), candidate -> {
            if (!canHit(owner, candidate)) {
                return false;
            }
            Vec3 toward = candidate.m_146892_().m_82546_(owner.m_146892_());
            return toward.m_82556_() <= sweep * sweep
                    && toward.m_82541_().m_82526_(look) >= FAN_CONE_DOT
                    && owner.m_142582_(candidate);
        });
        int burnSeconds = TreasureTierScaling.fanBurnSeconds(tier);
        for (LivingEntity target : targets) {
            // canApplyHit is checked again at damage time, and only hits the damage call accepts
            // lead to knockback and fire.
            if (!canApplyHit(owner, target)
                    || !target.m_6469_(treasureDamageSource(owner),
                    realmScaledAbilityDamage(owner, baseDamage))) {
                continue;
            }
            // The push is horizontal, away from the owner's feet. A target standing at the same
            // spot is pushed along the horizontal aim instead, so the launch always has a
            // direction.
            Vec3 push = target.m_20182_().m_82546_(owner.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            if (push.m_82556_() < 1.0E-6D) {
                push = look.m_82542_(1.0D, 0.0D, 1.0D);
            }
            AzureFanGustHandler.launch(level, target, push, launchBlocks);
            // Fire-immune targets are still hurt and launched, but not set alight.
            if (!target.m_5825_()) target.m_20254_(burnSeconds);
        }
        // Fire spreading runs after all hits and uses the same aim, so the flames follow the sweep
        // even when no entity was hit.
        spreadGaleFire(level, owner, look, reach);
        Vec3 origin = owner.m_146892_().m_82549_(look.m_82490_(1.2D));
        level.m_8767_(ParticleTypes.f_123796_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                48, 1.4D, 0.7D, 1.4D, 0.26D);
        // Trail particles every 2 blocks out to the rounded-up reach; a reach of 7.3 gives steps
        // 2, 4, 6 and 8. The spread widens with distance, reaching 1.5 at step 8.
        for (int step = 2; step <= Mth.m_14165_(reach); step += 2) {
            Vec3 point = owner.m_146892_().m_82549_(look.m_82490_(step));
            level.m_8767_(ParticleTypes.f_123744_, point.f_82479_, point.f_82480_ - 0.6D,
                    point.f_82481_, 6, 0.75D * step / 4.0D, 0.25D, 0.75D * step / 4.0D, 0.02D);
        }
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11893_,
                SoundSource.PLAYERS, 0.85F, 1.35F);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11874_,
                SoundSource.PLAYERS, 0.55F, 1.42F);
        // The visual is tied to the first candidate found, whether or not its damage was accepted.
        EquipmentProcVisualPacket.send(owner, targets.isEmpty() ? null : targets.get(0), source,
                EquipmentProcVisualPacket.VisualStyle.WIND, 22);
    }

    /**
     * Fills a widening horizontal wedge in front of the owner's feet, one block deeper per row.
     * Rows start 1.5 blocks out, and each has 2*lanes+1 points one block apart. At distance 1.5
     * the half-width is 0.675, which still gives 1 lane and 3 points; at 5.5 it is 2.475, giving 2
     * lanes and 5 points. Placement stops at 56 blocks in total.
     */
    private static void spreadGaleFire(ServerLevel level, LivingEntity owner, Vec3 look, double reach) {
        if (!SpellTerrainDestructionHelper.canModifyBlocks(level, owner)) {
            return;
        }
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Looking almost straight up or down leaves no horizontal heading, so no fire is placed.
        if (flat.m_82556_() < 1.0E-6D) return;
        Vec3 forward = flat.m_82541_();
        // The forward vector turned 90 degrees about the vertical axis, used to offset lanes to
        // either side.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        Vec3 base = owner.m_20182_();
        int placed = 0;
        for (double distance = 1.5D; distance <= reach && placed < FAN_FIRE_MAX_BLOCKS;
             distance += 1.0D) {
            double halfWidth = 0.45D * distance;
            int lanes = Math.max(1, Mth.m_14107_(halfWidth));
            for (int lane = -lanes; lane <= lanes && placed < FAN_FIRE_MAX_BLOCKS; lane++) {
                Vec3 point = base.m_82549_(forward.m_82490_(distance)).m_82549_(side.m_82490_(lane));
                if (placeGaleFire(level, owner, point)) placed++;
            }
        }
    }

    /**
     * Walks down from the floored point to find a floor. The search stops with false at the first
     * solid non-fire block, at an unloaded position or block, or when a fixture hook refuses, so
     * fire never goes through walls or into solid ground.
     */
    private static boolean placeGaleFire(ServerLevel level, LivingEntity owner, Vec3 point) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                Mth.m_14107_(point.f_82479_), Mth.m_14107_(point.f_82480_),
                Mth.m_14107_(point.f_82481_));
        for (int drop = 0; drop <= FAN_FIRE_DROP; drop++) {
            if (!GameTestEntityIsolationHooks.allowsGameTestFixtureBlockInteraction(owner, cursor)
                    || !level.m_46805_(cursor)) return false;
            BlockState state = level.m_8055_(cursor);
            BlockPos below = cursor.m_7495_();
            if (!state.m_60795_() && !(state.m_60734_() instanceof BaseFireBlock)) {
                return false;
            }
            if (!level.m_46805_(below)) {
                return false;
            }
            // A sturdy top face below counts as a floor. Existing fire there returns false, so it
            // does not use up the placement budget.
            if (level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
                if (state.m_60734_() instanceof BaseFireBlock) return false;
                // Flag 3 both updates neighbours and sends the change to clients. The result
                // depends on whether the helper actually set the block. The cursor is copied to an
                // immutable position before being passed on.
                return SpellTerrainDestructionHelper.setBlock(level, cursor.m_7949_(),
                        BaseFireBlock.m_49245_(level, cursor), 3, owner);
            }
            cursor.m_122184_(0, -1, 0);
        }
        return false;
    }

    private static void activateBindingRope(ServerLevel level, LivingEntity owner, ItemStack source,
                                            @Nullable LivingEntity aimHint) {
        ItemTier tier = TreasureTierScaling.tierOf(source);
        // Aims at the hint's bounding-box centre when the hint is alive and hittable, otherwise
        // along the look vector. The rope flies on its own from there, up to BINDING_ROPE_RANGE.
        Vec3 direction = aimHint != null && aimHint.m_6084_() && canHit(owner, aimHint)
                ? aimHint.m_20191_().m_82399_().m_82546_(owner.m_146892_())
                : owner.m_20154_();
        BindingRopeEntity rope = BindingRopeEntity.launch(level, owner, direction, BINDING_ROPE_SPEED,
                BINDING_ROPE_RANGE, TreasureTierScaling.ropeBindTicks(tier),
                realmScaledAbilityDamage(owner, TreasureTierScaling.ropeContactDamage(tier)));
        // A null rope means the launch was refused. No sound or visual plays, but the caller still
        // commits cost and cooldown.
        if (rope == null) {
            return;
        }
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11745_,
                SoundSource.PLAYERS, 0.82F, 1.18F);
        EquipmentProcVisualPacket.send(owner, aimHint, source,
                EquipmentProcVisualPacket.VisualStyle.BIND, 26);
    }

    private static void activateLiFireOrb(ServerLevel level,
                                          LivingEntity owner,
                                          ItemStack source,
                                          @Nullable LivingEntity aimHint) {
        ItemTier tier = TreasureTierScaling.tierOf(source);
        // The orb spawns ahead of the owner along the horizontal look direction.
        Vec3 forward = owner.m_20154_().m_82541_();
        // Only the horizontal parts of the unit look vector are scaled, so the offset shrinks with
        // pitch. Looking level places the orb 2.4 blocks ahead; at 60 degrees pitch it is 1.2
        // blocks ahead; looking straight up it appears right above the eyes. The aim hint is used
        // only for the visual packet.
        Vec3 origin = owner.m_146892_().m_82520_(forward.f_82479_ * LI_FIRE_ORB_SPAWN_AHEAD,
                0.35D, forward.f_82481_ * LI_FIRE_ORB_SPAWN_AHEAD);
        LiFireOrbEntity orb = LiFireOrbEntity.launch(level, owner, origin,
                TreasureTierScaling.fireOrbBoltCount(tier),
                TreasureTierScaling.fireOrbDamageMultiplier(tier),
                TreasureTierScaling.fireOrbDestructionMultiplier(tier));
        if (orb == null) {
            return;
        }
        level.m_8767_(ParticleTypes.f_123744_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                42, 0.55D, 0.55D, 0.55D, 0.03D);
        level.m_8767_(ParticleTypes.f_123756_, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                8, 0.35D, 0.35D, 0.35D, 0.02D);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_11874_, SoundSource.PLAYERS, 0.92F, 0.72F);
        EquipmentProcVisualPacket.send(owner, aimHint, source,
                EquipmentProcVisualPacket.VisualStyle.FIRE, 28);
    }

    private static List<VisibleTargetHit> resolvePeachSwordVolleyHits(
            ServerLevel level, LivingEntity owner, @Nullable LivingEntity preferredTarget) {
        // A valid preferred target yields a single aimed bolt; otherwise aim assist picks up to
        // the bolt limit. Only candidates the lightning hit can actually resolve are kept.
        List<VisibleTargetHit> candidates = new ArrayList<>(PEACH_SWORD_THUNDER_MAX_BOLTS);
        // On the preferred path the ray is aimed at the preferred target, but any hittable entity
        // it meets first becomes the single bolt target.
        if (preferredTarget != null && canHit(owner, preferredTarget)) {
            VisibleTargetHit hit = resolveFirstVisibleTargetHit(level, owner, preferredTarget,
                    PEACH_SWORD_THUNDER_RANGE);
            if (hit != null) candidates.add(hit);
        } else {
            // The aim-assist filter adds the lightning handler's own target validity check on top
            // of canHit.
            for (LightningArcHandler.AimAssistTarget acquired
                    : LightningArcHandler.acquireAimAssistTargets(level, owner, PEACH_SWORD_THUNDER_RANGE,
                    candidate -> canHit(owner, candidate) && LightningArcHandler.isValidLightningTarget(owner, candidate),
                    PEACH_SWORD_THUNDER_MAX_BOLTS)) {
                candidates.add(new VisibleTargetHit(acquired.target(), acquired.contact()));
            }
        }
        List<VisibleTargetHit> eligible = new ArrayList<>(candidates.size());
        // Every candidate is checked again with the same single-hit resolver that will fire the
        // bolt, starting from the eyes, so preparation keeps only bolts that can land.
        for (VisibleTargetHit candidate : candidates) {
            if (LightningArcHandler.canResolveSingleLightningHit(
                    level, owner, owner.m_146892_(), candidate.target(), candidate.contact())) {
                eligible.add(candidate);
            }
        }
        return List.copyOf(eligible);
    }

    private static void activatePeachSwordThunderVolley(ServerLevel level, LivingEntity owner,
                                                        ItemStack source,
                                                        List<VisibleTargetHit> hits) {
        // Weapon abilities already require a TieredWeapon in validation; the check here also stops
        // an empty hit list from producing a visual packet.
        if (hits.isEmpty() || !(source.m_41720_() instanceof TieredWeapon)) return;
        Vec3 origin = owner.m_146892_();
        LivingEntity firstAccepted = null;
        // Damage is scaled once before the loop, and every bolt in the volley starts from the same
        // base.
        float scaledBaseDamage = lightningSpellScaledAbilityDamage(owner,
                TreasureTierScaling.peachVolleyDamage(TreasureTierScaling.tierOf(source)));
        // Taken once before any bolt fires, so every bolt is evaluated against the same imbue
        // snapshot.
        PeachSwordStormImbueHandler.OwnLeftClickImbueSnapshot riderSnapshot = PeachSwordStormImbueHandler
                .snapshotOwnLeftClickImbue(owner, source);
        for (VisibleTargetHit bolt : hits) {
            LivingEntity target = bolt.target();
            // A non-finite contact falls back to the target's mid-height, so the aim vector used
            // for the visual is always finite.
            Vec3 contact = isFinite(bolt.contact()) ? bolt.contact() : centerOf(target);
            // Each bolt deals at least 1 damage, even if scaling drops the base below that.
            float hostDamage = Math.max(1.0F, scaledBaseDamage);
            ExorcismWeapon weapon = source.m_41720_() instanceof ExorcismWeapon exorcismWeapon
                    ? exorcismWeapon : null;
            PeachSwordStormImbueHandler.OwnLeftClickDamageSnapshot damageSnapshot = PeachSwordStormImbueHandler
                    .snapshotOwnLeftClickDamage(owner, target, weapon, hostDamage);
            // The storm-imbue rider is scoped to this single bolt's hit.
            LightningArcHandler.ResolvedLightningHit hit;
            try (PeachSwordStormImbueHandler.Suppression ignored = PeachSwordStormImbueHandler
                    .ownLeftClickRider(owner, target, riderSnapshot, damageSnapshot)) {
                hit = LightningArcHandler.resolveSingleLightningHit(level, owner, owner, origin, target,
                        damageSnapshot.totalDamage(), null, contact);
            }
            // Only a bolt that struck something has an endpoint. An apex is drawn only when the
            // struck thing was the valid target.
            Vec3 endpoint = hit.struckSomething() ? hit.contact() : null;
            boolean reachedTarget = endpoint != null && hit.validTarget();
            Vec3 apex = reachedTarget
                    ? peachSwordApex(level, owner, target, endpoint) : null;
            // A bolt that strikes nothing is shown as a dry cast; when the apex does not fit,
            // only the impact point is drawn.
            List<Vec3> nodes = endpoint == null ? List.of()
                    : apex == null ? List.of(endpoint) : List.of(apex, endpoint);
            // The visual aims at the apex, then the endpoint, then the prepared contact for a dry
            // cast.
            Vec3 aim = apex != null ? apex : endpoint != null ? endpoint : contact;
            LightningArcVisualPacket.send(level, owner, aim.m_82546_(origin), nodes,
                    LightningArcHandler.nextArcVisualSeed(owner));
            if (endpoint == null) {
                LightningArcHandler.playArcEmptyCastSound(level, owner);
                continue;
            }
            LightningArcHandler.playArcContactSounds(level, owner, endpoint);
            // Records the first bolt that actually hit a valid target. The closing visual is tied
            // to it, or to no entity if every bolt missed.
            if (firstAccepted == null && hit.validTarget()) {
                firstAccepted = target;
            }
        }
        EquipmentProcVisualPacket.send(owner, firstAccepted, source,
                EquipmentProcVisualPacket.VisualStyle.THUNDER, 20);
    }

    /**
     * Example: with a target box top 1.8 above the contact, the ray starts there and rises 3
     * blocks. Open air gives a 3-block apex. A ceiling 2.0 up gives 2.0 - 0.15 = 1.85. A ceiling
     * 1.1 up gives 0.95, below the 1.0 minimum, so null is returned and only the impact point is
     * drawn.
     */
    @Nullable
    private static Vec3 peachSwordApex(ServerLevel level, LivingEntity owner,
                                       LivingEntity target, Vec3 contact) {
        double base = Math.max(contact.f_82480_, target.m_20191_().f_82292_);
        Vec3 from = new Vec3(contact.f_82479_, base, contact.f_82481_);
        Vec3 to = from.m_82520_(0.0D, PEACH_SWORD_THUNDER_APEX_HEIGHT, 0.0D);
        HitResult ceiling = level.m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        double reach = ceiling.m_6662_() == HitResult.Type.MISS ? PEACH_SWORD_THUNDER_APEX_HEIGHT
                : ceiling.m_82450_().f_82480_ - from.f_82480_ - 0.15D;
        return Double.isFinite(reach) && reach >= PEACH_SWORD_THUNDER_MIN_APEX_HEIGHT
                ? from.m_82520_(0.0D, reach, 0.0D) : null;
    }

    /**
     * The source must be storm-imbuable, but the imbue goes on the main-hand blade when that
     * resolves to a sword, falling back to the source stack.
     */
    private static void activateStormImbue(ServerLevel level, LivingEntity owner, ItemStack source) {
        if (!(source.m_41720_() instanceof StormImbuableSword)) return;
        ItemStack blade = owner.m_21205_();
        StormImbuableSword sword = StormImbueState.swordOf(blade);
        if (sword == null) {
            blade = source;
            sword = StormImbueState.swordOf(blade);
        }
        if (sword == null) return;
        // The expiry is current game time plus the sword's duration, capped at Long.MAX_VALUE.
        // Refreshing resets the expiry instead of adding to it.
        StormImbueState.setImbueExpiry(blade, saturatingAdd(sharedGameTime(owner),
                sword.imbueDurationTicks()));
        // Broadcasting the inventory menu sends the changed stack to the player's client.
        if (owner instanceof ServerPlayer player) player.f_36095_.m_38946_();
        Vec3 hand = centerOf(owner);
        level.m_8767_(ParticleTypes.f_175830_, hand.f_82479_, hand.f_82480_ + 0.25D, hand.f_82481_,
                22, 0.42D, 0.55D, 0.42D, 0.06D);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_12521_,
                SoundSource.PLAYERS, 0.58F, 1.62F);
        EquipmentProcVisualPacket.send(owner, null, source,
                EquipmentProcVisualPacket.VisualStyle.THUNDER, 26);
    }

    /**
     * The boolean reports whether the effect landed, but finishPaidActivation does not read it.
     */
    private static boolean activateFifthBatchAbility(
            ServerLevel level, LivingEntity owner, TreasureAbility ability,
            ItemStack source, PreparedActivation prepared) {
        return switch (ability) {
            case AZURE_DRAGON_GALE_DASH -> activateAzureDragonGaleDash(level, owner, source,
                    prepared.destination(), prepared.targets());
            case AZURE_DRAGON_REND, UNBREAKABLE_SHIELD_BASH -> activateFixedSetMelee(
                    level, owner, source, ability, prepared.target(),
                    TreasureDamageSourceHelper.fifthBatchAbility(level, owner));
            case UNBREAKABLE_SHIELD_BASTION -> {
                // If the orbit handler refuses, the bastion set effect, visual and sound are all
                // skipped.
                if (!UnbreakableShieldOrbitHandler.activate(level, owner, source)) yield false;
                EquipmentSetEffectService.activateBastion(owner, source);
                Vec3 center = centerOf(owner);
                TreasureAbilityVisualPacket.send(owner, null, ability,
                        TreasureAbilityVisualPacket.Outcome.ACTIVATED,
                        owner.m_20182_(), center);
                level.m_5594_(null, owner.m_20183_(), SoundEvents.f_12346_,
                        SoundSource.PLAYERS, 0.82F, 0.68F);
                yield true;
            }
            default -> false;
        };
    }

    private static boolean activateAzureDragonGaleDash(
            ServerLevel level, LivingEntity owner, ItemStack source,
            @Nullable Vec3 destination, List<LivingEntity> targets) {
        // Dash hits only happen after a real move. Under 0.7 blocks of travel (0.49 squared)
        // counts as no move, and the ability returns without damage.
        if (destination == null) return false;
        Vec3 start = owner.m_20182_();
        TreasureMovementHelper.moveToResolvedDestination(owner, destination);
        boolean moved = owner.m_20182_().m_82557_(start) >= 0.7D * 0.7D;
        if (!moved) return false;
        DamageSource damageSource = TreasureDamageSourceHelper.fifthBatchAbility(level, owner);
        // Prepared targets were sorted by distance from the start, so the first is the nearest one
        // on the path. It is used for the visual when no hit is accepted.
        LivingEntity firstPreparedTarget = targets.isEmpty() ? null : targets.get(0);
        LivingEntity firstAcceptedTarget = null;
        float baseDamage = TreasureTierScaling.dashDamage(TreasureTierScaling.tierOf(source));
        for (LivingEntity target : targets) {
            boolean accepted = canApplyHit(owner, target) && target.m_6469_(
                    damageSource, realmScaledAbilityDamage(owner, baseDamage));
            if (!accepted) continue;
            if (firstAcceptedTarget == null) {
                firstAcceptedTarget = target;
            }
            // Knockback points horizontally away from the dash start, scaled to 0.45 with a 0.1
            // upward lift. Marking the target as hurt makes the new velocity reach clients.
            // Targets immune to forced movement are damaged but not pushed.
            Vec3 push = target.m_20182_().m_82546_(start).m_82542_(1.0D, 0.0D, 1.0D);
            if (push.m_82556_() > 1.0E-6D && !DharmaBodyControlImmunityHandler.isImmune(
                    target, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
                push = push.m_82541_().m_82490_(0.45D);
                target.m_5997_(push.f_82479_, 0.1D, push.f_82481_);
                target.f_19864_ = true;
            }
        }
        Vec3 actualEnd = owner.m_20182_();
        // ACCEPTED if any hit landed, ACTIVATED if the path had no targets, and DEFLECTED if
        // targets were prepared but every hit was refused.
        TreasureAbilityVisualPacket.Outcome outcome = firstAcceptedTarget != null
                ? TreasureAbilityVisualPacket.Outcome.ACCEPTED
                : (targets.isEmpty()
                ? TreasureAbilityVisualPacket.Outcome.ACTIVATED
                : TreasureAbilityVisualPacket.Outcome.DEFLECTED);
        LivingEntity visualTarget = firstAcceptedTarget != null
                ? firstAcceptedTarget : firstPreparedTarget;
        TreasureAbilityVisualPacket.send(owner, visualTarget,
                TreasureAbility.AZURE_DRAGON_GALE_DASH, outcome, start, actualEnd);
        level.m_5594_(null, owner.m_20183_(), SoundEvents.f_11893_,
                SoundSource.PLAYERS, 0.72F, 1.48F);
        EquipmentProcVisualPacket.send(owner, firstAcceptedTarget, source,
                EquipmentProcVisualPacket.VisualStyle.FOUR_SYMBOLS, 26);
        return true;
    }

    /**
     * The target was fixed during preparation. A null target, a missing damage source, or a
     * non-positive base damage returns false before any visual is sent.
     */
    private static boolean activateFixedSetMelee(ServerLevel level, LivingEntity owner,
                                                 ItemStack source, TreasureAbility ability,
                                                 @Nullable LivingEntity target,
                                                 DamageSource damageSource) {
        if (target == null || damageSource == null) {
            return false;
        }
        float baseDamage = switch (ability) {
            case AZURE_DRAGON_REND -> TreasureTierScaling.azureRendDamage(
                    TreasureTierScaling.tierOf(source));
            // Bash base is 6.0 times the artifact multiplier, so a multiplier of 1.5 gives 9.0
            // before realm scaling.
            case UNBREAKABLE_SHIELD_BASH -> scaledArtifactBase(source, 6.0F);
            default -> 0.0F;
        };
        if (baseDamage <= 0.0F) {
            return false;
        }
        boolean accepted = canApplyHit(owner, target)
                && target.m_6469_(damageSource, realmScaledAbilityDamage(owner, baseDamage));
        // The outcome visual is sent for refused hits too, so a deflection is still shown, but no
        // follow-up effect applies.
        TreasureAbilityVisualPacket.send(owner, target, ability,
                accepted ? TreasureAbilityVisualPacket.Outcome.ACCEPTED
                : TreasureAbilityVisualPacket.Outcome.DEFLECTED,
                owner.m_20182_(), target.m_20182_());
        if (!accepted) return false;
        if (ability == TreasureAbility.AZURE_DRAGON_REND) {
            BleedingHelper.apply(target, owner, null, 1, 100);
        } else if (ability == TreasureAbility.UNBREAKABLE_SHIELD_BASH) {
            Vec3 push = target.m_20182_().m_82546_(owner.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            if (push.m_82556_() > 1.0E-6D && !DharmaBodyControlImmunityHandler.isImmune(
                    target, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
                // Bash knockback is stronger than the dash: 0.85 horizontal with a 0.18 lift,
                // again skipped for targets immune to forced movement.
                push = push.m_82541_().m_82490_(0.85D);
                target.m_5997_(push.f_82479_, 0.18D, push.f_82481_);
                target.f_19864_ = true;
            }
            // Adds the effect at amplifier 1 for 30 ticks, with ambient off and particles and icon
            // on, credited to the owner.
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                    30, 1, false, true, true), owner);
        }
        EquipmentProcVisualPacket.VisualStyle style = ability == TreasureAbility.AZURE_DRAGON_REND
                ? EquipmentProcVisualPacket.VisualStyle.FOUR_SYMBOLS
                : EquipmentProcVisualPacket.VisualStyle.BASTION;
        EquipmentProcVisualPacket.send(owner, target, source, style, 24);
        level.m_5594_(null, target.m_20183_(),
                ability == TreasureAbility.UNBREAKABLE_SHIELD_BASH
                        ? SoundEvents.f_12346_ : SoundEvents.f_12317_,
                SoundSource.PLAYERS, 0.75F,
                ability == TreasureAbility.UNBREAKABLE_SHIELD_BASH ? 0.65F : 0.92F);
        return true;
    }

    /**
     * The preferred target wins if it is hittable, within range eye to eye, and in line of sight.
     * Otherwise the first hittable living entity along the look ray is chosen.
     */
    @Nullable
    private static LivingEntity resolveVisibleTarget(ServerLevel level, LivingEntity owner,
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
        HitResult block = level.m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // The first block hit shortens the entity search, so entities behind walls are never
        // picked. The limit is a squared distance, like range*range.
        double limit = block.m_6662_() == HitResult.Type.MISS ? range * range
                : start.m_82557_(block.m_82450_());
        // The search box covers the owner's box swept along the ray and grown by 1 block. The
        // library returns the nearest entity whose box the segment crosses within the limit.
        EntityHitResult entityHit = ProjectileUtil.m_37287_(owner, start, end,
                owner.m_20191_().m_82369_(movement).m_82400_(1.0D),
                entity -> entity instanceof LivingEntity living && canHit(owner, living), limit);
        return entityHit != null && entityHit.m_82443_() instanceof LivingEntity living
                ? living : null;
    }

    @Nullable
    private static LivingEntity resolveFirstVisibleTarget(ServerLevel level, LivingEntity owner,
                                                          @Nullable LivingEntity preferredTarget,
                                                          double range) {
        VisibleTargetHit hit = resolveFirstVisibleTargetHit(level, owner, preferredTarget, range);
        return hit == null ? null : hit.target();
    }

    /**
     * Unlike resolveVisibleTarget, a hittable preferred target only steers the ray; it is not
     * returned outright. Whatever blocks the line first is returned, together with its contact
     * point.
     */
    @Nullable
    private static VisibleTargetHit resolveFirstVisibleTargetHit(
            ServerLevel level, LivingEntity owner, @Nullable LivingEntity preferredTarget,
            double range) {
        Vec3 start = owner.m_146892_();
        Vec3 direction = preferredTarget != null && canHit(owner, preferredTarget)
                ? preferredTarget.m_146892_().m_82546_(start) : owner.m_20154_();
        // A zero-length direction, with the eyes at the same point as the target's eyes, cannot be
        // normalised, so no hit is reported.
        if (direction.m_82556_() < 1.0E-12D) return null;
        Vec3 movement = direction.m_82541_().m_82490_(range);
        Vec3 end = start.m_82549_(movement);
        HitResult block = level.m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        double limit = block.m_6662_() == HitResult.Type.MISS ? range * range
                : start.m_82557_(block.m_82450_());
        EntityHitResult entityHit = ProjectileUtil.m_37287_(owner, start, end,
                owner.m_20191_().m_82369_(movement).m_82400_(1.0D),
                entity -> entity instanceof LivingEntity living && canHit(owner, living), limit);
        if (entityHit == null || !(entityHit.m_82443_() instanceof LivingEntity living)) return null;
        Vec3 contact = entityHit.m_82450_();
        // The contact is where the ray met the entity's box. A missing or non-finite location
        // falls back to the entity's mid-height.
        return new VisibleTargetHit(living,
                contact != null && isFinite(contact) ? contact : centerOf(living));
    }

    private static boolean isFinite(Vec3 value) {
        // Null counts as not finite, so callers can pass nullable vectors directly.
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /**
     * These abilities need a TieredWeapon source in validation, including all four fifth-batch
     * abilities.
     */
    private static boolean isActiveWeaponAbility(TreasureAbility ability) {
        return ability == TreasureAbility.PEACH_SWORD_THUNDER
                || ability == TreasureAbility.PEACH_SWORD_STORM_IMBUE
                || ability == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE
                || ability == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT
                || isFifthBatchAbility(ability);
    }

    /**
     * The fifth-batch abilities run through activateFifthBatchAbility instead of
     * dispatchPreparedActivation.
     */
    private static boolean isFifthBatchAbility(TreasureAbility ability) {
        return ability == TreasureAbility.AZURE_DRAGON_GALE_DASH
                || ability == TreasureAbility.AZURE_DRAGON_REND
                || ability == TreasureAbility.UNBREAKABLE_SHIELD_BASTION
                || ability == TreasureAbility.UNBREAKABLE_SHIELD_BASH;
    }

    /**
     * No source stack is passed here, so the dash distance is read from the tier of the main-hand
     * stack.
     */
    private static boolean canPrepareGaleDash(LivingEntity owner, LivingEntity target) {
        if (!(owner.m_9236_() instanceof ServerLevel level) || target == null) return false;
        return TreasureMovementHelper.resolveTreasureDashDestination(level, owner,
                target.m_146892_().m_82546_(owner.m_146892_()),
                TreasureTierScaling.dashDistance(TreasureTierScaling.tierOf(owner.m_21205_()))) != null;
    }

    private static List<LivingEntity> prepareGaleTargets(ServerLevel level, LivingEntity owner,
                                                         Vec3 start, Vec3 end) {
        // The AABB only narrows the query. Each target's box centre must lie within 1.4 blocks of
        // the segment, and the result is sorted by distance from the start and is unmodifiable.
        AABB bounds = new AABB(start, end).m_82400_(GALE_LINE_RADIUS);
        return level.m_6443_(LivingEntity.class, bounds,
                target -> canHit(owner, target)
                        && pointSegmentDistanceSqr(target.m_20191_().m_82399_(), start, end)
                        <= GALE_LINE_RADIUS * GALE_LINE_RADIUS).stream()
                .sorted(Comparator.comparingDouble(target -> target.m_20182_().m_82557_(start)))
                .toList();
    }

    /**
     * Projects the point onto the segment and clamps to its ends. With start (0,0,0) and end
     * (10,0,0), the point (4,1,0) gives fraction 0.4 and distance squared 1. The point (-2,1,0)
     * clamps to 0 and gives 5. A segment shorter than about 3e-5 is treated as its start point.
     */
    private static double pointSegmentDistanceSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double lengthSqr = segment.m_82556_();
        if (lengthSqr <= 1.0E-9D) {
            return point.m_82557_(start);
        }
        double fraction = Math.max(0.0D,
                Math.min(1.0D, point.m_82546_(start).m_82526_(segment) / lengthSqr));
        return point.m_82557_(start.m_82549_(segment.m_82490_(fraction)));
    }

    private static boolean targetWithinVisibleRange(LivingEntity owner, LivingEntity target,
                                                    double range) {
        // Squared eye-to-eye distance, and the line-of-sight check runs last.
        return canHit(owner, target)
                && owner.m_146892_().m_82557_(target.m_146892_()) <= range * range
                && owner.m_142582_(target);
    }

    private static boolean clearSegment(ServerLevel level, LivingEntity context, Vec3 start, Vec3 end) {
        HitResult hit = level.m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, context));
        // The segment counts as clear when no block is hit, or when the block hit lies at or
        // beyond the end within CONTACT_EPSILON.
        return hit.m_6662_() == HitResult.Type.MISS
                || start.m_82557_(hit.m_82450_()) >= start.m_82557_(end) - CONTACT_EPSILON;
    }

    private static boolean canHit(LivingEntity owner, LivingEntity target) {
        // A target is excluded if it is the owner itself, in another level, dead or removed, a
        // spectator, not pickable, or friendly to the owner's summons, or if the owner is not on a
        // server level.
        if (target == owner || target.m_9236_() != owner.m_9236_() || !target.m_6084_()
                || target.m_213877_() || target.m_5833_() || !target.m_6087_()
                || !(owner.m_9236_() instanceof ServerLevel) || SummonOwnerRules.isFriendlyTo(owner, target)) {
            return false;
        }
        // Soul-state and sect rules decide whether targeting is allowed at all. canApplyHit adds
        // the separate sect check for actually applying an effect.
        return SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canTargetOffensiveEffect(owner, target);
    }

    /**
     * Used right before damage is dealt, while canHit alone is used when choosing targets.
     */
    private static boolean canApplyHit(LivingEntity owner, LivingEntity target) {
        return canHit(owner, target)
                && SectCombatHandler.canApplyOffensiveEffect(owner, target);
    }

    private static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
    }

    private static void commitCooldown(LivingEntity owner, ItemStack source,
                                       TreasureAbility ability) {
        // The per-ability proc cooldown is always committed, including for NPC owners.
        EquipmentProcCooldowns.commit(owner, source, ability);
        if (owner instanceof ServerPlayer player) {
            int cooldownTicks = TreasureTierScaling.cooldownTicks(ability, source);
            // Left-click treasure abilities rely only on the per-ability cooldown; other
            // treasures also put the item itself on cooldown.
            if (cooldownTicks > 0 && (!(source.m_41720_() instanceof ActiveTreasureEquipment treasure)
                    || treasure.leftClickAbility() == null)) {
                // The item cooldown is set only when the tier cooldown is positive, matching the
                // check in validateActivationRequest.
                player.m_36335_().m_41524_(source.m_41720_(), cooldownTicks);
            }
            // Broadcast even without an item cooldown, so changes to the stack reach the client.
            player.f_36095_.m_38946_();
        }
    }

    private static DamageSource treasureDamageSource(LivingEntity owner) {
        return SpellDamageSourceHelper.directSpell(owner);
    }

    /**
     * A cost of zero or less is free and returns true without the resonance hook. Players pay
     * through their capability, and a missing capability counts as unpaid. NPCs pay only if they
     * hold enough Qi. Any other owner never pays and is refused.
     */
    private static boolean tryPayQi(LivingEntity owner, TreasureAbility ability) {
        long amount = effectiveQiCost(owner, ability);
        if (amount <= 0L) {
            return true;
        }
        boolean paid = false;
        if (owner instanceof ServerPlayer player) {
            paid = CultivationCapability.get(player)
                    .map(data -> data.consumeQi(amount))
                    .orElse(false);
        } else if (owner instanceof WanderingCultivatorEntity npc && npc.getCurrentQi() >= amount) {
            npc.deductQi(amount);
            paid = true;
        }
        if (paid) {
            // The resonance hook gets both the base cost and the reduced amount actually paid.
            EquipmentSetEffectService.onElementalResonanceApplied(
                    owner, null, QiElement.WATER, ability.qiCost(), amount);
        }
        return paid;
    }

    /**
     * Null abilities cost nothing. Otherwise the base cost goes through the owner's water cost
     * reduction.
     */
    public static long effectiveQiCost(LivingEntity owner, TreasureAbility ability) {
        if (ability == null) return 0L;
        return EquipmentQiRestorationHelper.applyWaterCostReduction(owner, ability.qiCost());
    }

    /**
     * Owners without a cultivation capability, and entities that are not wandering cultivators,
     * report 0, which turns gourd use off in canUseAtTarget.
     */
    private static long maxQi(LivingEntity owner) {
        if (owner instanceof ServerPlayer player) {
            return CultivationCapability.get(player).map(CultivationData::getMaxQi).orElse(0L);
        }
        return owner instanceof WanderingCultivatorEntity npc ? npc.getMaxQi() : 0L;
    }

    private static long currentQi(LivingEntity owner) {
        if (owner instanceof ServerPlayer player) {
            return CultivationCapability.get(player).map(CultivationData::getCurrentQi).orElse(0L);
        }
        return owner instanceof WanderingCultivatorEntity npc ? npc.getCurrentQi() : 0L;
    }

    /**
     * Returns how much Qi was actually added; the gourd treats 0 as already full.
     */
    private static long restoreQi(LivingEntity owner, long amount) {
        return EquipmentQiRestorationHelper.restore(owner, amount);
    }

    /**
     * A non-positive addend leaves the value unchanged, and overflow clamps. Example:
     * Long.MAX_VALUE - 5 plus 10 gives Long.MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        if (right <= 0L) return left;
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Uses the overworld game time, so every dimension shares the same clock for imbue expiry.
     * With no server, Long.MIN_VALUE is returned, which places the expiry far in the past.
     */
    private static long sharedGameTime(LivingEntity owner) {
        return owner.m_20194_() == null
                ? Long.MIN_VALUE : owner.m_20194_().m_129783_().m_46467_();
    }

    /**
     * Pushes the new Qi to the player's client or to the NPC's combat Qi display.
     */
    private static void syncQi(LivingEntity owner) {
        if (owner instanceof ServerPlayer player) {
            CapabilityEvents.syncToClient(player);
        } else if (owner instanceof WanderingCultivatorEntity npc) {
            npc.syncCombatQiNow();
        }
    }
}
