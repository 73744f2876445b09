/*
 * Resolves the lightning-arc spell on the server: it picks a primary target, then hops to at most
 * two more nearby targets, checking each segment for the nearest solid block, personal shield or
 * sect dome. The cast entry points pick the primary, resolveChain walks segment by segment through
 * resolveSegment and applyTarget, and the chain ends at the first obstruction, invalid target or
 * shield interception. resolveSingleLightningHit applies one hit from an arbitrary origin and can
 * share an AreaBarrierPulseContext, so every dome core in one area pulse is charged once. Sounds
 * and the visual packet are sent from cast, and the collected nodes and hits come back as a
 * CastResult.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.network.LightningArcVisualPacket;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side resolution of the lightning-arc spell. Resolves the three-target chain, stops on solid
 * blocks or sect/personal barriers before a target, consumes the selected barrier, applies the
 * lightning damage source to each target, and sends the arc visual packet.
 */
public final class LightningArcHandler {
    /**
     * Length of the crosshair ray and the preferred-target range; the range check compares squared
     * distances, so a target centre may be up to 16 * 16 = 256 squared blocks away, plus
     * CONTACT_EPSILON.
     */
    public static final double PRIMARY_RANGE = 16.0D;
    /**
     * Radius for the next hop: the search box is this far from the current target's centre on each
     * axis, and a candidate's centre must then be within 25 squared blocks.
     */
    public static final double CHAIN_RANGE = 5.0D;
    /**
     * resolveChain returns once the hop index reaches this value, so with MAX_TARGETS at 3 a chain
     * holds the primary plus at most two hops.
     */
    public static final int MAX_CHAIN_JUMPS = 2;
    public static final int MAX_TARGETS = 3;
    /**
     * Applied once per hop index: index 0 deals the full base damage, index 1 deals 0.7 of it and
     * index 2 deals 0.49, before spell scaling.
     */
    public static final float CHAIN_DAMAGE_MULTIPLIER = 0.7F;

    /**
     * Grows each candidate's bounding box on every side before the crosshair ray is tested, so a
     * near miss can still select a target.
     */
    private static final double TARGET_INFLATION = 0.35D;
    /**
     * Tolerance used both for comparisons of fractions along a segment and for comparisons of
     * squared distances, so near-equal values count as a tie.
     */
    private static final double CONTACT_EPSILON = 1.0E-6D;
    /**
     * Distance the ray is pushed into and then out of a barrier block so the next clip starts
     * strictly past that block.
     */
    private static final double RAY_ADVANCE_EPSILON = 1.0E-4D;
    /**
     * Bounds the clip loop in firstSolidBlock, which runs at most 65 times (skipped 0 through 64)
     * before giving up with no block hit.
     */
    private static final int MAX_BARRIER_BLOCK_SKIPS = 64;
    /**
     * Used when the caster is null or its random source yields 0, so the visual seed is never 0.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x4C415243;

    private LightningArcHandler() {
    }

    /**
     * Why a cast or single hit ended; COMPLETED also covers a chain that ends early because no
     * further target was found.
     */
    public enum StopReason {
        COMPLETED,
        NO_TARGET,
        CASTER_STOPPED,
        SOLID_BLOCK,
        PERSONAL_SHIELD,
        SECT_DOME,
        INVALID_TARGET
    }

    /**
     * One applied hit: the target's id and UUID, the node position, the damage tried and whether
     * the damage call returned true.
     */
    public record TargetHit(int entityId, UUID targetId, Vec3 position, float attemptedDamage, boolean hurtAccepted) {
    }

    /**
     * Result of resolving one already-chosen lightning hit.
     *
     * @param validTarget whether the target was reached and the hit applied
     * @param shieldIntercepted whether a personal spirit shield absorbed the hit
     * @param hurtAccepted whether the damage was accepted
     * @param stopReason outcome of the hit
     */
    public record ResolvedLightningHit(boolean validTarget, boolean shieldIntercepted, boolean hurtAccepted,
            StopReason stopReason) {
        /**
         * Result for a hit that reached no target and charged no barrier.
         */
        private static ResolvedLightningHit stopped(StopReason reason) {
            return new ResolvedLightningHit(false, false, false, reason);
        }
    }

    /**
     * Per-pulse barrier pool for area lightning effects. A dome hit during the pulse is remembered as
     * a snapshot so later hits in the same pulse still see it, and each dome core is only debited
     * once per pulse.
     */
    public static final class AreaBarrierPulseContext {
        /**
         * Dome snapshots keyed by dome core position, kept in insertion order; only the first
         * snapshot taken per core during the pulse is kept.
         */
        private final Map<BlockPos, SectProtectionDomeHandler.DomeBarrierSnapshot> domeSnapshots
                = new LinkedHashMap<>();
        /**
         * Cores already charged in this pulse; a later hit on the same core records no second
         * charge.
         */
        private final Set<BlockPos> consumedDomeCores = new LinkedHashSet<>();

