/*
 * Works out what a talisman projectile does on the server when it launches and when it makes
 * contact. emitLaunchVisual plays cast sounds and, for lightning arcs, sends a short arc visual
 * whose end is clipped against blocks. resolveTerminal first re-runs the canResolveTerminal check,
 * then reserves any terrain carve, applies the contact, cancels the reservation if the contact
 * fails, and triggers a blast on success. Terminal and piercing hits both go through
 * resolveContact. It applies pull, then picks the fireball, lightning arc, lightning strike or ice
 * sword handler by manifestation type, each gated by legalTarget.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileSupport;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.LightningArcHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.network.LightningArcVisualPacket;
import com.teldavo.cultivation.util.ControlledLightningHelper;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class TalismanProjectileManifestationRuntime {
    /**
     * Effect durations are in ticks. MAX_ARC_CHAIN_CANDIDATES caps how many distance-sorted
     * neighbours nearestChainTarget tests for a loaded path before it gives up and returns null.
     */
    private static final int ARC_SLOW_TICKS = 40, ARC_SLOW_AMPLIFIER = 4, MAX_ARC_CHAIN_CANDIDATES = 64,
            ICE_SLOW_TICKS = 120, ICE_SLOW_AMPLIFIER = 1;
    /**
     * Length of the lightning-arc launch ray drawn ahead of the projectile along its motion,
     * before block clipping shortens it.
     */
    private static final double LIGHTNING_ARC_LAUNCH_LENGTH = 4.5D;

    private TalismanProjectileManifestationRuntime() { }

    /**
     * Does nothing without a server level or a living owner. The two sounds play at the owner's
     * position only for SPELL executions. The arc visual is sent for any execution source whose
     * manifestation is LIGHTNING_ARC.
     */
    public static void emitLaunchVisual(TalismanProjectileEntity projectile) {
        if (projectile == null || !(projectile.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity owner = projectile.ownerLiving();
        if (owner == null) return;
        if (projectile.executionSource() == TalismanExecutionSource.SPELL) {
            level.m_6263_(null, owner.m_20185_(), owner.m_20188_(), owner.m_20189_(),
                    SoundEvents.f_11887_, SoundSource.PLAYERS, 0.7F, 1.55F);
            level.m_6263_(null, owner.m_20185_(), owner.m_20188_(), owner.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 0.62F, 1.85F);
        }
        // Every other manifestation type stops here, after the optional sounds.
        if (projectile.manifestationType() != TalismanManifestationType.LIGHTNING_ARC) return;
        Vec3 direction = TalismanExecutor.safeDirection(projectile.m_20184_());
        Vec3 proposedEnd = projectile.m_20182_().m_82549_(direction.m_82490_(LIGHTNING_ARC_LAUNCH_LENGTH));
        // The block clip runs only when isRayPathLoaded approves the segment; otherwise
        // obstruction stays null.
        boolean launchPathLoaded = TalismanProjectileSupport.isRayPathLoaded(
                level, projectile.m_20182_(), proposedEnd);
        HitResult obstruction =
                launchPathLoaded ? level.m_45547_(new ClipContext(
                        projectile.m_20182_(), proposedEnd,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile)) : null;
        // Three outcomes. An unloaded path (null obstruction) gives a zero-length ray at the
        // projectile. A MISS uses the full 4.5-unit end. A block hit cuts the ray at the hit
        // point.
        Vec3 launchEnd = obstruction == null
                ? projectile.m_20182_()
                : obstruction.m_6662_() == HitResult.Type.MISS
                ? proposedEnd
                : obstruction.m_82450_();
        // A plan that fails to decode counts as attached, so the visual falls back to the
        // world-anchored variant that is given the projectile entity.
        boolean attached = TalismanExecutor.prepareEncoded(projectile.encodedPlan())
                .map(prepared -> prepared.compiled().useMode() == TalismanUseMode.ATTACH)
                .orElse(true);
        if (attached) {
            // The integer argument here is the projectile id times 31 plus a fixed constant. The
            // contact visuals further down add projectile.f_19797_ instead.
            LightningArcVisualPacket.sendWorldAnchored(level, owner,
                    projectile, projectile.m_20182_(), direction, List.of(launchEnd),
                    projectile.m_19879_() * 31 + 0x4C415243);
        } else {
            LightningArcVisualPacket.send(level, owner, projectile.m_20182_(), direction, List.of(launchEnd),
                    projectile.m_19879_() * 31 + 0x4C415243);
        }
    }

    /**
     * Rejects null inputs, non-server levels, non-finite hit positions and ownerless projectiles.
     * Fireballs defer to the executor's fireball check. Other types need a carve slot only when
     * destructionMultiplier exceeds 1 and PRESERVE_TERRAIN is absent. For example, a multiplier of
     * 1.0 passes straight through, while 2.0 asks canSchedule with the budget derived for 2.0.
     */
    public static boolean canResolveTerminal(
            TalismanProjectileEntity projectile, HitResult hit) {
        if (projectile == null || hit == null
                || !(projectile.m_9236_() instanceof ServerLevel level)
                || !TalismanExecutor.finite(hit.m_82450_())
                || projectile.ownerLiving() == null) return false;
        if (projectile.manifestationType()
                == TalismanManifestationType.FIREBALL) {
            return TalismanExecutor.canResolveFireballImpact(
                    projectile, hit.m_82450_());
        }
        // This must match the skip condition in reserveEvolvedTerrain, or the check and the later
        // reservation would disagree about whether a carve slot is needed.
        if (projectile.destructionMultiplier() <= 1.0F
                || projectile.hasEvolution(TalismanEvolutionType.PRESERVE_TERRAIN)) {
            return true;
        }
        int budget = TalismanExecutor.terrainMutationBudgetForMultiplier(
                projectile.destructionMultiplier());
        return TalismanTerrainCarveSavedData.canSchedule(level,
                projectile.ownerLiving(), hit.m_82450_(),
                projectile.destructionMultiplier(), budget);
    }

    /**
     * Re-runs canResolveTerminal itself, so callers need not call it first. It returns false when
     * that check fails, when the carve reservation is refused, or when resolveContact rejects the
     * hit.
     */
    public static boolean resolveTerminal(TalismanProjectileEntity projectile, HitResult hit) {
        if (!canResolveTerminal(projectile, hit)) return false;
        if (projectile.manifestationType() == TalismanManifestationType.FIREBALL) {
            return TalismanExecutor.resolveFireballImpact(projectile, hit.m_82450_());
        }
        // Returns an accepted reservation without a carve when no terrain change applies. It
        // returns null only when scheduling was needed and not admitted.
        TalismanTerrainCarveReservation terrain =
                reserveEvolvedTerrain(projectile, hit.m_82450_());
        if (terrain == null) return false;
        LivingEntity target = hit instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity living ? living : null;
        boolean resolved =
                resolveContact(projectile, target, hit.m_82450_());
        // A failed contact cancels the reservation it just took, so the carve is not kept for a
        // hit that did not resolve.
        if (!resolved
                && projectile.m_9236_() instanceof ServerLevel level) {
            TalismanTerrainCarveSavedData.cancel(level, terrain);
        }
        // A resolved contact of a carrier with Blast detonates there (TalismanTerminalBlastRuntime).
        if (resolved) TalismanTerminalBlastRuntime.detonateIfRequested((ServerLevel) projectile.m_9236_(), projectile, projectile.ownerLiving(), hit.m_82450_(), target);
        return resolved;
    }

    /**
     * A mid-flight hit: no terrain reservation and no terminal blast. A null target, or one
     * failing m_6084_, returns false before resolveContact is reached.
     */
    public static boolean resolvePiercingHit(TalismanProjectileEntity projectile, LivingEntity target, Vec3 contact) {
        return projectile != null && target != null && target.m_6084_()
                && resolveContact(projectile, target, contact);
    }

    /**
     * Rejects a missing owner, an owner in a different level than the projectile, or a non-finite
     * contact. A null target is allowed and means the contact hit no living entity. A non-null
     * target must pass legalTarget before anything else happens.
     */
    private static boolean resolveContact(
            TalismanProjectileEntity projectile, @Nullable LivingEntity target,
            Vec3 contact) {
        LivingEntity owner = projectile.ownerLiving();
        if (owner == null || !(projectile.m_9236_() instanceof ServerLevel level)
                || owner.m_9236_() != level || !TalismanExecutor.finite(contact)) {
            return false;
        }
        if (target != null && !legalTarget(owner, target)) return false;
        // Pull runs before the type switch, so it still happens when the chosen handler, or the
        // default branch, then returns false.
        if (projectile.pullApplications() > 0) {
            TalismanPullRuntime.pull(level, owner, contact, projectile.pullApplications());
        }
        return switch (projectile.manifestationType()) {
            // A fireball contact with no living target returns false; terminal fireball impacts
            // are already diverted to the executor in resolveTerminal.
            case FIREBALL -> target != null && resolvePiercingFireball(projectile, target);
            case LIGHTNING_ARC -> resolveLightningArc(level, projectile, owner, target, contact);
            case LIGHTNING_STRIKE -> resolveLightningStrike(level, projectile, owner, target, contact);
            case ICE_SWORD -> resolveIceSword(level, projectile, owner, target, contact);
            default -> false;
        };
    }

    /**
     * Uses 55% of the fireball spell's base damage, floored at 1 before scaling, then multiplies
     * by the damage and reflection multipliers. For example, base 10 gives 5.5 and base 1 gives
     * max(1, 0.55) = 1. It returns true even when the hurt call is refused, so a blocked hit still
     * counts as resolved.
     */
    private static boolean resolvePiercingFireball(
            TalismanProjectileEntity projectile, LivingEntity target) {
        LivingEntity owner = projectile.ownerLiving();
        if (owner == null || !legalTarget(owner, target)) return false;
        float damage = SpellScalingHelper.scaledDamageFloat(
                owner, Spell.FIREBALL, Math.max(1.0F, Spell.FIREBALL.damage() * 0.55F))
                * projectile.damageMultiplier() * projectile.inheritedReflectionMultiplier();
        damage = TalismanEvolutionHitRuntime.modifyDamage(
                projectile, target, damage);
        // Health is read before the hit so afterDamage can compare against the value prior to this
        // damage.
        float healthBefore = target.m_21223_();
        boolean accepted = target.m_6469_(
                SpellDamageSourceHelper.indirectSpell(projectile, owner), damage);
        if (accepted) {
            // Follow-up effects run only when the hurt call accepted the damage.
            TalismanPassiveRouter.suppressTalismanObservableEdges(target);
            target.m_20254_(5);
            TalismanEvolutionHitRuntime.afterDamage((ServerLevel) projectile.m_9236_(),
                    owner, projectile, target, healthBefore, true, target.m_20191_().m_82399_());
        }
        return true;
    }

    /**
     * Chains up to three hops starting at primary. Without a legal primary, it only sends an arc
     * visual to the contact point, plays the empty-cast sound and still returns true. Each hop's
     * pre-evolution damage is 70% of the previous one: base 10 gives 10, then 7, then 4.9, each
     * passed through modifyDamage separately.
     */
    private static boolean resolveLightningArc(ServerLevel level, TalismanProjectileEntity projectile, LivingEntity owner,
            @Nullable LivingEntity primary, Vec3 contact) {
        if (primary == null || !legalTarget(owner, primary)) {
            LightningArcVisualPacket.sendWorldAnchored(level, owner, projectile,
                    projectile.m_20182_(), TalismanExecutor.safeDirection(projectile.m_20184_()), List.of(contact),
                    projectile.m_19879_() * 31 + projectile.f_19797_);
            LightningArcHandler.playArcEmptyCastSound(level, owner);
            return true;
        }
        float baseDamage = SpellScalingHelper.scaledDamageFloat(owner, Spell.LIGHTNING_ARC, Spell.LIGHTNING_ARC.damage())
                * projectile.damageMultiplier() * projectile.inheritedReflectionMultiplier();
        List<Vec3> nodes = new ArrayList<>();
        Set<Integer> struck = new HashSet<>();
        // One barrier-pulse context is shared by every hop of this chain rather than created per
        // hop.
        LightningArcHandler.AreaBarrierPulseContext barrierPulse = new LightningArcHandler.AreaBarrierPulseContext();
        LivingEntity current = primary;
        Vec3 origin = projectile.m_20182_();
        float damage = baseDamage;
        // The chain ends early when a hop strikes nothing, when its stop reason is not COMPLETED,
        // or when the next candidate is null or fails legalTarget. Failing legalTarget stops the
        // chain; it does not skip to another candidate.
        for (int hop = 0; hop < 3 && current != null && legalTarget(owner, current); hop++) {
            float healthBefore = current.m_21223_();
            float resolvedDamage = TalismanEvolutionHitRuntime.modifyDamage(
                    projectile, current, damage);
            // Only the first hop passes the projectile's contact point; later hops pass null.
            var result = LightningArcHandler.resolveSingleLightningHit(
                    level, projectile, owner, origin, current, resolvedDamage,
                    barrierPulse, hop == 0 ? contact : null);
            if (!result.struckSomething()) break;
            // Without a reported contact, the node is taken from the current target's box.
            Vec3 node = result.contact() == null
                    ? current.m_20191_().m_82399_() : result.contact();
            nodes.add(node);
            // The slow is applied only when the hurt was accepted, and is skipped for targets
            // immune to movement slowdown.
            if (result.hurtAccepted() && !DharmaBodyControlImmunityHandler.isImmune(
                    current, DharmaBodyControlImmunityHandler.ControlKind.MOVEMENT_SLOWDOWN)) {
                current.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ARC_SLOW_TICKS, ARC_SLOW_AMPLIFIER,
                        false, true, true));
            }
            if (result.hurtAccepted()) {
                TalismanEvolutionHitRuntime.afterDamage(level, owner, projectile,
                        current, healthBefore, true, node);
            }
            // The id is recorded even when damage was refused, so that target is never chosen
            // again in this chain.
            struck.add(current.m_19879_());
            if (result.stopReason() != LightningArcHandler.StopReason.COMPLETED) break;
            // The next hop's origin moves to this node, so each strike starts from the previous
            // target.
            origin = node;
            current = nearestChainTarget(level, owner, current, struck);
            damage *= 0.7F;
        }
        // Empty only when the first hop struck nothing; then no visual or sound is sent and the
        // arc counts as unresolved.
        if (nodes.isEmpty()) return false;
        LightningArcVisualPacket.sendWorldAnchored(level, owner, projectile,
                projectile.m_20182_(), TalismanExecutor.safeDirection(projectile.m_20184_()),
                nodes, projectile.m_19879_() * 31 + projectile.f_19797_);
        LightningArcHandler.playArcContactSounds(level, owner, nodes.get(nodes.size() - 1));
        return true;
    }

    /**
     * Searches a box of half-size 5 around the previous target's centre. It keeps candidates
     * within squared distance 25 of that centre that pass m_6084_, are not yet struck, pass
     * canTarget and are not friendly. Survivors are sorted by distance to from, ties broken by
     * Entity::m_20148_, and at most 64 are tested for a loaded motion path. The first that passes
     * wins, else null.
     */
    @Nullable
    private static LivingEntity nearestChainTarget(ServerLevel level, LivingEntity owner,
            LivingEntity from, Set<Integer> struck) {
        Vec3 center = from.m_20191_().m_82399_();
        return level.m_6443_(LivingEntity.class,
                        new AABB(center, center).m_82400_(5.0D),
                        candidate -> candidate.m_6084_()
                                && !struck.contains(candidate.m_19879_())
                                && canTarget(owner, candidate)
                                && !SummonOwnerRules.isFriendlyTo(owner, candidate)
                                && candidate.m_20238_(center) <= 25.0D).stream()
                .sorted(Comparator
                        .<LivingEntity>comparingDouble(from::m_20280_)
                        .thenComparing(Entity::m_20148_))
                .limit(MAX_ARC_CHAIN_CANDIDATES).filter(candidate ->
                        TalismanProjectileSupport.isMotionPathLoaded(
                                level, center, candidate.m_20191_().m_82399_()))
                .findFirst().orElse(null);
    }

    /**
     * The visual strike is emitted at the contact whether or not there is a target. No target
     * returns true and an illegal target returns false. Damage reuses LIGHTNING_ARC scaling as a
     * single hit from the projectile position, with no barrier context, chaining or slow. Returns
     * whether something was struck, even if damage was refused.
     */
    private static boolean resolveLightningStrike(ServerLevel level, TalismanProjectileEntity projectile, LivingEntity owner,
            @Nullable LivingEntity target, Vec3 contact) {
        emitLightningStrikeVisual(level, owner, contact);
        if (target == null) return true;
        if (!legalTarget(owner, target)) return false;
        float damage = SpellScalingHelper.scaledDamageFloat(owner, Spell.LIGHTNING_ARC, Spell.LIGHTNING_ARC.damage())
                * projectile.damageMultiplier() * projectile.inheritedReflectionMultiplier();
        damage = TalismanEvolutionHitRuntime.modifyDamage(
                projectile, target, damage);
        float healthBefore = target.m_21223_();
        var hit = LightningArcHandler.resolveSingleLightningHit(
                level, projectile, owner, projectile.m_20182_(), target, damage, null, contact);
        if (hit.hurtAccepted()) {
            TalismanEvolutionHitRuntime.afterDamage(level, owner, projectile,
                    target, healthBefore, true,
                    hit.contact() == null ? contact : hit.contact());
        }
        return hit.struckSomething();
    }

    /**
     * Spawns a bolt entity with its damage set to 0, m_20874_(true) applied and marked by
     * ControlledLightningHelper. It is attributed to the owner only when the owner is a
     * ServerPlayer. Nothing spawns if entity creation returns null.
     */
    public static void emitLightningStrikeVisual(ServerLevel level, LivingEntity owner, Vec3 contact) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt == null) return;
        bolt.m_6027_(contact.f_82479_, contact.f_82480_, contact.f_82481_);
        bolt.m_20874_(true);
        bolt.setDamage(0.0F);
        ControlledLightningHelper.mark(bolt);
        if (owner instanceof ServerPlayer player) bolt.m_20879_(player);
        level.m_7967_(bolt);
    }

    private static boolean resolveIceSword(ServerLevel level, TalismanProjectileEntity projectile, LivingEntity owner,
            @Nullable LivingEntity target, Vec3 contact) {
        // Particles and sound play at the contact in every case, including a contact with no
        // living target.
        level.m_8767_(ParticleTypes.f_175821_, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                18, 0.28D, 0.28D, 0.28D, 0.04D);
        level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                SoundEvents.f_11983_, SoundSource.PLAYERS, 0.55F, 1.55F);
        if (target == null) return true;
        if (!legalTarget(owner, target)) return false;
        float damage = SpellScalingHelper.scaledDamageFloat(owner, Spell.ICE_LANCE, Spell.ICE_LANCE.damage())
                * projectile.damageMultiplier() * projectile.inheritedReflectionMultiplier();
        damage = TalismanEvolutionHitRuntime.modifyDamage(
                projectile, target, damage);
        float healthBefore = target.m_21223_();
        boolean accepted = target.m_6469_(SpellDamageSourceHelper.indirectSpell(projectile, owner), damage);
        // A refused hurt still counts as resolved, but skips afterDamage, the slow and the shell.
        if (!accepted) return true;
        TalismanEvolutionHitRuntime.afterDamage(level, owner, projectile,
                target, healthBefore, true, contact);
        // Targets immune to ICE_LANCE_SHELL control get neither the 120-tick slow nor a shell;
        // warded targets get the slow but no shell.
        if (!DharmaBodyControlImmunityHandler.isImmune(
                target, DharmaBodyControlImmunityHandler.ControlKind.ICE_LANCE_SHELL)) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ICE_SLOW_TICKS, ICE_SLOW_AMPLIFIER, false, true, true));
            if (!SpiritUnbindingHandler.isWarded(target)) {
                // The search grows the target's box by 1.5, 1.0 and 1.5. Existing ice-lance shells
                // bound to this target's UUID are removed before a new one spawns, so repeated
                // hits do not stack shells here.
                AABB shellSearch = target.m_20191_().m_82377_(1.5D, 1.0D, 1.5D);
                level.m_6443_(IceShellEntity.class, shellSearch,
                                shell -> shell.isIceLanceShell()
                                        && target.m_20148_().equals(shell.targetUuid()))
                        .forEach(Entity::m_146870_);
                level.m_7967_(new IceShellEntity(level, target));
            }
        }
        return true;
    }

    /**
     * Returns accepted(null) when no carve applies. It returns null when the level or owner is
     * missing, or when schedule did not admit the request. The budget comes from the same
     * multiplier helper that canResolveTerminal uses.
     */
    @Nullable
    private static TalismanTerrainCarveReservation reserveEvolvedTerrain(
            TalismanProjectileEntity projectile, Vec3 center) {
        if (projectile.destructionMultiplier() <= 1.0F
                || projectile.hasEvolution(TalismanEvolutionType.PRESERVE_TERRAIN)) {
            return TalismanTerrainCarveReservation.accepted(null);
        }
        if (!(projectile.m_9236_() instanceof ServerLevel level)
                || projectile.ownerLiving() == null) return null;
        int budget = TalismanExecutor.terrainMutationBudgetForMultiplier(
                projectile.destructionMultiplier());
        TalismanTerrainCarveReservation reservation =
                TalismanTerrainCarveSavedData.schedule(level, projectile.ownerLiving(),
                        center, projectile.destructionMultiplier(), budget);
        return reservation.admitted() ? reservation : null;
    }

    /**
     * Adds the sect offensive-effect permission on top of canTarget. nearestChainTarget filters
     * with canTarget only, and the hop loop applies this stricter check.
     */
    private static boolean legalTarget(LivingEntity owner, LivingEntity target) {
        return canTarget(owner, target) && SectCombatHandler.canApplyOffensiveEffect(owner, target);
    }

    /**
     * All conditions must hold: non-null, not the owner, m_6084_, soul state allows it, not the
     * owner's own creature or mount, sect targeting allowed, and not inside the owner's own
     * protection dome.
     */
    private static boolean canTarget(LivingEntity owner, LivingEntity target) {
        return target != null && target != owner && target.m_6084_()
                && SoulStateHandler.canOrdinaryAffect(owner, target)
                && !SummonOwnerRules.isOwnCreatureOrMount(owner, target)
                && SectCombatHandler.canTargetOffensiveEffect(owner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner);
    }
}
