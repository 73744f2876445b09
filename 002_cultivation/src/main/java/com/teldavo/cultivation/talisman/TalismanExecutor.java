/*
 * Turns talisman plans, read from item stack tags, from encoded tags held by attachment entities,
 * or given directly as spell plans, into effects in a server level. Each public entry point checks
 * its caster, target and use mode, then sends the compiled plan through executePrepared, which
 * runs the shared admission checks and hands the first operation to
 * TalismanPersistentExecutionSavedData. That saved-data runtime calls executePersistentOperation
 * back for each operation, which decodes the plan again and dispatches on the operation type to
 * spawn projectiles, explosions, status or advanced effects. The class also holds helpers for
 * terrain size, barrier damage, projectile speed and homing target tracking.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileSupport;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Stateless and not instantiable, so every call works only from its arguments, the level and the
 * runtimes it calls.
 */
public final class TalismanExecutor {
    public static final int OPERATION_INTERVAL_TICKS = 4;
    private static final int BASE_TERRAIN_DIAMETER = 3;
    static final int BASE_TERRAIN_BLOCKS_PER_MANIFESTATION = 24;
    /**
     * With the multiplier capped at 8, BASE_TERRAIN_BLOCKS_PER_MANIFESTATION times 8 squared is 24
     * * 64 = 1536, so the budget formula reaches this cap exactly at the top of its range.
     */
    static final int MAX_TERRAIN_BLOCKS_PER_IMPACT = 1536;

    public enum SplitResult { SUCCESS, RETRY, INVALID }

    /**
     * Keeps the decoded plan beside its compiled form because later steps encode the plan again,
     * to store it in saved data or in an attachment entity.
     */
    public record PreparedPlan(TalismanPlan plan, CompiledTalismanPlan compiled) {
    }

    private TalismanExecutor() {
    }