        /**
         * Returns the nearer of the live barrier hit and any hit on a remembered dome snapshot, so
         * a dome seen earlier in the pulse still blocks later segments.
         */
        @Nullable
        private SectProtectionDomeHandler.BarrierHit selectBarrier(ServerLevel level, LivingEntity caster,
                Vec3 start, Vec3 end) {
            SectProtectionDomeHandler.BarrierHit live = SectProtectionDomeHandler.findSpellBarrier(
                    level, caster, start, end);
            SectProtectionDomeHandler.BarrierHit retained = SectProtectionDomeHandler
                    .findSnapshotSpellDomeBarrier(domeSnapshots.values(), start, end);
            // The snapshot wins only when it lies clearly before the live hit, more than
            // CONTACT_EPSILON earlier along the segment; on a near tie the live barrier is used.
            if (retained != null && (live == null
                    || retained.fraction() < live.fraction() - CONTACT_EPSILON)) {
                return retained;
            }
            return live;
        }

        /**
         * Charges the barrier chosen by selectBarrier: personal shields on every hit, domes once
         * per core per pulse.
         */
        private void consumeSelectedBarrier(ServerLevel level, SectProtectionDomeHandler.BarrierHit barrier,
                float damage) {
            if (barrier == null) {
                return;
            }
            // Personal shields bypass the per-pulse bookkeeping, so several hits in one pulse each
            // debit the shield.
            if (barrier.isPersonalShield()) {
                SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, damage);
                return;
            }
            // A non-personal hit with no dome attached has nothing to snapshot or charge.
            if (barrier.dome() == null) {
                return;
            }
            // The dome's block position, converted to an immutable key, identifies the dome core
            // in both maps.
            BlockPos core = barrier.dome().m_58899_().m_7949_();
            SectProtectionDomeHandler.DomeBarrierSnapshot snapshot =
                    SectProtectionDomeHandler.snapshotSpellDomeBarrier(barrier);
            if (snapshot != null) {
                domeSnapshots.putIfAbsent(core, snapshot);
            }
            // Set.add returns true only the first time, so the dome is debited on its first hit in
            // the pulse and not on any later one.
            if (consumedDomeCores.add(core)) {
                SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, damage);
            }
        }
    }

    /**
     * Outcome of a cast: the arc nodes in order, the hits applied, the stop reason and the seed
     * the visual packet used.
     */
    public record CastResult(List<Vec3> nodes, List<TargetHit> targetHits, StopReason stopReason, int visualSeed) {
        /**
         * Null lists become empty and other lists are copied into unmodifiable ones, and a null
         * reason becomes COMPLETED, so callers never see null fields.
         */
        public CastResult {
            nodes = nodes == null ? List.of() : List.copyOf(nodes);
            targetHits = targetHits == null ? List.of() : List.copyOf(targetHits);
            stopReason = stopReason == null ? StopReason.COMPLETED : stopReason;
        }

        public boolean emptyCast() {
            return nodes.isEmpty() && targetHits.isEmpty();
        }

        /**
         * Counts only hits whose damage call returned true; shield-intercepted hits are always
         * recorded with false.
         */
        public int damagedTargetCount() {
            return (int) targetHits.stream().filter(TargetHit::hurtAccepted).count();
        }
    }

    /**
     * Crosshair-aimed cast for a player caster.
     */
    public static CastResult cast(ServerPlayer caster) {
        return cast(caster, null);
    }

    /**
     * Crosshair-aimed cast for any living caster.
     */
    public static CastResult cast(LivingEntity caster) {
        return cast(caster, null);
    }

    /**
     * With preferredPrimary null the primary comes from the caster's crosshair ray, otherwise that
     * entity is used if it passes the target and range checks.
     */
    public static CastResult cast(LivingEntity caster, @Nullable LivingEntity preferredPrimary) {
        // The seed is drawn before validation, so even a rejected cast returns a non-zero seed.
        int visualSeed = nextVisualSeed(caster);
        // A null caster, a failed check on the caster or a non-server level yields NO_TARGET with
        // no sound or packet.
        if (caster == null || !caster.m_6084_() || !(caster.m_9236_() instanceof ServerLevel level)) {
            return emptyResult(StopReason.NO_TARGET, visualSeed);
        }
        if (TimeStasisHandler.isEntityStopped(caster)) {
            return emptyResult(StopReason.CASTER_STOPPED, visualSeed);
        }

        PrimarySelection primary = preferredPrimary == null
                ? findCrosshairPrimary(caster, level)
                : selectPreferredPrimary(caster, preferredPrimary);
        // With no primary the empty-cast sound plays and a packet with no nodes is still sent
        // along the caster's look vector.
        if (primary == null) {
            CastResult result = emptyResult(StopReason.NO_TARGET, visualSeed);
            playEmptyCastSound(level, caster);
            LightningArcVisualPacket.send(level, caster, caster.m_20154_(), result.nodes(), result.visualSeed());
            return result;
        }

        CastResult result = resolveChain(level, caster, primary, visualSeed);
        // Empty nodes mean the first segment ended on a solid block or the primary failed
        // applyTarget; any shield or dome stop adds a node.
        if (result.nodes().isEmpty()) {
            playEmptyCastSound(level, caster);
        }
        // The packet direction runs from the segment start to the primary's contact point, not
        // from the caster's look.
        Vec3 direction = primary.targetContact().m_82546_(primary.start());
        LightningArcVisualPacket.send(level, caster, direction, result.nodes(), result.visualSeed());
        return result;
    }

    /**
     * Tests whether the target could currently be selected as the primary target of a cast.
     */
    public static boolean canSelectPrimary(LivingEntity caster, LivingEntity target) {
        // Uses the same caster, target and range checks as a preferred-primary cast, then tests
        // the line from the caster to the target's centre.
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel level)
                || TimeStasisHandler.isEntityStopped(caster)
                || !isCombatValidTarget(caster, target) || !isWithinPrimaryRange(caster, target)) {
            return false;
        }
        Vec3 start = caster.m_146892_();
        Vec3 targetContact = centerOf(target);
        BlockHitResult solid = firstSolidBlock(level, start, targetContact, caster);
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findSpellBarrier(
                level, caster, start, targetContact);
        // True when no block hit lies at or before both the target and the barrier; a barrier in
        // front of the target does not stop selection here.
        if (!solidContactWins(start, targetContact, targetContact, solid, barrier)) {
            return true;
        }
        // A block hit on the selected dome's own shell still counts, as in resolveSegment.
        return isSelectedDomeShell(level, solid, barrier);
    }

    /**
     * Public entry to the same validity rules used for chain hops and for applyTarget.
     */
    public static boolean isValidLightningTarget(LivingEntity caster, LivingEntity target) {
        return isCombatValidTarget(caster, target);
    }

    /**
     * Applies one lightning hit from an origin to an already-chosen target, stopping at a solid block
     * or barrier in between.
     *
     * @param level        level of the source, caster and target
     * @param directSource direct damage entity; may be the caster itself
     * @param caster       caster used for damage attribution and target checks
     * @param origin       start of the hit ray
     * @param target       target entity
     * @param damage       damage to apply
     * @param barrierPulse optional per-pulse barrier pool
     * @return resolution of the hit
     */
    public static ResolvedLightningHit resolveSingleLightningHit(ServerLevel level, Entity directSource,
            LivingEntity caster, Vec3 origin, LivingEntity target, float damage,
            @Nullable AreaBarrierPulseContext barrierPulse) {
        // Every entity must be in the given level, the origin finite and the damage positive; any
        // failure returns INVALID_TARGET without charging any barrier.
        if (level == null || directSource == null || caster == null || origin == null || target == null
                || directSource.m_9236_() != level || caster.m_9236_() != level || target.m_9236_() != level
                || !isFinite(origin) || damage <= 0.0F || !isCombatValidTarget(caster, target)) {
            return ResolvedLightningHit.stopped(StopReason.INVALID_TARGET);
        }
        Vec3 targetContact = centerOf(target);
        BlockHitResult solid = firstSolidBlock(level, origin, targetContact, caster);
        // With a pulse context, barriers remembered earlier in the pulse also count for this
        // segment.
        SectProtectionDomeHandler.BarrierHit barrier = barrierPulse == null
                ? SectProtectionDomeHandler.findSpellBarrier(level, caster, origin, targetContact)
                : barrierPulse.selectBarrier(level, caster, origin, targetContact);
        // A block hit wins over both the target and the barrier; if it lies on the chosen dome's
        // own shell, the dome is charged and the hit reports SECT_DOME.
        if (solidContactWins(origin, targetContact, targetContact, solid, barrier)) {
            if (isSelectedDomeShell(level, solid, barrier)) {
                consumeAreaBarrierOnce(level, barrier, damage, barrierPulse);
                return new ResolvedLightningHit(false, barrier.isPersonalShield(), false, StopReason.SECT_DOME);
            }
            return ResolvedLightningHit.stopped(StopReason.SOLID_BLOCK);
        }

        // Both points are the target's centre, so the fraction is 1 unless origin and centre
        // coincide, when segmentFraction returns 0.
        double targetFraction = segmentFraction(origin, targetContact, targetContact);
        double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
        // A barrier at or just before the target takes the hit; unlike resolveSegment, the stop is
        // reported even if the barrier charge returns false.
        if (barrierFraction <= targetFraction + CONTACT_EPSILON) {
            consumeAreaBarrierOnce(level, barrier, damage, barrierPulse);
            return new ResolvedLightningHit(false, barrier.isPersonalShield(), false,
                    barrier.isPersonalShield() ? StopReason.PERSONAL_SHIELD : StopReason.SECT_DOME);
        }

        // The direct source passes through, so a projectile or other entity can deal the damage
        // with the caster as attacker.
        TargetApplication application = applyTarget(directSource, caster, target, targetContact, damage);
        if (!application.valid() || application.hit() == null) {
            return ResolvedLightningHit.stopped(StopReason.INVALID_TARGET);
        }
        return new ResolvedLightningHit(true, application.shieldIntercepted(),
                application.hit().hurtAccepted(),
                application.shieldIntercepted() ? StopReason.PERSONAL_SHIELD : StopReason.COMPLETED);
    }

    /**
     * Walks up to MAX_TARGETS segments; each loop resolves the segment to the current target,
     * applies damage, then picks the next target from the current target's centre.
     */
    private static CastResult resolveChain(ServerLevel level, LivingEntity caster, PrimarySelection primary,
            int visualSeed) {
        List<Vec3> nodes = new ArrayList<>(MAX_TARGETS + 1);
        List<TargetHit> targetHits = new ArrayList<>(MAX_TARGETS);
        Set<UUID> selectedTargets = new LinkedHashSet<>();
        LivingEntity current = primary.target();
        Vec3 segmentStart = primary.start();
        Vec3 segmentEnd = primary.end();
        Vec3 targetContact = primary.targetContact();

        for (int index = 0; index < MAX_TARGETS; index++) {
            // The current target is added before the next target is searched, so no entity is hit
            // twice in one chain.
            selectedTargets.add(current.m_20148_());
            // Damage depends on the hop index only, e.g. the third target takes 0.49 of base
            // damage before scaling.
            float damage = damageForIndex(caster, index);
            SegmentResolution segment = resolveSegment(level, caster, segmentStart, segmentEnd,
                    targetContact, damage);
            // A segment stopped by a block adds no node; a shield or dome stop adds its contact
            // point so the visual ends there.
            if (segment.kind() != SegmentKind.TARGET) {
                if (segment.kind() == SegmentKind.PERSONAL_SHIELD
                        || segment.kind() == SegmentKind.SECT_DOME) {
                    nodes.add(segment.contact());
                    playContactSounds(level, caster, segment.contact(), index);
                }
                return result(nodes, targetHits, segment.stopReason(), visualSeed);
            }

            // The node is the target's centre, not the crosshair contact from PrimarySelection, so
            // each hop starts from a centre.
            Vec3 targetNode = centerOf(current);
            TargetApplication application = applyTarget(caster, current, targetNode, damage);
            // A target may fail the checks again here, for example if sect rules refuse the
            // offensive effect, which ends the chain without a node.
            if (!application.valid()) {
                return result(nodes, targetHits, StopReason.INVALID_TARGET, visualSeed);
            }

            nodes.add(targetNode);
            targetHits.add(application.hit());
            playContactSounds(level, caster, targetNode, index);

            // A personal shield that intercepted the direct hit also ends the chain; the hit is
            // still recorded with no damage accepted.
            if (application.shieldIntercepted()) {
                return result(nodes, targetHits, StopReason.PERSONAL_SHIELD, visualSeed);
            }
            // Index 2 is the last allowed hop, so the loop ends here before searching for a fourth
            // target.
            if (index >= MAX_CHAIN_JUMPS) {
                return result(nodes, targetHits, StopReason.COMPLETED, visualSeed);
            }

            LivingEntity next = findNextTarget(level, caster, current, selectedTargets);
            if (next == null) {
                return result(nodes, targetHits, StopReason.COMPLETED, visualSeed);
            }
            // Later segments run centre to centre, so end and target contact are the same point.
            segmentStart = targetNode;
            segmentEnd = centerOf(next);
            targetContact = segmentEnd;
            current = next;
        }
        return result(nodes, targetHits, StopReason.COMPLETED, visualSeed);
    }

    private static TargetApplication applyTarget(LivingEntity caster, LivingEntity target, Vec3 targetNode,
            float damage) {
        return applyTarget(caster, caster, target, targetNode, damage);
    }

    /**
     * Checks target validity, routes the damage into an active water prison if one holds the
     * target, then checks sect rules, then lets a personal shield intercept before damaging the
     * target.
     */
    private static TargetApplication applyTarget(Entity directSource, LivingEntity caster, LivingEntity target,
            Vec3 targetNode, float damage) {
        if (!isCombatValidTarget(caster, target)) {
            return TargetApplication.invalid();
        }
        // A target held in an active water prison is damaged through the prison, before any sect or
        // personal shield checks.
        if (target.m_9236_() instanceof ServerLevel level) {
            WaterPrisonEntity prison = WaterPrisonHandler.findActivePrison(level, target);
            if (prison != null) {
                // The prison entity takes the damage and the hit reports its accepted flag, so
                // neither sect rules nor the personal shield are consulted.
                boolean hurtAccepted = prison.m_6469_(lightningDamageSource(directSource, caster), damage);
                return new TargetApplication(true, false, new TargetHit(
                        target.m_19879_(), target.m_20148_(), targetNode, damage, hurtAccepted));
            }
        }
        // Targeting was allowed earlier, but applying the offensive effect is a separate sect
        // check that can still refuse the hit.
        if (!SectCombatHandler.canApplyOffensiveEffect(caster, target)) {
            return TargetApplication.invalid();
        }
        // An intercepted hit records hurtAccepted as false and deals no damage to the target.
        boolean shieldIntercepted = PersonalSpiritShieldHandler.interceptDirectSpellHit(target, targetNode, damage);
        if (shieldIntercepted) {
            return new TargetApplication(true, true, new TargetHit(
                    target.m_19879_(), target.m_20148_(), targetNode, damage, false));
        }
        boolean hurtAccepted = target.m_6469_(lightningDamageSource(directSource, caster), damage);
        return new TargetApplication(true, false, new TargetHit(
                target.m_19879_(), target.m_20148_(), targetNode, damage, hurtAccepted));
    }

    /**
     * Without a pulse context the barrier is charged directly on every call.
     */
    private static void consumeAreaBarrierOnce(ServerLevel level, SectProtectionDomeHandler.BarrierHit barrier,
            float damage, @Nullable AreaBarrierPulseContext barrierPulse) {
        if (barrier == null) {
            return;
        }
        if (barrierPulse != null) {
            barrierPulse.consumeSelectedBarrier(level, barrier, damage);
        } else {
            SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, damage);
        }
    }

    /**
     * When the direct source is the caster the hit counts as a direct spell, otherwise as an
     * indirect one credited to the caster.
     */
    private static DamageSource lightningDamageSource(Entity directSource, LivingEntity caster) {
        return directSource == caster
                ? SpellDamageSourceHelper.lightningDirectSpell(caster)
                : SpellDamageSourceHelper.lightningIndirectSpell(directSource, caster);
    }

    /**
     * Decides what the segment meets first: a block, a barrier or the target contact; only a
     * charged barrier becomes a shield or dome stop.
     */
    private static SegmentResolution resolveSegment(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end,
            Vec3 targetContact, float damage) {
        BlockHitResult solid = firstSolidBlock(level, start, end, caster);
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findSpellBarrier(
                level, caster, start, end);

        // Block contact wins when it is not further along than both the target and the barrier.
        if (solidContactWins(start, end, targetContact, solid, barrier)) {
            // A hit on the selected dome's shell block stops at the block surface and is charged to
            // that dome.
            if (isSelectedDomeShell(level, solid, barrier)
                    && SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, damage)) {
                return new SegmentResolution(SegmentKind.SECT_DOME, solid.m_82450_());
            }
            return new SegmentResolution(SegmentKind.SOLID_BLOCK, solid.m_82450_());
        }

        // For the primary the contact is the crosshair hit, so the fraction is usually below 1 and
        // a barrier must be reached before it.
        double targetFraction = segmentFraction(start, end, targetContact);
        double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
        // If the barrier lies before the target but the charge returns false, the segment falls
        // through and the target is hit.
        if (barrierFraction <= targetFraction + CONTACT_EPSILON
                && SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, damage)) {
            return new SegmentResolution(barrier.isPersonalShield()
                    ? SegmentKind.PERSONAL_SHIELD
                    : SegmentKind.SECT_DOME, barrier.hitPos());
        }
        return new SegmentResolution(SegmentKind.TARGET, targetContact);
    }

    /**
     * Whether the solid block hit lies no further along the segment than both the target contact and
     * the barrier hit.
     */
    private static boolean solidContactWins(Vec3 start, Vec3 end, Vec3 targetContact, @Nullable BlockHitResult solid,
            @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
        if (solid == null) {
            return false;
        }
        double solidFraction = segmentFraction(start, end, solid.m_82450_());
        double targetFraction = segmentFraction(start, end, targetContact);
        double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
        // Example: with the block at 0.30, the target at 0.80 and no barrier, 0.30 is at most 0.80
        // and infinity, so the block wins.
        return solidFraction <= targetFraction + CONTACT_EPSILON
                && solidFraction <= barrierFraction + CONTACT_EPSILON;
    }

    /**
     * @param level server level
     * @param solid block hit selected for the segment
     * @param barrier barrier selected for the same segment
     * @return whether the block hit is a protected shell block of the selected dome
     */
    private static boolean isSelectedDomeShell(ServerLevel level, BlockHitResult solid,
            @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
        // Personal shields and hits without a dome are never dome shell, so only sect domes can
        // turn a block hit into a dome stop.
        if (solid == null || barrier == null || barrier.isPersonalShield() || barrier.dome() == null) {
            return false;
        }
        // The dome's own shell set is checked first by packed position; otherwise the owner lookup
        // must return the very same dome instance.
        long hitPos = solid.m_82425_().m_121878_();
        return barrier.dome().isProtectedShellBlock(hitPos)
                || SectProtectionDomeHandler.domeOwningProtectedShell(level, solid.m_82425_())
                        == barrier.dome();
    }

    @Nullable
    private static PrimarySelection selectPreferredPrimary(LivingEntity caster, LivingEntity target) {
        if (!isCombatValidTarget(caster, target) || !isWithinPrimaryRange(caster, target)) {
            return null;
        }
        Vec3 start = caster.m_146892_();
        Vec3 end = centerOf(target);
        return new PrimarySelection(target, start, end, end);
    }

    @Nullable
    private static PrimarySelection findCrosshairPrimary(LivingEntity caster, ServerLevel level) {
        Vec3 start = caster.m_146892_();
        Vec3 direction = safeDirection(caster.m_20154_());
        if (direction == null) {
            return null;
        }
        Vec3 end = start.m_82549_(direction.m_82490_(PRIMARY_RANGE));
        // The search box covers the ray's span grown by one block on each side; a candidate
        // outside it is never tested.
        AABB scan = new AABB(start, end).m_82400_(1.0D);
        LivingEntity best = null;
        Vec3 bestContact = null;
        double bestDistanceSqr = Double.POSITIVE_INFINITY;

        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, scan,
                entity -> isCombatValidTarget(caster, entity))) {
            // Only candidates whose grown box the ray actually crosses are kept, and the crossing
            // point becomes the contact.
            Optional<Vec3> contact = candidate.m_20191_()
                    .m_82400_(TARGET_INFLATION)
                    .m_82371_(start, end);
            if (contact.isEmpty()) {
                continue;
            }
            double distanceSqr = start.m_82557_(contact.get());
            // A strictly nearer contact wins; within CONTACT_EPSILON of the best, the smaller
            // entity id wins, so ties resolve the same way each time.
            if (distanceSqr < bestDistanceSqr - CONTACT_EPSILON
                    || Math.abs(distanceSqr - bestDistanceSqr) <= CONTACT_EPSILON
                            && (best == null || candidate.m_19879_() < best.m_19879_())) {
                best = candidate;
                bestContact = contact.get();
                bestDistanceSqr = distanceSqr;
            }
        }
        return best == null ? null : new PrimarySelection(best, start, end, bestContact);
    }

    @Nullable
    private static LivingEntity findNextTarget(ServerLevel level, LivingEntity caster, LivingEntity current,
            Set<UUID> selectedTargets) {
        Vec3 origin = centerOf(current);
        AABB search = new AABB(origin, origin).m_82400_(CHAIN_RANGE);
        // The box is square, so this squared-distance check cuts its corners down to a sphere of
        // radius 5.
        double maxDistanceSqr = CHAIN_RANGE * CHAIN_RANGE + CONTACT_EPSILON;
        return level.m_6443_(LivingEntity.class, search, target -> !selectedTargets.contains(target.m_20148_())
                && isCombatValidTarget(caster, target)
                && origin.m_82557_(centerOf(target)) <= maxDistanceSqr).stream()
                .min(Comparator.comparingDouble((LivingEntity target) -> origin.m_82557_(centerOf(target)))
                        .thenComparingInt(Entity::m_19879_))
                .orElse(null);
    }

    /**
     * Shared target rules: not the caster, same level, then an active water prison overrides the
     * remaining soul-state, sect and time-stop checks.
     */
    private static boolean isCombatValidTarget(LivingEntity caster, LivingEntity target) {
        boolean basic = caster != null && target != null && target != caster
                && target.m_9236_() == caster.m_9236_()
                && target.m_6084_() && !target.m_213877_() && !target.m_5833_()
                && target.m_6087_();
        if (!basic) {
            return false;
        }
        // A target held in an active water prison is always valid, even while time-stopped.
        if (target.m_9236_() instanceof ServerLevel level
                && WaterPrisonHandler.findActivePrison(level, target) != null) {
            return true;
        }
        // Outside a prison, a time-stopped target is refused, and both the soul-state and sect
        // rules must allow it.
        return !TimeStasisHandler.isEntityStopped(target)
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SectCombatHandler.canTargetOffensiveEffect(caster, target);
    }

    private static void playContactSounds(ServerLevel level, LivingEntity caster, Vec3 contact, int jumpIndex) {
        // Each hop is quieter and higher: index 0 uses factor 1 and lift 0, index 1 uses 0.74 and
        // 0.10, index 2 uses about 0.548 and 0.20, which is the lift cap.
        float attenuation = (float) Math.pow(0.74D, Math.max(0, jumpIndex));
        float pitchLift = Math.min(0.20F, Math.max(0, jumpIndex) * 0.10F);
        // Player casters use the players category and all other casters the hostile one.
        SoundSource source = caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                SoundEvents.f_12089_, source, 0.48F * attenuation, 1.72F + pitchLift);
        level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                SoundEvents.f_12374_, source, 0.28F * attenuation, 1.48F + pitchLift);
    }

    private static void playEmptyCastSound(ServerLevel level, LivingEntity caster) {
        // The sound sits slightly in front of and below the caster's head position.
        Vec3 direction = safeDirection(caster.m_20154_());
        if (direction == null) {
            // A degenerate look vector falls back to a fixed unit vector along +Z so the sound
            // still has a position.
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        }
        // Example: with a look of (0, 0, 1) the point is 0.65 blocks forward along Z and 0.18
        // blocks down.
        Vec3 handFront = caster.m_146892_().m_82549_(direction.m_82490_(0.65D))
                .m_82520_(0.0D, -0.18D, 0.0D);
        SoundSource source = caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.m_6263_(null, handFront.f_82479_, handFront.f_82480_, handFront.f_82481_,
                SoundEvents.f_12374_, source, 0.24F, 1.82F);
    }

    private static boolean isWithinPrimaryRange(LivingEntity caster, LivingEntity target) {
        // Squared distance to the target's centre against 256 plus epsilon, so no square root is
        // taken.
        return caster.m_146892_().m_82557_(centerOf(target)) <= PRIMARY_RANGE * PRIMARY_RANGE + CONTACT_EPSILON;
    }

    /**
     * A null vector counts as not finite.
     */
    private static boolean isFinite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    @Nullable
    private static BlockHitResult firstSolidBlock(ServerLevel level, Vec3 start, Vec3 end, LivingEntity caster) {
        Vec3 cursor = start;
        Vec3 direction = safeDirection(end.m_82546_(start));
        if (direction == null) {
            return null;
        }

        for (int skipped = 0; skipped <= MAX_BARRIER_BLOCK_SKIPS; skipped++) {
            BlockHitResult hit = level.m_45547_(new ClipContext(cursor, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            // A miss means no blocking block lies between the cursor and the end.
            if (hit.m_6662_() == HitResult.Type.MISS) {
                return null;
            }
            if (!isTransientBarrierBlock(level, hit.m_82425_())) {
                return hit;
            }
            // The next clip resumes just past the barrier block's far face, on the same line
            // toward end.
            Vec3 next = advancePastBarrierBlock(hit, end, direction);
            // If no exit point is found, or the exit is not closer to start than end is, there is
            // nothing left to clip.
            if (next == null || start.m_82557_(next) >= start.m_82557_(end)) {
                return null;
            }
            cursor = next;
        }
        return null;
    }

    private static boolean isTransientBarrierBlock(ServerLevel level, BlockPos pos) {
        Block block = level.m_8055_(pos).m_60734_();
        return block instanceof PersonalSpiritShieldBarrierBlock
                || block instanceof SectProtectionBarrierBlock;
    }

    @Nullable
    private static Vec3 advancePastBarrierBlock(BlockHitResult hit, Vec3 end, Vec3 direction) {
        Vec3 inside = hit.m_82450_().m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
        Vec3 travel = end.m_82546_(inside);
        // Below 1e-8 squared length the end lies inside the hit block, so there is no travel left.
        if (travel.m_82556_() < 1.0E-8D) {
            return null;
        }
        BlockPos pos = hit.m_82425_();
        // Starting at 1 caps the exit at the end point; axes with near-zero travel return infinity
        // and do not lower it.
        double exitFraction = 1.0D;
        exitFraction = Math.min(exitFraction, positiveExitFraction(inside.f_82479_, travel.f_82479_,
                pos.m_123341_(), pos.m_123341_() + 1.0D));
        exitFraction = Math.min(exitFraction, positiveExitFraction(inside.f_82480_, travel.f_82480_,
                pos.m_123342_(), pos.m_123342_() + 1.0D));
        exitFraction = Math.min(exitFraction, positiveExitFraction(inside.f_82481_, travel.f_82481_,
                pos.m_123343_(), pos.m_123343_() + 1.0D));
        if (!Double.isFinite(exitFraction) || exitFraction < 0.0D || exitFraction > 1.0D) {
            return null;
        }
        return inside.m_82549_(travel.m_82490_(exitFraction))
                .m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
    }

    private static double positiveExitFraction(double coordinate, double delta, double minimum, double maximum) {
        // Example: coordinate 2.3 with delta 4 toward a maximum of 3 gives (3 - 2.3) / 4 = 0.175;
        // negative results clamp to 0.
        if (delta > 1.0E-6D) {
            return Math.max(0.0D, (maximum - coordinate) / delta);
        }
        if (delta < -1.0E-6D) {
            return Math.max(0.0D, (minimum - coordinate) / delta);
        }
        return Double.POSITIVE_INFINITY;
    }

    private static float damageForIndex(LivingEntity caster, int index) {
        // Base spell damage times 0.7 to the index power, then scaled for the caster; index 1
        // starts from 0.7 of base.
        double baseDamage = Spell.LIGHTNING_ARC.damage() * Math.pow(CHAIN_DAMAGE_MULTIPLIER, Math.max(0, index));
        return SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC, (float) baseDamage);
    }

    private static Vec3 centerOf(LivingEntity entity) {
        // The point is half the entity's height above its position.
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
    }

    @Nullable
    private static Vec3 safeDirection(Vec3 direction) {
        if (direction == null || !Double.isFinite(direction.f_82479_) || !Double.isFinite(direction.f_82480_)
                || !Double.isFinite(direction.f_82481_) || direction.m_82556_() < 1.0E-12D) {
            return null;
        }
        return direction.m_82541_();
    }

    private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
        // Projects the point onto the segment and clamps to [0, 1]; e.g. start (0,0,0), end
        // (10,0,0) and point (4,3,0) give 40 / 100 = 0.4.
        Vec3 travel = end.m_82546_(start);
        double lengthSqr = travel.m_82556_();
        // A zero-length segment reports every point at fraction 0.
        if (lengthSqr < 1.0E-12D) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, point.m_82546_(start).m_82526_(travel) / lengthSqr));
    }

    private static int nextVisualSeed(@Nullable LivingEntity caster) {
        // Draws the seed from the caster's random source, so each cast gets a new seed.
        int seed = caster == null ? NON_ZERO_SEED_FALLBACK : caster.m_217043_().m_188502_();
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    private static CastResult emptyResult(StopReason reason, int visualSeed) {
        return new CastResult(List.of(), List.of(), reason, visualSeed);
    }

    private static CastResult result(List<Vec3> nodes, List<TargetHit> hits,
            StopReason reason, int visualSeed) {
        return new CastResult(nodes, hits, reason, visualSeed);
    }

    /**
     * Outcome of one chain segment; SegmentResolution maps it to a StopReason through
     * stopReason().
     */
    private enum SegmentKind {
        TARGET,
        SOLID_BLOCK,
        PERSONAL_SHIELD,
        SECT_DOME;

        private StopReason stopReason() {
            return switch (this) {
                case TARGET -> StopReason.COMPLETED;
                case SOLID_BLOCK -> StopReason.SOLID_BLOCK;
                case PERSONAL_SHIELD -> StopReason.PERSONAL_SHIELD;
                case SECT_DOME -> StopReason.SECT_DOME;
            };
        }
    }

    /**
     * Start and end bound the first segment's obstruction checks; targetContact is where the ray
     * meets the target.
     */
    private record PrimarySelection(LivingEntity target, Vec3 start, Vec3 end, Vec3 targetContact) {
    }

    /**
     * Contact is the block hit, barrier hit or target point that ends or completes the segment.
     */
    private record SegmentResolution(SegmentKind kind, Vec3 contact) {
        private StopReason stopReason() {
            return kind.stopReason();
        }
    }

    /**
     * Valid false means the hit was refused with no node, and only then is hit null;
     * shieldIntercepted marks a hit stopped by the target's personal shield.
     */
    private record TargetApplication(boolean valid, boolean shieldIntercepted, @Nullable TargetHit hit) {
        private static TargetApplication invalid() {
            return new TargetApplication(false, false, null);
        }

        @Nullable
        public TargetHit hit() {
            return hit;
        }
    }
}