    /**
     * Returns empty for a null or empty stack or one with no tag, and also when decoding or
     * compiling fails; only a plan that both decodes and compiles is returned.
     */
    public static Optional<PreparedPlan> prepare(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41783_() == null) return Optional.empty();
        TalismanPlanCodec.DecodeResult decoded = TalismanPlanCodec.read(stack.m_41783_());
        return decoded.plan().flatMap(TalismanExecutor::compile);
    }

    /**
     * Same as prepare but decodes a bare tag, as stored by attachments and by persistent
     * execution, rather than reading it from an item stack.
     */
    public static Optional<PreparedPlan> prepareEncoded(CompoundTag encodedPlan) {
        TalismanPlanCodec.DecodeResult decoded = TalismanPlanCodec.decode(encodedPlan);
        return decoded.plan().flatMap(TalismanExecutor::compile);
    }

    /**
     * Only ATTACH plans with exactly one trigger qualify, and that trigger must itself support
     * attachment; two triggers or zero give empty.
     */
    public static Optional<TalismanTriggerType> resolveAttachmentTrigger(PreparedPlan prepared) {
        if (prepared == null || prepared.compiled() == null
                || prepared.compiled().useMode() != TalismanUseMode.ATTACH
                || prepared.compiled().triggers().size() != 1) {
            return Optional.empty();
        }
        TalismanTriggerType trigger = prepared.compiled().triggers().get(0);
        return trigger.supportsAttachment() ? Optional.of(trigger) : Optional.empty();
    }

    /**
     * A plan the compiler rejects yields empty, so every caller treats compile failure the same as
     * a decode failure.
     */
    private static Optional<PreparedPlan> compile(TalismanPlan plan) {
        TalismanCompileResult compiled = TalismanCompiler.compile(plan);
        return compiled.compiledPlan().map(result -> new PreparedPlan(plan, result));
    }

    /**
     * Returns false for any null part, so callers can pass the result of orElse(null) straight in.
     */
    public static boolean isInvocationCompatible(PreparedPlan prepared, TalismanExecutionSource source) {
        if (prepared == null || prepared.plan() == null || prepared.compiled() == null || source == null) return false;
        // Plans run from a talisman item skip the mode and complexity limits below.
        if (source == TalismanExecutionSource.TALISMAN) return true;
        CompiledTalismanPlan compiled = prepared.compiled();
        // Other sources, such as SPELL, may only run ACTIVE or PASSIVE plans whose complexity cost
        // is at most 12; ATTACH plans are never accepted from them.
        return (compiled.useMode() == TalismanUseMode.ACTIVE || compiled.useMode() == TalismanUseMode.PASSIVE)
                && compiled.complexityCost() <= 12;
    }

    /**
     * Player-aimed activation: aims along the look vector and picks the living entity found along
     * that line, if any, as the context target, up to 128 blocks away.
     */
    public static boolean executeActive(ServerPlayer player, ItemStack source) {
        if (player == null || source == null || source.m_41619_()
                || !(player.m_9236_() instanceof ServerLevel level) || !canUseOrdinaryTalisman(player)) return false;
        Optional<PreparedPlan> prepared = prepare(source);
        if (prepared.isEmpty() || prepared.get().compiled().useMode() != TalismanUseMode.ACTIVE) return false;
        Vec3 direction = safeDirection(player.m_20154_());
        Vec3 aimOrigin = player.m_146892_();
        // The effect starts 0.58 blocks ahead of the eyes along the aim, so it does not begin
        // inside the caster.
        Vec3 origin = aimOrigin.m_82549_(direction.m_82490_(0.58D));
        // The target may be null; executePrepared and the operation runtimes accept a missing
        // context target.
        LivingEntity target = findContextTarget(player, aimOrigin, direction, 128.0D);
        return executePrepared(level, player, prepared.get(), origin, direction,
                TalismanExecutionGuard.Context.root(), target, TalismanExecutionSource.TALISMAN);
    }

    /**
     * Non-player activation at a known target: the target must be alive, in the same level, not
     * the caster, allowed by soul and sect rules, and within 128 blocks, since 16384 is 128
     * squared and is compared with the squared distance.
     */
    public static boolean executeActive(LivingEntity caster, ItemStack source, @Nullable LivingEntity target) {
        if (caster == null || source == null || source.m_41619_()
                || !(caster.m_9236_() instanceof ServerLevel level)
                || !canUseOrdinaryTalisman(caster)
                || target == null || !target.m_6084_() || target.m_9236_() != level || target == caster
                || !SoulStateHandler.canOrdinaryAffect(caster, target)
                || !SectCombatHandler.canTargetOffensiveEffect(caster, target)
                || caster.m_20280_(target) > 16384.0D) {
            return false;
        }
        Optional<PreparedPlan> prepared = prepare(source);
        if (prepared.isEmpty() || prepared.get().compiled().useMode() != TalismanUseMode.ACTIVE) return false;
        Vec3 aimOrigin = caster.m_146892_();
        Vec3 contact = target.m_146892_();
        // Every chunk along the eye-to-eye ray must be loaded before the block clip below is run.
        if (!TalismanProjectileSupport.isRayPathLoaded(level, aimOrigin, contact)) return false;
        HitResult obstruction = level.m_45547_(new ClipContext(aimOrigin, contact,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Any block collider between the caster's eyes and the target's eyes blocks the cast;
        // fluids are ignored.
        if (obstruction.m_6662_() != HitResult.Type.MISS) return false;
        Vec3 direction = safeDirection(contact.m_82546_(aimOrigin));
        Vec3 origin = aimOrigin.m_82549_(direction.m_82490_(0.58D));
        return executePrepared(level, caster, prepared.get(), origin, direction,
                TalismanExecutionGuard.Context.root(), target, TalismanExecutionSource.TALISMAN);
    }

    /**
     * Compiles a plan given directly instead of reading an item, then requires ACTIVE mode and
     * spell compatibility, so a plan above the complexity limit is refused here.
     */
    public static boolean executeSpell(ServerPlayer player, TalismanPlan plan) {
        if (player == null || plan == null || !(player.m_9236_() instanceof ServerLevel level)
                || !canUseOrdinaryTalisman(player)) return false;
        Optional<PreparedPlan> prepared = compile(plan);
        if (prepared.isEmpty() || prepared.get().compiled().useMode() != TalismanUseMode.ACTIVE) return false;
        // Checked here as well as in executePrepared so that an incompatible spell fails before
        // the target search.
        if (!isInvocationCompatible(prepared.get(), TalismanExecutionSource.SPELL)) return false;
        Vec3 direction = safeDirection(player.m_20154_());
        Vec3 aimOrigin = player.m_146892_();
        Vec3 origin = aimOrigin.m_82549_(direction.m_82490_(0.58D));
        LivingEntity target = findContextTarget(player, aimOrigin, direction, 128.0D);
        return executePrepared(level, player, prepared.get(), origin, direction,
                TalismanExecutionGuard.Context.root(), target, TalismanExecutionSource.SPELL);
    }

    /**
     * Spell cast at a chosen combat target: aims from the caster's eyes at the target's eyes, with
     * no line of sight check, unlike the item overload above.
     */
    public static boolean executeCombatSpell(LivingEntity caster, TalismanPlan plan, LivingEntity combatTarget) {
        if (caster == null || plan == null || combatTarget == null
                || !caster.m_6084_() || !combatTarget.m_6084_()
                || caster.m_9236_() != combatTarget.m_9236_()
                || !(caster.m_9236_() instanceof ServerLevel level)
                || !canUseOrdinaryTalisman(caster)
                || !SoulStateHandler.canOrdinaryAffect(caster, combatTarget)
                || !SectCombatHandler.canTargetOffensiveEffect(caster, combatTarget)) return false;
        Optional<PreparedPlan> prepared = compile(plan);
        if (prepared.isEmpty() || prepared.get().compiled().useMode() != TalismanUseMode.ACTIVE) return false;
        if (!isInvocationCompatible(prepared.get(), TalismanExecutionSource.SPELL)) return false;
        Vec3 aimOrigin = caster.m_146892_();
        Vec3 direction = safeDirection(combatTarget.m_146892_().m_82546_(aimOrigin));
        Vec3 origin = aimOrigin.m_82549_(direction.m_82490_(0.58D));
        return executePrepared(level, caster, prepared.get(), origin, direction,
                TalismanExecutionGuard.Context.root(), combatTarget, TalismanExecutionSource.SPELL);
    }

    /**
     * Passive trigger from an item with no trigger target: the plan must be PASSIVE and accept the
     * given trigger, and a null guard context is replaced by a fresh root context.
     */
    public static boolean executePassive(ServerPlayer player, ItemStack source,
                                         TalismanTriggerType trigger,
                                         TalismanExecutionGuard.Context context) {
        if (player == null || source == null || source.m_41619_() || trigger == null
                || !(player.m_9236_() instanceof ServerLevel level) || !canUseOrdinaryTalisman(player)) return false;
        Optional<PreparedPlan> prepared = prepare(source);
        if (prepared.isEmpty() || prepared.get().compiled().useMode() != TalismanUseMode.PASSIVE
                || !prepared.get().compiled().acceptsTrigger(trigger)) return false;
        Vec3 direction = safeDirection(player.m_20154_());
        // Passive effects start 0.42 blocks ahead of the eyes, closer than the 0.58 used for
        // active casts.
        Vec3 origin = player.m_146892_().m_82549_(direction.m_82490_(0.42D));
        return executePrepared(level, player, prepared.get(), origin, direction,
                context == null ? TalismanExecutionGuard.Context.root() : context,
                null, TalismanExecutionSource.TALISMAN);
    }

    /**
     * Forwards with no explicit activation origin, so the origin falls back to the offset from the
     * player's eyes.
     */
    public static boolean executePassive(ServerPlayer player, ItemStack source,
                                         TalismanTriggerType trigger,
                                         TalismanExecutionGuard.Context context,
                                         @Nullable LivingEntity triggerTarget) {
        return executePassive(player, source, trigger, context, triggerTarget, null);
    }

    /**
     * Only the stack is checked here; executePassivePrepared handles the remaining null checks and
     * the mode and trigger rules.
     */
    public static boolean executePassive(ServerPlayer player, ItemStack source,
                                         TalismanTriggerType trigger,
                                         TalismanExecutionGuard.Context context,
                                         @Nullable LivingEntity triggerTarget,
                                         @Nullable Vec3 activationOrigin) {
        if (player == null || source == null || source.m_41619_()) return false;
        Optional<PreparedPlan> prepared = prepare(source);
        return prepared.isPresent() && executePassivePrepared(player, prepared.get(), trigger, context,
                triggerTarget, activationOrigin, TalismanExecutionSource.TALISMAN);
    }

    /**
     * Spell version of the passive path; the SPELL source makes executePassivePrepared enforce the
     * complexity limit.
     */
    public static boolean executePassiveSpell(ServerPlayer player, TalismanPlan plan,
                                              TalismanTriggerType trigger,
                                              TalismanExecutionGuard.Context context,
                                              @Nullable LivingEntity triggerTarget,
                                              @Nullable Vec3 activationOrigin) {
        if (player == null || plan == null) return false;
        Optional<PreparedPlan> prepared = compile(plan);
        return prepared.isPresent() && executePassivePrepared(player, prepared.get(), trigger, context,
                triggerTarget, activationOrigin, TalismanExecutionSource.SPELL);
    }

    /**
     * Shared passive path for items and spells; it fails unless the plan is PASSIVE, accepts the
     * trigger and is allowed for the source.
     */
    private static boolean executePassivePrepared(ServerPlayer player, PreparedPlan prepared,
                                                  TalismanTriggerType trigger,
                                                  TalismanExecutionGuard.Context context,
                                                  @Nullable LivingEntity triggerTarget, @Nullable Vec3 activationOrigin,
                                                  TalismanExecutionSource source) {
        if (player == null || prepared == null || trigger == null
                || !(player.m_9236_() instanceof ServerLevel level) || !canUseOrdinaryTalisman(player)
                || prepared.compiled().useMode() != TalismanUseMode.PASSIVE
                || !prepared.compiled().acceptsTrigger(trigger)
                || !isInvocationCompatible(prepared, source)) return false;
        // A null or non-finite activation origin counts as absent.
        boolean explicitOrigin = finite(activationOrigin);
        // Direction priority: toward the trigger target's eyes, else toward the explicit origin,
        // else the player's look vector. For example, with a target 4 blocks east the direction is
        // roughly (1, 0, 0) whatever way the player faces.
        Vec3 direction = triggerTarget != null
                ? safeDirection(triggerTarget.m_146892_().m_82546_(player.m_146892_()))
                : explicitOrigin
                        ? safeDirection(activationOrigin.m_82546_(player.m_146892_()))
                        : safeDirection(player.m_20154_());
        // An explicit origin is used as given; only the fallback origin is pushed 0.42 blocks
        // along the chosen direction.
        Vec3 origin = explicitOrigin
                ? activationOrigin : player.m_146892_().m_82549_(direction.m_82490_(0.42D));
        return executePrepared(level, player, prepared, origin, direction,
                context == null ? TalismanExecutionGuard.Context.root() : context,
                triggerTarget, source);
    }

    /**
     * The player overload only widens the type; all checks happen in the LivingEntity overload.
     */
    public static boolean attachToBlock(ServerPlayer player, ItemStack source,
                                        BlockPos blockPos, Direction face) {
        return attachToBlock((LivingEntity) player, source, blockPos, face);
    }

    /**
     * Places an attachment on a block face; the plan's single trigger must support block anchors.
     */
    public static boolean attachToBlock(LivingEntity owner, ItemStack source,
                                        BlockPos blockPos, Direction face) {
        if (owner == null || source == null || source.m_41619_()
                || blockPos == null || face == null
                || !(owner.m_9236_() instanceof ServerLevel level)
                || !canUseOrdinaryTalisman(owner)) return false;
        Optional<PreparedPlan> prepared = prepare(source);
        Optional<TalismanTriggerType> trigger = prepared.flatMap(TalismanExecutor::resolveAttachmentTrigger);
        if (trigger.isEmpty() || !trigger.get().supportsBlockAnchor()) return false;
        // Block coordinates are shifted right by 4 to get chunk coordinates, and the chunk is
        // looked up only if it is already loaded, so a null here means an unloaded chunk.
        LevelChunk loaded = level.m_7726_().m_7131_(blockPos.m_123341_() >> 4,
                blockPos.m_123343_() >> 4);
        // Attaching to air is refused.
        if (loaded == null || loaded.m_8055_(blockPos).m_60795_()) return false;
        // The block's box, grown by 0.08 on each side, must be allowed by the protection domes.
        if (!SectProtectionDomeHandler.canDeployAnchoredConstruct(level, owner,
                List.of(new AABB(blockPos).m_82400_(0.08D)))) return false;
        TalismanAttachmentEntity attachment = TalismanRuntimeHooks.createAttachment(level);
        if (attachment == null) return false;
        attachment.configureBlock(owner, TalismanPlanCodec.encode(prepared.get().plan()),
                blockPos, face, TalismanExecutionGuard.Context.root());
        // Success needs both the spawn to be accepted and the entity not to be removed right after
        // spawning.
        return level.m_7967_(attachment) && !attachment.m_213877_();
    }

    /**
     * Attaches to a living target in the same level; the plan's single trigger must support living
     * anchors, and the check area is the target's box grown by 0.08.
     */
    public static boolean attachToLiving(ServerPlayer player, ItemStack source, LivingEntity target) {
        if (player == null || source == null || source.m_41619_() || target == null || !target.m_6084_()
                || target.m_9236_() != player.m_9236_()
                || !(player.m_9236_() instanceof ServerLevel level)
                || !canUseOrdinaryTalisman(player)
                || !SoulStateHandler.canOrdinaryAffect(player, target)) return false;
        Optional<PreparedPlan> prepared = prepare(source);
        Optional<TalismanTriggerType> trigger = prepared.flatMap(TalismanExecutor::resolveAttachmentTrigger);
        if (trigger.isEmpty() || !trigger.get().supportsLivingAnchor()) return false;
        if (!SectProtectionDomeHandler.canDeployAnchoredConstruct(level, player,
                List.of(target.m_20191_().m_82400_(0.08D)))) return false;
        TalismanAttachmentEntity attachment = TalismanRuntimeHooks.createAttachment(level);
        if (attachment == null) return false;
        attachment.configureLiving(player, TalismanPlanCodec.encode(prepared.get().plan()),
                target, TalismanExecutionGuard.Context.root());
        return level.m_7967_(attachment) && !attachment.m_213877_();
    }

    /**
     * Uses the attachment's own stored execution context, or a root context when the attachment is
     * null so the next overload can reject it.
     */
    public static boolean executeAttached(TalismanAttachmentEntity attachment, @Nullable LivingEntity owner,
                                          @Nullable LivingEntity triggerTarget, Vec3 direction,
                                          TalismanTriggerType trigger) {
        return executeAttached(attachment, owner, triggerTarget, direction, trigger,
                attachment == null ? TalismanExecutionGuard.Context.root() : attachment.executionContext());
    }

    /**
     * Fired by an attachment: the trigger must fit the anchor kind, a trigger that needs a living
     * target needs one that is alive and allowed by soul and sect rules, and owner, attachment and
     * any target must share one level.
     */
    public static boolean executeAttached(TalismanAttachmentEntity attachment, @Nullable LivingEntity owner,
                                          @Nullable LivingEntity triggerTarget, Vec3 direction,
                                          TalismanTriggerType trigger,
                                          TalismanExecutionGuard.Context context) {
        if (attachment == null || attachment.m_213877_() || owner == null || !owner.m_6084_() || trigger == null
                || (attachment.anchorKind() == TalismanAttachmentEntity.AnchorKind.BLOCK
                        && !trigger.supportsBlockAnchor())
                || (attachment.anchorKind() == TalismanAttachmentEntity.AnchorKind.LIVING
                        && !trigger.supportsLivingAnchor())
                || (trigger.requiresLivingTarget() && (triggerTarget == null || !triggerTarget.m_6084_()
                        || !SoulStateHandler.canOrdinaryAffect(owner, triggerTarget)
                        || !SectCombatHandler.canTargetOffensiveEffect(owner, triggerTarget)))
                || !(attachment.m_9236_() instanceof ServerLevel level)
                || owner.m_9236_() != level
                || (triggerTarget != null && triggerTarget.m_9236_() != level)
                || !canUseOrdinaryTalisman(owner)) return false;
        // The plan is decoded from the attachment's tag each time, so a tag that no longer
        // decodes, compiles or matches ATTACH mode stops it firing.
        Optional<PreparedPlan> prepared = prepareEncoded(attachment.encodedPlan());
        if (prepared.isEmpty() || prepared.get().compiled().useMode() != TalismanUseMode.ATTACH
                || !prepared.get().compiled().acceptsTrigger(trigger)) return false;
        Vec3 origin = attachment.activationOrigin();
        Vec3 safeDirection = safeDirection(direction);
        // The effect starts 0.3 blocks past the attachment's activation origin along the
        // normalized direction.
        return executePrepared(level, owner, prepared.get(), origin.m_82549_(safeDirection.m_82490_(0.3D)),
                safeDirection, context == null ? attachment.executionContext() : context, triggerTarget,
                TalismanExecutionSource.TALISMAN);
    }

    /**
     * Shared final step for every entry point: checks the caster and geometry, asks for admission
     * and a guard claim, then hands the encoded plan to the persistent runtime, which runs the
     * first operation.
     */
    private static boolean executePrepared(ServerLevel level, @Nullable LivingEntity caster, PreparedPlan prepared,
                                           Vec3 origin, Vec3 direction,
                                           TalismanExecutionGuard.Context context,
                                           @Nullable LivingEntity contextTarget,
                                           TalismanExecutionSource source) {
        // Origin and direction must be finite and the origin chunk loaded; the compatibility check
        // is repeated so no path can skip it.
        if (caster == null || !caster.m_6084_() || caster.m_9236_() != level
                || !canUseOrdinaryTalisman(caster)
                || !finite(origin) || !finite(direction) || !isLoaded(level, origin)
                || !isInvocationCompatible(prepared, source)) return false;
        CompiledTalismanPlan compiled = prepared.compiled();
        List<CompiledTalismanOperation> operations = compiled.operations();
        if (operations.isEmpty()) return false;
        Vec3 normalizedDirection = safeDirection(direction);
        // An immediate explosion in the first operation is checked for feasibility before any
        // budget is claimed, so a refused explosion spends nothing.
        if (operations.get(0).delayTicks() == 0
                && operations.get(0) instanceof CompiledTalismanOperation.Explosion explosion
                && !TalismanImmediateExplosionRuntime.canExecute(
                        level, caster, origin, normalizedDirection, explosion)) return false;
        // Admission is checked before claiming, so a full saved-data store does not take a guard
        // claim.
        if (!TalismanPersistentExecutionSavedData.canAdmit(level)) return false;
        // Claims the plan's estimated total cost; the immediate cost is 0 when the first operation
        // is delayed, since nothing runs this tick.
        if (!TalismanExecutionGuard.tryClaim(level, context, compiled.estimatedOperationCost(),
                operations.get(0).delayTicks() > 0 ? 0
                        : operations.get(0).immediateOperationCost())) return false;
        // The plan is re-encoded so each later operation can decode it again from saved data
        // instead of holding live objects.
        CompoundTag encodedPlan = TalismanPlanCodec.encode(prepared.plan());
        UUID contextTargetUuid = contextTarget == null ? null : contextTarget.m_20148_();
        // A homing target is stored only when some operation has homing and the projectile rules
        // allow that target; otherwise the homing id and position are null while the general
        // target id is still kept.
        boolean legalHomingTarget = operations.stream().anyMatch(operation -> operation.modifiers().homing())
                && TalismanProjectileEntity.canAcquireHomingTarget(caster, contextTarget);
        return TalismanPersistentExecutionSavedData.admitAndExecuteFirst(level, caster, encodedPlan,
                origin, normalizedDirection, context, contextTargetUuid,
                legalHomingTarget ? contextTargetUuid : null,
                legalHomingTarget ? contextTarget.m_20183_() : null,
                source);
    }

    /**
     * Runs one compiled operation for the persistent runtime, re-checking the caster and decoding
     * the plan each time so that later ticks apply the same rules as the first.
     */
    static boolean executePersistentOperation(ServerLevel level, LivingEntity caster,
                                              CompoundTag encodedPlan,
                                              CompiledTalismanOperation operation, Vec3 origin, Vec3 direction,
                                              TalismanExecutionGuard.Context context,
                                              @Nullable UUID targetUuid,
                                              @Nullable UUID homingTargetUuid,
                                              @Nullable BlockPos homingTargetLastKnownPos,
                                              TalismanExecutionSource source) {
        if (level == null || caster == null || !caster.m_6084_() || caster.m_9236_() != level
                || !canUseOrdinaryTalisman(caster) || operation == null
                || encodedPlan == null || encodedPlan.m_128456_() || !finite(origin)
                || !finite(direction) || source == null) return false;
        // A tag that fails to decode gives null, which isInvocationCompatible rejects on the next
        // line.
        PreparedPlan sourcePlan = prepareEncoded(encodedPlan).orElse(null);
        if (!isInvocationCompatible(sourcePlan, source)) return false;
        // An Echo is unwrapped only one level, and its delegate runs as an ordinary operation.
        if (operation instanceof CompiledTalismanOperation.Echo echo) {
            operation = echo.delegate();
        }
        // The target is looked up by id on every run, so a target that has died, unloaded or
        // changed level resolves to null.
        LivingEntity resolvedTarget = resolveLiving(level, targetUuid);
        // Relocation can move the origin next to the resolved target before any branch below uses
        // it.
        origin = relocatedOrigin(level, caster, resolvedTarget, origin, operation.modifiers());
        // Fireballs spawn a projectile with base speed 1.15 and FIREBALL type, passing the slot
        // index plus one and the resolved homing or general target.
        if (operation instanceof CompiledTalismanOperation.Fireball fireball) {
            HomingTarget projectileTarget = resolveProjectileTarget(level, caster,
                    fireball.modifiers(), targetUuid, homingTargetUuid, homingTargetLastKnownPos);
            TalismanProjectileEntity projectile = TalismanRuntimeHooks.createProjectile(level);
            if (projectile == null) return false;
            // With two speed evolutions the speed is 1.15 * 1.5 * 1.5 = 2.5875, under the 3.0 cap.
            projectile.configureManifestation(caster, encodedPlan, fireball.slotIndex() + 1,
                    TalismanManifestationType.FIREBALL,
                    fireball.modifiers(), origin, direction,
                    evolvedProjectileSpeed(1.15D, fireball.modifiers()), context,
                    projectileTarget.uuid(), projectileTarget.lastKnownBlockPos(), source);
            GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(caster, projectile);
            return addProjectile(level, projectile);
        }
        if (operation instanceof CompiledTalismanOperation.Projectile projectileOperation) {
            // A lightning strike cast as a spell does not spawn a projectile; it goes to a
            // separate runtime, while the same type from a talisman still uses a projectile.
            if (source == TalismanExecutionSource.SPELL
                    && projectileOperation.type() == TalismanManifestationType.LIGHTNING_STRIKE) {
                return TalismanSpellLightningRuntime.execute(level, caster, encodedPlan,
                        projectileOperation, origin, direction, context);
            }
            HomingTarget projectileTarget = resolveProjectileTarget(level, caster,
                    projectileOperation.modifiers(), targetUuid, homingTargetUuid,
                    homingTargetLastKnownPos);
            TalismanProjectileEntity projectile = TalismanRuntimeHooks.createProjectile(level);
            if (projectile == null) return false;
            // Base speeds by type: ice sword 2.45, lightning arc 1.65, others 1.35; evolutions
            // then scale and clamp them.
            double speed = projectileOperation.type() == TalismanManifestationType.ICE_SWORD
                    ? 2.45D : projectileOperation.type() == TalismanManifestationType.LIGHTNING_ARC ? 1.65D : 1.35D;
            projectile.configureManifestation(caster, encodedPlan, projectileOperation.slotIndex() + 1,
                    projectileOperation.type(),
                    projectileOperation.modifiers(), origin, direction,
                    evolvedProjectileSpeed(speed, projectileOperation.modifiers()), context,
                    projectileTarget.uuid(), projectileTarget.lastKnownBlockPos(), source);
            GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(caster, projectile);
            return addProjectile(level, projectile);
        }
        if (operation instanceof CompiledTalismanOperation.Explosion explosion) {
            // Pull runs before the explosion, on the same origin, and only when the pull count is
            // positive.
            if (explosion.pullApplications() > 0) {
                TalismanPullRuntime.pull(level, caster, origin, explosion.pullApplications());
            }
            return TalismanImmediateExplosionRuntime.execute(level, caster, origin, direction, explosion, context);
        } else if (operation instanceof CompiledTalismanOperation.StatusEffect status) {
            // sourcePlan is known to be non-null here because isInvocationCompatible returned true
            // for it.
            TalismanUseMode mode = sourcePlan.compiled().useMode();
            return TalismanStatusEffectRuntime.execute(level, caster, resolvedTarget,
                    targetUuid != null, mode, origin, status, source);
        } else if (operation instanceof CompiledTalismanOperation.Advanced advanced) {
            PreparedPlan runtimePlan = sourcePlan;
            TalismanUseMode mode = runtimePlan == null ? null : runtimePlan.compiled().useMode();
            if (mode == null) return false;
            // When the plan lists the VANQUISH trigger, the origin is treated as the trigger focus
            // by the advanced runtime.
            boolean originIsTriggerFocus = runtimePlan.compiled().triggers()
                    .contains(TalismanTriggerType.VANQUISH);
            // targetUuid != null tells the runtime that a target was given even if it could not be
            // resolved now.
            return TalismanAdvancedManifestationRuntime.execute(level, caster, resolvedTarget,
                    targetUuid != null, originIsTriggerFocus, mode, origin, direction, advanced, source);
        }
        // An operation type that matches no branch does nothing and reports failure.
        return false;
    }

    private static boolean addProjectile(ServerLevel level,
                                         TalismanProjectileEntity projectile) {
        // The launch visual is shown only for a projectile that was accepted and still exists.
        boolean added = level.m_7967_(projectile) && !projectile.m_213877_();
        if (added) {
            TalismanProjectileManifestationRuntime.emitLaunchVisual(projectile);
        }
        return added;
    }

    /**
     * Fireball impact handling is carried out by TalismanFireballImpactRuntime; these methods
     * forward to it.
     */
    public static boolean canResolveFireballImpact(TalismanProjectileEntity projectile, Vec3 center) {
        return TalismanFireballImpactRuntime.canResolve(projectile, center);
    }

    public static boolean resolveFireballImpact(TalismanProjectileEntity projectile, Vec3 center) {
        return TalismanFireballImpactRuntime.resolve(projectile, center);
    }

    public static boolean resolveFireballPersonalShieldImpact(
            TalismanProjectileEntity projectile,
            SectProtectionDomeHandler.BarrierHit barrierHit) {
        // Only hits on a personal shield with a known owner id go on to the shield impact runtime.
        if (barrierHit == null || !barrierHit.isPersonalShield()
                || barrierHit.personalShieldHit().shieldOwnerId() == null) return false;
        return TalismanFireballImpactRuntime.resolvePersonalShieldImpact(projectile, barrierHit);
    }

    /**
     * Public wrappers expose the package-private terrain sizing to other packages.
     */
    public static int terrainDiameterForMultiplier(float multiplier) {
        return terrainDiameter(multiplier);
    }

    public static int terrainMutationBudgetForMultiplier(float multiplier) {
        return terrainMutationBudget(multiplier);
    }

    /**
     * Multiplier is clamped to 1..8 and rounded, then times 3: 2.4 gives 2, so diameter 6; 0.5
     * gives 1, so diameter 3; 20 gives 8, so 24.
     */
    static int terrainDiameter(float multiplier) {
        int normalized = Math.round(Mth.m_14036_(multiplier, 1.0F, 8.0F));
        return BASE_TERRAIN_DIAMETER * normalized;
    }

    static double terrainRadius(float multiplier) {
        return terrainDiameter(multiplier) * 0.5D;
    }

    /**
     * Budget grows with the square of the rounded multiplier: 2 gives 24 * 4 = 96 blocks, 3 gives
     * 216, 8 gives the 1536 cap.
     */
    static int terrainMutationBudget(float multiplier) {
        int normalized = Math.round(Mth.m_14036_(multiplier, 1.0F, 8.0F));
        return Math.min(MAX_TERRAIN_BLOCKS_PER_IMPACT,
                BASE_TERRAIN_BLOCKS_PER_MANIFESTATION * normalized * normalized);
    }

    /**
     * Fireballs use the same barrier damage rule as every other projectile.
     */
    public static float fireballBarrierDamage(TalismanProjectileEntity projectile) {
        return projectileBarrierDamage(projectile);
    }

    /**
     * A null projectile deals the minimum 1.0; otherwise the base is scaled by the owner's spell
     * scaling when an owner is known.
     */
    public static float projectileBarrierDamage(TalismanProjectileEntity projectile) {
        if (projectile == null) return 1.0F;
        LivingEntity owner = projectile.ownerLiving();
        // Each manifestation type borrows a spell for scaling; both lightning types use the
        // lightning arc spell, and every other type uses the fireball spell.
        Spell mappedSpell = switch (projectile.manifestationType()) {
            case ICE_SWORD -> Spell.ICE_LANCE;
            case LIGHTNING_ARC -> Spell.LIGHTNING_ARC;
            case LIGHTNING_STRIKE -> Spell.LIGHTNING_ARC;
            default -> Spell.FIREBALL;
        };
        // Fireballs use a fixed base of 6.0 rather than the spell's damage value.
        float baseDamage = projectile.manifestationType() == TalismanManifestationType.FIREBALL
                ? 6.0F : mappedSpell.damage();
        float scaledBase = owner == null ? baseDamage
                : SpellScalingHelper.scaledDamageFloat(owner, mappedSpell, baseDamage);
        // Multiplies in double to keep precision across the chain of projectile multipliers and
        // the barrier doubling.
        double result = (double) scaledBase * projectile.damageMultiplier()
                * projectile.inheritedReflectionMultiplier()
                * barrierDamageMultiplier(projectile.evolutionApplications(
                        TalismanEvolutionType.BARRIER_DAMAGE_X2));
        // Clamped to at least 1.0 and at most Float.MAX_VALUE, so a very large product does not
        // become infinity when cast to float.
        return (float) Math.min(Float.MAX_VALUE, Math.max(1.0D, result));
    }

    static float barrierDamageMultiplier(TalismanEvolutionBundle modifiers) {
        return (float) barrierDamageMultiplier(modifiers == null ? 0
                : modifiers.applications(TalismanEvolutionType.BARRIER_DAMAGE_X2));
    }

    /**
     * Doubles once per application, capped at three: 0 gives 1, 2 gives 4, and 5 gives 8; negative
     * counts give 1.
     */
    static double barrierDamageMultiplier(int applications) {
        return Math.scalb(1.0D, Mth.m_14045_(applications, 0, 3));
    }

    /**
     * Splitting is carried out by TalismanProjectileSplitRuntime, which returns a SplitResult.
     */
    public static SplitResult splitFireball(TalismanProjectileEntity parent,
                                            int remainingSplitApplications) {
        return TalismanProjectileSplitRuntime.split(parent, remainingSplitApplications);
    }

    /**
     * Same chunk-from-block shift as attachToBlock; only an already loaded chunk counts, and no
     * chunk is loaded by the check.
     */
    private static boolean isLoaded(ServerLevel level, Vec3 position) {
        if (!finite(position)) return false;
        BlockPos pos = BlockPos.m_274446_(position);
        return level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    /**
     * NONE, with both fields null, means the projectile has no target at all.
     */
    private record HomingTarget(@Nullable UUID uuid, @Nullable BlockPos lastKnownBlockPos) {
        private static final HomingTarget NONE = new HomingTarget(null, null);

    }

    /**
     * Null or any NaN or infinite component counts as not finite.
     */
    static boolean finite(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * A caster must be alive and pass the soul state check against itself to use any ordinary
     * talisman.
     */
    public static boolean canUseOrdinaryTalisman(@Nullable LivingEntity caster) {
        return caster != null && caster.m_6084_()
                && SoulStateHandler.canOrdinaryAffect(caster, caster);
    }

    /**
     * Normalizes the vector; a null, non-finite or near-zero vector (squared length below 1e-8)
     * becomes the unit +Z vector, so callers always get a usable direction.
     */
    static Vec3 safeDirection(@Nullable Vec3 direction) {
        return finite(direction) && direction.m_82556_() >= 1.0e-8D
                ? direction.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
    }

    /**
     * Searches entities along the ray, in its bounding box grown by 1 block and limited to range
     * squared, for living, pickable entities other than the player that the soul state allows; a
     * hit hidden behind blocks returns null.
     */
    @Nullable
    private static LivingEntity findContextTarget(ServerPlayer player, Vec3 origin, Vec3 direction, double range) {
        Vec3 end = origin.m_82549_(safeDirection(direction).m_82490_(range));
        EntityHitResult hit = ProjectileUtil.m_37287_(player, origin, end,
                new AABB(origin, end).m_82400_(1.0D), candidate ->
                        candidate instanceof LivingEntity candidateLiving
                                && candidateLiving.m_6084_()
                                && candidateLiving != player
                                && candidateLiving.m_6087_()
                                && SoulStateHandler.canOrdinaryAffect(player, candidateLiving), range * range);
        if (hit != null && hit.m_82443_() instanceof LivingEntity living) {
            ServerLevel level = player.m_284548_();
            Vec3 contact = hit.m_82450_();
            // An unloaded chunk on the ray to the contact point gives no target, and the block
            // clip is skipped.
            if (!TalismanProjectileSupport.isRayPathLoaded(level, origin, contact)) return null;
            HitResult obstruction = level.m_45547_(new ClipContext(origin, contact,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            return obstruction.m_6662_() == HitResult.Type.MISS ? living : null;
        }
        return null;
    }

    /**
     * Picks the target id and last known position for a projectile; without homing the general
     * target id is passed on with no position.
     */
    private static HomingTarget resolveProjectileTarget(ServerLevel level,
                                                        LivingEntity caster,
                                                        TalismanEvolutionBundle modifiers,
                                                        @Nullable UUID generalTargetUuid,
                                                        @Nullable UUID homingTargetUuid,
                                                        @Nullable BlockPos homingTargetLastKnownPos) {
        if (modifiers == null || !modifiers.homing()) {
            return new HomingTarget(generalTargetUuid, null);
        }
        // A homing projectile with no homing id gets no target at all, not the general one.
        if (homingTargetUuid == null) return HomingTarget.NONE;
        LivingEntity resolved = resolveLiving(level, homingTargetUuid);
        if (resolved != null) {
            // A loaded target is kept only while the projectile rules still allow it, and its
            // current block position replaces the stored one.
            return TalismanProjectileEntity.canAcquireHomingTarget(caster, resolved)
                    ? new HomingTarget(homingTargetUuid, resolved.m_20183_()) : HomingTarget.NONE;
        }
        // An unresolved target with no stored position keeps its id so the projectile can still
        // look for it.
        if (homingTargetLastKnownPos == null) {
            return new HomingTarget(homingTargetUuid, null);
        }
        // The stored position must be inside the build height and the world border before it is
        // trusted; when entities at that chunk are loaded but the target was not found, tracking
        // ends.
        if (homingTargetLastKnownPos.m_123342_() >= level.m_141937_()
                && homingTargetLastKnownPos.m_123342_() < level.m_151558_()
                && level.m_6857_().m_61937_(homingTargetLastKnownPos)) {
            // Keep tracking only while the last known position's entities are not loaded
            if (!level.m_143319_(new ChunkPos(homingTargetLastKnownPos).m_45588_())) {
                return new HomingTarget(homingTargetUuid, homingTargetLastKnownPos);
            }
        }
        return HomingTarget.NONE;
    }

    /**
     * Finds an entity by id in this level and returns it only if it is living and in the same
     * level.
     */
    @Nullable
    private static LivingEntity resolveLiving(ServerLevel level, @Nullable UUID uuid) {
        if (level == null || uuid == null) return null;
        Entity entity = level.m_8791_(uuid);
        return entity instanceof LivingEntity living && living.m_9236_() == level ? living : null;
    }

    /**
     * Each speed application multiplies by 1.5, and the result is clamped to 0.05..3.0: 1.35 with
     * two applications is 3.0375, clamped to 3.0.
     */
    private static double evolvedProjectileSpeed(double baseSpeed, TalismanEvolutionBundle modifiers) {
        int applications = modifiers == null ? 0
                : modifiers.applications(TalismanEvolutionType.PROJECTILE_SPEED_PLUS_HALF);
        double result = baseSpeed;
        for (int index = 0; index < applications; index++) {
            result *= 1.5D;
        }
        return Mth.m_14008_(result, 0.05D, 3.0D);
    }

    /**
     * With RELOCATE and a resolved target, moves the origin to a point just short of the target's
     * center on the side facing the old origin.
     */
    private static Vec3 relocatedOrigin(ServerLevel level, LivingEntity caster,
                                        @Nullable LivingEntity target, Vec3 origin,
                                        TalismanEvolutionBundle modifiers) {
        if (target == null || modifiers == null || !modifiers.has(TalismanEvolutionType.RELOCATE)) {
            return origin;
        }
        Vec3 targetCenter = target.m_20191_().m_82399_();
        Vec3 approach = safeDirection(targetCenter.m_82546_(origin));
        // Clearance is half the target's width plus 0.75, at least 1.15: width 0.6 gives 1.05,
        // raised to 1.15; width 2.0 gives 1.75.
        double clearance = Math.max(1.15D, target.m_20205_() * 0.5D + 0.75D);
        Vec3 candidate = targetCenter.m_82546_(approach.m_82490_(clearance));
        // The new point must be within 32 blocks (1024 is 32 squared), in a loaded chunk, with the
        // path between loaded; otherwise the origin is left unchanged.
        if (origin.m_82557_(candidate) > 1024.0D
                || !isLoaded(level, candidate)
                || !TalismanProjectileSupport.isMotionPathLoaded(level, origin, candidate)) {
            return origin;
        }
        // Blocks between the old and new origin cancel the move, so relocation never passes
        // through colliders.
        HitResult obstruction = level.m_45547_(new ClipContext(origin, candidate,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return obstruction.m_6662_() == HitResult.Type.MISS ? candidate : origin;
    }

}
